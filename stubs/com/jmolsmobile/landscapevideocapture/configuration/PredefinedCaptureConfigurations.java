// Stands in for LandscapeVideoCamera's capture presets (the library can't be had): the resolutions and qualities a capture may ask for.
package com.jmolsmobile.landscapevideocapture.configuration;

public class PredefinedCaptureConfigurations {

	public enum CaptureResolution {
		RES_1080P(1920, 1080), RES_720P(1280, 720), RES_480P(640, 480);

		public final int width;
		public final int height;

		CaptureResolution(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

	public enum CaptureQuality {
		HIGH, MEDIUM, LOW
	}
}
