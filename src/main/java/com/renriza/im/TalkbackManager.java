/*
 * Streams microphone audio to a device as talkback: a capture thread records 16-bit mono PCM, runs
 * it through a Speex DSP for noise suppression, encodes one G.711 byte per sample and appends it
 * to audioBuffer, while a send thread drains fixed-size chunks and sends them through the device's
 * AudioConnectionManager, framed as start, data and stop packets with an SDNK signature. The send
 * side paces chunks at the 8000 bytes per second the device plays. With MINION, which captures at
 * 6000 Hz, the capture thread accrues paceCredit under lock and the send thread spends it by
 * inserting 0xFF filler bytes into quiet stretches. Call setTalkbackEffect before start(), and
 * stop() from a thread with a Looper.
 */
package com.renriza.im;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.mobilesdk.AudioConnectionManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.MutableByteBuffer;

import java.util.Arrays;

@SuppressLint("DefaultLocale")
public class TalkbackManager
{
    public enum TalkbackEffect
    {
        @Expose @SerializedName("none") NONE,
        @Expose @SerializedName("minion") MINION
    }

    /**
     * Shared run flag for both worker threads; volatile so the delayed write in stop() reaches
     * their loops without locking. It also keeps start() from launching a second pair.
     */
    private volatile boolean running = false;

    /**
     * Hand-off between the threads: capture appends G.711 bytes, and the send thread reads them
     * back in fixed-size chunks.
     */
    private MutableByteBuffer audioBuffer = new MutableByteBuffer();
    /**
     * Capture rate in Hz, set by setTalkbackEffect and read as the threads begin, so read sizes
     * and pre-buffer waits scale with it.
     */
    private int sampleRate = 8000;

    private TalkbackEffect effect = TalkbackEffect.NONE;
    /**
     * Guards paceCredit, capturedBytes and processedBytes, which the capture thread adds to and
     * the send thread spends.
     */
    private Object lock = new Object();
    private long paceCredit = 0;  // silence bytes owed (accounting for those already spent)
    private long capturedBytes = 0;   // total captured bytes into infinite buffer
    private long processedBytes = 0;  // total bytes accounted for silence accumulation

