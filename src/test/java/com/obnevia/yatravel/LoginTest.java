/*
 * Logs in through LoginActivity against the backend and checks the global login fields on
 * YaTravel, the USEINFO preferences, and how the screen closes. The login helper picks the member
 * or admin mode through the logintype extra, types the credentials and presses login. Success sets
 * the static fields, stores the name, returns RESULT_OK and finishes; failure leaves the fields
 * empty and keeps the screen open.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	/**
	 * The logintype extra must be set before setup, because the screen reads it while it is being
	 * created; the admin test shows it pre-ticks the admin checkbox.
	 */
	private Activity login(String type, String name, String password) {
		Activity activity = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("logintype", type))
				.setup().get();
		((EditText) activity.findViewById(R.id.editText_login)).setText(name);
		((EditText) activity.findViewById(R.id.editText_password)).setText(password);
		activity.findViewById(R.id.button_login).performClick();
		return activity;
	}

	@Test
	public void memberLoginIsKeptInUseinfo() {
		Activity activity = login("normal", "xiaoli@example.com", "123456");
		// The member's type, name and id all come from the backend's reply; only the email and
		// password are typed in.
		assertEquals("normal", YaTravel.loginMemberType);
		assertEquals("小李", YaTravel.loginMemberName);
		// A member and an admin can both have id 1, so loginMemberType is what tells the two
		// apart.
		assertEquals(1, YaTravel.loginMemberId);
		// The name is also written to the USEINFO preferences, which is where a later app start
		// reads the login back.
		SharedPreferences settings = activity.getSharedPreferences("USEINFO", 0);
		assertEquals("小李", settings.getString("loginMemberName", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void adminLoginSetsTheAdmin() {
		Activity activity = login("admin", "hzadmin", "admin123");
		assertTrue(((CheckBox) activity.findViewById(R.id.checkBox_loginAdmin)).isChecked());
		assertEquals("admin", YaTravel.loginMemberType);
		assertEquals("杭州市旅游局", YaTravel.loginMemberName);
		assertEquals(1, YaTravel.loginMemberId);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wrongPasswordFailsAndLeavesNobodyLoggedIn() {
		Activity activity = login("normal", "xiaoli@example.com", "654321");
		assertEquals("网络不给力，登录失败，请重试。", ShadowToast.getTextOfLatestToast());
		// An empty type and id 0 are the logged-out state; a wrong password must not leave a
		// partial login behind.
		assertEquals("", YaTravel.loginMemberType);
		assertEquals(0, YaTravel.loginMemberId);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void adminCheckboxSwitchesTheLoginHint() {
		Activity activity = Robolectric.buildActivity(LoginActivity.class, new Intent().putExtra("logintype", "normal"))
				.setup().get();
		EditText login = (EditText) activity.findViewById(R.id.editText_login);
		assertEquals("请输入登录邮箱", login.getHint().toString());
		// Toggling the checkbox switches the field's hint from email to login name; the field
		// itself stays the same view.
		activity.findViewById(R.id.checkBox_loginAdmin).performClick();
		assertEquals("请输入登录名", login.getHint().toString());
	}
}
