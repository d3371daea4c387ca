/*
 * Holds a row offset and limit for a query; -1, the default, marks either one as unset, and
 * AbstractPagedReader then ignores it.
 */
package com.ellefen.jdbc.sforce.phoenix.api;

public class SkipLimit
{
   private int limit = -1;
   private int offset = -1;

   public SkipLimit()
   {
   }

   public SkipLimit(int offset, int limit)
   {
      this.offset = offset;
      this.limit = limit;
   }

   public void setOffsetAndLimit(int offset, int limit) {
      this.limit = limit;
      this.offset = offset;
   }

   public int getOffset()
   {
      return this.offset;
   }

   public int getLimit()
   {
      return this.limit;
   }
}
