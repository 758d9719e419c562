/*
 * Exercises the ten place detail screens with intents built from seeded places. Covers the shown
 * fields, the photo download into uploads, both dial buttons, the more-comments and new-comment
 * buttons with and without a login, and the go result. Also checks that a photo cut off
 * mid-transfer leaves no file, and that an invalid phone number is refused.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

public class DetailScreenTest extends AppTest {
	/**
	 * TITLES[i] is a seeded place of the category whose screen is SCREENS[i], in the same order as
	 * MainActivity's POP_ACTIVITIES.
	 */
	private static final String[] TITLES = { "延安路交通管制", "知味小馆", "湖畔茶馆", "湖滨景区", "丝绸特产店", "西湖宾馆", "断桥残雪",
			"游客咨询中心", "湖滨急救站", "湖滨停车场" };
	private static final Class<?>[] SCREENS = { TraficPopActivity.class, FoodPopActivity.class, FunPopActivity.class,
			ScenicPopActivity.class, ShopPopActivity.class, HotalPopActivity.class, SightsPopActivity.class,
			InformationPopActivity.class, RescuePopActivity.class, ParkPopActivity.class };

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void detailScreenShowsThePlaceAndItsPhotosAndActions() throws Exception {
		Activity food = Robolectric.buildActivity(FoodPopActivity.class, detailIntent("知味小馆", FoodPopActivity.class))
				.setup().get();
		assertEquals("知味小馆", text(food, R.id.textView_title));
		assertEquals("杭州市西湖区", text(food, R.id.textView_detailAddress));
		assertEquals("80元", text(food, R.id.textView_price));
		// A delta of 0 means the rating must be exactly 4.
		assertEquals(4, ((RatingBar) food.findViewById(R.id.ratingBar)).getRating(), 0);
		assertEquals("共有 1 条评论", text(food, R.id.textView_commentcounts));
		assertEquals("东坡肉肥而不腻，值得一试。", text(food, R.id.textView_comment));

		// The loading label turns invisible once the photo task ends, and only then is the file
		// checked.
		waitFor(() -> food.findViewById(R.id.textView_imageloading).getVisibility() == View.INVISIBLE);
		assertTrue(new File(YaTravel.localAppPath + "/uploads/food1.png").exists());
		// One downloaded photo gives one page in the pager.
		assertEquals(1, ((ViewPager) food.findViewById(R.id.viewpager)).getAdapter().getCount());

		food.findViewById(R.id.textView_phone).performClick();
		// getNextStartedActivity removes the intent from the queue, so the next check sees the
		// intent the following click starts.
		assertEquals("tel:0571-87000000", shadowOf(food).getNextStartedActivity().getDataString());
		food.findViewById(R.id.textView_toushu).performClick();
		assertEquals("tel:0571-96123", shadowOf(food).getNextStartedActivity().getDataString());

		food.findViewById(R.id.button_morecomment).performClick();
		Intent more = shadowOf(food).getNextStartedActivity();
		assertEquals(CommentsActivity.class.getName(), more.getComponent().getClassName());
		// The more-comments intent carries the commenters' names as a string list.
		assertEquals(Arrays.asList("小李"), more.getStringArrayListExtra("commentUserlist"));

		// While logged out, the new-comment button asks for a normal-member login first.
		food.findViewById(R.id.button_newcomment).performClick();
		Intent login = shadowOf(food).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("normal", login.getStringExtra("logintype"));
		// With the login fields set directly, the same button opens CommentActivity for place id
		// 2.
		YaTravel.loginMemberType = "normal";
		YaTravel.loginMemberId = 1;
		food.findViewById(R.id.button_newcomment).performClick();
		Intent comment = shadowOf(food).getNextStartedActivity();
		assertEquals(CommentActivity.class.getName(), comment.getComponent().getClassName());
		assertEquals(2, comment.getIntExtra("id", 0));

		// go sets RESULT_OK with FromNode "go" and finishes, which MainActivity.onActivityResult
		// turns into navigation.
		food.findViewById(R.id.imageView_go).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(food).getResultCode());
		assertEquals("go", shadowOf(food).getResultIntent().getStringExtra("FromNode"));
		assertTrue(food.isFinishing());
	}

	@Test
	public void everyCategoryOpensItsDetailScreen() {
		for (int i = 0; i < TITLES.length; i++) {
			// SCREENS holds Class<?>, so each entry is cast for buildActivity.
			@SuppressWarnings("unchecked")
			Activity screen = Robolectric
					.buildActivity((Class<Activity>) SCREENS[i], detailIntent(TITLES[i], SCREENS[i])).setup().get();
			assertEquals(TITLES[i], text(screen, R.id.textView_title));
			assertEquals("杭州市西湖区", text(screen, R.id.textView_detailAddress));
		}
	}

	@Test
	public void aPhotoDownloadThatBreaksOffLeavesNoFileBehind() throws Exception {
		// A server that sends the headers and the start of a photo, then drops the connection.
		ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			// Every connection is answered the same way until close() makes accept throw, which
			// ends the thread.
			while (true)
				try (Socket socket = server.accept()) {
					BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					// Reads and drops the request headers up to the blank line before answering.
					for (String line = request.readLine(); line != null && !line.isEmpty(); line = request.readLine())
						;
					// Announces a chunk of 400 hex, i.e. 1024 bytes, but only four bytes follow
					// before the socket closes, so the download breaks off.
					socket.getOutputStream().write(
							"HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n\u0089PNG".getBytes(StandardCharsets.ISO_8859_1));
				} catch (IOException e) {
					return;
				}
		}).start();
		try {
			for (int i = 0; i < TITLES.length; i++) {
				// The intent is built against the real backend, because detailIntent reads the
				// place from it. Only then is the url switched to the breaking server for the
				// photo.
				YaTravel.serverBaseUrl = "http://127.0.0.1:" + backend.port();
				// Each screen gets its own photo path, so one screen's leftover file cannot hide
				// another's.
				Intent intent = detailIntent(TITLES[i], SCREENS[i]).putStringArrayListExtra("photolist",
						new ArrayList<String>(Arrays.asList("/uploads/broken" + i + ".png")));
				YaTravel.serverBaseUrl = "http://127.0.0.1:" + server.getLocalPort();
				@SuppressWarnings("unchecked")
				Activity screen = Robolectric.buildActivity((Class<Activity>) SCREENS[i], intent).setup().get();
				// Waiting for the loading label ensures the download attempt is over before the
				// file is checked.
				waitFor(() -> screen.findViewById(R.id.textView_imageloading).getVisibility() == View.INVISIBLE);
				// The screen's class name labels the failure with the screen that left a file
				// behind.
				assertFalse(SCREENS[i].getSimpleName(),
						new File(YaTravel.localAppPath + "/uploads/broken" + i + ".png").exists());
			}
		} finally {
			// Closing in finally also ends the accept thread, even when an assertion fails.
			server.close();
		}
	}

	@Test
	public void funMoreCommentsListsTheCommentsWithTheirAnswers() {
		Activity fun = Robolectric.buildActivity(FunPopActivity.class, detailIntent("湖畔茶馆", FunPopActivity.class))
				.setup().get();
		fun.findViewById(R.id.button_morecomment).performClick();
		Intent more = shadowOf(fun).getNextStartedActivity();
		// The fun screen's more-comments intent also carries the official answers.
		assertEquals(Arrays.asList("欢迎再次光临。"), more.getStringArrayListExtra("commentAnswerlist"));

		// The captured intent is given to CommentsActivity to check how a row shows a comment with
		// its answer.
		Activity comments = Robolectric.buildActivity(CommentsActivity.class, more).setup().get();
		ListView list = (ListView) comments.findViewById(R.id.listView_comments);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("评弹很好听，茶也不错。", ((TextView) row.findViewById(R.id.ItemBody)).getText().toString());
		assertEquals("官方回复：", ((TextView) row.findViewById(R.id.ItemAnswerTitle)).getText().toString());
		assertEquals("欢迎再次光临。", ((TextView) row.findViewById(R.id.ItemAnswer)).getText().toString());
	}

	@Test
	public void sightsShowsAndDialsItsPhoneAndRefusesAMissingOne() {
		Intent intent = detailIntent("断桥残雪", SightsPopActivity.class);
		Activity sights = Robolectric.buildActivity(SightsPopActivity.class, intent).setup().get();
		assertEquals("0571-87000000", text(sights, R.id.textView_phone));
		sights.findViewById(R.id.textView_phone).performClick();
		assertEquals("tel:0571-87000000", shadowOf(sights).getNextStartedActivity().getDataString());

		// With the phone extra set to the text "null", the click must start nothing and show a
		// toast instead.
		intent.putExtra("phone", "null");
		// A fresh activity reads the changed intent; the earlier one keeps its own.
		sights = Robolectric.buildActivity(SightsPopActivity.class, intent).setup().get();
		sights.findViewById(R.id.textView_phone).performClick();
		assertEquals(null, shadowOf(sights).getNextStartedActivity());
		assertEquals("电话号码不正确", ShadowToast.getTextOfLatestToast());
	}
}
