package com.garlerel.zjjk.bean;

/**
 * The status of a truck order, keyed by the int the backend sends in the order's "status".
 * ASSIGNED, ACCEPT_CONFIRM and DISPATCH_CAR share their values with the job statuses of the same
 * names. An unknown value gives UNKNOWN, never null.
 */
public enum TruckOrderStatus {
	ASSIGNED(1, "待接单"),
	ACCEPT_CONFIRM(2, "已接单"),
	DISPATCH_CAR(3, "已发车"),
	FINISHED(4, "已完成"),
	REJECT(5, "已拒绝"),
	CANCEL(6, "已取消"),
	SUSPENDED(7, "已暂停"),
	USELESS(8, "已作废"),
	UNKNOWN(-1, "未知状态");

	private final int value;
	private final String statusName;

	TruckOrderStatus(int value, String statusName) {
		this.value = value;
		this.statusName = statusName;
	}

	public static TruckOrderStatus fromValue(int value) {
		for (TruckOrderStatus status : values()) {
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

	/** Whether an order in this status is still worked on (my tasks) rather than history. */
	public boolean isActive() {
		return this == ASSIGNED || this == ACCEPT_CONFIRM || this == DISPATCH_CAR || this == SUSPENDED;
	}
}
