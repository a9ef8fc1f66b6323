/*
 * Manages one media stream, video or audio as fixed by the constructor, from a peer device over
 * one of three transports: server relay, direct P2P TCP, or RTP. setupMediaConnection picks a
 * transport and records it in attemptConnType. It then sends a pipe-separated request command
 * through ConnectionManager and starts a response timer. The outcome arrives through
 * handleAcceptAVReceive, the P2P wrapper callback or the relay listener, and ends in
 * handleP2PConnResult or handleServerRelayConnResult, which may retry over server relay before
 * reporting to the subclass. Received data from either transport is queued with a sequence number
 * and passed by one parse thread to the abstract process hooks, and closeMediaConnection stops
 * that thread and the transport and resets the state.
 */
package com.renriza.im;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.sysalor.cxs.util.CXSUtil;
import com.renriza.mobilesdk.ActivityLogHelper;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceNetworkEth;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.SdkConfig;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Abstract base that implements both listener interfaces, so the P2P wrapper and the relay socket
 * manager call back into the same instance that holds the connection state. Subclasses supply the
 * abstract hooks for connection type, result, data and receive timeout.
 */
public abstract class MediaConnectionManager implements RenrizaP2PListener, ServerRelayListener {
    /**
     * Audio media-type codes, numbered consecutively from 8192.
     */
    public static final int MEDIA_TYPE_AUDIO_UNKNOWN = 8192;
    public static final int MEDIA_TYPE_AUDIO_LPCM8K = 8193;
    public static final int MEDIA_TYPE_AUDIO_G711 = 8194;
    public static final int MEDIA_TYPE_AUDIO_SPEEX = 8195;

    /**
     * Connection-type values stored in m_connType and attemptConnType and sent as decimal text in
     * the require command. NONE (-1) means nothing is attempted or established.
     */
    public static final int MEDIA_CONN_TYPE_NONE = -1;
    public static final int MEDIA_CONN_TYPE_SERVER_RELAY = 0;
    public static final int MEDIA_CONN_TYPE_P2P_TCP = 2;
    public static final int MEDIA_CONN_TYPE_RTP = 8;
    public static final int MEDIA_CONN_TYPE_RTP_AES = 9;

    /**
     * Coarse connection type passed to handleConnResult. AUTO is only an input to
     * setupMediaConnection; getMediaConnTypeByValue never returns it.
     */
    public enum MediaConnType {
        AUTO, SERVER_RELAY, P2P_TCP, RTP;
    }

    /**
     * Maps a connection-type value to the enum. Both RTP values (8 and 9) collapse to RTP, and any
     * unmatched value keeps the SERVER_RELAY default. For example, getMediaConnTypeByValue(-1)
     * returns SERVER_RELAY, so a failure reported while attemptConnType is NONE appears as a relay
     * failure.
     */
    public static MediaConnType getMediaConnTypeByValue(int connType) {
        MediaConnType type = MediaConnType.SERVER_RELAY;
        switch (connType) {
            case MEDIA_CONN_TYPE_SERVER_RELAY: {
                type = MediaConnType.SERVER_RELAY;
                break;
            }
            case MEDIA_CONN_TYPE_P2P_TCP: {
                type = MediaConnType.P2P_TCP;
                break;
            }
            case MEDIA_CONN_TYPE_RTP:
            case MEDIA_CONN_TYPE_RTP_AES: {
                type = MediaConnType.RTP;
                break;
            }
        }

        return type;
    }

    //Params:
    protected Handler mMainHandler = null;
    /**
     * Must be non-null before setupRTPConnection or setupP2PConnection runs, because both read its
     * capabilities and network data.
     */
    protected Device m_currentDevice = null;
    /**
     * Alias of the peer device: the target of every command this class sends, and the peer passed
     * to the transports.
     */
    protected String m_deviceAlias = "";
    protected String m_deviceId = "";
    /**
     * Loaded from the device settings in setupMediaConnection. A non-empty key selects RTP_AES
     * over RTP and is required for P2P TCP.
     */
    protected String m_aesKey = "";

    protected String m_peerId = "";

    //The ACTUAL connection in progress or established.
    protected int m_connType = MEDIA_CONN_TYPE_NONE;
    /**
     * Set by each setup method before its request is sent. It decides which transport
     * handleAcceptAVReceive starts, which result handler the response timer calls, and what
     * closeMediaConnection tears down. m_connType, by contrast, becomes non-NONE only after a
     * success.
     */
    private int attemptConnType = MEDIA_CONN_TYPE_NONE; //the connection type being attempted
    /**
     * True only when AUTO picked RTP or P2P. A failure of those then retries over server relay. A
     * relay failure goes through handleServerRelayConnResult, which does not read this flag.
     */
    private boolean fallbackEnabled = false;

