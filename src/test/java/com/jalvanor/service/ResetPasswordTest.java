/*
 * Tests the reset-password screen end to end. A user is registered and logged in against the test
 * server, its ids and token are saved to preferences, and ResetPassword is opened. save fills both
 * fields and presses save: a mismatched or empty pair shows the mismatch alert, and a matching
 * pair leads to Login and stores the new password. The test then logs in with that password.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.widget.EditText;

import com.jalvanor.utility.Cryptography;

import org.json.JSONObject;
import org.junit.Test;

public class ResetPasswordTest extends AppTestBase {

	private ResetPassword reset;

	private void save(String pass, String confirm) {
		((EditText) reset.findViewById(R.id.resetpass_new_editText)).setText(pass);
		((EditText) reset.findViewById(R.id.resetpass_confirm_editText)).setText(confirm);
		reset.findViewById(R.id.resetpass_save_button).performClick();
	}

	@Test
	public void changesTheResetPasswordThenLogsInWithIt() throws Exception {
		post("req=regis&sid=SV002");
		// The login request sends the MD5 hash of the password, not the plain text.
		String login = post("req=login&User=SV002&pass=" + Cryptography.md5("5678"));
		assertEquals("T", new JSONObject(login).getJSONObject("login").getString("LoginStatus"));
		ManageData.savePre(app, "ServiceId", "SV002");
		ManageData.savePre(app, "user", "SV002");
		ManageData.savePre(app, "TokenId", new JSONObject(login).getJSONObject("login").getString("TokenId"));
		reset = open(ResetPassword.class, new Intent());

		save("4321", "4322");
		assertEquals(app.getString(R.string.pass_mismatch), alertText());
		save("", "");
		// Two empty fields are equal, yet they are still refused with the mismatch message.
		assertEquals(app.getString(R.string.pass_mismatch), alertText());

		save("4321", "4321");
		waitForStart(reset, Login.class);
		assertEquals("4321", ManageData.retrievePre(app, "pass"));

		Login screen = open(Login.class, new Intent());
		((EditText) screen.findViewById(R.id.login_pass_editText)).setText("4321");
		screen.findViewById(R.id.login_check_button).performClick();
		waitForStart(screen, MainOLT.class);
		assertFalse(ManageData.retrievePre(app, "SAVE_RSCODE").isEmpty());
	}
}
