/*
 * Implements a DB2 connection over DRDA: open() reads the connect properties, validates them,
 * builds the shared communication object with its big-endian reader and writer, logs in, checks
 * the server against the driver license and may switch the current SQLID or schema. Statements
 * made by createImplStatement share the connection's writer, each get their own reader, and are
 * kept in implStatements, which endUnitOfWork walks after a commit or rollback. Commit and
 * rollback go through a transaction request whose form depends on whether the connection is XA and
 * outside a global transaction. Savepoints, alternate IDs and catalog lookups run as short-lived
 * internal statements. A separate communication session, set up on demand, carries cancel
 * requests. open() must run before the other methods, since it creates comm.
 */
package com.ellefen.jdbc.db2;

import com.ellefen.jdbc.base.BaseColumn;
import com.ellefen.jdbc.base.BaseImplConnection;
import com.ellefen.jdbc.base.BaseImplResultSet;
import com.ellefen.jdbc.base.BaseImplStatement;
import com.ellefen.jdbc.base.BaseSQL;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataReader;
import com.ellefen.jdbc.db2.drda.DRDAByteOrderedDataWriter;
import com.ellefen.jdbc.db2.drda.DRDACancelRequest;
import com.ellefen.jdbc.db2.drda.DRDACommunication;
import com.ellefen.jdbc.db2.drda.DRDAConstants;
import com.ellefen.jdbc.db2.drda.DRDALoginRequest;
import com.ellefen.jdbc.db2.drda.DRDATransactionRequest;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;

public class DB2ImplConnection extends BaseImplConnection {

    // ----------------------------- Footprint -------------------------------

    static private String footprint = "$Revision:   3.36.1.0  $";

    // ----------------------------- Fields -------------------------------

    public DRDAByteOrderedDataWriter dataWriter;
    /**
     * Big-endian reader on comm, shared by the login and transaction requests; statements get
     * readers of their own.
     */
    public DRDAByteOrderedDataReader dataReader;
    /**
     * Main session to the server, created in open(); most methods dereference it, so open() must
     * come first.
     */
    public DRDACommunication comm;
    /**
     * True when open() found databaseName, false when it fell back to locationName.
     */
    private boolean isUDBCompatible;

    public DB2Connection db2Connection;

    /**
     * Starts true in open(); commit and rollback send XA commands to the server only while it is
     * true.
     */
    public boolean outsideGlobalTransaction;
    public boolean isXAImplConn;

    /**
     * Request object built on the separate cancel session by setUpCancelRequest.
     */
    DRDACancelRequest cancelRequest;
    /**
     * Separate session for cancels; kept so it can be closed when replaced or when the connection
     * closes.
     */
    private DRDACommunication cancelComm;
    public byte cancelToken[];

    /**
     * Every statement built by createImplStatement, newest first; endUnitOfWork iterates it.
     */
    LinkedList implStatements;

    // fields to hold the parsed connection properties
    public String databaseName;
    public String addToCreateTable;
    public String collectionId;
    public String dynSectionsString;
    /**
     * Holds the JDBC isolation constant; starts at READ_COMMITTED in open() and changes only
     * through setTransactionIsolation.
     */
    public int transactionIsolationLevel;
    public String grantee;
    public String grantExecute;
    public String replacePackage;
    public String packageOwner;
    public String defaultQualifier;
    public String user;
    public String password;
    public String host;
    public String port;
    public String holdCursor;
    public String stripNewlines;
    public String alternateID;
    /**
     * Parsed from the withholdcursors property in open().
     */
    public boolean holdCursorsOverCommit;
    public boolean useMVSTwoPhaseCommit;
    public boolean catalogIncludesSynonyms;
    public String codePageOverride;
    /**
     * Numeric form of codePageOverride, parsed only when that property is present.
     */
    public int codePageOverrideValue;
    public boolean batchPerformanceWorkaround;

    /**
     * True in automatic-commit mode; cleared and restored by the manual transaction mode methods.
     */
    public boolean inAutoCommit;

