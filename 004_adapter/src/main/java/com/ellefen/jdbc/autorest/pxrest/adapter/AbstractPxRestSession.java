/*
 * Runs a REST-backed session that builds row readers for queries and turns change requests into
 * HTTP insert, update and delete calls. setMetaMap reads the catalog to choose the type syntax and
 * to fill in missing auth info, authenticating right away only for a pending custom auth model.
 * executeReader and changeRows authenticate on first use and run a health check before doing their
 * work. Each write builds a URI from the table's configured path, key values and path parameters,
 * wraps the pruned row JSON in the path's JSON wrapper, adds the table's headers and sends it
 * through executeRequest. getTableRowCount sends a one-row paged GET and reads a count field from
 * the response.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.autorest.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.autorest.externals.org.apache.http.entity.ByteArrayEntity;
import com.ellefen.jdbc.autorest.externals.org.apache.http.entity.ContentType;
import com.ellefen.jdbc.autorest.phoenix.api.ApiErrors;
import com.ellefen.jdbc.autorest.phoenix.api.BaseSession;
import com.ellefen.jdbc.autorest.phoenix.api.ParseContext;
import com.ellefen.jdbc.autorest.phoenix.api.ParseOptions;
import com.ellefen.jdbc.autorest.phoenix.api.ParseResponse;
import com.ellefen.jdbc.autorest.phoenix.api.SessionConfig;
import com.ellefen.jdbc.autorest.phoenix.api.auth.AuthModel;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.core.HttpMethod;
import com.ellefen.jdbc.autorest.phoenix.api.core.OperationType;
import com.ellefen.jdbc.autorest.phoenix.api.core.PagingInfo;
import com.ellefen.jdbc.autorest.phoenix.api.core.PagingType;
import com.ellefen.jdbc.autorest.phoenix.api.core.ResponseMode;
import com.ellefen.jdbc.autorest.phoenix.api.core.RestResponse;
import com.ellefen.jdbc.autorest.phoenix.api.data.ChangeBatch;
import com.ellefen.jdbc.autorest.phoenix.api.data.DataPage;
import com.ellefen.jdbc.autorest.phoenix.api.data.DataValue;
import com.ellefen.jdbc.autorest.phoenix.api.data.ListValue;
import com.ellefen.jdbc.autorest.phoenix.api.data.MapValue;
import com.ellefen.jdbc.autorest.phoenix.api.data.RowData;
import com.ellefen.jdbc.autorest.phoenix.api.data.UdtValue;
import com.ellefen.jdbc.autorest.phoenix.api.data.ValueWriter;
import com.ellefen.jdbc.autorest.phoenix.api.io.ChangeRequest;
import com.ellefen.jdbc.autorest.phoenix.api.io.IoProvider;
import com.ellefen.jdbc.autorest.phoenix.api.io.ResultReader;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.Column2;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetaMap;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataItem;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNode;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataSource;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NodeContainer;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableMeta;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.TableNode;
import com.ellefen.jdbc.autorest.phoenix.api.query.SqlQuery;
import com.ellefen.jdbc.autorest.phoenix.api.type.SqlDataType;
import com.ellefen.jdbc.autorest.phoenix.api.zephyr.RestPath;
import com.ellefen.jdbc.autorest.phoenix.sql.SqlCommand;
import com.ellefen.jdbc.autorest.portal.impl.props.SessionProperties;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanSettings;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * Subclasses supply the reader through createReader. The session keeps the type registry and two
 * auth info values, which setMetaMap and the auth setters share.
 */
