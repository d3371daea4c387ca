package com.ellefen.jdbc.base;

import java.sql.SQLException;

/**
 * Translates the JDBC escapes of a statement's SQL for one driver. For each escape,
 * getTranslationNeeded(escape type) says how:
 * <ul>
 * <li>0: the escape stays in the SQL as written, braces and all (the server reads it);</li>
 * <li>1: the standard form: DATE/TIME/TIMESTAMP 'literal', the function as written, the join
 * text, CALL name(parameters), ESCAPE 'c';</li>
 * <li>2: the driver's form, from translateTimestampEscape, translateFunctionEscape (null: the
 * driver has no such function, error 6014), translateCallEscape or
 * translateJoinEscapeFromClause.</li>
 * </ul>
 * implStatement is the statement whose SQL is translated (set by BaseImplStatement.setSQL; null
 * for Connection.nativeSQL).
 */
public abstract class BaseEscapeTranslator
{
    private static String footprint = "$Revision$";

    public BaseImplStatement implStatement;

    public int getTranslationNeeded(int escapeType)
    {
        return 1;
    }

    public String translateFunctionEscape(BaseFunctionEscape escape) throws SQLException
    {
        return escape.getFunctionText();
    }

    public String translateTimestampEscape(BaseTimestampEscape escape) throws SQLException
    {
        return standardTimestamp(escape);
    }

    public String translateCallEscape(BaseCallEscape escape) throws SQLException
    {
        return standardCall(escape);
    }

    /** The FROM-clause text of an outer join escape: its text as written by default. */
    public String translateJoinEscapeFromClause(BaseJoinEscape escape) throws SQLException
    {
        return escape.getBody();
    }

    // ------------------------------------------------------------------ base machinery

    /** The SQL text that replaces the escape (braces included). */
    public String translate(BaseEscape escape, BaseExceptions exceptions) throws SQLException
    {
        int type = escape.getEscapeType();
        int needed = getTranslationNeeded(type);
        if (needed == 0) {
            return "{" + escape.getText() + "}";
        }
        if (needed == 1) {
            return standard(escape);
        }
        String result;
        switch (type) {
        case BaseEscape.DATE:
        case BaseEscape.TIME:
        case BaseEscape.TIMESTAMP:
            result = translateTimestampEscape((BaseTimestampEscape) escape);
            break;
        case BaseEscape.FUNCTION:
            result = translateFunctionEscape((BaseFunctionEscape) escape);
            break;
        case BaseEscape.CALL:
        case BaseEscape.CALL_WITH_RETURN:
            result = translateCallEscape((BaseCallEscape) escape);
            break;
        case BaseEscape.OUTER_JOIN:
            result = translateJoinEscapeFromClause((BaseJoinEscape) escape);
            break;
        default:
            result = standard(escape);
        }
        if (result == null) {
            throw exceptions.getException(6014, new String[] { "{" + escape.getText() + "}" });
        }
        return result;
    }

    static String standard(BaseEscape escape)
    {
        switch (escape.getEscapeType()) {
        case BaseEscape.DATE:
        case BaseEscape.TIME:
        case BaseEscape.TIMESTAMP:
            return standardTimestamp((BaseTimestampEscape) escape);
        case BaseEscape.FUNCTION:
            return ((BaseFunctionEscape) escape).getFunctionText();
        case BaseEscape.CALL:
        case BaseEscape.CALL_WITH_RETURN:
            return standardCall((BaseCallEscape) escape);
        case BaseEscape.LIKE_ESCAPE:
            return "ESCAPE " + escape.getBody();
        default:
            return escape.getBody();
        }
    }

    static String standardTimestamp(BaseTimestampEscape escape)
    {
        String kind = (escape.getEscapeType() == BaseEscape.DATE) ? "DATE"
            : (escape.getEscapeType() == BaseEscape.TIME) ? "TIME" : "TIMESTAMP";
        return kind + " '" + escape.getValue() + "'";
    }

    static String standardCall(BaseCallEscape escape)
    {
        StringBuffer buf = new StringBuffer();
        if (escape.hasReturnValue()) {
            buf.append("? = ");
        }
        buf.append("CALL ").append(escape.getProcedureName());
        buf.append('(').append(escape.getAllParameters()).append(')');
        return buf.toString();
    }
}