    /**
     * Fixed at construction. It selects the command names, log keys, thread names and RTP packet
     * parameters.
     */
    private boolean isForVideo = true;
    private String userAlias = "";
    private String avMid = "";
    /**
     * Set by handleAVMid. RTP expects it as "ip:port", and server relay passes it unchanged to
     * ServerRelaySocketManager.start.
     */
    private String serverOpt = "";
    /**
     * Built fresh in sendRequireAVSend for audio as "alias:currentMillis". The later start-audio
     * and stop-audio commands repeat it, so all three commands carry the same token.
     */
    private String audioReceiveToken = "";

    //Resources:
    private Seedonkp2pWrapper p2pWrapper = null;

    private ServerRelaySocketManager serverRelayManager = null;

    /**
     * One-shot timer. When it expires before it is stopped, the current attempt is reported as
     * failed.
     */
    private Timer connectResponseTimer = null;

    /**
     * Timeouts in seconds. The relay value replaces the P2P value only for relay attempts, and
     * only when it is above zero.
     */
    private int p2pConnectionTimeout = 15;
    private int serverRelayConnectionTimeout = 45;

    private Timer checkDataRecvTimer = null;
    /**
     * Wall-clock milliseconds at which the parse thread last finished an item. It starts at 0, so
     * if nothing has been processed, the first check reports a span equal to the current epoch
     * milliseconds.
     */
    private long lastDataReceivedTime = 0;

    //Received data sequence:
    private long lastSequenceNumber = -1;
    /**
     * FIFO handoff between the transport callbacks, which add items, and the parse thread, which
     * removes index 0.
     */
    private Vector<ReceivedMediaData> receivedQueue = new Vector<ReceivedMediaData>();

    /**
     * Loop flag of the parse thread. Clearing it, then notifying receiveLock, makes the thread
     * exit.
     */
    private boolean parseThreadRunning = false;
    private Object receiveLock = new Object();
    private Thread parseRecvDataThread = null;

    /**
     * One queued unit of received data, tagged with its sequence number and with whether it came
     * over the relay, so the parse thread can pick the matching process hook.
     */
    public class ReceivedMediaData {
        protected byte[] data = null;
        protected long sequenceNumber = 0;
        protected boolean isServerRelay = false;

        public ReceivedMediaData(byte[] buffer, long seqNumber, boolean bServerRelay) {
            // The bytes are copied, so the caller may reuse its buffer after the callback returns.
            // A null buffer throws here.
            data = new byte[buffer.length];
            System.arraycopy(buffer, 0, data, 0, data.length);
            sequenceNumber = seqNumber;
            isServerRelay = bServerRelay;
        }
    }

    /**
     * If no AuthenticationManager instance exists, the constructor returns at once. isForVideo
     * then stays true, and p2pWrapper and mMainHandler stay null.
     */
    public MediaConnectionManager(boolean isForVideo) {

        if (AuthenticationManager.getInstance() == null)
            return;

        this.isForVideo = isForVideo;

        // Assumes a signed-in user; a null current user throws here.
        userAlias = AuthenticationManager.getInstance().getCurrentUser().getAlias();
        p2pWrapper = new Seedonkp2pWrapper();
        p2pWrapper.setRenrizaP2PListener(this);

        // Starts a dedicated looper thread per instance, named by media kind, and binds
        // mMainHandler to it. The field is protected, so subclasses can post work to it.
        HandlerThread mainHandlerThread = new HandlerThread(isForVideo ? "VideoConnectionMainHandlerThread" : "AudioConnectionMainHandlerThread");
        mainHandlerThread.start();
        mMainHandler = new Handler(mainHandlerThread.getLooper());
    }

    public int getP2pConnectionTimeout() {
        return p2pConnectionTimeout;
    }

    /**
     * Seconds. It takes effect the next time startConnectResponseTimer runs.
     */
    public void setP2pConnectionTimeout(int sec) {
        p2pConnectionTimeout = sec;
    }

    public static String getLocalIpAddress() {
        String ip = "0.0.0.0";

        if (SdkConfig.getAppContext() != null) {
            //1. get current connectivity type
            ConnectivityManager cm = (ConnectivityManager) SdkConfig.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

            if (wifiInfo != null && wifiInfo.isConnected()) {
                //2a. if wifi
                WifiManager wifiManager = (WifiManager) SdkConfig.getAppContext().getSystemService(Context.WIFI_SERVICE);

                WifiInfo wifiInfo2 = wifiManager.getConnectionInfo();

                StringBuilder sb = new StringBuilder();
                int ipAddress = wifiInfo2.getIpAddress();

                sb.append(ipAddress & 0xff).append(".");
                sb.append((ipAddress >> 8) & 0xff).append(".");
                sb.append((ipAddress >> 16) & 0xff).append(".");
                sb.append((ipAddress >> 24) & 0xff);

                ip = sb.toString();
            } else if (mobileInfo != null && mobileInfo.isConnected()) {
                //2b. if mobile
                try {
                    // On mobile, the result is the first non-loopback IPv4 address in interface
                    // enumeration order, whichever interface carries it. Each interface and
                    // address is logged while scanning.
                    for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                        NetworkInterface intf = en.nextElement();

                        LogUtils.println("===== interface details:" + intf.toString());

                        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                            InetAddress inetAddress = enumIpAddr.nextElement();
                            String ss = inetAddress.getHostAddress();

                            LogUtils.println("ss=" + ss);
                            if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                                LogUtils.println("interface name: " + intf.getName() +
                                        ";   display name: " + intf.getDisplayName());

                                return ss;
                            }
                        }
                    }
                } catch (SocketException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return ip;
    }

