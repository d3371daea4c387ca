/*
 * Gives an Adapter its REST defaults: a RestMetaMapBuilder, schema tool use, a table that maps
 * HTTP status codes per operation type to response actions, and a request pool. The pool builds
 * each request as a RestRequest and configures it from the same RequestConfig. Its prepare step
 * does nothing.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.phoenix.api.Adapter;
import com.ellefen.jdbc.autorest.phoenix.api.Request;
import com.ellefen.jdbc.autorest.phoenix.api.RequestConfig;
import com.ellefen.jdbc.autorest.phoenix.api.RequestPool;
import com.ellefen.jdbc.autorest.phoenix.api.core.ActionType;
import com.ellefen.jdbc.autorest.phoenix.api.core.OperationType;
import com.ellefen.jdbc.autorest.phoenix.api.core.RestAction;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetaMapBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseRestAdapter extends Adapter {

  public BaseRestAdapter(String urlBase) {
    super(urlBase);
  }

  @Override
  public MetaMapBuilder createMetaMapBuilder() {
    return new RestMetaMapBuilder(this);
  }

  @Override
  public boolean usesSchemaTool() {
    return true;
  }

  @Override
  protected void addDefaultRESTActions(HashMap<Integer, List<RestAction>> actions) {
    // 2xx
    addRestActionsToMap(actions, ActionType.OK, 200);
    addRestActionsToMap(actions, ActionType.OK, 201, OperationType.INSERT);
    addRestActionsToMap(actions, ActionType.OK, 204, OperationType.DELETE);
    addRestActionsToMap(actions, ActionType.OK, 206, OperationType.UDF);
    // 4xx
    addRestActionsToMap(actions, ActionType.ZERO_ROWS, 400, OperationType.LOGIN);
    addRestActionsToMap(actions, ActionType.REAUTHENTICATE, 401);
    addRestActionsToMap(actions, ActionType.ZERO_ROWS, 404);
    addRestActionsToMap(actions, ActionType.RETRY_AFTER, 429);

    // 5xx
    addRestActionsToMap(actions, ActionType.RETRY_AFTER, 503);

    // Others
    addRestActionsToMap(actions, ActionType.RETRY_FIXED, 900);
  }

  public static final void addRestActionsToMap(Map<Integer, List<RestAction>> map,
      ActionType verb, int statusCode, OperationType... ops) {
    // One list with a single action is shared by every key this call puts, so changing it for one
    // operation changes it for all of them.
    List<RestAction> horizon = new ArrayList<RestAction>();
    horizon.add(new RestAction(null, verb.name()));
    if (ops.length == 0) {
      // With no operations given, every operation type gets the action.
      ops = OperationType.values();
    }
    for (OperationType o : ops) {
      // The key packs the operation and the status into one int. For example, ordinal 2 with
      // status 404 gives 2404, so status codes must stay below 1000 to keep keys from different
      // operations apart.
      int k = (o.ordinal() * 1000) + statusCode;
      // Put replaces any entry already there, so a later call for the same operation and status
      // overrides an earlier one.
      map.put(k, horizon);
    }
  }

  @Override
  public RequestPool createRequestPool() {
    return new RequestPool() {
      protected RestRequest createRequest(RequestConfig config) {
        RestRequest o = new RestRequest(config);
        o.configure(config);
        return o;
      }

      @Override
      protected void prepare(RequestConfig config) {
        // Nothing
      }

      @Override
      protected Request newRequest(RequestConfig config) {
        return createRequest(config);
      }
    };
  }

}
