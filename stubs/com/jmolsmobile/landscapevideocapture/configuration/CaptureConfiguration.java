// Stands in for LandscapeVideoCamera's CaptureConfiguration (the library can't be had): the limits of one video capture.
package com.jmolsmobile.landscapevideocapture.configuration;

import java.io.Serializable;

public class CaptureConfiguration implements Serializable {

	private static final long serialVersionUID = 1L;

	private final PredefinedCaptureConfigurations.CaptureQuality quality;
	private final int maxDurationSecs;
	private final int maxFilesizeMb;

	public CaptureConfiguration(PredefinedCaptureConfigurations.CaptureResolution resolution,
			PredefinedCaptureConfigurations.CaptureQuality quality, int maxDurationSecs, int maxFilesizeMb,
			boolean showTimer) {
		this.quality = quality;
		this.maxDurationSecs = maxDurationSecs;
		this.maxFilesizeMb = maxFilesizeMb;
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
}
