package com.renriza.mobilesdk;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Remembers the last account that signed in (username and, when auto-login is on, password) in
 * the app's SharedPreferences.
 */
public class RenrizaAccountManager {

    private static final String PREFS_NAME = "renriza_account";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";

    private static RenrizaAccountManager instance;

    private String username;
    private String password;

    private RenrizaAccountManager() {
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            username = prefs.getString(KEY_USERNAME, null);
            password = prefs.getString(KEY_PASSWORD, null);
        }
    }

    /**
     * Creates the instance and loads the saved account. The app key is not checked.
     */
    public static void init(String appKey) {
        instance = new RenrizaAccountManager();
    }

    /**
     * Returns null until init has been called.
     */
    public static RenrizaAccountManager getInstance() {
        return instance;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * A null password removes the stored one, so only the username is remembered.
     */
    public void saveAccount(String username, String password) {
        this.username = username;
        this.password = password;
        SharedPreferences prefs = getPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(KEY_USERNAME, username);
            if (password != null) {
                editor.putString(KEY_PASSWORD, password);
            } else {
                editor.remove(KEY_PASSWORD);
            }
            editor.commit();
        }
    }

    /**
     * Null before SdkConfig.prepareSdk has given the app context; the account is then kept in
     * memory only.
     */
    private SharedPreferences getPreferences() {
        Context context = SdkConfig.getAppContext();
        return context == null ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
