package com.ellefen.util;

/**
 * String helpers shared by the drivers.
 */
public class UtilStringFunctions
{
    private static String footprint = "$Revision$";

    /**
     * Appends template to buf with each occurrence of the delimiter values[0] replaced by the next
     * of values[1], values[2]...; a delimiter with no value left stays as it is. When
     * skipQuoted is true, delimiters inside single-quoted text are kept.
     * Example: "'?-?-?'" with {"?", "2024", "01", "31"} gives "'2024-01-31'".
     */
    public static void replaceStringDelimiters(String template, String[] values,
                                               StringBuffer buf, boolean skipQuoted)
    {
        String delimiter = values[0];
        int next = 1;
        boolean inQuote = false;
        int i = 0;
        while (i < template.length()) {
            char c = template.charAt(i);
            if (c == '\'') {
                inQuote = !inQuote;
            }
            if ((!skipQuoted || !inQuote) && next < values.length
                    && template.startsWith(delimiter, i)) {
                buf.append(values[next++]);
                i += delimiter.length();
            } else {
                buf.append(c);
                i++;
            }
        }
    }
}
