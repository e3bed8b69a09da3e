/*
 * Builds a JAX-WS client factory for the same event-receiving port, but takes its WSDL from a
 * fixed remote address instead of a class-path file. A static block parses that address once. If
 * parsing fails, the error is kept as a WebServiceException rather than thrown, so loading the
 * class still succeeds. __getWsdlLocation then raises that error each time a constructor without a
 * URL runs, while constructors that take a URL never touch the shared state. Instances hand out a
 * proxy for the ReceptorEventosWebService interface through getReceptorEventosWebServicePort.
 */
package br.com.zenlalin.sigmawebservices.webservices;

import com.brivonix.gigautil.util.Log;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "ReceptorEventosWebService", targetNamespace = "http://webServices.sigmaWebServices.zenlalin.com.br/", wsdlLocation = "http://sigma-server.example:5050/SigmaWebServices/ReceptorEventosWebService?wsdl")
public class ReceptorEventosWebService_Service
    extends Service
{

  private final static URL RECEPTOREVENTOSWEBSERVICE_WSDL_LOCATION;
  private final static WebServiceException RECEPTOREVENTOSWEBSERVICE_EXCEPTION;
  /**
   * This service name differs from the one used by ReceptorEventosWebServiceService, so each
   * factory expects its WSDL to declare a differently named service.
   */
  private final static QName RECEPTOREVENTOSWEBSERVICE_QNAME = new QName("http://webServices.sigmaWebServices.zenlalin.com.br/", "ReceptorEventosWebService");

  static
  {
    URL url = null;
    WebServiceException e = null;
    try
    {
      // This step only parses the address and makes no connection; the WSDL is read later, when
      // the Service base class is constructed.
      url = new URL("http://sigma-server.example:5050/SigmaWebServices/ReceptorEventosWebService?wsdl");
    }
    catch (MalformedURLException ex)
    {
      // The failure is wrapped and stored so that a bad address makes each default construction
      // fail, instead of aborting class initialisation.
      e = new WebServiceException(ex);
    }
    RECEPTOREVENTOSWEBSERVICE_WSDL_LOCATION = url;
    RECEPTOREVENTOSWEBSERVICE_EXCEPTION = e;
  }

  public ReceptorEventosWebService_Service()
  {
    super(__getWsdlLocation(), RECEPTOREVENTOSWEBSERVICE_QNAME);
  }

  public ReceptorEventosWebService_Service(WebServiceFeature... features)
  {
    super(__getWsdlLocation(), RECEPTOREVENTOSWEBSERVICE_QNAME, features);
  }

  public ReceptorEventosWebService_Service(URL wsdlLocation)
  {
    super(wsdlLocation, RECEPTOREVENTOSWEBSERVICE_QNAME);
  }

  public ReceptorEventosWebService_Service(URL wsdlLocation, WebServiceFeature... features)
  {
    super(wsdlLocation, RECEPTOREVENTOSWEBSERVICE_QNAME, features);
  }

  public ReceptorEventosWebService_Service(URL wsdlLocation, QName serviceName)
  {
    super(wsdlLocation, serviceName);
  }

  public ReceptorEventosWebService_Service(URL wsdlLocation, QName serviceName, WebServiceFeature... features)
  {
    super(wsdlLocation, serviceName, features);
  }

  /**
   * 
   * @return
   *     returns ReceptorEventosWebService
   */
  @WebEndpoint(name = "ReceptorEventosWebServicePort")
  public ReceptorEventosWebService getReceptorEventosWebServicePort()
  {
    // Logs only the namespace, not the endpoint address; the overload that takes features logs
    // nothing.
    Log.LOGGER.debug("ReceptorEventosWebServicePort: "+"http://webServices.sigmaWebServices.zenlalin.com.br/");
    return super.getPort(new QName("http://webServices.sigmaWebServices.zenlalin.com.br/", "ReceptorEventosWebServicePort"), ReceptorEventosWebService.class);
  }

  /**
   * 
   * @param features
   *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
   * @return
   *     returns ReceptorEventosWebService
   */
  @WebEndpoint(name = "ReceptorEventosWebServicePort")
  public ReceptorEventosWebService getReceptorEventosWebServicePort(WebServiceFeature... features)
  {
    return super.getPort(new QName("http://webServices.sigmaWebServices.zenlalin.com.br/", "ReceptorEventosWebServicePort"), ReceptorEventosWebService.class, features);
  }

  /**
   * Returns the parsed URL, or rethrows the same stored exception instance on every call when
   * parsing failed.
   */
  private static URL __getWsdlLocation()
  {
    if (RECEPTOREVENTOSWEBSERVICE_EXCEPTION!= null) {
      throw RECEPTOREVENTOSWEBSERVICE_EXCEPTION;
    }
    return RECEPTOREVENTOSWEBSERVICE_WSDL_LOCATION;
  }

}
