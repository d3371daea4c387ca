package com.ellefen.jdbc.openedge;

import com.ellefen.jdbc.base.BaseImplClob;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientCommunication;
import com.ellefen.jdbc.openedge.client.OpenEdgeClientRequest;

import java.sql.SQLException;

/**
 *  OpenEdge implementation of a Clob.
 */
 
public class OpenEdgeImplClob extends BaseImplClob 
{
    private static String footprint = "$Revision:   1.7.1.0  $";

    /**
     *  Communication. 
     */ 
    OpenEdgeClientCommunication comm;
    
    /**
     *  Clob locator.
     */
    byte [] locator;
    
    /**
     *  Column index.
     */
    int columnIndex;
    
    /**
     *  Row index of row that created the Clob.
     */
    int rowIndex;
    
    /**
     *  Request that created the Clob. 
     */
    OpenEdgeClientRequest request;
           
    /**
     *  CLOB info.
     */
    byte[] blobInfo = null;

    /*---------------------------------------------------------------------
      Constructors
     ---------------------------------------------------------------------*/

    /*
     *  Create a CLOB given the locator. Needs the request that returned the
     *  locator.
     */
    public OpenEdgeImplClob(OpenEdgeClientCommunication comm,
        OpenEdgeClientRequest request, byte[] locator, int columnIndex)
    {
        // rowIndex is numRowsProcessed minus 1, so the Clob must be built while the request is on
        // the row that returned the locator. For example, 3 rows processed gives rowIndex 2.
        super(comm.exceptions);
        this.comm = comm;
        this.locator = locator;
        this.request = request;
        this.columnIndex = columnIndex;
        this.rowIndex = request.numRowsProcessed - 1;
    }
    
    /*
     *  Create a CLOB given the locator. Needs the request that returned the
     *  locator.
     */
    public OpenEdgeImplClob(OpenEdgeClientCommunication comm,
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

    /*
     *  Character encoding code of the Clob data.
     */
    public int getCharacterEncoding()
    {
        // Always returns 1, whatever the data holds.
        return (1);
    }

    public int readData(byte buffer[], int offset, long beginOffset, int len)
                                                     throws SQLException
    {
        try
        {    
            // A new chunk is fetched only when the last chunk indicator is 0 and sameChunkReadDone
            // is true. Otherwise the read uses data already held by the request.
            if (request.getLastChunkIndicator() == 0 && request.sameChunkReadDone) {
                request.getLobData(columnIndex, rowIndex, locator, true);
            }
                
            // Same reading path as OpenEdgeImplBlob, but true is passed where the Blob passes
            // false. beginOffset is narrowed to int.
            return request.readLobData(buffer, (int) beginOffset, len, columnIndex, rowIndex, locator, 
                                       true, offset);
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
        // Passes true, matching readData, so the length query uses the same flag as the reads.
        return (request.getLobDataLength(columnIndex, rowIndex, locator, true));
    }

    /**
     * Closing does nothing, so the locator and request stay referenced.
     */
    public void close() throws SQLException
    {        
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
