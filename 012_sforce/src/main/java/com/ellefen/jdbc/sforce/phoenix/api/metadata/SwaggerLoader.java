/*
 * Loads JSON API description documents as Jackson trees and expands their "$ref" and "$call"
 * entries in place. loadTree reads from the session's file persistence store or hands off to
 * fetchTree, which asks the REST session for JSON and retries with YAML media types, or, with no
 * session, reads a local file, a "res:" resource or a URL through loadFromLocation. Input that
 * starts with '{' or a UTF-8 BOM is passed through normalizeJson, which drops carriage returns and
 * escapes raw newlines and tabs inside string literals before Jackson parses it. resolveReferences
 * then walks the tree recursively, copying the fields of each reference target or of JSON written
 * by a ResponseWritable class into the referring object, and keeps a stack of reference labels to
 * stop on cycles. RequestorAdapter and ResponseWrapper let those classes send requests through the
 * same session.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.sforce.externals.org.apache.http.ProtocolVersion;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpGet;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.HttpTransport;
import com.ellefen.jdbc.sforce.phoenix.api.JsonResponse;
import com.ellefen.jdbc.sforce.phoenix.api.MetadataApi;
import com.ellefen.jdbc.sforce.phoenix.api.ResponseWritable;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.core.JsonStreamParser;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.RequestMode;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.logging.Level;
import java.util.regex.Pattern;

/**
 * The Class SwaggerLoader. Performs work related to loading Swagger files.
 *
 */
public class SwaggerLoader
{

    /**
     * Load tree.
     *
     * @param session the session
     * @param location the location
     * @return the json node
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public JsonNode loadTree(final AbstractRestSession session, final String location) throws IOException
    {
        // The persistence store is used only when there is a session, persistence is enabled and
        // no REST config URL is set; in every other case the location is fetched or read directly.
        if ((session != null) && session.isCloudDbPersistenceEnabled() && session.getRESTConfigUrl() == null)
        {
            // Here the location names an entry in the persistence store, so a null or empty name
            // is rejected before any read.
            if (StringUtils.isNullOrEmpty(location))
                throw new IOException("REST Config file name cannot be null when cloud persistence info is set");

            try (InputStream in = session.getFilePersistence().getInputStream(location))
            {

                // The bytes are normalized before parsing, so raw newlines and tabs inside JSON
                // strings do not make Jackson reject the document.
                final byte[] data = readUtf8Bytes(in);
                return StringUtils.JSON_MAPPER.readTree(data);
            }
            catch (FileNotFoundException e)
            {
                // A missing persisted entry is reported as error 9612 instead of a bare
                // FileNotFoundException.
                throw ErrorFactory.newException(null, e, 9612);
            }
        }
        else
            return fetchTree(session, location);
    }

    private JsonNode fetchTree(final AbstractRestSession session, final String location) throws IOException
    {
        // Without a session no HTTP request can be made, so the location is read as a file path, a
        // "res:" resource or a URL.
        if (session == null)
            return loadFromLocation(location);

        final HttpGet request = new HttpGet(location);
        request.setHeader(StringUtils.JSON_ACCEPT_HEADER);
        request.setHeader(StringUtils.COMMON_HEADER);

        HttpResponseData response = null;

        // Try to get the Swagger in JSON format.  Fall back to YAML if necessary.
        try
        {
            // STREAM_JSON mode lets the raw content be read as a stream and normalized, the same
            // way as a persisted file.
            response = session.doREST(request, OperationType.API, null, RequestMode.STREAM_JSON, "readSwagger");
            final byte[] data = readUtf8Bytes(response.getContent2());
            return StringUtils.JSON_MAPPER.readTree(data);
        }
        catch (Exception ignore)
        {
            // Fall back to YAML format.
            request.setHeader("Accept",
                    "application/yaml;q=0.5,text/yaml;q=0.5,application/x-yaml;q=0.5,text/x-yaml;q=0.5,application/xml;q=0.3");
            // Any failure of the JSON attempt, whether a transport, read or parse error, reaches
            // this retry, and errors from the retry propagate to the caller.
            request.setHeader(StringUtils.COMMON_HEADER);
            // AUTO mode leaves the conversion of a YAML or XML body to the session, and this
            // result skips normalizeJson.
            return session.doREST(request, OperationType.API, null, RequestMode.AUTO, "readSwagger").getBody();
        }
    }

    private JsonNode loadFromLocation(final String location) throws IOException
    {
        // Declared outside the try so the finally block can close whichever stream is current,
        // including the BufferedInputStream wrapper.
        InputStream in = null;

        try
        {
            // An existing file takes precedence, so the "res:" prefix is honoured only when no
            // file of that name exists.
            final File file = new File(location);
            if (file.exists())
                in = new FileInputStream(file);
            else if (location.startsWith("res:"))
                in = AbstractRestSession.getResourceStream(null, null, location);
            else
                in = new URL(location).openStream();

            // Both signature checks peek with mark and reset, which needs mark support; without
            // the wrapper the peeked bytes would be lost to the parser.
            if (!in.markSupported())
                in = new BufferedInputStream(in);

            // Input whose first bytes match a UTF-8 signature (an optional BOM, then '{') goes
            // through normalization and Jackson. A UTF-16 or UTF-32 signature goes straight to
            // Jackson, which detects the encoding. Anything else, including JSON with leading
            // whitespace, goes to JsonStreamParser.
            if (hasUtf8Signature(in))
                return StringUtils.JSON_MAPPER.readTree(readUtf8Bytes(in));
            // A stream that matches neither check, for example JSON with leading spaces, goes to
            // JsonStreamParser.
            return hasBomSignature(in) ? StringUtils.JSON_MAPPER.readTree(in) : new JsonStreamParser().parse(in);
        }
        catch (final MalformedURLException e)
        {
            // Only the new URL branch can raise this, when the location is neither an existing
            // file nor a "res:" name.
            throw ErrorFactory.malformedURLException(e, location);
        }
        finally
        {
            StringUtils.closeQuietly(in);
        }
    }

    /**
     * Casts are needed because Java bytes are signed, so values above 127 need an explicit (byte)
     * conversion.
     */
    private static final byte BOM_FF = (byte)0xff;
    private static final byte BOM_FE = (byte)0xfe;

