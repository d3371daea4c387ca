/*
 * Writes an AllOrNoneHeader element in the metadata namespace whose single allOrNone child holds
 * the flag as the text true or false.
 */
package com.ellefen.jdbc.sforce.soap.header;

import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapWriter;

public class AllOrNoneHeader {
    public AllOrNoneHeader(SoapWriter writer, boolean b) {
        writer.startElement("AllOrNoneHeader", "xmlns", NamespaceType.METADATA.getUri());
        writer.writeElement("allOrNone", Boolean.toString(b));
        writer.pop();
    }
}
