package mst.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the upload service behind HttpSender: an HTTP server on localhost that stores each
 * posted JPEG as N.jpg in its folder, with N.txt holding the address and subject of the query, and
 * answers every request, the connection check too, with 200.
 */
public class UploadStub {

	private final HttpServer server;
	private final File folder;
	private int uploads;

	public UploadStub(File folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		if ("POST".equals(exchange.getRequestMethod())) {
			uploads++;
			Files.copy(exchange.getRequestBody(), new File(folder, uploads + ".jpg").toPath());
			String query = exchange.getRequestURI().getRawQuery().replace('&', '\n');
			Files.write(new File(folder, uploads + ".txt").toPath(), URLDecoder.decode(query, "UTF-8").getBytes("UTF-8"));
		}
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}
}
