/*
 * Keeps the caller's list by reference; the caller changes it and calls notifyDataSetChanged. Each
 * row shows the job type on its colour, the task number, the status, a route of up to three places
 * joined by arrows, and a tallying mark.
 */
package com.garlerel.zjjk.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.antong.truckmarket.R;
import com.garlerel.zjjk.bean.Job;
import com.garlerel.zjjk.bean.JobStatus;
import com.garlerel.zjjk.bean.JobType;

import java.util.ArrayList;

/**
 * Rows of a truck order's jobs: type, task number, status, the places of the job in order, and
 * whether it needs tallying. The caller refills its list in place and handles the clicks.
 */
public class JobAdapterNew extends BaseAdapter {

	private final Context context;
	/**
	 * The caller's own list, not a copy.
	 */
	private final ArrayList<Job> jobs;

	public JobAdapterNew(Context context, ArrayList<Job> jobs) {
		this.context = context;
		this.jobs = jobs;
	}

	@Override
	public int getCount() {
		// A null list gives no rows.
		return jobs == null ? 0 : jobs.size();
	}

	@Override
	public Object getItem(int position) {
		return jobs.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView != null ? convertView : View.inflate(context, R.layout.item_job, null);
		Job job = jobs.get(position);
		JobType type = JobType.fromValue(job.jobType);

		TextView typeTV = (TextView) view.findViewById(R.id.item_job_type);
		typeTV.setText(type.name);
		// bgColor is a colour resource id, turned into a colour here.
		typeTV.setBackgroundColor(context.getResources().getColor(type.bgColor));
		((TextView) view.findViewById(R.id.item_job_code)).setText("任务单号：" + text(job.jobCode));
		((TextView) view.findViewById(R.id.item_job_status)).setText(JobStatus.fromValue(job.status).getStatusName());

		// The container place always leads, even when empty: places A, "", C give "A → C", and "",
		// B, "" give " → B".
		StringBuilder route = new StringBuilder(text(job.containerPlace));
		if (job.deliveryPlace != null && job.deliveryPlace.length() > 0) {
			route.append(" → ").append(job.deliveryPlace);
		}
		if (job.destinationPlace != null && job.destinationPlace.length() > 0) {
			route.append(" → ").append(job.destinationPlace);
		}
		((TextView) view.findViewById(R.id.item_job_route)).setText(route);
		// Only 1 shows the mark; any other value hides it, and recycled rows are reset either way.
		view.findViewById(R.id.item_job_tallying).setVisibility(job.isTallying == 1 ? View.VISIBLE : View.GONE);
		return view;
	}

	/**
	 * null becomes "", so the view never reads "null".
	 */
	private static String text(String value) {
		return value == null ? "" : value;
	}
}
