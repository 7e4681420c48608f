package jp.co.mitenex.pripri;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * A page server on 127.0.0.1 for the web tests: keeps each request; /slow answers after 4 s,
 * /empty with 204 and no body.
 */
public class PageServer implements HttpHandler {
	public static final String PAGE =
			"<html><body><a href=\"native://popup?close\">close</a></body></html>";
	final HttpServer server;
	/**
	 * Copy-on-write lists, because handler threads add to them while the test thread reads.
	 */
	public final List<URI> uris = new CopyOnWriteArrayList<URI>();
	public final List<Headers> headers = new CopyOnWriteArrayList<Headers>();

	public PageServer() throws IOException {
		// Port 0 lets the system pick a free port, and url reads back the one it chose.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		// A cached pool gives each request its own thread, so a /slow request does not hold up the
		// others.
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public String url(String pathAndQuery) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + pathAndQuery;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		uris.add(exchange.getRequestURI());
		headers.add(exchange.getRequestHeaders());
		if (exchange.getRequestURI().getPath().equals("/slow")) {
			try {
				Thread.sleep(4000);
			} catch (InterruptedException e) {
				// If interrupted during the wait, the exchange ends with no response.
				return;
			}
		}
		if (exchange.getRequestURI().getPath().equals("/empty")) {
			// A length of -1 tells HttpServer there is no body.
			exchange.sendResponseHeaders(204, -1);
			exchange.close();
			return;
		}
		byte[] body = PAGE.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	public void stop() {
		server.stop(0);
	}
}
