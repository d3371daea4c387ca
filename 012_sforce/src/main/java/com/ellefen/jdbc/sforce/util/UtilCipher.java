/*
 * Contract for a cipher whose key is supplied through setKey rather than with each call. It covers
 * whole-array, block, segment and stream encryption and decryption. The block and segment variants
 * take a length, a total length and an int array. The stream variants move a given length from an
 * input to an output stream and return an int. Every operation reports failure as UtilException.
 */
package com.ellefen.jdbc.sforce.util;

import com.ellefen.util.UtilException;

import java.io.InputStream;
import java.io.OutputStream;

/**
 *  Interface used for creating ciphers for encrypting and decrypting data. 
 *  <p>
 */
public interface UtilCipher {

	public final String footprint =
	  "$Revision$";
    public byte[] encrypt (byte[] clear) throws UtilException;
    public byte[] encryptBlock (byte[] clear, int len, int totalLen, int[] aad) throws UtilException;
    public byte[] encryptSegment (byte[] clear, int len, int totalLen, int[] aad) throws UtilException;

    public byte[] decrypt (byte[] encrypted) throws UtilException;
    public byte[] decryptBlock (byte[] clear, int len, int totalLen, int[] aad) throws UtilException;

    public byte[] decryptSegment (byte[] encrypted, int len, int totalLen, int[] aad) throws UtilException;

    public int encryptStream (InputStream clear, int len, OutputStream is) throws UtilException;

    public int decryptStream (InputStream encrypted, int len, OutputStream os) throws UtilException;

    public void setKey(byte[] key);
}
