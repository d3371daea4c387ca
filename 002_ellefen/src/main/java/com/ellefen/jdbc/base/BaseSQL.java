package com.ellefen.jdbc.base;

import java.sql.SQLException;

/**
 * The SQL of a statement. Its escapes, {...} outside quoted text and comments (inner escapes
 * first), are translated by the translator when getNativeSQL is first called; parameter markers
 * are the ? outside quoted text and comments of the translated SQL.
 */
public class BaseSQL
{
    private static String footprint = "$Revision$";

    private String sql;
    private int options;
    private char quotingChar;
    private BaseEscapeTranslator translator;
    private BaseExceptions exceptions;

    private String nativeSQL;
    private int parameterCount = -1;
    private boolean isCall;
    private boolean hasReturnValue;

    /**
     * @param sql the SQL as the application gave it
     * @param options kept for the driver (0)
     * @param quotingChar the character that quotes literals
     * @param translator the driver's escape translator
     * @param exceptions the connection's exceptions
     */
    public BaseSQL(String sql, int options, char quotingChar, BaseEscapeTranslator translator,
                   BaseExceptions exceptions)
    {
        this.sql = sql;
        this.options = options;
        this.quotingChar = quotingChar;
        this.translator = translator;
        this.exceptions = exceptions;
    }

    public int getOptions()
    {
        return options;
    }

    /** Lets the translator work for the statement. */
    public void setImplStatement(BaseImplStatement implStatement)
    {
        if (translator != null) {
            translator.implStatement = implStatement;
        }
    }

    /** The SQL with its escapes translated. */
    public String getNativeSQL() throws SQLException
    {
        if (nativeSQL == null) {
            String trimmed = sql.trim();
            if (trimmed.startsWith("{")) {
                String inner = trimmed.substring(1).trim().toLowerCase();
                isCall = inner.startsWith("call") || inner.startsWith("?");
                hasReturnValue = inner.startsWith("?");
            }
            nativeSQL = translate(sql);
            if (!isCall) {
                isCall = getFirstKeyword().equals("CALL");
            }
        }
        return nativeSQL;
    }

    /** Number of parameter markers. */
    public int getParameterCount() throws SQLException
    {
        if (parameterCount < 0) {
            String s = getNativeSQL();
            int n = 0;
            for (int i = 0; i < s.length(); i++) {
                int skip = skipQuotedOrComment(s, i);
                if (skip > i) {
                    i = skip - 1;
                } else if (s.charAt(i) == '?') {
                    n++;
                }
            }
            parameterCount = n;
        }
        return parameterCount;
    }

    /** The first word of the translated SQL, upper-cased (after comments and parentheses). */
    public String getFirstKeyword() throws SQLException
    {
        String s = getNativeSQL();
        int i = 0;
        while (i < s.length()) {
            int skip = skipComment(s, i);
            if (skip > i) {
                i = skip;
            } else if (Character.isWhitespace(s.charAt(i)) || s.charAt(i) == '(') {
                i++;
            } else {
                break;
            }
        }
        int start = i;
        while (i < s.length() && Character.isLetter(s.charAt(i))) {
            i++;
        }
        return s.substring(start, i).toUpperCase();
    }

    /** True for SELECT, WITH and VALUES statements. */
    public boolean isQuery() throws SQLException
    {
        String k = getFirstKeyword();
        return k.equals("SELECT") || k.equals("WITH") || k.equals("VALUES");
    }

    /** True for a procedure call ({call}, {? = call} or CALL). */
    public boolean isCall() throws SQLException
    {
        getNativeSQL();
        return isCall;
    }

    /** True for {? = call ...}. */
    public boolean hasReturnValue() throws SQLException
    {
        getNativeSQL();
        return hasReturnValue;
    }

    public String toString()
    {
        return (nativeSQL != null) ? nativeSQL : sql;
    }

    // ------------------------------------------------------------------ parsing

    /** End of a comment starting at i, or i. */
    private static int skipComment(String s, int i)
    {
        if (s.startsWith("--", i)) {
            int end = s.indexOf('\n', i);
            return (end < 0) ? s.length() : end + 1;
        }
        if (s.startsWith("/*", i)) {
            int end = s.indexOf("*/", i + 2);
            return (end < 0) ? s.length() : end + 2;
        }
        return i;
    }

    /** End of quoted text or a comment starting at i, or i. */
    private int skipQuotedOrComment(String s, int i)
    {
        char c = s.charAt(i);
        if (c == quotingChar || c == '\'' || c == '"') {
            int end = s.indexOf(c, i + 1);
            return (end < 0) ? s.length() : end + 1;
        }
        return skipComment(s, i);
    }

    private String translate(String s) throws SQLException
    {
        StringBuffer out = new StringBuffer(s.length());
        int i = 0;
        while (i < s.length()) {
            int skip = skipQuotedOrComment(s, i);
            if (skip > i) {
                out.append(s, i, skip);
                i = skip;
                continue;
            }
            char c = s.charAt(i);
            if (c == '{') {
                int end = findClosingBrace(s, i);
                if (end < 0) {
                    throw exceptions.getException(6013, new String[] { s.substring(i) });
                }
                String inner = translate(s.substring(i + 1, end));
                BaseEscape escape = BaseEscape.parse(inner, exceptions);
                out.append(translator.translate(escape, exceptions));
                i = end + 1;
            } else {
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }

    /** Position of the brace that closes the one at start, or -1. */
    private int findClosingBrace(String s, int start)
    {
        int depth = 0;
        int i = start;
        while (i < s.length()) {
            int skip = skipQuotedOrComment(s, i);
            if (skip > i) {
                i = skip;
                continue;
            }
            char c = s.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
            i++;
        }
        return -1;
    }
}
