package com.garlerel.zjjk.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.util.ImageCompressUtil;

import java.io.File;
import java.util.List;

/**
 * The cells of a photo grid, from the caller's list (which it changes in place): a File shows as
 * its thumbnail, a null entry as the "add photo" cell. Clicks are the caller's.
 */
public class PicGridViewAdapter extends BaseAdapter {

	/** The thumbnail's size to decode for. */
	private static final int THUMBNAIL_SIZE = 200;

	private final Context context;
	private final List<File> files;

	public PicGridViewAdapter(Context context, List<File> files) {
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files == null ? 0 : files.size();
	}

	@Override
	public Object getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : View.inflate(context, R.layout.item_pic_grid, null);
		ImageView picIV = (ImageView) view.findViewById(R.id.picGridIV);
		File file = files.get(position);
		if (file == null) {
			picIV.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			picIV.setImageResource(R.drawable.ic_add_photo);
			view.setContentDescription("添加照片");
		} else {
			Bitmap thumbnail = ImageCompressUtil.getBitmapFromPath(file.getAbsolutePath(), THUMBNAIL_SIZE, THUMBNAIL_SIZE);
			picIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
			if (thumbnail != null) {
				picIV.setImageBitmap(thumbnail);
			} else {
				picIV.setImageResource(R.drawable.ic_photo_missing);
			}
			view.setContentDescription(file.getName());
		}
		return view;
	}
}
