/*
 * An integer value that reports its type as Position and labels itself as Position in `toString`.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class PositionField extends IntegerValue {

    PositionField(String name, int value) {
        super(name,value);
    }

    @Override
    public ValueType2 getValueType() {
        return ValueType2.Position;
    }

    @Override
    public String toString() {
       return _name + ":Position:" + super.getValue();
    }

}
