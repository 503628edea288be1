/*
 * Describes one cargo line of a tally. Each new instance gets a fresh 32-character hex
 * associateFlag, a random UUID with its four dashes removed. cargoPics starts as an empty list.
 */
package com.garlerel.zjjk.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.UUID;

/**
 * 理货清单中的一条货物信息。associateFlag 在本地生成，理货提交时以它关联已提交的货物信息；
 * cargoPics 为货物照片的本地路径。
 */
public class TallyingDetail implements Serializable {

	private static final long serialVersionUID = 1L;

	public String associateFlag;
	/** 货物名称 */
	public String cargoName;
	/** 件数 */
	public String cargoCount;
	/** 重量（kg） */
	public String cargoWeight;
	/** 备注（残损等） */
	public String remark;
	public ArrayList<String> cargoPics = new ArrayList<String>();

	public TallyingDetail() {
		associateFlag = UUID.randomUUID().toString().replace("-", "");
	}
}
