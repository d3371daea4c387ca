/*
 * Secret key built from the password in a PBEKeySpec, stored as raw 7-bit bytes and handed out
 * only as copies. Equality and hashing ignore the case of the algorithm name. The key is
 * serialized as a KeyRep and zeroed on finalization.
 */
package com.ellefen.jdbc.sforce.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;

final class DDPBEKey implements SecretKey {

    // /CLOVER:OFF
    static final long serialVersionUID = -2234768909660948176L;
    // /CLOVER:ON

    private byte[] key;
    private String type;

    /**
     * Each char keeps only its low 7 bits, so 'é' (0xE9) becomes 0x69. A null password gives an
     * empty key. The char array obtained here is then overwritten with spaces.
     */
    DDPBEKey(PBEKeySpec ks, String aType) throws InvalidKeySpecException {
	char[] passwd = ks.getPassword();
	if (passwd == null) {
	    passwd = new char[0];
	}
	key = new byte[passwd.length];
	for (int i = 0; i < passwd.length; i++) {
	    key[i] = (byte) (passwd[i] & 0x7F);
	}
	Arrays.fill(passwd, (char) 0x20);
	type = aType;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getEncoded()
     */
    public byte[] getEncoded() {
	return (byte[]) key.clone();
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getAlgorithm()
     */
    public String getAlgorithm() {
	return type;
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.security.Key#getFormat()
     */
    public String getFormat() {
	return "RAW";
    }

    public int hashCode() {
	int retval = 0;
	// Starting at 1 loses nothing, because key[0] would be weighted by 0, so key 61 62 gives 0x62.
	// Lowercasing the algorithm name keeps the hash consistent with equalsIgnoreCase in equals.
	for (int i = 1; i < key.length; i++) {
	    retval += key[i] * i;
	}
	return (retval ^= getAlgorithm().toLowerCase().hashCode());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object obj) {
	if (obj == this) {
	    return true;
	}

	if (!(obj instanceof SecretKey)) {
	    return false;
	}

	// Any SecretKey matches if its algorithm name is equal ignoring case and its encoded bytes are
	// equal. The copy it handed over is zeroed once it has been compared.
	SecretKey that = (SecretKey) obj;

	if (!that.getAlgorithm().equalsIgnoreCase(type)) {
	    return false;
	}

	byte[] thatKey = that.getEncoded();

	boolean ret = Arrays.equals(key, thatKey);
	Arrays.fill(thatKey, (byte) 0x00);
	return ret;
    }

    private void readObject(ObjectInputStream stream) throws IOException,
	    ClassNotFoundException {
	stream.defaultReadObject();
	key = (byte[]) key.clone();
    }

    /**
     * Serialization writes a KeyRep in place of this object, so deserializing yields whatever
     * KeyRep resolves to.
     */
    private Object writeReplace() throws ObjectStreamException {
	return new java.security.KeyRep(java.security.KeyRep.Type.SECRET,
		getAlgorithm(), getFormat(), getEncoded());
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.lang.Object#finalize()
     */
    protected void finalize() throws Throwable {
	try {
	    if (key != null) {
		Arrays.fill(key, (byte) 0x00);
		key = null;
	    }
	} finally {
	    super.finalize();
	}
    }

}
