/*
 * Plays battles through the phone's keys: each test starts a game in one mode, shoots with
 * Phone.shoot or opens the pause menu, and ends back on the main menu (screen 4), which the next
 * test's newGame relies on. quit leaves a battle from the pause menu: FIRE on its item 3 opens a
 * confirmation, and the second FIRE takes that confirmation's first entry, which exits.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.Test;

public class BattleTest extends Phone {

	@BeforeClass
	public static void begin() {
		toMenu();
	}

	static void quit() {
		key(BACK);
		while (BattleScene.selectedItem != 3)
			key(DOWN);
		keys(FIRE, FIRE);
		screen(4);
	}

	@Test
	public void shotsScoreByDistanceAndLeaveTheirMarkInBothModes() {
		newGame(3);
		// Mode 3 starts with 15 in remaining; shoot(0) stops on the target, a distance of 0, which
		// costs no shot.
		assertEquals(15, BattleScene.remaining);
		shoot(0);
		Flyer mark = BattleScene.units[0][0];
		// In mode 3 the mark is the unit in units[0][0], in state 7 where the cursor stopped.
		assertEquals(7, mark.state);
		assertEquals(stopX, mark.x);
		assertEquals(stopY, mark.y);
		quit();

		newGame(2);
		shoot(1);
		// In mode 2 the mark reaches state 4 only some frames later, 5 below the stop row.
		await(() -> BattleScene.units[0][0] != null && BattleScene.units[0][0].state == 4);
		assertEquals(stopX, BattleScene.units[0][0].x);
		assertEquals(stopY + 5, BattleScene.units[0][0].y);
		quit();
	}

	@Test
	public void pauseMenuContinuesTogglesAndAsksBeforeExit() {
		newGame(3);
		key(BACK);
		assertEquals(0, BattleScene.currentMenu);
		assertSame(GameResources.selectCommand, GameResources.softKeys[0]);
		key(FIRE);
		assertEquals(-1, BattleScene.currentMenu);

		// Hiding the canvas pauses the game and opens the pause menu, though it was closed.
		Application.gameCanvas.hideNotify();
		assertTrue(Application.paused);
		assertEquals(0, BattleScene.currentMenu);
		Application.gameCanvas.showNotify();

		// Items 1 and 2 each toggle a saved option; FIRE, UP, FIRE toggles item 2 and then item 1
		// back to 0.
		keys(DOWN, FIRE);
		assertEquals(1, GameResources.saveData[0]);
		keys(DOWN, FIRE);
		assertEquals(1, GameResources.saveData[1]);
		keys(FIRE, UP, FIRE);
		assertEquals(0, GameResources.saveData[0] + GameResources.saveData[1]);

		// Item 3 opens a confirmation (menu 1); its second entry goes back to menu 0 on item 3.
		keys(DOWN, DOWN, FIRE);
		assertEquals(1, BattleScene.currentMenu);
		keys(DOWN, FIRE);
		assertEquals(0, BattleScene.currentMenu);
		assertEquals(3, BattleScene.selectedItem);
		keys(FIRE, FIRE);
		screen(4);
	}

	@Test
	public void aRankedScoreIsNamedAndShownInTheLocalTable() {
		newGame(2);
		// With one shot left, a miss by one cell ends the game on the score screen 26.
		BattleScene.remaining = 1;
		shoot(1);
		screen(26);
		assertTrue(MenuScreens.wrappedLines[0].contains(Integer.toString(BattleScene.score)));
		key(FIRE);
		await(() -> Display.getDisplay(Application.instance).getCurrent() == MenuScreens.nameBox);
		assertEquals("老板", MenuScreens.nameBox.getString());

		// A blank name is refused: the screen and the name box stay.
		enterName(13, " ");
		assertEquals(13, GameResources.screenId);
		assertSame(MenuScreens.nameBox, Display.getDisplay(Application.instance).getCurrent());
		enterName(13, "ann");
		screen(28);
		assertEquals("ann", MenuScreens.rankNames[0]);
		assertEquals(Integer.toString(BattleScene.score), MenuScreens.rankScores[0]);
		// The accepted name is also kept at offset 22 as the last name.
		assertEquals("ann", GameResources.loadString(22));
		key(FIRE);
		screen(32);
		key(BACK);
		screen(4);
	}
}
