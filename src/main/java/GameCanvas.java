/*
 * Connects the MIDP canvas to the game loop. Key events set volatile flags that the loop reads,
 * and resetFlags clears them each frame; during play checkHold replays held directions. Resources
 * load in stages: paint loads the logos and then the menu image and text as loadStage advances,
 * and loadSprites and loadMap fill the sprites and actors arrays before play. saveSlot and
 * loadSlot keep the same ten ints in one record. paint dispatches on screenState, and in play on
 * screenMode, then draws the fade bands while transition is nonzero.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The game screen: holds the state GameLoop runs over, turns keys into per-frame flags, loads the
 * images, text and maps, saves and loads games, and paints every screen. screenState picks the
 * screen and, in play, screenMode the view over the map.
 */
public class GameCanvas extends Canvas {

	/**
	 * First stage of a fade; updateState goes on to 2 (load the next screen) and 1 (fade back).
	 */
	static final int TRANSITION_START = 3;

	/**
	 * 1 once select has opened the main menu from a game.
	 */
	static int restoreFlag = 0;

	// Player sheet: 4 rows of 14 tiles and the poses GameLoop uses (toggleTransform rebuilds the
	// player from them too)
	static final int[] PLAYER_FRAMES = { 14, 14, 14, 14 };

	/**
	 * Each inner array is one sequence of frame numbers in the 56-tile player sheet (4 rows of
	 * 14), so every entry lies in 0..55.
	 */
	static final int[][] PLAYER_SEQUENCES = { { 37, 39, 38, 39, 36, 34, 33, 30, 31, 30, 32 },
			{ 54, 41, 55, 53, 52, 46, 45, 44, 42, 28, 43 }, { 41, 40, 39, 30, 29, 28 }, { 0, 1, 2 },
			{ 13, 12, 11 }, { 3, 4, 5 }, { 10, 9, 8 }, { 14, 15, 16 }, { 27, 26, 25 }, { 17, 18, 19 },
			{ 24, 23, 22 }, { 47, 48, 6 }, { 50, 49, 7 }, { 30, 20, 6 }, { 39, 21, 7 } };

	// Creatures: one row of 8 tiles in creatures.png per tag (0 is the tag-5 jet), and the
	// sequences its branch in GameLoop.updateSprites selects, as columns of that row
	static final int[] CREATURE_TAGS = { 1, 2, 3, 4, 5, 0, 6, 7, 46, 47, 50 };

	/**
	 * Eight frames per row, matching the kind * 8 offset that addCreature adds to every sequence
	 * entry.
	 */
	static final int[] CREATURE_FRAMES = { 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8 };

	/**
	 * Indexed in the same order as CREATURE_TAGS. Entries are columns 0..7 of the kind's row, and
	 * addCreature turns them into sheet frames; tag 2 is kind 1, so its sequence {3} becomes frame
	 * 11.
	 */
	static final int[][][] CREATURE_SEQUENCES = { { { 0, 1 }, { 2 }, { 3, 4 } },
			{ { 0, 1 }, { 2 }, { 3 }, { 4, 5 }, { 6 } }, { { 0, 1 }, { 2 }, { 3 }, { 4, 5 }, { 6 } },
			{ { 0, 1 }, { 2 }, { 3, 4 } }, { { 0, 1 }, { 2, 3, 4 } }, { { 0, 1, 2 } }, { { 0, 1, 2, 3 } },
			{ { 0, 1 }, { 2, 3 } }, { { 0 } }, { { 0, 1 } }, { { 0 } } };

	/**
	 * Indexed by menuIndex; paintMenu draws entry i at y 50 + 22 * i.
	 */
	static final String[] MENU = { "New game", "Load", "Options", "Help", "About", "Exit" };

	/**
	 * Names indexed by tool id, with 0 meaning no tool; paintInventory clamps ids into 0..6 before
	 * indexing.
	 */
	static final String[] TOOLS = { "", "Hook", "Hammer", "Bubble", "Flippers", "Blade", "Pearl" };

	// First menuState of dialogs 5..9
	static final int[] DIALOG_BASE = { 1, 101, 201, 301, 401 };

	private Display display;

	private OceanSprite midlet;

	private SoundPlayer sound;

	// life cycle
	volatile boolean running = true;

	volatile boolean paused = false;

	boolean audioPaused = false;

	// key flags, 1 = pressed this frame
	volatile int upKey, downKey, leftKey, rightKey, actionKey, itemKey, inventoryKey;

	/**
	 * The keypad set, kept apart from the other flags: 2, 8, 4 and 6 for directions, 5 for action,
	 * * for item and # for inventory. The arrows, fire, 1 and 3 set the flags above.
	 */
	volatile int upKey2, downKey2, leftKey2, rightKey2, actionKey2, itemKey2, inventoryKey2;

