/*
 * Checks the start counter: start() counts the first start, so checkTrial passes the second and
 * returns true for the third, showing a Form. A record too short to read blocks as well and shows
 * the exception's name, and the form's exit command opens the store link and ends the MIDlet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.ui.CommandUI;

public class TrialTest extends Phone {

	@Test
	public void thirdStartOrAnUnreadableCountIsBlockedAndItsExitOpensTheStore() throws Exception {
		start();
		assertFalse("second start", TrialGate.checkTrial(Application.instance));
		assertTrue("third start", TrialGate.checkTrial(Application.instance));
		message("试用次数已经结束");

		TrialGate.recordStoreName = "broken";
		RecordStore store = RecordStore.openRecordStore("broken", true);
		// Two bytes cannot be read back as the count, so reading fails.
		store.addRecord(new byte[2], 0, 2);
		store.closeRecordStore();
		assertTrue(TrialGate.checkTrial(Application.instance));
		Form form = message("EOFException");

		// The first command on the current screen is the exit, run through the emulator as if
		// pressed.
		Command exit = ((CommandUI) display().getCurrentUI().getCommandsUI().get(0)).getCommand();
		assertEquals("退出", exit.getLabel());
		display().commandAction(exit, form);
		await(() -> messages.toString().contains("http://mbox.monternet.com/index.xml"));
		await(() -> MIDletBridge.getCurrentMIDlet() != Application.instance);
	}

	static Form message(String text) {
		// The text is looked for in the first item of the Form on screen.
		await(() -> display().getCurrent() instanceof Form
				&& ((StringItem) ((Form) display().getCurrent()).get(0)).getText().contains(text));
		return (Form) display().getCurrent();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess(Application.instance).getDisplayAccess();
	}
}
