package com.renriza.im;

import static org.junit.Assert.*;

import com.sysalor.cxs.net.CXC_CommandItem;
import com.sysalor.cxs.util.ByteBuffer;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.FriendsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A successful login reply taken in as ConnectionManager.login and signIn do, then server pushes
 * fed to ConnectionManager's own dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginAndPushTest {

	private ConnectionManager connection;
	private final List<String> updatedDevices = new ArrayList<String>();

	@Before
	public void logIn() throws Exception {
		AuthenticationManager.init();
		ConnectionManager.init();
		connection = ConnectionManager.getInstance();
		setField("username", "alice");
		setField("password", "secret");

		Properties reply = new Properties();
		reply.setProperty("self-list", "cam1,x,0,y,z,Front Door\n");
		reply.setProperty("buddy-list", "<group>,g1,2\n<owner>,bob,g1,1,Bob\ncam2,bob,0,Porch\n");
		reply.setProperty(ServerManager.KEY_SESSION_ID, "s-42");
		reply.setProperty(ServerManager.KEY_REST_API_URL, "https://127.0.0.1:9/api");
		reply.setProperty(ServerManager.KEY_MEDIA_LOG_TIMEOUT, "45");

		// ConnectionManager.login on a successful reply
		Method apply = ConnectionManager.class.getDeclaredMethod("applyLoginProperties", Properties.class);
		apply.setAccessible(true);
		assertEquals(Boolean.TRUE, apply.invoke(connection, reply));
		ServerManager.parseServerProperties(reply);

		// signIn's onPostExecute (the connection stays "not connected", so its threads end at once)
		DevicesManager.init(new DevicesManager.DeviceUpdateListener() {
			public void onDeviceUpdated(String deviceId) {
				updatedDevices.add(deviceId);
			}
			public void onDeviceUpdateFailed(int errorCode, ErrorResponse error) {
			}
		}, null);
		ContactManager.getInstance().onLogin(connection);
	}

	@Test
	public void loginReplyReachesServerManagerAndContacts() {
		assertEquals("s-42", ServerManager.getSessionId());
		assertEquals("https://127.0.0.1:9/api", ServerManager.getRestAPIBaseUrl());
		assertEquals(45, ServerManager.getMediaConnectionLogTimeout());

		DevicesManager devices = DevicesManager.getInstance();
		assertEquals(Arrays.asList("cam1"), devices.getDeviceAliasList(true, false));
		assertEquals(Arrays.asList("cam2"), devices.getDeviceAliasList(false, true));
		assertEquals("Front Door", devices.getDeviceByAlias("cam1").getSettings().getDisplayName());
		assertEquals("Porch", devices.getDeviceByAlias("cam2").getSettings().getDisplayName());
		assertNotNull(FriendsManager.getInstance().getFriend("bob"));

		AuthenticationManager.getInstance().logout();
		assertNull(ServerManager.getSessionId());
		assertEquals(60, ServerManager.getMediaConnectionLogTimeout());
	}

	@Test
	public void pushedCommandsChangeDevices() throws Exception {
		DevicesManager devices = DevicesManager.getInstance();
		assertTrue(devices.getDeviceByAlias("cam1").getStatus().isOnline());

		push(text("device-status|cam1|1|"));
		assertFalse(devices.getDeviceByAlias("cam1").getStatus().isOnline());
		assertEquals(1, updatedDevices.size());

		push(text("device-info|cam1|DEVICEID=dev-1+MODEL=M1|"));
		Device cam1 = devices.getDeviceById("dev-1");
		assertEquals("cam1", cam1.getDeviceAlias());
		assertEquals("M1", cam1.getHardware().getModel());

		// a malformed command is dropped and the next one still handled
		push(text("device-status|cam1|?|"), text("device-status|cam1|0|"));
		assertTrue(devices.getDeviceByAlias("cam1").getStatus().isOnline());
	}

	@Test
	public void pushedMotionImageReachesListener() throws Exception {
		final List<Object> received = new ArrayList<Object>();
		ContactManager.getInstance().setMotionImgListener(new MotionListener() {
			public void motionImgReceived(String sender, String receiver, String fileName, String type, ByteBuffer img) {
				received.add(sender);
				received.add(fileName);
				received.add(new String(img.getBuffer(), StandardCharsets.UTF_8));
			}
		});

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { 0, 0 });
		for (String s : new String[] { "cam1", "alice", "m1.jpg", "jpg" }) {
			writeInt(out, s.length());
			out.write(s.getBytes(StandardCharsets.UTF_8));
		}
		writeInt(out, 3);
		out.write("JPG".getBytes(StandardCharsets.UTF_8));
		byte[] image = out.toByteArray();
		push(new CXC_CommandItem(image, 0, image.length, 2));

		assertEquals(Arrays.<Object>asList("cam1", "m1.jpg", "JPG"), received);
	}

	private void push(CXC_CommandItem... items) throws Exception {
		Vector<CXC_CommandItem> reply = new Vector<CXC_CommandItem>();
		reply.add(text("ACK"));
		reply.addAll(Arrays.asList(items));
		Method process = ConnectionManager.class.getDeclaredMethod("processCommands", Vector.class);
		process.setAccessible(true);
		process.invoke(connection, reply);
	}

	private static CXC_CommandItem text(String s) {
		byte[] b = s.getBytes(StandardCharsets.UTF_8);
		return new CXC_CommandItem(b, 0, b.length, 1);
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	private void setField(String name, Object value) throws Exception {
		Field f = ConnectionManager.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(connection, value);
	}
}
