/*
 * Wraps a copy of a byte range so it can serve as a hash key. The hash is computed once in the
 * constructor, and equality compares content.
 */
package com.ellefen.jdbc.sforce.util;

public class ByteArrayKey {

	static String footprint =
	"$Revision$";

	final byte[] data;
	final int hashCode;

	/**
	 * Copies buf[0..len). The hash packs up to four bytes little-endian, so bytes 01 02 give
	 * 0x0201. Each later byte is then XORed in at shifts cycling 0, 4, 8 and so on up to 24, then
	 * back to 0.
	 */
	public ByteArrayKey(byte[] buf, int len) {
		data = new byte[len];
		System.arraycopy(buf, 0, data, 0, len);
		if (len == 0) {
			this.hashCode = 0;
		} else {
			if (len < 4) {
				int tmpKey = buf[0] & 0xff;
				for (int i = 1; i < len; i++) {
					tmpKey |= (buf[i] & 0xff) << (i << 3);
				}
				this.hashCode = tmpKey;
			} else {
				int tmpKey = buf[0] & 0xff ;
				int i = 1;
				for (; i < 4; i++) {
					tmpKey |= (buf[i] & 0xff) << (i << 3) ;
				}
				int shift = 0 ;
				for (; i < len; i++) {
					tmpKey ^= (buf[i] & 0xff) << shift ;
					shift = shift == 24 ? 0 : shift + 4 ;
				}
				this.hashCode = tmpKey;
			}
		}
	}

	public int hashCode() {
		return this.hashCode;
	}

	public boolean equals(Object obj) {
		ByteArrayKey that = (ByteArrayKey)obj;
		// A cheap rejection before the byte-by-byte comparison.
		if (this.hashCode != that.hashCode) {
			return false;
		}
		byte[] thisData = this.data;
		byte[] thatData = that.data;
		if (thisData.length != thatData.length) {
			return false;
		}
		for (int i = 0; i < thisData.length; i++) {
			if (thisData[i] != thatData[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns the stored array itself. Callers must not change it, because hashCode was computed
	 * from its contents once, at construction.
	 */
	public byte[] getData() {
		return data;
	}
}
