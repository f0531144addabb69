/*
 * Walks the main menu and its pages by key. begin starts the MIDlet once for the class, and
 * onFirstPage puts each test on page 0, item 0; tests that open a page go BACK out of it at the
 * end so that assertion holds. item finds an entry by the string id it shows and fails after 8
 * presses rather than looping.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest extends Phone {

	@BeforeClass
	public static void begin() {
		start();
		// no key on the title: it gives way to the menu after 3 s
		screen(0);
		screen(4);
	}

	@Before
	public void onFirstPage() {
		screen(4);
		assertEquals(0, MenuScreens.menuIndex);
		while (MenuScreens.itemIndex != 0)
			key(UP);
	}

	/** Moves down the current page to the item that shows the given string. */
	static void item(int text) {
		// menuTree[page][item][0] is the string id an item shows.
		for (int i = 0; MenuScreens.menuTree[MenuScreens.menuIndex][MenuScreens.itemIndex][0] != text; i++) {
			assertTrue(i < 8);
			key(DOWN);
		}
	}

	@Test
	public void pagesOpenAndBackReturnsToTheirItem() {
		// UP from item 0 wraps to 7, so page 0 has eight items; two DOWNs wrap on to 1.
		keys(UP);
		assertEquals(7, MenuScreens.itemIndex);
		keys(DOWN, DOWN);
		assertEquals(1, MenuScreens.itemIndex);
		choose();
		assertEquals(2, MenuScreens.menuIndex);
		assertEquals(2, MenuScreens.menuTree[2].length);
		key(BACK);
		assertEquals(0, MenuScreens.menuIndex);
		assertEquals(1, MenuScreens.itemIndex);

		// BACK on page 0 opens page 5; its second item closes it again.
		key(BACK);
		assertEquals(5, MenuScreens.menuIndex);
		key(DOWN);
		choose();
		assertEquals(0, MenuScreens.menuIndex);
		assertEquals(1, MenuScreens.menuTree[0][MenuScreens.itemIndex][0]);
		assertEquals(4, GameResources.screenId);
	}

	@Test
	public void optionsAreSavedAtOnceAndSoundOffStopsTheMusic() throws Exception {
		item(18);
		choose();
		assertEquals(4, MenuScreens.menuIndex);
		// Opening the options page starts a player.
		await(() -> GameResources.player != null);

		// The first option sets saveData[0] to 1, writes the record at once and stops the player;
		// its label, looked up on page 6 by that value, now reads sound off.
		choose();
		assertEquals(1, GameResources.saveData[0]);
		assertEquals(1, record("Kill_Boss")[0]);
		assertNull(GameResources.player);
		assertEquals("声音:关", GameResources.getString(
				MenuScreens.menuTree[6][GameResources.saveData[0]][0]));

		key(DOWN);
		choose();
		assertEquals(1, GameResources.saveData[1]);
		assertEquals(1, record("Kill_Boss")[1]);
		// This choose toggles option 2 back; UP and choose toggle option 1 back, and the record
		// follows.
		choose();
		key(UP);
		choose();
		assertArrayEquals(new byte[] { 0, 0 }, new byte[] { record("Kill_Boss")[0], record("Kill_Boss")[1] });

		key(BACK);
		assertEquals(18, MenuScreens.menuTree[0][MenuScreens.itemIndex][0]);
	}

	@Test
	public void musicPlaysWhereAScreenAsksForIt() {
		// Music is stopped first so only the help screen can start it; SELECT opens an item as
		// FIRE does, and 400 is Player.STARTED.
		GameResources.stopMusic();
		item(17);
		key(SELECT);
		screen(5);
		assertNotNull(GameResources.player);
		assertEquals(400, GameResources.player.getState());
		key(FIRE);
		screen(4);
	}

	@Test
	public void localRankingShowsTheTableBestFirst() {
		item(16);
		choose();
		key(FIRE);
		screen(28);
		assertEquals(0, MenuScreens.rankNames.length);
		key(FIRE);
		screen(4);

		String[] names = { "ann", "bob", "cy" };
		int[] scores = { 50, 120, 80 };
		// insertRankEntry ranks lastName with BattleScene.score, so the table fills without
		// playing.
		for (int i = 0; i < 3; i++) {
			MenuScreens.lastName = names[i];
			BattleScene.score = scores[i];
			MenuScreens.insertRankEntry();
		}
		key(FIRE);
		screen(28);
		assertArrayEquals(new String[] { "bob", "cy", "ann" }, MenuScreens.rankNames);
		assertArrayEquals(new String[] { "120", "80", "50" }, MenuScreens.rankScores);
		key(FIRE);
		screen(4);
		// Back to page 0 for the next test's onFirstPage.
		key(BACK);
	}

	@Test
	public void helpAndAboutScroll() {
		item(17);
		key(FIRE);
		screen(5);
		assertTrue(MenuScreens.wrappedLines.length > 1);
		key(DOWN);
		assertEquals(1, MenuScreens.lineScroll);
		keys(UP, UP);
		assertEquals(0, MenuScreens.lineScroll);
		key(FIRE);
		screen(4);

		item(24);
		key(FIRE);
		screen(6);
		key(DOWN);
		assertEquals(1, MenuScreens.lineScroll);
		key(FIRE);
		screen(4);
	}
}
