package com.galsavik.DiscloseClient.util;

/**
 * Takes the progress messages of an upload or a download.
 */
public interface FeedbackFunction {
	public void feedback(String string);

	public void feedbackNoNewline(String string);
}
