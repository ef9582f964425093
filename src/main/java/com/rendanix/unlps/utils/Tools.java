package com.rendanix.unlps.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.rendanix.unlps.instances.Instances;
import com.rendanix.unlps.logs.AppsLockException;

import java.io.File;
import java.io.FileOutputStream;

/**
 * String, file and bitmap helpers for the lock screens, the key designer and the theme feed.
 */
public class Tools {

	private static final int DEFAULT_BITMAP_SIZE = 96;

	public static boolean stringIsNull(String str) {
		return Instances.isStringNull(str);
	}

	public static void deleteFile(String path) {
		if (path != null) {
			new File(path).delete();
		}
	}

	/**
	 * Null when the path is null, the file is missing or it does not decode as an image.
	 */
	public static Bitmap getBitmapFromPath(String path) {
		if (stringIsNull(path) || !new File(path).isFile()) {
			return null;
		}
		return BitmapFactory.decodeFile(path);
	}

	/**
	 * Draws the drawable at the mask's size and keeps only the pixels the mask covers, so the
	 * icon takes the mask's shape.
	 */
	public static Bitmap createMaskedIcon(Drawable drawable, Context context, int maskDrawableId) {
		Bitmap mask = BitmapFactory.decodeResource(context.getResources(), maskDrawableId);
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		drawable.setBounds(0, 0, mask.getWidth(), mask.getHeight());
		drawable.draw(canvas);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawBitmap(mask, 0, 0, paint);
		return result;
	}

	public static Drawable convertBitmapToDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	public static Bitmap getResizedBitmap(Bitmap bm, int newHeight, int newWidth) {
		return Bitmap.createScaledBitmap(bm, newWidth, newHeight, true);
	}

	/**
	 * The ring is drawn over the image, scaled to the image's size.
	 */
	public static Bitmap combineImagesNormal(Bitmap image, Bitmap ring) {
		Bitmap result = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(image, 0, 0, null);
		canvas.drawBitmap(ring, null, new Rect(0, 0, image.getWidth(), image.getHeight()), null);
		return result;
	}

	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : DEFAULT_BITMAP_SIZE;
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : DEFAULT_BITMAP_SIZE;
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Saves the bitmap as a PNG in Config.PATH_FOLDER_IMAGE and returns its absolute path, or null
	 * when it cannot be written.
	 */
	public static String saveImage(Bitmap bitmap) {
		File folder = new File(Config.PATH_FOLDER_IMAGE);
		folder.mkdirs();
		File file = new File(folder, "img_" + System.nanoTime() + ".png");
		try {
			FileOutputStream out = new FileOutputStream(file);
			boolean saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			return saved ? file.getAbsolutePath() : null;
		} catch (Exception e) {
			AppsLockException.log(e);
			return null;
		}
	}

	/**
	 * CryptoUtil.decrypt under the name Instances uses; null when decrypting fails.
	 */
	public static String decode(String key, String value) {
		try {
			return new CryptoUtil().decrypt(key, value);
		} catch (Exception e) {
			AppsLockException.log(e);
			return null;
		}
	}
}