    protected DRDATransactionRequest transactionRequest;
    public DRDALoginRequest loginRequest;

    // ----------------------------- Constructor --------------------------------

    public DB2ImplConnection(DB2Connection parent) {
        // Single quote is the literal delimiter passed to every BaseSQL this class builds.
        super.quotingChar = '\'';
        db2Connection = parent;
        implStatements = new LinkedList();
        return;
    }

    // ----------------------------- Public Methods --------------------------------

    public void open() throws SQLException {
        // Every open() starts in automatic-commit mode at READ_COMMITTED and outside any global
        // transaction.
        inAutoCommit = true;
        transactionIsolationLevel = Connection.TRANSACTION_READ_COMMITTED;

        outsideGlobalTransaction = true;

        isXAImplConn = super.isXAConnection;

        collectionId = (String) super.connectProps.get("collectionId");
        // The collectionId property must be present, as it is upper-cased right away.
        collectionId = collectionId.toUpperCase();
        databaseName = (String) super.connectProps.get("databaseName");
        addToCreateTable = (String) super.connectProps.get("addtoCreateTable");
        dynSectionsString = (String) super.connectProps.get("dynamicSections");
        grantee = (String) super.connectProps.get("grantee");
        grantExecute = (String) super.connectProps.get("grantExecute");
        replacePackage = (String) super.connectProps.get("replacePackage");
        packageOwner = (String) super.connectProps.get("packageOwner");
        defaultQualifier = (String) super.connectProps.get("defaultQualifier");
        user = (String) super.connectProps.get("user");
        password = (String) super.connectProps.get("password"); 
        host = (String) super.connectProps.get("serverName");
        port = (String) super.connectProps.get("portNumber");
        holdCursor = (String) super.connectProps.get("withholdcursors");
        stripNewlines = (String) super.connectProps.get("stripNewlines");
        alternateID = (String) super.connectProps.get("alternateID");
        // Boolean(String) yields true only for "true" in any case; a missing property (null) gives
        // false, as for the two flags below.
        holdCursorsOverCommit = new Boolean(holdCursor).booleanValue();
        catalogIncludesSynonyms = new Boolean( (String) super.connectProps.get("catalogIncludesSynonyms")).booleanValue();
        codePageOverride = (String) super.connectProps.get("codePageOverride");
        batchPerformanceWorkaround = (new Boolean( (String) super.connectProps.get("batchPerformanceWorkaround"))).booleanValue();

        if (codePageOverride != null) {
            // A non-numeric codePageOverride makes Integer.parseInt throw NumberFormatException
            // here, before any connection is made.
            codePageOverrideValue = Integer.parseInt(codePageOverride);
        }

        if (addToCreateTable != null)
        {
            addToCreateTable = addToCreateTable.toUpperCase();
        }

         //If the user or the password is empty, throw a connection
         //failed exception.

        if (user.length() == 0) {
            // user and password must be non-null; an empty user is checked first, so with both
            // empty only this error is raised.
            throw super.exceptions.getException(7091);
        }
        else if (password.length() == 0) {
            throw super.exceptions.getException(7092);
        }

         //If neither the databaseName nor locationName parameter were
         //specified, then throw a connection failed exception.
         //
         //If databaseName was specified, it is used in preference to
         //locationName. Both are forced to upper case.
        if (databaseName != null) {
            // databaseName takes precedence even if locationName is also set.
            databaseName = databaseName.toUpperCase();
            isUDBCompatible = true;
        } 
        else {
            //locationName was used
            databaseName = (String) super.connectProps.get("locationName");

            if (databaseName == null) {
                // Neither databaseName nor locationName given: connection fails before any network
                // work.
                throw super.exceptions.getException(7083);
            }
            
            databaseName = databaseName.toUpperCase();
            isUDBCompatible = false;
        }

        // Transliteration is set up on the session before the writer is built, since the writer
        // takes the session's default CCSID transliterator.
        comm = new DRDACommunication(this, host, port, super.exceptions);
        comm.setClientSideTransliteration();

        dataWriter = new DRDAByteOrderedDataWriter(comm,
                                                   comm.defaultCCSIDTransliterator);
        dataWriter.setToBigEndian();

        dataReader = comm.createReader();
        dataReader.setToBigEndian();

        // Both requests share the main session, reader and writer, so they must not run at the
        // same time.
        transactionRequest = new DRDATransactionRequest(this, comm, dataReader,
                                                         dataWriter);
                                         
        loginRequest = new DRDALoginRequest(this, comm, dataReader, dataWriter);
                                         
		if (super.isXAConnection) {
			// Must be set before submitRequest so the first login already carries it.
			loginRequest.useTXNMGR = true;
		}
											   
		loginRequest.submitRequest();
		// Warnings from the login reply accumulate in the connection's warning list.
		loginRequest.processReply(super.warnings);

        //User specified to override the current code page
        if (codePageOverride != null) {
            // Applied after the login reply and before setServerInfo.
            comm.sbcs = codePageOverrideValue;
        }

        comm.setServerInfo();

        // XA connections are accepted only when the server type reported after login is UDB.
        if (super.isXAConnection && comm.serverType != DRDAConstants.SERVER_TYPE_UDB) {
            throw comm.exceptions.getException(7094);
        }
        // Logs in a second time with useTXNMGR cleared and marks the connection for MVS two-phase
        // commit.
        if (super.isXAConnection && comm.serverType == DRDAConstants.SERVER_TYPE_MVS) {
            loginRequest.useTXNMGR = false;
            loginRequest.submitRequest();
            loginRequest.processReply(super.warnings);
            useMVSTwoPhaseCommit = true;
        }

        // fix the sqlam levels
        comm.fixSQLAMLevels();

        // Runs after setServerInfo because the check reads comm.serverOS.
        checkLicense();
        
        //Setup our package objects on the connection
        comm.packageManager.initialize(loginRequest);

        // No alternate ID: open() ends here, after the package manager is set up.
        if (alternateID == null) {
            return;
        } else if (comm.serverOS == DRDAConstants.SERVER_OS_OS390) {
            // The ID is upper-cased and its single quotes doubled so it stays one literal: o'neil
            // becomes 'O''NEIL'.
            String SET_SQLID = "SET CURRENT SQLID = '"
                                              + alternateID.toUpperCase().replace("'", "''") + "'";

            // create a statement to switch the current ID
            DB2ImplStatement switchingStatement = (DB2ImplStatement) createImplStatement(1000,
                                                                                           1003);

            switchingStatement.setup(this,
                                               super.warnings);

            switchingStatement.setSQL(
                                      new BaseSQL(SET_SQLID, 0,
                                                      super.quotingChar,
                                                      new DB2EscapeTranslator(),
                                                      super.exceptions));
            // getNextResultType consumes the statement's reply before close; the same execute,
            // read, close order is used by every internal statement in this class.
            switchingStatement.execute();
            switchingStatement.getNextResultType();
            switchingStatement.close();
        } else {
            // On other servers the alternate ID sets the current schema instead of the SQLID,
            // quoted the same way.
            String SET_SCHEMA = "SET CURRENT SCHEMA = '"
                                               + alternateID.toUpperCase().replace("'", "''") +
                                               "'";

            // create a statement to switch the current schema
            DB2ImplStatement switchingStatement = (DB2ImplStatement) createImplStatement(1000,
                                                                                           1003);

            switchingStatement.setup(this,
                                               super.warnings);

            switchingStatement.setSQL(
                                      new BaseSQL(SET_SCHEMA, 0,
                                                      super.quotingChar,
                                                      new DB2EscapeTranslator(),
                                                      super.exceptions));
            switchingStatement.execute();
            switchingStatement.getNextResultType();
            switchingStatement.close();
        }
    }

