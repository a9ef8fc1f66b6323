/*
 * Models one device: its identity, hardware, network, capabilities, settings, ownership, firmware
 * state and the privacy, access and invitation lists, all behind the Device interface. parseInfo
 * is the main entry point. It reads a device info string made of KEY=value entries, with "+" as
 * the separator passed to MyStaticObject.getValueStr, and merges each recognised key into nested
 * objects. It reuses the objects already held and creates any that are missing. The getters hand
 * these objects out. Privacy and sharing changes send pipe-separated text commands through
 * ConnectionManager and then update the local Sharing state. clone gives a copy its own settings
 * while every other member stays shared with the original.
 */
package com.renriza.mobilesdk;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.renriza.im.ConnectionManager;
import com.renriza.util.MyStaticObject;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * Cloneable is implemented so that clone below can call Object.clone; the copy keeps the same
 * field values apart from settings.
 */
public class DeviceInfo implements Device, Cloneable {

    /**
     * Fields carrying SerializedName are read and written by Gson under the short names given,
     * such as "hw", "net" and "cap". parseInfo fills and replaces these same fields, so JSON
     * loading and info-string parsing work on one set of objects.
     */
    @SerializedName("id")
    @Expose
    private String deviceId;

    @SerializedName("alias")
    @Expose
    private String alias;

    @SerializedName("hw")
    @Expose
    private DeviceHardware hardware;

    @SerializedName("net")
    @Expose
    private DeviceNetwork network;

    @SerializedName("status")
    @Expose
    private DeviceStatus status;

    @SerializedName("cap")
    @Expose
    private DeviceCapabilities capabilities;

    @SerializedName("ownership")
    @Expose
    private DeviceOwnership ownership;

    /**
     * Fallback for isMyDevice when ownership does not name the current user; only setMyDevice
     * changes it.
     */
    private boolean myDevice = false;
    private boolean friendDevice = false;

    /**
     * Reset to unknown at the start of every parseInfo, then set from whether UP= is present;
     * isNewFirmwareAvailable compares it with the out-of-date value.
     */
    private FirmwareStatusType firmwareStatus;
    /**
     * Holds the raw UP= value when that key is present and an empty string when it is absent, in
     * step with firmwareStatus.
     */
    private String newFirmwareVersion;

    private List<AudioTrack> audioTrackList;

    /**
     * These lists start as null. updateDevicePrivacy and updateUserAccess return without effect
     * until a list has been set, while addUserInvitation creates its list on first use.
     */
    private List<DevicePrivacy> devicePrivacyList;
    private List<UserAccess> userAccessList;
    private List<UserInvitation> userInvitationList;

    /**
     * Starts as an empty object, so setStatus, share and the privacy methods can reach
     * getSettings() on a new instance; setSettings may later replace it with any value.
     */
    @SerializedName("settings")
    @Expose
    private DeviceSettings settings = new DeviceSettings();

    /**
     * Set only at the very end of a parseInfo run that finished without an exception escaping to
     * the outer catch, or by setDeviceInfoParsed.
     */
    private boolean deviceInfoParsed = false;

    /**
     * Both start empty and are only replaced by trimmed tokens from CAM=, so isBambino and isAPCam
     * can call methods on them without a null check.
     */
    private String brandName = "";
    private String modelName = "";

    private boolean autoDonk = false;

    final Hashtable<String, String> extras = new Hashtable<>();

    /**
     * Returns null instead of throwing if cloning fails, so callers must check the result.
     */
    @Override
    public DeviceInfo clone() {
        DeviceInfo clone = null;
        try {
            clone = (DeviceInfo) super.clone();
            // super.clone copies fields by reference, so hardware, network, capabilities,
            // ownership, the lists and extras are shared with the original. Only settings is
            // replaced, by whatever its own clone() returns.
            if(clone != null && this.settings != null) {
                clone.settings = this.settings.clone();
            }

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            clone = null;
        }
        return clone;
    }

