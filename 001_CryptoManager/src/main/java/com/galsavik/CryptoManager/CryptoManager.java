/*
 * Command-line tool for hybrid encryption of files. Encryption wraps a fresh AES key with an RSA
 * public key and writes base64 of the wrapped key followed by the AES ciphertext. Decryption
 * splits that payload, unwraps the AES key with the local RSA private key and decrypts the rest.
 * The RSA key pair is kept in two files: the public key as a PEM text file, the private key as a
 * PKCS#8 blob encrypted with a fixed password-based DES cipher. init() must succeed before the
 * file-based decryptPayload will run, and it creates the key pair when neither file exists.
 */
package com.galsavik.CryptoManager;

import com.galsavik.CryptoManager.model.AESCipher;
import com.galsavik.CryptoManager.model.RSACipher;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

import java.util.Base64;

public class CryptoManager {
    /**
     * The RSA block size in bytes. With KEYSIZE 2048 bits, 2048 / 8 = 256, so in a decoded
     * 1000-byte payload bytes 0–255 are the wrapped key and bytes 256–999 are AES data.
     */
    int keySize = 256; // Length in bytes of the RSA-encrypted AES key at the start of a payload
    //
    // RSA key size in bits. 2048 bits = 256 bytes, which must match keySize.
    // never change the keysize
    static final int KEYSIZE = 2048;
    /**
     * Not final because the -stdio switch can replace it with a path given on the command line.
     */
    static String KEYSTORE = "rsakey.pvt"; // Name of local key store
    static final String RSAKEYPUB = "rsakey.pub"; // Public key file name.
    /**
     * The header and footer are both prepended when the public key file is written and stripped
     * when it is read, so the two sides must stay identical.
     */
    static final String pubHeader = "-----BEGIN PUBLIC KEY-----\r\n"; // Windows line endings
    static final String pubFooter = "\r\n-----END PUBLIC KEY-----\r\n"; // Windows line endings
         
    /**
     * Set only by a successful init(). The file overload of decryptPayload checks it, but the
     * stream overload does not.
     */
    private boolean isInit = false; // Inited?
    private static Logger logger = Logger.getLogger(CryptoManager.class);
    
    /**
     * Dispatches on args[0]. -generate is handled before init() because init() would itself create
     * keys when none exist. Every path ends in System.exit with 0 on success and a non-zero code
     * on failure.
     */
    public static void main(String[] args) throws Exception { 
        logger.info("Starting stand-alone session.");
        if (args.length < 1) {
            printUsage();
            System.exit(0);
        }
        
        CryptoManager cryptomanager = new CryptoManager();
        if (args[0].equalsIgnoreCase("-generate") && args.length == 1) {
            String msg = "Generating Key Pair";
            logger.info(msg);
            System.exit(generateKeyPair());
        }
                
        // Returns 2 or 3 on a missing keyfile or algorithm, but the result is not checked, so
        // later steps run anyway.
        cryptomanager.init();
        
        // Expects the switch, the public key PEM path, the input file and the output file, for
        // exactly 4 arguments.
        if (args[0].equalsIgnoreCase("-encrypt") && args.length == 4) { // Keyuri, filetoencrypt, filetowrite
            byte[] pubKey = cryptomanager.getPublicKey(args[1]);
  
            // Reconstruct the public key object from its X509 encoding
            RSAPublicKey rsaPubKey = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pubKey));

            String msg = "Encrypting " + args[2] + " to " + args[3] + " using keyfile: " + args[1];
            logger.info(msg);
            System.out.println(msg);
            
