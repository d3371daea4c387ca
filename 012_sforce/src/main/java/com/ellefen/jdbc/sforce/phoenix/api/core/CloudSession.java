/*
 * Client-side session that opens a connection over one of several transports and then handles
 * later commands by sending QueryResult requests and checking the replies. open builds a
 * connection request from the properties and picks a transport: an in-process SqlSession, a socket
 * to a given host and port or to a location from the broker locator, or a BrokerClient byte
 * exchange. The constructor connects at once and closes the transport if the reply is an error.
 * Afterwards each command fills in one shared request object and passes it through execute, which
 * raises error replies and attaches this session to successful ones. Because that request object
 * is reused, calls on one session overwrite each other's settings and must be made one at a time.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.base.BaseDriver;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueConverter;
import com.ellefen.jdbc.sforce.phoenix.sql.AdapterConnection;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlSession;
import com.ellefen.jdbc.sforce.phoenix.sql.lib.ClientOutputStream;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.HsqlProperties;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.server.HsqlSocketFactory;
import com.ellefen.portal.api.ConstantsAPI;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.GregorianCalendar;
import java.util.logging.Level;
import java.util.logging.Logger;

public class CloudSession implements ConstantsAPI {

    static String footprint = "$Revision$";
    /**
     * Property keys. Of these, open reads only CLOUD_ENABLE_STREAMING, to turn on streaming in the
     * socket and broker transports, and CLOUD_ADAPTER, which names the adapter for the locator
     * lookup, the password lookup and the direct transport.
     */
    public static final String CLOUD_ADAPTER = "cloudadapter";
    public static final String CLOUD_CONFIG_OPTIONS = "cloudconfigoptions";
    public static final String CLOUD_USER = "clouduser";
    public static final String CLOUD_PASSWORD = "cloudpassword";
    public static final String CLOUD_SCHEMA = "cloudschema";
    public static final String CLOUD_DEFAULT_SCHEMA = "clouddefaultschema";
    public static final String CLOUD_PERSISTENCE_INFO = "cloudpersistenceinfo";
    public static final String CLOUD_PERSISTENCE_ID = "cloudpersistenceid";
    public static final String CLOUD_DISABLE_FEATURES = "clouddisablefeatures";
    public static final String CLOUD_CLIENT_TIMEZONE = "cloudclienttimezone";
    public static final String CLOUD_APPLY_CLIENT_TIMEZONE = "cloudapplyclienttimezone";
    public static final String CLOUD_RESULT_MEMORY_ROWS = "cloudresultmemoryrows";
    public static final String CLOUD_RESULT_MEMORY_SIZE = "cloudresultmemorysize";
    public static final String CLOUD_FETCH_MEMORY_SIZE = "cloudfetchmemorysize";
    public static final String CLOUD_APP_WORKAROUNDS = "cloudappworkarounds";
    public static final String CLOUD_QUERY_EVALUATION_MODE = "cloudqueryevaluationmode";
    public static final String CLOUD_ASYNC_QUEUE_SIZE = "cloudasyncqueuesize";
    public static final String CLOUD_ENABLE_STREAMING = "cloudenablestreaming";
    /**
     * Transport selectors for open. open also accepts 3, which looks up a socket location through
     * the broker locator, and treats any value other than 1, 2 or 3 like TRANSPORT_DIRECT.
     */
    public static final int TRANSPORT_DIRECT = 0;
    public static final int TRANSPORT_SOCKET = 1;
    public static final int TRANSPORT_BROKER = 2;
    public static final int STATUS_OK = 0;
    public static final int STATUS_WARNING = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_CLOSED = 3;
    public static final int FETCH_FORWARD = 0;
    public static final int FETCH_REVERSE = 1;
    public static final int ISOLATION_NONE = 0;
    public static final int ISOLATION_READ = 1;
    public static final int OPTION_DEFAULT = 0;
    public static final int NO_LIMIT = -1;
    public static final int BUFFER_LIMIT = 256;
    public final Transport transport;
    /**
     * A single request object, created after connecting and refilled by every session command; it
     * is distinct from the connection prototype.
     */
    private final QueryResult request;
    /**
     * Both limits are copied from the connection request, not from the server's reply.
     */
    private final int stmtCallLimit;
    private final int fetchLimit;
    private boolean isClosed;
    private boolean readOnly;

    public static CloudSession open(HsqlProperties props, final String address, final int memoryRows,
            final int memorySize, final int transport, String host, int port,
            boolean readOnly) {
        // The read-only choice is sent in the connection request as 1 or 0, but the flag the
        // session keeps comes from the server's reply.
        String dbName = props.getProperty("database");
        QueryResult connect = QueryResult.newConnectionRequest(address,
                com.ellefen.jdbc.sforce.portal.impl.props.PropertyConverter.convert(props.getProperties()), dbName, 0,
                memoryRows, memorySize, readOnly ? 1 : 0);
        final boolean streaming = props.isPropertyTrue(CLOUD_ENABLE_STREAMING);
        Transport t;
        String dname = props.getProperty(CLOUD_ADAPTER);
        // In this mode the broker locator supplies the adapter's location, keyed by adapter name
        // and its stored password. A non-TLS socket is then opened to the host and port parsed
        // from that location.
        if (transport == 3) {
            final long time = System.currentTimeMillis();
            String fileName = SqlSession.fileName(dbName);
            final Logger communicationLogger = Logger.getLogger("datadirect.cloud.broker." + fileName);
            com.ellefen.jdbc.sforce.broker.client.BrokerLocator brokerClient =
                    new com.ellefen.jdbc.sforce.broker.client.BrokerLocator(fileName, 1);
            String password = BaseDriver.getPassword(dname);
            try {
                String location = brokerClient.lookupLocation(dname, password);
                t = new SocketTransport(
                        com.ellefen.jdbc.sforce.broker.client.BrokerLocator.getHost(location),
                        com.ellefen.jdbc.sforce.broker.client.BrokerLocator.getPort(location),
                        false, streaming);
            } catch (Exception ex) {
                // Lookup failures are logged at SEVERE with the start time captured above. A
                // failure while logging is itself recorded at CONFIG so it does not replace the
                // original error, which is then rethrown as a SqlException with code 1301.
                if (communicationLogger.isLoggable(Level.SEVERE)) {
                    try {
                        LogBuilder log = new LogBuilder(communicationLogger);
                        log.startLogMessage(false, time);
                        log.addText(ex.getMessage());
                        log.log(Level.SEVERE, "Session.newSessionDriver");
                    } catch (Exception ex1) {
                        communicationLogger.logp(Level.CONFIG, communicationLogger.getName(), "Session.execute",
                                "error while logging", ex1);
                    }
                }
                throw new com.ellefen.jdbc.sforce.phoenix.sql.SqlException(ex,
                        ex.toString(),
                        com.ellefen.jdbc.sforce.phoenix.sql.error.SqlErrors.getStateString(1301),
                        1301);
            }
        } else if (transport == TRANSPORT_SOCKET) {
            t = new SocketTransport(host, port, false, streaming);
        } else if (transport == TRANSPORT_BROKER) {
            BrokerClient driver = new BrokerClient(dbName, null);
            t = new BrokerTransport(driver, streaming);
        } else {
            // Any other selector value, including TRANSPORT_DIRECT, runs the session in-process
            // against the named adapter.
            t = new DirectTransport(dname, dbName);
        }

        // The constructor performs the actual connect, so a refused connection surfaces here as an
        // exception.
        return new CloudSession(t, connect);
    }

    /**
     * Each transport receives the connection request once through connect and every later request
     * through execute, and returns the server's QueryResult. close does nothing unless a subclass
     * overrides it.
     */
    private static abstract class Transport {

        boolean streaming = false;

        abstract QueryResult connect(QueryResult request);

        abstract QueryResult execute(QueryResult result);

        void close() {
        }
    }

    /**
     * Runs requests against an in-process SqlSession, logging and reporting errors under a logger
     * named after the database file.
     */
    private static class DirectTransport extends Transport {

        private SqlSession session;
        private final Logger logger;
        private final LogBuilder logBuilder;
        private final com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory error;

        DirectTransport(String adapterName, String dbName) {
            super();
            String fileName = SqlSession.fileName(dbName);
            logger = Logger.getLogger("datadirect.cloud.drivercommunication." + fileName);
            logBuilder = new LogBuilder(logger);
            error = new com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory(adapterName, logBuilder);
        }

        @Override
        QueryResult connect(QueryResult request) {
            QueryResult result = SqlSession.connect(logBuilder, error, request);
            // The session is taken from the registry only when the connect succeeds, so execute
            // depends on an earlier successful connect.
            if (!result.isError()) {
                this.session = com.ellefen.jdbc.sforce.phoenix.sql.SessionRegistry.getSession(result.getDatabaseId(),
                        result.getSessionId());
            }
            return result;
        }

        @Override
        QueryResult execute(QueryResult result) {
            return this.session.execute(result);
        }
    }

    /**
     * Exchanges whole serialized requests as byte arrays with a BrokerClient; connect is an
     * ordinary execute.
     */
    private static class BrokerTransport extends Transport {

        private final BrokerClient driver;
        private byte[] buffer = new byte[4096];
        private final GregorianCalendar calendar = new GregorianCalendar();

        BrokerTransport(BrokerClient driver, boolean streaming) {
            super();
            this.driver = driver;
            this.streaming = streaming;
        }

        @Override
        QueryResult execute(QueryResult request) {
            // The writer starts on the buffer kept from the previous call. Taking writer.getBuffer
            // afterwards keeps whatever array the writer ended on, so the next request reuses it.
            BinaryRowWriter writer = new BinaryRowWriter(buffer, calendar);
            writer.setStreaming(this.streaming);
            try {
                request.write(writer, false);
            } catch (IOException ex) {
                // I/O failures while serializing the request are reported as error 458.
                throw ErrorFactory.error(ex, 458, null);
            }

            buffer = writer.getBuffer();
            return parseResponse(driver.execute(buffer), request);
        }

        QueryResult parseResponse(byte[] responseBytes,
                QueryResult request) {
            // The response begins with a byte that is passed to readBuffered, followed by an int
            // at offset 1 giving the length. The stream covers the first bytelen bytes, and the
            // reader covers the bytelen - 1 bytes after the leading byte.
            int bytelen = BrokerClient.extractInt(responseBytes, 1);
            ByteArrayInputStream bais = new ByteArrayInputStream(responseBytes, 0, bytelen);
            DataInputStream inputStream = new DataInputStream(bais);
            CalendarRowReader reader = new CalendarRowReader(responseBytes,
                    1, bytelen - 1, calendar);
            try {
                return QueryResult.readBuffered(null, request,
                        responseBytes[0], inputStream, reader, true);
            } catch (IOException ex) {
                throw ErrorFactory.error(ex, 458, null);
            }

        }

        @Override
        QueryResult connect(QueryResult request) {
            return execute(request);
        }
    }

    /**
     * Keeps one socket open for the session's life. The writer and reader share a fixed 4096-byte
     * buffer and a calendar, and the reader is built from the writer.
     */
    private static class SocketTransport extends Transport {

        static final int BUFFER_SIZE = 4096;
        final byte[] buffer = new byte[BUFFER_SIZE];
        private Socket socket;
        protected ClientOutputStream out;
        protected DataInputStream in;
        protected BinaryRowWriter writer;
        protected CalendarRowReader reader;
        private final GregorianCalendar calendar = new GregorianCalendar();

        SocketTransport(String address, int port, boolean tls, boolean streaming) {
            super();
            try {
                // The tls flag is passed to the socket factory. Any failure while opening the
                // socket or its streams is reported as error 1301.
                socket = HsqlSocketFactory.getInstance(tls)
                        .createSocket(address, port);
                out = new ClientOutputStream(socket.getOutputStream());
                BufferedInputStream bis = new BufferedInputStream(socket.getInputStream());
                in = new DataInputStream(bis);
                writer = new BinaryRowWriter(buffer, calendar);
                reader = new CalendarRowReader(writer, calendar);
                writer.setOutputStream(out);
                reader.setInputStream(bis);
                this.streaming = streaming;
                writer.setStreaming(streaming);
                reader.setStreaming(streaming);
            } catch (Exception ex) {
                throw ErrorFactory.error(ex, 1301, null);
            }

        }

        @Override
        QueryResult connect(QueryResult request) {
            return execute(request);
        }

        @Override
        QueryResult execute(QueryResult request) {
            // Each call writes the full request and then blocks for its reply. Any Throwable in
            // either step, runtime errors included, is wrapped as error 1305.
            try {
                sendRequest(request);
                return readResponse(request);
            } catch (Throwable t) {
                throw ErrorFactory.error(t, 1305, null);
            }

        }

        private QueryResult readResponse(QueryResult request) throws IOException {
            QueryResult result = QueryResult.read(request, in, reader);
            // After each reply the writer is pointed back at the fixed buffer and the reader is
            // reset to its length, so the next exchange starts from the same initial state.
            writer.setBuffer(buffer);
            reader.reset(buffer.length);
            return result;
        }

        private void sendRequest(QueryResult request) throws IOException {
            request.send(null, out, writer);
        }

        @Override
        void close() {
            try {
                // IOExceptions on close are ignored so that session shutdown can finish.
                socket.close();
            } catch (IOException ex) {
            }
        }
    }
    private boolean autoCommit = true;
    private final String rowIdColumnName;
    private final String databaseVersion;
    private com.ellefen.jdbc.sforce.phoenix.sql.SqlException[] warnings;

    private CloudSession(Transport transport, QueryResult prototype) {
        this.transport = transport;
        // Connecting happens inside the constructor. On an error reply the transport is closed
        // before throwing, because no session object is returned that could close it later.
        QueryResult result = transport.connect(prototype);
        if (result.isError()) {
            transport.close();
            throw ErrorFactory.error(result);
        }
        rowIdColumnName = result.getRowIdColumnName();
        databaseVersion = result.getDatabaseVersion();
        // A readOnlyFlag of 1 in the reply means read-only. Warnings from the connect reply are
        // held until takeWarnings.
        this.readOnly = result.readOnlyFlag == 1;
        this.warnings = result.warnings;
        this.stmtCallLimit = prototype.getStmtCallLimit();
        this.fetchLimit = prototype.getFetchLimit();
        this.request = QueryResult.newRequest();
        this.isClosed = false;
    }

    public QueryResult execute(QueryResult request) {
        // Error replies arrive as results, not exceptions, so they are turned into exceptions
        // here. Callers receive only successful results, each tagged with this session.
        QueryResult result = transport.execute(request);
        if (result.isError()) {
            throw ErrorFactory.error(result);
        }
        result.setSession(this);
        return result;
    }

    /**
     * Reuses the shared request as type 13 with fetchMode 0, passing n as the fetch size and
     * copying in the format. It returns the reply's navigator cast to ResultNavigator.
     */
    public com.ellefen.jdbc.sforce.phoenix.sql.navigator.ResultNavigator fetchNavigator(long schemaId, int navType,
            int n, com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat format) {
        try {
            request.setType(13);
            request.setStatementId(schemaId);
            request.setNavigatorType(navType);
            request.setFetchSize(n);
            request.fetchMode = 0;
            request.resultFormat.copyFrom(format);
            QueryResult result = execute(request);
            return (com.ellefen.jdbc.sforce.phoenix.sql.navigator.ResultNavigator) result.getNavigator();
        } catch (com.ellefen.jdbc.sforce.phoenix.sql.SqlException se) {
            throw se;
        } catch (Throwable t) {
            throw ErrorFactory.error(1305, t.toString());
        }
    }

    /**
     * Sends the same type-13 request as fetchNavigator but with navigator type 0 and fetchMode 1,
     * and returns the whole reply instead of its navigator.
     */
    public QueryResult fetchResult(long schemaId, int n, com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat format) {
        try {
            request.setType(13);
            request.setStatementId(schemaId);
            request.setNavigatorType(0);
            request.setFetchSize(n);
            request.fetchMode = 1;
            request.resultFormat.copyFrom(format);
            return execute(request);
        } catch (com.ellefen.jdbc.sforce.phoenix.sql.SqlException se) {
            throw se;
        } catch (Throwable t) {
            throw ErrorFactory.error(1305, t.toString());
        }
    }

    public void close() {
        // The closed flag is set before the close request is sent, so a second call returns at
        // once even if that request failed.
        if (isClosed) {
            return;
        }
        isClosed = true;
        try {
            request.setType(32);
            // An Exception from the close request is ignored so that transport.close still runs.
            execute(request);
        } catch (Exception e) {
        }
        transport.close();
    }

    /**
     * Cancellation is best effort: any Throwable, an error reply included, is swallowed and the
     * caller is not told.
     */
    public void cancelStatement(long statementId) {
        try {
            request.setType(40);
            request.setStatementId(statementId);
            execute(request);
        } catch (Throwable t) {
        }
    }

    public boolean isClosed() {
        return isClosed;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean mode) {
        // No request is sent when the mode is unchanged. The local flag changes only after
        // setOption returns, so a failed option leaves it as it was.
        if (mode == readOnly) {
            return;
        }
        setOption(mode ? Boolean.TRUE : Boolean.FALSE, 2);
        this.readOnly = mode;
    }

    public boolean getAutoCommit() {
        return autoCommit;
    }

    public void setAutoCommit(boolean autocommit) throws com.ellefen.jdbc.sforce.phoenix.sql.DatabaseException, com.ellefen.jdbc.sforce.phoenix.sql.SqlException {

        // With the in-process transport on pure passthrough metadata, the current schema's adapter
        // receives the new mode through a fresh AdapterConnection. This runs before the
        // unchanged-value check, so it happens even when the value is the same.
        if (transport instanceof DirectTransport) {
            DirectTransport directTransport = (DirectTransport) transport;
            if (directTransport.session.database.metaData.isPurePassthrough()) {
                AbstractDataAdapter adapter = directTransport.session.getIoByName(directTransport.session.getSchemaObject().name);
                AdapterConnection connection = new AdapterConnection(null, null, adapter);
                connection.setAutoCommit(autocommit);
            }
        }
        if (autocommit == autoCommit) {
            return;
        }
        // Option mode 1 puts the value in argument slot 2; see setOption.
        setOption(autocommit ? Boolean.TRUE : Boolean.FALSE, 1);
        this.autoCommit = autocommit;

    }

    public int getStmtCallLimit() {
        return stmtCallLimit;
    }

    public int getFetchLimit() {
        return fetchLimit;
    }

    public void setTransactionIsolationStrict() {
        request.setType(33);
        // All three isolation setters send request type 33 with an empty statement text and differ
        // only in the isolation level: 12 here, ISOLATION_NONE and ISOLATION_READ below.
        request.isolationLevel = 12;
        request.setStatementText("");
        execute(request);
    }

    public void setTransactionIsolationNone() {
        request.setType(33);
        request.isolationLevel = ISOLATION_NONE;
        request.setStatementText("");
        execute(request);
    }

    public void setTransactionIsolationRead() {
        request.setType(33);
        request.isolationLevel = ISOLATION_READ;
        request.setStatementText("");
        execute(request);
    }

    /**
     * Hands over the pending warnings once; a second call returns null unless new warnings have
     * been stored.
     */
    public com.ellefen.jdbc.sforce.phoenix.sql.SqlException[] takeWarnings() {
        com.ellefen.jdbc.sforce.phoenix.sql.SqlException[] ret = warnings;
        warnings = null;
        return ret;
    }

    public String getRowIdColumnName() {
        return rowIdColumnName;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    /**
     * args[0] always carries the mode, boxed through ValueConverter.cachedInteger. The value goes
     * into a slot chosen by mode: 0 uses slot 1, 1 and 2 use slot 2, 3 uses slot 3, and any other
     * mode sends no value. Example: setAutoCommit(false) sends mode 1 with args[2] = FALSE.
     */
    private void setOption(Object value, int mode) {
        request.setType(6);
        Object args[] = request.getArguments();
        args[0] = ValueConverter.cachedInteger(mode);
        switch (mode) {
            case 0:
                args[1] = value;
                break;
            case 1:
            case 2:
                args[2] = value;
                break;
            case 3:
                args[3] = value;
                break;
            default:
                break;
        }
        // An error reply throws here, so the caller's local flag stays unchanged.
        QueryResult result = execute(request);
        if (result.isError()) {
            throw ErrorFactory.error(result);
        }
    }

    public SqlSession getSession() {
        // Only the in-process transport has a SqlSession to expose; every other transport yields
        // null.
        if (transport instanceof DirectTransport) {
            return ((DirectTransport) transport).session;
        } else {
            return null;
        }
    }

    public QueryResult getNonResultSetMetaData() {
        QueryResult nonResultSetColumns = null;
        // Returns null unless the session runs in-process on pure passthrough metadata, in which
        // case the current schema's adapter builds the column description.
        if (transport instanceof DirectTransport) {
            DirectTransport directTransport = (DirectTransport) transport;
            if (directTransport.session.database.metaData.isPurePassthrough()) {
                AbstractDataAdapter adapter = directTransport.session.getIoByName(directTransport.session.getSchemaObject().name);
                nonResultSetColumns = adapter.initializeNonResultSetDBMetaDataForPassthru();
            }
        }
        return nonResultSetColumns;
    }
}
