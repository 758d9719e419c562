/*
 * Drives the add-place screen through Robolectric, checking its category drop-down, its validation
 * toast, the saved place, and the upload dialog that follows a save. open builds the screen from
 * the same extras the map sends: a position scaled by a million, a province and a city. submit
 * fills the form and presses save. Each test then reads the toast, the latest dialog, or the
 * stored place through node().
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class InputNodeTest extends AppTest {

	/**
	 * The city is the only extra that changes between tests, because the refusal test needs a city
	 * the backend does not know.
	 */
	private Activity open(String city) {
		Intent intent = new Intent().putExtra("lat", 30251000).putExtra("lng", 120151000).putExtra("province", "浙江省")
				.putExtra("city", city);
		return Robolectric.buildActivity(InputNodeActivity.class, intent).setup().get();
	}

	/**
	 * Sets the spinner before the text fields, then clicks save, so every call produces a fresh
	 * save attempt on the same screen; the info text is fixed, and the save test checks it against
	 * the stored place.
	 */
	private static void submit(Activity activity, String title, int category) {
		((Spinner) activity.findViewById(R.id.spinner_category)).setSelection(category);
		((EditText) activity.findViewById(R.id.editText_nodename)).setText(title);
		((EditText) activity.findViewById(R.id.editText_nodeinfo)).setText("新开的茶室");
		activity.findViewById(R.id.button_newnode).performClick();
	}

	@Test
	public void categoryDropDownShowsEveryCategoryWithItsOwnIcon() {
		Activity activity = open("杭州市");
		SpinnerAdapter adapter = ((Spinner) activity.findViewById(R.id.spinner_category)).getAdapter();
		// Fourteen categories, matching the fourteen labels that UtilTest maps to codes.
		assertEquals(14, adapter.getCount());
		// The expected icons are listed in spinner order, so index 9 here (icon_sfun) is the
		// category that submit(…, 9) later stores as "fun".
		int[] icons = { R.drawable.icon_sscenic, R.drawable.icon_ssights, R.drawable.icon_straffic,
				R.drawable.icon_sfood, R.drawable.icon_shotel, R.drawable.icon_spark, R.drawable.icon_category_stations,
				R.drawable.icon_srescue, R.drawable.icon_sinformation, R.drawable.icon_sfun, R.drawable.icon_sbank,
				R.drawable.icon_sshop, R.drawable.icon_spolice, R.drawable.icon_swc };
		for (int i = 0; i < icons.length; i++) {
			// A throwaway LinearLayout serves as parent so the row inflates with real layout
			// params; passing a null convertView forces a new row for each position.
			View row = adapter.getDropDownView(i, null, new LinearLayout(activity));
			assertEquals(adapter.getItem(i), ((TextView) row.findViewById(R.id.spinner_label)).getText().toString());
			ImageView icon = (ImageView) row.findViewById(R.id.spinner_icon);
			// Compares resource ids rather than pixels: the shadow records which drawable resource
			// the ImageView was built from.
			assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void addedPlaceOffersThePhotoUpload() throws Exception {
		Activity activity = open("杭州市");
		// An empty title must stop at the toast and not reach the backend, so the same activity
		// can be submitted again below.
		submit(activity, "", 9);
		assertEquals("请输入节点名称", ShadowToast.getTextOfLatestToast());

		submit(activity, "湖边茶室", 9);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("是否要上传节点图片到《智游天下》后台？",
				((TextView) dialog.findViewById(R.id.message)).getText().toString());
		// The place is already stored before the dialog is answered, so the upload choice never
		// decides whether the save happens.
		assertEquals("fun", node("湖边茶室").getCategory());
		assertEquals("新开的茶室", node("湖边茶室").getInfo());

		dialog.findViewById(R.id.button_ok).performClick();
		Intent upload = shadowOf(activity).getNextStartedActivity();
		assertEquals(UploadNodePhotoActivity.class.getName(), upload.getComponent().getClassName());
		// The upload screen gets the new place's server id, not a position or title; 0 is only the
		// default returned when the extra is absent.
		assertEquals(node("湖边茶室").getId(), upload.getIntExtra("node_id", 0));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dialogCancelClosesTheScreenWithoutUpload() {
		Activity activity = open("杭州市");
		submit(activity, "湖边茶室", 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.button_cancel).performClick();
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void placeInACityUnknownToTheServerIsRefused() {
		// The backend refuses a city it does not know, and the screen reports this with the same
		// toast it uses for network failure.
		Activity activity = open("不存在市");
		submit(activity, "湖边茶室", 0);
		assertEquals("网络不给力，录入节点失败，请重试。", ShadowToast.getTextOfLatestToast());
		// A refused save shows no dialog at all.
		assertEquals(null, ShadowDialog.getLatestDialog());
	}
}
