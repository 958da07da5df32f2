/*
 * Tests the CryptoManager command-line program by starting it as a separate java process in a
 * temporary folder, feeding its standard input and checking its exit code, merged output and the
 * files it writes. The static run helper and its Run result are public so other test classes can
 * start any main class on the same class path. Most tests first run -generate to write rsakey.pub
 * and rsakey.pvt into the working folder, then encrypt or decrypt against those files. Two tests
 * instead call init and decryptPayload directly in this JVM.
 */
package com.galsavik.CryptoManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CryptoManagerTest {
	/**
	 * TemporaryFolder gives each test a fresh folder that JUnit deletes afterwards, so key files
	 * from one test never reach another.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** The exit code and standard output of a program run in a child java process. */
	public static class Run {
		public int exit;
		/**
		 * Standard output and standard error interleaved, decoded as UTF-8.
		 */
		public String out;
	}

	/**
	 * Runs java with this test's class path and the given arguments (options, main class, its
	 * arguments) in the given working folder; the output holds standard output and error.
	 */
	public static Run run(File dir, byte[] stdin, String... javaArgs) throws Exception {
		// Uses the java launcher of the running JVM and its own class path, so the child loads the
		// same compiled classes without a separate build.
		List<String> command = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
		command.addAll(Arrays.asList(javaArgs));
		// Merging standard error into standard output leaves a single pipe to drain; an unread
		// second pipe could fill up and block the child.
		Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
		process.getOutputStream().write(stdin);
		// Closing standard input after writing gives the child end-of-file, which a program
		// reading all of its input needs before it can finish; an empty array closes it at once.
		process.getOutputStream().close();
		Run run = new Run();
		// Output is read to its end before waitFor, so the child never stalls on a full pipe
		// buffer; readAllBytes returns only when the child closes its output.
		run.out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		run.exit = process.waitFor();
		return run;
	}

	private Run cryptoManager(File dir, byte[] stdin, String... args) throws Exception {
		// The class name goes first so the remaining arguments reach CryptoManager's main rather
		// than the java launcher.
		List<String> javaArgs = new ArrayList<String>(Arrays.asList(CryptoManager.class.getName()));
		javaArgs.addAll(Arrays.asList(args));
		return run(dir, stdin, javaArgs.toArray(new String[0]));
	}

	@Test
	public void usageAndInvalidSwitch() throws Exception {
		// No arguments is expected to print usage and exit 0, while a switch with the wrong count
		// of arguments exits 1 and still prints the usage.
		Run usage = cryptoManager(folder.getRoot(), new byte[0]);
		assertEquals(0, usage.exit);
		assertTrue(usage.out.contains("Usage:"));
		Run invalid = cryptoManager(folder.getRoot(), new byte[0], "-encrypt", "only-one-argument");
		assertEquals(1, invalid.exit);
		assertTrue(invalid.out.contains("Invalid Switch or argument list"));
		assertTrue(invalid.out.contains("Usage:"));
	}

	@Test
	public void generateWritesKeyPair() throws Exception {
		assertEquals(0, cryptoManager(folder.getRoot(), new byte[0], "-generate").exit);
		// The public key must be PEM with CRLF after both armor lines; the private key file is
		// only checked to be non-empty.
		String pem = new String(Files.readAllBytes(new File(folder.getRoot(), "rsakey.pub").toPath()));
		assertTrue(pem.startsWith("-----BEGIN PUBLIC KEY-----\r\n"));
		assertTrue(pem.endsWith("-----END PUBLIC KEY-----\r\n"));
		assertTrue(new File(folder.getRoot(), "rsakey.pvt").length() > 0);
	}

	@Test
	public void encryptThenDecryptGivesTheFileBack() throws Exception {
		File dir = folder.getRoot();
		// The text mixes CRLF and LF line ends and a two-byte UTF-8 character, so the
		// byte-for-byte comparison below catches any change of line ends or charset.
		byte[] text = "A filing\r\nwith two lines and \u00e9\n".getBytes(StandardCharsets.UTF_8);
		Files.write(new File(dir, "in.txt").toPath(), text);
		cryptoManager(dir, new byte[0], "-generate");
		assertEquals(0, cryptoManager(dir, new byte[0], "-encrypt", "rsakey.pub", "in.txt", "out.b64").exit);
		// The MIME decoder skips the line breaks in the Base64 output;
		// payloadNoLongerThanTheKeyFails below expects a 256-byte payload to be refused, so a real
		// one must be longer.
		byte[] payload = Base64.getMimeDecoder().decode(Files.readAllBytes(new File(dir, "out.b64").toPath()));
		assertTrue(payload.length > 256);
		// -decrypt gets no key file names, so it is expected to use the rsakey files that
		// -generate wrote into the working folder.
		assertEquals(0, cryptoManager(dir, new byte[0], "-decrypt", "out.b64", "back.txt").exit);
		assertArrayEquals(text, Files.readAllBytes(new File(dir, "back.txt").toPath()));
	}

	@Test
	public void stdioDecryptsWithTheGivenKeyStore() throws Exception {
		File keys = folder.newFolder("keys");
		// The keys and ciphertext stay in keys while the decrypting process runs in other, so
		// success shows that -keystore, not the working folder, supplies the private key.
		File other = folder.newFolder("other");
		Files.write(new File(keys, "in.txt").toPath(), "payload text\n".getBytes());
		cryptoManager(keys, new byte[0], "-generate");
		cryptoManager(keys, new byte[0], "-encrypt", "rsakey.pub", "in.txt", "out.b64");
		byte[] payload = Files.readAllBytes(new File(keys, "out.b64").toPath());
		Run run = cryptoManager(other, payload, "-stdio", "-keystore", new File(keys, "rsakey.pvt").getPath());
		assertEquals(0, run.exit);
		// startsWith, since the merged output may carry more text after the decrypted payload.
		assertTrue(run.out.startsWith("payload text\n"));
	}

	@Test
	public void oneMissingKeyFileStopsDecryption() throws Exception {
		// KEYSTORE is a mutable static, so it is saved and restored in finally to keep later tests
		// in this JVM from seeing the changed path.
		String keystore = CryptoManager.KEYSTORE;
		try {
			CryptoManager.KEYSTORE = folder.newFile("only.pvt").getPath();
			// With only an empty file at the private key path, init is expected to return 2.
			assertEquals(2, new CryptoManager().init());
		} finally {
			CryptoManager.KEYSTORE = keystore;
		}
		File dir = folder.newFolder("keys");
		cryptoManager(dir, new byte[0], "-generate");
		// Only the public key is removed, leaving the private key in place; decryption must still
		// exit 1 without reporting Success.
		new File(dir, "rsakey.pub").delete();
		Run decrypt = cryptoManager(dir, new byte[0], "-decrypt", "in.b64", "back.txt");
		assertEquals(1, decrypt.exit);
		assertFalse(decrypt.out.contains("Success"));
	}

	@Test
	public void payloadNoLongerThanTheKeyFails() {
		// 256 zero bytes in Base64; decryptPayload is expected to return the string Failed! rather
		// than throw.
		byte[] shortPayload = Base64.getMimeEncoder().encode(new byte[256]);
		assertEquals("Failed!", new CryptoManager().decryptPayload(new ByteArrayInputStream(shortPayload), new ByteArrayOutputStream()));
	}
}
