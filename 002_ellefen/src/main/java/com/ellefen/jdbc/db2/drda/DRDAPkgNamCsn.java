/*
 * Bundles what identifies a statement's package section: the database name, collection id, package
 * name, section number and consistency token. A null consistency token is replaced with
 * "JDBC4DB2", so that field is never null after construction. queryInstanceId stays null until
 * something assigns it.
 */
package com.ellefen.jdbc.db2.drda;

/**
 * This class represents the PKGNAMCSN, with special consideration of
 * the QRYINSID
 */
public class DRDAPkgNamCsn {
    private static String footprint = "$Revision:   3.3.2.0  $"; //nonrlsstrip

    public String    databaseName;
    public String    collectionId;
    public String    packageName;
    public String    consistencyToken;
    public int       sectionNumber;
    public byte[] queryInstanceId;

    public DRDAPkgNamCsn(String databaseName,
                         String collectionId,
                         String packageName,
                         int sectionNumber,
                         String consistencyToken) {
        this.databaseName = databaseName;
        this.collectionId = collectionId;
        this.packageName = packageName;
        this.sectionNumber = sectionNumber;
        if (consistencyToken == null) {
            this.consistencyToken = "JDBC4DB2";
        } else {
            this.consistencyToken = consistencyToken;
        }
    }

    /**
     * Setters let the same instance point at a different package or section; the other fields are
     * public and set directly.
     */
    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSectionNumber(int sectionNumber) {
        this.sectionNumber = sectionNumber;
    }

    public int getSectionNumber() {
        return sectionNumber;
    }


}
