/*
 * Stand-in for the app's update server, which can't be had here. Given a SQLite database file and a
 * version number, it serves on localhost:
 *   /version      the line "<version>;<URL of the gzip>;<size of the gzip in bytes>" that the app reads
 *   /MANDB.db.gz  the database, gzipped
 * both computed from the given file when the server starts.
 * Start: java stubs/UpdateServer.java <database file> <version> [port, default 8765]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.zip.GZIPOutputStream;

public class UpdateServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8765;
		ByteArrayOutputStream gzip = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gzip)) {
			out.write(Files.readAllBytes(Paths.get(args[0])));
		}
		byte[] database = gzip.toByteArray();
		String version = args[1] + ";http://localhost:" + port + "/MANDB.db.gz;" + database.length;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/version", exchange -> send(exchange, version.getBytes(StandardCharsets.UTF_8)));
		server.createContext("/MANDB.db.gz", exchange -> send(exchange, database));
		server.start();
		System.out.println("Update server on port " + port + ": " + version);
	}

	private static void send(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
