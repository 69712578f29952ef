/*
 * Drives the account screens end to end under Robolectric against the test server supplied by
 * CloudTest. The flows cover login, registration by phone or email, and password recovery. Each
 * flow fills EditTexts, clicks buttons and follows the Intents the activities start through
 * AppRunner. Each test then checks one of three things: the next activity started, a toast, or
 * what the server or local database recorded. Verification numbers and mailed passwords are read
 * back from the server's maps, so a test needs no outside mail or SMS service.
 */
package com.synotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.synotor.app.activity.EmailActivateActivity;
import com.synotor.app.activity.LoginActivity;
import com.synotor.app.activity.MailRegisterActivity;
import com.synotor.app.activity.MainActivity;
import com.synotor.app.activity.RegisterActivity;
import com.synotor.app.database.DeviceData;
import com.synotor.app.database.UsersCardData;
import com.sydelix.mobile.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest extends CloudTest {

	@Test
	public void logInSavesUserCardKeysAndDevicesAndPostsTheLoginEvent() throws Exception {
		// Account 13800000001 is expected to hold two devices and a card for company1, all written
		// locally by the login itself.
		assertStarts(MainActivity.class, login("13800000001", "123456"));
		assertEquals(2, new DeviceData(MyApplication.getInstance()).getDeviceList("13800000001").size());
		assertNotNull(new UsersCardData(MyApplication.getInstance()).getUsersCardDom("13800000001", "company1"));
		// The login event reaches the server after the login flow returns, so it is polled instead
		// of checked once.
		waitFor(() -> loginEventOf("13800000001"));
	}

	@Test
	public void registerByPhoneThenLogIn() throws Exception {
		// Login screen, then the register chooser, then the phone form, each opened from the
		// Intent the previous tap started.
		Activity form = tapAndOpen(tapAndOpen(start(), R.id.bt_register), R.id.phone_register);
		type(form, R.id.et_telephone, "+8613900000009");
		form.findViewById(R.id.bt_send_verifyNum).performClick();
		waitForToast(R.string.had_send_verifynum);
		// The verification number is the one the server stored for this phone when the send button
		// was tapped.
		type(form, R.id.et_captcha, server.verifyNums.get("+8613900000009"));
		type(form, R.id.et_nickname, "Neo");
		type(form, R.id.et_pwd, "pw1234");
		type(form, R.id.et_pwd_again, "pw1234");
		form.findViewById(R.id.bt_submit).performClick();
		// Registration success is shown by a return to LoginActivity within 10 seconds.
		assertStarts(LoginActivity.class, AppRunner.nextStarted(10000));
		assertStarts(MainActivity.class, login("+8613900000009", "pw1234"));
		// each request's worker ends once its answer is shown
		waitForWorkersOf(RegisterActivity.class);
		waitForWorkersOf(LoginActivity.class);
	}

	@Test
	public void registerByEmailThenLogIn() throws Exception {
		Activity form = tapAndOpen(tapAndOpen(start(), R.id.bt_register), R.id.mail_register);
		type(form, R.id.et_email, "new@example.com");
		type(form, R.id.et_nick, "Ann");
		type(form, R.id.et_email_pwd, "mail12");
		type(form, R.id.et_pwd_next, "mail12");
		// The email form leads to an activation notice instead of straight back to login.
		Activity notice = tapAndOpen(form, R.id.bt_register_submit);
		assertEquals(EmailActivateActivity.class, notice.getClass());
		// The notice reuses the id bt_register_submit for its own button, which leads on to
		// LoginActivity.
		notice.findViewById(R.id.bt_register_submit).performClick();
		assertStarts(LoginActivity.class, AppRunner.nextStarted(10000));
		assertStarts(MainActivity.class, login("new@example.com", "mail12"));
		waitForWorkersOf(MailRegisterActivity.class);
	}

	@Test
	public void recoverByPhoneThenLogInWithTheNewPassword() throws Exception {
		// Recovery starts from the forgotten-password button, then the phone option.
		Activity form = tapAndOpen(tapAndOpen(start(), R.id.bt_forgive_pwd), R.id.phone_user);
		type(form, R.id.et_captcha_telephone, "13800000002");
		form.findViewById(R.id.bt_captcha_send_verifyNum).performClick();
		waitForToast(R.string.had_send_verifynum);
		type(form, R.id.et_captcha_captcha, server.verifyNums.get("13800000002"));
		type(form, R.id.et_captcha_pwd, "fresh1");
		type(form, R.id.et_captcha_pwd_again, "fresh1");
		form.findViewById(R.id.bt_captcha_submit).performClick();
		assertStarts(LoginActivity.class, AppRunner.nextStarted(10000));
		assertStarts(MainActivity.class, login("13800000002", "fresh1"));
	}

	@Test
	public void recoverByEmailThenLogInWithTheMailedPassword() throws Exception {
		Activity form = tapAndOpen(tapAndOpen(start(), R.id.bt_forgive_pwd), R.id.mail_user);
		type(form, R.id.et_captcha_email, "guest@example.com");
		form.findViewById(R.id.bt_captcha_email_submit).performClick();
		assertStarts(LoginActivity.class, AppRunner.nextStarted(10000));
		// The server keeps the mailed password in the account record. The test asserts it differs
		// from the account's old password, 654321, so the login below proves the new one works.
		String mailed = server.accounts.get("13800000002").getString("password");
		assertTrue(!mailed.equals("654321"));
		assertStarts(MainActivity.class, login("13800000002", mailed));
	}

	@Test
	public void wrongPasswordShowsAccountPwdWrong() throws Exception {
		tryLogin("13800000001", "000000");
		waitForToast(R.string.account_pwd_wrong);
	}

	@Test
	public void emptyFieldsShowAccountPwdEmpty() throws Exception {
		start().findViewById(R.id.bt_login).performClick();
		waitForToast(R.string.account_pwd_empty);
	}

	@Test
	public void serverNotReachableShowsServerNotReact() throws Exception {
		// A port is bound and released at once, so nothing is expected to listen on it when the
		// login tries to connect.
		int closed;
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		MyApplication.getInstance().setServerUrl("http://127.0.0.1:" + closed);
		tryLogin("13800000001", "123456");
		waitForToast(R.string.server_not_react);
	}

	@Test
	public void mismatchedPasswordsThenWrongVerificationNumber() throws Exception {
		// Opening RegisterActivity directly skips the login screen, because only the form's own
		// checks are exercised here.
		Activity form = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		type(form, R.id.et_telephone, "13900000008");
		type(form, R.id.et_captcha, "123456");
		type(form, R.id.et_nickname, "Neo");
		type(form, R.id.et_pwd, "pw1234");
		type(form, R.id.et_pwd_again, "pw9999");
		form.findViewById(R.id.bt_submit).performClick();
		// The mismatch is caught before any request, since no verification number was ever sent.
		waitForToast(R.string.macth_pwd);
		type(form, R.id.et_pwd_again, "pw1234");
		form.findViewById(R.id.bt_submit).performClick();
		// With matching passwords the form goes on, and the server rejects 123456 because it never
		// issued a number for this phone.
		waitForToast(R.string.verify_num_wrong);
	}

	@Test
	public void registeredPhoneGetsNoVerificationNumber() throws Exception {
		Activity form = AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), RegisterActivity.class));
		type(form, R.id.et_telephone, "13800000001");
		form.findViewById(R.id.bt_send_verifyNum).performClick();
		waitForToast(R.string.account_had_registed);
		// An empty verifyNums map shows the server issued no number at all for the already
		// registered phone.
		assertTrue(server.verifyNums.isEmpty());
	}

	/** The server posts its events under its own lock, so they are read under it too. */
	private boolean loginEventOf(String username) {
		synchronized (server) {
			// Matches the JSON fragment "username":"…" in the text form of the collected events.
			return server.loginEvents.toString().contains("\"username\":\"" + username + "\"");
		}
	}

	private static Activity start() throws Exception {
		return AppRunner.launch(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
	}

	private static void tryLogin(String username, String password) throws Exception {
		Activity login = start();
		type(login, R.id.et_username, username);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.bt_login).performClick();
	}

	/** Taps a view and opens the activity it starts. */
	private static Activity tapAndOpen(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		// Waits up to 10 seconds for the started Intent; a null Intent fails the test here instead
		// of in launch.
		Intent next = AppRunner.nextStarted(10000);
		assertNotNull(next);
		return AppRunner.launch(next);
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	private static void assertStarts(Class<?> expected, Intent started) {
		assertNotNull(started);
		// Compares class names from the Intent's component, so the started activity itself need
		// not be created.
		assertEquals(expected.getName(), started.getComponent().getClassName());
	}
}
