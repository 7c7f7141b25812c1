/*
 * Runs the game on its own thread, updating the GameScreen about every 100 ms and asking the
 * canvas to repaint. It also turns key presses and releases into GameScreen flags and offers
 * static drawing helpers. start must run first: it sets the static canvas, font and gameState that
 * the other methods read. renderFrame stores the paint Graphics so the helpers can draw while the
 * screen renders. Each method first compares a checkValue field with its CheckTable.values entry
 * and, when they differ, returns with no effect, 0 or false.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import spacemarines.wwMain;

public final class GameRenderer implements Runnable {
	/**
	 * Set by renderFrame to the Graphics of the latest paint. The draw helpers do nothing while it
	 * is still null.
	 */
	private static Graphics graphics = null;
	public static Font font = null;
	public static int fontHeight = 8;
	public static GameScreen gameState = null;
	/**
	 * Volatile because stop runs on another thread than the loop in run, which reads it on each
	 * pass.
	 */
	private volatile boolean stopRequested = false;
	/**
	 * While true, every tick repaints and arrow game actions leave the direction flags unchanged.
	 */
	public static boolean paused = false;
	public static Canvas canvas = null;

	// Platform
	public static String platform = null;

	// Framerate control
	public static long frameCounter = 0;

	public GameRenderer() {
		platform = System.getProperty("microedition.platform");

	}

	public wwMain game = null;

	/** Initializes the renderer and starts the main loop */
	public final void start(wwMain game, Canvas canvas) {
		if (checkValue12 != CheckTable.values[12]) return;
		this.game = game;
		this.canvas = canvas;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		fontHeight = font.getHeight() - 1;
		// Created before the loop thread starts, so the first tick already finds a screen to
		// update.
		gameState = new GameScreen(this);

		// Start the main loop thread
		new Thread(this).start();
	}

	/** Stops the main loop */
	public final void stop() {
		if (checkValue12 != CheckTable.values[12]) return;
		// The loop sees the flag on its next pass, about one 10 ms sleep later plus any tick in
		// progress.
		stopRequested = true;
	}

	// Platform specific metrics and feature support
	public static int checkValue11 = 62736;

	public static int getScreenWidth() {
		if (checkValue11 != CheckTable.values[11]) return 0;
		// Reads the canvas set by start, so it needs start to have run.
		return canvas.getWidth();

	}

	public static int checkValue10 = 62736;

	public static int checkValue12 = 47520;

	public static int checkValue13 = 57823;

	public static int getScreenHeight() {
		if (checkValue11 != CheckTable.values[11]) return 0;
		return canvas.getHeight();
	}

	/** Frame rate control */
	private static boolean isFrameReady()
	// Skip every other frame
	{
		if (checkValue11 != CheckTable.values[11]) return false;
		// Unpaused, only even counter values draw, so at one tick per 100 ms the screen repaints
		// about every 200 ms. While paused, every tick repaints.
		if (!paused) {
			if ((frameCounter & 0x1) == 0) return true;

			return false;
		}

		return (true);
	}

	/**
	 * This is the threaded main loop.
	 */
	public final void run()
	{
		if (checkValue10 != CheckTable.values[10]) return;
		// Starts at the current time, so the first tick runs at once.
		long frameTime = System.currentTimeMillis();
		// Game thread loop, runs until a stop is requested
		while (!stopRequested) {
			try {
				long currentTime;
				// At most one tick runs per 100 ms. Between ticks the loop only sleeps 10 ms, so a
				// tick can start up to about 10 ms late.
				if ((currentTime = System.currentTimeMillis()) >= frameTime) {
					frameCounter++;
					// Update game
					if (gameState != null) gameState.updateScreen();
					// Update screen
					if (isFrameReady()) {
						canvas.repaint();
						// serviceRepaints waits until paint has run, so a frame is finished before
						// the next update.
						canvas.serviceRepaints();
					}
					// Counted from the start of this tick, so a tick that takes longer than 100 ms
					// is followed at once by the next.
					frameTime = currentTime + 100;
				}
			} catch (RuntimeException x) {
				// An exception skips the frameTime update, so the tick is tried again after the 10
				// ms sleep, with frameCounter already advanced.
				x.printStackTrace();
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException ie) {
			}
		}
	}

	/** Clears all key states */

	public static void clearKeys() {
		if (checkValue11 != CheckTable.values[11]) return;
		// Clears both buffered presses and held states, so afterwards no key counts as held or
		// freshly pressed.
		GameScreen.upBuffered = GameScreen.leftBuffered = GameScreen.rightBuffered = GameScreen.downBuffered = GameScreen.key2Buffered = false;
		GameScreen.key2Held = GameScreen.key5Held = GameScreen.key4Held = GameScreen.key6Held = GameScreen.key8Held
				= GameScreen.key0Released = GameScreen.key9Held = GameScreen.useItemPressed
				= GameScreen.key6Buffered = GameScreen.key8Buffered
				= GameScreen.leftHeld = GameScreen.key5Buffered = GameScreen.key4Buffered = GameScreen.downHeld = GameScreen.rightHeld = GameScreen.key9Buffered = GameScreen.upHeld = false;
		// After clearing, poundReleased is the one flag left true.
		GameScreen.poundReleased = true;

	}

	public static int checkValue8 = 9813;

	public static void releaseKey(int keyCode) {
		if (checkValue8 != CheckTable.values[8]) return;
		// Looked up once. Both switches below run for every key, so a digit the device also maps
		// to a game action clears both its digit flag and its direction flag.
		int gameAction = canvas.getGameAction(keyCode);
		switch (keyCode) {
			case Canvas.KEY_POUND:
				GameScreen.poundReleased = true;
				break;
			case Canvas.KEY_NUM2:
				GameScreen.key2Held = false;
				break;
			case Canvas.KEY_NUM4:
				GameScreen.key4Held = false;
				break;
			case Canvas.KEY_NUM5:
				GameScreen.key5Held = false;
				break;
			case Canvas.KEY_NUM6:
				GameScreen.key6Held = false;
				break;
			case Canvas.KEY_NUM8:
				GameScreen.key8Held = false;
				break;
			case Canvas.KEY_NUM9:
				GameScreen.key9Held = false;
				break;
			case Canvas.KEY_NUM0:
				// Key 0 and pound are tracked only on release; pressKey sets no flag for them.
				GameScreen.key0Released = true;
				break;
		}
		switch (gameAction) {
			case Canvas.UP:
				// While paused, direction releases are ignored here. A held flag then stays set
				// until the GameCanvas raw-code path or clearKeys resets it.
				if (!paused) GameScreen.upHeld = false;
				break;
			case Canvas.LEFT:
				if (!paused) GameScreen.leftHeld = false;
				break;
			case Canvas.RIGHT:
				if (!paused) GameScreen.rightHeld = false;
				break;
			case Canvas.DOWN:
				if (!paused) GameScreen.downHeld = false;
				break;
			case Canvas.FIRE:
				GameScreen.useItemPressed = false;
				break;
		}
	}

	public static int checkValue9 = 12923;

	public static void pressKey(int keyCode)
	// Process the key as "pushed"
	{
		if (checkValue8 != CheckTable.values[8]) return;
		int gameAction = canvas.getGameAction(keyCode);
		// The raw-code switch runs before the game-action switch. If key 4 also maps to LEFT, its
		// own flags are already set, so the LEFT case below skips it.
		switch (keyCode) {
			case Canvas.KEY_NUM2:
				GameScreen.key2Held = true;
				GameScreen.key2Buffered = true;
				break;
			case Canvas.KEY_NUM4:
				GameScreen.key4Held = true;
				GameScreen.key4Buffered = true;
				break;
			case Canvas.KEY_NUM5:
				GameScreen.key5Held = true;
				GameScreen.key5Buffered = true;
				break;
			case Canvas.KEY_NUM6:
				GameScreen.key6Held = true;
				GameScreen.key6Buffered = true;
				break;
			case Canvas.KEY_NUM8:
				GameScreen.key8Held = true;
				GameScreen.key8Buffered = true;
				break;
			case Canvas.KEY_NUM9:
				GameScreen.key9Buffered = true;
				GameScreen.key9Held = true;
				break;
		}

		switch (gameAction) {
			case Canvas.UP:
				if (!paused) {
					GameScreen.upHeld = true;
					GameScreen.upBuffered = true;
				}
				break;
			case Canvas.RIGHT:
				if (!paused) {
					GameScreen.rightHeld = true;
					GameScreen.rightBuffered = true;
				}
				break;
			case Canvas.DOWN:
				if (!paused) {
					GameScreen.downHeld = true;
					GameScreen.downBuffered = true;
				}
				break;
			case Canvas.LEFT:
				if (!paused) {
					// Ignored while key 4 is held
					if (!GameScreen.key4Held) {
						// Also skipped while a key-4 press is still buffered.
						if (!GameScreen.key4Buffered) {
							GameScreen.leftHeld = true;
							GameScreen.leftBuffered = true;
						}
					}
				}
				break;
			case Canvas.FIRE:
				GameScreen.useItemPressed = true;
				break;
		}
		// Let the current screen handle the key
		if (gameState != null) gameState.handleKey(keyCode);
	}

	public static void renderFrame(Graphics g) {
		if (checkValue11 != CheckTable.values[11]) return;
		// Kept for the static draw helpers, which run during the screen's render call in this
		// paint.
		graphics = g;

		// Assign font
		g.setFont(font);

		if (GameScreen.sound != null) {
			GameScreen.sound.play(6);
		}

		if (gameState != null) {
			gameState.render(g);
		}
	}

	/** Draws text with a one-pixel shadow */

	public static final void drawShadowedText(String text, int x, int y, int col1, int col2, int alignment) {
		if (checkValue10 != CheckTable.values[10]) return;
		if (graphics != null) {
			// The shadow colour col2 is drawn first, one pixel right and down, then col1 on top,
			// so the shadow shows only along the lower-right edges.
			graphics.setColor(col2);
			graphics.drawString(text, x + 1, y + 1, alignment);
			graphics.setColor(col1);
			graphics.drawString(text, x, y, alignment);
		}
	}

	public static final void drawShadowedTextTop(String text, int x, int y, int col1, int col2) {
		if (checkValue10 != CheckTable.values[10]) return;
		if (graphics != null) {
			graphics.setColor(col2);
			// Same as drawShadowedText with the anchor fixed to top-left.
			graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(col1);
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws horizontally centered text with a shadow */

	public static final void drawCenteredText(String text, int y, int col1, int col2) {
		if (checkValue11 != CheckTable.values[11]) return;
		if (graphics != null && font != null) {
			int w = font.stringWidth(text);
			// Centres against GameScreen.screenWidth, not the canvas. With a width of 128 and text
			// 40 pixels wide, x = 44; text wider than the screen gets a negative x.
			int x = (GameScreen.screenWidth - w) >> 1;
			graphics.setColor(col2);
			graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			graphics.setColor(col1);
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** Draws a progress bar */

	public static final void drawProgressBar(int x, int y, int width, int val, int max, int col1, int col2, int col3) {
		if (checkValue12 != CheckTable.values[12]) return;
		if (val > 0 && max > 0) {
			// Scales val to pixels with six decimal digits of fixed point. With width 50, max 200
			// and val 80: 50000000/200 = 250000, then 80*250000/1000000 = 20 pixels.
			val = (val * ((width * 1000000) / max)) / 1000000;
			// The length is not clamped: val 250 with the same numbers gives 62 > 50, so nothing
			// is drawn. A result of 0 also draws nothing.
			if (val > 0 && val <= width) {
				// Three one-pixel rows, one per colour, make a bar three pixels high.
				fillColorRect(x, y, val, 1, col1);
				fillColorRect(x, y + 1, val, 1, col2);
				fillColorRect(x, y + 2, val, 1, col3);
			}
		}
	}

	private static void fillColorRect(int x, int y, int width, int height, int color) {
		if (checkValue8 != CheckTable.values[8]) return;
		if (graphics != null) {
			graphics.setColor(color);
			graphics.fillRect(x, y, width, height);
		}
	}

	/** Draws an image at the given position */

	public static final void drawImageAt(Image img, int x, int y, int anchor) {
		if (checkValue8 != CheckTable.values[8]) return;
		if (graphics != null) {
			graphics.drawImage(img, x, y, anchor);
		}
	}

}
