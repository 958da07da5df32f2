/*
 * Loads a properties file once, in the constructor, and hands back the loaded table. A file that
 * cannot be opened leaves the table empty, and read errors are only printed to standard error.
 */
package com.galsavik.DiscloseClient.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The settings read from a properties file.
 */
public class DiscloseFPreferences {
	private Properties properties = new Properties();

	public DiscloseFPreferences(String path) {
		try (InputStream in = new FileInputStream(path)) {
			properties.load(in);
		} catch (IOException e) {
			System.err.println("Cannot read the properties file " + path + ": " + e.getMessage());
		}
	}

	public Properties getAsProperties() {
		return properties;
	}
}
