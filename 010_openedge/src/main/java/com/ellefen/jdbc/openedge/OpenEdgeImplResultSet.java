/*
 * Adapts a server cursor held by an OpenEdgeClientRequest to the base result set. fetchAtPosition
 * consumes rows from the current packet and asks the request for another packet when they run out.
 * getData builds the current row and loads one column into that column's reusable BaseData,
 * turning large-object columns into Blob or Clob objects. The read and write methods move
 * large-object locator bytes to and from a RandomAccessFile.
 */
package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseData;
import com.ellefen.jdbc.base.BaseExceptions;
import com.ellefen.jdbc.base.BaseImplBlob;
import com.ellefen.jdbc.base.BaseImplClob;
import com.ellefen.jdbc.base.BaseImplResultSet;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientRequest;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.SQLException;
import java.util.List;

public class OpenEdgeImplResultSet extends BaseImplResultSet {
	static private String footprint = "$Revision:   1.12.2.0  $";

	List multiRowData;
	OpenEdgeClientRequest request;
    private int resultSetType;
    private int resultSetConcurrency;
    /**
     * Holds the last return value of request.fetch(); once true, fetchAtPosition makes no further
     * fetch and reports no row when the packet is used up.
     */
    private boolean lastFetch	= false;

	public OpenEdgeImplResultSet(OpenEdgeClientRequest request, int resultSetType, int resultSetConcurrency) {

		this.request = request;
        this.resultSetType = resultSetType;
        this.resultSetConcurrency = resultSetConcurrency;

		multiRowData = null;
		lastFetch = false;
	}

	public void close() throws SQLException {
		// Closing only closes the cursor through the request.
		request.closeCursor();
	}

	OpenEdgeImplStatement getStatement() {
		return (OpenEdgeImplStatement)implStatement;
	}

    public boolean fetchAtPosition(int fetchDirection) throws SQLException {

		// Example: with numRowsFetched 5 and numRowsProcessed 3, the first branch raises the count
		// to 4 and returns true without fetching.
		boolean nextRowExists = false;

		// The built-row flag is cleared on every move, even one that finds no row.
		request.rowIsBuilt = false;

		// if the current row has not yet been included in the current packet,
		// see if there are any rows left in the packet.
		if ( request.numRowsProcessed < request.numRowsFetched) {
			nextRowExists = true;
			request.numRowsProcessed++;
		}
		else {
			if (lastFetch) {
				return false;
			}
			lastFetch = request.fetch();

			// nextRowExists is still false here, so this only tests whether the new fetch added
			// unprocessed rows.
			if ( nextRowExists == false && request.numRowsProcessed < request.numRowsFetched) {
				nextRowExists = true;
				request.numRowsProcessed++;
			}
		}

		return nextRowExists;
	}

	public BaseData getData(int columnIndex, int resultSetType) throws SQLException {
		request.buildRow();

		try {
			OpenEdgeImplStatement implS = (OpenEdgeImplStatement)implStatement;
			OpenEdgeColumn column = (OpenEdgeColumn) implS.request.columns.get(columnIndex);
        	// A null value is stored under the column's own type, so null large objects never get
        	// a Blob or Clob; native types -4 and -1 get those wrappers over the raw bytes.
        	if (column.data == null) {
           		column.baseData.setData(column.baseDataType, null);
        	} else if (column.nativeType == -4) {
           		column.baseData.setData(BaseData.BLOB, new OpenEdgeImplBlob(implS.comm, request, (byte[]) column.data, columnIndex));
           	} else if (column.nativeType == -1) {
           		column.baseData.setData(BaseData.CLOB, new OpenEdgeImplClob(implS.comm, request, (byte[]) column.data, columnIndex));
           	} else {
           		column.baseData.setData(column.baseDataType, column.data);
			}
			return column.baseData;
        }
		catch (Exception x) {
			// Any failure, including a bad cast or column index, is converted by the shared
			// exceptions helper.
			throw exceptions.getException(x);
		}
	}

    public void writeClob(RandomAccessFile out, BaseImplClob iClob) throws SQLException, IOException
    {
        byte[] clobInfo = ((OpenEdgeImplClob)iClob).getLocator();
        out.write(clobInfo);
    }

    public void writeBlob(RandomAccessFile out, BaseImplBlob iBlob) throws SQLException, IOException {
        byte[] blobInfo = ((OpenEdgeImplBlob)iBlob).getLocator();
        out.write(blobInfo);
    }

    public BaseImplClob readClob(RandomAccessFile in) throws SQLException, IOException {
		// Readers expect a 32-byte locator, as written by writeClob or writeBlob, and build the
		// object from the locator alone.
		byte[] locatorInfo = new byte[32];
        in.read(locatorInfo);
		OpenEdgeImplStatement implS = (OpenEdgeImplStatement)implStatement;
        return new OpenEdgeImplClob(implS.comm, request, locatorInfo);
    }

    public BaseImplBlob readBlob(RandomAccessFile in) throws SQLException, IOException {
		byte[] locatorInfo = new byte[32];
        in.read(locatorInfo);
		OpenEdgeImplStatement implS = (OpenEdgeImplStatement)implStatement;
        return new OpenEdgeImplBlob(implS.comm, request, locatorInfo);
     }


	public int getColumnAccess() {
		return 2;
	}


    public void setFetchSize(int rows) {
        // Without a request the fetch size is ignored.
        if (request != null)
            request.setFetchSize(rows);
    }

}
