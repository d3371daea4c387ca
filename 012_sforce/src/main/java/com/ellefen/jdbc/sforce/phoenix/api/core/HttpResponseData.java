/*
 * Holds one HTTP response: the status line, headers, charset, retry delay and cache expiry are
 * captured in the constructor, and the body is then interpreted in a requested RequestMode.
 * parseBody detects the body's format from the form encoding, the Content-Type or the URL
 * extension. It then parses the body into a JSON tree, leaves it unread for streaming, rewrites
 * XML or CSV into a JSON buffer, or records an ApiException instead of throwing. For streamed
 * bodies, getBody parses a duplicate of the buffer on first use and caches the tree. copy shares
 * all parsed state but gives the copy its own duplicate of the content buffer.
 */
package com.ellefen.jdbc.sforce.phoenix.api.core;

import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellefen.jdbc.sforce.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.sforce.externals.org.apache.http.Header;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HeaderElement;
import com.ellefen.jdbc.sforce.externals.org.apache.http.HttpResponse;
import com.ellefen.jdbc.sforce.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.sforce.externals.org.apache.http.ProtocolVersion;
import com.ellefen.jdbc.sforce.externals.org.apache.http.StatusLine;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.utils.DateUtils;
import com.ellefen.jdbc.sforce.externals.org.apache.http.client.utils.URLEncodedUtils;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.type.JsonEncoder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * This class provides access to response data of a HTTP request.
 */
public class HttpResponseData implements StatusLine {
	/**
	 * Set from parseBody in the constructor; stays null for streamed bodies until getBody parses
	 * and caches it.
	 */
	private JsonNode jsonBody;

	private final ProtocolVersion protoVersion;
	private final Charset charset;

	private final int statusCode;
	private final String reasonPhrase;

	/**
	 * Delay in milliseconds taken from the rate-limit headers; 0 when none apply.
	 */
	private final long retryDelay;

	private final Header contentType;
	private final Header[] allHeaders;
	/**
	 * Format the body was actually read as, which can differ from detectedType; for example, HTML
	 * run through HtmlParser is recorded as XML.
	 */
	private RequestMode resultType;
	private long duration;

	private ContentBuffer content;

	/**
	 * True when the body is left in content for the caller to read instead of being parsed into
	 * jsonBody.
	 */
	private boolean streamed;

	private boolean marked = false;
	private RequestMode detectedType;
	/**
	 * Set by parseBody when no parse or conversion fits the requested mode.
	 */
	private ApiException exception = null;

	/**
	 * When an etag is present, expiryTime is Long.MAX_VALUE, so isExpired is never true for this
	 * response.
	 */
	private final String etag;
	private final long expiryTime;
	private final boolean timeoutApplied;

	/**
	 * Returns the headers from the HTTP response, or an empty array if no such headers were found.
	 */
	public Header[] getAllHeaders() {
		return allHeaders;
	}

	/**
	 * Returns the headers from the HTTP response with the specified name ordered as they occur in the response, or an empty array if no such
	 * headers were found.
	 */
	public Header[] getHeaders(String name) {
		// Grows the array by one slot per match and keeps response order; when nothing matches,
		// the shared empty array is returned.
		Header[] headers = emptyHeaders;
		for (Header header : allHeaders) {
			if (header.getName().equalsIgnoreCase(name)) {
				headers = Arrays.copyOf(headers, headers.length + 1);
				headers[headers.length - 1] = header;
			}
		}
		return headers;
	}

	private static final Header[] emptyHeaders = new Header[0];

	/**
	 * Returns the first header with the specified name or null.
	 */
	public Header getFirstHeader(String name) {
		for (Header header : allHeaders) {
			if (header.getName().equalsIgnoreCase(name))
				return header;
		}
		return null;
	}

	/**
	 * Creates a copy of the response object with a duplicate of the nested {@link #content}.
	 * 
	 * @return copy
	 */
	HttpResponseData copy() {
		return new HttpResponseData(this);
	}

	void rewindBody() {
		content.rewind();
	}

	void release() {
		content.release();
	}

	/**
	 * Only content is duplicated; jsonBody, the header array and exception are shared by reference
	 * with the original.
	 */
	private HttpResponseData(HttpResponseData other) {
		jsonBody = other.jsonBody;
		protoVersion = other.protoVersion;
		charset = other.charset;
		statusCode = other.statusCode;
		reasonPhrase = other.reasonPhrase;
		allHeaders = other.allHeaders;
		retryDelay = other.retryDelay;
		contentType = other.contentType;
		resultType = other.resultType;
		duration = other.duration;
		content = other.content.duplicate();
		streamed = other.streamed;
		marked = other.marked;
		detectedType = other.detectedType;
		exception = other.exception;
		etag = other.etag;
		expiryTime = other.expiryTime;
		timeoutApplied = other.timeoutApplied;
	}

