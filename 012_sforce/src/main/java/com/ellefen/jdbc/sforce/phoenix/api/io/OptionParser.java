package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.portal.impl.props.OptionSyntaxException;
import com.ellefen.jdbc.sforce.portal.impl.props.OptionTokenizer;
import java.util.HashMap;
import java.util.Map;

/**
 * An abstract base class for parsing JDBC connection options.
 */
public abstract class OptionParser
{
    static String footprint = "$Revision$";

    // the option string being parsed
    private final String optionString;

    // all of the options that we recognize, mapped to internal options
    protected final HashMap<String,String> keywordMap;

    // the provided options parsed into internal preferences
    private final HashMap<String,String> parsedOptions;

    // the options that were not suppressed
    private final StringBuilder remainder = new StringBuilder();

    // for formatting exception messages
    protected final ErrorFactory error;

    /**
     * Construct the parser.
     * @param keywordMap
     * A map of accepted option keywords to internal options.
     * @param optionString
     * The option string to parse.
     * @param error
     * An error factory
     * @throws ApiException
     * If the option string is malformed or contains an unsupported keyword.
     */
    protected OptionParser(HashMap<String,String>keywordMap, String optionString, ErrorFactory error) throws ApiException
    {
        // The constructor calls the hooks isKeywordRejected, isKeywordIgnored and setOption before
        // any subclass field initializers have run. Overrides must therefore not rely on subclass
        // fields.
        this.error = error;

        // A null option string is treated as empty, so the loop below never runs and the remainder
        // stays empty.
        if ( optionString == null ) {
            optionString = "";
        }
        this.keywordMap = keywordMap;

        this.optionString = optionString;
        parsedOptions = new HashMap<String,String>();
        OptionTokenizer tokenizer = new OptionTokenizer(this.optionString);

        int position = tokenizer.getStartIndex();
        int limit = tokenizer.getLength();
        while ( position < limit ) {
            boolean suppress = false;
            int length;
            try {
                length = tokenizer.scanToken(position);
            } catch (OptionSyntaxException e) {
                // A syntax error from the tokenizer is reported as code 9501, carrying the
                // character offset where scanning failed.
                throw error.newException(e,
                    9501, new Object[] { e.getErrorOffset() });
            }
            String key = tokenizer.getKey();
            // A token with an empty key holds no option. Its text is still copied to the
            // remainder, because suppress stays false.
            if ( key.length() != 0 ) { // there is an option in this token
                String keyword = (String) keywordMap.get(key);
                // Keys must be present in keywordMap. The error reports the key as the user typed
                // it, not the internal option.
                if ( keyword == null ) {
                    // no configuration option was found having a matching keyword, bomb
                    throw error.keywordNotSupported(key);
                }

                // Rejection and ignoring are decided on the mapped internal option, so every key
                // that maps to it is treated the same way.
                if( isKeywordRejected(keyword) ) {
                    throw error.keywordNotSupported(key);
                } 

                // An ignored keyword is still parsed and its value stored. It is only left out of
                // the remainder.
                suppress = isKeywordIgnored(keyword);

                String optionValue = tokenizer.getValue();
                // An empty value stores nothing, so an earlier value or the caller's default stays
                // in effect.
                if ( optionValue.length() != 0 ) { // there is an option value in it
                    setOption(keyword, optionValue);
                }
            }
            if ( ! suppress ) {
                // save the remainder for later parsing
                String option = this.optionString.substring(position, position+length);
                remainder.append(option);
            }
            // The loop only ends because scanToken returns a positive length. A zero length would
            // repeat the same token forever.
            position += length; // this is the beginning index of the next options
        }
    }
    /**
     * Return the options that have not been suppressed by this parser.
     *
     * @return
     * The option string remainder.
     */
    public String getRemainder()
    {
        return remainder.toString();
    }

    protected static void addKeyword(HashMap<String,String> m, String keyword) {
        // The keyword maps to itself, so the user-facing key and the internal option are the same
        // string.
        m.put(keyword, keyword);
    }

    protected static void addKeywordMapping(HashMap<String,String> m, String keyword, String internalOption) {
        m.put(keyword, internalOption);
    }

    void setOption(String keyword, String optionValue)
    {
        // A later occurrence replaces an earlier one, so the last value wins. For example, two
        // keys mapped to one option keep the second value.
        if ( parsedOptions.get(keyword) != null ) {
            // overwrite it with the new one
            parsedOptions.remove(keyword);
        }
        parsedOptions.put(keyword, optionValue);
    }

    protected String getStringOption(String keyword, String defaultValue)
    {
        String value = (String) parsedOptions.get(keyword);
        if ( value == null ) {
            return defaultValue;
        }
        return value;
    }

    protected int getIntOption(String keyword, int defaultValue) throws ApiException
    {
        String value = (String) parsedOptions.get(keyword);
        if ( value == null ) {
            return defaultValue;
        }
        try {
            return Integer.parseInt(value);
        } catch ( NumberFormatException e ) {
            // The error names the internal option, not the key the user typed.
            throw error.invalidConnectionOptionValue(keyword);
        }
    }

    protected Boolean getBooleanOption(String keyword, Boolean defaultValue)
    {
        String value = (String) parsedOptions.get(keyword);
        if ( value == null ) {
            return defaultValue;
        }
        // Only "true", in any case, gives true. Any other text gives false without an error.
        return Boolean.parseBoolean(value);
    }

    /**
     * An opportunity to validate options as they are accepted.
     */
    protected abstract void applyOptions() throws ApiException;

    /**
     * Returns whether a particular keyword is rejected (and 
     *    is therefore invalid)
     */
    boolean isKeywordRejected(String keyword)
    {
        return false;
    }
    /**
     * Returns whether a particular keyword is ignored (and 
     *    is therefore left out of the remainder)
     */
    protected boolean isKeywordIgnored( String keyword)
    {
        return false;
    }

    public final String toOptionString()
    {
        StringBuilder result = new StringBuilder();
        for ( Map.Entry<String, String> entry: parsedOptions.entrySet() ) {
            // Entries appear in HashMap iteration order, not input order. Values are wrapped in
            // quotes without escaping, so a=1 becomes a="1".
            result.append(result.length() == 0 ? "" : ",")
            .append(entry.getKey())
            .append('=')
            .append(entry.getValue() == null ? "null" :
                '"' + entry.getValue() + '"');
        }
        return result.toString();
    }
}
