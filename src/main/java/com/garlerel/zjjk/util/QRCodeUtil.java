package com.garlerel.zjjk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

/**
 * One-dimensional barcodes (Code 128) drawn with zxing core.
 */
public class QRCodeUtil {

	/** Height of the text line under the bars, in pixels. */
	private static final int TEXT_HEIGHT = 40;

	/**
	 * A barcode of the contents, width by height pixels, black on white; with displayCode the
	 * contents are also written under the bars. Null when the contents cannot be encoded.
	 */
	public static Bitmap creatBarcode(Context context, String contents, int desiredWidth, int desiredHeight,
			boolean displayCode) {
		if (contents == null || contents.length() == 0) {
			return null;
		}
		Bitmap bars;
		try {
			BitMatrix matrix = new MultiFormatWriter().encode(contents, BarcodeFormat.CODE_128, desiredWidth,
					desiredHeight);
			int width = matrix.getWidth();
			int height = matrix.getHeight();
			int[] pixels = new int[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
				}
			}
			bars = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bars.setPixels(pixels, 0, width, 0, 0, width, height);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		if (!displayCode) {
			return bars;
		}
		Bitmap withCode = Bitmap.createBitmap(bars.getWidth(), bars.getHeight() + TEXT_HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(withCode);
		canvas.drawColor(Color.WHITE);
		canvas.drawBitmap(bars, 0, 0, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(TEXT_HEIGHT * 3 / 4);
		paint.setTextAlign(Paint.Align.CENTER);
		canvas.drawText(contents, bars.getWidth() / 2f, bars.getHeight() + TEXT_HEIGHT * 3 / 4, paint);
		bars.recycle();
		return withCode;
	}
}
