/*
 * Builds the driver's ApiException values. newError turns a message code into a SqlException,
 * logging it at CONFIG when the log builder allows. The other methods pack their arguments into an
 * array for DriverErrors.create or BaseErrorFactory.error, with one fixed code for each condition.
 * Static methods need no instance, and newError's logging is the only use of instance state.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.DriverErrors;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.error.BaseErrorFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.stream.XMLStreamException;

public abstract class ErrorFactory extends BaseErrorFactory {
    public final LogBuilder logBuilder;
    static String footprint = "$Revision$";

    /**
     * The LogBuilder may be null; newError then skips logging.
     */
    public ErrorFactory(LogBuilder logBuilder) {
        this.logBuilder = logBuilder;
    }

    public ErrorFactory(Logger logger) {
        this.logBuilder = new LogBuilder(logger);
    }

    /**
     * Shorthand with no cause and vendor code 0, so the resulting error code is the negated code,
     * for example 9088 gives -9088.
     */
    public ApiException newError(int code) {
        return this.newError((Throwable)null, code, 0, (Object[])null);
    }

    /**
     * The message from getMessage must have at least six characters: for "ABCDE text" the state is
     * "ABCDE" and the message "text", while shorter text makes substring throw.
     */
    public ApiException newError(Throwable cause, int code, int vendorCode, Object[] args) {
        String msg = this.getMessage(code, vendorCode, args);
        // Vendor codes below 11 fall back to the message code: vendorCode 0 with code 9517 gives
        // error code -9517, while vendorCode 42 gives -42.
        int vc = vendorCode < 11?code:vendorCode;
        // The message is passed to startLogMessage before the log call, and that call also gets
        // the cause when there is one.
        if(this.logBuilder != null && this.logBuilder.isLoggable(Level.CONFIG)) {
            this.logBuilder.startLogMessage(msg);
            if(cause != null) {
                this.logBuilder.log(Level.CONFIG, "PhoenixError.error", cause);
            } else {
                this.logBuilder.log(Level.CONFIG, "PhoenixError.error");
            }
        }

        // the message starts with a five character state followed by a separator
        return new SqlException(cause, msg.substring(6), msg.substring(0, 5), -vc);
    }

    public ApiException reportSyntaxError(int line, int ofs) {
        return DriverErrors.create(9518, new Object[]{Integer.valueOf(line), Integer.valueOf(ofs)});
    }

    public ApiException connectionStringSyntax(int i) {
        return DriverErrors.create(9501, new Object[]{Integer.valueOf(i)});
    }

    public ApiException keywordNotSupported(String id) {
        return DriverErrors.create(9502, new Object[]{id});
    }

    public ApiException invalidConnectionOptionValue(String id) {
        return DriverErrors.create(9503, new Object[]{id});
    }

    public ApiException invalidConnectionOptionValueShowValue(String id, String value) {
        return DriverErrors.create(9551, new Object[]{id, value});
    }

    public ApiException connectOptionOutOfRange(String id, int minSize, int maxSize) {
        return DriverErrors.create(9514, new Object[]{id, Integer.valueOf(minSize), Integer.valueOf(maxSize)});
    }

    /**
     * Only the exception's message is passed on, not the exception as cause; a null message goes
     * into the argument array as null.
     */
    public ApiException valueAccessFailed(Exception ex) {
        String expl = ex.getMessage();
        return DriverErrors.create(9513, new Object[]{expl});
    }

    /**
     * Unlike most methods here, this keeps the XMLStreamException as the cause, with vendor code
     * 0.
     */
    public static ApiException xmlStreamError(XMLStreamException ex) {
        String msg = ex.getMessage();
        return BaseErrorFactory.error(ex, 9517, 0, new Object[]{msg});
    }

    public ApiException timeoutRetryWarning(int count) {
        return DriverErrors.create(9509, new Object[]{Integer.valueOf(count)});
    }

    public ApiException bulkJobTimeout(String detail) {
        return BaseErrorFactory.error(9510, detail);
    }

    public ApiException invalidParameterChoiceValue(String key, String value) {
        return DriverErrors.create(9511, new Object[]{key, value});
    }

    public ApiException badModifierForType(String modifier, String type) {
        return DriverErrors.create(9523, new Object[]{modifier, type});
    }

    public ApiException badTypeForStandardColumn(String stdCol, String dataType) {
        return DriverErrors.create(9524, new Object[]{stdCol, dataType});
    }

    public static ApiException badFileVersionNumber(String typeName, int vMajor, int vMinor) {
        return DriverErrors.create(9525, new Object[]{typeName, Integer.valueOf(vMajor), Integer.valueOf(vMinor)});
    }

    public static ApiException numberOutOfRangeError(Object valueObj) {
        return DriverErrors.create(9526, new Object[]{valueObj});
    }

    public ApiException numberOutOfRangeWarning(Object valueObj, Object nearest) {
        return DriverErrors.create(9527, new Object[]{valueObj, nearest});
    }

    public static ApiException missingRelationshipInNative(String name, String relName) {
        return DriverErrors.create(9537, new Object[]{name, relName});
    }

    public ApiException columnLimitExceeded(int limit) {
        return DriverErrors.create(9532, new Object[]{Integer.valueOf(limit)});
    }

    public ApiException queryTooLong(int limit) {
        return DriverErrors.create(9534, new Object[]{Integer.valueOf(limit)});
    }

    public ApiException idRestrictedType(String name) {
        return DriverErrors.create(9536, new Object[]{name});
    }

    public ApiException missingRequiredFileValue(String name) {
        return DriverErrors.create(9540, new Object[]{name});
    }

    public static ApiException unsupportedDatabaseVersion(String ver) {
        return DriverErrors.create(9541, new Object[]{ver});
    }

    /**
     * Both this and unsupportedTableCommand give code 9270 with the command and an empty second
     * argument, so callers get the same error either way.
     */
    public static ApiException unsupportedCommand(String cmd) {
        return DriverErrors.create(9270, new String[]{cmd, ""});
    }

    public ApiException unsupportedTableCommand(String cmd) {
        return DriverErrors.create(9270, new String[]{cmd, ""});
    }

    public static ApiException protocolVersionMismatch(int required, int found) {
        return DriverErrors.create(9545, new Object[]{Integer.valueOf(required), Integer.valueOf(found)});
    }

    public static ApiException streamingNotAllowed() {
        return BaseErrorFactory.error(9552);
    }

    /**
     * The argument array repeats the name, giving name, value1, name, value2 in that order.
     */
    public static ApiException optionIgnored(String name, Object value1, Object value2) {
        return DriverErrors.create(9554, new Object[]{name, value1, name, value2});
    }

    /**
     * Builds the SqlException directly from the given text, state and code, with no message lookup
     * and no logging.
     */
    @Deprecated
    public ApiException newException(Throwable cause, String message, String sqlState, int errorCode) {
        return new SqlException(cause, message, sqlState, errorCode);
    }
}
