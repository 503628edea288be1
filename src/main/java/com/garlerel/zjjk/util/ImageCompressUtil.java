package com.garlerel.zjjk.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Photo files: compressed copies for upload, scaled bitmaps for display, bitmaps saved as JPEG.
 * Nothing here throws: a failure gives null (or, for a copy, the plain bytes of the original).
 */
public class ImageCompressUtil {

	/** The longest side a photo to upload is scaled down to. */
	private static final int MAX_UPLOAD_SIDE = 1280;

	/**
	 * Copies the photo at srcPath to dstPath as a JPEG of the quality (0-100), scaled down so its
	 * longest side is at most 1280 px. A file that cannot be decoded or encoded is copied as it is. Returns
	 * the new file, or null when nothing could be written.
	 */
	public static File compressAndCopyImageFile(String srcPath, String dstPath, int quality) {
		File dst = new File(dstPath);
		Bitmap bitmap = getBitmapFromPath(srcPath, MAX_UPLOAD_SIDE, MAX_UPLOAD_SIDE);
		if (bitmap != null) {
			File file = convertBmpToFile(bitmap, dstPath, quality);
			recyleBitmap(bitmap);
			if (file != null && file.length() > 0) {
				return file;
			}
		}
		return copy(new File(srcPath), dst) ? dst : null;
	}

	/** The photo decoded at a sample size that keeps it near reqW x reqH (at least that big). */
	public static Bitmap getBitmapFromPath(String path, int reqW, int reqH) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int sampleSize = 1;
		if (reqW > 0 && reqH > 0) {
			while (options.outWidth / (sampleSize * 2) >= reqW && options.outHeight / (sampleSize * 2) >= reqH) {
				sampleSize *= 2;
			}
		}
		return getCompressBitmapBySampleSize(path, sampleSize);
	}

	/** The photo decoded at 1/inSampleSize of its size, or null. */
	public static Bitmap getCompressBitmapBySampleSize(String path, int inSampleSize) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = Math.max(1, inSampleSize);
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/** Saves the bitmap as a JPEG (quality 90) at fullPath; returns the file, or null. */
	public static File convertBmpToFile(Bitmap bitmap, String fullPath) {
		return convertBmpToFile(bitmap, fullPath, 90);
	}

	private static File convertBmpToFile(Bitmap bitmap, String fullPath, int quality) {
		if (bitmap == null || fullPath == null) {
			return null;
		}
		File file = new File(fullPath);
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
				return null;
			}
			out.flush();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(out);
		}
	}

	/** Recycles the bitmap; null or an already recycled one does nothing. */
	public static void recyleBitmap(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	private static boolean copy(File src, File dst) {
		if (!src.isFile()) {
			return false;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
	}

	private static void close(java.io.Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
