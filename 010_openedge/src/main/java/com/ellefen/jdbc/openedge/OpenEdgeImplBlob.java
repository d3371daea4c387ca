package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseImplBlob;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientCommunication;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientRequest;

import java.sql.SQLException;

/**
 *  OpenEdge implementation of a Blob.
 */
 
public class OpenEdgeImplBlob extends BaseImplBlob 
{
    private static String footprint = "$Revision:   1.7.1.0  $";

    /**
     *  Communication. 
     */ 
    OpenEdgeClientCommunication comm;
    
    /**
     *  Blob locator.
     */
    byte [] locator;
    
    /**
     *  Column index.
     */
    int columnIndex;
    
    /**
     *  Row index of row that created the Blob.
     */
    int rowIndex;
    
    /**
     *  Request that created the Blob. 
     */
    OpenEdgeClientRequest request;
           
    /**
     *  BLOB info.
     */
    byte[] blobInfo = null;

    /*---------------------------------------------------------------------
      Constructors
     ---------------------------------------------------------------------*/

    /*
     *  Create a Blob given the locator. Needs the request that returned the
     *  locator.
     */
    public OpenEdgeImplBlob(OpenEdgeClientCommunication comm,
        OpenEdgeClientRequest request, byte[] locator, int columnIndex)
    {
        super(comm.exceptions);
        this.comm = comm;
        this.locator = locator;
        this.request = request;
        this.columnIndex = columnIndex;
        // rowIndex is taken from the request's current count, so the Blob must be built while the
        // request is on the row that returned the locator. For example, numRowsProcessed 5 gives
        // rowIndex 4.
        this.rowIndex = request.numRowsProcessed - 1;
    }
    
    /*
     *  Create a Blob given the locator. Needs the request that returned the
     *  locator.
     */
    public OpenEdgeImplBlob(OpenEdgeClientCommunication comm,
        OpenEdgeClientRequest request, byte[] locator)
    {
        super(comm.exceptions);
        this.comm = comm;
        this.locator = locator;
        this.request = request;
        // This constructor leaves columnIndex at 0.
        this.rowIndex = request.numRowsProcessed - 1;
    }

    /*---------------------------------------------------------------------
      Public methods
     ---------------------------------------------------------------------*/

    /**
     *  Get the locator.
     */
    public byte[] getLocator()
    {
       return (locator);
    }

    public int readData(byte buffer[], int offset, long beginOffset, int len)
                                                     throws SQLException
    {
        try
        {        
            // A new chunk is fetched only when the last chunk indicator is 0 and sameChunkReadDone
            // is true. Otherwise the read uses data the request already holds.
            if (request.getLastChunkIndicator() == 0 && request.sameChunkReadDone) {
                request.getLobData(columnIndex, rowIndex, locator, false);
            }

            // beginOffset is narrowed to int, so offsets above Integer.MAX_VALUE are not carried
            // over intact.
            return request.readLobData(buffer, (int) beginOffset, len, columnIndex, rowIndex, locator, 
                                       false, offset);
        }
        catch (SQLException e)
        {
            // Every SQLException is passed through comm.exceptions.getException before it is
            // rethrown.
            throw comm.exceptions.getException(e);
        }
    }

    public long getLength() throws SQLException
    {
        // The length comes from the request that created the Blob, using the same column, row and
        // locator.
        return (request.getLobDataLength(columnIndex, rowIndex, locator, false));
    }

    public void close() throws SQLException
    {        
        // Nothing to do when closing.
    }

    /**
     * Always reports 0 bytes written and leaves the data unchanged.
     */
    public int writeData(long beginOffset, byte buffer[], int offset, int len)
                                                        throws SQLException
    {
        // Writing is not supported; nothing is written.
        return (0);
    }

    public void truncate(long newLength) throws SQLException
    {
        // Truncating is not supported.
    }
}
