/*
 * Walks to the hint tiles of map 1 and the story tiles of maps 3 and 5, then pages each dialog
 * away with fire. Dialogs raise screenMode and set menuState, while canvas.progress counts
 * finished dialogs so each is told once and in order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Hints, and the story dialogs of maps 3 and 5.
 */
public class StoryTest {

	/** Pages a dialog with fire until play returns; returns the pages shown. */
	static int page(GameCanvas canvas, int mode) throws Exception {
		int pages = 0;
		// At most five taps, so a dialog that never closes fails the assertions below instead of
		// looping forever.
		while (canvas.screenMode == mode && pages < 5) {
			Game.tap(Game.FIRE);
			pages++;
		}
		assertEquals(0, canvas.screenMode);
		assertEquals(-1, canvas.menuState);
		return pages;
	}

	@Test
	public void aHintShowsOnceAndFireClosesIt() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.place(9, 3);
		Game.tap(Game.DOWN);
		assertEquals(11, canvas.screenMode);
		assertEquals("the orange switch without the key", 1, canvas.hintIndex);
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.screenMode);
		// pickedUp[1] marks hint 1 as seen, which keeps it from reopening.
		assertTrue(canvas.pickedUp[1]);
		Game.tap(Game.DOWN, 2);
		assertEquals("seen, it does not reopen", 0, canvas.screenMode);
	}

	@Test
	public void theShutGateHintComesBack() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.place(9, 19);
		Game.tap(Game.DOWN);
		assertEquals(13, canvas.hintIndex);
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.screenMode);
		Game.tap(Game.DOWN);
		// Unlike hint 1, the shut goal's hint opens again.
		assertEquals(11, canvas.screenMode);
	}

	@Test
	public void mapThreeTellsItsThreeDialogsInTurn() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.goToMap(3);
		// Being placed beside the tile at 2,15 opens the first dialog without a key tap.
		Game.place(2, 14);
		assertEquals(5, canvas.screenMode);
		assertEquals(1, canvas.menuState);
		assertEquals(2, page(canvas, 5));
		assertEquals(1, canvas.progress);
		Game.frames(3);
		// Three more frames beside the tile leave the closed dialog shut.
		assertEquals("closed, it does not reopen", 0, canvas.screenMode);
		Game.place(5, 4);
		assertEquals(6, canvas.screenMode);
		assertEquals(101, canvas.menuState);
		assertEquals(2, page(canvas, 6));
		assertEquals(2, canvas.progress);
		assertEquals(0, canvas.mapTiles[5][5]);
		// Stepping away and back lets 2,14 trigger again, now the third dialog, which has already
		// cleared 2,15.
		Game.place(2, 13);
		Game.place(2, 14);
		assertEquals(7, canvas.screenMode);
		assertEquals(0, canvas.mapTiles[2][15]);
		assertEquals(2, page(canvas, 7));
		assertEquals(3, canvas.progress);
		Game.place(2, 13);
		Game.place(2, 14);
		assertEquals(0, canvas.screenMode);
	}

	@Test
	public void mapFiveOpensTheGateThenTheKeeperGivesBubbles() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.goToMap(5);
		// the keeper waits for the gate
		Game.place(1, 16);
		assertEquals(0, canvas.screenMode);
		// Below the gate at 7,3, which this dialog clears.
		Game.place(8, 3);
		assertEquals(8, canvas.screenMode);
		assertEquals(301, canvas.menuState);
		assertEquals(2, page(canvas, 8));
		assertEquals(4, canvas.progress);
		assertEquals(0, canvas.mapTiles[7][3]);
		Game.place(1, 16);
		assertEquals(9, canvas.screenMode);
		assertEquals(401, canvas.menuState);
		assertEquals(2, page(canvas, 9));
		assertEquals(5, canvas.progress);
		// The keeper's dialog puts itemC in the first collected slot.
		assertEquals(canvas.itemC, canvas.collected[0]);
		Game.place(2, 15);
		assertEquals(0, canvas.screenMode);
	}
}
