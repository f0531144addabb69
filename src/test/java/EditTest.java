/*
 * Opens the photo editor (main item 1, entry 1, screen 1), changes zoom by digit keys and position
 * by arrows, and checks that FIRE plus yes on screen 33 stores both at offsets 2 and 6, while BACK
 * there puts the saved values back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class EditTest extends Phone {

	/** 更改相片, then 编辑. */
	static void openEditView() {
		open(1, 1);
		screen(1);
	}

	static int position() {
		return GameResources.savedX + GameResources.offsetX;
	}

	@Test
	public void zoomAndPositionAreSavedOnYesAndRestoredOnNo() {
		toMenu();
		openEditView();
		int zoom = GameResources.zoom;
		// From zoom 47 the asserts expect 60 after '1', 61 after '7', '7', '9' and 50 after '3'.
		key('1');
		assertEquals((zoom + 5) / 10 * 10 + 10, GameResources.zoom);
		keys('7', '7', '9');
		assertEquals((zoom + 5) / 10 * 10 + 11, GameResources.zoom);
		key('3');
		assertEquals((zoom + 5) / 10 * 10, GameResources.zoom);
		int x = position(), y = GameResources.savedY + GameResources.offsetY;
		// LEFT and UP each raise the position by one.
		keys(LEFT, UP);
		assertEquals(x + 1, position());
		assertEquals(y + 1, GameResources.savedY + GameResources.offsetY);

		key(FIRE);
		screen(33);
		key(FIRE);
		screen(4);
		int saved = GameResources.zoom;
		assertEquals(saved, GameResources.loadInt(2));
		assertEquals(x + 1, GameResources.loadInt(6));

		openEditView();
		keys('1', RIGHT, FIRE);
		screen(33);
		key(BACK);
		screen(4);
		assertEquals(saved, GameResources.zoom);
		assertEquals(x + 1, position());
	}
}
