/*
 * Plays through the key handlers and reads the canvas fields after each step. Game.place puts the
 * player on a cell and Game.cell reports its row and column, while Runnables passed to
 * Game.between set up fields. moved and walkUntil tap a key repeatedly because a turn costs frames
 * before the sprite moves. Positions are compared after taking off the scroll, so scrolling is not
 * mistaken for movement.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * New game, moving, pickups, the key chain and goal, the end screen, and the main menu opened
 * from play (game over is in CreaturesTest).
 */
public class PlayTest {

	@Test
	public void newGameStartsMapOneWithFiveLives() throws Exception {
		GameCanvas canvas = Game.newGame();
		assertEquals(1, canvas.mapNumber);
		assertEquals(5, canvas.lifeCount);
		assertEquals(71, canvas.mapTiles[9][20]);
		// Game.cell gives {row, col}; a new game starts at row 2, column 2.
		assertEquals(2, Game.cell()[0]);
		assertEquals(2, Game.cell()[1]);
		// The player sits in slot 0 with tag 0, then creatures with tags 7 and 50.
		assertEquals(3, canvas.actorCount);
		assertEquals(7, canvas.actors[1].userTag);
		assertEquals(50, canvas.actors[2].userTag);
		assertEquals(0, canvas.actors[0].userTag);
	}

	@Test
	public void arrowsAndKeypadMoveTurnedWallsStopAndTheViewScrolls() throws Exception {
		GameCanvas canvas = Game.newGame();
		// a turn takes a few frames before the move
		assertEquals("down swims right", 5, moved(Game.DOWN)[1]);
		// The sprite swims sideways to its key, five pixels a step: down and 8 go right, 2 and up
		// go left, right and 6 go down, 4 and left go up.
		assertEquals("2 swims left", -5, moved(GameCanvas.KEY_NUM2)[1]);
		assertEquals("right swims down", 5, moved(Game.RIGHT)[0]);
		assertEquals("4 swims up", -5, moved(GameCanvas.KEY_NUM4)[0]);
		assertEquals("up swims left", -5, moved(Game.UP)[1]);
		assertEquals("8 swims right", 5, moved(GameCanvas.KEY_NUM8)[1]);
		assertEquals("left swims up", -5, moved(Game.LEFT)[0]);
		assertEquals("6 swims down", 5, moved(GameCanvas.KEY_NUM6)[0]);
		Game.place(2, 1);
		Game.tap(Game.UP, 3);
		// Column 1 is 20 pixels in; three taps left do not carry the player into column 0, the
		// border wall.
		assertEquals("the wall stops it", 20, canvas.actors[0].getX() - canvas.scrollX);
		// holding a direction key keeps moving; the view follows down the map
		canvas.keyPressed(Game.RIGHT);
		Game.frames(25);
		canvas.keyReleased(Game.RIGHT);
		// A negative scrollY means the view has moved down the map.
		assertTrue(canvas.scrollY < 0);
		assertTrue(Game.cell()[0] > 5);
	}

	@Test
	public void theViewStopsAtTheRightEdgeOfTheMapFacingEitherWay() throws Exception {
		final GameCanvas canvas = Game.newGame();
		// scrollX never goes below this negative value, where the map's right edge meets the
		// screen's right edge.
		final int edge = canvas.screenWidth - canvas.mapWidth;
		// facing right inside the right margin, then turned by up to face left past it
		for (int turn = 0; turn < 2; turn++) {
			int col = 18 + 2 * turn;
			Game.place(3, col);
			// the view a few pixels short of the right edge of the map
			Game.between(new Runnable() {
				public void run() {
					// Shifting the scroll and every actor by the same amount moves the view
					// without changing any map position; the view ends 3 pixels short of the edge.
					int shift = edge + 3 - canvas.scrollX;
					canvas.scrollX += shift;
					for (int index = 0; index < canvas.actorCount; index++) {
						canvas.actors[index].moveX(shift);
					}
				}
			});
			Game.waitUntil("the view at the right edge", new Game.Check() {
				public boolean done() {
					return canvas.scrollX <= edge;
				}
			});
			// The view stops exactly at the edge, not past it, and the player is still in its
			// placed column.
			assertEquals(edge, canvas.scrollX);
			assertEquals(col, Game.cell()[1]);
			// Up turns the sprite to face left for the second pass.
			Game.tap(Game.UP);
		}
	}

