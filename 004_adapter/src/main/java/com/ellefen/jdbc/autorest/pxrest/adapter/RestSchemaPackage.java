/*
 * Schema package for the REST catalog. Both of its factory methods create a RestTable bound to
 * this package, so table metadata and tables are the same kind of object.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.phoenix.api.AbstractCatalog;
import com.ellefen.jdbc.autorest.phoenix.api.BaseTable;
import com.ellefen.jdbc.autorest.phoenix.api.DatabaseContext;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableMetadata;

public class RestSchemaPackage 
  extends DatabaseContext {
  public RestSchemaPackage(AbstractCatalog pKnowledgeableCatalog) {
    super(pKnowledgeableCatalog);
  }

  @Override
  public BaseTable createTable() {
    return new RestTable(this);
  }

  @Override
  public TableMetadata createTableMetadata() {
    return createTable();
  }
}
