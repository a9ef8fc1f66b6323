/*
 * Lets the user request a password reset by entering a username and an email address. Both are
 * checked locally, then sent through the AuthenticationManager singleton together with a server
 * host read from shared preferences. onAttach takes the host activity as two things: the
 * forgot-password listener handed to that request, and the UI helper that hides the keyboard and
 * toggles the progress bar. The button, the email field's Enter key and its IME Go or Done action
 * all lead into resetPassword. The success and failure handlers stop the progress bar and show the
 * outcome; on success, dismissing the alert pops this fragment, and a second button swaps in
 * ForgotUsernameFragment.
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renriza.android.view.AuthenticationUiUtils;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

/**
 * This class is that UI fragment for forgot/reset passwords functions.
 */
public class ForgotPasswordFragment extends Fragment {

    private static final String TAG = ForgotPasswordFragment.class.getSimpleName();
    /**
     * Set from the host activity in onAttach. It stays null if the activity does not implement the
     * listener, and is then passed to the request as it is.
     */
    private AuthenticationManager.ForgotPasswordListener forgotPasswordCallback = null;
    /**
     * Also taken from the host activity. Every use is null-guarded, so a host without this
     * interface only loses keyboard hiding and the progress display.
     */
    private AuthenticationUiUtils uiUtils = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A failed cast is only printed, and attachment carries on with the field left null.
            forgotPasswordCallback = (AuthenticationManager.ForgotPasswordListener) context;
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
        View view = inflater.inflate(R.layout.forgot_password, container, false);

