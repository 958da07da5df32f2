package com.galsavik.DiscloseClient.service;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class ProxySettingsAuthenticator extends Authenticator {
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		// only a proxy is answered, with the proxy user and password of the settings
		if (getRequestorType() != RequestorType.PROXY || System.getProperty("http.proxyUser") == null) return null;
		return new PasswordAuthentication(System.getProperty("http.proxyUser"), System.getProperty("http.proxyPassword", "").toCharArray());
	}
}
