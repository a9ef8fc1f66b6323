/*
 * Runs one audio session with a device. startAudio records the device, registers this manager in a
 * static table keyed by device id, and posts setupMediaConnection to the main handler; stopAudio
 * posts the matching teardown. Packets from the inherited connection reach processP2PData or
 * processServerRelayData, which check the framing lengths, decrypt flagged P2P payloads and pass
 * the audio bytes to handleAudioData. That method copies or decodes the bytes into a reused
 * buffer, paces G711 playback against frame indices for some connection types, and hands frames to
 * the AudioListener. handleConnResult logs each connection outcome and reports it to the start
 * listener, and a start counter stops a stale stop from undoing a newer start.
 */
package com.renriza.mobilesdk;

import android.os.Bundle;
import android.text.TextUtils;

import com.renriza.im.ConnectionManager;
import com.renriza.im.G711;
import com.renriza.im.MediaConnectionManager;
import com.renriza.im.Seedonkp2pWrapper;

import java.util.Hashtable;

public class AudioConnectionManager extends MediaConnectionManager {
    public interface OnAudioStartFinishedListener {
        public void onAudioStartSucceeded();
        public void onAudioStartFailed();
    }

    /**
     * Shared by all instances and read from any thread through
     * getAudioConnectionManagerByDeviceId. Hashtable synchronizes single calls, and stopAudio
     * locks the table so that its check and its remove happen as one step.
     */
    private static final Hashtable<String, AudioConnectionManager> audioManagersByDeviceId = new Hashtable<String, AudioConnectionManager>();

    /**
     * Reused across frames and reallocated only when the format needs another size: 640 bytes for
     * format 8195 and 8192 for the others.
     */
    private byte[] audioBuffer = null;
    private OnAudioStartFinishedListener startListener;
    private AudioListener audioListener = null;
    /**
     * Bumped by each startAudio that passes its checks; stopAudio compares it with the value it
     * captured to tell whether a newer start came in between. It is volatile so the main-handler
     * runnable reads the latest count.
     */
    private volatile int startGeneration = 0;

    public void startAudio(Device device, OnAudioStartFinishedListener startListener, AudioListener audioListener) {
        startAudio(device, MediaConnType.AUTO, startListener, audioListener);
    }

    public void startAudio(final Device device, final MediaConnType connType, OnAudioStartFinishedListener startListener, AudioListener audioListener) {
        // Rejected input reports failure at once through handleConnResult, which still sees the
        // device and listeners of any earlier start, because the fields are assigned only below.
        // With no earlier device it just resets the audio log.
        if (ConnectionManager.getInstance() == null || device == null || device.getDeviceId() == null || device.getDeviceId().length() == 0) {
            handleConnResult(connType, false);
            return;
        }

        // Incremented before the fields change, so a stop that is already posted but has not yet
        // run finds a different count and leaves this session's fields and table entry alone.
        startGeneration++;
        m_currentDevice = device;
        m_deviceAlias = device.getDeviceAlias();
        m_deviceId = device.getDeviceId();

        this.audioListener = audioListener;
        this.startListener = startListener;

        // A later start for the same device id, from this manager or another one, replaces the
        // entry, so a lookup returns the most recent one.
        audioManagersByDeviceId.put(m_deviceId, this);

        final Runnable startRunnable = new Runnable() {
            @Override
            public void run() {
                ActivityLogHelper.getInstance().startAudioLog();
                setupMediaConnection((DeviceInfo)device, connType);
            }
        };

        // Setup runs on the main handler, so it is ordered with the teardown runnables that
        // stopAudio posts to the same handler.
        mMainHandler.post(startRunnable);
    }

