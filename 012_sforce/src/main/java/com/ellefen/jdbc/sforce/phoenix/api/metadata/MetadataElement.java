package com.ellefen.jdbc.sforce.phoenix.api.metadata;

import javax.xml.stream.XMLStreamReader;

/**
 * Base class of the mapping elements read from the metadata XML.
 *
 */
public abstract class MetadataElement implements MetaDatabaseListener
    {
    /**
     * This stays null until it is set or read from XML.
     */
    protected String mappedName;
    
	public String getMappedName() {
	    return this.mappedName;
	}
    
    public void setMappedName( String mappedName) {
        this.mappedName = mappedName;
    }
    
    /**
     * Checks to see if the start element matching requested name
     * @param xr XML Stream Reader
     * @param name The local name to match
     * @return true if the reader is positioned <em>on</em> a start element with the given local name.
     */
    protected static boolean isStartElementNamed( XMLStreamReader xr, String name) {
        // This only checks the current event and never advances the reader. It compares the local
        // name with case sensitivity and ignores the namespace.
        if (xr.getEventType() == XMLStreamReader.START_ELEMENT) {
            final String s = xr.getLocalName();
            if (s.equals( name))
                return true;
            }
        return false;
        }
    
    /**
     * Checks to see if the start element matching the list of requested names
     * @param xr XML Stream Reader
     * @param names The local names to match
     * @return true if the reader is positioned <em>on</em> a start element with one of the given local names.
     */
    protected static boolean isStartElementNamedAny( XMLStreamReader xr, String...names) {
        // With no names given, it returns false.
        if (xr.getEventType() == XMLStreamReader.START_ELEMENT) {
            final String s = xr.getLocalName();
            for (final String name: names)
                if (s.equals( name))
                    return true;
            }
        return false;
        }
}
