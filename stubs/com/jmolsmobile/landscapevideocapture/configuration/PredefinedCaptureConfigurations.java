// Stands in for LandscapeVideoCamera's capture presets (the library can't be had): the resolutions and qualities a capture may ask for.
package com.jmolsmobile.landscapevideocapture.configuration;

public class PredefinedCaptureConfigurations {

	public enum CaptureResolution {
		RES_480P
	}

	public enum CaptureQuality {
		HIGH, LOW
	}
}
