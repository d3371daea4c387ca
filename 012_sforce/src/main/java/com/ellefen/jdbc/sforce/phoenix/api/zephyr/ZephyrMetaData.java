/*
 * Answers JDBC-style type and column metadata questions for the REST source on top of
 * ZephyrMetadataApi, and defines the attribute-name constants shared by the package. Some type
 * questions switch on the SQL type code from getTypeSqlType. Others look up a TypeDefinition in
 * the driver's type factory by native type id. initializeNativeMetaData must run before any of the
 * version getters. It builds the single package from properties, lets the ZephyrConnection add its
 * tables, and then records the server build's version numbers and text.
 */
package com.ellefen.jdbc.sforce.phoenix.api.zephyr;

import com.ellefen.jdbc.sforce.phoenix.api.AbstractRestSession;
import com.ellefen.jdbc.sforce.phoenix.api.DriverFactoryBase;
import com.ellefen.jdbc.sforce.phoenix.api.NativeMetaObjectMap;
import com.ellefen.jdbc.sforce.phoenix.api.ZephyrMetadataApi;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.ColumnDef;
import com.ellefen.jdbc.sforce.phoenix.api.metadata.MetaDatabase;
import com.ellefen.jdbc.sforce.portal.impl.props.ConfigProperties;

import java.util.ArrayList;

public class ZephyrMetaData extends ZephyrMetadataApi {

    /**
     * Returned by getExpectedVersion and turned into text by ZephyrDriver.getVersion.
     */
    public static final int VERSION = 2;

    public static final String PATH_ATTR = "path";
    public static final String PATHS_ATTR = "paths";
    public static final String IDENTITY_PATH_ATTR = "identityPath";
    public static final String FIELD_LIST_ATTR = "fieldList";
    public static final String FILTER_ATTR = "filter";
    public static final String PAGE_SIZE_ATTR = "pageSize";
    public static final String START_ROW_ATTR = "startRow";
    public static final String PAGE_NUMBER_ATTR = "pageNumber";
    public static final String PAGE_ROWS_ATTR = "pageRows";
    public static final String NEXT_PAGE_ATTR = "nextPage";
    public static final String NEXT_PARAM_ATTR = "nextParam";
    public static final String TOTAL_RESULTS_ATTR = "totalResults";
    public static final String HAS_MORE_ATTR = "hasMore";
    public static final String CAN_RETRIEVE_ATTR = "canRetrieve";
    public static final String NAME_ATTR = "name";
    public static final String SINGULAR_ATTR = "singular";
    public static final String PLURAL_ATTR = "plural";
    public static final String DATABASE_VERSION_NUMBER_ATTR = "databaseVersionNumber";
    public static final String EXPORT_NAME_ATTR = "exportName";
    public static final String BULKABLE_ATTR = "bulkable";
    public static final String CSV_HEADERS_ATTR = "csvHeaders";
    public static final String PARAMETER_ATTR = "parameter";
    public static final String MANDATORY_ATTR = "mandatory";
    public static final String CONTENT_ATTR = "content";
    public static final String IGNORANCE_ATTR = "ignorance";

    public static final String EXTENDED_ATTRIBUTES_ATTR = "extendedAttributes";

    public static final String NOSERVER_ATTR = "noserver";

    private String databaseVersion;
    /**
     * Null until initializeNativeMetaData runs; the version getters index positions 0 to 3, so
     * they need at least four entries.
     */
    private int[] databaseVersionParts;


    public ZephyrMetaData(MetaDatabase database,
            DriverFactoryBase driver,
            ConfigProperties props) {
        super(database, driver, props);
    }

    private TypeDefinition getNativeType(int nativeType) {
        // Casts the type factory's entry to TypeDefinition, so every native id passed here must be
        // registered with that subclass.
        return (TypeDefinition) factory.getTypeFactory().getType(nativeType);
    }

    /**
     * Does the type have a sign?
     */
    @Override
    public Boolean getTypesUnsignedAttribute(int sqlType) {
        // FALSE marks the listed codes as signed; every other code gets null, which means unknown
        // rather than unsigned.
        switch (getTypeSqlType(sqlType)) {
            case -6:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 25:
                return Boolean.FALSE;
            default:
                return null;    // no idea
        }
    }

    /**
     * Does this type have fixed precision and scale?
     */
    @Override
    public Boolean getTypeFixedPrecScale(int sqlType) {
        return Boolean.FALSE;
    }

