package com.garlerel.zjjk.view;

/** Told which page of a CostumPosterView was tapped. */
public interface MyPosterOnClick {
	void onMyclick(int position);
}
