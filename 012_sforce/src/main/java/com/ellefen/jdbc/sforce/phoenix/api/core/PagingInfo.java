package com.ellefen.jdbc.sforce.phoenix.api.core;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Paging metadata for one or more commands.
 */
public class PagingInfo
{
  /**
   * persist() and read() must use the same namespace, or saved attributes are not found when they
   * are read back.
   */
  private static final String METADATA_TAG_NS = "http://datadirect.com/cloud/native/zephyr";

  private final PagingMode mode;

  protected final int maximumPageSize;
  protected final int firstPageNumber;
  protected final int firstRowNumber;

  protected final String pageSizeParameter;
  protected final String rowOffsetParameter;
  protected final String pageNumberParameter;
  protected final String nextPageParameter;

  protected final String pageSizeElement;
  protected final String totalRowsElement;
  protected final String totalPagesElement;
  protected final String nextPageElement;
  protected final String hasMoreElement;

  protected final String fieldListParameter;

  /**
   * Creates a new PagingInfo object from a base PagingInfo and
   * PagingSettings overrides. The paging mode is derived from the
   * resulting settings.
   *
   * @param base      If this parameter is provided, it is used as a base
   *                  setting, with any non-null values of "overrides" replacing
   *                  the base values.
   * @param overrides The settings that override the base values.
   */
  public PagingInfo(PagingInfo base, PagingSettings overrides)
  {
    // Defaults when there is no base: no paging, zero numbers and null names.
    PagingMode tempMode = PagingMode.NONE;
    int maximumPageSize = 0;
    int firstPageNumber = 0;
    int firstRowNumber = 0;
    String pageSizeParameter = null;
    String rowOffsetParameter = null;
    String pageNumberParameter = null;
    String nextPageParameter = null;
    String pageSizeElement = null;
    String totalRowsElement = null;
    String totalPagesElement = null;
    String nextPageElement = null;
    String hasMoreElement = null;
    String fieldListParameter = null;

    // Use the base object settings
    if (base != null)
    {
      // The base mode is only a starting point; the rules below may replace it. If the base mode
      // is not NONE, the marker search is skipped.
      tempMode = base.mode;
      maximumPageSize = base.maximumPageSize;
      firstPageNumber = base.firstPageNumber;
      firstRowNumber = base.firstRowNumber;
      pageSizeParameter = base.pageSizeParameter;
      rowOffsetParameter = base.rowOffsetParameter;
      pageNumberParameter = base.pageNumberParameter;
      nextPageParameter = base.nextPageParameter;
      pageSizeElement = base.pageSizeElement;
      totalRowsElement = base.totalRowsElement;
      totalPagesElement = base.totalPagesElement;
      nextPageElement = base.nextPageElement;
      hasMoreElement = base.hasMoreElement;
      fieldListParameter = base.fieldListParameter;
    }

    // Override with non-null parameters.
    if (overrides != null)
    {
      // Only a null override keeps the base value. An explicit 0 or an explicit name replaces it.
      if (overrides.maximumPageSize != null) maximumPageSize = overrides.maximumPageSize;
      if (overrides.firstPageNumber != null) firstPageNumber = overrides.firstPageNumber;
      if (overrides.firstRowNumber != null) firstRowNumber = overrides.firstRowNumber;
      if (overrides.pageSizeParameter != null) pageSizeParameter = overrides.pageSizeParameter;
      if (overrides.rowOffsetParameter != null) rowOffsetParameter = overrides.rowOffsetParameter;
      if (overrides.pageNumberParameter != null) pageNumberParameter = overrides.pageNumberParameter;
      if (overrides.nextPageParameter != null) nextPageParameter = overrides.nextPageParameter;
      if (overrides.pageSizeElement != null) pageSizeElement = overrides.pageSizeElement;
      if (overrides.totalRowsElement != null) totalRowsElement = overrides.totalRowsElement;
      if (overrides.totalPagesElement != null) totalPagesElement = overrides.totalPagesElement;
      if (overrides.nextPageElement != null) nextPageElement = overrides.nextPageElement;
      if (overrides.hasMoreElement != null) hasMoreElement = overrides.hasMoreElement;
      if (overrides.fieldListParameter != null) fieldListParameter = overrides.fieldListParameter; }

    // A next page parameter or element means token paging.
    if (nextPageParameter != null || nextPageElement != null) tempMode = PagingMode.TOKEN;
    // With a page size, an offset or page number parameter selects the mode.
    if (maximumPageSize > 0)
    {
      // When the page size is 0 or less, the offset and page number parameters alone do not choose
      // a mode.
      if (rowOffsetParameter != null) tempMode = PagingMode.OFFSET;
      else if (pageNumberParameter != null)tempMode = PagingMode.PAGE;
    }

    // Otherwise look for a mode marker in the parameters.
    if (tempMode == PagingMode.NONE)
    {
      // Markers are used only when no mode was found; they are checked in the order TOKEN, OFFSET,
      // PAGE, so the first match wins.
      if (containsMarker("{NEXT}", pageSizeParameter, nextPageParameter)) tempMode = PagingMode.TOKEN;
      else if (containsMarker("{OFFSET}", pageSizeParameter, rowOffsetParameter)) tempMode = PagingMode.OFFSET;
      else if (containsMarker("{PAGE}", pageSizeParameter, pageNumberParameter)) tempMode = PagingMode.PAGE;
    }
    mode = tempMode;

    // The raw value is stored; the default of 2000 is applied only in getMaximumPageSize().
    this.maximumPageSize = maximumPageSize;
    this.firstPageNumber = firstPageNumber;
    this.firstRowNumber = firstRowNumber;

    this.pageSizeParameter = pageSizeParameter;
    this.rowOffsetParameter = rowOffsetParameter;
    this.pageNumberParameter = pageNumberParameter;
    this.nextPageParameter = nextPageParameter;

    this.pageSizeElement = pageSizeElement;
    this.totalRowsElement = totalRowsElement;
    this.totalPagesElement = totalPagesElement;
    this.nextPageElement = nextPageElement;
    this.hasMoreElement = hasMoreElement;

    this.fieldListParameter = fieldListParameter;
  }

