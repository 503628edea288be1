package com.garlerel.zjjk.bean;

import java.io.Serializable;

/**
 * 任务单中的一个任务（作业）。字段名即后台返回的JSON键名；在界面之间以Serializable传递（extra "job" / "Job"）。
 */
public class Job implements Serializable {

	private static final long serialVersionUID = 1L;

	/** 任务ID */
	public String jobId;
	/** 任务单号（条码内容） */
	public String jobCode;
	/** 任务类型，见 JobType */
	public int jobType;
	/** 任务状态，见 JobStatus */
	public int status;
	/** 是否需要理货：1 是 */
	public int isTallying;
	/** 是否允许甩挂：1 是 */
	public int trailerAllowed;
	/** 是否双程任务：1 是 */
	public int isDouble;

	/** 提单号 */
	public String billNo;
	/** 箱号 */
	public String containerNo;
	/** 封条号 */
	public String sealNo;
	/** 箱型 */
	public String containerType;
	/** 尺寸 */
	public String containerSize;

	/** 货物 */
	public String goodsName;
	public String goodsType;
	public String goodsUnit;
	public String goodsWeight;
	/** 件数（接人任务为人数） */
	public String goodsCount;

	/** 挂车 */
	public String trailerId;
	public String trailerNumber;

	/** 联系人 */
	public String contactMan;
	public String contactPhone;
	/** 备注 */
	public String memo;

	/** 提箱点：时间（毫秒，0 为无）、时间类型（1 提前，2 准时，其他 无要求）、地点、坐标 */
	public long containerTime;
	public int containerTimeType;
	public String containerPlace;
	public double containerLatitude;
	public double containerLongitude;

	/** 装/送货点 */
	public long deliveryTime;
	public int deliveryTimeType;
	public String deliveryPlace;
	public double deliveryLatitude;
	public double deliveryLongitude;

	/** 目的地（返场/送达点） */
	public long destinationTime;
	public int destinationTimeType;
	public String destinationPlace;
	public double destinationLatitude;
	public double destinationLongitude;

	/** 任务是否已结束：已返场、已甩挂或已送达 */
	public boolean hasFinished() {
		return JobStatus.fromValue(status).isFinished();
	}
}
