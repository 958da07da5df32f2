package com.galsavik.CryptoManager.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;

import org.apache.log4j.Logger;

public class AESCipher {
	private Key AESKey;
	private String algorithm = "AES";
	private int internationalExportableConfig = 128;
	private static Logger logger = Logger.getLogger(AESCipher.class);
	
	public AESCipher(){
		SecureRandom random = new SecureRandom();
		try {
			KeyGenerator KeyGen = KeyGenerator.getInstance(algorithm);
			KeyGen.init(internationalExportableConfig, random);
			setAESKey(KeyGen.generateKey());
		} catch (NoSuchAlgorithmException e) {
			logger.trace("Could not Find Alg in jar", e);
			System.exit(1);
		}
	}
	
	/**
	 * @param in the file to be encrypted
	 * @return byte[] of the file encrypted with AES
	 * @throws IOException
	 * @throws Exception
	 */
	public byte[] encrypt(String in) throws IOException, Exception{

		File file = new File (in);
		InputStream infile = new FileInputStream(file);
		byte[] input = new byte[(int) file.length()];
		int offset = 0;
		int numRead = 0;
		
		while (offset < input.length
		&& (numRead = infile.read(input, offset, input.length - offset)) >= 0) {
			offset += numRead;
		}
		infile.close();
		// Ensure all the bytes have been read in
		if (offset < input.length) {
		throw new IOException("Could not completely read file "
		 + file.getName());
		}
		// Create the cipher object
		Cipher cipher = Cipher.getInstance(algorithm);

		// Initialize the cipher for encryption
		cipher.init(Cipher.ENCRYPT_MODE, getAESKey());

		// Encrypt the file data 
		byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
		int ctLength = cipher.update(
			input, 0, input.length, cipherText, 0);
		ctLength += cipher.doFinal(cipherText, ctLength);
		return cipherText;
	}
	
	/**
	 * 
	 * @param cipherText the text to be decrypted
	 * @param out file extraction path
	 * @throws Exception
	 */
	public int decrypt(byte[] cipherText, String out) throws Exception{
		try (FileOutputStream outfile = new FileOutputStream(out)) {
			return decrypt(cipherText, outfile);
		}
	}
	
	/**
	 * 
	 * @param cipherText array of bytes to be decrypted
	 * @param outFile extraction stream
	 * @throws Exception
	 */
	public int decrypt(byte[] cipherText, OutputStream outFile) throws Exception{
		//Create Cipher object
		Cipher cipher = Cipher.getInstance(algorithm);
		//Initialize Cipher for decryption
		cipher.init(Cipher.DECRYPT_MODE,AESKey);
		//decrypt data
		byte[] plainText = new byte[cipher.getOutputSize(cipherText.length)];
		int ptLength = cipher.update(
			cipherText, 0, cipherText.length, plainText, 0);
		ptLength += cipher.doFinal(plainText, ptLength);

		for (int i = 0; i < ptLength; i++) {
		outFile.write(plainText[i]);
		}
		return 0;
	}
	
	public void setAESKey(Key aESKey) {
		AESKey = aESKey;
	}

	public Key getAESKey() {
		return AESKey;
	}
}
