/*
 * Before each test, a StandInCloud hub is started and the SDK's SSL port preference is pointed at
 * it. The AuthenticationManager singleton is then reset and the user logs in, and the test waits
 * until the login callback answers. logOut signs out and stops the hub. One test checks what the
 * login reply leaves in ServerManager, DevicesManager and FriendsManager and what logout clears.
 * The other pushes status and info commands and polls the cached Device until it changes.
 */
package com.renriza.im;

import static com.renriza.android.androidisecurityplus.AppHarness.waitFor;
import static org.junit.Assert.*;

import android.content.Context;
import android.preference.PreferenceManager;

import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FriendsManager;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.standin.StandInCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Signs in to the stand-in hub through AuthenticationManager and ConnectionManager, then lets the
 * hub push commands that CommandHandler hands on.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndPushTest {

	private StandInCloud cloud;
	private final List<String> updatedDevices = new ArrayList<String>();

	@Before
	public void logIn() throws Exception {
		cloud = StandInCloud.start();
		Context context = RuntimeEnvironment.getApplication();
		String port = String.valueOf(cloud.hubPort());
		// The port is written before prepareSdk and login, so it is in place when login connects.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings_SSL_port", port).commit();
		SdkConfig.prepareSdk(context, "iSecurityPlus", "en-us");
		Field instance = AuthenticationManager.class.getDeclaredField("instance"); // a new process: no manager yet
		instance.setAccessible(true);
		instance.set(null, null);
		// init runs after the static field is nulled, so each test builds its own manager rather
		// than reusing the one the previous test logged out.
		AuthenticationManager.init();

		// -1 means no answer yet. Success writes 0 and failure writes the error code, so the wait
		// ends on either outcome and the assert then tells them apart.
		final int[] result = { -1 };
		AuthenticationManager.getInstance().login("127.0.0.1", "bob", "bob-pw-2", new AuthenticationManager.OnLoginFinishedListener() {
			public void onLoginSucceeded() {
				result[0] = 0;
			}
			public void onLoginFailed(int errorCode) {
				result[0] = errorCode;
			}
		});
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return result[0] != -1;
			}
		}));
		assertEquals(0, result[0]);
		// The listener is set only after login, so it records only updates caused by the tests'
		// pushes.
		DevicesManager.getInstance().setDeviceUpdateListener(new DevicesManager.DeviceUpdateListener() {
			public void onDeviceUpdated(String deviceId) {
				updatedDevices.add(deviceId);
			}
			public void onDeviceUpdateFailed(int errorCode, ErrorResponse error) {
			}
		});
	}

	@After
	public void logOut() {
		AuthenticationManager.getInstance().logout();
		cloud.stop();
	}

	@Test
	public void loginReplyReachesServerManagerAndContacts() {
		// The session id and REST base URL must match what the hub issued for this user.
		assertEquals(cloud.sessionId("bob"), ServerManager.getSessionId());
		assertEquals(cloud.restBaseUrl(), ServerManager.getRestAPIBaseUrl());

		DevicesManager devices = DevicesManager.getInstance();
		// The two flag pairs split the list: the first gives only the signed-in user's device, the
		// second only the friend's.
		assertEquals(Arrays.asList("bob:office"), devices.getDeviceAliasList(true, false));
		assertEquals(Arrays.asList("alice:garden"), devices.getDeviceAliasList(false, true));
		assertEquals("Office, 2nd floor", devices.getDeviceByAlias("bob:office").getSettings().getDisplayName());
		assertEquals("Garden", devices.getDeviceByAlias("alice:garden").getSettings().getDisplayName());
		assertNotNull(FriendsManager.getInstance().getFriend("alice"));

		AuthenticationManager.getInstance().logout();
		// Logout clears the session id, and the media-connection log timeout reads 60 afterwards.
		assertNull(ServerManager.getSessionId());
		assertEquals(60, ServerManager.getMediaConnectionLogTimeout());
	}

	@Test
	public void pushedCommandsChangeDevices() throws Exception {
		final Device garden = DevicesManager.getInstance().getDeviceByAlias("alice:garden");
		// The device is online after the login reply. The pushed status 1 turns it offline, and 0
		// brings it back.
		assertTrue(garden.getStatus().isOnline());

		// The test polls the same Device object it fetched before the push, so the command must
		// change the cached instance in place.
		cloud.push("bob", "device-status|alice:garden|1|");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !garden.getStatus().isOnline();
			}
		}));
		assertFalse(updatedDevices.isEmpty());

		// a malformed command is dropped and the next one still handled
		cloud.push("bob", "device-status|alice:garden|?|", "device-info|alice:garden|DEVICEID=d-2002+MODEL=M1|", "device-status|alice:garden|0|");
		assertTrue(waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return garden.getStatus().isOnline();
			}
		}));
		assertEquals("M1", DevicesManager.getInstance().getDeviceById("d-2002").getHardware().getModel());
	}
}
