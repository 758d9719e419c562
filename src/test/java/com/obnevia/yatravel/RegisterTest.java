/*
 * Registers members through RegisterActivity and checks both the client-side field checks and the
 * backend's answer. register fills every field and presses the button; error reads the text view
 * where all validation messages collect, one per line with CRLF. login asks the backend directly
 * to confirm what was actually stored, such as the phone number.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class RegisterTest extends AppTest {

	/**
	 * Builds a fresh activity for each call, so several registrations in one test do not share any
	 * form state.
	 */
	private Activity register(String email, String name, String password, String confirm, String phone) {
		Activity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editText_email)).setText(email);
		((EditText) activity.findViewById(R.id.editText_username)).setText(name);
		((EditText) activity.findViewById(R.id.editText_password)).setText(password);
		((EditText) activity.findViewById(R.id.editText_passwordconfim)).setText(confirm);
		((EditText) activity.findViewById(R.id.editText_phone)).setText(phone);
		activity.findViewById(R.id.button_regist).performClick();
		return activity;
	}

	/**
	 * Every failed check adds its own line to this view, so one assertion covers all the fields at
	 * once.
	 */
	private static String error(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textView_registreturn)).getText().toString();
	}

	/** The backend's reply to a login with the password abc123. */
	private static String login(String email) {
		// Bypasses the app screens and posts straight to the backend; the reply text is only
		// searched for the phone number.
		return Util.postToServer(YaTravel.serverBaseUrl + "/appnodes/login_member",
				"{\"email\":\"" + email + "\",\"password\":\"abc123\"}");
	}

	@Test
	public void registeredMemberIsLoggedIn() throws Exception {
		Activity activity = register("wang@example.com", "小王", "abc123", "abc123", "13900000002");
		assertEquals("恭喜您注册成功", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		assertEquals("normal", YaTravel.loginMemberType);
		assertEquals("小王", YaTravel.loginMemberName);
		// The new member's id comes from the backend and must lie above 1, which is already the
		// existing member's id.
		assertTrue(YaTravel.loginMemberId > 1);
		assertTrue(login("wang@example.com").contains("13900000002"));
	}

	@Test
	public void shortPhoneFallsBackToTheDevicesNumber() throws Exception {
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		// A three-digit phone is rejected as invalid and the device's line number is stored
		// instead, so the shadowed TelephonyManager must be primed before registering.
		shadowOf(telephony).setLine1Number("13700000003");
		register("zhao@example.com", "小赵", "abc123", "abc123", "123");
		assertTrue(login("zhao@example.com").contains("13700000003"));
	}

	@Test
	public void registrationChecksTheFieldsBeforeSending() {
		// All four required fields are reported at once; phone is optional and has no empty
		// message.
		assertEquals("*邮箱地址不能为空\r\n*用户名不能为空\r\n*密码不能为空\r\n*重复密码不能为空\r\n", error(register("", "", "", "", "")));
		// Ten characters is the limit for both name and password: 11 characters trips both checks,
		// and the mismatching confirmation is not reported while the password is already invalid.
		assertEquals("*用户名不能超过10个字符\r\n*密码长度不能超过10个字符\r\n",
				error(register("a@b.cn", "12345678901", "12345678901", "1", "")));
		assertEquals("*邮箱地址格式不正确\r\n", error(register("a@b", "小王", "abc", "abc", "")));
		assertEquals("*两次输入的密码不一致\r\n", error(register("a@b.cn", "小王", "abc", "abd", "")));
		// None of the failed attempts above logs anyone in.
		assertEquals("", YaTravel.loginMemberType);
	}

	@Test
	public void takenEmailOrNameIsRefused() {
		// Email uniqueness is checked first; a free email with a taken name then fails on the name
		// instead.
		Activity activity = register("xiaoli@example.com", "小王", "abc", "abc", "");
		assertEquals("*您输入的邮箱地址已经存在\r\n", error(activity));
		assertFalse(activity.isFinishing());
		assertEquals("*您输入的用户名已经存在\r\n", error(register("new@example.com", "小李", "abc", "abc", "")));
	}

	@Test
	public void registrationWithoutTheBackendFails() {
		backend.stop();
		// With the backend down the email check cannot run, and the form reports that check as
		// failed rather than the email as taken.
		assertEquals("*邮箱地址验证失败，请重试\r\n", error(register("new@example.com", "小王", "abc", "abc", "")));
	}
}
