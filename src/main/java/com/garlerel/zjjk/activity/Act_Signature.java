/*
 * Lets a customer draw a signature on a SignatureView that fills signatureFL. save writes it as a
 * JPEG under the upload path, posts the file's path on the default EventBus with tag
 * SIGNATURE_PIC_PATH, then deletes the file and closes the screen. The view records all strokes in
 * one Path, which both onDraw and toBitmap paint. isEmpty tells save whether anything was drawn,
 * and clear resets the path and the flag together.
 */
package com.garlerel.zjjk.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.garlerel.eventbus.EventBus;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.ToastUtil;

import java.io.File;

/**
 * 客户签名：在签名板上手写，确定后保存为图片，以 EventBus 标签 "SIGNATURE_PIC_PATH" 发出其路径
 * （收到者随即复制该图片），然后关闭。
 */
public class Act_Signature extends Act_Base {

	private SignatureView signatureView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_signature);
		((TextView) findViewById(R.id.title_tv)).setText("客户签名");
		findViewById(R.id.right_btn).setVisibility(View.GONE);
		signatureView = new SignatureView(this);
		((FrameLayout) findViewById(R.id.signatureFL)).addView(signatureView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.clearBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		if (signatureView.isEmpty()) {
			ToastUtil.showToast("请先签名", Toast.LENGTH_SHORT);
			return;
		}
		File file;
		try {
			// The name carries the current time in milliseconds, so saves made at different
			// moments get distinct names.
			file = new File(FilePathUtil.getUploadPath() + "signature_" + System.currentTimeMillis() + ".jpeg");
		} catch (Exception e) {
			// When the upload path cannot be obtained, the screen shows a resource message and
			// closes without saving.
			ToastUtil.showToast(getString(R.string.amap_navi_search_input_text_size), Toast.LENGTH_LONG);
			finish();
			return;
		}
		Bitmap bitmap = signatureView.toBitmap();
		File saved = ImageCompressUtil.convertBmpToFile(bitmap, file.getAbsolutePath());
		// The bitmap is released right after writing, whether or not the write succeeded.
		ImageCompressUtil.recyleBitmap(bitmap);
		if (saved == null) {
			ToastUtil.showToast("保存签名失败，请重试", Toast.LENGTH_SHORT);
			return;
		}
		// the subscribers copy the picture as they receive it, so this file is not needed afterwards
		EventBus.getDefault().post(saved.getAbsolutePath(), "SIGNATURE_PIC_PATH");
		// save runs from a click on the main thread, where post delivers to subscribers before it
		// returns, so they have read the file before it is deleted here.
		FilePathUtil.deleteFile(saved);
		finish();
	}

	/** 签名板：黑色笔迹，白色底 */
	public static class SignatureView extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Path path = new Path();
		/**
		 * Becomes false only after a move, so a tap with no movement leaves the pad counted as
		 * empty.
		 */
		private boolean isEmpty = true;

		public SignatureView(Context context) {
			super(context);
			setBackgroundColor(Color.WHITE);
			paint.setColor(Color.BLACK);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeCap(Paint.Cap.ROUND);
			paint.setStrokeWidth(6);
		}

		public boolean isEmpty() {
			return isEmpty;
		}

		public void clear() {
			path.reset();
			isEmpty = true;
			invalidate();
		}

		/** 签名的图片：白底上的笔迹，与签名板一样大 */
		public Bitmap toBitmap() {
			// Each side is clamped to at least 1 because createBitmap rejects a zero size, which
			// getWidth and getHeight report before the view is laid out.
			int width = Math.max(getWidth(), 1);
			int height = Math.max(getHeight(), 1);
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			// The view's background color is not part of the path, so white is painted first to
			// match what the user saw.
			canvas.drawColor(Color.WHITE);
			canvas.drawPath(path, paint);
			return bitmap;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			canvas.drawPath(path, paint);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Each touch-down starts a new stroke in the same path without joining it to the
				// previous stroke.
				path.moveTo(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				path.lineTo(event.getX(), event.getY());
				isEmpty = false;
				break;
			default:
				break;
			}
			invalidate();
			// Returning true keeps the rest of the gesture's events coming to this view.
			return true;
		}
	}
}
