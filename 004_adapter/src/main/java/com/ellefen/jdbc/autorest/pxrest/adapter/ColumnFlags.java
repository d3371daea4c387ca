/*
 * Records the insert and update overrides of one column together with the scan's default
 * writability, then later writes the resulting flags into the column metadata. addEntry builds and
 * stores an entry; applyFlags reads the column's key index, so it has to run once the columns
 * exist.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.externals.com.fasterxml.jackson.databind.JsonNode;
import com.ellefen.jdbc.autorest.phoenix.api.metadata.MetadataNode;
import com.ellefen.jdbc.autorest.pxrest.scanner.ScanInfo;

import java.util.List;

/**
 * Saves the {@literal '#insert' and '#update'} overrides of a column. Once we have created
 * all the columns, applyFlags computes the appropriate insert and update flags.
 */
class ColumnFlags implements RestAdapter
{
   final MetadataNode column;

   final Boolean insertFlag;

   final Boolean updateFlag;

   final Boolean defaultFlag;



   /**
    * Nothing is recorded when list is null. A null info leaves defaultFlag null, so applyFlags
    * falls back to the column's own state.
    */
   static void addEntry(List<ColumnFlags> list,
                        MetadataNode column,
                        JsonNode override,
                        ScanInfo info)
   {
      if (list != null)
      {
         Boolean insertFlag = JsonHelper.getBoolean(override, "#insert");
         Boolean updateFlag = JsonHelper.getBoolean(override, "#update");
         Boolean defaultFlag = info == null ? null : info.writable;
         list.add(new ColumnFlags(column, insertFlag, updateFlag, defaultFlag));
      }
   }



   private ColumnFlags(MetadataNode column,
                       Boolean insertFlag,
                       Boolean updateFlag,
                       Boolean defaultFlag)
   {
      this.column = column;
      this.insertFlag = insertFlag;
      this.updateFlag = updateFlag;
      this.defaultFlag = defaultFlag;
   }



   void applyFlags()
   {
      // Only a plain column with a key index of 0 or more counts as a key; -1 means it is not part
      // of the key.
      final boolean isKey = column.isColumn()
                            && ((ColumnMetadataExtras)column).getKeyIndex() > -1;

      // Precedence is the explicit #insert or #update override, then the scan default, then
      // writable-or-not-key. Example: with no overrides and no default, a read-only key column
      // gets false for both flags and a read-only non-key column gets true.
      boolean tempInsert = defaultFlag == null ? column.isWritable() || !isKey : defaultFlag;
      boolean tempUpdate = defaultFlag == null ? column.isWritable() || !isKey : defaultFlag;
      if (insertFlag != null)
      {
         tempInsert = insertFlag;
      }
      if (updateFlag != null)
      {
         tempUpdate = updateFlag;
      }
      column.setInsertable(tempInsert);
      column.setUpdatable(tempUpdate);
   }


}
