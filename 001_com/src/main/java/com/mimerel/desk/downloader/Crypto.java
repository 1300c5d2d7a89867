/*
 * Decrypts Base64 text with an RSA public key read from the classpath resource "publicKey", and
 * turns bytes into hex. The key is loaded once per instance as the field is initialised, so a
 * missing or malformed key makes construction fail rather than decryption.
 */
package com.mimerel.desk.downloader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.InvalidParameterException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

public class Crypto {

	/**
	 * The checked exceptions come from the field initializer, which runs as part of every
	 * constructor.
	 */
	public Crypto() throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeySpecException, IOException {
	}

	private final PublicKey publicKey = getPublicKey("publicKey");

	public String decrypt(String msg) {
		try {
			Base64.Decoder decoder = Base64.getDecoder();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			cipher.init(Cipher.DECRYPT_MODE, publicKey);
			// Trimming drops surrounding whitespace, such as a trailing newline, before Base64
			// decoding; the resulting bytes become a String in the platform default charset.
			byte[] decode = decoder.decode(msg.trim());
			return new String(cipher.doFinal(decode));

		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unable to get validation check", e);
		}
	}

	private PublicKey getPublicKey(String filename) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException{
		// Looked up through the context class loader; a missing resource throws
		// InvalidParameterException.
		URL publicKeyRes = Thread.currentThread().getContextClassLoader().getResource(filename);
		if(publicKeyRes == null) {
			throw new InvalidParameterException(filename);
		}
		try(InputStream in = publicKeyRes.openStream()) {
			try(ByteArrayOutputStream out = new ByteArrayOutputStream()) {
				byte[] buf = new byte[1024];
				int read = -1;
				while((read = in.read(buf)) > 0) {
					out.write(buf, 0, read);
				}
				// The whole resource must be a DER-encoded X.509 SubjectPublicKeyInfo.
				X509EncodedKeySpec spec = new X509EncodedKeySpec(out.toByteArray());
				KeyFactory kf = KeyFactory.getInstance("RSA");
				return kf.generatePublic(spec);
			}
		}
	}


	/**
	 * Each byte becomes two lowercase hex digits, with negative bytes shown as their unsigned
	 * value: {0x0a, -1} gives "0aff".
	 */
	public static String toHex(byte[] bytes) {
		StringBuilder builder = new StringBuilder();
		for (byte b : bytes) {
			builder.append(String.format("%02x", b));
		}
		return builder.toString();
	}

}
