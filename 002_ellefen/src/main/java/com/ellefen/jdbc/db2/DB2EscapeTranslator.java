package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseCallEscape;
import com.ellefen.jdbc.base.BaseEscape;
import com.ellefen.jdbc.base.BaseEscapeTranslator;
import com.ellefen.jdbc.base.BaseFunctionEscape;
import com.ellefen.jdbc.base.BaseTimestampEscape;
import com.ellefen.jdbc.db2.drda.DRDACommunication;
import com.ellefen.jdbc.sforce.util.UtilDebug;
import com.ellefen.util.UtilStringFunctions;

import java.util.StringTokenizer;

/**
 * The DB2 JDBC driver escape translator class.
 */
public class DB2EscapeTranslator extends BaseEscapeTranslator
{
    /** Revision of this file. */
    private static String footprint = "$Revision:   3.13.1.0  $";

    public static final String PARAM = "?";
    public static final String COMMA = ",";

    /** The connection's communication (Connection.nativeSQL translates with no implStatement). */
    DRDACommunication comm;

    private int serverOS()
    {
        return (implStatement != null ? ((DB2ImplStatement) implStatement).comm : comm).serverOS;
    }

    /**
     * Translate a function escape using server specific concepts (DB2ImplStatement).
     * @param escape Function escape.
     * @return Translated escape.
     */
    public String translateFunctionEscape(BaseFunctionEscape escape) {
        String funcText = null;
        switch (escape.getFunctionType()) {

        // The two escape parameters are written in reverse order: parameters a and b produce
        // "ATAN2(b,a)".
        case 5:         // ATAN2(Y,X)
            StringBuffer atan2Buffer = new StringBuffer("ATAN2(");
            atan2Buffer.append(escape.getParameter(2));
            atan2Buffer.append(COMMA);
            atan2Buffer.append(escape.getParameter(1));
            atan2Buffer.append(")");
            funcText = atan2Buffer.toString();
            break;

        // On server OS code 8 the function text is passed through as written. On any other server
        // it is rebuilt from all parameters.
        case 8:           // CHR(X)
            // If the server is zOS, return the function text unchanged.
            if (serverOS() == 8) {
                funcText = escape.getFunctionText(); // Don't modify it
            } else {
                funcText = "CHR(" + escape.getAllParameters() + ")";
            }
            break;

        case 15:
        case 16:       // CURRENT DATE
            funcText = "DATE(CURRENT DATE)";
            break;

        case 17:
        case 19:       // CURRENT TIME
            funcText = "TIME(CURRENT TIME)";
            break;

        case 18:           // CURRENT TIMESTAMP
        case 44:
            funcText = "TIMESTAMP(CURRENT TIMESTAMP)";
            break;

        // Parameter 1 is split on spaces and must hold at least three tokens, or nextToken throws
        // NoSuchElementException. The middle token is dropped, so "A x B" becomes "A(B)".
        case 28: {       // <name> <x> <argument> --> <name>(<argument>)
            String paramStr = escape.getParameter(1).toString();
            StringTokenizer st = new StringTokenizer (paramStr, " ");
            String param1 = st.nextToken();
            st.nextToken();            
            String param2 = st.nextToken();
            funcText = new StringBuffer().append(param1).append("(").append(param2).append(")").toString();
            break;
        }

        // Only server OS code 8 is rewritten. Elsewhere funcText stays null and the original text
        // is used. Parameters s and 3 give "SUBSTR(s, 1, 3)".
        case 34:         // zOS: SUBSTR(string, 1, count)
            // if the serverOS is something other than zOS, do nothing
            if( serverOS() != 8 )
                break;       

            StringBuffer leftStrBufr = new StringBuffer("SUBSTR(");
            leftStrBufr.append(escape.getParameter(1));
            leftStrBufr.append(", 1, ");
            leftStrBufr.append(escape.getParameter(2));
            leftStrBufr.append(')');
            funcText = leftStrBufr.toString();
	    break;

        case 47:    // POSSTR(parameters)
            funcText = new StringBuffer().append("POSSTR(").append(escape.getAllParameters()).append(")").
                toString();
            break;
        // As in case 34, only server OS code 8 is rewritten. Parameters s and 3 give "SUBSTR(s,
        // LENGTH(s)+1-(3),3)"; for a 10-character string this starts at position 8 and takes the
        // last 3 characters.
        case 54:         // zOS: SUBSTR(string, LENGTH(string)+1-(count), count)
               // if the serverOS is something other than zOS, do nothing
            if( serverOS() != 8 )
                break;       

            StringBuffer rightStrBufr = new StringBuffer("SUBSTR(");
            rightStrBufr.append(escape.getParameter(1));  // string param
            rightStrBufr.append(", LENGTH(");
            rightStrBufr.append(escape.getParameter(1));  // string param to put in length( )
            rightStrBufr.append(")+1-(");
            rightStrBufr.append(escape.getParameter(2));  // count param
            rightStrBufr.append("),");
            rightStrBufr.append(escape.getParameter(2));  // count param
            rightStrBufr.append(')');
            funcText = rightStrBufr.toString();
            break;

        case 63:        // SUBSTR(parameters)
            funcText = new StringBuffer().append("SUBSTR(").append(escape.getAllParameters()).append(")").toString();
            break;

        // Each known unit string begins with the ")" that closes the parenthesis opened before the
        // count. SQL_TSI_WEEK with count 2 and timestamp t gives "TIMESTAMP(TIMESTAMP_ISO(t)) + (2
        // * 7) DAYS". Quarters become count * 3 months.
        case 65: {       // TIMESTAMPADD(<unit>, <count>, <timestamp>)
            String unit = escape.getParameter(1).toString();
            String dayConstant = unit;  // set it to unit, in case it isn't ONE of the known UNIT constants
            if( unit.equals("SQL_TSI_FRAC_SECOND") ) { dayConstant = ")MICROSECONDS"; }
            else if( unit.equals("SQL_TSI_SECOND") )  { dayConstant = ")SECONDS"; }
            else if( unit.equals("SQL_TSI_MINUTE") )  { dayConstant = ")MINUTES"; }
            else if( unit.equals("SQL_TSI_HOUR") )    { dayConstant = ")HOURS"; }
            else if( unit.equals("SQL_TSI_DAY") )     { dayConstant = ")DAYS"; }
            else if( unit.equals("SQL_TSI_WEEK") )    { dayConstant = " * 7) DAYS"; }
            else if( unit.equals("SQL_TSI_MONTH") )   { dayConstant = ")MONTHS"; }
            else if( unit.equals("SQL_TSI_QUARTER") ) { dayConstant = " * 3) MONTHS"; }
            else if( unit.equals("SQL_TSI_YEAR") )    { dayConstant = ")YEARS"; }

            funcText = new StringBuffer().append("TIMESTAMP(TIMESTAMP_ISO(").append(escape.getParameter(3)).append(")) + (").append(escape.getParameter(2)).append(dayConstant).toString();
            break;
        }

        case 66: {
            // TIMESTAMPDIFF(<unit>,<timestampExpression1>,<timestampExpression2>)
            //
            // DB2's TIMESTAMPDIFF(<unit>, <value>)
            // <unit>    1 = fractions of a second; 2 = seconds; 4 = minutes; 8 = hours; 16 = days;
            //           32 = weeks; 64 = months; 128 = quarters; 256 = years
            // <value>   the difference between timestamp1 and timestamp2 as a character string

            String unit = escape.getParameter(1).toString();
            // A unit not in this list is copied into the SQL as text instead of a numeric code.
            String const_value = unit;  // set it to unit, in case it isn't ONE of the known UNIT constants
            if( unit.equals("SQL_TSI_FRAC_SECOND") ) { const_value = "1"; }
            else if( unit.equals("SQL_TSI_SECOND") )  { const_value = "2"; }
            else if( unit.equals("SQL_TSI_MINUTE") )  { const_value = "4"; }
            else if( unit.equals("SQL_TSI_HOUR") )    { const_value = "8"; }
            else if( unit.equals("SQL_TSI_DAY") )     { const_value = "16"; }
            else if( unit.equals("SQL_TSI_WEEK") )    { const_value = "32"; }
            else if( unit.equals("SQL_TSI_MONTH") )   { const_value = "64"; }
            else if( unit.equals("SQL_TSI_QUARTER") ) { const_value = "128"; }
            else if( unit.equals("SQL_TSI_YEAR") )    { const_value = "256"; }

            // The result is TIMESTAMPDIFF(code, CHAR(ts3 - ts2)), with parameter 2 subtracted
            // from parameter 3. The result is negative when the first timestamp is the later one.
            // SQL_TSI_DAY uses code 16.
            StringBuffer tmpFunc = new StringBuffer();
            tmpFunc.append("TIMESTAMPDIFF( ");
            tmpFunc.append(const_value);
            tmpFunc.append(", ");
            tmpFunc.append("CHAR( (TIMESTAMP(TIMESTAMP_ISO(");
            tmpFunc.append(escape.getParameter(3));
            tmpFunc.append("))");
            tmpFunc.append("-TIMESTAMP(TIMESTAMP_ISO(");
            tmpFunc.append(escape.getParameter(2));
            tmpFunc.append(")))))");
            funcText = tmpFunc.toString();
            break;
        }

        // Unlisted function types leave funcText null, so the escape's own text is returned below.
        default:  // do nothing
            break;
        } // end switch

        // If we couldn't translate it, just use the function text.
        if( funcText == null )
            funcText = escape.getFunctionText();

        return funcText;
    }    // end translateFunctionEscape( )


