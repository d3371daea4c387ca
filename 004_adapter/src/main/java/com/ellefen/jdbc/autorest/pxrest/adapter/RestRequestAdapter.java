/*
 * Runs one page fetch for a REST query and hands the outcome to the FetchOperation instead of
 * returning it. execute picks the paging type from the table or else its catalog, and stops with a
 * null response once no further page can exist. When the query builds no HTTP request, it returns
 * the catalog's serialized metadata as a single JSON row. Otherwise it adds default and custom
 * headers, sends the request through the session, converts HTML replies, and stores the data with
 * the response headers. onStart and onFinish do nothing.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ArrayNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.autorest.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.autorest.externals.org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import com.ellefen.jdbc.autorest.externals.org.apache.http.client.methods.HttpRequestBase;
import com.ellefen.jdbc.autorest.phoenix.api.ApiContext;
import com.ellefen.jdbc.autorest.phoenix.api.FetchOperation;
import com.ellefen.jdbc.autorest.phoenix.api.Operation;
import com.ellefen.jdbc.autorest.phoenix.api.OperationAdapter;
import com.ellefen.jdbc.autorest.phoenix.api.OperationResult;
import com.ellefen.jdbc.autorest.phoenix.api.ParseResponse;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.core.OperationKind;
import com.ellefen.jdbc.autorest.phoenix.api.core.PagingType;
import com.ellefen.jdbc.autorest.phoenix.api.core.ResponseData;
import com.ellefen.jdbc.autorest.phoenix.api.core.ResponseFormat;
import com.ellefen.jdbc.autorest.phoenix.api.core.RestResponse;
import com.ellefen.jdbc.autorest.pxrest.scanner.HtmlResultScanner;

public class RestRequestAdapter extends OperationAdapter {
	public RestRequestAdapter(ApiContext context) {
		super(context);
	}

	@Override
	public void onStart(ApiContext context) {
	}

	@Override
	public void onFinish(ApiContext context) {
	}

	@Override
	public OperationResult execute(ApiContext context, Operation operation) {
		final FetchOperation fetchOperation = (FetchOperation)operation;
		final Query query = (Query)fetchOperation.getQuery();
		// A table without its own paging settings pages as the catalog does, as in PxRestReader.
		PagingType pagingType = PagingType.NONE;
		if (query.getTable().getPaging() != null)
			pagingType = query.getTable().getPaging().getPagingType();
		else if (((RestCatalogBase)query.getTable().getCatalog()).getPagingInfo() != null)
			pagingType = ((RestCatalogBase)query.getTable().getCatalog()).getPagingInfo().getPagingType();

		// No further pages when paging is disabled
		if (fetchOperation.getPageIndex() > 0 && pagingType == PagingType.NONE) {
			fetchOperation.setResponse((ResponseData)null, null);
			return null;
		}

		// Token paging stops once no page token is left
		if (!fetchOperation.first() && pagingType == PagingType.TOKEN && query.getPageToken() == null) {
			fetchOperation.setResponse((ResponseData)null, null);
			return null;
		}

		final RestHttpRequest request = query.createRequest(context, fetchOperation);
		RestTable rtable = query.getTable();
		if (request == null) {
			// No HTTP request: return the serialized catalog metadata as a single row
			final RestCatalogBase catalog = (RestCatalogBase)rtable.getCatalog();
			// The schema objects are pushed into the catalog before serializing, so the snapshot
			// reflects the current schema.
			catalog.updateDBObjects(catalog.getMetaDatabase().getSchemaInfo().objects);
			final byte[] savedMetadata = catalog.serialize((ApiContext)context, ((AbstractPxRestSession)context).getScanSettings());
			final ArrayNode root = ApiUtil.OBJECT_MAPPER.createArrayNode();
			final ObjectNode row = ApiUtil.OBJECT_MAPPER.createObjectNode();
			root.add(row);
			// The row has two columns: ID is always 1 and CONTENT holds the metadata bytes decoded
			// with ApiUtil.CHARSET.
			row.put("ID", 1);
			row.put("CONTENT", new String(savedMetadata, ApiUtil.CHARSET));
			fetchOperation.setResponse(new ResponseData(com.ellefen.jdbc.autorest.phoenix.api.type.JsonStreams.fromArray(root)), null);
		} else {
			final HttpRequestBase hrequest = request.getHttpRequest();
			// Defaults go in first and Accept and Content-Type only when absent. Content-Type is
			// added only when a body is present, so a request that already set these keeps its own
			// values.
			hrequest.setHeader(ApiUtil.DEFAULT_HEADER);
			if (hrequest.getHeaders("Accept").length == 0) {
				hrequest.setHeader(ApiUtil.DEFAULT_ACCEPT_HEADER);
			}
			if (hrequest instanceof HttpEntityEnclosingRequestBase) {
				if (hrequest.getHeaders("Content-Type").length == 0 && ((HttpEntityEnclosingRequestBase)hrequest).getEntity() != null) {
					hrequest.setHeader(ApiUtil.DEFAULT_CONTENT_TYPE_HEADER);
				}
			}
			request.applyTo(hrequest);
			// Custom table headers are applied last with setHeader, so they replace any default or
			// request header of the same name.
			final NameValuePair[] customHeaders = rtable.getCustomHeaders();
			if (customHeaders != null) {
				for (NameValuePair header : customHeaders) {
					hrequest.setHeader(header.getName(), header.getValue());
				}
			}

			// The parser is created before the call because executeRequest consumes the response
			// through it, and its result descriptor is read afterwards.
			final ParseResponse resultScanner = context.createParseResponse(fetchOperation, request);
			fetchOperation.setHttpRequest(hrequest);
			// Each HTTP call is counted with the call governor just before it is sent.
			context.getOwnerContext().getCallGovernor().registerCall();
			RestResponse response = ((AbstractPxRestSession)context).executeRequest(hrequest, OperationKind.SELECT, resultScanner, ResponseFormat.STREAM_JSON, "RestRequest");
			ResponseData result = response.getData();

			if (response.getFormat() == ResponseFormat.HTML) {
				// An HTML reply is scanned into rows, replacing the raw response data.
				result = new ResponseData(new HtmlResultScanner().scan(response));
			} else if (response.getFormat() == ResponseFormat.CSV) {
				// CSV responses are passed through unchanged
			} 

			// An empty response still passes its headers on, but sets no result descriptor and no
			// data, which ends the fetch.
			if (response.isEmpty() || result.getLength() == 0) {
				fetchOperation.setResponse((ResponseData)null, response.getAllHeaders());
			} else {
				fetchOperation.setResultDescriptor(resultScanner.getResultDescriptor());
				fetchOperation.setResponse(result, response.getAllHeaders());
			}
		}
		return null;
	}
}
