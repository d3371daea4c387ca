/*
 * Holds the settings of a DB2 data source and turns them into the two text forms used by the base
 * XA data source: named JNDI Reference entries from implAddProperties, and one semicolon-separated
 * name=value string from implGetPropertyNameValuePairs. The constructor sets the defaults that are
 * not zero or null: port 50000, stripNewlines and withHoldCursors true, and dynamicSections parsed
 * from a DRDA constant. The getters and setters only read and write fields, with no checks.
 * DB2DataSourceFactory reads the same entry names back into a new instance. createImplXAResource
 * decides from the connected server's type whether an XA resource can be built at all.
 */
package com.ellefen.jdbcx.db2;

import com.ellefen.jdbc.base.BaseConnection;
import com.ellefen.jdbc.db2.DB2Connection;
import com.ellefen.jdbc.db2.drda.DRDAConstants;
import com.ellefen.jdbcx.base.BaseImplXAResource;
import com.ellefen.jdbcx.base.BaseXADataSource;

import java.sql.SQLException;

import javax.naming.Reference;
import javax.naming.StringRefAddr;

public class DB2DataSource extends BaseXADataSource 
{	
	private static String footprint = "$Revision:   3.11.1.0  $";

	// DataSource properties; some of them are added to the Reference
	// saved to the JNDI store.
	String collectionId;		
	String locationName;
	String packageName;
	String conversationType;
	int maxCachedBlobLen;
	int bufferSize;
	/**
	 * Starts true in the constructor, and is written to the Reference and the property string
	 * whatever its value.
	 */
	boolean withHoldCursors;
	String addToCreateTable;
	boolean forceFixRow;
	String codePageOverride;
	boolean createDefaultPackage;
	boolean dropDefaultPackage;
	boolean grantExecute;
	String grantee;
	String decimalDelimiter;
	int decimalPrecision;
	String stringDelimiter;
	String isolationLevel;
	String resourceRelease;
	/**
	 * Starts at the int parsed from DRDAConstants.DEFAULT_DYNAMIC_SECTIONS_STRING, not at 0, so an
	 * instance that never calls setDynamicSections still writes that default.
	 */
	int dynamicSections;
	boolean replacePackage;
	String packageOwner;
	String defaultQualifier;
	String versionName;
	/**
	 * Starts true, and the factory also sets it true when a Reference has no stripNewlines entry,
	 * so a missing entry and a fresh instance agree.
	 */
	boolean stripNewlines;
	boolean catalogIncludesSynonyms;
	String alternateID;

	public DB2DataSource() 
	{ 
		super();
		// Default port, set before any setter can run; the factory replaces it only when the
		// Reference carries a portNumber entry.
		super.setPortNumber(50000);
		this.stripNewlines = true;
		this.withHoldCursors = true;
		this.dynamicSections = Integer.parseInt(DRDAConstants.DEFAULT_DYNAMIC_SECTIONS_STRING);
	}

	public String getCollectionId() {
		return this.collectionId;
	}	

	public boolean getForceFixRow() {
		return forceFixRow;
	}

	public String getLocationName() {
		return locationName;
	}

	public String getPackageName() {
		return packageName;
	}
	
	public boolean getWithHoldCursors() {
		return this.withHoldCursors;
	}

	public boolean getCreateDefaultPackage() {
		return this.createDefaultPackage;
	}

	public boolean getDropDefaultPackage() {
		return this.dropDefaultPackage;
	}

	public String getAddToCreateTable() {
		return this.addToCreateTable;
	}

	public boolean getStripNewlines() {
		return this.stripNewlines;
	}

	public String getAlternateID() {
		return this.alternateID;
	}

	public boolean getCatalogIncludesSynonyms() {
		return this.catalogIncludesSynonyms;
	}

	public String getCodePageOverride() {
		return this.codePageOverride;
	}

	public boolean getGrantExecute() {
		return this.grantExecute;
	}

	public String getGrantee() {
		return this.grantee;
	}

	public String getIsolationLevel() {
		return this.isolationLevel;
	}

	public int getDynamicSections() {
		return this.dynamicSections;
	}

	public boolean getReplacePackage() {
		return this.replacePackage;
	}

	public String getVersionName() {
		return this.versionName;
	}

	public String getPackageOwner() {
		return this.packageOwner;
	}

	public String getDefaultQualifier() {
		return this.defaultQualifier;
	}

	/**
	 * Setters store what they are given, including null. A null string later makes
	 * implAddProperties and implGetPropertyNameValuePairs leave that entry out.
	 */
	public void setCatalogIncludesSynonyms(boolean catalogIncludesSynonyms)
	{
		this.catalogIncludesSynonyms = catalogIncludesSynonyms;
	}

