/*
 * Owns the active scene, drives it once per tick, paints it above a command bar, and turns key
 * events into the shared key state in GameResources. Scenes ask for a change by writing a scene ID
 * into GameResources.result. tick then calls switchScene, which releases the old scene's images,
 * builds the new scene and calls onEnter. init must run before the first tick, because it loads
 * resources and starts scene 36. IDs 29 and 38 end the application instead of opening a scene.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * 游戏画面
 * 
 */
public final class GameCanvas extends Canvas {

	public static GameResources scene;

	public static boolean ready;

	public final void init() {
		setFullScreenMode(true);

		GameResources.init();

		GameResources.result = 36;
		switchScene();
	}

	/**
	 * result holds the requested scene, and -1 means none is pending. screenId keeps the active
	 * scene ID, which tick, paint and hideNotify read. IDs 2 and 3 select BattleScene and every
	 * other ID selects MenuScreens.
	 */
	public final void switchScene() {
		// Clears both key fields so a press made in the old scene cannot act in the new one.
		GameResources.heldKey = 0;
		GameResources.keyCode = 0;

		// frame清零
		GameResources.frameCounter = 0;

		// 退出
		if (GameResources.result == 29) {
			Application.finished = true;
			return;
		}
		
		// Opens the store link through platformRequest and then quits. A
		// ConnectionNotFoundException is ignored, and the application still quits.
		if (GameResources.result == 38) {
			try {
				((MIDlet) Application.instance).platformRequest("http://mbox.monternet.com/index.xml?url=http%3A%2F%2Ff%2FMasCmd%3Fc%3DAppRequest%26cat%3D5002%26s%3DCatalog%26cp%3D34%26app%3DYOUR_APP_ID");
			} catch (ConnectionNotFoundException e) {
			}
			Application.finished = true;
			return;
		}

		// 场景切换
		if (scene != null)
			scene.clearImageUses();

		// Reaching here means the old scene's images were already released. Resetting result to -1
		// stops tick from switching again.
		GameResources.screenId = GameResources.result;
		GameResources.result = -1;
		if (GameResources.screenId != 3 && GameResources.screenId != 2) {
			scene = new MenuScreens();
		} else {
			scene = new BattleScene();
		}
		scene.onEnter();
	}

	/**
	 * onTick may request a switch. It is handled in the same tick, so the new scene paints at
	 * once. keyCode lasts one frame, while heldKey stays until release.
	 */
	public final void tick() {
		GameResources.frameCounter++;
		scene.onTick();

		// Cleared after onTick, so a press is seen by exactly one tick.
		GameResources.keyCode = 0;
		if (GameResources.result >= 0)
			switchScene();

		// 场景30经过第二帧后才有显示东西
		if (GameResources.screenId != 30 || GameResources.frameCounter >= 2) {
			repaint();
			serviceRepaints();
		}
	}

