/*
 * Used in two steps. decodeImageFile loads a file at reduced resolution without going below the
 * target size. createScaledBitmap then crops the centre to the target's aspect ratio and draws it
 * into a new bitmap of exactly the target size.
 */
package com.obnevia.yatravel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Decodes image files near a wanted size and scales bitmaps to exactly that size.
 */
public class ScalingUtilities {

	public enum ScalingLogic {
		/** The centre of the source, cut to the wanted aspect ratio, fills the whole result. */
		CROP
	}

	/**
	 * Decodes the file sampled down while both sides stay at least the wanted size. Returns null
	 * for a missing or undecodable file.
	 */
	public static Bitmap decodeImageFile(String path, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass reads only the dimensions and allocates no pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0)
			return null;
		options.inJustDecodeBounds = false;
		// Takes the smaller side ratio, so neither side drops below the target. A 4000x3000 file
		// for 400x600 gives min(10,5)=5, which the decoder may round down to 4, giving 1000x750.
		options.inSampleSize = Math.max(1, Math.min(options.outWidth / dstWidth, options.outHeight / dstHeight));
		return BitmapFactory.decodeFile(path, options);
	}

	public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight,
			ScalingLogic scalingLogic) {
		int width = unscaledBitmap.getWidth();
		int height = unscaledBitmap.getHeight();
		int cutWidth = width;
		int cutHeight = height;
		// Compares aspect ratios by cross-multiplying in long to avoid int overflow. A relatively
		// wider source keeps its full height and has its width cut.
		if ((long) width * dstHeight > (long) height * dstWidth)
			cutWidth = height * dstWidth / dstHeight;
		else
			cutHeight = width * dstHeight / dstWidth;
		int left = (width - cutWidth) / 2;
		int top = (height - cutHeight) / 2;
		Rect srcRect = new Rect(left, top, left + cutWidth, top + cutHeight);

		Bitmap scaledBitmap = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
		// Bitmap filtering smooths the downscale from the cut rectangle into the whole target.
		new Canvas(scaledBitmap).drawBitmap(unscaledBitmap, srcRect, new Rect(0, 0, dstWidth, dstHeight),
				new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaledBitmap;
	}
}