    /**
     * Teardown is posted to the main handler, so it runs after any start that was posted earlier.
     * Fields stay set until it runs, and are left as they are if startAudio was called again since.
     */
    public void stopAudio() {
        // Captured when stopAudio is called, not when the runnable runs, so a startAudio call that
        // comes between posting and running makes the counts differ.
        final int stopGeneration = startGeneration;
        final Runnable stopRunnable = new Runnable() {
            @Override
            public void run() {
                // The timers and the connection are closed on every run, even when a newer start
                // has bumped the counter since.
                stopConnectResponseTimer();
                stopCheckDataRecvTimer();

                closeMediaConnection();
                if (stopGeneration == startGeneration) {
                    // Removal uses m_deviceId, so it must happen before that field is cleared below.
                    // A newer manager may have registered under the same id since; its entry stays.
                    synchronized (audioManagersByDeviceId) {
                        if (audioManagersByDeviceId.get(m_deviceId) == AudioConnectionManager.this)
                            audioManagersByDeviceId.remove(m_deviceId);
                    }
                    m_currentDevice = null;
                    m_deviceAlias = "";
                    m_deviceId = "";

                    audioListener = null;
                    startListener = null;
                }

                // The audio log is reset whether or not the fields were cleared.
                if (ActivityLogHelper.getInstance().isAudioLogStarted()) {
                    ActivityLogHelper.getInstance().resetAudioLog();
                }
            }
        };

        mMainHandler.post(stopRunnable);
    }

    public static AudioConnectionManager getAudioConnectionManagerByDeviceId(String deviceId) {
        return audioManagersByDeviceId.get(deviceId);
    }

    /**
     * Picks the send path from m_connType: 0 goes through the shared ConnectionManager, -1 sends
     * nothing and returns false, and any other value uses the inherited sendTalkbackData. It also
     * returns false when ConnectionManager has no instance.
     */
    public boolean sendTalkback(byte[] buffer, int len) {
        boolean ret = false;
        if (m_connType == 0) {
            if (ConnectionManager.getInstance() != null) {
                ret = ConnectionManager.getInstance().sendTalkbackData(buffer, len);
            }
        }
        else if (m_connType != -1) {
            ret = sendTalkbackData(buffer, len);
        }

        return ret;
    }

    public AudioConnectionManager() {
        super(false);
    }

    @Override
    protected void handleConnType(int dev_conn_type) {
        if (audioListener != null) {
            audioListener.audioConnTypeUpdated(dev_conn_type);
        }
    }

