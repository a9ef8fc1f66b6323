/*
 * Runs the live-media managers in Robolectric, with one camera registered in setUp from the INFO
 * device string. The video and audio tests start a manager over P2P_TCP and wait for its
 * start-failed callback. They then report a good relay connection and feed hand-built relay bytes
 * to processServerRelayData, checking what reaches the image or audio listener. The talkback test
 * swaps the microphone for a synthetic sine source through ShadowAudioRecord and captures outgoing
 * packets by overriding sendTalkback. It then parses each packet's header and checks that the sent
 * G.711 bytes match the μ-law encoding of the microphone samples.
 */
package com.renriza.mobilesdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renriza.im.G711;
import com.renriza.im.MediaConnectionManager.MediaConnType;
import com.renriza.im.TalkbackManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Live media over the server relay: video and audio payloads in the layouts the managers parse,
 * and talkback packets built from the microphone. The camera is set up as the CXS device info
 * string gives it; P2P cannot start here (no native library), so the relay's connection result is
 * reported as ServerRelaySocketManager reports it and its payloads are handed to the manager.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaStreamTest {

	/**
	 * Used as the relay source field in media packets and as the talkback destination, so all of
	 * them must agree with the device added in setUp.
	 */
	private static final String ALIAS = "cam1";
	private static final String DEVICE_ID = "dev-001";
	// SIZE lists 160x120 and 320x240; RTP=0 and no UIP, so neither RTP nor P2P is offered.
	private static final String INFO = "DEVICEID=" + DEVICE_ID + "+CAM=Renriza:Imogen-I+MODEL=Imogen-I"
			+ "+MAC=001122334455+LIP=192.168.1.20+SIZE=160x120:320x240:1+FPS=1:30:15+QTY=1:5:3+AUT=0+RTP=0";

	private Device device;

	@Before
	public void setUp() throws Exception {
		SdkConfig.prepareSdk(RuntimeEnvironment.getApplication(), "partner", "en");
		// The REST base points at a local port. These tests make no REST assertions.
		SdkConfig.setRestApiBaseUrl("http://127.0.0.1:9/cxs/api");
		AuthenticationManager.init();
		DevicesManager.init(null);
		DeviceInfo info = new DeviceInfo();
		info.setDeviceAlias(ALIAS);
		// The device is added under ALIAS first, since parseDeviceInfo and getDeviceByAlias both
		// look it up by that alias.
		DevicesManager.getInstance().addDevice(info, true);
		DevicesManager.getInstance().parseDeviceInfo(ALIAS, INFO);
		device = DevicesManager.getInstance().getDeviceByAlias(ALIAS);
	}

	@After
	public void tearDown() {
		// Removes the microphone source set by the talkback test so it can't leak into later
		// tests.
		ShadowAudioRecord.clearSource();
	}

	/**
	 * Big-endian: the high byte goes first. ByteArrayOutputStream.write(int) keeps only the low 8
	 * bits, so the shifts need no masking. For example, 608 (0x260) is written as 00 00 02 60.
	 */
	private static void putBE32(ByteArrayOutputStream out, int v) {
		out.write(v >> 24);
		out.write(v >> 16);
		out.write(v >> 8);
		out.write(v);
	}

	/**
	 * Little-endian: the low byte goes first. For example, 600 (0x258) is written as 58 02 00 00.
	 */
	private static void putLE32(ByteArrayOutputStream out, int v) {
		out.write(v);
		out.write(v >> 8);
		out.write(v >> 16);
		out.write(v >> 24);
	}

	/** Relay header shared by video (0x05) and audio (0x0b): cmd, type, BE32 source length, source, BE32 data length. */
	private static ByteArrayOutputStream relayHeader(int cmd, String src, int dataLen) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(cmd);
		out.write(0);
		// String.length counts chars. It equals the byte count of getBytes here only because the
		// alias is ASCII.
		putBE32(out, src.length());
		out.write(src.getBytes(), 0, src.length());
		putBE32(out, dataLen);
		return out;
	}

	@Test
	public void relayVideoPayloadReachesImageListenerAsFrameOfStreamSize() throws Exception {
		// offer never blocks the media thread. With capacity 10, extra frames past that would be
		// dropped rather than stall it.
		final BlockingQueue<int[]> frames = new ArrayBlockingQueue<int[]>(10);
		final CountDownLatch startFailed = new CountDownLatch(1);
		ImageListener imageListener = new ImageListenerAdapter() {
			@Override
			public void imageUpdated(int[] bgra, int bgraSize, byte[] yuv, int yuvSize, int width, int height,
					int type, int mediaFormat, int rawBufferSize) {
				// Records width, height, type, yuvSize and mediaFormat in that order, to match the
				// expected array below.
				frames.offer(new int[] { width, height, type, yuvSize, mediaFormat });
			}
		};
		VideoConnectionManager video = new VideoConnectionManager();
		video.startVideo(device, MediaConnType.P2P_TCP, new VideoConnectionManager.OnVideoStartFinishedListener() {
			public void onVideoStartSucceeded() {
			}
			public void onVideoStartFailed() {
				startFailed.countDown();
			}
		}, imageListener);
		// The start must fail first, since P2P can't run here. Only then is the relay result
		// reported, mirroring how ServerRelaySocketManager reports it.
		assertTrue(startFailed.await(5, TimeUnit.SECONDS));
		// Reporting a good relay connection is what lets the manager accept the relay payload
		// below.
		video.handleServerRelayConnResult(true);

		byte[] frame = new byte[600];
		for (int i = 0; i < frame.length; i++) {
			frame[i] = (byte) i;
		}
		// The data length is 608: 4 bytes of codec, resolution, fps and frame type, the 4-byte
		// LE32 frame length, and the 600 frame bytes.
		ByteArrayOutputStream out = relayHeader(0x05, ALIAS, 4 + 4 + frame.length);
		out.write(Device.Codec.H264.getValue()); // codec id 0 (clear) << 5 | format
		// Indexes the SIZE list in INFO, where 0 is 160x120 and 1 is 320x240.
		out.write(1); // resolution index: 320x240
		out.write(15); // camera fps
		out.write(1); // frame type
		putLE32(out, frame.length);
		out.write(frame, 0, frame.length);
		video.processServerRelayData(out.toByteArray(), 0);

		int[] got = frames.poll(5, TimeUnit.SECONDS);
		video.stopVideo();
		assertNotNull("no frame reached the image listener", got);
		// Width and height come from the resolution index, not the payload. yuvSize is 320*240*3/2
		// = 115200, the 4:2:0 frame size for 320x240.
		assertArrayEquals(new int[] { 320, 240, 3, 320 * 240 * 3 / 2, Device.Codec.H264.getValue() }, got);
	}

	@Test
	public void relayG711AudioReachesAudioListenerAsPcm() throws Exception {
		final CountDownLatch startFailed = new CountDownLatch(1);
		final List<byte[]> pcm = new ArrayList<byte[]>();
		AudioConnectionManager audio = new AudioConnectionManager();
		audio.startAudio(device, MediaConnType.P2P_TCP, new AudioConnectionManager.OnAudioStartFinishedListener() {
			public void onAudioStartSucceeded() {
			}
			public void onAudioStartFailed() {
				startFailed.countDown();
			}
		}, new AudioListener() {
			public void audioConnTypeUpdated(int connType) {
			}
			public void audioUpdated(short[] s, byte[] b, int len, boolean is8K) {
				// The assert runs inside the callback, so any G.711 delivery must be flagged as 8
				// kHz.
				assertTrue(is8K);
				byte[] copy = new byte[len];
				System.arraycopy(b, 0, copy, 0, len);
				pcm.add(copy);
			}
		});
		assertTrue(startFailed.await(5, TimeUnit.SECONDS));
		audio.handleServerRelayConnResult(true);

		// 160 samples of 16-bit little-endian PCM: a 1 kHz sine at 8000 samples/s, 8 samples per
		// cycle, with a peak of 8000.
		byte[] samples = new byte[320];
		for (int i = 0; i < 160; i++) {
			int v = (int) (8000 * Math.sin(2 * Math.PI * 1000 * i / 8000.0));
			samples[2 * i] = (byte) v;
			samples[2 * i + 1] = (byte) (v >> 8);
		}
		byte[] ulaw = new byte[160];
		// Encodes the 160 PCM samples into 160 μ-law bytes, one byte per sample.
		G711.encode(samples, 0, ulaw, 0, 160, 0);

		// format 2 (G.711), 3 header bytes, LE32 audio length, 4 more bytes, then the audio
		ByteArrayOutputStream out = relayHeader(0x0b, ALIAS, 4 + 4 + 4 + ulaw.length);
		out.write(2);
		out.write(new byte[3], 0, 3);
		putLE32(out, ulaw.length);
		out.write(new byte[4], 0, 4);
		out.write(ulaw, 0, ulaw.length);
		audio.processServerRelayData(out.toByteArray(), 0);
		audio.stopAudio();

		// One relay packet must give exactly one audioUpdated call.
		assertEquals(1, pcm.size());
		byte[] expected = new byte[320];
		// The expected PCM is decode(encode(samples)), not the original samples, because μ-law
		// rounds each sample.
		G711.decode(ulaw, 0, ulaw.length, expected);
		assertArrayEquals(expected, pcm.get(0));
	}

	/** Stands in for the transport: keeps every packet talkback hands over. */
	private static class CapturingAudioConnectionManager extends AudioConnectionManager {
		final List<byte[]> packets = new ArrayList<byte[]>();

		@Override
		public boolean sendTalkback(byte[] buffer, int len) {
			// Only the first len bytes are kept, copied, so a stored packet stays the same if the
			// caller writes into buffer again.
			byte[] copy = new byte[len];
			System.arraycopy(buffer, 0, copy, 0, len);
			synchronized (packets) {
				packets.add(copy);
				// Wakes the wait loop in the talkback test, which sleeps on this same list.
				packets.notifyAll();
			}
			return true;
		}
	}

	private static int le32(byte[] b, int at) {
		// Each byte is masked with 0xFF because Java bytes are signed. Without the mask a byte
		// such as 0x80 would spread ones into the higher bits.
		return (b[at] & 0xFF) | (b[at + 1] & 0xFF) << 8 | (b[at + 2] & 0xFF) << 16 | (b[at + 3] & 0xFF) << 24;
	}

	@Test
	public void talkbackPacketsCarryG711OfMicrophone() throws Exception {
		final ByteArrayOutputStream mic = new ByteArrayOutputStream();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// n counts samples across reads, so the 440 Hz sine runs on without a break from one
			// buffer to the next.
			private int n = 0;

			@Override
			public int readInByteArray(byte[] buf, int offset, int size, boolean blocking) {
				for (int i = 0; i + 1 < size; i += 2, n++) {
					int v = (int) (12000 * Math.sin(2 * Math.PI * 440 * n / 8000.0));
					buf[offset + i] = (byte) v;
					buf[offset + i + 1] = (byte) (v >> 8);
				}
				// Every byte handed to talkback is recorded, including any it reads but never
				// sends, so the check below compares only a prefix.
				synchronized (mic) {
					mic.write(buf, offset, size);
				}
				try {
					// At 2 bytes per sample and 8000 samples/s, the source gives 16000 bytes/s.
					// For example, a 1024-byte read sleeps 64 ms.
					Thread.sleep(size * 1000L / 16000); // real time at 8000 samples/s
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		CapturingAudioConnectionManager audio = new CapturingAudioConnectionManager();
		audio.startAudio(device, MediaConnType.P2P_TCP, null, null);

		TalkbackManager talkback = new TalkbackManager(ALIAS);
		talkback.start();
		// About 1.5 s of capture is roughly 24000 microphone bytes, well over the 1536 G.711 bytes
		// needed below.
		Thread.sleep(1500);
		talkback.stop();
		// Runs work posted to the main looper so the stop packet can be sent.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		long deadline = System.currentTimeMillis() + 5000;
		synchronized (audio.packets) {
			// wait releases the lock on packets so sendTalkback can add to it. The loop ends at
			// the stop packet or after 5 s.
			while (!lastIsStop(audio.packets) && System.currentTimeMillis() < deadline) {
				audio.packets.wait(200);
			}
		}
		List<byte[]> packets = audio.packets;
		assertTrue("talkback never sent its stop packet", lastIsStop(packets));

		// Every packet: "SDNK", version 1, command, request type 1, 2 zero bytes, LE16 destination
		// length, destination, LE32 payload size, session id length, session id.
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		for (int p = 0; p < packets.size(); p++) {
			byte[] pk = packets.get(p);
			assertEquals("SDNK", new String(pk, 0, 4, "US-ASCII"));
			assertEquals(1, pk[4]);
			// The destination length is LE16 at bytes 9 and 10, so the destination starts at byte
			// 11.
			int destLen = (pk[9] & 0xFF) | (pk[10] & 0xFF) << 8;
			assertEquals(ALIAS, new String(pk, 11, destLen, "US-ASCII"));
			// Skips the destination and the 4-byte payload size to reach the session id length
			// byte.
			int at = 11 + destLen + 4;
			int sidLen = pk[at] & 0xFF;
			at += 1 + sidLen;
			// The first packet is the start (0x07). After the session id come the codec byte and,
			// at offset 2, the LE16 sample rate.
			if (p == 0) {
				assertEquals(0x07, pk[5]);
				assertEquals(0x01, pk[at]); // μ-law
				assertEquals(8000, (pk[at + 2] & 0xFF) | (pk[at + 3] & 0xFF) << 8);
			} else if (p == packets.size() - 1) {
				assertEquals(0x08, pk[5]);
			} else {
				// Data packets (0x09) carry an LE32 sequence number starting at 0 for packet 1,
				// then an LE32 length, then the G.711 bytes.
				assertEquals(0x09, pk[5]);
				assertEquals(p - 1, le32(pk, at));
				int dataLen = le32(pk, at + 4);
				sent.write(pk, at + 8, dataLen);
			}
		}
		byte[] micBytes;
		synchronized (mic) {
			micBytes = mic.toByteArray();
		}
		// μ-law gives one byte per 16-bit sample, so the expected length is half the microphone
		// byte count.
		byte[] expected = new byte[micBytes.length / 2];
		G711.encode(micBytes, 0, expected, 0, expected.length, 0);
		byte[] got = sent.toByteArray();
		// At least 3 * 512 = 1536 bytes must have been sent, so the prefix match below covers real
		// audio.
		assertTrue("only " + got.length + " G.711 bytes sent", got.length >= 3 * 512);
		// The comparison covers only as many bytes as were sent, since the microphone may have
		// produced samples that talkback didn't send.
		byte[] prefix = new byte[got.length];
		System.arraycopy(expected, 0, prefix, 0, got.length);
		assertArrayEquals(prefix, got);
	}

	private static boolean lastIsStop(List<byte[]> packets) {
		// Byte 5 of every packet is its command. 0x08 marks the stop packet.
		return !packets.isEmpty() && packets.get(packets.size() - 1)[5] == 0x08;
	}

	/**
	 * Every ImageListener callback is left empty, so a test overrides only imageUpdated.
	 */
	private static class ImageListenerAdapter implements ImageListener {
		public void videoConnTypeUpdated(int connType) {
		}
		public void hasMicEnabled(String srcId, boolean hasMic) {
		}
		public void timeout() {
		}
		public void notReceivingForTooLong(long ms) {
		}
		public void videoSizeUpdated(int width, int height) {
		}
		public void vbrFPSUpdated(double fps) {
		}
		public void vbrQualityUpdated(int quality) {
		}
		public void vbrRealFPSChanged(double receivedFps, double cameraGenFps) {
		}
		public void imageUpdated(int[] bgra, int bgraSize, byte[] yuv, int yuvSize, int width, int height,
				int type, int mediaFormat, int rawBufferSize) {
		}
		public void encodedVideoDataUpdated(VideoFrameData frame) {
		}
	}
}