    /**
     * Sets up a second session to the same server, used to cancel
     * requests running on this connection.
     */

    public void setUpCancelRequest() throws SQLException {
        // Closes any earlier cancel session so at most one stays open per connection.
        if (cancelComm != null) {
            cancelComm.close();
        }
        DRDACommunication cancelReq_comm = new DRDACommunication(this, host, port, super.exceptions);
        cancelReq_comm.setClientSideTransliteration();

        DRDAByteOrderedDataWriter cancelReq_writer = new DRDAByteOrderedDataWriter(cancelReq_comm,
                                                       cancelReq_comm.defaultCCSIDTransliterator);
        cancelReq_writer.setToBigEndian();
        
        DRDAByteOrderedDataReader cancelReq_reader = cancelReq_comm.createReader();
        cancelReq_reader.setToBigEndian();
        // Stored so close() and a later setUpCancelRequest can release it.
        cancelComm = cancelReq_comm;
        
        // The cancel request gets its own reader and writer, so it does not use the main session's
        // streams.
        cancelRequest = new DRDACancelRequest(this, cancelReq_comm, cancelReq_reader, cancelReq_writer );	 			  
    }
    
    protected void checkLicense() throws SQLException {
        DB2License license = null;

        // dynamically load DB2License to check for the universal driver
        try {
            // Loaded by name at run time; when the class is absent no license check is made and
            // open() proceeds.
            Class cl = Class.forName("com.ellefen.jdbc.db2.DB2License");
            license = (DB2License) cl.newInstance();
            if (license != null) {
                int mode = license.getConnectionType();

                //Runtime is UDB
                if (mode == license.CONNECT_TO_UDB) {
                    // A runtime licensed for UDB refuses servers whose serverOS is 8 or 3; the MVS
                    // branch below accepts only those two values.
                    if (comm.serverOS == 8 ||
                            comm.serverOS == 3) {
                        throw super.exceptions.getException(7042, null, "57015",
                                                     -923);
                    }
                }
                //Runtime is MVS
                else if (mode == license.CONNECT_TO_MVS) {
                    if (!(comm.serverOS == 8 ||
                            comm.serverOS == 3)) {
                        throw super.exceptions.getException(7042, null, "57015",
                                                     -923);
                    }
                }
            }
        } catch (java.lang.ClassNotFoundException e) {
            return; // not a universal driver
        } catch (java.lang.InstantiationException e) {
            throw super.exceptions.getException(e);
        } catch (java.lang.IllegalAccessException e) {
            throw super.exceptions.getException(e);
        }
    }


