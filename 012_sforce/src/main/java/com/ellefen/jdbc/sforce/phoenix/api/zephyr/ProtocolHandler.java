package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.CloseableHttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractPagedReader;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.BatchHandle;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObjectMap;
import com.ellefen.jdbc.sforce.phoenix.api.RowCursor;
import com.ellefen.jdbc.sforce.phoenix.api.UriQuery;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.IdGenerator;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.ResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.StatusTranslator;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaObject;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.query.Expression;
import com.ellefen.jdbc.sforce.phoenix.api.query.QueryTree;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * Base protocol Driver to plug into {@link ZephyrConnection}.
 */
public abstract class ProtocolHandler
{
    /**
     * {@link ZephyrErrorFactory} used to create {@link ApiException}s appropriate to this Driver.
     */
    protected final ZephyrErrorFactory errors;

    /**
     * {@link ZephyrDriver profile} of the service this Driver handles
     */
    protected final ZephyrDriver profile;

    /**
     * Reference to runtime configuration settings.
     */
    protected final ConfigProperties configOptions;

    /**
     * Static counter used to assign instances a unique number for logging purposes.
     */
    private static long instanceCounter = IdGenerator.nextLong();

    /**
     * Instance number assigned to this {@link ProtocolHandler} when it was constructed.
     *
     * @see #getInstance()
     */
    private final long instance;

    /**
     * The {@link ZephyrMetadata profile} to use with this session.
     */
    protected ZephyrMetadata metadata = null;

    /**
     * The base service URI to make relative calls for this session.
     */
    protected String baseUri = null;

    /**
     * Set once resolution has been tried, so a failed lookup is not repeated.
     */
    private boolean baseUriResolved = false;

    /**
     * Constructor.
     *
     * @param driver metadata profile of the Zephyr Driver to use for this session
     * @param errorFactory factory used to create exceptions for this Driver
     * @param configOptions runtime configuration settings
     */
    public ProtocolHandler(ZephyrDriver driver,
                           ZephyrErrorFactory errorFactory,
                           ConfigProperties configOptions)
    {
        this.errors = errorFactory;
        this.profile = driver;
        this.configOptions = configOptions;

        // The shared counter is incremented under the class lock. Numbering starts just above
        // the value taken from IdGenerator.
        synchronized (ProtocolHandler.class) {
            this.instance = ++instanceCounter;
        }

        // The profile's base URI may be null, in which case resolveBaseUri derives one from the
        // session.
        baseUri = profile.getBaseUri();
    }

    /**
     * Returns the {@link ZephyrDriver} used for this session.
     *
     * @return the profile used for this session
     */
    public ZephyrDriver getProfile()
    {
        return profile;
    }

    /**
     * Returns the number assigned to this {@link ProtocolHandler} instance when it was
     * constructed.
     *
     * @return instance number for this Driver.
     */
    public long getInstance()
    {
        return instance;
    }

    /**
     * Runs at most once per handler. The flag is set before the lookup, so a URISyntaxException
     * leaves baseUri null for good.
     */
    public void resolveBaseUri(AbstractRestSession session) throws ApiException
    {
        if (baseUri == null && !baseUriResolved) {
            baseUriResolved = true;

            try {
                // An empty service name with a null second argument asks the session for its root
                // service URI.
                baseUri = session.getAugmentedServiceName("", null).toASCIIString();
            }
            catch (URISyntaxException e) {
                throw new IllegalStateException("Cannot build base URI for driver " + profile.getDriver(), e);
            }
        }
    }

    /**
     * Initializes this Driver for the given session; by default resolves the base URI.
     *
     * @param api RestSession being Initialized
     *
     * @throws ApiException on Driver-generated error conditions
     */
    public void initialize(AbstractRestSession api)
        throws ApiException
    {
        resolveBaseUri(api);
    }

    /**
     * Override point for implementation tasks after initialization; does nothing by default.
     *
     * @param api RestSession being initialized
     *
     * @throws ApiException on Driver-generated error conditions.
     */
    public void finish(AbstractRestSession api)
        throws ApiException
    {
    }

    /**
     * Returns the current ZephyrMetadata profile, creating it on first use.
     *
     * @return The ZephyrMetadata profile object to use with this session
     */
    public ZephyrMetadata getMetadata(AbstractRestSession session)
        throws ApiException
    {
        // Metadata is built lazily, once per handler. The lock keeps concurrent first calls from
        // each creating one.
        synchronized (this) {
            if (metadata == null) {
                metadata = new ZephyrMetadata(profile);
            }
        }

        return metadata;
    }

    /**
     * Checks that the retrieved metadata contains at least one table definition.
     *
     * @param session RestSession initializing the {@link ZephyrMetadata profile}.
     * @param metadata MetaObjectMap containing the retrieved metadata.
     */
    public void checkProfile(AbstractRestSession session,
                             NativeMetaObjectMap metadata)
        throws ApiException
    {
        // An empty map fails with an unchecked exception rather than an ApiException.
        if (metadata.getObjectCount() == 0) {
            throw new RuntimeException("Missing table definitions in profile for driver " + profile.getDriver());
        }
    }

    /**
     * Hook called with each outgoing request; does nothing by default.
     */
    public void beforeRequest(final HttpRequestBase request,
                              final OperationType operationType)
        throws ApiException
    {
    }

    /**
     * Hook for inspecting the raw HTTP response; does nothing by default.
     */
    public void examineHttpResponse(final CloseableHttpResponse response,
                                    final OperationType operationType)
    {
    }

