// Stands in for the Mp3Recorder library (its LAME encoder can't be had): records the voice note with Android's MediaRecorder (AAC audio).
package com.buihha.audiorecorder;

import android.media.MediaRecorder;

import java.io.File;
import java.io.IOException;

/**
 * Records the microphone into a file from startRecording until stopRecording.
 */
public class Mp3Recorder {

	private MediaRecorder recorder;

	public void startRecording(File file) throws IOException {
		if (recorder != null) {
			stopRecording();
		}
		MediaRecorder mediaRecorder = new MediaRecorder();
		try {
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
			mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
			mediaRecorder.setOutputFile(file.getAbsolutePath());
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (RuntimeException e) {
			mediaRecorder.release();
			throw new IOException("cannot record: " + e.getMessage(), e);
		} catch (IOException e) {
			mediaRecorder.release();
			throw e;
		}
		recorder = mediaRecorder;
	}

	public void stopRecording() throws IOException {
		MediaRecorder mediaRecorder = recorder;
		recorder = null;
		if (mediaRecorder == null) {
			return;
		}
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			throw new IOException("recording failed: " + e.getMessage(), e);
		} finally {
			mediaRecorder.release();
		}
	}
}
