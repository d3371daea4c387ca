/*
 * Base for bulk jobs run through a data adapter, where a JobInfo fixes the target table, columns,
 * key data, job type and sizes. Subclasses implement starting the job, taking RowBatch batches,
 * finishing with Position results and the batch size limit, and they set started themselves.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.KeyedPairMap;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.sql.SqlException;

import java.util.ArrayList;

public abstract class BulkJob {

    protected final AbstractDataAdapter context;
    public final JobInfo jobInfo;
    protected boolean started;
    static String footprint = "$Revision$";
    public static final int NO_INDEX = -1;

    /**
     * Fixed description of one job; every field except flag is final and set once in the
     * constructor.
     */
    public static class JobInfo {
        public final MetaTable table;
        public final ColumnMetadata[] columns;
        public final KeyedPairMap keyInfo;
        public final int jobType;
        public final int batchSize;
        public final boolean bulkFlag;
        public final int pageSize;
        public final ColumnMetadata pkColumn;
        public final int pkColumnIndex;
        private boolean flag;

        public JobInfo(MetaTable table, ColumnMetadata[] columns, KeyedPairMap keyInfo, ColumnMetadata pkColumn, int jobType, int batchSize, boolean bulkFlag, int pageSize) {
            this.table = table;
            this.columns = columns;
            this.keyInfo = keyInfo;
            this.pkColumn = pkColumn;
            this.jobType = jobType;
            this.batchSize = batchSize;
            this.bulkFlag = bulkFlag;
            this.pageSize = pageSize;
            // For job type 3, remember the position of the first primary key column
            int ploc = NO_INDEX;
            if (jobType == 3) {
                // The index is a position in the columns array, not in the table: for columns with
                // key ordinals -1, 0, 1 the loop stops at 1. Other job types, or no key column,
                // leave NO_INDEX, and pkColumn is not consulted.
                for (int i = 0; i < columns.length; i++) {
                    if (columns[i].getPrimaryKeyOrdinal() >= 0) {
                        ploc = i;
                        break;
                    }
                }
            }
            this.pkColumnIndex = ploc;
        }

        public boolean getFlag() {
            return flag;
        }

        public void setFlag(boolean flag) {
            this.flag = flag;
        }
    }

    protected BulkJob(AbstractDataAdapter context, JobInfo jinfo) {
        this.context = context;
        this.jobInfo = jinfo;
    }

    public abstract void startJob() throws SqlException;

    public abstract void addBatch(RowBatch batch) throws SqlException;

    public abstract int endBulk(int maxInfo, ArrayList<Position> results) throws SqlException;

    public abstract int getMaxBatchSize();

    public boolean isStarted() {
        return started;
    }

    /**
     * Defaults for jobs with no identifier or row ids; subclasses may override these null results.
     */
    public String getIdentifier() {
        return null;
    }

    public Object[] getRowIds() {
        return null;
    }

}