	/**
	 * Set by the raw soft key codes -6 and -7.
	 */
	volatile int selectPressed, cancelPressed;

	// direction keys held down: bits 0..3 the arrows, 4..7 keypad 2, 8, 4, 6
	private int held = 0;

	// screens
	int screenState = -3;

	/**
	 * -1 outside play. In play, 0 is free movement, 2 the inventory, 5..9 the story dialogs, 10
	 * the save box and 11 a hint.
	 */
	int screenMode = -1;

	/**
	 * While transition is nonzero, paint draws bands fadeSize pixels high. loadStage steps 0, 1, 2
	 * as paint loads the logos and then the text.
	 */
	int nextState, transition, fadeSize, menuTicks, loadStage, loadingFlag;

	/**
	 * -1 when no box is open. In a dialog it is DIALOG_BASE[screenMode - 5] plus the page shown,
	 * and in the save box 1000 plus the slot. closeScreens treats 502 and 1010 as a finished hint
	 * and a finished save.
	 */
	int menuState = -1;

	int menuSelection, menuIndex, optionsRow, chosenDifficulty, difficulty;

	/**
	 * Mirrors sound.enabled as 0 or 1; updateSound sets it.
	 */
	int soundOn = 1;

	int confirmPending, exitPending, storySelection, textOffset, cursorFrame, cursorDir;

	/**
	 * Starting point of the menu background tiling; at -32 one whole tile lies off screen to the
	 * left and top.
	 */
	int bgOffsetX = -32;

	int bgOffsetY = -32;

	int blink, hintIndex, progress, checkpoint;

	int lockState = -1;

	long elapsedTime;

	// world
	Sprite[] actors = new Sprite[30];

	int actorCount;

	/**
	 * Painted after actors, so these are drawn on top of them.
	 */
	Sprite[] extraActors = new Sprite[10];

	int extraActorCount;

	/**
	 * Slots: 0 tiles, 1 and 2 logos, 3 player, 4, 6 and 7 forms, 5 menu background, 8 creatures, 9
	 * tools, 10 effects, 23 projectile.
	 */
	Image[] sprites = new Image[24];

	/**
	 * Indexed [row][col]. 0 is open water, which paintPlay skips.
	 */
	int[][] mapTiles;

	int mapNumber = 1;

	int mapRows, mapCols, mapWidth, mapHeight;

	/**
	 * Map cells and every sprite frame here are 20 by 20, and Game.place and Game.cell assume 20
	 * as well.
	 */
	int tileWidth = 20;

	int tileHeight = 20;

	/**
	 * scrollX and scrollY are the screen position of map pixel (0, 0). Actors hold screen
	 * coordinates, which is map position plus scroll.
	 */
	int screenWidth, screenHeight, scrollX, scrollY;

	// player
	int lifeCount, keyCount41, keyCount42, item41Taken, item42Taken, transformsUsed;

	int equippedTool, queuedTool, inventorySel, inventoryState, inventoryOpened;

	// tool ids that tiles 52..56 and 58 give
	int itemA = 1, itemB = 2, itemC = 3, itemD = 4, itemE = 5, itemF = 6;

	/**
	 * Tool ids in the six inventory slots, 0 for an empty slot; saved and loaded with the game.
	 */
	int[] collected = new int[6];

	/**
	 * Indexed by hintIndex; closeScreens sets an entry once its hint has been closed.
	 */
	boolean[] pickedUp = new boolean[17];

	/**
	 * One entry per map at mapNumber - 1; a value above zero shows the goal as open on the Status
	 * page.
	 */
	int[] levelMarks = new int[7];

	// effects and mechanisms
	int markerX, markerY, markerFlags, animState, auxState, flashPhase, bobPhase, spinFlag;

	int lastX, lastY, lastPushX, lastPushY, lastGrabX, lastGrabY;

	int grabRow, grabCol, grabProgress, pushRow, pushCol, pushState, moveProgress;

	// help, about, hints and dialog pages from /text.txt, by section name
	private Hashtable text;

	/**
	 * Used for every painted string, for paintText's line height and for paintBox's wrapping.
	 */
	private Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// map resource being read by nextInt
	private InputStream in;

	/**
	 * Only keeps references; nothing is sized or loaded until show and the paint stages run.
	 */
	public GameCanvas(Display display, OceanSprite midlet, SoundPlayer sound) {
		this.display = display;
		this.midlet = midlet;
		this.sound = sound;
	}