	public void setStripNewlines(boolean stripNewlines)
	{
		this.stripNewlines = stripNewlines;
	}

	public void setAlternateID(String alternateID)
	{
		this.alternateID = alternateID;
	}

	public void setCollectionId(String collectionId)
	{
		this.collectionId = collectionId;
	}

	public void setForceFixRow(boolean forceFixRow)
	{
		this.forceFixRow = forceFixRow;
	}

	public void setLocationName(String locationName)
	{
		this.locationName = locationName;
	}

	public void setPackageName(String packageName)
	{
		this.packageName = packageName;
	}

	public void setWithHoldCursors(boolean withHoldCursors)
	{
		this.withHoldCursors = withHoldCursors;
	}

	public void setCreateDefaultPackage(boolean createDefaultPackage)
	{
		this.createDefaultPackage = createDefaultPackage;
	}

	public void setCodePageOverride(String codePageOverride)
	{
		this.codePageOverride = codePageOverride;
	}

	public void setDropDefaultPackage(boolean dropDefaultPackage)
	{
		this.dropDefaultPackage = dropDefaultPackage;
	}

	public void setGrantExecute(boolean grantExecute)
	{
		this.grantExecute = grantExecute;
	}

	public void setGrantee(String grantee)
	{
		this.grantee = grantee;
	}

	public void setIsolationLevel(String isolationLevel)
	{
		this.isolationLevel = isolationLevel;
	}

	public void setAddToCreateTable(String addToCreateTable)
	{
		this.addToCreateTable = addToCreateTable;
	}

	/**
	 * No range check is made, so zero or a negative count is stored and written out as given.
	 */
	public void setDynamicSections(int dynamicSections)
	{
		this.dynamicSections = dynamicSections;
	}

	public void setReplacePackage(boolean replacePackage)
	{
		this.replacePackage = replacePackage;
	}

	public void setVersionName(String versionName)
	{
		this.versionName = versionName;
	}

	public void setPackageOwner(String packageOwner)
	{
		this.packageOwner = packageOwner;
	}

	public void setDefaultQualifier(String defaultQualifier)
	{
		this.defaultQualifier = defaultQualifier;
	}

	/**
	 * Null strings are left out, so the factory leaves those fields at their defaults. The
	 * booleans and dynamicSections are always written, as "true"/"false" or decimal text.
	 */
	protected void implAddProperties(Reference ref)
	{		
		// Each entry name must match the name DB2DataSourceFactory passes to ref.get. If a name
		// changes on only one side, that setting falls back to its default on reload.
		if (this.locationName != null)
		{		
			ref.add(new StringRefAddr("locationName", this.locationName));
		}

		if (this.addToCreateTable != null)
		{		
			ref.add(new StringRefAddr("addToCreateTable", this.addToCreateTable));
		}

		if (this.packageOwner != null)
		{		
			ref.add(new StringRefAddr("packageOwner", this.packageOwner));
		}

		if (this.defaultQualifier != null)
		{		
			ref.add(new StringRefAddr("defaultQualifier", this.defaultQualifier));
		}	

		if (this.alternateID != null)
		{		
			ref.add(new StringRefAddr("alternateID", this.alternateID));
		}

		if (this.codePageOverride != null)
		{		
			ref.add(new StringRefAddr("codePageOverride", this.codePageOverride));
		}
		if (this.collectionId != null)
		{		
			ref.add(new StringRefAddr("collectionId", this.collectionId));
		}
		if (this.grantee != null)
		{		
			ref.add(new StringRefAddr("grantee", this.grantee));
		}
		if (this.packageName != null)
			ref.add(new StringRefAddr("packageName", this.packageName));
		if (this.isolationLevel != null)
			ref.add(new StringRefAddr("isolationLevel", this.isolationLevel));
		if (this.versionName != null)
			ref.add(new StringRefAddr("versionName", this.versionName));

		// String.valueOf writes "true" or "false". The factory reads these back with new Boolean
		// or Boolean.valueOf, which give true only for "true" ignoring case, and it reads
		// dynamicSections back with Integer.parseInt.
		ref.add(new StringRefAddr("withHoldCursors", String.valueOf(this.withHoldCursors)));
		ref.add(new StringRefAddr("createDefaultPackage", String.valueOf(this.createDefaultPackage)));
		ref.add(new StringRefAddr("grantExecute", String.valueOf(this.grantExecute)));
		ref.add(new StringRefAddr("dynamicSections", String.valueOf(this.dynamicSections)));
		ref.add(new StringRefAddr("replacePackage", String.valueOf(this.replacePackage)));
		ref.add(new StringRefAddr("catalogIncludesSynonyms", String.valueOf(this.catalogIncludesSynonyms)));
		ref.add(new StringRefAddr("stripNewlines", String.valueOf(this.stripNewlines)));
		ref.add(new StringRefAddr("forceFixRow", String.valueOf(this.forceFixRow)));
		ref.add(new StringRefAddr("dropDefaultPackage", String.valueOf(this.dropDefaultPackage)));
	}

