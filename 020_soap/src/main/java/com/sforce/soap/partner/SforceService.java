/*
 * Creates the client entry point for the partner web service. A static initializer parses a fixed
 * file URL into WSDL_LOCATION. Each constructor passes a WSDL location and a service name to the
 * base Service class. The getSoap overloads obtain a proxy for the port named Soap. The interface
 * is named in full, which keeps it apart from the QName field Soap that has the same simple name.
 */
package com.sforce.soap.partner;

import com.ellefen.sforce.externals.javax.xml.ws.Service;
import com.ellefen.sforce.externals.javax.xml.ws.WebEndpoint;
import com.ellefen.sforce.externals.javax.xml.ws.WebServiceClient;
import com.ellefen.sforce.externals.javax.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

/**
* Salesforce SOAP API, Partner Edition
* 
*/

@WebServiceClient(name = "SforceService", targetNamespace = "urn:partner.soap.sforce.com", wsdlLocation = "file:/C:/BuildAgent/work/6343a6b34bb8941e/SForce/src/com/ellefen/sforcecloud/adapter/sforce/partner.wsdl")
public class SforceService
    extends Service
{

    /**
     * Null when the fixed URL is malformed, and in that case the no-argument constructor passes
     * that null to the base class.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("urn:partner.soap.sforce.com", "SforceService");
    public final static QName Soap = new QName("urn:partner.soap.sforce.com", "Soap");

    static {
        // The null start keeps the final field assignable once on both the success path and the
        // failure path.
        URL url = null;
        try {
            url = new URL("file:/C:/BuildAgent/work/6343a6b34bb8941e/SForce/src/com/ellefen/sforcecloud/adapter/sforce/partner.wsdl");
        } catch (MalformedURLException e) {
            Logger.getLogger(SforceService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/C:/BuildAgent/work/6343a6b34bb8941e/SForce/src/com/ellefen/sforcecloud/adapter/sforce/partner.wsdl");
        }
        WSDL_LOCATION = url;
    }

    /**
     * Keeps the default service name SERVICE but reads the service description from a
     * caller-supplied WSDL location.
     */
    public SforceService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public SforceService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public SforceService() {
        super(WSDL_LOCATION, SERVICE);
    }

    @WebEndpoint(name = "Soap")
    public com.sforce.soap.partner.Soap getSoap() {
        // The Soap QName names the port, and the class literal picks the proxy interface that is
        // returned.
        return super.getPort(Soap, com.sforce.soap.partner.Soap.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns Soap
     */
    @WebEndpoint(name = "Soap")
    public com.sforce.soap.partner.Soap getSoap(WebServiceFeature... features) {
        // Same lookup as the no-argument overload, but any supplied features are applied to the
        // proxy as well.
        return super.getPort(Soap, com.sforce.soap.partner.Soap.class, features);
    }

}
