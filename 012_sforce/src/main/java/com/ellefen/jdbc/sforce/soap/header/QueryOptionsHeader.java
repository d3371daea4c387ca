/*
 * Writes a QueryOptions header in the partner namespace whose batchSize child holds the given
 * number in decimal, so 200 becomes the text 200.
 */
package com.ellefen.jdbc.sforce.soap.header;

import com.ellefen.jdbc.sforce.soap.NamespaceType;
import com.ellefen.jdbc.sforce.soap.SoapWriter;

public class QueryOptionsHeader {
    public QueryOptionsHeader(SoapWriter writer, int batchSize) {
        writer.startElement("QueryOptions", "xmlns", NamespaceType.PARTNER.getUri());
        writer.writeElement("batchSize", Integer.toString(batchSize));
        writer.pop();
    }
}
