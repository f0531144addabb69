/*
 * Runs one animated sprite whose state is both its step in a short script and the frame index it
 * draws. Each onTick advances the script, and some steps spawn a follow-up Flyer into BattleScene
 * through addUnit. The Flyer sets finished when its part is over.
 */
import javax.microedition.lcdui.Graphics;

/**
 * 场景中的动画单位
 * 
 */
public final class Flyer extends GameResources {

	public int anchor;

	public int timer;

	public int x;

	public int y;

	public int state;

	public boolean finished;

	public Flyer() {
	}

	public Flyer(int state, int x, int y, int anchor) {
		reset(state, x, y, anchor);
	}

	/**
	 * Clears timer and finished as well as setting position, so a Flyer can be reused for a new
	 * script.
	 */
	public final void reset(int state, int x, int y, int anchor) {
		this.state = state;
		this.timer = 0;
		this.x = x;
		this.y = y;
		this.anchor = anchor;
		finished = false;
	}

	public final void onTick() {
		timer++;
		if (state == 0) {
			// 向右移动直到移出屏幕
			if (x > screenWidth + frameWidth(0)) {
				Application.frameRate = 100;
				state = 1;
				x = screenWidth;
			} else {
				x += 10;
			}
		} else if (state == 1) {
			state = 2;
			timer = 0;
			// Centers the new state-3 unit between the grid point and the far edge. For example,
			// gridX 20, screenWidth 240, frameWidth(2) 40 and frameWidth(3) 20 give
			// (20+240-40+10)/2 = 115.
			BattleScene.addUnit(new Flyer(3, (BattleScene.gridX + screenWidth - frameWidth(2) + frameWidth(3) / 2) / 2,
					(BattleScene.gridY + screenHeight - frameHeight(2) + frameHeight(3) / 2) / 2, Graphics.HCENTER | Graphics.VCENTER), 0);
		} else if (state == 2) {
			finished = true;
		} else if (state == 3) {
			vibrate();
			state = 4;
			x = BattleScene.gridX;
			y = BattleScene.gridY + 5;
			Application.frameRate = 10;
		} else if (state == 6) {
			// Waits until timer passes 5, so at least six ticks, unless saveData[0] is nonzero. It
			// then hands off to a state-7 unit at the grid point.
			if (timer > 5 || saveData[0] != 0) {
				BattleScene.addUnit(new Flyer(7, BattleScene.gridX, BattleScene.gridY, Graphics.HCENTER | Graphics.VCENTER), 0);
				vibrate();
				state = 6;
				finished = true;
			}
		}
	}

	public final void onPaint(Graphics gc) {
		// 状态6在前几帧且saveData[0]为0时不绘制
		if (state == 6 && timer < 5 && saveData[0] == 0)
			return;

		// The state doubles as the frame index.
		drawFrame(gc, state, x, y, anchor);
	}

}