	/**
	 * Readies the canvas to be made current: full screen, and the screen size GameLoop scrolls by.
	 */
	public void show() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	/**
	 * Directions set their held bit and this frame's flag. Other keys only set a flag. Fire counts
	 * only for a code that is not a direction, and key 5 returns early, so it always sets
	 * actionKey2 rather than actionKey.
	 */
	public void keyPressed(int keyCode) {
		int bit = directionBit(keyCode);
		held |= bit;
		setDirections(bit);
		switch (keyCode) {
			case KEY_NUM5:
				actionKey2 = 1;
				return;
			case KEY_NUM1:
				itemKey = 1;
				return;
			case KEY_STAR:
				itemKey2 = 1;
				return;
			case KEY_NUM3:
				inventoryKey = 1;
				return;
			case KEY_POUND:
				inventoryKey2 = 1;
				return;
			// Soft keys, identified by raw code: -6 select, -7 cancel.
			case -6:
				selectPressed = 1;
				return;
			case -7:
				cancelPressed = 1;
				return;
			default:
				break;
		}
		if (bit == 0 && getGameAction(keyCode) == FIRE) {
			actionKey = 1;
		}
	}

	/**
	 * Only the held bit is cleared. The flag set on press lasts until resetFlags, so a press
	 * shorter than a frame is still seen.
	 */
	public void keyReleased(int keyCode) {
		held &= ~directionBit(keyCode);
	}

	// The held bit of a direction key: the arrows by game action, keypad 2, 8, 4, 6 by key code
	private int directionBit(int keyCode) {
		switch (keyCode) {
			case KEY_NUM2:
				return 16;
			case KEY_NUM8:
				return 32;
			case KEY_NUM4:
				return 64;
			case KEY_NUM6:
				return 128;
			default:
				break;
		}
		// Only codes -1..-4 are tested as arrows. Soft keys and -5 therefore never become
		// directions, and keypad keys that getGameAction maps to directions are left to the cases
		// above.
		if (keyCode < 0 && keyCode > -5) {
			switch (getGameAction(keyCode)) {
				case UP:
					return 1;
				case DOWN:
					return 2;
				case LEFT:
					return 4;
				case RIGHT:
					return 8;
				default:
					break;
			}
		}
		return 0;
	}

	/**
	 * Only ever sets flags, never clears them, so a direction pressed earlier in the frame stays
	 * set until resetFlags.
	 */
	private void setDirections(int bits) {
		if ((bits & 1) != 0) {
			upKey = 1;
		}
		if ((bits & 2) != 0) {
			downKey = 1;
		}
		if ((bits & 4) != 0) {
			leftKey = 1;
		}
		if ((bits & 8) != 0) {
			rightKey = 1;
		}
		if ((bits & 16) != 0) {
			upKey2 = 1;
		}
		if ((bits & 32) != 0) {
			downKey2 = 1;
		}
		if ((bits & 64) != 0) {
			leftKey2 = 1;
		}
		if ((bits & 128) != 0) {
			rightKey2 = 1;
		}
	}

	/**
	 * In play a held direction key acts again every frame; menus and other keys act once a press.
	 */
	public void checkHold() {
		if (screenMode == 0) {
			setDirections(held);
		}
	}

	/**
	 * Clears every key flag. While paused GameLoop clears them on every pass, so cancel is kept
	 * until the loop has seen it; the loop clears it itself.
	 */
	public void resetFlags() {
		upKey = downKey = leftKey = rightKey = actionKey = itemKey = inventoryKey = 0;
		upKey2 = downKey2 = leftKey2 = rightKey2 = actionKey2 = itemKey2 = inventoryKey2 = 0;
		selectPressed = 0;
		if (!paused) {
			cancelPressed = 0;
		}
	}

