/*
 * Sends a deleteMetadata call to the metadata endpoint that names one metadata type and the full
 * names of the components to remove. It returns the result entries parsed from
 * deleteMetadataResponse. deleteMetadata stores both arguments in fields that writeBody reads, so
 * the body reflects the latest call. The header carries the session, the call options and an
 * all-or-none flag set to true.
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
import com.ellefen.jdbc.sforce.soap.header.AllOrNoneHeader;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.SessionHeader;

import java.io.IOException;
import java.util.List;

public class DeleteMetadataMessage extends SoapWriter {
    private String type;
    /**
     * One fullNames element is written per entry, in list order. An empty list sends only the type
     * element.
     */
    private List<String> fullNames;

    public DeleteMetadataMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public List<SoapResult> deleteMetadata(String type, List<String> fullNames) throws IOException {
        this.type = type;
        this.fullNames = fullNames;
        return SoapResponse.parse(sendRequest(ApiEndpoint.METADATA, OperationType.API, "DeleteMetadata"), "deleteMetadataResponse").getResults("result");
    }

    @Override
    protected void writeBody() {
        startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.METADATA);
        new CallOptionsHeader(this, NamespaceType.METADATA);
        new AllOrNoneHeader(this, true);
        pop();
        startElement("soap:Body");
        startElement("deleteMetadata", "xmlns", NamespaceType.METADATA.getUri());
        // The type is written once, before the names, and covers every name in the list.
        writeElement("type", type);
        for (String fullName: fullNames) {
            writeElement("fullNames", fullName);
        }
        pop();
        pop();
        pop();
    }
}
