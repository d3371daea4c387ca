/*
 * Loads a keystore from a wallet stream whose leading bytes carry the password for the data that
 * follows. engineLoad checks that leading block and recovers the password from it. The password is
 * decrypted with DES or AES depending on the block length, and for a local wallet it is further
 * derived from host and user name through HMAC-SHA1. The same stream, now past the block, then
 * goes to the superclass loader. engineStore writes nothing to its stream.
 */
package com.ellefen.jdbc.sforce.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class DDOraSSOWalletKeystoreProvider extends DDPKCS12KeyStoreProvider {

	private static final char[] HEADER = { 0xa1, 0xf8, 'N' };
	private static final byte[] BYTES_IV_AES = { (byte)0xc0, (byte)0x34, (byte)0xd8, (byte)0x31, 
	                                        0x1c,      (byte)0x02, (byte)0xce, (byte)0xf8, 
	                                       (byte)0x51, (byte)0xf0, (byte)0x14, (byte)0x4b, 
	                                       (byte)0x81, (byte)0xed, (byte)0x4b, (byte)0xf2 };

	private static IvParameterSpec desIV;
	static {
		byte[] BYTES_IV_DES = new byte[8];
		for (int i = 0; i < BYTES_IV_DES.length; i++) {
			BYTES_IV_DES[i] = 0;
		}
		desIV = new IvParameterSpec(BYTES_IV_DES);
	};
	private static IvParameterSpec aesIV = new IvParameterSpec(BYTES_IV_AES);

	/**
	 * Loads the keystore identified by the InputStream.
	 */
	@Override
	public synchronized void engineLoad(InputStream is, char[] password)
	    throws IOException, NoSuchAlgorithmException, CertificateException {
		// The argument is evaluated before the super call, so readSSOPassword consumes the leading
		// bytes first and the superclass reads from the position after them. With a non-null
		// stream, the caller's password is ignored.
		super.engineLoad(is, is == null ? password : readSSOPassword(is));
	}

	@com.ellefen.jdbc.sforce.util.annotation.SecurityReviewed(reviewer = "jdoe", date = "2021-09-23", issue = "327:cryptographic-algorithm")
	protected char[] readSSOPassword(InputStream is)  throws IOException, CertificateException {
		boolean local = false;
		// Strip Header
		for (int i = 0; i < 3; i++) {
			if (is.read() != HEADER[i]) {
				throw new CertificateException("Inavlid wallet format");
			}
		}

		int c = is.read();
		if (c == '8') {
			local = true;// local wallet
		} else if (c == '6' || c == '7') {
			local = false;// autologin wallet
		} else {
			throw new CertificateException("Invalid wallet format");
		}
		// The next four bytes must be 0, 0, 0 and then 5 or 6.
		for (int i = 0; i < 4; i++) {
			c = is.read();
			if (i == 3) {
				if (c != 5 && c != 6) {
					throw new CertificateException("Invalid wallet format");
				}
			} else if (c != 0) {
				throw new CertificateException("Invalid wallet format");
			}
		}
		// Three bytes are skipped unchecked. The fourth read gives the length of the password
		// block, read as one char per byte.
		is.read();
		is.read();
		is.read();
		c = is.read();
		char[] encryptedbuf = new char[c];
		for (int i = 0; i < encryptedbuf.length; i++) {
			c = is.read();
			encryptedbuf[i] = (char) c;
		}
		byte[] encrypted;
		// A 65-char block is parsed as a hexadecimal number into bytes. A block of any other
		// length is taken byte for byte.
		if (encryptedbuf.length == 65) {
			String s = new String(encryptedbuf);
			BigInteger b = new BigInteger(s, 16);
			byte[] tmp = b.toByteArray();
			encrypted = tmp;
		} else {
			encrypted = new byte[encryptedbuf.length];
			for (int i = 0; i < encryptedbuf.length; i++) {
				encrypted[i] = (byte) encryptedbuf[i];
			}
		}

		Cipher cipher = null;
		int index = -1;
		try {
			// In the decoded bytes, byte 0 is skipped and the next 8 (DES) or 16 (AES) bytes form
			// the key. The ciphertext starts right after, at index 9 or 17. A 33-byte block thus
			// leaves exactly one 16-byte AES block, which is why NoPadding fits that path.
			if (encryptedbuf.length == 65) {
				cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
				byte[] keyb = new byte[8];
				System.arraycopy(encrypted, 1, keyb, 0, keyb.length);
				Key k = new SecretKeySpec(keyb, "DES");
				cipher.init(Cipher.DECRYPT_MODE, k, desIV);
				index = 9;
			}
			if (encryptedbuf.length == 33) {
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
				byte[] keyb = new byte[16];
				System.arraycopy(encrypted, 1, keyb, 0, keyb.length);
				Key k = new SecretKeySpec(keyb, "AES");
				cipher.init(Cipher.DECRYPT_MODE, k, aesIV);
				index = 17;
			}
			byte[] buf;
			// Blocks of any length other than 65 or 33 get no cipher and are used undecrypted.
			if (cipher == null) {
				buf = encrypted;
			} else {
				buf = cipher.doFinal(encrypted, index, encrypted.length - index);
			}
			// Each byte becomes one char by a plain cast, not by charset decoding, so negative
			// bytes map to chars from U+FF80 to U+FFFF.
			char[] ret = new char[buf.length];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = (char) buf[i];
			}
			if (local) {
			    // handle local wallet pw
				ret = getLocalWalletPassword(ret);
			}
			return ret;
		} catch (GeneralSecurityException e) {
			throw new CertificateException(e);
		}
	}
	/**
	 * Derives a 16-char password. Casting each char back to byte recovers the decrypted bytes,
	 * which are HMAC-SHA1 hashed with host and user name as the key. Each of the first 16 digest
	 * bytes is folded into 1..127: byte -1 gives 127, then 0, then 1, and byte 5 gives 6. The
	 * result therefore matches only when the short host name and the user name are the same.
	 */
	protected char[] getLocalWalletPassword(char[] pw) throws IOException{
		byte[] pwb = new byte[pw.length];
		for (int i = 0; i < pwb.length; i++) {
			pwb[i] = (byte) pw[i];
		}
		try {
			byte[] tmp = getHostAndUserName();
			byte[] digest = getSha1Hash(tmp, pwb);
			char[] ret = new char[16];
			for (int i = 0; i < ret.length; i++) {
				ret[i] = (char) (((digest[i] + 128) % 128) % 127 + 1);// roll into
																		// printable
																		// chars
			}
			return ret;
		} catch (GeneralSecurityException e) {
			throw new IOException(e.getMessage());
		}
	}
	/**
	 * Takes the host name up to its first dot, appends the user.name property, and encodes the
	 * result with the platform default charset.
	 */
	protected byte[] getHostAndUserName() throws GeneralSecurityException {
		InetAddress inetaddr = null;
		String host = null;
		String username = null;

		try {
			inetaddr = InetAddress.getLocalHost();
			host = inetaddr.getHostName();
			if(host.indexOf(".") != -1)
			        host = host.substring(0,host.indexOf("."));
			username = System.getProperty("user.name");
			if (host == null || username == null) {
				throw new GeneralSecurityException("Not enough information for wallet creation.");
			}
			return (host+username).getBytes();
		} catch (UnknownHostException e1) {
			throw new GeneralSecurityException("Not enough information for wallet creation.");
		}

	}

	protected byte[] getSha1Hash(byte[] k, byte[] msg) throws GeneralSecurityException {
		byte[] ret = null;
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			Key key = new SecretKeySpec(k, "HmacSHA1");
			mac.init(key);
			ret = mac.doFinal(msg);
		} catch (GeneralSecurityException e) {
			throw e;
		}
		return ret;
	}

	/**
	 * Stores the keystore to the given OutputStream, and protects its integrity
	 * with the given password.
	 */
	@Override
	public synchronized void engineStore(OutputStream os, char[] password)
	    throws IOException, NoSuchAlgorithmException, CertificateException {
		// ignore
	}
}
