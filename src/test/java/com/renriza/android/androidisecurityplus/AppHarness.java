package com.renriza.android.androidisecurityplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.renriza.im.ConnectionManager;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.Device;
import com.renriza.mobilesdk.DeviceSetupManager;
import com.renriza.mobilesdk.DevicesManager;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.mobilesdk.SdkConfig;
import com.renriza.standin.StandInCloud;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The host's part for the job tests: the stand-in cloud on 127.0.0.1, the app's server settings
 * pointed at it, a phone on home Wi-Fi, and the screens started as Android starts them.
 */
public class AppHarness {
    public final StandInCloud cloud;
    public final Context context;
    public ActivityController<TabFragmentActivity> launcher;
    /** The screens follow() built; stop() leaves those still open, which ends their live media. */
    private static final List<ActivityController<? extends Activity>> followed = new ArrayList<ActivityController<? extends Activity>>();

    public AppHarness() throws Exception {
        // Each test starts the app as a new process would: without the managers an earlier test left.
        forgetManagers();
        cloud = StandInCloud.start();
        context = RuntimeEnvironment.getApplication();
        String port = String.valueOf(cloud.hubPort());
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings_server", "127.0.0.1")
                .putString("settings_SSL_port", port).putString("settings_port", port).commit();
        // the SDK's default REST address, used by requests still running after a sign-out
        SdkConfig.setRestApiBaseUrl(cloud.restBaseUrl());
        DeviceSetupManager.setCameraAddress(cloud.cameraSetupAddress());
        setGateway(0x0101A8C0); // 192.168.1.1, the home router: not a camera in setup mode
    }

    /** The phone's Wi-Fi gateway, as an int in DhcpInfo's byte order. */
    public void setGateway(int gateway) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = gateway;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
    }

    /** Runs the main looper while the app's threads work, until the condition holds (at most 20 s). */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    /** Builds the screen that the given one started next, as Android would; null if none within 20 s. */
    public static Activity follow(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(from).getNextStartedActivity();
                return next[0] != null;
            }
        });
        if (next[0] == null) {
            return null;
        }
        Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, next[0]).setup();
        followed.add(screen);
        return screen.get();
    }

    /** The controller of a screen that follow() started, to turn the phone with. */
    public static ActivityController<? extends Activity> controllerOf(Activity screen) {
        for (ActivityController<? extends Activity> c : followed) {
            if (c.get() == screen) {
                return c;
            }
        }
        return null;
    }

    /** Launches the app; returns the sign-in screen that the launcher opens. */
    public AuthenticationActivity launch() throws Exception {
        launcher = Robolectric.buildActivity(TabFragmentActivity.class).setup();
        return (AuthenticationActivity) follow(launcher.get());
    }

    /** Types the account into the sign-in screen and taps Sign in; true once the screen closed with OK. */
    public static boolean signIn(final AuthenticationActivity auth, String username, String password) throws Exception {
        ((EditText) auth.findViewById(R.id.username)).setText(username);
        ((EditText) auth.findViewById(R.id.password)).setText(password);
        auth.findViewById(R.id.sign_in_button).performClick();
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return auth.isFinishing();
            }
        }) && shadowOf(auth).getResultCode() == Activity.RESULT_OK;
    }

    /** Launches the app and signs in through its screens; returns the launcher, back in front with the tabs. */
    public TabFragmentActivity launchSignedIn(String username, String password) throws Exception {
        AuthenticationActivity auth = launch();
        if (!signIn(auth, username, password)) {
            throw new AssertionError("sign-in failed for " + username);
        }
        returnTo(launcher, auth);
        return launcher.get();
    }

    /** True once the REST details (hardware, partner id) of the given cameras have arrived (20 s at most). */
    public static boolean camerasLoaded(final String... aliases) throws Exception {
        return waitFor(new Callable<Boolean>() {
            public Boolean call() {
                for (String alias : aliases) {
                    Device d = DevicesManager.getInstance().getDeviceByAlias(alias);
                    if (d == null || d.getHardware() == null || d.getHardware().getPartnerId() == null) {
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /** Taps the camera's row in the launcher's "mine" list once it is there; returns the live view it opens. */
    public static AndroidRenrizaVideoActivity openCamera(TabFragmentActivity tabs, final String alias) throws Exception {
        final ListView list = (ListView) tabs.findViewById(android.R.id.list);
        final int[] position = {-1};
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                ListAdapter rows = list.getAdapter();
                for (int i = 0; rows != null && i < rows.getCount() - 1; i++) { // the last row adds a camera
                    if (alias.equals(rows.getItem(i))) {
                        position[0] = i;
                    }
                }
                return position[0] >= 0;
            }
        });
        if (position[0] < 0) {
            throw new AssertionError(alias + " not in the camera list");
        }
        ListAdapter rows = list.getAdapter();
        list.performItemClick(rows.getView(position[0], null, list), position[0], rows.getItemId(position[0]));
        return (AndroidRenrizaVideoActivity) follow(tabs);
    }

    /** Hands a finished screen's result back to the screen that started it, and resumes that one. */
    public static void returnTo(ActivityController<? extends Activity> caller, Activity finished) {
        shadowOf(caller.get()).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        caller.pause().resume();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Ends the app's process as Android does, so the next launch() starts it anew: the session's
     * connection closes and the managers in memory are gone; the saved settings and account stay.
     */
    public void restartApp() throws Exception {
        ConnectionManager.getInstance().signOut();
        forgetManagers();
    }

    private static void forgetManagers() throws Exception {
        for (Class<?> manager : new Class<?>[] {AuthenticationManager.class, RenrizaAccountManager.class}) {
            Field instance = manager.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** Leaves the screens follow() built that are still open, as Back would. */
    public void closeScreens() {
        for (int i = followed.size() - 1; i >= 0; i--) {
            if (!followed.get(i).get().isDestroyed()) {
                followed.get(i).pause().stop().destroy();
            }
        }
        followed.clear();
    }

    public void stop() {
        closeScreens();
        if (launcher != null && !launcher.get().isDestroyed()) {
            launcher.pause().stop().destroy();
        }
        AuthenticationManager manager = AuthenticationManager.getInstance();
        if (manager != null) {
            manager.logout();
        }
        cloud.stop();
    }
}
