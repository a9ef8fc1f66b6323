/*
 * Lets the user enter invitation recipients and a note, checks the addresses, and posts them as
 * JSON to the server's invite endpoint on a background task. The device alias arrives through
 * setArguments and is sent with the request. The send menu item calls sendInvitation. That method
 * reads both text fields, parses the recipient text into address maps and hands them to
 * sendInvitationToRenriza. It stops with an alert on an empty list or the first malformed address;
 * otherwise it starts an AsyncTask that shows the progress dialog built in onCreateView, sends the
 * request, and on HTTP 200 pops this fragment off the back stack.
 */
package com.renriza.android.androidisecurityplus;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.ex.seedonkchips.BaseRecipientAdapter;
import com.android.ex.seedonkchips.BaseRecipientAdapterMin8;
import com.android.ex.seedonkchips.RecipientEditTextView;
import com.android.ex.seedonkchips.RecipientEditTextViewMin8;
import com.renriza.im.ServerManager;
import com.renriza.mobilesdk.LogUtils;
import com.renriza.util.AlertDialogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InvitationFragment extends Fragment {
	
	private static final String TAG = InvitationFragment.class.getSimpleName();
	
	/**
	 * Keys of each recipient map: the address is always set, and the display name only when text
	 * comes before '<'.
	 */
	private static final String KEY_EMAIL_DISPLAY_NAME = "displayName";
	private static final String KEY_EMAIL_ADDRESS = "address";
	
	/**
	 * Stays null when no arguments or no "deviceAlias" entry were given; it is sent as "camAlias".
	 */
	private String alias;
	/**
	 * Built in onCreateView, so it is null until the view exists; the request task shows and
	 * dismisses it.
	 */
	private ProgressDialog mProgressDialog;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}
	
	@Override
	public void setArguments(Bundle args) {
		super.setArguments(args);
		if (args != null) {
			alias = args.getString("deviceAlias");
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.invitation, container, false);
		
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getString(R.string.loading));
		
		// The view under R.id.email_recipients is cast to the chip class for the running API
		// level, so the layout must provide a matching type or the cast throws ClassCastException.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			RecipientEditTextView emailRetv = (RecipientEditTextView)layout.findViewById(R.id.email_recipients);
			// Rfc822Tokenizer splits the typed text into address tokens for the chips.
			emailRetv.setTokenizer(new Rfc822Tokenizer());
			emailRetv.setAdapter(new BaseRecipientAdapter(getActivity()) {});
		} else {    	
			RecipientEditTextViewMin8 emailRetv = (RecipientEditTextViewMin8)layout.findViewById(R.id.email_recipients);
			emailRetv.setTokenizer(new Rfc822Tokenizer());
			emailRetv.setAdapter(new BaseRecipientAdapterMin8(getActivity()) {});
		}
		
		// Returning false leaves the touch unconsumed, so it still reaches other handlers after
		// the keyboard is hidden.
		layout.setOnTouchListener(new View.OnTouchListener() {
			@Override @SuppressLint("ClickableViewAccessibility")
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
		
		return layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// The host must be an AppCompatActivity; the invitation menu group is shown here and
		// hidden again in onPause.
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.InviteFriends);
			Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.getMenu().setGroupVisible(R.id.invitation, true);
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// Hide the invitation menu group
		ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
		if (actionBar != null) {
			Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
			if (toolbar != null) {
				toolbar.getMenu().setGroupVisible(R.id.invitation, false);
			}
		}
		hideKeyboard();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.setGroupVisible(R.id.invitation, true);
		LogUtils.println(TAG, "onCreateOptionsMenu -----");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LogUtils.println(TAG, "onOptionsItemSelected -----");
		// Only action_send is handled here; other items go to the superclass.
		switch (item.getItemId()) {
			case R.id.action_send:
				sendInvitation();
				LogUtils.println(TAG, "action_send clicked!");
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	private void sendInvitation() {
		// get email list (split by ", ")
		EditText emailsView = (EditText)getView().findViewById(R.id.email_recipients);
		
		EditText messageView = (EditText)getView().findViewById(R.id.invitation_msg);
		
		String emails = emailsView.getText().toString();
		
		LogUtils.println("emails: " + emails);
		
		ArrayList<HashMap<String, String>> emailList = parseEmailListString(emails);
		String message = messageView.getText().toString();
		
		sendInvitationToRenriza(message, emailList);
	}
	
	private ArrayList<HashMap<String, String>> parseEmailListString(String emailListString) {
		ArrayList<HashMap<String, String>> emailList = new ArrayList<HashMap<String, String>>();
		
		if (emailListString != null) {
			String[] emails = emailListString.split(", ");
			for (String email : emails) {
				email = email.trim();
				
				// address is the text between '<' and '>', if present
				String emailAddress = email;
				
				int leftBracketPosition = email.indexOf('<');
				int rightBracketPosition = email.indexOf('>');
				// A '>' with no '<' gives a left index of -1, so the address becomes the text
				// before '>'.
				if (rightBracketPosition > leftBracketPosition) {
					emailAddress = email.substring(leftBracketPosition + 1,  rightBracketPosition).trim();
				}
				
				// Empty entries, such as those from a trailing ", ", are dropped.
				if (emailAddress.length() > 0) {
					HashMap<String, String> emailInfoMap = new HashMap<String, String>();
					// A name is stored only when '<' is not the first character.
					if (leftBracketPosition > 0) {
						emailInfoMap.put(KEY_EMAIL_DISPLAY_NAME, email.substring(0, leftBracketPosition).trim());
					}
					emailInfoMap.put(KEY_EMAIL_ADDRESS, emailAddress);
					emailList.add(emailInfoMap);
				}
			}
		}
		
		return emailList;
	}
	
	@SuppressLint("NewApi")
	private boolean sendInvitationToRenriza(String message, ArrayList<HashMap<String, String>> emailList) {
		boolean result = false;
		
		if (emailList == null || emailList.size() == 0) {
			alertEmailEmpty();
		} else {
			// check email validity
			JSONArray emails = new JSONArray();
			for (HashMap<String, String> map : emailList) {
				String emailAddress = map.get(KEY_EMAIL_ADDRESS);
				// One bad address stops the whole send, so nothing is posted.
				if (!Patterns.EMAIL_ADDRESS.matcher(emailAddress).matches()) {
					alertEmailInvalid(emailAddress);		
					return result;
				} else {
					emails.put(emailAddress);
				}
			}
			
			// send invitation
			AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {				
				@Override
				protected void onPreExecute() {
					hideKeyboard();
					
					if (mProgressDialog != null) {
						mProgressDialog.show();
					}
				}
				
				@Override
				protected Integer doInBackground(Void... params) {
					
					String urlStr = ServerManager.getRestAPIBaseUrl() + "/share/invite";
					LogUtils.println("invitation url: " + urlStr);
					String partnerId = "iSecurityPlus";
					String locale = getString(R.string.ap_language_id);
					String sessionId = ServerManager.getSessionId();
					
					JSONObject postData = new JSONObject();
					// On JSONException the payload may be only partly filled, and the request is
					// still sent.
					try {
						postData.put("emails", emails);
						postData.put("note", message);
						postData.put("camAlias", alias);
						
						LogUtils.println("postData: " + postData.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					try {
						URL url = new URL(urlStr);
						HttpURLConnection huc = (HttpURLConnection) url.openConnection();
						huc.addRequestProperty("RenrizaPartnerId", partnerId);
						huc.addRequestProperty("RenrizaLocale", locale);
						huc.setRequestProperty("Authorization", "RenrizaSession " + sessionId);
						huc.setRequestProperty("Content-Type", "application/json;charset=UTF-8");  
						huc.setRequestProperty("AntiCSRF", "AntiCSRF"); 
						huc.setDoOutput(true);
						OutputStreamWriter osw = new OutputStreamWriter(huc.getOutputStream());
						String requestBody = postData.toString();
						LogUtils.println("requestBody: " + requestBody);
						osw.write(requestBody);
						osw.close();
						
						// For error statuses, getInputStream throws IOException, so those
						// responses reach the catch and return null.
						int responseCode = huc.getResponseCode();
						
						InputStream is = huc.getInputStream();
						
						BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
						StringBuffer content = new StringBuffer();
						String line;
						while ((line = reader.readLine()) != null) {
							content.append(line);
						}
						String contentStr = content.toString();
						LogUtils.println("responseBody: " + contentStr);
						reader.close();
						huc.disconnect();
						
						return responseCode;	
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					
					// A null result tells onPostExecute that the request failed.
					return null;
				}
				
				@Override
				protected void onPostExecute(Integer responseCode) {
					// The dialog is dismissed before the isAdded check so it never stays on screen
					// after the user leaves.
					if (mProgressDialog != null) {
						mProgressDialog.dismiss();
					}
					// the user may have left the screen while the request ran
					if (!isAdded()) {
						return;
					}
					
					// a null code means the request failed
					switch (responseCode != null ? responseCode : -1) {
						// Only exactly 200 counts as success; any other code, including other 2xx
						// codes, shows the failure alert.
						case 200:
							AlertDialogManager.alert(getActivity(), R.string.InviteFriends, R.string.InviteFriendsSuccessAlertMessage);
							// go back to previous page
							getFragmentManager().popBackStack();
							break;
						default:
							AlertDialogManager.alert(getActivity(), R.string.InviteFriends, R.string.InviteFriendsFailureAlertMessage);
							
							break;
					}
				}
			};
			// From Honeycomb on, the task runs on the thread pool instead of the default serial
			// executor.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				task.execute();
			}
			
			result = true;
		}
		
		return result;
	}
	
	private void alertEmailEmpty() {
		AlertDialogManager.alert(getActivity(), getString(R.string.app_name), getString(R.string.InviteFriendsEmailEmptyErrorMessage),
				R.string.ok_button_title, null, 0, null);
	}
	
	private void alertEmailInvalid(String email) {
		// The rejected address is put into the localized error message through String.format.
		AlertDialogManager.alert(getActivity(), getString(R.string.app_name), String.format(getString(R.string.InviteFriendsEmailInvalidErrorMessage), email),
				R.string.ok_button_title, null, 0, null);
	}
	
	private void hideKeyboard() {
		try {
			// Any exception is swallowed, such as getCurrentFocus() returning null when no view
			// has focus, or getActivity() being null after detach.
			InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {
			// just prevent this exception
		}
	}
}