    /**
     * Each key is looked up in the whole info string and handled inside its own try with an empty
     * or printing catch, so one malformed value skips only that key. Nested objects are taken from
     * the current fields or created fresh, and each level keeps a dirty flag. A flag set at a
     * lower level pushes the object up into its parent and finally into this instance. The order
     * of blocks matters in several places: UIP before RTP, VMODES before VSTATE, and VOL before
     * SPK_C and SPK_S.
     */
    void parseInfo(String info, boolean p2pmode) {
        boolean uiEnabled = false;
        // Set before any parsing so that, if the UP= block never completes, the status reads as
        // unknown and not as a stale earlier value.
        this.firmwareStatus = FirmwareStatusType.FIRMWARE_STATUS_UNKNOWN;
        try {
            // DEVICEID=<id>
            {
                // A missing DEVICEID keeps the id already held; only a present value overwrites
                // it.
                String s = MyStaticObject.getValueStr("DEVICEID=", info, "+");
                if(s != null) {
                    deviceId = s;
                }
            }
        } catch(Exception e) {
        }
        try {
            boolean hwDirty = false;
            // getHardware returns the field itself, so when hardware already exists the setters
            // below change it in place. hwDirty then mainly decides whether a freshly created
            // object gets installed.
            DeviceHardware def_hardware = getHardware();
            if(def_hardware == null) {
                def_hardware = new DeviceHardware();
            }
            try {
                // CAM=brand:model
                {
                    String s = MyStaticObject.getValueStr("CAM=", info, "+");
                    if(s != null) {
                        // Brand and model are set only when the value splits into exactly two
                        // colon tokens. For example, "acme:cam1" gives brand "acme" and model
                        // "cam1", while "a:b:c" leaves both names unchanged.
                        StringTokenizer token = new StringTokenizer(s, ":");
                        if (token != null) {
                            int ntk = token.countTokens();
                            if(ntk == 2) {
                                brandName = token.nextToken().trim();
                                modelName = token.nextToken().trim();
                            }
                        }

                        // The raw CAM value is stored as camInfo whatever its token count, so the
                        // hardware object can hold a value that brandName and modelName do not
                        // reflect.
                        hwDirty = true;
                        def_hardware.setCamInfo(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // MODEL=CM007-To-HW-A3-CO
                {
                    String s = MyStaticObject.getValueStr("MODEL=", info, "+");
                    if(s != null) {
                        hwDirty = true;
                        def_hardware.setModel(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // PARTNER=To
                {
                    String s = MyStaticObject.getValueStr("PARTNER=", info, "+");
                    if(s != null) {
                        hwDirty = true;
                        def_hardware.setPartner(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // UP=aa:b:bbb    new firmware version
                {
                    // Presence of UP= alone decides the firmware status: any value means out of
                    // date, and absence means up to date with an empty new version.
                    String s = MyStaticObject.getValueStr("UP=", info, "+");
                    if(s != null) {
                        newFirmwareVersion = s;
                        firmwareStatus = FirmwareStatusType.FIRMWARE_STATUS_OUT_OF_DATE;
                    } else {
                        newFirmwareVersion = "";
                        firmwareStatus = FirmwareStatusType.FIRMWARE_STATUS_UP_TO_DATE;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // CURVER=c.b.a  current firmware version
                {
                    String s = MyStaticObject.getValueStr("CURVER=", info, "+");
                    if(s != null) {
                        hwDirty = true;
                        def_hardware.setFirmwareVersion(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // GEO_LAT=57.64911
                {
                    String s = MyStaticObject.getValueStr("GEO_LAT=", info, "+");
                    if(s != null) {
                        // Double.valueOf throws on text that is not a number before hwDirty is
                        // set, so a bad latitude neither changes the hardware nor marks it dirty;
                        // the same holds for GEO_LON.
                        double d = Double.valueOf(s);
                        def_hardware.setLatitude(d);
                        hwDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // GEO_LON=10.40744
                {
                    String s = MyStaticObject.getValueStr("GEO_LON=", info, "+");
                    if(s != null) {
                        double d = Double.valueOf(s);
                        def_hardware.setLongitude(d);
                        hwDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            if(hwDirty) {
                setHardware(def_hardware);
            }

            // Ethernet data is nested one level down. ethDirty makes the network install the
            // ethernet object and sets netDirty, which then installs the network on this instance.
            boolean netDirty = false;
            DeviceNetwork def_network = getNetwork();
            if(def_network == null) {
                def_network = new DeviceNetwork();
            }
            DeviceNetworkEth eth = def_network.getEthernet();
            if(eth == null) {
                eth = new DeviceNetworkEth();
            }
            boolean ethDirty = false;
            try {
                // MAC=xx:xx:xx:xx:xx:xx
                {
                    String s = MyStaticObject.getValueStr("MAC=", info, "+");
                    if(s != null) {
                        ethDirty = true;
                        eth.setMac(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // LIP=192.168.3.161
                {
                    String s = MyStaticObject.getValueStr("LIP=", info, "+");
                    if(s != null) {
                        ethDirty = true;
                        eth.setLocalIp(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // LPORT=1000
                {
                    String s = MyStaticObject.getValueStr("LPORT=", info, "+");
                    if(s != null) {
                        // The port is parsed before the dirty flag is set, so a non-numeric LPORT
                        // skips the update entirely; UPORT and WIFI_STRENGTH follow the same
                        // order.
                        eth.setLocalPort(Integer.parseInt(s));
                        ethDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // GIP=203.0.113.10
                {
                    String s = MyStaticObject.getValueStr("GIP=", info, "+");
                    if(s != null) {
                        ethDirty = true;
                        eth.setGlobalIp(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // UIP=10.211.112.196
                {
                    String s = MyStaticObject.getValueStr("UIP=", info, "+");
                    if(s != null) {
                        // uiEnabled is read later by the RTP block as P2P direct support, so this
                        // UIP block has to run before it.
                        uiEnabled = true;
                        ethDirty = true;
                        eth.setUip(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // UPORT=1000
                {
                    String s = MyStaticObject.getValueStr("UPORT=", info, "+");
                    if(s != null) {
                        eth.setUport(Integer.parseInt(s));
                        ethDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // APSSID=ssid
                {
                    String s = MyStaticObject.getValueStr("APSSID=", info, "+");
                    if(s != null) {
                        ethDirty = true;
                        eth.setApSsid(s);
                    }
                }
            } catch(Exception e) {
            }
            try {
                // WIFI_STRENGTH=65
                {
                    String s = MyStaticObject.getValueStr("WIFI_STRENGTH=", info, "+");
                    if(s != null) {
                        eth.setWifiStrength(Integer.parseInt(s));
                        ethDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            if(ethDirty) {
                netDirty = true;
                def_network.setEthernet(eth);
            }

            if(netDirty) {
                setNetwork(def_network);
            }

            // Capabilities and settings are taken from the current fields when present. Each
            // feature section below (camera, mic, speaker, Wi-Fi extender, doorbell, lights)
            // writes into these two objects.
            DeviceCapabilities def_capabilities = getCapabilities();
            DeviceSettings def_settings = getSettings();
            if(def_capabilities == null) {
                def_capabilities = new DeviceCapabilities();
            }
            if(def_settings == null) {
                def_settings = new DeviceSettings();
            }
            boolean capDirty = false;
            boolean setDirty = false;
            try {
                // display_name=Indoor+Cam+2
                {
                    String s = MyStaticObject.getValueStr("display_name=", info, "+");
                    if(s != null) {
                        // The display name is written through getSettings() rather than
                        // def_settings and URL-decoded as UTF-8, so percent escapes become
                        // characters. A decode error skips the key.
                        getSettings().setDisplayName(URLDecoder.decode(s, "UTF-8"));
                        setDirty = true;
                    }
                }
            } catch(Exception e) {
            }

            try {
                // TZ=GMT-07:00
                {
                    String s = MyStaticObject.getValueStr("TZ=", info, "+");
                    if(s != null) {
                        getSettings().setTimezone(s);
                        setDirty = true;
                    }
                }
            } catch(Exception e) {
            }

            try {
                // AES=
                {
                    // There is no null check here, so the lookup result is stored even when AES=
                    // is absent. The same value is written again into the camera settings further
                    // down.
                    String s = MyStaticObject.getValueStr("AES=", info, "+");
                    def_settings.setAesKey(s);
                    setDirty = true;
                }
            } catch(Exception e) {
            }
            // Camera capabilities and settings form the next level down. Their dirty flags decide
            // whether they are pushed into def_capabilities and def_settings after the cloud and
            // auto-adjust steps.
            CamCapabilities camCap = def_capabilities.getCamCapabilities();
            CamSettings camSet = def_settings.getCamSettings();
            if(camCap == null) {
                camCap = new CamCapabilities();
            }
            if(camSet == null) {
                camSet = new CamSettings();
            }
            boolean camCapDirty = false;
            boolean camSetDirty = false;
            try {
                // AUT=1
                {
                    // The presence of AUT= marks the capability as available, and only the exact
                    // value "1" turns the setting on. The capability is marked dirty in both
                    // branches.
                    String s = MyStaticObject.getValueStr("AUT=", info, "+");
                    if(s != null) {
                        camCap.setVideoAutoAdjust(true);
                        camSet.setVideoAutoAdjust(s.equals("1") ? true : false);
                        camSetDirty = true;
                    } else {
                        camCap.setVideoAutoAdjust(false);
                    }
                    camCapDirty = true;
                }
            } catch(Exception e) {
            }
            try {
                //SIZE=352x288:640x360:1280x720:1
                String s = MyStaticObject.getValueStr("SIZE=", info, "+");
                if(s != null) {
                    StringTokenizer token = new StringTokenizer(s, ":");
                    // Counts the colon tokens. Fewer than two means there is no resolution plus
                    // index, and the block does nothing.
                    int num = 0;
                    if(token == null) {
                    } else {
                        num += token.countTokens();
                    }
                    if(num < 2) {

                    } else {
                        List<Resolution> resolutions = new ArrayList<>();
                        // All tokens but the last are WxH pairs. For "352x288:640x360:1280x720:1",
                        // num is 4, the loop builds three Resolution objects with the text as both
                        // name and label, and the last token "1" selects 640x360. A pair without
                        // an "x" throws and drops the whole SIZE key.
                        for(int i = 0; i < num - 1; i++) {
                            s = token.nextToken();
                            String [] strs = s.split("x");
                            int w = Integer.parseInt(strs[0]);
                            int h = Integer.parseInt(strs[1]);
                            Resolution r = new Resolution(s, s, w, h);
                            resolutions.add(r);
                        }

                        camCap.setResolutionList(resolutions);
                        camCapDirty = true;

                        // the last token is the index of the selected resolution
                        int selidx = Integer.parseInt(token.nextToken());
                        // Clamps the selected index into the list. With three resolutions, -1
                        // becomes 0 and 5 becomes 2, so the lookup below cannot go out of range.
                        if(selidx < 0) selidx = 0;
                        else if(selidx >= resolutions.size())
                            selidx = resolutions.size() - 1;

                        camSet.setResolution(resolutions.get(selidx));
                        camSetDirty = true;

                        camCapDirty = true;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            try {
                // FPS=2:5:4
                String s = MyStaticObject.getValueStr("FPS=", info, "+");
                // The token order is min:max:current, so "2:5:4" gives a range of 2 to 5 and a
                // current rate of 4. A missing key makes the tokenizer throw on the null string,
                // which the empty catch swallows, and any count other than three is ignored.
                StringTokenizer token = new StringTokenizer(s, ":");
                if (token != null) {
                    int ntk = token.countTokens();
                    if(ntk == 3) {
                        double min_fps = Double.parseDouble(token.nextToken().trim());
                        double max_fps = Double.parseDouble(token.nextToken().trim());
                        double curr_fps = Double.parseDouble(token.nextToken().trim());
                        camCap.setFpsMin(min_fps);
                        camCap.setFpsMax(max_fps);
                        camCapDirty = true;

                        camSet.setFps(curr_fps);
                        camSetDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // QTY=30:75:50
                String s = MyStaticObject.getValueStr("QTY=", info, "+");
                // Same min:max:current order as FPS: "30:75:50" gives a quality range of 30 to 75
                // with 50 selected. A missing key or a wrong count leaves quality untouched.
                StringTokenizer token = new StringTokenizer(s, ":");
                if (token != null) {
                    int ntk = token.countTokens();
                    if(ntk == 3) {
                        int min_qty = Integer.parseInt(token.nextToken().trim());
                        int max_qty = Integer.parseInt(token.nextToken().trim());
                        int curr_qty = Integer.parseInt(token.nextToken().trim());
                        camCap.setQualityMin(min_qty);
                        camCap.setQualityMax(max_qty);
                        camCapDirty = true;

                        camSet.setQuality(curr_qty);
                        camSetDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // RTE="0:90:180:270"
                {
                    String s = MyStaticObject.getValueStr("RTE=", info, "+");
                    // Every token becomes an integer rotation. A non-integer token throws before
                    // setRotations runs, so the earlier rotation list stays in place.
                    StringTokenizer token = new StringTokenizer(s, ":");
                    if (token != null) {
                        List<Integer> rotations = new ArrayList<>();
                        while(token.hasMoreTokens()) {
                            int v = Integer.parseInt(token.nextToken().trim());
                            rotations.add(v);
                        }
                        camCap.setRotations(rotations);
                        camCapDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // ROTATE="270"
                {
                    // The integer is mapped through Rotation.fromValue. A non-numeric value throws
                    // and leaves the camera rotation unchanged.
                    String s = MyStaticObject.getValueStr("ROTATE=", info, "+");
                    if(s != null) {
                        Rotation r = Rotation.fromValue(Integer.parseInt(s));
                        camSet.setRotation(r);
                        camSetDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // IRE=0
                String s = MyStaticObject.getValueStr("IRE=", info, "+");
                // IR is available only for the exact value "1", and anything else, including
                // absence, sets it false. LED_IR is read only when IR is available.
                boolean irEn = "1".equals(s) ? true : false;
                camCap.setIrAvailable(irEn);
                camCapDirty = true;
                if(irEn) {
                    s = MyStaticObject.getValueStr("LED_IR=", info, "+");
                    if(s != null) {
                        IRMode irMode = IRMode.fromValue(Integer.parseInt(s));
                        camSet.setIrMode(irMode);
                        camSetDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // RTP=0
                String s = MyStaticObject.getValueStr("RTP=", info, "+");
                // RTP support is true only for "1". P2P direct support comes from whether UIP= was
                // present earlier in this run.
                camCap.setRtpSupported("1".equals(s) ? true : false);
                camCap.setP2PDirectSupported(uiEnabled);
                camCapDirty = true;
            } catch(Exception e) {
            }
            try {
                // AES=
                {
                    String s = MyStaticObject.getValueStr("AES=", info, "+");
                    camSet.setAesKey(s);
                    camSetDirty = true;
                }
            } catch(Exception e) {
            }

            try {
                // MD_SENS=1-5
                String s = MyStaticObject.getValueStr("MD_SENS=", info, "+");
                // Any MD_SENS value marks motion as supported with a fixed range of 1 to 5. The
                // value itself becomes the sensitivity setting, and a non-numeric value throws
                // after the capability fields are already set.
                if (s != null) {
                    camCap.setMotionSupported(true);
                    camCap.setMotionSensitivityMin(1);
                    camCap.setMotionSensitivityMax(5);
                    camCapDirty = true;

                    camSet.setMotionSensitivity(Integer.parseInt(s));
                    camSetDirty = true;
                    camCapDirty = true;
                }
            } catch(Exception e) {
            }
            try {
                // MD_ENABLED=Y
                String s = MyStaticObject.getValueStr("MD_ENABLED=", info, "+");
                // Motion detection is enabled only for "Y", so an absent key switches it off.
                camSet.setMotionEnabled("Y".equals(s) ? true : false);
                camSetDirty = true;
            } catch(Exception e) {
            }

            try {
                // MOTION_ZONE_MASK_W=a
                String s = MyStaticObject.getValueStr("MOTION_ZONE_MASK_W=", info, "+");
                // The mask width and the height below are set only when their keys are present and
                // numeric, and each is independent of the other.
                if (s != null) {
                    camCap.setMotionZoneMaskWidth(Integer.parseInt(s));
                    camCapDirty = true;
                }
            } catch(Exception e) {
            }

            try {
                // MOTION_ZONE_MASK_H=b
                String s = MyStaticObject.getValueStr("MOTION_ZONE_MASK_H=", info, "+");
                if (s != null) {
                    camCap.setMotionZoneMaskHeight(Integer.parseInt(s));
                    camCapDirty = true;
                }
            } catch(Exception e) {
            }

            try {
                // MOTION_ZONE_MASK=11110
                String s = MyStaticObject.getValueStr("MOTION_ZONE_MASK=", info, "+");
                if (s != null) {
                    camSet.setMotionZoneMask(s);
                    camCapDirty = camCapDirty;
                    camSetDirty = true;
                }
            } catch(Exception e) {
            }

            try {
                // PTZ=3 or PTZTYPE=3
                String s = MyStaticObject.getValueStr("PTZ=", info, "+");
                if (s == null) {
                    s = MyStaticObject.getValueStr("PTZTYPE=", info, "+");
                }

                if (s != null) {
                    camCap.setPtzType(Integer.parseInt(s));
                    camCapDirty = true;
                }
            } catch(Exception e) {
            }

            try {
                // VMODES=
                String s = MyStaticObject.getValueStr("VMODES=", info, "+");
                ViewModes viewModes;
                // A VMODES value is parsed as ViewModes JSON. Without it, a default with one
                // single-camera viewport, one mode group and one mode definition is built from the
                // PTZ type parsed just above.
                if(s != null) {
                    viewModes = GsonFactory.getGson().fromJson(s, ViewModes.class);
                } else {
                    viewModes = new ViewModes();

                    List<ViewModes.ViewPortMode> viewPortModes = new ArrayList<>();
                    viewPortModes.add(ViewModes.ViewPortMode.SINGLE_CAM);
                    viewModes.setViewPortModes(viewPortModes);
                    viewModes.setCamCount(1);

                    int ptzType = camCap.getPtzType();
                    // A PTZ type of 6, or 5 together with a platform name starting with the given
                    // prefix, picks the step-relative rotate mode. Every other type gets a fixed
                    // view. The chosen name is used for the mode group, the definition name and
                    // its type.
                    boolean isPttPan = (ptzType == 6 || (ptzType == 5 && def_hardware.getPlatform() != null && def_hardware.getPlatform().startsWith("Compro"))) ? true : false;

                    String firstModeType = isPttPan ? "rotatePtzStepRel" : "fixedView";
                    List<List<String>> modeGroup = new ArrayList<>();
                    ArrayList<String> als = new ArrayList<>();
                    als.add(firstModeType);
                    modeGroup.add(als);
                    viewModes.setCamModeGroups(modeGroup);

                    List<ViewMode> modeDefs = new ArrayList<>();
                    ViewMode viewMode = new ViewMode();
                    viewMode.setName(firstModeType);
                    viewMode.setType(ViewModes.ViewModeType.fromString(firstModeType));
                    modeDefs.add(viewMode);
                    viewModes.setCamModeDefinitionList(modeDefs);

                    s = MyStaticObject.getValueStr("PTZRANGE=", info, "+");
                    if(s != null) {
                        StringTokenizer st = new StringTokenizer(s, "/");
                        if (st != null) {
                            // PTZRANGE is a count followed by position entries separated by "/".
                            // For "4/...", the position range becomes 0 to 4. Too few entries make
                            // nextToken throw inside the inner try, which leaves the range set but
                            // no pan positions.
                            if(st.countTokens() > 1) try {
                                int numPos = Integer.parseInt(st.nextToken().trim()); // e.g. 4
                                viewMode.setPositionMin(0.0);
                                viewMode.setPositionMax(numPos);

                                List<Double> horizontalPositions = new ArrayList<>();
                                // each position: hPos,hSize,vSize
                                for(int i = 0; i <= numPos; i++) {
                                    s = st.nextToken();
                                    StringTokenizer st_pos = new StringTokenizer(s, ",");
                                    double hPos = Double.parseDouble(st_pos.nextToken().trim());
                                    double hSize = Double.parseDouble(st_pos.nextToken().trim());
                                    double vSize = Double.parseDouble(st_pos.nextToken().trim());
                                    viewMode.setPanMin(-hSize);
                                    viewMode.setPanMax(hSize);
                                    viewMode.setTiltMin(-vSize);
                                    viewMode.setTiltMax(vSize);
                                    horizontalPositions.add(hPos);
                                }
                                viewMode.setPanPositions(horizontalPositions);
                            } catch(Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
                // The parsed or default view modes are stored whether or not PTZRANGE was usable.
                camCap.setViewModes(viewModes);
                camCapDirty = true;
            } catch(Exception e) {
                e.printStackTrace();
            }

            try {
                // VSTATE=
                String s = MyStaticObject.getValueStr("VSTATE=", info, "+");
                ViewState viewState;
                if(s != null) {
                    viewState = GsonFactory.getGson().fromJson(s, ViewState.class);
                } else {
                    viewState = new ViewState();
                    viewState.setMode(ViewModes.ViewPortMode.SINGLE_CAM);
                    viewState.setCam(1);
                    ViewStateForCam viewStateForCam = new ViewStateForCam();
                    // The default view state reads the first mode definition set by the VMODES
                    // block. If that block threw, or its JSON has no definitions, this throws and
                    // the empty catch leaves the view state as it was.
                    ViewMode firstModeDef = camCap.getViewModes().getCamModeDefinitionList().get(0);
                    ViewModes.ViewModeType modeType = firstModeDef.getType();
                    viewStateForCam.setMode(modeType);
                    // PTZSTATE is used only for modes other than step-relative rotate, and only
                    // when it holds exactly three comma-separated numbers in pan, tilt, zoom
                    // order.
                    if (modeType != ViewModes.ViewModeType.ROTATE_PTZ_STEP_RELATIVE) {
                        s = MyStaticObject.getValueStr("PTZSTATE=", info, "+");
                        if (s != null) {
                            StringTokenizer st = new StringTokenizer(s, ",");
                            if(st != null && st.countTokens() == 3) {
                                double pan = Double.parseDouble(st.nextToken());
                                double tilt = Double.parseDouble(st.nextToken());
                                double zoom = Double.parseDouble(st.nextToken());
                                viewStateForCam.setPan(pan);
                                viewStateForCam.setTilt(tilt);
                                viewStateForCam.setZoom(zoom);
                            }
                        }
                    }
                    List<ViewStateForCam> camStateList = new ArrayList<>();
                    camStateList.add(viewStateForCam);
                    viewState.setCamStateList(camStateList);
                }
                camSet.setViewState(viewState);
                camSetDirty = true;
            } catch(Exception e) {
            }

            // The motion service level sits under the camera level, created when missing, and
            // carries the cloud expiry and notification settings.
            DeviceServiceCapabilitiesSimple cloudServiceCap = camCap.getMotionServiceCapabilities();
            DeviceServiceSettings cloudServiceSet = camSet.getMotionServiceSettings();
            if(cloudServiceCap == null) {
                cloudServiceCap = new DeviceServiceCapabilitiesSimple();
            }
            if(cloudServiceSet == null) {
                cloudServiceSet = new DeviceServiceSettings();
            }
            boolean cloudServiceCapDirty = false;
            boolean cloudServiceSetDirty = false;
            try {
                // CLOUD_EXPIRE=yyyyMMddHHmmss (UTC)
                {
                    String s = MyStaticObject.getValueStr("CLOUD_EXPIRE=", info, "+");
                    if(s != null) {
                        // The expiry text is parsed as UTC with an English locale, so the
                        // resulting Date does not shift with the phone's time zone. A malformed
                        // value is printed and skipped.
                        SimpleDateFormat usDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH);
                        usDateFormat.setTimeZone (TimeZone.getTimeZone ("UTC"));
                        Date serviceAvailableTill = usDateFormat.parse(s);
                        cloudServiceCap.setExpirationDate(serviceAvailableTill);
                        cloudServiceCapDirty = true;
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Notification capabilities and settings are nested under the motion service objects.
            NotificationCapabilities notifyCap = cloudServiceCap.getNotificationCapabilities();
            NotificationSettings notifySet = cloudServiceSet.getNotificationSettings();
            if(notifyCap == null) {
                notifyCap = new NotificationCapabilities();
            }
            if(notifySet == null) {
                notifySet = new NotificationSettings();
            }
            boolean notifyCapDirty = false;
            boolean notifySetDirty = false;

            try {
                // NOTIFY_EMAIL=none
                String s = MyStaticObject.getValueStr("NOTIFY_EMAIL=", info, "+");
                // Email support is simply whether NOTIFY_EMAIL= is present, and the enabled flag
                // is set only when support is true; NOTIFY_PHONE follows the same pattern for
                // push.
                notifyCap.setEmailNotificationSupported(s != null);
                notifyCapDirty = true;
                if(notifyCap.isEmailNotificationSupported()) {
                    notifySet.setEmailNotificationEnabled("Y".endsWith(s) ? true : false);
                    notifySetDirty = true;
                }
            } catch(Exception e) {
            }
            try {
                // NOTIFY_PHONE=none
                String s = MyStaticObject.getValueStr("NOTIFY_PHONE=", info, "+");
                notifyCap.setPushNotificationSupported(s != null);
                notifyCapDirty = true;
                if(notifyCap.isPushNotificationSupported()) {
                    notifySet.setPushNotificationEnabled("Y".endsWith(s) ? true : false);
                    notifySetDirty = true;
                }
            } catch(Exception e) {
            }
            // Dirty flags move up the chain: notification marks the cloud service, the cloud
            // service marks the camera, and the camera marks capabilities and settings. Skipping a
            // level would leave a freshly built child unattached.
            if(notifyCapDirty) {
                cloudServiceCap.setNotificationCapabilities(notifyCap);
                cloudServiceCapDirty = true;
            }
            if(notifySetDirty) {
                cloudServiceSet.setNotificationSettings(notifySet);
                cloudServiceSetDirty = true;
            }

            if(cloudServiceCapDirty) {
                camCap.setMotionServiceCapabilities(cloudServiceCap);
                camCapDirty = true;
            }
            if(cloudServiceSetDirty) {
                camSet.setMotionServiceSettings(cloudServiceSet);
                camSetDirty = true;
            }

            // Whenever the capability reports video auto-adjust support, all three auto-adjust
            // flags are cleared. They are turned back on only when modelName, taken from CAM=,
            // exactly matches one of the listed names.
            if(camCap != null && camCap.isVideoAutoAdjustSupported()) {
                camCap.setFpsAutoAdjustable(false);
                camCap.setQualityAutoAdjustable(false);
                camCap.setResolutionAutoAdjustable(false);
                if (modelName != null) {
                    if (modelName.equals("Imogen-II")) {
                        camCap.setFpsAutoAdjustable(true);
                        camCap.setQualityAutoAdjustable(true);
                        camCap.setResolutionAutoAdjustable(true);
                    } else if (modelName.equals("Imogen-IV")) {
                        camCap.setFpsAutoAdjustable(true);
                        camCap.setQualityAutoAdjustable(true);
                        camCap.setResolutionAutoAdjustable(true);
                    } else if (modelName.equals("Imogen-V")
                            || modelName.equals("Imogen-VII")
                            || modelName.equals("Imogen-VI")
                            || modelName.equals("Imogen-VIII")
                            || modelName.equals("Imogen-IX")
                            || modelName.equals("Imogen-XI")) {
                        camCap.setFpsAutoAdjustable(true);
                        camCap.setQualityAutoAdjustable(true);
                        camCap.setResolutionAutoAdjustable(true);
                    } else if (modelName.equals("Imogen-A5")) {
                        camCap.setFpsAutoAdjustable(true);
                        camCap.setQualityAutoAdjustable(true);
                        camCap.setResolutionAutoAdjustable(true);
                    } else if("Imogen-X860-I".equals(modelName)
                            || "Imogen-X860-II".equals(modelName)
                            || "Imogen-X860-III".equals(modelName)
                            || "Imogen-A51".equals(modelName)) {
                        camCap.setFpsAutoAdjustable(true);
                        camCap.setQualityAutoAdjustable(true);
                        camCap.setResolutionAutoAdjustable(true);
                    } else if("Imogen-AIT8328-I".equals(modelName)) {
                        camCap.setFpsAutoAdjustable(true);
                        camCap.setQualityAutoAdjustable(true);
                        camCap.setResolutionAutoAdjustable(true);
                    } else if("Imogen-AIT8328-III".equals(modelName)) {
                        camCap.setFpsAutoAdjustable(true);
                        camCap.setQualityAutoAdjustable(true);
                        camCap.setResolutionAutoAdjustable(true);
                    }
                }
            }

            // The camera objects are attached only when something at the camera level or below
            // changed.
            if(camCapDirty) {
                capDirty = true;
                def_capabilities.setCamCapabilities(camCap);
            }
            if(camSetDirty) {
                setDirty = true;
                def_settings.setCamSettings(camSet);
            }

            // mics
            MicCapabilities micCap = def_capabilities.getMicCapabilities();
            MicSettings micSet = def_settings.getMicSettings();
            if(micSet == null) {
                micSet = new MicSettings();
            }
            boolean micCapDirty = false;
            boolean micSetDirty = false;
            try {
                // MIC_C={"mics":[[0,"mic0"]]}
                String s = MyStaticObject.getValueStr("MIC_C=", info, "+");
                // A non-empty MIC_C JSON value replaces the mic capabilities. Otherwise WITHMIC=1
                // creates empty capabilities, and any other WITHMIC value leaves micCap as it was.
                if(s != null && s.length() > 0) {
                    micCap = GsonFactory.getGson().fromJson(s, MicCapabilities.class);
                    micCapDirty = true;
                } else {
                    //WITHMIC=1
                    s = MyStaticObject.getValueStr("WITHMIC=", info, "+");
                    if("1".equals(s)) {
                        micCap = new MicCapabilities();
                        micCapDirty = true;
                    }
                }

                // Mic settings are parsed only when capabilities exist. MIC_S JSON takes priority
                // over MICENABLED, which counts as enabled only for "1".
                if(micCap != null) {
                    s = MyStaticObject.getValueStr("MIC_S=", info, "+");
                    if (s != null) {
                        micSet = GsonFactory.getGson().fromJson(s, MicSettings.class);
                        micSetDirty = true;
                    } else {
                        //MICENABLED=1
                        s = MyStaticObject.getValueStr("MICENABLED=", info, "+");
                        if (s != null) {
                            micSet.setEnabled("1".equals(s));
                            micSetDirty = true;
                        }
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
            if(micCapDirty) {
                capDirty = true;
                def_capabilities.setMicCapabilities(micCap);
            }
            if(micSetDirty) {
                setDirty = true;
                def_settings.setMicSettings(micSet);
            }

            // The speaker section combines the ATB and VOL keys with optional SPK_C and SPK_S
            // JSON, and the JSON keys are read last.
            SpeakerCapabilities speakerCap = def_capabilities.getSpeakerCapabilities();
            SpeakerSettings speakerSet = def_settings.getSpeakerSettings();
            if(speakerCap == null) {
                speakerCap = new SpeakerCapabilities();
            }
            if(speakerSet == null) {
                speakerSet = new SpeakerSettings();
            }
            boolean speakerCapDirty = false;
            boolean speakerSetDirty = false;
            try {

                // ATB=1
                String s = MyStaticObject.getValueStr("ATB=", info, "+");
                if(s != null) {
                    speakerCap.setAtbSupported("1".equals(s));
                    speakerCapDirty = true;
                }
            } catch(Exception e) {
            }
            try {
                // VOL=100:0:250
                String s = MyStaticObject.getValueStr("VOL=", info, "+");
                // Unlike FPS and QTY, VOL is ordered current:min:max, so "100:0:250" gives volume
                // 100 within a range of 0 to 250.
                StringTokenizer token = new StringTokenizer(s, ":");
                if (token != null) {
                    int ntk = token.countTokens();
                    if(ntk == 3) {
                        int curr_vol = Integer.parseInt(token.nextToken().trim());
                        int min_vol = Integer.parseInt(token.nextToken().trim());
                        int max_vol = Integer.parseInt(token.nextToken().trim());
                        speakerCap.setVolumeMin(min_vol);
                        speakerCap.setVolumeMax(max_vol);
                        speakerCapDirty = true;

                        speakerSet.setVolume(curr_vol);
                        speakerSetDirty = true;
                        speakerCapDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            try {
                // SPK_C=<json>
                String s = MyStaticObject.getValueStr("SPK_C=", info, "+");
                // SPK_C replaces speakerCap with the parsed object, so the ATB and VOL values set
                // just above are not on the new object unless its JSON supplies them.
                if(s != null) {
                    speakerCap = GsonFactory.getGson().fromJson(s, SpeakerCapabilities.class);
                    speakerCapDirty = true;
                }
            } catch(Exception e) {
            }

            try {
                // SPK_S=<json>
                String s = MyStaticObject.getValueStr("SPK_S=", info, "+");
                if(s != null) {
                    SpeakerSettings sets = GsonFactory.getGson().fromJson(s, SpeakerSettings.class);
                    if(sets != null) {
                        // afterDeserialize runs before the parsed settings replace speakerSet. A
                        // null parse result keeps the settings built from VOL.
                        sets.afterDeserialize();
                        speakerSet = sets;
                        speakerSetDirty = true;
                    }
                }
            } catch(Exception e) {
            }


            if(speakerCapDirty) {
                capDirty = true;
                def_capabilities.setSpeakerCapabilities(speakerCap);
            }
            if(speakerSetDirty) {
                setDirty = true;
                def_settings.setSpeakerSettings(speakerSet);
            }

            WifiExtenderCapabilities wifiExtendCap = def_capabilities.getWifiExtendCapabilities();
            WifiExtenderSettings wifiExtendSet = def_settings.getWifiExtenderSettings();
            if(wifiExtendCap == null) {
                wifiExtendCap = new WifiExtenderCapabilities();
            }
            if(wifiExtendSet == null) {
                wifiExtendSet = new WifiExtenderSettings();
            }
            boolean wifiExtendCapDirty = false;
            boolean wifiExtendSetDirty = false;
            try {
                //WRX=1
                String s = MyStaticObject.getValueStr("WRX=", info, "+");
                // WRX=1 enables the Wi-Fi extender and any other value disables it. The APSSID
                // value, also stored on the ethernet object, is copied into the extender
                // capabilities only when WRX is present.
                if(s != null) {
                    wifiExtendSet.setEnabled("1".equals(s));
                    wifiExtendSetDirty = true;

                    s = MyStaticObject.getValueStr("APSSID=", info, "+");
                    if(s != null) {
                        wifiExtendCap.setApSsid(s);
                        wifiExtendCapDirty = true;
                        wifiExtendSetDirty = true;
                    }
                }
            } catch(Exception e) {
            }
            if(wifiExtendCapDirty) {
                capDirty = true;
                def_capabilities.setWifiExtendCapabilities(wifiExtendCap);
            }
            if(wifiExtendSetDirty) {
                setDirty = true;
                def_settings.setWifiExtenderSettings(wifiExtendSet);
            }

            // Doorbell objects start as null and are not merged. Each is replaced wholesale by its
            // parsed JSON, and only when its key is present.
            DoorbellCapabilities doorbellCap = null;
            boolean doorbellCapDirty = false;
            boolean doorbellSetDirty = false;
            try {
                // DOORBELL_C={"ID":"..."}
                String s = MyStaticObject.getValueStr("DOORBELL_C=", info, "+");
                if(s != null) {
                    doorbellCap = GsonFactory.getGson().fromJson(s, DoorbellCapabilities.class);
                    doorbellCapDirty = true;
                }
            } catch(Exception e) {
            }
            DoorbellSettings doorbellSet = null;
            try {
                // DOORBELL_S={"Voice":"1"}
                String s = MyStaticObject.getValueStr("DOORBELL_S=", info, "+");
                if(s != null) {
                    doorbellSet = GsonFactory.getGson().fromJson(s, DoorbellSettings.class);
                    doorbellSetDirty = true;
                }
            } catch(Exception e) {
            }
            if(doorbellCapDirty) {
                capDirty = true;
                def_capabilities.setDoorbellCapabilities(doorbellCap);
            }
            if(doorbellSetDirty) {
                setDirty = true;
                def_settings.setDoorbellSettings(doorbellSet);
            }

            // Only the LIGHT0 entries are read. When either key is present, the whole light
            // capability or settings list is replaced by a new one-element list.
            List<LightCapabilities> lightCaps = new ArrayList<>();
            List<LightSettings> lightSets = new ArrayList<>();
            boolean lightCapsDirty = false;
            boolean lightSetsDirty = false;
            try {
                //LIGHT0_C={"ID":"1","MODES":[]}
                String s = MyStaticObject.getValueStr("LIGHT0_C=", info, "+");
                if(s != null) {
                    LightCapabilities caps = GsonFactory.getGson().fromJson(s, LightCapabilities.class);
                    lightCaps.add(caps);
                    lightCapsDirty = true;
                }
            } catch(Exception e) {
            }
            try {
                //LIGHT0_S={"ID":"1","MODE":"1"}
                String s = MyStaticObject.getValueStr("LIGHT0_S=", info, "+");
                if(s != null) {
                    LightSettings sets = GsonFactory.getGson().fromJson(s, LightSettings.class);
                    lightSets.add(sets);
                    lightSetsDirty = true;
                }
            } catch(Exception e) {
            }
            if (lightCapsDirty) {
                capDirty = true;
                def_capabilities.setLightCapabilities(lightCaps);
            }
            if (lightSetsDirty) {
                setDirty = true;
                def_settings.setLightsSettings(lightSets);
            }

            // When def_capabilities or def_settings came from the current fields, this reassigns
            // the same object; it matters mainly when they were freshly created.
            if(capDirty) {
                this.capabilities = def_capabilities;
            }
            if(setDirty) {
                // Keeps the sharing state of the current settings on the settings object being
                // installed.
                if(settings != null && settings.getSharing() != null) {
                    def_settings.setSharing(settings.getSharing());
                }
                this.settings = def_settings;
            }
            LogUtils.println("------ ****** -------\n" + GsonFactory.getGson().toJson(this, DeviceInfo.class));
            // Reached only if nothing above escaped to the outer catch; otherwise the parsed flag
            // stays as it was.
            deviceInfoParsed = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public DeviceOwnership getDeviceOwnership() {
        return ownership;
    }


    @Override
    public DeviceCapabilities getCapabilities() {
        return capabilities;
    }


    @Override
    public DeviceSettings getSettings() {
        return settings;
    }

    @Override
    public DeviceHardware getHardware() {
        return hardware;
    }

    private void setHardware(DeviceHardware hw) {
        this.hardware = hw;
    }

    @Override
    public DeviceStatus getStatus() {
        return status;
    }

    @Override
    public DeviceNetwork getNetwork() {
        return network;
    }

    private void setNetwork(DeviceNetwork network) {
        this.network = network;
    }

    void setCapabilities(DeviceCapabilities capabilities) {
        this.capabilities = capabilities;
    }

    void setSettings(DeviceSettings settings) {
        this.settings = settings;
    }

    /**
     * The status object is created on first use, and the same flags are applied to the sharing
     * state, which is also created if missing. getSettings() must be non-null here.
     */
    public void setStatus(int status) {
        if(this.status == null) {
            this.status = new DeviceStatus();
        }
        this.status.applyStatusFlags(status);
        if(getSettings().getSharing() == null) {
            getSettings().setSharing(new Sharing());
        }
        getSettings().getSharing().applyStatus(status);
    }

    @Override
    public boolean isMyDevice() {
        // Ownership wins: the device counts as mine when the owner id equals the current user's
        // id. If there is no ownership, no current user or no match, the myDevice flag decides.
        boolean ownershipUserIsMe = false;
        if(ownership != null) {
            String ownerId = ownership.getOwnerId();
            RenrizaUser us = UsersManager.getInstance().getCurrentUser();
            String us_id = us != null ? us.getUserId() : null;
            if(ownerId != null && ownerId.equals(us_id)) {
                ownershipUserIsMe = true;
            }
        }
        return ownershipUserIsMe ? true : myDevice;
    }

    @Override
    public boolean isFriendDevice() {
        return friendDevice;
    }

    void setMyDevice(boolean myDevice) {
        this.myDevice = myDevice;
    }

    void setFriendDevice(boolean friendDevice) {
        this.friendDevice = friendDevice;
    }

    @Override
    public boolean isDeviceInfoParsed() {
        return deviceInfoParsed;
    }

    @Override
    public void setDeviceInfoParsed() {
        this.deviceInfoParsed = true;
    }

    @Override
    public PTZType getPTZType() {
        // Scans the PTZType values for the integer stored by parseInfo and returns INVALID when
        // none matches. Capabilities and camera capabilities must both be set before this is
        // called.
        int ptzType = this.capabilities.getCamCapabilities().getPtzType();
        for(PTZType t : PTZType.values()) {
            if(t.getValue() == ptzType)
                return t;
        }
        return PTZType.INVALID;
    }

    @Override
    public boolean isBambino() {
        // Requires an exact, case-sensitive match of both the brand and the model taken from CAM=.
        return this.brandName.equals("Imogen") && this.modelName.equals("Bambino");
    }

    @Override
    public boolean isAutoDonk() {
        return autoDonk;
    }

    @Override
    public String getDeviceId() {
        return deviceId;
    }

    @Override
    public String getDeviceAlias() {
        return alias;
    }

    public void setDeviceAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public String getBrandName() {
        return brandName;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    @Override
    public boolean isAPCam() {
        // The brand is lower-cased with the English locale before the prefix test, so the case of
        // the device's brand text does not matter.
        return brandName.toLowerCase(Locale.ENGLISH).startsWith("renriza");
    }

    @Override
    public String getNewFirmwareVersion() {
        return newFirmwareVersion;
    }

    @Override
    public FirmwareStatusType getFirmwareStatus() {
        return this.firmwareStatus;
    }

    void setFirmwareStatus(FirmwareStatusType firmwareStatus) {
        this.firmwareStatus = firmwareStatus;
    }

    @Override
    public boolean isNewFirmwareAvailable() {
        // True only after a parseInfo run, or setFirmwareStatus, that set out of date, which means
        // UP= was present.
        return this.firmwareStatus == FirmwareStatusType.FIRMWARE_STATUS_OUT_OF_DATE;
    }

    @Override
    public boolean isDevicePrivate() {
        // Reads the hidden flag from the sharing state, which must already exist; setStatus
        // creates it.
        return getSettings().getSharing().isHidden();
    }

    @Override
    public void setDevicePrivate(boolean isPrivate) {
        try {
            // Sends commands only when the requested state differs from the current one. The first
            // command goes with a null target and the relay variant goes to this device's alias,
            // each carrying the current user's alias and this device's alias.
            if(isPrivate != getSettings().getSharing().isHidden()) {
                if(isPrivate) {
                    String cmd;
                    cmd = String.format("device-private-set|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), this.alias);
                    ConnectionManager.getInstance().sendCmd(cmd, null);

                    cmd = String.format("relay-device-private-set|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), this.alias);
                    ConnectionManager.getInstance().sendCmd(cmd, this.alias);
                } else {
                    String cmd = String.format("device-private-unset|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), this.alias);
                    ConnectionManager.getInstance().sendCmd(cmd, null);
                    cmd = String.format("relay-device-private-unset|%s|%s|", AuthenticationManager.getInstance().getCurrentUser().getAlias(), this.alias);
                    ConnectionManager.getInstance().sendCmd(cmd, this.alias);
                }
                // The local flag changes only after both sends succeed. An exception on the way is
                // printed and leaves the hidden flag unchanged.
                getSettings().getSharing().setHidden(isPrivate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<AudioTrack> getAudioTrackList() {
        return audioTrackList;
    }

    void setAudioTrackList(List<AudioTrack> audioTrackList) {
        this.audioTrackList = audioTrackList;
    }

    @Override
    public List<DevicePrivacy> getDevicePrivacyList() {
        return devicePrivacyList;
    }

    void setDevicePrivacyList(List<DevicePrivacy> devicePrivacyList) {
        this.devicePrivacyList = devicePrivacyList;
    }

    void updateDevicePrivacy(DevicePrivacy dp) {
        if(devicePrivacyList == null || dp == null) {
            return;
        }

        boolean found = false;
        // The loop does not stop at the first match, so every entry with the same id is replaced.
        // Entries with a null id never match, and an update with no match is appended.
        for(int i=0; i < devicePrivacyList.size(); i++) {
            DevicePrivacy d = devicePrivacyList.get(i);
            if(d.getId() != null && d.getId().equals(dp.getId())) {
                devicePrivacyList.set(i, dp);
                found = true;
            }
        }
        if(!found) {
            devicePrivacyList.add(dp);
        }
    }

    @Override
    public List<UserAccess> getUserAccessList() {
        return userAccessList;
    }

    public void setUserAccessList(List<UserAccess> userAccessList) {
        this.userAccessList = userAccessList;
    }

    void updateUserAccess(UserAccess ua) {
        if(userAccessList == null || ua == null) {
            return;
        }
        boolean found = false;
        for(int i=0; i < userAccessList.size(); i++) {
            UserAccess u = userAccessList.get(i);
            // Same replace-or-append rule as updateDevicePrivacy: all entries with an equal
            // non-null id are replaced, otherwise the access entry is appended.
            if(u.getId() != null && u.getId().equals(ua.getId())) {
                userAccessList.set(i, ua);
                found = true;
            }
        }
        if(!found) {
            userAccessList.add(ua);
        }
    }

    @Override
    public List<UserInvitation> getUserInvitationList() {
        return this.userInvitationList;
    }

    void addUserInvitation(UserInvitation userInvitation) {
        // The list is created on first use, and invitations are appended without any duplicate
        // check.
        if(userInvitationList == null) {
            userInvitationList = new ArrayList<>();
        }
        userInvitationList.add(userInvitation);
    }

    @Override
    public void share(String alias) {
        // Runs only when the alias is not yet in the share list. The command carries the current
        // user's alias, this device's alias and the display name twice, and it is sent to the
        // alias being shared with.
        if(!getSettings().getSharing().isSharedWith(alias)) {
            try {
                String t;
                t = String.format("set-share|%s|%s|%s|%s|",
                        AuthenticationManager.getInstance().getCurrentUser().getAlias(),
                        this.alias, this.settings.getDisplayName(), this.settings.getDisplayName());
                ConnectionManager.getInstance().sendCmd(t, alias);
                getSettings().getSharing().addToShareList(alias);
                // The share list on the device that DevicesManager returns for this id is updated
                // too, so that device and this instance stay in step. If that lookup throws, the
                // local list has already been changed.
                DevicesManager.getInstance().getOriginalDeviceById(getDeviceId()).getSettings().getSharing().addToShareList(alias);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
    @Override
    public void unshare(String alias) {
        // Mirror of share: runs only when the alias is currently shared. It sends unset-share to
        // that alias, then removes the alias from this instance's list and from the list of the
        // device that DevicesManager returns for this id.
        if(getSettings().getSharing().isSharedWith(alias)) {
            try {
                String t;
                t = String.format("unset-share|%s|%s|",
                        AuthenticationManager.getInstance().getCurrentUser().getAlias(),
                        this.alias);
                ConnectionManager.getInstance().sendCmd(t, alias);
                getSettings().getSharing().removeFromShareList(alias);
                DevicesManager.getInstance().getOriginalDeviceById(getDeviceId()).getSettings().getSharing().removeFromShareList(alias);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

}
