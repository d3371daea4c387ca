package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaCatalog;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaMapBuilder;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.NativeMetaData;
import com.ellefen.jdbc.sforce.phoenix.api.schematool.ColumnDef;
import com.ellefen.jdbc.sforce.phoenix.api.schematool.ColumnGroup;
import com.ellefen.jdbc.sforce.phoenix.api.schematool.SchemaTool;
import com.ellefen.jdbc.sforce.phoenix.api.schematool.SchemaToolSchema;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;
import com.ellefen.jdbc.sforce.phoenix.sql.persist.HsqlProperties;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

/**
 * An abstract base class for the provider-specific session, metadata and
 * schema tool implementation.
 */
public abstract class SessionProvider
{
  static String footprint = "$Revision$";

  /**
   * Subclasses supply the option sets, the session, the native metadata, the table and column
   * definitions and the map builder. Only the methods after createMetaMapBuilder have base
   * defaults.
   */
  public abstract ConfigProperties getSessionOptions(String defaultValue)
    throws SqlException;

  public abstract AbstractDataAdapter createSession(ErrorHandler error, ConfigProperties sessionOptions,
    ConfigProperties configOptions, MetaDatabase metaDatabase)
    throws SqlException;

  public abstract ConfigProperties getConfigOptions(String defaultValue)
    throws SqlException;

  public abstract NativeMetaData createNativeMetaData(MetaDatabase metaData, ConfigProperties configOptions)
    throws SqlException;

  public abstract TableDefinition getTableDefinition(MetaCatalog catalog) 
  throws SqlException;
  public abstract ColumnDefinition getColumnDefinition() 
  throws SqlException;

  public abstract MetaMapBuilder createMetaMapBuilder();

  /** Indicates whether the database permits multiple user connections to share a single config. */
  public boolean allowUsersToShareConfig() {
    // The base default keeps each user connection on its own config. Subclasses return true to let
    // connections share one.
    return false;
  }

  /** Returns a schema description object or null if the schema tool is not supported.
   */
  public SchemaToolSchema createSchemaToolSchema(String defaultValue, boolean ignoreCase) {
    // A null result is the signal that the schema tool is unsupported, so callers must check for
    // it. The table and column factories below follow the same rule.
    return null;
  }

  /** Returns a table description object or null if the schema tool is not supported.
   */
  public ColumnGroup createSchemaToolTable(String name, SchemaToolSchema schema, SchemaTool schemaTool, boolean allowAuxiliaryFields) {
    return null;
  }

  /** Returns a column description object or null if the schema tool is not supported.
   */
  public ColumnDef createSchemaToolColumn(String objectName, String name, boolean ignoreCase)
    throws SqlException {
    return null;
  }

  /** Sets the default database properties.
   */
  public void setDefaultDatabaseProperties(HsqlProperties props) {
    // set the defaults that will apply for tables created in this database.
    props.A("hsqldb.script_format", 2);

    // These defaults go on the given properties before any table in the database is created. An
    // override that does not call this method loses them, including the script format set just
    // above.
    props.m("sql.enforce_strict_size", true);
    props.A("sql.avg_scale", 4);
    props.m("sql.nulls_order", false);
  }

  /** Returns an identifying name for a user database, if any.
   */
  public String getDatabaseIdentityString(HsqlProperties props)
    throws SqlException {
      // Null means there is no identity string. Subclasses override this to return one.
      return null;
  }
}
