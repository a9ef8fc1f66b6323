/*
 * Hosts the authentication screens as fragments and receives the AuthenticationManager callbacks
 * for login, sign-up, password reset and username recovery. Each callback looks up its fragment by
 * the class simple name, which is the tag startSignInFragment uses, and forwards the result only
 * if that fragment is visible. A counter makes showProgressBar nestable. onResume and onPause set
 * the shared foreground flag that BaiduPushMessageReceiver reads.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.renriza.android.view.AuthenticationUiUtils;
import com.renriza.mobilesdk.AuthenticationManager;
import com.renriza.mobilesdk.ErrorResponse;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.MyStaticObject;

@SuppressLint("NewApi")
public class AuthenticationActivity
extends AppCompatActivity
implements
		AuthenticationManager.OnLoginFinishedListener,
		AuthenticationManager.OnSignupFinishedListener,
		AuthenticationManager.ForgotPasswordListener,
		AuthenticationManager.ForgotUsernameListener,
		AuthenticationUiUtils {
	
	static final String INTENT_KEY_MESSAGE = "message";
	static final String INTENT_KEY_AUTO_LOGIN = "auto_login";
	private static final String TAG = AuthenticationActivity.class.getSimpleName();

	/**
	 * Counts showProgressBar(true) calls not yet matched by showProgressBar(false); the overlay is
	 * visible while the count is above zero.
	 */
	private int progressBarHolderCount = 0;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.authentication);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		ActionBar actionBar = getSupportActionBar();
	    if (actionBar != null) {
	    	actionBar.setDisplayHomeAsUpEnabled(true);
	    }
		// force to init AuthenticationMgr when it's null
		if (AuthenticationManager.getInstance() == null) {
			AuthenticationManager.init();
		}

		// On recreation the fragment manager restores the existing fragment, so the sign-in screen
		// is added only on first creation.
		if (savedInstanceState == null) {
			startSignInFragment();
		}
		
		LogUtils.println("onCreate of AuthenticationActivity -----");
	}

	@Override
	protected void onResume() {
		super.onResume();
		
        // BaiduPushMessageReceiver.onNotificationClicked reads this flag. While it is true, a
        // tapped notification shows a toast and plays a sound instead of launching
        // TabFragmentActivity.
        MyStaticObject.setAppInForeground(true); 
		// Resets the counter without touching the overlay; visibility is only recomputed on the
		// next showProgressBar call.
		progressBarHolderCount = 0;
		
		LogUtils.println("onResume of AuthenticationActivity -----");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
        MyStaticObject.setAppInForeground(false);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = false;
	    switch (item.getItemId()) {
	    // Respond to the action bar's Up/Home button
	    case android.R.id.home:
			// Up pops one fragment if the back stack has any. On the root screen it does nothing
			// but still consumes the event, so the activity is not finished.
			FragmentManager fm = getSupportFragmentManager();
	    	if (fm.getBackStackEntryCount() > 0) {
	    		fm.popBackStack();
	    	}
	    	result = true;
			break;

	    default:
	    	result = super.onOptionsItemSelected(item);
	    }
	    return result;
	}
	
	@Override
	public void onBackPressed() {
		// Sign-out result code
		setResult(1);
		
		// If back only pops a fragment, the activity stays open and its result is changed to
		// RESULT_CANCELED below. Result code 1 reaches the caller only when back finishes the
		// activity.
		super.onBackPressed();
		
		if(!isFinishing()) {
			setResult(RESULT_CANCELED);
		}
		
		LogUtils.println("onBackPressed -----");
	}

	private void startSignInFragment() {
		FragmentManager fm = getSupportFragmentManager();
		// Reuses a fragment already registered under the tag, so replace does not create a second
		// sign-in instance.
		SignInFragment signIn = (SignInFragment)fm.findFragmentByTag(SignInFragment.class.getSimpleName());
    	if (signIn == null) {
     		signIn = new SignInFragment();
    	}
		fm.beginTransaction().replace(R.id.fragment_container,
				signIn,
				SignInFragment.class.getSimpleName()).commit();
	}

	@Override
	public void onLoginSucceeded() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			SignInFragment signin = (SignInFragment)fm.findFragmentByTag(SignInFragment.class.getSimpleName());
			if (signin != null && signin.isVisible()) {
				signin.handleSigninSeccess();
			}
			// The activity finishes with RESULT_OK whether or not the sign-in fragment was visible
			// to receive the success.
			setResult(RESULT_OK);
			finish();
		}
	}

	@Override
	public void onLoginFailed(int errorCode) {
		// Releases one progress-bar hold before the fragment handles the error code. Unlike this
		// callback, the sign-up and reset callbacks below neither change the progress bar nor
		// finish the activity.
		showProgressBar(false);
		
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			SignInFragment signin = (SignInFragment)fm.findFragmentByTag(
					SignInFragment.class.getSimpleName());
			if (signin != null && signin.isVisible()) {
				signin.handleSigninFailure(errorCode);
			}
		}
	}

	@Override
	public void onSignupSucceeded() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			SignUpFragment signUp = (SignUpFragment)fm.findFragmentByTag(
					SignUpFragment.class.getSimpleName());
			if (signUp != null && signUp.isVisible()) {
				signUp.handleSignupSeccess();
			}
		}
	}

	@Override
	public void onSignupFailed(int responseCode, ErrorResponse errorResponse) {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			SignUpFragment signUp = (SignUpFragment)fm.findFragmentByTag(
					SignUpFragment.class.getSimpleName());
			if (signUp != null && signUp.isVisible()) {
				signUp.handleSignupFailure(errorResponse);
			}
		}
	}

	@Override
	public void onInitiationSucceeded() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			ForgotPasswordFragment forgotPassword = (ForgotPasswordFragment)fm.findFragmentByTag(
					ForgotPasswordFragment.class.getSimpleName());
			if (forgotPassword != null && forgotPassword.isVisible()) {
				forgotPassword.handleResetPasswordSeccess();
			}
		}
	}
	
	@Override
	public void onInitiationFailed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			ForgotPasswordFragment forgotPassword = (ForgotPasswordFragment)fm.findFragmentByTag(
					ForgotPasswordFragment.class.getSimpleName());
			if (forgotPassword != null && forgotPassword.isVisible()) {
				forgotPassword.handleResetPasswordFailure();
			}
		}
	}
	
	@Override
	public void onInitiateForgotUsernameSucceeded() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			ForgotUsernameFragment forgotUsername = (ForgotUsernameFragment)fm.findFragmentByTag(
					ForgotUsernameFragment.class.getSimpleName());
			if (forgotUsername != null && forgotUsername.isVisible()){
				forgotUsername.handleForgotUsernameSeccess();
			}
		}
	}
	
	@Override
	public void onInitiateForgotUsernameFailed() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm != null) {
			ForgotUsernameFragment forgotUsername = (ForgotUsernameFragment)fm.findFragmentByTag(
					ForgotUsernameFragment.class.getSimpleName());
			if (forgotUsername != null && forgotUsername.isVisible()){
				forgotUsername.handleForgotUsernameFailure();
			}
		}
	}

	// A helper method to hide the keyboard on the current window
	@Override
	public void hideKeyboard() {
		// Any exception from the input method service is printed and swallowed, so callers need no
		// error handling. Nothing happens when no view has focus.
		try {
			InputMethodManager imm = (InputMethodManager) getSystemService(
					Context.INPUT_METHOD_SERVICE);
			View currentFocus = getCurrentFocus();
			if (currentFocus != null) {
				imm.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(), 0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void showProgressBar(boolean show) {
		LogUtils.println(TAG, "showProgressBar: " + show);
		
		FrameLayout progressBarLayout = (FrameLayout) findViewById(
				R.id.progress_bar_layout);

		// Example: show(true), show(true), show(false) leaves the count at 1 and the overlay
		// visible. Extra show(false) calls stop at zero, so a later show(true) still makes the
		// overlay visible.
		if (show) {
			progressBarHolderCount++;
		} else {
			if (progressBarHolderCount > 0) {
				progressBarHolderCount--;
			}
		}

		if (progressBarHolderCount > 0) {
			progressBarLayout.setVisibility(View.VISIBLE);
		} else {
			progressBarLayout.setVisibility(View.GONE);
		}
	}
}
