/*
 * Sends an updateMetadata call to the metadata endpoint, writing each given entry as a Profile
 * with its field permissions, and returns the result list read from the reply. updateMetadata
 * stores the entries in a field that writeRequest walks.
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

public class UpdateMetadataMessage extends SoapWriter {

	private List<SoapResult> metadata;

	public UpdateMetadataMessage(AbstractRestSession restSession, SfWebServiceSession session) {
		super(restSession, session);
	}

	public List<SoapResult> updateMetadata(List<SoapResult> metadata) throws IOException {
		this.metadata = metadata;

		// The reply is parsed from the updateMetadataResponse element, and its result children are
		// returned as the list.
		return SoapResponse.parse(invoke(ApiEndpoint.METADATA, OperationType.API, "UpdateMetadata"), "updateMetadataResponse")
				.getList("result");
	}

	@Override
	protected void writeRequest() {
		startElement("soap:Envelope", "xmlns:soap", NamespaceType.SOAP.getUri());
		startElement("soap:Header");
		new SessionHeader(webServiceSession, this, NamespaceType.METADATA);
		new CallOptionsHeader(this, NamespaceType.METADATA);
		// The all-or-none header is always sent with true.
		new AllOrNoneHeader(this, true);
		pop();
		startElement("soap:Body");
		startElement("updateMetadata", "xmlns", NamespaceType.METADATA.getUri());
		for (SoapResult e : metadata) {
			// Every entry is typed as Profile whatever it holds. Only fullName and the editable,
			// field and readable values of each fieldPermissions item are written, so other keys
			// in an entry are not sent.
			startElement("metadata", "xmlns:xsi", NamespaceType.XSI.getUri(), "xsi:type", "Profile");
			writeElement("fullName", e.getString("fullName"));
			for (SoapResult fp : e.getList("fieldPermissions")) {
				startElement("fieldPermissions");
				writeElement("editable", fp.getString("editable"));
				writeElement("field", fp.getString("field"));
				writeElement("readable", fp.getString("readable"));
				pop();
			}
			pop();
		}
		pop();
		pop();
		pop();
	}

}
