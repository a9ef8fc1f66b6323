/*
 * Lets the user request a username reminder by entering an email address. The address is checked
 * against a format pattern, then sent through the AuthenticationManager singleton with a server
 * host read from shared preferences. onAttach takes the host activity as both the forgot-username
 * listener handed to that request and the UI helper that hides the keyboard and toggles the
 * progress bar. The button, the email field's Enter key and its IME Go or Done action all call
 * initForgotUsername. The success and failure handlers end the progress display; on success,
 * dismissing the alert pops two back-stack entries.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renriza.android.view.AuthenticationUiUtils;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

public class ForgotUsernameFragment extends Fragment {
    private static final String TAG = ForgotUsernameFragment.class.getSimpleName();
    /**
     * Filled from the host activity in onAttach. It stays null if the cast fails and is passed to
     * the request unchanged.
     */
    private AuthenticationManager.ForgotUsernameListener forgotUsernameCallback = null;
    /**
     * Every use is null-checked, so without this interface the screen still works but shows no
     * progress and never hides the keyboard.
     */
    private AuthenticationUiUtils uiUtils = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // Cast failures are printed and otherwise ignored.
            forgotUsernameCallback = (AuthenticationManager.ForgotUsernameListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        try {
            uiUtils = (AuthenticationUiUtils) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.forgot_username, container, false);

        TextView iconView = (TextView) view.findViewById(R.id.isecurity_plus_icon);
        iconView.setTypeface(MyStaticObject.getRenrizaFonts());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // getView() already returns the inflated layout here, which the helper relies on for its
        // lookups.
        prepareForgotUsernameButton();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Resets the title on each resume. The cast requires an AppCompatActivity host.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null)  {
            actionBar.setTitle(R.string.forgot_username_fragment_title);
            actionBar.show();
        }

    }

    private void prepareForgotUsernameButton() {
        Button forgotUsernameButton = (Button) getView().findViewById(R.id.init_forgot_username_button);

        forgotUsernameButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                initForgotUsername();
            }
        });

        EditText emailText = (EditText) getView().findViewById(R.id.email);

        emailText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acting only on key-down keeps a single press from submitting twice. Returning
                // true stops the field from also handling Enter or the D-pad centre.
                if(event.getAction()== KeyEvent.ACTION_DOWN){
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            initForgotUsername();
                            return true;
                    }
                }

                return false;
            }
        });

        emailText.setOnEditorActionListener(new android.widget.TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean ret = false;
                switch(actionId) {
                    // Only Go and Done submit; other actions return false for default handling.
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        initForgotUsername();
                        ret = true;
                        break;
                }

                return ret;
            }
        });

        View mainLayout = getView().findViewById(R.id.forgot_username_layout);
        mainLayout.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false, so hiding the keyboard on a background tap does not swallow the
                // touch.
                if (uiUtils != null) {
                    uiUtils.hideKeyboard();
                }
                return false;
            }
        });
    }

    private void initForgotUsername() {

        EditText emailText = (EditText) getView().findViewById(R.id.email);

        String email = emailText.getText().toString();

        // An empty address gets the same all-fields-required alert as the password screen, and
        // nothing is sent.
        if (email == null || email.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_title)
                    .setMessage(R.string.all_fields_required_alert_message)
                    .setPositiveButton(R.string.ok_button_title, null)
                    .show();

        } else {
            // Same email pattern as the password screen: a local part, @, dot-terminated labels,
            // then a final label of two or more characters.
            String emailrx = "^[\\w.+-]+@([\\w-]+\\.)+[\\w-]{2,}$";

            if (!email.matches(emailrx)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.main_title)
                        .setMessage(R.string.invalid_email_format)
                        .setPositiveButton(R.string.ok_button_title, null)
                        .show();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Unset or default server settings resolve to the web host used for REST calls;
                // any custom host is used directly.
                String restApiServer = prefs.getString("settings_server", "server.vendor.example");
                if (restApiServer != null && restApiServer.equals("server.vendor.example")) {
                    // the default login server is served by the web host for REST API calls
                    restApiServer = "www.vendor.example";
                }

                if (uiUtils != null) {
                    uiUtils.hideKeyboard();
                    // The keyboard is hidden first so it does not cover the progress bar. The
                    // progress stays up until a success or failure handler hides it.
                    uiUtils.showProgressBar(true);
                }

                AuthenticationManager authManager = AuthenticationManager.getInstance();
                // Initializes the singleton if no instance exists yet, then fetches it again.
                if (authManager == null) {
                    AuthenticationManager.init();
                    authManager = AuthenticationManager.getInstance();
                }

                // The host activity, through forgotUsernameCallback, is the listener supplied for
                // the request's outcome.
                authManager.initiateForgotUsername(restApiServer, email, forgotUsernameCallback);
            }
        }
    }

    /**
     * Stops the progress display and shows a success alert. Any dismissal of that dialog calls
     * finishForgotUsername.
     */
    void handleForgotUsernameSeccess() {

        if (uiUtils != null) {
            uiUtils.showProgressBar(false);
        }

        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishForgotUsername();
            }
        };

        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_title)
                .setMessage(R.string.forgot_username_success_alert_message)
                .setPositiveButton(R.string.ok_button_title, null)
                .show()
                .setOnDismissListener(listener);

    }

    /**
     * Stops the progress display and shows an error alert, staying on this screen so the user can
     * retry.
     */
    void handleForgotUsernameFailure() {
        if (uiUtils != null) {
            uiUtils.showProgressBar(false);
        }

        String errorMessage = getString(R.string.forgot_username_error_alert_message);
        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok_button_title, null);
        adb.show();

    }


    private void finishForgotUsername() {
        // Two pops: the first undoes the transaction that showed this fragment, the second the one
        // before it. When reached through ForgotPasswordFragment's button, the user lands two
        // screens back. The null check skips both pops if the fragment is no longer attached to a
        // manager.
        if (getFragmentManager() != null) {
            // remove ForgotUsernameFragment
            getFragmentManager().popBackStack();
            // remove the fragment shown before it
            getFragmentManager().popBackStack();
        }

        LogUtils.println("removing ResetPasswordFragment...");
    }
}