  /**
   * Constructor used only by the {@link #copy} method.
   *
   * @param source the object being copied.
   */
  private PagingInfo(PagingInfo source)
  {
    // The mode is copied as it is and is not derived again from the settings.
    this.mode = source.mode;
    this.maximumPageSize = source.maximumPageSize;
    this.firstPageNumber = source.firstPageNumber;
    this.firstRowNumber = source.firstRowNumber;
    this.pageSizeParameter = source.pageSizeParameter;
    this.rowOffsetParameter = source.rowOffsetParameter;
    this.pageNumberParameter = source.pageNumberParameter;
    this.nextPageParameter = source.nextPageParameter;
    this.pageSizeElement = source.pageSizeElement;
    this.totalRowsElement = source.totalRowsElement;
    this.totalPagesElement = source.totalPagesElement;
    this.nextPageElement = source.nextPageElement;
    this.hasMoreElement = source.hasMoreElement;
    this.fieldListParameter = source.fieldListParameter;
  }

  /**
   * Checks if any of the strings contain the mode marker.
   *
   * @param mode   Should be one of "{NEXT}", "{OFFSET}" or "{PAGE}"
   * @param values the strings to search.
   * @return true if the marker is found in any string.
   */
  static boolean containsMarker(String mode, String... values)
  {
    boolean contains = false;
    for (String value : values)
    {
      // Only the value is upper-cased, so the marker must be passed in upper case. "{offset}"
      // matches "{OFFSET}"; null values are skipped.
      if (value != null && value.toUpperCase().contains(mode)) { contains = true; break; }
    }
    return contains;
  }

  /**
   * Accessor for the paging mode.
   *
   * @return The paging mode.
   */
  public PagingMode getMode() { return mode; }

  /**
   * Accessor for the maximum page size. The default value is 2000.
   */
  public int getMaximumPageSize() { return maximumPageSize <= 0 ? 2000 : maximumPageSize; }

  /** Accessor for the first page number. */
  public int getFirstPageNumber() { return firstPageNumber; }

  /** Accessor for the first row number. */
  public int getFirstRowNumber() { return firstRowNumber; }

  /** Accessor for the page size parameter. */
  public String getPageSizeParameter() { return pageSizeParameter; }

