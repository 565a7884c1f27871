/*
 * Drives the running MIDlet through its key handlers and checks the screen, menu and text-offset
 * fields it leaves on the canvas. Each test gets the canvas from Game.launch, Game.start or
 * Game.newGame, and OceanSprite.getInstance gives the MIDlet so lifecycle methods can be called as
 * the host would. The sound test reads the resource with Java Sound.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;

import org.junit.Test;

/**
 * Start, the main menu, help and about, exit, the AMS's pause and the effect sound.
 */
public class MenuTest {

	@Test
	public void splashScreensLoadTheMenuThenShowIt() throws Exception {
		final GameCanvas canvas = Game.launch();
		// Each distinct screenState is added once in first-seen order, so the string check pins
		// both the set of splash states and their order.
		final Vector seen = new Vector();
		Game.waitUntil("the main menu", new Game.Check() {
			public boolean done() {
				Integer state = new Integer(canvas.screenState);
				if (!seen.contains(state)) {
					seen.addElement(state);
				}
				return canvas.screenState == 0;
			}
		});
		// Vector.toString joins the Integer elements with commas inside brackets.
		assertEquals("[-3, -2, -1, 0]", seen.toString());
		assertEquals(2, canvas.loadStage);
		assertNotNull("logos", canvas.sprites[1]);
		assertNotNull("menu background", canvas.sprites[5]);
		assertEquals(176, canvas.screenWidth);
		assertEquals(220, canvas.screenHeight);
	}

	@Test
	public void menuWrapsBothWays() throws Exception {
		GameCanvas canvas = Game.start();
		Game.tap(Game.UP);
		// Up from the first entry lands on index 5, so the menu has six entries; left and right
		// act as up and down.
		assertEquals(5, canvas.menuIndex);
		Game.tap(Game.DOWN);
		assertEquals(0, canvas.menuIndex);
		Game.tap(Game.LEFT);
		assertEquals(5, canvas.menuIndex);
		Game.tap(Game.RIGHT);
		assertEquals(0, canvas.menuIndex);
		// keypad 2 is no menu key
		Game.tap(GameCanvas.KEY_NUM2);
		assertEquals(0, canvas.menuIndex);
	}

	@Test
	public void helpScrollsWithinItsBoundsAndClosesWithFire() throws Exception {
		GameCanvas canvas = Game.start();
		// Entry 3 opens help, screen 7.
		Game.tap(Game.DOWN, 3);
		Game.tap(Game.FIRE);
		assertEquals(7, canvas.screenState);
		Game.tap(Game.UP);
		assertEquals(0, canvas.textOffset);
		// The text moves 100 per step: eight taps would give 800, so 600 is the bottom limit, and
		// one tap up gives 500.
		Game.tap(Game.DOWN, 8);
		assertEquals(600, canvas.textOffset);
		Game.tap(Game.UP);
		assertEquals(500, canvas.textOffset);
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.screenState);
	}

	@Test
	public void aboutScrollsWithinItsBoundsAndClosesWithCancel() throws Exception {
		GameCanvas canvas = Game.start();
		Game.tap(Game.DOWN, 4);
		Game.tap(Game.FIRE);
		assertEquals(8, canvas.screenState);
		// Eleven steps of 100 would give 1100, but about stops at 900; eleven steps back stop at
		// 0.
		Game.tap(Game.RIGHT, 11);
		assertEquals(900, canvas.textOffset);
		Game.tap(Game.LEFT, 11);
		assertEquals(0, canvas.textOffset);
		Game.tap(Game.CANCEL);
		assertEquals(0, canvas.screenState);
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		GameCanvas canvas = Game.start();
		OceanSprite midlet = OceanSprite.getInstance();
		// Up from entry 0 wraps to entry 5, the exit entry.
		Game.tap(Game.UP);
		canvas.keyPressed(Game.FIRE);
		// destroyApp drops the loop before notifyDestroyed tells the host: wait for both
		Game.waitUntil("exit", new Game.Check() {
			public boolean done() {
				return midlet.gameLoop == null && org.microemu.MIDletBridge.getCurrentMIDlet() != midlet;
			}
		});
		assertFalse(canvas.running);
		// Screen 9 follows exit, and sprites[5], the menu background checked in the splash test,
		// is released.
		assertEquals(9, canvas.screenState);
		assertNull("images released", canvas.sprites[5]);
		// the host has gone back to its launcher
		assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
	}

	@Test
	public void pauseFreezesTheGameUntilCancel() throws Exception {
		GameCanvas canvas = Game.newGame();
		OceanSprite midlet = OceanSprite.getInstance();
		midlet.pauseApp();
		assertTrue(canvas.audioPaused);
		// The sleeps give the game thread time to run; menuTicks staying the same across 400 ms
		// shows the loop is stopped while paused.
		Thread.sleep(300);
		int ticks = canvas.menuTicks;
		int x = canvas.actors[0].getX();
		canvas.keyPressed(Game.DOWN);
		canvas.keyReleased(Game.DOWN);
		canvas.keyPressed(Game.SELECT);
		Thread.sleep(400);
		assertEquals(ticks, canvas.menuTicks);
		// the AMS resuming does not start the loop again
		midlet.startApp();
		assertTrue(canvas.paused);
		canvas.keyPressed(Game.CANCEL);
		Game.waitUntil("resume", new Game.Check() {
			public boolean done() {
				return !canvas.paused;
			}
		});
		// Two frames without movement show the DOWN pressed during the pause was dropped; a fresh
		// DOWN then swims right.
		Game.frames(2);
		assertEquals("keys pressed while paused are dropped", x, canvas.actors[0].getX());
		assertEquals(1, canvas.screenState);
		Game.tap(Game.DOWN);
		assertTrue(canvas.actors[0].getX() > x);
	}

	@Test
	public void effectSoundIsAShortWavThePlayerCanOpen() throws Exception {
		// Launching creates the MIDlet whose sound field is read below.
		Game.launch();
		InputStream stream = getClass().getResourceAsStream("/get.wav");
		AudioInputStream audio = AudioSystem.getAudioInputStream(new java.io.BufferedInputStream(stream));
		AudioFormat format = audio.getFormat();
		// Length in seconds is frames over frame rate; 8820 frames at 44100 per second is 0.2 s,
		// inside the 0.05 to 1 s range.
		float seconds = audio.getFrameLength() / format.getFrameRate();
		assertTrue(seconds > 0.05f && seconds < 1f);
		// Where the machine has an audio line, SoundPlayer holds MicroEmulator's player
		if (AudioSystem.isLineSupported(new DataLine.Info(Clip.class, format))) {
			assertNotNull(OceanSprite.getInstance().sound.player);
		}
	}
}
