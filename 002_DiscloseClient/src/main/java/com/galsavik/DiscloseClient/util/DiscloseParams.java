package com.galsavik.DiscloseClient.util;

/**
 * The settings of an upload. None of them is null: Filing.loadHeader reads them all.
 */
public class DiscloseParams {
	public String FileToTestServer = "";
	public String AgencyID = "";
	public String FilerID = "";
	public String FilerPasswd = "";
	public String FilingHash = "";
	public String FilerFax = "";
	public String FilerEmail = "";
	public String FilerEmail2 = "";
	public String AmendedFilingID = "";
	// Either TCP/IP or SSL; TCP/IP is the default.
	public String TCPIP = "true";
	public String SSL = "false";
	public String TCPHost = "";
	public String TestTCPHost = "";
	public String SSLHost = "";
	public String ProxyServer = "";
	public String ProxyPort = "";
	public String ProxyUser = "";
	public String ProxyPasswd = "";
	public FeedbackFunction feedbackFunction;
}
