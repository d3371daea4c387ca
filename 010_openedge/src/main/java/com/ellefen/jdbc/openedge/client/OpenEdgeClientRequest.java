package com.ellefen.jdbc.openedge.client;

import com.ellefen.jdbc.openedge.OpenEdgeColumn;
import com.ellefen.jdbc.openedge.OpenEdgeColumns;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 *  One statement's exchange with the server: execute, column descriptions, rows
 *  fetched in batches of the fetch size, LOB chunks and cursor close.
 *
 *  Execute request: SQL, parameter count (-1 for none) and the parameters as text.
 *  Execute reply: result kind (int, 1 rows, 0 update count), cursor id, update count,
 *  column count and per column name, label, table, schema, nativeType, precision,
 *  scale, qualifier, displaySize, nullable (ints as int, text as text).
 *  Fetch reply: row count, last-fetch byte, then per row and column a null byte and,
 *  when not null, the value in the form of its nativeType (see readValue).
 *  LOB data reply: chunk bytes and the last chunk indicator (1 when the chunk reaches
 *  the end of the LOB).
 */
public class OpenEdgeClientRequest
{
    private static String footprint = "$Revision:   1.0.0.0  $";

    /**
     *  Bytes (BLOB) or characters (CLOB) asked for in one LOB chunk.
     */
    public static final int LOB_CHUNK_SIZE = 4096;

    public static final int DEFAULT_FETCH_SIZE = 50;

    /**
     *  Length of a LOB locator.
     */
    public static final int LOCATOR_LENGTH = 32;

    public boolean rowIsBuilt;
    public boolean sameChunkReadDone = true;
    public int numRowsProcessed;
    public int numRowsFetched;
    public OpenEdgeColumns columns;
    public int updateCount = -1;
    public boolean hasResultSet;

    OpenEdgeClientCommunication comm;
    int cursorId = -1;
    int fetchSize = DEFAULT_FETCH_SIZE;
    List rows = new ArrayList();

    // current LOB chunk
    byte[] chunkLocator;
    boolean chunkIsClob;
    long chunkStart;            // 1-based position of chunk[0]
    byte[] chunk;
    int lastChunkIndicator = 1;

    public OpenEdgeClientRequest(OpenEdgeClientCommunication comm)
    {
        this.comm = comm;
    }

    /*---------------------------------------------------------------------
      Statement
     -----------------------------------------------------------------------*/

    /**
     *  Prepare and execute sql with the parameter values (text, null for none); fills
     *  columns when it gives rows.
     */
    public void execute(String sql, String[] values) throws SQLException
    {
        closeCursor();
        rows.clear();
        numRowsFetched = 0;
        numRowsProcessed = 0;
        rowIsBuilt = false;
        try
        {
            comm.out.writeByte(OpenEdgeClientCommunication.OP_EXECUTE);
            comm.writeString(sql);
            comm.out.writeInt(values == null ? -1 : values.length);
            for (int i = 0; values != null && i < values.length; i++)
                comm.writeString(values[i]);
            comm.readReply();
            hasResultSet = comm.in.readInt() == 1;
            cursorId = comm.in.readInt();
            updateCount = comm.in.readInt();
            int count = comm.in.readInt();
            columns = new OpenEdgeColumns();
            for (int i = 0; i < count; i++)
            {
                OpenEdgeColumn column = new OpenEdgeColumn();
                column.name = comm.readString();
                column.label = comm.readString();
                column.tableName = comm.readString();
                column.schemaName = comm.readString();
                column.nativeType = comm.in.readInt();
                column.precision = comm.in.readInt();
                column.scale = comm.in.readInt();
                column.qualifier = comm.in.readInt();
                column.displaySize = comm.in.readInt();
                column.isNullable = comm.in.readInt();
                column.analyzeTypeInfo(comm);
                columns.add(column);
            }
        }
        catch (IOException e)
        {
            throw comm.lost(e);
        }
    }

    public void setFetchSize(int rows)
    {
        fetchSize = rows > 0 ? rows : DEFAULT_FETCH_SIZE;
    }

    /**
     *  Fetch the next batch of rows; true when the server has no rows after it.
     */
    public boolean fetch() throws SQLException
    {
        rows.clear();
        numRowsFetched = 0;
        numRowsProcessed = 0;
        rowIsBuilt = false;
        if (cursorId < 0)
            return (true);
        try
        {
            comm.out.writeByte(OpenEdgeClientCommunication.OP_FETCH);
            comm.out.writeInt(cursorId);
            comm.out.writeInt(fetchSize);
            comm.readReply();
            int n = comm.in.readInt();
            boolean last = comm.in.readByte() != 0;
            int count = columns.count(0);
            for (int r = 0; r < n; r++)
            {
                Object[] row = new Object[count];
                for (int c = 0; c < count; c++)
                {
                    if (comm.in.readByte() == 0)
                        row[c] = readValue(((OpenEdgeColumn) columns.get(c + 1)).nativeType);
                }
                rows.add(row);
            }
            numRowsFetched = n;
            return (last);
        }
        catch (IOException e)
        {
            throw comm.lost(e);
        }
    }

