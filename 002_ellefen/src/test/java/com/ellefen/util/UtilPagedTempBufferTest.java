/*
 * Tests UtilPagedTempBuffer writes and reads across page boundaries, its behaviour at the end of
 * data, truncate, and reading through an input stream. It also checks that the brute-force and
 * Boyer-Moore search strategies give the same index from every start position. readAll drains a
 * stream into a byte array.
 */
package com.ellefen.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.InputStream;

import org.junit.Test;

/** The paged buffer behind LOBs and cached replies, and the two search strategies. */
public class UtilPagedTempBufferTest
{
    @Test
    public void bytesCrossPagesAndStopAtTheEnd() throws Exception
    {
        UtilPagedTempBuffer b = new UtilPagedTempBuffer();
        byte[] data = new byte[20000];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (i * 7);
        }
        b.write(0L, data);
        // Writes bytes 2 and 3 (offset 1, length 2) over positions 8190 and 8191; the size stays
        // 20000.
        b.write(8190L, new byte[] { 1, 2, 3, 4 }, 1, 2);
        assertEquals(20000, b.getSize());
        byte[] back = new byte[30000];
        // The buffer has room for 30000 bytes, but the read returns only the 20000 that exist.
        assertEquals(20000, b.read(0L, back, 0, back.length));
        assertEquals(2, back[8190]);
        assertEquals(3, back[8191]);
        // A block read at the end returns -1, while the single-byte read at the end throws
        // instead.
        assertEquals(-1, b.read(20000L, back, 0, 1));
        try {
            b.read(20000L);
            fail();
        } catch (UtilException e) {
            assertEquals(1001, e.getReason());
        }
        // Keeps bytes 0 to 8191, so after skipping 8189 bytes the stream yields exactly three
        // bytes.
        b.truncate(8192L);
        InputStream in = b.getInputStream();
        in.skip(8189);
        assertArrayEquals(new byte[] { data[8189], 2, 3 }, UtilPagedTempBufferTest.readAll(in));
    }

    @Test
    public void searchStrategiesAgree() throws Exception
    {
        // The pattern occurs at 0 and at 9, so a search from 1 to 9 skips a partial match at 6
        // ("abcabc").
        byte[] text = "abcabdabcabcabd".getBytes("ISO-8859-1");
        byte[] pattern = "abcabd".getBytes("ISO-8859-1");
        // Every start position is tried, including ones past the last match.
        for (int from = 0; from < text.length; from++) {
            assertEquals(new UtilBruteForceSearchStrategy().find(text, pattern, from),
                         new UtilBoyerMooreSearchStrategy().find(text, pattern, from));
        }
        assertEquals(9, new UtilBoyerMooreSearchStrategy().find(text, pattern, 1));
    }

    static byte[] readAll(InputStream in) throws Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        int c;
        // read returns -1 at the end, which ends the loop.
        while ((c = in.read()) >= 0) {
            out.write(c);
        }
        return out.toByteArray();
    }
}
