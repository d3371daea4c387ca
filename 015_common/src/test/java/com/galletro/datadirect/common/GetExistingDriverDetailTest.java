/*
 * Runs GetExistingDriverDetail against an InstallerProxy holding the install folder, the driver
 * short name and the current install type, then reads back the variables the action set. registry
 * builds a folder whose install/.psc_dd_inst_reg.xml lists two features, and the tests check how
 * the existing type of the matching one combines with the new type.
 */
package com.galletro.datadirect.common;

import static org.junit.Assert.assertEquals;

import com.zerog.ia.api.pub.InstallerProxy;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetExistingDriverDetailTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<String, Object> run(File dir, String installType) throws Exception
	{
		// DRIVER_NAME_SHORT is mongodb, so of the two registry features only the one marked
		// LICENSED should be picked.
		InstallerProxy ip = new InstallerProxy(Map.of("USER_INSTALL_DIR", dir.getPath(), "DRIVER_NAME_SHORT", "mongodb", "INSTALL_TYPE", installType));
		new GetExistingDriverDetail().install(ip);
		return ip.getVariablesSet();
	}

	private File registry() throws Exception
	{
		File dir = tmp.newFolder("dd");
		new File(dir, "install").mkdir();
		Files.writeString(new File(dir, "install/.psc_dd_inst_reg.xml").toPath(),
			"<progress_datadirect_install_registry><products><product><features>"
			+ "<feature short_name=\"oracle\"><details install_type=\"EVAL\"/></feature>"
			+ "<feature short_name=\"mongodb\"><details install_type=\"LICENSED\"/></feature>"
			+ "</features></product></products></progress_datadirect_install_registry>");
		return dir;
	}

	@Test(timeout = 20000)
	public void evalInstallKeepsTheExistingType() throws Exception
	{
		Map<String, Object> vars = run(registry(), "EVAL");
		assertEquals("LICENSED", vars.get("EXISTING_INSTALL_TYPE"));
		// With an EVAL install over a LICENSED one, the final type stays LICENSED.
		assertEquals("LICENSED", vars.get("FINAL_INSTALL_TYPE"));
	}

	@Test(timeout = 20000)
	public void otherInstallTypeWins() throws Exception
	{
		Map<String, Object> vars = run(registry(), "STANDARD");
		assertEquals("LICENSED", vars.get("EXISTING_INSTALL_TYPE"));
		// A type other than EVAL, here STANDARD, becomes the final type.
		assertEquals("STANDARD", vars.get("FINAL_INSTALL_TYPE"));
	}

	@Test(timeout = 20000)
	public void noRegistryFileGivesEmptyTypes() throws Exception
	{
		Map<String, Object> vars = run(tmp.newFolder("none"), "EVAL");
		// Without the registry file both variables come back as empty strings, not unset.
		assertEquals("", vars.get("EXISTING_INSTALL_TYPE"));
		assertEquals("", vars.get("FINAL_INSTALL_TYPE"));
	}

	@Test(timeout = 20000)
	public void mainRunsToItsEnd() throws Exception
	{
		GetExistingDriverDetail.main(new String[0]);
	}
}
