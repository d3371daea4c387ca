/*
 * Sends a listMetadata call to the metadata endpoint for a single metadata type and parses the
 * reply into an array of DescribeResult entries from its result elements. listMetadata stores the
 * type in a field. writeBody nests that type in one queries element, followed by an asOfVersion
 * fixed at 57.0.
 */
package com.ellefen.jdbc.sforce.soap.message;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.soap.ApiEndpoint;
import com.ellefen.jdbc.sforce.soap.DescribeResult;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapWriter;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;

public class ListMetadataMessage extends SoapWriter {
    private String type;

    public ListMetadataMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public DescribeResult[] listMetadata(String s) throws IOException {
        this.type = s;
        return DescribeResult.parseArray(this.sendRequest(ApiEndpoint.METADATA, OperationType.API, "ListMetadata"), "result");
    }

    @Override
    protected void writeBody() {
        this.startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        this.startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.METADATA);
        new CallOptionsHeader(this, NamespaceType.METADATA);
        this.pop();
        this.startElement("soap:Body");
        this.startElement("listMetadata", "xmlns", NamespaceType.METADATA.getUri());
        // Only one queries element is written, so each call lists one type. The type goes inside
        // queries, and asOfVersion is its sibling directly under listMetadata.
        this.startElement("queries");
        this.writeElement("type", type);
        this.pop();
        this.writeElement("asOfVersion", "57.0");
        this.pop();
        this.pop();
        this.pop();
    }
}
