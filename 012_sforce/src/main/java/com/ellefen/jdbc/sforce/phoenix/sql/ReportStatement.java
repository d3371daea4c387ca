/*
 * Runs a stored report through the data adapter registered under the statement's table name and
 * wraps the returned reader as a query result. createExecutor installs an inner factory whose
 * executeReport does the work. It first builds parameter metadata from the report definition when
 * the definition's parameters are initialized. It then executes the report and derives field
 * metadata from the reader's columns. Parameter metadata is written to the outer statement's
 * resultMetadata field, and the factory returns that same field as its parameter format.
 */
package com.ellefen.jdbc.sforce.phoenix.sql;

import com.ellefen.jdbc.sforce.phoenix.api.io.AbstractDataAdapter;
import com.ellefen.jdbc.sforce.phoenix.api.io.ResultSetReader;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ParameterDefinition;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ReportDefinition;
import com.ellefen.jdbc.sforce.phoenix.sql.navigator.ResultNavigator;
import com.ellefen.jdbc.sforce.phoenix.sql.result.QueryResult;
import com.ellefen.jdbc.sforce.phoenix.sql.result.ResultFormat;
import com.ellefen.jdbc.sforce.phoenix.sql.types.ColumnType;
import com.ellefen.jdbc.sforce.phoenix.sql.types.CharsetFamily;
import com.ellefen.jdbc.sforce.phoenix.sql.types.TypeSystem;

public class ReportStatement extends Statement2 {
    /**
     * Must be set through setReport before execution, because executeReport reads it without a
     * null check.
     */
    ReportDefinition report;
    protected ResultFormat resultMetadata;

    public ReportStatement(final int bindings) {
        super(bindings);
    }

    public void setReport(final ReportDefinition report) {
        this.report = report;
    }

    public ReportDefinition getReport() {
        return this.report;
    }

    @Override
    public int getChildCount() {
        // Always 1, so the factory's result type is 2 and executeReport always stores its result
        // in the session's last result slot.
        return 1;
    }

    @Override
    public void createExecutor(final SqlSession session, final ExecutionPlan plan) {
        // Replaces any earlier factory; the plan argument is not used.
        this.resultFactory = new ReportResultFactory(this);
    }

    class ReportResultFactory extends ResultStatement {
        private ReportStatement owner;
        private ResultFormat fieldMetadata;

        ReportResultFactory(final ReportStatement owner) {
            super(44);
            this.owner = owner;
            this.resultType = ReportStatement.this.getChildCount() > 0 ? 2 : 58;
        }

        @Override
        public QueryResult executeReport(final SqlSession session) {
            final String tableName = owner.getTable().name;
            final AbstractDataAdapter source = session.getAdapter(tableName);

            ParameterDefinition[] queryParams = null;

            // Without initialized parameters, queryParams stays null and resultMetadata is left as
            // it was.
            if (owner.report.isParametersInitialized()) {
                final int paramCount = owner.report.getParameterCount();
                queryParams = new ParameterDefinition[paramCount];
                resultMetadata = ResultFormat.forParameters(paramCount);
                for (int i = 0; i < paramCount; i++) {
                    final ParameterDefinition parameter = owner.report.getParameter(i);
                    queryParams[i] = parameter;
                    // Parameters are labelled by position as @p0, @p1 and so on. Each one gets
                    // mode 1, and nullability 1 or 0 from its definition.
                    resultMetadata.columnLabels[i] = "@p"+i;
                    resultMetadata.columnTypes[i] = ColumnType.forSqlType(parameter.getSqlType());
                    resultMetadata.parameterModes[i] = 1;
                    resultMetadata.nullability[i] = parameter.isNullable() ? (byte) 1 : (byte) 0;
                 }
            }

            // The session's result array is passed to the adapter along with the report and the
            // parameters.
            final ResultSetReader reader = source.executeReport(owner.report, queryParams, session.state.results);
            
            final int fieldCount = reader.getFieldCount();
            fieldMetadata = ResultFormat.forColumns(fieldCount);
            // The native type array is created here, sized to the reader's field count.
            fieldMetadata.nativeTypes = new int[fieldCount];

            for (int i = 0; i < fieldCount; i++) {
                final String name = reader.getName(i);
                final String alias = null;
                final int mappedType = ColumnType.mapSqlType(reader.getSqlType(i));
                final int nativeType = reader.getNativeType(i);
                final TypeSystem typeSystem = ColumnType.DEFAULT.getTypeSystem();
                final CharsetFamily encoding = CharsetFamily.DEFAULT;
                final long maxLength = reader.getPrecision(i);
                final int scale = reader.getScale(i);

                // Each field records the table name and the reader's column name, with no schema
                // and no alias; the reader's precision serves as the maximum length.
                fieldMetadata.columnInfos[i] = new ColumnInfo(null, tableName, alias, name);
                fieldMetadata.columnTypes[i] = ColumnType.create(mappedType, typeSystem, encoding, maxLength, scale, nativeType);
                fieldMetadata.columnLabels[i] = name;
                fieldMetadata.nativeTypes[i] = nativeType;
            }

            final QueryResult result = QueryResult.of(new ResultNavigator(session, reader));
            result.fieldFormat = fieldMetadata;
            result.parameterFormat = getParameterResult();
            // The result goes into the last slot of session.state.results, which holds on every
            // call because getChildCount returns 1.
            if (owner.getChildCount() > 0) {
                session.state.results[session.state.results.length - 1] = result;
            }

            return result;
        }


        @Override
        public ResultFormat getParameterResult() {
            return resultMetadata;
        }

        @Override
        public ResultFormat getFieldResult() {
            return fieldMetadata;
        }

        @Override
        public String getDescription(final SqlSession session) {
            return owner.report.getName() + " : " + owner.report.getDescription();
        }
    }
}
