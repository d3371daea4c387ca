/*
 * Sends a describeMetadata call to the metadata endpoint and returns the reply parsed at its
 * result element as a SoapResponse, leaving the caller to read the entries. The body takes no
 * input from the caller. It always sends the session and call options headers and an asOfVersion
 * fixed at 57.0.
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

public class DescribeMetadataMessage extends SoapWriter {
    public DescribeMetadataMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public SoapResponse describeMetadata() throws IOException {
        return SoapResponse.parse(sendRequest(ApiEndpoint.METADATA, OperationType.API, "DescribeMetadata"), "result");
    }

    @Override
    protected void writeBody() {
        startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.METADATA);
        new CallOptionsHeader(this, NamespaceType.METADATA);
        pop();
        startElement("soap:Body");
        startElement("describeMetadata", "xmlns", NamespaceType.METADATA.getUri());
        // The version is a literal. Changing the requested version means editing this line and the
        // same value in ListMetadataMessage.
        writeElement("asOfVersion", "57.0");
        pop();
        pop();
        pop();
    }
}