	/**
	 * This one instance is returned for every empty or failed parse, so all such results are the
	 * same node.
	 */
	private static final JsonNode emptyArrayNode = StringUtils.JSON_MAPPER.getNodeFactory().arrayNode();

	/**
	 * Returns the parsed tree, or null when the body is left for streaming, and sets detectedType,
	 * resultType and streamed as it goes.
	 */
	protected JsonNode parseBody(AbstractRestSession session, HttpRequestBase request, HttpResponse response, RequestMode resultMode)
			throws IOException {
		// A null mode skips all parsing, so jsonBody stays null and detectedType stays unset.
		if (resultMode == null)
			return null;
		// Protobuf is never parsed into a tree, so it is always handled as a stream.
		if (resultMode == RequestMode.PROTOBUF)
			resultMode = RequestMode.STREAM_PROTOBUF;
		// Because && binds tighter than ||, this is empty when a non-stream mode has no content,
		// or whenever the entity or its content stream is missing.
		if (!resultMode.isStream() && (content == null || content.getLength() == 0) || response.getEntity() == null
				|| response.getEntity().getContent() == null) {
			resultType = RequestMode.EMPTY;
			StringUtils.closeQuietly(content);
			return emptyArrayNode;
		}

		// Only stream modes reach here with zero length; the requested base mode stands in for
		// detection, since there are no bytes to inspect.
		if (content.getLength() == 0) {
			detectedType = resultMode.getBaseMode();
			streamed = resultMode.isStream();
			return streamed ? null : emptyArrayNode;
		}

		// The checks run in order and the first match wins, so a form-encoded entity is treated as
		// MAP whatever its Content-Type says.
		if (URLEncodedUtils.isEncoded(response.getEntity()))
			detectedType = RequestMode.MAP;
		else if (isHtml())
			detectedType = RequestMode.HTML;
		else if (isXml())
			detectedType = RequestMode.XML;
		else if (isYaml())
			detectedType = RequestMode.YAML;
		else if (isJSON())
			detectedType = RequestMode.JSON;
		else if (isProtobuf())
			detectedType = RequestMode.PROTOBUF;
		else if (isCsv())
			detectedType = RequestMode.CSV;
		else {
			// Falls back to the URL extension after dropping any query or fragment and a trailing
			// .gz; for example, ".../data.json.gz?x=1" gives "json". A URL with no dot is compared
			// whole.
			String result = request.getURI().toString();
			int p = StringUtils.indexOfAny(result, "#?");
			if (p > -1)
				result = result.substring(0, p);
			if (result.endsWith(".gz"))
				result = result.substring(0, result.length() - 3);
			switch (result.substring(result.lastIndexOf('.') + 1)) {
			case "json":
				detectedType = RequestMode.JSON;
				break;
			case "xml":
				detectedType = RequestMode.XML;
				break;
			case "yaml":
				detectedType = RequestMode.YAML;
				break;
			case "csv":
				detectedType = RequestMode.CSV;
				break;
			case "rest":
				detectedType = RequestMode.JSON;
				break;
			case "txt":
			case "text":
				detectedType = RequestMode.TEXT;
				break;
			default:
				if (isText())
					detectedType = RequestMode.TEXT;
				else
					detectedType = RequestMode.EMPTY;
			}
		}
		streamed = resultMode.isStream();
		RequestMode targetMode = resultMode.getBaseMode();
		if (targetMode == null)
			return null;
		// AUTO resolves from the detected type; text and HTML use the session factory's defaults,
		// or fixed modes when there is no session.
		if (targetMode == RequestMode.AUTO) {
			if (detectedType == RequestMode.CSV || detectedType == RequestMode.TEXT)
				targetMode = session == null ? RequestMode.STREAM_CSV : session.getFactory().getDefaultTextMode();
			else if (detectedType == RequestMode.HTML)
				targetMode = session == null ? RequestMode.ERROR : session.getFactory().getDefaultHtmlMode();
			else
				targetMode = detectedType;
		}

		// Each case applies only when the detected type is compatible; otherwise it breaks out to
		// the conversion fallbacks below.
		switch (targetMode) {
		case HTML:
			if (detectedType == RequestMode.HTML) {
				if (HtmlParser.isAvailable()) {
					resultType = RequestMode.XML;
					return HtmlParser.parse(content);
				} else {
					resultType = RequestMode.TEXT;
					return readTextAsArray(content, 0, charset);
				}
			}
			break;
		case JSON:
			if (detectedType == RequestMode.JSON) {
				resultType = RequestMode.JSON;
				if (!streamed) {
					// A JSON body with no bytes yields null rather than an empty node.
					byte[] jsons = StringUtils.readAllBytes(content, null);
					if (jsons.length > 0)
						return StringUtils.JSON_MAPPER.readTree(jsons);
				}
				return null;
			}
			break;
		case XML:
			if (detectedType == RequestMode.XML) {
				resultType = RequestMode.XML;
				return streamed ? null : parseXml(content);
			}
			break;
		case TEXT:
			if (detectedType == RequestMode.CSV || detectedType == RequestMode.TEXT) {
				resultType = RequestMode.TEXT;
				return streamed ? null : readTextAsArray(content, 0, charset);
			}
			break;
		case CSV:
			if (detectedType == RequestMode.CSV || detectedType == RequestMode.TEXT) {
				resultType = RequestMode.CSV;
				return streamed ? null : new CsvParser().parse(content, charset);
			}
			break;
		case LINES:
			if (detectedType == RequestMode.CSV || detectedType == RequestMode.TEXT) {
				resultType = RequestMode.TEXT;
				// Reads lines even when streaming was requested, and drops blank or
				// whitespace-only lines.
				return readLines();
			}
			break;
		case PROTOBUF:
			if (detectedType == RequestMode.PROTOBUF) {
				resultType = RequestMode.PROTOBUF;
				// The forced streamed flag keeps getBody from trying to parse protobuf content.
				streamed = true;
				return null;
			}
			break;
		case MAP:
			if (detectedType == RequestMode.MAP) {
				resultType = RequestMode.MAP;
				return parseForm();
			}
			break;
		case YAML:
			if (detectedType == RequestMode.YAML) {
				resultType = RequestMode.YAML;
				return streamed ? null : parseYaml(content);
			}
			break;
		case EMPTY:
			if (detectedType == RequestMode.EMPTY)
				return emptyArrayNode;
			break;
		}

		// From here on, the requested mode and the detected type disagree, so only conversions are
		// attempted.
		resultType = detectedType;
		String jsons = null;
		// For a non-streamed JSON target, the whole body is read as text and kept in jsons for the
		// error message; only text starting with '{' at index 0 is accepted.
		if (targetMode == RequestMode.JSON && !streamed && detectedType != RequestMode.JSON) {
			// read body to detect real format
			InputStreamReader reader = new InputStreamReader(content, charset);
			jsons = StringUtils.readString(reader, 0);
			reader.close();

			if (!jsons.isEmpty() && jsons.charAt(0) == '{')
				return StringUtils.JSON_MAPPER.readTree(jsons);
		}

		// For a streamed JSON target, text content is re-sniffed from its first byte to find JSON,
		// XML or CSV hidden behind a text Content-Type.
		if (targetMode == RequestMode.JSON && streamed && detectedType != RequestMode.JSON) {
			if (detectedType == RequestMode.TEXT) {
				byte b = content.getLength() == 0 ? 0 : content.getBytes(1)[0]; // 0 marks "nobytes" case which qualifies as unknown kind of text
				switch (b) {
				case '{':
				case '[':
					detectedType = RequestMode.JSON;
					break;
				case '<':
					detectedType = RequestMode.XML;
					break;
				default:
					if (looksLikeCsv(content))
						detectedType = RequestMode.CSV;
				}
			}
			// HTML and YAML return trees even though streaming was requested, and JSON is left for
			// the caller. XML is replaced by an equivalent JSON buffer. Other types fall through.
			switch (detectedType) {
			case HTML:
				return HtmlParser.parse(content);
			case JSON:
				return null;
			case XML:
				byte[] json = XmlToJsonConverter.convert(content);
				content = new ContentBuffer(json);
				detectedType = RequestMode.JSON;
				return null;
			case YAML:
				return parseYaml(content);
			}
		}

		// CSV is parsed and re-encoded as a JSON buffer; the try-with-resources closes the
		// original buffer once content points to the new one.
		if (targetMode.getBaseMode() == RequestMode.JSON && streamed && detectedType == RequestMode.CSV) {
			// convert CSV to JSON
			try (ContentBuffer bck = content) {
				byte[] arr = JsonEncoder.encode(new CsvParser().parse(content, charset));
				content = new ContentBuffer(arr);
				detectedType = RequestMode.JSON;
			}
			return null;
		}

		// no more options, so parse failed
		String apiCall = request.getMethod() + ' ' + request.getURI().toString(), returned = "";
		try {
			returned = jsons == null ? readTextAsArray(content, 2048, charset).get(0).asText() // don't read entire body
					: jsons.substring(0, Math.min(jsons.length(), 2048)); // avoid logging big strings (in HTML/XML case)
		} catch (IOException x) {
			returned = x.getMessage();
		}
		// The exception is stored rather than thrown; an ERROR target is reported as AUTO, and an
		// unset detected type as ERROR.
		exception = ErrorFactory.newException(9939, new Object[] {
				(targetMode == RequestMode.ERROR ? RequestMode.AUTO : targetMode).toString(),
				(detectedType == null ? RequestMode.ERROR : detectedType).toString(), apiCall, returned });
		return emptyArrayNode;
	}

