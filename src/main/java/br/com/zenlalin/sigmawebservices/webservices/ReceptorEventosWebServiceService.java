/*
 * Builds a JAX-WS client factory for the event-receiving service, reading its WSDL from a
 * sigma.wsdl resource on the system class path. A static block resolves that resource once into a
 * shared URL. The constructors without a URL pass it, through __getWsdlLocation, to the Service
 * base class together with the fixed service name. The other constructors take the WSDL location,
 * and optionally the service name, from the caller. Callers then get a port proxy typed to the
 * ReceptorEventosWebService interface from getReceptorEventosWebServicePort.
 */
package br.com.zenlalin.sigmawebservices.webservices;

import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ReceptorEventosWebServiceService", targetNamespace = "http://webServices.sigmaWebServices.zenlalin.com.br/", wsdlLocation = "sigma.wsdl")
public class ReceptorEventosWebServiceService extends Service {

  /**
   * Shared by every instance and set once by the static block below; it is null when the resource
   * is not found on the class path.
   */
  private final static URL RECEPTOREVENTOSWEBSERVICESERVICE_WSDL_LOCATION;
  /**
   * Rethrown by __getWsdlLocation whenever it is non-null.
   */
  private final static WebServiceException RECEPTOREVENTOSWEBSERVICESERVICE_EXCEPTION;

  private final static QName RECEPTOREVENTOSWEBSERVICESERVICE_QNAME = new QName("http://webServices.sigmaWebServices.zenlalin.com.br/",
      "ReceptorEventosWebServiceService");
  static {
    URL url = null;
    WebServiceException e = null;
    // The system class loader is used rather than this class's own loader, so sigma.wsdl must be
    // reachable from the application class path.
    ClassLoader loader = ClassLoader.getSystemClassLoader();
    url = loader.getResource("sigma.wsdl");
    RECEPTOREVENTOSWEBSERVICESERVICE_WSDL_LOCATION = url;
    RECEPTOREVENTOSWEBSERVICESERVICE_EXCEPTION = e;
  }

  public ReceptorEventosWebServiceService() {
    super(__getWsdlLocation(), RECEPTOREVENTOSWEBSERVICESERVICE_QNAME);
  }

  public ReceptorEventosWebServiceService(WebServiceFeature... features) {
    super(__getWsdlLocation(), RECEPTOREVENTOSWEBSERVICESERVICE_QNAME, features);
  }

  /**
   * Lets the caller point to a different WSDL while keeping the default service name.
   */
  public ReceptorEventosWebServiceService(URL wsdlLocation) {
    super(wsdlLocation, RECEPTOREVENTOSWEBSERVICESERVICE_QNAME);
  }

  public ReceptorEventosWebServiceService(URL wsdlLocation, WebServiceFeature... features) {
    super(wsdlLocation, RECEPTOREVENTOSWEBSERVICESERVICE_QNAME, features);
  }

  /**
   * Overrides both the WSDL and the service name, for a WSDL that declares the service under
   * another name.
   */
  public ReceptorEventosWebServiceService(URL wsdlLocation, QName serviceName) {
    super(wsdlLocation, serviceName);
  }

  public ReceptorEventosWebServiceService(URL wsdlLocation, QName serviceName, WebServiceFeature... features) {
    super(wsdlLocation, serviceName, features);
  }

  /**
   * 
   * @return returns ReceptorEventosWebService
   */
  @WebEndpoint(name = "ReceptorEventosWebServicePort")
  public ReceptorEventosWebService getReceptorEventosWebServicePort() {
    // Asks the base Service for a dynamic proxy bound to the named port, so that port name must
    // exist in the WSDL this instance was built with.
    return super.getPort(new QName("http://webServices.sigmaWebServices.zenlalin.com.br/", "ReceptorEventosWebServicePort"),
        ReceptorEventosWebService.class);
  }

  /**
   * 
   * @param features
   *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on
   *            the proxy. Supported features not in the <code>features</code>
   *            parameter will have their default values.
   * @return returns ReceptorEventosWebService
   */
  @WebEndpoint(name = "ReceptorEventosWebServicePort")
  public ReceptorEventosWebService getReceptorEventosWebServicePort(WebServiceFeature... features) {
    return super.getPort(new QName("http://webServices.sigmaWebServices.zenlalin.com.br/", "ReceptorEventosWebServicePort"),
        ReceptorEventosWebService.class, features);
  }

  /**
   * Used only by the no-URL constructors; it throws the stored exception instead of returning the
   * URL when one was recorded.
   */
  private static URL __getWsdlLocation() {
    if (RECEPTOREVENTOSWEBSERVICESERVICE_EXCEPTION != null) {
      throw RECEPTOREVENTOSWEBSERVICESERVICE_EXCEPTION;
    }
    return RECEPTOREVENTOSWEBSERVICESERVICE_WSDL_LOCATION;
  }

}