	/**
	 * Builds semicolon-separated name=value pairs, and values are appended as is, with no quoting.
	 * withHoldCursors always comes first, so every later entry can start with ';'. Example:
	 * withHoldCursors true, locationName "LOC1", dynamicSections 100 and the other flags false
	 * give
	 * "withHoldCursors=true;locationName=LOC1;createDefaultPackage=false;grantExecute=false;dynamicSections=100;replacePackage=false;catalogIncludesSynonyms=false;stripNewlines=false;forceFixRow=false;
	 * dropDefaultPackage=false".
	 */
	protected String implGetPropertyNameValuePairs() throws SQLException
	{
		String connstr;
	
		// With every string null, the result is this pair followed by the eight fixed pairs below,
		// nine pairs in all.
		connstr = "withHoldCursors=" + String.valueOf(this.withHoldCursors);

		// A null string adds no pair, but an empty string still adds "name=" with nothing after
		// the '='.
		if (this.locationName != null)
			connstr = connstr + ";locationName=" + this.locationName;
			
		if (this.collectionId != null)
			connstr = connstr + ";collectionId=" + this.collectionId;
						
		if (this.grantee != null)
			connstr = connstr + ";grantee=" + this.grantee;
		
		if (this.addToCreateTable != null)
			connstr = connstr + ";addToCreateTable=" + this.addToCreateTable;

		if (this.packageOwner != null)
			connstr = connstr + ";packageOwner=" + this.packageOwner;

		if (this.defaultQualifier != null)
			connstr = connstr + ";defaultQualifier=" + this.defaultQualifier;	

		if (this.alternateID != null)
			connstr = connstr + ";alternateID=" + this.alternateID;

		if (this.codePageOverride != null)
			connstr = connstr + ";codePageOverride=" + this.codePageOverride;

		if (this.packageName != null)
			connstr = connstr + ";packageName=" + this.packageName;

		if (this.isolationLevel != null)
			connstr = connstr + ";isolationLevel=" + this.isolationLevel;

		if (this.versionName != null)
			connstr = connstr + ";versionName=" + this.versionName;

		
		// The seven remaining flags and dynamicSections are always appended, in this fixed order,
		// after all the optional strings.
		connstr = connstr + ";createDefaultPackage=" + String.valueOf(this.createDefaultPackage);
		connstr = connstr + ";grantExecute=" + String.valueOf(this.grantExecute);
		connstr = connstr + ";dynamicSections=" + String.valueOf(this.dynamicSections);	
		connstr = connstr + ";replacePackage=" + String.valueOf(this.replacePackage);
		connstr = connstr + ";catalogIncludesSynonyms=" + String.valueOf(this.catalogIncludesSynonyms);
		connstr = connstr + ";stripNewlines=" + String.valueOf(this.stripNewlines);
		connstr = connstr + ";forceFixRow=" + String.valueOf(this.forceFixRow);
		connstr = connstr + ";dropDefaultPackage=" + String.valueOf(this.dropDefaultPackage);

		return connstr;
	}

	/**
	 * The connection must be a DB2Connection, or the cast throws ClassCastException before any
	 * check is made. The server type comes from the connection's communication object.
	 * SERVER_TYPE_UDB yields a DB2ImplXAResource bound to this connection. Any other type throws
	 * the SQLException that the connection's exceptions object returns for code 7094, so no XA
	 * resource is created.
	 */
	protected BaseImplXAResource createImplXAResource(BaseConnection baseConnection) throws SQLException
	{
		// XA is only supported for server type 9
		if(((DB2Connection)baseConnection).implCon.comm.serverType == DRDAConstants.SERVER_TYPE_UDB)
		{
			// The new resource takes its communication object, writer and warnings from this same
			// connection in its constructor.
			return new DB2ImplXAResource(baseConnection);
		}
		else
		{
			throw ((DB2Connection)baseConnection).implCon.exceptions.getException(7094);
		}
	}
}
