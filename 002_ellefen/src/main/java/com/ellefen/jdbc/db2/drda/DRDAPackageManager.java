package com.ellefen.jdbc.db2.drda;

import java.sql.SQLException;
import java.util.BitSet;

/**
 * Hands out the sections of the driver's default packages to statements: a statement holds its
 * section while it is prepared or its cursor is open. Sections handed back are free for reuse
 * once the unit of work ends (updatePackageSections). Holdable cursors use a package of their own.
 */
public class DRDAPackageManager
{
    private static String footprint = "$Revision:   3.0.0.0  $"; //nonrlsstrip

    DRDACommunication comm;
    public String packageName = DRDAConstants.DEFAULT_PACKAGE_NAME;
    public int dynamicSections = DRDAConstants.DEFAULT_DYNAMIC_SECTIONS;

    // sections in use, per package: [0] without hold, [1] with hold
    private BitSet[] inUse = {new BitSet(), new BitSet()};
    // sections handed back in this unit of work
    private BitSet[] released = {new BitSet(), new BitSet()};

    public DRDAPackageManager(DRDACommunication comm)
    {
        this.comm = comm;
    }

    /**
     * Takes the number of dynamic sections from the connect properties, then creates or drops the
     * default packages as they ask.
     */
    public void initialize(DRDALoginRequest loginRequest) throws SQLException
    {
        String sections = comm.implConn.dynSectionsString;
        if (sections != null && sections.trim().length() > 0) {
            try {
                dynamicSections = Integer.parseInt(sections.trim());
            } catch (NumberFormatException e) {
                String[] info = {sections};
                throw comm.exceptions.getException(7038, info);
            }
        }
        new DRDABindRequest(comm.implConn, comm, loginRequest.reader, loginRequest.writer).modifyDefaultPackages(this);
    }

    public String getPackageName(boolean holdable)
    {
        return holdable ? packageName + "H" : packageName;
    }

    /** The lowest free section of the package; 7039 when all are in use. */
    public synchronized int getAvailableSectionNumber(boolean prepared, boolean holdable) throws SQLException
    {
        BitSet used = inUse[holdable ? 1 : 0];
        int section = used.nextClearBit(1);
        if (section > dynamicSections) {
            String[] info = {Integer.toString(dynamicSections)};
            throw comm.exceptions.getException(7039, info);
        }
        used.set(section);
        return section;
    }

    private int which(DRDAPkgNamCsn csn)
    {
        return csn.packageName != null && csn.packageName.equals(getPackageName(true)) ? 1 : 0;
    }

    /** State -1 hands the section back; any other state marks it in use. */
    public synchronized void markThisSectionNumber(DRDAPkgNamCsn csn, int state)
    {
        if (csn == null || csn.sectionNumber <= 0)
            return;
        if (state == -1)
            released[which(csn)].set(csn.sectionNumber);
        else {
            inUse[which(csn)].set(csn.sectionNumber);
            released[which(csn)].clear(csn.sectionNumber);
        }
    }

    public void freeThisSectionNumber(DRDAPkgNamCsn csn)
    {
        markThisSectionNumber(csn, -1);
    }

    /** At the end of a unit of work the sections handed back become free. */
    public synchronized void updatePackageSections()
    {
        for (int i = 0; i < 2; i++) {
            inUse[i].andNot(released[i]);
            released[i].clear();
        }
    }
}
