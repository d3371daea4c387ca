package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpMethod;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;
import com.ellefen.jdbc.sforce.phoenix.api.data.Value;
import com.ellefen.jdbc.sforce.phoenix.api.data.ValueFactory;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Internal representation of an endpoint definition.
 * <p>
 * Endpoints are designed to be immutable, so one instance can safely be shared by many threads.
 */
public class Endpoint
{
    /**
     * The method of this endpoint.
     */
    private final HttpMethod method;

    /**
     * The contents of the URI as they appear in the endpoint definition.
     */
    private final String uri;

    /**
     * The results URI suffix, or <code>null</code>.
     */
    private final String suffix;

    /**
     * Whether this is an <em>identity</em> endpoint, or not
     */
    private final boolean identity;

    /**
     * Whether this is a non-identity endpoint whose URI contains no named filters, or not.
     */
    private final boolean emptyOptions;

    /**
     * This Endpoint's expansion holder objects, or <code>null</code>.
     *
     * @see #getExpansions()
     */
    private Map<ColumnMetadata, Object> expansions;

    /**
     * Marker that may wrap an expansion value; it is stripped when the wrapped value is longer
     * than the column precision.
     */
    public static final String NULL_ESCAPE = "%00";

    /**
     * Set used as the filters when none are used by the endpoint.
     */
    private static final Set<String> EMPTY_FILTERS = new EmptySet<String>();

    /**
     * Enum value string of all {@link HttpMethod} values, including <em>IDENTITY</em>.
     */
    private static final String ALL_METHODS;

    /**
     * Ordinal of the <em>GET</em> enum value.
     */
    private static final int GET_ORDINAL;

    static {
        // IDENTITY comes first so its list index is 0 and every HttpMethod's list index is its
        // ordinal plus one; parse relies on this offset.
        StringBuilder buffer = new StringBuilder("IDENTITY");

        int ordinal = -1;

        for (HttpMethod gem : HttpMethod.values()) {
            buffer.append(',').append(gem.name());

            // GET_ORDINAL lets the IDENTITY keyword map onto the GET enum value.
            if (gem == HttpMethod.GET) {
                ordinal = gem.ordinal();
            }
        }

        ALL_METHODS = buffer.toString();

        GET_ORDINAL = ordinal;
    }

    /**
     * Creates a new Endpoint from a raw endpoint definition string.
     *
     * @param profile profile containing the Driver that is parsing the endpoint
     * @param token raw Endpoint definition
     * @param isListOfAll whether the endpoint is treated as an identity endpoint even without the
     * <em>IDENTITY</em> keyword
     */
    public Endpoint(DriverFactoryBase profile, String token, boolean isListOfAll)
    {
        // Parsing without named filters sets options to EMPTY_FILTERS for a URI with no '{' and to
        // null otherwise, which is what emptyOptions tests.
        EndpointSpec spec = parse(profile, token, false);

        this.method    = spec.method;
        this.uri       = spec.uri;
        this.suffix    = spec.suffix;
        // A list-of-all endpoint counts as identity but keeps the method it was parsed with.
        this.identity  = isListOfAll || spec.identity;
        this.emptyOptions = !(isListOfAll || spec.identity) && spec.options != null && spec.options
                .isEmpty();
    }

    /**
     * Creates a new copy of an Endpoint from an EndpointSpec object.
     *
     * @param spec EndpointSpec object to copy
     */
    public Endpoint(EndpointSpec spec)
    {
        method = spec.method;
        uri = spec.uri;
        suffix = spec.suffix;
        identity = spec.identity;
        // Any empty options set gives emptyOptions. This includes the empty set parse collects
        // when getNamedFilters is true and the URI has no complete {...} group.
        emptyOptions = !spec.identity && spec.options != null && spec.options.isEmpty();
    }