public abstract class AbstractPxRestSession extends BaseSession implements RestAdapter, AuthConfigurable, SessionHooks
{
    protected static final String USER_REST_NAME = "USER.rest";
    /**
     * Cast from the connection context's type factory at construction. type() uses it to turn a
     * column's type name into an SQL data type.
     */
    private final RestTypeRegistry typeFactory;
    /**
     * Filled from the catalog's custom auth info in setMetaMap only while still null, so a value
     * given earlier through setAuthInfo is kept.
     */
    private AuthInfo authInfo;
    /**
     * Follows the same rule as authInfo, but is filled from the catalog's custom reauth info.
     */
    private AuthInfo reauthInfo;
    public AbstractPxRestSession(SessionConfig sessionConfig, IoProvider ioProvider,
        SessionProperties properties, SessionProperties fallbackProperties,
        MetadataSource metadataSource)
    {
        super(sessionConfig, ioProvider, properties, fallbackProperties, metadataSource);
        // Throws ClassCastException if the context's type factory is not a RestTypeRegistry.
        this.typeFactory = (RestTypeRegistry)connectionContext.getTypeFactory();
        
    }

    @Override
    public void setMetaMap(MetaMap metaMap)
    {
        super.setMetaMap(metaMap);
        RestCatalogBase catalog = (RestCatalogBase)metaMap.getCatalog();
        // ODATA2 and ODATA4 set type syntax 2 and 4. Any other syntax leaves the type syntax as
        // the base class set it. The default label comes first, but that does not change which
        // case matches.
        switch(catalog.getRestSyntax())
        {
            default:
                break; //No type syntax is supported by default
            case ODATA2:
                setTypeSyntax((byte)2);
                break;
            case ODATA4:
                setTypeSyntax((byte)4);
                break;
        }
        //Configure auth-related properties
        if(authInfo == null)
            authInfo = catalog.getCustomAuthInfo();
        if(authInfo != null)
        {
            // The catalog's auth model is preferred. The session's own model is used when the
            // catalog gives none.
            AuthModel auth = catalog.getAuthModel();
            if(auth == null)
                auth = getAuthenticationModel();
            // Only a custom model that is still pending is authenticated here, followed by a
            // health check. Other models wait until executeReader or changeRows finds
            // authentication pending.
            if(auth instanceof CustomAuthModel && auth.authenticationPending())
            {
                auth.authenticate(this);
                doHealthCheck();
            }
        }
        // Checked after the auth block, so the reauth info does not affect the authentication done
        // just above.
        if(reauthInfo == null)
            reauthInfo = catalog.getCustomReauthInfo();

    }

    @Override
    public boolean deferAuthentication()
    {
        // Tells the base session to postpone authentication. The pending checks in executeReader,
        // changeRows and setMetaMap then perform it on first use.
        return true;
    }

    @Override
    public String getNativeCommandText(SqlQuery command)
    {
        // We don't need to do anything here
        return null;
    }

    @Override
    public ResultReader executeReader(SqlQuery command, long offset, boolean insensitive)
    {
        // Authenticates and health-checks before the Query is built, so a first query on a fresh
        // session runs with credentials in place.
        if(getAuthenticationModel().authenticationPending())
        {
            getAuthenticationModel().authenticate(this);
            doHealthCheck();
        }
        // The Query is built from the command and this session, then handed to the subclass's
        // createReader together with the original command.
        return createReader(command, new Query(command, this));
    }

    /**
     * Hook through which each concrete session decides how rows are read for the prepared Query.
     */
    protected abstract ResultReader createReader(SqlQuery command, Query q);