    /**
     * Translate a timestamp escape using server specific concepts.
     * @param esc Timestamp escape.
     * @return Translated escape.
     */
    public String translateTimestampEscape(BaseTimestampEscape esc) {
        // In each template every "?" is replaced in turn by the array entries after index 0, which
        // holds the "?" marker itself. Times use dots, so parts 10, 20 and 30 give '10.20.30'.
        String dateDelimiter = "'?-?-?'";
        String timeDelimiter = "'?.?.?'";
        String timestampDelimiter = "'?-?-?-?.?.?.?'";

        String timeStamp[] = new String[8];  // delimiter, yyyy, mm, dd, hh, mi, ss, fraction

        StringBuffer buf = new StringBuffer();

        timeStamp[0] = PARAM;
        timeStamp[1] = esc.getYear();
        timeStamp[2] = esc.getMonth();
        timeStamp[3] = esc.getDay();
        timeStamp[4] = esc.getHour();
        timeStamp[5] = esc.getMinutes();
        timeStamp[6] = esc.getSeconds();
        timeStamp[7] = esc.getSecondsFraction();

        // An escape type other than the three below leaves the buffer empty, so an empty string is
        // returned.
        switch (esc.getEscapeType()) {
        case BaseEscape.TIME:    // time escape
            String timeStamp1[] = new String[4];
            timeStamp1[0] = timeStamp[0];
            timeStamp1[1] = timeStamp[4];
            timeStamp1[2] = timeStamp[5];
            timeStamp1[3] = timeStamp[6];
            UtilStringFunctions.replaceStringDelimiters(timeDelimiter, timeStamp1, buf, false);
            break;
        case BaseEscape.DATE:    // date escape
            String timeStamp2[] = new String[4];
            timeStamp2[0] = timeStamp[0];
            timeStamp2[1] = timeStamp[1];
            timeStamp2[2] = timeStamp[2];
            timeStamp2[3] = timeStamp[3];
            UtilStringFunctions.replaceStringDelimiters(dateDelimiter, timeStamp2, buf, false);
            break;
        case BaseEscape.TIMESTAMP:    // timestamp escape

            // The timestamp template always needs a fraction, so a missing one becomes "0". A
            // fraction containing a dot loses its first character, on the basis that the dot comes
            // first: ".25" becomes "25".
            if (timeStamp[7] == null) {
                timeStamp[7] = "0"; 
            } else if(timeStamp[7].indexOf(".") != -1 ) {
                // remove the leading character of the fraction
                timeStamp[7] = timeStamp[7].substring(1, timeStamp[7].length());
            }
 
            UtilStringFunctions.replaceStringDelimiters(timestampDelimiter, timeStamp, buf, false);
            break;
        }
        return buf.toString();
    }
    
