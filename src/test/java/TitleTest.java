/*
 * Screens 36 and 37 come before the title (0), and BACK there finishes the MIDlet.
 */
import org.junit.Test;

public class TitleTest extends Phone {

	@Test
	public void logosThenTitleWhoseBackEndsTheGame() {
		start();
		screen(36);
		screen(37);
		screen(0);
		key(BACK);
		await(() -> Application.finished);
	}
}
