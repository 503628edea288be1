package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek face-verification request (the iFlytek service can't be had). For
 * sst=verify it answers, on the main thread, the result JSON {sst, ret, rst, verf, auth_id}: a
 * non-empty image passes (verf true), an empty one does not (verf false); a missing auth_id is an
 * error (10107).
 */
public class FaceRequest {

	private final Map<String, String> parameters = new HashMap<String, String>();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean cancelled;

	public FaceRequest(Context context) {
	}

	public boolean setParameter(String key, String value) {
		parameters.put(key, value);
		return true;
	}

	/** Sends the image; the answer comes to the listener. Returns 0 (request accepted). */
	public int sendRequest(final byte[] image, final RequestListener listener) {
		cancelled = false;
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (cancelled) {
					return;
				}
				String authId = parameters.get("auth_id");
				if (authId == null || authId.length() == 0) {
					listener.onCompleted(new SpeechError(10107, "auth_id为空"));
					return;
				}
				try {
					boolean hasImage = image != null && image.length > 0;
					JSONObject result = new JSONObject()
							.put("sst", parameters.get("sst"))
							.put("ret", 0)
							.put("rst", "success")
							.put("verf", hasImage)
							.put("auth_id", authId);
					listener.onBufferReceived(result.toString().getBytes("utf-8"));
					listener.onCompleted(null);
				} catch (JSONException | java.io.UnsupportedEncodingException e) {
					listener.onCompleted(new SpeechError(10100, e.toString()));
				}
			}
		});
		return 0;
	}

	public void cancel() {
		cancelled = true;
	}
}
