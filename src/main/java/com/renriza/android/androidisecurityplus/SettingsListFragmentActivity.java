/*
 * Hosts the settings screen in a toolbar activity and keeps its preferences in step with the
 * stored account. The activity registers a logout receiver in onCreate and removes it in
 * onDestroy, and it flags the app as in the foreground only between onResume and onPause. Its
 * fragment hides the advanced category unless a stored flag enables it and fills the account
 * preference from the account manager. While the fragment is resumed it reacts to changed values:
 * a feedback value of 1 opens a mail chooser, and an account change is saved back to the account
 * manager.
 */
package com.renriza.android.androidisecurityplus;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.renriza.android.util.AccountManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.util.MyStaticObject;

/**
 * The app settings, opened from the main menu. It shows R.xml.preferences with the framework
 * preference classes, which TabFragmentActivity also uses to set their defaults. It closes on an
 * "event_logout" broadcast.
 */
public class SettingsListFragmentActivity extends AppCompatActivity {

    private static final String TAG = SettingsListFragmentActivity.class.getSimpleName();

    /**
     * These keys serve both to look preferences up with findPreference and to recognise which
     * value changed in onSharedPreferenceChanged.
     */
    static final String KEY_ACCOUNT = "settings_account";
    static final String KEY_FEEDBACK = "settings_feedback";
    /** Category shown only while the hidden settings are switched on. */
    static final String KEY_ADVANCED = "settings_advanced";

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Although the receiver is registered only for the logout event, the action is still
            // checked, and a null intent is ignored.
            if (intent != null && BroadcastManager.EVENT_LOGOUT.equals(intent.getAction())) {
                LogUtils.println("BroadcastReceiver", "finishing SettingsListFragmentActivity...");
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_list_fragment_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.settings_title);
        }

        // Paired with the unregister in onDestroy, so the receiver lives as long as the activity.
        BroadcastManager.registerReceiver(this, broadcastReceiver, BroadcastManager.EVENT_LOGOUT);

        // On recreation the framework restores the fragment itself, so adding it again here would
        // stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new SettingsFragment())
                    .commit();
        }
        LogUtils.println(TAG, "onCreate -----");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Keeps the background sign-out timer of TabFragmentActivity from running while this
        // screen is shown.
        MyStaticObject.setAppInForeground(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        MyStaticObject.setAppInForeground(false);
    }

    @Override
    protected void onDestroy() {
        BroadcastManager.unregisterReceiver(this, broadcastReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The up arrow only closes this screen, returning to whatever opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The account dialog starts from the saved account, and what it stores is saved as the
     * account; the password only while automatic sign-in is on, as SignInFragment does. A click on
     * the feedback item (it stores 1 under its key) opens the mail editor and resets the key to 0.
     */
    public static class SettingsFragment extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
            // The advanced category is removed unless the stored flag is true; a missing flag
            // counts as false.
            if (!prefs.getBoolean("show_hidden_setting", false)) {
                Preference advanced = findPreference(KEY_ADVANCED);
                if (advanced != null) {
                    getPreferenceScreen().removePreference(advanced);
                }
            }

            RenrizaAccountManager accountManager = AccountManager.getRenrizaAccountManager();
            // A preference of this type must exist under KEY_ACCOUNT for the cast and the next
            // call to work; the dialog then starts from the current user name and password.
            AndroidRenrizaAccountDlgPreference account = (AndroidRenrizaAccountDlgPreference) findPreference(KEY_ACCOUNT);
            account.setUnamePwd(accountManager.getUsername(), accountManager.getPassword());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered only while resumed and removed in onPause, so changes made while the
            // screen is hidden are not acted on.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // Only the value 1 triggers the mail. Writing 0 back fires this listener again for the
            // same key, and that call fails this test, so the chooser opens once per click.
            if (KEY_FEEDBACK.equals(key) && prefs.getInt(key, 0) == 1) {
                prefs.edit().putInt(key, 0).commit();

                Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@support.example"));
                mailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.settings_feedback_subject));
                // The chooser lets the user pick among the apps that handle the mailto address.
                startActivity(Intent.createChooser(mailIntent, getString(R.string.send_mail_str)));
            } else if (KEY_ACCOUNT.equals(key)) {
                AndroidRenrizaAccountDlgPreference account = (AndroidRenrizaAccountDlgPreference) findPreference(KEY_ACCOUNT);
                // With automatic sign-in off, the password is saved as null, so only the user name
                // is kept.
                String password = prefs.getBoolean("settings_auto_login", false) ? account.getPwd() : null;
                AccountManager.getRenrizaAccountManager().saveAccount(account.getUname(), password);
            }
        }
    }
}
