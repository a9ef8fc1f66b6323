/*
 * Checks that ObjectDiffer.diff keeps only changed @Expose fields of a DeviceStatus and returns
 * null for identical objects, that for LightSettings it returns the after object itself, and that
 * EndpointTemplate.formatPath fills %s from its arguments, with null leaving the pattern as it is.
 */
package com.renriza.mobilesdk;

import static org.junit.Assert.*;

import org.junit.Test;

public class ObjectDifferTest {
    @Test public void diffKeepsOnlyChangedFields() {
        DeviceStatus before = new DeviceStatus();
        before.applyStatusFlags(0);
        DeviceStatus after = new DeviceStatus();
        // Flag 0x80000 sets the firmware-upgrade state, and flag 0 sets none.
        after.applyStatusFlags(0x80000);

        DeviceStatus diff = (DeviceStatus) ObjectDiffer.diff(before, after);
        assertTrue(diff.isFirmwareUpgradeInProgress());
        assertFalse(diff.isAfterFirmwareUpdate()); // not @Expose, never sent
        assertFalse(diff.isOnline()); // unchanged, so left unset
        assertNull(ObjectDiffer.diff(after, after));
    }

    @Test public void retainedClassIsSentWhole() {
        LightSettings before = new LightSettings();
        before.setIntensity(40);
        before.setTriggerDuration("30");
        LightSettings after = new LightSettings();
        after.setIntensity(80);
        after.setTriggerDuration("30");
        assertSame(after, ObjectDiffer.diff(before, after));
    }

    @Test public void endpointTemplateFillsPlaceholders() {
        EndpointTemplate t = new EndpointTemplate(EndpointTemplate.HttpMethod.PUT, "/devices/%s/settings");
        assertEquals("/devices/d1/settings", t.formatPath("d1"));
        assertEquals("/devices/%s/settings", t.formatPath((String[]) null));
    }
}
