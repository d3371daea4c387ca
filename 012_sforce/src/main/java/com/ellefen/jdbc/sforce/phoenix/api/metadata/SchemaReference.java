/*
 * Names a schema referenced from a UseSchema element. initialize reads the name attribute and
 * advances to the first end tag, which closes this element only when it has no children.
 */
package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SchemaReference extends MetadataElement2
{
    static String footprint = "$Revision$";

    
    void initialize(XMLStreamReader parser) throws XMLStreamException  {
        this.name = parser.getAttributeValue(null, "name");
        for (;;) {
            if (parser.next() == XMLStreamReader.END_ELEMENT)
                break;
        }
    }
}
