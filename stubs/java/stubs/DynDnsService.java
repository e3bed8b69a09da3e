package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

/**
 * Stand-in for the dynamic DNS services the server reaches, all on 127.0.0.1 (stubs/hosts points
 * their names here):
 * <ul>
 * <li>checkip.dyndns.com and checkip.dyndns.org (http, port 80): a page with the caller's address,
 * "Current IP Address: a.b.c.d";</li>
 * <li>the providers' update API, https://members.dyndns.org/nic/update and
 * https://dynupdate.no-ip.com/nic/update (port 443), {@code ?hostname=&myip=} with Basic auth:
 * {@code badauth} for another user or password, {@code nohost} for a host the account does not
 * hold, {@code nochg <ip>} when the host already has that address, else {@code good <ip>};</li>
 * <li>the GigaDNS update, https://dyn-update.example/update (port 443)
 * {@code ?hostname=&myip=&em=...}: {@code badauth} for another e-mail, {@code nohost} for a domain
 * the account does not hold, else {@code good}.</li>
 * </ul>
 * An empty myip means the caller's address. One account serves every provider; it records the
 * address of each host and prints one line per request. The https side uses the key store named by
 * javax.net.ssl.keyStore (run.sh's, whose certificate names dyn-update.example and the providers'
 * hosts).
 * <p>
 * Start it from the repository root (as root, for ports 80 and 443):
 * {@code ./run.sh stubs.DynDnsService <user> <password> <e-mail> <host or domain>...}
 */
public class DynDnsService {
	private final String user, password, email;
	private final List<String> hosts;
	private final Map<String, String> addresses = new ConcurrentHashMap<>();
	private HttpServer http;
	private HttpsServer https;

	public DynDnsService(String user, String password, String email, String... hosts) {
		this.user = user;
		this.password = password;
		this.email = email;
		this.hosts = Arrays.asList(hosts);
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 4) {
			System.err.println("usage: stubs.DynDnsService <user> <password> <e-mail> <host or domain>...");
			System.exit(2);
		}
		new DynDnsService(args[0], args[1], args[2], Arrays.copyOfRange(args, 3, args.length)).start();
		System.out.println("dynamic DNS service on 127.0.0.1:80 and :443");
	}

	public void start() throws Exception {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		http.createContext("/", this::checkIp);
		https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		https.createContext("/update", this::gigaUpdate);
		https.createContext("/nic/update", this::nicUpdate);
		http.start();
		https.start();
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
	}

	/** The address recorded for a host, or null. */
	public String address(String host) {
		return addresses.get(host);
	}

	private void checkIp(HttpExchange ex) throws IOException {
		reply(ex, "<html><head><title>Current IP Check</title></head><body>Current IP Address: " + caller(ex) + "</body></html>",
				"text/html");
	}

	private void nicUpdate(HttpExchange ex) throws IOException {
		// Only hostname and myip are read here; the wildcard, mx and backmx arguments of the
		// DynDNS update API are ignored.
		Map<String, String> q = query(ex);
		String auth = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		// The whole hostname value is looked up as one host. The DynDNS and No-IP APIs take a
		// comma-separated list and answer one line per host, but this stub answers nohost to such
		// a list.
		String host = q.get("hostname"), ip = myIp(ex, q);
		if (!auth.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
			reply(ex, "badauth", "text/plain");
		} else if (!hosts.contains(host)) {
			reply(ex, "nohost", "text/plain");
		} else if (ip.equals(addresses.put(host, ip))) {
			reply(ex, "nochg " + ip, "text/plain");
		} else {
			reply(ex, "good " + ip, "text/plain");
		}
	}

	private void gigaUpdate(HttpExchange ex) throws IOException {
		Map<String, String> q = query(ex);
		String host = q.get("hostname");
		if (!email.equals(q.get("em"))) {
			reply(ex, "badauth", "text/plain");
		} else if (!hosts.contains(host)) {
			reply(ex, "nohost", "text/plain");
		} else {
			addresses.put(host, myIp(ex, q));
			reply(ex, "good", "text/plain");
		}
	}

	private static String caller(HttpExchange ex) {
		return ex.getRemoteAddress().getAddress().getHostAddress();
	}

	private static String myIp(HttpExchange ex, Map<String, String> q) {
		String ip = q.get("myip");
		return ip == null || ip.isEmpty() ? caller(ex) : ip;
	}

	private static Map<String, String> query(HttpExchange ex) {
		Map<String, String> q = new HashMap<>();
		String raw = ex.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return q;
	}

	private static void reply(HttpExchange ex, String text, String type) throws IOException {
		System.out.println(ex.getRequestHeaders().getFirst("Host") + " " + ex.getRequestURI() + " -> " + text);
		byte[] body = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
