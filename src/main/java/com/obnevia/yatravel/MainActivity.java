/*
 * Starts from the device's last known fix, trying GPS first and then the network, centres the map
 * there and reverse-geocodes the fix to a city name. LoadCityTask then fetches that city's welcome
 * text and places in the background and hands them to showNodes. showNodes redraws the overlay
 * with all places, or with one category picked from the popup menu. A detail screen opened through
 * showNodeActivity returns to onActivityResult, which either starts navigation or opens the
 * new-place form. The click handlers, the task and those callbacks all share latitude, longitude,
 * city and cityInfo.
 */
package com.obnevia.yatravel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.platform.comapi.basestruct.GeoPoint;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the map of the user's city with its places, the search box, the category menu,
 * the city's welcome text and the settings.
 */
public class MainActivity extends Activity {

	/**
	 * Static and set in each onCreate, so it refers to the view of the most recently created
	 * MainActivity.
	 */
	public static MyMapView mMapView = null;
	/**
	 * Display width in pixels, measured in onCreate; it stays zero until a MainActivity has been
	 * created.
	 */
	public static int screenWidth;

	/** The category menu's buttons in the order of Util.CategoryEnum; imageButton_popallnode shows all. */
	private static final int[] CATEGORY_BUTTONS = { R.id.imageButton_poptraffic, R.id.imageButton_popfood,
			R.id.imageButton_popfun, R.id.imageButton_popscenic, R.id.imageButton_popshop,
			R.id.imageButton_pophotel, R.id.imageButton_popsights, R.id.imageButton_popinformation,
			R.id.imageButton_poprescue, R.id.imageButton_poppark };
	/** The detail screens in the order of Util.CategoryEnum; the categories after park have none. */
	private static final Class<?>[] POP_ACTIVITIES = { TraficPopActivity.class, FoodPopActivity.class,
			FunPopActivity.class, ScenicPopActivity.class, ShopPopActivity.class, HotalPopActivity.class,
			SightsPopActivity.class, InformationPopActivity.class, RescuePopActivity.class,
			ParkPopActivity.class };

	/**
	 * Marker overlay: showNodes refills it, and navigateToSelectedNode reads its selectedNode.
	 */
	private OverlayNode overlayNode;
	/**
	 * Every place of the city. LoadCityTask replaces the whole list, so until it finishes
	 * showNodes has nothing to draw.
	 */
	private List<BaseNode> mNodeList = new ArrayList<BaseNode>();
	/**
	 * Built anew on each tap of the category button; it stays null until the first tap, which is
	 * why closeListCategroyMenu checks it.
	 */
	private SelectPicPopupWindow menuWindow;
	private ProgressDialog loadingDialog;