    /**
     *  Put the current row's values into the columns.
     */
    public void buildRow()
    {
        if (rowIsBuilt || numRowsProcessed < 1 || numRowsProcessed > rows.size())
            return;
        Object[] row = (Object[]) rows.get(numRowsProcessed - 1);
        for (int c = 0; c < row.length; c++)
            columns.setObject(c + 1, row[c], columns.get(c + 1).baseDataType);
        rowIsBuilt = true;
    }

    public void closeCursor() throws SQLException
    {
        if (cursorId < 0)
            return;
        int id = cursorId;
        cursorId = -1;
        try
        {
            comm.out.writeByte(OpenEdgeClientCommunication.OP_CLOSE_CURSOR);
            comm.out.writeInt(id);
            comm.readReply();
        }
        catch (IOException e)
        {
            throw comm.lost(e);
        }
    }

    /*---------------------------------------------------------------------
      LOBs
     -----------------------------------------------------------------------*/

    public int getLastChunkIndicator()
    {
        return (lastChunkIndicator);
    }

    /**
     *  Fetch the chunk after the one held for this locator, or the first chunk of
     *  another locator.
     */
    public void getLobData(int columnIndex, int rowIndex, byte[] locator, boolean isClob)
        throws SQLException
    {
        long from = 1;
        if (chunk != null && isClob == chunkIsClob && Arrays.equals(locator, chunkLocator))
            from = chunkStart + chunk.length;
        requestChunk(locator, isClob, from);
    }

    /**
     *  Copy up to len bytes of the LOB, from its 1-based position beginOffset, into
     *  buffer at offset; returns the count copied, 0 past the end.
     */
    public int readLobData(byte[] buffer, int beginOffset, int len, int columnIndex, int rowIndex,
        byte[] locator, boolean isClob, int offset) throws SQLException
    {
        int copied = 0;
        while (copied < len)
        {
            long pos = (long) beginOffset + copied;
            if (chunk == null || isClob != chunkIsClob || !Arrays.equals(locator, chunkLocator)
                || pos < chunkStart || pos >= chunkStart + chunk.length)
            {
                if (chunk != null && isClob == chunkIsClob && Arrays.equals(locator, chunkLocator)
                    && lastChunkIndicator != 0 && pos >= chunkStart + chunk.length)
                    break;
                requestChunk(locator, isClob, pos);
                if (chunk.length == 0)
                    break;
            }
            int from = (int) (pos - chunkStart);
            int n = Math.min(len - copied, chunk.length - from);
            System.arraycopy(chunk, from, buffer, offset + copied, n);
            copied += n;
            sameChunkReadDone = from + n == chunk.length;
        }
        return (copied);
    }

    public long getLobDataLength(int columnIndex, int rowIndex, byte[] locator, boolean isClob)
        throws SQLException
    {
        try
        {
            comm.out.writeByte(OpenEdgeClientCommunication.OP_LOB_LENGTH);
            comm.out.write(locator, 0, LOCATOR_LENGTH);
            comm.out.writeBoolean(isClob);
            comm.readReply();
            return (comm.in.readLong());
        }
        catch (IOException e)
        {
            throw comm.lost(e);
        }
    }

    void requestChunk(byte[] locator, boolean isClob, long from) throws SQLException
    {
        try
        {
            comm.out.writeByte(OpenEdgeClientCommunication.OP_LOB_DATA);
            comm.out.write(locator, 0, LOCATOR_LENGTH);
            comm.out.writeBoolean(isClob);
            comm.out.writeLong(from);
            comm.out.writeInt(LOB_CHUNK_SIZE);
            comm.readReply();
            chunk = comm.readBytes();
            lastChunkIndicator = comm.in.readByte();
            chunkLocator = locator.clone();
            chunkIsClob = isClob;
            chunkStart = from;
            sameChunkReadDone = chunk.length == 0;
        }
        catch (IOException e)
        {
            throw comm.lost(e);
        }
    }

    /*---------------------------------------------------------------------
      Values
     -----------------------------------------------------------------------*/

    /**
     *  Read one value in the form of its native type (the type analyzeTypeInfo gave the column
     *  holds it).
     */
    Object readValue(int nativeType) throws IOException
    {
        switch (nativeType)
        {
            case -7:
                return (Boolean.valueOf(comm.in.readByte() != 0));
            case -6:
            case 5:
                return (new Short(comm.in.readShort()));
            case 4:
                return (new Integer(comm.in.readInt()));
            case -8:
                return (new Long(comm.in.readLong()));
            case 7:
                return (new Float(comm.in.readFloat()));
            case 8:
                return (new Double(comm.in.readDouble()));
            case 2:
                return (new BigDecimal(comm.readString()));
            case 91:
                return (Date.valueOf(comm.readString()));
            case 92:
                return (Time.valueOf(comm.readString()));
            case 93:
                return (Timestamp.valueOf(comm.readString()));
            case -2:
            case -3:
                return (comm.readBytes());
            case -4:
            case -1:
                byte[] locator = new byte[LOCATOR_LENGTH];
                comm.in.readFully(locator);
                return (locator);
            default:
                return (comm.readString());
        }
    }
}