    protected void startManualTransactionMode() throws SQLException {
        // Only clears the flag; nothing is sent to the server here.
        inAutoCommit = false;
    }

    protected void stopManualTransactionMode() throws SQLException {
        // Pending work is committed before automatic commit resumes; if the commit throws,
        // inAutoCommit stays false.
        commitTransaction();
        inAutoCommit = true;
    }
    
    protected void commitTransaction() throws SQLException {
        // outsideGlobalTransaction is true from open and cleared by XA start, so an XA connection
        // inside an XA branch sends nothing to the server (the transaction manager ends the
        // branch), yet package sections are still updated below.
        if (super.isXAConnection && this.outsideGlobalTransaction) {
            // XA connection outside a branch: the request is switched to the XA commit form and
            // sent without a type argument.
            transactionRequest.commitXA();
            transactionRequest.submitRequest();
            transactionRequest.processReply(super.warnings);
        } else if (!super.isXAConnection) {
            // Non-XA commit passes 1 to submitRequest; rollbackTransaction passes 2 on the same
            // path.
            transactionRequest.submitRequest(1);
            transactionRequest.processReply(super.warnings);
        }

        //Update the package sections after the transaction ends.
        comm.packageManager.updatePackageSections();
    }

    protected void rollbackTransaction() throws SQLException {
        if ((super.isXAConnection) && (this.outsideGlobalTransaction)) {
            // Mirrors commitTransaction with the XA rollback form.
            transactionRequest.rollBackXA();
            transactionRequest.submitRequest();
            transactionRequest.processReply(super.warnings);
        } else if (!super.isXAConnection) {
            transactionRequest.submitRequest(2);
            transactionRequest.processReply(super.warnings);
        }

        //Update the package sections after the transaction ends.
        comm.packageManager.updatePackageSections();
    }

