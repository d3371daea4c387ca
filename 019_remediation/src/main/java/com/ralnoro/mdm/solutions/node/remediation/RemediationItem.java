/*
 * Holds one remediation item as five strings: a name, three values kept in the ud1, ud2 and ud3
 * fields, and a key. These are mutable holders with plain getters and setters. No value is checked
 * or converted, so nulls and empty strings are kept exactly as passed.
 */
package com.ralnoro.mdm.solutions.node.remediation;

public class RemediationItem {
    private String name;
    private String ud1FieldValue;
    private String ud2FieldValue;
    private String ud3FieldValue;
    private String key;
    
    /**
     * Arguments go name, the three ud values, then key, unlike RemediationIssue where key comes
     * first; because all are strings, a swapped order still compiles.
     */
    public RemediationItem(String name,String ud1FieldValue,String ud2FieldValue,String ud3FieldValue,String key){
        setName(name);
        setUd1FieldValue(ud1FieldValue);
        setUd2FieldValue(ud2FieldValue);
        setUd3FieldValue(ud3FieldValue);
        setKey(key);
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }
    
    public void setUd1FieldValue(String ud1FieldValue) {
        this.ud1FieldValue = ud1FieldValue;
    }
    public String getUd1FieldValue() {
        return ud1FieldValue;
    }

    public void setUd2FieldValue(String ud2FieldValue) {
        this.ud2FieldValue = ud2FieldValue;
    }
    public String getUd2FieldValue() {
        return ud2FieldValue;
    }

    public void setUd3FieldValue(String ud3FieldValue) {
        this.ud3FieldValue = ud3FieldValue;
    }
    public String getUd3FieldValue() {
        return ud3FieldValue;
    }
    
    public void setKey(String key) {
        this.key = key;
    }
    public String getKey() {
        return key;
    }    
}
