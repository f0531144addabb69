/*
 * Checks single rules by setting the static fields of BattleScene, MenuScreens and GameResources
 * and calling their methods directly. begin starts the MIDlet without going to the menu, so fonts,
 * strings and images are loaded, while the game loop keeps running on these same fields.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class RulesTest extends Phone {

	@BeforeClass
	public static void begin() {
		start();
	}

	@Test
	public void shotScoreHalvesWithEachCellOfDistance() {
		BattleScene battle = new BattleScene();
		BattleScene.cellSize = 9;
		BattleScene.centerX = 88;
		BattleScene.centerY = 80;
		// Each case is gridX, gridY, expected score with 9-pixel cells around (88, 80), distance
		// counted as in Phone.shoot: (97, 89) is 18 / 9 = 2 cells, 100 >> 2 = 25; (88, 26) is 6
		// cells, giving 1; (88, 17) is 7 cells, giving 0.
		int[][] cases = { { 88, 80, 100 }, { 79, 80, 50 }, { 97, 89, 25 }, { 88, 26, 1 }, { 88, 17, 0 }, { 0, 0, 0 } };
		for (int[] c : cases) {
			BattleScene.gridX = c[0];
			BattleScene.gridY = c[1];
			assertEquals(c[2], battle.getProximityScore());
		}
		// gridX and gridY stay 0 from the last case, so the distance is 480 / 9 = 53 cells, past
		// the 31 an int shift count can use, since Java keeps only its low five bits.
		BattleScene.centerX = 400;
		assertEquals("distance past 31 cells", 0, battle.getProximityScore());
	}

	@Test
	public void aCursorLeavingTheScreenCostsAShotAndTheLastEndsTheGame() {
		BattleScene battle = new BattleScene();
		BattleScene.cellSize = 9;
		// Sets what onTick reads so a fresh scene can run one tick alone: no menu, no running
		// timer, no flash, two shots.
		BattleScene.units = new Flyer[2][10];
		BattleScene.currentMenu = -1;
		BattleScene.stateTimer = -1;
		BattleScene.flashTimer = 0;
		BattleScene.remaining = 2;
		BattleScene.score = 0;
		int radius = Math.min(GameResources.screenWidth, GameResources.screenHeight) / 3;
		for (int shot = 1; shot >= 0; shot--) {
			BattleScene.phase = 0;
			// From the last column one tick takes the cursor off screen, a spent shot that scores
			// nothing.
			BattleScene.gridX = GameResources.screenWidth - 1;
			battle.onTick();
			assertEquals(shot, BattleScene.remaining);
			assertEquals(2, BattleScene.phase);
			assertEquals(0, BattleScene.score);
			// With a shot left the timer stays -1 and a new target is picked inside a circle of a
			// third of the smaller screen side around the centre, the sweep restarting at centerX
			// % 9; the last shot starts stateTimer at 30.
			assertEquals(shot > 0 ? -1 : 30, BattleScene.stateTimer);
			if (shot > 0) {
				int dx = BattleScene.centerX - GameResources.screenWidth / 2, dy = BattleScene.centerY - GameResources.screenHeight / 2;
				assertTrue("the new target lies inside the circle", dx * dx + dy * dy < radius * radius);
				assertEquals(BattleScene.centerX % 9, BattleScene.gridX);
			}
		}
	}

	@Test
	public void rankingKeepsTheEightBestWithTiesAboveAndLeavesOtherOffsets() {
		// The table holds 8 entries, 47-byte names from offset 69 and 4-byte scores from 445,
		// ending at 477; offsets 18 and 22 are set to show it leaves them alone.
		GameResources.saveData = new byte[477];
		GameResources.saveInt(1234, 18);
		GameResources.saveString("last", 22);
		BattleScene.score = 0;
		assertEquals("a score of 0 never ranks", -1, MenuScreens.findRankSlot());
		for (int i = 1; i <= 9; i++) {
			// Scores run 200, 300, 100 three times; an equal score goes below those already in, so
			// p9's 100 only ties a full table's last place and stays out.
			BattleScene.score = (i % 3 + 1) * 100;
			MenuScreens.lastName = "p" + i;
			MenuScreens.insertRankEntry();
		}
		String order = "";
		for (int i = 0; i < 8; i++)
			order += GameResources.loadString(69 + i * 47) + "=" + GameResources.loadInt(445 + i * 4) + " ";
		assertEquals("p2=300 p5=300 p8=300 p1=200 p4=200 p7=200 p3=100 p6=100 ", order);
		BattleScene.score = 100;
		assertEquals("a score below a full table does not rank", -1, MenuScreens.findRankSlot());
		BattleScene.score = 200;
		// 200 would go in at index 6, under the three 200s and above the 100s.
		assertEquals(6, MenuScreens.findRankSlot());
		assertEquals(1234, GameResources.loadInt(18));
		assertEquals("last", GameResources.loadString(22));
	}

	@Test
	public void anImageThatFailsToLoadFreesTheOtherCachedImages() {
		// Pausing and waiting keeps the game loop from loading images while the cache is checked.
		Application.paused = true;
		sleep(300);
		Object cached = GameResources.getImage(0);
		assertSame(cached, GameResources.getImage(0));
		// Image 99 fails and gives null, and the other cached images are dropped, so image 0 loads
		// as a new object.
		assertNull(GameResources.getImage(99));
		assertNotSame("image 0 was freed and loads anew", cached, GameResources.getImage(0));
		Application.paused = false;
	}

	@Test
	public void saveDataRoundTripsThroughTheRecordStore() {
		GameResources.saveData = new byte[477];
		GameResources.saveData[0] = 1;
		// A negative int and a string with Chinese characters must both come back.
		GameResources.saveInt(-5, 2);
		GameResources.saveString("老板ab", 69);
		GameResources.saveRecord();
		GameResources.saveData = new byte[477];
		GameResources.loadRecord();
		assertEquals(1, GameResources.saveData[0]);
		assertEquals(-5, GameResources.loadInt(2));
		assertEquals("老板ab", GameResources.loadString(69));
	}

	@Test
	public void textsWrapAtNewlinesSpacesOrCharactersWithinTheWidth() {
		// At 60 pixels of bold font the line break always splits before "seven", breaks at spaces
		// drop the space, and joining the other lines with spaces gives the sentence back.
		String[] lines = MenuScreens.wrapLines("one two three four five six\r\nseven", 60);
		assertEquals("seven", lines[lines.length - 1]);
		for (String line : lines) {
			assertTrue(line, GameResources.boldFont.stringWidth(line) <= 60);
			assertFalse(line, line.startsWith(" ") || line.endsWith(" "));
		}
		assertEquals("one two three four five six", String.join(" ", java.util.Arrays.copyOf(lines, lines.length - 1)));

		String text = GameResources.getString(30);
		// Joined with nothing between them the lines give string 30 back, so splits between
		// characters lose nothing; empty text gives null, not an empty array.
		lines = MenuScreens.wrapLines(text, 50);
		assertTrue(lines.length > 1);
		assertEquals(text, String.join("", lines));
		assertNull(MenuScreens.wrapLines("", 50));
	}

	@Test
	public void tokensAreReplacedEverywhere() {
		// replaceToken takes an int or a String and replaces every occurrence; string 28 carries a
		// "<link>" token for the host.
		assertEquals("a7b7", MenuScreens.replaceToken("a<n>b<n>", "<n>", 7));
		assertEquals("x:x", MenuScreens.replaceToken("<n>:<n>", "<n>", "x"));
		assertTrue(MenuScreens.replaceToken(GameResources.getString(28), "<link>", GameResources.host)
				.contains("去" + GameResources.host + "去查看"));
	}
}