    @Override
    protected void handleConnResult(MediaConnType connType, boolean success) {
        // With no current device, as before any start or after stopAudio has run, no listener is
        // called and the pending audio log is reset.
        if (m_currentDevice == null) {
            LogUtils.println("AudioConnectionManager: handleConnResult, m_currentDevice = null, success="+success);
            ActivityLogHelper.getInstance().resetAudioLog();

            return;
        }

        boolean isEnc = (m_aesKey != null && !TextUtils.isEmpty(m_aesKey));

        String connTypeStr;

        // Builds the short log tag. An encrypted RTP connection that succeeds gives "APRA SC", an
        // unencrypted P2P TCP failure gives "ADTN FL", and relay or any other type gives "ASTN"
        // with no encryption letter.
        switch (connType) {
            case SERVER_RELAY:
            {
                connTypeStr = "ASTN";
                break;
            }

            case P2P_TCP:
            {
                connTypeStr = "ADT";
                if (isEnc) {
                    connTypeStr += "A";
                }
                else {
                    connTypeStr += "N";
                }
                break;
            }

            case RTP:
            {
                connTypeStr = "APR";
                if (isEnc) {
                    connTypeStr += "A";
                }
                else {
                    connTypeStr += "N";
                }
                break;
            }

            default:
            {
                connTypeStr = "ASTN";
            }

        }

        if (success) {
            connTypeStr += " SC";
        } else {
            connTypeStr += " FL";
        }

        Bundle descInfo = new Bundle();
        descInfo.putString("cn", connTypeStr);
        ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), descInfo);

        // Only a failed server relay attempt flushes the log; failures of other types leave it
        // pending.
        if (!success && connType == MediaConnType.SERVER_RELAY) {
            ActivityLogHelper.getInstance().flushAudioLog();
        }

        if (success) {
            // On success the connect-response timer is replaced by the data-receive watchdog. The
            // jitter state is cleared so the next G711 frame starts a new timing baseline.
            stopConnectResponseTimer();
            startCheckDataRecvTimer();
            timingStarted = false;
            jitterInitPending = true;
            jitterToCover = 0;
            if (startListener != null) {
                startListener.onAudioStartSucceeded();
            }
        }
        else {
            if (startListener != null) {
                startListener.onAudioStartFailed();
            }
        }
    }

    /**
     * Converts one frame into audioBuffer and passes it on. Any exception, such as an out-of-range
     * copy, is swallowed, so a bad frame is dropped without a log. src_device_id and marker are
     * not read here.
     */
    public void handleAudioData(String src_device_id, int audio_fmt, long frameIndex, boolean marker, byte[] buffer, int offset, int len) {
        try {
            // Drops the buffer when the format has changed to one that needs a different size, so
            // the allocation below matches the current format.
            if (audioBuffer != null &&
                    ((audio_fmt == 8195 && audioBuffer.length != 640) ||
                     (audio_fmt == 8193 && audioBuffer.length != 8192) ||
                     (audio_fmt == 8194 && audioBuffer.length != 8192))) {

                audioBuffer = null;
            }

            if (audioBuffer == null) {
                audioBuffer = new byte[audio_fmt == 8195 ? 640 : 8192];
            }

            // Format 8195 frames are only logged and never reach the listener.
            if (audio_fmt == 8195) {
                LogUtils.println("speex audio is no longer support");
            }
            else if (audio_fmt == 8193) {
                int pcmPktLenByAMR = 644; /* 4 + 160 * 4 */
                // A length divisible by 644 takes the first branch: the first 4 bytes are skipped
                // and 640 bytes are reported with the last flag false. Other lengths are copied
                // whole and reported as 8192 bytes with the flag true.
                if (len % pcmPktLenByAMR == 0) {
                    System.arraycopy(buffer, offset + 4, audioBuffer, 0, len - 4);
                    if (audioListener != null)
                        audioListener.audioUpdated(null, audioBuffer, 640, false);
                }
                else {
                    System.arraycopy(buffer, offset, audioBuffer, 0, len);
                    if (audioListener != null)
                        audioListener.audioUpdated(null, audioBuffer, 8192, true);
                }
            }
            else if (audio_fmt == 8194) {
                // Empty G711 frames return before any timing state changes.
                if (len > 0) {
                    G711.decode(buffer, offset, len, audioBuffer);
                }
                else {
                    return;
                }

                // Timing runs only for connection types 8 and 9; other types clear jitterToCover,
                // so their frames are not held back.
                if (m_connType == 8 || m_connType == 9) {
                    // compute jitter and init audio player latency
                    if (!timingStarted) {
                        timingStarted = true;
                        startTimeMillis = System.currentTimeMillis();
                        firstFrameIndex = frameIndex;
                    }
                    else {
                        // Expected play time in ms, counting len/8 ms per frame: 10 frames after
                        // the first with len 320 give startTimeMillis + 400. delay is how late
                        // this frame arrived against that time.
                        long pts = startTimeMillis + (frameIndex - firstFrameIndex) * len / 8L;
                        long delay = System.currentTimeMillis() - pts;
                        // The first measured frame after a reset sets the baseline delay and
                        // starts a new averaging window.
                        if (jitterInitPending) {
                            jitterInitPending = false;
                            initialDelay = delay;
                            jitterSum = 0;
                            jitterCount = 0;
                        }

                        // delay is replaced by the running average of the current window.
                        jitterSum += delay;
                        jitterCount++;
                        delay = jitterSum / jitterCount;

                        // While no catch-up is in progress, the baseline follows the lowest
                        // average seen.
                        if (jitterToCover <= 0 && delay < initialDelay) {
                            initialDelay = delay;
                        }
                        // Every 100 frames the window is checked and restarted. If the average
                        // exceeds the baseline by more than jitterThresholdMillis, the excess
                        // becomes the time to cover; for example, an average of 450 ms against a
                        // baseline of 200 ms sets 250.
                        if (jitterCount % 100 == 0) {
                            // in ms
                            if (jitterToCover <= 0 && delay - initialDelay > jitterThresholdMillis) {
                                jitterToCover = delay - initialDelay;
                                LogUtils.println("audio player frameIndex=" + frameIndex + ", jitter to cover=" + jitterToCover);
                            }
                            jitterSum = 0;
                            jitterCount = 0;
                        }

                        // Each frame taken while covering subtracts its duration and moves the
                        // baseline up by the same amount. With 250 ms to cover and len 320 (40
                        // ms), the frames that leave 210, 170, 130, 90, 50 and 10 are withheld
                        // below, and the one that leaves -30 is delivered.
                        if (jitterToCover > 0) {
                            long frameDur = len / 8;
                            jitterToCover -= frameDur;
                            initialDelay += frameDur;
                            LogUtils.println("audio player frameIndex=" + frameIndex + ", jitter to cover=" + jitterToCover + ", init_delay=" + initialDelay);
                        }
                    }
                }
                else {
                    jitterToCover = 0;
                }

                // Frames are withheld while jitterToCover is positive, and the listener receives
                // len * 2 bytes of decoded output.
                if (audioListener != null && jitterToCover <= 0) {
                    if (ActivityLogHelper.getInstance().isAudioLogStarted()) {
                        // Audio data handed on ends the pending audio log without posting it.
                        ActivityLogHelper.getInstance().resetAudioLog();
                    }
                    audioListener.audioUpdated(null, audioBuffer, len * 2, true);
                }
            }
        }
        catch (Exception e) {

        }
    }

    // p2p audio data
    @Override
    protected void processP2PData(byte[] dataBuffer, long frameIndex) {
        int nReadLen = dataBuffer.length;

        // The first two bytes must match the expected command and id values before anything else
        // is read.
        if (dataBuffer[0] != 0x77 || dataBuffer[1] != 'a') {
            LogUtils.println("Audio processP2PData: invalid packet header, cmd=" + (int) dataBuffer[0] + ", AID=" + (int) dataBuffer[1]);
            return;
        } else if (6 > nReadLen) {
            LogUtils.println("Audio processP2PData: imcomplete packet, size=" + nReadLen);
            return;
        } else {
            // Little-endian length of everything after the 6-byte header. It must be at least 4
            // and end exactly at the end of the packet, so a 50-byte packet needs a dataLen of 44.
            int dataLen = ((dataBuffer[2] & 0xff) << 0) + ((dataBuffer[3] & 0xff) << 8) +
                    ((dataBuffer[4] & 0xff) << 16) + ((dataBuffer[5] & 0xff) << 24);

            if (dataLen < 4 || dataLen + 6 != nReadLen) {
                LogUtils.println("Audio processP2PData: invalid dataLen=" + dataLen + ", totalLen=" + nReadLen);
                return;
            }

            int audioPos = 6;

            byte selectByte = dataBuffer[audioPos];
            int format;
            // The low 5 bits select the format (0 gives 8195, 1 gives 8193, any other value 8194),
            // and the top 3 bits, read below, give the encryption id.
            byte format_id = (byte)(selectByte & 0x1F);
            switch (format_id) {
                case 0:
                    format = 8195;
                    break;
                case 1:
                    format = 8193;
                    break;
                default:
                    format = 8194;
                    break;
            }

            byte simpleByte = dataBuffer[audioPos];
            byte enc_id = (byte)( (simpleByte & 0xE0) >> 5);

            // skip the format byte and three more header bytes
            audioPos += 4;
            // The payload runs from offset 10 to the end. dataLen includes the 4 header bytes
            // skipped here, so a dataLen of 44 leaves 40 bytes.
            int audioTotalLen = dataLen - 4;
            if (audioTotalLen <= 0) {
                LogUtils.println("Audio processP2PData: invalid combinedBuffer size=" + audioTotalLen);
                return;
            }

            int len2 = 256 * 1024;
            // A 256 KB output buffer is allocated for each packet, and plain payloads larger than
            // it are rejected.
            byte[] decBuf = new byte[len2];
            // Only encryption id 1 is decrypted, using the bytes of m_aesKey with a length of 16.
            // With no key, decBufLen stays 0 and the packet is dropped. Other ids are copied as
            // plain data.
            if (enc_id == 1) {
                //decrypted
                byte[] encBuf = new byte[audioTotalLen];
                System.arraycopy(dataBuffer, audioPos, encBuf, 0, audioTotalLen);

                int decBufLen = 0;
                if (!TextUtils.isEmpty(m_aesKey)) {
                    len2 = decBuf.length;
                    decBufLen = Seedonkp2pWrapper.AESDec(m_aesKey.getBytes(),
                            16, encBuf, audioTotalLen, decBuf, len2);

                }

                if (decBufLen <= 0) {
                    LogUtils.println("Audio processP2PData: AESDec failed, ret=" + decBufLen);
                    return;
                }
                audioTotalLen = decBufLen;

            } else {
                // no encryption
                if (audioTotalLen > decBuf.length) {
                    LogUtils.println("Audio processP2PData: invalid combinedBuffer size=" + audioTotalLen);
                    return;
                }
                System.arraycopy(dataBuffer, audioPos, decBuf, 0, audioTotalLen);
            }

            audioPos = 0;

            // The decoded payload starts with a little-endian audio length, and the total must be
            // that length plus 4 or plus 8. For example, a 328-byte total passes with audioLen 324
            // or 320, and 320 audio bytes from offset 8 go to handleAudioData.
            int audioLen = ((decBuf[audioPos + 0] & 0xff) << 0) + ((decBuf[audioPos + 1] & 0xff) << 8) +
                    ((decBuf[audioPos + 2] & 0xff) << 16) + ((decBuf[audioPos + 3] & 0xff) << 24);
            if (audioTotalLen <= 4) {
                LogUtils.println("Audio processP2PData: invalid audioLen, size=" + audioTotalLen);
                return;
            }

            if (audioLen <= 4 || (audioTotalLen != audioLen + 4 && audioTotalLen != audioLen + 8)) {
                LogUtils.println("Audio processP2PData: invalid combinedLen=" + audioLen + ", totalLen=" + nReadLen);
                return;
            }

            audioPos += 8;
            int audioTempLen = audioTotalLen - 8;

            // m_peerId is passed as the source id, because P2P packets carry none.
            handleAudioData(m_peerId, format, frameIndex, true, decBuf, audioPos, audioTempLen);
        }
    }

    @Override
    protected void processServerRelayData(byte[] dataBuffer, long frameIndex) {
        int nReadLen = dataBuffer.length;
        // Only the first byte is checked here; byte 1 is not read.
        if (dataBuffer[0] != 0xb) {
            LogUtils.println("Audio processServerRelayData: invalid packet header, cmd=" + (int) dataBuffer[0]);
            return;
        } else if (6 > nReadLen) {
            LogUtils.println("Audio processServerRelayData: imcomplete packet 1, size=" + nReadLen);
            return;
        } else {
            // Unlike in the P2P path, these lengths are big-endian. Bytes 2 to 5 give the source
            // id length, which must fit in the rest of the packet.
            int srcLen = ((dataBuffer[2] & 0xff) << 24) + ((dataBuffer[3] & 0xff) << 16) +
                    ((dataBuffer[4] & 0xff) << 8) + ((dataBuffer[5] & 0xff) << 0);
            int audioPos = 6;
            if (srcLen < 0 || srcLen > nReadLen - audioPos) {
                LogUtils.println("Audio processServerRelayData: invalid srcIdLen=" + srcLen, ", totalLen=" + nReadLen);
                return;
            }

            // The id bytes are decoded with the platform default charset.
            String src_device_id = new String(dataBuffer, audioPos, srcLen);
            audioPos += srcLen;
            if (audioPos + 4 > nReadLen) {
                LogUtils.println("Audio processServerRelayData: imcomplete packet 2, size=" + nReadLen);
                return;
            }

            // Big-endian length of the audio block, which must exceed 12 and end exactly at the
            // end of the packet.
            int audioTotalLen = ((dataBuffer[audioPos++] & 0xff) << 24) + ((dataBuffer[audioPos++] & 0xff) << 16) +
                    ((dataBuffer[audioPos++] & 0xff) << 8) + ((dataBuffer[audioPos++] & 0xff) << 0);
            if (audioTotalLen <= 12 || audioPos + audioTotalLen != nReadLen) {
                LogUtils.println("Audio processServerRelayData: invalid dataLen=" + audioTotalLen + ", totalLen=" + nReadLen);
                return;
            }

            int format;
            // Uses the same format mapping as the P2P path, but reads the whole byte rather than
            // its low 5 bits; relay payloads are never decrypted.
            switch (dataBuffer[audioPos++]) {
                case 0:
                    format = 8195;
                    break;
                case 1:
                    format = 8193;
                    break;
                default:
                    format = 8194;
                    break;
            }

            audioPos += 3;
            audioTotalLen -= 4;
            // After the format byte and 3 skipped bytes comes a little-endian audio length,
            // checked as in the P2P path. For example, a block length of 336 leaves 332, which
            // passes with audioLen 328 or 324, and then 324 audio bytes are passed on.
            int audioLen = ((dataBuffer[audioPos++] & 0xff) << 0) + ((dataBuffer[audioPos++] & 0xff) << 8) +
                    ((dataBuffer[audioPos++] & 0xff) << 16) + ((dataBuffer[audioPos++] & 0xff) << 24);
            if (audioLen <= 4 || (audioTotalLen != audioLen + 4 && audioTotalLen != audioLen + 8)) {
                LogUtils.println("Audio processServerRelayData: invalid combinedLen=" + audioLen + ", totalLen=" + nReadLen);
                return;
            }

            audioPos += 4;
            audioTotalLen -= 8;

            handleAudioData(src_device_id, format, frameIndex, true, dataBuffer, audioPos, audioTotalLen);
        }
    }

    @Override
    protected void OnCheckDataReceiveTimeout(long timePassed) {
        // Only logs; the session is not stopped.
        LogUtils.println("Have not received audio data for a long time, duration=" + timePassed);
    }

    /**
     * Jitter state shared by handleAudioData, handleConnResult and setTalkbackRunning; times are
     * in ms, and each frame counts as len/8 ms.
     */
    private long firstFrameIndex = 0;
    private long startTimeMillis = 0;
    private long initialDelay = 0; // millis seconds
    private long jitterSum = 0; // millis seconds
    private long jitterCount = 0;
    private boolean jitterInitPending = true;
    /**
     * When the average delay exceeds the baseline by more than this, frames start to be withheld.
     */
    private long jitterThresholdMillis = 200;
    private long jitterToCover = 0;
    private boolean timingStarted = false;

    public void setTalkbackRunning(boolean talkbackRunning) {
        // Only a change from running to stopped resets timing, so the next G711 frame starts a new
        // baseline; talkbackActive is read nowhere else here.
        if (talkbackActive && !talkbackRunning) {
            timingStarted = false;
        }
        talkbackActive = talkbackRunning;
    }
    private boolean talkbackActive = false;
}