	/**
	 * Scans at most the first 1024 bytes; for example, "a;b\n" is true, while "title\na,b" is
	 * false because the line break comes first. A body with no separator at all is false.
	 */
	private static boolean looksLikeCsv(ContentBuffer content) { // comma or separator before any linebreak
		byte[] more = content.getBytes(1024);
		byte[] separators = ",|\t:;".getBytes(StandardCharsets.US_ASCII);
		for (byte t : more) {
			if (t == '\n' || t == '\r')
				return false;
			for (byte b : separators) {
				if (b == t)
					return true;
			}
		}
		return false;
	}

	public boolean isStreamed() {
		return streamed;
	}

	public ApiException getException() {
		return exception;
	}

	/**
	 * Used by getBody for streamed bodies; HTML and YAML need their parsers to be available,
	 * otherwise error 9611 carries the first 1024 bytes as text.
	 */
	private static JsonNode parseContent(ContentBuffer content, Charset charset, RequestMode type)
			throws IOException {
		if (type == RequestMode.HTML && HtmlParser.isAvailable())
			return HtmlParser.parse(content);
		if (type == RequestMode.YAML && YamlParser.isAvailable())
			return parseYaml(content);

		switch (type) {
		case CSV:
			// convert to JSON
			return new CsvParser().parse(content, charset);
		case HTML:
		case YAML:
			throw ErrorFactory.newException(9611, new Object[] { type.toString(), new String(content.getBytes(1024), charset) });
		case JSON:
			return StringUtils.JSON_MAPPER.readTree(content);
		case TEXT:
			return readTextAsArray(content, 0, charset);
		case XML:
			return parseXml(content);
		default:
			throw ErrorFactory.newException(9611, new Object[] { type.toString() });
		}
	}

