/*
 * Collects string values for one typed field, either as a single value or as a list, with the mode
 * chosen by the constructor. The state field records the mode and how many times set has been
 * called.
 */
package com.ellefen.jdbc.autorest.pxrest.adapter;

import com.ellefen.jdbc.autorest.phoenix.api.type.DataType;

import java.util.LinkedList;

public class ValueAccumulator
{
   /**
    * -1: single value, never set; 1: single value set once; 0: set again, or an unknown state. -2:
    * list, nothing added yet; 2: list added to.
    */
   int state;

   String value;

   private DataType type;

   LinkedList<String> list;



   public ValueAccumulator(String value, DataType type)
   {
      state = -1;
      this.value = value;
      this.list = null;
      this.type = type;
   }



   public ValueAccumulator(LinkedList<String> list, DataType type)
   {
      this.state = -2;
      this.value = null;
      this.list = list;
      this.type = type;
   }



   /**
    * In list mode every value is appended, and the list is created if it is null. In single mode
    * only the first two calls store a value. Example: set(a), set(b), set(c) leaves value b and
    * state 0.
    */
   void set(String value)
   {
      switch (state)
      {
         case -1:
            this.value = value;
            state = 1;
            return;
         case -2:
            if (list == null)
            {
               list = new LinkedList<>();
               list.add(value);
            }
            else
            {
               list.add(value);
            }
            state = 2;
            break;
         case 1:
            this.value = value;
            state = 0;
            break;
         case 2:
            list.add(value);
            break;
         default:
            state = 0;
            break;
      }
   }



   public boolean isEmpty()
   {
      switch (state)
      {
         case -1:
         case 1:
           return value == null;
         case -2:
         case 2:
           return list == null || list.size() == 0;
         default:
           // In state 0, true is returned regardless of value.
           return true;
      }
   }



   public DataType getType()
   {
      return type;
   }



   public String getValue()
   {
      return value;
   }

}
