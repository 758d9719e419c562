/*
 * Stand-in for the phone (stubs/): starts YaTravel's MainActivity under Robolectric, the app's host
 * here, against the backend at YaTravel.serverBaseUrl (the backend stand-in by default), with the
 * device in the seed city, and prints what the main screen shows.
 */
package com.obnevia.yatravel.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.obnevia.yatravel.BaseNode;
import com.obnevia.yatravel.MainActivity;
import com.obnevia.yatravel.R;
import com.obnevia.yatravel.YaTravel;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Device.GeocoderShadow.class)
public class RunApp {

	public static void main(String[] args) {
		System.exit(JUnitCore.runClasses(RunApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void start() throws InterruptedException {
		Device.place(30.25, 120.15, "浙江省", "杭州市");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView marquee = (TextView) activity.findViewById(R.id.textView_marquee);
		ItemizedOverlay<?> places = MainActivity.mMapView.getOverlays().get(0);
		for (int i = 0; i < 100 && places.size() == 0; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println("YaTravel at " + YaTravel.serverBaseUrl + ": " + marquee.getText());
		for (int i = 0; i < places.size(); i++) {
			BaseNode place = (BaseNode) places.getItem(i);
			System.out.println("  " + place.getCategory() + "\t" + place.getTitle() + "\t" + place.getInfo());
		}
	}
}
