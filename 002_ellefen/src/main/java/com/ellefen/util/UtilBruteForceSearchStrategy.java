/*
 * Finds the first index at or after offset (a negative offset counts as 0) where target occurs in
 * data, comparing left to right at each start position, and returns -1 when there is none.
 */
package com.ellefen.util;

import com.ellefen.jdbc.sforce.util.UtilSearchStrategy;

/**
 * Searches by trying each start position in turn; used for short patterns.
 */
public class UtilBruteForceSearchStrategy implements UtilSearchStrategy
{
    private static String footprint = "$Revision$";

    public int find(byte[] data, byte[] target, int offset) throws UtilException
    {
        return indexOfBytes(data, target, offset);
    }

    public int indexOfBytes(byte[] data, byte[] target, int offset) throws UtilException
    {
        if (offset < 0) {
            offset = 0;
        }
        // last is the final start at which target still fits. With data of length 4 and target of
        // length 6, last is -2, so the loop never runs and -1 is returned. An empty target matches
        // at offset whenever offset is at most data.length.
        int last = data.length - target.length;
        for (int i = offset; i <= last; i++) {
            int j = 0;
            while (j < target.length && data[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfChars(char[] data, char[] target, int offset) throws UtilException
    {
        if (offset < 0) {
            offset = 0;
        }
        int last = data.length - target.length;
        for (int i = offset; i <= last; i++) {
            int j = 0;
            while (j < target.length && data[i + j] == target[j]) {
                j++;
            }
            if (j == target.length) {
                return i;
            }
        }
        return -1;
    }
}