    /**
     * Opens the microphone at sampleRate, loops while running (read, optional resample, noise
     * suppression, encode, append, MINION credit), and only after the loop releases the recorder
     * and DSP and clears the talkback flag.
     */
    private Runnable captureTask = new Runnable()
    {
        @Override
        public void run()
        {
            LogUtils.println("TalkbackManager: AudioCaptureThread start");

            // 1024 bytes holds the largest request: 512 samples of 16-bit PCM.
            byte[] rawData = new byte[1024];
            byte[] g711Data = new byte[1024];

            Device device = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            AudioConnectionManager audioConnectionManager = AudioConnectionManager.getAudioConnectionManagerByDeviceId(device.getDeviceId());

            if(audioConnectionManager != null)
            {
                // Record buffer is 3072 bytes, or the platform minimum if that is larger.
                int recordBufSize = Math.max(3072, AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, recordBufSize);

                // Bytes per read, scaled so each read covers 64 ms: 1024 bytes (512 samples) at
                // 8000 Hz, 768 bytes (384 samples) at 6000 Hz.
                int reqSize = sampleRate * 1024 / 8000;

                MediaWrapper resampler = null;

                // If the recorder can't open at sampleRate, only MINION retries: it records at
                // 8000 Hz and resamples each block to sampleRate. With NONE, or if the resampler
                // fails to initialize, the task returns without setting the talkback flag.
                if(audioRecord.getState() == AudioRecord.STATE_UNINITIALIZED)
                {
                    LogUtils.println("TalkbackManager: Initialize AudioRecord failed");
                    audioRecord.release();

                    if(effect == TalkbackEffect.MINION)
                    {
                        resampler = new MediaWrapper(4);
                        if(!resampler.InitResampler(8000, sampleRate))
                        {
                            resampler.Destroy();
                            return;
                        }

                        int recordBufSize1 = Math.max(3072, AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT));
                        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, recordBufSize1);
                        // A full 8000 Hz block, 512 samples per read before resampling.
                        reqSize = 1024;
                    }
                    else
                        return;
                }

                // Set before recording starts and cleared after cleanup, so the flag spans the
                // whole capture session.
                audioConnectionManager.setTalkbackRunning(true);
                audioRecord.startRecording();

                // DSP frame in samples, equal to the samples per read at sampleRate: 512 at 8000
                // Hz, 384 at 6000 Hz.
                int frameSize = sampleRate * 512 / 8000;
                MediaWrapper dsp = new MediaWrapper(3);
                dsp.InitSpeexDsp(sampleRate, frameSize);

                while(running)
                {
                    // AudioRecord.read returns a byte count or a negative error code.
                    int retVal = audioRecord.read(rawData, 0, reqSize);

                    // Invalid-operation reads are retried; without a resampler, other negative
                    // codes are dropped by the retVal > 0 check.
                    if(AudioRecord.ERROR_INVALID_OPERATION == retVal)
                        continue;

                    // resample if needed
                    if(resampler != null)
                        retVal = resampler.resample(rawData, 0, retVal, rawData, 0, retVal, 0);

                    if (retVal > 0)
                    {
                        // noise suppression
                        dsp.deNoise(rawData, 0, retVal);

                        // Sample count of this block; G.711 writes one byte per sample, so 768 PCM
                        // bytes become 384 encoded bytes.
                        int actualRead = retVal >> 1;
                        G711.encode(rawData, 0, g711Data, 0, actualRead, 0);

                        audioBuffer.write(g711Data, 0, actualRead);

                        if (effect == TalkbackEffect.MINION)
                        {
                            // Each 480 captured bytes (80 ms at 6000 Hz) fill 640 bytes at 8000
                            // Hz, so 160 filler bytes are owed; only whole 480-byte chunks are
                            // credited and the rest waits in capturedBytes - processedBytes.
                            // Example: two 384-byte reads give captured 768, one chunk, credit
                            // +160, processed 480, with 288 carried over.
                            synchronized (lock) {
                                capturedBytes += actualRead;
                                long newCompleteChunks = (capturedBytes - processedBytes) / 480;
                                paceCredit += newCompleteChunks * 160;
                                processedBytes += newCompleteChunks * 480;
                            }
                        }
                    }
                }

                audioRecord.stop();
                audioRecord.release();
                dsp.Destroy();
                if (resampler != null)
                    resampler.Destroy();

                audioConnectionManager.setTalkbackRunning(false);

                LogUtils.println("TalkbackManager: AudioCaptureThread exit");
            }
        }
    };

    /**
     * Target device alias; both threads look the device up by it and every packet carries it as
     * the destination.
     */
    String deviceAlias;

    /**
     * Fixes the destination and a session id made from the current time in milliseconds, so every
     * packet from this instance carries the same id; its digit count is cached as the length byte.
     */
    public TalkbackManager(String strDest)
    {
        deviceAlias = strDest;
        sessionId = String.valueOf(System.currentTimeMillis());
        sessionIdLength = (byte)sessionId.length();
    }

    /**
     * Data-packet sequence number, advanced by buildDataPacket; start() never resets it, so it
     * keeps counting across sessions of one instance.
     */
    int sequence = 0;
    String sessionId = "";
    byte sessionIdLength;

    /**
     * Bytes to send from the matching array below; each builder resets and recomputes its own.
     */
    int startPacketLength = 0;
    int stopPacketLength = 0;
    int dataPacketLength = 0;

    private final static int MAX_PACKET_SIZE = 65536;

    /**
     * Each packet is assembled in place and reused; only the send thread builds and sends them.
     */
    byte[] startPacket = new byte[MAX_PACKET_SIZE];
    byte[] stopPacket = new byte[MAX_PACKET_SIZE];
    byte[] dataPacket = new byte[MAX_PACKET_SIZE];

    public static int getMaxPacketSize()
    {
        return MAX_PACKET_SIZE;
    }

    //Build a start packet that conforms to the SDNK structure.
    private void buildStartPacket()
    {
        // Little-endian layout: 4-byte signature, version, command 0x07, request type, 2-byte
        // response type, 2-byte destination length and alias bytes, 4-byte payload size, then the
        // payload. For alias "cam1" and a 13-digit session id, the payload is 1+13+2+2+4 = 22 and
        // startPacketLength is 19 + 22 = 41.
        startPacketLength = 0;

        //Signature
        startPacket[0] = 'S';
        startPacket[1] = 'D';
        startPacket[2] = 'N';
        startPacket[3] = 'K';
        startPacketLength += 4;

        //Format version
        startPacket[4] = 0x1;
        startPacketLength += 1;

        // Command
        startPacket[5] = 0x07;

        // Request type
        startPacket[6] = 0x1;
        // Counts both the command byte and the request-type byte.
        startPacketLength += 2;

        // Response type
        startPacket[7] = 0x0;
        startPacket[8] = 0x0;
        startPacketLength += 2;

        // Destination
        short usDestLength = (short)deviceAlias.length();
        // Destination length is the alias's char count, low byte first.
        startPacket[9] = (byte)(usDestLength);
        startPacket[10] = (byte)(usDestLength >> 8);
        startPacketLength += 2;

        int nIndex = 11;
        if(usDestLength > 0)
        {
            System.arraycopy(deviceAlias.getBytes(), 0, startPacket, nIndex, usDestLength);
            nIndex += usDestLength;
            startPacketLength += usDestLength;
        }

        // Payload size
        int nPayloadSize = 1 + sessionId.length() + 2 + 2 + 4;
        // Counts the session-id length byte, the id, 2 codec bytes, 2 rate bytes and the 4-byte
        // CRC field.
        startPacket[nIndex++] = (byte) (nPayloadSize);
        startPacket[nIndex++] = (byte) ((nPayloadSize >> 8) & 0x000000ff);
        startPacket[nIndex++] = (byte) ((nPayloadSize >> 16) & 0x000000ff);
        startPacket[nIndex++] = (byte) ((nPayloadSize >> 24) & 0x000000ff);
        startPacketLength += 4;

        // sessionIdLength
        startPacket[nIndex++] = (byte)(sessionId.length());
        startPacketLength += 1;

        // Copies sessionIdLength bytes, the digit count cached at construction.
        System.arraycopy(sessionId.getBytes(), 0, startPacket, nIndex, sessionIdLength);
        startPacketLength += sessionIdLength;
        nIndex += sessionIdLength;

        // audioCodecType
        startPacket[nIndex++] = 0x1;  // ulaw
        startPacket[nIndex++] = 0x0;  // 1-channel
        startPacketLength += 2;

        // audioSampleRate: the device plays G.711 at 8000 Hz, the rate the send thread paces at
        startPacket[nIndex++] = (byte) (8000);
        startPacket[nIndex++] = (byte) (8000 >> 8);
        startPacketLength += 2;

        // Counts the trailing 4-byte CRC field that the payload size includes.
        startPacketLength += 4;

        // CRC
    }

    //Build a stop packet that conforms to the SDNK structure.
    private void buildStopPacket()
    {
        // Same header as the start packet with command 0x08; the payload holds only the id length
        // byte, the id and the CRC field, so its size is id length + 5.
        stopPacketLength = 0;

        //Signature
        stopPacket[0] = 'S';
        stopPacket[1] = 'D';
        stopPacket[2] = 'N';
        stopPacket[3] = 'K';
        stopPacketLength += 4;

        //Format version
        stopPacket[4] = 0x1;
        stopPacketLength += 1;

        // Command
        stopPacket[5] = 0x08;

        // Request type
        stopPacket[6] = 0x1;
        stopPacketLength += 2;

        // Response type
        stopPacket[7] = 0x0;
        stopPacket[8] = 0x0;
        stopPacketLength += 2;

        // Destination
        short usDestLength = (short)deviceAlias.length();
        stopPacket[9] = (byte)(usDestLength);
        stopPacket[10] = (byte)(usDestLength >> 8);
        stopPacketLength += 2;

        int nIndex = 11;
        if(usDestLength > 0)
        {
            System.arraycopy(deviceAlias.getBytes(), 0, stopPacket, nIndex, usDestLength);
            nIndex += usDestLength;
            stopPacketLength += usDestLength;
        }

        // Payload size
        int payloadSize = sessionId.length() + 1 + 4;
        stopPacket[nIndex++] = (byte) (payloadSize);
        stopPacket[nIndex++] = (byte) ((payloadSize >> 8) & 0x000000ff);
        stopPacket[nIndex++] = (byte) ((payloadSize >> 16) & 0x000000ff);
        stopPacket[nIndex++] = (byte) ((payloadSize >> 24) & 0x000000ff);
        stopPacketLength += 4;

        // sessionIdLength
        stopPacket[nIndex++] = (byte)(sessionId.length());
        stopPacketLength += 1;

        System.arraycopy(sessionId.getBytes(), 0, stopPacket, nIndex, sessionIdLength);
        stopPacketLength += sessionIdLength;
        nIndex += sessionIdLength;

        stopPacketLength += 4;

        // CRC
    }

    //Build a data packet that conforms to the SDNK structure.
    private void buildDataPacket(byte[] bData, int nDataLength)
    {
        // Same header with command 0x09; the payload adds a 4-byte sequence and a 4-byte data
        // length before the audio. Example: 160 audio bytes, alias "cam1" and a 13-digit id give a
        // payload of 13+1+4+4+160+4 = 186 and dataPacketLength 205.
        dataPacketLength = 0;

        //Signature
        dataPacket[0] = 'S';
        dataPacket[1] = 'D';
        dataPacket[2] = 'N';
        dataPacket[3] = 'K';
        dataPacketLength += 4;

        //Format version
        dataPacket[4] = 0x1;
        dataPacketLength += 1;

        // Command
        dataPacket[5] = 0x09;

        // Request type
        dataPacket[6] = 0x1;
        dataPacketLength += 2;

        // Response type
        dataPacket[7] = 0x0;
        dataPacket[8] = 0x0;
        dataPacketLength += 2;

        // Destination
        short usDestLength = (short)deviceAlias.length();
        dataPacket[9] = (byte)(usDestLength);
        dataPacket[10] = (byte)(usDestLength >> 8);
        dataPacketLength += 2;

        int nIndex = 11;
        if(usDestLength > 0)
        {
            System.arraycopy(deviceAlias.getBytes(), 0, dataPacket, nIndex, usDestLength);
            nIndex += usDestLength;
            dataPacketLength += usDestLength;
        }

        // Payload size
        int payloadSize = sessionId.length() + 1 + 4 + 4 + nDataLength + 4; // session id + sessionIdLength, sequence, data length, data, CRC
        dataPacket[nIndex++] = (byte) (payloadSize);
        dataPacket[nIndex++] = (byte) ((payloadSize >> 8) & 0x000000ff);
        dataPacket[nIndex++] = (byte) ((payloadSize >> 16) & 0x000000ff);
        dataPacket[nIndex++] = (byte) ((payloadSize >> 24) & 0x000000ff);
        dataPacketLength += 4;

        // sessionIdLength
        dataPacket[nIndex++] = (byte)(sessionId.length());
        dataPacketLength += 1;

        System.arraycopy(sessionId.getBytes(), 0, dataPacket, nIndex, sessionIdLength);
        dataPacketLength += sessionIdLength;
        nIndex += sessionIdLength;

        // The current sequence is written before the counter advances, so an instance's first data
        // packet carries 0.
        dataPacket[nIndex++] = (byte) (sequence & 0x000000ff);
        dataPacket[nIndex++] = (byte) ((sequence >> 8) & 0x000000ff);
        dataPacket[nIndex++] = (byte) ((sequence >> 16) & 0x000000ff);
        dataPacket[nIndex++] = (byte) ((sequence >> 24) & 0x000000ff);
        dataPacketLength += 4;

        ++sequence;

        // data length
        dataPacket[nIndex++] = (byte) (nDataLength);
        dataPacket[nIndex++] = (byte) ((nDataLength >> 8) & 0x000000ff);
        dataPacket[nIndex++] = (byte) ((nDataLength >> 16) & 0x000000ff);
        dataPacket[nIndex++] = (byte) ((nDataLength >> 24) & 0x000000ff);
        dataPacketLength += 4;

        // Audio must fit after the header within MAX_PACKET_SIZE; the largest caller passes 512 +
        // 5 × 512 = 3072 bytes.
        System.arraycopy(bData, 0, dataPacket, nIndex, nDataLength);
        nIndex += nDataLength;
        dataPacketLength += nDataLength;

        dataPacketLength += 4;

        // CRC
    }

    public TalkbackEffect getTalkbackEffect()
    {
        return effect;
    }

    /**
     * e must not be null, since a switch on a null enum throws NullPointerException. Only the
     * capture rate follows the effect; as the device plays at 8000 Hz, MINION's 6000 Hz audio is
     * sped up by 8000/6000, and filler from paceCredit keeps the stream in real time.
     */
    public void setTalkbackEffect(TalkbackEffect e)
    {
        this.effect = e;

        switch (e) {
            case NONE:
                sampleRate = 8000;
                break;

            case MINION:
                sampleRate = 6000; // 6KHz
                break;
        }
    }

    /**
     * Does nothing while running, including the second after stop() before the flag clears. Credit
     * counters are reset before the threads start, so neither thread sees the last session's
     * values.
     */
    public void start()
    {
        if(!running)
        {
            running = true;

            paceCredit = 0;
            capturedBytes = 0;
            processedBytes = 0;

            // 2 running threads. one is to capture voice from microphone and send to audioBuffer, and another fetch voice data from audioBuffer and send to devices.
            // designed to use MutableByteBuffer to exchange byte data between those threads.
            new Thread(captureTask).start();
            new Thread(new SendThread()).start();
        }
    }

    /**
     * Returns at once; running drops to false 1000 ms later on the caller's Looper. The capture
     * loop ends after its current read, and the send loop ends at its next short read, so audio
     * buffered in that second is still sent.
     */
    public void stop()
    {
        // the worker threads are stopped after a delay of one second
        new Handler().postDelayed(new Runnable()
        {

            @Override
            public void run() {
                running = false;
            }
        }, 1000);
    }

    /**
     * Pre-buffers, sends the start packet, sends one chunk per frame on a wall-clock schedule
     * until the buffer runs short after stop, then flushes and sends the stop packet.
     */
    private class SendThread implements Runnable
    {
        @Override
        public void run()
        {
            LogUtils.println("TalkbackManager: TalkbackManagerThread start");

            Device device = DevicesManager.getInstance().getDeviceByAlias(deviceAlias);
            AudioConnectionManager audioConnectionManager = AudioConnectionManager.getAudioConnectionManagerByDeviceId(device.getDeviceId());

            if (audioConnectionManager != null)
            {
                // smaller packets for cameras that support RTP
                int audioDataLength;
                // RTP-capable cameras get 160-byte chunks (20 ms at 8000 Hz), others 512 bytes (64
                // ms).
                if(device.getCapabilities().getCamCapabilities().isRtpSupported())
                    audioDataLength = 160;
                else
                    audioDataLength = 512;

                // 20 ms for 160 bytes, 64 ms for 512; based on 8000, not sampleRate, because each
                // G.711 byte plays as one sample at 8000 Hz.
                long frameTime = audioDataLength * 1000 / 8000;  // milliseconds for one packet, the value is always same.

                // wait for pre-buffering before the first packet
                long preBufFrames = 3072000 / sampleRate;
                // Waits 3072000 / sampleRate ms, the time to capture about 3072 G.711 bytes: 384
                // ms at 8000 Hz, 512 ms at 6000 Hz.
                try { Thread.sleep(preBufFrames); }
                catch(InterruptedException e) { e.printStackTrace(); }

                buildStartPacket();
                audioConnectionManager.sendTalkback(startPacket, startPacketLength);

                byte[] g711Data = new byte[audioDataLength];
                long startTime = System.currentTimeMillis();   // start time, used to calculate length of time from beginning to now
                long frameNo = 0;  // frame number. one frame includes one send and its sleep

                while (true)
                {
                    // Asks for exactly one chunk; a shorter result means the buffer ran low.
                    int processedLen = audioBuffer.read(g711Data, 0, audioDataLength, true);

                    if (processedLen != audioDataLength)
                    {
                        // A short read after stop is the only way out of the loop.
                        if (!running)
                            break;

                        LogUtils.println("TalkbackManager: no enough data, need to do pre-buffering, dataLen=" + audioBuffer.getDataLen());

                        // not enough data: wait for some pre-buffering
                        preBufFrames = 1536000 / sampleRate;
                        // Rebuffers for 1536000 / sampleRate ms (about 1536 bytes: 192 ms at 8000
                        // Hz, 256 ms at 6000 Hz), then restarts the schedule at frame 0 so the
                        // pause isn't treated as lag to make up.
                        try { Thread.sleep(preBufFrames); }
                        catch(InterruptedException e) { e.printStackTrace(); }

                        frameNo = 0;
                        startTime = System.currentTimeMillis();   // use the time after pre-buffering to calculate
                        continue;
                    }

                    byte[] payloadData = null;
                    int payloadLen = 0;
                    // Filler frames in this send beyond the chunk itself; the plain path leaves it
                    // at 1 and doesn't use it.
                    int advance = 1;

                    if (effect == TalkbackEffect.MINION) {
                        int requiredCredit = audioDataLength * 1; // credit for 1 repeat (2 sends)
                        synchronized (lock) {
                            // Filler goes in only once a whole chunk of credit is owed, at most 5
                            // chunks at a time. Example with 160-byte chunks and paceCredit 350:
                            // advance 2, 320 filler bytes, a 480-byte payload, 30 credit left.
                            if (paceCredit >= requiredCredit) {
                                advance = (int)(paceCredit / audioDataLength);
                                if (advance > 5) advance = 5; // cap 5 repeats (6 sends)
                                int totalRepeatBytes = audioDataLength * advance;
                                // Filler starts at the first quiet byte so it lands in a pause;
                                // with no quiet stretch the credit is kept and the plain chunk is
                                // sent.
                                int insertPos = findSilenceStart(g711Data, audioDataLength);
                                if (insertPos != -1) {
                                    paceCredit -= totalRepeatBytes;
                                    int combinedLen = audioDataLength + totalRepeatBytes;
                                    byte[] combined = new byte[combinedLen];
                                    // Combined payload: the chunk's bytes before insertPos, the
                                    // filler, then the rest of the chunk.
                                    if (insertPos > 0) System.arraycopy(g711Data, 0, combined, 0, insertPos);
                                    Arrays.fill(combined, insertPos, insertPos + totalRepeatBytes, (byte)-1); // inserted 0xFF
                                    System.arraycopy(g711Data, insertPos, combined, insertPos + totalRepeatBytes, audioDataLength - insertPos);
                                    payloadData = combined;
                                    payloadLen = combinedLen;
                                }
                            }
                        }
                    }

                    if (payloadData != null && payloadLen > 0) {
                        sendAudio(audioConnectionManager, payloadData, payloadLen);

                        // Pace: advance+1 frames to account for +1 normal + advance silence
                        long advanceTime = advance * frameTime;
                        try { Thread.sleep(advanceTime); }
                        catch(InterruptedException e) { e.printStackTrace(); }
                        frameNo += advance;

                    } else {
                        sendAudio(audioConnectionManager, g711Data, processedLen);
                    }

                    // Lateness is elapsed time minus where frameNo frames should end, floored at
                    // 0, and the sleep is one frame minus it. Example: frameTime 20, frameNo 10,
                    // 205 ms elapsed give lateness 5 and a 15 ms sleep; lateness of 20 or more
                    // skips the sleep to catch up.
                    long needToSleepTime = System.currentTimeMillis() - startTime - frameNo * frameTime;
                    if(needToSleepTime < 0)
                        needToSleepTime = 0;  // not behind schedule

                    needToSleepTime = frameTime - needToSleepTime;

                    if(needToSleepTime > 0)
                    {
                        try { Thread.sleep(needToSleepTime); }
                        catch(InterruptedException e) { e.printStackTrace(); }
                    }

                    ++frameNo;
                }

                // A last read, with the final argument false, is sent as one more data packet
                // before the stop packet.
                int processedLen = audioBuffer.read(g711Data, 0, audioDataLength, false);
                sendAudio(audioConnectionManager, g711Data, processedLen);

                buildStopPacket();
                audioConnectionManager.sendTalkback(stopPacket, stopPacketLength);

                LogUtils.println("TalkbackManager: TalkbackManagerThread exit");
            }
        }

        /**
         * Each call consumes one sequence number.
         */
        private void sendAudio(AudioConnectionManager audioConnectionManager, byte[] payloadData, int payloadLen)
        {
            buildDataPacket(payloadData, payloadLen);
            audioConnectionManager.sendTalkback(dataPacket, dataPacketLength);
        }

        // Return the first near-silent position from which more than 80 near-silent bytes follow
        // (or the count equals len); -1 otherwise
        private int findSilenceStart(byte[] data, int len) {
            for (int i = 0; i < len; i++) {
                // Low 7 bits of the inverted byte: 0xFF gives 0 and 0x80 gives 127; below 31
                // counts as near-silent.
                int mag = ~data[i] & 0x7F;
                if (mag < 31) { // potential silence start
                    int count = 0;
                    // Counting starts at byte i, and every near-silent byte up to len is
                    // counted, not only an unbroken run.
                    for (int j = i; j < len; j++) {
                        mag = ~data[j] & 0x7F;
                        if (mag < 31) {
                            count++;
                            if (count > 80) break;
                        }
                    }
                    // With 160- or 512-byte chunks, count stops at 81, so count == len can't hold
                    // and only the > 80 test decides. Example: first quiet byte at 10 with 81
                    // quiet bytes from there returns 10.
                    if (count > 80 || count == len) return i;
                }
            }
            return -1;
        }
    }
}
