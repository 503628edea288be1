package com.garlerel.zjjk.bean;

/**
 * One row of the product list: name, whether it can be cashed early (realizable 1), expected
 * annual yield, term in days, amount and the share already sold.
 */
public class ProductDetailModel {

	public String id;
	public String name;
	public int realizable;
	public String expectedAnnual;
	public double time;
	public double price;
	public String rate;

	public ProductDetailModel(String id, String name, int realizable, String expectedAnnual, double time,
			double price, String rate) {
		this.id = id;
		this.name = name;
		this.realizable = realizable;
		this.expectedAnnual = expectedAnnual;
		this.time = time;
		this.price = price;
		this.rate = rate;
	}
}