    /**
     * Parses a raw Endpoint definition into an EndpointSpec object representing the parsed token
     * information.
     *
     * @param profile profile of the Driver that is parsing the endpoint.
     * @param token raw endpoint string to be parsed.
     * @param getNamedFilters whether named filter groups should be collected or presorted into
     * fixed/non-fixed.
     *
     * @return an EndpointSpec object representing the parsed endpoint.
     */
    public static EndpointSpec parse(DriverFactoryBase profile,
                                     String token,
                                     boolean getNamedFilters)
    {
        // Surrounding blanks are dropped before the split into at most method, URI and suffix.
        token = token.trim();

        // "Method URI suffix?"
        final String[] tokens = StringUtils.split(token, 0, ' ', 3, true);

        int i = 0;
        boolean identity = false;

        int methodIdx = -1;

        // The first token is tried as a method only when there are at least two tokens, so a lone
        // token is always the URI. The match ignores case, so "post /items" gives POST.
        if (tokens.length > 1 &&
            (methodIdx = StringUtils.indexInList(ALL_METHODS, tokens[i].toUpperCase(), ',')) > -1) {
            i++;
        }

        // List index 0 is IDENTITY, which is sent as GET with the identity flag set.
        if (methodIdx == 0) {
            // translate from identity index to regular GET index
            methodIdx = GET_ORDINAL;

            identity = true;
        }
        else if (methodIdx > 0) {
            // methodIdx is ok - just decrement for enum index conversion
            --methodIdx;
        }

        // If no method was recognised, i is still 0 and the first token is the URI.
        final String url = tokens[i++];

        String suffix = null;

        // An explicit suffix wins. Otherwise only a ZephyrDriver profile supplies a default
        // results URL, and any other profile leaves the suffix null.
        if (i < tokens.length) {
            suffix = tokens[i];
        }
        else {
            if (profile instanceof ZephyrDriver) {
                suffix = ((ZephyrDriver) profile).getResultsUrl();
            }
        }

        int filterIdx = url.indexOf('{');

        Set<String> filters = null;

        if (getNamedFilters) {
            filters = new HashSet<>();

            int endIdx = filterIdx == -1 ? -1 : url.indexOf('}', filterIdx + 1);

            while (endIdx > -1) {
                filters.add(url.substring(filterIdx + 1, endIdx));

                endIdx    = (filterIdx = url.indexOf('{', endIdx + 1)) == -1 ? -1 : url.indexOf('}', filterIdx + 1);
            }
        }
        else {
            // just mark filters as non-fixed/fixed
            filters = filterIdx == -1 ? EMPTY_FILTERS : null;
        }

        // An endpoint string without a leading method defaults to GET.
        return new EndpointSpec(
            methodIdx == -1
                ? HttpMethod.GET
                : HttpMethod.values()[methodIdx],
            url,
            suffix,
            filters,
            identity);
    }

    /**
     * Create a copy of an Endpoint at an explicitly expanded path.
     *
     * @param pathExpansion expanded path and expansion holders
     * @param endpoint original Endpoint object
     */
    private Endpoint(PathExpansion pathExpansion, Endpoint endpoint)
    {
        // An expanded copy differs from its source only in uri and expansions.
        this.method       = endpoint.method;
        this.uri          = pathExpansion.uri;
        this.expansions   = pathExpansion.map;
        this.suffix       = endpoint.suffix;
        this.identity     = endpoint.identity;
        this.emptyOptions = endpoint.emptyOptions;
    }

    @Override
    public String toString()
    {
        return format(HttpMethod.GET);
    }

    /**
     * Returns this Endpoint as a formatted string, using the supplied method symbol.
     *
     * @param referentGem enum symbol that is omitted from the output when it equals the method
     * used by the endpoint
     *
     * @return A formatted Endpoint representation.
     */
    public String format(HttpMethod referentGem)
    {
        StringBuilder result = new StringBuilder();

        // Identity endpoints always print IDENTITY instead of their method. Other methods are left
        // out when they equal referentGem, so toString drops GET, which parse restores by default.
        if (identity) {
            result.append("IDENTITY ");
        }
        else if (method != referentGem) {
            result.append(method).append(' ');
        }

        result.append(uri.replace("/*}", "}")); // fix for empty named filter

        if (suffix != null) {
            result.append(' ').append(suffix);
        }

        return result.toString();
    }

    /**
     * Returns this Endpoint's <em>method</em> column value.
     *
     * @return Enum symbol for this Endpoint's <em>method</em>.
     */
    public HttpMethod getMethod()
    {
        return method;
    }

    /**
     * Returns this Endpoint's <em>uri</em> column value.
     *
     * @return String representing the path part of this endpoint.
     */
    public String getUri()
    {
        return uri;
    }

    /**
     * Returns this Endpoint's <em>suffix</em> column value.
     *
     * @return String representing the results URI suffix that was explicitly supplied for this
     * endpoint, or <tt>null</tt>.
     */
    public String getSuffix()
    {
        return suffix;
    }

    /**
     * Returns whether this Endpoint is an Identity Endpoint.
     *
     * @return True if this is an Identity Endpoint, false otherwise
     */
    public boolean isIdentity()
    {
        return identity;
    }

    /**
     * Returns whether this Endpoint has an empty list of options. This occurs if this is not an
     * identity Endpoint and its URI contains no named filters.
     *
     * @return <tt>true</tt> if this endpoint has no options, <tt>false</tt> otherwise
     */
    public boolean isEmptyOptions()
    {
        return emptyOptions;
    }

