/*
 * Wraps one shared RSA Cipher that encrypts bytes with a public key and decrypts them with a
 * private key; each call reinitializes it, so calls need no order. Every failure is logged at
 * trace level and ends the process with status 1.
 */
package com.galsavik.CryptoManager.model;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.log4j.Logger;

public class RSACipher {
	/**
	 * Made once in the constructor; each method's init resets its mode and key.
	 */
	private Cipher cipher;
	private static Logger logger = Logger.getLogger(RSACipher.class);
	
	public RSACipher(){
		try {
			cipher = Cipher.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			logger.trace("RSA Alg not found", e);
			System.exit(1);
		} catch (NoSuchPaddingException e) {
			logger.trace("Padding is Bad", e);
			System.exit(1);
		}
	}
	/**
	 * 
	 * @param plainText what to encrypt
	 * @param pubKey public key that will be used to encrypt data
	 * @return encrypted data
	 */
	public byte[] encrypt(byte[] plainText, RSAPublicKey pubKey){
		try {
			cipher.init(Cipher.ENCRYPT_MODE, pubKey);
			// The whole input goes through one doFinal, so input over the key's size limit leads
			// to exit.
			byte[] cipherText =  cipher.doFinal(plainText);
			return cipherText;
		} catch (IllegalBlockSizeException e) {
			logger.trace("Block size is too large.", e);
			System.exit(1);
		} catch (BadPaddingException e) {
			logger.trace("Padding is Bad", e);
			System.exit(1);
		} catch (InvalidKeyException e) {
			logger.trace("InvalidKey", e);
			System.exit(1);
		}
		// Reached only if System.exit returns.
		return null;
	}
	
	/**
	 * 
	 * @param cipherText Cipher text to decrypt
	 * @param pvtKey private key to use to decrypt the data
	 */
	public byte[] decrypt(byte[] cipherText, RSAPrivateKey pvtKey){
		byte[] clearText;
		try {
			cipher.init(Cipher.DECRYPT_MODE, pvtKey);
			clearText =  cipher.doFinal(cipherText);
			return clearText;
		} catch (InvalidKeyException e) {
			logger.trace("Invalid Key", e);
			System.exit(1);
		} catch (Exception e) {
			logger.trace("Failed to Decrypt at doFinal", e);
			System.exit(1);
		}
		return null;
	}
}