    // At the end of a unit of work, frees the sections of finished statements
    // and marks each cursor open only if it is held over the commit.

    public void endUnitOfWork() throws SQLException {
        // Guards against a missing statement list.
        if (implStatements == null) {
            return;
        }
        int numStatements = implStatements.size();
        DB2ImplStatement implStatement;

        for (int i = 0; i < numStatements; ++i) {
            implStatement = (DB2ImplStatement) implStatements.get(i);
            // Sections are freed only for statements that are not cursor selects or stored
            // procedures and have no pending parameter sets.
            if (!implStatement.isCursorSelect && 
                !implStatement.isStoredProc && 
                implStatement.isParameterSetsEmpty()) {
                comm.packageManager.freeThisSectionNumber(implStatement.packageConsistencyToken);
                if (implStatement.packageConsistencyToken != null) {
                    // Resetting the section number to 0 keeps the statement from reusing the freed
                    // section.
                    implStatement.packageConsistencyToken.sectionNumber = 0;
                }
            }

            if (implStatement.request != null) {
                // if there's a result set, set its isOpen and moreData as for the statement
                implStatement.request.isCursorOpen = implStatement.request.isCursorHeldOpen;
                implStatement.request.moreData = implStatement.request.isCursorHeldOpen;

                if (implStatement.resultSet != null)	// update resultset
                {
                    // A single result set takes its held-cursor flag the same way as the
                    // statement's request.
                    implStatement.resultSet.request.isCursorOpen = implStatement.resultSet.request.isCursorHeldOpen;
                    implStatement.resultSet.request.moreData = implStatement.resultSet.request.isCursorHeldOpen;
                } else if (implStatement.resultSetArray != null)	// update resultsets in array
                {
                    // The loop count comes from the statement's request, not from the array
                    // length.
                    for (int j = 0; j < implStatement.request.numResultSets; ++j) {
                        implStatement.resultSetArray[j].request.isCursorOpen = implStatement.resultSetArray[j].request.isCursorHeldOpen;
                        implStatement.resultSetArray[j].request.moreData = implStatement.resultSetArray[j].request.isCursorHeldOpen;
                    }
                }
            }
        }
    }

    protected BaseImplStatement createImplStatement(int type,
                                                    int concurrency) throws
            SQLException {

        // Holdability comes from the raw withholdcursors string; Boolean.valueOf gives false for
        // null or any text other than "true".
        DB2ImplStatement tmpStatement = new DB2ImplStatement(this, type,
                                                                   concurrency,
                                                                   super.exceptions);
        tmpStatement.setCursorHoldability(Boolean.valueOf(holdCursor));
        tmpStatement.setAddToCreateTable(addToCreateTable);

        // Each statement gets its own big-endian reader on the main session but shares the
        // connection's writer.
        DRDAByteOrderedDataReader tmpReader = comm.createReader();
        tmpReader.setToBigEndian();

        tmpStatement.setReader(tmpReader);
        tmpStatement.setWriter(this.dataWriter);

        // Added at the front, so endUnitOfWork visits the newest statement first.
        implStatements.addFirst(tmpStatement);

        return tmpStatement;
    }

    protected int getTransactionIsolation() throws SQLException {
        // Returns the stored level without asking the server.
        return transactionIsolationLevel;
    }

    protected void setTransactionIsolation(int level) throws SQLException {
        switch (level) {
        // The four standard levels are stored as given; nothing is sent to the server until later.
        case Connection.TRANSACTION_SERIALIZABLE:
            /* fall */
        case Connection.TRANSACTION_REPEATABLE_READ:
            /* fall */
        case Connection.TRANSACTION_READ_UNCOMMITTED:
            /* fall */
        case Connection.TRANSACTION_READ_COMMITTED:
            //if everything is fine, set it.
            transactionIsolationLevel = level;
            break;
            
        case Connection.TRANSACTION_NONE:  
            // TRANSACTION_NONE is accepted only for server OS 8, where it
            // leaves the current level unchanged; otherwise throw an exception.
            if ( comm.serverOS == DRDAConstants.SERVER_OS_AS400 ) {
                break;
            } 
            
        default:
            // Any other level, including TRANSACTION_NONE on other servers, raises an error
            // carrying the level number.
            String [] tildeStrings = { Integer.toString(level) };
            throw super.exceptions.getException(7072, tildeStrings);
        }
    }

