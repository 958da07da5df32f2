package com.galsavik.DiscloseClient.util;

import java.util.Properties;

/**
 * The settings of the client, by the option names of its usage text, from the command line or
 * from a properties file.
 */
public abstract class DisclosePreferences extends DiscloseParams {
	public String FeedbackFile = "";
	public String UploadedFiling = "";
	public String DownloadResource = "";
	public String TCPHostDownload = "";

	public abstract void load();

	public void setFromProperties(Properties properties) {
		for (String key : properties.stringPropertyNames()) {
			setProperty(key, properties.getProperty(key));
		}
	}

	/**
	 * Sets the setting named by key, without regard to case. Other keys are ignored.
	 */
	public void setProperty(String key, String value) {
		switch (key.toLowerCase()) {
		case "supersedes": AmendedFilingID = value; break;
		case "ssl":
			SSL = value;
			if (value.equals("true")) TCPIP = "false";
			break;
		case "tcp":
			TCPIP = value;
			if (value.equals("true")) SSL = "false";
			break;
		case "filerid": FilerID = value; break;
		case "filerpasswd": FilerPasswd = value; break;
		case "email": FilerEmail = value; break;
		case "email2": FilerEmail2 = value; break;
		case "fax": FilerFax = value; break;
		case "filinghash": FilingHash = value; break;
		case "sslhost": SSLHost = value; break;
		case "tcphost": TCPHost = value; break;
		case "test": FileToTestServer = value; break;
		case "testtcphost": TestTCPHost = value; break;
		case "agencyid": AgencyID = value; break;
		case "proxyserver": ProxyServer = value; break;
		case "proxyuser": ProxyUser = value; break;
		case "proxyport": ProxyPort = value; break;
		case "proxypasswd": ProxyPasswd = value; break;
		case "feedback": FeedbackFile = value; break;
		case "uploadfile": UploadedFiling = value; break;
		case "downloadresource": DownloadResource = value; break;
		case "tcphostdownload": TCPHostDownload = value; break;
		}
	}
}
