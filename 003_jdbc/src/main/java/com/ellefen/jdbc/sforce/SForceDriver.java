/*
 * Declares the SForce JDBC driver on top of PhoenixDriver and registers it once, at class load,
 * with its factory and session and config templates. It also serves a driver-specific catalog
 * query and UI resource names. It lists third-party components in two forms, chosen by the caller
 * kind. A main entry point passes command-line arguments to a helper bound to this driver class.
 */
package com.ellefen.jdbc.sforce;

import com.ellefen.jdbc.sforce.adapter.SfConfigTemplate;
import com.ellefen.jdbc.sforce.adapter.SfFactory;
import com.ellefen.jdbc.sforce.adapter.SfSessionTemplate;
import com.ellefen.jdbc.sforce.phoenix.api.PhoenixDriver;
import com.ellefen.jdbc.sforce.portal.impl.command.a;
import com.ellefen.portal.api.Caller;

public class SForceDriver extends PhoenixDriver
{

	// Registration runs before the component lists below are initialized.
	static {

		// Passes the product name, a new driver instance, a new SfFactory, the session and config
		// template constants, and two nulls.
		a("SForce", new SForceDriver(), new SfFactory(), SfSessionTemplate.oW, 
				SfConfigTemplate.fX, null, null 
				);
	}

	private static final String[] JDBC_COMPONENTS = new String[] { "gav://com.fasterxml.jackson.core:jackson-annotations:2.13.4", "gav://com.fasterxml.jackson.core:jackson-core:2.13.4", "gav://com.fasterxml.jackson.core:jackson-databind:2.13.4.2", "gav://com.fasterxml.jackson.dataformat:jackson-dataformat-xml:2.13.4", "gav://com.fasterxml.woodstox:woodstox-core:6.3.1",
			"gav://com.fasterxml:aalto-xml:1.3.1", "gav://com.sun.xml.bind:jaxb-core:3.0.2", "gav://com.sun.xml.bind:jaxb-impl:2.3.1", "gav://com.sun.xml.fastinfoset:FastInfoset:2.0.0", "gav://commons-codec:commons-codec:1.15", "gav://commons-io:commons-io:2.11.0", "gav://commons-logging:commons-logging:1.2", "gav://javax.servlet:javax.servlet-api:4.0.1",
			"gav://javax.xml.bind:jaxb-api:2.3.1", "gav://javax.xml.soap:saaj-api:1.3.5", "gav://org.apache.commons:commons-lang3:3.12.0", "gav://org.apache.cxf:cxf-core:3.5.5", "gav://org.apache.cxf:cxf-rt-bindings-soap:3.5.5", "gav://org.apache.cxf:cxf-rt-bindings-xml:3.5.5", "gav://org.apache.cxf:cxf-rt-databinding-jaxb:3.5.5",
			"gav://org.apache.cxf:cxf-rt-frontend-jaxrs:3.5.5", "gav://org.apache.cxf:cxf-rt-frontend-jaxws:3.5.5", "gav://org.apache.cxf:cxf-rt-frontend-simple:3.5.5", "gav://org.apache.cxf:cxf-rt-transports-http:3.5.5", "gav://org.apache.cxf:cxf-rt-wsdl:3.5.5", "gav://org.apache.geronimo.specs:geronimo-activation_1.1_spec:1.1",
			"gav://org.apache.geronimo.specs:geronimo-annotation_1.3_spec:1.3", "gav://org.apache.geronimo.specs:geronimo-jaxws_2.2_spec:1.2", "gav://org.apache.geronimo.specs:geronimo-ws-metadata_2.0_spec:1.1.3", "gav://org.apache.httpcomponents:httpclient-win:4.5.13", "gav://org.apache.httpcomponents:httpclient:4.5.13", "gav://org.apache.httpcomponents:httpcore:4.4.15",
			"gav://org.apache.httpcomponents:httpmime:4.5.13", "gav://org.apache.neethi:neethi:3.2.0", "gav://org.apache.ws.xmlschema:xmlschema-core:2.3.0", "gav://org.ccil.cowan.tagsoup:tagsoup:1.2.1", "gav://org.codehaus.woodstox:stax2-api:4.2.1", "gav://org.hsqldb:hsqldb:2.3.0", "gav://org.json:json:20220320",
			"gav://org.ow2.asm:asm:9.2", "gav://wsdl4j:wsdl4j:1.6.3", "gav://xml-resolver:xml-resolver:1.2" };