    /**
     * Builds an array of Endpoints for this Endpoint path containing formatters
     * (i.e. <tt>/foo/{some/column}/bar/{some/column/2}/*</tt>), using the supplied
     * column values or parameters.
     *
     * @param session active RestSession
     * @param metaTable MetaTable the Endpoint was retrieved for
     * @param columnValues column/value map, or <tt>null</tt>
     * @param otherParams query parameter name/value map, or <tt>null</tt>
     *
     * @return One or more expanded Endpoints, or <tt>null</tt> if the path could not be fully
     * expanded for one or more reasons
     */
    public Endpoint[] expand(AbstractRestSession session,
                             MetaTable metaTable,
                             Map<ColumnMetadata, String[]> columnValues,
                             Map<String, String> otherParams)
    {
        List<PathExpansion> paths  = new LinkedList<PathExpansion>();

        // Expansion starts from the single unexpanded URI.
        paths.add(new PathExpansion(uri));

        // Empty maps become null so that expandRecursive can treat null as "no values left".
        return expandRecursive(session,
                               metaTable,
                               paths,
                               columnValues == null || columnValues.size() == 0 ? null : columnValues,
                               otherParams == null || otherParams.size() == 0 ? null : otherParams);
    }

    /**
     * Encapsulates each expanded path and the expansions that were used to generate it.
     */
    static class PathExpansion
    {
        String uri;

        Map<ColumnMetadata, Object> map;

        /**
         * Initializing constructor.
         *
         * @param uri Endpoint URI
         */
        public PathExpansion(String uri)
        {
            this.uri = uri;
        }

        /**
         * Clone/expansion constructor.
         *
         * @param session AbstractRestSession used to convert the expansion value
         * @param original original PathExpansion
         * @param gem Column metadata for the value currently being used to create the expansion
         * @param oldSeg formatter string to replace (i.e. "{dynamic/meta/path/*}")
         * @param newSeg replacement value to use
         */
        public PathExpansion(AbstractRestSession session,
                             PathExpansion original,
                             ColumnMetadata gem,
                             String oldSeg,
                             String newSeg)
        {
            // Every occurrence of oldSeg is replaced, so a token repeated in the URI gets the same
            // value each time.
            this.uri = original.uri.replace(oldSeg, newSeg);

            // When oldSeg is absent nothing is recorded, and map stays null if the original had
            // none.
            boolean isSame = uri.equals(original.uri);

            if (original.map != null) {
                // The map is copied so paths derived from the same original never share entries.
                map = new HashMap<ColumnMetadata, Object>(original.map);
            }
            else if (!isSame) {
                map = new HashMap<ColumnMetadata, Object>();
            }

            if (!isSame) {
                // Only the recorded value is unwrapped; the URI above already holds newSeg with
                // its markers. For example, with precision 3, "%00abc%00" is stored as "abc".
                if (newSeg.length() > gem.getPrecision() && newSeg.startsWith(NULL_ESCAPE) &&
                    newSeg.endsWith(NULL_ESCAPE)) {
                    // an n-th-NULL variant

                    newSeg = newSeg.substring(NULL_ESCAPE.length(),
                                              (newSeg.length() - NULL_ESCAPE.length()));
                }

                Value internalValue = ValueFactory.INSTANCE.ofString(gem.getName(),
                                                                     newSeg);

                // A later expansion of the same column replaces the value stored earlier.
                map.put(gem, gem.convertValue(session, internalValue));
            }
        }
    }

    /**
     * Returns the map representing the column values and parameters used to expand this Endpoint,
     * or <tt>null</tt> if this Endpoint was not created using {@link #expand(AbstractRestSession,
     * MetaTable, Map, Map)}.
     *
     * @return map of all expansions used to create this Endpoint.
     */
    public Map<ColumnMetadata, Object> getExpansions()
    {
        return expansions;
    }