	/** 用户位置 */
	private double latitude;
	/**
	 * Both stay 0.0 when no last known fix exists, so the map and the geocoder are then pointed at
	 * 0,0.
	 */
	private double longitude;
	/**
	 * Stays empty when geocoding gives no locality, and the task then asks the server with an
	 * empty name.
	 */
	private String city = "";
	/**
	 * LoadCityTask's background step writes this; onPostExecute and the marquee click read it
	 * afterwards.
	 */
	private String cityInfo = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		DisplayMetrics metric = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metric);
		screenWidth = metric.widthPixels;

		mMapView = (MyMapView) findViewById(R.id.bmapView);
		mMapView.setContext(this);
		// The overlay needs the map view, so it is built after findViewById. It is then added to
		// the map's overlay list so that it gets drawn.
		overlayNode = new OverlayNode(getResources().getDrawable(R.drawable.icon_marka), this, mMapView);
		mMapView.getOverlays().add(overlayNode);

		// 设备最后一次定位的位置
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null)
			location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		if (location != null) {
			latitude = location.getLatitude();
			longitude = location.getLongitude();
		}
		// getLocalPoint turns degrees into micro-degree ints, e.g. 30.25 becomes 30250000.
		mMapView.getController().animateTo(getLocalPoint());
		// The reverse lookup runs on the UI thread, and only the locality is kept from the
		// address.
		Address address = getAddress(getLocalPoint());
		if (address != null && address.getLocality() != null)
			city = address.getLocality();

		findViewById(R.id.imageButton_findnode).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, SearchActivity.class);
				intent.putExtra("nodename", ((EditText) findViewById(R.id.editText_findnode)).getText().toString());
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);
				startActivity(intent);
			}
		});
		findViewById(R.id.imageView_popsettingmenu).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses request code 0, like the detail screens, so SettingActivity's result also
				// goes through onActivityResult's FromNode check.
				startActivityForResult(new Intent(MainActivity.this, SettingActivity.class), 0);
			}
		});
		findViewById(R.id.Button_selectcatygory).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new window is made on every tap, and its buttons are wired to itemsOnClick.
				menuWindow = new SelectPicPopupWindow(MainActivity.this, itemsOnClick);
				menuWindow.showAtLocation(v, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
		});
		findViewById(R.id.textView_marquee).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(MainActivity.this, CityInfoActivity.class);
				// city and cityInfo are read at tap time, so a tap before LoadCityTask finishes
				// sends an empty info extra.
				intent.putExtra("centercity", city);
				intent.putExtra("info", cityInfo);
				startActivity(intent);
			}
		});

		// Started last, once city has been resolved above; the results arrive in onPostExecute.
		new LoadCityTask().execute(city);
	}

	private GeoPoint getLocalPoint() {
		return new GeoPoint((int) (latitude * 1e6), (int) (longitude * 1e6));
	}

	/** The address of a point from the device's Geocoder, or null when it finds none. */
	private Address getAddress(GeoPoint point) {
		try {
			// Turns micro-degrees back into degrees and asks for at most one address.
			List<Address> addresses = new Geocoder(this).getFromLocation(point.getLatitudeE6() / 1e6,
					point.getLongitudeE6() / 1e6, 1);
			if (addresses != null && !addresses.isEmpty())
				return addresses.get(0);
		} catch (IOException e) {
			// A failed lookup is only logged; callers then get null, the same as when no address
			// is found.
			Log.d("com.obnevia.yatravel", "Geocoder: " + e.getMessage());
		}
		return null;
	}

	/** Loads the city's welcome text and places off the UI thread, then puts them on the screen. */
	private class LoadCityTask extends AsyncTask<String, Integer, List<BaseNode>> {
		@Override
		protected List<BaseNode> doInBackground(String... params) {
			// Percent-encodes the name for the query string, so spaces and Chinese characters
			// survive; a space becomes %20, for example.
			String name = Uri.encode(params[0]);
			cityInfo = Util.queryFromServer(YaTravel.serverBaseUrl + "/appnodes/get_city_welcome?name=" + name);
			String nodes = Util.queryFromServer(YaTravel.serverBaseUrl + "/appnodes/get_city_nodes?name=" + name);
			// A places reply of "false" gives an empty list instead of being parsed.
			if (nodes.equalsIgnoreCase("false"))
				return new ArrayList<BaseNode>();
			return Util.parseJsonMulti(nodes, getResources());
		}

		@Override
		protected void onPostExecute(List<BaseNode> nodes) {
			// Runs on the UI thread. A welcome text of "false" is blanked, so neither the marquee
			// nor CityInfoActivity ever shows it, and a toast reports the failure.
			if (cityInfo.equalsIgnoreCase("false")) {
				cityInfo = "";
				Toast.makeText(MainActivity.this, "网络不给力，未能取得城市信息", Toast.LENGTH_SHORT).show();
			}
			((TextView) findViewById(R.id.textView_marquee)).setText(cityInfo);
			mNodeList = nodes;
			// At first every place is shown, with no category filter.
			showNodes(null);
		}
	}

	/** Shows on the map the places of one category, or all of them for null. */
	private void showNodes(String category) {
		// Clearing first makes each call a full redraw, so markers from the previous category do
		// not pile up.
		overlayNode.removeAll();
		for (BaseNode node : mNodeList)
			if (category == null || node.getCategory().equalsIgnoreCase(category))
				overlayNode.addItem(node);
		mMapView.invalidate();
	}

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		public void onClick(View v) {
			menuWindow.dismiss();
			// Stays null for a button that is not in CATEGORY_BUTTONS, such as
			// imageButton_popallnode, so every place is shown.
			String category = null;
			for (int i = 0; i < CATEGORY_BUTTONS.length; i++)
				if (CATEGORY_BUTTONS[i] == v.getId())
					category = Util.CategoryEnum.values()[i].name();
			showNodes(category);
		}
	};

	public void closeListCategroyMenu() {
		if (menuWindow != null && menuWindow.isShowing())
			menuWindow.dismiss();
	}

	/** Opens the detail screen of the node's category; its "go" comes back to onActivityResult. */
	public void showNodeActivity(BaseNode node) {
		// The category is lower-cased to match an enum constant's name; valueOf throws
		// IllegalArgumentException for text that matches none.
		int category = Util.CategoryEnum.valueOf(node.getCategory().toLowerCase()).ordinal();
		// Categories whose ordinal lies past POP_ACTIVITIES, i.e. those after park, open no
		// screen.
		if (category < POP_ACTIVITIES.length) {
			Intent intent = new Intent(this, POP_ACTIVITIES[category]);
			intent.putExtras(SearchActivity.putinBundle(node));
			// Request code 0: the detail screen's result comes back to onActivityResult.
			startActivityForResult(intent, 0);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results and results with no data are ignored, and that includes a plain Back
		// from a detail screen.
		if (resultCode != RESULT_OK || data == null)
			return;
		String from = data.getStringExtra("FromNode");
		// Calling equals on the constant first means a missing FromNode extra matches nothing and
		// does nothing.
		if ("go".equals(from))
			navigateToSelectedNode();
		else if ("goinput".equals(from))
			onMapLongTouch(getLocalPoint());
	}

	/** Centres the map on the selected place and hands the way there to the device's map app. */
	public void navigateToSelectedNode() {
		GeoPoint point = overlayNode.selectedNode.getPoint();
		mMapView.getController().animateTo(point);
		// Micro-degrees go back to degrees, e.g. 30250000 gives "30.25", and the two are joined as
		// "lat,lng".
		String latlng = point.getLatitudeE6() / 1e6 + "," + point.getLongitudeE6() / 1e6;
		try {
			// The same point serves as both the geo: location and the query. If no installed app
			// takes the view intent, the catch shows a toast.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + latlng + "?q=" + latlng)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "未找到地图导航程序", Toast.LENGTH_SHORT).show();
		}
	}

	/** Opens InputNodeActivity for a new place at the point. */
	public void onMapLongTouch(GeoPoint point) {
		Intent intent = new Intent(this, InputNodeActivity.class);
		// The coordinates are passed as micro-degree ints, the form Node keeps in lat and lng.
		intent.putExtra("lat", point.getLatitudeE6());
		intent.putExtra("lng", point.getLongitudeE6());
		Address address = getAddress(point);
		// Without an address the province and city extras are simply absent.
		if (address != null) {
			intent.putExtra("province", address.getAdminArea());
			intent.putExtra("city", address.getLocality());
		}
		startActivity(intent);
	}

	public void showLoadingDialog(String title, String message) {
		// Only the latest dialog is kept, and that is the one hideLoadingDialog dismisses.
		loadingDialog = ProgressDialog.show(this, title, message);
	}

	public void hideLoadingDialog() {
		// Does nothing if showLoadingDialog has never run.
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}
}
