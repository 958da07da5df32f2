/*
 * Encrypts an input file into an output file with an RSA public key read from a key file, using
 * CryptoManager. The constructor only stores the three paths. encrypt loads the key bytes, turns
 * them into an RSAPublicKey and passes it to encryptPayload, returning null on success or an error
 * message.
 */
package com.galsavik.DiscloseClient.service;

import com.galsavik.CryptoManager.CryptoManager;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import org.apache.log4j.Logger;

public class Crypto {


	private static Logger logger = Logger.getLogger(DiscloseClient.class);
	private String publicKey = "" ;
    private String in = "" ;
    private String out = "" ;

    
    /**
     * The arguments are the input, key file and output paths, in that order; the publicKey field
     * holds the key file's path, not the key itself.
     */
    public Crypto(String in, String keyFile, String out) {
 		publicKey = keyFile;
        this.in = in ;
        this.out = out ;
		logger.setLevel(DiscloseClient.logLevel) ;
	}
    
	public String encrypt()
	   {
	        
	        CryptoManager cryptomanager = new CryptoManager();
	        
	        
            try {
           
    	        logger.debug("Inside encrypt: ");
    	                   
    	        // CryptoManager turns the key file path into encoded key bytes.
    	        byte[] pubKey = cryptomanager.getPublicKey(publicKey) ;
    	        logger.debug("Public key: " +  pubKey.toString());
    	        
    	        KeyFactory keyFactory = KeyFactory.getInstance("RSA") ;
    	        // The bytes must be an X.509-encoded public key; bytes in any other form make
    	        // generatePublic throw InvalidKeySpecException, which is caught below.
    	        X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pubKey);
    	        
    	        RSAPublicKey rsaPubKey = (RSAPublicKey) keyFactory.generatePublic(pubKeySpec);
    	        logger.debug("Generated the java rsapubkey instance!");
    	        
        	     
    	       String msg = ("Encrypting " + in + " to "  + out + " using keyfile: " + publicKey);
    	       logger.debug (msg);
                
    	       cryptomanager.encryptPayload(rsaPubKey, in, out); 
    	       
    	       
           }
    	   catch ( InvalidKeySpecException ex ) {
    	        // Only these two exceptions become messages, and Filing treats any non-null
    	        // message as error code 1.
    	        logger.fatal("The public keys are invalid!");
    	        return "The public keys are invalid!";
    	   }
    	   catch ( NoSuchAlgorithmException ex ) {
    	        logger.fatal("No such algorithm encountered when encrypting!");
    	        return "No such algorithm encountered when encrypting!";
    	   }
	  
	      // null on success; a failure returns its message.
	      return null ;

	}
	
}
