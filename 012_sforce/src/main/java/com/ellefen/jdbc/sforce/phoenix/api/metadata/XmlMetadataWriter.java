package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;

import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 *  Writes the metadata XML with indentation.
 *
 */

public abstract class XmlMetadataWriter {

    static String footprint = "$Revision$";
    
    /**
     * Entry d is a newline followed by d tabs, so nesting depth must stay between 0 and 7. Going
     * deeper throws ArrayIndexOutOfBoundsException.
     */
    private final static String[] INDENTS = {
        "\n",
        "\n\t",
        "\n\t\t",
        "\n\t\t\t",
        "\n\t\t\t\t",
        "\n\t\t\t\t\t",
        "\n\t\t\t\t\t\t",
        "\n\t\t\t\t\t\t\t"
        };

    
    protected XMLStreamWriter writer;
    /**
     * The number of elements opened by writeStartElement and not yet ended. Every end method
     * decrements it.
     */
    private int depth;

	/**
	 * Creates the writer on the output stream and starts the document.
	 * 
	 * @param output The output stream.
	 * @throws XMLStreamException on an XML error.
	 */
    public void startDocument( OutputStream output) throws XMLStreamException {
        // writeStartDocument() declares version 1.0 with UTF-8 encoding, which matches the
        // encoding given here.
        XMLOutputFactory factory = AbstractDataAdapter.newXMLOutputFactoryInstance();
        this.writer = factory.createXMLStreamWriter( output, "UTF-8");
        this.writer.writeStartDocument();
    }

    /**
     * @see XMLStreamWriter#setDefaultNamespace(String)
	 * @param uri The URI.
	 * @throws XMLStreamException on an XML error.
	 */
    public void setDefaultNamespace( String uri) throws XMLStreamException {
        // This only binds the default namespace. The xmlns attribute is written by writeNamespace,
        // which must follow a start element.
        this.writer.setDefaultNamespace(uri);;
    }

    /**
     * @see XMLStreamWriter#writeNamespace(String, String)
     */
    public void writeNamespace( String prefix, String uri) throws XMLStreamException {
        this.writer.writeNamespace(prefix, uri);
    }
    
    /**
     * Starts an element, adding indentation for the current depth.
     * The depth is incremented by one.
     * 
	 * @param name The name of the element.
	 * @throws XMLStreamException on an XML error.
     */
    public void writeStartElement( String name) throws XMLStreamException {
        // The indent comes before the tag and the depth rises afterwards. For example, at depth 1
        // this writes "\n\t<X>" and leaves depth 2, so children indent one tab further.
        this.writer.writeCharacters( INDENTS[this.depth]);
        this.writer.writeStartElement( name);
        ++this.depth;
    }

    /**
     * Ends an element without adding indentation.
     * The depth is decremented by one.
     * 
	 * @throws XMLStreamException on an XML error.
     */
    public void endUnindentedElement() throws XMLStreamException {
        // Use this when the element holds only text, so the closing tag stays on the same line. It
        // behaves the same as endSimpleElement.
        --this.depth;
        this.writer.writeEndElement();
    }
    
    /**
     * Ends an element, adding indentation for the current depth.
     * The depth is changed by 1.
     * 
	 * @throws XMLStreamException on an XML error.
     */
    public void writeEndElement() throws XMLStreamException {
        // The depth is decremented before indenting so the end tag lines up with its start tag.
        // After "\n\t<X>" at depth 1, this writes "\n\t</X>".
        --this.depth;
        this.writer.writeCharacters( INDENTS[this.depth]);
        this.writer.writeEndElement();
    }
    
    /**
     * Ends an element without adding indentation.
     * The depth is decremented by one.
     * 
	 * @throws XMLStreamException on an XML error.
     */
    public void endSimpleElement() throws XMLStreamException {
        --this.depth;
        this.writer.writeEndElement();
    }
    
    /**
     * The depth does not change, because an empty element has no end tag.
     */
    public void writeEmptyElement( String name) throws XMLStreamException {
        this.writer.writeCharacters( INDENTS[this.depth]);
        this.writer.writeEmptyElement( name);
    }
    
    /**
     * Writes an attribute.
     * @throws XMLStreamException on an XML error.
     */
    public void writeAttribute( String name, String value) throws XMLStreamException {
        this.writer.writeAttribute( name, value);
    }

	public void writeAttribute(String prefix, String namespaceURI,
			String localName, String value) throws XMLStreamException {
		this.writer.writeAttribute( prefix, namespaceURI, localName, value);
		
	}

    public void writeBooleanAttributeNs( String prefix, String uri, String localName, boolean value) throws XMLStreamException {
        final String target = value ? "true" : "false";
        this.writer.writeAttribute( prefix, uri, localName, target);
    }
    
    public void writeIntAttributeNs( String prefix, String uri, String localName, int value) throws XMLStreamException {
        final String target = Integer.toString( value);
        this.writer.writeAttribute( prefix, uri, localName, target);
    }
    
    public void writeIntAttribute( String name, int value) throws XMLStreamException {
		final String target = Integer.toString(value);
		this.writer.writeAttribute( name, target);
	}

    public void writeBooleanAttribute( String name, boolean value) throws XMLStreamException {
        final String target = value ? "true" : "false";
        this.writer.writeAttribute( name, target);
    }

    
    /**
     * Writes characters.  Refer to {@link XMLStreamWriter#writeCharacters(String)}.
     * @param text The text.
     * @throws XMLStreamException on an XML error.
     */
    public void writeCharacters( String text) throws XMLStreamException {
        this.writer.writeCharacters( text);
    }
    
    /**
     * Ends the document, then flushes and closes the writer.
     * @throws XMLStreamException on an XML error.
     */
    public void finish() throws XMLStreamException {
        // Closing an XMLStreamWriter does not close the underlying OutputStream, so the caller
        // still has to close it.
        this.writer.writeEndDocument();
        this.writer.flush();
        this.writer.close();
    }
    
}