    /**
     * Rows are byte prefixes compared with the first eight input bytes; hasUtf8Signature refers to
     * rows 0 and 1 by index, so reordering the table changes which inputs are normalized.
     */
    private static final byte[][] bomSignatures =
        {
            // No BOM, just standard JSON.
            { '{' },

            // UTF-8 BOM
            { (byte)0xef, (byte)0xbb, (byte)0xbf, '{' },

            // Various forms of UTF-32 BOM
            { 0, 0, BOM_FE, BOM_FF, 0, 0, 0, '{' },  // 1234
            { BOM_FF, BOM_FE, 0, 0, '{', 0, 0, 0 },  // 4321
            { 0, 0, BOM_FF, BOM_FE, 0, 0, '{', 0 },  // 2143
            { BOM_FE, BOM_FF, 0, 0, 0, '{', 0, 0  }, // 3412

            // Various forms of UTF-16 BOM
            { BOM_FE, BOM_FF, 0, '{' },
            { BOM_FF, BOM_FE, '{', 0 }
        };

    /**
     * Peeks at up to eight bytes, the longest signature, and resets so the parser still sees the
     * whole stream.
     */
    private static boolean hasBomSignature(final InputStream in) throws IOException
    {
        in.mark(8);
        final byte[] test = StringUtils.readFully(in, new byte[8]);
        in.reset();

        // Returns on the first matching row; in loadFromLocation rows 0 and 1 have already been
        // ruled out by hasUtf8Signature before this runs.
        for (final byte[] signature : bomSignatures)
        {
            if (startsWith(test, signature))
                return true;
        }

        return false;
    }

