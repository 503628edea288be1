package com.garlerel.zjjk.bean;

import com.garlerel.sortnetwork.util.JSONHelper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * A truck order (运单) and its jobs, as the backend sends it: mainJobId, status
 * ({@link TruckOrderStatus}), assignTime (ms), plateNum, workType ({@link WorkType}) and jobList.
 * An order travels between screens as a copy, so its jobs are always matched by jobId.
 */
public class TruckOrder implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Whether the order is one way or a round trip (the truck returns with goods). */
	public enum WorkType {
		ONEWAY(1), TWOWAY(2);

		private final int value;

		WorkType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	public String mainJobId;
	public int status;
	public long assignTime;
	public String plateNum;
	public int workType;
	public ArrayList<Job> jobList;

	/** The order of a JSON object of the backend's list, jobs included. */
	public static TruckOrder fromJson(JSONObject json) throws Exception {
		TruckOrder order = JSONHelper.parseObject(json, TruckOrder.class);
		JSONArray jobs = json.optJSONArray("jobList");
		order.jobList = jobs == null ? new ArrayList<Job>() : JSONHelper.parseArrayList(jobs, Job.class);
		return order;
	}

	/** The order as the backend sends it, jobs included (what {@link #fromJson} reads back). */
	public JSONObject toJson() throws Exception {
		JSONObject json = beanToJson(this);
		JSONArray jobs = new JSONArray();
		if (jobList != null) {
			for (Job item : jobList) {
				jobs.put(beanToJson(item));
			}
		}
		return json.put("jobList", jobs);
	}

	/** The bean's public fields of plain types (text, numbers) by name. */
	private static JSONObject beanToJson(Object bean) throws Exception {
		JSONObject json = new JSONObject();
		for (Field field : bean.getClass().getFields()) {
			Class<?> type = field.getType();
			if (Modifier.isStatic(field.getModifiers()) || !(type.isPrimitive() || type == String.class)) {
				continue;
			}
			Object value = field.get(bean);
			if (value != null) {
				json.put(field.getName(), value);
			}
		}
		return json;
	}

	/** The order's own job with the job's id, or null. */
	public Job findJob(Job job) {
		if (jobList == null || job == null) {
			return null;
		}
		for (Job item : jobList) {
			if (item.jobId != null && item.jobId.equals(job.jobId)) {
				return item;
			}
		}
		return null;
	}

	/** Copies the job's status into the order's job of the same id. */
	public void updateJobStatus(Job job) {
		Job own = findJob(job);
		if (own != null) {
			own.status = job.status;
		}
	}

	/**
	 * Called once status is set: while the order is accepted or dispatched, the jobs that have had
	 * no step yet take that status.
	 */
	public void onStatusChanged() {
		TruckOrderStatus orderStatus = TruckOrderStatus.fromValue(status);
		if (jobList == null || (orderStatus != TruckOrderStatus.ACCEPT_CONFIRM
				&& orderStatus != TruckOrderStatus.DISPATCH_CAR)) {
			return;
		}
		int jobStatus = orderStatus == TruckOrderStatus.ACCEPT_CONFIRM ? JobStatus.ACCEPT_CONFIRM.getValue()
				: JobStatus.DISPATCH_CAR.getValue();
		for (Job item : jobList) {
			if (JobStatus.fromValue(item.status).isNotStarted()) {
				item.status = jobStatus;
			}
		}
	}

	/**
	 * The other half of a double job. The order's double jobs (isDouble 1) pair up in list order:
	 * the first with the second, the third with the fourth. Null when the job has no pair.
	 */
	public Job getRelativeJob(Job job) {
		if (jobList == null || job == null) {
			return null;
		}
		ArrayList<Job> doubles = new ArrayList<Job>();
		for (Job item : jobList) {
			if (item.isDouble == 1) {
				doubles.add(item);
			}
		}
		Job own = findJob(job);
		int index = doubles.indexOf(own);
		if (index < 0) {
			return null;
		}
		int partner = index % 2 == 0 ? index + 1 : index - 1;
		return partner < doubles.size() ? doubles.get(partner) : null;
	}

	/**
	 * Jobs are worked in list order: a job's turn has come when every job before it is finished,
	 * apart from its own double-job half, which is worked alongside it.
	 */
	public boolean isCurJobInTurn(Job job) {
		Job own = findJob(job);
		if (own == null) {
			return false;
		}
		Job relative = getRelativeJob(own);
		for (Job item : jobList) {
			if (item == own) {
				return true;
			}
			if (item != relative && !item.hasFinished()) {
				return false;
			}
		}
		return false;
	}

	public boolean isAllJobsFinished() {
		if (jobList == null) {
			return true;
		}
		for (Job item : jobList) {
			if (!item.hasFinished()) {
				return false;
			}
		}
		return true;
	}
}
