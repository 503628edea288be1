package com.garlerel.zjjk.bean;

/** One poster of the finance home's carousel: its image, title and text. */
public class AdvertwareModel {

	public String id;
	public String title;
	public String content;
	public String imgUrl;

	public AdvertwareModel(String id, String title, String content, String imgUrl) {
		this.id = id;
		this.title = title;
		this.content = content;
		this.imgUrl = imgUrl;
	}
}
