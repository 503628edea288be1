/*
 * Edits one cargo entry of a tally and returns it to the caller as a TallyingDetail extra. The
 * photo grid shows picFileList, whose last element is always a null add-photo cell. Tapping that
 * cell takes a camera shot into tempFile, which is compressed into the upload path. Tapping a
 * photo opens Act_ImagePreview, whose newPhoto result replaces that photo. originalPics and
 * newPics track which files the screen may delete: save deletes originals that were removed, and
 * leaving without saving deletes this visit's photos in onDestroy.
 */
package com.garlerel.zjjk.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.adapter.PicGridViewAdapter;
import com.garlerel.zjjk.bean.TallyingDetail;
import com.garlerel.zjjk.util.AnimShakeUtil;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.FileProvider7;
import com.garlerel.zjjk.util.ImageCompressUtil;
import com.garlerel.zjjk.util.ToastUtil;
import com.garlerel.zjjk.view.NoneScrollGridView;
import com.garlerel.zjjk.view.QueRenDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 货物信息：理货的一条货物（名称、件数、重量、备注、货物照片）。可带入 extra "TallyingDetail" 修改；
 * 保存时以 RESULT_OK 返回同名 extra。取消时本次新拍的照片被删除，保存时被移除的照片被删除。
 */
public class Act_TallyingDetail extends Act_Base {

	/**
	 * Counts real photos only; the null add cell is not included.
	 */
	private static final int MAX_PICS_COUNT = 4;
	private static final int TAKE_PHOTO = 0;
	private static final int PREVIEW = 1;

	private EditText cargoNameET, cargoCountET, cargoWeightET, remarkET;
	private NoneScrollGridView picGV;
	private PicGridViewAdapter picGVAdapter;

