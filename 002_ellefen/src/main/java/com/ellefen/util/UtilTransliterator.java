package com.ellefen.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;

/**
 * Converts between Java strings and the bytes of one code page. Code pages are named by their
 * number (a CCSID such as "37", "1208" or "1252") or by a Java charset name.
 */
public class UtilTransliterator
{
    private static String footprint = "$Revision$";

    private final Charset charset;

    public UtilTransliterator(Charset charset)
    {
        this.charset = charset;
    }

    public String decode(byte[] data, int offset, int length) throws UtilException
    {
        return new String(data, offset, length, charset);
    }

    public byte[] encode(String s) throws UtilException
    {
        return s.getBytes(charset);
    }

    /** A reader of the characters that the stream's bytes encode. */
    public Reader decodeAsReader(InputStream in) throws UtilException
    {
        return new InputStreamReader(in, charset);
    }

    /**
     * A stream of the characters that the stream's bytes encode, one byte per character
     * (ISO-8859-1; characters beyond it become '?').
     */
    public InputStream decodeAsAsciiStream(InputStream in) throws UtilException
    {
        return new ByteArrayInputStream(readAll(in).getBytes(Charset.forName("ISO-8859-1")));
    }

    private String readAll(InputStream in) throws UtilException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            int n;
            while ((n = in.read(b)) > 0) {
                out.write(b, 0, n);
            }
            return new String(out.toByteArray(), charset);
        } catch (IOException e) {
            throw new UtilException(1046, e);
        }
    }
}
