/*
 * Finds the first position at or after offset (a negative offset counts as 0) where target occurs
 * in data, for bytes or chars, and returns -1 when there is none; find uses the byte version.
 */
package com.ellefen.util;

import com.ellefen.jdbc.sforce.util.UtilSearchStrategy;

/**
 * Boyer-Moore search with the bad-character rule (Horspool's form): the pattern is compared from
 * its end and shifted by the distance of the mismatched text character from the pattern's end.
 */
public class UtilBoyerMooreSearchStrategy implements UtilSearchStrategy
{
    private static String footprint = "$Revision$";

    public int find(byte[] data, byte[] target, int offset) throws UtilException
    {
        return indexOfBytes(data, target, offset);
    }

    public int indexOfBytes(byte[] data, byte[] target, int offset) throws UtilException
    {
        int m = target.length;
        if (offset < 0) {
            offset = 0;
        }
        if (m == 0) {
            return offset <= data.length ? offset : -1;
        }
        int[] shift = new int[256];
        for (int i = 0; i < 256; i++) {
            shift[i] = m;
        }
        // The last pattern position is left out so that no shift is 0, and later positions
        // overwrite earlier ones, so the occurrence nearest the end wins. For "abcab" (m = 5): a
        // gets 1, b gets 3, c gets 2, and every other byte gets 5.
        for (int i = 0; i < m - 1; i++) {
            shift[target[i] & 0xFF] = m - 1 - i;
        }
        int pos = offset;
        while (pos <= data.length - m) {
            int j = m - 1;
            while (j >= 0 && data[pos + j] == target[j]) {
                j--;
            }
            if (j < 0) {
                return pos;
            }
            // The shift uses the text byte under the pattern's last position, not the byte that
            // mismatched. With "abcab", a 'c' there moves the pattern 2 places on.
            pos += shift[data[pos + m - 1] & 0xFF];
        }
        return -1;
    }

    public int indexOfChars(char[] data, char[] target, int offset) throws UtilException
    {
        int m = target.length;
        if (offset < 0) {
            offset = 0;
        }
        if (m == 0) {
            return offset <= data.length ? offset : -1;
        }
        // A char has 65536 values, so a map holds only the pattern's characters; a missing
        // character shifts by m.
        java.util.HashMap shift = new java.util.HashMap();
        for (int i = 0; i < m - 1; i++) {
            shift.put(Character.valueOf(target[i]), Integer.valueOf(m - 1 - i));
        }
        int pos = offset;
        while (pos <= data.length - m) {
            int j = m - 1;
            while (j >= 0 && data[pos + j] == target[j]) {
                j--;
            }
            if (j < 0) {
                return pos;
            }
            Integer s = (Integer) shift.get(Character.valueOf(data[pos + m - 1]));
            pos += (s == null) ? m : s.intValue();
        }
        return -1;
    }
}
