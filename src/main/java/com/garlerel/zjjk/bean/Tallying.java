/*
 * Holds one job's tally draft, keyed by jobId: the container number, two seal numbers, the tally
 * place and its coordinates, photo paths and the cargo lines.
 */
package com.garlerel.zjjk.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个任务的理货草稿（每个任务一份，保存在 TallyingTable）。
 */
public class Tallying {

	public String jobId;
	public String containerNo;
	public String sealNo1;
	public String sealNo2;
	public String tallyAddress;
	public double tallyLatitude;
	public double tallyLongitude;
	/** 理货前、理货后照片的本地路径 */
	public String beforeTallyPic;
	public String afterTallyPic;
	/** 理货现场照片的本地路径 */
	public List<String> extraPicPaths;
	/** 货物信息 */
	public ArrayList<TallyingDetail> tallyingDetails;

	/**
	 * Starts an empty draft: every other field stays null or 0, including both lists, so readers
	 * must allow for null lists.
	 */
	public Tallying(String jobId) {
		this.jobId = jobId;
	}

	/**
	 * Every field is set from the arguments; the two lists are stored by reference, not copied.
	 */
	public Tallying(String jobId, String beforeTallyPic, String afterTallyPic, String containerNo, String sealNo1,
			String sealNo2, String tallyAddress, double tallyLatitude, double tallyLongitude,
			List<String> extraPicPaths, ArrayList<TallyingDetail> tallyingDetails) {
		this.jobId = jobId;
		this.beforeTallyPic = beforeTallyPic;
		this.afterTallyPic = afterTallyPic;
		this.containerNo = containerNo;
		this.sealNo1 = sealNo1;
		this.sealNo2 = sealNo2;
		this.tallyAddress = tallyAddress;
		this.tallyLatitude = tallyLatitude;
		this.tallyLongitude = tallyLongitude;
		this.extraPicPaths = extraPicPaths;
		this.tallyingDetails = tallyingDetails;
	}
}
