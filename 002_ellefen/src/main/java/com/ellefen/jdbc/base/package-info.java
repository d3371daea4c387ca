/**
 * The driver base: the JDBC objects (BaseDriver, BaseConnection, BaseStatement,
 * BasePreparedStatement, BaseCallableStatement, BaseResultSet, BaseResultSetMetaData,
 * BaseDatabaseMetaData, BaseBlob, BaseClob) that hand each call to a driver's Impl objects.
 * <p>
 * A driver XxxDriver in package p (com.ellefen.jdbc.db2.DB2Driver) has p.XxxConnection (a
 * BaseConnection) and may have p.XxxLocalMessages (a
 * com.ellefen.jdbc.sforce.util.UtilLocalMessages with a no-argument constructor that sets its
 * bundle; texts use {0}, {1} for their arguments). URLs: jdbc:datadirect:&lt;last part of
 * p&gt;://host:port;name=value;... Property names match without regard to case; the URL's
 * values win over those of the Properties, and every property given nowhere gets the default
 * that getImplPropertyInfo registers.
 * <p>
 * Hooks, in the order the base calls them:
 * <ul>
 * <li>connect: getImplPropertyInfo (defaults), createImplConnection(props), then the impl
 * connection's fields connection, connectProps, exceptions, warnings, isXAConnection are set
 * and open() is called;</li>
 * <li>each Statement/PreparedStatement/CallableStatement: createImplStatement(type,
 * concurrency), setup(implConnection, warnings); per execution setSQL(BaseSQL) (+ prepare() and
 * parameters for prepared ones), execute(), then getNextResultType() (RESULT_SET 2, RESULT_COUNT
 * 3, RESULT_NONE 1) with getNextResultSet() / getUpdateCount(); executeBatch(); cancel();
 * close();</li>
 * <li>each result set: setImplStatement, setWarnings, then fetchAtPosition(row) per row,
 * getData(column, BaseData type) per value, getColumnDescriptions() for its metadata (else the
 * statement's), close();</li>
 * <li>transactions: startManualTransactionMode / stopManualTransactionMode (setAutoCommit),
 * commitTransaction / rollbackTransaction then endUnitOfWork (commit, rollback), setSavepoint,
 * releaseSavepoint, rollbackTransaction(name), implicitReleaseSavepoint (later savepoints after
 * a rollback to one), get/setTransactionIsolation, getCatalog, close();</li>
 * <li>getMetaData: createImplDatabaseMetaData(props) once; escapes: createEscapeTranslator() for
 * each SQL text; ResultSetMetaData.isAutoIncrement: fixupAutoIncrement(column) once per
 * column.</li>
 * </ul>
 * Errors: exceptions.getException(number, args, SQLSTATE, vendor code); the driver's message of
 * the number is used, else the base's (6000-6099), else a text naming the number.
 */
package com.ellefen.jdbc.base;
