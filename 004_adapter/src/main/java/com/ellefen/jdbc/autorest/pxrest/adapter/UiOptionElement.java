/*
 * Holds the display settings of one named parameter (default, choices, label, placeholder, visible
 * and required) and converts them to and from JSON and a UIOption XML element. Both writers emit
 * only non-empty strings and true flags, so false and empty values are written as absent.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.node.ObjectNode;
import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.NamedElement;
import com.ellefen.jdbc.autorest.util.BooleanUtil;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

// UIoption xml example:
//<UIOption name="distance" visible="true" required="true" default="125" choices="'125',20,'30gg'"/>

public class UiOptionElement extends NamedElement
{
  private String defaultValue;
  /**
   * Kept as raw attribute text. A comma list such as the one in the example is not split or
   * unquoted here.
   */
  private String choices;
  private String label;
  private String placeholder;
  private boolean visible;
  private boolean required;

  public final static String ELEMENT_NAME = "UIOption";
  public static final String VISIBLE_ATTR = "visible";
  public static final String PLACEHOLDER_ATTR = "placeholder";
  public static final String CHOICES_ATTR = "choices";
  public static final String DEFAULT_ATTR = "default";
  public static final String REQUIRED_ATTR = "required";



  /**
   * The name comes only from the constructor. readXml does not read the name attribute that
   * writeXml emits, so the caller supplies it when reading back.
   */
  public UiOptionElement(String parameterName)
  {
    this.name = parameterName;
  }



  /**
   * Every field is overwritten on each call, so loading replaces earlier values rather than
   * merging with them. A missing or unreadable visible or required value becomes false.
   */
  public void loadFromJson(JsonNode source)
  {
      Boolean visible = JsonHelper.getBoolean(source, "visible");
      this.visible = visible != null && visible.booleanValue();
      Boolean required = JsonHelper.getBoolean(source, "required");
      this.required = required != null && required.booleanValue();
      this.choices = JsonHelper.getText(source, "choices");
      this.defaultValue = JsonHelper.getText(source, "default");
      this.placeholder = JsonHelper.getText(source, "placeholder");
      this.label = JsonHelper.getText(source, "label");
  }



  public void writeJson(ObjectNode target)
  {
    // objectNode() only creates a detached node. It becomes part of target when set under
    // this.name at the end, replacing any entry already stored under that name.
    ObjectNode node = target.objectNode();
    if (!ApiUtil.isNullOrEmpty(this.choices))
    {
      node.put("choices", this.choices);
    }
    if (!ApiUtil.isNullOrEmpty(this.defaultValue))
    {
      node.put("default", this.defaultValue);
    }
    if (!ApiUtil.isNullOrEmpty(this.placeholder))
    {
      node.put("placeholder", this.placeholder);
    }
    if (!ApiUtil.isNullOrEmpty(this.label))
    {
      node.put("label", this.label);
    }
    if (this.visible)
    {
      node.put("visible", this.visible);
    }
    if (this.required)
    {
      node.put("required", this.required);
    }
    target.set(this.name, node);
  }



  /**
   * The reader must be on the UIOption start element, because the attributes are read before
   * nextTag moves on.
   */
  public void readXml(XMLStreamReader xr) throws XMLStreamException
  {
    this.visible = BooleanUtil.parseBoolean(xr.getAttributeValue(null, VISIBLE_ATTR));
    this.required = BooleanUtil.parseBoolean(xr.getAttributeValue(null, REQUIRED_ATTR));
    this.choices = xr.getAttributeValue(null, CHOICES_ATTR);
    this.defaultValue = xr.getAttributeValue(null, DEFAULT_ATTR);
    this.placeholder = xr.getAttributeValue(null, PLACEHOLDER_ATTR);
    this.label = xr.getAttributeValue(null, "label");
    // For an empty element like the example, the loop stops with the reader on this element's end
    // tag. Whitespace and comments are skipped by nextTag.
    while (xr.nextTag() != XMLStreamConstants.END_ELEMENT)
    {
      // skip to the end of this element
    }
  }



  public void writeXml(XMLStreamWriter xw) throws XMLStreamException
  {
    xw.writeStartElement(ELEMENT_NAME);
    xw.writeAttribute("name", name);
    if (!ApiUtil.isNullOrEmpty(choices))
    {
      xw.writeAttribute(CHOICES_ATTR, choices);
    }
    if (!ApiUtil.isNullOrEmpty(defaultValue))
    {
      xw.writeAttribute(DEFAULT_ATTR, defaultValue);
    }
    if (!ApiUtil.isNullOrEmpty(placeholder))
    {
      xw.writeAttribute(PLACEHOLDER_ATTR, placeholder);
    }
    if (!ApiUtil.isNullOrEmpty(label))
    {
      // label has no constant, so the same literal is used here and in readXml.
      xw.writeAttribute("label", label);
    }
    if (visible)
    {
      xw.writeAttribute(VISIBLE_ATTR, "true");
    }
    if (required)
    {
      xw.writeAttribute(REQUIRED_ATTR, "true");
    }
    xw.writeEndElement();
  }
}
