package com.ellefen.jdbc.sforce.phoenix.api;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.ellefen.jdbc.sforce.phoenix.jdbc.ErrorMessages;

/**
 * Error message formatter that first invokes normal error message resolution, and if no message
 * is found falls back to the messages of the CloudLocal resource bundle.
 */
public abstract class CloudLocalMessageFormatter extends ErrorMessages
{
   private static String footprint = "$Revision$";

   public static final int ERROR_CODE_BASE = 8001;

   private static ErrorMessages fallbackMessages;

   /**
    * The bundle is loaded once, at class initialization. ResourceBundle.getBundle throws
    * MissingResourceException there if the bundle is absent.
    */
   static
   {
      ResourceBundle bundle = ResourceBundle.getBundle("com.ellefen.jdbc.sforce.phoenix.jdbc.CloudLocal");

      fallbackMessages = new ErrorMessages();

      fallbackMessages.loadBundle(bundle);
   }

   @Override
   public String formatMessage(int code, String[] args)
   {
      String result;

      // Only a MissingResourceException from the normal lookup triggers the fallback. Other
      // exceptions propagate.
      try
      {
         result = super.formatMessage(code, args);
      }
      catch (MissingResourceException e)
      {
         result = fallbackMessages.formatMessage(code, args);
      }

      return result;
   }
}
