/*
 * Rebuilds a DB2DataSource from a JNDI Reference. For each known entry name, implLoadProperties
 * reads the entry's text content and passes it, converted when needed, to the matching setter.
 * Each lookup has its own try block, so a missing entry skips only that setter: the field keeps
 * the value the DB2DataSource constructor gave it, and the later entries still load.
 */
package com.ellefen.jdbcx.db2;

import com.ellefen.jdbcx.base.BaseDataSource;
import com.ellefen.jdbcx.base.BaseDataSourceFactory;

import javax.naming.Reference;

public class DB2DataSourceFactory extends BaseDataSourceFactory 
{
	private static String footprint = "$Revision:   3.6.1.0  $";

	protected void implLoadProperties(Reference ref, BaseDataSource baseDS)
	{
		// Only a DB2DataSource is accepted; any other type makes this cast throw
		// ClassCastException.
		DB2DataSource dS = (DB2DataSource)baseDS;	
		
		try 
		{		
			// For an absent name, ref.get returns null, so the chained getContent call throws
			// NullPointerException and the empty catch swallows it.
			String clId = (String)ref.get("collectionId").getContent();
			dS.setCollectionId(clId);
		}
		catch (NullPointerException e) {}		
			
		try 
		{		
			// new Boolean(String) is true only for "true" ignoring case. Any other text, even
			// malformed text, sets false instead of failing.
			Boolean createDefaultPackage = new Boolean((String)ref.get("createDefaultPackage").getContent());			
			dS.setCreateDefaultPackage(createDefaultPackage.booleanValue());
		}	
		catch (NullPointerException e) {}
		
		try 
		{		
			Boolean forceFix = new Boolean((String)ref.get("forceFixRow").getContent());
			dS.setForceFixRow(forceFix.booleanValue());
		}
		catch (NullPointerException e) {} 
		
		try 
		{
			String ln = (String)ref.get("locationName").getContent();
			dS.setLocationName(ln);
		}
		catch (NullPointerException e) {} 			
		
		try 
		{		
			// password, portNumber, serverName and user are not written by
			// DB2DataSource.implAddProperties. They go to setters inherited from the base data
			// source.
			String pw =(String)ref.get("password").getContent();
			dS.setPassword(pw);
		}
		catch (NullPointerException e) {}
		
		try 
		{		
			String pn = (String)ref.get("portNumber").getContent();
			// Integer.parseInt throws NumberFormatException on text that is not a number. That
			// exception is not the NullPointerException caught here, so it leaves the method and
			// the entries after it are not loaded.
			dS.setPortNumber(Integer.parseInt(pn));
		}
		catch (NullPointerException e) {}
		
		try 
		{			
			String pn = (String)ref.get("packageName").getContent();
			dS.setPackageName(pn);
		}
		catch (NullPointerException e) {}
		
		try 
		{		
			String sn = (String)ref.get("serverName").getContent();			
			dS.setServerName(sn);
		}	
		catch (NullPointerException e) {}			
			
		try 
		{		
			String u = (String)ref.get("user").getContent();
			dS.setUser(u);
		}
		catch (NullPointerException e) {}
			
		try 
		{		
			String wc = (String)ref.get("withHoldCursors").getContent();
			Boolean withHoldCursors = new Boolean(wc);			
			dS.setWithHoldCursors(withHoldCursors.booleanValue());
		}
		catch (NullPointerException e) {}

		
		try 
		{		
			String iso = (String)ref.get("isolationLevel").getContent();
			dS.setIsolationLevel(iso);
		}
		catch (NullPointerException e) {}

		
		try 
		{		
			String str = (String)ref.get("addToCreateTable").getContent();
			dS.setAddToCreateTable(str);
		}
		catch (NullPointerException e) {}
		
		
		try 
		{		
			String str = (String)ref.get("dynamicSections").getContent();			
			dS.setDynamicSections(Integer.parseInt(str));
		}
		catch (NullPointerException e) {}
		
		try 
		{		
			String str = (String)ref.get("grantExecute").getContent();
			dS.setGrantExecute(Boolean.valueOf(str).booleanValue());
		}
		catch (NullPointerException e) {}
		
		
		try 
		{	
			String str = (String)ref.get("grantee").getContent();
			dS.setGrantee(str);
		}
		catch (NullPointerException e) {}
		
		
		try 
		{		
			String str = (String)ref.get("packageOwner").getContent();
			dS.setPackageOwner(str);
		}
		catch (NullPointerException e) {}

		
		try 
		{		
			String str = (String)ref.get("defaultQualifier").getContent();
			dS.setDefaultQualifier(str);
		}
		catch (NullPointerException e) {}

		
		try 
		{		
			Boolean replace = new Boolean((String)ref.get("replacePackage").getContent());			
			dS.setReplacePackage(replace.booleanValue());
		}
		catch (NullPointerException e) {}
		
		
		try 
		{		
			String str = (String)ref.get("versionName").getContent();
			dS.setVersionName(str);
		}
		catch (NullPointerException e) {}
		
		
		try 
		{	
			Boolean drop = new Boolean((String)ref.get("dropDefaultPackage").getContent()); 
			dS.setDropDefaultPackage(drop.booleanValue());
		}
		catch (NullPointerException e) {}
		
		
		try 
		{		
			String str = (String)ref.get("alternateID").getContent();
			dS.setAlternateID(str);
		}
		catch (NullPointerException e) {}
		
		
		try 
		{		
			Boolean svnm = new Boolean((String)ref.get("catalogIncludesSynonyms").getContent()); 
			dS.setCatalogIncludesSynonyms(svnm.booleanValue());
		}
		catch (NullPointerException e) {}
		
		
		try 
		{		
			// Here the absent entry is tested directly and mapped to true, matching the
			// constructor default, instead of relying on the catch.
			if(ref.get("stripNewlines") == null) 
			{
				dS.setStripNewlines(true);
			}
			else
			{
				Boolean stripnewlines = new Boolean((String)ref.get("stripNewlines").getContent());
				dS.setStripNewlines(stripnewlines.booleanValue());
			}
		}
		catch (NullPointerException e) {}
		
		
		try 
		{	
			String str = (String)ref.get("codePageOverride").getContent();
			dS.setCodePageOverride(str);
		}
		catch (NullPointerException e)
		{			
			
		}
	}
}
