/*
 * Looks up numbered, localized messages in a ResourceBundle, using the decimal form of the number
 * as the key, so MESSAGE_1005 is looked up under the key 1005. getMessage returns the raw text and
 * throws when the key is absent. getString returns null for a missing bundle or key and fills
 * placeholders from its arguments. setResourceBundle must be called first, since nothing else in
 * the class assigns the bundle.
 */
package com.ellefen.jdbc.sforce.util;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class UtilLocalMessages {
    private static String footprint = "$Revision$";

	/**
	 * Declared range of message numbers. Every constant below lies inside it, from 1000 up to
	 * 1093.
	 */
	protected static final int MIN_CODE = 1000;
	protected static final int MAX_CODE = 5999;

	/**
	 * Each constant's value equals the number in its name (END_OF_STREAM is 1002), and that value
	 * is the lookup key. Renumbering a constant therefore changes which bundle entry is read.
	 */
	public static final int MESSAGE_1000 = 1000;
	public static final int MESSAGE_1001 = 1001;
	public static final int END_OF_STREAM = 1002;
	public static final int MESSAGE_1003 = 1003;
	public static final int MESSAGE_1004 = 1004;
	public static final int MESSAGE_1005 = 1005;
	public static final int MESSAGE_1006 = 1006;
	public static final int MESSAGE_1007 = 1007;
	public static final int MESSAGE_1008 = 1008;
	public static final int MESSAGE_1009 = 1009;
	public static final int MESSAGE_1010 = 1010;
	public static final int MESSAGE_1011 = 1011;
	public static final int MESSAGE_1012 = 1012;
	public static final int MESSAGE_1013 = 1013;
	public static final int MESSAGE_1014 = 1014;
	public static final int MESSAGE_1015 = 1015;
	public static final int MESSAGE_1016 = 1016;
	public static final int MESSAGE_1017 = 1017;
	public static final int MESSAGE_1018 = 1018;
	public static final int MESSAGE_1019 = 1019;
	public static final int MESSAGE_1020 = 1020;
	public static final int MESSAGE_1021 = 1021;
	public static final int MESSAGE_1022 = 1022;
	public static final int MESSAGE_1023 = 1023;
	public static final int MESSAGE_1024 = 1024;
	public static final int MESSAGE_1025 = 1025;
	public static final int MESSAGE_1026 = 1026;
	public static final int MESSAGE_1027 = 1027;
	public static final int MESSAGE_1028 = 1028;
	public static final int MESSAGE_1029 = 1029;

	public static final int MESSAGE_1030 = 1030;
	public static final int MESSAGE_1031 = 1031;
	public static final int MESSAGE_1032 = 1032;
	public static final int MESSAGE_1033 = 1033;
	public static final int MESSAGE_1034 = 1034;
	public static final int MESSAGE_1035 = 1035;
	public static final int MESSAGE_1036 = 1036;
	public static final int MESSAGE_1037 = 1037;
	public static final int MESSAGE_1038 = 1038;
	public static final int MESSAGE_1039 = 1039;

	public static final int MESSAGE_1040 = 1040;
	public static final int MESSAGE_1041 = 1041;
	public static final int MESSAGE_1042 = 1042;
	public static final int MESSAGE_1043 = 1043;
  public static final int MESSAGE_1044 = 1044;
  public static final int MESSAGE_1045 = 1045;
  public static final int MESSAGE_1046 = 1046;
  public static final int MESSAGE_1047 = 1047;
  public static final int MESSAGE_1048 = 1048;
  public static final int MESSAGE_1049 = 1049;
  
  public static final int MESSAGE_1050 = 1050;
  public static final int MESSAGE_1051 = 1051;
  public static final int MESSAGE_1052 = 1052;
  public static final int MESSAGE_1053 = 1053;
  public static final int MESSAGE_1054 = 1054;
  public static final int MESSAGE_1055 = 1055;
  public static final int MESSAGE_1056 = 1056;
  public static final int MESSAGE_1057 = 1057;
  public static final int MESSAGE_1058 = 1058;
  public static final int MESSAGE_1059 = 1059;
  
  public static final int MESSAGE_1060 = 1060;
  public static final int MESSAGE_1061 = 1061;
  public static final int MESSAGE_1062 = 1062;
  public static final int MESSAGE_1063 = 1063;
  public static final int MESSAGE_1064 = 1064;
  public static final int MESSAGE_1065 = 1065;
  public static final int MESSAGE_1066 = 1066;
  public static final int MESSAGE_1067 = 1067;
  public static final int MESSAGE_1068 = 1068;
  public static final int MESSAGE_1069 = 1069;
  
  public static final int MESSAGE_1070 = 1070;
  public static final int MESSAGE_1071 = 1071;
  public static final int MESSAGE_1072 = 1072;
  public static final int MESSAGE_1073 = 1073;
  public static final int MESSAGE_1074 = 1074;
  public static final int MESSAGE_1075 = 1075;
  public static final int MESSAGE_1076 = 1076;
  public static final int MESSAGE_1077 = 1077;
  public static final int MESSAGE_1078 = 1078;
  public static final int MESSAGE_1079 = 1079;
    
  public static final int MESSAGE_1080 = 1080;
  public static final int MESSAGE_1081 = 1081;
  public static final int MESSAGE_1082 = 1082;
  public static final int MESSAGE_1083 = 1083;
  public static final int MESSAGE_1084 = 1084;
  public static final int MESSAGE_1085 = 1085;
  public static final int MESSAGE_1086 = 1086;
  public static final int MESSAGE_1087 = 1087;
  public static final int MESSAGE_1088 = 1088;
  public static final int MESSAGE_1089 = 1089;
    
    public static final int MESSAGE_1090 = 1090;
    public static final int MESSAGE_1091 = 1091;
    public static final int MESSAGE_1092 = 1092;
    public static final int MESSAGE_1093 = 1093;

	/**
	 * Null until setResourceBundle is called. getString checks for null, while getMessage
	 * dereferences it directly.
	 */
	protected ResourceBundle resourceBundle;

    public void setResourceBundle(ResourceBundle resourceBundle) {
	this.resourceBundle = resourceBundle;
    }

    /**
     * Returns the stored text unchanged and lets MissingResourceException propagate when the key
     * is absent.
     */
    public String getMessage(int id, String[] args)
	    throws MissingResourceException {
	return resourceBundle.getString(Integer.toString(id));
    }


    /**
     * The message of the given number with {0}, {1}... replaced by args, or null when the bundle
     * has no such message.
     */
    public String getString(int id, String[] args) {
	if (resourceBundle == null) {
	    return null;
	}
	String text;
	try {
	    // A missing key becomes null here rather than an exception, matching the missing-bundle
	    // case.
	    text = resourceBundle.getString(Integer.toString(id));
	} catch (MissingResourceException e) {
	    return null;
	}
	// Without arguments the text skips MessageFormat, so quotes and braces come back literally.
	// With arguments, MessageFormat treats a single quote as a quoting mark, so the same text can
	// render differently depending on whether args is empty.
	if (args == null || args.length == 0) {
	    return text;
	}
	// Placeholders are filled by position: text Column {0} of {1} with args X and T gives Column X
	// of T. A placeholder with no matching argument is left as written.
	return MessageFormat.format(text, (Object[]) args);
    }

}
