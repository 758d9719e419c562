/*
 * Opens CityInfoActivity with a city name and a welcome text. Checks the title, the district list
 * loaded in the background, the empty list for a name with a space, Back handling, and the toast
 * when the backend is stopped.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CityInfoTest extends AppTest {

	private Activity open(String city) {
		// The info extra is fixed, so only the centercity name varies between tests.
		Intent intent = new Intent().putExtra("centercity", city).putExtra("info", "欢迎");
		return Robolectric.buildActivity(CityInfoActivity.class, intent).setup().get();
	}

	@Test
	public void cityInfoListsTheCitysDistricts() throws Exception {
		Activity activity = open("杭州市");
		assertEquals("杭州市", ((TextView) activity.findViewById(R.id.textView_cityname)).getText().toString());
		ListView list = (ListView) activity.findViewById(R.id.listview_citys);
		waitFor(() -> list.getAdapter() != null);
		// The seed city has two districts, and row 1 is the second of them.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("上城区", ((TextView) row.findViewById(R.id.cityinfo_title)).getText().toString());
		assertEquals("河坊街夜市今晚照常开放。", ((TextView) row.findViewById(R.id.cityinfo_info)).getText().toString());
	}

	@Test
	public void aCityNameWithASpaceIsAskedFor() throws Exception {
		// A name containing a space still gets a reply, which the screen shows as an empty list.
		ListView list = (ListView) open("Hong Kong").findViewById(R.id.listview_citys);
		waitFor(() -> list.getAdapter() != null);
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void onlyBackClosesTheScreen() {
		assertOnlyBackCloses(open("杭州市"));
	}

	@Test
	public void cityInfoWithoutTheBackendSaysSo() throws Exception {
		// Stopping the backend before the screen opens makes the fetch fail, and that must end in
		// the toast.
		backend.stop();
		open("杭州市");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("后台未发布实况信息", ShadowToast.getTextOfLatestToast());
	}
}
