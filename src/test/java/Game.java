/*
 * Drives the real MIDlet in tests. launch runs MicroEmulator's Headless host on its own thread
 * with record stores in memory, then polls the Display until a GameCanvas is current. Every wait
 * polls a Check every 10 ms and fails after 15 seconds. frames counts frames by menuTicks, and
 * changes to game state go through between, which holds the loop paused while they run.
 */
import javax.microedition.lcdui.Display;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's Headless host, as a phone would, and plays
 * it through the canvas's own key handlers.
 */
class Game {

	/**
	 * The raw codes GameCanvas maps: -1..-4 arrows, -5 fire, -6 and -7 the soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, CANCEL = -7;

	/**
	 * Canvas of the most recently launched MIDlet.
	 */
	static GameCanvas canvas;

	/**
	 * A fresh MIDlet, waited for until its main menu shows. The statics a new VM would start with
	 * are put back, and the previous MIDlet's loop is stopped.
	 */
	static GameCanvas start() throws Exception {
		launch();
		waitUntil("the main menu", new Check() {
			public boolean done() {
				return canvas.screenState == 0;
			}
		});
		return canvas;
	}

	/** Starts a fresh MIDlet and returns its canvas as soon as it is shown. */
	static GameCanvas launch() throws Exception {
		if (canvas != null) {
			canvas.running = false;
			// Cleared as well, so a loop left paused does not stay paused.
			canvas.paused = false;
		}
		// Statics survive between launches in one VM, so they are reset by hand.
		GameCanvas.restoreFlag = 0;
		GameLoop.moveStep = 5;
		GameLoop.tickCount = 0;
		// The previous instance is kept so the wait below accepts only a new MIDlet.
		OceanSprite before = OceanSprite.getInstance();
		new Thread() {
			public void run() {
				Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "OceanSprite" });
			}
		}.start();
		waitUntil("the MIDlet starts", new Check() {
			public boolean done() {
				OceanSprite midlet = OceanSprite.getInstance();
				return midlet != null && midlet != before
						&& Display.getDisplay(midlet).getCurrent() instanceof GameCanvas;
			}
		});
		canvas = (GameCanvas) Display.getDisplay(OceanSprite.getInstance()).getCurrent();
		return canvas;
	}

	/** New game from the main menu, waited for until map 1 is in play. */
	static GameCanvas newGame() throws Exception {
		start();
		tap(FIRE);
		waitForPlay();
		return canvas;
	}

	static void waitForPlay() throws Exception {
		waitUntil("play", new Check() {
			public boolean done() {
				return canvas.screenState == 1 && canvas.screenMode == 0 && canvas.transition == 0;
			}
		});
	}

	/**
	 * One press and release just after a frame has read the keys, then two frames so the loop has
	 * acted on it.
	 */
	static void tap(int keyCode) throws Exception {
		frames(1);
		Thread.sleep(30);
		// Press and release come together, so held is set and cleared at once, and only the
		// per-frame flags carry the key.
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		frames(2);
	}

	static void tap(int keyCode, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			tap(keyCode);
		}
	}

	static void frames(final int count) throws Exception {
		final int start = canvas.menuTicks;
		waitUntil(count + " frames", new Check() {
			public boolean done() {
				// A counter that drops, as when it is reset, also ends the wait instead of waiting
				// for it to climb past start.
				return canvas.menuTicks - start >= count || canvas.menuTicks < start;
			}
		});
	}

	/**
	 * Runs a change to the game between frames: the loop is held paused while it runs. Returns
	 * once a whole frame has run after it.
	 */
	static void between(Runnable change) throws Exception {
		canvas.paused = true;
		// Gives a frame in progress time to finish before the change runs.
		Thread.sleep(250);
		change.run();
		canvas.paused = false;
		frames(2);
	}

	/** Puts the player at a map cell, between frames, and lets it settle into its pose. */
	static void place(final int row, final int col) throws Exception {
		between(new Runnable() {
			public void run() {
				Sprite player = canvas.actors[0];
				player.setShiftX(0);
				player.setShiftY(0);
				// Same placement formula as loadMap: cell times 20 plus scroll.
				player.setPosition(col * 20 + canvas.scrollX, row * 20 + canvas.scrollY);
			}
		});
		frames(4);
	}

	/** The map cell of the player's top-left corner, as {row, col}. */
	static int[] cell() {
		// Integer division, so any pixel inside a cell maps to that cell.
		return new int[] { (canvas.actors[0].getY() - canvas.scrollY) / 20, (canvas.actors[0].getX() - canvas.scrollX) / 20 };
	}

	/** Starts map n through GameLoop's next-map fade, as reaching a goal does. */
	static void goToMap(final int n) throws Exception {
		between(new Runnable() {
			public void run() {
				canvas.mapNumber = n;
				canvas.nextState = 5;
				canvas.screenMode = -1;
				canvas.transition = GameCanvas.TRANSITION_START;
			}
		});
		waitForPlay();
	}

	interface Check {
		boolean done();
	}

	static void waitUntil(String what, Check check) throws Exception {
		// Deadline of 15 seconds from the first check.
		long end = System.currentTimeMillis() + 15000;
		while (!check.done()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(10);
		}
	}
}