	private boolean isText() {
		return matchesContentType("text/.*|application/(javascript|rtf)");
	}

	private boolean isCsv() {
		return matchesContentType("text/csv");
	}

	private boolean isJSON() {
		// The optional prefix and suffix groups admit types such as "application/vnd.api+json" and
		// "application/json-seq" besides plain "application/json".
		return matchesContentType("application/([-+.0-9a-zA-Z]+[+-.])?json([+-.][-+.0-9a-zA-Z]+)?");
	}

	private boolean isYaml() {
		return matchesContentType("(application|text)/(x-)?yaml");
	}

	private boolean isHtml() {
		return matchesContentType("text/html");
	}

	private boolean isXml() {
		return matchesContentType("(application|text)/xml");
	}

	private boolean isProtobuf() {
		return matchesContentType("application/(x-)?protobuf");
	}

	private boolean matchesContentType(String regEx) {
		String contentType = getMimeType();
		// Lowercased, and String.matches needs the whole MIME type to match; parameters such as
		// charset are not part of the name.
		return contentType != null && contentType.toLowerCase().matches(regEx);
	}

	public String getMimeType() {
		if (contentType != null) {
			HeaderElement[] ele = contentType.getElements();
			if (ele.length > 0)
				return ele[0].getName();
		}
		return null;
	}

