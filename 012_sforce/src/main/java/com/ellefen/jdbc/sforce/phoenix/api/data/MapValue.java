/*
 * Base class for records whose children are kept in a LinkedHashMap keyed by each child's name.
 * Iteration, getKeys, getValues and appendTo therefore all follow insertion order. Children are
 * added with put, putIfNotNull or setOrRemove and found by exact name or by regex through
 * getChild. toStruct copies them into a new MapField, and appendTo renders them with their names
 * inside braces.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class MapValue extends Value implements Iterable<Map.Entry<String, Value>> {
    protected LinkedHashMap<String, Value> entries;

    MapValue(String name) {
        super(name);
        entries = new LinkedHashMap<String, Value>();
    }
    MapValue(String name, int size) {
        super(name);
        entries = new LinkedHashMap<String, Value>(size);
    }

    @Override
    public int size() { return entries.size(); }

    @Override
    public Iterator<Map.Entry<String, Value>> iterator() {
        return entries.entrySet().iterator();
    }

    public String[] getKeys() {
        return entries.keySet().toArray(new String[entries.size()]);
    }
    public Value[] getValues() {
        return entries.values().toArray(new Value[entries.size()]);
    }

    // A leading '~' makes the rest of the name a regular expression
    public Value getChild(String fieldName) {
        // A lone "~" is looked up as a literal key. "~Acc.*" becomes a regex search over the
        // children's names.
        if(fieldName.startsWith("~") && fieldName.length() != 1) {
            return findChild(fieldName.substring(1));
        } else return entries.get(fieldName);
    }

    /**
     * Compiles the pattern on every call and returns the first child, in insertion order, whose
     * whole name matches. Null entries are skipped, and null is returned when nothing matches.
     */
    public Value findChild(String regex) {
        java.util.regex.Pattern pattern = Pattern.compile(regex);
        for(Value cv: entries.values()) {
            if(null == cv) continue;
            if(pattern.matcher(cv._name).matches()) return cv;
        }
        return null;
    }

    public void setOrRemove(Value v) {
        // Storing a NullValue removes the key rather than keeping it, so getChild then returns
        // null instead of a NullValue.
        if(v instanceof NullValue) entries.remove(v._name);
        else entries.put(v._name, v);
    }

    public void put(Value v) {
        // Putting a child whose name already exists replaces the old value but keeps that key's
        // original place in iteration order.
        entries.put(v._name, v);
    }

    public void putIfNotNull(Value v) {
        if(v != null) entries.put(v._name, v);
    }

    @Override
    public StringBuilder appendTo(StringBuilder builder, boolean includeName) {
        if(includeName) appendName(builder);
        builder.append('{');
        boolean first = true;
        for(Value v: entries.values()) {
            if(first) { first = false; }
            else builder.append(',');
            if(v == null) builder.append("null");
            else v.appendTo(builder, true);
        }
        builder.append('}');
        return builder;
    }

    public MapField toStruct() {
        MapField s = new com.ellefen.jdbc.sforce.phoenix.api.data.MapField(_name);
        // Entries are re-keyed by each child's own name into the new struct's fields map.
        for(Value v: entries.values())
            s.fields.put(v._name, v);
        return s;
    }

    public void remove(String name) {
        entries.remove(name);
    }
}