    /**
     * Hook called after a query request; does nothing by default.
     */
    public void afterRequest(final UriQuery query,
                             final RowCursor data,
                             final QueryStatement queryStatement)
        throws ApiException
    {
    }

    public String getBaseUri()
    {
        return baseUri;
    }

    /**
     * Returns an estimate of the number of table rows for a given table. Returning -1 means the
     * count is unknown.
     *
     * @param session Api Session to use for retrieving row count, if necessary
     * @param metaTable MetaTable to estimate rowcount for
     *
     * @return Estimated number of rows in supplied <tt>metaTable</tt>, according to a specific
     * implementation.
     */
    public long estimateRowCount(AbstractRestSession session, MetaTable metaTable)
    {
        // -1 tells callers the row count is unknown.
        return -1;
    }

    /**
     * Override point that returns whether the given expression of a query is accepted by this
     * Driver. Returns <tt>false</tt> by default.
     */
    public boolean acceptsQuery(AbstractRestSession session, QueryTree qt, Expression expr)
    {
        return false;
    }

    /**
     * Override point that returns whether the given expressions of a query are accepted by this
     * Driver as a batch. Returns <tt>false</tt> by default.
     */
    public boolean acceptsQueryBatch(AbstractRestSession session, QueryTree qt, Expression[] exprs)
    {
        return false;
    }

    /**
     * Error hook; does nothing and throws nothing by default.
     */
    public void onError(String driverMessage,
                        Exception exception,
                        long responseTime)
        throws ApiException
    {
    }

    /**
     * The default never returns a result; it always throws noSuchTable for the queried object's
     * name.
     */
    public ArrayList<String[]> queryUnsupported(AbstractRestSession aspect,
                                                QueryStatement state,
                                                ZephyrErrorFactory errorFactory,
                                                RowCursor cursor)
        throws ApiException
    {
        // By default, throw a "There is no table" exception for the queried object.
        throw errorFactory.noSuchTable(state.getQueryMetaObject().getName());
    }

    /**
     * Query start and query error hooks; both do nothing by default.
     */
    public void onQueryStart(AbstractRestSession api,
                             BatchHandle query)
        throws ApiException
    {
    }

    public void onQueryError(AbstractRestSession api,
                             BatchHandle query,
                             Throwable err)
        throws ApiException
    {
    }

    public final ConfigProperties getConfigOptions() {
        return configOptions;
    }

    /**
     * By default the message comes only from the translator's status text, and content and isFatal
     * do not affect the result.
     */
    public ApiException buildHttpError(final OperationType opType,
                                       final StatusTranslator translator,
                                       final HttpResponseData response,
                                       final HttpRequestBase request,
                                       final String content,
                                       boolean isFatal)
    {
        final String message = translator.statusMessage(response);
        final ApiException result =
            errors.restHttpError(request, response, message);

        return result;
    }

    /**
     * Insert and update both build a JSON body through buildRequest and differ only in the
     * operation type.
     */
    protected ResponseData buildInsert(final ZephyrConnection api,
                                       final MetaObject metaObject,
                                       final ColumnMetadata[] metadata,
                                       final int rowCount,
                                       final Object[] valueArray)
    {
        return buildRequest(api, metadata, rowCount, valueArray, OperationType.INSERT);
    }

    protected ResponseData buildUpdate(final ZephyrConnection api,
                                       final MetaObject metaObject,
                                       final ColumnMetadata[] metadata,
                                       final int colCount,
                                       final Object[] valueArray)
    {
        return buildRequest(api, metadata, colCount, valueArray, OperationType.UPDATE);
    }

    /**
     * Returns null by default; handlers that support queries override this.
     */
    protected ResponseData buildQuery(final ZephyrConnection api,
                                      final TableMetaObject metaObject,
                                      final ColumnMetadata[] metadata,
                                      final int colCount,
                                      final Object[] valueArray)
    {
        // By default, no-op

        return null;
    }

    protected ResponseData buildRequest(final ZephyrConnection api,
                                        final ColumnMetadata[] metaData,
                                        final int colCount,
                                        final Object[] valueArray,
                                        final OperationType gem)
    {
        final ObjectNode jsonRoot = StringUtils.OBJECT_MAPPER.createObjectNode();
        final ResponseData response = new ResponseData();

        // The body counts as complete only when fillJsonBody reports so. The JSON text is taken
        // after filling.
        response.setComplete(ResponseParser.fillJsonBody(jsonRoot,
                                                         api,
                                                         metaData,
                                                         colCount,
                                                         valueArray,
                                                         gem));

        response.setContent(jsonRoot.toString());

        return response;
    }

    protected ResponseData buildEntityRequest(final ZephyrConnection api,
                                              final ColumnMetadata[] metaData,
                                              final int colCount,
                                              final Object[] valueArray,
                                              final OperationType gem)
    {
        final ResponseData response = new ResponseData();

        // Entity requests are always marked incomplete and carry their body as an entity rather
        // than as content.
        response.setComplete(false);

        response.setEntity(ResponseParser.buildEntity(api, metaData, colCount, valueArray, gem));

        return response;
    }

    public AbstractPagedReader createCursor(final ZephyrConnection api, final QueryTree queryTree,
                                          final QueryStatement queryStatement)
    {
        return new ZephyrResultReader(api, queryTree, queryStatement);
    }
}
