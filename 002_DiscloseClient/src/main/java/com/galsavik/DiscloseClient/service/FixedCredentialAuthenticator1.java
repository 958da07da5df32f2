package com.galsavik.DiscloseClient.service;

import java.net.Authenticator;
import java.net.PasswordAuthentication;

final class FixedCredentialAuthenticator1 extends Authenticator {
	@Override
	public PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication("bad", "www".toCharArray());
	}
}