	@Test
	public void pickupsGiveLivesUpToTheCapToolsAndTheKey() throws Exception {
		final GameCanvas canvas = Game.newGame();
		Game.between(new Runnable() {
			public void run() {
				// Four lives is one below the cap, and a life pickup lies in the player's path.
				canvas.lifeCount = 4;
				canvas.mapTiles[2][12] = 51;
			}
		});
		Game.place(2, 10);
		// Down swims right, so the player moves from column 10 until the pickup at column 12 is
		// taken and its cell becomes 0.
		walkUntil(Game.DOWN, canvas, 0, 2, 12);
		assertEquals(5, canvas.lifeCount);
		walkUntil(Game.DOWN, canvas, 0, 2, 11);
		// Map 1 already holds a pickup at 2,11; taking it at five lives leaves the count at five.
		assertEquals("capped", 5, canvas.lifeCount);
		Game.place(6, 1);
		walkUntil(Game.RIGHT, canvas, 0, 7, 1);
		assertEquals(canvas.itemA, canvas.collected[0]);
		// The first tool opens hint 6 in screen mode 11, which fire closes.
		assertEquals(11, canvas.screenMode);
		assertEquals(6, canvas.hintIndex);
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.screenMode);
		Game.place(5, 10);
		walkUntil(Game.DOWN, canvas, 0, 5, 12);
		// The key at 5,12 is counted in keyCount42.
		assertEquals(1, canvas.keyCount42);
	}

	@Test
	public void keyThenOrangeThenRedSwitchOpensTheGoal() throws Exception {
		final GameCanvas canvas = Game.newGame();
		// the shut goal only gives a hint
		Game.place(9, 19);
		// The shut goal at 9,20 lies right of 9,19, so down swims into it.
		Game.tap(Game.DOWN);
		assertEquals(13, canvas.hintIndex);
		assertEquals(1, canvas.mapNumber);
		// Fire is tapped twice after each hint so play resumes before the next place.
		Game.tap(Game.FIRE, 2);
		Game.place(5, 10);
		walkUntil(Game.DOWN, canvas, 0, 5, 12);
		Game.tap(Game.FIRE, 2);
		Game.place(9, 3);
		Game.tap(Game.DOWN);
		// With the key, the orange switch at 9,4 becomes 102 and opens hint 16; the red switch at
		// 9,14 then becomes 101 and sets levelMarks[0] to 1.
		assertEquals(102, canvas.mapTiles[9][4]);
		assertEquals(16, canvas.hintIndex);
		Game.tap(Game.FIRE, 2);
		Game.place(9, 13);
		Game.tap(Game.DOWN);
		assertEquals(101, canvas.mapTiles[9][14]);
		assertEquals(1, canvas.levelMarks[0]);
		Game.tap(Game.FIRE, 2);
		Game.place(9, 19);
		Game.tap(Game.DOWN);
		// The open goal ends the map with screen mode -1 instead of a hint, then map 2 loads with
		// 57 at 6,14.
		assertEquals("the open gate raises no hint", -1, canvas.screenMode);
		Game.waitForPlay();
		assertEquals(2, canvas.mapNumber);
		assertEquals(57, canvas.mapTiles[6][14]);
	}

	@Test
	public void theGoalOfMapSevenShowsTheEndThenFireTheMenu() throws Exception {
		final GameCanvas canvas = Game.newGame();
		Game.goToMap(7);
		Game.between(new Runnable() {
			public void run() {
				// levelMarks[6] is set to 7 so map 7's goal opens at once.
				canvas.levelMarks[6] = 7;
			}
		});
		Game.place(9, 19);
		Game.tap(Game.DOWN);
		Game.waitUntil("the end", new Game.Check() {
			public boolean done() {
				// The wait also needs transition 0, so fire arrives after the transition ends.
				return canvas.screenState == 4 && canvas.transition == 0;
			}
		});
		Game.tap(Game.FIRE);
		assertEquals(0, canvas.screenState);
		// the finished game cannot be resumed
		Game.tap(Game.CANCEL);
		assertEquals(0, canvas.screenState);
	}

	@Test
	public void selectOpensTheMenuAndCancelGoesBackToTheGame() throws Exception {
		GameCanvas canvas = Game.newGame();
		// Select opens the main menu, screen 0, with screen mode -1; cancel returns to play,
		// screen 1, mode 0.
		Game.tap(Game.SELECT);
		assertEquals(0, canvas.screenState);
		assertEquals(-1, canvas.screenMode);
		Game.tap(Game.CANCEL);
		assertEquals(1, canvas.screenState);
		assertEquals(0, canvas.screenMode);
		Game.tap(Game.DOWN);
		assertEquals(2, Game.cell()[1]);
	}

	/** Taps a key until the player moves on the map (at most 6 taps); returns {dy, dx}. */
	static int[] moved(int key) throws Exception {
		GameCanvas canvas = Game.canvas;
		int x = canvas.actors[0].getX() - canvas.scrollX;
		int y = canvas.actors[0].getY() - canvas.scrollY;
		// Up to six taps, since a turn takes frames before the first step; {0, 0} after six means
		// the key never moved the player, and the caller's check fails.
		for (int i = 0; i < 6; i++) {
			Game.tap(key);
			int dx = canvas.actors[0].getX() - canvas.scrollX - x;
			int dy = canvas.actors[0].getY() - canvas.scrollY - y;
			if (dx != 0 || dy != 0) {
				return new int[] { dy, dx };
			}
		}
		return new int[] { 0, 0 };
	}

	/** Taps a key until the tile at row, col is the given value (at most 10 taps). */
	static void walkUntil(int key, GameCanvas canvas, int tile, int row, int col) throws Exception {
		// Stops as soon as the tile matches, so an already matching tile costs no taps.
		for (int i = 0; i < 10 && canvas.mapTiles[row][col] != tile; i++) {
			Game.tap(key);
		}
		assertEquals(tile, canvas.mapTiles[row][col]);
	}
}
