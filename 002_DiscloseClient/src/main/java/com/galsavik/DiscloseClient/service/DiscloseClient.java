/*
 * Runs the command-line client that either downloads a resource or uploads a filing, and reports
 * progress through a FeedbackFunction. main turns the arguments into DisclosePreferences and
 * attaches a ProgressIndicator as the feedback sink. It then hands off to downloadResource or
 * uploadFiling. uploadFiling sends the filing over a TCP/IP session or through the SSL web
 * service. Before the SSL upload it writes proxy settings into JVM-wide system and security
 * properties and installs a default Authenticator. Those settings stay in effect for every later
 * connection in the process.
 */
package com.galsavik.DiscloseClient.service;

import com.galsavik.DiscloseClient.model.Filing;
import com.galsavik.DiscloseClient.util.DiscloseFPreferences;
import com.galsavik.DiscloseClient.util.DiscloseJPreferences;
import com.galsavik.DiscloseClient.util.DiscloseParams;
import com.galsavik.DiscloseClient.util.DisclosePreferences;
import com.galsavik.DiscloseClient.util.FeedbackFunction;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Security;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DiscloseClient {
	/**
	 * This class is used to set up a proxy authenticator
	 */
	static class ProxyAuth extends Authenticator {
		/**
		 * Built once from the proxy credentials; a null password becomes an empty array so
		 * toCharArray is never called on null.
		 */
		private PasswordAuthentication auth;

		private ProxyAuth(String user, String password) {
			auth = new PasswordAuthentication(user,
					(password == null) ? new char[0] : password.toCharArray());
		}

		/**
		 * Returns the same credentials for every authentication request routed to the default
		 * authenticator, whatever the host or scheme.
		 */
		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return auth;
		}
	}

	private static Logger logger = Logger.getLogger(DiscloseClient.class);
	/**
	 * Public and mutable: the -debug flag raises it to ALL, and ServerHeaderManager copies it into
	 * its logger when constructed, so parsing must happen before such objects are built.
	 */
	public static Level logLevel = Level.ERROR;
	static String proxyUser, proxyPasswd;
	
	//*************** APPLICATION VERSION DETAILS *********************//
	
	final static String version = "8.0.1.4";
	final static String build = " Build 1";
	/**
	 * Overwritten by _processCommandLine2Preferences, so the upload banner shows the name of
	 * whichever entry point parsed the arguments.
	 */
	static String appName = "DiscloseClient";

	/**
	 * uploads the file to the Disclosure Server
	 * 
	 * @param fileToUpload
	 *            - path to filing
	 * @param passwd
	 *            - filer's password
	 * @param params
	 *            - DiscloseParams object
	 * @return confirmation ID or an error
	 * @throws IOException
	 *             if there is any problem
	 */
	public static String uploadFiling(String fileToUpload, String passwd,
			DiscloseParams params) throws IOException {
		// params.feedbackFunction must already be set, as main does, or this first call fails.
		params.feedbackFunction.feedback(appName+" "+version+build
				+" uploading session "
				+ new SimpleDateFormat("MM-dd-yyyy HH:mm").format(new Date()));
		// Runs before the explicit proxy settings below, so a configured ProxyServer overrides any
		// http.proxyHost/Port detected from the system.
		runProxyDiagnostics(params.feedbackFunction);

		// Only the exact lowercase string "true" selects TCP/IP; any other value falls through to
		// the SSL path.
		if (params.TCPIP.equals("true")) { // upload using TCP/IP
			params.feedbackFunction.feedback("Using TCPIP");
			// Stored in params before the session is built because TcpipSocket is constructed from
			// params.
			params.FilerPasswd = passwd;
			TcpipSocket tcpSession = new TcpipSocket(params);
			Filing tcpfiling = new Filing(fileToUpload, params);
			// The session must exist first because its server key is what the filing is encrypted
			// with; a non-zero result aborts with an IOException.
			if (tcpfiling.encryptFiling(tcpSession.getServerKey()) != 0)
				throw new IOException("Could not encrypt the filing");
			tcpSession.send(tcpfiling);
			return tcpSession.getServerInput();
		}

		// upload using SSL
		if (!params.SSL.equals("true")) {
			logger.info("Discloseclient - method is neither TCP/IP or SSL. Defaulting to SSL");
		}

		// The proxy host is applied to both http and https, and the port is applied only when a
		// host was given.
		if (params.ProxyServer != null && params.ProxyServer.length() > 0) {
			System.setProperty("http.proxyHost", params.ProxyServer);
			System.setProperty("https.proxyHost", params.ProxyServer);
			System.out.println("http.proxyHost to" + params.ProxyServer);
			if (params.ProxyPort != null && params.ProxyPort.length() > 0) {
				System.setProperty("http.proxyPort", params.ProxyPort);
				System.setProperty("https.proxyPort", params.ProxyPort);
				System.out.println("http.proxyPort to" + params.ProxyPort);

			}
		}
		// Credentials are applied only when both user and password are non-empty. Clearing the
		// tunneling disabledSchemes property lets Basic authentication be used when tunnelling
		// HTTPS through the proxy.
		if (params.ProxyUser != null && !params.ProxyUser.equals("")
				&& params.ProxyPasswd != null
				&& !params.ProxyPasswd.equals("")) {
			System.setProperty("http.proxyUser", params.ProxyUser);
			System.out.println("http.proxyUser to" + params.ProxyUser);
			System.setProperty("http.proxyPassword", params.ProxyPasswd);
			System.out.println("http.proxyPassword set");
			Authenticator.setDefault(new ProxyAuth(params.ProxyUser, params.ProxyPasswd));
			System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");
			// disable DNS lookup caching
			Security.setProperty("networkaddress.cache.negative.ttl", "0");
			// Both DNS cache settings are applied only in this credentials branch.
			Security.setProperty("networkaddress.cache.ttl", "0");
		} else {
			// Printed whenever credentials are missing, even when no proxy server is configured at
			// all.
			String msg = "Warning: User and Password not specified for the proxy server";
			System.err.println(msg);
			logger.warn(msg);
		}

		String msg = "";

			params.feedbackFunction.feedback("Using SSL");
			// When FileToTestServer is "true" the agency ID is replaced by "TEST", and the flag
			// itself is passed as the first argument.
			msg = (new WebService()).uploadFiling(params.FileToTestServer,
					(params.FileToTestServer.equals("true")) ? "TEST"
							: params.AgencyID, params.FilerID, passwd,
					params.FilerFax, params.AmendedFilingID, params.FilerEmail,
					params.FilerEmail2, params.SSLHost, fileToUpload);
			String startTag = "<uploadFilingReturn>";
			String endTag = "</uploadFilingReturn>";
			// Keeps only the text between the return tags. For
			// "<x><uploadFilingReturn>ID9</uploadFilingReturn></x>", start is the tag index plus
			// 20, giving "ID9". A missing start tag reads from 0 and a missing end tag reads to
			// the end, so an untagged reply is returned whole.
			int start = (msg.indexOf(startTag) == -1) ? 0 : msg
					.indexOf(startTag) + startTag.length();
			int end = (msg.indexOf(endTag) == -1) ? msg.length() : msg
					.indexOf(endTag);
			String result = msg.substring(start, end);
			params.feedbackFunction.feedback("Completed "
					+ new SimpleDateFormat("MM-dd-yyyy HH:mm").format(new Date())
					+ ". ");
			return result;
	}

	/**
	 * A simple implementation of the interface which will let us consume feedback 
	 * messages from the software. Can be used to print text to standard output
	 * or to a file.
	 *
	 */
	static class ProgressIndicator implements FeedbackFunction {
		/**
		 * Stays System.out when the path is empty or the file cannot be opened.
		 */
		PrintStream fo=System.out;
		
		ProgressIndicator(String feedbackfile) {
			if (!feedbackfile.equals("")) {
				try {
					// FileOutputStream truncates an existing feedback file.
					fo = new PrintStream(new FileOutputStream(feedbackfile));
				} catch (FileNotFoundException e) {
					fo = System.out;
					e.printStackTrace();
				}
			}
		}
		
		public void feedback(String string) {
			fo.append(string+"\n");
		}

		public void feedbackNoNewline(String string) {
			fo.append(string);
		}

		/**
		 * Closes whichever stream fo holds, which is System.out itself when no file was opened.
		 */
		public void close() {
			fo.close();			
		}
	}
	
	/**
	 * Parses with "FECLoad" as the application name.
	 */
	public static DisclosePreferences processCommandLine2Preferences(String[] args) {
		return _processCommandLine2Preferences(args,"FECLoad");
	}
	
	
	/**
	 * Stored preferences are loaded first and arguments are applied in order, so each later
	 * option, including a -properties file, overrides what came before it.
	 */
	public static DisclosePreferences _processCommandLine2Preferences(String[] args,String app) {
		appName=app;
		DisclosePreferences p = new DiscloseJPreferences();
		p.load();

		logger.info("Command line = " + args);
		
		// -help, -h, -v and -b are recognised only as the first argument, and each exits with -1
		// after printing.
		if (args.length > 0 && (args[0].equalsIgnoreCase("-help")||args[0].equalsIgnoreCase("-h"))) {
			printUsage(app);
			System.exit(-1);
		}
		
		if(args.length > 0 && args[0].startsWith("-v")){			
			System.out.println(version+(args[0].endsWith("b")?build:""));
			System.exit(-1);
		}
		
		if(args.length > 0 && args[0].startsWith("-b")){			
			System.out.println(build);
			System.exit(-1);
		}

		// Arguments are read as flag/value pairs at even indexes. For
		// ["-filerid","X","-test","true","f.fec"], i takes 0, 2 and 4, and the lone last argument
		// becomes the upload file. A non-flag at an even index that isn't last is silently
		// skipped.
		for (int i = 0; i < args.length; i += 2) {
			logger.info("Processing cmdline " + i + " = " + args[i]	+ " does it start with - " + args[i].startsWith("-"));
			// Strips one pair of surrounding double quotes, turning "\"a b\"" into "a b"; a value
			// quoted at only one end is kept as is.
			if (args[i].startsWith("-") && i + 1 < args.length && // strip values wrapped in double quotes
					args[i + 1].startsWith("\"") && args[i + 1].endsWith("\"")) {
				args[i + 1] = args[i + 1].substring(1,args[i + 1].length() - 1);
				logger.info("Stripping double quotes: for argument " + i	+ " value " + args[i]);
			}

			// An odd trailing argument is taken as the filing path. If it is a flag with no value,
			// parsing stops and the preferences built so far are returned.
			if (i == args.length - 1) {
				if (args[i].startsWith("-")) {
					logger.error("Parsing error in the command line!");
					return p;
				} else {
					p.setProperty("uploadfile", args[i]);
					logger.info("Setting uploaded filing key to "+args[i]);
				}
			}

			if (args[i].equalsIgnoreCase("-properties")) {
				// The file's properties are merged at this point in the sequence, so later
				// command-line options can still override them.
				DiscloseFPreferences props = new DiscloseFPreferences(args[i + 1]);
				p.setFromProperties(props.getAsProperties());
			}

			else if (args[i].equalsIgnoreCase("-debug")&& args[i + 1].equals("true")) {
				// Taken only when the value is exactly "true"; "-debug false" falls to the generic
				// branch and stores debug=false. Also turns on the JSSE "ssl" debug output.
				logLevel = Level.ALL;
				logger.setLevel(logLevel);
				System.setProperty("javax.net.debug","ssl");
			}

			else if (args[i].startsWith("-")) {
				// The key is the flag minus its dash, with case kept, so "-filerid X" stores
				// filerid=X.
				p.setProperty(args[i].substring(1), args[i + 1]);
				logger.info("Setting " + args[i] + " to "+ args[i + 1]);
			}
		}
		return p;
	}
	
	/**
	 * Returns true only when FileDownload reports 0; DownloadResource serves as the target
	 * directory.
	 */
	public static boolean downloadResource(DisclosePreferences props) {
		props.feedbackFunction.feedback("Starting download from: "+props.TCPHostDownload);
		FileDownload fd = new FileDownload(props.TCPHostDownload);
		int rtn = fd.getFile(props.DownloadResource);
		if(rtn != 0){
			props.feedbackFunction.feedback("Download Failed: "+props.TCPHostDownload);
			return false;
		}
		props.feedbackFunction.feedback("Successfully downloaded file to " +props.DownloadResource);
		return true;
	}
	
	/**
	 * Dispatch order is download first, then upload, otherwise usage. Every path ends in
	 * System.exit.
	 */
	public static void main(String[] args) {

		logger.setLevel(logLevel);
		logger.info("Starting Job - DiscloseClient");

		if (args.length < 1) {
			logger.info("Not enough arguments!");
			printUsage();
			System.exit(-1);
		}
		
		// Only "-help" and a bare "-" are handled here; "-h", "-v" and "-b" are handled during
		// parsing.
		if (args[0].equalsIgnoreCase("-help")||args[0].equalsIgnoreCase("-")) {
			printUsage();
			System.exit(-1);
		}
		
		
		DisclosePreferences props = _processCommandLine2Preferences(args,"DiscloseClient");
		// The feedback sink is attached before any download or upload because both report through
		// it.
		ProgressIndicator pi = new ProgressIndicator(props.FeedbackFile);
		props.feedbackFunction=pi;
		String result;
		
		// A non-empty DownloadResource wins even if an upload file is also set.
		if( ! props.DownloadResource.equals("")){
			if(downloadResource(props)) System.exit(0); else System.exit(-1);			
		}
		else
			if( ! props.UploadedFiling.equals("")){
			try {
				result = uploadFiling(props.UploadedFiling,
						props.FilerPasswd, props);
				pi.feedback(result);				
				pi.close();
				// An "ACCEPTED" reply exits with 100 for a test upload and 1 otherwise; any other
				// reply exits with 0, which the usage text lists as failure.
				System.exit((result.indexOf("ACCEPTED") > -1) ?
						("true".equals(props.FileToTestServer)?100:1):0);
			} catch (IOException e) {
				logger.fatal("Input/Ouptut error trying to upload : "
						+ props.UploadedFiling);
				System.err.println("Input/Ouptut error trying to upload : "
						+ props.UploadedFiling);
				// An I/O failure exits with 0, matching the failure code in the usage text.
				System.exit(0);
			}
		}
		else {
			// Reached when neither a download target nor an upload file is set; the exit below
			// then returns 0.
			printUsage();
		}
		System.exit(0);
	}

	private static void printUsage() {
		printUsage("DiscloseClient");
	}
	
	private static void printUsage(String app) {
		System.out.println("\nUsage:\t"+app+" -help  || -h \n" +
					"\t\t(to display this help message)\n\n"+
					"\t"+app+" -v\n" +
					"\t\tUse exclusively to obtain version information.\n\n"+
					"\t"+app+" -b\n" +
					"\t\tUse exclusively in conjunction with '-v' to obtain build information (eg. -vb).\n\n" +
					
					"Usage:\t"+app+" [-options] [path]filing\n" +
					"\t\t(to display this help message)\n\n" +
							"where options include:\n" +
							"\t-properties\t[path]<properties file>\n" +
							"\t\tDefault is disclose.properties.\n\n"+
							"these options can come from either the command line or the properties file, \n" +
							"and the order determines override\n"+
							"\t-supersedes <the original filing id if this is an amendment>\n" +
							"\t-ssl <true|false>\n" +
							"\t-tcp <true|false> [either one of these two]\n"+
							"\t\tThe default is tcp\n\n"+
							"\t-filerid <the filer's user id>\n" +
							"\t-filerpasswd <the filer's password>\n" +
							"\t-email\t\t<the filer's email>\n" +
							"\t-fax <the filer's fax>\n"+
							"\t-sslhost <ssl host server>\n"+
							"\t-tcphost <tcp host server>\n"+
							"\t-test <true|false>\n"+
							"\t-testtcphost <test server for tcp>\n"+
							"\t-agencyid <agency id>\n"+
							"\t-proxyserver <proxy server>\n" +
							"\t-proxyuser <user name for proxy server>\n" +
							"\t-proxyport <the port for proxy connection>\n" +
							"\t-proxypasswd <password for the proxy server>\n" +
							"\t-feedback < file to store the feedback>\n"							
							+"\n\t\t\t-Returns: 0 on failure/ " +
							"100 on successful upload to a test server / 1 on success\n");
	}
	
	/**
	 * Turns on useSystemProxies for the whole JVM. It then asks the default selector which proxies
	 * an http request would use and reports each one. A DIRECT entry has a null address and is
	 * reported as "No Proxy". Each other entry overwrites http.proxyHost and http.proxyPort, so
	 * the last listed proxy wins; https settings are left untouched.
	 */
	public static void runProxyDiagnostics(FeedbackFunction f) {
		System.setProperty("java.net.useSystemProxies", "true");
		f.feedback("detecting proxies");
		List l = null;
		try {
			// The URI only selects the http scheme for the proxy lookup; select does not contact
			// its host.
			l = ProxySelector.getDefault().select(new URI("http://foo/bar"));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		if(l!=null){
		for (Iterator iter = l.iterator(); iter.hasNext();) {
			Proxy proxy = (Proxy) iter.next();
			System.out.println("proxy hostname : " + proxy.type());
			InetSocketAddress addr = (InetSocketAddress) proxy.address();

			if (addr == null) {
				f.feedback("No Proxy");
			} else {
				f.feedback("proxy hostname : " + addr.getHostName());
				System.setProperty("http.proxyHost", addr.getHostName());
				f.feedback("proxy port : " + addr.getPort());
				System.setProperty("http.proxyPort", Integer.toString(addr.getPort()));
			}
		}
		}
	}
}
