package com.garlerel.zjjk.bean;

/**
 * The status of one job of a truck order, keyed by the int the backend sends in the job's
 * "status". A job starts in its order's status (ASSIGNED, ACCEPT_CONFIRM, DISPATCH_CAR share the
 * order statuses' values) and each step moves it on; FINISHED, THROW_TRAILER and
 * DELIVERY_PERSON end it. An unknown value gives UNKNOWN, never null.
 */
public enum JobStatus {
	ASSIGNED(1, "待接单"),
	ACCEPT_CONFIRM(2, "已接单"),
	DISPATCH_CAR(3, "已发车"),
	SUBMIT_CONTAINER_NO(10, "已确认箱号"),
	ARRIVED(11, "已到达"),
	TALLING(12, "已理货"),
	LOADED(13, "已装货"),
	SIGNED(14, "已签收"),
	ADD_TRAILER(15, "已加挂"),
	THROW_TRAILER(16, "已甩挂"),
	PICK_PERSON(17, "已接人"),
	DELIVERY_PERSON(18, "已送达"),
	FINISHED(20, "已完成"),
	UNKNOWN(-1, "未知状态");

	private final int value;
	private final String statusName;

	JobStatus(int value, String statusName) {
		this.value = value;
		this.statusName = statusName;
	}

	public static JobStatus fromValue(int value) {
		for (JobStatus status : values()) {
			if (status.value == value) {
				return status;
			}
		}
		return UNKNOWN;
	}

	public int getValue() {
		return value;
	}

	public String getStatusName() {
		return statusName;
	}

	/** Whether a job in this status is done: returned, trailer thrown or person delivered. */
	public boolean isFinished() {
		return this == FINISHED || this == THROW_TRAILER || this == DELIVERY_PERSON;
	}

	/** Whether a job in this status has not had a step yet. */
	public boolean isNotStarted() {
		return this == ASSIGNED || this == ACCEPT_CONFIRM || this == DISPATCH_CAR;
	}
}