	/**
	 * A missing image gives null instead of an exception; paintSplash and paintMenu skip a null
	 * image.
	 */
	private Image load(String name) {
		try {
			return Image.createImage(name);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// The splash logos
	private void loadLogos() {
		sprites[1] = load("/logo1.png");
		sprites[2] = load("/logo2.png");
	}

	/**
	 * Paint's -3 case reloads the logos only while loadStage is 0.
	 */
	public void releaseLogos() {
		sprites[1] = null;
		sprites[2] = null;
	}

	/**
	 * Loads the menu background and the text of the help, about, hint and dialog screens.
	 */
	public void loadStoryAndImages() {
		// The image and the text are each loaded at most once. A second call only restores a menu
		// image that has been released.
		if (sprites[5] == null) {
			sprites[5] = load("/menu.png");
		}
		if (text != null) {
			return;
		}
		text = new Hashtable();
		try {
			InputStream stream = getClass().getResourceAsStream("/text.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// Copies the whole resource into memory before splitting it into lines.
			for (int c = stream.read(); c >= 0; c = stream.read()) {
				bytes.write(c);
			}
			stream.close();
			// A line "#name" starts a section; the lines after it are its lines
			String all = bytes.toString();
			Vector lines = null;
			int start = 0;
			while (start < all.length()) {
				int end = all.indexOf('\n', start);
				if (end < 0) {
					end = all.length();
				}
				// trim removes the carriage return of CRLF lines, so a blank line becomes an empty
				// entry, and lines before the first header are dropped. For example "#help", "A",
				// "", "B" gives help = [A, "", B]. A repeated header replaces the earlier section.
				String line = all.substring(start, end).trim();
				if (line.startsWith("#")) {
					lines = new Vector();
					text.put(line.substring(1), lines);
				} else if (lines != null) {
					lines.addElement(line);
				}
				start = end + 1;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the empty string, never null, for a missing section or an index out of range, so
	 * callers can draw the result directly.
	 */
	private String line(String section, int index) {
		Vector lines = text == null ? null : (Vector) text.get(section);
		if (lines == null || index < 0 || index >= lines.size()) {
			return "";
		}
		return (String) lines.elementAt(index);
	}

	/**
	 * 0 before the text is loaded and for an unknown section.
	 */
	private int lineCount(String section) {
		Vector lines = text == null ? null : (Vector) text.get(section);
		return lines == null ? 0 : lines.size();
	}

	/**
	 * Loads the images of play: tiles, player and its three forms, creatures, tool icons, effects
	 * and the projectile.
	 */
	public void loadSprites() {
		sprites[0] = load("/tiles.png");
		sprites[3] = load("/player.png");
		sprites[4] = load("/form1.png");
		sprites[6] = load("/form3.png");
		sprites[7] = load("/form4.png");
		sprites[8] = load("/creatures.png");
		sprites[9] = load("/tools.png");
		sprites[10] = load("/effects.png");
		sprites[23] = load("/bubble.png");
	}

	/**
	 * paintTool and the effect markers in paintPlay draw from these two sheets.
	 */
	public void releaseToolImages() {
		sprites[9] = null;
		sprites[10] = null;
	}

	/**
	 * Clears every image and actor slot; loadSprites and loadMap rebuild them.
	 */
	public void releaseSprites() {
		for (int index = 0; index < sprites.length; index++) {
			sprites[index] = null;
		}
		for (int index = 0; index < actors.length; index++) {
			actors[index] = null;
		}
		for (int index = 0; index < extraActors.length; index++) {
			extraActors[index] = null;
		}
		actorCount = 0;
		extraActorCount = 0;
	}

	// Next whole number in the map being read; anything else is skipped, # to the line's end
	private int nextInt() throws IOException {
		int c = in.read();
		while (c >= 0 && (c < '0' || c > '9')) {
			if (c == '#') {
				while (c >= 0 && c != '\n') {
					c = in.read();
				}
			}
			c = in.read();
		}
		int value = 0;
		while (c >= '0' && c <= '9') {
			value = value * 10 + c - '0';
			c = in.read();
		}
		return value;
	}

	/**
	 * Loads map mapNumber from /mapN.txt: its size and tiles, then the player's cell, the cell
	 * where the lever's block appears, and the creatures as tag and cell. The view starts with
	 * the player in the middle where the map allows.
	 */
	public void loadMap() {
		try {
			in = getClass().getResourceAsStream("/map" + mapNumber + ".txt");
			// File order: rows, cols, the tiles row by row, the player's row and col, the block's
			// row and col, a creature count, then tag, row and col for each creature.
			mapRows = nextInt();
			mapCols = nextInt();
			mapTiles = new int[mapRows][mapCols];
			for (int row = 0; row < mapRows; row++) {
				for (int col = 0; col < mapCols; col++) {
					mapTiles[row][col] = nextInt();
				}
			}
			mapWidth = mapCols * tileWidth;
			mapHeight = mapRows * tileHeight;
			int row = nextInt();
			int col = nextInt();
			// Centres the player's column, clamped so the view never passes a map edge. With
			// screen width 176 and 30 columns (600 pixels): column 3 gives 88 - 60 = 28, clamped
			// to 0; column 28 gives 88 - 560 = -472, raised to 176 - 600 = -424. A map narrower
			// than the screen is right-aligned.
			scrollX = Math.max(screenWidth - mapWidth, Math.min(0, screenWidth / 2 - col * tileWidth));
			scrollY = Math.max(screenHeight - mapHeight, Math.min(0, screenHeight / 2 - row * tileHeight));
			// The player is rebuilt on every load from sprites[3], so loadSprites must already
			// have run.
			actors[0] = new Sprite(sprites[3], tileWidth, tileHeight, PLAYER_FRAMES);
			actors[0].setSequences(PLAYER_SEQUENCES);
			actors[0].setSequenceIndex(1);
			actors[0].setFrame(8);
			actors[0].setPosition(col * tileWidth + scrollX, row * tileHeight + scrollY);
			actorCount = 1;
			pushRow = nextInt();
			pushCol = nextInt();
			for (int count = nextInt(); count > 0; count--) {
				int tag = nextInt();
				row = nextInt();
				col = nextInt();
				// Counter 0 makes the creature visible at once; paintPlay draws only actors whose
				// counter is at least 0.
				addCreature(tag, row, col, 0);
				// Tag 5 fires a jet from the cell to its right, tag 46 has a partner at its base;
				// both start inactive
				if (tag == 5) {
					// The -1 counter keeps these partners from being painted until it becomes
					// non-negative.
					addCreature(0, row, col + 1, -1);
				} else if (tag == 46) {
					addCreature(47, row, col, -1);
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		in = null;
	}

	/**
	 * Finds the tag's kind in CREATURE_TAGS, so the tag must be listed there. Adding kind * 8
	 * turns row columns into frames of the whole sheet: tag 46 is kind 8, so its {0} becomes frame
	 * 64. The creature is appended at actorCount.
	 */
	private void addCreature(int tag, int row, int col, int counter) {
		int kind = 0;
		while (CREATURE_TAGS[kind] != tag) {
			kind++;
		}
		// Builds fresh arrays so the shared CREATURE_SEQUENCES tables are never altered.
		int[][] sequences = new int[CREATURE_SEQUENCES[kind].length][];
		for (int index = 0; index < sequences.length; index++) {
			sequences[index] = new int[CREATURE_SEQUENCES[kind][index].length];
			for (int frame = 0; frame < sequences[index].length; frame++) {
				sequences[index][frame] = CREATURE_SEQUENCES[kind][index][frame] + kind * 8;
			}
		}
		Sprite creature = new Sprite(sprites[8], tileWidth, tileHeight, CREATURE_FRAMES);
		creature.setSequences(sequences);
		creature.setSequenceIndex(0);
		creature.setFrame(0);
		creature.setPosition(col * tileWidth + scrollX, row * tileHeight + scrollY);
		creature.userTag = tag;
		creature.animationCounter = counter;
		actors[actorCount++] = creature;
	}

	/**
	 * Saves the game in slot 0..2: one record in its own record store.
	 */
	public void saveSlot(int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(mapNumber);
			out.writeInt(lifeCount);
			for (int index = 0; index < collected.length; index++) {
				out.writeInt(collected[index]);
			}
			out.writeInt(equippedTool);
			out.writeInt(queuedTool);
			byte[] data = bytes.toByteArray();
			// The store is created on the first save. Its first record gets id 1, and setRecord
			// overwrites that record on later saves.
			RecordStore store = RecordStore.openRecordStore("slot" + slot, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(data, 0, data.length);
			} else {
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restores the game saved in slot 0..2. loadingFlag is 1 if the slot held a save, else 0.
	 */
	public void loadSlot(int slot) {
		loadingFlag = 0;
		try {
			RecordStore store = RecordStore.openRecordStore("slot" + slot, false);
			DataInputStream data = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
			// The record is already a byte array in memory, so the store can be closed before
			// parsing.
			store.closeRecordStore();
			mapNumber = data.readInt();
			lifeCount = data.readInt();
			for (int index = 0; index < collected.length; index++) {
				collected[index] = data.readInt();
			}
			equippedTool = data.readInt();
			queuedTool = data.readInt();
			loadingFlag = 1;
		} catch (RecordStoreNotFoundException e) {
			// never saved
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps the options screen's choice.
	 */
	public void updateSound() {
		soundOn = sound.enabled ? 1 : 0;
		difficulty = chosenDifficulty;
	}

	/**
	 * Paints the current screen, then the fade over it. In play it also closes the hint, save and
	 * dialog screens that GameLoop has finished with.
	 */
	public void paint(Graphics g) {
		// Clears the whole screen to dark blue every frame before the state's own painting.
		g.setFont(font);
		g.setColor(0x002244);
		g.fillRect(0, 0, getWidth(), getHeight());
		switch (screenState) {
			case -3:
				// Loading happens inside paint, once per stage: the logos on the first splash
				// while loadStage is 0, then the menu image and text on the loading screen while
				// it is 1.
				if (loadStage == 0) {
					loadLogos();
					loadStage = 1;
				}
				paintSplash(g, sprites[1], "OceanSprite");
				break;
			case -2:
				paintSplash(g, sprites[2], "Made for MIDP 2.0");
				break;
			case -1:
				if (loadStage == 1) {
					loadStoryAndImages();
					loadStage = 2;
				}
				paintSplash(g, null, "Loading...");
				break;
			case 0:
				paintMenu(g);
				break;
			case 1:
			case 2:
				// Runs before painting so the frame shows play as soon as a box has finished.
				closeScreens();
				paintPlay(g);
				break;
			case 3:
				paintTitle(g, "Game over", "Fire: menu");
				break;
			case 4:
				paintTitle(g, "The end", "The sea is safe again. Fire: menu");
				break;
			case 5:
				paintTitle(g, "Load game", "Left/right: slot, Fire: load");
				// storySelection 0..2 is shown as slot 1..3.
				paintCentered(g, "< Slot " + (storySelection + 1) + " >", getHeight() / 2);
				break;
			case 6:
				paintTitle(g, "Options", "Left/right: row, Up/down: change");
				paintCentered(g, (optionsRow == 0 ? "> " : "") + "Sound: " + (sound.enabled ? "on" : "off"),
						getHeight() / 2 - 10);
				paintCentered(g, (optionsRow == 1 ? "> " : "") + "Difficulty: " + (chosenDifficulty == 0 ? "normal" : "hard"),
						getHeight() / 2 + 10);
				break;
			case 7:
				paintText(g, "help");
				break;
			case 8:
				paintText(g, "about");
				break;
			default:
				break;
		}
		if (transition != 0) {
			// Bands that grow together until they meet at fadeSize 36
			g.setColor(0);
			// Bands repeat every 36 pixels. At fadeSize 18 half the screen is black, and at 36 it
			// is covered.
			for (int y = 0; y < getHeight(); y += 36) {
				g.fillRect(0, y, getWidth(), fadeSize);
			}
		}
	}

	// Returns to play from the hint, save menu and dialogs once GameLoop has moved past them
	private void closeScreens() {
		if (screenMode == 11 && menuState == 502) {
			pickedUp[hintIndex] = true;
			screenMode = 0;
			menuState = -1;
		} else if (screenMode == 10 && menuState == 1010) {
			screenMode = 0;
			menuState = menuSelection;
		} else if (screenMode >= 5 && screenMode <= 9
				&& menuState >= DIALOG_BASE[screenMode - 5] + lineCount("dialog" + screenMode)) {
			// Dialogs 6 and 8 turn one fixed cell to open water. progress runs from 1 for dialog 5
			// to 5 for dialog 9.
			if (screenMode == 6) {
				mapTiles[5][5] = 0;
			} else if (screenMode == 8) {
				mapTiles[7][3] = 0;
			}
			progress = screenMode - 4;
			screenMode = 0;
			menuState = -1;
		}
	}

	private void paintSplash(Graphics g, Image logo, String title) {
		if (logo != null) {
			g.drawImage(logo, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER | Graphics.VCENTER);
		}
		paintCentered(g, title, getHeight() / 2 + 20);
	}

	private void paintCentered(Graphics g, String line, int y) {
		g.setColor(0xFFFFFF);
		g.drawString(line, getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
	}

	private void paintTitle(Graphics g, String title, String prompt) {
		paintCentered(g, title, 20);
		paintCentered(g, prompt, getHeight() - 20);
	}

	private void paintMenu(Graphics g) {
		// Background tiles scrolled by bgOffsetX/bgOffsetY, which wrap at -32
		if (sprites[5] != null) {
			// Starting at an offset in -32..-1 and stepping 32 pixels covers the screen with no
			// gap at the edges.
			for (int y = bgOffsetY; y < getHeight(); y += 32) {
				for (int x = bgOffsetX; x < getWidth(); x += 32) {
					g.drawImage(sprites[5], x, y, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		paintCentered(g, "OceanSprite", 16);
		int top = 50;
		for (int index = 0; index < MENU.length; index++) {
			if (index == menuIndex) {
				g.setColor(0x3366CC);
				// The bar starts 2 pixels above its entry and is 20 high, which fits the 22-pixel
				// pitch.
				g.fillRect(30, top + index * 22 - 2, getWidth() - 60, 20);
			}
			paintCentered(g, MENU[index], top + index * 22);
		}
		// Arrows above and below the entries, lit by cursorFrame (up) and cursorDir (down)
		int x = getWidth() / 2;
		// Each arrow is yellow while its counter is 2 and grey otherwise.
		g.setColor(cursorFrame == 2 ? 0xFFFF00 : 0x6688AA);
		g.fillTriangle(x - 8, top - 6, x + 8, top - 6, x, top - 14);
		int y = top + MENU.length * 22;
		g.setColor(cursorDir == 2 ? 0xFFFF00 : 0x6688AA);
		g.fillTriangle(x - 8, y, x + 8, y, x, y + 8);
		if (restoreFlag == 1) {
			paintCentered(g, "Cancel: back to the game", getHeight() - 16);
		}
	}

	// Help and about: one line further down for every 100 of textOffset
	private void paintText(Graphics g, String section) {
		int height = font.getHeight() + 2;
		int first = textOffset / 100;
		for (int index = first; index < lineCount(section); index++) {
			int y = 8 + (index - first) * height;
			if (y > getHeight() - 2 * height) {
				break;
			}
			paintCentered(g, line(section, index), y);
		}
		if (blink == 0) {
			paintCentered(g, "Fire or cancel: back", getHeight() - height);
		}
	}

	private void paintPlay(Graphics g) {
		// Tiles: number n is column n % 10, row n / 10 of tiles.png; 0 is open water
		int firstRow = Math.max(0, -scrollY / tileHeight);
		int firstCol = Math.max(0, -scrollX / tileWidth);
		for (int row = firstRow; row < mapRows && row * tileHeight + scrollY < getHeight(); row++) {
			for (int col = firstCol; col < mapCols && col * tileWidth + scrollX < getWidth(); col++) {
				int tile = mapTiles[row][col];
				if (tile > 0) {
					// Tile 23 is column 3, row 2 of tiles.png, which is source pixel (60, 40).
					g.drawRegion(sprites[0], tile % 10 * tileWidth, tile / 10 * tileHeight, tileWidth, tileHeight, 0,
							col * tileWidth + scrollX, row * tileHeight + scrollY, Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		// Drawn from the last slot down to 0, so the player ends up on top of every creature.
		for (int index = actorCount - 1; index >= 0; index--) {
			// The tag-47 partner shows frame 1 while spinFlag is 2 and frame 0 otherwise.
			if (actors[index].userTag == 47) {
				actors[index].setFrame(spinFlag == 2 ? 1 : 0);
			}
			if (actors[index].animationCounter >= 0) {
				actors[index].paint(g);
			}
		}
		for (int index = 0; index < extraActorCount; index++) {
			if (extraActors[index].animationCounter >= 0) {
				extraActors[index].paint(g);
			}
		}
		// Attack and launch marker: animState and auxState pick frames of the two rows of
		// effects.png, mirrored when markerFlags is 8192
		int transform = markerFlags == 8192 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0;
		// animState and auxState are used directly as source x, so 0, 20, 40 and 60 select the
		// four frames of a row. Any value outside 0..60 hides the marker.
		if (animState >= 0 && animState <= 60) {
			g.drawRegion(sprites[10], animState, 0, 20, 20, transform, markerX, markerY, Graphics.TOP | Graphics.LEFT);
		}
		if (auxState >= 0 && auxState <= 60) {
			g.drawRegion(sprites[10], auxState, 20, 20, 20, transform, markerX, markerY, Graphics.TOP | Graphics.LEFT);
		}
		// Transformation flash: a ring that grows with flashPhase
		if (flashPhase >= -1) {
			// flashPhase -1 and 0 both give radius 12, and 10 gives 17. The ring is centred on the
			// 20-pixel cell at lastX, lastY.
			int radius = 12 + Math.max(0, flashPhase) / 2;
			g.setColor(0xFFFFFF);
			g.drawArc(lastX + 10 - radius, lastY + 10 - radius, 2 * radius, 2 * radius, 0, 360);
		}
		// Lives, map and the equipped and queued tools
		g.setColor(0x001122);
		// The status bar is 22 pixels high, just enough for the 21-pixel tool boxes drawn from y
		// 1.
		g.fillRect(0, 0, getWidth(), 22);
		g.setColor(0xFFFFFF);
		g.drawString("Map " + mapNumber + "  Lives " + lifeCount, 2, 4, Graphics.TOP | Graphics.LEFT);
		// The equipped tool is drawn left of the queued tool at the right edge.
		paintTool(g, equippedTool, getWidth() - 44, 1);
		paintTool(g, queuedTool, getWidth() - 22, 1);
		switch (screenMode) {
			case 2:
				paintInventory(g);
				break;
			case 5:
			case 6:
			case 7:
			case 8:
			case 9:
				// The page shown is menuState minus the dialog's base.
				paintBox(g, line("dialog" + screenMode, menuState - DIALOG_BASE[screenMode - 5]), "Fire: next");
				break;
			case 10:
				paintBox(g, "Save in slot " + (menuState - 1000) + " of 3?", "Left/right: slot, Fire: save");
				break;
			case 11:
				paintBox(g, line("hints", hintIndex), "Fire: OK");
				break;
			default:
				break;
		}
	}

	/**
	 * The frame is always drawn. Only ids 1..6 add an icon, taken from column tool - 1 of the
	 * first row of tools.png, so id 3 comes from x 40.
	 */
	private void paintTool(Graphics g, int tool, int x, int y) {
		g.setColor(0x6688AA);
		g.drawRect(x - 1, y - 1, 21, 21);
		if (tool >= 1 && tool <= 6) {
			g.drawRegion(sprites[9], (tool - 1) * 20, 0, 20, 20, 0, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	// A box over the lower half with a text wrapped to its width and a prompt
	private void paintBox(Graphics g, String message, String prompt) {
		int top = getHeight() / 2;
		g.setColor(0x113355);
		g.fillRect(4, top, getWidth() - 8, getHeight() / 2 - 4);
		g.setColor(0xFFFFFF);
		g.drawRect(4, top, getWidth() - 9, getHeight() / 2 - 5);
		int y = top + 4;
		int start = 0;
		while (start < message.length()) {
			// As many words as fit in the box
			int end = message.length();
			// Cuts back to the last space in the line, or by one character when there is no
			// earlier space. The next line starts one character after the cut, which skips the
			// space between words.
			while (font.substringWidth(message, start, end - start) > getWidth() - 20) {
				int space = message.lastIndexOf(' ', end - 1);
				end = space > start ? space : end - 1;
			}
			g.drawString(message.substring(start, end), 10, y, Graphics.TOP | Graphics.LEFT);
			y += font.getHeight();
			start = end + 1;
		}
		g.drawString(prompt, 10, getHeight() - 8 - font.getHeight(), Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Inventory: the Tools page holds the six collected slots in two columns (inventorySel 1..3
	 * and 4..6), the Status page the level's keys and switches; 7 and 8 are the two page tabs.
	 */
	private void paintInventory(Graphics g) {
		int top = 26;
		g.setColor(0x113355);
		g.fillRect(4, top, getWidth() - 8, getHeight() - top - 4);
		String[] tabs = { "Tools", "Status" };
		for (int tab = 0; tab < 2; tab++) {
			// The two tabs split the inner width, starting at x 8 and at 8 + (width - 16) / 2.
			int x = 8 + tab * (getWidth() - 16) / 2;
			g.setColor(inventoryState == tab ? 0x3366CC : 0x223344);
			g.fillRect(x, top + 4, (getWidth() - 24) / 2, 18);
			if (inventorySel == 7 + tab && blink == 0) {
				g.setColor(0xFFFF00);
				g.drawRect(x, top + 4, (getWidth() - 24) / 2, 18);
			}
			g.setColor(0xFFFFFF);
			g.drawString(tabs[tab], x + 4, top + 6, Graphics.TOP | Graphics.LEFT);
		}
		if (inventoryState == 0) {
			for (int slot = 0; slot < 6; slot++) {
				// Slot / 3 picks the column and slot % 3 the row; slot 4 is column 1, row 1, at y
				// top + 58. The highlight compares inventorySel with slot + 1.
				int x = 8 + slot / 3 * (getWidth() - 16) / 2;
				int y = top + 30 + slot % 3 * 28;
				paintTool(g, collected[slot], x + 1, y + 1);
				g.setColor(0xFFFFFF);
				String name = collected[slot] >= 1 && collected[slot] <= 6 ? TOOLS[collected[slot]] : "-";
				g.drawString(name, x + 26, y + 4, Graphics.TOP | Graphics.LEFT);
				if (inventorySel == slot + 1 && blink == 0) {
					g.setColor(0xFFFF00);
					g.drawRect(x - 1, y - 1, (getWidth() - 24) / 2, 23);
				}
			}
		} else {
			g.setColor(0xFFFFFF);
			// Seven maps, matching the length of levelMarks, which is indexed by mapNumber - 1.
			g.drawString("Map " + mapNumber + " of 7", 10, top + 30, Graphics.TOP | Graphics.LEFT);
			g.drawString("Key: " + (keyCount42 > 0 ? "yes" : "no"), 10, top + 48, Graphics.TOP | Graphics.LEFT);
			g.drawString("Switches: " + (item42Taken + item41Taken) + " of 2", 10, top + 66, Graphics.TOP | Graphics.LEFT);
			g.drawString("Goal: " + (levelMarks[mapNumber - 1] > 0 ? "open" : "shut"), 10, top + 84,
					Graphics.TOP | Graphics.LEFT);
		}
		g.setColor(0xFFFFFF);
		// Ids are clamped into 0..6 so any value can index TOOLS.
		g.drawString("Fire: equip " + TOOLS[Math.max(0, Math.min(6, equippedTool))], 10, getHeight() - 40,
				Graphics.TOP | Graphics.LEFT);
		g.drawString("1/*: queue " + TOOLS[Math.max(0, Math.min(6, queuedTool))], 10, getHeight() - 24,
				Graphics.TOP | Graphics.LEFT);
	}
}
