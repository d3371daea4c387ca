/*
 * Sends an emptyRecycleBin call to the partner endpoint for an array of record ids and returns the
 * result entries parsed from emptyRecycleBinResponse. The ids are kept in a field set just before
 * sendRequest. writeBody lists them as repeated ids elements inside emptyRecycleBin, after the
 * session and call options headers.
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

public class EmptyRecycleBinMessage extends SoapWriter {
    /**
     * Each entry becomes one ids child, in array order. Duplicates are written as given, and a
     * null array throws in the loop in writeBody.
     */
    private String[] ids;

    public EmptyRecycleBinMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public List<SoapResult> emptyRecycleBin(String[] ids) throws IOException {
        this.ids = ids;
        // Tagged with OperationType.API rather than the DELETE tag used by DeleteMessage.
        return SoapResponse.parse(this.sendRequest(ApiEndpoint.PARTNER, OperationType.API, "EmptyRecycleBin"), "emptyRecycleBinResponse").getResults("result");
    }

    @Override
    protected void writeBody() {
        this.startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        this.startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.PARTNER);
        new CallOptionsHeader(this, NamespaceType.PARTNER);
        this.pop();
        this.startElement("soap:Body");
        this.startElement("emptyRecycleBin", "xmlns", NamespaceType.PARTNER.getUri());
        for (String id : ids) {
            this.writeElement("ids", id);
        }
        this.pop();
        this.pop();
        this.pop();
    }
}
