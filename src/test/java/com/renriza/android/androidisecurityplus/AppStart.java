package com.renriza.android.androidisecurityplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renriza.mobilesdk.DeviceSetupManager;
import com.renriza.standin.StandInCloud;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host here: `mvn -q test -Dtest=AppStart`.
 * It does the host's part only: starts the stand-in cloud on 127.0.0.1, points the app's server
 * settings at it, gives the phone a home Wi-Fi, launches TabFragmentActivity as Android would (and
 * each screen the app starts from there), lets the main looper run while the app's own threads
 * work, then prints the visible texts by view id and writes target/app-start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        StandInCloud cloud = StandInCloud.start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            String port = String.valueOf(cloud.hubPort());
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString("settings_server", "127.0.0.1")
                    .putString("settings_SSL_port", port).putString("settings_port", port).commit();
            DeviceSetupManager.setCameraAddress(cloud.cameraSetupAddress());
            DhcpInfo homeWifi = new DhcpInfo();
            homeWifi.gateway = 0x0101A8C0; // 192.168.1.1, the home router: not a camera in setup mode
            shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(homeWifi);

            Activity screen = Robolectric.buildActivity(TabFragmentActivity.class).setup().get();
            for (int i = 0; i < 100; i++) {
                ShadowLooper.idleMainLooper();
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (next != null) {
                    screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
                }
                Thread.sleep(50);
            }

            View root = screen.getWindow().getDecorView();
            System.out.println("Screen: " + screen.getClass().getSimpleName());
            print(root);
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            File png = new File("target/app-start.png");
            FileOutputStream out = new FileOutputStream(png);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            cloud.stop();
        }
    }

    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : view.getClass().getSimpleName();
            System.out.println("  " + id + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