    public void close() throws SQLException {
        try {
            // The cancel session is closed in finally, so it is released even if closing the main
            // session throws.
            comm.close();
        } finally {
            if (cancelComm != null) {
                cancelComm.close();
            }
        }
    }

    public void reset() throws SQLException {
        // Reset commits pending work, with the same XA handling as commitTransaction.
        commitTransaction();
    }

    /** 
     * Determine if this connection was opened with a databaseName
     * rather than a locationName.
     */
    public boolean isUDBCompatible() {
        return isUDBCompatible;
    }

    /********************** Savepoint **********************/
    protected void setSavepoint(String name) throws SQLException {
        // RETAIN CURSORS keeps open cursors through a rollback to this savepoint; the name is
        // always sent as a quoted identifier.
        String createSavepoint = "SAVEPOINT " + quoteSavepointName(name) +
                                            " ON ROLLBACK RETAIN CURSORS";
        DB2ImplStatement switchingStatement = (DB2ImplStatement) createImplStatement(1000,
                                                                                       1003);
        
        switchingStatement.setup(this,
                                           super.warnings);
        switchingStatement.setSQL(
                                  new BaseSQL(createSavepoint, 0,
                                                  super.quotingChar,
                                                  new DB2EscapeTranslator(), 
                                                  super.exceptions));
        switchingStatement.execute();
        switchingStatement.getNextResultType();
        switchingStatement.close();
    }

    protected void implicitReleaseSavepoint(String name) throws SQLException {
        //Only released explicitly for server type 9
        if (comm.serverType != DRDAConstants.SERVER_TYPE_UDB) {
            return;
        }

        // Same statement as releaseSavepoint, sent only for UDB servers.
        String deleteSavepoint = "RELEASE SAVEPOINT " + quoteSavepointName(name);
        DB2ImplStatement switchingStatement = (DB2ImplStatement) createImplStatement(1000,
                                                                                       1003);
        
        switchingStatement.setup(this,
                                           super.warnings);
        switchingStatement.setSQL(
                                  new BaseSQL(deleteSavepoint, 0,
                                                  super.quotingChar,
                                                  new DB2EscapeTranslator(), 
                                                  super.exceptions));
        switchingStatement.execute();
        switchingStatement.getNextResultType();
        switchingStatement.close();
    }


    protected void releaseSavepoint(String name) throws SQLException {
        // Explicit release, sent on every server type.
        String deleteSavepoint = "RELEASE SAVEPOINT " + quoteSavepointName(name);
        DB2ImplStatement switchingStatement = (DB2ImplStatement) createImplStatement(1000,
                                                                                       1003);
        
        switchingStatement.setup(this,
                                           super.warnings);
        
        switchingStatement.setSQL(
                                  new BaseSQL(deleteSavepoint, 0,
                                                  super.quotingChar,
                                                  new DB2EscapeTranslator(), 
                                                  super.exceptions));
        switchingStatement.execute();
        switchingStatement.getNextResultType();
        switchingStatement.close();
    }

    protected void rollbackTransaction(String name) throws SQLException {
        // Rolls back to the named savepoint only; the overall transaction stays open.
        String rollbackSavepoint = "ROLLBACK TO SAVEPOINT " + quoteSavepointName(name);
        DB2ImplStatement switchingStatement = (DB2ImplStatement) createImplStatement(1000,
                                                                                       1003);
        
        switchingStatement.setup(this,
                                           super.warnings);
        switchingStatement.setSQL(
                                  new BaseSQL(rollbackSavepoint, 0,
                                                  super.quotingChar,
                                                  new DB2EscapeTranslator(), 
                                                  super.exceptions));
        switchingStatement.execute();
        switchingStatement.getNextResultType();
        switchingStatement.close();
    }

