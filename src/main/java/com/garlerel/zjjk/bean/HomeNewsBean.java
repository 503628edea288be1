package com.garlerel.zjjk.bean;

/** One headline of the finance home's scrolling news: its title and the page it links to. */
public class HomeNewsBean {

	public String title;
	public String url;
	public int type;

	public HomeNewsBean(String title, String url, int type) {
		this.title = title;
		this.url = url;
		this.type = type;
	}
}