	public final void paint(Graphics gc) {
		gc.setFont(GameResources.boldFont);

		// 计算屏宽和屏高
		if (GameResources.bufferHeight == 0 && GameResources.frameCounter > 0) {
			// Sizes are set lazily, on the first paint after a tick. For example, a height of 320
			// with fontHeight 16 gives bufferHeight 300. If frameHeight(3) is 20, screenHeight is
			// then 300 - 26 = 274.
			GameResources.screenWidth = getWidth();
			GameResources.bufferHeight = getHeight() - (GameResources.fontHeight + 4);
			GameResources.screenHeight = GameResources.bufferHeight
					- (Math.max(GameResources.fontHeight, GameResources.frameHeight(3)) + 6);
		}

		// 绘制主界面
		gc.setClip(0, 0, GameResources.screenWidth, GameResources.bufferHeight);
		if (scene != null)
			scene.onPaint(gc);

		// Scenes 36 and 37 have no command bar.
		if (GameResources.screenId == 36 || GameResources.screenId == 37)
			return;

		// 绘制命令栏
		gc.setClip(0, GameResources.bufferHeight, getWidth(), getHeight() - GameResources.bufferHeight);
		// Tiles frame 11 across the bar. Rows start at the last multiple of the tile height at or
		// above bufferHeight, so with 300 and a 16-pixel tile the first row is at 288.
		for (int x = 0; x < GameResources.screenWidth; x += GameResources.frameWidth(11))
			for (int y = GameResources.bufferHeight - (GameResources.bufferHeight % GameResources.frameHeight(11)); y < getHeight(); y += GameResources
					.frameHeight(11))
				GameResources.drawFrame(gc, 11, x, y, Graphics.TOP | Graphics.LEFT);
		gc.setFont(GameResources.boldFont);
		// softKeys[1] is drawn on the left and softKeys[0] on the right. Each sits in a box six
		// pixels wider than its label.
		if (GameResources.softKeys != null && GameResources.softKeys[1] != null) {
			BattleScene.drawGradientBox(gc, 1, GameResources.bufferHeight + 1, GameResources.boldFont
					.stringWidth(GameResources.softKeys[1].getLabel()) + 6, GameResources.fontHeight + 3, 0x692a11);
			gc.setColor(0xffffff);
			gc.drawString(GameResources.softKeys[1].getLabel(), 3, GameResources.bufferHeight + 1, Graphics.TOP | Graphics.LEFT);
		}
		if (GameResources.softKeys != null && GameResources.softKeys[0] != null) {
			int dx = GameResources.boldFont.stringWidth(GameResources.softKeys[0].getLabel()) + 6;
			BattleScene.drawGradientBox(gc, getWidth() - dx - 1, GameResources.bufferHeight + 1, dx, GameResources.fontHeight + 3, 0x692a11);
			gc.setColor(0xffffff);
			gc.drawString(GameResources.softKeys[0].getLabel(), getWidth() - 3, GameResources.bufferHeight + 1, Graphics.TOP
					| Graphics.RIGHT);
		}

		// 还原画布
		gc.setClip(0, 0, GameResources.screenWidth, GameResources.bufferHeight);
	}

	public final void keyPressed(int keyCode) {
		// Presses are dropped while a scene switch is pending.
		if (GameResources.result >= 0)
			return;
		int k = mapKeyCode(keyCode);
		GameResources.keyCode = GameResources.heldKey = k;
	}

	/**
	 * Starts from the platform's game action, ignoring an exception for unmapped codes, and then
	 * applies the overrides below. If no game action results, the raw keyCode is returned.
	 */
	public final int mapKeyCode(int keyCode) {
		int gameCode = 0;

		try {
			gameCode = getGameAction(keyCode);
		} catch (Exception ex) {
		}

		switch (keyCode) {
		case 22:
		case -22:
		case '5':
			gameCode = FIRE;
			break;
		case 21:
		case -21:
			gameCode = 21;
			break;
		case '2':
			gameCode = UP;
			break;
		case '4':
			gameCode = LEFT;
			break;
		case '6':
			gameCode = RIGHT;
			break;
		case '8':
			gameCode = DOWN;
			break;
		// These keys return their own character code, even if the platform maps them to a game
		// action.
		case '*':
		case '#':
		case '1':
		case '3':
		case '7':
		case '9':
			gameCode = keyCode;
			break;
		default:
			break;
		}

		return gameCode != 0 ? gameCode : keyCode;
	}

	public final void keyReleased(int keyCode) {
		GameResources.heldKey = 0;
	}

	public final void showNotify() {
		Application.paused = false;
	}

	/**
	 * When the canvas is hidden during a battle with no menu open, it opens menu 0 and sets
	 * select/back soft keys, so play resumes on a menu.
	 */
	public final void hideNotify() {
		Application.paused = true;
		GameResources.stopMusic();
		GameResources.heldKey = 0;
		if ((GameResources.screenId == 3 || GameResources.screenId == 2)
				&& BattleScene.currentMenu < 0) {
			BattleScene.currentMenu = 0;
			BattleScene.selectedItem = 0;
			GameResources.setSoftKeys(GameResources.selectCommand, GameResources.backCommand);
		}
	}

}
