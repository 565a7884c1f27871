/*
 * Loads each of the seven maps on the live canvas and checks its tile grid against the movement
 * and goal rules. A breadth-first flood from the player's start cell decides which cells count as
 * reached. Tiles and creature tags seen on any map are gathered into shared flag arrays, so the
 * last assertions can demand that the maps together hold every pickup, tool piece and creature.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * What every map must hold for GameLoop's rules, read from the seven map resources by the game's
 * own loadMap.
 */
public class MapsTest {

	/**
	 * Walls and floors are tiles 1 to 15, 21 to 35, 50 and 67, so 16 to 20 are not solid.
	 */
	static boolean solid(int tile) {
		return tile >= 1 && tile <= 15 || tile >= 21 && tile <= 35 || tile == 50 || tile == 67;
	}

	// Cells the player cannot swim into; rock and weed give way to the tools the same map holds
	static boolean blocks(int tile) {
		return solid(tile) || tile == 41 || tile == 42 || tile == 43 || tile == 44 || tile == 45;
	}

	@Test
	public void everyMapMeetsTheRulesAndTogetherTheyHoldEveryPiece() throws Exception {
		final GameCanvas canvas = Game.newGame();
		// Both arrays are indexed by value, so every tile on every map must be below 110 and every
		// creature tag below 51, or marking throws.
		final boolean[] tiles = new boolean[110];
		final boolean[] tags = new boolean[51];
		Game.between(new Runnable() {
			public void run() {
				for (int n = 1; n <= 7; n++) {
					canvas.mapNumber = n;
					canvas.loadMap();
					check(canvas, n, tiles);
					// Slot 0 is the player, so only slots 1 up are recorded as creatures.
					for (int slot = 1; slot < canvas.actorCount; slot++) {
						tags[canvas.actors[slot].userTag] = true;
						checkSequences(canvas.actors[slot]);
					}
				}
				// Reloading map 1 leaves the canvas on the map a new game starts on.
				canvas.mapNumber = 1;
				canvas.loadMap();
			}
		});
		for (int tile = 51; tile <= 58; tile++) {
			assertTrue("pickup " + tile, tiles[tile]);
		}
		int[] pieces = { 43, 44, 47, 48, 72 };
		for (int index = 0; index < pieces.length; index++) {
			assertTrue("tile " + pieces[index], tiles[pieces[index]]);
		}
		int[] creatures = { 1, 2, 3, 4, 5, 6, 7, 46, 50 };
		for (int index = 0; index < creatures.length; index++) {
			assertTrue("creature " + creatures[index], tags[creatures[index]]);
		}
	}

	// The last sequence each tag's branch in updateSprites selects, and the last frame it sets
	static final int[][] LAST = { { 1, 2, 0 }, { 2, 4, 0 }, { 3, 4, 0 }, { 4, 2, 0 }, { 5, 1, 2 }, { 6, 0, 3 },
			{ 7, 1, 0 } };

	/**
	 * Tags with no row in LAST, such as 46 and 50, are left alone; for a match the sequence and
	 * frame are set and read back, and the readback must equal what was set.
	 */
	static void checkSequences(Sprite creature) {
		for (int index = 0; index < LAST.length; index++) {
			if (LAST[index][0] == creature.userTag) {
				creature.setSequenceIndex(LAST[index][1]);
				creature.setFrame(LAST[index][2]);
				assertEquals("tag " + creature.userTag, LAST[index][1], creature.getSequenceIndex());
				assertEquals("tag " + creature.userTag, LAST[index][2], creature.getFrameIndex());
			}
		}
	}

