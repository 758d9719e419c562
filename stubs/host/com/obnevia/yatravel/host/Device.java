/*
 * Stand-in for the phone's position, its Geocoder and its media store (stubs/): the device stands at
 * one point, and every point is found to lie in the province and city set with it; the media store
 * hands image files on as content uris. Used by RunApp and the tests, with GeocoderShadow named in
 * their @Config and MediaStoreProvider set up for the "media" authority.
 */
package com.obnevia.yatravel.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class Device {
	private static Address address;

	/** Sets the device's last known position and the province and city that its Geocoder answers. */
	public static void place(double latitude, double longitude, String province, String city) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		address = new Address(Locale.CHINA);
		address.setAdminArea(province);
		address.setLocality(city);
	}

	/** The media store: image files by content uri, as the camera and the gallery hand them on. */
	public static class MediaStoreProvider extends ContentProvider {
		private static final List<String> files = new ArrayList<String>();

		/** Adds an image file to the store and returns its content uri. */
		public static Uri addImage(String path) {
			files.add(path);
			return Uri.parse("content://media/external/images/media/" + files.size());
		}

		public static String fileOf(Uri uri) {
			return files.get(Integer.parseInt(uri.getLastPathSegment()) - 1);
		}

		/** MediaStore.scanFile: the content uri of the file whose path is passed in. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, addImage(arg));
			return out;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { fileOf(uri) });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			// Every uri is reported as image/png here, whatever the file, unlike Android's media
			// store, which gives each item's own type.
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Nothing is stored and null comes back, unlike Android's media store, which adds a
			// row and returns its uri.
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] selectionArgs) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
			return 0;
		}
	}

	@Implements(Geocoder.class)
	public static class GeocoderShadow {
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			return address == null ? Collections.<Address>emptyList() : Collections.singletonList(address);
		}
	}
}