    @Override
    public int changeRows(ChangeRequest request)
    {
        if(getAuthenticationModel().authenticationPending())
        {
            getAuthenticationModel().authenticate(this);
            doHealthCheck();
        }
        // When no data page exists, a temporary one bound to the request's table is created and
        // then cleared after the batch. An existing page is reused and left in place.
        boolean initialize = getDataPage() == null;
        if(initialize)
        {
            DataPage page = new DataPage();
            page.setTable(request.table);
            setDataPage(page);
        }
        ChangeBatch batch = getDataPage().createBatch(this, request);
        // The SQL operation number picks a name for error messages: 1 is INSERT, 2 DELETE, 3
        // UPDATE, 4 UPSERT, 5 SELECT. A number outside 1 to 5 throws
        // ArrayIndexOutOfBoundsException.
        String[] ops = new String[] { "INSERT", "DELETE", "UPDATE", "UPSERT", "SELECT"};
        String op = ops[request.operation - 1];
        // Used only in error 9825, as "schema.table", along with the endpoint (table node) name.
        String tableName = request.table.getSchema().getName() + '.' + request.table.getName();
        String endpointName = request.table.getNode().getName();
        RestTable tNode = (RestTable)request.table.getNode();
        // Each batch entry's kind chooses the call: 1 insert, 2 delete, 3 update. A missing path
        // for that kind raises error 9825 naming the operation, the table, the path label and the
        // endpoint. Any other kind raises error 9073 and stops the rest of the batch.
        for(int i = 0; i < batch.kinds.length; i++)
        {
            switch(batch.kinds[i])
            {
            case 1: // insert
                if(tNode.getInsertPath() == null)
                    throw ApiErrors.format(
                            9825, new Object[] { op,
                            tableName, "#insert", endpointName });
                doInsert(request, batch.rows[i], batch.indexes[i], i);
                break;
            case 2: // delete
                if(tNode.getDeletePath() == null)
                    throw ApiErrors.format(
                            9825, new Object[] { op,
                            tableName, "#delete", endpointName });
                doDelete(request, batch.rows[i], i);
                break;
            case 3: // update
                if(tNode.getUpdatePath() == null)
                    throw ApiErrors.format(
                            9825, new Object[] { op,
                            tableName, "#update", endpointName });
                doUpdate(request, batch.rows[i], batch.indexes[i], i);
                break;
            default:
                throw ApiErrors.of(9073);
            }
        }
        if(initialize)
            setDataPage(null);
        // The row count comes from the batch, not from the HTTP responses.
        return batch.rowCount;
    }
    /**
     * Complex nodes take their SQL type from the table node's type info. Leaf columns resolve
     * their type name through the registry and convert the resulting REST JSON type to an SQL
     * type.
     */
    SqlDataType type(MetadataNode n)
    {
        if(n.isComplex())
            return ((TableNode)n).typeInfo.getDataType();
        return ((RestJsonType)typeFactory.createType(((Column)n).getTypeName())).toSqlType();
    }
    @Override
    public long getTableRowCount(SqlCommand command, TableMeta tMeta)
    {

        // Returns -1 when a count cannot be fetched cheaply: there must be paging info, a paging
        // type other than NONE, a count path, and a final path using GET.
        RestTable table = (RestTable) tMeta.getNode();
        PagingInfo p = table.getPagingInfo();
        
        if(p == null || p.getPagingType() == PagingType.NONE || p.getCountPath() == null)
            return -1; //Do not make the call against a top level endpoint unless that endpoint's configured to be able to return counts
        RestPath lastPath[] = table.getPaths();
        if(lastPath == null || lastPath.length == 0 || lastPath[lastPath.length -1].getMethod() != HttpMethod.GET)
            return -1; //Need a final GET path for making a count optimization
        RestHttpRequest req;
        try
        {
            // The request targets the URI of the table's last path, expanded by
            // getAugmentedServiceName.
            req = new RestHttpRequest(HttpMethod.GET, getAugmentedServiceName(lastPath[lastPath.length - 1].getUri(), null));
        }
        catch(URISyntaxException e1)
        {
            throw ApiErrors.wrap(e1);
        }
        // Each paging type passes 1 together with its own start: the first page for PAGE, the
        // first offset for OFFSET, and no start for TOKEN. Any other paging type returns -1
        // without a call.
        switch(p.getPagingType())
        {
        case PAGE:
            req.setParameters(Query.pagingParameters(p, Integer.valueOf(p.getFirstPage()), null, Integer.valueOf(1), null));
            break;
        case OFFSET:
            req.setParameters(Query.pagingParameters(p, null, Integer.valueOf(p.getFirstOffset()), Integer.valueOf(1), null));
            break;
        case TOKEN:
            req.setParameters(Query.pagingParameters(p, null, null, Integer.valueOf(1), null));
            break;
        default:
            return -1;
        }

        // The response is requested in STREAM_JSON mode so the body can be searched as a JSON
        // tree.
        RestResponse rest = executeRequest(req.toHttpRequest(), OperationType.SELECT, null, ResponseMode.STREAM_JSON, "PxRESTSession.getTableRowCount");

        JsonNode body = rest.getJsonBody();
        if(body == null)
            return -1;
        // The count is looked up by the configured count path. A missing body or a missing node
        // gives -1. Jackson's asLong gives 0 for a node that is not numeric.
        JsonNode count = ApiUtil.findPath(body, p.getCountPath());
        if(count == null)
            return -1;
        long rowCount = count.asLong();

        // Logs the count path and the value only when FINE logging is enabled, so the message is
        // not built otherwise.
        if(connectionLogger.isLoggable(Level.FINE))
        {
            connectionLogger.startLogMessage("COUNT(*) optimized").
                  addLogPair(p.getCountPath(), Long.valueOf(rowCount)).
                  log(Level.FINE, this.getClass().getName() + ".getTableRowCount");
        }
        return rowCount;
    }


