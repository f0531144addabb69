/*
 * Each request goes through handle, which picks the reply by how the path ends and gives 404 with
 * no body for any other path; query values are URL-decoded as UTF-8, and post ranks ids by their
 * best score so far, an id it never issued raising lastId so new ids stay above it.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the game's server, which can't be had: a plain HTTP server on this machine's
 * loopback that answers what MenuScreens asks of it, whether reached directly or as the gateway.
 * getGallery.asp lists the pictures of its gallery folder, get.asp sends one of them, and
 * post.asp keeps a score table for the server's lifetime.
 *
 * Start: java stubs/GameServer.java PORT [GALLERY_FOLDER] (the folder defaults to stubs/gallery)
 */
public final class GameServer {

	private final Path gallery;

	/** user id to { name in hex, best score } */
	private final Map<Integer, Object[]> players = new HashMap<>();

	private int lastId;

	private GameServer(Path gallery) {
		this.gallery = gallery;
	}

	public static void main(String[] args) throws IOException {
		GameServer game = new GameServer(Paths.get(args.length > 1 ? args[1] : "stubs/gallery"));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", game::handle);
		server.start();
		System.out.println("GameServer on port " + server.getAddress().getPort());
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		byte[] body;
		if (path.endsWith("/net/getGallery.asp"))
			body = galleryList().getBytes("ISO-8859-1");
		else if (path.endsWith("/net/get.asp"))
			body = picture(query.get("n"));
		else if (path.endsWith("/net/post.asp"))
			body = post(query).getBytes("ISO-8859-1");
		else
			body = null;
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (body != null)
				out.write(body);
		}
	}

	private static Map<String, String> parse(String rawQuery) throws IOException {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null)
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return query;
	}

	private List<String> pictures() throws IOException {
		List<String> names = new ArrayList<>();
		try (Stream<Path> files = Files.list(gallery)) {
			files.map(f -> f.getFileName().toString()).filter(n -> n.endsWith(".png")).sorted()
					.forEach(n -> names.add(n.substring(0, n.length() - 4)));
		}
		return names;
	}

	/** count, then one name a line, each line ended by '\r' */
	private String galleryList() throws IOException {
		List<String> names = pictures();
		StringBuilder reply = new StringBuilder().append(names.size()).append('\r');
		for (String name : names)
			reply.append(name).append('\r');
		return reply.toString();
	}

	/** the PNG of the picture whose name matches, in any case, or NOK */
	private byte[] picture(String name) throws IOException {
		for (String known : pictures())
			if (known.equalsIgnoreCase(name))
				return Files.readAllBytes(gallery.resolve(known + ".png"));
		return "NOK".getBytes("ISO-8859-1");
	}

	/**
	 * Keeps each user's name and best score; a post without UID gets a new id. Answers the id,
	 * this user's 0-based place, and one "score hexname" line an entry, best first.
	 */
	private synchronized String post(Map<String, String> query) {
		int score = Integer.parseInt(query.get("score"));
		Integer uid = query.containsKey("UID") ? Integer.valueOf(query.get("UID")) : ++lastId;
		lastId = Math.max(lastId, uid);
		Object[] player = players.computeIfAbsent(uid, id -> new Object[] { "", 0 });
		if (query.containsKey("name"))
			player[0] = query.get("name");
		player[1] = Math.max((Integer) player[1], score);

		List<Integer> order = new ArrayList<>(players.keySet());
		order.sort((a, b) -> (Integer) players.get(b)[1] - (Integer) players.get(a)[1]);
		StringBuilder reply = new StringBuilder().append(uid).append('\r').append(order.indexOf(uid)).append('\r');
		for (Integer id : order)
			reply.append(players.get(id)[1]).append(' ').append(players.get(id)[0]).append('\r');
		return reply.toString();
	}
}