    /**
     * Translate a Call escape using server specific concepts (DB2ImplStatement).
     * @param esc Call escape.
     * @return Translated escape. 
     */
    public String translateCallEscape(BaseCallEscape esc)
    {
        // On server OS code 8, a name without a dot gets the collectionId property as its prefix,
        // so PROC with collection C becomes "C.PROC". Only the stored procedureName is
        // upper-cased; the returned SQL keeps the original case.
        StringBuffer procedureName = esc.getProcedureName(); // name and schema/pkg portion
        if (implStatement == null) // Connection.nativeSQL: the call's fields go to a statement of its own
            implStatement = new DB2ImplStatement(comm.implConn, java.sql.ResultSet.TYPE_FORWARD_ONLY,
                java.sql.ResultSet.CONCUR_READ_ONLY, comm.implConn.exceptions);
        if( ((DB2ImplStatement) super.implStatement).comm.serverOS == 8)
            {
                if( procedureName.toString().indexOf(".") == -1 ) // No period...then no schema prefix specified
                    {
                        // add the prefix, on zOS the 'collection id' property is used.
                        procedureName = new StringBuffer(new StringBuffer().append(((DB2ImplStatement) super.implStatement).implConn.collectionId).append(".").append(procedureName.toString()).toString());
                    }
            }

        // Save the procedure name and parameters in the statement.
        ((DB2ImplStatement) super.implStatement).procedureName      = procedureName.toString().toUpperCase();
        ((DB2ImplStatement) super.implStatement).procedureParamList = esc.getAllParameters( );
        ((DB2ImplStatement) super.implStatement).hasReturnValue     = (esc.getEscapeType() == BaseEscape.CALL_WITH_RETURN);
        
        // If real stored procedure support is enabled,
        // put in a Call statement.
        if( ((DB2ImplStatement) super.implStatement).comm.enableRealStoredProcPrepare){  
            // hasReturnValue is true only for escape type 8210. In that case the text after "? = "
            // is kept in storedFunctionSQL. In this branch it includes "CALL ", but not in the
            // branch below.
            if( ((DB2ImplStatement) super.implStatement).hasReturnValue) { 
                ((DB2ImplStatement) super.implStatement).storedFunctionSQL = new StringBuffer().append("CALL ").
                    append(procedureName.append(new StringBuffer().
                                                append("(").append(esc.getAllParameters()).append(")")
                                                .toString()))
                    .toString();
                return new StringBuffer().append("? = ").append(((DB2ImplStatement) super.implStatement).storedFunctionSQL).toString();
            } else
                return new StringBuffer().append("CALL ").
                    append(procedureName.append(new StringBuffer().append("(")
                                                .append(esc.getAllParameters()).append(")")
                                                .toString())).toString();
        } else {
            if( ((DB2ImplStatement) super.implStatement).hasReturnValue) {
                ((DB2ImplStatement) super.implStatement).storedFunctionSQL = procedureName.append(new StringBuffer().append("(").append(esc.getAllParameters()).append(")").toString()).toString();               
                return new StringBuffer().append("? = ").append( ((DB2ImplStatement) super.implStatement).storedFunctionSQL).toString();
            } else
                return procedureName.append(new StringBuffer().append("(").append(esc.getAllParameters()).append(")").toString()).toString();
        }
    }

	/**
	 * @see com.ellefen.jdbc.base.BaseEscapeTranslator#getTranslationNeeded(int)
	 */
	public int getTranslationNeeded(int escapeType) {
		// Types 8208 and 8212 return 1 and the other listed types return 2. An unlisted type fails
		// the debug assertion and, if execution continues, returns 0.
		int translationNeeded = 0;
		switch (escapeType) {
		case BaseEscape.TIME:
		case BaseEscape.DATE:
		case BaseEscape.TIMESTAMP:
		case BaseEscape.FUNCTION:
		case BaseEscape.CALL:
		case BaseEscape.CALL_WITH_RETURN:
			translationNeeded = 2;
			break;
		case BaseEscape.OUTER_JOIN:
		case BaseEscape.LIKE_ESCAPE:
			translationNeeded = 1;
			break;
		default:
			UtilDebug.assert_("Unknown escape type.", false);
		}
		return translationNeeded;
	}
}