    /**
     * Like hasBomSignature, but true only for the plain and UTF-8 BOM signatures.
     */
    private static boolean hasUtf8Signature(final InputStream in) throws IOException
    {
        in.mark(8);
        final byte[] test = StringUtils.readFully(in, new byte[8]);
        in.reset();

        return startsWith(test, bomSignatures[0]) || startsWith(test, bomSignatures[1]);
    }

    /**
     * Only the first match.length bytes are compared, and a signature longer than the buffer never
     * matches; for example, a buffer of '{', '"', 'a' matches the single-byte row { '{' }.
     */
    private static final boolean startsWith(final byte[] buffer, final byte[] match)
    {
        if (match.length > buffer.length)
            return false;

        for (int i = 0; i < match.length; i++)
        {
            if (buffer[i] != match[i])
                return false;
        }

        return true;
    }

    /**
     * Decodes the input as UTF-8, normalizes it and re-encodes it as UTF-8 bytes for Jackson;
     * closing the reader also closes the input stream.
     */
    static byte[] readUtf8Bytes(final InputStream in) throws IOException
    {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        try (final Reader reader = new InputStreamReader(in, StringUtils.UTF8))
        {
            // The writer must be closed before toByteArray so that its buffered encoder output is
            // flushed into out; otherwise the tail of the document could be missing.
            try (final Writer utf8 = new OutputStreamWriter(out, StringUtils.UTF8))
            {
                normalizeJson(reader, utf8);
            }
        }

        return out.toByteArray();
    }

    /**
     * Copies the text one character at a time and tracks with inString whether the current
     * character lies inside a string literal.
     */
    private static void normalizeJson(final Reader reader, final Writer writer) throws IOException
    {
        int c = reader.read();
        boolean inString = false;

        while (c != -1)
        {
            switch (c)
            {
                // A backslash and the character after it are copied as a pair, so an escaped quote
                // such as \" never toggles inString.
                case '\\':
                    c = reader.read();
                    writer.write('\\');
                    writer.write(c);
                    break;

                case '"':
                    // Every unescaped quote opens or closes a string literal.
                    inString = !inString;
                    writer.write('"');
                    break;

                // Carriage returns are dropped both inside and outside strings, so CRLF line ends
                // become plain LF.
                case '\r':
                    // ignore
                    break;

                // Inside a string, a raw newline becomes the two characters backslash and n; for
                // example, "a", LF, "b" in quotes is written as a\nb, while outside strings the
                // newline is kept as whitespace.
                case '\n':
                    if (inString)
                    {
                        writer.write('\\');
                        c = 'n';
                    }
                    writer.write(c);
                    break;

                // Tabs follow the same rule as newlines: escaped as \t inside strings and copied
                // unchanged outside.
                case '\t':
                    if (inString)
                    {
                        writer.write('\\');
                        c = 't';
                    }
                    writer.write(c);
                    break;

                default:
                    writer.write(c);
                    break;
            }

            c = reader.read();
        }
    }

