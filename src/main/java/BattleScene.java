/*
 * Runs a timing shooting game over either a zoomed image or a captured earlier screen. A cursor
 * sweeps in cell-sized steps, first across (phase 0) and then down (phase 1), and FIRE stops each
 * sweep. The second stop launches a flyer into layer 1. When that flyer finishes, onTick scores
 * the cursor's distance from a randomly placed target and moves the target, until the shots run
 * out; stateTimer then drives an ending animation and sets a result code. All state is static and
 * shared by onTick, handleInput, onPaint and the draw helpers, with flashTimer sequencing the
 * message, the target blinking and the return to phase 0, while an open menu from the menus table
 * pauses the play logic.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Canvas;

public final class BattleScene extends GameResources
{
	/**
	 * Cursor position in pixels; it is reset to the target coordinate modulo cellSize so a sweep
	 * can land exactly on the target.
	 */
	public static int gridX;
	public static int gridY;

	/**
	 * 0 while sweeping across, 1 while sweeping down, 2 while a shot is in flight or the scene
	 * waits for flashTimer to run out.
	 */
	public static int phase;

	public static int cellSize;
	public static int scrollX;
	public static int scrollY;

	public static int score;
	public static int remaining;
	public static int totalCount;

	/**
	 * Sprite layers, each filled from slot 0 with the first null ending the list; layer 0 is
	 * painted under the target and higher layers over it. onTick sets this to null late in the
	 * ending, which stops sprite updates, painting and scoring.
	 */
	public static Flyer[][] units;

	public static int centerX;
	public static int centerY;

	/**
	 * Set to 30 after each shot or missed sweep and counted down while the menu is closed: the
	 * message shows above 10, the target blinks on even values up to 10, the cursor is hidden
	 * while positive, and reaching 0 returns to phase 0.
	 */
	public static int flashTimer;
	/**
	 * -1 during play; once the shots run out it counts down from 65 or 30 to drive the ending and
	 * then sets result.
	 */
	public static int stateTimer;

	/**
	 * null shows nothing, digits show the points scored, and an empty string shows a plus sign
	 * with a shot icon.
	 */
	public static String message;
	public static int messageX;
	public static int messageY;

	/**
	 * Each row is a menu of {string id, action} entries: 100 acts as back, other non-negative
	 * actions become the result, -1 to -50 open menu -action, and below -50 marks an option row
	 * labelled from menu -50-action. In option menus the second field is the saveData slot holding
	 * the chosen entry's index; for example, -52 reads menu 2, which uses slot 0.
	 */
	public static final int[][][] menus = {
		{ { 25, 100 }, { -1, -52 },    { -1, -53 },    { 1, -1 } },
		{ { 1, 4 },  { 6, 100 } },
		{ { 20, 0 },       { 21, 0 } },
		{ { 22, 1 },        { 23, 1 } },
	};

	public static int currentMenu;
	public static int selectedItem;

	/**
	 * Set once the canvas has been painted into tempImage; after that onPaint draws the capture
	 * instead of the image, and drawPanel skips its bevel.
	 */
	public static boolean overlayShown = false;

	public final void onEnter()
	{
		scrollX = Math.max(0,0-offsetX);
		scrollY = Math.max(0,0-offsetY);

		currentMenu = -1;
		MenuScreens.menuIndex = 0;
		MenuScreens.itemIndex = 0;

		// For example, a 240 by 320 screen gives cellSize (240+320)/40 = 14.
		cellSize = (screenWidth + screenHeight)/40;

		reset();
	}

	public final void reset()
	{
		stateTimer = -1;

		// Two layers of ten slots; addUnit grows a layer by ten when its last slot is taken.
		units = new Flyer[2][];

		for (int i = 0; i < units.length; i++)
			units[i] = new Flyer[10];

		message = null;

		centerX = screenWidth/2;
		centerY = screenHeight/2;

		// Starting at centre modulo cellSize lines the sweep up with the target: centerX 120 and
		// cellSize 14 give gridX 8, which reaches 120 after eight steps.
		gridX = centerX % cellSize;
		gridY = centerY % cellSize;

		score = 0;

		flashTimer = 30;

		// Phase 2 with no flyer is a waiting state: the tick that brings flashTimer to 0 switches
		// to phase 0 before any scoring check can pass, so the first sweep starts after 30 ticks
		// without scoring.
		phase = 2;

		totalCount = 15;

		remaining = totalCount;

		if (this.tempImage != null && !this.overlayShown) //paint previous scene as background
		{
			canvas.paint(tempGraphics);

			this.overlayShown = true;
		}

		// In this mode layer 1 keeps a flyer in slot 0, so the scoring check in onTick watches
		// slot 1 instead.
		if (screenId == 3)
			addUnit(new Flyer(5,screenWidth/2,screenHeight,Graphics.BOTTOM|Graphics.HCENTER),1);

		setSoftKeys(okCommand,pauseCommand);
	}

	public static final void drawGradientBox(Graphics g, int x, int y, int w, int h, int rgb)
	{
		int gt; //gradient intensity

		int color = 0;

		int r = (rgb>>16);
		int gCol = (rgb>>8)&0xFF;
		int b = rgb&0xFF;

		// Each row gets gt = (h-2i)^2*512/(h+1)^2/3, negated past h/2, so the box is lightest at
		// the top and darkest at the bottom; for h = 10, row 0 gets +141, row 5 gets 0 and row 9
		// gets -90.
		for (int i = 0; i < h; i++)
		{
			gt = h - 2*i;

			gt *= gt;

			if (i > h/2)
				gt = -gt; //reverse for second half

			gt *= 512;

			gt /= h+1;
			gt /= h+1;

			gt/=3;

			// Clamping each channel to 16..240 keeps the offset from spilling into a neighbouring
			// channel.
			color = Math.max(16,Math.min(240,r+gt)) << 16; //r
			color |= Math.max(16,Math.min(240,gCol+gt)) << 8; //g
			color |= Math.max(16,Math.min(240,b+gt)); //b

			g.setColor(color);

			g.fillRect(x,y + i,w,1);
		}

		// A one-pixel dark frame is drawn just outside all four sides of the box.
		g.setColor(986895);
		g.fillRect(x,y-1,w,1);
		g.fillRect(x,y+h,w,1);
		g.fillRect(x-1,y,1,h);
		g.fillRect(x+w,y,1,h);
	}

	public final void drawGridCursor(Graphics g)
	{
		// Hidden during the ending and while flashTimer runs, so the markers only show during a
		// sweep or a shot.
		if (stateTimer >= 0 || flashTimer > 0)
			return;

		//horizontal position
		g.setColor(0);

		// Rows of height 5-|y-5| build a black triangle pointing down at gridX along the top edge,
		// which the white lines then outline.
		for (int y = 0; y < 10; y++)
			g.fillRect(gridX - 5 + y,1,1,5 - Math.abs(y-5));

		g.setColor(16777215);

		g.fillRect(gridX - 5,0,11,1);
		g.drawLine(gridX,6,gridX - 5 - 1,0);
		g.drawLine(gridX,6,gridX + 5 + 1,0);

		//vertical position
		if (phase != 0)
		{
			g.setColor(0);

			for (int y = 0; y < 10; y++)
				g.fillRect(1,gridY - 5 + y,5 - Math.abs(y-5),1);

			g.setColor(16777215);

			g.fillRect(0,gridY - 5,1,11);
			g.drawLine(6,gridY,0,gridY - 5 - 1);
			g.drawLine(6,gridY,0,gridY + 5 + 1);
		}
	}

	public static final void drawTarget(Graphics g)
	{
		// Hidden above 10 and on odd values, so after a shot the target blinks from 10 down to 1
		// and stays on from 0.
		if (stateTimer >= 0 || flashTimer > 10 || flashTimer % 2 == 1)
			return;

		g.setColor(16777215); //draw inner circle (white)

		g.fillArc(centerX - 5,centerY - 5,11,11,0,360);

		g.setColor(screenId == 3 ? 16711680 : 16776960);

		g.fillRect(centerX - 11,centerY - 1,23,3); //draw small horizontal line
		g.fillRect(centerX - 1,centerY - 11,3,23); //draw small vertical line

		g.setColor(16711680);

		g.fillRect(centerX - 11 + 1,centerY,21,1); //draw red center line to fill gap
		g.fillRect(centerX,centerY - 11 + 1,1,21); //draw red center line to fill gap
	}

	public final void drawMenu(Graphics g)
	{
		if (currentMenu < 0)
			return;

		int xPos, yPos;
		int width = 0;
		int height;

		// The width is taken over the labelled entries of every menu, so switching between menus
		// never resizes the box.
		for (int i = 0; i < menus.length; i++)
			for (int j = 0; j < menus[i].length; j++)
				if (menus[i][j][0] >= 0)
					width = Math.max(width,boldFont.stringWidth(getString(menus[i][j][0])));

		width += 10;

		height = (fontHeight + 3)* menus[currentMenu].length + 9;

		xPos = (screenWidth-width)/2;
		yPos = Math.max(0,(screenHeight - height)/2);

		g.setColor(0x551D01);

		g.fillRect(xPos,yPos,width,height);

		g.setColor(0x692A11);

		g.drawRect(xPos + 1,yPos + 1,width-3,height-3);

		yPos += 4;

		for (int i = 0; i < menus[currentMenu].length; i++)
		{
			String line = getString(menus[currentMenu][i][0]);

			// Option rows show the current choice; for example, -53 reads menu 3, whose first
			// entry names slot 1, and saveData[1] = 1 selects string 23.
			if (menus[currentMenu][i][1] < -50)
				line = getString(menus[-50-menus[currentMenu][i][1]][saveData[menus[-50-menus[currentMenu][i][1]][0][1]]][0]);

			if (i == selectedItem)
				drawGradientBox(g,xPos + 4,yPos,width-8,fontHeight + 4,0x692A11);

			drawOutlinedString(g,line,screenWidth/2,yPos+2,Graphics.HCENTER|Graphics.TOP,0xFFFFFF,0x000000);

			yPos += fontHeight + 3;
		}
	}

	public static final void drawPanel(Graphics g, int x, int y, int w, int h)
	{
		// The bevel is drawn only before the background capture; the black interior, inset by 2
		// pixels, is always filled.
		if (!overlayShown)
		{
			g.setColor(0x838DBC);

			g.drawRect(x+1,y+1,w-3,h-3);

			g.setColor(0xA7B0DC);

			g.fillRect(x,y,w-1,1);
			g.fillRect(x,y,1,h-1);

			g.setColor(0x6E7598);

			g.fillRect(x+w-1,y,1,h-1);
			g.fillRect(x,y+h-1,w,1);
		}

		g.setColor(0x000000);

		g.fillRect(x+2,y+2,w-4,h-4);
	}

	public final void drawHud(Graphics g)
	{
		// Mode 3 uses frame 8 for shot icons and other modes use frame 3; onPaint makes the same
		// choice for the bonus icon.
		int frameIndex = screenId == 3 ? 8 : 3;

		// For example, a 240-pixel screen and a 16-pixel icon give a step of (120-8-16)/14 = 6, so
		// 15 icons have right edges from x = 236 down to 152.
		drawPanel(g,screenWidth/2,screenHeight,screenWidth - (screenWidth/2),bufferHeight - screenHeight);

		// Icons run right to left from screenWidth-4, anchored RIGHT|VCENTER; the spacing
		// divides by totalCount-1, so totalCount must be above 1.
		for (int i = 0; i < remaining; i++)
			drawFrame(g,frameIndex,screenWidth - 4 - ((screenWidth/2 - 8 - frameWidth(frameIndex))/(totalCount - 1))*i,screenHeight + (bufferHeight - screenHeight)/2,Graphics.RIGHT|Graphics.VCENTER);
	}

	public final void drawCounter(Graphics g, int amount)
	{
		drawPanel(g,0,screenHeight,screenWidth/2,bufferHeight - screenHeight);

		g.setColor(0xFFFF00);

		// The value is centred in the left half of the strip below screenHeight, beside drawHud's
		// right half.
		g.drawString(Integer.toString(amount),screenWidth/4,screenHeight + (bufferHeight - screenHeight - fontHeight)/2,Graphics.HCENTER|Graphics.TOP);
	}

	public final void onPaint(Graphics g)
	{
		// Mode 3 curtain: amount = max(0, 30-stateTimer, stateTimer-35), so from 65 the tiles grow
		// down until they cover the screen at 35, hold until 30, then withdraw; at 50, amount is
		// 15 and half the height is covered.
		if (stateTimer >= 0 && screenId == 3 && flashTimer < 10)
		{
			int amount = Math.max(0,Math.max(30-stateTimer,stateTimer-30-5));

			if (amount < 0)
				amount = -amount;

			for (int i = 0; i < screenWidth; i += frameWidth(15))
			{
				for (int j = 0; j < (screenHeight*(30-amount))/30; j += frameHeight(15))
					drawFrame(g,15,i,j,Graphics.TOP|Graphics.LEFT);
			}

			// Moving the origin to the curtain's lower edge pushes everything drawn later down by
			// the curtain height; the frame-9 strip fills the 10 pixels just above it.
			g.translate(0,((screenHeight*(30-amount))/30)-g.getTranslateY());

			g.setClip(0,-10,screenWidth,10);

			for (int i = 0; i < screenWidth; i += frameWidth(9))
				drawFrame(g,9,i,-10,Graphics.TOP|Graphics.LEFT);

			g.setClip(0,0,screenWidth,bufferHeight - g.getTranslateY());
		}

		if (!overlayShown)
		{
			// x, y, w and h bound the visible part of the zoomed image plus a 5-pixel rim, and
			// frame-11 tiles are drawn wherever a tile is not wholly inside that rectangle.
			int x = Math.max(0,0-offsetX-5);
			int y = Math.max(0,Math.min(screenHeight,0-offsetY) - 5);

			int w = Math.min(screenWidth, -offsetX-savedX + (photo.getWidth()*zoom)/100 + 5) - x;
			int h = Math.min(screenHeight, Math.max(0,-offsetY-savedY + (photo.getHeight()*zoom)/100) + 5) - y;

			for (int i = 0; i < screenWidth; i += frameWidth(11))
			{
				for (int j = 0; j < g.getClipHeight(); j += frameHeight(11))
				{
					if (x > i || y > j || x+w < i+frameWidth(11) || y+h < j+frameHeight(11))
						drawFrame(g,11,i,j,Graphics.TOP|Graphics.LEFT);
				}
			}

			// The clip ends the buffer image at its zoom/100-scaled edge, and the white 5-pixel
			// rim is painted over its border.
			g.setClip(0,0,Math.max(0,Math.min(screenWidth,0-offsetX-savedX + (photo.getWidth()*zoom)/100)),
				Math.max(0,Math.min(screenHeight,0-offsetY-savedY + (photo.getHeight()*zoom)/100)));
			g.drawImage(bufferImage,0-offsetX,0-offsetY,Graphics.TOP|Graphics.LEFT);
			g.setClip(0,0,screenWidth,screenHeight);

			g.setColor(16777215);
			g.fillRect(x,y,5,h);
			g.fillRect(x+w-5,y,5,h);
			g.fillRect(x+5,y,w-10,5);
			g.fillRect(x+5,y+h-5,w-10,5);
		}
		else
			g.drawImage(tempImage,0,0,Graphics.TOP|Graphics.LEFT);

		// Mode 2 wipe: the clip keeps only what lies below a line that moves from -frameHeight(9)
		// at stateTimer 30 to screenHeight at 0, so sprites vanish from the top; the band
		// alternates between frames 9 and 10 each tick.
		if (stateTimer >= 0 && screenId == 2 && flashTimer < 10)
			g.clipRect(0,Math.max(0,-frameHeight(9) +((screenHeight + frameHeight(9))*(30-stateTimer))/30),screenWidth,bufferHeight);

		if (units != null)
		{
			// The target is painted between layer 0 and the higher layers, and each loop stops at
			// the first empty slot.
			for (int i = 0; i < units[0].length && units[0][i] != null; i++) //sprites behind cursor
				units[0][i].onPaint(g);

			drawTarget(g);

			for (int i = 1; i < units.length; i++)
			{
				for (int j = 0; j < units[i].length && units[i][j] != null; j++)
					units[i][j].onPaint(g);
			}
		}

		if (stateTimer >= 0 && screenId == 2 && flashTimer < 10)
		{
			for (int i = 0; i < screenWidth; i += frameWidth(9))
				drawFrame(g,9 + stateTimer%2,i,-frameHeight(9) + ((screenHeight + frameHeight(9))*(30-stateTimer))/30,Graphics.TOP|Graphics.LEFT);
		}

		// A perfect "100" is skipped at 20 and 21, leaving a short gap around the tick where
		// onTick swaps it for the empty bonus form.
		if (message != null && units != null && flashTimer > 10 && !((flashTimer == 20 || flashTimer == 21) && message.compareTo("100") == 0))
		{
			int frameIndex = screenId == 3 ? 8 : 3;

			int width = message.length() != 0 ? largeBoldFont.stringWidth(message) : 10 + frameWidth(frameIndex);

			int xPos = messageX - width/2;

			if (xPos < 0)
				xPos = 0;

			// Applied after the left clamp, this keeps the box on screen unless it is wider than
			// the screen, in which case xPos goes negative.
			xPos = Math.min(xPos,screenWidth - width);

			int height = message.length() != 0 ? largeBoldFont.getHeight() : Math.max(9,frameHeight(frameIndex));
			// The label sits above the shot point, clear of half of frame 12. If that would leave
			// the top edge, it is pinned to 0 when the point is in the lower half, or otherwise
			// moved below the point and clamped to the bottom.
			int yPos = messageY - 5 - frameHeight(12)/2 - height/2;

			if (yPos < 0)
			{
				if (messageY > screenHeight - messageY)
					yPos = 0; //draw above
				else
					yPos = Math.min(messageY + 5 + frameHeight(12)/2 - height/2,screenHeight - height); //draw below
			}

			drawFrame(g,12,xPos + width/2,yPos + height/2,Graphics.HCENTER | Graphics.VCENTER);

			if (message.length() != 0)
			{
				g.setFont(largeBoldFont);

				drawOutlinedString(g,message,xPos,yPos,Graphics.LEFT|Graphics.TOP,0xFF0000,0xFFFF00);

				g.setFont(boldFont);
			}
			else
			{
				// The empty message draws a red plus 9 pixels wide with 3-pixel arms, then the
				// shot icon, marking a shot that was not used up.
				g.setColor(16711680);
				g.fillRect(xPos,yPos + (Math.max(9,frameHeight(frameIndex)) - 3)/2,9,3);
				g.fillRect(xPos + 3,yPos + (Math.max(9,frameHeight(frameIndex)) - 9)/2,3,9);

				drawFrame(g,frameIndex,xPos + 9+1,yPos + Math.max(9,frameHeight(frameIndex))/2,Graphics.VCENTER|Graphics.LEFT);
			}
		}

		// This undoes the curtain translation, so the HUD, markers and menu draw at fixed
		// positions.
		g.translate(0,-g.getTranslateY());

		if (overlayShown) //redraw captured background below the play area
		{
			// The strip below screenHeight is repainted from the capture, covering anything the
			// shifted or clipped scene drew there.
			g.setClip(0,screenHeight,screenWidth,bufferHeight-screenHeight);

			g.drawImage(tempImage,0,0,Graphics.TOP|Graphics.LEFT);
		}

		g.setClip(0,0,screenWidth,bufferHeight);

		drawHud(g);

		drawCounter(g,score);

		drawGridCursor(g);

		drawMenu(g);
	}

	public final void handleInput()
	{
		// Once a result code is set, input is ignored.
		if (result >= 0)
			return;

		if (currentMenu < 0) //menu hidden
		{
			switch (keyCode)
			{
				case Canvas.FIRE:

					// The first press freezes the column and starts the down sweep. The second
					// freezes the row and launches the shot flyer, and onTick waits for that flyer
					// to finish before scoring.
					if (phase != 0 && phase != 1)
						return;

					if (phase == 0)
						phase = 1;
					else if (phase == 1)
					{
						phase = 2;

						if (screenId == 3)
						{
							requestMusic(2);

							addUnit(new Flyer(6,screenWidth/2,screenHeight,Graphics.BOTTOM|Graphics.HCENTER),1);
						}
						else
						{
							requestMusic(3);

							addUnit(new Flyer(0,screenWidth,screenHeight,Graphics.BOTTOM|Graphics.RIGHT),1);
						}

					}

					heldKey = 0;

					break;

				// Key 21 opens menu 0, and while it is open onTick skips sprite ticks, sweeping
				// and the flashTimer countdown.
				case 21:
				{
					stopMusic();

					currentMenu = 0;
					selectedItem = 0;

					heldKey = 0;

					setSoftKeys(selectCommand,backCommand);
					break;
				}
			}

			return;
		}

		//menu shown
		switch (keyCode)
		{
			case Canvas.UP:

				// Adding length-1 modulo length moves up with wrap-around; with 4 entries, row 0
				// becomes 3.
				selectedItem += menus[currentMenu].length - 1;

				selectedItem %= menus[currentMenu].length;

				break;

			case Canvas.DOWN:

				// Adding length first keeps the value non-negative; row 3 of 4 wraps to 0.
				selectedItem += menus[currentMenu].length;

				selectedItem++;

				selectedItem %= menus[currentMenu].length;

				break;

			case Canvas.FIRE:
			{
				if (menus[currentMenu][selectedItem][1] != 100)
				{
					Application.keyDelay = 10;

					if (menus[currentMenu][selectedItem][1] >= 0)
					{
						this.result = menus[currentMenu][selectedItem][1];

						return;
					}
					else if (menus[currentMenu][selectedItem][1] < -50) //option
					{
						int menuIndex = -50-menus[currentMenu][selectedItem][1];

						// The option steps through its menu's entries, wraps to 0 and is saved at
						// once; a change to slot 0 also stops the current music.
						saveData[menus[menuIndex][0][1]] += 1;

						saveData[menus[menuIndex][0][1]] %= menus[menuIndex].length;

						if (menus[menuIndex][0][1] == 0) //stop music when setting changed
							stopMusic();

						saveRecord();

						return;
					}
					else //menu
					{
						currentMenu = -menus[currentMenu][selectedItem][1];

						selectedItem = 0;
					}

					return;
				}

				//an entry with value 100 acts as "back"
			}

			// A back entry falls through to this case. From a submenu it returns to menu 0 on its
			// last entry, the one that opens menu 1; from menu 0 it closes the menu.
			case 21:
				if (currentMenu > 0)
				{
					currentMenu = 0;
					selectedItem = menus[0].length-1;
				}
				else
				{
					currentMenu = -1;
					setSoftKeys(okCommand,pauseCommand);
				}

				break;
		}
	}

	public final int getProximityScore()
	{
		// The score halves per cell of Manhattan distance: 0 cells gives 100, 1 gives 50, 3 gives
		// 12, and 7 or more give 0.
		int distance = (Math.abs(gridX - centerX) + Math.abs(gridY - centerY)) / cellSize;

		// Java uses only the low five bits of a shift count, so a distance of 32 would shift by 0
		// and return 100.
		if (distance > 31) //shift counts wrap around past 31
			return 0;

		return Math.max(0, 100 >> distance);
	}

	public final void onTick()
	{
		if (currentMenu < 0) //menu hidden
		{
			if (stateTimer >= 0 && flashTimer == 14)
			{
				if (screenId == 3)
					requestMusic(1);
				else
					requestMusic(4);
			}

			// The ending countdown runs only after the last message is gone. At 31 the sprites are
			// dropped, and at 0 the result becomes 26 if findRankSlot returns a non-negative
			// value, otherwise 4.
			if (stateTimer >= 0 && flashTimer < 10)
			{
				if (stateTimer == 36 && screenId == 3)
					requestMusic(1);

				if (stateTimer == 31)
					units = null;

				if (stateTimer > 0)
					stateTimer--;
				else
				{
					MenuScreens.menuIndex = 0;
					MenuScreens.itemIndex = 0;
					MenuScreens.menuScroll = 0;

					if (MenuScreens.findRankSlot() < 0)
						result = 4;
					else
						result = 26;
				}
			}

			if (units != null)
			{
				// Each flyer ticks; then finished flyers are nulled and later survivors shift left
				// by the count removed so far, because these loops stop at the first null.
				for (int i = 0; i < units.length; i++)
				{
					for (int j = 0; j < units[i].length && units[i][j] != null; j++)
						units[i][j].onTick();

					int removed = 0;

					for (int j = 0; j < units.length && units[i][j] != null; j++)
					{
						if (units[i][j].finished)
						{
							removed++;

							units[i][j] = null;
						}
						else if (removed > 0)
						{
							units[i][j-removed] = units[i][j];

							units[i][j] = null;
						}
					}
				}
			}

			// Scoring fires when the shot flyer's slot in layer 1 has emptied, flashTimer has run
			// out and the ending has not begun.
			if (phase == 2 && units != null && units[1][screenId == 3 ? 1 : 0] == null && stateTimer < 0 && flashTimer <= 0)
			{
				int value = getProximityScore();

				score += value;

				message = Integer.toString(value);

				flashTimer = 30;

				// A perfect 100 does not use up a shot.
				if (value != 100)
					remaining--;

				messageX = gridX;
				messageY = gridY;

				// With no shots left, stateTimer starts the ending: 65 ticks in mode 3 for the
				// curtain, otherwise 30.
				if (remaining > 0)
				{
					// The next target is drawn by rejection sampling inside a circle of radius
					// min(w,h)/3 around the screen centre; for example, 240 by 320 gives radius
					// 80.
					int radius = Math.min(screenWidth,screenHeight)/3;

					int maxVal = 2*radius;

					centerX = -radius + randomInt(maxVal);
					centerY = -radius + randomInt(maxVal);

					while (centerX*centerX + centerY*centerY >= radius*radius)
					{
						centerX = -radius + randomInt(maxVal);
						centerY = -radius + randomInt(maxVal);
					}

					centerX += screenWidth/2;
					centerY += screenHeight/2;

					gridX = centerX % cellSize;
					gridY = centerY % cellSize;
				}
				else
					stateTimer = screenId == 3 ? 65 : 30;
			}
		}

		handleInput();

		if (phase != 2 && currentMenu < 0) //keep scrolling
		{
			boolean done = false;

			if (phase == 0)
			{
				gridX += cellSize;

				if (gridX >= screenWidth)
					done = true;
			}
			else
			{
				gridY += cellSize;

				if (gridY >= screenHeight)
					done = true;
			}

			// A sweep that leaves the screen without FIRE costs a shot, scores nothing and moves
			// the target; phase 2 then just waits out flashTimer.
			if (done) //cursor left the screen
			{
				remaining--;

				phase = 2;

				if (remaining > 0)
				{
					int radius = Math.min(screenWidth,screenHeight)/3;

					int maxVal = 2*radius;

					centerX = -radius + randomInt(maxVal);
					centerY = -radius + randomInt(maxVal);

					while (centerX*centerX + centerY*centerY >= radius*radius)
					{
						centerX = -radius + randomInt(maxVal);
						centerY = -radius + randomInt(maxVal);
					}

					centerX += screenWidth/2;
					centerY += screenHeight/2;

					gridX = centerX % cellSize;
					gridY = centerY % cellSize;
				}
				else
					stateTimer = screenId == 3 ? 65 : 30;


				flashTimer = 30;
			}
		}

		// This runs after the scoring check. At 20 a perfect "100" becomes the empty bonus form,
		// and below 10 the message is cleared.
		if (currentMenu < 0 && flashTimer > 0) //hide message
		{
			flashTimer--;

			if (flashTimer == 20)
			{
				if (message != null && message.compareTo("100") == 0)
					message = "";
			}

			if (flashTimer < 10)
				message = null;

			if (stateTimer < 0 && currentMenu < 0 && flashTimer <= 0)
				phase = 0;
		}
	}

	public static final void addUnit(Flyer target, int index)
	{
		int j;

		// A full layer grows by ten, so the search below always finds a free slot; the first null
		// is used, which relies on the layer having no gaps.
		if (units[index][units[index].length - 1] != null)
		{
			Flyer[] oldUnit = units[index];

			units[index] = new Flyer[oldUnit.length + 10];

			System.arraycopy(oldUnit,0,units[index],0,oldUnit.length);
		}

		for (j = 0; units[index][j] != null; j++);

		units[index][j] = target;
	}
}