	/**
	 * Reported to every other caller: the same gav entries as the JDBC list, preceded by seven
	 * non-gav entries, one code: name and six CPE 2.3 identifiers.
	 */
	private static final String[] PORTAL_COMPONENTS = new String[] { "code:minizip", "cpe:2.3:a:haxx:libcurl:7.84.0:*:*:*:*:*:*:*", "cpe:2.3:a:icu-project:international_components_for_unicode:4.2.1:*:*:*:*:*:*:*", "cpe:2.3:a:openssl:openssl:1.0.2u:*:*:*:*:*:*:*", "cpe:2.3:a:openssl:openssl:1.1.1n:*:*:*:*:*:*:*", "cpe:2.3:a:pugixml_project:pugixml:1.8:*:*:*:*:*:*:*", "cpe:2.3:a:zlib:zlib:1.2.12:*:*:*:*:*:*:*", "gav://com.fasterxml.jackson.core:jackson-annotations:2.13.4", "gav://com.fasterxml.jackson.core:jackson-core:2.13.4", "gav://com.fasterxml.jackson.core:jackson-databind:2.13.4.2",
			"gav://com.fasterxml.jackson.dataformat:jackson-dataformat-xml:2.13.4", "gav://com.fasterxml.woodstox:woodstox-core:6.3.1", "gav://com.fasterxml:aalto-xml:1.3.1", "gav://com.sun.xml.bind:jaxb-core:3.0.2", "gav://com.sun.xml.bind:jaxb-impl:2.3.1", "gav://com.sun.xml.fastinfoset:FastInfoset:2.0.0", "gav://commons-codec:commons-codec:1.15",
			"gav://commons-io:commons-io:2.11.0", "gav://commons-logging:commons-logging:1.2", "gav://javax.servlet:javax.servlet-api:4.0.1", "gav://javax.xml.bind:jaxb-api:2.3.1", "gav://javax.xml.soap:saaj-api:1.3.5", "gav://org.apache.commons:commons-lang3:3.12.0", "gav://org.apache.cxf:cxf-core:3.5.5", "gav://org.apache.cxf:cxf-rt-bindings-soap:3.5.5",
			"gav://org.apache.cxf:cxf-rt-bindings-xml:3.5.5", "gav://org.apache.cxf:cxf-rt-databinding-jaxb:3.5.5", "gav://org.apache.cxf:cxf-rt-frontend-jaxrs:3.5.5", "gav://org.apache.cxf:cxf-rt-frontend-jaxws:3.5.5", "gav://org.apache.cxf:cxf-rt-frontend-simple:3.5.5", "gav://org.apache.cxf:cxf-rt-transports-http:3.5.5", "gav://org.apache.cxf:cxf-rt-wsdl:3.5.5", "gav://org.apache.geronimo.specs:geronimo-activation_1.1_spec:1.1",
			"gav://org.apache.geronimo.specs:geronimo-annotation_1.3_spec:1.3", "gav://org.apache.geronimo.specs:geronimo-jaxws_2.2_spec:1.2", "gav://org.apache.geronimo.specs:geronimo-ws-metadata_2.0_spec:1.1.3", "gav://org.apache.httpcomponents:httpclient-win:4.5.13", "gav://org.apache.httpcomponents:httpclient:4.5.13", "gav://org.apache.httpcomponents:httpcore:4.4.15",
			"gav://org.apache.httpcomponents:httpmime:4.5.13", "gav://org.apache.neethi:neethi:3.2.0", "gav://org.apache.ws.xmlschema:xmlschema-core:2.3.0", "gav://org.ccil.cowan.tagsoup:tagsoup:1.2.1", "gav://org.codehaus.woodstox:stax2-api:4.2.1", "gav://org.hsqldb:hsqldb:2.3.0", "gav://org.json:json:20220320", "gav://org.ow2.asm:asm:9.2", "gav://wsdl4j:wsdl4j:1.6.3",
			"gav://xml-resolver:xml-resolver:1.2" };

	/**
	 * Builds a command object of type a for this class and hands it the raw arguments unchanged.
	 */
	public static void main(String[] args)
	{
		new a(SForceDriver.class).v(args);
	}

	/**
	 * The comparison is by identity with Caller.JDBC, so any other caller value, including null,
	 * gets the portal list. Both lists are static arrays that are returned as they are, without
	 * copying.
	 */
	@Override
	public String[] getThirdPartyComponents(Caller caller)
	{
		return caller == Caller.JDBC ? JDBC_COMPONENTS : PORTAL_COMPONENTS;
	}

	/**
	 * Lists user schema and table names from INFORMATION_SCHEMA.SYSTEM_TABLES, leaving out the
	 * INFORMATION_SCHEMA and SYSTEM_LOBS schemas and any table named _CONFIGURATION, sorted by
	 * schema and then table.
	 */
	@Override
	public String getUITestConnectQuery()
	{
		return "SELECT t.TABLE_SCHEM,t.TABLE_NAME FROM INFORMATION_SCHEMA.SYSTEM_TABLES t WHERE t.TABLE_SCHEM NOT IN ('INFORMATION_SCHEMA', 'SYSTEM_LOBS') AND t.TABLE_NAME <> '_CONFIGURATION' ORDER BY 1,2";
	}

	/**
	 * Allocates a fresh array on every call; the entries are plain file names of icons, images and
	 * a gzipped HTML page.
	 */
	@Override
	public String[] getUIResources()
	{
		return new String[] { "2-create-table.svg", "consolidated.svg", "datastore_spritesheet.png", "exclamation-triangle.svg", "favicon.ico", "icon_check-blue.png", "icon_check-empty.png", "icon_check-light-gray.png", "icon_dimensions.svg", "icon_help-white.svg", "icon_metrics.svg", "portal-web.html.gz", "progress_logo.svg", "question-circle.svg" };
	}

}
