/*
 * Plain stand-in of the E2E Bridge (a server that cannot be had here): see README.md. It listens on this
 * machine only and keeps what is deployed for as long as it runs.
 */
package ch.e2e.bridge;

import ch.e2e.dom.DomUtilities;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.ZipInputStream;

import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Answers every request with status 200 and, but for the echo, an <code>&lt;Errorlist&gt;</code> with an
 * <code>&lt;Error code="..."/&gt;</code> for each error:
 * <ul>
 * <li><code>POST /deploy?file=NAME</code> with the repository's bytes deploys a service named NAME without its
 * extension, of the type the extension gives; a body that is no zip archive: INVALID_REPOSITORY.</li>
 * <li><code>POST /service</code> with <code>&lt;start|stop service="..." type="..." [timeout="s"]/&gt;</code> starts
 * or stops a deployed service; one not deployed with that type: UNKNOWN_SERVICE.</li>
 * <li>any other request is answered with its own body.</li>
 * </ul>
 * Started with a user and a password, a request without them (HTTP Basic) gets NOT_AUTHORIZED.
 */
public class Bridge {

	/** The service types by repository extension. */
	private static final Map<String, String> TYPES = Map.of("rep", "E2E xUML Service", "jar", "E2E Java Service", "zip", "E2E Node.js Service");

	private final HttpServer server;
	private final String authorization;
	/** The state ("stopped", "started") of each service, by "type/name". */
	private final Map<String, String> services = new ConcurrentHashMap<String, String>();

	/**
	 * @param port the port, 0 for any free one.
	 * @param user the user, or null for none.
	 */
	public Bridge(int port, String user, String password) throws IOException {
		authorization = user == null ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", this::handle);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		Bridge bridge = new Bridge(port, args.length > 1 ? args[1] : null, args.length > 2 ? args[2] : "");
		System.out.println("E2E Bridge stand-in listening on http://localhost:" + bridge.getPort());
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/**
	 * @return the state of the service ("stopped", "started"), or null if it is not deployed.
	 */
	public String getState(String type, String name) {
		return services.get(type + "/" + name);
	}

	private void handle(HttpExchange exchange) throws IOException {
		byte[] body = exchange.getRequestBody().readAllBytes();
		String path = exchange.getRequestURI().getPath();
		String error = null;
		if (authorization != null && !authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
			error = "NOT_AUTHORIZED";
		} else if (path.equals("/deploy")) {
			error = deploy(exchange.getRequestURI().getRawQuery(), body);
		} else if (path.equals("/service")) {
			error = command(body);
		} else {
			reply(exchange, "text/xml; charset=utf-8", body);
			return;
		}
		String errorlist = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Errorlist>" + (error == null ? "" : "<Error code=\"" + error + "\"/>") + "</Errorlist>\n";
		reply(exchange, "text/xml; charset=utf-8", errorlist.getBytes(StandardCharsets.UTF_8));
	}

	private String deploy(String query, byte[] repository) throws IOException {
		String file = query == null || !query.startsWith("file=") ? "" : URLDecoder.decode(query.substring(5), StandardCharsets.UTF_8);
		int dot = file.lastIndexOf('.');
		String type = dot < 0 ? null : TYPES.get(file.substring(dot + 1).toLowerCase());
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(repository))) {
			if (type == null || zip.getNextEntry() == null) {
				return "INVALID_REPOSITORY";
			}
		}
		services.put(type + "/" + file.substring(0, dot), "stopped");
		return null;
	}

	private String command(byte[] request) {
		Element command;
		try {
			command = DomUtilities.parse(new ByteArrayInputStream(request), false, false, false).getDocumentElement();
		} catch (Exception e) {
			return "INVALID_REQUEST";
		}
		String key = command.getAttribute("type") + "/" + command.getAttribute("service");
		if (!services.containsKey(key)) {
			return "UNKNOWN_SERVICE";
		}
		switch (command.getNodeName()) {
		case "start":
			services.put(key, "started");
			return null;
		case "stop":
			services.put(key, "stopped");
			return null;
		default:
			return "INVALID_REQUEST";
		}
	}

	private static void reply(HttpExchange exchange, String contentType, byte[] answer) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}
}
