/*
 * Rewrites JDBC escape clauses into the server's SQL. getTranslationNeeded tells the base
 * translator how to treat each escape feature. The translate methods produce the text for call,
 * function and join escapes. Outer joins are written as a comma list with outer(...) around the
 * optional side. insertOuterJoinOperator is left empty, because the join syntax is built entirely
 * in translateJoinEscapeFromClause.
 */
package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseCallEscape;
import com.ellefen.jdbc.base.BaseEscape;
import com.ellefen.jdbc.base.BaseEscapeTranslator;
import com.ellefen.jdbc.base.BaseFunctionEscape;
import com.ellefen.jdbc.base.BaseJoinEscape;

/**
 *  OpenEdge escape translator.
 */ 
public class OpenEdgeEscapeTranslator extends BaseEscapeTranslator
{
    private static String footprint = "$Revision:   1.8.1.0  $";

    OpenEdgeImplDatabaseMetaData databaseMetaData;
    OpenEdgeImplConnection implConnection;

    /*---------------------------------------------------------------------
      Constructors
     -----------------------------------------------------------------------*/
    OpenEdgeEscapeTranslator(OpenEdgeImplConnection implConnection, OpenEdgeImplDatabaseMetaData databaseMetaData)
    {
        this.implConnection = implConnection;
        this.databaseMetaData = databaseMetaData;
    }

    /*---------------------------------------------------------------------
      Public methods
     -----------------------------------------------------------------------*/

    public int getTranslationNeeded(int sqlFeatureId)
    {
        int retcode;

        // Time, date, timestamp, outer join and like-escape features return 0; every other feature
        // returns 2.
        switch (sqlFeatureId) 
        {
            case BaseEscape.TIME:
            case BaseEscape.DATE:
            case BaseEscape.TIMESTAMP:
            case BaseEscape.OUTER_JOIN:
            case BaseEscape.LIKE_ESCAPE:
                retcode = 0;
            break;

            default:
                retcode = 2;
            break;
        }
        return retcode;
    }

    public String translateCallEscape(BaseCallEscape callEscape)
    {
        // For a procedure p with parameters "?, ?" this yields "call p(?, ?)".
        return "call " + callEscape.getProcedureName() + "(" +
            callEscape.getAllParameters() + ")";
    }

    public String translateFunctionEscape(BaseFunctionEscape fnEscape)
    {
        String                   retcode;
        int                      fnType;

        // The text is returned with one trailing space added, except for the listed function
        // types, which return null.
        retcode = fnEscape.getFunctionText();

        fnType = fnEscape.getFunctionType();
        switch (fnType)
        {
            // These functions are not translated.
            case 14:
            case 26:
            case 37:
            case 60:
            case 61:
            case 65:
            case 66:
            case 67:
                retcode = null;
            break;

            default:
                retcode = retcode + " ";
            break;
        }
        return (retcode);
    }

    public void insertOuterJoinOperator(StringBuffer buf, int joinType)
    {
    }

    /**
     * Table references are read in order; a correlation name is appended after a space, so table t
     * with alias x becomes "t x".
     */
    public String translateJoinEscapeFromClause(BaseJoinEscape joinEscape)
    {
        StringBuffer buf = new StringBuffer();
        int                    joinOperator;
        String                 tableName;
        String                 correlationName; 

        while (joinEscape.moveToNextTableReference())
        {
            joinOperator     = joinEscape.getCurrentJoinOperator();
            tableName        = joinEscape.getCurrentTableName();
            correlationName  = joinEscape.getCurrentCorrelationName();
            if (correlationName != null)
                tableName    = tableName + " " + correlationName;

            // Is this the first table?
            if (buf.length() == 0)
            {
                // The first table is written bare, with no operator before it.
                buf.append(tableName);
                // Don't prefix the operator. Get the next table and
                // operator. The run loop starts at the top.
            }
            else if (joinOperator == BaseJoinEscape.JOIN_LEFT_OUTER)
            {
                // For tables a then b with a left outer join the result is "a, outer(b)".
                buf.append(", outer(");     // Left outer join is default.        
                buf.append(tableName);                          
                buf.append(')');
            }
            else
            {
                // Any other operator makes the new table the preserved side and wraps everything
                // built so far. With "a" in the buffer and b coming next, two inserts at 0 give
                // "b, outer(a", and the append closes it as "b, outer(a)".
                buf.insert(0, ", outer("); // Use right outer join.
                buf.insert(0, tableName);                               
                buf.append(")");
            }
        }
        return buf.toString();
    }
}
