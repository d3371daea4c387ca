/*
 * Row reader built from a query tree, session and result set, whose row-loading hook always
 * returns false.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;

public class SimpleQuery extends AbstractRowReader {
  public SimpleQuery(QueryTree query, AbstractRestSession session, AbstractResultSet result) {
    super(query, session, result);
  }

  @Override
  protected boolean loadNextRow() {
    return false;
  }

}
