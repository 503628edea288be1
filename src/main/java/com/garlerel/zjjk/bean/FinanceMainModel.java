package com.garlerel.zjjk.bean;

/** One product card of the finance home; isNew 1 shows the "new" badge. */
public class FinanceMainModel {

	public String id;
	public String title;
	public int isNew;
	public String yield;
	public String tip;
	public String content;

	public FinanceMainModel(String id, String title, int isNew, String yield, String tip, String content) {
		this.id = id;
		this.title = title;
		this.isNew = isNew;
		this.yield = yield;
		this.tip = tip;
		this.content = content;
	}
}
