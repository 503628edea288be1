// Stands in for LandscapeVideoCamera's VideoCaptureActivity (the library can't be had): the camera app records the video.
package com.jmolsmobile.landscapevideocapture;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.garlerel.zjjk.util.FileProvider7;
import com.jmolsmobile.landscapevideocapture.configuration.CaptureConfiguration;
import com.jmolsmobile.landscapevideocapture.configuration.PredefinedCaptureConfigurations;

import java.io.File;

/**
 * Asks the camera app for a video into the file named by EXTRA_OUTPUT_FILENAME, within the
 * configuration's duration and size limits. Answers RESULT_OK with that file name, RESULT_CANCELED
 * when the user backs out, RESULT_ERROR when there is no camera app or no file name.
 */
public class VideoCaptureActivity extends Activity {

	public static final String EXTRA_OUTPUT_FILENAME = "com.jmolsmobile.extraoutputfilename";
	public static final String EXTRA_CAPTURE_CONFIGURATION = "com.jmolsmobile.extracaptureconfiguration";
	public static final String EXTRA_ERROR_MESSAGE = "com.jmolsmobile.extraerrormessage";
	public static final int RESULT_ERROR = 753245;

	private static final int CAPTURE_VIDEO = 1;
	private static final String STATE_STARTED = "started";

	private String filename;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		filename = getIntent().getStringExtra(EXTRA_OUTPUT_FILENAME);
		if (savedInstanceState != null && savedInstanceState.getBoolean(STATE_STARTED)) {
			return;
		}
		if (filename == null) {
			error("no output file");
			return;
		}
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(this, new File(filename)));
		intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		CaptureConfiguration config = (CaptureConfiguration) getIntent().getSerializableExtra(EXTRA_CAPTURE_CONFIGURATION);
		if (config != null) {
			if (config.getMaxCaptureDuration() > 0) {
				intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, config.getMaxCaptureDuration());
			}
			if (config.getMaxCaptureFileSize() > 0) {
				intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, config.getMaxCaptureFileSize() * 1024L * 1024L);
			}
			// The camera app accepts only this high-or-low quality flag, so the resolution chosen
			// in the configuration never reaches the recording in this stub, unlike the library,
			// whose own recorder sets the video size from that resolution.
			intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY,
					config.getQuality() == PredefinedCaptureConfigurations.CaptureQuality.HIGH ? 1 : 0);
		}
		try {
			startActivityForResult(intent, CAPTURE_VIDEO);
		} catch (ActivityNotFoundException e) {
			error("no camera app");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(STATE_STARTED, true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != CAPTURE_VIDEO) {
			return;
		}
		if (resultCode == RESULT_OK) {
			setResult(RESULT_OK, new Intent().putExtra(EXTRA_OUTPUT_FILENAME, filename));
		} else {
			new File(filename).delete();
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	private void error(String message) {
		setResult(RESULT_ERROR, new Intent().putExtra(EXTRA_ERROR_MESSAGE, message));
		finish();
	}
}