    /**
     * We need to create empty placeholder nodes when inserting data.
     */
    void materialize(NodeContainer n, RowData row)
    {
        // Looks at each direct child the row does not hold. If that child is complex, inline and
        // has a non-nullable insertable part somewhere below it, an empty List, Map or UDT value
        // with the child's name is added. Any other content type throws RuntimeException naming
        // the node path.
        for(MetadataNode node : n.getChildren())
        {
            if(row.getValue(node.getName()) == null && isAnythingNotNullable(node) && node.isComplex())
            {
                TableNode tn = (TableNode)node;
                if(tn.isInline()) //not a table reference
                {
                    switch(tn.getContentType().getDataType())
                    {
                    case List:
                        row.add(new ListValue(node.getName()));
                        break;
                    case Map:
                        row.add(new MapValue(node.getName()));
                        break;
                    case UDT:
                        row.add(new UdtValue(node.getName()));
                        break;
                    default:
                        throw new RuntimeException("What is a " + tn.getContentType().getDataType() + " doing in " + node.getPath().toString());
                    }
                }
            }
        }
    }
    /**
     * Works recursively. A non-root container that is not nullable counts at once. Otherwise any
     * child that counts makes the container count. A leaf counts when it is non-nullable and
     * insertable. For example, a nullable UDT holding one non-nullable insertable column returns
     * true.
     */
    boolean isAnythingNotNullable(MetadataItem n)
    {
        if(n instanceof NodeContainer)
        {
            NodeContainer nc = (NodeContainer)n;

            if(nc != nc.getRoot() && !((TableNode)n).isNullable())
                return true;
            for(MetadataNode c : nc.getChildren())
                if(isAnythingNotNullable(c))
                    return true;
            return false;
        }
        return !((Column)n).isNullable() && ((Column)n).isInsertable();
    }

    /**
     * Cuts a row or UDT down to what the target accepts. An entry is removed when it has no
     * matching child, when the child is not insertable (on insert) or not updatable (on update),
     * or when nested pruning keeps nothing. Returns true if at least one entry survives.
     */
    boolean pruneRowOrUDT(NodeContainer n, RowData row, boolean insert)
    {
        boolean ret = false;
        String names[] = row.getNames();
        DataValue vals[] = row.getValues();

        for(int i = 0; i < names.length; i++)
        {
            String key = names[i];
            DataValue v = vals[i];

            // The child is matched by the value's own name rather than the row key. A null value
            // finds no child and is removed.
            MetadataNode child = v == null ? null : n.findChild(v.getName());
            if(child == null)
            {
                row.remove(key);
                continue;
            }
            // Despite its name, this flag is true when the entry should be kept. Entries with a
            // false flag are removed at the end of the loop.
            boolean remove = false;
            if(!(insert ? child.isInsertable() : child.isUpdatable()))
            {
                row.remove(key);
                continue;
            }
            SqlDataType tn = type(child);
            SqlDataType tv = v.getSqlType();
            // The child's declared type decides the check. A List or UDT child whose value has a
            // different SQL type keeps the flag false, so the value is dropped. A Map child
            // accepts a UDT value by reading it as a map. A non-primitive type that matches no
            // case is dropped.
            switch(tn)
            {
            case List:
                if(tv == SqlDataType.List)
                    remove = pruneList((TableNode)child, (ListValue)v, insert);
                break;
            case Map:
                // This is what it will read as
                if(tv == SqlDataType.UDT)
                    v = ((UdtValue)v).asMap();
                if(v.getSqlType() == SqlDataType.Map)
                    remove = pruneMap((TableNode)child, (MapValue)v, insert);
                break;
            case UDT:
                if(tv == SqlDataType.UDT)
                    remove = pruneRowOrUDT((TableNode)child, (UdtValue)v, insert);
                break;
            default:
                if(tn.isPrimitive())
                    remove = insert ? ((Column)child).isInsertable() : ((Column)child).isUpdatable();
                break;
            }
            if(remove)
                ret = true;
            else
                row.remove(key);
        }
        return ret;
    }

