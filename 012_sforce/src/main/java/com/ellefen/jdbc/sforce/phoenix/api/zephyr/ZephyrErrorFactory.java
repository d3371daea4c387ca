package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.DriverErrors;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.LogBuilder;

import java.io.IOException;
import java.util.logging.Level;

/**
 * ZephyrErrorFactory is a utility class which builds appropriate {@link ApiException}s for
 * Zephyr Driver events.
 */
public class ZephyrErrorFactory
    extends ErrorFactory
{
    /**
     * Source control ID for this class
     */
    @SuppressWarnings("unused")
    private static String footprint = "$Revision$";

    /**
     * Constructor.
     *
     * @param resource base resource name
     * @param logBuilder LogBuilder passed through to the base ErrorFactory
     */
    public ZephyrErrorFactory(String resource, LogBuilder logBuilder)
    {
        super(resource, logBuilder);
    }

    public ApiException socketIoError(final IOException e,
                                      final String baseUri,
                                      final String method,
                                      final boolean hitApi)
    {
        // Passes straight to the base factory under a Zephyr-specific name.
        return super.socketIoException(e, baseUri, method, hitApi);
    }

    /**
     * build a limit exceeded exception
     *
     * @param msg error string to populate {actual} and {limit} with
     * @param actual actual amount used to punctuate in message
     * @param limit theoretical limit - punctuated in same message.
     *
     * @return A limit exceeded {@link ApiException}.
     */
    public ApiException limitExceeded(String msg,
                                      Object actual,
                                      Object limit)
    {
        // Each method uses its own fixed driver error code, passed along with the SQL state that
        // state(code) returns.
        final int code = 9911;

        // Both placeholders are replaced wherever they occur, and actual and limit must be
        // non-null. For example "Used {actual} of {limit}" with 120 and 100 becomes "Used 120 of
        // 100".
        final String evaluatedMsg = msg.replace("{actual}", actual.toString())
                                       .replace("{limit}", limit.toString());

        // The guard skips building the log entry when CONFIG logging is off.
        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(evaluatedMsg).log(Level.CONFIG, "ZephyrError.zephyrLimitExceeded");
        }

        return DriverErrors.create(evaluatedMsg, state(code), code);
    }

    /**
     * build a login failed exception containing a Zephyr message
     *
     * @param code HTTP response code
     * @param zephyrMessage driver-supplied error message
     *
     * @return A login failed {@link ApiException}.
     */
    public ApiException loginFailed(int code, String zephyrMessage)
    {
        int errCode = 9919;

        // Unlike the other methods, the SQL state here is chosen from the HTTP status. 400, 401,
        // 403, 406 and 407 give the authorization state 28000, the timeouts 408 and 504 give
        // HYT01, and all others give HY000.
        String state;
        switch (code) {
            case 400:
            case 401:
            case 406:
            case 407:
            case 403:
                state = "28000";
                break;
            case 408:
            case 504:
                state = "HYT01";
                break;
            default:
                state = "HY000";
        }

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage().addLogPair(Integer.toString(code), zephyrMessage)
                      .log(Level.CONFIG, "ZephyrError.loginFailed");
        }

        // The exception carries the Zephyr-supplied message unchanged.
        return DriverErrors.create(zephyrMessage, state, errCode);
    }

    /**
     * Translate a "No such table" error to an exception
     *
     * @param msg name of the missing table
     *
     * @return Driver-specific NoSuchTable exception.
     */
    public ApiException noSuchTable(String msg)
    {
        final int code = 9910;

        // The log entry holds the bare table name, while the exception carries the full sentence.
        String errorString = "There is no table named \"" + msg + '"';

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "ZephyrError.zephyrNoSuchTableError");
        }

        return DriverErrors.create(errorString, state(code), code);
    }

    /**
     * Translate a configuration or session option error to an exception
     *
     * @param isConfigError <tt>true</tt> for a configuration option, <tt>false</tt> for a session
     * option
     * @param optName option name
     * @param optValue error detail appended to the message
     *
     * @return ZephyrOptionError exception
     */
    public ApiException optionError(boolean isConfigError,
                                    String optName,
                                    String optValue)
    {
        final int code = 9912;

        String errBuf = isConfigError ? "Error in configuration option "
                                      : "Error in session option ";

        String msg = errBuf + optName + ": " + optValue;

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "ZephyrError.zephyrOptionError");
        }

        return DriverErrors.create(msg, state(code), code);
    }

    /**
     * translate a quota exceeded message to an ApiException
     *
     * @param msg error string
     * @param isDaily whether this is a daily quota error
     *
     * @return ZephyrQuotaError exception
     */
    public ApiException quotaError(String msg, boolean isDaily)
    {
        // Daily quota errors get 9914; all others get 9913.
        final int code = isDaily ? 9914 : 9913;

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "ZephyrError.zephyrQuotaError");
        }

        return DriverErrors.create(msg, state(code), code);
    }

    /**
     * Translate a "readonly error" body error string to an exception
     *
     * @param msg error string
     *
     * @return ZephyrReadOnly exception
     */
    public ApiException readOnlyError(String msg)
    {
        final int code = 9909;

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "ZephyrError.zephyrReadOnlyError");
        }

        return DriverErrors.create(msg, state(code), code);
    }

    /**
     * Translate a "relogin required" body error string to an exception
     *
     * @param msg error string
     *
     * @return ZephyrRelogin exception
     */
    public ApiException reloginError(String msg)
    {
        final int code = 9915;

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "ZephyrError.zephyrReloginError");
        }

        return DriverErrors.create(msg, state(code), code);
    }

    /**
     * build a ZephyrRequiresSSL error.
     *
     * @param baseUri URI that was called
     *
     * @return A zephyrRequiresSSL api exception.
     */
    public ApiException sslRequired(final String baseUri)
    {
        final int code = 9908;

        String msg = "Connecting to " + baseUri + " requires SSL in this configuration";

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "ZephyrError.zephyrRequiresSSL");
        }

        return DriverErrors.create(msg, state(code), code);
    }

    /**
     * Create an exception from a response error message.
     *
     * @param msg the error to create an Exception from
     *
     * @return the API exception for the given message
     */
    public ApiException responseError(String msg)
    {
        // Only the message is passed to the base factory, with no request.
        return super.restResponseError(null, msg);
    }

    /**
     * Create an ApiException from an unexpected exception.
     *
     * @param ex a non-apiexception to translate
     *
     * @return the API exception to replace the given exception with
     */
    public ApiException generalError(Exception ex)
    {
        return super.restGeneralError(ex);
    }

    public ApiException missingMandatoryValue(String extraMsg, String colName) {
        final int code = 9920;

        // A non-null extraMsg replaces the default sentence entirely, and colName is then not
        // used.
        String msg = extraMsg == null ? "Column \"" + colName + "\" requires a value to complete this operation, but no value was supplied." : extraMsg;

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "ZephyrError.zephyrMissingMandatoryValue");
        }

        return DriverErrors.create(msg, state(code), code);
    }

    public ApiException incompatibleColumns(String extraMsg)
    {
        final int code = 9921;

        String msg = extraMsg; // user should send fully-formatted message already

        if (logBuilder.isLoggable(Level.CONFIG)) {
            logBuilder.startLogMessage(msg).log(Level.CONFIG, "zephyrIncompatibleColumns.incompatibleColumns");
        }

        return DriverErrors.create(msg, state(code), code);
    }
}
