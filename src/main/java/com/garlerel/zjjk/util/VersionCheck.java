/*
 * Runs an update check off the main thread. check shows an optional toast on the caller's thread,
 * then starts a named thread that POSTs to the url and parses the JSON reply. The outcome goes
 * back to the main thread through a handler, which compares the offered version code with the
 * installed one and chooses between the dialog, a toast or nothing.
 */
package com.garlerel.zjjk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the backend for the newest version ({code, errMsg, data {versionCode, versionName,
 * downloadUrl, description}}) and, when it is newer than the installed one, offers to download
 * it in the browser. A check the user asked for also says when the app is up to date or the check
 * failed; an automatic one stays silent then.
 */
public class VersionCheck {

	/**
	 * Applied separately to connecting and to each read, in milliseconds.
	 */
	private static final int TIMEOUT = 10 * 1000;

	/**
	 * Bound to the main looper, so results run on the UI thread whichever thread called check.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public void check(final Activity activity, final String url, final boolean manual) {
		if (manual) {
			ToastUtil.showToast("正在检查更新...", Toast.LENGTH_SHORT);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject version = null;
				// Kept for network and parse errors; replaced only when the reply's code is not 1
				// and it carries an errMsg.
				String error = "检查更新失败";
				try {
					JSONObject reply = new JSONObject(fetch(url));
					if (reply.optInt("code") == 1) {
						version = reply.getJSONObject("data");
					} else if (reply.optString("errMsg").length() > 0) {
						error = "检查更新失败，" + reply.optString("errMsg");
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				final JSONObject newest = version;
				final String failure = error;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						// The activity may have closed while the request ran; nothing is shown
						// then.
						if (activity.isFinishing()) {
							return;
						}
						if (newest == null) {
							if (manual) {
								ToastUtil.showToast(failure, Toast.LENGTH_SHORT);
							}
						} else if (newest.optInt("versionCode") > installedVersionCode(activity)) {
							showUpdateDialog(activity, newest);
						} else if (manual) {
							ToastUtil.showToast("当前已是最新版本", Toast.LENGTH_SHORT);
						}
					}
				});
			}
		}, "versionCheck").start();
	}

	private static String fetch(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		// Sent with no request body.
		connection.setRequestMethod("POST");
		try {
			InputStream in = connection.getInputStream();
			try {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				// Reads until read returns -1 at the end of the stream.
				for (int n; (n = in.read(buffer)) > 0; ) {
					bytes.write(buffer, 0, n);
				}
				return new String(bytes.toByteArray(), "UTF-8");
			} finally {
				in.close();
			}
		} finally {
			// Runs even when getInputStream throws, for example on an HTTP error status.
			connection.disconnect();
		}
	}

	private static int installedVersionCode(Activity activity) {
		try {
			PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	private static void showUpdateDialog(final Activity activity, final JSONObject version) {
		new AlertDialog.Builder(activity)
				.setTitle("发现新版本 " + version.optString("versionName"))
				.setMessage(version.optString("description"))
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						try {
							// Throws ActivityNotFoundException when no app can open the Uri; that
							// case is caught below.
							activity.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse(version.optString("downloadUrl"))));
						} catch (Exception e) {
							ToastUtil.showToast("未找到浏览器，无法下载", Toast.LENGTH_SHORT);
						}
					}
				})
				.setNegativeButton("以后再说", null)
				.show();
	}
}
