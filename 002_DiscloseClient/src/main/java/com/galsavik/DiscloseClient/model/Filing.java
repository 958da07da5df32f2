/*
 * Copies a source file into a temporary plaintext filing, prefixed with a CRLF header of filer
 * credentials and options, and then encrypts that copy into a temporary file for upload. The
 * constructor builds per-process temp paths, builds the header from props and writes the plaintext
 * copy. encryptFiling must be called next with a public key to produce the file that
 * getEncryptedFileName points to, and it deletes the plaintext copy and the key file whatever the
 * result. close deletes the encrypted file.
 */
package com.galsavik.DiscloseClient.model;

import com.galsavik.DiscloseClient.service.Crypto;
import com.galsavik.DiscloseClient.service.DiscloseClient;
import com.galsavik.DiscloseClient.util.DiscloseParams;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

public class Filing {
	
	protected static Logger logger = Logger.getLogger(DiscloseClient.class) ;
	
	protected String Filing ;
    protected String Header ;
    protected String filename ;
    protected DiscloseParams props ;

	protected String encryptedFileName ;
	protected String tmp ;
	protected String tmpPubKey ;
	
	public Filing(String filename, DiscloseParams props) throws IOException {
		logger.setLevel(DiscloseClient.logLevel) ;
		// temp file names are made unique per running JVM
		String OSindTempDir = System.getProperty("java.io.tmpdir") ;
		// The separator is added only if it is missing, so a tmpdir of "/tmp" gives paths such as
		// "/tmp/discloseclient.<runtime name>.disclose.aes".
		if (! OSindTempDir.endsWith(File.separator)) OSindTempDir += File.separator ;
		OSindTempDir = OSindTempDir + "discloseclient." + ManagementFactory.getRuntimeMXBean().getName() + "." ;
		encryptedFileName = OSindTempDir + "disclose.aes" ;
		tmp = OSindTempDir + "filing.txt" ;
		tmpPubKey = OSindTempDir + "tmpPubKey.txt" ;
		
		this.filename = filename ;
		setFiling(null) ;
		Header = "";
		this.props = props ;
		loadHeader() ;
		buildFiling() ;
	}
	
	public void loadHeader() {
		// Entity is "TEST" only when FileToTestServer equals "true" exactly, case included;
		// otherwise it is AgencyID. Each header line ends with CRLF.
		Header = "Entity: " + (props.FileToTestServer.equals("true") ? "TEST" : props.AgencyID) + "\r\n" +
			"FilerID: " + props.FilerID + "\r\n" +
			"FilerPassword: " + props.FilerPasswd + "\r\n" ;
		
		// Optional lines are added only for non-empty values; a null props field would throw
		// NullPointerException here.
		if (props.FilingHash.length() > 0) {
			Header += "MD5: " + props.FilingHash + "\r\n" ;
		}
		
		if (props.FilerFax.length() > 0) {
			Header += "FilerFAX: " + props.FilerFax + "\r\n" ;
		}
		
		if (props.FilerEmail.length() > 0) {
			Header += "FilerEmail: " + props.FilerEmail ;
			// A second email is appended after a semicolon, and only when the first email is
			// present.
			if (props.FilerEmail2.length() > 0) Header += ";" + props.FilerEmail2 ;
			Header += "\r\n" ;
		}
		
		if (props.AmendedFilingID.length() > 0) {
			Header+="SuperID: " +props.AmendedFilingID+ "\r\n" ;
		}
		
		// The blank line ends the header and separates it from the filing body.
		Header += "\r\n" ;
		// the password is masked in the printed header
		System.out.println("header\n" + Header.replace("FilerPassword: " + props.FilerPasswd + "\r\n", "FilerPassword: ****\r\n")) ;
		props.feedbackFunction.feedback("Building header..");
	}

