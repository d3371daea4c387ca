/*
 * ListField is an ordered list of child values that may hold null slots. It prints itself,
 * serializes as a tag, a count and one encoding per item, and supports positional insert, put and
 * remove. readRange, writeRange and readFields walk a column-definition path one level per call.
 * At a non-final level they read the key from row cell [index] and recurse into that child. At the
 * final level they store or remove the leaf at the key held in the last primary-key column.
 * readRange creates missing children and writes each chosen position back into the row.
 */
package com.ellefen.jdbc.sforce.phoenix.api.data;

import com.ellefen.jdbc.sforce.phoenix.api.core.BinaryWriter;
import com.ellefen.jdbc.sforce.phoenix.api.ApiException;
import com.ellefen.jdbc.sforce.phoenix.api.ExceptionFactory;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaPath.ColumnDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.type.BinaryValue;
import com.ellefen.jdbc.sforce.phoenix.api.type.ValueType2;

public class ListField extends CollectionValue {

	public ListField(String _name) {
		super(_name);
	}

	@Override
	public ValueType2 getValueType() {
		return ValueType2.List;
	}
	
	@Override
	public String toString() {
		StringBuilder b = new StringBuilder();
		// Each item adds its own toString, so a list named xs holding a LongValue named a with
		// value 5 and then a null slot prints as xs:List:[a:BigInt:5,Null].
		b.append(_name).append(":List:[");
		boolean isFirst = true;
		for(Value f : getItems()) {
			if(isFirst) {
				isFirst=false;
			} else {
				b.append((','));
			}
			if(f == null) {
				b.append("Null");
			} else {
				b.append(f.toString());
			}
		}
		b.append(']');
		return b.toString();
	}

	@Override
	public void writeTo(BinaryWriter writer) {
		// The encoding is a one-byte tag, the size() count, then one encoding per item; a null
		// slot still writes a null marker, so each position produces one encoding.
		writer.writeByte((byte)76);
		writer.writeInt(size());
		for(Value v : getItems()){
			if(v == null){
				NullValue.writeNull(writer);
			} else {
				v.writeTo(writer);
			}
		}
	}
	
	/**
	 * Appends when position equals the size; otherwise List.add shifts the item at position and
	 * all later items one place right.
	 */
	public void insertAt(Value value, int position){
		if(position == items.size())
			items.add(value);
		else
			items.add(position, value);
	}
	

	/**
	 * With no position the value is appended and its new index returned. Otherwise the slot is
	 * overwritten, not shifted: with two items and position 4, nulls go in at 2, 3 and 4, then
	 * slot 4 is set and 4 returned.
	 */
	public int putItem(Value value, Integer position){
		if(position ==null){
			items.add(value);
			return (items.size()-1);
		}
		// Pad with nulls up to the requested position
		while(items.size() <= position){
			items.add(null);
		}
		items.set(position, value);
		return position;
	}

	public void removeAt(int position){
		items.remove(position);
	}
	