	static void check(GameCanvas canvas, int n, boolean[] seen) {
		int[][] map = canvas.mapTiles;
		String name = "map " + n;
		assertTrue(name + " scrolls", canvas.mapWidth > canvas.screenWidth && canvas.mapHeight > canvas.screenHeight);
		// Pixels become cells by taking off the scroll and dividing by 20, so a player 45 pixels
		// in stands in column 2.
		boolean[][] reached = reach(map, (canvas.actors[0].getY() - canvas.scrollY) / 20,
				(canvas.actors[0].getX() - canvas.scrollX) / 20);
		boolean[] here = new boolean[110];
		for (int row = 0; row < map.length; row++) {
			for (int col = 0; col < map[0].length; col++) {
				int tile = map[row][col];
				here[tile] = seen[tile] = true;
				// A solid border also keeps reach's neighbour lookups inside the array, because
				// the flood never enters a border cell.
				if (row == 0 || col == 0 || row == map.length - 1 || col == map[0].length - 1) {
					assertTrue(name + " border at " + row + "," + col, solid(tile));
				}
				if (tile == 41 || tile == 42 || tile == 48 || tile == 72) {
					assertTrue(name + " floor under " + tile, solid(map[row + 1][col]));
					// One side cell must be both reached and standing on a solid tile, so the
					// player can wait beside the piece.
					assertTrue(name + " walk to " + tile, reached[row][col - 1] && solid(map[row + 1][col - 1])
							|| reached[row][col + 1] && solid(map[row + 1][col + 1]));
				}
				if (tile == 71) {
					// met from the side only, so one move cannot end the map twice
					assertTrue(name + " goal shut above and below", solid(map[row - 1][col]) && solid(map[row + 1][col]));
					assertTrue(name + " goal reached", reached[row][col - 1] || reached[row][col + 1]);
				}
				// Pickups and the block are not in blocks, so the flood enters their own cells.
				if (tile >= 51 && tile <= 58 || tile == 47) {
					assertTrue(name + " reach " + tile, reached[row][col]);
				}
			}
		}
		assertTrue(name + " shrine", here[61] || here[63] || here[64]);
		assertTrue(name + " key, switches and goal", here[57] && here[42] && here[41] && here[71]);
		if (here[47]) {
			assertEquals(name + " block starts in open water", 0, map[canvas.pushRow][canvas.pushCol]);
		}
		if (n == 3) {
			// The cells StoryTest stands beside to open map 3's dialogs.
			assertEquals(62, map[2][15]);
			assertTrue(reached[2][14]);
			assertEquals(70, map[5][5]);
			assertTrue(reached[5][4]);
			assertEquals(2, canvas.actors[1].userTag);
		}
		if (n == 5) {
			// Map 5's gate at 7,3 must be reachable from below, and the keeper's rows 1 to 2,
			// columns 15 to 17, must be open.
			assertEquals(67, map[7][3]);
			assertTrue(reached[8][3]);
			for (int row = 1; row <= 2; row++) {
				for (int col = 15; col <= 17; col++) {
					assertTrue(reached[row][col]);
				}
			}
		}
	}

	// Cells the player can swim to from its start
	static boolean[][] reach(int[][] map, int row, int col) {
		boolean[][] reached = new boolean[map.length][map[0].length];
		// Each cell is marked before it is queued, so it enters at most once and rows times
		// columns slots are enough.
		int[] queue = new int[map.length * map[0].length];
		int head = 0;
		int tail = 0;
		// Cells are packed as row * width + col; with width 24, cell 3,5 is 77, and 77 / 24 = 3,
		// 77 % 24 = 5 unpack it.
		queue[tail++] = row * map[0].length + col;
		// The start cell is marked even if its own tile blocks.
		reached[row][col] = true;
		while (head < tail) {
			int r = queue[head] / map[0].length;
			int c = queue[head++] % map[0].length;
			int[][] steps = { { -1, 0 }, { 1, 0 }, { 0, -1 }, { 0, 1 } };
			for (int index = 0; index < 4; index++) {
				int nr = r + steps[index][0];
				int nc = c + steps[index][1];
				// No bounds check is made; the blocking border keeps the neighbours inside the
				// grid.
				if (!reached[nr][nc] && !blocks(map[nr][nc])) {
					reached[nr][nc] = true;
					queue[tail++] = nr * map[0].length + nc;
				}
			}
		}
		return reached;
	}
}
