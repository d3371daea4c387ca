/*
 * Runs a bulk load through one statement in a fixed order of calls. openBulkJob creates and starts
 * a job on the session's IO for the source table and returns one row holding the job's identifier
 * and maximum batch size. submitBatch copies every row of an input cursor into a RowBatch, hands
 * it to the job and returns one row per result the batch reports. closeBulkJob ends the job and
 * returns the positions it collects. The constructor builds the column format from the job's
 * columns, preferring a mapped target column where metadataLookup supplies one.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import java.util.ArrayList;

import com.ellefen.jdbc.sforce.phoenix.api.io.BulkJob;
import com.ellefen.jdbc.sforce.phoenix.api.io.BulkJob.JobInfo;
import com.ellefen.jdbc.sforce.phoenix.api.io.Position;
import com.ellefen.jdbc.sforce.phoenix.api.io.RowBatch;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnMetadata;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.KeyedPairMap;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaTable;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.SourceTargetPair;
import com.ellefen.jdbc.sforce.phoenix.sql.Collations.Collation;
import com.ellefen.jdbc.sforce.phoenix.sql.error.ErrorFactory;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowCursor2;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.RowListNavigator;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat;
import com.ellefen.jdbc.sforce.phoenix.sql.types.CharacterTypeInfo;
import com.ellefen.jdbc.sforce.phoenix.sql.types.NumberTypeInfo;

public class BulkStatement extends BaseStatement
{
	SqlSession session;
	/**
	 * Null until openBulkJob runs and again after closeBulkJob; submitBatch and closeBulkJob both
	 * call through it, so a job must be open first.
	 */
	BulkJob bulkJob;
	QueryContext sourceTable;
	KeyedPairMap metadataLookup;
	JobInfo jobInfo;

	BulkStatement(SqlSession session, Collation collation, ColumnInfoList columnInfos, JobInfo jobInfo) throws SqlException
	{
		this.session = session;
		this.collation = collation;
		this.columnInfos = columnInfos;
		// The same object as columnInfos, cast to QueryContext; construction fails with
		// ClassCastException if the list is not one.
		this.sourceTable = (QueryContext) columnInfos;
		this.metadataLookup = jobInfo.metadataLookup;
		this.jobInfo = jobInfo;
		// Must come after jobInfo and metadataLookup are assigned, since the descriptor build
		// reads both.
		buildColumnDescriptors();
	}

	QueryResult openBulkJob()
	{
		MetaTable table = sourceTable.table;

		bulkJob = session.getIoFor(table).createBulkJob(jobInfo);

		bulkJob.startJob();

		// The result has two columns, a character identifier and a number for the batch size, and
		// its single row is added below.
		QueryResult result = new QueryResult(3);

		result.rowCursor = new RowListNavigator(1);
		result.format = ResultFormat.newResultFormat(2);
		result.format.typeInfos[0] = new CharacterTypeInfo(12, 18L);
		result.format.infos[0] = new ColumnInfo();
		result.format.typeInfos[1] = new NumberTypeInfo(4, 10L, 0);
		result.format.infos[1] = new ColumnInfo();

		int maxBatchSize = bulkJob.getMaxBatchSize();

		result.getRowCursor().addRow(new Object[] { bulkJob.getIdentifier(), maxBatchSize });

		// The source is marked ready only once the job has started, so a failure in createBulkJob
		// or startJob leaves it unmarked.
		sourceTable.markReady();

		return result;
	}

	@Override
	public ResultFormat getColumnInfo()
	{
		return null;
	}

	// special. get native type id of field as well
	void buildColumnDescriptors()
	{
		// Descriptor i follows position i in jobInfo.columns, while getIndex gives the column's
		// place in columnInfos.
		int count = jobInfo.columns.length;

		resultFormat = ResultFormat.newColumnFormat(count);

		resultFormat.nativeTypeIds = new int[count];

		for (int i = 0; i < count; i++)
		{
			ColumnMetadata column = jobInfo.columns[i];
			int index = column.getIndex();

			// The source column's node and native type id are the defaults, kept unless a target
			// match is found below.
			ExpressionNode node = columnInfos.getColumn(index);
			resultFormat.nativeTypeIds[i] = column.getNativeTypeId();

			if (metadataLookup == null)
				;
			else
			{
				// The target replaces the source only if the lookup has a pair, the catalog knows
				// the target table and that table has a column of the target's name; any miss
				// keeps the source values.
				SourceTargetPair pair = metadataLookup.lookupByIndex(index);

				if (pair != null)
				{
					ColumnMetadata target = pair.getTarget();
					MetaTable table = target.getTableDefinition();
					ColumnInfoList columns = columnInfos.owner.catalog.findColumnInfos(null, table.getName(), table.getCatalog().getName());
					if (columns != null)
					{
						int column2 = columns.findColumn(target.getName());
						if (column2 != -1)
						{
							node = columns.getColumn(column2);
							resultFormat.nativeTypeIds[i] = target.getNativeTypeId();
						}
					}
				}
			}

			resultFormat.labels[i] = node.getLabel();
			resultFormat.typeInfos[i] = node.getType();
			// A column without a type aborts construction with an error.
			if (resultFormat.typeInfos[i]==null)
				throw ErrorFactory.error(5567);
			boolean generated = node.isGenerated();
			// Nullable is 1 only for a nullable, non-generated column; a nullable generated column
			// gets 0.
			resultFormat.nullable[i] = node.isNullable() && !generated ? (byte) 1 : (byte) 0;
			resultFormat.modes[i] = 1;
		}
	}

	QueryResult submitBatch(QueryResult input) throws SqlException
	{
		// The writable check runs before any input row is read.
		session.checkWritable();

		RowCursor2 cursor = input.getRowCursor();
		int stride = cursor.getStride();

		RowBatch rowBatch = new RowBatch(jobInfo.jobType, jobInfo.table, jobInfo.columns, jobInfo.metadataLookup, jobInfo.pkColumn, stride);

		boolean next = cursor.next();

		while (next)
		{
			// Rows go in without per-row checks, in cursor order.
			rowBatch.addRowUnchecked(cursor.getRow());
			next = cursor.next();
		}

		// Results are read from rowBatch only after addBatch, so they reflect what the job
		// reported for this batch.
		bulkJob.addBatch(rowBatch);

		QueryResult output = new QueryResult(3);

		output.rowCursor = new RowListNavigator(1);
		output.format = ResultFormat.newResultFormat(4);
		output.format.typeInfos[0] = new NumberTypeInfo(4, 10L, 0);
		output.format.infos[0] = new ColumnInfo();
		output.format.typeInfos[1] = new NumberTypeInfo(4, 10L, 0);
		output.format.infos[1] = new ColumnInfo();
		output.format.typeInfos[2] = new CharacterTypeInfo(12, 4000L);
		output.format.infos[2] = new ColumnInfo();
		output.format.typeInfos[3] = new CharacterTypeInfo(12, 18L);
		output.format.infos[3] = new ColumnInfo();

		int resultCount = rowBatch.getResultCount();
		// One output row per result with offset, index, message and detail; a batch with no
		// results gives an empty result set.
		for (int i = 0; i < resultCount; i++)
		{
			Position position = rowBatch.getResult(i);

			Object[] row = new Object[4];

			row[0] = position.getOffset();
			row[1] = position.getIndex();
			row[2] = position.getMessage();
			row[3] = position.getDetail();
			output.rowCursor.addRow(row);
		}

		return output;
	}

	QueryResult closeBulkJob(QueryResult input) throws SqlException
	{
		int batchIndex = input.batchIndex;

		ArrayList<Position> list = new ArrayList<Position>();

		QueryResult output;

		// endBulk receives the caller's batch index and fills list with the positions returned
		// below.
		bulkJob.endBulk(batchIndex, list);

		output = new QueryResult(3);

		output.rowCursor = new RowListNavigator(1);
		output.format = ResultFormat.newResultFormat(5);
		output.format.typeInfos[0] = new NumberTypeInfo(4, 10L, 0);
		output.format.infos[0] = new ColumnInfo();
		output.format.typeInfos[1] = new NumberTypeInfo(4, 10L, 0);
		output.format.infos[1] = new ColumnInfo();
		output.format.typeInfos[2] = new NumberTypeInfo(4, 10L, 0);
		output.format.infos[2] = new ColumnInfo();
		output.format.typeInfos[3] = new CharacterTypeInfo(12, 4000L);
		output.format.infos[3] = new ColumnInfo();
		output.format.typeInfos[4] = new CharacterTypeInfo(12, 18L);
		output.format.infos[4] = new ColumnInfo();

		for (int i = 0; i < list.size(); i++)
		{
			Position position = list.get(i);

			Object[] row = new Object[5];

			// Unlike submitBatch, each row here starts with the position's stride.
			row[0] = position.getStride();
			row[1] = position.getOffset();
			row[2] = position.getIndex();
			row[3] = position.getMessage();
			row[4] = position.getDetail();
			output.rowCursor.addRow(row);
		}

		// With the job cleared, any further batch or close needs another openBulkJob first.
		bulkJob = null;
		return output;
	}

}
