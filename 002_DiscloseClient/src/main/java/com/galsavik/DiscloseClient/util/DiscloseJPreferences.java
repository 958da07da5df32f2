package com.galsavik.DiscloseClient.util;

import java.io.File;

/**
 * The client's settings, loaded from disclose.properties in the working folder where it exists.
 */
public class DiscloseJPreferences extends DisclosePreferences {
	static final String PROPERTIES = "disclose.properties";

	@Override
	public void load() {
		if (new File(PROPERTIES).exists()) {
			setFromProperties(new DiscloseFPreferences(PROPERTIES).getAsProperties());
		}
	}
}
