package stubs;

import br.com.zenlalin.sigmawebservices.webservices.EventoRecebido;
import br.com.zenlalin.sigmawebservices.webservices.ReceptorEventosWebService;

import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.Endpoint;

/**
 * Stands in for the Sigma monitoring server's event receptor, the SOAP service the alarm forwarding
 * (EmailSigmaHandler.sendToSigma) calls. It publishes ReceptorEventosWebService with JAX-WS at
 * http://127.0.0.1:PORT/SigmaWebServices/ReceptorEventosWebService (WSDL at ?wsdl; stubs/hosts maps
 * sigma-server.example, where the client reads the WSDL, to 127.0.0.1), records and prints each
 * event, and answers ACK, or NACK when the event lacks a field the receptor needs to place it
 * (code, date, account, company).
 * Start: ./run.sh stubs.SigmaService [port]   (port 5050 by default, as the client's WSDL address)
 */
@WebService(endpointInterface = "br.com.zenlalin.sigmawebservices.webservices.ReceptorEventosWebService",
		targetNamespace = "http://webServices.sigmaWebServices.zenlalin.com.br/", serviceName = "ReceptorEventosWebService",
		portName = "ReceptorEventosWebServicePort")
public class SigmaService implements ReceptorEventosWebService {

	private final List<EventoRecebido> _events = new ArrayList<EventoRecebido>();
	private Endpoint _endpoint;

	/** Publishes a new receptor on the port. */
	public static SigmaService publish(int port) {
		SigmaService service = new SigmaService();
		service._endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/SigmaWebServices/ReceptorEventosWebService", service);
		return service;
	}

	@Override
	public synchronized String receberEvento(EventoRecebido evento) {
		_events.add(evento);
		boolean placed = evento.getCodigo() != null && !evento.getCodigo().isEmpty() && evento.getData() != null
				&& evento.getIdCentral() != null && !evento.getIdCentral().isEmpty() && evento.getEmpresa() > 0;
		String reply = placed ? "ACK" : "NACK";
		System.out.println("event company=" + evento.getEmpresa() + " account=" + evento.getIdCentral() + " partition="
				+ evento.getParticao() + " code=" + evento.getCodigo() + " aux=" + evento.getAuxiliar() + " description="
				+ evento.getDescricaoReceptora() + " date=" + evento.getData() + " -> " + reply);
		return reply;
	}

	/** The events received so far. */
	public synchronized List<EventoRecebido> events() {
		return new ArrayList<EventoRecebido>(_events);
	}

	public void stop() {
		_endpoint.stop();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5050;
		publish(port);
		System.out.println("Sigma receptor on port " + port);
	}
}