    /**
     * Resolve references.
     *
     * @param session the session
     * @param api the api
     * @param location the location
     * @param tree the tree
     * @param requestorMap the requestor map
     * @return true, if successful
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public boolean resolveReferences(final AbstractRestSession session, final MetadataApi api, final String location,
            final JsonNode tree, final Map<String, Class<? extends ResponseWritable>> requestorMap) throws IOException
    {
        // Starts with an empty label stack, so only references on the current descent path count
        // as cycles.
        return resolveNode(session, api, location, tree, tree, new Stack<String>(), requestorMap);
    }

    /**
     * tree is the document that '#' pointers resolve against; it is replaced when an external
     * document is loaded, so pointers found inside that document resolve within it. A false result
     * means a cycle was found and stops the whole walk.
     */
    private boolean resolveNode(final AbstractRestSession session, final MetadataApi api, final String location, JsonNode tree,
            final JsonNode node, final Stack<String> refPath, final Map<String, Class<? extends ResponseWritable>> requestorMap) throws IOException
    {
        // Only object nodes can carry "$ref" or "$call"; arrays and scalars get null here and are
        // only descended into.
        final ObjectNode objectNode = (node == null) ? null : (node.isObject() ? (ObjectNode)node : null);
        JsonNode refNode = getRefNode(objectNode);
        // A valid "$ref" takes precedence, and "$call" is looked at only when there is none.
        Class<? extends ResponseWritable> requestor = (refNode != null) ? null : findCallClass(objectNode, session, requestorMap);
        String refPathLabel = null;
        // The stack size on entry is saved so that labels pushed for this node can be popped
        // before returning.
        final int depth = refPath.size();

        // The loop repeats because fields copied in may themselves hold a new "$ref" or "$call" on
        // the same object.
        while ((refNode != null) || (requestor != null))
        {
            ObjectNode resolved;

            if (refNode != null)
            {
                final String path = refNode.asText();

                // Check whether this is an external reference.
                final int hash = path.indexOf('#');

                if (hash > 0)
                {
                    // External reference found. Load it and continue.
                    final URL baseUrl = new URL(location);
                    final URL fullUrl = new URL(baseUrl, path.substring(0, hash));
                    final JsonNode refTree = fetchTree(session, fullUrl.toString());
                    refPathLabel = fullUrl.toString() + path;
                    resolved = resolvePointer(refTree, path.substring(hash + 2));
                    tree = refTree;
                }
                else
                {
                    // Intra-document reference: "#/defs/Pet" resolves the pointer defs/Pet in the
                    // current tree.
                    if (hash == 0)
                    {
                        // Relative intra-document reference.
                        refPathLabel = location + path;
                        resolved = resolvePointer(tree, path.substring(hash + 2));
                    }
                    else
                    {
                        // Reference to entire external document (no reference fragment).
                        final URL baseUrl = new URL(location);
                        final URL fullUrl = new URL(baseUrl, path);
                        tree = fetchTree(session, fullUrl.toString());
                        refPathLabel = fullUrl.toString();
                        resolved = (ObjectNode)tree;
                    }
                }

                // A label already on the stack means the reference leads back into itself, so the
                // walk stops with false instead of expanding forever.
                if ((refPathLabel != null) && refPath.contains(refPathLabel))
                    return false;
                if (refPathLabel != null)
                    refPath.push(refPathLabel);

                // Remove the reference rather than just replacing it.
                objectNode.remove("$ref");
            }
            else
            {
                // Not a reference: the Swagger fragment is produced by the $call class.
                StringWriter json = new StringWriter();

                try
                {
                    // The class is built with its no-argument constructor and given an adapter so
                    // it can issue requests through this session.
                    ResponseWritable writable = requestor.newInstance();
                    writable.setTransport(new RequestorAdapter(session, api));
                    writable.writeTo(json);

                    final byte[] data = json.toString().getBytes(StringUtils.UTF8);
                    json = null; // Ensure the buffer is garbage collectable.
                    // The written JSON must be an object; any other top-level value fails the cast
                    // and is reported below as error 9954.
                    resolved = (ObjectNode)StringUtils.JSON_MAPPER.readValue(data, JsonNode.class);
                    writable = null;
                    objectNode.remove("$call");
                }
                catch (final Exception e)
                {
                    // "$call" is still present here, because it is removed only after success, so
                    // its name can go into the error.
                    throw ErrorFactory.newException(null, e, 9954, new Object[] { objectNode.get("$call").asText() });
                }

                objectNode.remove("$call");
            }

            // Copy the resolved values into the referring node.
            if (resolved != null)
            {
                final Iterator<Map.Entry<String, JsonNode>> values = resolved.fields();
                while (values.hasNext())
                {
                    final Map.Entry<String, JsonNode> entry = values.next();
                    // Deep copies keep later edits to this node from changing the target or any
                    // other node that refers to it.
                    objectNode.set(entry.getKey(), entry.getValue().deepCopy());
                }
            }

            refNode = getRefNode(objectNode);
            requestor = (refNode != null) ? null : findCallClass(objectNode, session, requestorMap);
        }

        // Children are visited after this node's own expansion, so fields copied in are resolved
        // too.
        if ((node != null) && node.isArray())
        {
            for (int i = 0; i < node.size(); i++)
            {
                if (!resolveNode(session, api, location, tree, node.get(i), refPath, requestorMap))
                    return false;
            }
        }
        else if (objectNode != null)
        {
            // Field names are collected first, and each child is then looked up by name before the
            // recursive call.
            final List<String> names = new LinkedList<>();
            final Iterator<String> nameIt = objectNode.fieldNames();
            while (nameIt.hasNext())
                names.add(nameIt.next());

            for (final String name : names)
            {
                if (!resolveNode(session, api, location, tree, objectNode.get(name), refPath, requestorMap))
                    return false;
            }
        }

        // Popping back to the entry depth lets sibling nodes refer to the same target; for
        // example, two properties that both use "#/defs/Pet" are both expanded.
        refPath.setSize(depth);
        return true;
    }

