/*
 * Counts launches in a record store and blocks the application once the count reaches
 * TrialStrings.limit. checkTrial opens the store, creating it if needed, and returns true when the
 * application should stop. In that case a Form with one command is shown, and choosing that
 * command opens the store URL and destroys the MIDlet. midlet is set by checkTrial, so it must run
 * before showMessage or commandAction.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class TrialGate implements CommandListener {

	private static Alert alert = null;

	private static Display display = null;

	private static Displayable current = null;

	private static boolean shown = false;

	public static String recordStoreName = "MASAPPEXP";

	public static MIDlet midlet;

	public static final void restoreScreen() {
		// Acts only on the first call, and shown is set even when nothing was restored.
		if (!shown && display != null && current != null) {
			if (alert != null)
				display.setCurrent(alert, current);
			else
				display.setCurrent(current);
		}
		shown = true;
	}

	private static String storeUrl = "http://mbox.monternet.com/index.xml?url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DAppRequest%26cat%3D5002%26s%3DCatalog%26cp%3D34%26app%3DYOUR_APP_ID";

	public final void commandAction(Command c, Displayable d) {
		try {
			midlet.platformRequest(storeUrl);
		} catch (ConnectionNotFoundException e) {
		}
		midlet.notifyDestroyed();
	}

	public static final void showMessage(String s) {
		final Form f = new Form("");
		f.append(s);
		f.addCommand(new Command(Strings.texts[0], Command.SCREEN, 1));
		f.setCommandListener(new TrialGate());
		Display.getDisplay(midlet).setCurrent(f);
	}

	/**
	 * Reads the count from the newest record. The new count is added before the old record is
	 * deleted, so a count still exists if the delete fails. For example, count 2 with a limit of 5
	 * writes 3 and returns false.
	 */
	public static final boolean checkTrialCount(RecordStore recordStore) {
		ByteArrayOutputStream outBut = new ByteArrayOutputStream(4);
		DataOutputStream out = new DataOutputStream(outBut);
		try {
			int id = recordStore.getNextRecordID() - 1;
			DataInputStream d = new DataInputStream(
					new ByteArrayInputStream(recordStore.getRecord(id)));
			int count = d.readInt();

			if (count >= TrialStrings.limit) {
				recordStore.closeRecordStore();
				showMessage("体会到报复老板的爽快感了吗，可惜你的试用次数已经结束了，来下载整蛊专家正式版吧，把这烦人的一切抛在脑后，在这些家伙脸上再狠狠地来上几拳！");
				return true;
			} else {
				count++;
				out.writeInt(count);
				byte[] b = outBut.toByteArray();
				recordStore.addRecord(b, 0, b.length);
				recordStore.deleteRecord(id);
				recordStore.closeRecordStore();
				return false;
			}
		} catch (InvalidRecordIDException e) {
			try {
				out.writeInt(1);
				byte[] b = outBut.toByteArray();
				recordStore.addRecord(b, 0, b.length);
			} catch (Exception e2) {
			}
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			return false;
		} catch (Exception ex) {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e2) {
			}
			showMessage(ex.toString());
			return true;
		}
	}

	public static final boolean checkTrial(MIDlet m) {
		midlet = m;
		RecordStore recordStore = null;
		try {
			// Opens without creating first. Only a missing store leads to creation, and any other
			// failure returns true.
			recordStore = RecordStore.openRecordStore(recordStoreName, false);
			return checkTrialCount(recordStore);
		} catch (RecordStoreNotFoundException e) {
			try {
				recordStore = RecordStore.openRecordStore(recordStoreName, true);
				return checkTrialCount(recordStore);
			} catch (Exception e2) {
				return true;
			}
		} catch (Exception ex) {
			return true;
		}
	}

}
