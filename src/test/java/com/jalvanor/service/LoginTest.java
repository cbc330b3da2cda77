/*
 * Tests the Login screen against the local server: registering the phone with a service id, then
 * logging in with a password online and offline. It also covers the panel that sets the service
 * URL, the warning about closes left unsent, and the version and device-id labels. Each test opens
 * a fresh Login through start() and acts on its fields; the settings read through ManageData show
 * what the screen kept.
 */
package com.jalvanor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

public class LoginTest extends AppTestBase {

	private Login login;

	/**
	 * Stores the opened screen in the field that type and clickLogin act on, so it must be called
	 * before either.
	 */
	private Login start() {
		login = open(Login.class, new Intent());
		return login;
	}

	private void type(int id, String text) {
		((EditText) login.findViewById(id)).setText(text);
	}

	private void clickLogin() {
		login.findViewById(R.id.login_check_button).performClick();
	}

	@Test
	public void registersThePhoneWithAServiceId() {
		start();
		// Before registration only the user field takes input.
		assertFalse(login.findViewById(R.id.login_pass_editText).isEnabled());
		type(R.id.login_user_editText, "SV001");
		clickLogin();

		// On success the id and the service name are saved and the fields swap: password on, user
		// off.
		waitForAlert(app.getString(R.string.id_msg_register_complete));
		assertEquals("SV001", ManageData.retrievePre(app, "ServiceId"));
		assertEquals("Bangna Distribution Center", ManageData.retrievePre(app, "ServiceName"));
		assertTrue(login.findViewById(R.id.login_pass_editText).isEnabled());
		assertFalse(login.findViewById(R.id.login_user_editText).isEnabled());
	}

	@Test
	public void unknownServiceIdIsRefused() {
		start();
		type(R.id.login_user_editText, "SV999");
		clickLogin();

		waitForAlert("SV999 is not known");
		// A refused id saves nothing, so the setting still reads as empty.
		assertEquals("", ManageData.retrievePre(app, "ServiceId"));
		assertFalse(login.findViewById(R.id.login_pass_editText).isEnabled());
	}

	@Test
	public void logsInLoadsMasterDataAndOpensTheShipment() throws Exception {
		// SV001 is registered on the server first and the id saved, so the screen opens in the
		// password state with the id filled in.
		post("req=regis&sid=SV001");
		ManageData.savePre(app, "ServiceId", "SV001");
		start();
		assertEquals("SV001", ((TextView) login.findViewById(R.id.login_user_editText)).getText().toString());
		type(R.id.login_pass_editText, "1234");
		clickLogin();

		waitForStart(login, MainOLT.class);
		assertEquals("1234", ManageData.retrievePre(app, "pass"));
		// Login also saves master data; its StatusList here has five items.
		assertEquals(5, new JSONObject(ManageData.retrievePre(app, "SAVE_RSCODE")).getJSONObject("StatusList").getJSONArray("Item").length());
		// The login screen finishes once it hands over to MainOLT.
		assertTrue(login.isFinishing());
	}

	@Test
	public void passwordLengthWrongPasswordAndUnregisteredPhone() throws Exception {
		post("req=regis&sid=SV001");
		ManageData.savePre(app, "ServiceId", "SV001");
		start();
		// Two characters are refused at once with an alert.
		type(R.id.login_pass_editText, "12");
		clickLogin();
		assertTrue(alertText().startsWith("รหัสผ่านต้อง"));
		// Queued work is drained first, so a request sent anyway would have finished before
		// TokenId is read.
		idle();
		assertEquals("", ManageData.retrievePre(app, "TokenId"));

		type(R.id.login_pass_editText, "9999");
		clickLogin();
		waitForAlert("Wrong password");
		// A wrong password clears the password field.
		assertEquals("", ((TextView) login.findViewById(R.id.login_pass_editText)).getText().toString());

		// SV002 is not registered in this test, so login is refused and the screen returns to the
		// registration state with ServiceId cleared.
		ManageData.savePre(app, "ServiceId", "SV002");
		type(R.id.login_user_editText, "SV002");
		type(R.id.login_pass_editText, "5678");
		clickLogin();
		waitForAlert("not registered");
		assertEquals("", ManageData.retrievePre(app, "ServiceId"));
		assertTrue(login.findViewById(R.id.login_user_editText).isEnabled());
		assertFalse(login.findViewById(R.id.login_pass_editText).isEnabled());
	}

	@Test
	public void resetPasswordOpensResetPassword() throws Exception {
		// With SV002 registered, password 5678 gets a reply asking for a reset; accepting opens
		// ResetPassword with a TokenId already saved.
		post("req=regis&sid=SV002");
		ManageData.savePre(app, "ServiceId", "SV002");
		start();
		type(R.id.login_pass_editText, "5678");
		clickLogin();

		waitForAlert("reset");
		press(AlertDialog.BUTTON_POSITIVE);
		waitForStart(login, ResetPassword.class);
		assertFalse(ManageData.retrievePre(app, "TokenId").isEmpty());
	}

