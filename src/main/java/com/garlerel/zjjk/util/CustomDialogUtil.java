/*
 * Builds plain Dialogs from inflated layouts for confirm, message, text-input, list, grid and time
 * screens. Each factory follows the same sequence: create the dialog with one shared style, drop
 * the title bar, inflate a layout, size it to 12/13 of DisplayUtil's x value with wrapped height,
 * fill the title or text, and wire at most one dismissing button. None of them calls show(), so
 * the caller wires the remaining controls and shows the returned dialog.
 */
package com.garlerel.zjjk.util;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.amap.api.navi.R;

import java.util.List;

public class CustomDialogUtil {
	
	/**
	 * Only the cancel button is wired, and it just dismisses. Reading the entered text and
	 * handling any other button is left to the caller through dialog.findViewById.
	 */
	public static Dialog getInputTwoBtnDialog(Context activity,String title,String hint){
		final Dialog dialog  = new Dialog(activity, R.style.amap_navi_poi_input_type_dest);
		// requestWindowFeature has to run before setContentView, because Android throws if a
		// window feature is requested after content has been added.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(com.antong.truckmarket.R.layout.dialog_input_two_btn,null);
		// Width is x * 12 / 13 in integer arithmetic, and multiplying first keeps precision. For
		// example, x = 720 gives 8640 / 13 = 664, whereas dividing first would give 55 * 12 = 660.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DisplayUtil.getDisplayMetrics().x * 12 / 13, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		((TextView)dialog.findViewById(com.antong.truckmarket.R.id.dialog_title)).setText(title);
		((EditText)dialog.findViewById(com.antong.truckmarket.R.id.dialog_input_et)).setHint(hint);
		((Button)dialog.findViewById(com.antong.truckmarket.R.id.cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		// A touch outside the window cancels the dialog, closing it like the cancel button but
		// without running that button's click listener.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	public static Dialog getTwoBtnDialog(Context activity,String title,String msg){
		final Dialog dialog  = new Dialog(activity, R.style.amap_navi_poi_input_type_dest);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(com.antong.truckmarket.R.layout.dialog_ok_cancel,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DisplayUtil.getDisplayMetrics().x * 12 / 13, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		((TextView)dialog.findViewById(com.antong.truckmarket.R.id.dialog_title)).setText(title);
		((TextView)dialog.findViewById(com.antong.truckmarket.R.id.dialog_message)).setText(msg);
		((Button)dialog.findViewById(com.antong.truckmarket.R.id.cancel)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setCanceledOnTouchOutside(true);
		return dialog;
	}
	
	/**
	 * Only the title is set; filling the list and showing the dialog are up to the caller. The
	 * title is looked up on the inflated view, which after setContentView is the dialog's content,
	 * so it finds the same widget dialog.findViewById would.
	 */
	public static Dialog getSimpleTextLVDialog(Context activity,String title){
		final Dialog dialog  = new Dialog(activity, R.style.amap_navi_poi_input_type_dest);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(com.antong.truckmarket.R.layout.dialog_lv_simple_text,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DisplayUtil.getDisplayMetrics().x * 12 / 13, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		((TextView)view.findViewById(com.antong.truckmarket.R.id.dialog_title)).setText(title);
		return dialog;
	}
	
	public static Dialog getGridViewDialog(Context activity,String title,List<String> list){
		final Dialog dialog  = new Dialog(activity, R.style.amap_navi_poi_input_type_dest);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(com.antong.truckmarket.R.layout.dialog_select_grid,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DisplayUtil.getDisplayMetrics().x * 12 / 13, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		((TextView)view.findViewById(com.antong.truckmarket.R.id.dialog_title)).setText(title);
		return dialog;
	}
	
	/**
	 * The single OK button only dismisses. Touch-outside behaviour is not set here, so it follows
	 * the style's default.
	 */
	public static Dialog getOneBtnDialog(Context activity,String title,String msg){
		final Dialog dialog  = new Dialog(activity, R.style.amap_navi_poi_input_type_dest);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(com.antong.truckmarket.R.layout.dialog_ok,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DisplayUtil.getDisplayMetrics().x * 12 / 13, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		((TextView)dialog.findViewById(com.antong.truckmarket.R.id.dialog_title)).setText(title);
		((TextView)dialog.findViewById(com.antong.truckmarket.R.id.dialog_message)).setText(msg);
		((Button)dialog.findViewById(com.antong.truckmarket.R.id.dialog_ok)).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		return dialog;
	}
	
	/**
	 * No buttons are wired and the dialog cannot be cancelled by back or an outside touch. The
	 * caller must attach handlers that call dismiss(), or the dialog stays open.
	 */
	public static Dialog getTwoBtnTimeDialog(Context activity){
		final Dialog dialog  = new Dialog(activity, R.style.amap_navi_poi_input_type_dest);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(activity).inflate(com.antong.truckmarket.R.layout.dialog_time_two_button,null);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(DisplayUtil.getDisplayMetrics().x * 12 / 13, ViewGroup.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(view, params);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		return dialog;
	}
}