  /** Accessor for the row offset parameter. */
  public String getRowOffsetParameter() { return rowOffsetParameter; }

  /** Accessor for the page number parameter. */
  public String getPageNumberParameter() { return pageNumberParameter; }

  /** Accessor for the next page parameter. */
  public String getNextPageParameter() { return nextPageParameter; }

  /** Accessor for the page size element. */
  public String getPageSizeElement() { return pageSizeElement; }

  /** Accessor for the total rows element. */
  public String getTotalRowsElement() { return totalRowsElement; }

  /** Accessor for the total pages element. */
  public String getTotalPagesElement() { return totalPagesElement; }

  /** Accessor for the next page element. */
  public String getNextPageElement() { return nextPageElement; }

  /** Accessor for the "has more rows" element. */
  public String getHasMoreElement() { return hasMoreElement; }

  /**
   * Accessor for the parameter name used to specify a field list.
   *
   * @return the name.
   */
  public String getFieldListParameter() { return fieldListParameter; }

  /**
   * Saves the paging information as attributes of the current element.
   *
   * @param writer The stream to save the data to.
   * @throws XMLStreamException If a storage issue occurs.
   */
  public void persist(XMLStreamWriter writer) throws XMLStreamException
  {
    // Nothing is written for an unpaged object, so reading the element back gives settings that
    // are all null.
    if (mode == null || mode == PagingMode.NONE) return;
    // Zero numbers are omitted; read() returns null for them, so a base value is kept when the
    // settings are merged again.
    if (maximumPageSize != 0) writeIntAttribute(writer, "maximumPageSize", maximumPageSize);
    if (firstPageNumber != 0) writeIntAttribute(writer, "firstPageNumber", firstPageNumber);
    if (firstRowNumber != 0) writeIntAttribute(writer, "firstRowNumber", firstRowNumber);
    if (pageSizeParameter != null) writeStringAttribute(writer, "pageSizeParameter", pageSizeParameter);
    if (rowOffsetParameter != null) writeStringAttribute(writer, "rowOffsetParameter", rowOffsetParameter);
    if (pageNumberParameter != null) writeStringAttribute(writer, "pageNumberParameter", pageNumberParameter);
    if (nextPageParameter != null) writeStringAttribute(writer, "nextPageParameter", nextPageParameter);
    if (pageSizeElement != null) writeStringAttribute(writer, "pageSizeElement", pageSizeElement);
    if (totalRowsElement != null) writeStringAttribute(writer, "totalRowsElement", totalRowsElement);
    if (totalPagesElement != null) writeStringAttribute(writer, "totalPagesElement", totalPagesElement);
    if (nextPageElement != null) writeStringAttribute(writer, "nextPageElement", nextPageElement);
    if (hasMoreElement != null) writeStringAttribute(writer, "hasMoreElement", hasMoreElement);
    if (fieldListParameter != null) writeStringAttribute(writer, "fieldListParameter", fieldListParameter);
  }

  /**
   * Reads paging settings from the attributes of the current element.
   *
   * @param reader The stream to read the data from.
   * @return The new settings.
   */
  public static PagingInfo.PagingSettings read(XMLStreamReader reader)
  {
    PagingInfo.PagingSettings settings = new PagingInfo.PagingSettings();
    settings.maximumPageSize = readIntAttribute(reader, "maximumPageSize");
    settings.firstPageNumber = readIntAttribute(reader, "firstPageNumber");
    settings.firstRowNumber = readIntAttribute(reader, "firstRowNumber");
    settings.pageSizeParameter = readStringAttribute(reader, "pageSizeParameter");
    settings.rowOffsetParameter = readStringAttribute(reader, "rowOffsetParameter");
    settings.pageNumberParameter = readStringAttribute(reader, "pageNumberParameter");
    settings.nextPageParameter = readStringAttribute(reader, "nextPageParameter");
    settings.pageSizeElement = readStringAttribute(reader, "pageSizeElement");
    settings.totalRowsElement = readStringAttribute(reader, "totalRowsElement");
    settings.totalPagesElement = readStringAttribute(reader, "totalPagesElement");
    settings.nextPageElement = readStringAttribute(reader, "nextPageElement");
    settings.hasMoreElement = readStringAttribute(reader, "hasMoreElement");
    settings.fieldListParameter = readStringAttribute(reader, "fieldListParameter");
    return settings;
  }

