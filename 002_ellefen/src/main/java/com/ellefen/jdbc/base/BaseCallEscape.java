package com.ellefen.jdbc.base;

import java.sql.SQLException;

/**
 * A procedure call escape, {call name[(parameters)]} or {? = call name[(parameters)]}.
 */
public class BaseCallEscape extends BaseEscape
{
    private static String footprint = "$Revision$";

    private String procedureName;
    private String allParameters;

    BaseCallEscape(int escapeType, String text, String body, BaseExceptions exceptions)
        throws SQLException
    {
        super(escapeType, text, body);
        int open = body.indexOf('(');
        if (open < 0) {
            procedureName = body.trim();
            allParameters = "";
        } else {
            int close = body.lastIndexOf(')');
            if (close < open || body.substring(close + 1).trim().length() > 0) {
                throw exceptions.getException(6013, new String[] { "{" + text + "}" });
            }
            procedureName = body.substring(0, open).trim();
            allParameters = body.substring(open + 1, close).trim();
        }
        if (procedureName.length() == 0) {
            throw exceptions.getException(6013, new String[] { "{" + text + "}" });
        }
    }

    /** The procedure's name (with its schema when given), as a new buffer on each call. */
    public StringBuffer getProcedureName()
    {
        return new StringBuffer(procedureName);
    }

    /** The text between the call's parentheses ("" without them). */
    public String getAllParameters()
    {
        return allParameters;
    }

    public boolean hasReturnValue()
    {
        return escapeType == CALL_WITH_RETURN;
    }
}
