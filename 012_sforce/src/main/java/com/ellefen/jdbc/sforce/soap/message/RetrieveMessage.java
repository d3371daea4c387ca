/*
 * Fetches records of one object type by id through the partner retrieve call and collects them
 * into a QueryResult. retrieve stores the field list, the type and the ids in fields that
 * writeRequest turns into the request body. It then passes the response to parseResponse, which
 * reads one record for each result element.
 */
package com.ellefen.jdbc.sforce.soap.message;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.core.OperationType;
import com.ellefen.jdbc.sforce.phoenix.api.core.HttpResponseData;
import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.soap.ApiEndpoint;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapMessage;
import com.ellefen.jdbc.sforce.soap.SoapResult;
import com.ellefen.jdbc.sforce.soap.header.CallOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.QueryOptionsHeader;
import com.ellefen.jdbc.sforce.soap.header.SessionHeader;
import com.ellefen.jdbc.sforce.soap.structs.QueryResult;
import com.ellefen.jdbc.sforce.soap.structs.SObjectData;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class RetrieveMessage extends SoapMessage {

	private String fieldList;
	private String sObjectType;
	private List<String> ids;

	public RetrieveMessage(AbstractRestSession restSession, SfWebServiceSession session) {
		super(restSession, session);
	}

	public QueryResult retrieve(String fieldList, String sObjectType, List<String> ids) throws IOException {
		this.fieldList = fieldList;
		this.sObjectType = sObjectType;
		this.ids = ids;

		return parseResponse(invoke(ApiEndpoint.PARTNER, OperationType.SELECT, "Retrieve"));
	}

	@Override
	protected void writeRequest() {
		startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
		startElement("soap:Header");
		new SessionHeader(webServiceSession, this, NamespaceType.PARTNER);
		new CallOptionsHeader(this, NamespaceType.PARTNER);
		// No caller-supplied batch size exists for this call, so the default is always sent.
		new QueryOptionsHeader(this, defaultBatchSize);
		pop();
		startElement("soap:Body");
		startElement("retrieve",
				"xmlns", NamespaceType.PARTNER.getUri(),
				"xmlns:ns2", NamespaceType.FAULT.getUri(),
				"xmlns:ns3", NamespaceType.SOBJECT.getUri());
		writeElement("fieldList", fieldList);
		writeElement("sObjectType", sObjectType);
		// Each id becomes its own ids element, in list order; a null list throws
		// NullPointerException.
		for (String id: ids) {
			writeElement("ids", id);
		}
		pop();
		pop();
		pop();
	}

	@Override
	protected QueryResult parseResponse(HttpResponseData response) throws IOException {
		try (InputStream input = response.getInputStream()) {
			XMLStreamReader reader = AbstractDataAdapter.newXMLInputFactoryInstance().createXMLStreamReader(input);
			QueryResult results = new QueryResult();
			// Loops until no further result element is found or the stream has nothing left; with
			// no results, the QueryResult stays empty.
			while (SoapResult.moveToElement(reader, "result") && reader.hasNext()) {
				SObjectData object = readSObject(reader, reader.getLocalName());
				// Results that are null or have no fields are dropped. For three results where the
				// second has no fields, two records are returned, and record positions no longer
				// line up with the ids list.
				if (object != null && !object.getFields().isEmpty()) {
					results.getRecords().add(object);
				}
			}
			return results;
		} catch (XMLStreamException ex) {
			throw new IOException(ex);
		} catch (FactoryConfigurationError ex) {
			throw new IOException(ex);
		}
	}

}