    boolean pruneMap(TableNode key, MapValue val, boolean insert)
    {
        // Map contents are always kept.
        return true;
    }

    /**
     * A list node with no child definition is kept or dropped by its own insertable or updatable
     * flag. Otherwise the first child gives the element type, and each element is checked against
     * it.
     */
    boolean pruneList(TableNode tn, ListValue list, boolean insert)
    {
        if(tn.getChildCount() == 0)
            return insert ? tn.isInsertable() : tn.isUpdatable();
        MetadataNode child = tn.getChild(0);
        SqlDataType tc = type(child);
        boolean ret = false;
        // Walks backwards so that list.remove(i) never shifts elements not yet visited. For
        // example, with three UDT elements where only the middle one has nothing insertable, index
        // 1 is removed after index 2 has already been checked. Null elements are skipped and stay
        // in the list.
        for(int i = list.size() - 1; i >= 0; i--)
        {
            DataValue data = list.get(i);
            if(data == null)
                continue;
            boolean remove = false;
            switch(tc)
            {
            case List:
                if(data.getSqlType() == SqlDataType.List)
                    remove = pruneList((TableNode)tn.getChild(0), (ListValue)data, insert);
                break;
            case Map:
                if(data.getSqlType() == SqlDataType.UDT)
                    data = ((UdtValue)data).asMap();
                if(data.getSqlType() == SqlDataType.Map)
                    remove = pruneMap((TableNode)tn.getChild(0), (MapValue)data, insert);
                break;
            case UDT:
                if(data.getSqlType() == SqlDataType.UDT)
                    remove = pruneRowOrUDT((TableNode)tn.getChild(0), (UdtValue)data, insert);
                break;
            default:
                if(tc.isPrimitive())
                    remove = insert ? ((Column)child).isInsertable() : ((Column)child).isUpdatable();
                break;
            }
            // Returns true if at least one element is kept. A list whose elements are all removed,
            // or that holds only nulls, returns false, so the parent row drops it.
            ret |= remove;
            if(!remove)
                list.remove(i);
        }
        return ret;
    }