    public void buildFiling() throws IOException {
		FileWriter tmpFileWriter = null ;
		File file = new File(filename) ;
		logger.info("Free memory available before building filing in the JVM: " + Runtime.getRuntime().freeMemory()) ; 
		props.feedbackFunction.feedback("Writing filing to a temp file.." + tmp);
        try {
			tmpFileWriter = new FileWriter(tmp) ;
			tmpFileWriter.append(Header) ;
            // readLine strips each line terminator, and the loop writes "\n" after every line, so
            // the body's line endings become LF while the header keeps CRLF.
            BufferedReader reader = new BufferedReader(new FileReader(file),100000);
            String s;
            int i = 0;
            while((s = reader.readLine()) != null) {
            	i++;
            	// One progress dot is printed for every 1000 lines read.
            	if (i % 1000 == 0) {
            		props.feedbackFunction.feedbackNoNewline(".");
            	}
            	tmpFileWriter.append(s + "\n") ;
            }
            reader.close();
            // The body is closed with a trailing CRLF.
            tmpFileWriter.append("\r\n") ;
        	tmpFileWriter.close() ;
    		props.feedbackFunction.feedback("Done writing filing to a temp file..");
        } 
        catch (IOException x) {
            System.err.println(x);
    		props.feedbackFunction.feedback("Error reading file!");
    		// the filing is not uploaded, and the temp copy, which holds the password, is removed
    		if (tmpFileWriter != null) tmpFileWriter.close() ;
    		new File(tmp).delete() ;
    		// Rethrowing makes the constructor fail, so no Filing exists without a complete temp
    		// copy.
    		throw x ;
        }
		logger.info("Free memory available after building filing in the JVM: " + Runtime.getRuntime().freeMemory()) ; 
		props.feedbackFunction.feedback("Loading filing..");
	}
	
	/**
	 * Writes the key text with the platform default charset, then encrypts the temp plaintext into
	 * encryptedFileName. A failure to write the key ends the JVM. Returns 1 when Crypto.encrypt
	 * reports a message and 0 otherwise; the temp files are removed in both cases.
	 */
	public int encryptFiling(String pubKey) throws IOException {
		int errorCode = 0;
		boolean noencoding = false ;
		props.feedbackFunction.feedback("Encrypting filing..");
		try {
			props.feedbackFunction.feedback("Writing public key to a temp file.." + tmpPubKey);
			FileOutputStream fos = new FileOutputStream(tmpPubKey);
			fos.write(pubKey.getBytes());
			fos.close() ;
			props.feedbackFunction.feedback("Done writing public key to a temp file..");
		} catch (FileNotFoundException e1) {
			System.err.println("File Not Found. See log.");
			logger.trace(e1);
			System.exit(1);
		} catch (IOException e) {
			logger.trace(e) ;
			System.exit(1) ;
		}
		
		logger.info("Free memory available in the JVM: " + Runtime.getRuntime().freeMemory()) ;
		props.feedbackFunction.feedback("Calling CryptoManger..");
		// Crypto reads the plaintext from tmp and the key from tmpPubKey, and writes the result to
		// encryptedFileName; a non-null result from encrypt is an error message.
		Crypto crypto = new Crypto(tmp,tmpPubKey,encryptedFileName);
	
		// Encrypt the temp filing with the public key
		if (crypto.encrypt() != null) errorCode = 1;
		logger.info("Free memory available after encryption in the JVM: " + Runtime.getRuntime().freeMemory()) ;
		System.gc() ;
		logger.info("Free memory available after freeing in the JVM: " + Runtime.getRuntime().freeMemory()) ;
		props.feedbackFunction.feedback("Finished encrypting.");
		logger.debug("Deleting all the temporary files...") ;
		new File(tmp).delete() ;
		new File(tmpPubKey).delete() ;

		props.feedbackFunction.feedback("Preparing the filing for upload complete.");
		return errorCode ;
	}
	
	/**
	 * Removes the encrypted output, so call it only after the upload has read that file.
	 */
	public void close() {
		new File(encryptedFileName).delete() ;
	}
		
	private void setFiling(String filing) {
		Filing = filing ;
	}
	
	public String getFiling() {
		return Filing ;
	}

	public String getEncryptedFileName() {
		return encryptedFileName ;
	}

}
