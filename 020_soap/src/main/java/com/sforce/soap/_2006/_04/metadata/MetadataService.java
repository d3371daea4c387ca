/*
 * Creates the client entry point for the metadata web service. A static initializer turns a fixed
 * file URL into the default WSDL location. Each constructor passes a WSDL location and a service
 * name to the base Service class. The getMetadata overloads then ask that base class for a
 * MetadataPortType proxy bound to the port named Metadata, with or without extra features. The
 * no-argument constructor relies on the static initializer having set WSDL_LOCATION, which class
 * loading ensures happens first.
 */
package com.sforce.soap._2006._04.metadata;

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
* Salesforce SOAP Metadata API
* 
*/

@WebServiceClient(name = "MetadataService", targetNamespace = "http://soap.sforce.com/2006/04/metadata", wsdlLocation = "file:/C:/BuildAgent/work/6343a6b34bb8941e/SForce/src/com/ellefen/sforcecloud/adapter/sforce/metadata.wsdl")
public class MetadataService
    extends Service
{

    /**
     * Default WSDL location used by the no-argument constructor; it stays null if the fixed URL
     * cannot be parsed.
     */
    public final static URL WSDL_LOCATION;

    public final static QName SERVICE = new QName("http://soap.sforce.com/2006/04/metadata", "MetadataService");
    /**
     * Qualified port name that both getMetadata overloads pass to getPort; it uses the same
     * namespace as SERVICE.
     */
    public final static QName Metadata = new QName("http://soap.sforce.com/2006/04/metadata", "Metadata");

    static {
        // Starting from null lets the final field be assigned exactly once, whether or not parsing
        // succeeds.
        URL url = null;
        try {
            url = new URL("file:/C:/BuildAgent/work/6343a6b34bb8941e/SForce/src/com/ellefen/sforcecloud/adapter/sforce/metadata.wsdl");
        } catch (MalformedURLException e) {
            // A parse failure is only logged at INFO, so class loading goes on and the default
            // location is left null rather than throwing.
            Logger.getLogger(MetadataService.class.getName()).log(Level.INFO, "Can not initialize the default wsdl from {0}", "file:/C:/BuildAgent/work/6343a6b34bb8941e/SForce/src/com/ellefen/sforcecloud/adapter/sforce/metadata.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public MetadataService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    /**
     * Lets a caller pair a custom WSDL with a service name other than SERVICE.
     */
    public MetadataService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public MetadataService() {
        super(WSDL_LOCATION, SERVICE);
    }

    /**
     * 
     * @return
     *     returns MetadataPortType
     */
    @WebEndpoint(name = "Metadata")
    public MetadataPortType getMetadata() {
        return super.getPort(Metadata, MetadataPortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns MetadataPortType
     */
    @WebEndpoint(name = "Metadata")
    public MetadataPortType getMetadata(WebServiceFeature... features) {
        return super.getPort(Metadata, MetadataPortType.class, features);
    }

}
