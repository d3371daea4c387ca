/*
 * MapField is an insertion-ordered map from keys to child values, which may be null. It renders as
 * a brace-delimited list of quoted keys and values and serializes as a tag, an entry count, then
 * per entry the key length, the key chars and the value or a null marker. readRange, writeRange
 * and readFields take the key from the row's last primary-key column. They then create, replace,
 * rename or remove the entry, or recurse into it when the path continues.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.ExceptionFactory;
import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath.ColumnDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.type.QuotingUtils;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class MapField extends Value implements Iterable<Map.Entry<Object,Value>> {

	public static final String KEY_NAME = "KEY";
	public static final String VALUE_NAME = "VALUE";
	public static final int KEY = 0;
	public static final int VALUE_INDEX = 1;	
	
	/**
	 * LinkedHashMap keeps insertion order for printing, serializing and getEntry; replacing an
	 * existing key's value keeps its position.
	 */
	protected Map<Object,Value> entries = new LinkedHashMap<>();
	
	public MapField(String name) {
		super(name);
	}

	/**
	 * Built from entries on the first getEntry call and reused afterwards; idx counts in insertion
	 * order.
	 */
	Map.Entry<Object, Value>[] entryArray = null;
	
	public Map.Entry<Object,Value> getEntry(int idx){
		if(entryArray==null){
			int i = 0;
			entryArray = new Map.Entry[entries.size()];
			for(Map.Entry<Object,Value> v : entries.entrySet()){
				entryArray[i++] = v;
			}
		}
		return entryArray[idx];
	}

	@Override
	public ValueType2 getValueType() {
		return ValueType2.Map;
	}

	public void put(Object key, Value value) {
		entries.put(key, value);
	}

	@Override
	public int size() {
		return entries.size();
	}

	@Override
	public Iterator<Map.Entry<Object, Value>> iterator() {
		return entries.entrySet().iterator();
	}

	@Override
	public StringBuilder appendTo(StringBuilder buff, boolean isTop) {
		if(isTop){
			appendName(buff);
		}
		buff.append('{');
		boolean isFirst = true;
		for(Map.Entry<Object,Value> en : entries.entrySet()){
			if(!isFirst)
				buff.append(',');
			isFirst = false;
			QuotingUtils.appendQuoted(buff, en.getKey().toString());
			buff.append(':');
			if(en.getValue() == null)
				buff.append("null");
			else
				en.getValue().appendTo(buff, false);
		}
		buff.append('}');
		return buff;
	}

	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append(_name).append(":Map:[");
		boolean isFirst = true;
		for(Map.Entry<Object, Value> f : entries.entrySet()) {
			if(isFirst) {
				isFirst=false;
			} else {
				b.append((','));
			}
			b.append(f.getKey()).append('=').append(String.valueOf(f.getValue()));
		}
		b.append(']');
		return b.toString();
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		// The key length is String.length(), the UTF-16 char count of the key's toString.
		writer.writeByte((byte)77);
		writer.writeInt(entries.size());
		for(Map.Entry<Object, Value> e : entries.entrySet()){
			String key = e.getKey().toString();
			writer.writeInt(key.length());
			writer.writeChars(key);
			Value v = e.getValue();
			if(v == null)
				NullValue.writeNull(writer);
			else
				v.writeTo(writer);
		}
	}

	protected Value get(Object key) {
		return entries.get(key);
	}
	
	/**
	 * Returns false both when the key is absent and when it mapped to null, since remove yields
	 * null in either case.
	 */
	protected boolean removeKey(Object key) {
		return (entries.remove(key) == null) ? false : true;
	}
	
	private Object lastKey(RowBatch rowBatch, int row, boolean includeKeyBatch){
		return rowBatch.rows[row][rowBatch.pkColumns.length - 1];
	}

	/**
	 * Reads the row batch row when useKeyBatch is true or there are no key rows, and keyRows[row]
	 * otherwise; with no key rows the current and old keys in writeRange are therefore equal.
	 */
	private Object lastKeyOf(RowBatch rowBatch, int row,boolean parent, boolean useKeyBatch ){
		Object result = null;
		Object[] rowToUse;
		if(useKeyBatch || rowBatch.keyRows[0] == null){
			rowToUse = rowBatch.rows[row];
		} else {
			rowToUse = rowBatch.keyRows[row];
		}
		result = rowToUse[rowBatch.pkColumns.length - 1];
		return result;
	}

	@Override
	public boolean readRange(ColumnDefinition[] path, int index, RowBatch rowBatch,	int row, int column) {
		boolean continueFlag = true;
		Object currentProbeObject = rowBatch.rows[row][column];
		Object currentKey = lastKey(rowBatch, row, false);
		Value nextObject = get(currentKey);
		// On a key column whose new value differs from the current key but already has an entry,
		// exception 9984 is raised, so two keys cannot collapse into one.
		if((column < rowBatch.pkColumns.length) && (!currentKey.equals(currentProbeObject)) && ( null != (get(currentProbeObject)))){
			throw ExceptionFactory.newException(9984);
		}
		int nextLevel = index + 1;
		if(nextLevel != path.length){ //continuing searching
			ColumnDefinition currentColDesc = path[index];
			if(nextObject == null){ //No child yet: create one for this path level.
				nextObject = ValueFactory.INSTANCE.fromMetaAttribute(currentColDesc);
				entries.put(currentKey, nextObject);
			}
			continueFlag = nextObject.readRange(path, nextLevel, rowBatch, row, column);
		} else { // Leaf level
			// A key-only column creates the entry with a null value; a value column stores a typed
			// leaf named VALUE, replacing any earlier value.
			if(column < rowBatch.pkColumns.length ){ //Key column
				entries.put(currentKey, null); //create a null field
			} else { //Value column
				ValueType2 colType = rowBatch.columns[column].getPxSqlType();
				Value nextLeaf = ValueFactory.INSTANCE.ofTyped(VALUE_NAME, colType, rowBatch.rows[row][column]);
				entries.put(currentKey, nextLeaf);
			}
		}
		return continueFlag;
		
	}

	@Override
	public boolean writeRange(ColumnDefinition[] path, int index, RowBatch rowBatch, int row, int column) {
		boolean continueFlag = true;
		Object currentKey = lastKeyOf(rowBatch, row, true, true);
		Object oldKey = lastKeyOf(rowBatch, row, true, false);
		int nextLevel = index + 1;
		if(nextLevel != path.length){ //continuing searching
			Value nextObject = get(currentKey);
			// The child may still be filed under the pre-update key, so the old key is tried
			// second.
			if(nextObject == null){ //fall back to the old key
				nextObject = get(oldKey);
			}
			continueFlag = nextObject.writeRange(path, nextLevel, rowBatch, row, column);
		} else {
			if(column >= rowBatch.pkColumns.length ){ //Value column
				ValueType2 colType = rowBatch.columns[column].getPxSqlType();
				Value nextLeaf = ValueFactory.INSTANCE.ofTyped(VALUE_NAME, colType, rowBatch.rows[row][column]);
				// On a key change the old entry is removed before the put. For example {x:1} with
				// old key x, new key y and value 2 becomes {y:2}, placed last in order.
				if(!currentKey.equals(oldKey)){
					entries.remove(oldKey);
				}
				entries.put(currentKey, nextLeaf);
			} else if((!entries.containsKey(currentKey)) && entries.containsKey(oldKey)  ){ //Key Change
				Value val = entries.remove(oldKey);
				entries.put(currentKey,val);
			}
		}
		return continueFlag;
	}

	@Override
	public boolean readFields(ColumnDefinition[] path, int index, RowBatch rowBatch, int row) {
		boolean continueFlag = true;
		Object currentKey = lastKey(rowBatch, row, false);
		Value nextObject = get(currentKey);
		int nextLevel = index + 1;
		if(nextLevel < path.length){ //continuing searching  
			continueFlag = nextObject.readFields(path, nextLevel, rowBatch, row);
		} else {
			// At the leaf, the result is false when nothing non-null was removed.
			continueFlag = removeKey(currentKey);
		}
		return continueFlag;
	}

}
