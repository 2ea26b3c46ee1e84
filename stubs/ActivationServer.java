// Stand-in for the maker's activation / config server (a licence server): it always refuses, answering HTTP 401
// to every request. Run: java stubs/ActivationServer.java [PORT]   (default 8765, binds 127.0.0.1)

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class ActivationServer {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			exchange.sendResponseHeaders(401, -1);
			exchange.close();
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		start(port);
		System.out.println("activation server stand-in (always 401) on http://127.0.0.1:" + port + "/");
	}
}
