/*
 * Lists the supported service kinds, each with a numeric id and a display name. fromId and
 * fromDisplayName scan every constant and return the first match or null. getName and toString
 * both give the display name rather than the constant name.
 */
package com.ellefen.jdbc.sforce.phoenix.api.io;

public enum ServiceType {
    /**
     * Ids are not ordinals and have gaps: SALESFORCE has ordinal 0 but id 1, and ids 3, 38 and 40
     * are unused, so fromId(3) returns null.
     */
    SALESFORCE(1, "Salesforce"),
    SQLSERVERTEST(2, "SQLServerTest"),
    ADP(4, "ADP"),
    APRIMO(5, "Aprimo"),
    ELOQUA(6, "Eloqua"),
    RIGHTNOW(7, "RightNow"),
    SUCCESSFACTORS(8, "SuccessFactors"),
    SUGARCRM(9, "SugarCRM"),
    TALEO(10, "Taleo"),
    WORKDAY(11, "Workday"),
    DATABASEDOTCOM(12, "database.com"),
    FORCEDOTCOM(13, "force.com"),
    CONCUR(14, "Concur"),
    INTACCT(15, "Intacct"),
    NETSUITE(16, "NetSuite"),
    DYNAMODB(17, "DynamoDB"),
    BIGTABLE(18, "BigTable"),
    HIVE(19, "Hive"),
    CASSANDRA(20, "Cassandra"),
    MONGODB(21, "MongoDB"),
    REDIS(22, "Redis"),
    AMAZONRDS(23, "Amazon RDS"),
    SQLAZURE(24, "SQL Azure"),
    FACEBOOK(25, "facebook"),
    GOOGLEPLUS(26, "google+"),
    LINKEDIN(27, "LinkedIn"),
    TWITTER(28, "Twitter"),
    OPENACCESS(29, "OpenAccess"),
    SERVICEMAX(30, "ServiceMax"),
    VEEVACRM(31, "Veeva CRM"),
    DYNAMICSCRM(32, "Dynamics CRM"),
    FINANCIALFORCE(33, "FinancialForce"),
    HUBSPOT(34, "HubSpot"),
    SALESFORCEBASIC(35, "Salesforce Basic"),
    ROLLBASE(36, "Rollbase"),
    OPENEDGE(37, "OpenEdge"),
    MARKETO(39, "Marketo"),
    DB2(41, "DB2"),
    MYSQL(42, "MySQL"),
    ORACLE(43, "Oracle"),
    POSTGRESQL(44, "PostgreSQL"),
    SAPHANA(45, "SAP Hana"),
    SQLSERVER(46, "SQL Server"),
    REDSHIFT(47, "Redshift"),
    IMPALA(48, "Impala"),
    HADAPT(49, "Hadapt"),
    HAWQ(50, "Hawq"),
    GREENPLUM(51, "Greenplum"),
    INFORMIX(52, "Informix"),
    SYBASE(53, "Sybase");

    private int id;
    private String displayName;

    private ServiceType(int id, String dispName) {
        this.displayName = dispName;
        this.id = id;
    }

    public static ServiceType fromId(int id) {
        for(ServiceType type : values()) {
            if(type.id == id) {
                return type;
            }
        }

        return null;
    }

    /**
     * Matching is exact and case-sensitive, so a display name in different case finds nothing; a
     * null name also returns null, because equals(null) is false.
     */
    public static ServiceType fromDisplayName(String name) {
        for(ServiceType type : values()) {
            if(type.displayName.equals(name)) {
                return type;
            }
        }

        return null;
    }

    public int getId() {
        return this.id;
    }

    /**
     * Returns the display name, which can differ from name() in case and spacing, so pass this
     * value, not name(), to fromDisplayName.
     */
    public String getName() {
        return this.displayName;
    }

    @Override
    public String toString() {
        return this.displayName;
    }
}
