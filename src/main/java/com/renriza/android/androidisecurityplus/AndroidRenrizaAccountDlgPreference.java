/*
 * Edits a username and password pair kept as one "username:password" string. The constructor seeds
 * both from the XML defaultValue, and onBindDialogView copies them into the two edit fields. On
 * the positive button, onClick writes them back and persists the joined string, but only if both
 * fields are non-blank. The getters read the same two fields.
 */
package com.renriza.android.androidisecurityplus;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import java.util.StringTokenizer;

public class AndroidRenrizaAccountDlgPreference extends DialogPreference {
	
    EditText m_unameEdit = null;
    EditText m_pwdEdit = null;
    
    String m_unameDef = "";
    String m_pwdDef = "";

	public AndroidRenrizaAccountDlgPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		String upstr = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "defaultValue");
		if((upstr != null) && (upstr.length()>0)) {
			// Splits on ':' and skips empty tokens. "Admin : secret" gives "admin" and "secret",
			// and with "a:b:c" the third token is ignored. Fewer than two tokens leaves both
			// defaults empty.
			StringTokenizer st = new StringTokenizer(upstr, ":");
			if(st.countTokens()>=2) {
				m_unameDef = st.nextToken();
				m_pwdDef = st.nextToken();
				if(m_unameDef != null) m_unameDef = m_unameDef.trim().toLowerCase();
				if(m_pwdDef != null) m_pwdDef = m_pwdDef.trim();
			}
		}
	}

	@Override
	protected void onBindDialogView(View v) {
		m_unameEdit = (EditText)v.findViewById(R.id.settings_account_username_edit_text);
		m_pwdEdit = (EditText)v.findViewById(R.id.settings_account_password_edit_text);
		
		m_unameEdit.setText(m_unameDef);
		m_pwdEdit.setText(m_pwdDef);
	}

	@Override
	public void onClick(DialogInterface dlg, int which) {
		if ( which == DialogInterface.BUTTON_POSITIVE ) {
			String uname = m_unameEdit.getText().toString();
			String pwd = m_pwdEdit.getText().toString();
			// Blank input in either field discards the whole edit, so the previous values and the
			// stored string stay unchanged.
			if((uname.trim().length() > 0) && (pwd.trim().length() > 0)) {
				// Save account info
				m_unameDef = uname.trim().toLowerCase();
				m_pwdDef = pwd.trim();
				persistString(m_unameDef + ":" + m_pwdDef);
			}
		}
	}
	
	public String getUname() {
		return m_unameDef;
	}

	public String getPwd() {
		return m_pwdDef;
	}

	public String getUnamePwd() {
		return m_unameDef + ":" + m_pwdDef;
	}

	/**
	 * Normalizes the same way as the constructor but does not persist anything; the next dialog
	 * shows these values.
	 */
	public void setUnamePwd(String uname, String pwd) {
		m_unameDef = uname;
		m_pwdDef = pwd;
		if(m_unameDef != null) m_unameDef = m_unameDef.trim().toLowerCase();
		if(m_pwdDef != null) m_pwdDef = m_pwdDef.trim();
	}
}
