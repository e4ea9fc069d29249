package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the game's download server, which is not rebuilt here. It serves the files of a
 * folder on loopback to the two requests that THttp makes: "GET /path" and
 * "GET /cgi?file=path&title=..&type=..&b=..". A missing file answers 404.
 * Start: java stubs/server/GameServer.java [folder] [port]  (defaults stubs/server/files, 8180)
 */
public class GameServer {
	public static HttpServer start(final File folder, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> serve(exchange, folder.getCanonicalFile()));
		server.start();
		return server;
	}

	private static void serve(HttpExchange exchange, File folder) throws IOException {
		String path = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(1), "UTF-8");
		String query = exchange.getRequestURI().getRawQuery();
		if (path.equals("cgi") && query != null)
			for (String pair : query.split("&"))
				if (pair.startsWith("file="))
					path = URLDecoder.decode(pair.substring(5), "UTF-8");
		File file = new File(folder, path).getCanonicalFile();
		if (!file.getPath().startsWith(folder.getPath() + File.separator) || !file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] data = Files.readAllBytes(file.toPath());
		exchange.sendResponseHeaders(200, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws IOException {
		File folder = new File(args.length > 0 ? args[0] : "stubs/server/files");
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8180;
		start(folder, port);
		System.out.println("serving " + folder + " on http://127.0.0.1:" + port + "/");
	}
}