    /**
     * Recursively builds the list of expanded Endpoints to be returned by
     * {@link #expand(AbstractRestSession, MetaTable, Map, Map)}.
     * <p>
     * Each call consumes one column value or parameter entry until the path contains no more
     * formatters or no more values are left.
     *
     * @param session AbstractRestSession used to convert expansion values
     * @param metaTable MetaTable to use
     * @param endpoints present iteration of expanded Endpoints
     * @param columnValues remaining column/value map, or <tt>null</tt>
     * @param queryParams remaining parameter name/value map, or <tt>null</tt>
     *
     * @return <tt>null</tt> if any part of the path could not be expanded, otherwise the
     * completely-expanded Endpoints
     */
    private Endpoint[] expandRecursive(AbstractRestSession session,
                                       MetaTable metaTable,
                                       List<PathExpansion> endpoints,
                                       Map<ColumnMetadata, String[]> columnValues,
                                       Map<String, String> queryParams)
    {
        if (endpoints == null) {
            // something was null - null necessary part of path

            return null;
        }
        else if (endpoints.get(0).uri.indexOf('{') == -1) {
            // we're finished - explode List to Array
            Endpoint[] expandedEndpoints = new Endpoint[endpoints.size()];

            int i = 0;

            for (PathExpansion expansion : endpoints) {
                expandedEndpoints[i++] = new Endpoint(expansion, this);
            }

            return expandedEndpoints;
        }
        else if (columnValues == null && queryParams == null) {
            // still have uri segments but no more potential values - bail

            return null;
        }

        ColumnMetadata gem;

        String path;
        String[] values;

        // Column values are consumed before query parameters, one entry per call, in the map's
        // iteration order.
        if (columnValues != null) {
            Iterator<Map.Entry<ColumnMetadata, String[]>> iter = columnValues.entrySet().iterator();

            Map.Entry<ColumnMetadata, String[]> entry = iter.next();

            gem = entry.getKey();

            path   = gem.getMetaPath().getPathString();
            values = entry.getValue();

            if (columnValues.size() == 1) {
                // last recursion

                columnValues = null;
            }
            else {
                // take the remaining columns

                Map<ColumnMetadata, String[]> newMap = new HashMap<ColumnMetadata, String[]>();

                // The remaining entries go into a new map, so the caller's map is never modified.
                while (iter.hasNext()) {
                    entry = iter.next();

                    newMap.put(entry.getKey(), entry.getValue());
                }

                columnValues = newMap;
            }
        }
        else {
            Iterator<Map.Entry<String, String>> iter = queryParams.entrySet().iterator();

            Map.Entry<String, String> entry = iter.next();

            path   = entry.getKey();
            // A parameter name is resolved to a column by name or metadata path. No match gives
            // null, and the entry is skipped below.
            gem    = findMetaPath(metaTable, path);
            // A query parameter always supplies exactly one value.
            values = new String[] { entry.getValue() };

            if (queryParams.size() == 1) {
                // last recursion

                queryParams = null;
            }
            else {
                // take the remaining columns

                Map<String, String> newMap = new HashMap<String, String>();

                while (iter.hasNext()) {
                    entry = iter.next();

                    newMap.put(entry.getKey(), entry.getValue());
                }

                queryParams = newMap;
            }
        }

        String fixedToken   = '{' + path + '}';

        // in case we matched a column by name (normalized) but the actual wildcard filter is still the metapath
        String wildcardName = gem == null ? null : '{' + gem.getMetaPath().getPathString() + '}';

        if (fixedToken.equals(wildcardName)) wildcardName = null; // make sure if they are the same we only check for one of them

        boolean matchesPath = endpoints.get(0).uri.contains(fixedToken);

        boolean matchesMetaOrName = (wildcardName != null && endpoints.get(0).uri.contains(wildcardName));


        // An entry that names no column, or whose token is not in the URI, is dropped and the
        // paths pass on unchanged.
        if (gem == null || (!matchesPath && !matchesMetaOrName)) {
            // check for other named value (i.e. /query?x={filterGroup/*})
            return expandRecursive(session,
                                   metaTable,
                                   endpoints,
                                   columnValues,
                                   queryParams);
        }

        // Each current path is combined with each value, so 2 paths and 3 values give 6 paths.
        List<PathExpansion> moreExpansions = new LinkedList<PathExpansion>();

        for (PathExpansion path2Expand : endpoints) {
            for (String value : values) {
                // When both tokens occur, the literal token is replaced in preference to the
                // metadata-path token.
                moreExpansions.add(new PathExpansion(session,
                                                     path2Expand,
                                                     gem,
                                                     matchesPath ? fixedToken : wildcardName,
                                                     value));
            }
        }

        return expandRecursive(session,
                               metaTable,
                               moreExpansions,
                               columnValues,
                               queryParams);
    }

    /**
     * Locates the column with the specified metadata path in a MetaTable.
     *
     * @param metaTable MetaTable containing the column metadata
     * @param token metadata path/name to retrieve the column metadata for
     *
     * @return {@link ColumnMetadata} with a matching name or metadata path, or <tt>null</tt> if the
     * specified path was not found
     */
    private ColumnMetadata findMetaPath(MetaTable metaTable, String token)
    {
        String start = token;
        String rest = token;

        if (token.endsWith("/*")) {
            rest = token.substring(0, token.length() - 2);
        }
        else {
            start = token + "/*";
        }

        ColumnMetadata metaPathMatch = null;

        for (ColumnMetadata column : metaTable.getColumns2()) {
            // A case-insensitive name match returns at once, ahead of any metadata-path match
            // found on an earlier column.
            if (column.getName().equalsIgnoreCase(rest)) return column;// column name match

            String colTok = column.getMetaPath().getPathString();

            // Metadata paths must match exactly, and only the first such column is kept.
            if (metaPathMatch == null && (colTok.equals(rest) || colTok.equals(start)))
            {
                 metaPathMatch = column;
            }
        }
        return metaPathMatch;
    }
}
