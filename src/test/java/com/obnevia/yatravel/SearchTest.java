/*
 * Runs the place search against the backend and checks the result list, its thumbnails, and the
 * detail screen a row opens. search passes the name and a centre in degrees; results and
 * thumbnails arrive asynchronously, so the tests wait on the adapter and on the thumbnail file
 * before reading rows.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class SearchTest extends AppTest {

	/**
	 * The centre 30.25, 120.15 is the same point the map screen sends, so distances are measured
	 * from the city centre.
	 */
	private Activity search(String name) {
		Intent intent = new Intent().putExtra("nodename", name).putExtra("latitude", 30.25).putExtra("longitude", 120.15);
		return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
	}

	@Test
	public void searchListsMatchingPlacesWithDistanceAndThumbnailAndOpensThem() throws Exception {
		Activity activity = search("湖滨");
		ListView list = (ListView) activity.findViewById(R.id.listview_nodes);
		// The adapter is only attached once results arrive.
		waitFor(() -> list.getAdapter() != null);
		assertEquals(7, list.getAdapter().getCount());
		String thumb = YaTravel.localAppPath + "/uploads/thumb_scenic1.png";
		// Thumbnails are downloaded to local storage, and a row can only show its image after the
		// file exists.
		waitFor(() -> new File(thumb).exists());

		View row = list.getAdapter().getView(0, null, list);
		assertEquals("湖滨景区", ((TextView) row.findViewById(R.id.multiple_title)).getText().toString());
		assertEquals("浙江省杭州市杭州市", ((TextView) row.findViewById(R.id.multiple_summary)).getText().toString());
		// The distance is formatted in kilometres with one decimal.
		assertEquals("0.1公里", ((TextView) row.findViewById(R.id.listview_node_range)).getText().toString());
		// The ImageView's tag holds the local thumbnail path, which ties a recycled row to the
		// image it should show.
		assertEquals(thumb, ((ImageView) row.findViewById(R.id.listview_nodeimage)).getTag());
		assertTrue(((ImageView) row.findViewById(R.id.listview_nodeimage)).getDrawable() != null);

		// A click on a search row opens the same detail screen as a map popup, carrying the
		// place's title.
		list.performItemClick(row, 0, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(ScenicPopActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("湖滨景区", detail.getStringExtra("title"));
	}

	@Test
	public void onlyBackClosesTheSearch() {
		assertOnlyBackCloses(search("湖滨"));
	}

	@Test
	public void searchWithoutTheBackendSaysNothingWasFound() throws Exception {
		// Stopping the backend gives the same "no nearby places" toast as an empty result.
		backend.stop();
		search("湖滨");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("未发现周边节点", ShadowToast.getTextOfLatestToast());
	}
}
