/*
 * Sends partner API create, update and upsert calls for lists of records and returns the result
 * entries parsed from the matching response element. Each public method sets the operation name,
 * the records and the external id field in shared fields and then sends the request. writeBody
 * reads those fields to build one envelope layout for all three operations. Each record becomes an
 * sObjects element holding its type, any fields to null, its id and its field values.
 */
package com.ellefen.jdbc.sforce.soap.message;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.externals.org.apache.http.NameValuePair;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.soap.ApiEndpoint;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapField;
import com.ellefen.jdbc.sforce.soap.SoapResponse;
import com.ellefen.jdbc.sforce.soap.SoapResult;
import com.ellefen.jdbc.sforce.soap.SoapWriter;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.SessionHeader;
import com.ellefen.jdbc.sforce.soap.structs.SObjectData;

import java.io.IOException;
import java.util.List;

public class SObjectWriteMessage extends SoapWriter {
    /**
     * Becomes the local name of the body element under the ns1 prefix, so "upsert" gives
     * ns1:upsert.
     */
    private String operation;
    private List<SObjectData> sObjects;
    private String externalIdField;

    public SObjectWriteMessage(AbstractRestSession restSession, SfWebServiceSession session) {
        super(restSession, session);
    }

    public List<SoapResult> create(List<SObjectData> sObjects) throws IOException {
        operation = "create";
        this.sObjects = sObjects;
        // Cleared so that a value left by an earlier upsert on this instance does not add an
        // externalIdFieldName element to a create.
        externalIdField = null;
        return SoapResponse.parse(sendRequest(ApiEndpoint.PARTNER, OperationType.INSERT, "Create"), "createResponse").getResults("result");
    }

    public List<SoapResult> update(List<SObjectData> sObjects) throws IOException {
        operation = "update";
        this.sObjects = sObjects;
        externalIdField = null;
        return SoapResponse.parse(sendRequest(ApiEndpoint.PARTNER, OperationType.UPDATE, "Update"), "updateResponse").getResults("result");
    }

    public List<SoapResult> upsert(String externalIdField, List<SObjectData> sObjects) throws IOException {
        operation = "upsert";
        this.sObjects = sObjects;
        this.externalIdField = externalIdField;
        // Upsert is sent with OperationType.UPDATE, the same tag that update uses.
        return SoapResponse.parse(sendRequest(ApiEndpoint.PARTNER, OperationType.UPDATE, "Upsert"), "upsertResponse").getResults("result");
    }

    @Override
    protected void writeBody() {
        startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
        startElement("soap:Header");
        new SessionHeader(session, this, NamespaceType.PARTNER);
        new CallOptionsHeader(this, NamespaceType.PARTNER);
        pop();
        startElement("soap:Body");
        startElement("ns1:" + operation, "xmlns:ns1", NamespaceType.PARTNER.getUri(), "xmlns:ns2", NamespaceType.FAULT.getUri(), "xmlns:ns3", NamespaceType.SOBJECT.getUri(), "xmlns:xsi", NamespaceType.XSI.getUri());
        // Only upsert sets this field, so only its body carries externalIdFieldName, written once
        // before any record.
        if (externalIdField != null)
        {
            writeElement("ns1:externalIdFieldName", externalIdField);
        }
        for (SObjectData sObject : sObjects) {
            startElement("ns1:sObjects");
            writeElement("ns3:type", sObject.getType());
            for (String s : sObject.getFieldsToNull()) {
                writeElement("ns3:fieldsToNull", s);
            }
            // A null id still produces an id element, marked xsi:nil="true", instead of being left
            // out.
            if (sObject.getId() == null) {
                startElement("ns3:id", "xsi:nil", "true");
            }
            else {
                startElement("ns3:id");
                writeText(sObject.getId());
            }
            // Closes the id element opened in whichever branch ran above.
            pop();
            // Field values are either plain name/value pairs or structured fields
            for (Object o : sObject.getFields()) {
                // Entries that are not a NameValuePair are cast to SoapField, so any other type
                // returned by getFields throws a ClassCastException.
                if (o instanceof NameValuePair)
                {
                    writeNameValue((NameValuePair)o);
                }
                else
                {
                    writeField((SoapField) o);
                }
            }
            pop();
        }
        pop();
        pop();
        pop();
    }
}