	@Test
	public void offlineLoginWithTheSavedUserOnly() {
		ManageData.savePre(app, "ServiceId", "SV001");
		ManageData.savePre(app, "user", "SV001");
		ManageData.savePre(app, "pass", "1234");
		// Offline login needs the saved user, the saved password and a LastTimeData value.
		ManageData.savePre(app, "LastTimeData", "17/12/2026 08:00");
		setOnline(false);
		start();

		type(R.id.login_pass_editText, "4321");
		clickLogin();
		// A password that differs from the saved one is refused without the network.
		assertEquals(app.getString(R.string.id_msg_user_invalid), alertText());

		type(R.id.login_pass_editText, "1234");
		clickLogin();
		waitForStart(login, MainOLT.class);

		// Once LastTimeData is cleared there is no saved data, so even the right password gets the
		// offline alert.
		ManageData.savePre(app, "LastTimeData", "");
		start();
		type(R.id.login_pass_editText, "1234");
		clickLogin();
		assertEquals(app.getString(R.string.id_msg_internet_offline), alertText());
	}

	@Test
	public void failedRegistrationWithNothingSavedOffersNoOfflineUse() {
		// Nothing answers on port 1 at localhost, so registration fails; with nothing saved, the
		// alert below is shown instead of offline use.
		ManageData.savePre(app, "saveservice", "http://127.0.0.1:1/MChannel.aspx?");
		start();
		type(R.id.login_user_editText, "SV001");
		clickLogin();

		waitForAlert("ผู้ใช้งานไม่ตรงกัน");
	}

	@Test
	public void setServicePanelSavesCancelsAndResets() {
		start();
		View panel = login.findViewById(R.id.login_layout_setservice);
		EditText url = login.findViewById(R.id.login_geturlset_editText);
		login.findViewById(R.id.login_setservice_button).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Opening the panel fills the field with the current service URL.
		assertEquals(server.url(), url.getText().toString());

		url.setText("http://127.0.0.1:1/MChannel.aspx?");
		login.findViewById(R.id.login_cancelservice_button).performClick();
		// Cancel hides the panel and keeps the saved URL, whatever was typed.
		assertEquals(View.GONE, panel.getVisibility());
		assertEquals(server.url(), ManageData.retrievePre(app, "saveservice"));

		login.findViewById(R.id.login_setservice_button).performClick();
		url.setText("http://127.0.0.1:1/MChannel.aspx?");
		login.findViewById(R.id.login_saveservice_button).performClick();
		assertEquals("http://127.0.0.1:1/MChannel.aspx?", ManageData.retrievePre(app, "saveservice"));

		login.findViewById(R.id.login_setservice_button).performClick();
		login.findViewById(R.id.login_resetservice_button).performClick();
		// Reset saves the built-in URL, not the one typed before.
		assertEquals("https://apiservice.service.example/MChannel.aspx?", ManageData.retrievePre(app, "saveservice"));
	}

	@Test
	public void warnsAboutClosesThePreviousUserLeftUnsent() {
		ManageData.savePre(app, "user", "SV001");
		ManageData.savePre(app, "SAVE_QKEY_OFFLINE", "D1001,Q10011/D1001,Q10012/");
		// A saved close request for Q10012 under the earlier user is what triggers the warning on
		// start.
		ManageData.savePre(app, "closejobs" + "Q10012", server.url() + "req=closeq&qkey=Q10012&token=");
		start();

		assertTrue(alertText().startsWith("ผู้ใช้งานเดิมยังไม่ได้ปิดงานค้าง"));
	}

	@Test
	public void showsVersionAndDeviceIdsOnceThePhoneStateIsAllowed() {
		// Only location is granted, so the screen asks for READ_PHONE_STATE with request code 123.
		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		assertEquals("Version PRD1.0", ((TextView) login.findViewById(R.id.login_version_TextView)).getText().toString());
		assertEquals(123, shadowOf(login).getLastRequestedPermission().requestCode);
		assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(login).getLastRequestedPermission().requestedPermissions[0]);

		shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(phone).setDeviceId("356938035643809");
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
		// The grant is delivered by hand with the same code; the labels then show the device id
		// and the Android id set above.
		login.onRequestPermissionsResult(123, new String[] { Manifest.permission.READ_PHONE_STATE },
				new int[] { PackageManager.PERMISSION_GRANTED });

		assertEquals("IMEI: 356938035643809", ((TextView) login.findViewById(R.id.login_IMEI_TextView)).getText().toString());
		assertEquals("Android Id: a1b2c3d4", ((TextView) login.findViewById(R.id.login_androidID_TextView)).getText().toString());
	}
}
