/*
 * Shows the photo file passed in the "photoFile" extra in a pinch-zoomable view and lets the user
 * replace it with a new camera shot or mark it up with red lines. onCreate runs initView, then
 * initData, which loads originalBmp sized to the area under the title bar, then initMonitor, which
 * wires the buttons and the touch handler. The right button opens a popup to pick camera or
 * drawing. Drawing paints onto drawBmp, a scaled copy of originalBmp, and saving writes that copy
 * to a new file and reloads originalBmp from it. isPhotoChanged, set by either path, decides
 * whether leaving returns RESULT_OK with the "newPhoto" extra or RESULT_CANCELED.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.amap.api.navi.R;
import com.garlerel.zjjk.util.ActRequestCode;
import com.garlerel.zjjk.util.DisplayUtil;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.ToastUtil;

import java.io.File;

import uk.co.senab.photoview.PhotoViewAttacher;

public class Act_ImagePreview extends Act_Base {
	public static final int RESULT_CODE_NOFOUND = 200;

	private PhotoViewAttacher mAttacher;

	private ImageView zoomIV;
	private Button leftBtn;
	private Button rightBtn;

	private File photoFile;
	private LinearLayout drawModeLL;
	private ImageView drawIV;
	private PopupWindow selectPopup;
	private int zoomViewWidth;
	private int zoomViewHeight;
	private int titleHeight;
	private int statusHeight;
	private Bitmap drawBmp;
	private Canvas canvas;
	private Paint paint;
	private Button undoBtn;
	private Button exitDrawBtn;
	private Button saveBtn;
	/**
	 * Set true after a successful camera shot or a saved drawing and never cleared here, so one
	 * change makes the screen return the new file.
	 */
	private boolean isPhotoChanged;
	private Bitmap originalBmp;
	/**
	 * downX/downY hold the previous point of the current stroke; upX/upY the newest one.
	 */
	private float downX = 0, downY = 0, upX = 0, upY = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amap_navi_lbs_naviguide_item_child);
		initView();
		initData();
		initMonitor();
	}

	private void initView() {
		((TextView) findViewById(com.antong.truckmarket.R.id.title_tv)).setText("照片预览");
		leftBtn = (Button) findViewById(com.antong.truckmarket.R.id.left_btn);
		rightBtn = (Button) findViewById(com.antong.truckmarket.R.id.right_btn);
		rightBtn.setBackgroundResource(R.drawable.amap_navi_sou4);
		drawModeLL = (LinearLayout) findViewById(com.antong.truckmarket.R.id.drawModeLL);
		drawModeLL.setVisibility(View.GONE);
		undoBtn = (Button) findViewById(com.antong.truckmarket.R.id.undoBtn);
		exitDrawBtn = (Button) findViewById(com.antong.truckmarket.R.id.exitDrawBtn);
		saveBtn = (Button) findViewById(com.antong.truckmarket.R.id.saveBtn);
		drawIV = (ImageView) findViewById(com.antong.truckmarket.R.id.drawIV);
		zoomIV = (ImageView) findViewById(com.antong.truckmarket.R.id.zoomIV);
		mAttacher = new PhotoViewAttacher(zoomIV);// 使用支持手势放大等功能的类库
	}

	private void initData() {
		if (getIntent() != null) {
			photoFile = (File) getIntent().getSerializableExtra("photoFile");
			if (photoFile != null && photoFile.exists()) {
				zoomViewWidth = DisplayUtil.getDisplayMetrics().x;
				titleHeight = (int) getResources().getDimension(com.antong.truckmarket.R.dimen.title_height);// title高度
				statusHeight = DisplayUtil.getStatusHeight(this);
				// Example: a display 1920 px high with a 144 px title and a 72 px status bar gives
				// a 1704 px zoom area.
				zoomViewHeight = DisplayUtil.getDisplayMetrics().y - titleHeight - statusHeight;// 有title高度与状态栏高度，得到zoomImgView高度。
				setOriginalBmp();
				resetZoomImg(originalBmp);
			}
		}
	}

	private void setOriginalBmp() {
		// Frees the previous pixels before replacing them; on the first load originalBmp is null
		// and this does nothing.
		recyleBitmap(originalBmp);
		originalBmp = ImageCompressUtil.getBitmapFromPath(photoFile.getAbsolutePath(), zoomViewWidth, zoomViewHeight);
	}

	private void initMonitor() {
		BtnClickListener btnClickListener = new BtnClickListener();
		leftBtn.setOnClickListener(btnClickListener);
		rightBtn.setOnClickListener(btnClickListener);
		undoBtn.setOnClickListener(btnClickListener);
		exitDrawBtn.setOnClickListener(btnClickListener);
		saveBtn.setOnClickListener(btnClickListener);
		drawIV.setOnTouchListener(new TouchListener());
	}

	// 调用系统相机
	private void takePhoto() {
		// 创建File对象，用于存储拍照图片
		File tempFile = null;
		try {
			// Any exception from the path helper is treated as missing storage and closes the
			// screen.
			tempFile = new File(FilePathUtil.getTempImageFilePath());
		} catch (Exception e) {
			noSDCardExist();
			return;
		}

		try {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes its image to the temp file through a content Uri; onActivityResult
			// later reads the same temp path.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, tempFile));
			startActivityForResult(intent, ActRequestCode.CAMERA);
		} catch (Exception e) {
			e.printStackTrace();
			ToastUtil.showToast("打开相机失败", Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Finishing without setResult leaves the default RESULT_CANCELED, so a storage failure reports
	 * no change.
	 */
	private void noSDCardExist() {
		ToastUtil.showToast(getResources().getString(R.string.amap_navi_search_input_text_size), Toast.LENGTH_LONG);
		finish();
	}

	// 弹出选择窗
	private void showSelectPopupWindow() {
		// The popup is built once on first use and reused after that.
		if (selectPopup == null) {
			View view = LayoutInflater.from(this).inflate(com.antong.truckmarket.R.layout.popup_window_img_pre, null);
			selectPopup = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
			view.findViewById(com.antong.truckmarket.R.id.cameraLL).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					takePhoto();
					selectPopup.dismiss();
				}
			});
			view.findViewById(com.antong.truckmarket.R.id.drawLL).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					startDrawMode();
					selectPopup.dismiss();
				}
			});
			// A background drawable plus outside-touchable lets a tap outside the popup dismiss
			// it.
			selectPopup.setBackgroundDrawable(new BitmapDrawable());
			selectPopup.setOutsideTouchable(true);
			selectPopup.setFocusable(true);
		}
		if (!selectPopup.isShowing()) {
			selectPopup.showAsDropDown(rightBtn);
		}
	}

	private void startDrawMode() {
		drawModeLL.setVisibility(View.VISIBLE);
		// Disabled while drawing so the popup cannot be opened mid-edit.
		rightBtn.setEnabled(false);
		initDraw();
	}

	private void exitDrawMode() {
		drawModeLL.setVisibility(View.GONE);
		rightBtn.setEnabled(true);
		// saveDrawPic has already reloaded originalBmp from the saved file, so this shows the
		// marked-up image; leaving without saving keeps the zoom view as it was.
		if (isPhotoChanged) {
			resetZoomImg(originalBmp);
		}
		recyleBitmap(drawBmp);
	}

	private void recyleBitmap(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	private void initDraw() {
		// Each entry into drawing and each undo builds a fresh bitmap, so the old one is freed
		// first.
		recyleBitmap(drawBmp);
		// Scales to fit the zoom area while keeping the aspect ratio: an 800x1200 image in a
		// 1080x1704 area gives sx 1.35 and sy 1.42, so 1.35 is used and drawBmp becomes 1080x1620.
		float sx = ((float) zoomViewWidth / originalBmp.getWidth());
		float sy = ((float) zoomViewHeight / originalBmp.getHeight());
		if (sx < sy) {
			sy = sx;// 取较小的比例
		} else {
			sx = sy;// 取较小的比例
		}
		int drawWidth = (int) (originalBmp.getWidth() * sx);
		int drawHeight = (int) (originalBmp.getHeight() * sx);
		drawBmp = Bitmap.createBitmap(drawWidth, drawHeight, Config.ARGB_8888);// 创建一个开发者期望大小的空的位图.
		canvas = new Canvas(drawBmp);
		paint = new Paint();
		paint.setColor(Color.RED);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);
		paint.setStrokeWidth(5);
		Matrix matrix = new Matrix();
		matrix.postScale(sx, sx);
		// Strokes land on this scaled copy, leaving originalBmp untouched; undo depends on that.
		canvas.drawBitmap(originalBmp, matrix, paint);
		drawIV.setImageBitmap(drawBmp);
	}

	/**
	 * ACTION_DOWN records the start point. Each ACTION_MOVE draws a segment from the last point
	 * and then advances it, so a stroke is a chain of short lines. Points are in the view's own
	 * coordinates, which are the bitmap's: the view shows it unscaled from its top left. Returning
	 * true keeps the move events coming.
	 */
	private boolean draw(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			upX = event.getX();
			upY = event.getY();
			canvas.drawLine(downX, downY, upX, upY, paint);
			// The canvas changes the bitmap directly, so the view has to be told to redraw.
			drawIV.invalidate();
			downX = upX;
			downY = upY;
			break;
		default:
			break;
		}
		return true;
	}

	private void undoDraw() {
		// Undo rebuilds drawBmp from originalBmp, clearing every stroke rather than only the last
		// one.
		initDraw();
	}

	private void saveDrawPic() {
		// 删除原图
		if (photoFile.exists()) {
			photoFile.delete();
		}
		String fullFileName;
		try {
			fullFileName = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
		} catch (Exception e) {
			noSDCardExist();
			return;
		}
		// The saved image has drawBmp's fitted size, not the original file's size.
		photoFile = ImageCompressUtil.convertBmpToFile(drawBmp, fullFileName);
		isPhotoChanged = true;
		// Reloading from the new file means a later drawing session starts from the marked-up
		// image.
		setOriginalBmp();
		exitDrawMode();
	}

	private void back2act() {
		if (isPhotoChanged) {
			Intent intent = new Intent();
			intent.putExtra("newPhoto", photoFile);
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 拍照成功返回
		if (requestCode == ActRequestCode.CAMERA && resultCode == RESULT_OK) {
			//删除原图
			if (photoFile.exists()) {
				photoFile.delete();
			}
			// Must run before setOriginalBmp, which reads the photoFile this call replaces with a
			// copy compressed from the temp capture, passing 80 to the helper.
			saveImageToUploadPath();
			setOriginalBmp();
			resetZoomImg(originalBmp);
			isPhotoChanged = true;
		}
	}

	private void resetZoomImg(Bitmap bitmap) {
		zoomIV.setImageBitmap(bitmap);
		mAttacher.update();
	}

	private void saveImageToUploadPath() {
		try {
			String toPath = FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg";
			// 对图像进行压缩处理
			photoFile = ImageCompressUtil.compressAndCopyImageFile(FilePathUtil.getTempImageFilePath(), toPath, 80);
		} catch (Exception e) {
			noSDCardExist();
		}
	}

	@Override
	public void onBackPressed() {
		// Routes system back through back2act so it reports the same result as the left button.
		back2act();
	}

	@Override
	protected void onDestroy() {
		recyleBitmap(originalBmp);
		recyleBitmap(drawBmp);
		super.onDestroy();
	}

	/**
	 * One listener serves all five buttons and dispatches by view id.
	 */
	private class BtnClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case com.antong.truckmarket.R.id.undoBtn:
				undoDraw();
				break;
			case com.antong.truckmarket.R.id.exitDrawBtn:
				exitDrawMode();
				break;
			case com.antong.truckmarket.R.id.saveBtn:
				saveDrawPic();
				break;
			case com.antong.truckmarket.R.id.left_btn:
				back2act();
				break;
			case com.antong.truckmarket.R.id.right_btn:
				showSelectPopupWindow();
				break;
			}
		}
	}

	/**
	 * Forwards touches on drawIV to draw, which paints on the canvas that initDraw creates when
	 * drawing starts.
	 */
	private class TouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			return draw(event);
		}
	}
}
