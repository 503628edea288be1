/*
 * Posts and clears status-bar notifications through the NotificationManager obtained from the
 * static Declare.context. showMessageNoti wraps the caller's intent in a PendingIntent and passes
 * it to showNotifacation, which adds a custom sound, LED blinking and a short vibration. The
 * request code and the notification ID are both ID_MESSAGE, so each new message replaces the
 * previous one.
 */
package com.garlerel.zjjk.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;

import com.amap.api.navi.R;
import com.garlerel.zjjk.Declare;

public class NotificationUtil {
	public static final int NOTIFY_ICON = R.drawable.amap_navi_default_navi_notification_trafficcontrol_normal;
	private static final int ID_MESSAGE = 1;

	private static void showNotifacation(String title, String content, PendingIntent contentIntent, int id, int flag) {
		NotificationManager manager = (NotificationManager) Declare.context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(NOTIFY_ICON, content, System.currentTimeMillis());
		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
		notification.extras.putCharSequence(Notification.EXTRA_TEXT, content);
		notification.contentIntent = contentIntent;
		//自定义声音
		notification.sound = Uri.parse("android.resource://" + Declare.context.getPackageName() + "/" + R.raw.notify_tone);
		//不需要震动
		notification.vibrate = null;

		// FLAG_SHOW_LIGHTS makes the LED settings below take effect. The LED is on for 3000 ms and
		// off for 5000 ms, an 8-second cycle.
		notification.flags |= flag | Notification.FLAG_SHOW_LIGHTS;

		notification.ledOnMS = 3000;
		notification.ledOffMS = 5000;
		notification.ledARGB = 0xff2693ff;
		//设置震动
		SoundAndVibrateUtil.playShortVibrate();
		// 通过通知管理器发送通知
		manager.notify(id, notification);
	}

	public static void showMessageNoti(String title, String content, Intent intent) {
		if (intent == null) {
			intent = new Intent();
		}
		// FLAG_UPDATE_CURRENT keeps a single PendingIntent for request code 1 and replaces its
		// extras with this intent's, so tapping the notification opens the latest intent.
		PendingIntent contentIntent = PendingIntent.getActivity(Declare.context, ID_MESSAGE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// 点击自动删除
		showNotifacation(title, content, contentIntent, ID_MESSAGE, Notification.FLAG_AUTO_CANCEL);
	}

	public static void clearMessageNoti() {
		NotificationManager manager = (NotificationManager) Declare.context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		manager.cancel(ID_MESSAGE);
	}

	/**
	 * 清除所有通知
	 */
	public static void clearAllNoti() {
		NotificationManager manager = (NotificationManager) Declare.context.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		manager.cancelAll();
	}
}