    /**
     * Fills key placeholders first, then any remaining {name} path parameters from the row's
     * column values, then expands the result into the full service URI.
     */
    private RestResponse doInsert(ChangeRequest request, Object[] objects,
            ValueWriter writer, int idx)
    {
        TableMeta t = request.table;
        RestTable rt = (RestTable) t.getNode();
        RestPath path = rt.getInsertPath();
        String uri;
        try
        {
            uri = spliceKeyIntoURI(t, objects, path.getUri());
            if(uri.indexOf('{') > -1)
                uri = splicePathParamsIntoUri(request.columns,
                        request.values[idx], uri);
            uri = getAugmentedServiceName(uri, null).toString();
        }
        catch(URISyntaxException e2)
        {
            throw ApiErrors.wrap(e2);
        }

        // Pruning must come before materialize. An empty placeholder container added first would
        // keep nothing and be pruned away again, leaving required containers out of the body.
        pruneRowOrUDT(t.getNode(), writer, true);
        materialize(t.getNode(), writer);
        // The path's JSON path wraps the row. For example, "data/items[]" gives the prefix
        // {"data":{"items":[ and the suffix ]}}, with the row JSON written between them.
        String pre = path.getJsonPath();
        StringBuilder jsonPrefix = new StringBuilder();
        String post = addJsonPath(pre, jsonPrefix);

        writer.writeJson(jsonPrefix, false);
        jsonPrefix.append(post);
        ByteArrayEntity entity = new ByteArrayEntity(jsonPrefix.toString().getBytes(ApiUtil.DEFAULT_CHARSET), ContentType.APPLICATION_JSON);
        HttpRequestBase httpRequest = path.getMethod().createRequest(uri, entity);
        updateHeaderParameters(t, httpRequest);
        RestResponse resp = executeRequest(httpRequest, OperationType.INSERT, null,
                ResponseMode.AUTO, "INSERT "+t.getName());
        JsonNode rspNode = resp.getJsonBody();
        // Makes the JSON path end in "/" so that column names can be appended. With no JSON path,
        // lookups start at "/"; "data" becomes "data/" and a column id is looked up at "data/id".
        if(pre == null)
            pre = "/";
        else if(!pre.endsWith("/"))
            pre += "/";
        //Set the column values on the return set based on the insert response if the return set contains nulls
        for(int i = 0; i < request.columnRefs.length; i++)
        {
            if(request.values[idx][i] == null)
            {
                JsonNode colField = ApiUtil.findNode(null, rspNode, pre + request.columns[i].getName(), true);
                String json = ApiUtil.asText(colField, null);
                if(json != null)
                    request.values[idx][i] = request.columns[i].convertValue(this, com.ellefen.jdbc.autorest.phoenix.api.data.ValueFactory.STRING.of(json));
            }

        }

        return resp;
    }

    /**
     * Writes the opening braces and array brackets into the builder and returns the matching
     * closing text in reverse order. Blank segments are skipped, so "/data" and "data" give the
     * same wrapper. An empty path writes nothing and returns "".
     */
    private String addJsonPath(String pre, StringBuilder builder) {
        String post = "";
        if(!ApiUtil.isEmpty(pre)) //Wrap our request in some fields and arrays if there's a configured JSON post path
        {
            for(String part : pre.split("/"))
            {
                if(!ApiUtil.isBlank(part)) //Skip empty path elements.
                {
                    builder.append("{\"");
                    if(part.endsWith("[]")) //Add an array placeholder if the path element is structured this way.
                    {
                        builder.append(part.substring(0, part.length() - 2)).append("\":[");
                        post = "]}" + post;
                    }
                    else
                    {
                        builder.append(part).append("\":");
                        post = '}' + post;
                    }
                }
            }
        }
        return post;
    }

    /**
     * Builds the URI the same way as doInsert, but prunes for updatable fields, adds no
     * placeholder containers and does not read values back from the response.
     */
    private RestResponse doUpdate(ChangeRequest request, Object[] o,
                        ValueWriter writer, int idx)
    {
        TableMeta t = request.table;
        RestTable rt = (RestTable) t.getNode();
        RestPath path = rt.getUpdatePath();
        String uri;
        try
        {
            uri = spliceKeyIntoURI(t, o, path.getUri());
            if(uri.indexOf('{') > -1)
                uri = splicePathParamsIntoUri(request.columns,
                        request.values[idx], uri);
            uri = getAugmentedServiceName(uri, null).toString();
        }
        catch(URISyntaxException e2)
        {
            throw ApiErrors.wrap(e2);
        }

        pruneRowOrUDT(t.getNode(), writer, false);
        StringBuilder jsonPrefix = new StringBuilder();
        String post = addJsonPath(path.getJsonPath(), jsonPrefix);
        writer.writeJson(jsonPrefix, false);
        jsonPrefix.append(post);
        ByteArrayEntity entity = new ByteArrayEntity(jsonPrefix.toString().getBytes(ApiUtil.DEFAULT_CHARSET), ContentType.APPLICATION_JSON);
        HttpRequestBase httpRequest = path.getMethod().createRequest(uri, entity);
        updateHeaderParameters(t, httpRequest);
        RestResponse resp = executeRequest(httpRequest, OperationType.UPDATE, null,
                ResponseMode.AUTO, "UPDATE "+t.getName());
        return resp;
    }

