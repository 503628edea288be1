package com.garlerel.zjjk.bean;

/** One investment in a product: who invested, how much and when. */
public class InvestmentRecordModel {

	public String id;
	public String name;
	public double price;
	public String time;

	public InvestmentRecordModel(String id, String name, double price, String time) {
		this.id = id;
		this.name = name;
		this.price = price;
		this.time = time;
	}
}
