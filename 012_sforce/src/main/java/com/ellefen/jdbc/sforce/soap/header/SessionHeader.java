/*
 * Writes a SessionHeader in the given API namespace whose sessionId child holds the id from the
 * passed session, opening and closing the element inside the constructor.
 */
package com.ellefen.jdbc.sforce.soap.header;

import com.ellefen.jdbc.sforce.adapter.SfWebServiceSession;
import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapWriter;

public class SessionHeader {
    public SessionHeader(SfWebServiceSession session, SoapWriter writer, NamespaceType type) {
        writer.startElement("SessionHeader", "xmlns", type.getUri());
        writer.writeElement("sessionId", session.getSessionId());
        writer.pop();
    }
}
