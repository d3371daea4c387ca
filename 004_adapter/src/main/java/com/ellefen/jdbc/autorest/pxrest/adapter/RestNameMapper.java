/*
 * Maps table and node names for the REST catalog. The source string is the label when labels are
 * on and the label is non-empty; otherwise it is the name. The rename pattern taken from the bound
 * catalog then rewrites it. bind must run first, or no pattern is applied.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.phoenix.api.core.ApiUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RestNameMapper 
  extends com.ellefen.jdbc.autorest.phoenix.api.metadata.NameMapper 
{
  private Pattern renamePattern = null;
  
  public RestNameMapper(com.ellefen.jdbc.autorest.phoenix.api.ConfigOptions pConfigOptions) {
    super(pConfigOptions);
  }

  @Override
  public com.ellefen.jdbc.autorest.phoenix.api.metadata.NameMapper bind(com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataCatalog pCatalog) {
    super.bind(pCatalog);
    // The catalog must be a RestCatalogBase. Its pattern is captured once, at bind time.
    renamePattern = ((RestCatalogBase)pCatalog).getRenamePattern();
    return this;
  }

  @Override
  protected String mapTableName(com.ellefen.jdbc.autorest.phoenix.api.metadata.TableMetadata node) {
    return applyRenamePattern(node.getName(), node.getLabel());
  }

  @Override
  protected String mapNodeName(com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNode node) {
    return applyRenamePattern(node.getName(), node.getLabel());
  }


  private String applyRenamePattern(String name, String label) {
    String str;
    if (useLabels) {
      if (ApiUtil.isNullOrEmpty(label)) {
        str = name;
      }
      else {
        str = label;
      } 
    } else {
      str = name;
    } 

    if (renamePattern == null) {
      return str;
    }
    
    Matcher m = renamePattern.matcher(str);
    // Only a full match is rewritten; any other name passes through unchanged.
    if (!m.matches()) {
      return str;
    }

    
    // A single group yields its trimmed text, or an empty name if the group did not take part in
    // the match.
    if (m.groupCount() == 1) {
      return m.group(1) == null ? "" : m.group(1).trim();
    }

    
    // join the non-empty groups with underscores
    StringBuilder buffer = new StringBuilder(str.length());
    
    // For example, the pattern (\w+)-(\w*)-(\w+) turns a-b-c into a_b_c, and turns a--c into a_c
    // because the empty group is dropped. A pattern with no groups yields an empty name.
    for (int i = 1; i <= m.groupCount(); i++) {
      String group = m.group(i) == null ? "" : m.group(i).trim();
      if (!group.isEmpty()) {
        
        if (buffer.length() > 0) {
          buffer.append('_');
        }
        buffer.append(group);
      }
    } 
    
    return buffer.toString();
  }
}