    /**
     * Accepted "$ref" values start with three to five lowercase letters and a colon, or with '#';
     * a relative value such as other.json#/Pet fails the pattern and stays an ordinary field.
     */
    private static final Pattern refPattern = Pattern.compile("^([a-z]{3,5}:|#).*");

    private JsonNode getRefNode(final ObjectNode node)
    {
        final JsonNode refNode = (node == null) ? null : node.get("$ref");
        return ((refNode != null) && refNode.isTextual() && refPattern.matcher(refNode.asText()).matches()) ? refNode : null;
    }

    /**
     * Looks the "$call" name up in requestorMap first, then as a class name; with no session it
     * returns null, so "$call" is expanded only when requests can be made.
     */
    private Class<? extends ResponseWritable> findCallClass(final ObjectNode node, final AbstractRestSession session,
        final Map<String, Class<? extends ResponseWritable>> requestorMap)
    {
        if ((node == null) || (session == null))
            return null;

        final JsonNode callNode = node.get("$call");
        if ((callNode == null) || !callNode.isTextual())
            return null;

        Class<? extends ResponseWritable> callClass = (requestorMap == null) ? null : requestorMap.get(callNode.asText());

        if (callClass == null)
        {
            try
            {
                callClass = loadClass(callNode.asText());
            }
            catch (final ClassNotFoundException e)
            {
                // An unknown class is only logged at CONFIG, and the "$call" field then stays in
                // the tree as plain data.
                if (session.logBuilder.isConfigLoggable())
                    session.logBuilder.startLogMessage("No class match").addLogPair("$call", callNode.asText()).log(Level.CONFIG,
                            "MetaSwagger.getCall", e);
            }
        }

        return callClass;
    }

    private static Class<ResponseWritable> loadClass(final String name) throws ClassNotFoundException
    {
        // initialize is false, so static initializers do not run here; a class that is not a
        // ResponseWritable is reported as ClassNotFoundException and treated as no match.
        final Class<?> candidate = Class.forName(name, false, SwaggerLoader.class.getClassLoader());

        if (!ResponseWritable.class.isAssignableFrom(candidate))
            throw new ClassNotFoundException(name);

        return (Class<ResponseWritable>)candidate;
    }

    private ObjectNode resolvePointer(final JsonNode tree, final String pointerPath)
    {
        // If the pointer finds nothing, it is tried again with a leading '#' removed or added; for
        // example, defs/Pet is retried as #defs/Pet.
        ObjectNode resolved = (ObjectNode)StringUtils.findByPointer(tree, pointerPath);

        if (resolved == null)
        {
            if (pointerPath.startsWith("#"))
                resolved = (ObjectNode)StringUtils.findByPointer(tree, pointerPath.substring(1));
            else
                resolved = (ObjectNode)StringUtils.findByPointer(tree, '#' + pointerPath);
        }

        return resolved;
    }

    /**
     * The Class RequestorAdapter. Lets $call classes issue requests through the REST session.
     */
    private final static class RequestorAdapter implements HttpTransport
    {

        /** The rest session. */
        private final AbstractRestSession restSession;

        /** The service context. */
        private final MetadataApi serviceContext;

        /**
         * Instantiates a new requestor adapter.
         *
         * @param restSession the rest session
         * @param api the api
         */
        private RequestorAdapter(final AbstractRestSession restSession, final MetadataApi api)
        {
            this.restSession = restSession;
            serviceContext = api;
        }

