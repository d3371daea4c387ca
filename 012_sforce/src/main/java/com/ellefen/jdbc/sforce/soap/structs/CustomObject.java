/*
 * Describes a custom object for SoapWriter output. It always writes the name, the label, the
 * derived plural label and fixed deployment, activity and sharing settings, with the name field
 * nested inside a nameField element.
 */
package com.ellefen.jdbc.sforce.soap.structs;

import com.ellefen.jdbc.sforce.phoenix.api.core.Inflector;
import com.ellefen.jdbc.sforce.soap.SoapWriter;

public class CustomObject implements MetadataComponent{
	@Override
	public String name(){
		return "CustomObject";
	}

	String fullName;
	String label;
	String pluralLabel;
	private CustomField nameField;

	public CustomObject(){

	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getFullName() {
		return this.fullName;
	}

	public void setLabel(String label) {
		this.label = label;
		// The plural label is assigned only here within this class, so setLabel must run for
		// pluralLabel to be non-null.
		this.pluralLabel = Inflector.pluralize(this.label);
	}

	public void setNameField(CustomField nameField) {
		this.nameField = nameField;
	}

	/**
	 * setNameField must have been called first, because nameField is dereferenced without a null
	 * check.
	 */
	@Override
	public void writeXml(SoapWriter writer) {
		writer.writeElement("fullName", this.fullName);
		writer.writeElement("deploymentStatus", "Deployed");
		writer.writeElement("enableActivities", "true");
		writer.writeElement("label", this.label);
		writer.pushElement("nameField");
			this.nameField.writeXml(writer);
		writer.pop();
		writer.writeElement("pluralLabel", this.pluralLabel);
		writer.writeElement("sharingModel", "ReadWrite");
	}
}
