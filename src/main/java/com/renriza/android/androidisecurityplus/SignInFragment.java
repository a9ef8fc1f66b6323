/*
 * Sign-in screen fragment that logs a user in, picks the backend server and registers for push
 * messages. onAttach takes the host activity as both the login callback and the UI helper,
 * onViewCreated wires every button and listener, and onResume reloads the saved username and
 * either runs a one-time auto login or shows a one-time message passed in the launching intent.
 * signin keeps the typed credentials in fields until the package-visible handleSigninSeccess or
 * handleSigninFailure consumes and clears them. The shared preference "settings_server" ties the
 * parts together: the server dialogs write it, login reads it, and it decides whether Baidu push
 * or C2DMessaging is registered. The setup button runs device detection, whose result arrives
 * through the DeviceDetectionListener callbacks at the end.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.PushManager;
import com.baidu.android.pushservice.PushSettings;
import com.google.android.c2dm.C2DMessaging;
import com.renriza.android.util.AccountManager;
import com.renriza.android.view.AuthenticationUiUtils;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.DeviceSetupManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.mobilesdk.RenrizaAccountManager;
import com.renriza.util.MyStaticObject;

/**
 * User Log in
 */
public class SignInFragment extends Fragment implements DeviceSetupManager.DeviceDetectionListener {

    /**
     * Log tag passed to LogUtils in the lifecycle and login handlers.
     */
    private static final String TAG = SignInFragment.class.getSimpleName();