            // The X.509 bytes from getPublicKey are turned back into an RSAPublicKey just above
            // before being handed over here.
            cryptomanager.encryptPayload(rsaPubKey, args[2], args[3]);
            
        } else if (args[0].equalsIgnoreCase("-stdio")) {
            // This override happens after init(), so init() checks the default key store name,
            // while decryption reads the given path.
            if (args.length > 2 && args[1].equalsIgnoreCase("-keystore"))
                KEYSTORE = args[2];
            
            String msg = "Decrypting from stdin to stdout";
            logger.info(msg);
            
            // Uses the stream overload directly, so the isInit check is skipped and the result
            // string is ignored.
            cryptomanager.decryptPayload(System.in, System.out);
        } else if (args[0].equalsIgnoreCase("-decrypt") && args.length == 3) {

            String msg = "Decrypting " + args[1] + " to " + args[2] + " using local private keyfile: " + KEYSTORE;
            logger.info(msg);
            System.out.println(msg);

            // Any message other than "Success" is printed and ends the process with code 1.
            msg = cryptomanager.decryptPayload(args[1], args[2]);
            if (!msg.equals("Success")) {
                System.out.println(msg);
                System.exit(1);
            }
            
        } else {
            System.out.println("Invalid Switch or argument list");
            printUsage();
            logger.info("Invalid Switch or argument list");
            System.exit(1);
        }
 
        String msg = "Success";
        System.out.println(msg); // stdout
        logger.info(msg);
        System.exit(0);
    }
    
    private static void printUsage(){
        System.out.println("\nUsage:\t" +
                "CryptoManager [-options] [[path]inputfile [path]outputfile]"
                + "\n\t\t" + "(to encrypt a file or decrypt a file)"
                + "\n\n\twhere options include:"
                + "\n\t\t-generate"
                + "\n\t\t\tGenerates new keypair or overwrites existing keypair."
                + "\n\t\t-encrypt <RSAKey>"
                + "\n\t\t\tEncrypt the inputfile using the supplied public key."
                + "\n\t\t-decrypt"
                + "\n\t\t\tDecrypt the inputfile using the private key stored"
                + "\n\t\tin the keyStore."
                + "\n\t\t\tIf no keystore exists, it will be created but"
                + "\n\t\t\t decription will fail."
                + "\n\t\t\tA file with the public key will also be created."
        + "\n");
    }
    
    /**
     * The MIME encoder breaks lines every 76 characters with CRLF. trim drops surrounding
     * whitespace so the PEM footer and payload end cleanly.
     */
    private static final String b64encode(byte[] data) {
        return Base64.getMimeEncoder().encodeToString(data).trim();
    }
       /**
        * The MIME decoder skips line separators, so the wrapped output of b64encode decodes
        * directly.
        */
       private static final byte[] b64decode(String data) {
        try {
            return Base64.getMimeDecoder().decode(data.trim());
        } catch (IllegalArgumentException e) {
            System.out.println("Exception caught when base64 decoding!" + e.toString());
            logger.trace("Padding is Bad", e);
            // Callers do not check for null. In decryptPayload the following length access throws,
            // which the generic catch turns into exit code 1.
            return null;
        }

    }
    
    /**
     * init() should be called once. If neither key file is found, a key pair is
     * generated. If only one of them is found, the files must be deleted.
     * (never delete pub without the pvt)
     * @return 0 on success, 2 if one key file is missing, 3 if no algorithm was found
     * @throws InvalidKeySpecException
     * @throws IOException
     */
    public int init() throws InvalidKeySpecException, IOException {
        String msg = ""; 
        // Keys are generated only when both files are absent. Generation overwrites nothing that
        // exists.
        if (!(new File(RSAKEYPUB)).exists() && !(new File(KEYSTORE)).exists()) {
            //Generate a key and save it
                try {
                    msg = "Generating Key pair.";
                    logger.info(msg);
                    generateKeyPair();
                } catch (NoSuchAlgorithmException e) {
                    msg ="No Algorithm found";
                    logger.info(msg);
                    logger.trace(msg, e);
                    return 3;
                }
        } else if (!(new File(RSAKEYPUB)).exists() || !(new File(KEYSTORE)).exists()) {
            msg = "Warning one keyfile is missing. Delete files";
            logger.info(msg);
            return 2;
        }
        
        isInit = true;
        return 0;        
    }
        
    /**
     * Returns "Object not init" without touching the files when init() has not succeeded. Both
     * streams are closed by try-with-resources after the stream overload returns.
     */
    public String decryptPayload(String fileName, String out) {
        logger.info("Starting Decryption.");
        if (!isInit) {
            // not initialized
            String msg = "Object not init";            
            logger.info(msg);
            return msg;
        }
        
        try (FileInputStream fiStream = new FileInputStream(fileName); FileOutputStream foStream = new FileOutputStream(out)) {
            return decryptPayload(fiStream, foStream); 
        } catch (IOException e) {
            logger.trace("Could not find Key", e);
            // Any I/O failure, such as a missing input file, ends the process here, so the final
            // return is not reached through this path.
            System.exit(1);
        }
        return "Unknown failure!";
    }
    
    /**
     * Reads the whole input into memory, so the input size is bounded by the heap. Failures exit
     * the JVM rather than returning an error string, so "Success" is the only value this method
     * returns.
     */
    public String decryptPayload(InputStream fiStream, OutputStream out) {
        
        try {
            /*
            * Payload layout after base64 decoding:
            * [RSA(AES key), keySize bytes] + [AES(message)]
            */
            byte[] allBytes = b64decode( new String(IOUtils.toByteArray(fiStream)));

            // A payload of exactly keySize bytes is rejected as well, since it would leave zero
            // AES bytes.
            if (allBytes.length <= keySize) {
                logger.fatal("No data to decrypt.. not even the key!");
                return "Failed!";
            }
            
            byte[] AESKey = new byte[keySize];
            
            // Copies bytes 0 to keySize-1 as the RSA-wrapped AES key. The next copy takes
            // everything from keySize onward as ciphertext.
            System.arraycopy(allBytes, 0, AESKey, 0, keySize);
            byte[] AESBytes = new byte[allBytes.length - keySize];
            System.arraycopy(allBytes, keySize, AESBytes, 0, allBytes.length - keySize);
            
            // first decrypt the AES key
            RSACipher rsaCipher = new RSACipher();
            // getPrivateKey decrypts the key store back into the PKCS#8 encoding that
            // generateKeyPair saved.
            RSAPrivateKey rsaPvtKey = (RSAPrivateKey) KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(getPrivateKey(KEYSTORE)));
            
            byte[] decryptedKey =  rsaCipher.decrypt(AESKey, rsaPvtKey);
            Key key = new SecretKeySpec(decryptedKey, "AES");         
        
            AESCipher aesCipher = new AESCipher();
            // The unwrapped bytes must form a valid AES key length, otherwise the failure lands in
            // the generic catch and exits with 1.
            aesCipher.setAESKey(key);
            aesCipher.decrypt(AESBytes, out);

        } catch (IOException e) {
            logger.trace("Could not find Key", e);
            System.exit(1);
        } catch (InvalidKeySpecException e) {
            logger.trace("InvalidKeySpecException", e);
            System.exit(1);
        } catch (NoSuchAlgorithmException e) {
            logger.trace("NoSuchAlgorithmException", e);
            System.exit(1);
        } catch (Exception e) {
            logger.trace("NoSuchAlgorithmException", e);
            System.exit(1);
        }
        return "Success";
    }
    
   /**
    * Errors during encryption or writing exit with 1. Otherwise "Success" is returned, so the
    * return value carries no failure information.
    */
   public String encryptPayload(RSAPublicKey rsaPubKey, String fileName, String out) throws InvalidKeySpecException, NoSuchAlgorithmException {
       logger.info("Starting Encryption");
        
        AESCipher cipher = new AESCipher();
        // The key is taken from this same AESCipher instance that encrypts the file, so the
        // wrapped key matches the ciphertext.
        Key AESKey = cipher.getAESKey();
        try {
            byte[] encryptedBytes = cipher.encrypt(fileName); // filepath
            RSACipher rsaCipher = new RSACipher();
            // Wrapping with 2048-bit RSA yields 256 bytes, which is what keySize assumes on the
            // decrypting side.
            byte[] encryptedKey =  rsaCipher.encrypt(AESKey.getEncoded(), rsaPubKey);
            /*
            * Payload written as base64 of:
            * [RSA(AES key)] + [AES(message)]
            */
            ByteArrayOutputStream tmp = new ByteArrayOutputStream();
            tmp.write(encryptedKey);
            tmp.write(encryptedBytes, 0, encryptedBytes.length);
            // The whole payload is base64 text, so the output file is ASCII and can be piped into
            // -stdio.
            byte[] payload = b64encode(tmp.toByteArray()).getBytes();
            
            // The stream is opened outside try-with-resources, and close happens only on the
            // normal path.
            FileOutputStream outFile = new FileOutputStream(out);
            for (int i = 0; i < payload.length; i++) {
                outFile.write(payload[i]);
            }
            outFile.close();
            
        } catch (IOException e) {
            logger.trace(e);
            System.exit(1);
        } catch (Exception e) {
            logger.trace(e);
            System.exit(1);
        }
        
        return "Success";
   }
   
    /**
     * Use the KeyPairGenerator to Generate a Key Pair for Decryptiong.
     * The public key is saved as PEM to the public key file, the private
     * key is saved encrypted to the key store.
     *
     * @return 0 on success
     * @throws NoSuchAlgorithmException
     * @throws IOException
     */
    public static int generateKeyPair() throws NoSuchAlgorithmException, IOException, InvalidKeySpecException {
        logger.info("Generating Keypair");
    
        // Overwrites both existing key files. It is static so main can call it before any instance
        // is initialised.
        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");

        //KeySize is the number of bits to use.
        keyGen.initialize(KEYSIZE);
        KeyPair keyPair = keyGen.genKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey) keyPair.getPublic();        
        RSAPrivateKey privateKey = (RSAPrivateKey) keyPair.getPrivate();
        // The public key is rebuilt from its modulus and exponent, and getEncoded on the result
        // gives the X.509 form that main reads back with X509EncodedKeySpec.
        RSAPublicKeySpec keySpec = new RSAPublicKeySpec(publicKey.getModulus(),  publicKey.getPublicExponent());   
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        
        PublicKey key = keyFactory.generatePublic(keySpec);
        
        // Produces a PEM text with CRLF line endings, which getPublicKey expects when stripping
        // the header and footer.
        String pem = pubHeader + b64encode(key.getEncoded()) + pubFooter;
        logger.info(pem);
        byte[] publicKeyBytes = pem.getBytes();
        // Store Public Key.        
        try {
            // The public key is written before the private key. A failure while saving the private
            // key therefore leaves only the public file, which init() then reports as code 2.
            FileOutputStream fos = new FileOutputStream(RSAKEYPUB);
            fos.write(publicKeyBytes);
            fos.close();
        }
     catch (FileNotFoundException e1) {
         System.err.println("File Not Found. See log.");
         logger.trace(e1);
         System.exit(1);
     } catch (IOException e) {
            logger.trace(e);
            System.exit(2);
        }
        
        // Store Private Key, encrypted with a password based cipher.
        try {
            // Exit codes identify the failing step: 1 for a missing path, 2 for a write error on
            // the public key, 3 for the key store.
            savePrivateKey(privateKey, KEYSTORE);  // save the encrypted private key to the key store.
        } catch (Exception e) {
            System.err.println("Failed to Save file: " + KEYSTORE);
            logger.trace(e);
            System.exit(3);
        }  
        return 0;
    }
    
    /**
     * Encrypts the private key and stores it in a file for later use.
     *
     * @param key
     * @param keyring
     * @throws Exception
     */
    private static void savePrivateKey(RSAKey key, String keyring) throws Exception {
        // Uses the same password, salt and iteration count as getPrivateKey, so the stored key can
        // be reversed.
        Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
        applyCipher(key, keyring, cipher);
    }

    /**
     * Private method used to retrieve the decrypted private key from the key store.
     *
     * @param keyring
     */
    private byte[] getPrivateKey(String keyring) throws Exception {
        // Returns the PKCS#8 bytes of the private key as written by savePrivateKey.
        Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
        return decryptCipher(keyring, cipher);
    }


    /**
     * Retrive RSA Public key from file.
     * @param keyring
     * @return the decoded public key bytes
     */
    public byte[] getPublicKey(String keyring) {
       // Exits the process on read failure. The null at the end is returned only if System.exit
       // does not stop execution.
       try {
            File keyFile = new File(keyring);
            // Sizes the buffer to the file length and relies on one read call to fill it.
            byte[] encodedKey = new byte[(int) keyFile.length()];
            FileInputStream keyStream = new FileInputStream(keyFile);
            keyStream.read(encodedKey);
            keyStream.close();
            // The header and footer are removed only where they match exactly, including the CRLF
            // endings written by generateKeyPair.
            String RSAPubKey = new String(encodedKey).replace(pubHeader, "");
            RSAPubKey = RSAPubKey.replace(pubFooter, "");
            return b64decode(RSAPubKey);
           
     } catch (FileNotFoundException e1) {
         System.err.println("File not found. Or key is malformed. See Log for trace.");
         logger.trace(e1);
         System.exit(1);
     } catch (IOException e1) {
         System.err.println("File not readable or not saveable. See Log for trace.");
         logger.trace(e1);
         System.exit(1);
     }
      return null;
    }


    /**
     * Retriv Cipher.
     * @param mode
     * @return the initialized password based cipher
     * @throws Exception
     */
    private static Cipher createCipher(int mode) throws Exception {

        // Using DES algorithm (PBEWithMD5AndDES)
        PBEKeySpec keySpec = new PBEKeySpec("test".toCharArray());
        // PBEWithMD5AndDES derives the DES key from the password with MD5 and needs an 8-byte
        // salt.
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        SecretKey key = keyFactory.generateSecret(keySpec);

        // Salt
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update("input".getBytes());
        // MD5 gives 16 bytes, and the loop keeps the first 8 as salt. The salt depends only on a
        // fixed input, so both modes get the same salt.
        byte[] digest = md.digest();
        byte[] salt = new byte[8];
        for (int i = 0; i < 8; i++) {
            salt[i] = digest[i];
        }

        // An iteration count of 20 must be the same for encryption and decryption, or the derived
        // key differs.
        PBEParameterSpec paramSpec = new PBEParameterSpec(salt, 20);
        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        cipher.init(mode, key, paramSpec);

        return cipher;
    }


    /**
     * Apply provided cypher.
     * @param key
     * @param outFile
     * @param cipher
     * @throws Exception
     */
    private static void applyCipher(RSAKey key, String outFile, Cipher cipher)
            throws Exception {
        // The RSAKey is cast to PrivateKey, so only private keys can be passed here. getEncoded
        // returns the PKCS#8 form.
        byte[] bytes = ((PrivateKey) key).getEncoded();

        CipherInputStream in = new CipherInputStream(
                new ByteArrayInputStream(bytes), cipher);

        BufferedOutputStream out =
                new BufferedOutputStream(new FileOutputStream(outFile));

        /* Simultaneous reading and writing */
        int BUFFER_SIZE = 8;
        byte[] buffer = new byte[BUFFER_SIZE];
        int numRead = 0;
        // The loop stops at the first read that returns fewer than BUFFER_SIZE bytes. For example,
        // a 5-byte read writes those 5 bytes and ends.
        do {
            numRead = in.read(buffer);
            if (numRead > 0) {
                out.write(buffer, 0, numRead);
            }
        } while (numRead == BUFFER_SIZE);

        // Closing flushes the buffered bytes to the key store file. The CipherInputStream is not
        // closed here.
        out.flush();
        out.close();
    }

    
    /**
     * Decrypt the encrypted cypher.
     * @param key path of the encrypted key file
     * @param cipher
     * @return the decrypted bytes
     * @throws Exception
     */
    private static byte[] decryptCipher(String key, Cipher cipher) throws Exception {
        // Reads the encrypted key store file through the decrypting cipher. The key parameter is a
        // file path, not a key.
        CipherInputStream in = new CipherInputStream(

        new FileInputStream(key), cipher);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        /* Simultaneous reading and writing */
        int BUFFER_SIZE = 8;
        byte[] buffer = new byte[BUFFER_SIZE];
        int numRead = 0;
        // Uses the same stop rule as applyCipher, ending after the first read shorter than 8
        // bytes.
        do {
            numRead = in.read(buffer);
            if (numRead > 0) {
                out.write(buffer, 0, numRead);
            }
        } while (numRead == BUFFER_SIZE);
        in.close();

        // These bytes go into PKCS8EncodedKeySpec in decryptPayload, so they must be the exact
        // PKCS#8 encoding that was saved.
        return out.toByteArray();
    }

}
