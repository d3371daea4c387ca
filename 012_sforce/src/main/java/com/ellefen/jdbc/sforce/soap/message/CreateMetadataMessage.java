/*
 * Builds and sends a createMetadata call to the metadata endpoint for a list of metadata
 * components. createMetadata stores the list in a field, sends the request, and parses the
 * createMetadataResponse element into its result entries. writeBody reads that field to lay out
 * the envelope: session, call options and all-or-none headers, then one metadata element per
 * component. Each metadata element is typed by the component's name() and gets its children from
 * the component's own writeXml.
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
import com.ellefen.jdbc.sforce.soap.structs.MetadataComponent;

import java.io.IOException;
import java.util.List;

public class CreateMetadataMessage extends SoapWriter {
    /**
     * Set by each createMetadata call just before sendRequest and read by writeBody. A null list
     * makes the loop in writeBody throw a NullPointerException.
     */
    private List<MetadataComponent> metadataObjects;

    public CreateMetadataMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public List<SoapResult> createMetadata(List<MetadataComponent> metadataObjects) throws IOException {
        this.metadataObjects = metadataObjects;
        return SoapResponse.parse(sendRequest(ApiEndpoint.METADATA, OperationType.API, "CreateMetadata"), "createMetadataResponse").getResults("result");
    }

    @Override
    protected void writeBody() {
        startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.METADATA);
        new CallOptionsHeader(this, NamespaceType.METADATA);
        // The allOrNone flag is always sent as true here, and callers have no way to turn it off.
        new AllOrNoneHeader(this, true);
        pop();
        startElement("soap:Body");
        startElement("createMetadata", "xmlns", NamespaceType.METADATA.getUri());
        for (MetadataComponent component: metadataObjects) {
            // The xsi prefix is declared on every metadata element, and xsi:type takes the value
            // returned by component.name().
            startElement("metadata", "xmlns:xsi", NamespaceType.XSI.getUri(),"xsi:type", component.name());
            component.writeXml(this);
            pop();
        }
        pop();
        pop();
        pop();
    }
}
