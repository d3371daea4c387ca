/*
 * Contract for metadata items: a component name plus writing themselves to a SoapWriter.
 */
package com.ellefen.jdbc.sforce.soap.structs;

import com.ellefen.jdbc.sforce.soap.SoapWriter;

public interface MetadataComponent {
	public String name();
	public void writeXml(SoapWriter writer);
}
