/*
 * Exercises the main map screen end to end: start loads the city and waits until the first map
 * overlay holds places, then tests tap, long-press or drag on the map through synthetic touch
 * events and check popups, category filtering and the intents that are started. The map view is a
 * static field on MainActivity, so helpers reach the overlay and projection without the activity
 * instance. next() drains started intents one at a time in order, so a test that starts two
 * screens reads them in sequence.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class MainActivityTest extends AppTest {
	/**
	 * Set by start, or directly by the no-backend test; next() needs it to read the started
	 * intents.
	 */
	private MainActivity activity;

	private void start() throws InterruptedException {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Place loading is asynchronous, so the test polls until the overlay is filled instead of
		// asserting straight after setup.
		waitFor(() -> places().size() > 0);
	}

	/**
	 * Overlay 0 is the place overlay; filtering by category replaces its items, so size() reflects
	 * the current filter.
	 */
	private static ItemizedOverlay<?> places() {
		return MainActivity.mMapView.getOverlays().get(0);
	}

	/**
	 * Searches the current overlay by title, so a place hidden by a category filter is not found
	 * and the lookup fails with the title as message.
	 */
	private static BaseNode place(String title) {
		for (int i = 0; i < places().size(); i++)
			if (((BaseNode) places().getItem(i)).getTitle().equals(title))
				return (BaseNode) places().getItem(i);
		throw new AssertionError(title);
	}

	/**
	 * Projects the place's geo point to screen pixels and sends a down and an up there, shifted by
	 * dy vertically; millis is real sleep time between the two, which is what lets a long press
	 * exceed MyMapView.LONGPRESSINTERVAL.
	 */
	private static void press(BaseNode node, int dy, long millis) throws InterruptedException {
		Point p = MainActivity.mMapView.getProjection().toPixels(node.getPoint(), null);
		long down = SystemClock.uptimeMillis();
		MainActivity.mMapView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, p.x, p.y + dy, 0));
		// Thread.sleep rather than a clock shadow, because the long-press check compares the real
		// uptime clock against the events' timestamps.
		Thread.sleep(millis);
		MainActivity.mMapView.dispatchTouchEvent(
				MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, p.x, p.y + dy, 0));
	}

	/**
	 * Each call removes the intent it returns, so a second call returns the next one or null.
	 */
	private Intent next() {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void startShowsTheCityWelcomeAndItsPlaces() throws Exception {
		start();
		assertEquals("欢迎来到杭州！今日西湖景区游人适中，天气晴，气温18到25度。",
				((TextView) activity.findViewById(R.id.textView_marquee)).getText().toString());
		// Fourteen places for the city at start, the same count the all-categories menu restores.
		assertEquals(14, places().size());
		assertEquals("scenic", place("湖滨景区").getCategory());
	}

	/** Taps the place, waits for its popup and taps that; returns the detail screen's intent. */
	private Intent openDetail(BaseNode node) throws InterruptedException {
		press(node, 0, 0);
		// The popup view belongs to the place overlay, which must be an OverlayNode; its title
		// fills asynchronously, so the test waits for text before tapping.
		View popview = ((OverlayNode) places()).popview;
		waitFor(() -> ((TextView) popview.findViewById(R.id.textView_title)).getText().length() > 0);
		// The second tap lands 40 pixels above the place, where the popup is drawn, and that tap
		// starts the detail screen.
		press(node, -40, 0);
		return next();
	}

	@Test
	public void tappedPlaceShowsItsPopupWhoseTapOpensTheDetailScreen() throws Exception {
		start();
		BaseNode scenic = place("湖滨景区");
		Intent detail = openDetail(scenic);
		// Opening the popup also downloads the place's main image to local storage.
		assertTrue(new File(scenic.getLocalMainImageFullUrl()).exists());
		assertEquals("湖滨景区位于西湖东岸，沿湖步道可以远眺三面云山，...",
				((TextView) ((OverlayNode) places()).popview.findViewById(R.id.textView_note)).getText().toString());
		assertEquals(ScenicPopActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("湖滨景区", detail.getStringExtra("title"));
		assertEquals(2, detail.getStringArrayListExtra("commentBodylist").size());
	}

	@Test
	public void navigationTargetsAndTheDetailScreensGoHandTheWayToTheMapApp() throws Exception {
		start();
		// A tap on a toilet goes straight to a geo intent rather than a popup, and the geo URI
		// carries the microdegree position divided by a million (30248900 becomes 30.2489).
		press(place("湖滨公共厕所"), 0, 0);
		Intent navigation = next();
		assertEquals(Intent.ACTION_VIEW, navigation.getAction());
		assertEquals("geo:30.2509,120.1488?q=30.2509,120.1488", navigation.getDataString());

		BaseNode food = place("知味小馆");
		Intent detail = openDetail(food);
		// A detail screen that returns RESULT_OK with FromNode "go" triggers the same geo hand-off
		// for the place it showed.
		shadowOf(activity).receiveResult(detail, Activity.RESULT_OK, new Intent().putExtra("FromNode", "go"));
		assertEquals("geo:30.2504,120.1503?q=30.2504,120.1503", next().getDataString());
		Point centre = MainActivity.mMapView.getProjection().toPixels(food.getPoint(), null);
		// Returning from the detail screen also recentres the map on that place, so its projected
		// point lands at half the view's width and height.
		assertEquals(new Point(MainActivity.mMapView.getWidth() / 2, MainActivity.mMapView.getHeight() / 2), centre);
	}

	@Test
	public void categoryMenuShowsOneCategoryOrAllAndCloses() throws Exception {
		start();
		activity.findViewById(R.id.Button_selectcatygory).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Choosing one category closes the menu and leaves only matching places on the overlay.
		menu.getContentView().findViewById(R.id.imageButton_popfood).performClick();
		assertFalse(menu.isShowing());
		assertEquals(1, places().size());
		assertEquals("food", ((BaseNode) places().getItem(0)).getCategory());

		activity.findViewById(R.id.Button_selectcatygory).performClick();
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(R.id.imageButton_popallnode).performClick();
		assertEquals(14, places().size());

		activity.findViewById(R.id.Button_selectcatygory).performClick();
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Cancel closes the menu and keeps whatever filter is current, here still all fourteen.
		menu.getContentView().findViewById(R.id.imageButton_popcancel).performClick();
		assertFalse(menu.isShowing());
		assertEquals(14, places().size());
	}

	@Test
	public void categoryMenuClosesOnATouchAboveItsPanelAndOnTheMap() throws Exception {
		start();
		activity.findViewById(R.id.Button_selectcatygory).performClick();
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The popup's layout only settles after the main looper runs, and getTop() is meaningful
		// only after that.
		shadowOf(Looper.getMainLooper()).idle();
		View root = menu.getContentView();
		int top = root.findViewById(R.id.popnode_layout).getTop();
		// Touches inside the panel (5 pixels below its top) keep the menu open; a touch 5 pixels
		// above the panel closes it.
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, top + 5, 0));
		assertTrue(menu.isShowing());
		root.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, top - 5, 0));
		assertFalse(menu.isShowing());

		activity.findViewById(R.id.Button_selectcatygory).performClick();
		menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The press lands 100 pixels off the place, so it counts as a map touch rather than a
		// place tap, and any map touch dismisses the menu.
		press(place("知味小馆"), 100, 0);
		assertFalse(menu.isShowing());
	}

	@Test
	public void longPressAndSettingsInputOpenTheAddPlaceScreen() throws Exception {
		start();
		// Holding 100 ms past the long-press interval opens the add-place screen with the pressed
		// point's microdegrees and the current province and city.
		press(place("湖滨加油站"), 0, MyMapView.LONGPRESSINTERVAL + 100);
		Intent input = next();
		assertEquals(InputNodeActivity.class.getName(), input.getComponent().getClassName());
		assertEquals(30248900, input.getIntExtra("lat", 0));
		assertEquals(120149100, input.getIntExtra("lng", 0));
		assertEquals("浙江省", input.getStringExtra("province"));
		assertEquals("杭州市", input.getStringExtra("city"));

		activity.findViewById(R.id.imageView_popsettingmenu).performClick();
		assertEquals(SettingActivity.class.getName(), next().getComponent().getClassName());
		// A result with FromNode "goinput" from the settings screen opens the add-place screen
		// too, but at the map centre (30250000, i.e. 30.25 degrees) instead of a pressed point.
		shadowOf(activity).receiveResult(new Intent(activity, SettingActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("FromNode", "goinput"));
		input = next();
		assertEquals(30250000, input.getIntExtra("lat", 0));
		assertEquals("杭州市", input.getStringExtra("city"));
	}

	@Test
	public void searchBoxAndWelcomeTextOpenTheirScreens() throws Exception {
		start();
		((EditText) activity.findViewById(R.id.editText_findnode)).setText("湖滨");
		activity.findViewById(R.id.imageButton_findnode).performClick();
		Intent search = next();
		assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("湖滨", search.getStringExtra("nodename"));
		// The search gets the map centre in plain degrees, 30.25 and 120.15, while the add screen
		// gets the same point scaled by a million.
		assertEquals(30.25, search.getDoubleExtra("latitude", 0), 1e-9);
		assertEquals(120.15, search.getDoubleExtra("longitude", 0), 1e-9);

		activity.findViewById(R.id.textView_marquee).performClick();
		Intent city = next();
		assertEquals(CityInfoActivity.class.getName(), city.getComponent().getClassName());
		assertEquals("杭州市", city.getStringExtra("centercity"));
		assertTrue(city.getStringExtra("info").startsWith("欢迎来到杭州"));
	}

	@Test
	public void startWithoutTheBackendShowsNoPlaces() throws Exception {
		// The backend is stopped before the activity is built, so the city request fails; the test
		// waits for the toast because the failure is reported asynchronously, and the overlay
		// stays empty.
		backend.stop();
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("网络不给力，未能取得城市信息", ShadowToast.getTextOfLatestToast());
		assertEquals(0, places().size());
	}
}
