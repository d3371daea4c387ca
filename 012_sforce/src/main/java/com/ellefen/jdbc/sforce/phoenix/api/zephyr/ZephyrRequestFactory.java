/*
 * Creates a ZephyrRequest for each connection and opens it at once, so openRequest returns a
 * request whose base URI is already resolved; closeRequest does nothing here.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRequestFactory;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.Request;

public class ZephyrRequestFactory extends AbstractRequestFactory
{
  protected ZephyrRequest createRequest( AbstractRestSession dbConn )
  {
    ZephyrRequest zReq = new ZephyrRequest( dbConn );
    zReq.openRequest( dbConn );
    return zReq;
  }

  @Override
  protected void closeRequest( AbstractRestSession dbConn )
  {
  }

  @Override
  protected Request openRequest( AbstractRestSession dbConn )
  {
    return createRequest( dbConn );
  }
}
