/*
 * Static game state and helpers used across screens. init reads app properties, loads the 477-byte
 * save block and the 56 UI strings, builds the soft-key commands, and reads framesInfo.bin and the
 * MIDI tracks; it needs Application.instance and gameCanvas to exist first. Frames are drawn as
 * clipped rectangles of sprite sheets held in a 20-slot image cache whose evictions follow
 * frameCounter stamps. The photo and its zoom and position go to two record stores, and music
 * requests pass through a synchronized field to one background player thread.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameResources  {
    /**
     * Set from Application.gameCanvas in init.
     */
    public static GameCanvas canvas;
    public static int screenWidth;
    /**
     * Height of tempImage, which is screenWidth wide.
     */
    public static int bufferHeight;
    public static int screenHeight;
    public static Image photo;
    public static Image bufferImage;
    public static boolean ready;
    public static Graphics bufferGraphics;
    public static int savedX;
    public static int savedY;
    public static int offsetX;
    public static int offsetY;
    /**
     * Percent scale of the photo, 100 being 1:1; kept at save offset 2, and zero there means no
     * view has been stored.
     */
    public static int zoom;
    public static Image tempImage;
    public static Graphics tempGraphics;
    public static int heldKey;

    public static int keyCode;
    public static Font boldFont;
    public static Font largeBoldFont;
    public static int fontHeight;
    public static Random random;
    public static int screenId;
    /**
     * Status code: saveState sets 4, or 23 if the photo store fails; loadPhoto sets 1, or 22 if
     * decoding fails.
     */
    public static int result;
    /**
     * Persistent block: byte 0 zero enables music, byte 1 zero enables vibration, and ints sit at
     * offsets 2, 6, 10 and 18.
     */
    public static byte[] saveData;
    /**
     * Stamp recorded in imageLastUse on each getImage; lower stamps are evicted first.
     */
    public static int frameCounter;
    public static Command okCommand;
    public static Command saveCommand;
    public static Command selectCommand;
    public static Command continueCommand;
    public static Command backCommand;
    public static Command yesCommand;
    public static Command noCommand;
    public static Command cancelCommand;
    public static Command pauseCommand;
    public static Command exitCommand;
    public static Command[] softKeys;
    public static String[] strings;
    public static String host;
    public static String gateway;
    /**
     * Rows of two signed bytes from framesInfo.bin: a sheet image id, then a sub-frame index, or
     * -1 to draw the whole image.
     */
    public static int[][] frameInfo;
    /**
     * Indexed by sheet id; each row holds four unsigned bytes: source x, source y, width and
     * height of one sub-frame.
     */
    private static int[][][] frameCache;
    /**
     * Three parallel 20-entry arrays: loaded image, its id, and the frameCounter value at its last
     * use.
     */
    private static Image[] imageCache;
    private static int[] imageIds;
    private static int[] imageLastUse;
    /**
     * Bytes of a photo accepted by loadPhoto, kept until saveState stores them; restorePhoto
     * clears it.
     */
    public static byte[] photoData;
    private static byte[][] midiData;
    public static Player player;
    /**
     * A new track is ignored while the current one is playing if its value here is greater than
     * the current track's.
     */
    public static byte[] midiPriority;
    private static int currentMidi;
    /**
     * Pending track for the music thread; -1 means none, and a newer request overwrites an unread
     * one.
     */
    private static int requestedMidi;
    private static boolean musicThreadStarted;

    public static final void loadStrings() throws IOException {
        // Requires exactly 56 entries; init swallows the exception, leaving the 56-slot array from
        // the static block.
        if(Strings.texts.length != 56) {
            throw new IOException("Wrong string count:" + Strings.texts.length);
        } else {
            strings = Strings.texts;
        }
    }

    public static final void init() {
        host = Application.instance
				.getAppProperty("Server-URL");
        if(host == null || host.length() == 0) {
            host = "www.publisher.example/cn";
        }
        gateway = Application.instance.getAppProperty("Gateway-Host");
        if(gateway == null || gateway.length() == 0) {
            gateway = "10.0.0.172:80";
        }
        canvas = Application.gameCanvas;
        // Must exist before loadRecord, which copies the stored record into it.
        saveData = new byte[477];
        loadRecord();
        try {
            loadStrings();
        } catch (Exception e) {}
        backCommand = new Command(getString(0).toUpperCase(),
				Command.BACK, 1);
        exitCommand = new Command(getString(1).toUpperCase(),
				Command.BACK, 1);
        pauseCommand = new Command(getString(7).toUpperCase(),
				Command.BACK, 1);
        noCommand = new Command(getString(10).toUpperCase(),
				Command.BACK, 1);
        cancelCommand = new Command(getString(6).toUpperCase(),
				Command.BACK, 1);
        yesCommand = new Command(getString(9).toUpperCase(),
				Command.OK, 0);
        selectCommand = new Command(getString(2).toUpperCase(),
				Command.OK, 0);
        saveCommand = new Command(getString(5).toUpperCase(), Command.OK, 0);
        okCommand = new Command(getString(4).toUpperCase(), Command.OK, 0);
        continueCommand = new Command(getString(8).toUpperCase(), Command.OK, 0);
        // Read after loadRecord so it reflects the stored record.
        MenuScreens.userId = loadInt(18);
        frameInfo = readByteTable("framesInfo.bin", 2, true);
        loadMidis();
    }

    public void onEnter() {
	}

    public void onPaint(Graphics graphics) {
	}

    public void onTick() {
    }

    /**
     * Stamps -1 on every slot, so while frameCounter is not negative they all count as older than
     * any slot used later.
     */
    public final void clearImageUses() {
        if (imageLastUse != null) {
            for (int idx = 0; idx < imageLastUse.length; idx++) {
                imageLastUse[idx] = -1;
            }
        }
    }

    public static final void setSoftKeys(Command first,
			Command second) {
        if (softKeys == null) {
            softKeys = new Command[2];
        }
        softKeys[0] = first;
        softKeys[1] = second;
    }

    public static final void saveRecord() {
        RecordStore store = null;
        try {
            // Writes to the newest record ID, so the store holds one record that each save
            // replaces.
            store = RecordStore.openRecordStore("Kill_Boss", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(store.getNextRecordID() - 1, saveData, 0,
						saveData.length);
            } else {
                store.addRecord(saveData, 0, saveData.length);
            }
        } catch (Exception e) {
        }
        try {
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final void loadRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("Kill_Boss", false);
            // Only the front of saveData is overwritten when the record is shorter; if the store
            // is missing, saveData keeps its contents.
            byte[] record = store.getRecord(store.getNextRecordID() - 1);
            System.arraycopy(record, 0, saveData, 0, Math.min(saveData.length, record.length));
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static final void saveInt(int value, int offset) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            (new DataOutputStream(stream)).writeInt(value);
            byte[] bytes = stream.toByteArray();
            System.arraycopy(bytes, 0, saveData, offset, Math.min(bytes.length, 4));
        } catch (Exception e) {
        }
    }

    public static final int loadInt(int offset) {
        try {
            // Returns 0 if fewer than four bytes remain after offset.
            return (new DataInputStream(new ByteArrayInputStream(saveData,
					offset, 4))).readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    public static final void saveString(String text, int offset) {
        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            (new DataOutputStream(stream)).writeUTF(text);
            byte[] bytes = stream.toByteArray();
            System.arraycopy(bytes, 0, saveData, offset, Math.min(bytes.length, 47));
        } catch (Exception e) {
        }
    }

    public static final String loadString(int offset) {
        try {
            return (new DataInputStream(new ByteArrayInputStream(saveData,
					offset, 47))).readUTF();
        } catch (Exception e) {
            return "";
        }
    }

    public static final String getString(int index) {
        // Null for an index outside 0..length-1 or when no table is set.
        if (index < 0 || strings == null || index >= strings.length) {
            return null;
        }
        return strings[index];
    }

    public static final byte[] readResource(String path) {
        // getResourceAsStream is given an absolute path.
        if (path.charAt(0) != '/') {
            path = "/" + path;
        }
        InputStream resourceAsStream = null;
        try {
            resourceAsStream = Application.instance
					.getClass().getResourceAsStream(path);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            int count = 1;
            // Copies 1024-byte chunks until read returns 0 or -1; a missing resource or read error
            // gives null.
            while (count > 0) {
                if ((count = resourceAsStream.read(buffer)) > 0) {
                    stream.write(buffer, 0, count);
                }
            }
            return stream.toByteArray();
        } catch (Exception e) {
            return null;
        } finally {
            try {
                resourceAsStream.close();
            } catch (Exception e) {
            }
        }
    }

    public static final int randomInt(int max) {
        // A max of zero or below is returned unchanged; otherwise the result is in 0..max-1.
        if (max <= 0) {
            return max;
        }
        return Math.abs(random.nextInt()) % max;
    }

    public static final void loadFrameSet(int id) {
        // Each sheet table is read from "<id>.bin" once, then kept.
        if (frameCache != null && frameCache.length > id
				&& frameCache[id] != null) {
            return;
        }
        if (frameCache == null) {
            frameCache = new int[id + 1][][];
        } else if (frameCache.length <= id) {
            int[][][] oldCache = frameCache;
            frameCache = new int[id + 1][][];
            System.arraycopy(oldCache, 0, frameCache, 0, oldCache.length);
        }
        frameCache[id] = readByteTable(id + ".bin", 4, false);
    }

    public static final void drawFrame(Graphics graphics, int frame, int x, int y,
			int anchor) {
        // Index -1 draws the whole cached image with the caller's anchor.
        if (frameInfo[frame][1] == -1) {
            graphics.drawImage(getImage(frameInfo[frame][0]), x, y, anchor);
            return;
        }
        int imageId = frameInfo[frame][0];
        int frameIndex = frameInfo[frame][1];
        loadFrameSet(imageId);
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        // Anchors are applied by hand because the sheet is drawn TOP|LEFT: a 32-wide frame with
        // HCENTER at x 100 starts at x 84.
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= frameCache[imageId][frameIndex][2];
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= frameCache[imageId][frameIndex][2] / 2;
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= frameCache[imageId][frameIndex][3];
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= frameCache[imageId][frameIndex][3] / 2;
        }
        // The clip, intersected with the current one, shows only the frame; shifting the sheet by
        // the source x and y puts that frame at (x, y). With source (64, 0), a 32x32 frame at (84,
        // 50) puts the sheet at (20, 50). The old clip is restored after.
        graphics.clipRect(x, y, frameCache[imageId][frameIndex][2],
				frameCache[imageId][frameIndex][3]);
        graphics.drawImage(getImage(imageId),
				x - frameCache[imageId][frameIndex][0],
				y - frameCache[imageId][frameIndex][1], Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Like frameWidth, gives the whole image's size for index -1, else the sub-frame's size from
     * its sheet table.
     */
    public static final int frameHeight(int frame) {
        if (frameInfo[frame][1] == -1) {
            return getImage(frameInfo[frame][0]).getHeight();
        }
        loadFrameSet(frameInfo[frame][0]);
        return frameCache[frameInfo[frame][0]][frameInfo[frame][1]][3];
    }

    public static final int frameWidth(int frame) {
        if (frameInfo[frame][1] == -1) {
            return getImage(frameInfo[frame][0]).getWidth();
        }
        loadFrameSet(frameInfo[frame][0]);
        return frameCache[frameInfo[frame][0]][frameInfo[frame][1]][2];
    }

    public static final int[][] readByteTable(String path, int width,
			boolean signed) {
        byte[] bytes = readResource(path);
        // Row count is length / width; trailing bytes that do not fill a row are dropped.
        int[][] table = new int[bytes.length / width][width];
        for (int row = 0; row < table.length; row++) {
            table[row] = new int[width];
            for (int col = 0; col < width; col++) {
                // Unsigned mode adds 256 to negative bytes, so 0xFF reads as 255 instead of -1.
                if (signed || bytes[row * width + col] >= 0) {
                    table[row][col] = bytes[row * width + col];
                } else {
                    table[row][col] = bytes[row * width + col] + 256;
                }
            }
        }
        return table;
    }

    // Images are kept in a 20-slot cache; slots are freed when memory runs low.
    public static final Image getImage(int id) {
        // Allocated on first use.
        if (imageCache == null) {
            imageCache = new Image[20];
            imageIds = new int[20];
            imageLastUse = new int[20];
        }
        int slot = -1;
        // A hit refreshes the slot's stamp; the scan also notes the first empty slot.
        for (int k = 0; k < 20; k++) {
            if (imageIds[k] == id && imageCache[k] != null) {
                imageLastUse[k] = frameCounter;
                return imageCache[k];
            }
            if (slot < 0 && imageCache[k] == null) {
                slot = k;
            }
        }
        if (slot > 0) {
            try {
                imageCache[slot] = Image.createImage("/" + id + ".png");
            } catch (Exception e) {
            }
        }
        // Recovery runs when no slot is free, free memory is below 20000 bytes, or the image did
        // not load.
        if (slot < 0 || Runtime.getRuntime().freeMemory() < 20000
				|| imageCache[slot] == null) {
            System.gc();
            Thread.yield();
            if (slot < 0) {
                // Picks the slot with the lowest stamp, the least recently used, and empties it.
                for (int m = 0; m < 20; m++) {
                    if (slot < 0 || imageLastUse[slot] > imageLastUse[m]) {
                        slot = m;
                    }
                }

                imageCache[slot] = null;
                System.gc();
                Thread.yield();
            }
            if (imageCache[slot] == null) {
                try {
                    imageCache[slot] = Image.createImage("/" + id + ".png");
                } catch (Exception e) {
                }
            }
            // Keeps dropping the least recently used other image and retrying the load until
            // memory reaches 20000 bytes and the image is loaded, or nothing is left to drop; the
            // result can still be null.
            int victim = 0;
            while (victim >= 0
					&& (Runtime.getRuntime().freeMemory() < 20000 || imageCache[slot] == null)) {
                victim = -1;
                for (int p = 0; p < 20; p++) {
                    if (p != slot && imageCache[p] != null
							&& (victim < 0 || imageLastUse[victim] > imageLastUse[p])) {
                        victim = p;
                    }
                }

                if (victim >= 0) {
                    imageCache[victim] = null;
                }
                System.gc();
                Thread.yield();
                if (imageCache[slot] == null) {
                    try {
                        imageCache[slot] = Image.createImage("/" + id + ".png");
                    } catch (Exception e) {
                    }
                }
            }
        }
        imageIds[slot] = id;
        imageLastUse[slot] = frameCounter;
        return imageCache[slot];
    }

    public static final void drawOutlinedString(Graphics graphics, String text, int x,
			int y, int anchor, int textColor, int outlineColor) {
        // The outline color is drawn one pixel left, above, right and below, then the text color
        // is drawn on top.
        graphics.setColor(outlineColor);
        graphics.drawString(text, x - 1, y, anchor);
        graphics.drawString(text, x, y - 1, anchor);
        graphics.drawString(text, x + 1, y, anchor);
        graphics.drawString(text, x, y + 1, anchor);
        graphics.setColor(textColor);
        graphics.drawString(text, x, y, anchor);
    }

    public static final void saveState() {
        // Photo bytes go to a separate "kbImage" store only when a new photo is pending.
        int code = 4;
        if (photoData != null) {
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("kbImage", true);
                if (store.getNumRecords() > 0) {
                    store.setRecord(store.getNextRecordID() - 1, photoData, 0,
							photoData.length);
                } else {
                    store.addRecord(photoData, 0, photoData.length);
                }
            } catch (Exception e) {
                code = 23;
            }
            try {
                store.closeRecordStore();
            } catch (Exception e1) {
            }
        }
        saveInt(zoom, 2);
        // Saves the combined savedX + offsetX and savedY + offsetY position, which restorePhoto
        // passes to clampView.
        saveInt(savedX + offsetX, 6);
        saveInt(savedY + offsetY, 10);
        saveRecord();
        // Runs even when the photo store failed; only result tells the two cases apart.
        BattleScene.overlayShown = false;
        result = code;
    }

    public static final void loadPhoto(byte[] data) {
        int  code = 1;
        // Releases the old photo and collects garbage before decoding, so two large images are not
        // held at once.
        photo = null;
        System.gc();
        Thread.yield();
        try {
            Thread.sleep(10);
        } catch (Exception e) {
        }
        try {
            photo = Image.createImage(data, 0, data.length);
            photoData = data;
        } catch (Throwable e) {
            code = 22;
        }
        if (photo == null) {
            // On failure the last stored photo, or the built-in image, is shown instead.
            restorePhoto();
        } else {
            // Fits the photo within a 30-pixel margin: screen 240x320 and photo 480x640 give
            // min(290*100/640, 210*100/480) = min(45, 43) = 43.
            zoom = Math.min((screenHeight - 30) * 100
					/ photo.getHeight(), (screenWidth - 30) * 100
					/ photo.getWidth());
            // Centers the scaled photo; in that example (206 - 240) / 2 = -17 and (275 - 320) / 2
            // = -22.
            MenuScreens.clampView((photo.getWidth() * zoom / 100 - screenWidth) / 2,
					(photo.getHeight() * zoom / 100 - screenHeight) / 2);
            BattleScene.overlayShown = false;
            MenuScreens.renderRegion(0, 0, screenWidth, screenHeight);
        }
        result = code;
    }

    public static final void restorePhoto() {
        // Skips the store when a photo is shown and none is pending.
        if (photoData != null || photo == null) {
            try {
                RecordStore store = RecordStore.openRecordStore("kbImage", false);
                byte[] record = store.getRecord(store.getNextRecordID() - 1);
                store.closeRecordStore();
                if (record != null) {
                    photo = Image.createImage(record, 0, record.length);
                }
            } catch (Throwable e) {
                photo = null;
            }
            try {
                if (photo == null) {
                    // Falls back to the whole image of frame 13's sheet.
                    photo = getImage(frameInfo[13][0]);
                }
            } catch (Exception e) {
            }
        }
        photoData = null;
        zoom = loadInt(2);
        if (bufferImage == null) {
            bufferImage = Image.createImage(screenWidth, screenHeight);
            bufferGraphics = bufferImage.getGraphics();
        }
        if (tempImage == null) {
            tempImage = Image.createImage(screenWidth, bufferHeight);
            if (tempImage != null) {
                tempGraphics = tempImage.getGraphics();
            }
        }
        // A stored zoom restores the saved position; otherwise the photo is fitted and centered as
        // in loadPhoto.
        if (zoom > 0) {
            MenuScreens.clampView(loadInt(6), loadInt(10));
        } else {
            zoom = Math.min((screenHeight - 30) * 100
					/ photo.getHeight(), (screenWidth - 30) * 100
					/ photo.getWidth());
            MenuScreens.clampView((photo.getWidth() * zoom / 100 - screenWidth) / 2,
					(photo.getHeight() * zoom / 100 - screenHeight) / 2);
        }
        MenuScreens.renderRegion(0, 0, screenWidth, screenHeight);
    }

    public static final void loadMidis() {
        midiData = new byte[6][];
        // Tracks are read from resources named "0" to "4"; index 5 always stays null.
        for (int i = 0; i < 5; i++) {
            try {
                midiData[i] = readResource(Integer.toString(i));
            } catch (Exception e) {
            }
        }
    }

    public final void requestMusic(int music) {
        // Music requests are ignored while save byte 0 is not zero.
        if (saveData[0] == 0) {
            setRequestedMusic(music);
            // Only the first request starts the thread; it polls about every 10 ms until
            // Application.finished.
            if (!musicThreadStarted) {
                musicThreadStarted = true;
                (new Thread(new Runnable() {
                    public final void run() {
                        while (!Application.finished) {
                            int music;
                            // Uses the same lock as the static synchronized accessors, so reading
                            // and clearing the request is atomic against setRequestedMusic.
                            synchronized (GameResources.class) {
                                music = getRequestedMusic();
                                setRequestedMusic(-1);
                            }
                            // A request taken while paused is dropped, not kept for later.
                            if (!Application.paused && music >= 0) {
                                playMusic(music);
                            }
                            Thread.yield();
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                            }
                        }
                    }
                })).start();
            }
        }
    }

    public static final void playMusic(int midi) {
        if (saveData[0] == 0) {
            // Leaves a playing track running when the new track's priority value is greater than
            // its own.
            if (player != null
					&& midiPriority[currentMidi] < midiPriority[midi]
					&& player.getState() == Player.STARTED) {
                return;
            }
            stopMusic();
            currentMidi = midi;
            try {
                player = Manager.createPlayer(new ByteArrayInputStream(
						midiData[midi]), "audio/midi");
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public static final void stopMusic() {
        stopMusicIfCurrent(currentMidi);
    }

    /**
     * Does nothing unless midi is the current track; it then stops, rewinds and releases the
     * player and sets currentMidi to -1.
     */
    public static final void stopMusicIfCurrent(int midi) {
        if (player != null) {
            if (midi == currentMidi) {
                try {
                    player.stop();
                    player.setMediaTime(0);
                } catch (Exception e) {
                }
                try {
                    player.deallocate();
                } catch (Exception e) {
                }
                try {
                    player.close();
                } catch (Exception e) {
                }
                player = null;
                currentMidi = -1;
            }
        }
    }

    public static final void vibrate() {
        try {
            // Vibrates for 200 ms when save byte 1 is zero; failures are ignored.
            if (saveData[1] == 0) {
                Display.getDisplay(Application.instance).vibrate(200);
            }
        } catch (Throwable e) {
        }
    }

    public static final synchronized int getRequestedMusic() {
        return requestedMidi;
    }

    public static final synchronized void setRequestedMusic(int music) {
        requestedMidi = music;
    }

    static {
        // Sets fonts and empty caches before any call; strings holds 56 nulls until loadStrings
        // replaces it.
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        largeBoldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        fontHeight = boldFont.getHeight();
        random = new Random();
        strings = new String[56];
        result = 0;
        frameCache = null;
        imageCache = null;
        imageIds = null;
        imageLastUse = null;
        midiData = null;
        midiPriority = new byte[5];
        player = null;
        currentMidi = -1;
        requestedMidi = -1;
        musicThreadStarted = false;
    }
}
