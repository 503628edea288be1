package com.garlerel.zjjk.network;

import android.content.Context;
import android.os.Message;

import com.garlerel.sortnetwork.android4task.NetTaskStateListenner;
import com.garlerel.sortnetwork.android4task.UiHandler;
import com.garlerel.zjjk.bean.RequestCache;
import com.garlerel.zjjk.db.RequestCacheTable;
import com.garlerel.zjjk.db.TallyingTable;
import com.garlerel.zjjk.netlistener.BaseNetListener;
import com.garlerel.zjjk.util.FilePathUtil;
import com.garlerel.zjjk.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends the signed-in user's kept requests (RequestCacheTable), one at a time in the order they
 * were kept: for each, its files (filePaths) are uploaded first (function 18) and their ids put in
 * the request's file-id field, then the request goes to its action with its own file (filePath).
 * A request sent is removed with its files. The first failure stops the run: a refused request
 * (the backend will never take it) is removed, one that could not get through stays for the next
 * run. The callback hears the progress, the outcome, or a lost session, on the main thread.
 */
public class SyncRequestCacheManager {

	public interface SyncRequestCallback {
		/** A kept request is being sent; info says which, e.g. "正在提交缓存的任务操作[1/3]". */
		void onStart(String info);

		/** The run ended: all sent, or the first failure's reason. */
		void onFinish(boolean allSucceeded, String info);

		/** The backend no longer knows the session (the requests stay kept). */
		void onSessionError();
	}

	private static final int UPLOAD_FILE = 18;

	private final UiHandler handler;
	private SyncRequestCallback syncCallback;

	private boolean isSyncing;
	private String label;
	private List<RequestCache> caches;
	private int index;
	private RequestCache current;
	private final ArrayList<String> uploadedIds = new ArrayList<String>();

	public SyncRequestCacheManager(Context context) {
		this.handler = new UiHandler() {
			@Override
			public void receiverMessage(Message msg) {
				onRequestMessage(msg);
			}
		};
	}

	public void setSyncCallback(SyncRequestCallback syncCallback) {
		this.syncCallback = syncCallback;
	}

	/** Starts sending the kept job requests; false when there are none (nothing starts). */
	public boolean startUploadJobRequestCachesIfNeed() {
		return start(RequestCacheTable.getJobRequestCaches(), "任务操作");
	}

	/** Starts sending the kept add-oil requests; false when there are none (nothing starts). */
	public boolean startUploadOilRequestCachesIfNeed() {
		return start(RequestCacheTable.getAddOilRequestCaches(), "加油操作");
	}

	private boolean start(List<RequestCache> kept, String label) {
		if (isSyncing) {
			return true;
		}
		if (kept.isEmpty()) {
			return false;
		}
		this.isSyncing = true;
		this.label = label;
		this.caches = kept;
		this.index = 0;
		sendNext();
		return true;
	}

	private void sendNext() {
		if (index >= caches.size()) {
			finish(true, "缓存" + label + "提交成功！");
			return;
		}
		current = caches.get(index);
		uploadedIds.clear();
		if (syncCallback != null) {
			syncCallback.onStart("正在提交缓存的" + label + "[" + (index + 1) + "/" + caches.size() + "]");
		}
		uploadOrSend();
	}

	/** Uploads the next of the current request's files, or sends it once all have ids. */
	private void uploadOrSend() {
		String[] files = current.filePaths;
		if (files != null && uploadedIds.size() < files.length) {
			String path = files[uploadedIds.size()];
			if (path == null || !new File(path).isFile()) {
				drop("缓存" + label + "的照片已丢失，该操作已删除");
				return;
			}
			RequestHttp.uploadFile(handler, ActionConfig.uploadActionOf(current.requestId).getName(), new File(path));
		} else {
			send();
		}
	}

	private void send() {
		ActionConfig.Action action = ActionConfig.forRequestId(current.requestId);
		JSONObject params;
		try {
			params = new JSONObject(current.requestParams == null ? "{}" : current.requestParams);
			if (current.filePaths != null) {
				params.put(ActionConfig.FILE_IDS_FIELD, RequestHttp.joinIds(uploadedIds));
			}
		} catch (JSONException e) {
			params = null;
		}
		if (action == null || params == null) {
			drop("缓存" + label + "数据有误，该操作已删除");
			return;
		}
		BaseNetListener listener = new BaseNetListener(current.requestId, handler);
		File file = current.filePath == null ? null : new File(current.filePath);
		if (file != null && file.isFile()) {
			RequestHttp.upload(action.getName(), params, action.getFileField(), file, listener);
		} else {
			RequestHttp.post(handler, action.getName(), params, listener);
		}
	}

	private void onRequestMessage(Message msg) {
		if (!isSyncing || current == null) {
			return;
		}
		switch (msg.arg1) {
		case NetTaskStateListenner.FINISHED:
			switch (msg.arg2) {
			case BaseNetListener.SUCCESS:
				if (msg.what == UPLOAD_FILE) {
					uploadedIds.add((String) msg.obj);
					uploadOrSend();
				} else {
					sent();
				}
				break;
			case BaseNetListener.SESSION_ERROR:
				isSyncing = false;
				if (syncCallback != null) {
					syncCallback.onSessionError();
				}
				break;
			case BaseNetListener.ERROR:
			case BaseNetListener.DATA_ERROR:
			case BaseNetListener.DATA_EXPIRED:
				drop("缓存" + label + "提交被拒绝，" + msg.obj + "，该操作已删除");
				break;
			case BaseNetListener.PARSE_ERROR:
				finish(false, "数据解析出错");
				break;
			default:
				finish(false, "请求失败，" + (msg.obj == null ? "服务器异常" : msg.obj));
				break;
			}
			break;
		case NetTaskStateListenner.TIMEOUT:
			finish(false, "请求超时");
			break;
		case NetTaskStateListenner.ERROR:
			finish(false, "请求出错，无法连接到服务器");
			break;
		default:
			break;
		}
	}

	/** The current request went through: it and its files go, then the next one is sent. */
	private void sent() {
		RequestCacheTable.delete(current.id);
		deleteFiles(current);
		if (current.requestId == 28) {
			// a kept tally has been sent: its draft is done with
			try {
				TallyingTable.delete(new JSONObject(current.requestParams).optString("jobId"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		index++;
		sendNext();
	}

	/** The current request can never be sent: it is removed and the run ends. */
	private void drop(String reason) {
		Logger.i("SyncRequestCache", "dropped request " + current.requestId + ": " + reason);
		RequestCacheTable.delete(current.id);
		deleteFiles(current);
		finish(false, reason);
	}

	private void deleteFiles(RequestCache cache) {
		FilePathUtil.deleteFile(cache.filePath);
		if (cache.filePaths != null) {
			for (String path : cache.filePaths) {
				FilePathUtil.deleteFile(path);
			}
		}
	}

	private void finish(boolean allSucceeded, String info) {
		isSyncing = false;
		current = null;
		if (syncCallback != null) {
			syncCallback.onFinish(allSucceeded, info);
		}
	}
}
