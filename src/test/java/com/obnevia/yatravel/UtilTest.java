/*
 * Unit-tests Util and ScalingUtilities helpers without any activity: view snapshots, category
 * label codes, email and phone rules, parsing of the backend's place lists, and centre cropping.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs without AppTest, so no backend or app setup is involved; native graphics make bitmap pixels
 * real.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilTest {

	@Test
	public void viewBitmapIsAsWideAsTheView() {
		View view = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.popup_view, null);
		((TextView) view.findViewById(R.id.textView_title)).setText("湖滨景区");
		// The bitmap is sized from the view's measured size, so the conversion must measure the
		// view itself, since the inflated view was never laid out.
		Bitmap bitmap = Util.convertViewToBitmap(view);
		assertEquals(view.getMeasuredWidth(), bitmap.getWidth());
		assertEquals(view.getMeasuredHeight(), bitmap.getHeight());
	}

	@Test
	public void everyCategoryLabelOfTheAddScreenHasItsOwnCode() {
		// The fourteen add-screen labels in spinner order; each must map to a distinct
		// CategoryEnum name, and valueOf throws if a code is not one.
		String[] labels = { "旅游景区", "风景分享", "交通管制", "特色餐饮", "宾馆酒店", "停车场", "加油站", "救援救护", "旅游咨询", "休闲娱乐", "银行服务",
				"地方特产", "派出所", "公共厕所" };
		Set<Util.CategoryEnum> codes = new HashSet<Util.CategoryEnum>();
		for (String label : labels)
			codes.add(Util.CategoryEnum.valueOf(Util.convertCategoryCode(label)));
		assertEquals(14, codes.size());
		// An unknown label maps to an empty code rather than throwing.
		assertEquals("", Util.convertCategoryCode("未知"));
	}

	@Test
	public void emailAndPhoneRules() {
		// Letters, dots and hyphens are allowed, a domain without a dot is rejected, and so is a
		// space in the local part.
		assertTrue(Util.isEmail("a.b@c-d.cn"));
		assertFalse(Util.isEmail("a@b"));
		assertFalse(Util.isEmail("a b@c.cn"));
		// The padded literal "NULL" is not a phone number, while a hyphenated landline form is
		// accepted.
		assertFalse(Util.isPhoneNumberValid(" NULL "));
		assertTrue(Util.isPhoneNumberValid("0571-12301"));
	}

	@Test
	public void failedReplyParsesToNoPlaces() {
		// A "false" reply and an empty array both give an empty list rather than an error.
		assertEquals(0, Util.parseJsonMulti("false", RuntimeEnvironment.getApplication().getResources()).size());
		assertEquals(0, Util.parseJsonMulti("[]", RuntimeEnvironment.getApplication().getResources()).size());
	}

	@Test
	public void aPlaceOfAnUnknownCategoryIsSkippedAndTheOthersKept() {
		String place = "{\"Id\":%d,\"title\":\"t\",\"category\":\"%s\",\"lat\":30250000,\"lng\":120150000,\"snippet\":\"\","
				+ "\"address\":\"\",\"businesshours\":\"\",\"info\":\"\",\"perconsumption\":\"\",\"phone\":\"\","
				+ "\"recommend\":\"\",\"website\":\"\",\"stars\":0}";
		// "museum" is no category and is dropped, while "Food" in a different case is still
		// accepted, so only place 2 survives.
		List<BaseNode> places = Util.parseJsonMulti("[" + String.format(place, 1, "museum") + ","
				+ String.format(place, 2, "Food") + "]", RuntimeEnvironment.getApplication().getResources());
		assertEquals(1, places.size());
		assertEquals(2, places.get(0).getId());
	}

	@Test
	public void cropScalingKeepsTheCentreAtExactlyTheWantedSize() {
		// A 300x100 red image with a green middle third (x 100 to 199); scaled to 50 high it
		// becomes 150 wide, and a centre crop to 50 keeps source x 100 to 199, so even the corners
		// are green.
		Bitmap source = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.RED);
		for (int x = 100; x < 200; x++)
			for (int y = 0; y < 100; y++)
				source.setPixel(x, y, Color.GREEN);
		Bitmap scaled = ScalingUtilities.createScaledBitmap(source, 50, 50, ScalingUtilities.ScalingLogic.CROP);
		assertEquals(50, scaled.getWidth());
		assertEquals(50, scaled.getHeight());
		assertEquals(Color.GREEN, scaled.getPixel(0, 0));
		assertEquals(Color.GREEN, scaled.getPixel(49, 49));
	}

	@Test
	public void missingImageFileDecodesToNull() {
		// A missing file gives null instead of an exception.
		assertNull(ScalingUtilities.decodeImageFile("/nonexistent/a.png", 80, 47, ScalingUtilities.ScalingLogic.CROP));
	}
}
