/*
 * Stand-in for the operator's servers, for trying and testing the game on this machine. It is
 * not the operator's licence server nor the game's score server: it answers in their place.
 *
 * Licence (/licence?action=connect|check|rent): always refuses, code 5 with a message, in the
 * answer format the game reads: the code on the first line, the message after it.
 * Score (POST /score): prints the body it was sent, then answers 200.
 * Anything else (the buy and portal pages): a short page naming the path.
 *
 * Run: java stubs/StubServer.java [port]   (port 8765 unless given, as the JAD's URLs say)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class StubServer {
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/licence", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			System.out.println("licence " + query);
			String action = query == null ? "" : query.replaceAll(".*action=([a-z]*).*", "$1");
			answer(exchange, "5\n" + ("connect".equals(action)
					? "No licence is held for this phone."
					: "The licence server refused to " + action + " the game."));
		});
		server.createContext("/score", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			System.out.println("score " + exchange.getRequestMethod() + " " + body);
			answer(exchange, "OK");
		});
		server.createContext("/", exchange -> answer(exchange, "Stand-in page for " + exchange.getRequestURI()));
		server.start();
		System.out.println("stand-in listening on localhost:" + port);
	}

	private static void answer(HttpExchange exchange, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
		System.out.flush();
	}
}