	private TallyingDetail detail;
	/** 照片列表，末尾的 null 为添加照片格 */
	private final List<File> picFileList = new ArrayList<File>();
	/** 进入本界面时已有的照片 */
	private final List<String> originalPics = new ArrayList<String>();
	/** 本次新拍的照片 */
	private final List<String> newPics = new ArrayList<String>();
	/**
	 * The camera's output target, reused for every shot and deleted in onDestroy.
	 */
	private File tempFile;
	/**
	 * Remembers the tapped cell so that the preview result replaces the right photo.
	 */
	private int currPicPosition;
	/**
	 * Set only by save, so onDestroy keeps the new photos after a save and deletes them otherwise.
	 */
	private boolean isSaved;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_tallying_detail);
		((TextView) findViewById(R.id.title_tv)).setText("货物信息");
		findViewById(R.id.right_btn).setVisibility(View.GONE);
		cargoNameET = (EditText) findViewById(R.id.cargoNameET);
		cargoCountET = (EditText) findViewById(R.id.cargoCountET);
		cargoWeightET = (EditText) findViewById(R.id.cargoWeightET);
		remarkET = (EditText) findViewById(R.id.cargoRemarkET);
		picGV = (NoneScrollGridView) findViewById(R.id.picGV);

		try {
			// Without a temporary image path no photo can be taken, so the screen shows a resource
			// message and closes.
			tempFile = new File(FilePathUtil.getTempImageFilePath());
		} catch (Exception e) {
			ToastUtil.showToast(getString(R.string.amap_navi_search_input_text_size), Toast.LENGTH_LONG);
			finish();
			return;
		}

		detail = (TallyingDetail) getIntent().getSerializableExtra(TallyingDetail.class.getSimpleName());
		if (detail == null) {
			detail = new TallyingDetail();
		} else {
			cargoNameET.setText(detail.cargoName);
			cargoCountET.setText(detail.cargoCount);
			cargoWeightET.setText(detail.cargoWeight);
			remarkET.setText(detail.remark);
			if (detail.cargoPics != null) {
				for (String path : detail.cargoPics) {
					picFileList.add(new File(path));
					originalPics.add(path);
				}
			}
		}
		// Appended after any existing photos; every index, insert and count in this class relies
		// on it staying last.
		picFileList.add(null);
		picGVAdapter = new PicGridViewAdapter(this, picFileList);
		picGV.setAdapter(picGVAdapter);

		picGV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				currPicPosition = position;
				if (picFileList.get(position) == null) {
					// With four photos already present, tapping the add cell only shows a warning.
					if (getPicsRealCount() >= MAX_PICS_COUNT) {
						ToastUtil.showToast("货物照片最多只能拍摄" + MAX_PICS_COUNT + "张", Toast.LENGTH_SHORT);
					} else {
						takePhoto();
					}
				} else {
					Intent intent = new Intent(Act_TallyingDetail.this, Act_ImagePreview.class);
					intent.putExtra("photoFile", picFileList.get(position));
					startActivityForResult(intent, PREVIEW);
				}
			}
		});
		picGV.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
				if (picFileList.get(position) != null) {
					showDeletePicDialog(position);
				}
				return true;
			}
		});
		findViewById(R.id.left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.saveBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private int getPicsRealCount() {
		// The trailing null makes the size one more than the photo count: [a, b, null] has size 3
		// and count 2.
		return picFileList.size() - 1;
	}

	private void showDeletePicDialog(final int position) {
		final QueRenDialog dialog = new QueRenDialog(this);
		dialog.setTitleText("删除提示");
		dialog.setContentText("确定删除该照片？");
		dialog.setButtonFuntion(new QueRenDialog.QuerenInterface() {
			@Override
			public void button1function() {
				dialog.dismiss();
				File removed = picFileList.remove(position);
				// Only a photo taken during this visit is deleted at once. A removed original
				// stays on disk until save runs, so cancelling keeps it.
				if (newPics.remove(removed.getAbsolutePath())) {
					removed.delete();
				}
				picGVAdapter.notifyDataSetChanged();
			}

			@Override
			public void button2function() {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void takePhoto() {
		// Deleting the old shot first keeps a previous capture from being read as the new one.
		if (tempFile.exists()) {
			tempFile.delete();
		}
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, tempFile));
		startActivityForResult(intent, TAKE_PHOTO);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture or preview changes nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == TAKE_PHOTO) {
			File photo;
			try {
				photo = ImageCompressUtil.compressAndCopyImageFile(tempFile.getAbsolutePath(),
						FilePathUtil.getUploadPath() + System.currentTimeMillis() + ".jpeg", 80);
			} catch (Exception e) {
				photo = null;
			}
			if (photo == null) {
				ToastUtil.showToast("保存照片失败", Toast.LENGTH_SHORT);
				return;
			}
			newPics.add(photo.getAbsolutePath());
			// Inserting at the photo count puts the new file just before the null cell: [a, b,
			// null] becomes [a, b, new, null].
			picFileList.add(getPicsRealCount(), photo);
			picGVAdapter.notifyDataSetChanged();
		} else if (requestCode == PREVIEW && data != null && data.getSerializableExtra("newPhoto") != null) {
			File photo = (File) data.getSerializableExtra("newPhoto");
			// The replacement counts as new, so it is deleted if the screen closes unsaved; a
			// replaced original is no longer in the list, so save deletes it.
			newPics.add(photo.getAbsolutePath());
			picFileList.set(currPicPosition, photo);
			picGVAdapter.notifyDataSetChanged();
		}
	}

	/** 名称、件数必填；保存后返回货物信息 */
	private void save() {
		String cargoName = cargoNameET.getText().toString().trim();
		String cargoCount = cargoCountET.getText().toString().trim();
		if (TextUtils.isEmpty(cargoName)) {
			cargoNameET.requestFocus();
			AnimShakeUtil.shake(cargoNameET);
			return;
		}
		if (TextUtils.isEmpty(cargoCount)) {
			cargoCountET.requestFocus();
			AnimShakeUtil.shake(cargoCountET);
			return;
		}
		detail.cargoName = cargoName;
		detail.cargoCount = cargoCount;
		detail.cargoWeight = cargoWeightET.getText().toString().trim();
		detail.remark = remarkET.getText().toString().trim();
		ArrayList<String> pics = new ArrayList<String>();
		// The loop stops before the trailing null, so only real files are read.
		for (int i = 0; i < getPicsRealCount(); i++) {
			pics.add(picFileList.get(i).getAbsolutePath());
		}
		// An original that is no longer listed, because it was deleted or replaced in preview, is
		// removed from disk only now that the edit is confirmed.
		for (String path : originalPics) {
			if (!pics.contains(path)) {
				FilePathUtil.deleteFile(path);
			}
		}
		detail.cargoPics = pics;
		isSaved = true;
		Intent intent = new Intent();
		intent.putExtra(TallyingDetail.class.getSimpleName(), detail);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		// The temporary capture is deleted whether or not the entry was saved.
		FilePathUtil.deleteFile(tempFile);
		if (!isSaved) {
			for (String path : newPics) {
				FilePathUtil.deleteFile(path);
			}
		}
		super.onDestroy();
	}
}