    private static String quoteSavepointName(String name) {
        // Wraps the name in double quotes and doubles any inner quote: sp"1 becomes "sp""1".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    public String  getCatalog() throws SQLException {
    	// The upper-cased databaseName, or locationName when databaseName was not given.
    	return databaseName;
    }

    public boolean supportsCancel() {
        // Reported by the main session, so it needs open() first.
        return comm.supportsCancel;
    }

    public boolean supportsSelectStarCommaColumn() {
        return false;
    }

    public int getEmptyRowInsertSyntax()
    {
    	// Constant answers like this one describe fixed behaviour and do not query the server.
    	return 4;
    }
	public boolean supportsQueryTimeout() { return false; }

    protected void fixupAutoIncrement(BaseColumn col) throws SQLException
    {
		String auto_string;
		// Columns without a table name are left as they are, as are all columns on servers whose
		// OS is SERVER_OS_AS400.
		if (col.tableName == null ||
			comm.serverOS == DRDAConstants.SERVER_OS_AS400 )
			{
				return;
			}

		if ( comm.serverOS != DRDAConstants.SERVER_OS_OS390 ) 
			{
				// the GENERATED catalog column identifies auto increment columns
				String auto_incr_req = "SELECT GENERATED FROM SYSIBM.SYSCOLUMNS " + 
					"WHERE TBNAME='"+ col.tableName.toUpperCase().replace("'", "''") + "'" + 
					"AND NAME='"+ col.name.toUpperCase().replace("'", "''") +"'";			
				// Table and column names are upper-cased and their single quotes doubled before
				// being placed in the query.
				auto_string = readCatalogValue(auto_incr_req);
				// Only the first row is read. With no row, auto_string is empty and the column
				// is not marked.
				if(auto_string.equalsIgnoreCase("A") ||
				   auto_string.equalsIgnoreCase("D"))
					col.isAutoIncrement = true;

			}
		else{
			
				// the DEFAULT catalog column identifies auto increment columns
				String auto_incr_req = "SELECT DEFAULT FROM SYSIBM.SYSCOLUMNS " + 
					"WHERE TBNAME='"+ col.tableName.toUpperCase().replace("'", "''") + "'" + 
					"AND NAME='"+ col.name.toUpperCase().replace("'", "''") +"'";			
				// OS390 reads the DEFAULT catalog column, where "Y" also marks the column, besides
				// "A" and "D".
				auto_string = readCatalogValue(auto_incr_req);
				if(auto_string.equalsIgnoreCase("A") ||
				   auto_string.equalsIgnoreCase("D") ||
				   auto_string.equalsIgnoreCase("Y") )
					col.isAutoIncrement = true;				        
		}
	
	}

    /** The first column of a catalog query's first row, or "" when the query returns no row. */
    private String readCatalogValue(String sql) throws SQLException
    {
        // Built like the other internal statements, so it is also added to implStatements.
        DB2ImplStatement stmt = (DB2ImplStatement) createImplStatement(1000, 1003);
        stmt.setup(this, super.warnings);
        stmt.setSQL(new BaseSQL(sql, 0, super.quotingChar, new DB2EscapeTranslator(), super.exceptions));
        BaseImplResultSet rset = null;
        try {
            stmt.execute();
            stmt.getNextResultType();
            rset = stmt.getNextResultSet();
            // The result set is tied to its statement and warning list before any fetch.
            rset.setImplStatement(stmt);
            rset.setWarnings(super.warnings);
            // Reads the first column of the first row as a string; with no row the empty string is
            // returned.
            return rset.fetchAtPosition(0) ? rset.getData(1,1).getString(-1, super.exceptions) : "";
        } finally {
            // The nested finally closes the statement even if closing the result set throws; rset
            // is still null when execute fails.
            try {
                if (rset != null)
                    rset.close();
            } finally {
                stmt.close();
            }
        }
    }
}
