/*
 * Takes a new password twice and posts it only when both fields match and are non-empty. The
 * password is sent MD5-hashed, with the stored user and token, to the address in the "saveservice"
 * setting. The activity is its own ConnectionListener: startPOST shows a non-cancelable progress
 * dialog, and connectionFinish or connectionFail closes it. When RespStatus.Result is Y, the typed
 * password is saved under "pass" and Login is started. Any other reply shows the server's
 * ErrorMsg.
 */
package com.jalvanor.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jalvanor.utility.Cryptography;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Opened by Login when the password was reset: the user sets a new one, sent as req=resetpass.
 */
public class ResetPassword extends Activity implements ConnectionListener {

	private EditText newPass, confirmPass;
	private ProgressDialog dialog;
	/**
	 * pass holds the typed text from the click until the reply, so connectionFinish saves the same
	 * value that was hashed and sent.
	 */
	private String pass = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);

		newPass = (EditText) findViewById(R.id.resetpass_new_editText);
		confirmPass = (EditText) findViewById(R.id.resetpass_confirm_editText);
		Button save = (Button) findViewById(R.id.resetpass_save_button);

		save.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pass = newPass.getText().toString();
				// Empty input is refused even when both fields are empty, and any difference is
				// refused too, both with the mismatch message.
				if (pass.equals("") || !pass.equals(confirmPass.getText().toString())) {
					buildAlert(getResources().getString(R.string.pass_mismatch));
				} else {
					startPOST();
				}
			}
		});
	}

	private void startPOST() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("req", "resetpass"));
		nameValuePairs.add(new BasicNameValuePair("User", ManageData.retrievePre(getApplicationContext(), "user")));
		nameValuePairs.add(new BasicNameValuePair("token", ManageData.retrievePre(getApplicationContext(), "TokenId")));
		// Only the hash is sent, as 32 lowercase hex digits from Cryptography.md5.
		nameValuePairs.add(new BasicNameValuePair("pass", Cryptography.md5(pass)));
		nameValuePairs.add(new BasicNameValuePair("lang", Locale.getDefault().getLanguage()));

		// The dialog exists before the request starts, because both callbacks cancel it.
		dialog = drawProgressDialogs(this);
		Connection operate = new Connection(ManageData.retrievePre(getApplicationContext(), "saveservice"),
				nameValuePairs, Connection.TYPE_CONNECTION_POST);
		operate.listener = this;
		operate.beforeExcute("resetpass");
	}

	public ProgressDialog drawProgressDialogs(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setCancelable(false);
		dialog.setTitle(R.string.app_name);
		dialog.setMessage(getResources().getString(R.string.loading) + "...");
		dialog.show();
		return dialog;
	}

	private void buildAlert(String message) {
		new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.notifications))
				.setMessage(message).setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok), null).create().show();
	}

	@Override
	public void connectionFinish(JSONTokener tokener, String param, String data) {
		dialog.cancel();
		try {
			// A reply that is not JSON, or lacks RespStatus or Result, falls to the catch. It is
			// then reported as a connection problem, not as a server refusal.
			JSONObject resp = new JSONObject(data).getJSONObject("RespStatus");
			if (resp.getString("Result").equalsIgnoreCase("Y")) {
				ManageData.savePre(getApplicationContext(), "pass", pass);
				Toast.makeText(this, getResources().getString(R.string.pass_changed), Toast.LENGTH_SHORT).show();
				// Login is started fresh and this screen is finished, so Back does not return
				// here.
				startActivity(new Intent(getBaseContext(), Login.class));
				finish();
			} else {
				buildAlert(resp.getString("ErrorMsg"));
			}
		} catch (Exception e) {
			buildAlert(getResources().getString(R.string.check_internet));
		}
	}

	@Override
	public void connectionFail(String param) {
		dialog.cancel();
		buildAlert(getResources().getString(R.string.check_internet));
	}
}
