/*
 * Checks contact damage by playing real frames through Game. meet drops the player onto a creature
 * between frames, and the assertions then read lifeCount, screenState and creature positions. Each
 * test starts its own MIDlet with a new game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Creatures hurting the player, the hit cooldown, game over, and turning at walls.
 */
public class CreaturesTest {

	/** Puts the player on the creature in slot, between frames. */
	static void meet(final int slot) throws Exception {
		// Zeroes both shifts and copies the creature's position, so the two sprites overlap
		// exactly.
		Game.between(new Runnable() {
			public void run() {
				Sprite player = Game.canvas.actors[0];
				player.setShiftX(0);
				player.setShiftY(0);
				player.setPosition(Game.canvas.actors[slot].getX(), Game.canvas.actors[slot].getY());
			}
		});
	}

	@Test
	public void contactTakesOneLifeAndTheCooldownStopsASecondHit() throws Exception {
		GameCanvas canvas = Game.newGame();
		assertEquals(7, canvas.actors[1].userTag);
		meet(1);
		// A new game starts with 5 lives, so one hit leaves 4.
		assertEquals(4, canvas.lifeCount);
		meet(1);
		Game.frames(2);
		assertEquals("within the cooldown", 4, canvas.lifeCount);
		// After 17 frames in all, the cooldown has run out and a second contact hurts again.
		Game.frames(15);
		meet(1);
		assertEquals(3, canvas.lifeCount);
	}

	@Test
	public void tagOneTakesTwoLives() throws Exception {
		GameCanvas canvas = Game.newGame();
		Game.goToMap(2);
		assertEquals(1, canvas.actors[1].userTag);
		meet(1);
		assertEquals(3, canvas.lifeCount);
	}

	@Test
	public void tagFiveTakesEveryLifeThenGameOverAndFireTheMenu() throws Exception {
		final GameCanvas canvas = Game.newGame();
		Game.goToMap(5);
		assertEquals(5, canvas.actors[1].userTag);
		meet(1);
		Game.waitUntil("game over", new Game.Check() {
			public boolean done() {
				return canvas.screenState == 3 && canvas.transition == 0;
			}
		});
		assertEquals(0, canvas.lifeCount);
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.screenState);
		// a lost game cannot be resumed
		Game.tap(Game.CANCEL);
		assertEquals(0, canvas.screenState);
	}

	@Test
	public void aWallTurnsAWalkingCreature() throws Exception {
		final GameCanvas canvas = Game.newGame();
		Game.goToMap(2);
		// tag 1 starts walking left at column 5 of row 7
		final int[] least = { canvas.actors[1].getX() - canvas.scrollX };
		Game.waitUntil("the turn", new Game.Check() {
			public boolean done() {
				least[0] = Math.min(least[0], canvas.actors[1].getX() - canvas.scrollX);
				return canvas.actors[1].getSequenceIndex() == 2;
			}
		});
		// x measured from the map's edge; 20..29 lies within column 1.
		assertTrue("it stopped at the wall", least[0] >= 20 && least[0] < 30);
		Game.frames(3);
		assertTrue("and walks back", canvas.actors[1].getX() - canvas.scrollX > least[0]);
	}
}
