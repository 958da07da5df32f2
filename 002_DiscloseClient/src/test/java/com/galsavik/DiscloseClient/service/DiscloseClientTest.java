/*
 * Tests the DiscloseClient program end to end by running it in child java processes through
 * CryptoManagerTest.run, against servers started inside the test: a TCP socket that decrypts
 * uploads with CryptoManager, an HTTPS server answering SOAP uploads, a raw socket acting as an
 * HTTP proxy and a plain HTTP server offering a zip. Each server runs on its own thread beside the
 * child, and its result is collected through a FutureTask once the client has exited. Settings
 * reach the client by command-line options or by a disclose.properties file in its working folder.
 * One test calls processCommandLine2Preferences directly instead.
 */
package com.galsavik.DiscloseClient.service;

import static com.galsavik.CryptoManager.CryptoManagerTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galsavik.CryptoManager.CryptoManager;
import com.galsavik.CryptoManager.CryptoManagerTest.Run;
import com.galsavik.DiscloseClient.util.DisclosePreferences;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiscloseClientTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private static final String CLIENT = DiscloseClient.class.getName();
	private static final byte[] NO_INPUT = new byte[0];
	/**
	 * Filing body shared by the upload tests; the servers' received plaintext is compared against
	 * it.
	 */
	private static final String FILING = "HDR,line one\nline two\n";

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()));
	}

	private File writeFiling(File dir) throws Exception {
		File filing = new File(dir, "filing.fec");
		Files.write(filing.toPath(), FILING.getBytes());
		return filing;
	}

	@Test
	public void helpAndVersion() throws Exception {
		File dir = folder.getRoot();
		Run usage = run(dir, NO_INPUT, CLIENT);
		// With no arguments the client is expected to exit 255 and print the short usage; -h
		// prints the longer one.
		assertEquals(255, usage.exit);
		assertTrue(usage.out.contains("Usage:\tDiscloseClient -help"));
		assertTrue(run(dir, NO_INPUT, CLIENT, "-h").out.contains("Usage:\tDiscloseClient [-options] [path]filing"));
		// -v, -vb and -b each print exactly one line, so the whole output is compared.
		assertEquals("8.0.1.4\n", run(dir, NO_INPUT, CLIENT, "-v").out);
		assertEquals("8.0.1.4 Build 1\n", run(dir, NO_INPUT, CLIENT, "-vb").out);
		assertEquals(" Build 1\n", run(dir, NO_INPUT, CLIENT, "-b").out);
	}

	@Test
	public void settingsFromPropertiesFileThenCommandLine() throws Exception {
		File properties = folder.newFile("upload.properties");
		// The keys mix case (FilerID, sslhost) and include an unknown one, exercising
		// setProperty's case-free matching and its silent skip of other keys.
		Files.write(properties.toPath(), "FilerID=C1\nsslhost=ssl.example:443\nssl=true\nfax=555\nunknown=x\n".getBytes());
		// Command-line options are applied after the properties file, so -filerid C2 overrides C1
		// while fax and sslhost come only from the file; the quoted password is expected without
		// its quotes, and the trailing non-option argument becomes UploadedFiling.
		DisclosePreferences p = DiscloseClient.processCommandLine2Preferences(new String[] {
				"-properties", properties.getPath(), "-filerid", "C2", "-filerpasswd", "\"secret\"", "-EMAIL", "a@b.c", "filing.fec"});
		assertEquals("C2", p.FilerID);
		assertEquals("ssl.example:443", p.SSLHost);
		assertEquals("555", p.FilerFax);
		assertEquals("true", p.SSL);
		// ssl=true in the file turns TCPIP to false through setProperty's ssl case.
		assertEquals("false", p.TCPIP);
		assertEquals("secret", p.FilerPasswd);
		assertEquals("a@b.c", p.FilerEmail);
		assertEquals("filing.fec", p.UploadedFiling);
		assertEquals("", p.FilerEmail2);

		// -tcp true overrides the file's ssl=true and, per setProperty, resets SSL to false; with
		// no filing argument UploadedFiling stays empty.
		p = DiscloseClient.processCommandLine2Preferences(new String[] {"-properties", properties.getPath(), "-tcp", "true"});
		assertEquals("true", p.TCPIP);
		assertEquals("false", p.SSL);
		assertEquals("", p.UploadedFiling);
	}

	/**
	 * Plays the disclosure server for one connection: greets with the key in keys, decrypts what
	 * arrives with CryptoManager and answers. Gives the decrypted filing, or "" when none came.
	 */
	private Future<String> serve(ServerSocket server, File keys, String entity, String answer) {
		// FutureTask lets the test block on get until the exchange is over, and rethrows any
		// server error there.
		FutureTask<String> task = new FutureTask<String>(() -> {
			try (Socket socket = server.accept()) {
				String pem = read(new File(keys, "rsakey.pub"));
				// The PEM text ends in CRLF, so the extra CRLF makes the empty line that ends
				// TcpipSocket's greeting loop.
				socket.getOutputStream().write(("DISCLOSE: tester\r\n" + entity + "\r\n" + pem + "\r\n").getBytes());
				// readAllBytes returns once the client shuts down its output, as TcpipSocket.send
				// does after writing; a client that closes without sending gives zero bytes.
				byte[] payload = socket.getInputStream().readAllBytes();
				// No answer is written for an empty upload, and the tests assert an empty result
				// in that case.
				if (payload.length == 0) {
					return "";
				}
				// -stdio runs in keys so CryptoManager finds rsakey.pvt there; its merged output
				// may carry text after the filing, hence the startsWith checks.
				String filing = run(keys, payload, CryptoManager.class.getName(), "-stdio").out;
				socket.getOutputStream().write((answer + "\r\n").getBytes());
				return filing;
			}
		});
		// accept blocks on this thread until the client connects.
		new Thread(task).start();
		return task;
	}

	@Test
	public void uploadOverTcpip() throws Exception {
		File keys = folder.newFolder("server");
		run(keys, NO_INPUT, CryptoManager.class.getName(), "-generate");
		File dir = folder.newFolder("client");
		writeFiling(dir);
		// Port 0 picks a free port; this one ServerSocket serves all five client runs below, one
		// serve call per run, in order.
		try (ServerSocket server = new ServerSocket(0)) {
			String host = "localhost:" + server.getLocalPort();
			// Both hosts name the same socket, so real and test uploads reach one server and
			// differ only in the Entity the client sends.
			Files.write(new File(dir, "disclose.properties").toPath(),
					("tcphost=" + host + "\ntesttcphost=" + host + "\nagencyid=FEC\nfilerid=C1\nemail=a@b.c\n").getBytes());

			Future<String> received = serve(server, keys, "Entity: FEC", "ACCEPTED 42");
			Run upload = run(dir, NO_INPUT, CLIENT, "-debug", "true", "-filerpasswd", "pw", "-feedback", "progress.txt", "filing.fec");
			// An accepted real filing is expected to exit 1, an accepted test filing 100, and a
			// rejected or failed upload 0.
			assertEquals(1, upload.exit);
			// The decrypted upload must start with a CRLF header of Entity, FilerID, FilerPassword
			// and FilerEmail, an empty line and then the filing; -filerpasswd supplies the
			// password the properties file lacks.
			assertTrue(received.get().startsWith("Entity: FEC\r\nFilerID: C1\r\nFilerPassword: pw\r\nFilerEmail: a@b.c\r\n\r\n" + FILING));
			assertTrue(read(new File(dir, "progress.txt")).contains("ACCEPTED 42"));
			// Only the -debug run is expected to print the key-search trace; the test run below
			// must not.
			assertTrue(upload.out.contains("Searching Header for PubKey"));

			received = serve(server, keys, "Entity: TEST", "ACCEPTED 43");
			// -test true switches to testtcphost and to Entity TEST, matching this greeting.
			Run test = run(dir, NO_INPUT, CLIENT, "-test", "true", "filing.fec");
			assertEquals(100, test.exit);
			assertTrue(received.get().startsWith("Entity: TEST\r\n"));
			assertTrue(test.out.contains("ACCEPTED 43"));
			assertFalse(test.out.contains("Searching Header for PubKey"));

			received = serve(server, keys, "Entity: TEST", "REJECTED wrong password");
			assertEquals(0, run(dir, NO_INPUT, CLIENT, "-test", "true", "filing.fec").exit);
			// get surfaces any server error before the next run uses the socket.
			received.get();

			// The greeting names OTHER instead of the configured agency, so the client is expected
			// to close without sending, print its I/O error and leave the server an empty upload.
			received = serve(server, keys, "Entity: OTHER", "ACCEPTED 44");
			Run refused = run(dir, NO_INPUT, CLIENT, "filing.fec");
			assertEquals(0, refused.exit);
			assertTrue(refused.out.contains("Input/Ouptut error trying to upload"));
			assertEquals("", received.get());

			received = serve(server, keys, "Entity: FEC", "ACCEPTED 45");
			// A missing filing is expected to exit 0; the client still connects, since accept
			// returns and sees zero bytes.
			assertEquals(0, run(dir, NO_INPUT, CLIENT, "missing.fec").exit);
			assertEquals("", received.get());
		}
	}

	@Test
	public void uploadOverSsl() throws Exception {
		File dir = folder.getRoot();
		File filing = writeFiling(dir);
		File keystore = new File(dir, "localhost.p12");
		// keytool makes a self-signed localhost key pair; the san extension lets hostname checks
		// pass for localhost.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
				"-storepass", "changeit", "-alias", "localhost", "-dname", "CN=localhost", "-keyalg", "RSA", "-ext", "san=dns:localhost")
				.inheritIO().start().waitFor());
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore, "changeit".toCharArray()), "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Only key managers are set, since the server presents a certificate and does not check
		// clients.
		ssl.init(keys.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		StringBuilder requests = new StringBuilder();
		// The handler decides by a text search of the request for the JSON password field and
		// answers with a JSON status and message inside a SOAP uploadResponse return element.
		server.createContext("/webload/services/upload", exchange -> {
			String request = new String(exchange.getRequestBody().readAllBytes());
			requests.append(request);
			String json = request.contains("\"password\":\"pw\"") ? "{\"status\":\"ACCEPTED\",\"message\":\"ACCEPTED 7\"}"
					: "{\"status\":\"REJECTED\",\"message\":\"Invalid password\"}";
			byte[] reply = ("<S:Envelope xmlns:S=\"http://schemas.xmlsoap.org/soap/envelope/\"><S:Body>"
					+ "<uploadResponse><return>" + json + "</return></uploadResponse></S:Body></S:Envelope>").getBytes();
			exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
			// The length is known, so it is sent as a fixed Content-Length.
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		try {
			// The -D options come before the class name so the child JVM trusts the generated
			// certificate; everything after CLIENT goes to the client.
			String[] upload = {"-Djavax.net.ssl.trustStore=" + keystore, "-Djavax.net.ssl.trustStorePassword=changeit", CLIENT,
					"-ssl", "true", "-sslhost", "localhost:" + server.getAddress().getPort(), "-agencyid", "FEC", "-filerid", "C1",
					"-email", "a@b.c", "-filerpasswd", "pw", filing.getName()};
			Run accepted = run(dir, NO_INPUT, upload);
			assertEquals(1, accepted.exit);
			assertTrue(accepted.out.contains("ACCEPTED 7"));
			assertTrue(requests.toString().contains("\"committee_id\":\"C1\""));
			assertTrue(requests.toString().contains("\"email_1\":\"a@b.c\""));
			// The filing is expected in arg1 as plain Base64 of its bytes, not encrypted as on the
			// TCP/IP path.
			assertTrue(requests.toString().contains("<arg1>" + Base64.getEncoder().encodeToString(FILING.getBytes()) + "</arg1>"));

			// The element at length - 2 is the -filerpasswd value, just before the filing name;
			// changing it drives the handler's rejection branch.
			upload[upload.length - 2] = "wrong";
			Run rejected = run(dir, NO_INPUT, upload);
			assertEquals(0, rejected.exit);
			// A rejection is expected to print status and message on separate lines and exit 0.
			assertTrue(rejected.out.contains("REJECTED\nInvalid password"));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sslUploadAnswersTheProxyChallenge() throws Exception {
		File dir = folder.getRoot();
		writeFiling(dir);
		try (ServerSocket proxy = new ServerSocket(0)) {
			FutureTask<String> requests = new FutureTask<String>(() -> {
				String heads = "";
				// Two connections in order: the first gets a 407 with a Basic challenge, the
				// second, now carrying credentials, gets 403 so the client stops there; only
				// request heads are recorded.
				for (String reply : new String[] {"407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"", "403 Forbidden"}) {
					try (Socket socket = proxy.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						// Reads header lines up to the empty line; a CONNECT request has no body.
						for (String line; (line = in.readLine()) != null && line.length() > 0; ) {
							heads += line + "\n";
						}
						socket.getOutputStream().write(("HTTP/1.1 " + reply + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes());
					}
				}
				return heads;
			});
			new Thread(requests).start();
			// An empty http.nonProxyHosts drops the default exemption for localhost, so the tunnel
			// to localhost:1 really goes through the proxy.
			run(dir, NO_INPUT, "-Dhttp.nonProxyHosts=", CLIENT, "-ssl", "true", "-sslhost", "localhost:1", "-proxyserver", "localhost",
					"-proxyport", String.valueOf(proxy.getLocalPort()), "-proxyuser", "user", "-proxypasswd", "pw", "filing.fec");
			// The 30-second limit keeps the test from hanging if the client never makes the second
			// request.
			String heads = requests.get(30, TimeUnit.SECONDS);
			assertTrue(heads.startsWith("CONNECT localhost:1 HTTP/1.1\n"));
			String credentials = Base64.getEncoder().encodeToString("user:pw".getBytes());
			// The header name matches without regard to case, and the value must be Basic with
			// user:pw in Base64.
			assertTrue(Pattern.compile("\n(?i:Proxy-Authorization): Basic " + credentials + "\n").matcher(heads).find());
		}
	}

	@Test
	public void downloadUnpacksTheZipIntoTheWorkingFolder() throws Exception {
		File dir = folder.getRoot();
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(zip)) {
			// A directory entry, a file inside it, and a file whose parent folders have no
			// entries, so unpacking must create missing folders itself.
			out.putNextEntry(new ZipEntry("forms/"));
			out.putNextEntry(new ZipEntry("forms/f3.txt"));
			out.write("form three".getBytes());
			out.putNextEntry(new ZipEntry("letters/new/f4.txt"));
			out.write("letter four".getBytes());
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/resource.zip", exchange -> {
			// Any query string halves the response, giving a truncated zip for the failure case.
			int length = exchange.getRequestURI().getQuery() == null ? zip.size() : zip.size() / 2;
			exchange.sendResponseHeaders(200, length);
			exchange.getResponseBody().write(zip.toByteArray(), 0, length);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/resource.zip";
			folder.newFolder("downloads");
			// Entries are expected under the working folder, not under downloads, and the
			// downloaded zip must not remain in downloads.
			assertEquals(0, run(dir, NO_INPUT, CLIENT, "-tcphostdownload", url, "-downloadresource", "downloads").exit);
			assertEquals("form three", read(new File(dir, "forms/f3.txt")));
			assertEquals("letter four", read(new File(dir, "letters/new/f4.txt")));
			assertFalse(new File(dir, "downloads/resource.zip").exists());
			// A download folder that does not exist and a truncated zip each give exit 255.
			assertEquals(255, run(dir, NO_INPUT, CLIENT, "-tcphostdownload", url, "-downloadresource", "missing").exit);
			assertEquals(255, run(dir, NO_INPUT, CLIENT, "-tcphostdownload", url + "?cut", "-downloadresource", "downloads").exit);
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void filingSaverCopiesTheSampleFiling() throws Exception {
		File dir = folder.getRoot();
		// Where backslash is not a path separator, this is a single file in the temporary folder
		// whose whole name is the Windows-style path, which FilingSaver is expected to read from
		// its working folder.
		Files.write(new File(dir, "c:\\users\\sampleuser\\desktop\\fc.fec").toPath(), FILING.getBytes());
		Run saver = run(dir, NO_INPUT, FilingSaver.class.getName());
		assertEquals(0, saver.exit);
		assertEquals(FILING, read(new File(dir, "e:\\newfile.txt")));
		assertTrue(saver.out.contains("/, "));
	}
}
