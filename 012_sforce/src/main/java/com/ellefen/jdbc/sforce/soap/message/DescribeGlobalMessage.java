/*
 * Sends a describeGlobal call to the partner endpoint and parses the reply into an array of
 * DescribeResult entries taken from its sobjects elements. The call takes no arguments, so
 * writeBody always emits the same envelope: session and call options headers followed by an empty
 * describeGlobal element.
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

public class DescribeGlobalMessage extends SoapWriter {
    public DescribeGlobalMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public DescribeResult[] describeGlobal() throws IOException {
        // The raw response goes straight to DescribeResult.parseArray, which collects the sobjects
        // elements, instead of being wrapped in a SoapResponse first.
        return DescribeResult.parseArray(sendRequest(ApiEndpoint.PARTNER, OperationType.API, "DescribeGlobal"),"sobjects");
    }

    @Override
    protected void writeBody() {
        startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.PARTNER);
        new CallOptionsHeader(this, NamespaceType.PARTNER);
        pop();
        startElement("soap:Body");
        startElement("describeGlobal", "xmlns", NamespaceType.PARTNER.getUri());
        pop();
        pop();
        pop();
    }
}
