package com.galsavik.DiscloseClient.service;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class FixedCredentialAuthenticator2 extends Authenticator {
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication("bad", "www".toCharArray());
	}
}