    /**
     * Decides whether a direct LAN connection is possible. setupP2PConnection passes this device's
     * public and local addresses first, then the peer's. It needs Wi-Fi and equal public addresses
     * (case-insensitive) and returns true at once when the peer's local address equals its public
     * one. Otherwise it compares subnets under the Wi-Fi DHCP netmask. Any null or malformed
     * address ends as false.
     */
    public static boolean areSameNetwork(String pGip, String pLip, String cGip, String cLip) {
        try {
            if (SdkConfig.getAppContext() == null)
                return false;

            //check the connection type. must be wifi
            ConnectivityManager cm = (ConnectivityManager) SdkConfig.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (ni == null || !ni.isConnected())
                return false; //not in Wifi

            if (pGip == null || cGip == null
                    || !pGip.equalsIgnoreCase(cGip)) {
                return false;
            }

            if (pLip == null || cLip == null) {
                return false;
            }

            //camera's local IP is its public IP
            if (cLip.equalsIgnoreCase(cGip))
                return true;

            //both wifi, netmask and ip
            WifiManager wifiManager = (WifiManager) SdkConfig.getAppContext().getSystemService(Context.WIFI_SERVICE);
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            int pLIpInt, cLIpInt, netmask;
            String[] pLIpSplits = pLip.split("\\.");
            pLIpInt = Integer.parseInt(pLIpSplits[3]) << 24 | Integer.parseInt(pLIpSplits[2])
                    << 16 | Integer.parseInt(pLIpSplits[1]) << 8
                    | Integer.parseInt(pLIpSplits[0]);

            String[] cLIpSplits = cLip.split("\\.");
            cLIpInt = Integer.parseInt(cLIpSplits[3]) << 24 | Integer.parseInt(cLIpSplits[2])
                    << 16 | Integer.parseInt(cLIpSplits[1]) << 8
                    | Integer.parseInt(cLIpSplits[0]);

            netmask = dhcpInfo.netmask;

            return (pLIpInt & netmask) == (cLIpInt & netmask);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    @Deprecated
    public boolean isP2PDirect() {
        // True only after a P2P TCP attempt has succeeded; false while it is still pending.
        return m_connType == MEDIA_CONN_TYPE_P2P_TCP;
    }

    public Device getCurrentDevice() {
        return m_currentDevice;
    }

    ///////P2P Functions//////
    protected boolean startP2PDirect(int connectionType, String peerDeviceAlias, String myAlias, String lip, String pip, int port, String mac, String aesKey) {
        boolean isOK = false;
        // Records the peer before the start, so m_peerId is set even when the wrapper rejects it.
        m_peerId = peerDeviceAlias;

        // The wrapper reports success as 1; any other value is a failure. Success here only means
        // the start was accepted; the outcome arrives later through renrizaP2PCallback.
        int result = p2pWrapper.startP2PDirect(myAlias, peerDeviceAlias, lip, mac, aesKey, pip, port, connectionType, isForVideo);
        if (result == 1) {
            isOK = true;
            LogUtils.println("startP2PDirect seems OK, m_isForVideo=" + isForVideo);
        } else {
            LogUtils.println("startP2PDirect Failed, m_isForVideo=" + isForVideo);
        }

        return isOK;
    }

    /**
     * Starts the wrapper's RTP session toward the relay server given in serverOpt. The same as
     * P2P, a return of 1 only means the start was accepted; the result comes later through
     * renrizaP2PCallback. The peer must be known to DevicesManager, or the capability lookup
     * throws.
     */
    protected boolean startRTP(String peerDeviceAlias, String myAlias, String localIp, String serverIp, int serverPort) {
        boolean isOK = false;
        m_peerId = peerDeviceAlias;

        LogUtils.println("startRTP - 2 myid=" + myAlias + " peerId=" + peerDeviceAlias + " m_isForVideo=" + isForVideo);

        Device peerDevice = DevicesManager.getInstance().getDeviceByAlias(peerDeviceAlias);

        int audioPayloadType = 8;
        int videoPayloadType = 102;

        Double fpsMax = peerDevice.getCapabilities().getCamCapabilities().getFpsMax();
        // The frame rate is the device's maximum fps truncated, for example 29.97 becomes 29, or 0
        // when unknown. Audio always passes 50.
        int videoFrameRate = (fpsMax == null ? 0 : fpsMax.intValue());

        int audioRate = 50;

        // 262144 bytes for video, 1024 for audio.
        int maxPacketSize = (isForVideo ? 256 * 1024 : 1 * 1024);

        int result = p2pWrapper.startRTP(myAlias, peerDeviceAlias, localIp, serverIp, serverPort, isForVideo, (isForVideo ? videoPayloadType : audioPayloadType), (isForVideo ? videoFrameRate : audioRate), maxPacketSize);
        if (result == 1) {
            isOK = true;
            LogUtils.println("startRTP seems OK, m_isForVideo=" + isForVideo);
        } else {
            LogUtils.println("startRTP Failed, m_isForVideo=" + isForVideo);
        }

        return isOK;
    }

    /**
     * Replaces any running response timer. The task reads attemptConnType when it fires, not when
     * it is scheduled, and reports failure on the timer's own thread. Example: a relay attempt
     * waits 45 × 1000 = 45000 ms; a P2P or RTP attempt waits 15000 ms.
     */
    protected void startConnectResponseTimer() {
        stopConnectResponseTimer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {

                if (attemptConnType == MEDIA_CONN_TYPE_SERVER_RELAY)
                    handleServerRelayConnResult(false);
                else
                    handleP2PConnResult(attemptConnType, false);
            }
        };

//      calculate timeout value:
        long timeoutSec = p2pConnectionTimeout;
        if (attemptConnType == MEDIA_CONN_TYPE_SERVER_RELAY) {
            if (serverRelayConnectionTimeout > 0)
                timeoutSec = serverRelayConnectionTimeout;
        }
        connectResponseTimer = new Timer();

        connectResponseTimer.schedule(task, timeoutSec * 1000);
    }

    protected void stopConnectResponseTimer() {
        if (connectResponseTimer != null) {
            connectResponseTimer.cancel();
            connectResponseTimer = null;
        }
    }

    /**
     * Called on the check timer's thread with the milliseconds since the parse thread last
     * finished an item.
     */
    protected abstract void OnCheckDataReceiveTimeout(long timeSpan);

    /**
     * After a first 30-second delay, checks every 30 seconds. It fires the timeout hook on every
     * check while no item has been processed for at least 30 seconds. Example: the last item at t
     * and a check at t+45 s report 45000.
     */
    protected void startCheckDataRecvTimer() {
        stopCheckDataRecvTimer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                long timeNow = System.currentTimeMillis();
                long timeSpan = timeNow - lastDataReceivedTime;

                if (timeSpan >= 30000) {
                    OnCheckDataReceiveTimeout(timeNow - lastDataReceivedTime);
                }
            }
        };

