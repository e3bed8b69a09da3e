package br.com.zenlalin.sigmawebservices.webservices;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * Service endpoint interface of the Sigma event receptor: one document/literal wrapped operation
 * that takes an event and answers "ACK" or an error code.
 */
@WebService(name = "ReceptorEventosWebService", targetNamespace = "http://webServices.sigmaWebServices.zenlalin.com.br/")
public interface ReceptorEventosWebService {

    /**
     * 
     * @param evento
     * @return
     *     returns java.lang.String
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "receberEvento", targetNamespace = "http://webServices.sigmaWebServices.zenlalin.com.br/", className = "br.com.zenlalin.sigmawebservices.webservices.ReceberEvento")
    @ResponseWrapper(localName = "receberEventoResponse", targetNamespace = "http://webServices.sigmaWebServices.zenlalin.com.br/", className = "br.com.zenlalin.sigmawebservices.webservices.ReceberEventoResponse")
    public String receberEvento(
        @WebParam(name = "evento", targetNamespace = "")
        EventoRecebido evento);

}
