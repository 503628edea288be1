/*
 * Plays vibrations and a notification sound using system services from the static Declare.context.
 * The SoundPool is created on the first playVibrateAndSound call and reused afterwards, and
 * vibration patterns run once without repeating.
 */
package com.garlerel.zjjk.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Vibrator;

import com.amap.api.navi.R;
import com.garlerel.zjjk.Declare;

public class SoundAndVibrateUtil {
	private static SoundPool soundPool;

	private static void initSoundPool() {
		soundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		soundPool.load(Declare.context, R.raw.AMapNavTheme_Blue, 1);
	}

	public static void playVibrateAndSound() {
		playLongVibrate();

		AudioManager am = (AudioManager) Declare.context.getSystemService(Context.AUDIO_SERVICE);
		// The float cast makes this a real division, so ring volume 5 of 7 gives about 0.71
		// instead of integer 0.
		float volume = (float) am.getStreamVolume(AudioManager.STREAM_RING) / am.getStreamMaxVolume(AudioManager.STREAM_RING);

		if (soundPool == null) {
			initSoundPool();
		}
		soundPool.play(1, volume, volume, 1, 0, 1f);
	}

	public static void playVibrate(long[] pattern) {
		//数组参数依次为停止、震动的毫秒数交替，只震动一次不重复
		Vibrator vibrator = (Vibrator) Declare.context.getSystemService(Context.VIBRATOR_SERVICE);
		vibrator.vibrate(pattern, -1);
	}

	public static void playShortVibrate() {
		long[] pattern = { 1, 30 }; // 停止 开启
		playVibrate(pattern);
	}

	public static void playLongVibrate() {
		// The pattern lasts 1 + 100 + 200 + 300 = 601 ms in total.
		long[] pattern = { 1, 100, 200, 300 }; // 停止 开启 停止 开启
		playVibrate(pattern);
	}

}