  /**
   * Zero is never written, so zero and unset cannot be told apart after a round trip.
   */
  private static void writeIntAttribute(XMLStreamWriter writer, String suffix, int attribute) throws XMLStreamException { if (attribute != 0) writer.writeAttribute("z", METADATA_TAG_NS, suffix, Integer.toString(attribute)); }

  /**
   * Empty strings are not written, and read() maps an empty value to null, so empty and unset read
   * back the same.
   */
  private static void writeStringAttribute(XMLStreamWriter writer, String name, String value) throws XMLStreamException { if (! StringSupport.isEmpty(value)) writer.writeAttribute("z", METADATA_TAG_NS, name, value); }

  private static Integer readIntAttribute(XMLStreamReader reader, String name)
  {
    String value = reader.getAttributeValue(METADATA_TAG_NS, name);
    // A non-numeric attribute throws NumberFormatException to the caller.
    return StringSupport.isEmpty(value) ? null : Integer.valueOf(Integer.parseInt(value));
  }

  private static String readStringAttribute(XMLStreamReader reader, String suffix) { String value = reader.getAttributeValue(METADATA_TAG_NS, suffix); return StringSupport.isEmpty(value) ? null : value; }

  /**
   * Creates a new object that is a copy of this one.
   */
  public PagingInfo copy() { return new PagingInfo(this); }

  @Override
  public String toString()
  {
    StringBuilder builder = new StringBuilder();
    if (mode != null) builder.append("[mode=").append(mode.toString()).append(']');
    if (maximumPageSize != 0) builder.append("[maximumPageSize=").append(maximumPageSize).append(']');
    if (firstPageNumber != 0) builder.append("[firstPageNumber=").append(firstPageNumber).append(']');
    if (firstRowNumber != 0) builder.append("[firstRowNumber=").append(firstRowNumber).append(']');
    if (pageSizeParameter != null) builder.append("[pageSizeParameter=").append(pageSizeParameter).append(']');
    if (rowOffsetParameter != null) builder.append("[rowOffsetParameter=").append(rowOffsetParameter).append(']');
    if (pageNumberParameter != null) builder.append("[pageNumberParameter=").append(pageNumberParameter).append(']');
    if (nextPageParameter != null) builder.append("[nextPageParameter=").append(nextPageParameter).append(']');
    if (pageSizeElement != null) builder.append("[pageSizeElement=").append(pageSizeElement).append(']');
    if (totalRowsElement != null) builder.append("[totalRowsElement=").append(totalRowsElement).append(']');
    if (totalPagesElement != null) builder.append("[totalPagesElement=").append(totalPagesElement).append(']');
    if (nextPageElement != null) builder.append("[nextPageElement=").append(nextPageElement).append(']');
    if (hasMoreElement != null) builder.append("[hasMoreElement=").append(hasMoreElement).append(']');
    if (fieldListParameter != null) builder.append("[fieldListParameter=").append(fieldListParameter).append(']');

    return builder.length() == 0 ? "[no paging]" : builder.toString();
  }

  @Override
  public Object clone() throws CloneNotSupportedException { return copy(); }

  /**
   * Holds paging settings read from XML, before they are
   * combined into a PagingInfo.
   */
  public static class PagingSettings
  {
    public Integer maximumPageSize;
    public Integer firstPageNumber;
    public Integer firstRowNumber;
    public String pageSizeParameter;
    public String rowOffsetParameter;
    public String pageNumberParameter;
    public String nextPageParameter;
    public String pageSizeElement;
    public String totalRowsElement;
    public String totalPagesElement;
    public String nextPageElement;
    public String hasMoreElement;
    public String fieldListParameter;

    /** @return true if none of the string settings are set. */
    public boolean isEmpty()
    {
      // The three number settings are ignored, so settings holding only a page size still count as
      // empty.
      return pageSizeParameter == null && rowOffsetParameter == null && pageNumberParameter == null && nextPageParameter == null && pageSizeElement == null && totalRowsElement == null && totalPagesElement == null && nextPageElement == null && hasMoreElement == null && fieldListParameter == null;
    }
  }
}