    /**
     * Does this type count as an autoincrement?
     */
    @Override
    public Boolean getTypeAutoIncrement(int sqlType) {
        // Autoboxed to Boolean.FALSE, so no type reports autoincrement.
        return false;
    }

    /**
     * The dialect name for this type
     */
    @Override
    public String getTypeLocalName(int nativeType) {
        return getNativeType(nativeType).getExternalNativeName();
    }

    /**
     * The smallest possible scale for this type
     */
    @Override
    public Integer getTypeMinScale(int sqlType) {
        // Unlike the signedness list, this set also includes 93; those codes report a minimum
        // scale of 0, and any other code reports null.
        switch (getTypeSqlType(sqlType)) {
            case -6:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 25:
            case 93:
                return 0;
            default:
                return null;    // no idea
        }
    }

    /**
     * The largest possible scale for this type
     */
    @Override
    public Integer getTypeMaxScale(int nativeType) {
        // Unlike the methods around it, this one looks up the native type definition by native id
        // rather than switching on an SQL code.
        return getNativeType(nativeType).getScale();
    }

    /**
     * The radix for numeric types
     */
    @Override
    public Integer getTypeNumPrecRadix(int sqlType) {
        // The listed codes report radix 10 and 60 reports radix 2; every other code reports null.
        switch (getTypeSqlType(sqlType)) {
            case -6:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 25:
                return 10;
            case 60:
                return 2;
            default:
                return null;
        }
    }

    @Override
    public Integer getColumnPrecision(ColumnDef col) {
        // The native type tells whether the precision comes from the column's precision (1) or its length (2)
        final int sqlType = col.getNativeTypeId();
        switch (getNativeType(sqlType).getPrecisionSource()) {
            case 1:
                return col.getPrecision();
            case 2:
                return col.getLength();
            default:
                // Any precision source other than 1 or 2 falls back to the fixed JDBC precision
                // that the native type declares.
                return getNativeType(sqlType).getJDBCPrecision();
        }
    }

    @Override
    public Integer getColumnScale(ColumnDef col) {
        // Switches on the column's own SQL type rather than on getTypeSqlType, using the same code
        // set as getTypeMinScale; other columns report null scale.
        switch (col.getSqlType()) {
            case -6:
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 25:
            case 93:
                return col.getScale();
            default:
                return null;    // no idea
        }
    }

    @Override
    public int getExpectedVersion() {
        return VERSION;
    }

    @Override
    public String getRowIdColumnName() {
        // With MapSystemColumnNames on, the row id is exposed as "ROWID"; otherwise it is exposed
        // as the native "id".
        return configOptions.getBoolean("MapSystemColumnNames") ? "ROWID" : "id";
    }

    public int[] getVersionParts() {
        return databaseVersionParts;
    }

    public int getDatabaseMajorVersion() {
        // Throws NullPointerException before initialization and ArrayIndexOutOfBoundsException if
        // the build reported fewer parts.
        return databaseVersionParts[0];
    }

    public int getDatabaseMinorVersion() {
        return databaseVersionParts[1];
    }

    public int getDatabasePatchVersion() {
        return databaseVersionParts[2];
    }

    public int getDatabaseExtraVersion() {
        return databaseVersionParts[3];
    }

    @Override
    protected void initializeNativeMetaData(AbstractRestSession session) {
        // Only one package is ever added, so the metadata always holds exactly that package.
        final ArrayList<NativeMetaObjectMap> packages = new ArrayList<NativeMetaObjectMap>();
        final NativeMetaObjectMap pkg = createMetaPackageFromProperties();

        // Add the tables
        ((ZephyrConnection) session).populateSchema(pkg);

        packages.add(pkg);
        setPackages(packages);

        // Version data is read only after the schema has been populated through the same
        // connection, and it is stored both as separate number parts and as its text form.
        final BuildInfo buildInfo = ((ZephyrConnection) session).getBuildInfo();
        databaseVersionParts = buildInfo.getVersionNumbers();
        databaseVersion = buildInfo.toString();
    }

    @Override
    public String getDatabaseVersion() {
        return databaseVersion;
    }

    @Override
    public String getNativeAdapterVersion() {
        // Reports the driver factory's build number, not the remote server's version.
        return factory.getBuildNumber();
    }

    /**
     * Whether the source table's filter is combined with the filter on a reference.
     *
     * @return false, only the filter on the reference is used.
     */
    @Override
    public boolean combineReferenceFiltersWithContextFilter() {
        return false;

    }
}
