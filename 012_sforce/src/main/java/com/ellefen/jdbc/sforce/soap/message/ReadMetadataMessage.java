/*
 * Sends a readMetadata call to the metadata endpoint for one metadata type and a list of full
 * names, and parses the reply's result element into a SoapResponse. readMetadata stores its
 * arguments in fields that writeRequest reads when it builds the envelope.
 */
package com.ellefen.jdbc.sforce.soap.message;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.soap.ApiEndpoint;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapResponse;
import com.ellefen.jdbc.sforce.soap.SoapWriter;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;
import java.util.List;

public class ReadMetadataMessage extends SoapWriter {

	private String type;
	private List<String> fullNames;

	public ReadMetadataMessage(AbstractRestSession restSession, SfWebServiceSession session) {
		super(restSession, session);
	}

	public SoapResponse readMetadata(String type, List<String> fullNames) throws IOException {
		this.type = type;
		this.fullNames = fullNames;

		return SoapResponse.parse(invoke(ApiEndpoint.METADATA, OperationType.API, "ReadMetadata"), "result");
	}

	@Override
	protected void writeRequest() {
		startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
		startElement("soap:Header");
		new SessionHeader(webServiceSession, this, NamespaceType.METADATA);
		// Only session and call options headers are written; unlike the partner query calls, no
		// query options header is sent.
		new CallOptionsHeader(this, NamespaceType.METADATA);
		pop();
		startElement("soap:Body");
		startElement("readMetadata", "xmlns", NamespaceType.METADATA.getUri());
		writeElement("type", type);
		// Writes one fullNames element per list entry, in list order; an empty list writes none,
		// and a null list throws NullPointerException here.
		for (String fullName: fullNames) {
			writeElement("fullNames", fullName);
		}
		pop();
		pop();
		pop();
	}

}
