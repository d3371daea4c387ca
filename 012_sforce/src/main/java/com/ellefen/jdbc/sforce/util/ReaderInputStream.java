/*
 * Adapts a Reader to an InputStream by passing each char through as one byte. This works only for
 * chars up to 0xFF.
 */
package com.ellefen.jdbc.sforce.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

public class ReaderInputStream extends InputStream {
    private static String footprint = "$Revision$";

	Reader reader;

	public ReaderInputStream(Reader reader) {
		this.reader = reader;
	}		

	@Override
	public int read() throws IOException {
		// 'A' returns 65 and end of input stays -1, while '€' (0x20AC) throws.
		int chread = reader.read();
		if(chread > 0xFF) {
			throw new IOException("Character cannot be represented as a single byte: " + chread);
		}
		if(chread != -1) {
			chread = chread & 0xFF;
		}
		return chread;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
		
}
