package com.galsavik.DiscloseClient.service;

import com.galsavik.DiscloseClient.model.Filing;
import com.galsavik.DiscloseClient.util.DiscloseParams;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A TCP/IP session with the disclosure server: reads the server's greeting and key, sends the
 * encrypted filing and reads the server's reply.
 */
public class TcpipSocket {
	private Socket socket;
	private BufferedReader in;
	private ServerHeaderManager header;

	/**
	 * Connects to TCPHost, or to TestTCPHost for a test filing, each written host:port, and reads
	 * the greeting up to its first empty line.
	 */
	public TcpipSocket(DiscloseParams params) throws IOException {
		boolean test = params.FileToTestServer.equals("true");
		String host = test ? params.TestTCPHost : params.TCPHost;
		String agency = test ? "TEST" : params.AgencyID;
		int colon = host.lastIndexOf(':');
		socket = new Socket(host.substring(0, colon), Integer.parseInt(host.substring(colon + 1)));
		in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		StringBuilder greeting = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null && line.length() > 0) {
			greeting.append(line).append("\n");
		}
		header = new ServerHeaderManager(greeting.toString(), agency);
		if (!header.isServerVerified()) {
			socket.close();
			throw new IOException("The server at " + host + " is not a disclosure server");
		}
		if (!header.isAgencyVerified()) {
			socket.close();
			throw new IOException("The server at " + host + " does not take filings for " + agency);
		}
	}

	public String getServerKey() {
		return header.getServerKey();
	}

	/**
	 * Sends the encrypted filing, then removes it.
	 */
	public void send(Filing filing) throws IOException {
		socket.getOutputStream().write(Files.readAllBytes(Paths.get(filing.getEncryptedFileName())));
		socket.shutdownOutput();
		filing.close();
	}

	public String getServerInput() throws IOException {
		StringBuilder reply = new StringBuilder();
		String line;
		while ((line = in.readLine()) != null) {
			reply.append(line).append("\n");
		}
		socket.close();
		return reply.toString();
	}
}
