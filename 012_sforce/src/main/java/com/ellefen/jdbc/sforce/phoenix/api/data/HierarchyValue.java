/*
 * A VarChar value that reports the Hierarchy type and labels its toString output with it. The
 * text, data and binary forms are inherited from VarCharValue.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class HierarchyValue extends VarCharValue {
    HierarchyValue(String name, String value) {
        super(name, value);
    }

    @Override
    public ValueType2 getValueType() { return ValueType2.Hierarchy; }

    @Override
    public String toString() {
        return _name + ":Hierarchy:" + super.getData();
    }
}