        /* (non-Javadoc)
         * @see com.ellefen.jdbc.sforce.phoenix.api.HttpTransport#execute(HttpRequestBase)
         */
        @Override
        public final JsonResponse execute(final HttpRequestBase request)
        {
            // The request text is captured before the headers change, for the log entry written
            // below.
            String uri = request.toString();

            request.setHeader(StringUtils.JSON_ACCEPT_HEADER);
            request.setHeader(StringUtils.COMMON_HEADER);
            request.setHeader(StringUtils.CONTENT_TYPE_HEADER);

            // Execute JSON request and log.
            HttpResponseData response = null;

            // The finally block writes the URI, plus the status code when a response arrived, even
            // when doREST throws.
            try
            {
                response = restSession.doREST(request, OperationType.API, null, RequestMode.JSON, "Requestor");
            }
            finally
            {
                restSession.logBuilder.startLogMessage();

                restSession.logBuilder.addLogPair("uri", uri);

                if (response != null)
                    restSession.logBuilder.addLogPair("code", response.getStatusCode());

                restSession.logBuilder.log(Level.CONFIG, "requestJSON");
            }

            // response is non-null here, because a failed doREST would have propagated before this
            // line.
            return new ResponseWrapper(response);
        }

        /* (non-Javadoc)
         * @see com.ellefen.jdbc.sforce.phoenix.api.HttpTransport#resolveName(java.lang.String)
         */
        @Override
        public String resolveName(final String path)
        {
            try
            {
                // Builds the full service address for a relative path with the session's builder
                // in the context of this API.
                return restSession.getAugmentedServiceNameBuilder(path, null, serviceContext).build().toString();
            }
            catch (final URISyntaxException e)
            {
                throw ErrorFactory.uriSyntaxException(e);
            }
        }

        /* (non-Javadoc)
         * @see com.ellefen.jdbc.sforce.phoenix.api.HttpTransport#log(java.util.logging.Level, java.lang.String)
         */
        @Override
        public void log(final Level level, final String message)
        {
            // Messages from a "$call" class are logged under a fixed source name through the
            // session's log builder.
            restSession.logBuilder.startLogMessage().addText(message).log(level, "MetaSwagger.requestor");
        }

        /* (non-Javadoc)
         * @see com.ellefen.jdbc.sforce.phoenix.api.HttpTransport#isLoggable(java.util.logging.Level)
         */
        @Override
        public boolean isLoggable(final Level level)
        {
            return restSession.logBuilder.isLoggable(level);
        }
    }

    /**
     * The Class ResponseWrapper.
     */
    private static class ResponseWrapper implements JsonResponse
    {

        /** The response. */
        private final HttpResponseData response;

        /**
         * Instantiates a new response wrapper.
         *
         * @param response the response
         */
        private ResponseWrapper(final HttpResponseData response)
        {
            // Every getter delegates to this response, and getJson returns the body that the
            // session has already parsed.
            this.response = response;
        }

        /* (non-Javadoc)
         * @see com.ellefen.jdbc.sforce.phoenix.api.JsonResponse#getProtocolVersion()
         */
        @Override
        public final ProtocolVersion getProtocolVersion()
        {
            return response.getProtocolVersion();
        }

        /* (non-Javadoc)
         * @see com.ellefen.jdbc.sforce.phoenix.api.JsonResponse#getStatusCode()
         */
        @Override
        public final int getStatusCode()
        {
            return response.getStatusCode();
        }

        /* (non-Javadoc)
         * @see com.ellefen.jdbc.sforce.phoenix.api.JsonResponse#getReasonPhrase()
         */
        @Override
        public final String getReasonPhrase()
        {
            return response.getReasonPhrase();
        }

        /* (non-Javadoc)
         * @see com.ellefen.jdbc.sforce.phoenix.api.JsonResponse#getJson()
         */
        @Override
        public JsonNode getJson()
        {
            return response.getBody();
        }
    }
}
