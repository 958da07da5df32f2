/*
 * Stand-in for the upload web service that DiscloseClient's SSL upload calls, so that the client
 * can be tried on this machine; it is not the real service. It takes the SOAP request at
 * /webload/services/upload over HTTPS, checks the filer's id and password in its JSON header and
 * keeps the filing.
 *
 *   java -cp 002_DiscloseClient/target/DiscloseClient.jar stubs/UploadWebService.java <port> <filer id> <password>
 *
 * It works in the folder it is started in: localhost.p12, the self-signed certificate for
 * localhost that keytool makes on the first start, and each accepted filing as <filing id>.fec.
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import org.json.JSONObject;
import org.w3c.dom.Document;

public class UploadWebService {
	static final String STORE_PASSWORD = "changeit";

	public static void main(String[] args) throws Exception {
		if (args.length != 3) {
			System.err.println("Usage: UploadWebService <port> <filer id> <password>");
			System.exit(1);
		}
		File keystore = new File("localhost.p12").getAbsoluteFile();
		if (!keystore.exists()) {
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
					"-storepass", STORE_PASSWORD, "-alias", "localhost", "-dname", "CN=localhost", "-keyalg", "RSA",
					"-validity", "3650", "-ext", "san=dns:localhost,ip:127.0.0.1").inheritIO().start().waitFor();
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(KeyStore.getInstance(keystore, STORE_PASSWORD.toCharArray()), STORE_PASSWORD.toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/webload/services/upload", exchange -> {
			try {
				Document request = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(exchange.getRequestBody());
				JSONObject header = new JSONObject(request.getElementsByTagName("arg0").item(0).getTextContent());
				byte[] filing = Base64.getMimeDecoder().decode(request.getElementsByTagName("arg1").item(0).getTextContent());
				JSONObject answer = new JSONObject().put("status", "REJECTED");
				if (!args[1].equals(header.optString("committee_id"))) {
					answer.put("message", "Unknown filer " + header.optString("committee_id"));
				} else if (!args[2].equals(header.optString("password"))) {
					answer.put("message", "Wrong password");
				} else {
					int id = 1;
					while (Files.exists(Paths.get(id + ".fec"))) {
						id++;
					}
					Files.write(Paths.get(id + ".fec"), filing);
					answer.put("status", "ACCEPTED").put("message", "ACCEPTED " + id);
				}
				System.out.println(answer);

				SOAPMessage response = MessageFactory.newInstance().createMessage();
				response.getSOAPBody().addChildElement("uploadResponse", "ser", "http://service.webload.efo.fec.gov/")
						.addChildElement("return").addTextNode(answer.toString());
				exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
				exchange.sendResponseHeaders(200, 0);
				response.writeTo(exchange.getResponseBody());
			} catch (Exception e) {
				System.err.println(e);
				exchange.sendResponseHeaders(400, -1);
			}
			exchange.close();
		});
		server.start();
		System.out.println("Upload web service (SSL) on localhost:" + server.getAddress().getPort()
				+ "; the client trusts it with -Djavax.net.ssl.trustStore=" + keystore
				+ " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
	}
}
