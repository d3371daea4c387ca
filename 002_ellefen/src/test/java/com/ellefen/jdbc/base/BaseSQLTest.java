/*
 * Checks BaseSQL's escape parsing and native SQL. Its custom BaseEscapeTranslator prints each
 * escape's parsed parts, so the expected strings show what the parser handed over and in which
 * order. Parameter counting and the error codes for malformed or refused escapes are checked as
 * well. standardTranslation uses a translator with no overrides to show the default output.
 */
package com.ellefen.jdbc.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.SQLException;

import org.junit.Test;

/** Escape parsing and translation, and parameter markers. */
public class BaseSQLTest
{
    private final BaseExceptions exceptions = new BaseExceptions(new BaseLocalMessages(null, "Test"));

    /** Translates ts escapes by parts, call escapes to EXEC, leaves oj as written, no SOUNDEX. */
    private final BaseEscapeTranslator translator = new BaseEscapeTranslator() {
        public int getTranslationNeeded(int escapeType)
        {
            // Outer joins get 0, which leaves them as written; every other escape type gets 2,
            // under which the tests expect the translate methods below to be called.
            return (escapeType == BaseEscape.OUTER_JOIN) ? 0 : 2;
        }

        public String translateTimestampEscape(BaseTimestampEscape e)
        {
            // getSecondsFraction brings its own dot: for 10:20:30.25 this prints "10.20.30"
            // followed by ".25".
            return e.getYear() + "/" + e.getMonth() + "/" + e.getDay() + " " + e.getHour() + "."
                + e.getMinutes() + "." + e.getSeconds() + e.getSecondsFraction();
        }

        public String translateFunctionEscape(BaseFunctionEscape e)
        {
            if (e.getFunctionType() == 60) {
                // Returning null refuses the function, which the last case of badEscapesAreErrors
                // expects as error 6014.
                return null;
            }
            return e.getFunctionType() + ":" + e.getFunctionName() + "[" + e.getParameter(1) + "|"
                + e.getParameter(2) + "]";
        }

        public String translateCallEscape(BaseCallEscape e)
        {
            return (e.hasReturnValue() ? "? = " : "") + "EXEC " + e.getProcedureName() + " " + e.getAllParameters();
        }
    };

    private String translate(String sql) throws SQLException
    {
        // The quote character is the single quote, so escapes inside '...' aren't parsed.
        return new BaseSQL(sql, 0, '\'', translator, exceptions).getNativeSQL();
    }

    @Test
    public void escapesAreTranslatedInnermostFirst() throws Exception
    {
        // The ts escape inside TimestampAdd is translated first. Only parameters 1 and 2 of each
        // function are printed, so the outer left shows the inner result as its first parameter
        // and the quoted '{fn x}' untouched.
        assertEquals("SELECT 34:left[65:TimestampAdd[SQL_TSI_DAY|1]|'{fn x}'] FROM T",
                     translate("SELECT {fn left({fn TimestampAdd(SQL_TSI_DAY, 1, {ts '2024-01-31 10:20:30.25'})}, '{fn x}')} FROM T"));
        assertEquals("WHERE D = 2024/01/31 10.20.30.25",
                     translate("WHERE D = {ts '2024-01-31 10:20:30.25'}"));
        // getAllParameters gives the text between the parentheses as written, so the comma inside
        // 'a,b' stays part of one literal.
        assertEquals("? = EXEC s.p ?, 'a,b'", translate("{ ? = call s.p(?, 'a,b')}"));
        // The "{d" after "--" is inside a line comment and isn't parsed as an escape.
        assertEquals("SELECT * FROM {oj A LEFT OUTER JOIN B ON A.X = B.X} -- {d",
                     translate("SELECT * FROM {oj A LEFT OUTER JOIN B ON A.X = B.X} -- {d"));
        BaseSQL call = new BaseSQL("{?= call p(?)}", 0, '\'', translator, exceptions);
        assertTrue(call.isCall() && call.hasReturnValue());
        // The count includes the return-value marker, so "{?= call p(?)}" has 2.
        assertEquals(2, call.getParameterCount());
        // Markers inside a string literal, a double-quoted identifier, a block comment and a line
        // comment aren't counted, leaving only the one after "A =".
        assertEquals(1, new BaseSQL("SELECT '?', \"?\" /* ? */ FROM T WHERE A = ? -- ?", 0, '\'',
                                    translator, exceptions).getParameterCount());
    }

    @Test
    public void badEscapesAreErrors() throws Exception
    {
        String[] bad = { "SELECT {fn left(a, 1) FROM T", "{d '2024-1x-01'}", "{t '10:20'}", "{xyz 1}",
                         "SELECT {fn SOUNDEX('a')}" };
        // The first four cases are malformed: an unclosed fn, a non-digit in a date, a time
        // without seconds and an unknown keyword. All give 6013; the refused function gives 6014.
        int[] codes = { 6013, 6013, 6013, 6013, 6014 };
        for (int i = 0; i < bad.length; i++) {
            try {
                translate(bad[i]);
                fail(bad[i]);
            } catch (SQLException e) {
                assertEquals(bad[i], codes[i], e.getErrorCode());
            }
        }
    }

    @Test
    public void standardTranslation() throws Exception
    {
        // With no overrides, ts becomes a TIMESTAMP literal, fn passes its call through, oj drops
        // its braces and the escape clause becomes ESCAPE.
        BaseEscapeTranslator standard = new BaseEscapeTranslator() {
        };
        assertEquals("SELECT TIMESTAMP '2024-01-31 10:20:30', ucase(a) FROM A LEFT OUTER JOIN B ON A.X = B.X"
                     + " WHERE C LIKE 'x\\%' ESCAPE '\\'",
                     new BaseSQL("SELECT {ts '2024-01-31 10:20:30'}, {fn ucase(a)} FROM {oj A LEFT OUTER JOIN B ON A.X = B.X}"
                                 + " WHERE C LIKE 'x\\%' {escape '\\'}", 0, '\'', standard, exceptions).getNativeSQL());
    }
}
