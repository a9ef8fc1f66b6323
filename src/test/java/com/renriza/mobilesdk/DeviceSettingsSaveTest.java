/*
 * Parses one full settings JSON, edits a clone of it and compares the ObjectDiffer result with the
 * expected partial JSON. It then registers a device whose info string carries limits, and runs
 * DeviceSettingsValidation on values at and just past each limit.
 */
package com.renriza.mobilesdk;

import static org.junit.Assert.*;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Saving camera settings: the screen edits a clone of the cached device, updateDevice sends only
 * what differs from the cache, after checking it against the camera's capabilities.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsSaveTest {

    /**
     * Every section the edits touch is present, and each edited value differs from the one given
     * here: fps 15, push false, filter basicMotion, mic enabled true, hidden false.
     */
    private static final String SETTINGS_JSON = "{\"displayName\":\"Porch\",\"timeZone\":\"GMT-07:00\","
            + "\"cam\":{\"videoAutoAdjust\":false,\"fps\":15.0,\"quality\":50,\"res\":\"640x360\",\"rotation\":1,"
            + "\"irMode\":2,\"motion\":true,\"motionSens\":3,\"motionZoneMask\":\"0\","
            + "\"motionService\":{\"notification\":{\"filter\":\"basicMotion\",\"email\":false,\"push\":false}}},"
            + "\"mic\":{\"enabled\":true},\"spk\":{\"volume\":100},\"wifiExtend\":{\"enabled\":false},"
            + "\"sharing\":{\"hidden\":false,\"shareList\":[\"friend1\"]}}";

    @Test public void editsOnACloneAreSentAsTheChangedFieldsOnly() {
        DeviceSettings cached = GsonFactory.getGson().fromJson(SETTINGS_JSON, DeviceSettings.class);
        DeviceSettings edited = cached.clone();

        edited.getCamSettings().setFps(10);
        NotificationSettings ns = edited.getCamSettings().getMotionServiceSettings().getNotificationSettings();
        ns.setPushNotificationEnabled(true);
        ns.setFilter(NotificationCapabilities.Filter.PEOPLE_ONLY);
        edited.getMicSettings().setEnabled(false);
        edited.getSharing().setHidden(true);

        // Same call order as DevicesApiHandler.updateDevice.
        DeviceSettings diff = (DeviceSettings) ObjectDiffer.diff(cached, edited);
        // Only changed leaves appear, together with their parent objects. Unchanged siblings such
        // as quality, email and shareList are absent, and setFps(10) serialises as 10.0. The
        // comparison uses parsed JSON, so key order does not matter.
        String expected = "{\"cam\":{\"fps\":10.0,\"motionService\":{\"notification\":{\"filter\":\"peopleOnly\",\"push\":true}}},"
                + "\"mic\":{\"enabled\":false},\"sharing\":{\"hidden\":true}}";
        assertEquals(JsonParser.parseString(expected), JsonParser.parseString(GsonFactory.getGson().toJson(diff)));

        // The cached device kept its values.
        assertFalse(cached.getCamSettings().getMotionServiceSettings().getNotificationSettings().isPushNotificationEnabled());
        assertFalse(cached.getSharing().isHidden());
        assertEquals(15.0, cached.getCamSettings().getFps(), 0);
        // Two equal settings give null, not an empty settings object.
        assertNull(ObjectDiffer.diff(cached, cached.clone()));
    }

    @Test public void changesOutsideTheCameraRangesAreRefused() {
        DevicesManager.init(null);
        DeviceInfo device = new DeviceInfo();
        device.setDeviceAlias("cam1");
        // The limits checked below come from these fields. fps 12 and quality 75 pass, while 20
        // and 29 fail. 320x240 is accepted and 1280x720 refused. Motion sensitivity 5 passes and 6
        // fails. Volume 250 passes and 251 fails.
        device.parseInfo("DEVICEID=d1+FPS=1:15:10+QTY=30:75:50+SIZE=320x240:640x360:1+MD_SENS=3+VOL=100:0:250", false);
        DevicesManager.getInstance().addDevice(device, true);

        DeviceSettingsValidation validation = new DeviceSettingsValidation();
        assertEquals(DeviceSettingsValidation.DEVICE_NOT_FOUND, validation.getErrorResponse().getErrors().get(0).getCode());

        assertTrue(validation.isSettingsValid("d1", changes("{\"cam\":{\"fps\":12.0,\"quality\":75,\"res\":\"320x240\",\"motionSens\":5},\"spk\":{\"volume\":250}}")));
        assertNull(validation.getErrorResponse());

        assertFalse(validation.isSettingsValid("d1", changes("{\"cam\":{\"fps\":20.0}}")));
        assertEquals("invalid-fps", validation.getErrorResponse().getErrors().get(0).getCode());
        assertFalse(validation.isSettingsValid("d1", changes("{\"cam\":{\"quality\":29}}")));
        assertFalse(validation.isSettingsValid("d1", changes("{\"cam\":{\"res\":\"1280x720\"}}")));
        assertFalse(validation.isSettingsValid("d1", changes("{\"cam\":{\"motionSens\":6}}")));
        assertFalse(validation.isSettingsValid("d1", changes("{\"spk\":{\"volume\":251}}")));
        // A display name made only of blanks is refused as well.
        assertFalse(validation.isSettingsValid("d1", changes("{\"displayName\":\"  \"}")));
        // The unknown id fails with DEVICE_NOT_FOUND even though fps 12 passes on d1.
        assertFalse(validation.isSettingsValid("unknown", changes("{\"cam\":{\"fps\":12.0}}")));
        assertEquals(DeviceSettingsValidation.DEVICE_NOT_FOUND, validation.getErrorResponse().getErrors().get(0).getCode());
    }

    /**
     * Fields absent from the JSON stay unset, so each check carries only the values under test.
     */
    private static DeviceSettings changes(String json) {
        return GsonFactory.getGson().fromJson(json, DeviceSettings.class);
    }
}