        checkDataRecvTimer = new Timer();
        checkDataRecvTimer.scheduleAtFixedRate(task, 30000, 30000);
    }

    protected void stopCheckDataRecvTimer() {
        if (checkDataRecvTimer != null) {
            checkDataRecvTimer.cancel();
            checkDataRecvTimer = null;
        }
    }

    @Override
    public void serverRelayReceived(byte[] serverRelayData) {
        lastSequenceNumber++;
        receivedQueue.add(new ReceivedMediaData(serverRelayData, lastSequenceNumber, true));
        synchronized (receiveLock) {
            receiveLock.notify();
        }
    }

    @Override
    public void renrizaP2PCallback(byte[] data, int dataLength, int p2pCallbackType, byte[] data2) {

        try {
            if (p2pCallbackType == 0) {
                // started
                LogUtils.println("MediaConnectionManager:" + (isForVideo ? "Video" : "Audio") + " Started");
                handleP2PConnResult(attemptConnType, true);
            } else if (p2pCallbackType == 2) {
                // start failed
                int reason = CXSUtil.byte2int(data); //0 = user stop
                if (reason == 0) {
                    LogUtils.println("MediaConnectionManager:" + (isForVideo ? "Video" : "Audio") + " Start failed: User stop");
                } else if (reason == 1 || reason == 2) {
                    LogUtils.println("MediaConnectionManager:" + (isForVideo ? "Video" : "Audio") + " Start failed");
                }

                handleP2PConnResult(attemptConnType, false);
            } else if (p2pCallbackType == 1) {
                // stopped
                int reason = CXSUtil.byte2int(data);
                if (reason == 0) {
                    LogUtils.println("MediaConnectionManager:" + (isForVideo ? "Video" : "Audio") + " Stopped");
                } else if (reason == 1) {
                    LogUtils.println("MediaConnectionManager:" + (isForVideo ? "Video" : "Audio") + " Reach max error count");
                }
            } else if (p2pCallbackType == 200) {
                // media data; data2 carries the sequence number
                long seq = CXSUtil.byte2long(data2);
                // A gap is only logged; the item is still queued. Example: after 41, an incoming
                // 44 logs a loss and sets lastSequenceNumber to 44.
                if (seq != lastSequenceNumber + 1) {
                    LogUtils.println("MediaConnectionManager:" + (isForVideo ? "Video" : "Audio") + " frame lost! lastIndex=" + lastSequenceNumber + ", currentIndex=" + seq);
                }
                lastSequenceNumber = seq;

                receivedQueue.add(new ReceivedMediaData(data, seq, false));
                synchronized (receiveLock) {
                    receiveLock.notify();
                }
            }
        } catch (Exception e) {
        }
    }

    ///////Message Sending Functions//////
    protected boolean sendRequireAVSend(String targetId, int connectionType) {
        boolean bOK = false;

        if (ConnectionManager.getInstance() == null)
            return bOK;

        String cmdContent = Integer.toString(connectionType);
        String cmd = "";
        if (isForVideo) {
            cmd = cmd.concat("require-video-send|");
            cmd = cmd.concat(userAlias).concat("|");
            cmd = cmd.concat(cmdContent).concat("|");
        } else {
            audioReceiveToken = userAlias + ":" + Long.toString(System.currentTimeMillis());
            cmd = cmd.concat("require-audio-send|");
            cmd = cmd.concat(userAlias).concat("|");
            cmd = cmd.concat(audioReceiveToken).concat("|");
            cmd = cmd.concat(cmdContent).concat("|");
        }

        if (ConnectionManager.getInstance().sendCmd(cmd, targetId)) {
            bOK = true;

            Bundle extras = new Bundle();
            if (isForVideo) {
                extras.putString("rv", "SN");
                ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
            } else {
                extras.putString("ra", "SN");
                ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
            }
        }

        return bOK;
    }

    /**
     * Confirms receipt start to the peer. Audio repeats the token made by the last require
     * command, so it must follow sendRequireAVSend.
     */
    protected boolean sendStartAVReceive(String fromId) {
        boolean bOK = false;

        if (ConnectionManager.getInstance() == null)
            return bOK;

        String cmd = "";
        if (isForVideo) {
            cmd = cmd.concat("start-video-receive|");
            cmd = cmd.concat(userAlias).concat("|");
        } else {
            cmd = cmd.concat("start-audio-receive|");
            cmd = cmd.concat(userAlias).concat("|");
            cmd = cmd.concat(audioReceiveToken).concat("|");
        }

        if (ConnectionManager.getInstance().sendCmd(cmd, fromId)) {
            bOK = true;

            Bundle extras = new Bundle();
            if (isForVideo) {
                extras.putString("sv", "SN");
                ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
            } else {
                extras.putString("sa", "SN");
                ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
            }
        }

        return bOK;
    }

    /**
     * Asks the peer to stop sending, with the same command layout as the start command. No
     * activity item is logged.
     */
    protected boolean sendStopAVReceive(String fromId) {
        boolean bOK = false;

        if (ConnectionManager.getInstance() == null)
            return bOK;

        String cmd = "";
        if (isForVideo) {
            cmd = cmd.concat("stop-video-receive|");
            cmd = cmd.concat(userAlias).concat("|");
        } else {
            cmd = cmd.concat("stop-audio-receive|");
            cmd = cmd.concat(userAlias).concat("|");
            cmd = cmd.concat(audioReceiveToken).concat("|");
        }

        if (ConnectionManager.getInstance().sendCmd(cmd, fromId))
            bOK = true;

        return bOK;
    }

    /**
     * The parse thread stops first, so no more items reach the process hooks while the transport
     * shuts down. The transport torn down follows attemptConnType. Relay stops its socket manager;
     * any other value stops and destroys the P2P wrapper, which cannot be reused afterwards.
     */
    public void closeMediaConnection() {
        stopParseRecvDataThread();

        try {
            if (attemptConnType == MEDIA_CONN_TYPE_SERVER_RELAY) {
                //server relay
                if (serverRelayManager != null) {
                    serverRelayManager.stop();
                    LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::stopSR");
                }
            } else {
                //RTP or P2P-DIRECT
                if (p2pWrapper != null) {
                    p2pWrapper.stop();
                    p2pWrapper.destroyRenrizaP2P();
                    p2pWrapper = null;
                    LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::stopP2P");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Every attempt type except P2P TCP, including NONE, sends the stop command.
        if (attemptConnType != MEDIA_CONN_TYPE_P2P_TCP)
            sendStopAVReceive(m_deviceAlias);

        // Both types are reset, so a late timer or callback finds nothing attempted or
        // established.
        m_connType = MEDIA_CONN_TYPE_NONE;
        attemptConnType = MEDIA_CONN_TYPE_NONE;
    }

    @SuppressLint("NewApi")
    public void handleAcceptAVReceive() {
        boolean bOK = sendStartAVReceive(m_deviceAlias);
        if (m_connType != MEDIA_CONN_TYPE_NONE) {
            LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::handleAcceptAVReceive: invalid status");
        } else if (bOK) {
            if (attemptConnType == MEDIA_CONN_TYPE_SERVER_RELAY) {
                serverRelayManager = new ServerRelaySocketManager(isForVideo, this);
                serverRelayManager.start(avMid, serverOpt);
            } else {
                boolean isOK = false;
                if (attemptConnType == MEDIA_CONN_TYPE_RTP || attemptConnType == MEDIA_CONN_TYPE_RTP_AES) {
                    String serverLIp, localIp;
                    int serverPort;

                    // server option holds "ip:port"
                    int index = serverOpt.indexOf(":");

                    serverLIp = serverOpt.substring(0, index);

                    String portStr = serverOpt.substring(index + 1);
                    serverPort = Integer.parseInt(portStr);

                    localIp = getLocalIpAddress();

                    isOK = startRTP(m_deviceAlias, userAlias, localIp, serverLIp, serverPort);
                }

                if (!isOK) {
                    handleP2PConnResult(attemptConnType, false);
                }
            }
        } else {
            // A failed start command is reported directly, without the relay retry.
            handleConnResult(getMediaConnTypeByValue(attemptConnType), false);
        }
    }

    /**
     * Must be called before handleAcceptAVReceive for relay or RTP attempts, since both read these
     * values there.
     */
    public void handleAVMid(String midVal, String options) {
        avMid = midVal;
        serverOpt = options; //Server options
    }

    @Override
    public void handleServerRelayConnResult(boolean success) {
        LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::handleServerRelayConnResult: success=" + success);

        if (success)
            m_connType = MEDIA_CONN_TYPE_SERVER_RELAY;
        else
            m_connType = MEDIA_CONN_TYPE_NONE;
        handleConnResult(MediaConnType.SERVER_RELAY, success);
    }

    /**
     * Success records the actual type and reports it. Failure clears m_connType and, when
     * fallbackEnabled, starts a relay attempt. Only if that request cannot be sent is a relay
     * failure reported; otherwise the relay outcome is reported later.
     */
    protected void handleP2PConnResult(int connectionType, boolean success) {
        LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::handleP2PConnResult: success=" + success + ", connType=" + connectionType);
        if (success) {
            m_connType = connectionType;
            handleConnResult(getMediaConnTypeByValue(connectionType), true);
        } else {
            m_connType = MEDIA_CONN_TYPE_NONE;
            if (fallbackEnabled) {
                if (!setupServerRelayConnection())
                    handleConnResult(getMediaConnTypeByValue(MEDIA_CONN_TYPE_SERVER_RELAY), false);
            } else {
                handleConnResult(getMediaConnTypeByValue(connectionType), false);
            }
        }
    }

    /**
     * Starts the parse thread before any transport, so the earliest data can be queued. AUTO
     * prefers RTP, then P2P, then relay, and enables fallback only for the first two; an explicit
     * type never falls back. An exception here is only printed, and the parse thread keeps
     * running.
     */
    public void setupMediaConnection(Device dev, MediaConnType mediaConnType) {
        startParseRecvDataThread();

        try {
            fallbackEnabled = false;
            m_aesKey = dev.getSettings().getAesKey();

            boolean isOK = true;
            switch (mediaConnType) {
                case AUTO: {
                    if (dev.getCapabilities().getCamCapabilities().isRtpSupported()) {
                        fallbackEnabled = true;
                        isOK = setupRTPConnection();
                    } else if (dev.getCapabilities().getCamCapabilities().isP2PDirectSupported()) {
                        fallbackEnabled = true;
                        isOK = setupP2PConnection();
                    } else {
                        isOK = setupServerRelayConnection();
                    }
                    break;
                }
                case SERVER_RELAY: {
                    isOK = setupServerRelayConnection();
                    break;
                }
                case P2P_TCP: {
                    isOK = setupP2PConnection();
                    break;
                }
                case RTP: {
                    isOK = setupRTPConnection();
                    break;
                }
            }

            // A setup returns false when its request or start fails at once. With fallback, relay
            // is tried immediately; if that also fails, the parse thread is stopped and the
            // failure is reported for the last attempted type.
            if (!isOK) {
                if (fallbackEnabled) {
                    LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::setupMediaConnection failed, connectionType=" + attemptConnType + "fall back to Server-Relay");
                    isOK = setupServerRelayConnection();
                }

                if (!isOK) {
                    LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::setupMediaConnection failed, connectionType=" + attemptConnType);
                    m_connType = MEDIA_CONN_TYPE_NONE;
                    stopParseRecvDataThread();
                    handleConnResult(getMediaConnTypeByValue(attemptConnType), false);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * attemptConnType is set before the send, so the command carries 0 and the response timer uses
     * the relay timeout. The timer and handleConnType run only after the command was sent.
     */
    protected boolean setupServerRelayConnection() {
        if (isForVideo) {
            Bundle extras = new Bundle();
            extras.putString("cn", "VSTN ST");
            ActivityLogHelper.getInstance().setLastVideoConnectionType("VSTN");
            ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
        } else {
            Bundle extras = new Bundle();
            extras.putString("cn", "ASTN ST");
            ActivityLogHelper.getInstance().setLastAudioConnectionType("ASTN");
            ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
        }

        attemptConnType = MEDIA_CONN_TYPE_SERVER_RELAY;
        boolean isOK = sendRequireAVSend(m_deviceAlias, attemptConnType);
        if (isOK) {
            startConnectResponseTimer();
            handleConnType(MEDIA_CONN_TYPE_SERVER_RELAY);
        }

        return isOK;
    }

    /**
     * Does nothing and returns false when the device lacks RTP, leaving attemptConnType unchanged.
     * Otherwise a non-empty AES key selects value 9 over 8, and that value is sent in the request.
     * The RTP session itself starts only after the peer accepts.
     */
    protected boolean setupRTPConnection() {
        boolean isOK = false;
        if (m_currentDevice.getCapabilities().getCamCapabilities().isRtpSupported()) {
            Bundle extras = new Bundle();
            if (!TextUtils.isEmpty(m_aesKey)) {
                attemptConnType = MEDIA_CONN_TYPE_RTP_AES;
                if (isForVideo) {
                    extras.putString("cn", "VPRA ST");
                    ActivityLogHelper.getInstance().setLastVideoConnectionType("VPRA");
                } else {
                    extras.putString("cn", "APRA ST");
                    ActivityLogHelper.getInstance().setLastAudioConnectionType("APRA");
                }
            } else {
                attemptConnType = MEDIA_CONN_TYPE_RTP;
                if (isForVideo) {
                    extras.putString("cn", "VPRN ST");
                    ActivityLogHelper.getInstance().setLastVideoConnectionType("VPRN");
                } else {
                    extras.putString("cn", "APRN ST");
                    ActivityLogHelper.getInstance().setLastAudioConnectionType("APRN");
                }
            }

            if (isForVideo)
                ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
            else
                ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), extras);

            isOK = sendRequireAVSend(m_deviceAlias, attemptConnType);
            if (isOK) {
                startConnectResponseTimer();
                handleConnType(attemptConnType);
            }
        }

        return isOK;
    }

    /**
     * Unlike the other setups, it starts the wrapper directly instead of waiting for acceptance.
     * It needs P2P capability, Ethernet info and an AES key; without them it returns false, with
     * attemptConnType already set to P2P TCP.
     */
    protected boolean setupP2PConnection() {
        boolean isOK = false;
        attemptConnType = MEDIA_CONN_TYPE_P2P_TCP;
        DeviceNetworkEth eth = m_currentDevice.getNetwork().getEthernet();

        if (m_currentDevice.getCapabilities().getCamCapabilities().isP2PDirectSupported() && eth != null
                && !TextUtils.isEmpty(m_aesKey)) {
            String myPublicIp = ConnectionManager.getInstance().getGlobalIP();
            String myLocalIp = getLocalIpAddress();

            String peerPublicIp = eth.getGlobalIp();
            String peerLocalIp = eth.getLocalIp();

            // This device's addresses go first and the peer's second, matching the parameter order
            // of areSameNetwork.
            boolean sameNetwork = areSameNetwork(myPublicIp, myLocalIp, peerPublicIp, peerLocalIp);

            String chosenPeerIp = eth.getUpnpIp();
            String mac = eth.getMacAddress();
            int chosenPort = eth.getLocalPort();
            int chosenUpnpPort = eth.getUpnpPort();

            if (sameNetwork) {
                //same LAN: connect to the peer's local IP
                chosenPeerIp = peerLocalIp;
                isOK = true;
            } else if (chosenPeerIp != null && !chosenPeerIp.equals("0") && chosenUpnpPort != 0
                    && chosenPeerIp.equals(peerPublicIp)
                    && !peerPublicIp.equals(ConnectionManager.getInstance().getGlobalIP())) {
                //UPNP is available and the peer is behind another public IP
                chosenPort = chosenUpnpPort;  //Use UPNP port.
                myLocalIp = myPublicIp; //Use myPublicIp
                isOK = true;
            } else {
                //Otherwise treat as NOT P2P-DIRECT
                chosenPort = 0;
                chosenPeerIp = null;
            }

            LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::setupP2PConnection: lip=" + peerLocalIp + ", gip=" + peerPublicIp + ", aip=" + myLocalIp + ", m_myGip=" + myPublicIp + ", mac=" + mac);
            if (isOK) {
                Bundle extras = new Bundle();
                if (isForVideo) {
                    extras.putString("cn", "VDTA ST");
                    ActivityLogHelper.getInstance().setLastVideoConnectionType("VDTA");
                    ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
                } else {
                    extras.putString("cn", "ADTA ST");
                    ActivityLogHelper.getInstance().setLastAudioConnectionType("ADTA");
                    ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
                }
                isOK = startP2PDirect(attemptConnType, m_deviceAlias, userAlias, myLocalIp, chosenPeerIp, chosenPort, mac, m_aesKey);
                // The start was rejected. A failure item is logged under the same connection type
                // before returning false.
                if (!isOK) {
                    extras.clear();
                    if (isForVideo) {
                        extras.putString("cn", "VDTA FL");
                        ActivityLogHelper.getInstance().setLastVideoConnectionType("VDTA");
                        ActivityLogHelper.getInstance().addVideoConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
                    } else {
                        extras.putString("cn", "ADTA FL");
                        ActivityLogHelper.getInstance().setLastAudioConnectionType("ADTA");
                        ActivityLogHelper.getInstance().addAudioConnectionLogDescriptionItem(System.currentTimeMillis(), extras);
                    }
                }
            }
        }

        // The timer and the type notice follow only an accepted start. The outcome then comes from
        // renrizaP2PCallback or from the timer.
        if (isOK) {
            startConnectResponseTimer();
            handleConnType(MEDIA_CONN_TYPE_P2P_TCP);
        }

        return isOK;
    }

    /**
     * Send talk back data through the P2P connection.
     */
    public boolean sendTalkbackData(byte[] data, int length) {
        // Null after closeMediaConnection, or when the constructor returned early, so sends then
        // return false.
        if (p2pWrapper == null)
            return false;

        return p2pWrapper.send(data, length);
    }

    /**
     * Starts the single consumer thread unless one is already running. Each pass waits while the
     * queue is empty and processes one item. It then records lastDataReceivedTime, which the
     * receive-timeout check reads.
     */
    private void startParseRecvDataThread() {
        if (!parseThreadRunning) {
            if (parseRecvDataThread == null) {
                parseThreadRunning = true;
                parseRecvDataThread = new Thread(new Runnable() {
                    @Override
                    public void run() {

                        while (parseThreadRunning) {
                            synchronized (receiveLock) {
                                // The wait happens only while the queue is empty and the flag is
                                // set; producers notify receiveLock after each add. The flag is
                                // checked again after waking, because stop also wakes the thread.
                                if (receivedQueue.size() <= 0 && parseThreadRunning) {
                                    try {
                                        receiveLock.wait();
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            if (!parseThreadRunning)
                                break;

                            if (receivedQueue.size() > 0) {
                                ReceivedMediaData receivedData = receivedQueue.remove(0);

                                if (receivedData.isServerRelay)
                                    processServerRelayData(receivedData.data, receivedData.sequenceNumber);
                                else
                                    processP2PData(receivedData.data, receivedData.sequenceNumber);

                                lastDataReceivedTime = System.currentTimeMillis();
                            }
                        }

                        // Items still queued at exit are discarded.
                        receivedQueue.clear();

                        LogUtils.println((isForVideo ? "Video" : "Audio") + "MediaConnectionManager::parseRecvDataThread exit");
                    }
                }, isForVideo ? "VideoParseRecvDataThread" : "AudioParseRecvDataThread");

                parseRecvDataThread.start();
            }
        }
    }

    /**
     * Clears the flag, wakes a waiting thread, then waits with no time limit (join(0)) until it
     * ends, so a long-running process hook delays the caller.
     */
    private void stopParseRecvDataThread() {
        if (parseThreadRunning && parseRecvDataThread != null) {
            parseThreadRunning = false;

            synchronized (receiveLock) {
                receiveLock.notify();
            }

            try {
                parseRecvDataThread.join(0);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            parseRecvDataThread = null;
        }
    }

    /**
     * Called after a request has been sent and its response timer started, with the
     * connection-type value being attempted.
     */
    protected abstract void handleConnType(int connType);

    //handleConnResult: Handle result of connection establishment.
    protected abstract void handleConnResult(MediaConnType mediaConnType, boolean success);

    //processP2PData: handle p2p data. This is called in a thread that handles data decoding for both P2P and Server-Relay.
    protected abstract void processP2PData(byte[] data, long sequenceNumber);

    //processServerRelayData: handle server relay data. This is called in a thread that handles data decoding for both P2P and Server-Relay.
    protected abstract void processServerRelayData(byte[] data, long sequenceNumber);
}