	//=========================================================================
	// Drilling data
	//=========================================================================
	
	
	private boolean isLeaf(ColumnDefinition[] path, int index){
		// True when no List or Map level appears in the path from index onward.
		boolean result = true;
		for(int i=index,size=path.length;i<size;i++){
			if(path[i].valueType == ValueType2.List || path[i].valueType == ValueType2.Map){
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * An index equal to the size passes, so an append slot is accepted. The comparisons unbox the
	 * Integer, so a null index cannot be checked here.
	 */
	void checkIndex(ListField currentTowerObject, Integer index) throws ApiException{
		if(index < 0)
			throw ExceptionFactory.newException(9979);
		if(index > (currentTowerObject.items.size())) 
			throw ExceptionFactory.newException(9980);
	}
	
	@Override
	public boolean readRange(ColumnDefinition[] path, int index, RowBatch rowBatch, int row, int column) {
		boolean continueFlag = true;
		ListField currentTowerObject = this;
		// This is the target column's value for the row; at a Position level it is the list index
		// itself, and a null value stops child creation below.
		Object currentProbeObject = rowBatch.rows[row][column];
		ColumnDefinition currentColDesc = path[index];
		ColumnMetadata columnMetadata = rowBatch.columns[column];
		int nextLevel = index + 1;
		if(currentColDesc.valueType == ValueType2.Position){
			checkIndex(currentTowerObject, (Integer)currentProbeObject);
		}
		if(nextLevel != path.length){
			// The row cell at the path depth holds this level's key, so path level i lines up with
			// row column i.
			Integer newKey = (Integer)rowBatch.rows[row][index];
			Value nextObject = null;
			if(newKey != null){
				checkIndex(currentTowerObject, newKey);
			}
			// A key equal to the size passed checkIndex but names no item yet, so only smaller
			// keys are looked up.
			if((newKey != null) && (currentTowerObject.items.size() > newKey)){
				nextObject = currentTowerObject.getItem(newKey);
				//Leaf path: insert an empty slot at the key instead of descending.
				if(isLeaf(path, index)){
					// Inserting null shifts the item at newKey and those after it right; with
					// nextObject reset, the block below builds a fresh child when the probe is
					// non-null.
					currentTowerObject.items.add(newKey, null);
					nextObject = null;
				}
			}//if not then clearly not in the tower
			if((nextObject == null) && (currentProbeObject != null)){ //No existing item: create one for this path level
				nextObject = ValueFactory.INSTANCE.fromMetaAttribute(currentColDesc);
				// The index from addItem is written back only when the row had no key, so the row
				// records where the new child went.
				int safeKey = currentTowerObject.addItem(nextObject, true);
				if(newKey == null){ //This is going to be an insert.  Set the index in the probe.
					rowBatch.rows[row][index] = safeKey;
				} 
			}
			if(nextObject != null){
				continueFlag = nextObject.readRange(path, nextLevel, rowBatch, row, column);
			}
		} else if(!columnMetadata.isSynthetic()){ //Handle the leaf.
			Object value = rowBatch.rows[row][column];
			// The leaf key comes from the last primary-key column; a null key becomes the current
			// size, meaning append.
			Integer key = (Integer)rowBatch.rows[row][rowBatch.pkColumns.length - 1];
			if(key == null){
				key = currentTowerObject.items.size();
			}
			checkIndex(currentTowerObject, key);
			if(value != null){
				Value nextLeaf;
				// Raw data becomes binary, jsonified data text, anything else a value typed by the
				// column's SQL type; names are empty because items are addressed by position.
				if(columnMetadata.isRawData()){
					nextLeaf = ValueFactory.INSTANCE.ofBinary("", (BinaryValue)value);
				} else if(columnMetadata.isJsonified()) {
					nextLeaf = ValueFactory.INSTANCE.ofText("", (String)value );
				} else {
					nextLeaf = ValueFactory.INSTANCE.ofTyped("", columnMetadata.getPxSqlType(), value);
				}
				int safeKey = currentTowerObject.putItem(nextLeaf, key);
				rowBatch.rows[row][rowBatch.pkColumns.length - 1] = safeKey;
			}
		}
		return continueFlag;
	}

	@Override
	public boolean writeRange(ColumnDefinition[] path, int index, RowBatch rowBatch, int row, int column) {
		boolean continueFlag = true;
		ListField currentTowerObject = this;
		int nextLevel = index + 1;
		if(nextLevel != path.length){
			Integer newKey = (Integer)rowBatch.rows[row][index];
			Value nextObject = null;
			if((newKey != null) && (currentTowerObject.items.size() > newKey)){
				nextObject = currentTowerObject.getItem(newKey);
			}//if not then clearly not in the tower
			if(nextObject != null){
				continueFlag = nextObject.writeRange(path, nextLevel, rowBatch, row, column);
			}
		} else { //Handle the leaf.
			Object value = rowBatch.rows[row][column];
			ColumnMetadata columnMetadata = rowBatch.columns[column];
			Integer key = (Integer)rowBatch.rows[row][rowBatch.pkColumns.length - 1];
			if(key == null){
				key = currentTowerObject.items.size();
			}
			checkIndex(currentTowerObject, key);
			if(value != null){
				Value nextLeaf;
				if(columnMetadata.isRawData()){
					nextLeaf = ValueFactory.INSTANCE.ofBinary("", (BinaryValue)value);
				} else if(columnMetadata.isJsonified()) {
					nextLeaf = ValueFactory.INSTANCE.ofText("", (String)value );
				} else {
					nextLeaf = ValueFactory.INSTANCE.ofTyped("", columnMetadata.getPxSqlType(), value);
				}
				int safeKey = currentTowerObject.putItem(nextLeaf, key);
				rowBatch.rows[row][rowBatch.pkColumns.length - 1] = safeKey;
			}
		}
		return continueFlag;
	}

	@Override
	public boolean readFields(ColumnDefinition[] path, int index, RowBatch rowBatch, int row) {
		boolean continueFlag = true;
		ListField currentTowerObject = this;
		int nextLevel = index+1;
		Integer currentKey = (Integer)rowBatch.rows[row][index];	
		// At the leaf, intValue() selects List.remove(int) rather than remove(Object), so later
		// items shift down one place.
		if(nextLevel != path.length){
			Value nextObject = null;
			nextObject = currentTowerObject.getItem(currentKey);
			continueFlag = nextObject.readFields(path, nextLevel, rowBatch, row);
			//Prune a child list that has become empty.
			if(nextObject.getValueType() == ValueType2.List){
				ListField nextListObject = (ListField)nextObject;
				if(nextListObject.items.isEmpty()){
					// List.remove(Object) drops the first item equal to the emptied child.
					currentTowerObject.items.remove(nextListObject);
				}
			}
		} else {
			//Leaf: remove the item.
			currentTowerObject.items.remove(currentKey.intValue());
		}
		return continueFlag;
	}

}
