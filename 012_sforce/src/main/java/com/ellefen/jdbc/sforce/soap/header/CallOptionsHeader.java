/*
 * Writes a CallOptions header in the given API namespace, holding a fixed client element and, for
 * partner calls only, a defaultNamespace element.
 */
package com.ellefen.jdbc.sforce.soap.header;

import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapWriter;

public class CallOptionsHeader {
    public CallOptionsHeader(SoapWriter writer, NamespaceType type) {
        writer.startElement("CallOptions", "xmlns", type.getUri());
        writer.startElement("client");
        writer.writeText("YOUR_CLIENT_ID");
        writer.pop();
        // Partner API calls send an explicit nil default namespace
        if (type == NamespaceType.PARTNER) {
            // The xsi prefix is declared on this element itself so that xsi:nil is bound, and the
            // next pop leaves the element empty.
            writer.startElement("defaultNamespace", "xmlns:xsi", NamespaceType.XSI.getUri(), "xsi:nil", "true");
            writer.pop();
        }
        writer.pop();
    }
}
