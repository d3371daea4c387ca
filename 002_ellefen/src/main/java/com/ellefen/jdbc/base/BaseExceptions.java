package com.ellefen.jdbc.base;

import com.ellefen.util.UtilException;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLNonTransientConnectionException;
import java.sql.SQLTimeoutException;
import java.sql.SQLWarning;

/**
 * Builds the SQLExceptions and SQLWarnings of one connection from message numbers. The text is
 * the driver's message of that number (else the base's), after "[ellefen][<driver name>]". A
 * number that no bundle knows (a server's SQLCODE, for example) gives "[ellefen][<driver
 * name>][Server] Error <number> (SQLSTATE <state>): <arguments>". The SQLSTATE is the one given,
 * else the base's state for its own numbers, else HY000; the vendor code is the one given, else
 * the number.
 */
public class BaseExceptions
{
    private static String footprint = "$Revision$";

    private BaseLocalMessages messages;

    public BaseExceptions(BaseLocalMessages messages)
    {
        this.messages = messages;
    }

    public BaseLocalMessages getMessages()
    {
        return messages;
    }

    public SQLException getException(int id)
    {
        return getException(id, null, null, id);
    }

    public SQLException getException(int id, String[] args)
    {
        return getException(id, args, null, id);
    }

    public SQLException getException(int id, String sqlState)
    {
        return getException(id, null, sqlState, id);
    }

    public SQLException getException(int id, String[] args, String sqlState, int vendorCode)
    {
        String state = (sqlState != null) ? sqlState : defaultSQLState(id);
        String text = getMessageText(id, args, state);
        if (state.startsWith("0A")) {
            return new SQLFeatureNotSupportedException(text, state, vendorCode);
        }
        if (state.startsWith("08")) {
            return new SQLNonTransientConnectionException(text, state, vendorCode);
        }
        if (state.equals("HYT00")) {
            return new SQLTimeoutException(text, state, vendorCode);
        }
        return new SQLException(text, state, vendorCode);
    }

    /**
     * The SQLException for a failure of another kind: an SQLException is returned as it is; a
     * UtilException gives its message under 6000 (6001 for an I/O reason); an IOException gives
     * 6001 (SQLSTATE 08S01); anything else gives 6000. The cause is kept.
     */
    public SQLException getException(Throwable e)
    {
        if (e instanceof SQLException) {
            return (SQLException) e;
        }
        SQLException result;
        String detail = (e.getMessage() != null) ? e.getMessage() : e.toString();
        if (e instanceof UtilException && ((UtilException) e).getReason() == 1046) {
            result = getException(6001, new String[] { detail });
        } else if (e instanceof IOException) {
            result = getException(6001, new String[] { detail });
        } else {
            result = getException(6000, new String[] { detail });
        }
        result.initCause(e);
        return result;
    }

    public SQLWarning getWarning(int id, String[] args, String sqlState, int vendorCode)
    {
        String state = (sqlState != null) ? sqlState : "01000";
        return new SQLWarning(getMessageText(id, args, state), state, vendorCode);
    }

    /** The "unsupported feature" exception (6012, SQLSTATE 0A000) naming the feature. */
    public SQLException notSupported(String feature)
    {
        return getException(6012, new String[] { feature }, "0A000", 6012);
    }

    /** Wrapper.unwrap of a JDBC object: the object itself as iface, else exception 6018. */
    public <T> T unwrap(Object wrapper, Class<T> iface) throws SQLException
    {
        if (iface.isInstance(wrapper)) {
            return iface.cast(wrapper);
        }
        throw getException(6018, new String[] { iface.getName() });
    }

    String getMessageText(int id, String[] args, String state)
    {
        String prefix = "[ellefen][" + (messages != null ? messages.getDriverName() : "JDBC Driver") + "]";
        String text = (messages != null) ? messages.getString(id, args) : null;
        if (text != null) {
            return prefix + text;
        }
        StringBuffer buf = new StringBuffer(prefix);
        buf.append("[Server] Error ").append(id).append(" (SQLSTATE ").append(state).append(")");
        if (args != null) {
            String sep = ": ";
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    buf.append(sep).append(args[i]);
                    sep = ", ";
                }
            }
        }
        return buf.toString();
    }

    static String defaultSQLState(int id)
    {
        switch (id) {
        case 6001:
        case 6002:
            return "08S01";
        case 6005:
        case 6006:
        case 6007:
        case 6018:
        case 6025:
            return "HY000";
        case 6010:
            return "22018";
        case 6012:
        case 6014:
            return "0A000";
        case 6013:
        case 6019:
            return "42000";
        case 6015:
            return "07001";
        case 6024:
            return "08001";
        case 6078:
            return "HY008";
        default:
            return "HY000";
        }
    }
}
