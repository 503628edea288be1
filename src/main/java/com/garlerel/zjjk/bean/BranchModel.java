package com.garlerel.zjjk.bean;

/**
 * A trailer waiting to be added (加挂) by one of the driver's jobs, as the backend lists it
 * (function 36): the trailer's id and plate (tailerno), the job (jobId, billNo, containerNo) and
 * where it stands (address, longitude, latitude) with whom to call there.
 */
public class BranchModel {
	public String id;
	public String tailerno;
	public String jobId;
	public String billNo;
	public String containerNo;
	public String address;
	public double longitude;
	public double latitude;
	public String contactMan;
	public String contactPhone;
}
