/*
 * Keeps one UtilTransliterator per code-page string, created on first request and shared
 * afterwards by every caller of the pool returned by getPool. getTransliteratorForCodePage holds
 * the pool's lock while it looks up or creates an entry, and it turns the string into a Java
 * Charset through charsetFor. charsetFor maps numeric CCSIDs through a short table or a built
 * charset name, and passes any other text to Charset.forName unchanged.
 */
package com.ellefen.util;

import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * Hands out one shared transliterator per code page. A code page is a CCSID number ("37",
 * "500", "819", "1208", "1252", "13488"...) or a Java charset name ("UTF8", "Cp1252"...).
 */
public class UtilTransliteratorPool
{
    private static String footprint = "$Revision$";

    private static final UtilTransliteratorPool shared = new UtilTransliteratorPool();

    private HashMap transliterators = new HashMap();

    public static UtilTransliteratorPool getPool()
    {
        return shared;
    }

    /**
     * Synchronized, so two threads asking for a new code page at once still get one shared
     * instance. The map key is the string exactly as given, before charsetFor trims it, so "37"
     * and " 37" get separate instances. When charsetFor throws, nothing is stored, and a later
     * call tries again.
     */
    public synchronized UtilTransliterator getTransliteratorForCodePage(String codePage)
        throws UtilException
    {
        UtilTransliterator t = (UtilTransliterator) transliterators.get(codePage);
        if (t == null) {
            t = new UtilTransliterator(charsetFor(codePage));
            transliterators.put(codePage, t);
        }
        return t;
    }

    /** The Java charset of a CCSID or charset name; reason 1004 when there is none. */
    static Charset charsetFor(String codePage) throws UtilException
    {
        String name = codePage.trim();
        // Only a string whose first character is a digit is treated as a CCSID, so "12ab" fails
        // here with reason 1004 rather than being tried as a charset name.
        if (name.length() > 0 && Character.isDigit(name.charAt(0))) {
            int ccsid;
            try {
                ccsid = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                throw new UtilException(1004, codePage);
            }
            switch (ccsid) {
            case 367:
                name = "US-ASCII";
                break;
            case 819:
                name = "ISO-8859-1";
                break;
            case 1208:
                name = "UTF-8";
                break;
            case 1200:
            case 13488:
                name = "UTF-16BE";
                break;
            case 37:
                name = "IBM037";
                break;
            default:
                // Other CCSIDs first try the Cp name, then the IBM name, which gets a leading zero
                // below 100. For example, "500" becomes "Cp500" when that charset is supported and
                // "IBM500" when it isn't.
                name = "Cp" + ccsid;
                if (!Charset.isSupported(name)) {
                    name = "IBM" + (ccsid < 100 ? "0" : "") + ccsid;
                }
            }
        }
        try {
            return Charset.forName(name);
        } catch (RuntimeException e) {
            throw new UtilException(1004, codePage);
        }
    }
}
