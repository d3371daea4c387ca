/*
 * Sends a partner API delete call for a set of record ids and returns the result entries parsed
 * from deleteResponse. delete stores the ids in a field before sendRequest. writeBody then emits
 * one ids element per entry inside the delete element, after the session and call options headers.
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

public class DeleteMessage extends SoapWriter {
    /**
     * Read only by writeBody. An empty array yields a delete element with no ids children, and a
     * null array makes its loop throw.
     */
    private String[] ids;

    public DeleteMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public List<SoapResult> delete(String[] ids) throws IOException {
        this.ids = ids;
        // The request goes to the partner endpoint tagged with OperationType.DELETE, while the
        // describe and recycle-bin calls use API.
        return SoapResponse.parse(sendRequest(ApiEndpoint.PARTNER, OperationType.DELETE, "Delete"), "deleteResponse").getResults("result");
    }

    @Override
    protected void writeBody() {
        startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.PARTNER);
        new CallOptionsHeader(this, NamespaceType.PARTNER);
        pop();
        startElement("soap:Body");
        startElement("delete", "xmlns", NamespaceType.PARTNER.getUri(), "xmlns:ns2", NamespaceType.FAULT.getUri(), "xmlns:ns3", NamespaceType.SOBJECT.getUri());
        for (String id : ids) {
            writeElement("ids", id);
        }
        pop();
        pop();
        pop();
    }
}
