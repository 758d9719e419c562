/*
 * Covers the settings screen and the small screens it leads to: navigation when logged out, a
 * member's audited comments and logout, the share clipboard, the about page, and how a login is
 * restored at app start. Login state lives both in YaTravel's static fields and in the USEINFO
 * preferences; writeMemberLoginSetting writes the preferences, and the application's onCreate
 * reads them back into the fields.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class SettingTest extends AppTest {

	private Activity open() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Consumes the next started intent, so successive calls check successive clicks in order.
	 */
	private static String started(Activity activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void settingsReachTheirScreens() {
		Activity activity = open();
		// Logged out, the screen shows the placeholder name and hides the logout button.
		assertEquals("未登录", ((TextView) activity.findViewById(R.id.TextView_loginname)).getText().toString());
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_loginout).getVisibility());
		activity.findViewById(R.id.Layout_goabout).performClick();
		assertEquals(AboutActivity.class.getName(), started(activity));
		activity.findViewById(R.id.Layout_goshare).performClick();
		assertEquals(ShareActivity.class.getName(), started(activity));
		activity.findViewById(R.id.button_goregist).performClick();
		assertEquals(RegisterActivity.class.getName(), started(activity));
		activity.findViewById(R.id.button_gologin).performClick();
		Intent login = shadowOf(activity).getNextStartedActivity();
		// The login button opens the login screen with logintype "admin".
		assertEquals("admin", login.getStringExtra("logintype"));
		activity.findViewById(R.id.Layout_goanswer).performClick();
		// The comments entry needs a login, so when logged out it only shows a toast.
		assertEquals("请先进行登录", ShadowToast.getTextOfLatestToast());

		// The input entry does not start a screen; it returns RESULT_OK with FromNode "goinput"
		// and finishes, leaving the map to open the add-place screen.
		activity.findViewById(R.id.Layout_goinput).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("goinput", shadowOf(activity).getResultIntent().getStringExtra("FromNode"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void memberSeesTheirAuditedCommentsAndLogsOut() throws Exception {
		// Stores member 1 before the screen opens, so the screen reads the login when it is
		// created.
		YaTravel.writeMemberLoginSetting(useinfo(), member(1, "小李"));
		Activity activity = open();
		assertEquals("小李", ((TextView) activity.findViewById(R.id.TextView_loginname)).getText().toString());
		// Comments load asynchronously, so the click is repeated inside the poll until the started
		// intent carries the four audited comments.
		waitFor(() -> {
			activity.findViewById(R.id.Layout_goanswer).performClick();
			return shadowOf(activity).getNextStartedActivity().getStringArrayListExtra("commentBodylist").size() == 4;
		});

		activity.findViewById(R.id.button_loginout).performClick();
		assertEquals("", YaTravel.loginMemberName);
		// Logout also clears the stored id to 0; -1 is only the default returned when the key is
		// missing.
		assertEquals(0, useinfo().getInt("loginMemberId", -1));
		assertTrue(activity.isFinishing());
	}

	private static SharedPreferences useinfo() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("USEINFO", 0);
	}

	/**
	 * Only the name and id matter to the login setting, so the other constructor arguments are
	 * null.
	 */
	private static Member member(int id, String name) {
		Member member = new Member(name, null, null, null);
		member.id = id;
		return member;
	}

	@Test
	public void shareCopiesTheDownloadAddress() {
		Activity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
		TextView android = (TextView) activity.findViewById(R.id.textView_androidurl);
		// Clicking the address copies the view's own text, so the assertion does not depend on
		// what the address is.
		android.performClick();
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(android.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("安卓版本的下载地址"));
	}

	@Test
	public void aboutOpensAndReturns() {
		Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
		activity.findViewById(R.id.imageView_return).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void loginIsKeptAcrossStarts() {
		YaTravel.writeMemberLoginSetting(useinfo(), member(1, "小李"));
		YaTravel.loginMemberType = "";
		YaTravel.loginMemberName = "";
		YaTravel.loginMemberId = 0;
		// The static fields are cleared first, so the assertion proves onCreate restored them from
		// the preferences rather than leaving them as they were.
		YaTravel.getInstance().onCreate();
		assertEquals(Arrays.asList("normal", "小李", 1),
				Arrays.asList(YaTravel.loginMemberType, YaTravel.loginMemberName, YaTravel.loginMemberId));
	}
}
