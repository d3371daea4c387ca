/*
 * Holds the optional settings of one custom field and writes them through a SoapWriter. Every
 * property is a boxed or reference type that stays null until its setter is called. writeXml turns
 * each non-null property into a child element whose text is the value's toString. Only child
 * elements are written, so the caller opens and closes the enclosing element, as CustomObject does
 * around its nameField.
 */
package com.ellefen.jdbc.sforce.soap.structs;

import com.ellefen.jdbc.sforce.soap.SoapWriter;
import com.ellefen.jdbc.sforce.soap.FieldType;

public class CustomField implements MetadataComponent{
	/**
	 * Returns the same fixed component name for every instance, whatever its properties hold.
	 */
	@Override
	public String name(){
		return "CustomField";
	}

	/**
	 * A null in any of these fields means its element is left out of the XML. The boxed Boolean
	 * and Integer types still let false and 0 be written: setRequired(false) yields a required
	 * element with text false, while never calling setRequired yields no element.
	 */
	private String defaultValue = null;
	private Boolean externalId = null;
	private String fullName = null;
	private String label = null;
	private Integer length = null;
	private String maskChar = null;
	private String maskType = null;
	private Integer precision = null;
	private String referenceTo = null;
	private String relationshipLabel = null;
	private String relationshipName = null;
	private Integer relationshipOrder = null;
	private Boolean required = null;
	private Integer scale = null;
	private Integer startingNumber = null;
	/**
	 * Written through FieldType.toString, so the element text is whatever that method returns.
	 */
	private FieldType type = null;
	private Boolean unique = null;
	private Integer visibleLines = null;

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public Boolean getExternalId() {
		return externalId;
	}

	public void setExternalId(Boolean externalId) {
		this.externalId = externalId;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public Integer getLength() {
		return length;
	}

	public void setLength(Integer length) {
		this.length = length;
	}

	public String getMaskChar() {
		return maskChar;
	}

	public void setMaskChar(String maskChar) {
		this.maskChar = maskChar;
	}

	public String getMaskType() {
		return maskType;
	}

	public void setMaskType(String maskType) {
		this.maskType = maskType;
	}

	public Integer getPrecision() {
		return precision;
	}

	public void setPrecision(Integer precision) {
		this.precision = precision;
	}

	public String getReferenceTo() {
		return referenceTo;
	}

	public void setReferenceTo(String referenceTo) {
		this.referenceTo = referenceTo;
	}

	public String getRelationshipLabel() {
		return relationshipLabel;
	}

	public void setRelationshipLabel(String relationshipLabel) {
		this.relationshipLabel = relationshipLabel;
	}

	public String getRelationshipName() {
		return relationshipName;
	}

	public void setRelationshipName(String relationshipName) {
		this.relationshipName = relationshipName;
	}

	public Integer getRelationshipOrder() {
		return relationshipOrder;
	}

	public void setRelationshipOrder(Integer relationshipOrder) {
		this.relationshipOrder = relationshipOrder;
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean required) {
		this.required = required;
	}

	public Integer getScale() {
		return scale;
	}

	public void setScale(Integer scale) {
		this.scale = scale;
	}

	public Integer getStartingNumber() {
		return startingNumber;
	}

	public void setStartingNumber(Integer startingNumber) {
		this.startingNumber = startingNumber;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}

	public Boolean getUnique() {
		return unique;
	}

	public void setUnique(Boolean unique) {
		this.unique = unique;
	}

	public Integer getVisibleLines() {
		return visibleLines;
	}

	public void setVisibleLines(Integer visibleLines) {
		this.visibleLines = visibleLines;
	}

	/**
	 * Writes one element per non-null field, in the fixed sequence of these checks, which runs
	 * alphabetically by element name. The output order therefore never depends on the order in
	 * which the setters were called. Each branch pairs an element name with its field by hand, so
	 * a new property needs both a field and its own branch here.
	 */
	@Override
	public void writeXml(SoapWriter writer) {
		if(this.defaultValue != null)
			writer.writeElement("defaultValue", this.defaultValue);
		if(this.externalId != null)
			writer.writeElement("externalId", this.externalId.toString());
		if(this.fullName != null)
			writer.writeElement("fullName", this.fullName);
		if(this.label != null)
			writer.writeElement("label", this.label);
		// Integers are written in decimal, so a length of 255 becomes the text 255. Precision,
		// scale, relationshipOrder, startingNumber and visibleLines follow the same rule.
		if(this.length != null)
			writer.writeElement("length", this.length.toString());
		if(this.maskChar != null)
			writer.writeElement("maskChar", this.maskChar);
		if(this.maskType != null)
			writer.writeElement("maskType", this.maskType);
		if(this.precision != null)
			writer.writeElement("precision", this.precision.toString());
		if(this.referenceTo != null)
			writer.writeElement("referenceTo", this.referenceTo);
		if(this.relationshipLabel != null)
			writer.writeElement("relationshipLabel", this.relationshipLabel);
		if(this.relationshipName != null)
			writer.writeElement("relationshipName", this.relationshipName);
		if(this.relationshipOrder != null)
			writer.writeElement("relationshipOrder", this.relationshipOrder.toString());
		if(this.required != null)
			writer.writeElement("required", this.required.toString());
		if(this.scale != null)
			writer.writeElement("scale", this.scale.toString());
		if(this.startingNumber != null)
			writer.writeElement("startingNumber", this.startingNumber.toString());
		if(this.type != null)
			writer.writeElement("type", this.type.toString());
		if(this.unique != null)
			writer.writeElement("unique", this.unique.toString());
		if(this.visibleLines != null)
			writer.writeElement("visibleLines", this.visibleLines.toString());
	}
}
