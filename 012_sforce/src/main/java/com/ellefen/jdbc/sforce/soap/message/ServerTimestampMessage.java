/*
 * Requests the server timestamp over the partner endpoint and builds a DescribeResult from the
 * response. getServerTimestamp sends the call, then uses ErrorFactory to turn any IOException
 * raised while reading the reply into an ApiException.
 */
package com.ellefen.jdbc.sforce.soap.message;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.soap.ApiEndpoint;
import com.ellefen.jdbc.sforce.soap.DescribeResult;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapWriter;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;

public class ServerTimestampMessage extends SoapWriter {

	public ServerTimestampMessage(AbstractRestSession restSession, SfWebServiceSession session) {
		super(restSession, session);
	}

	public DescribeResult getServerTimestamp() throws com.ellefen.jdbc.sforce.phoenix.api.ApiException {
		HttpResponseData response = invoke(ApiEndpoint.PARTNER, OperationType.API, "ServerTimestamp");
		try {
			return DescribeResult.fromResponse(response);
		} catch (IOException ioe) {
			throw com.ellefen.jdbc.sforce.phoenix.api.ErrorFactory.ioException(ioe);
		}
	}

	@Override
	protected void writeRequest() {
		startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
		startElement("soap:Header");
		// Only session and call options headers are written; this call carries no query options.
		new SessionHeader(webServiceSession, this, NamespaceType.PARTNER);
		new CallOptionsHeader(this, NamespaceType.PARTNER);
		pop();
		startElement("soap:Body");
		// The operation element is written with no children because the call takes no arguments;
		// the next pop closes it at once.
		startElement("getServerTimestamp", "xmlns", NamespaceType.PARTNER.getUri());
		pop();
		pop();
		pop();
	}

}
