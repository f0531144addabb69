/*
 * Runs the game against a GameServer process: begin starts it on port 0, takes the chosen port
 * from its first output line, and starts the MIDlet with a JAD naming that address as both host
 * and gateway. Tests post a score and reopen the online table, pick or type gallery names into the
 * editor, and reach the error screens through bad names and a server that answers garbage or not
 * at all, restoring the host afterwards.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Jobs 8 and 9 against the stand-in server from stubs/, started here on a free loopback port;
 * the JAD's Server-URL and Gateway-Host point at it before any network screen opens.
 */
public class NetworkTest extends Phone {

	static Process stub;
	static String server;

	@BeforeClass
	public static void begin() throws Exception {
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "0").start();
		// The line is printed only after the server started, so once it is read the port takes
		// requests; its last word is the port.
		String line = new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine();
		server = "localhost:" + line.substring(line.lastIndexOf(' ') + 1);
		File jad = File.createTempFile("program", ".jad");
		jad.deleteOnExit();
		try (FileWriter out = new FileWriter(jad)) {
			out.write("Server-URL: " + server + "\nGateway-Host: " + server + "\n");
		}
		// The game reads the JAD's two properties into host and gateway.
		toMenu("--propertiesjad", jad.getPath());
		assertEquals(server, GameResources.host);
		assertEquals(server, GameResources.gateway);
	}

	@AfterClass
	public static void end() {
		stub.destroy();
	}

	/** 更改相片, then 下载. */
	static void openGallery() {
		open(1, 0);
	}

	static void typeName(String name) {
		// FIRE on the list's first entry shows instructions (screen 12), the next FIRE the name
		// box (screen 14).
		key(FIRE);
		screen(12);
		assertTrue(MenuScreens.wrappedLines.length > 0);
		key(FIRE);
		enterName(14, name);
	}

	/** 最可恨老板排行榜, then 网络老板. */
	static void onlineRanking() {
		open(2, 1);
	}

	@Test
	public void aFirstPlaceIsSentAndTheTableComesBackWithTheUserIdKept() throws Exception {
		newGame(2);
		BattleScene.remaining = 1;
		shoot(1);
		screen(26);
		key(FIRE);
		enterName(13, "ann");
		screen(28);
		key(FIRE);
		screen(32);
		key(FIRE);
		screen(27);
		// The server's id is saved at offset 18 and reaches the Kill_Boss record as four bytes,
		// high byte first, which the shifts put back together.
		int userId = MenuScreens.userId;
		assertTrue(userId > 0);
		assertEquals(userId, GameResources.loadInt(18));
		byte[] saved = record("Kill_Boss");
		assertEquals(userId, (saved[18] << 24) | (saved[19] & 255) << 16 | (saved[20] & 255) << 8 | (saved[21] & 255));
		int place = MenuScreens.rankIndex;
		assertEquals("ann", MenuScreens.rankNames[place]);
		assertEquals(Integer.toString(BattleScene.score), MenuScreens.rankScores[place]);
		key(FIRE);
		screen(4);

		// Reopening the table sends the kept id, so the server updates that row; a new id would
		// add a row and lengthen the table past place + 1.
		onlineRanking();
		screen(27);
		assertEquals(userId, MenuScreens.userId);
		assertEquals("the same user, not a new one", place + 1, MenuScreens.rankNames.length);
		key(FIRE);
		screen(4);
	}

	@Test
	public void galleryAndTypedNamesOpenInTheEditViewAndCanBeSaved() throws Exception {
		openGallery();
		screen(11);
		// The first entry types a name; the others are the gallery's picture names, sorted.
		assertArrayEquals(new String[] { "输入名称", "big boss", "chief" }, MenuScreens.listItems);
		keys(DOWN, FIRE);
		screen(1);
		assertEquals(120, GameResources.photo.getWidth());
		keys(FIRE, FIRE);
		screen(4);
		// Saving keeps the downloaded PNG byte for byte in the kbImage record.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/gallery/big boss.png")), record("kbImage"));

		openGallery();
		screen(11);
		// A typed name matches the gallery regardless of case; declining the edit at 33 brings
		// back the photo saved before.
		typeName("Chief");
		screen(1);
		assertEquals(90, GameResources.photo.getWidth());
		key(FIRE);
		screen(33);
		key(BACK);
		screen(4);
		assertEquals("the saved photo is back", 120, GameResources.photo.getWidth());
	}

	@Test
	public void badNamesUnknownNamesAndBadServersAreReported() throws Exception {
		openGallery();
		screen(11);
		// This name gives screen 17, whose FIRE reopens the name box; an unknown name gets NOK and
		// screen 21, which names it.
		typeName("no-name!");
		screen(17);
		key(FIRE);
		enterName(14, "nobody");
		screen(21);
		assertTrue(MenuScreens.wrappedLines[0].contains("nobody"));
		key(FIRE);
		screen(4);

		// Port 0 lets the system pick; every reply is 200 with lines that aren't the expected
		// numbers.
		HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		bad.createContext("/", exchange -> {
			byte[] reply = "x\ry\r".getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		bad.start();
		GameResources.host = GameResources.gateway = "localhost:" + bad.getAddress().getPort();
		// a malformed reply, then a failed connection
		for (boolean running : new boolean[] { true, false }) {
			if (!running)
				bad.stop(0);
			openGallery();
			screen(20);
			key(FIRE);
			onlineRanking();
			screen(20);
			key(FIRE);
		}
		screen(4);
		GameResources.host = GameResources.gateway = server;
	}
}
