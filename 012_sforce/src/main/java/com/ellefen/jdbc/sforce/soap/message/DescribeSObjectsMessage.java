/*
 * Sends a describeSObjects call to the partner endpoint for a list of object type names and
 * returns the result entries parsed from describeSObjectsResponse. describeSObjects stores the
 * names in a field. writeBody then emits one sObjectType element per name, in list order, after
 * the session and call options headers.
 */
package com.ellefen.jdbc.sforce.soap.message;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.soap.ApiEndpoint;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapResponse;
import com.ellefen.jdbc.sforce.soap.SoapResult;
import com.ellefen.jdbc.sforce.soap.SoapWriter;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;
import java.util.List;

public class DescribeSObjectsMessage extends SoapWriter {
    /**
     * Assigned by each describeSObjects call before the request is sent. writeBody has no other
     * source for the names.
     */
    private List<String> sObjectTypes;

    public DescribeSObjectsMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public List<SoapResult> describeSObjects(List<String> sObjectTypes) throws IOException {
        this.sObjectTypes = sObjectTypes;
        return SoapResponse.parse(this.sendRequest(ApiEndpoint.PARTNER, OperationType.API, "DescribeSObjects"), "describeSObjectsResponse").getResults("result");
    }

    @Override
    protected void writeBody() {
        this.startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        this.startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.PARTNER);
        new CallOptionsHeader(this, NamespaceType.PARTNER);
        this.pop();
        this.startElement("soap:Body");
        // The fault and sObject namespaces are declared as ns2 and ns3 beside the partner default
        // namespace, the same declarations DeleteMessage uses.
        this.startElement("describeSObjects", "xmlns", NamespaceType.PARTNER.getUri(), "xmlns:ns2", NamespaceType.FAULT.getUri(), "xmlns:ns3", NamespaceType.SOBJECT.getUri());
        for (String sObject : sObjectTypes) {
            this.writeElement("sObjectType", sObject);
        }
        this.pop();
        this.pop();
        this.pop();
    }
}
