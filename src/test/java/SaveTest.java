/*
 * Saves and loads through the same menus a player uses and checks that the canvas fields come
 * back. Screen mode 10 is the save menu, whose menuState counts slots from 1001; screen 5 is the
 * load menu reached from the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Saving beside a save shell, loading from the main menu, and the options.
 */
public class SaveTest {

	/** From play: the main menu, Load, the slot, fire. */
	static void load(GameCanvas canvas, int slot) throws Exception {
		Game.tap(Game.SELECT);
		// Down moves from entry 0 to the Load entry.
		Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		assertEquals(5, canvas.screenState);
		// Right taps pick the slot, counted from 0.
		Game.tap(Game.RIGHT, slot);
		Game.tap(Game.FIRE);
		Game.waitForPlay();
	}

	@Test
	public void savedInSlotTwoTheGameComesBackFromLoad() throws Exception {
		final GameCanvas canvas = Game.newGame();
		Game.goToMap(2);
		// Each restored field gets its own distinct value, so a mixed-up field shows.
		Game.between(new Runnable() {
			public void run() {
				canvas.lifeCount = 3;
				canvas.collected[0] = 2;
				canvas.collected[1] = 4;
				canvas.equippedTool = 2;
				canvas.queuedTool = 4;
			}
		});
		// beside map 2's save shell at row 8, column 2
		Game.place(8, 3);
		Game.tap(Game.FIRE);
		assertEquals(10, canvas.screenMode);
		assertEquals(1001, canvas.menuState);
		// Right moves from 1001 to 1002, the second slot, which load(canvas, 1) later reads.
		Game.tap(Game.RIGHT);
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.screenMode);
		assertEquals(-1, canvas.menuState);
		// Moving to map 3 first means map 2 after loading can only come from the save.
		Game.goToMap(3);
		load(canvas, 1);
		assertEquals(2, canvas.mapNumber);
		assertEquals(44, canvas.mapTiles[8][2]);
		assertEquals(3, canvas.lifeCount);
		assertEquals(2, canvas.collected[0]);
		assertEquals(4, canvas.collected[1]);
		assertEquals(2, canvas.equippedTool);
		assertEquals(4, canvas.queuedTool);
	}

	@Test
	public void loadingAnEmptySlotStartsANewGame() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.goToMap(4);
		load(canvas, 2);
		// An empty slot leaves loadingFlag at 0 and play starts as a new game on map 1 with five
		// lives.
		assertEquals(0, canvas.loadingFlag);
		assertEquals(1, canvas.mapNumber);
		assertEquals(5, canvas.lifeCount);
	}

	@Test
	public void cancelInTheSaveMenuSavesNothing() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.goToMap(2);
		Game.place(8, 1);
		Game.tap(Game.FIRE);
		assertEquals(10, canvas.screenMode);
		Game.tap(Game.LEFT);
		// Left from 1001 wraps to 1003, so there are three slots.
		assertEquals("slots wrap", 1003, canvas.menuState);
		Game.tap(Game.CANCEL);
		assertEquals(0, canvas.screenMode);
		for (int slot = 0; slot < 3; slot++) {
			// loadSlot is called directly on each of the three slots.
			canvas.loadSlot(slot);
			assertEquals(0, canvas.loadingFlag);
		}
	}

	@Test
	public void soundOffIsKeptWithFireAndUndoneWithCancel() throws Exception {
		GameCanvas canvas = Game.start();
		SoundPlayer sound = OceanSprite.getInstance().sound;
		Game.tap(Game.DOWN, 2);
		Game.tap(Game.FIRE);
		assertEquals(6, canvas.screenState);
		Game.tap(Game.DOWN);
		// Turning sound off takes effect at once; cancel turns it back on and leaves soundOn at 1.
		assertFalse(sound.enabled);
		Game.tap(Game.CANCEL);
		assertTrue(sound.enabled);
		assertEquals(1, canvas.soundOn);
		Game.tap(Game.FIRE);
		Game.tap(Game.DOWN);
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.screenState);
		assertFalse(sound.enabled);
		assertEquals(0, canvas.soundOn);
	}

	@Test
	public void hardDifficultyGivesThreeLives() throws Exception {
		GameCanvas canvas = Game.start();
		Game.tap(Game.DOWN, 2);
		Game.tap(Game.FIRE);
		// Right then down sets chosenDifficulty to 1, and only fire copies it into difficulty.
		Game.tap(Game.RIGHT);
		Game.tap(Game.DOWN);
		assertEquals(1, canvas.chosenDifficulty);
		Game.tap(Game.FIRE);
		assertEquals(1, canvas.difficulty);
		// Up twice from entry 2 reaches the first entry, which starts a new game, here with three
		// lives.
		Game.tap(Game.UP, 2);
		Game.tap(Game.FIRE);
		Game.waitForPlay();
		assertEquals(3, canvas.lifeCount);
	}
}
