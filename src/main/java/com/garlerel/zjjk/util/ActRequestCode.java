/*
 * Holds named int codes as public static final constants for callers to pass and compare. Being
 * compile-time constants, they are inlined into the code that uses them, so a changed value needs
 * those callers rebuilt.
 */
package com.garlerel.zjjk.util;

public class ActRequestCode {
	public static final int CAMERA = 0;// 开启相机
	public static final int IMG_PREVIEW = 1;// 开启图片预览
	
	public static final int TRANSITION = 2; // 转运通知详情
	public static final int GASOLINE = 3;
	public static final int SUBMIT_CONTAINER = 4;
	public static final int SIGN_RECEIPT = 5;
	public static final int SCAN_CODE = 6;//扫码
	public static final int ADD_OR_UPDATE_NOTE = 7;//添加、编辑便签
	
	public static final int SUBMIT_TALLYING = 8; // 报单
	
	public static final int SUBMIT_TALLYING_DETAIL = 9; // 理货详情
	public static final int SUBMIT_PICKING_LIST = 10; // 集货列表
	
	public static final int CAMERA2 = 10;// 开启相机
	public static final int IMG_PREVIEW2 = 11;// 开启图片预览
}
