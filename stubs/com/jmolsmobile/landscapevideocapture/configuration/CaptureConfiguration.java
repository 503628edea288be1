// Stands in for LandscapeVideoCamera's CaptureConfiguration (the library can't be had): the limits of one video capture.
package com.jmolsmobile.landscapevideocapture.configuration;

import java.io.Serializable;

public class CaptureConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PredefinedCaptureConfigurations.CaptureResolution resolution;
	private final PredefinedCaptureConfigurations.CaptureQuality quality;
	private final int maxDurationSecs;
	private final int maxFilesizeMb;
	private final boolean showTimer;

	public CaptureConfiguration(PredefinedCaptureConfigurations.CaptureResolution resolution,
			PredefinedCaptureConfigurations.CaptureQuality quality, int maxDurationSecs, int maxFilesizeMb,
			boolean showTimer) {
		this.resolution = resolution;
		this.quality = quality;
		this.maxDurationSecs = maxDurationSecs;
		this.maxFilesizeMb = maxFilesizeMb;
		this.showTimer = showTimer;
	}

	public PredefinedCaptureConfigurations.CaptureResolution getResolution() {
		return resolution;
	}

	public PredefinedCaptureConfigurations.CaptureQuality getQuality() {
		return quality;
	}

	/** Seconds; 0 or less: no limit. */
	public int getMaxCaptureDuration() {
		return maxDurationSecs;
	}

	/** Megabytes; 0 or less: no limit. */
	public int getMaxCaptureFileSize() {
		return maxFilesizeMb;
	}

	public boolean getShowTimer() {
		return showTimer;
	}
}
