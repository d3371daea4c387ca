/*
 * Installer custom action that finds how a driver was installed before and reports it. On install,
 * getValues copies the install directory, driver short name and current install type from
 * installer variables into fields. getInstallType then reads the install registry XML under that
 * directory and takes the install_type of the matching feature. getFinalInstallType chooses
 * between that value and the current type, and both results are written back as installer
 * variables. Uninstall does nothing.
 */
package com.galletro.datadirect.common;

import com.zerog.ia.api.pub.CustomCodeAction;
import com.zerog.ia.api.pub.InstallException;
import com.zerog.ia.api.pub.InstallerProxy;
import com.zerog.ia.api.pub.UninstallerProxy;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GetExistingDriverDetail extends CustomCodeAction
{
	/**
	 * Assigned at the start of each install call, before getValues reads through it.
	 */
	private InstallerProxy ip;

	/**
	 * These stay empty until getValues runs, so install must call it before the lookup.
	 */
	private String installDir = "";
	private String driverShortName = "";
	private String currentInstallType = "";
	
	@Override
	public void install(InstallerProxy installerProxy) throws InstallException
	{
		ip = installerProxy;
		getValues();
		String install_type  = getInstallType(driverShortName, installDir);
		String finalInstallType = getFinalInstallType(install_type, currentInstallType); 

		System.out.println("driverShortName=" + driverShortName + "\ninstall_type=" + install_type);
		// Both variables are set even when the lookup found nothing, in which case the value is
		// the empty string.
		ip.setVariable("$EXISTING_INSTALL_TYPE$", install_type);
		ip.setVariable("$FINAL_INSTALL_TYPE$", finalInstallType);
	}

	// An evaluation install keeps the type of the existing install; otherwise the current type wins.
	private String getFinalInstallType(String install_type, String currentInstallType2)
	{
		// For example, a current type of "EVAL" with no registry file gives "", so the final type
		// can be empty.
		String finalInstallType = "";
		
		if ("EVAL".equalsIgnoreCase(currentInstallType2))
		{
			finalInstallType = install_type;
		}
		else
		{
			finalInstallType = currentInstallType;
		}
		return finalInstallType;
	}

	protected String getInstallType(String driverShortName, String installDir)
	{
		// For example, with install directory C:\X on Windows, the path is
		// C:\X\install\.psc_dd_inst_reg.xml.
		String path = installDir + File.separator + "install" + File.separator + ".psc_dd_inst_reg.xml";
		File installReg = new File(path);
		String install_type = "";
		Document doc = null;
		try
		{
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// prepare for XPath
		    factory.setNamespaceAware(true);
		    // If the parser rejects these features, the trace is only printed and the builder is
		    // still made with the remaining settings.
		    try
		    {
		    	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    }
		    catch (ParserConfigurationException e)
		    {
		    	e.printStackTrace();
		    }
		    factory.setExpandEntityReferences(false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
			
			// When the registry is missing or is a directory, doc stays null and nothing is
			// parsed.
			if (installReg.exists() && ! installReg.isDirectory())
			{
			    doc = builder.parse(path);
			}
		} 
		catch (SAXException e1)
		{
			// Parse and read errors are printed rather than rethrown, so execution still reaches
			// the XPath step.
			e1.printStackTrace();
		} 
		catch (IOException e1)
		{
			e1.printStackTrace();
		} catch (ParserConfigurationException e)
		{
			e.printStackTrace();
		}
		XPath xpath = null;
		NodeList nodes = null;
		
		try
		{
			// The resolver ignores the requested name, so every variable in the expression
			// resolves to the driver name.
			xpath = XPathFactory.newInstance().newXPath();
			// the driver name is bound as a variable instead of being pasted into the expression
			xpath.setXPathVariableResolver(variableName -> driverShortName);
		    String expr = "//progress_datadirect_install_registry/products/product/features/feature[@short_name=$driverShortName]/details/@install_type";
		    System.out.println(expr);
			XPathExpression xpathexpr = xpath.compile(expr);
			nodes = (NodeList) xpathexpr.evaluate(doc, XPathConstants.NODESET);
		    // Each match overwrites install_type, so with several matching features the last one
		    // in document order wins; no match leaves "".
		    for (int i = 0; i < nodes.getLength(); i++) 
		    {
		          install_type = nodes.item(i).getNodeValue();           
		    }
		} 
		catch (XPathExpressionException e)
		{
			e.printStackTrace();
		}
		return install_type;
	}

	private void getValues()
	{
		installDir = ip.substitute("$USER_INSTALL_DIR$");
		driverShortName = ip.substitute("$DRIVER_NAME_SHORT$");
		currentInstallType = ip.substitute("$INSTALL_TYPE$");
	}

	/**
	 * Does nothing on uninstall, since install only sets installer variables.
	 */
	@Override
	public void uninstall(UninstallerProxy proxy) throws InstallException
	{
	}

	@Override
	public String getInstallStatusMessage()
	{
		// No status message is supplied for either phase.
		return null;
	}

	@Override
	public String getUninstallStatusMessage()
	{
		return null;
	}
	
	public static void main(String[] args)
	{
		System.out.println("Hey");
		GetExistingDriverDetail gedd = new GetExistingDriverDetail();
		gedd.installDir = "C:\\Program Files\\Progress\\DataDirect\\JDBC_60";
		gedd.driverShortName = "mongodb";
		
		try
		{
			// install reads its values through the installer's variables, so the preset ones go there
			gedd.install(new InstallerProxy(java.util.Map.of("USER_INSTALL_DIR", gedd.installDir, "DRIVER_NAME_SHORT", gedd.driverShortName)));
		}
		catch (InstallException e)
		{
			e.printStackTrace();
		}
	}

}
