/*
 * Takes or picks a photo for place 3 and checks the preview, the cropped local copy, the upload
 * and the deletion. A media content provider is registered before the screen is built, so camera
 * output URIs and gallery picks resolve to real files. takePhoto plays the camera's part by
 * writing a bitmap to the handed-over file and returning RESULT_OK.
 */
package com.obnevia.yatravel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevia.yatravel.host.Device;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Native graphics are needed so bitmaps are really decoded and scaled, and widths and heights can
 * be measured.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UploadTest extends AppTest {
	/**
	 * Built fresh before each test by open.
	 */
	private Activity activity;

	@Before
	public void open() {
		// Registered under the "media" authority so MediaStore URIs used by the screen are served.
		Robolectric.setupContentProvider(Device.MediaStoreProvider.class, "media");
		activity = Robolectric.buildActivity(UploadNodePhotoActivity.class, new Intent().putExtra("node_id", 3))
				.setup().get();
	}

	/** Takes a photo: the camera writes a 1280x1000 PNG to the file it was handed. */
	private String takePhoto() throws Exception {
		// The screen starts the camera for a result and names the output file through
		// EXTRA_OUTPUT, so that file is the one written below.
		activity.findViewById(R.id.imageButton_photo).performClick();
		Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		String file = Device.MediaStoreProvider.fileOf((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		Bitmap photo = Bitmap.createBitmap(1280, 1000, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xff336699);
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// A null data intent is passed, as a camera that writes to EXTRA_OUTPUT may return; the
		// screen must read the photo from the file it named.
		shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
		return file;
	}

	@Test
	public void cameraPhotoIsPreviewedCroppedAndUploaded() throws Exception {
		String file = takePhoto();
		Bitmap preview = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView_upload0)).getDrawable())
				.getBitmap();
		// The 1280-wide photo is previewed at 640, half its width.
		assertEquals(640, preview.getWidth());

		activity.findViewById(R.id.button_uploadnode).performClick();
		TextView log = (TextView) activity.findViewById(R.id.textView_uploadlogs);
		waitFor(() -> log.getText().length() > 0);
		// Strips the success prefix and any trailing whitespace so only the server path remains.
		String url = log.getText().toString().replaceAll("^照片上传成功,|\\s+$", "");
		assertTrue(url.startsWith("/uploads/node3_"));
		// After an upload the button is disabled, so the same photo cannot be sent twice.
		assertFalse(activity.findViewById(R.id.button_uploadnode).isEnabled());

		// The local copy keeps the photo's file name but is cropped to 640x380, unlike the
		// 640-wide preview that keeps the aspect ratio.
		Bitmap cropped = BitmapFactory.decodeFile(YaTravel.localAppPath + "/uploads/" + Paths.get(file).getFileName());
		assertEquals(640, cropped.getWidth());
		assertEquals(380, cropped.getHeight());
		// The server serves the cropped image, not the full photo.
		try (InputStream in = new URL(YaTravel.serverBaseUrl + url).openStream()) {
			assertEquals(380, BitmapFactory.decodeStream(in).getHeight());
		}
		// The upload is recorded as the first photo of place 3, which the backend knows by this
		// title.
		assertEquals(url, node("湖畔茶馆").mPhotoList.get(0).getRemoteImageUrl());
	}

	@Test
	public void galleryPhotoIsPickedAndDeleteDropsIt() throws Exception {
		activity.findViewById(R.id.imageButton_selectimage).performClick();
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		String file = YaTravel.localAppPath + "/gallery.png";
		// The gallery file is copied from a backend fixture image, then registered with the
		// provider so the pick returns a content URI for it.
		Files.copy(Paths.get("stubs/backend/uploads/food1.png"), Paths.get(file));
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK,
				new Intent().setData(Device.MediaStoreProvider.addImage(file)));
		assertTrue(activity.findViewById(R.id.button_uploadnode).isEnabled());
		assertTrue(((ImageView) activity.findViewById(R.id.imageView_upload0)).getDrawable() != null);

		// Deleting clears the preview's bitmap and disables upload again.
		activity.findViewById(R.id.button_delimage).performClick();
		assertFalse(activity.findViewById(R.id.button_uploadnode).isEnabled());
		assertEquals(null,
				((BitmapDrawable) ((ImageView) activity.findViewById(R.id.imageView_upload0)).getDrawable()).getBitmap());
	}
}