    /**
     * Sends no body. The target row is identified only by the key and path parameters spliced into
     * the URI.
     */
    private RestResponse doDelete(ChangeRequest request, Object[] o, int idx)
    {
        TableMeta t = request.table;
        RestTable rt = (RestTable) t.getNode();
        RestPath path = rt.getDeletePath();
        String uri;
        try
        {
            uri = spliceKeyIntoURI(t, o, path.getUri());
            if(uri.indexOf('{') > -1)
                uri = splicePathParamsIntoUri(request.columns,
                        request.values[idx], uri);
            uri = getAugmentedServiceName(uri, null).toString();
        }
        catch(URISyntaxException e2)
        {
            throw ApiErrors.wrap(e2);
        }
        HttpRequestBase httpRequest = path.getMethod().createRequest(uri, null);
        updateHeaderParameters(t, httpRequest);
        RestResponse resp = executeRequest(httpRequest, OperationType.DELETE, null, ResponseMode.AUTO, "DELETE "+t.getName());
        return resp;
    }

    /**
     * Applies the table's configured headers. setHeader replaces any header of the same name
     * already on the request.
     */
    void updateHeaderParameters(TableMeta tableMeta, HttpRequestBase httpRequest)
    {
        RestTable rt = (RestTable)tableMeta.getNode();
        NameValuePair[] headers = rt.getHeaders();
        if(headers != null)
        {
            for(NameValuePair nvp : headers)
                httpRequest.setHeader(nvp.getName(), nvp.getValue());
        }
    }

    /**
     * Collects non-read-only key columns into an array indexed by key position, growing it as
     * needed. keys[a] is then matched to the key column at position a. keys must not be longer
     * than the collected key columns.
     */
    private String spliceKeyIntoURI(TableMeta table, Object[] keys, String uri)
    {
        Column2[] keyCols = new Column2[1];
        for(Column2 key : table.getColumns())
        {
            int p = key.getKeyPosition();
            if(p > -1 && !key.isReadOnly()) //need keys that are not readonly
            {
                if(p >= keyCols.length)
                    keyCols = Arrays.copyOf(keyCols, p + 1);
                keyCols[p] = key;
            }
        }
        // FIXME do not enforce the order of fields to be matching the order of
        // keys, but rather match by field name
        for(int a = 0; a < keys.length; a++)
        {
            String keyName = '{' + keyCols[a].getColumnPath().getPathName() + '}';
            int i = uri.indexOf(keyName);
            if(i == -1) //Try a path selector placeholder
            {
                keyName = keyName.replace("/*", "");
                i = uri.indexOf(keyName);
                //Try the column name without the table qualifier
                if(i == -1)
                {
                    keyName = '{' + keyCols[a].getBaseNode().getName() + '}';
                    i = uri.indexOf(keyName);
                    if(i == -1) //Try the raw column name
                    {
                        keyName = '{' + keyCols[a].getName() + '}';
                        i = uri.indexOf(keyName);
                    }
                }
            }
            if(i != -1)
                uri = uri.substring(0, i) + keys[a]
                        + uri.substring(i + keyName.length());
        }
        return uri;
    }
    /**
     * Scans each {name} pair from left to right. A name equal to a column's path name, where that
     * column has a non-null value, is replaced by the value's text. String.replace replaces every
     * occurrence of that placeholder. A placeholder with no match stays in the URI, and the scan
     * moves past its closing brace.
     */
    private String splicePathParamsIntoUri(Column2[] olaps, Object[] keys,
            String uri)
    {
        int idx1 = uri.indexOf('{');
        int idx2 = uri.indexOf('}', idx1 + 1);
        while ((idx1 > -1) && (idx2 > -1)) //We have a path element we're looking for
        {
            String kn = uri.substring(idx1 + 1, idx2); //this is the placeholder name
            for(int i = 0; i < olaps.length; i++)
            {
                if(olaps[i].getColumnPath().getPathName().equals(kn) && keys[i] != null)
                {
                    String ks = keys[i].toString();
                    uri = uri.replace('{' + kn + '}', ks); //Blow out the placeholder in the uri for the value
                    // -(path name length + valuelength + braces) +
                    // value length
                    idx2 = idx2 - kn.length() - 2 + ks.length(); //adjust the upper end idx to compensate for the replacement value being added. Scooting back to the closing brace..
                    break; //If there are any more keys, the closing brace will be on the next } from the previous one.
                }
            }
            idx1 = uri.indexOf('{', idx2 + 1);
            idx2 = uri.indexOf('}', idx1 + 1);
        }
        return uri;
    }