	/**
	 * Uses the Content-Type charset parameter when Charset.forName accepts it, otherwise
	 * StringUtils.DEFAULT_CHARSET.
	 */
	private Charset detectCharset() {
		if (contentType != null) {
			HeaderElement[] ele = contentType.getElements();
			if (ele.length > 0) {
				NameValuePair chs = ele[0].getParameterByName("charset");
				if (chs != null) {
					try {
						return Charset.forName(chs.getValue());
					} catch (Exception x) {
						// we assume hard-coded default
					}
				}
			}
		}
		return StringUtils.DEFAULT_CHARSET;
	}

	/**
	 * Result is in milliseconds. Retry-After as seconds maps "120" to 120000, and values of 3600
	 * or more become 0. A negative parse result makes it read the value as an HTTP date.
	 * X-Ratelimit-Reset is taken as epoch seconds, and X-Rate-Limit-Time-Reset-Ms as milliseconds.
	 */
	private static long computeRetryDelay(HttpResponse response) {
		Header retryAfter = response.getFirstHeader("Retry-After");
		if (retryAfter != null) {
			int secs = StringUtils.parseInt(retryAfter.getValue());
			if (secs >= 0) {
				if (secs < 0 || secs >= 3600)
					secs = 0;
				return 1000L * secs;
			} else {
				Date retryDate = DateUtils.parseDate(retryAfter.getValue());
				return Math.max(0, retryDate.getTime() - System.currentTimeMillis());
			}
		}

		retryAfter = response.getFirstHeader("X-Ratelimit-Reset");
		if (retryAfter != null) {
			return Math.max(0, 1000L * StringUtils.parseInt(retryAfter.getValue()) - System.currentTimeMillis());
		}

		retryAfter = response.getFirstHeader("X-Rate-Limit-Time-Reset-Ms");
		if (retryAfter != null) {
			return StringUtils.parseInt(retryAfter.getValue());
		}

		return 0;
	}

	/**
	 * Decodes the body with DEFAULT_CHARSET rather than the detected charset, makes one string
	 * field per pair, and closes content.
	 */
	private JsonNode parseForm() throws IOException {
		List<NameValuePair> params = URLEncodedUtils.parse(StringUtils.bytesToString(StringUtils.readAllBytes(content, null)),
				StringUtils.DEFAULT_CHARSET);
		final ObjectNode node = new ObjectNode(StringUtils.JSON_MAPPER.getNodeFactory());
		for (NameValuePair p : params)
			node.put(p.getName(), p.getValue());
		StringUtils.closeQuietly(content);
		return node;
	}

	/**
	 * Wraps the text read from the stream in a one-element array; callers pass limit 0 for the
	 * full body and 2048 for an error snippet.
	 */
	private static ArrayNode readTextAsArray(InputStream stream, int limit, Charset charset)
			throws IOException {
		ArrayNode array = StringUtils.JSON_MAPPER.createArrayNode();
		InputStreamReader isr = new InputStreamReader(stream, charset);
		array.add(StringUtils.readString(isr, limit));
		StringUtils.closeQuietly(isr);
		return array;
	}

