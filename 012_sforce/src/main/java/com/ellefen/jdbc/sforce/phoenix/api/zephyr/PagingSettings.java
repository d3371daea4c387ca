/*
 * Builds the paging configuration for one object from driver properties named
 * "<objectName>*<setting>", such as "Orders*pagesize". The constructor passes these settings to
 * PagingInfo along with the factory's global paging info. With a null factory no properties are
 * read, so every setting takes its default.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.core.PagingInfo;
import com.ellefen.jdbc.sforce.phoenix.api.core.PropertyMap;
import com.ellefen.jdbc.sforce.phoenix.api.core.StringUtils;

public class PagingSettings extends PagingInfo
{
  public PagingSettings(DriverFactoryBase factory, String objectName)
  {
    super(factory == null ? null : factory.getGlobalPagingInfo(), buildPagingSettings(objectName, factory));
  }

  private static PagingInfo.Settings buildPagingSettings(String objectName, DriverFactoryBase factory)
  {
    PagingInfo.Settings result = new PagingInfo.Settings();
    PropertyMap properties = factory == null ? null : factory.getProperties();
    // The default page size is 0 when the object name is empty and 1000 otherwise. The name must
    // be non-null because isEmpty is called on it.
    result.maximumPageSize = readIntProperty(properties, objectName + "*pagesize", objectName.isEmpty() ? 0 : 1000); //$NON-NLS-1$
    result.firstPageNumber = readIntProperty(properties, objectName + "*firstpage", 0); //$NON-NLS-1$
    result.firstRowNumber = readIntProperty(properties, objectName + "*firstrow", 0); //$NON-NLS-1$
    result.pageSizeParameter = readStringProperty(properties, objectName + "*pagerows"); //$NON-NLS-1$
    result.rowOffsetParameter = readStringProperty(properties, objectName + "*startrow"); //$NON-NLS-1$
    result.pageNumberParameter = readStringProperty(properties, objectName + "*pagenumber"); //$NON-NLS-1$
    result.nextPageParameter = readStringProperty(properties, objectName + "*nextparam"); //$NON-NLS-1$
    result.pageSizeElement = readStringProperty(properties, objectName + "*perpage"); //$NON-NLS-1$
    result.totalRowsElement = readStringProperty(properties, objectName + "*totalresults"); //$NON-NLS-1$
    result.totalPagesElement = readStringProperty(properties, objectName + "*totalpages"); //$NON-NLS-1$
    result.nextPageElement = readStringProperty(properties, objectName + "*nextpage"); //$NON-NLS-1$
    result.hasMoreElement = readStringProperty(properties, objectName + "*hasmore"); //$NON-NLS-1$
    return result;
  }
  
  /**
   * Returns the default for a missing or empty property. Otherwise the text goes to
   * Integer.parseInt, so a non-numeric value such as "ten" throws NumberFormatException.
   */
  private static int readIntProperty(PropertyMap properties, String propName, int defaultValue)
  {
    String textValue = properties == null ? null : properties.get(propName);
    return StringUtils.isEmpty(textValue) ? defaultValue : Integer.parseInt(textValue);
  }
  
  /**
   * Folds an empty property value into null, so callers only have to test for null.
   */
  private static String readStringProperty(PropertyMap properties, String propName)
  {
    String textValue = properties == null ? null : properties.get(propName);
    return StringUtils.isEmpty(textValue) ? null : textValue;
  }
}
