package com.garlerel.zjjk.service;

import android.app.IntentService;
import android.content.Intent;

import com.garlerel.zjjk.activity.Act_Login;
import com.garlerel.zjjk.util.NotificationUtil;

import org.json.JSONObject;

/**
 * Receives the push service's custom messages (extra "body": JSON with "title" and "text") and
 * shows each as the message notification, which opens the app.
 */
public class UmengPushIntentService extends IntentService {

	public static final String EXTRA_BODY = "body";

	public UmengPushIntentService() {
		super("UmengPushIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null || intent.getStringExtra(EXTRA_BODY) == null) {
			return;
		}
		try {
			JSONObject message = new JSONObject(intent.getStringExtra(EXTRA_BODY));
			Intent open = new Intent(this, Act_Login.class);
			open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			NotificationUtil.showMessageNoti(message.optString("title"), message.optString("text"), open);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
