/*
 * Collects a username, email, password and confirmation, and validates them locally. When every
 * check passes, it starts a sign-up through AuthenticationManager, with the host activity as the
 * completion callback. The host is expected to implement both OnSignupFinishedListener and
 * AuthenticationUiUtils; a failed cast is only printed, leaving that field null.
 * handleSignupSeccess and handleSignupFailure are not called within this class: they stop the
 * progress bar and show the result, and success pops this fragment once its dialog is dismissed.
 * The sign-in button pops the fragment straight away.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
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
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;

public class SignUpFragment extends Fragment {
    private static final String TAG = SignUpFragment.class.getSimpleName();
    /**
     * Compared with the code of the first error in a failure response, to choose the existing-user
     * message.
     */
    private static final String ERROR_CODE_USERNAME_EXISTS = "username-exists";

    private AuthenticationManager.OnSignupFinishedListener signupCallback;
    private AuthenticationUiUtils uiUtils;
    /**
     * Username of the latest submitted sign-up, kept so the failure message can name it.
     */
    private String m_uname = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A plain cast, so a host that lacks the interface leaves signupCallback null, and
            // signup() then passes null to the manager.
            signupCallback = (AuthenticationManager.OnSignupFinishedListener) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        try {
            // Catches any Exception, so a host that is not AuthenticationUiUtils just leaves
            // uiUtils null; every use checks for null.
            uiUtils = (AuthenticationUiUtils) context;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sign_up, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs after onCreateView returned the inflated layout, so the getView() calls inside
        // these helpers have a view to search.
        prepareSignUpButton();
        prepareSignInButton();
        prepareAgreement();
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtils.println(TAG, "onResume -----");

        AppCompatActivity activity = (AppCompatActivity) getActivity();
        ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(R.string.sign_up_fragment_title);
            actionbar.show();
        }
    }

    private void prepareSignUpButton() {
        // Attach a handler to the Sign Up button to do the sign-up
        Button signUpButton = (Button) getView().findViewById(R.id.sign_up_button);
        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });

        // Attach an OnKeyListener to the Confirm Password field to intercept the enter key to
        //  trigger a sign-up.
        EditText confirmPasswordText = (EditText) getView().findViewById(R.id.confirm_password);
        confirmPasswordText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Acts only on key-down, so a single Enter press starts one sign-up rather than
                // one per key event.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_DPAD_CENTER:
                        case KeyEvent.KEYCODE_ENTER:
                            signup();
                            return true;
                    }
                }
                // Returning false for other keys lets the field handle normal typing.
                return false;
            }
        });

        // Attach an onEditorActionLister to the Confirm Password field so we can handle
        // the go/done action on the keypad.
        confirmPasswordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Stays false for actions other than Go and Done, so the default editor handling
                // still runs.
                boolean handled = false;
                switch (actionId) {
                    case EditorInfo.IME_ACTION_GO:
                    case EditorInfo.IME_ACTION_DONE:
                        signup();
                        handled = true;
                        break;
                    default:
                        break;
                }
                return handled;
            }
        });

        // Attach an onTouch handler to hide the keyboard when the layout is touched.
        View mainLayout = getView().findViewById(R.id.sign_up_layout);
        mainLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            @SuppressLint("ClickableViewAccessibility")
            public boolean onTouch(View v, MotionEvent e) {
                if (uiUtils != null) {
                    uiUtils.hideKeyboard();
                }
                // Returns false so the touch is not consumed and the layout's normal handling
                // continues.
                return false;
            }
        });
    }

    private void prepareSignInButton() {
        Button signInButton = (Button) getView().findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as leaving sign-up: the fragment is popped from the back stack.
                finishSignUp(Activity.RESULT_CANCELED);
            }
        });
    }

    private void prepareAgreement() {
        TextView textView = (TextView) getView().findViewById(R.id.sign_up_agreement_text);
        // Makes links inside the agreement text clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own alert: an empty
     * field, a username shorter than 6 characters, the username pattern, the email pattern, then a
     * password mismatch. For example "abc" gets the length alert before its format is checked.
     */
    private void signup() {
        EditText uname = (EditText) getView().findViewById(R.id.username);
        EditText email = (EditText) getView().findViewById(R.id.email);
        EditText pwd = (EditText) getView().findViewById(R.id.password);
        EditText confirmpwd = (EditText) getView().findViewById(R.id.confirm_password);

        String username = uname.getText().toString();
        String emailTxt = email.getText().toString();
        String password = pwd.getText().toString();
        String pwdconfirm = confirmpwd.getText().toString();

        // username must be at least 6 chars
        // password must be confirmed match.
        // email format must be valid
        if (username == null ||
                password == null ||
                emailTxt == null ||
                pwdconfirm == null ||
                username.length() == 0 ||
                password.length() == 0 ||
                emailTxt.length() == 0 ||
                pwdconfirm.length() == 0) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_title)
                    .setMessage(R.string.all_fields_required_alert_message)
                    .setPositiveButton(R.string.ok_button_title, null).show();
        } else if (username.length() < 6) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.main_title)
                    .setMessage(R.string.unsatisfactory_username_length)
                    .setPositiveButton(R.string.ok_button_title, null).show();
        } else {
            // The username must start with a letter or digit, then may contain letters, digits,
            // underscore, dot, dash or @; "john_doe" matches and "_john" does not.
            String unamerx = "^[a-zA-Z0-9]+([a-zA-Z0-9_\\.\\-@]*)$";
            String emailrx = "^[\\w.+-]+@([\\w-]+\\.)+[\\w-]{2,}$";

            if (!username.matches(unamerx)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.main_title)
                        .setMessage(R.string.invalid_username_format)
                        .setPositiveButton(R.string.ok_button_title, null).show();
            } else if (!emailTxt.matches(emailrx)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.main_title)
                        .setMessage(R.string.invalid_email_format)
                        .setPositiveButton(R.string.ok_button_title, null).show();
            } else if (!password.equals(pwdconfirm)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.main_title)
                        .setMessage(R.string.pwd_not_match)
                        .setPositiveButton(R.string.ok_button_title, null).show();
            } else {
                AuthenticationManager.init();
                AuthenticationManager authManager = AuthenticationManager.getInstance();

                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // Only the default stored value is mapped to a different host; any other stored
                // server string is used unchanged as the API host.
                String sv = sp.getString("settings_server", "server.example");
                String api = sv;
                if (sv != null && sv.equals("server.example")) {
                    api = "www.example";
                }

                // The keyboard is hidden and the progress bar shown before the request starts;
                // both result handlers hide the bar again.
                if (uiUtils != null) {
                    uiUtils.hideKeyboard();
                    uiUtils.showProgressBar(true);
                }
                authManager.signup(api, username, password, emailTxt, null, this.signupCallback);

                // Recorded after the request is issued, so handleSignupFailure can put the
                // attempted name into the existing-user message.
                m_uname = username;
            }
        }
    }

    void handleSignupSeccess() {
        if (uiUtils != null) {
            uiUtils.showProgressBar(false);
        }

        // Finishing waits for the dialog to be dismissed, so the success message stays on screen
        // until the user closes it.
        DialogInterface.OnDismissListener listener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finishSignUp(Activity.RESULT_OK);
            }
        };

        // The dismiss listener is attached to the dialog returned by show().
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_title)
                .setMessage(R.string.register_ok)
                .setPositiveButton(R.string.ok_button_title, null).show()
                .setOnDismissListener(listener);
    }

    void handleSignupFailure(ErrorResponse errorResponse) {
        if (uiUtils != null) {
            uiUtils.showProgressBar(false);
        }
        com.renriza.mobilesdk.Error error = null;
        // Only the first error in the response is used to decide the message.
        if (errorResponse != null && errorResponse.getErrors() != null && errorResponse.getErrors().size() > 0) {
            error = errorResponse.getErrors().get(0);
        }
        // Starts empty, so a response with no errors falls through to the generic failure message.
        String errorCode = "";
        if (error != null) {
            errorCode = error.getCode();
        }
        String errorMessage = getString(R.string.RegisterFailedAlertMessage);
        if (errorCode != null && errorCode.equals(ERROR_CODE_USERNAME_EXISTS)) {
            // For a "username-exists" error, the name stored in m_uname is formatted into the
            // message.
            errorMessage = String.format(getString(R.string.RegisterFailedExistingUserAlertMessage), m_uname);
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.main_title)
                .setMessage(errorMessage)
                .setPositiveButton(R.string.close_button_title, null).show();
    }



    private void finishSignUp(int resultCode) {
        // Pops the back stack, removing this fragment and returning to the previous screen.
        getFragmentManager().popBackStack();
        LogUtils.println("removing signup fragment...");
    }
}
