/*
 * Base class for ordered collections of Values, kept in an ArrayList whose slots may hold null.
 * add appends an item, and insertItem can instead refill the first null slot. appendTo renders the
 * items inside brackets, separated by commas, without their names.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import java.util.ArrayList;
import java.util.List;

public abstract class CollectionValue extends Value {
    List<Value> items;

    CollectionValue(String name) {
        super(name);
        items = new ArrayList<Value>();
    }

    CollectionValue(String name, int capacity) {
        super(name);
        items = new ArrayList<Value>(capacity);
    }

    public void add(Value value) {
        insertItem(value, false);
    }

    /**
     * Returns the index of the slot used. When reuseEmpty is set, the first null slot is
     * overwritten: for [a, null, c] the new item goes to index 1. Otherwise, or when no slot is
     * null, the item is appended at index size().
     */
    public int insertItem(Value item, boolean reuseEmpty) {
        int idx = items.size();
        if(reuseEmpty) {
            for(int i = 0; i < idx; ++i)
                if(null == items.get(i)) {
                    idx = i;
                    break;
                }
        }
        if(idx == items.size()) items.add(item);
        else items.set(idx, item);
        return idx;
    }

    public Value getItem(int fieldIndex) { return items.get(fieldIndex); }

    public List<Value> getItems() { return items; }

    @Override
    public int size() { return items.size(); }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean includeName) {
        if(includeName) appendName(builder);
        builder.append('[');
        boolean first = true;
        for(Value v: items) {
            if(first) { first = false; }
            else builder.append(',');
            // A null slot prints as null. Every other child is rendered without its name.
            if(v == null) builder.append("null");
            else v.appendTo(builder, false);
        }
        builder.append(']');
        return builder;
    }
}
