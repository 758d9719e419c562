/*
 * Base class for the Robolectric tests. Before each test it starts Backend, points
 * YaTravel.serverBaseUrl at its port and places the device through Device; after each test it
 * stops Backend. The helpers read places the way the app does, build detail-screen intents, fetch
 * raw replies, check Back handling and wait for background work.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.obnevia.yatravel.backend.Backend;
import com.obnevia.yatravel.host.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

/** Starts the backend stand-in on a free port and puts the device in the seed city. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GeocoderShadow.class)
public abstract class AppTest {
	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		// Port 0 lets Backend pick the port, and port() gives the real one for the url.
		backend = new Backend(0, Paths.get("stubs", "backend"));
		YaTravel.serverBaseUrl = "http://127.0.0.1:" + backend.port();
		Device.place(30.25, 120.15, "浙江省", "杭州市");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** A place of the seed city as the app reads it from the backend. */
	protected static BaseNode node(String title) {
		// Makes the same Util.queryFromServer and parseJsonMulti calls LoadCityTask makes, so
		// tests see places exactly as the map does.
		String json = Util.queryFromServer(YaTravel.serverBaseUrl + "/appnodes/get_city_nodes?name=杭州市");
		for (BaseNode node : Util.parseJsonMulti(json, RuntimeEnvironment.getApplication().getResources()))
			if (node.getTitle().equals(title))
				return node;
		// A missing title fails the test, with the title as the message.
		throw new AssertionError(title);
	}

	/** The intent that opens a place's detail screen, with the bundle the app builds. */
	protected static Intent detailIntent(String title, Class<?> screen) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtras(SearchActivity.putinBundle(node(title)));
	}

	/** The backend's raw reply to a GET. */
	protected static String get(String path) throws IOException {
		// Goes around Util, so the reply is returned unparsed, decoded as UTF-8.
		try (InputStream in = new URL(YaTravel.serverBaseUrl + path).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** A volume key leaves the screen open; Back closes it. */
	protected static void assertOnlyBackCloses(Activity activity) {
		// Calls onKeyDown directly rather than dispatching the event, so only the activity's own
		// key handling is exercised.
		activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertFalse(activity.isFinishing());
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	/** Runs the main looper until the condition holds, while background tasks go on. */
	protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// At most 400 rounds, 25 ms apart, so about 10 seconds before failing.
		for (int i = 0; i < 400; i++) {
			// Each round runs the work posted to the main thread, such as AsyncTask results.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			Thread.sleep(25);
		}
		fail("timed out");
	}
}
