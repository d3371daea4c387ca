/*
 * Builds query, queryMore and queryAll calls for the partner endpoint and reads each reply into a
 * QueryResult. Each public method stores the body element name, the name of the child element and
 * its arguments in fields that writeRequest reads. It then calls invoke and passes the response to
 * parseResponse. Because a call's inputs live in fields, one instance holds the inputs of one call
 * at a time.
 */
package com.ellefen.jdbc.sforce.soap.message;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.soap.ApiEndpoint;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapMessage;
import com.ellefen.jdbc.sforce.soap.SoapResult;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.QueryOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.SessionHeader;
import com.ellefen.jdbc.sforce.soap.structs.QueryResult;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class QueryMessage extends SoapMessage {

	/**
	 * Name of the operation element written inside the body: query, queryMore or queryAll.
	 */
	private String message;
	private String queryElementName;
	private String value;
	private int batchSize;

	public QueryMessage(AbstractRestSession restSession, SfWebServiceSession session) {
		super(restSession, session);
	}

	public QueryResult query(String value, int batchSize) throws IOException {
		this.message = "query";
		this.queryElementName = "queryString";
		this.value = value;
		this.batchSize = batchSize;

		return parseResponse(invoke(ApiEndpoint.PARTNER, OperationType.SELECT, "Query"));
	}

	/**
	 * Same as query, except the value is written in a queryLocator element instead of a
	 * queryString element.
	 */
	public QueryResult queryMore(String value, int batchSize) throws IOException {
		this.message = "queryMore";
		this.queryElementName = "queryLocator";
		this.value = value;
		this.batchSize = batchSize;

		return parseResponse(invoke(ApiEndpoint.PARTNER, OperationType.SELECT, "QueryMore"));
	}

	/**
	 * Differs from query only in the body element name and in the operation label passed to
	 * invoke.
	 */
	public QueryResult queryAll(String value, int batchSize) throws IOException {
		this.message = "queryAll";
		this.queryElementName = "queryString";
		this.value = value;
		this.batchSize = batchSize;

		return parseResponse(invoke(ApiEndpoint.PARTNER, OperationType.SELECT, "QueryAll"));
	}

	@Override
	protected void writeRequest() {
		startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
		startElement("soap:Header");
		// The header objects are built with this message and not kept, so whatever they add
		// happens while they are constructed, between opening and closing soap:Header.
		new SessionHeader(webServiceSession, this, NamespaceType.PARTNER);
		new CallOptionsHeader(this, NamespaceType.PARTNER);
		// a batch size of zero falls back to the default
		new QueryOptionsHeader(this, (batchSize == 0) ? defaultBatchSize : batchSize);
		// Closes the header; the three pops at the end close the operation element, the body and
		// the envelope, in that order.
		pop();
		startElement("soap:Body");
		startElement(message,
				"xmlns", NamespaceType.PARTNER.getUri(),
				"xmlns:ns2", NamespaceType.FAULT.getUri(),
				"xmlns:ns3", NamespaceType.SOBJECT.getUri());
		writeElement(queryElementName, value);
		pop();
		pop();
		pop();
	}

	@Override
	protected QueryResult parseResponse(HttpResponseData response) throws IOException {
		QueryResult qr;
		try (InputStream input = response.getInputStream()) {
			XMLStreamReader reader = AbstractDataAdapter.newXMLInputFactoryInstance().createXMLStreamReader(input);
			// A reply with no result element yields an empty QueryResult rather than null.
			if (SoapResult.moveToElement(reader, "result")) {
				qr = readQueryResult(reader, "result");
			} else {
				qr = new QueryResult();
			}
		} catch (XMLStreamException ex) {
			throw new IOException(ex);
		} catch (FactoryConfigurationError ex) {
			throw new IOException(ex);
		}
		return qr;
	}

}