    /**
     * Static, so one formatter is shared by every session instance.
     */
    private static final ParameterFormatter pathSelector = new ParameterFormatter();
    @Override
    public ParameterFormatter getPathSelector()
    {
        return pathSelector;
    }

    /**
     * Converts the configuration URL to a URI. If that fails for a jar: URL with a space before
     * '!', the part before '!' is escaped and the conversion tried again.
     */
    public URI getRESTConfigUri()
    {
        URL facet = getRESTConfigUrl();
        URISyntaxException e = null;
        try
        {
            return facet.toURI();
        }
        catch(URISyntaxException e1)
        {
            e = e1;
        }
        String urlString = facet.toExternalForm();
        if(urlString.startsWith("jar:"))
        {
            int space = urlString.indexOf(' ');
            int bang = urlString.indexOf('!');
            // For example, "jar:file:/my dir/a.jar!/x.rest" becomes
            // "jar:file:/my%20dir/a.jar!/x.rest". The text from '!' onward is copied unchanged.
            if(bang > -1 && space != -1 && space < bang)
            {
                StringBuilder pathSB = new StringBuilder();
                for(int i = 0; i < bang; i++)
                {
                    char c = urlString.charAt(i);
                    switch(c)
                    {
                    case ' ': // not allowed in getURL URI
                        pathSB.append("%20");
                        break;
                    case '+': // escape so the plus survives URI conversion
                        pathSB.append("%2B");
                        break;
                    case '%': // escape literal percent signs
                        pathSB.append("%25");
                        break;
                    default:
                        pathSB.append(c);
                        break;
                    }
                }
                pathSB.append(urlString.substring(bang));
                // If this second attempt also fails, the error is dropped and the original
                // conversion error is thrown below.
                try
                {
                    return new URI(pathSB.toString());
                }
                catch(URISyntaxException e2)
                {
                }
            }
        }
        // Reached when the URL is not a jar: URL, has no space before '!', or the escaped retry
        // failed.
        throw ApiErrors.wrap(e);
    }

    public ScanSettings getScanSettings() {
	    // Builds a new settings object bound to this session on each call.
	    return new ScanSettings(this);
    }

    @Override
    public void setAuthInfo(AuthInfo auth)
    {
        // Set before setMetaMap, the catalog's custom auth info will not replace this value.
        // Setting null lets the next setMetaMap fill it from the catalog.
        this.authInfo = auth;
    }

    @Override
    public AuthInfo getAuthInfo()
    {
        return authInfo;
    }

    @Override
    public void setReauthInfo(AuthInfo reauth)
    {
        // Follows the same rule as setAuthInfo, but for the catalog's custom reauth info.
        this.reauthInfo = reauth;
    }

    @Override
    public AuthInfo getReauthInfo()
    {
        return reauthInfo;
    }

    @Override
    public ParseResponse createParseResponse(ParseContext parseContext,
            ParseOptions parseOptions)
    {
        // Responses are parsed by a PagingResponseHandler built from the given context and
        // options.
        return new PagingResponseHandler(parseContext, parseOptions);
    }

    @Override
    public RestResponse executeRequest(HttpRequestBase req, OperationType op,
            ParseResponse parseResponse, ResponseMode mode, String description)
    {
        // Every HTTP call in this session goes through here to doREST, including the row count
        // query and the insert, update and delete requests.
        return doREST(req, op, parseResponse, mode, description);
    }

}