        final TextView iconView = (TextView) view.findViewById(R.id.isecurity_plus_icon);
        iconView.setTypeface(MyStaticObject.getRenrizaFonts());

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Both helpers look views up through getView(), which by this callback returns the view
        // built in onCreateView.
        prepareResetPasswordButton();
        prepareForgotUsernameButton();

    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so the title comes back when the user returns here from
        // ForgotUsernameFragment via the back stack. The cast requires an AppCompatActivity host.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.forgot_password_fragment_title);
            actionBar.show();
        }
    }

    private void prepareResetPasswordButton() {
        Button forgotPasswordButton = (Button) getView().findViewById(R.id.reset_password_button);
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPassword();
            }
        });

        EditText emailText = (EditText) getView().findViewById(R.id.email);

        emailText.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down submits, so one press does not also fire on its key-up. Returning
                // true consumes the key, so the field does not handle it as well.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_ENTER:
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                            resetPassword();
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
                switch (actionId) {
                    // Go and Done both submit. Any other IME action returns false and keeps its
                    // default handling.
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        resetPassword();
                        ret = true;
                        break;
                }

                return ret;
            }
        });

        LinearLayout mainLayout = (LinearLayout) getView().findViewById(R.id.forgot_password_layout);
        mainLayout.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Tapping empty space in the layout hides the keyboard. Returning false leaves the
                // touch unconsumed, so normal handling continues.
                if (uiUtils != null) {
                    uiUtils.hideKeyboard();
                }
                return false;
            }
        });



    }

    private void prepareForgotUsernameButton() {
        Button forgotPasswordBtn = (Button) getView().findViewById(R.id.forgot_username_button);
        forgotPasswordBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startForgotUsernameFragment();
            }
        });
    }

    private void startForgotUsernameFragment() {

        FragmentManager fm = getFragmentManager();
        // Reuses an instance already registered under the class-name tag, or else creates one. The
        // same tag is given to replace below, so a later lookup finds it.
        ForgotUsernameFragment forgotPassword = (ForgotUsernameFragment) fm.findFragmentByTag(ForgotUsernameFragment.class.getSimpleName());

        if(forgotPassword == null) {
            forgotPassword= new ForgotUsernameFragment();
        }
        // Added to the back stack, so Back, or a pop from the new fragment, returns to this
        // screen.
        fm.beginTransaction().replace(R.id.fragment_container, forgotPassword, ForgotUsernameFragment.class.getSimpleName()).addToBackStack(null).commit();
    }

    private void resetPassword() {

        EditText usernameText = (EditText) getView().findViewById(R.id.username);
        EditText emailText = (EditText) getView().findViewById(R.id.email);

        String username = usernameText.getText().toString();
        String email = emailText.getText().toString();

        // The checks stop at the first failure, so only one alert appears: empty fields first,
        // then the username format, then the email format.
        if (username == null || email == null || username.length() == 0 || email.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_title)
                    .setMessage(R.string.all_fields_required_alert_message)
                    .setPositiveButton(R.string.ok_button_title, null)
                    .show();

        } else {
            // A username must start with a letter or digit, then may contain letters, digits,
            // underscore, dot, hyphen or @. For example, ab.c_1 matches, while _abc fails on its
            // first character.
            String unamerx = "^[a-zA-Z0-9]+([a-zA-Z0-9_\\.\\-@]*)$";
            // An email needs a local part of word characters, dots, plus or minus signs, then @,
            // then one or more labels each ending in a dot, then a final label of at least two
            // characters. A domain whose last label is a single letter is therefore rejected.
            String emailrx = "^[\\w.+-]+@([\\w-]+\\.)+[\\w-]{2,}$";

            if (!username.matches(unamerx)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.main_title)
                        .setMessage(R.string.invalid_username_format)
                        .setPositiveButton(R.string.ok_button_title, null)
                        .show();
            } else if (!email.matches(emailrx)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.main_title)
                        .setMessage(R.string.invalid_email_format)
                        .setPositiveButton(R.string.ok_button_title, null)
                        .show();
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The default login host is used when no server is configured. That default,
                // whether stored or used as the fallback, is swapped for the web host that serves
                // the REST calls; any other host is kept.
                String restApiServer = prefs.getString("settings_server", "server.vendor.example");
                if (restApiServer != null && restApiServer.equals("server.vendor.example")) {
                    // the default login server is served by the web host for REST API calls
                    restApiServer = "www.vendor.example";
                }

                if (uiUtils != null) {
                    uiUtils.hideKeyboard();
                    // The progress bar shown here is hidden again only by the success or failure
                    // handler.
                    uiUtils.showProgressBar(true);
                }

                AuthenticationManager authManager = AuthenticationManager.getInstance();
                // Creates the singleton on first use if getInstance has none yet.
                if (authManager == null) {
                    AuthenticationManager.init();
                    authManager = AuthenticationManager.getInstance();
                }

                // The host activity, as forgotPasswordCallback, is the listener handed to the
                // request for its outcome.
                authManager.initiateForgotPassword(restApiServer, username, email, forgotPasswordCallback);
            }
        }
    }

    /**
     * Hides the progress bar started by resetPassword, then shows a success alert. The dismiss
     * listener is set on the dialog that show() returns, so any dismissal of it, by OK or
     * otherwise, runs finishResetPassword.
     */
    void handleResetPasswordSeccess() {

        if (uiUtils != null) {
            uiUtils.showProgressBar(false);
        }

        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishResetPassword();
            }
        };


        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_title)
                .setMessage(R.string.reset_password_success_alert_message)
                .setPositiveButton(R.string.ok_button_title, null)
                .show()
                .setOnDismissListener(listener);
    }

    /**
     * Hides the progress bar and shows an error alert. The fragment stays on screen with its
     * fields intact, so the user can correct them and retry.
     */
    void handleResetPasswordFailure() {
        if (uiUtils != null) {
            uiUtils.showProgressBar(false);
        }

        String errorMessage = getString(R.string.reset_password_error_alert_message);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.ok_button_title, null)
                .show();
    }

    /**
     * Pops a single back-stack entry, leaving the screen beneath this one visible.
     */
    private void finishResetPassword() {
        // remove this fragment from the back stack
        getFragmentManager().popBackStack();
        LogUtils.println("removing ResetPasswordFragment...");

    }
}
