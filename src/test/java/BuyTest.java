/*
 * UP wraps to the last main-menu item, string 55; selecting it finishes the MIDlet and puts the
 * store link among the phone's messages.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BuyTest extends Phone {

	@Test
	public void buyingHandsTheStoreToThePhoneAndEndsTheGame() {
		toMenu();
		key(UP);
		assertEquals(55, MenuScreens.menuTree[0][MenuScreens.itemIndex][0]);
		key(FIRE);
		await(() -> Application.finished);
		await(() -> messages.toString().contains("http://mbox.monternet.com/index.xml"));
		assertEquals(4, GameResources.screenId);
	}
}