	private ArrayNode readLines() throws IOException {
		final ArrayNode array = StringUtils.JSON_MAPPER.createArrayNode();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(content, charset))) {
			for (String s; (s = reader.readLine()) != null;)
				if (s.trim().length() > 0)
					array.add(s);
		}
		return array;
	}

	private static JsonNode parseYaml(InputStream stream) {
		try {
			return new YamlParser().parse(stream);
		} finally {
			StringUtils.closeQuietly(stream);
		}
	}

	private static JsonNode parseXml(InputStream stream) throws IOException {
		try {
			return readXmlTree(AbstractDataAdapter.newXMLInputFactoryInstance().createXMLStreamReader(stream));
		} catch (XMLStreamException x) {
			throw new IOException(x);
		} catch (FactoryConfigurationError x) {
			throw new IOException(x);
		} finally {
			StringUtils.closeQuietly(stream);
		}
	}

	/**
	 * Builds an XmlNode tree by tracking the current node. Attributes become children named with
	 * '@', text becomes "#text" children, and the tree is converted to JSON at END_DOCUMENT.
	 */
	private static JsonNode readXmlTree(XMLStreamReader xml) throws XMLStreamException {
		XmlNode root = new XmlNode(), act = root;
		for (int code; (code = xml.next()) >= 0;)
			switch (code) {
			case XMLStreamReader.START_ELEMENT:
				act = act.addChild(xml.getPrefix(), xml.getLocalName(), null);
				for (int i = 0; i < xml.getAttributeCount(); i++)
					act.addChild(xml.getPrefix(), '@' + xml.getAttributeLocalName(i), xml.getAttributeValue(i));
				break;
			case XMLStreamReader.END_ELEMENT:
				act = act.parent;
				break;
			case XMLStreamReader.CDATA:
			case XMLStreamReader.CHARACTERS:
			case XMLStreamReader.SPACE:
				act.addChild(null, "#text", xml.getText()); // treat spaces as CDATA
				break;
			case XMLStreamReader.END_DOCUMENT:
				return root.toJson();
			}
		return null; // should not happen
	}

	public String getEtag() {
		return etag;
	}

	public boolean isTimeoutApplied() {
		return timeoutApplied;
	}

	/**
	 * Responses with an etag never expire by time; the others expire once expiryTime is before
	 * now.
	 */
	public boolean isExpired(long now) {
		return etag == null && expiryTime < now;
	}

	public long getExpiryTime() {
		return expiryTime;
	}

	public long getLength() {
		return content.getLength();
	}

	public void logRaw(LogBuilder builder, boolean all) {
		builder.addSection("RAW");
		// When all is true, -1 is passed to request every byte; otherwise the first 200 bytes are
		// logged.
		byte[] stream = content.getBytes(all ? (int) -1 : 200);
		builder.addLogPair("raw", StringUtils.formatBytes(stream, stream.length));
	}

	@Override
	public ProtocolVersion getProtocolVersion() {
		return protoVersion;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public String getReasonPhrase() {
		return reasonPhrase;
	}

	public long getDuration() {
		return duration;
	}

	/**
	 * Parses from a duplicate, so the original buffer is left for other readers, and caches the
	 * result; an IOException is rethrown through ErrorFactory.ioException.
	 */
	public JsonNode getBody() {
		if (streamed && jsonBody == null)
			try {
				jsonBody = parseContent(content.duplicate(), charset, detectedType);
			} catch (IOException x) {
				throw ErrorFactory.ioException(x);
			}
		return jsonBody;
	}

	public RequestMode getResultType() {
		return resultType;
	}

	public ContentBuffer getContent2() {
		return content;
	}

	public XMLStreamReader newXmlReader() throws XMLStreamException {
		return AbstractDataAdapter.newXMLInputFactoryInstance().createXMLStreamReader(content);
	}

	public HttpResponseData(AbstractRestSession session, HttpRequestBase request, HttpResponse response, ContentBuffer content, long duration, RequestMode resultType)
			throws IOException {

		// contentType must be set before detectCharset, and charset before parseBody, because
		// parsing decodes text with it.
		StatusLine sl = response.getStatusLine();
		this.protoVersion = sl.getProtocolVersion();
		this.statusCode = sl.getStatusCode();
		this.reasonPhrase = sl.getReasonPhrase();
		this.allHeaders = response.getAllHeaders();
		this.contentType = response.getEntity() == null ? null : response.getEntity().getContentType();
		this.charset = detectCharset();
		this.retryDelay = computeRetryDelay(response);

		this.duration = duration;
		this.content = content;

		this.jsonBody = parseBody(session, request, response, resultType);

		// The configured cache timeout in seconds applies only when the response has no etag and
		// no usable expiry.
		int timeout = session.getOptions().getInt("HTTPCacheTimeout"); // in seconds
		Header eTagger = response.getFirstHeader("etag");
		if (eTagger == null) {
			long age = CacheHelper.getExpiryTime(response);
			// For example, with this CacheHelper result and a timeout of 60, expiryTime becomes
			// now plus 60000 ms and timeoutApplied is true.
			if (age == -9223372036854775807L && timeout > 0) {
				timeoutApplied = true;
				this.expiryTime = System.currentTimeMillis() + timeout * 1000;
			} else {
				timeoutApplied = false;
				this.expiryTime = age;
			}
			this.etag = null;
		} else {
			timeoutApplied = false;
			this.etag = eTagger.getValue();
			this.expiryTime = Long.MAX_VALUE;
		}
	}

	public long getSize() {
		// Unlike getLength, returns 0 when there is no content buffer.
		return content == null ? 0 : content.getLength();
	}

	public long getRetryDelay() {
		return retryDelay;
	}

	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(protoVersion).append(' ').append(statusCode).append(' ');
		if (reasonPhrase != null)
			builder.append(reasonPhrase);
		return builder.toString();
	}

	public void markSeen() {
		marked = true;
	}

	public boolean isMarked() {
		return marked;
	}

	public Charset getCharset() {
		return charset;
	}
}