    /**
     * Credentials of the login in flight, set by signin and cleared by both handleSigninSeccess
     * and handleSigninFailure, so they only live between a login request and its result.
     */
    private String username;
    private String password;
    /**
     * The host activity cast to the login listener; it stays null when the host does not implement
     * it, and signin passes it to login unchanged.
     */
    private AuthenticationManager.OnLoginFinishedListener signinCallback;
    /**
     * The host activity as UI helper; signin and the layout touch listener check it for null, but
     * the device detection path calls it directly.
     */
    private AuthenticationUiUtils uiUtils;
    /**
     * Created with the fragment and used only to delay and cancel the advanced-settings toggle of
     * the long press on the server label.
     */
    private Handler handler = new Handler();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that is not a login listener is only logged here, leaving signinCallback null.
        try {
            signinCallback = (AuthenticationManager.OnLoginFinishedListener)context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
        // Same pattern for the UI helper, but any exception is caught, not just a failed cast.
        try {
            uiUtils = (AuthenticationUiUtils) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.sign_in, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // setup typeface
        TextView iconView = (TextView)getView().findViewById(R.id.isecurity_plus_icon);
        // The icon text view draws its glyph from the app's own font, so the typeface has to be
        // set before it renders.
        iconView.setTypeface(MyStaticObject.getRenrizaFonts());

        // These setup calls all look views up through getView(), which is only non-null once
        // onCreateView has returned, so they run here and not in onAttach.
        prepareSignInButton();
        prepareSignUpButton();
        prepareForgotPasswordButton();
        prepareRememberMeButton();
        prepareSetupDeviceButton();
        displayServerSelector();
        prepareAdvancedFeatureButton();
        // Push registration is redone on each view creation for whichever server is stored at that
        // moment.
        registerPushNotification();
        createKeyboardListener();
    }

    @Override
    public void onResume() {
        super.onResume();
        LogUtils.println(TAG, "onResume -----");

        // The sign-in screen runs without a title or action bar; the null check covers hosts whose
        // theme has no action bar.
        ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(null);
            actionBar.hide();
        }

        // Runs on every resume, so a username typed before leaving the screen is replaced by the
        // saved one and the password field is emptied.
        loadAccount();

        if (isAutoLogin()) {
            // The extra is removed before logging in so that resuming this screen again, for
            // example after a failed login, does not start another automatic attempt.
            getActivity().getIntent().removeExtra("auto_login");       // make sure we only do auto login once
            doAutoLogin();
        } else {
            Intent intent = getActivity().getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    String message = extras.getString("message");
                    // A non-empty "message" extra is shown once in a dialog and then removed so
                    // later resumes do not repeat it.
                    if (message != null && !message.equals("")) {
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setMessage(message);
                        alertDialog.setNeutralButton(R.string.ok_button_title, null);
                        alertDialog.create().show();

                        intent.removeExtra("message");
                    }
                    // The auto_login extra is removed even when it was false, so that on later
                    // resumes isAutoLogin falls back to the stored preferences.
                    intent.removeExtra("auto_login");                         // make sure we only do auto login once
                }
            }
        }

    }

    /**
     * Prepare sign-in button.
     */
    private void prepareSignInButton() {
        Button signInBtn = (Button) getView().findViewById(R.id.sign_in_button);
        signInBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                doManualLogin();
            }
        });
    }


    /**
     * Prepare 'Setup Device' button.
     */
    private void prepareSetupDeviceButton() {
        Button setupDeviceButton = (Button) getView().findViewById(R.id.setup_camera_button);
        setupDeviceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                detectTendDevice();
            }
        });
    }

    /**
     * The process is bound to Wi-Fi before detection starts; both detection callbacks undo this
     * binding and hide the progress bar this method shows.
     */
    private void detectTendDevice() {
        DeviceSetupHelper.init();
        uiUtils.showProgressBar(true);

        DeviceSetupHelper.bindProcessToWifi(getContext());
        DeviceSetupHelper.detectDevice(getContext(), this);
    }
    /**
     * Prepare advancedFeatureButton button.
     */
    private void prepareAdvancedFeatureButton() {
        View view = getView().findViewById(R.id.server_selection);
        // Long-press action: it flips "show_hidden_setting", resets the server to
        // Constant.usServerIp and shows which state is now active. The flag is read before it is
        // flipped, so an old value of false gives the "on" text.
        final Runnable advancedSettings = new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = PreferenceManager
                        .getDefaultSharedPreferences(getActivity());
                boolean showHiddenSettings = prefs.getBoolean("show_hidden_setting", false);
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putBoolean("show_hidden_setting", !showHiddenSettings);
                // This first commit stores the toggled flag; the server reset below is written by
                // a second commit on the same editor.
                prefsEditor.commit();

                String s = showHiddenSettings ? getString(R.string.off) : getString(R.string.on);
                String message = String.format(
                        getString(R.string.ShowAdvancedFeaturesText),
                        s);

                // reset server
                TextView mServerTextView = (TextView)getView().findViewById(R.id.server_selection);
                // The label is reset along with the stored value, so the screen never shows a
                // server other than the one saved.
                mServerTextView.setText("Server:" + getString(R.string.server_us));
                // Baidu push is stopped before the server changes, and because the new value is
                // not Constant.cnServerIp, the call two lines down registers through C2DMessaging
                // instead.
                stopBaiduPushNotification();
                prefsEditor.putString("settings_server", Constant.usServerIp);
                prefsEditor.commit();
                registerPushNotification();

                AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                dlg.setTitle(message);
                dlg.setNeutralButton(R.string.ok_button_title, null);
                dlg.show();
            }
        };

        // Consumes every touch on the server label so that a press held for PRESS_MIN_DURATION
        // runs the toggle, while a shorter press becomes an ordinary click.
        view.setOnTouchListener(new View.OnTouchListener() {
            private static final int PRESS_MIN_DURATION = 10000;// 10 seconds

            private long pressStartTime = 0;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.setPressed(true);
                    pressStartTime = System.currentTimeMillis();
                    // The toggle is queued to run 10000 ms after the finger goes down; releasing
                    // early removes it again.
                    handler.postDelayed(advancedSettings, PRESS_MIN_DURATION);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    v.setPressed(false);
                    long pressEndTime = System.currentTimeMillis();
                    // Example: released after 3000 ms, 3000 < 10000, so the queued toggle is
                    // cancelled and performClick opens the server dialog. Released after 12000 ms,
                    // the toggle has already run and no click fires. A start time of 0 means no
                    // DOWN was seen, so a stray UP is ignored.
                    if (pressStartTime != 0
                            && pressEndTime - pressStartTime < PRESS_MIN_DURATION) {
                        handler.removeCallbacks(advancedSettings);
                        v.performClick();
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    v.setPressed(false);
                    // A cancelled gesture, for instance when a parent scrolls, drops the pending
                    // toggle without clicking.
                    handler.removeCallbacks(advancedSettings);
                }

                // Returning true consumes the whole gesture, so the label's click listener runs
                // only through the performClick above.
                return true;
            }
        });
    }

    /**
     * Prepare sign-up button.
     */
    private void prepareSignUpButton() {
        Button signUpBtn = (Button) getView().findViewById(R.id.sign_up_button);
        signUpBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startSignUp();
            }
        });
    }

    /**
     * Prepare forgot password button.
     */
    private void prepareForgotPasswordButton() {
        Button forgotPasswordBtn = (Button) getView().findViewById(R.id.forgot_password_button);
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startForgotPasswordFragment();
            }
        });
    }

    /**
     * Prepare remember me checkbox
     */
    private void prepareRememberMeButton() {
        CheckBox autoLogin = (CheckBox) getView().findViewById(R.id.auto_login_checkbox);

        // Check saved fields
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // The checkbox starts from "settings_auto_login", which is false when never set.
        autoLogin.setChecked(prefs.getBoolean("settings_auto_login", false));

        autoLogin.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            // One editor is created per listener and reused for every check change.
            SharedPreferences.Editor pEditor = prefs.edit();

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
                // This flag decides whether handleSigninSeccess stores the password, and it is one
                // input to isAutoLogin.
                pEditor.putBoolean("settings_auto_login", checked);
                pEditor.commit();
            }
        });
    }

    /**
     * Load the saved username and clear the password field.
     */
    private void loadAccount() {
        // The local variable hides the username field; the in-flight credentials are left
        // untouched here.
        String username = AccountManager.getRenrizaAccountManager().getUsername();

        // set username UI
        EditText unameEdit = (EditText)getView().findViewById(R.id.username);
        unameEdit.setText(username);

        // clear password UI
        ((EditText)getView().findViewById(R.id.password)).setText("");
    }

    /**
     * Show the sign-up fragment.
     */
    private void startSignUp() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // An existing fragment with the same tag is reused; replace plus addToBackStack lets Back
        // return to this screen.
        SignUpFragment signUp = (SignUpFragment)fm.findFragmentByTag(SignUpFragment.class.getSimpleName());
        if (signUp == null){
            signUp = new SignUpFragment();
        }

        fm.beginTransaction()
                .replace(R.id.fragment_container, signUp, SignUpFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Show the forgot-password fragment.
     */
    private void startForgotPasswordFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Same reuse-or-create and back-stack pattern as startSignUp.
        ForgotPasswordFragment forgotPassword = (ForgotPasswordFragment)fm.findFragmentByTag(ForgotPasswordFragment.class.getSimpleName());
        if (forgotPassword == null){
            forgotPassword = new ForgotPasswordFragment();
        }

        fm.beginTransaction()
                .replace(R.id.fragment_container, forgotPassword, ForgotPasswordFragment.class.getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    /**
     * Auto login requires a saved, non-empty username and password. An "auto_login" extra in the
     * intent then decides alone, even when it is false. Without it, login is automatic only when
     * "settings_auto_login" is true and "settings_manual_logout" is false. Example: saved account,
     * no extra, auto_login true and manual_logout true gives false.
     */
    private boolean isAutoLogin(){
        boolean autoLogin = false;
        RenrizaAccountManager sam = AccountManager.getRenrizaAccountManager();
        String username = sam.getUsername();
        String password = sam.getPassword();
        boolean hasAccount = username != null && !username.equals("") && password != null && !password.equals("");
        if (hasAccount) {
            Bundle extras = getActivity().getIntent().getExtras();
            if (extras != null && extras.containsKey("auto_login")) {
                autoLogin = extras.getBoolean("auto_login");
            } else {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (!pref.getBoolean("settings_auto_login", false) || pref.getBoolean("settings_manual_logout", false)) {
                    autoLogin = false;
                } else {
                    autoLogin = true;
                }
            }
        }
        return autoLogin;
    }
    private void doAutoLogin(){
        // Uses the stored credentials rather than the text fields, which loadAccount has just
        // reset.
        RenrizaAccountManager sam = AccountManager.getRenrizaAccountManager();
        String username = sam.getUsername();
        String password = sam.getPassword();

        // do login in
        signin(username, password);
    }

    private void doManualLogin(){
        EditText unameEdit = (EditText)getView().findViewById(R.id.username);
        // The username is trimmed but the password is taken exactly as typed, so spaces around a
        // password are kept.
        String username = unameEdit.getText().toString().trim();
        EditText pwdEdit = (EditText)getView().findViewById(R.id.password);
        String pwd = pwdEdit.getText().toString();
        // A missing username or password shows a prompt dialog and does not call signin.
        if (username == null || username.equals("") || pwd == null || pwd.equals("")) {
            new AlertDialog.Builder(getActivity()).setTitle(R.string.main_title).setMessage(
                    R.string.input_unamepwd).setPositiveButton(
                    R.string.ok_button_title, null).show();
        } else {
            signin(username, pwd);
        }
    }

    private void signin(String username, String password){
        // The server defaults to an empty string when never chosen; displayServerSelector shows
        // that case as the US server but never writes it, so the empty value is what login
        // receives.
        String server = PreferenceManager
                .getDefaultSharedPreferences(getActivity()).getString(
                        "settings_server", "");

        // The credentials are kept so the result handlers can save or discard them after login
        // reports back through signinCallback.
        this.username = username;
        this.password = password;

        AuthenticationManager.getInstance().login(server, username, password, signinCallback);

        // The keyboard is hidden and the progress bar shown only when the host implements the UI
        // helper.
        if (uiUtils != null) {
            uiUtils.hideKeyboard();
            uiUtils.showProgressBar(true);
        }
    }

    /**
     * On success the password is saved only while "settings_auto_login" is on; otherwise the
     * account is saved with a null password, which makes hasAccount false in isAutoLogin on the
     * next resume.
     */
    void handleSigninSeccess(){
        LogUtils.println(TAG, "Login Success!");

        // Save password only when auto login is enabled
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("settings_auto_login", false)){
            AccountManager.getRenrizaAccountManager().saveAccount(username, password);
        } else {
            AccountManager.getRenrizaAccountManager().saveAccount(username, null);
        }
        username = null;
        password = null;

        // Runs on a worker thread, so this handler returns before the push registration is sent.
        sendPushRegistrationToRenrizaServer();

        // Clear manual logout flag
        SharedPreferences.Editor prefEditor = PreferenceManager
                .getDefaultSharedPreferences(getContext()).edit();
        // Clearing the manual-logout flag lets isAutoLogin return true again on a later launch
        // once remember-me is on.
        prefEditor.putBoolean("settings_manual_logout", false);
        prefEditor.commit();
    }

    /**
     * On failure the in-flight credentials are dropped and the code is turned into a user message
     * by getLoginFailureMessage.
     */
    void handleSigninFailure(int errorCode){
        LogUtils.println(TAG, "Login Failure *_*");

        // Clear cached credentials
        username = null;
        password = null;

        String message = getLoginFailureMessage(errorCode);

        // Show alert
        new AlertDialog.Builder(getActivity()).setTitle(R.string.main_title).setMessage(
                message).setPositiveButton(
                R.string.ok_button_title, null).show();
    }

    private void createKeyboardListener() {
        EditText pwdEdit = (EditText) getView().findViewById(R.id.password);
        View mainLayout = getView().findViewById(R.id.sign_in_layout);

        pwdEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                // Only the key-down half of ENTER or DPAD_CENTER starts a login, so one key press
                // does not submit twice; returning true consumes the key.
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER: {
                            doManualLogin();
                            return true;
                        }
                        default:
                            break;
                    }
                }
                return false;
            }
        });

        pwdEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int keyCode, KeyEvent keyEvent) {
                // The int parameter carries the editor action id, so DONE, NEXT and GO from the
                // soft keyboard all submit the form.
                switch (keyCode) {
                    case EditorInfo.IME_ACTION_DONE:
                    case EditorInfo.IME_ACTION_NEXT:
                    case EditorInfo.IME_ACTION_GO: {
                        doManualLogin();
                        return true;
                    }
                    default:
                        return false;
                }
            }
        });

        // Touching the layout background hides the keyboard; returning false lets the touch go on
        // to normal handling.
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (uiUtils != null) {
                    uiUtils.hideKeyboard();
                }
                return false;
            }
        });
    }

    private void displayServerSelector() {
        final SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());

        // An empty stored server is shown as Constant.usServerIp; any value matching neither
        // constant gets the "other" label.
        String server = prefs.getString("settings_server", "");

        if (server == null || server.equals("")) {
            server = Constant.usServerIp;
        }
        String serverText;
        if (Constant.cnServerIp.equals(server)) {
            serverText = getString(R.string.server_cn);
        } else if (Constant.usServerIp.equals(server)) {
            serverText = getString(R.string.server_us);
        } else {
            serverText = getString(R.string.server_other);
        }
        final TextView mServerTextView = (TextView)getView().findViewById(R.id.server_selection);
        mServerTextView.setText("Server:" + serverText);
        // When "show_hidden_setting" is off the dialog offers only the US and CN servers; when on,
        // a third entry leads to a free-text server field.
        mServerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean showHiddenSettings = prefs.getBoolean("show_hidden_setting", false);
                if (!showHiddenSettings) {
                    CharSequence[] items = new CharSequence[] { getString(R.string.server_us), getString(R.string.server_cn) };
                    String serverSetting = prefs.getString("settings_server", "");
                    // Example: a stored custom host is not Constant.cnServerIp, so the US entry
                    // (index 0) is preselected.
                    int serverSettingInt = Constant.cnServerIp.equals(serverSetting)?1:0;
                    DialogInterface.OnClickListener serverOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int serverNo) {
                            String serverSetting;
                            if (serverNo == 1) {
                                serverSetting = Constant.cnServerIp;
                                mServerTextView.setText("Server:" + getString(R.string.server_cn));
                            } else {
                                serverSetting = Constant.usServerIp;
                                mServerTextView.setText("Server:" + getString(R.string.server_us));
                                // Baidu push is stopped only when switching to the US entry;
                                // registerPushNotification then chooses Baidu or C2DMessaging from
                                // the newly saved value.
                                stopBaiduPushNotification();
                            }
                            SharedPreferences.Editor pe = prefs.edit();
                            pe.putString("settings_server", serverSetting);
                            pe.commit();
                            dialog.dismiss();
                            registerPushNotification();
                        }
                    };

                    AlertDialog.Builder serverDlg = new AlertDialog.Builder(getActivity()).setTitle(R.string.server_url)
                            .setSingleChoiceItems(items, serverSettingInt, serverOnClickListener);
                    serverDlg.show();
                } else {
                    final AlertDialog.Builder abuilder = new AlertDialog.Builder(getActivity());
                    final CharSequence[] items = new CharSequence[] { getString(R.string.server_us), getString(R.string.server_cn), getString(R.string.server_other) };
                    String serverSetting = prefs.getString("settings_server", "");
                    // Index 0 for the US constant, 1 for the CN constant and 2 for anything else,
                    // empty included.
                    int serverSettingInt = Constant.cnServerIp.equals(serverSetting)?1:(Constant.usServerIp.equals(serverSetting)?0:2);
                    DialogInterface.OnClickListener serverOnClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int serverNo) {
                            String serverSetting;
                            if (serverNo == 1) {
                                serverSetting = Constant.cnServerIp;
                                mServerTextView.setText("Server:" + getString(R.string.server_cn));
                                SharedPreferences.Editor pe = prefs.edit();
                                pe.putString("settings_server", serverSetting);
                                pe.commit();
                                dialog.dismiss();
                                registerPushNotification();
                            } else if (serverNo == 0) {
                                serverSetting = Constant.usServerIp;
                                mServerTextView.setText("Server:" + getString(R.string.server_us));
                                stopBaiduPushNotification();

                                SharedPreferences.Editor pe = prefs.edit();
                                pe.putString("settings_server", serverSetting);
                                pe.commit();
                                dialog.dismiss();
                                registerPushNotification();
                            } else {
                                // Index 2 closes the list and opens a second dialog whose text
                                // field is prefilled with "custom_server", or with
                                // Constant.usServerIp when that is empty or equal to it.
                                dialog.dismiss();
                                final EditText serverName = new EditText(getActivity());
                                String custom_server = prefs
                                        .getString("custom_server", "");
                                if (Constant.usServerIp.equals(custom_server) || custom_server.equals("")) {
                                    serverName.setText(Constant.usServerIp);
                                } else {
                                    serverName.setText(custom_server);
                                }
                                // In the second dialog, picking US or CN saves it at once as in
                                // the first list; picking index 2 does nothing, so the text field
                                // is applied only by the OK button.
                                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int serverNo) {
                                        String serverSetting;
                                        if (serverNo == 1) {
                                            serverSetting = Constant.cnServerIp;
                                            mServerTextView.setText("Server:" + getString(R.string.server_cn));
                                            SharedPreferences.Editor pe = prefs.edit();
                                            pe.putString("settings_server", serverSetting);
                                            pe.commit();
                                            dialog.dismiss();
                                            registerPushNotification();
                                        } else if (serverNo == 0) {
                                            serverSetting = Constant.usServerIp;
                                            mServerTextView.setText("Server:" + getString(R.string.server_us));
                                            stopBaiduPushNotification();

                                            SharedPreferences.Editor pe = prefs.edit();
                                            pe.putString("settings_server", serverSetting);
                                            pe.commit();
                                            dialog.dismiss();
                                            registerPushNotification();
                                        }
                                    }
                                };

                                // The builder used for the first dialog is reused, so the second
                                // dialog keeps its title and adds the text field, preselected
                                // index 2 and the two buttons.
                                abuilder
                                        .setSingleChoiceItems(items, 2, dialogListener)
                                        .setView(serverName)
                                        .setNegativeButton(R.string.cancel_button_title,
                                                null)
                                        .setPositiveButton(R.string.ok_button_title,
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int type) {
                                                        // The typed text is stored untrimmed in both
                                                        // "settings_server" and "custom_server". Baidu push
                                                        // is always stopped first, and
                                                        // registerPushNotification restarts it if the text
                                                        // equals Constant.cnServerIp.
                                                        String serverSetting = serverName.getText()
                                                                .toString();
                                                        if (Constant.usServerIp.equals(serverSetting)) {
                                                            mServerTextView.setText("Server:" + getString(R.string.server_us));
                                                        } else if (Constant.cnServerIp.equals(serverSetting)) {
                                                            mServerTextView.setText("Server:" + getString(R.string.server_cn));
                                                        } else {
                                                            mServerTextView.setText("Server:" + getString(R.string.server_other));
                                                        }
                                                        stopBaiduPushNotification();
                                                        SharedPreferences.Editor pe = prefs.edit();
                                                        pe.putString("settings_server", serverSetting);
                                                        pe.putString("custom_server", serverSetting);
                                                        pe.commit();
                                                        dialog.dismiss();
                                                        registerPushNotification();
                                                    }
                                                }).show();

                            }
                        }
                    };

                    abuilder.setTitle(R.string.server_url)
                            .setSingleChoiceItems(items, serverSettingInt, serverOnClickListener)
                            .show();
                }

            }
        });
    }

    /**
     * Constant.cnServerIp selects Baidu push; every other value, empty included, selects
     * C2DMessaging.
     */
    private void registerPushNotification() {
        SharedPreferences prefs = PreferenceManager
                .getDefaultSharedPreferences(getActivity());
        String server = prefs.getString("settings_server", "");
        if (Constant.cnServerIp.equals(server)) {
            registerBaiduPushNotification();
        } else {
            registerGcmPushNotification(prefs);
        }
    }

    /**
     * A versionCode that differs from the saved "version_code" (0 when never saved, so the first
     * run always registers) forces a new registration. Example: after an upgrade from 5 to 6 it
     * registers and stores 6. With an unchanged version, it registers only if no registration id
     * exists yet.
     */
    private void registerGcmPushNotification(SharedPreferences prefs) {
        try {
            PackageInfo pInfo = getActivity().getPackageManager()
                    .getPackageInfo(
                            getActivity().getPackageName(), 0);
            int appVersionCode = pInfo.versionCode;
            int savedAppVersionCode = prefs.getInt("version_code", 0);
            if (appVersionCode != savedAppVersionCode) {
                C2DMessaging.register(getActivity(),
                        "YOUR_GCM_SENDER_ID");
                SharedPreferences.Editor prefsEditor = prefs.edit();
                prefsEditor.putInt("version_code", appVersionCode);
                prefsEditor.commit();
            } else {
                String registrationId = C2DMessaging
                        .getRegistrationId(getActivity());
                if (registrationId == null || registrationId.length() < 1) {
                    C2DMessaging.register(getActivity(),
                            "YOUR_GCM_SENDER_ID");
                }
            }
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Debug output is turned off before push starts; failures from either call are only logged.
     */
    private void registerBaiduPushNotification() {
        try {
            PushSettings.enableDebugMode(getActivity(), false);
            PushManager.startWork(getActivity()
                            .getApplicationContext(), 0,
                    "YOUR_BAIDU_API_KEY");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wrapped like the start call, so stopping push when it was never started only logs the
     * exception.
     */
    private void stopBaiduPushNotification() {
        try{
            PushManager.stopWork(getActivity()
                    .getApplicationContext());
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Codes 502 and 524 give the invalid-username-or-password text; every other code, unknown
     * values included, gives the connection-failure text.
     */
    private String getLoginFailureMessage(int errorCode) {
        String failureMessage;
        switch (errorCode) {
            case 502:
            case 524:
                failureMessage = getString(R.string.InvalidUsernamePassword);
                break;
            default:
                failureMessage = getString(R.string.conn_cannot_be_established);
                break;
        }

        return failureMessage;
    }

    private void sendPushRegistrationToRenrizaServer() {
        // The activity is captured before the thread starts because the worker reads preferences
        // and sends the registration after this handler has returned.
        final Context context = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String server = PreferenceManager
                        .getDefaultSharedPreferences(context).getString(
                                "settings_server", "");
                // The server is read inside the thread and picks which push registration is sent:
                // Baidu for Constant.cnServerIp, C2DMessaging for all others.
                if (Constant.cnServerIp.equals(server)) {
                    BaiduPushMessageReceiver.sendBaiduInfoToRenrizaServer(context);
                } else {
                    C2DMessaging.sendC2DMinfoToRenrizaServer(context);
                }
            }
        }).start();

    }

    /**
     * Detection result from detectTendDevice: the progress bar is hidden and the Wi-Fi binding
     * released before asking whether to set up the detected brand. Yes starts DeviceSetupActivity
     * with the brand and partner id under request code 1.
     */
    @Override
    @SuppressLint("NewApi")
    public void onDeviceDetectionSucceeded(final String brandName, final String devicePartnerId) {
        uiUtils.showProgressBar(false);
        DeviceSetupHelper.unbindProcessFromWifi(getContext());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
        String appName = getString(R.string.app_name);
        alertDialog.setTitle(appName);
        alertDialog.setMessage(String.format(getString(R.string.apcam_detected), appName, brandName));
        alertDialog.setPositiveButton(getString(R.string.yes_button_title), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(getContext(), DeviceSetupActivity.class);
                intent.putExtra("brandName", brandName);
                intent.putExtra("devicePartnerId", devicePartnerId);
                startActivityForResult(intent, 1);
            }
        });

        alertDialog.setNegativeButton(getString(R.string.no_button_title), null);

        // The dialog is shown only while the activity is alive; isDestroyed exists from
        // JELLY_BEAN_MR1 on, so older versions check isFinishing only, which is why NewApi is
        // suppressed.
        if (!getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed())) {
            alertDialog.create().show();
        }
    }

    /**
     * The failure reason is not examined; any failure opens the setup tutorial after the same
     * progress and Wi-Fi cleanup as the success path.
     */
    @Override
    public void onDeviceDetectionFailed(DeviceSetupManager.DetectionFailureReason reason) {
        uiUtils.showProgressBar(false);
        DeviceSetupHelper.unbindProcessFromWifi(getContext());

        Intent setupDeviceIntent = new Intent(getContext(), DeviceSetupTutorialActivity.class);
        startActivity(setupDeviceIntent);
    }

}
