/*
 * BACK on the first page opens page 5, whose first item finishes the MIDlet while screen 4 stays.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends Phone {

	@Test
	public void exitPageEndsTheGame() {
		toMenu();
		key(BACK);
		assertEquals(5, MenuScreens.menuIndex);
		key(FIRE);
		await(() -> Application.finished);
		assertEquals(4, GameResources.screenId);
	}
}
