/*
 * Stand-in for the disclosure server that DiscloseClient uploads to over TCP/IP, so that the
 * client can be tried on this machine; it is not the real server. It greets each connection with
 * its key, decrypts the upload with the project's CryptoManager in its -stdio mode, checks the
 * filing's header and keeps the filing.
 *
 *   java -cp 002_DiscloseClient/target/DiscloseClient.jar stubs/DisclosureServer.java <port> <filer id> <password> <agency id>
 *
 * It works in the folder it is started in: its key pair, rsakey.pub and rsakey.pvt, made by
 * CryptoManager -generate on the first start, and each accepted filing as <filing id>.fec.
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisclosureServer {
	public static void main(String[] args) throws Exception {
		if (args.length != 4) {
			System.err.println("Usage: DisclosureServer <port> <filer id> <password> <agency id>");
			System.exit(1);
		}
		if (!new File("rsakey.pub").exists()) {
			cryptoManager(new byte[0], "-generate");
		}
		String key = new String(Files.readAllBytes(Paths.get("rsakey.pub")), StandardCharsets.ISO_8859_1);
		try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
			System.out.println("Disclosure server (TCP/IP) on localhost:" + server.getLocalPort() + ", agency " + args[3] + " and TEST");
			while (true) {
				try (Socket socket = server.accept()) {
					OutputStream out = socket.getOutputStream();
					out.write(("DISCLOSE: stand-in\r\nEntity: " + args[3] + "\r\nEntity: TEST\r\n" + key + "\r\n")
							.getBytes(StandardCharsets.ISO_8859_1));
					byte[] payload = socket.getInputStream().readAllBytes();
					if (payload.length > 0) {
						String answer = receive(payload, args[1], args[2], args[3]);
						System.out.println(answer);
						out.write((answer + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
					}
				} catch (IOException e) {
					System.err.println(e);
				}
			}
		}
	}

	/** Decrypts an upload, checks its header and keeps it; gives the answer to the client. */
	static String receive(byte[] payload, String filerId, String password, String agency) throws IOException {
		String filing = new String(cryptoManager(payload, "-stdio"), StandardCharsets.ISO_8859_1);
		String success = "Success" + System.lineSeparator();
		if (!filing.endsWith(success)) {
			return "REJECTED The filing could not be decrypted";
		}
		filing = filing.substring(0, filing.length() - success.length());
		int end = filing.indexOf("\r\n\r\n");
		if (end < 0) {
			return "REJECTED The filing has no header";
		}
		Map<String, String> header = new HashMap<String, String>();
		for (String line : filing.substring(0, end).split("\r\n")) {
			int colon = line.indexOf(": ");
			if (colon > 0) {
				header.put(line.substring(0, colon), line.substring(colon + 2));
			}
		}
		String entity = header.get("Entity");
		if (!agency.equals(entity) && !"TEST".equals(entity)) {
			return "REJECTED Unknown entity " + entity;
		}
		if (!filerId.equals(header.get("FilerID"))) {
			return "REJECTED Unknown filer " + header.get("FilerID");
		}
		if (!password.equals(header.get("FilerPassword"))) {
			return "REJECTED Wrong password";
		}
		int id = 1;
		while (Files.exists(Paths.get(id + ".fec"))) {
			id++;
		}
		Files.write(Paths.get(id + ".fec"), filing.getBytes(StandardCharsets.ISO_8859_1));
		return "ACCEPTED " + id;
	}

	/** Runs CryptoManager in this folder with input on its standard input; gives its standard output. */
	static byte[] cryptoManager(byte[] input, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "com.galsavik.CryptoManager.CryptoManager"));
		command.addAll(Arrays.asList(args));
		Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		process.getOutputStream().write(input);
		process.getOutputStream().close();
		return process.getInputStream().readAllBytes();
	}
}
