/*
 * Gives the player all six tools, equips one and uses it beside the tile it works on. give fills
 * collected with 1 to 6 inside Game.between; each test then places the player and taps fire,
 * reading the changed tiles, GameLoop.moveStep or the player sprite's tag and animation fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The inventory and the six tools, each used where its tile is.
 */
public class ToolsTest {

	static void give(final GameCanvas canvas, final int equipped) throws Exception {
		Game.between(new Runnable() {
			public void run() {
				for (int index = 0; index < 6; index++) {
					canvas.collected[index] = index + 1;
				}
				// The numbers match the tests below: 1 hook, 2 hammer, 3 bubble, 4 flippers, 5
				// blade, 6 pearl.
				canvas.equippedTool = equipped;
			}
		});
	}

	@Test
	public void inventoryOpensMovesEquipsQueuesAndCloses() throws Exception {
		GameCanvas canvas = Game.newGame();
		give(canvas, 0);
		// Keypad 3 opens the inventory, screen mode 2, with selection 7.
		Game.tap(GameCanvas.KEY_NUM3);
		assertEquals(2, canvas.screenMode);
		assertEquals(7, canvas.inventorySel);
		Game.tap(Game.DOWN);
		// Down from 7 to 8 sets inventoryState to 1; up returns it to 0.
		assertEquals(8, canvas.inventorySel);
		assertEquals(1, canvas.inventoryState);
		Game.tap(Game.UP);
		assertEquals(0, canvas.inventoryState);
		Game.tap(Game.RIGHT);
		Game.tap(Game.DOWN);
		// Right then down lands on 2; fire equips it, right then moves three ahead to 5, and
		// keypad 1 queues it.
		assertEquals(2, canvas.inventorySel);
		Game.tap(Game.FIRE);
		assertEquals(2, canvas.equippedTool);
		Game.tap(Game.RIGHT);
		assertEquals(5, canvas.inventorySel);
		Game.tap(GameCanvas.KEY_NUM1);
		assertEquals(5, canvas.queuedTool);
		// in the inventory the game stands still
		int ticks = canvas.menuTicks;
		int x = canvas.actors[1].getX();
		Game.frames(3);
		// menuTicks still counts while the creature in slot 1 keeps its x, so only play is frozen.
		assertTrue(canvas.menuTicks > ticks);
		assertEquals(x, canvas.actors[1].getX());
		Game.tap(Game.CANCEL);
		assertEquals(0, canvas.screenMode);
		// Pound opens and closes the inventory and leaves play on screen 1.
		Game.tap(GameCanvas.KEY_POUND);
		assertEquals(2, canvas.screenMode);
		Game.tap(GameCanvas.KEY_POUND);
		assertEquals(0, canvas.screenMode);
		assertEquals(1, canvas.screenState);
	}

	@Test
	public void hookPullsTheLeverAndItsBlockFallsToTheFloor() throws Exception {
		GameCanvas canvas = Game.newGame();
		give(canvas, 1);
		Game.place(4, 15);
		Game.tap(Game.FIRE);
		// Thirty frames let the block fall: 1,8 empties and 3,8 holds 45, while 4,14 becomes 47.
		Game.frames(30);
		assertEquals(47, canvas.mapTiles[4][14]);
		assertEquals(0, canvas.mapTiles[1][8]);
		assertEquals(45, canvas.mapTiles[3][8]);
		// once a level
		Game.place(4, 14);
		Game.tap(Game.FIRE);
		// A second pull on the same level leaves pushState at -1.
		assertEquals(-1, canvas.pushState);
	}

	@Test
	public void hammerBreaksTheRockInThreeFrames() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.goToMap(2);
		give(canvas, 2);
		Game.place(9, 10);
		Game.tap(Game.FIRE);
		Game.frames(3);
		assertEquals(0, canvas.mapTiles[9][11]);
		// Down swims right, six taps carrying the player to column 11 or beyond, where the rock
		// was.
		Game.tap(Game.DOWN, 6);
		assertTrue("the way is open", Game.cell()[1] >= 11);
	}

	@Test
	public void bubbleHangsAheadTurnsACreatureAndVanishes() throws Exception {
		GameCanvas canvas = Game.newGame();
		give(canvas, 3);
		// map 1's patrol walks left along the floor towards the player
		Game.place(9, 5);
		Game.tap(Game.FIRE);
		assertEquals(1, canvas.extraActorCount);
		// The bubble appears one 20-pixel cell ahead, within 2 pixels.
		assertEquals(canvas.actors[0].getX() + 20, canvas.extraActors[0].getX(), 2);
		Game.waitUntil("the patrol turns", new Game.Check() {
			public boolean done() {
				return Game.canvas.actors[1].getSequenceIndex() == 1;
			}
		});
		// The patrol turns before reaching the player, so no life is lost.
		assertEquals(5, canvas.lifeCount);
		Game.waitUntil("the bubble vanishes", new Game.Check() {
			public boolean done() {
				return Game.canvas.extraActors[0].animationCounter == -1;
			}
		});
	}

	@Test
	public void flippersDoubleTheStepUntilAnotherTool() throws Exception {
		GameCanvas canvas = Game.newGame();
		give(canvas, 4);
		Game.tap(Game.FIRE);
		int x = canvas.actors[0].getX() - canvas.scrollX;
		Game.tap(Game.DOWN);
		// Flippers double the 5-pixel step to 10.
		assertEquals(x + 10, canvas.actors[0].getX() - canvas.scrollX);
		Game.between(new Runnable() {
			public void run() {
				Game.canvas.equippedTool = 3;
			}
		});
		Game.tap(Game.FIRE);
		// Using another tool sets the static moveStep back to 5.
		assertEquals(5, GameLoop.moveStep);
	}

	@Test
	public void bladeCutsTheWeedInOneAttack() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.goToMap(4);
		give(canvas, 5);
		Game.place(9, 10);
		// walking into the weed on the floor
		Game.tap(Game.DOWN);
		// The weed blocks the move and the sprite stays on sequence 0.
		assertEquals(0, canvas.actors[0].getSequenceIndex());
		Game.tap(Game.FIRE);
		Game.frames(3);
		// Within three frames of the blade, the weed cell becomes 104.
		assertEquals(104, canvas.mapTiles[9][11]);
	}

	@Test
	public void pearlTransformsAtTheNearestShrineForTenSeconds() throws Exception {
		final GameCanvas canvas = Game.newGame();
		give(canvas, 6);
		Game.tap(Game.FIRE);
		assertEquals("map 1's shrine is 61", 1, canvas.actors[0].userTag);
		final boolean[] blinked = new boolean[1];
		Game.waitUntil("the sprite turns back", new Game.Check() {
			public boolean done() {
				// Records whether animationCounter was ever -1 during the wait, since the blink
				// may be over when the tag returns to 0.
				blinked[0] |= canvas.actors[0].animationCounter == -1;
				return canvas.actors[0].userTag == 0;
			}
		});
		assertTrue(blinked[0]);
		// once a level
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.actors[0].userTag);
	}

	@Test
	public void aToolIsIgnoredMidTurn() throws Exception {
		GameCanvas canvas = Game.newGame();
		give(canvas, 4);
		// facing right, up turns the sprite left over several frames
		Game.tap(Game.UP);
		// Frames 4 to 6 lie mid-turn between facing right and facing left.
		assertTrue(canvas.actors[0].getFrameIndex() > 3 && canvas.actors[0].getFrameIndex() < 7);
		Game.tap(Game.FIRE);
		// moveStep staying 5 shows the flippers were not applied.
		assertEquals(5, GameLoop.moveStep);
	}
}
