/*
 * Maps the backend's int job type to a display name and a colour resource for the type tag.
 * fromValue compares the value against each constant in declaration order.
 */
package com.garlerel.zjjk.bean;

import com.antong.truckmarket.R;

/**
 * 任务类型：value 为后台的类型值，name 为显示名，bgColor 为类型标签的背景色（颜色资源id）。
 */
public enum JobType {

	PICK_GOODS(1, "装货", R.color.job_type_pick_goods),
	SEND_GOODS(2, "送货", R.color.job_type_send_goods),
	PICK_PERSON(3, "接人", R.color.job_type_pick_person),
	ADD_TRAILER(4, "加挂", R.color.job_type_add_trailer),
	PICK_EMPTY_CONTAINER(5, "提空箱", R.color.job_type_pick_empty_container),
	TALLYING(6, "理货", R.color.job_type_tallying),
	/**
	 * UNKNOWN is what fromValue returns for any unmatched value; a value of -1 also matches it
	 * directly.
	 */
	UNKNOWN(-1, "未知", R.color.job_type_unknown);

	public final int value;
	public final String name;
	public final int bgColor;

	JobType(int value, String name, int bgColor) {
		this.value = value;
		this.name = name;
		this.bgColor = bgColor;
	}

	/** 由类型值得到类型；未知的值为 UNKNOWN（从不返回null） */
	public static JobType fromValue(int value) {
		for (JobType type : values()) {
			if (type.value == value) {
				return type;
			}
		}
		return UNKNOWN;
	}
}
