package com.garlerel.zjjk.bean;

/** One type tab of the product list; choose marks the tab that is selected. */
public class ProductTypeModel {

	public String id;
	public String content;
	public boolean choose;

	public ProductTypeModel(String id, String content) {
		this.id = id;
		this.content = content;
	}
}
