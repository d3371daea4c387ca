package com.ellefen.jdbc.base;

import java.sql.SQLException;
import java.util.List;

/**
 * A scalar function escape, {fn name(parameters)}. getFunctionType is the function's number in
 * FUNCTIONS (the JDBC scalar functions in alphabetical order: 0 ABS ... 71 YEAR), -1 for a name
 * not in the list.
 */
public class BaseFunctionEscape extends BaseEscape
{
    private static String footprint = "$Revision$";

    public static final String[] FUNCTIONS = {
        "ABS", "ACOS", "ASCII", "ASIN", "ATAN", "ATAN2", "BIT_LENGTH", "CEILING", "CHAR",
        "CHAR_LENGTH", "CHARACTER_LENGTH", "CONCAT", "CONVERT", "COS", "COT", "CURDATE",
        "CURRENT_DATE", "CURRENT_TIME", "CURRENT_TIMESTAMP", "CURTIME", "DATABASE", "DAYNAME",
        "DAYOFMONTH", "DAYOFWEEK", "DAYOFYEAR", "DEGREES", "DIFFERENCE", "EXP", "EXTRACT",
        "FLOOR", "HOUR", "IFNULL", "INSERT", "LCASE", "LEFT", "LENGTH", "LOCATE", "LOG",
        "LOG10", "LTRIM", "MINUTE", "MOD", "MONTH", "MONTHNAME", "NOW", "OCTET_LENGTH", "PI",
        "POSITION", "POWER", "QUARTER", "RADIANS", "RAND", "REPEAT", "REPLACE", "RIGHT", "ROUND",
        "RTRIM", "SECOND", "SIGN", "SIN", "SOUNDEX", "SPACE", "SQRT", "SUBSTRING", "TAN",
        "TIMESTAMPADD", "TIMESTAMPDIFF", "TRUNCATE", "UCASE", "USER", "WEEK", "YEAR"
    };

    private String functionName;
    private int functionType;
    private String allParameters;
    private List parameters;

    BaseFunctionEscape(String text, String body, BaseExceptions exceptions) throws SQLException
    {
        super(FUNCTION, text, body);
        int open = body.indexOf('(');
        int close = body.lastIndexOf(')');
        if (open <= 0 || close < open || body.substring(close + 1).trim().length() > 0) {
            throw exceptions.getException(6013, new String[] { "{" + text + "}" });
        }
        functionName = body.substring(0, open).trim();
        allParameters = body.substring(open + 1, close).trim();
        parameters = splitTopLevel(allParameters);
        functionType = -1;
        for (int i = 0; i < FUNCTIONS.length; i++) {
            if (FUNCTIONS[i].equalsIgnoreCase(functionName)) {
                functionType = i;
                break;
            }
        }
    }

    public int getFunctionType()
    {
        return functionType;
    }

    public String getFunctionName()
    {
        return functionName;
    }

    /** The function as written in the escape: "name(parameters)". */
    public String getFunctionText()
    {
        return body;
    }

    /** Number of parameters. */
    public int getParameterCount()
    {
        return parameters.size();
    }

    /** Parameter number index (from 1), trimmed; null when there is no such parameter. */
    public String getParameter(int index)
    {
        return (index >= 1 && index <= parameters.size()) ? (String) parameters.get(index - 1) : null;
    }

    /** The text between the function's parentheses. */
    public String getAllParameters()
    {
        return allParameters;
    }
}
