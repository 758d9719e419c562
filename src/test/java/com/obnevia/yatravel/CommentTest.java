/*
 * Posts comments through CommentActivity as member 1 on the place with id 2. Checks the toast,
 * whether the screen closes, and what the backend stored.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CommentTest extends AppTest {

	private Activity write(String body) {
		// Sets the static login fields directly instead of going through a login screen.
		YaTravel.loginMemberType = "normal";
		YaTravel.loginMemberId = 1;
		Intent intent = new Intent().putExtra("id", 2);
		Activity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.editText_commentbody)).setText(body);
		activity.findViewById(R.id.button_send).performClick();
		return activity;
	}

	@Test
	public void sentCommentIsStoredForAudit() throws Exception {
		Activity activity = write("小馆的龙井虾仁也很好吃。");
		assertEquals("恭喜您发布评论成功，等待系统审核通过", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		// The stored comment is matched only up to created_at's opening quote, because that value
		// differs on every run.
		assertTrue(get("/appnodes/get_member_comments?member_id=1")
				.contains("{\"body\":\"小馆的龙井虾仁也很好吃。\",\"created_at\":\""));
		// The place still lists one comment after the post, so the new comment is not shown before
		// audit.
		assertEquals(1, node("知味小馆").mCommentList.size());
	}

	@Test
	public void emptyCommentIsRefused() throws Exception {
		// Snapshot taken first, so an identical reply afterwards shows that nothing was stored.
		String before = get("/appnodes/get_member_comments?member_id=1");
		Activity activity = write("");
		assertEquals("评论内容不能为空", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		assertEquals(before, get("/appnodes/get_member_comments?member_id=1"));
	}

	@Test
	public void commentRefusedByTheServerKeepsTheScreen() {
		// Member id 0, the logged-out value, makes the server refuse the post.
		YaTravel.loginMemberId = 0;
		Intent intent = new Intent().putExtra("id", 2);
		Activity activity = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
		((EditText) activity.findViewById(R.id.editText_commentbody)).setText("没有登录");
		activity.findViewById(R.id.button_send).performClick();
		assertEquals("网络不给力，发布评论失败，请重试", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
