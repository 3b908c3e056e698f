/*
 * Stand-in for the service centre, whose server can't be had: a small HTTP server on this machine
 * that answers POST api/ServiceCenter.do as the engine's callers expect.
 *   action=getIpByDomain&...&dom=NAME -> {"errcode":"100000","result":[{"ip":["<this server's address>"]}]}
 *   action=getAppServer&...           -> {"errcode":"100000","result":[{"app_server":"<its own host:port>"}]}
 * A request without a domain, or with another action, gets errcode "100001".
 * Start it alone with: java -cp target/test-classes cn.soltetro.stubs.ServiceCenterStandIn [port] [address]
 */
package cn.soltetro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServiceCenterStandIn implements AutoCloseable {
	private final HttpServer server;

	public ServiceCenterStandIn(String address, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName(address), port), 0);
		server.createContext("/api/ServiceCenter.do", this::answer);
		server.start();
	}

	/** host:port, as AppServerUtils.DebugServicesIP takes it. */
	public String hostAndPort() {
		return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		String result = null;
		String action = form.getOrDefault("action", "");
		if (action.equals("getIpByDomain") && !form.getOrDefault("dom", "").isEmpty()) {
			result = "{\"ip\":[\"" + server.getAddress().getAddress().getHostAddress() + "\"]}";
		} else if (action.equals("getAppServer")) {
			result = "{\"app_server\":\"" + hostAndPort() + "\"}";
		}
		String reply = result == null ? "{\"errcode\":\"100001\",\"result\":[]}"
				: "{\"errcode\":\"100000\",\"result\":[" + result + "]}";
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String address = args.length > 1 ? args[1] : "127.0.0.1";
		System.out.println("service centre stand-in on " + new ServiceCenterStandIn(address, port).hostAndPort());
	}
}
