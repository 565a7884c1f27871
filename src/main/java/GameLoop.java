/*
 * Runs the game's frame loop on its own thread and holds the rules of play. run repeats until
 * state.running is false. During a fade it calls updateState; otherwise it dispatches on
 * state.screenState, where screen 1 (play) calls handleInput, updateSprites and tickHitCooldown in
 * that order. It then repaints and sleeps out the rest of latency ms. handleInput turns key flags
 * into player moves, tool use through useTool, inventory cursor moves and menu choices. checkCell
 * is the shared tile probe: it leaves a code in cellFlags[slot] that the caller reads straight
 * after, and it also applies pickups.
 */
import javax.microedition.lcdui.Display;

public class GameLoop extends Thread {

	/**
	 * Sound effect player. play() is called on pickups, hits, tool use and level changes, and the
	 * options screen sets its enabled flag directly.
	 */
	SoundPlayer effects;

	/**
	 * Shared game model: map tiles, actors, scroll offsets, counters and menu fields. Almost every
	 * method reads through it, so once release() sets it to null any further call that touches it
	 * throws NullPointerException.
	 */
	private GameCanvas state = null;

	/**
	 * Used only to call exit() when the main menu's last entry (menuIndex 5) is chosen.
	 */
	private OceanSprite midlet = null;

	private Display display = null;

	private static final int STATE_MENU = 1;

	private static final int STATE_PLAY = 2;

	private static final int STATE_PAUSE = 3;

	private static final int STATE_OVER = 4;

	private static final int STATE_ENTER = 5;

	private static final int STATE_LOAD = 6;

	private static final int STATE_SCROLL = 7;

	private static final int STATE_WIN = 8;

	private static final int STATE_DIE = 9;

	private static final int STATE_ITEM = 10;

	private static final int STATE_EXIT = 11;

	/**
	 * Cell of the last special tile found by checkCell (tiles 48, 51 to 58, 72, 103, 107).
	 * tryLaunch and the attack step in updateSprites read these right after their own checkCell
	 * call, because any later probe can overwrite them.
	 */
	private int targetRow = 0;

	private int targetCol = 0;

	/**
	 * Frames since each projectile slot in state.extraActors was filled; the indexes match
	 * extraActors. throwProjectile sets an entry to 0 and updateSprites adds 1 each frame, marking
	 * the projectile finished once its age passes 50.
	 */
	private int[] projectileAge = new int[10];

	/**
	 * Screen to return to from the main menu. Select in play stores screenState and screenMode
	 * here (or 0 and -1 when on screen 4). Cancel on the main menu restores them only while
	 * GameCanvas.restoreFlag is 1 and gameEnded is 0.
	 */
	private int resumeState = 0;

	private int resumeMode = -1;

	/**
	 * Result code of the last checkCell per actor slot. 0: both probe points open. 1: both blocked
	 * or off the map. 2 or 3: only the first or only the second point solid. 4: both on tile 48; 5
	 * or 6: only one of them. 8 or 9: only the first or only the second on tile 41, 42, 101 or
	 * 102. 7: some mixes of these. 10: the player's first point on tile 72, 103 or 107.
	 */
	private int[] cellFlags = new int[30];

	/**
	 * Per-slot travel direction for enemies: 4 left and 2 right for walkers, 1 up and 3 down for
	 * tag 6. Every entry starts at 4, and resetLevel sets them back to 4.
	 */
	private int[] heading = { 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4,
			4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4 };

	/**
	 * True while the player faces left. Only key-driven moveCharacter calls change it: direction 4
	 * sets it and direction 2 clears it. Throws, launches, attacks, hit poses and the scroll bias
	 * all read it.
	 */
	private boolean flipped = false;

	/**
	 * Last vertical key direction: direction 1 sets it and direction 3 clears it. updateSprites
	 * eases the view so that more map shows on that side.
	 */
	private boolean movedUp = true;

	/**
	 * Chooses which way sequence 2 plays in updateSprites, stepping toward frame 0 or toward the
	 * higher frames. That decides which sequence it hands over to at the end.
	 */
	private boolean walkToggle = false;

	/**
	 * Lets moveCharacter switch into sequence 2 only once while sideways movement keeps meeting a
	 * half-blocked floor. An open or fully blocked floor sets it true again.
	 */
	private boolean turnReady = true;

	/**
	 * Blocks every direction of moveCharacter, the idle pose included, while a turn, attack or hit
	 * reaction plays. It is package-visible. updateSprites clears it, as do the frame checks at
	 * the top of moveCharacter and the end of an attack or hit.
	 */
	boolean moveLocked = false;

	private int counter = 0;

	/**
	 * Set to 1 after the last map is finished or when lives run out; resetLevel clears it. While
	 * it is 1, cancel on the main menu does not resume the game.
	 */
	private int gameEnded = 0;

	/**
	 * Wall-clock times at the start and end of the current pass of run, used to sleep out the rest
	 * of latency.
	 */
	private long frameStart = 0L;

	private long frameEnd = 0L;

	/**
	 * System.currentTimeMillis() at the last transformation. updateSprites blinks the sprite after
	 * 8000 ms and changes it back after 10000 ms.
	 */
	private long lastTime = 0L;

	/**
	 * Tile a launch changes, copied from targetRow and targetCol when tryLaunch starts it. The
	 * copy is needed because later checkCell calls move the target while the launch runs for three
	 * frames.
	 */
	private int launchRow;

	private int launchCol;

	/**
	 * Minimum frame time in ms for run. It is 100 in play and menus and 20 during fades and the
	 * opening screens, so those frames come up to five times faster.
	 */
	static int latency = 100;

	/**
	 * Pixels per player step and per keyed scroll step: 5, or 10 after speedUp until resetSpeed.
	 * It is static, so every instance shares it.
	 */
	static int moveStep = 5;

	/**
	 * Frames since the player's last hit (static). tickHitCooldown advances it, and the hit
	 * reaction in updateSprites picks frames from it.
	 */
	static int tickCount = 0;

	/**
	 * Hit cooldown length. After a hit sets tickCount to 0, tickHitCooldown sees 0 through 12 and
	 * counts up. On the 14th call it sees 13 and clears the player's animationCounter, which lets
	 * contact damage land again.
	 */
	static int threshold = 12;

	private int trapIndex = -1;

	/**
	 * -1 when idle; otherwise the number of frames since the action started. attackTimer and
	 * grabTimer follow the same rule.
	 */
	private int launchTimer = -1;

	private int attackTimer = -1;

	private int grabTimer = -1;

	/**
	 * Per-slot enemy step in pixels, signed by direction (for example -2 walking left, 6 while
	 * charging right). 0 means the enemy has not run yet, so each tag's first frame seeds its own
	 * start value.
	 */
	private int[] moveOffsets = new int[30];

	private int stage = 0;

	private boolean active = true;

	private int posX = 0;

	private int posY = 0;

	/**
	 * Player pose saved by throwProjectile, tryLaunch, attack and startGrab, and put back when
	 * that action ends.
	 */
	private int savedSequence = 0;

	private int savedFrame = 0;

	private int step = 0;

	static final int ORIGIN = 0;

	static int offset = 0;

	static final int BASE = 0;

	protected int start = 0;

	protected int increment = 1;

	private int spare = 0;

	private int holdCount = 0;

	// Screen margins that trigger scrolling of the view
	int scrollLeft = 52;

	int scrollTop = 56;

	int scrollRight = 104;

	int scrollBottom = 132;

	/**
	 * Only stores the references; nothing runs until the thread is started. run reads
	 * state.running first, so state must be set by then.
	 */
	public GameLoop(Display display, GameCanvas state, OceanSprite midlet, SoundPlayer effects) {
		this.display = display;
		this.state = state;
		this.midlet = midlet;
		this.effects = effects;
	}

	/**
	 * Drops the references held here. It does not stop the thread, and any method that reads state
	 * afterwards throws NullPointerException.
	 */
	public void release() {
		display = null;
		state = null;
		midlet = null;
	}

	/**
	 * Sleeps for millis ms. Any exception, such as an interrupt, is ignored and the loop carries
	 * on.
	 */
	protected void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (Exception e) {
		}
	}

	/**
	 * Runs once per play frame, after updateSprites. It also runs when no hit happened, so the
	 * counter keeps cycling every 14 frames and clears animationCounter each time round.
	 */
	public void tickHitCooldown() {
		if (tickCount > threshold) {
			state.actors[0].animationCounter = 0;
			tickCount = 0;
		} else {
			tickCount++;
		}
	}

	/**
	 * Ends the map. After map 7 it wraps mapNumber to 1 and fades to nextState 4, with gameEnded 1
	 * so the finished game cannot be resumed. Otherwise it fades to nextState 5, which loads the
	 * next map.
	 */
	public void hitGoal() {
		effects.play();
		state.mapNumber++;
		if (state.mapNumber > 7) {
			// screenMode -1 takes the game out of play input during the fade; updateState later
			// copies nextState into screenState.
			state.screenMode = -1;
			state.transition = GameCanvas.TRANSITION_START;
			state.nextState = 4;
			state.mapNumber = 1;
			gameEnded = 1;
		} else {
			state.screenMode = -1;
			state.transition = GameCanvas.TRANSITION_START;
			state.nextState = 5;
		}
	}

	/**
	 * Advances one play frame for everything except input, in this order: view scrolling, player
	 * animation, transformation timer, flash and bob phases, launch, throw, projectiles, attack,
	 * grab and push, map triggers, life check, then each enemy by userTag. It does nothing unless
	 * screenMode is 0. Later steps see positions already shifted by the scroll.
	 */
	public void updateSprites() {
		if (state.screenMode == 0) {
			// Scroll the view when the player nears an edge of the screen
			if (state.actors[0].getY() < scrollTop && state.scrollY < 0) {
				int shift = (scrollBottom - state.actors[0].getY()) / 10;
				// Clamp so scrollY never goes above 0: with scrollY -4 the shift is cut to 4.
				if (state.scrollY + shift > 0) {
					shift = -state.scrollY;
				}
				if (shift < 0) {
					shift = -shift;
				}
				state.scrollY += shift;
				for (int index = 0; index < state.actorCount; index++) {
					state.actors[index].moveY(shift);
				}
				for (int index = 0; index < state.extraActorCount; index++) {
					state.extraActors[index].moveY(shift);
				}
			} else if (state.actors[0].getY() > scrollBottom
					&& state.scrollY > state.screenHeight - state.mapHeight) {
				int shift = (scrollTop - state.actors[0].getY()) / 10;
				// If the step would pass the lowest allowed scrollY, the shift becomes exactly the
				// remaining distance.
				if (state.scrollY + shift < state.screenHeight - state.mapHeight) {
					shift = state.mapHeight - state.screenHeight + state.scrollY;
				}
				if (shift < 0) {
					shift = -shift;
				}
				state.scrollY -= shift;
				for (int index = 0; index < state.actorCount; index++) {
					state.actors[index].moveY(-shift);
				}
				for (int index = 0; index < state.extraActorCount; index++) {
					state.extraActors[index].moveY(-shift);
				}
			} else if (state.actors[0].getX() > scrollRight
					&& state.scrollX > state.screenWidth - state.mapWidth) {
				int shift = (scrollLeft - state.actors[0].getX()) / 10;
				if (state.scrollX + shift < state.screenWidth - state.mapWidth) {
					shift = state.mapWidth - state.screenWidth + state.scrollX;
				}
				if (shift < 0) {
					shift = -shift;
				}
				state.scrollX -= shift;
				for (int index = 0; index < state.actorCount; index++) {
					state.actors[index].moveX(-shift);
				}
				for (int index = 0; index < state.extraActorCount; index++) {
					state.extraActors[index].moveX(-shift);
				}
			} else if (state.actors[0].getX() < scrollLeft && state.scrollX < 0) {
				int shift = (scrollRight - state.actors[0].getX()) / 10;
				if (state.scrollX + shift > 0) {
					shift = -state.scrollX;
				}
				if (shift < 0) {
					shift = -shift;
				}
				state.scrollX += shift;
				for (int index = 0; index < state.actorCount; index++) {
					state.actors[index].moveX(shift);
				}
				for (int index = 0; index < state.extraActorCount; index++) {
					state.extraActors[index].moveX(shift);
				}
			}

			// Then pulls the view toward the last vertical direction. After up (movedUp
			// true) the player eases toward scrollBottom; after down it eases toward scrollTop,
			// leaving room ahead.
			if (movedUp) {
				// After an up key the player is eased toward scrollBottom whenever it is above it.
				// Example: y 100 gives (132 - 100) / 10 = 3 px this frame. Within 10 px of the
				// margin the shift is 0 and easing stops.
				if (state.actors[0].getY() < scrollBottom && state.scrollY < 0) {
					int shift = (scrollBottom - state.actors[0].getY()) / 10;
					if (state.scrollY + shift > 0) {
						shift = -state.scrollY;
					}
					if (shift < 0) {
						shift = -shift;
					}
					state.scrollY += shift;
					for (int index = 0; index < state.actorCount; index++) {
						state.actors[index].moveY(shift);
					}
					for (int index = 0; index < state.extraActorCount; index++) {
						state.extraActors[index].moveY(shift);
					}
				}
			} else if (state.actors[0].getY() > scrollTop
					&& state.scrollY > state.screenHeight - state.mapHeight) {
				// After a down key the player eases toward scrollTop by the same tenth-of-distance
				// rule, while the view can still move down.
				int shift = (scrollTop - state.actors[0].getY()) / 10;
				if (state.scrollY + shift < state.screenHeight - state.mapHeight) {
					shift = state.mapHeight - state.screenHeight + state.scrollY;
				}
				if (shift < 0) {
					shift = -shift;
				}
				state.scrollY -= shift;
				for (int index = 0; index < state.actorCount; index++) {
					state.actors[index].moveY(-shift);
				}
				for (int index = 0; index < state.extraActorCount; index++) {
					state.extraActors[index].moveY(-shift);
				}
			}

			// The same easing on x by facing: facing right pulls the player toward scrollLeft,
			// facing left toward scrollRight. Either way more map shows on the side being faced.
			if (!flipped) {
				if (state.actors[0].getX() > scrollLeft
						&& state.scrollX > state.screenWidth - state.mapWidth) {
					int shift = (scrollLeft - state.actors[0].getX()) / 10;
					if (state.scrollX + shift < state.screenWidth - state.mapWidth) {
						shift = state.mapWidth - state.screenWidth + state.scrollX;
					}
					if (shift < 0) {
						shift = -shift;
					}
					state.scrollX -= shift;
					for (int index = 0; index < state.actorCount; index++) {
						state.actors[index].moveX(-shift);
					}
					for (int index = 0; index < state.extraActorCount; index++) {
						state.extraActors[index].moveX(-shift);
					}
				}
			} else if (state.actors[0].getX() < scrollRight && state.scrollX < 0) {
				int shift = (scrollRight - state.actors[0].getX()) / 10;
				if (state.scrollX + shift > 0) {
					shift = -state.scrollX;
				}
				if (shift < 0) {
					shift = -shift;
				}
				state.scrollX += shift;
				for (int index = 0; index < state.actorCount; index++) {
					state.actors[index].moveX(shift);
				}
				for (int index = 0; index < state.extraActorCount; index++) {
					state.extraActors[index].moveX(shift);
				}
			}

			// In sequence 1, frames 2 and below are the pose used when flipped, and frames 8 and
			// above the pose used otherwise; the frames between are the turn. moveLocked clears
			// once the turn reaches its end.
			if (state.actors[0] != null && state.actors[0].userTag == 0) {
				if (state.actors[0].getSequenceIndex() == 1) {
					if (flipped) {
						// Frame 0 jumps back to 2 here, and frame 10 back to 8 below. Each facing
						// pose therefore loops over three frames (2, 1, 0 or 8, 9, 10), while a
						// turn steps through frames 3 to 7.
						if (state.actors[0].getFrameIndex() <= 0) {
							state.actors[0].setFrame(2);
						} else {
							state.actors[0].prevFrame(false);
						}
						if (state.actors[0].getFrameIndex() < 3) {
							if (moveLocked) {
								holdCount = 0;
							}
							moveLocked = false;
						}
					} else {
						if (state.actors[0].getFrameIndex() >= 10) {
							state.actors[0].setFrame(8);
						} else {
							state.actors[0].nextFrame(false);
						}
						if (state.actors[0].getFrameIndex() > 7) {
							if (moveLocked) {
								holdCount = 0;
							}
							moveLocked = false;
						}
					}
				}
				// Sequence 0 only steps while moveLocked, that is during a turn started in
				// moveCharacter. The lock clears once the frame is below 4 (flipped) or above 6.
				if (state.actors[0].getSequenceIndex() == 0) {
					if (flipped) {
						if (moveLocked) {
							state.actors[0].prevFrame(false);
						}
						if (state.actors[0].getFrameIndex() < 4) {
							if (moveLocked) {
								holdCount = 0;
							}
							moveLocked = false;
						}
					} else {
						if (moveLocked) {
							state.actors[0].nextFrame(false);
						}
						if (state.actors[0].getFrameIndex() > 6) {
							if (moveLocked) {
								holdCount = 0;
							}
							moveLocked = false;
						}
					}
				}
				// Sequence 2 bridges sequences 0 and 1. Flipped with walkToggle, it steps down to
				// frame 0 and hands over to sequence 1 frame 2; flipped without it, it climbs to
				// frame 2 and hands over to sequence 0 frame 2. Unflipped with walkToggle, it
				// steps down to frame 3, then sequence 0 frame 8; otherwise it climbs to 5, then
				// sequence 1 frame 8.
				if (state.actors[0].getSequenceIndex() == 2) {
					if (flipped) {
						if (walkToggle) {
							if (state.actors[0].getFrameIndex() <= 0) {
								state.actors[0].setSequenceIndex(1);
								state.actors[0].setFrame(2);
							} else {
								state.actors[0].prevFrame(false);
							}
						} else if (state.actors[0].getFrameIndex() >= 2) {
							state.actors[0].setSequenceIndex(0);
							state.actors[0].setFrame(2);
						} else {
							state.actors[0].nextFrame(false);
						}
					} else if (walkToggle) {
						if (state.actors[0].getFrameIndex() <= 3) {
							state.actors[0].setSequenceIndex(0);
							state.actors[0].setFrame(8);
						} else {
							state.actors[0].prevFrame(false);
						}
					} else if (state.actors[0].getFrameIndex() >= 5) {
						state.actors[0].setSequenceIndex(1);
						state.actors[0].setFrame(8);
					} else {
						state.actors[0].nextFrame(false);
					}
				}
			}

			// A transformed player (userTag not 0) uses the three sequences set in
			// toggleTransform. Facing right it moves through 0, 1, 2 and then loops sequence 2.
			// Facing left it moves through 2, 1, 0 and loops sequence 0. Sequence 1 is thus the
			// single turning frame between the two.
			if (state.actors[0] != null && state.actors[0].userTag != 0) {
				if (flipped) {
					if (state.actors[0].getSequenceIndex() == 2) {
						state.actors[0].setSequenceIndex(1);
						state.actors[0].setFrame(0);
					} else if (state.actors[0].getSequenceIndex() == 1) {
						state.actors[0].setSequenceIndex(0);
						state.actors[0].setFrame(0);
					} else {
						state.actors[0].nextFrame(true);
					}
				} else if (state.actors[0].getSequenceIndex() == 0) {
					state.actors[0].setSequenceIndex(1);
					state.actors[0].setFrame(0);
				} else if (state.actors[0].getSequenceIndex() == 1) {
					state.actors[0].setSequenceIndex(2);
					state.actors[0].setFrame(0);
				} else {
					state.actors[0].nextFrame(true);
				}

				// The transformation wears off after ten seconds and blinks before that
				if (System.currentTimeMillis() - lastTime > 10000L) {
					// toggleTransform turns the player back here, because userTag is not 0.
					toggleTransform();
				} else if (System.currentTimeMillis() - lastTime > 8000L) {
					// Blink: the remainder of the elapsed ms divided by 400 picks the half.
					// Example: 8150 ms gives 150, so animationCounter is -1; 8250 ms gives 250, so
					// it is 0.
					if ((System.currentTimeMillis() - lastTime) % 400L < 200L) {
						state.actors[0].animationCounter = -1;
					} else {
						state.actors[0].animationCounter = 0;
					}
				}
			}

			// Advances one step per frame through -1, 0, 20, 40, then -99, which is idle.
			// toggleTransform starts it at -1.
			if (state.flashPhase == 40) {
				state.flashPhase = -99;
			} else if (state.flashPhase == 20) {
				state.flashPhase = 40;
			} else if (state.flashPhase == 0) {
				state.flashPhase = 20;
			} else if (state.flashPhase == -1) {
				state.flashPhase = 0;
			}

			// bobPhase steps 0, 2, ... 40 and then back to 0, a 21-frame cycle.
			if (state.bobPhase >= 40) {
				state.bobPhase = 0;
			} else {
				state.bobPhase += 2;
			}

			// Launch, started by tryLaunch with launchTimer 0. Example when tryLaunch turned 48
			// into 108: on frame 1 the tile becomes 109 and animState goes from -99 to 0. On frame
			// 2 the tile becomes 0 and the pose steps. On frame 3 launchTimer is above 2, so the
			// saved pose returns, both marker states go to -99 and the tile is set to 0 again.
			if (launchTimer >= 0) {
				launchTimer++;
				if (state.mapTiles[launchRow][launchCol] == 108) {
					state.mapTiles[launchRow][launchCol] = 109;
				} else if (state.mapTiles[launchRow][launchCol] == 109) {
					state.mapTiles[launchRow][launchCol] = 0;
				}
				state.markerFlags = 0;
				// The marker sits 10 px ahead of the player on the facing side and 10 px above it.
				if (flipped) {
					state.markerX = state.actors[0].getX() - 10;
				} else {
					state.markerX = state.actors[0].getX() + 10;
				}
				state.markerY = state.actors[0].getY() - 10;
				if (state.animState == -99) {
					state.animState = 0;
					state.auxState = 0;
				} else if (launchTimer > 2) {
					state.actors[0].setSequenceIndex(savedSequence);
					state.actors[0].setFrame(savedFrame);
					state.animState = -99;
					state.auxState = -99;
					launchTimer = -1;
					state.mapTiles[launchRow][launchCol] = 0;
				} else {
					state.actors[0].nextFrame(false);
					if (flipped) {
						state.animState = 40;
					} else {
						state.animState = 20;
					}
					state.auxState = 0;
				}
			}

			// Sequences 3 and 4 are the throw started by throwProjectile. The saved pose returns at
			// frame 2.
			if (state.actors[0].getSequenceIndex() == 3 || state.actors[0].getSequenceIndex() == 4) {
				if (state.actors[0].getFrameIndex() == 2) {
					state.actors[0].setSequenceIndex(savedSequence);
					state.actors[0].setFrame(savedFrame);
				} else {
					state.actors[0].nextFrame(false);
				}
			}

			// Projectiles jitter ±2 px with no net drift and animate from age 2. After 50 frames
			// they are marked finished (-1), which frees the slot for throwProjectile and stops
			// them turning enemies.
			for (int i = 0; i < state.extraActorCount; i++) {
				if (projectileAge[i] > 1) {
					state.extraActors[i].nextFrame(true);
				}
				if (projectileAge[i] % 2 == 0) {
					state.extraActors[i].moveX(2);
				} else {
					state.extraActors[i].moveX(-2);
				}
				if (projectileAge[i] > 50) {
					state.extraActors[i].animationCounter = -1;
				}
				projectileAge[i]++;
			}

			// Attack, started by attack() with attackTimer 0. Frame 1 sets the starting animState,
			// frame 2 flips it, and on frame 3 the saved pose returns and moveLocked clears. Each
			// frame probes 5 px beyond the facing side. When checkCell reports 10, tile 72 becomes
			// 103 (107 when facing left), then 104 on a later frame, which also resets the marker
			// states.
			if (attackTimer >= 0) {
				attackTimer++;
				if (flipped) {
					state.markerX = state.actors[0].getX() - 20;
					state.markerY = state.actors[0].getY();
					state.markerFlags = 8192;
					if (state.animState == -99) {
						state.animState = 40;
						state.auxState = 20;
					} else {
						state.actors[0].nextFrame(true);
						if (state.animState == 40) {
							state.animState = 60;
						} else if (state.animState == 60) {
							state.animState = 40;
						} else {
							state.auxState = 40;
						}
					}
					// horizontalOffset 5 pushes both left-side probe points 5 px further out, so
					// the attack reaches a tile that is not yet touching the player.
					checkCell(0, 4, 5, 0);
					if (cellFlags[0] == 10) {
						if (state.mapTiles[targetRow][targetCol] == 72) {
							state.mapTiles[targetRow][targetCol] = 107;
						} else if (state.mapTiles[targetRow][targetCol] == 107) {
							state.mapTiles[targetRow][targetCol] = 104;
							state.animState = -99;
							state.auxState = -99;
						}
					}
				} else {
					state.markerX = state.actors[0].getX() + 20;
					state.markerY = state.actors[0].getY();
					state.markerFlags = 0;
					if (state.animState == -99) {
						state.animState = 0;
						state.auxState = 20;
					} else {
						state.actors[0].nextFrame(true);
						if (state.animState == 0) {
							state.animState = 20;
						} else if (state.animState == 20) {
							state.animState = 0;
						}
						state.auxState = 20;
					}
					checkCell(0, 2, 5, 0);
					if (cellFlags[0] == 10) {
						if (state.mapTiles[targetRow][targetCol] == 72) {
							state.mapTiles[targetRow][targetCol] = 103;
						} else if (state.mapTiles[targetRow][targetCol] == 103) {
							state.mapTiles[targetRow][targetCol] = 104;
							state.animState = -99;
							state.auxState = -99;
						}
					}
				}
				if (attackTimer > 2) {
					moveLocked = false;
					state.actors[0].setSequenceIndex(savedSequence);
					state.actors[0].setFrame(savedFrame);
					state.animState = -99;
					state.auxState = -99;
					attackTimer = -1;
				}
			}

			// Each frame moves the player left moveStep px and adds 5 to grabProgress, so the grab
			// completes after 4 frames (5, 10, 15, 20). It then sets tile 106 at pushRow/pushCol
			// and pushState 1, which starts the descent below. startGrab starts this only while
			// pushState is 0, and only resetLevel sets it back to 0, so it happens once per level.
			if (grabTimer >= 0) {
				grabTimer++;
				state.actors[0].nextFrame(true);
				state.actors[0].moveX(-moveStep);
				state.grabProgress += 5;
				if (state.grabProgress >= 20) {
					state.mapTiles[state.grabRow][state.grabCol] = 47;
					state.pushState = 1;
					grabTimer = -1;
					state.mapTiles[state.pushRow][state.pushCol] = 106;
					state.actors[0].setSequenceIndex(savedSequence);
					state.actors[0].setFrame(savedFrame);
				}
			}

			// Descent after a grab. moveProgress grows by 1 per frame up to 4, then by 2 up to 10,
			// then by 5 (1, 2, 3, 4, 6, 8, 10, 15, 20, 25 ...). Each multiple of 20 moves pushRow
			// down one row. When the tile under pushRow is in 1 to 35 the descent stops and
			// pushState becomes -1. The starting cell is cleared: moveProgress / 20 counts the
			// rows descended, so pushRow - moveProgress / 20 is that cell. Tile 45 is placed at
			// pushRow.
			if (state.pushState == 1) {
				if (state.mapTiles[state.pushRow + 1][state.pushCol] > 0
						&& state.mapTiles[state.pushRow + 1][state.pushCol] < 36) {
					state.pushState = -1;
					state.mapTiles[state.pushRow - state.moveProgress / 20][state.pushCol] = 0;
					state.mapTiles[state.pushRow][state.pushCol] = 45;
				} else {
					if (state.moveProgress < 4) {
						state.moveProgress++;
					} else if (state.moveProgress < 10) {
						state.moveProgress += 2;
					} else {
						state.moveProgress += 5;
					}
					if (state.moveProgress % 20 == 0) {
						state.pushRow++;
					}
				}
			}

			// Map 3 trigger, using 20 px cells directly: the player stands in row 2, column 14 and
			// the cell to its right holds 62. With progress 0 it opens screenMode 5. With progress
			// 2 it opens screenMode 7 and clears [2][15], which is that same right-hand cell. Both
			// need menuState -1, and opening sets 1 or 201, so the trigger does not repeat while
			// menuState stays there.
			if (state.mapNumber == 3
					&& state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() + 20
							- state.scrollX) / 20] == 62
					&& (state.actors[0].getY() - state.scrollY) / 20 == 2
					&& (state.actors[0].getX() - state.scrollX) / 20 == 14) {
				if (state.progress == 0 && state.menuState == -1) {
					state.screenMode = 5;
					state.menuState = 1;
				} else if (state.progress == 2 && state.menuState == -1) {
					state.screenMode = 7;
					state.mapTiles[2][15] = 0;
					state.menuState = 201;
				}
			}

			// Map 3: standing in row 5, column 4 while [5][5] holds 70 opens screenMode 6 at
			// menuState 101.
			if (state.mapNumber == 3 && state.mapTiles[5][5] == 70
					&& (state.actors[0].getY() - state.scrollY) / 20 == 5
					&& (state.actors[0].getX() - state.scrollX) / 20 == 4) {
				state.screenMode = 6;
				state.menuState = 101;
			}

			// Map 5: standing in row 8, column 3 with tile 67 at [7][3], the cell one row up,
			// opens screenMode 8 at menuState 301.
			if (state.mapNumber == 5 && state.mapTiles[7][3] == 67
					&& (state.actors[0].getY() - state.scrollY) / 20 == 8
					&& (state.actors[0].getX() - state.scrollX) / 20 == 3) {
				state.screenMode = 8;
				state.menuState = 301;
			}

			// Map 5 with progress 4: anywhere in columns 15 to 17 and rows 1 to 2 opens screenMode
			// 9. The action-key steps for that screen in handleInput end by adding itemC to
			// collected.
			if (state.mapNumber == 5 && state.progress == 4
					&& (state.actors[0].getX() - state.scrollX) / 20 >= 15
					&& (state.actors[0].getX() - state.scrollX) / 20 <= 17
					&& (state.actors[0].getY() - state.scrollY) / 20 >= 1
					&& (state.actors[0].getY() - state.scrollY) / 20 <= 2) {
				state.screenMode = 9;
				state.menuState = 401;
			}

			// Out of lives: fades to nextState 3. gameEnded 1 stops the main menu from resuming
			// this game.
			if (state.lifeCount <= 0) {
				gameEnded = 1;
				effects.play();
				state.nextState = 3;
				state.transition = GameCanvas.TRANSITION_START;
			}

			// Enemies fill slots 1 to actorCount - 1; slot 0 is the player. Each tag block below
			// ends with break, which leaves the switch for this slot. An early break, as after an
			// attack pose, therefore skips the rest of that enemy's frame but not the loop.
			for (int slot = 1; slot < state.actorCount; slot++) {
				switch (state.actors[slot].userTag) {
					case 1:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 46:
					case 47:
					case 50:
						// Contact damage needs the player's animationCounter to be 0 and the
						// enemy's to be 0 or more. An untransformed player loses every life to tag
						// 5, two to tag 1 and one to the rest, and the hit starts the cooldown. A
						// transformed player is hurt only by tag 5, which still sets lifeCount to
						// 0.
						if (state.actors[slot].collidesWith(state.actors[0])
								&& state.actors[0].animationCounter == 0
								&& state.actors[slot].animationCounter >= 0) {
							if (state.actors[0].userTag == 0) {
								tickCount = 0;
								state.actors[0].animationCounter = 1;
								if (state.actors[slot].userTag == 5) {
									state.lifeCount = 0;
								} else if (state.actors[slot].userTag == 1) {
									state.lifeCount -= 2;
								} else {
									state.lifeCount--;
								}
								effects.play();
							} else if (state.actors[0].userTag != 0 && state.actors[slot].userTag == 5) {
								state.lifeCount = 0;
							}
						}

						// Hit reaction: in sequences 11..14 the frame follows tickCount, which
						// tickHitCooldown advances after this method. From tickCount 2 the facing
						// pose returns.
						if (state.actors[0].animationCounter == 1 && tickCount < 3) {
							// First hit frame: the facing pose switches to the hit sequence for
							// that facing, 13 or 14 from sequence 0 and 11 or 12 from sequence 1
							// or 2. Later frames show frame tickCount.
							switch (state.actors[0].getSequenceIndex()) {
								case 0:
									if (flipped) {
										state.actors[0].setSequenceIndex(14);
										state.actors[0].setFrame(0);
									} else {
										state.actors[0].setSequenceIndex(13);
										state.actors[0].setFrame(0);
									}
									break;
								case 1:
									if (flipped) {
										state.actors[0].setSequenceIndex(12);
										state.actors[0].setFrame(0);
									} else {
										state.actors[0].setSequenceIndex(11);
										state.actors[0].setFrame(0);
									}
									break;
								case 2:
									if (flipped) {
										state.actors[0].setSequenceIndex(12);
										state.actors[0].setFrame(0);
									} else {
										state.actors[0].setSequenceIndex(11);
										state.actors[0].setFrame(0);
									}
									break;
								case 11:
									if (tickCount >= 2) {
										moveLocked = false;
										state.actors[0].setSequenceIndex(1);
										state.actors[0].setFrame(8);
									} else {
										state.actors[0].setFrame(tickCount);
									}
									break;
								case 12:
									if (tickCount >= 2) {
										moveLocked = false;
										state.actors[0].setSequenceIndex(1);
										state.actors[0].setFrame(2);
									} else {
										state.actors[0].setFrame(tickCount);
									}
									break;
								case 13:
									if (tickCount >= 2) {
										moveLocked = false;
										state.actors[0].setSequenceIndex(0);
										state.actors[0].setFrame(7);
									} else {
										state.actors[0].setFrame(tickCount);
									}
									break;
								case 14:
									if (tickCount >= 2) {
										moveLocked = false;
										state.actors[0].setSequenceIndex(0);
										state.actors[0].setFrame(3);
									} else {
										state.actors[0].setFrame(tickCount);
									}
									break;
								default:
									break;
							}
						} else if (state.actors[0].animationCounter == 1 && tickCount >= 3) {
							// Once tickCount is 3 or more, any hit sequence still showing goes
							// straight back to its facing pose.
							switch (state.actors[0].getSequenceIndex()) {
								case 11:
									moveLocked = false;
									state.actors[0].setSequenceIndex(1);
									state.actors[0].setFrame(8);
									break;
								case 12:
									moveLocked = false;
									state.actors[0].setSequenceIndex(1);
									state.actors[0].setFrame(2);
									break;
								case 13:
									moveLocked = false;
									state.actors[0].setSequenceIndex(0);
									state.actors[0].setFrame(7);
									break;
								case 14:
									moveLocked = false;
									state.actors[0].setSequenceIndex(0);
									state.actors[0].setFrame(3);
									break;
								default:
									break;
							}
						}

						// Tag 3 walker. A live projectile touching it turns it away from the
						// projectile: one on its right while it heads right makes it face left,
						// and one on its left while it heads left makes it face right.
						if (state.actors[slot].userTag == 3) {
							// A moveOffsets of 0 means the enemy has not started yet. Heading 4
							// walks left (-2) and heading 2 walks right (+2).
							if (moveOffsets[slot] == 0) {
								moveOffsets[slot] = -2;
							}
							for (int index = 0; index < state.extraActorCount; index++) {
								if (state.extraActors[index].collidesWith(state.actors[slot])
										&& state.extraActors[index].animationCounter != -1) {
									if (state.extraActors[index].getX() > state.actors[slot].getX() && heading[slot] == 2) {
										heading[slot] = 4;
										state.actors[slot].setSequenceIndex(0);
										state.actors[slot].setFrame(0);
									}
									if (state.extraActors[index].getX() < state.actors[slot].getX() && heading[slot] == 4) {
										heading[slot] = 2;
										state.actors[slot].setSequenceIndex(3);
										state.actors[slot].setFrame(0);
									}
								}
							}
							if (heading[slot] == 4) {
								moveOffsets[slot] = -2;
							} else if (heading[slot] == 2) {
								moveOffsets[slot] = 2;
							}
							// Attack pose: the player is untransformed, less than 40 px ahead in
							// the heading and within 10 px vertically. Sequence 1 faces left and 4
							// faces right. The enemy does not move this frame, and the next frame
							// out of range puts back sequence 0 or 3.
							if (state.actors[0].userTag == 0 && heading[slot] == 4
									&& state.actors[slot].getX() - state.actors[0].getX() < 40
									&& state.actors[slot].getX() - state.actors[0].getX() > 0
									&& Math.abs(state.actors[slot].getY() - state.actors[0].getY()) < 10) {
								state.actors[slot].setSequenceIndex(1);
								state.actors[slot].setFrame(0);
								break;
							}
							if (state.actors[0].userTag == 0 && heading[slot] == 2
									&& state.actors[slot].getX() - state.actors[0].getX() > -40
									&& state.actors[slot].getX() - state.actors[0].getX() < 0
									&& Math.abs(state.actors[slot].getY() - state.actors[0].getY()) < 10) {
								state.actors[slot].setSequenceIndex(4);
								state.actors[slot].setFrame(0);
								break;
							}
							if (state.actors[slot].getSequenceIndex() == 1) {
								state.actors[slot].setSequenceIndex(0);
							} else if (state.actors[slot].getSequenceIndex() == 4) {
								state.actors[slot].setSequenceIndex(3);
							}
							// Wall check ahead: code 0 walks and animates. Any code from 1 to 9
							// first switches to the turn sequence 2, and a second blocked frame
							// finishes the turn (sequence 3, heading 2). The heading-2 block is a
							// separate if, so after a turn to the right it runs in the same frame.
							if (heading[slot] == 4) {
								checkCell(slot, 4, 0, 0);
								switch (cellFlags[slot]) {
									case 0:
										state.actors[slot].nextFrame(true);
										state.actors[slot].moveX(moveOffsets[slot]);
										break;
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
									case 7:
									case 8:
									case 9:
										if (state.actors[slot].getSequenceIndex() == 2) {
											state.actors[slot].setSequenceIndex(3);
											state.actors[slot].setFrame(0);
											heading[slot] = 2;
											moveOffsets[slot] = 2;
										} else {
											state.actors[slot].setSequenceIndex(2);
											state.actors[slot].setFrame(0);
										}
										break;
									default:
										break;
								}
							}
							// A turn from right to left here sets heading 4 after the heading-4
							// block has already run, so that block waits for the next frame.
							if (heading[slot] == 2) {
								checkCell(slot, 2, 0, 0);
								switch (cellFlags[slot]) {
									case 0:
										state.actors[slot].nextFrame(true);
										state.actors[slot].moveX(moveOffsets[slot]);
										break;
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
									case 7:
									case 8:
									case 9:
										if (state.actors[slot].getSequenceIndex() == 2) {
											state.actors[slot].setSequenceIndex(0);
											state.actors[slot].setFrame(0);
											heading[slot] = 4;
											moveOffsets[slot] = -2;
										} else {
											state.actors[slot].setSequenceIndex(2);
											state.actors[slot].setFrame(0);
										}
										break;
									default:
										break;
								}
							}
							break;
						}

						// Tags 1 and 4 are walkers that charge; sequence 0 faces left, 2 faces
						// right and 1 is the turn. With the player untransformed, ahead within
						// chaseRange and within 10 px vertically, the step is 6 instead of 2.
						// Example: a tag 1 enemy heading 4 with the player 90 px to its left steps
						// -6 (90 < 100); a tag 4 enemy at that distance steps -2.
						if (state.actors[slot].userTag == 1 || state.actors[slot].userTag == 4) {
							// Type 1 charges from farther away than type 4
							int chaseRange = state.actors[slot].userTag == 1 ? 100 : 80;
							if (moveOffsets[slot] == 0) {
								moveOffsets[slot] = -2;
							}
							for (int index = 0; index < state.extraActorCount; index++) {
								if (state.extraActors[index].collidesWith(state.actors[slot])
										&& state.extraActors[index].animationCounter != -1) {
									if (state.extraActors[index].getX() > state.actors[slot].getX() && heading[slot] == 2) {
										heading[slot] = 4;
										state.actors[slot].setSequenceIndex(0);
										state.actors[slot].setFrame(0);
									}
									if (state.extraActors[index].getX() < state.actors[slot].getX() && heading[slot] == 4) {
										heading[slot] = 2;
										state.actors[slot].setSequenceIndex(2);
										state.actors[slot].setFrame(0);
									}
								}
							}
							if (heading[slot] == 4) {
								moveOffsets[slot] = -2;
							} else if (heading[slot] == 2) {
								moveOffsets[slot] = 2;
							}
							if (state.actors[0].userTag == 0 && heading[slot] == 4
									&& state.actors[slot].getX() - state.actors[0].getX() < chaseRange
									&& state.actors[slot].getX() - state.actors[0].getX() > 0
									&& Math.abs(state.actors[slot].getY() - state.actors[0].getY()) < 10) {
								moveOffsets[slot] = -6;
							} else if (state.actors[0].userTag == 0 && heading[slot] == 2
									&& state.actors[slot].getX() - state.actors[0].getX() > -chaseRange
									&& state.actors[slot].getX() - state.actors[0].getX() < 0
									&& Math.abs(state.actors[slot].getY() - state.actors[0].getY()) < 10) {
								moveOffsets[slot] = 6;
							}
							if (heading[slot] == 4) {
								checkCell(slot, 4, 0, 0);
								switch (cellFlags[slot]) {
									case 0:
										state.actors[slot].nextFrame(true);
										state.actors[slot].moveX(moveOffsets[slot]);
										break;
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
									case 7:
									case 8:
									case 9:
										if (state.actors[slot].getSequenceIndex() == 1) {
											state.actors[slot].setSequenceIndex(2);
											state.actors[slot].setFrame(0);
											heading[slot] = 2;
											moveOffsets[slot] = 2;
										} else {
											state.actors[slot].setSequenceIndex(1);
											state.actors[slot].setFrame(0);
										}
										break;
									default:
										break;
								}
							}
							if (heading[slot] == 2) {
								checkCell(slot, 2, 0, 0);
								switch (cellFlags[slot]) {
									case 0:
										state.actors[slot].nextFrame(true);
										state.actors[slot].moveX(moveOffsets[slot]);
										break;
									case 1:
									case 2:
									case 3:
									case 4:
									case 5:
									case 6:
									case 7:
									case 8:
									case 9:
										if (state.actors[slot].getSequenceIndex() == 1) {
											state.actors[slot].setSequenceIndex(0);
											state.actors[slot].setFrame(0);
											heading[slot] = 4;
											moveOffsets[slot] = -2;
										} else {
											state.actors[slot].setSequenceIndex(1);
											state.actors[slot].setFrame(0);
										}
										break;
									default:
										break;
								}
							}
							break;
						}

						// Tag 5 works with the actor at slot + 1, which it starts and stops
						// through that actor's animationCounter. Its own counter counts frames. At
						// 10 + slot / 2 it switches to sequence 1 and starts the partner. While
						// the partner runs, it holds frame 1 and pushes a touching player 5 px
						// right if the cell there is open. It shows frame 2 at 13 + slot, then
						// stops the partner and restarts at 0. Example for slot 4: start at 12,
						// frame 2 at 17, reset at 18.
						if (state.actors[slot].userTag == 5) {
							state.actors[slot].nextFrame(true);
							if (state.actors[slot].animationCounter == 10 + (slot >> 1)) {
								state.actors[slot].setSequenceIndex(1);
								state.actors[slot].setFrame(0);
								state.actors[slot + 1].setFrame(0);
								state.actors[slot + 1].animationCounter = 0;
							} else if (state.actors[slot + 1].animationCounter >= 0) {
								if (state.actors[slot + 1].collidesWith(state.actors[0])) {
									checkCell(0, 2, 0, 0);
									if (cellFlags[0] == 0) {
										state.actors[0].moveX(5);
									}
								}
								state.actors[slot + 1].nextFrame(true);
								state.actors[slot].setFrame(1);
								if (state.actors[slot].animationCounter == 13 + slot) {
									state.actors[slot].setFrame(2);
								} else if (state.actors[slot].animationCounter > 13 + slot) {
									state.actors[slot + 1].animationCounter = -1;
									state.actors[slot].animationCounter = 0;
									state.actors[slot].setSequenceIndex(0);
									state.actors[slot].setFrame(0);
								}
							}
							state.actors[slot].animationCounter++;
							break;
						}

						// In heading 1 it moves up 20 px once per animation cycle (when the frame
						// wraps to 0). In heading 3 it moves down 2 px per frame. A projectile less
						// than 4 px below y + 40 switches it to heading 1; one less than 4 px above
						// y switches it to heading 3.
						if (state.actors[slot].userTag == 6) {
							if (moveOffsets[slot] == 0) {
								moveOffsets[slot] = -20;
							}
							for (int index = 0; index < state.extraActorCount; index++) {
								if (state.extraActors[index].getY() - (state.actors[slot].getY() + 40) < 4
										&& state.extraActors[index].getY() > state.actors[slot].getY() + 40
										&& state.extraActors[index].animationCounter != -1
										&& heading[slot] == 3) {
									heading[slot] = 1;
									state.actors[slot].setSequenceIndex(0);
									state.actors[slot].setFrame(0);
								}
								if (state.extraActors[index].getY() - state.actors[slot].getY() > -4
										&& state.extraActors[index].getY() < state.actors[slot].getY()
										&& state.extraActors[index].animationCounter != -1
										&& heading[slot] == 1) {
									heading[slot] = 3;
								}
							}
							if (heading[slot] == 1) {
								moveOffsets[slot] = -20;
							} else if (heading[slot] == 3) {
								moveOffsets[slot] = 2;
							}
							// Climbing: the enemy only animates, and the 20 px jump comes when the
							// frame wraps to 0. At frame 3 it probes 20 px above its top. If that
							// point is blocked it switches to falling, resets the frame and moves
							// up another 20 px.
							if (moveOffsets[slot] < 0) {
								state.actors[slot].nextFrame(true);
								if (state.actors[slot].getFrameIndex() == 0) {
									state.actors[slot].moveY(moveOffsets[slot]);
								}
								if (state.actors[slot].getFrameIndex() == 3) {
									checkCell(slot, 1, 0, 20);
									if (cellFlags[slot] != 0) {
										moveOffsets[slot] = 2;
										state.actors[slot].setFrame(0);
										state.actors[slot].moveY(-20);
									}
								}
								break;
							}
							// Falling: fixed frame 2 and 2 px down per frame, until the probe one
							// tile below its feet finds a tile, which starts the climb again.
							state.actors[slot].setFrame(2);
							state.actors[slot].moveY(moveOffsets[slot]);
							checkCell(slot, 3, 0, state.tileHeight);
							if (cellFlags[slot] != 0) {
								moveOffsets[slot] = -20;
							}
							break;
						}

						// Tag 7 bounces between walls and keeps to ledges. After the projectile
						// turn it probes left, right and below. Below, code 2 means ground only
						// under its right corner, so it heads right; code 3 means ground only
						// under its left corner, so it heads left. It then always animates and
						// moves by moveOffsets.
						if (state.actors[slot].userTag == 7) {
							if (moveOffsets[slot] == 0) {
								moveOffsets[slot] = -2;
							}
							for (int index = 0; index < state.extraActorCount; index++) {
								if (state.extraActors[index].collidesWith(state.actors[slot])
										&& state.extraActors[index].animationCounter != -1) {
									if (state.extraActors[index].getX() > state.actors[slot].getX() && heading[slot] == 2) {
										heading[slot] = 4;
										state.actors[slot].setSequenceIndex(0);
										state.actors[slot].setFrame(0);
									}
									if (state.extraActors[index].getX() < state.actors[slot].getX() && heading[slot] == 4) {
										heading[slot] = 2;
										state.actors[slot].setSequenceIndex(1);
										state.actors[slot].setFrame(0);
									}
								}
							}
							if (heading[slot] == 4) {
								moveOffsets[slot] = -2;
							} else if (heading[slot] == 2) {
								moveOffsets[slot] = 2;
							}
							checkCell(slot, 4, 0, 0);
							if (cellFlags[slot] != 0) {
								moveOffsets[slot] = 2;
								heading[slot] = 2;
								state.actors[slot].setSequenceIndex(1);
								state.actors[slot].setFrame(0);
							}
							checkCell(slot, 2, 0, 0);
							if (cellFlags[slot] != 0) {
								heading[slot] = 4;
								moveOffsets[slot] = -2;
								state.actors[slot].setSequenceIndex(0);
								state.actors[slot].setFrame(0);
							}
							checkCell(slot, 3, 0, 0);
							if (cellFlags[slot] == 2) {
								moveOffsets[slot] = 2;
								heading[slot] = 2;
								state.actors[slot].setSequenceIndex(1);
								state.actors[slot].setFrame(0);
							}
							checkCell(slot, 3, 0, 0);
							if (cellFlags[slot] == 3) {
								heading[slot] = 4;
								moveOffsets[slot] = -2;
								state.actors[slot].setSequenceIndex(0);
								state.actors[slot].setFrame(0);
							}
							state.actors[slot].nextFrame(true);
							state.actors[slot].moveX(moveOffsets[slot]);
							break;
						}

						// Tag 50 rises 1 px per frame while its counter is 0 or more. When the
						// cell above is blocked it drops back by counter + 1 px, which is what it
						// rose since the counter last passed 0, and sets the counter to -5, so it
						// rests for four frames. Contact damage needs a counter of 0 or more, so
						// it is harmless while resting. Example: blocked at counter 7 after 8
						// rising frames, it moves down 8.
						if (state.actors[slot].userTag == 50) {
							if (moveOffsets[slot] == 0) {
								moveOffsets[slot] = -1;
							}
							if (state.actors[slot].animationCounter >= 0) {
								state.actors[slot].moveY(moveOffsets[slot]);
							}
							checkCell(slot, 1, 0, 0);
							if (cellFlags[slot] != 0) {
								state.actors[slot].moveY(state.actors[slot].animationCounter + 1);
								state.actors[slot].animationCounter = -5;
							}
							state.actors[slot].animationCounter++;
							break;
						}

						// Tag 46 jumps under simple gravity. At counter 0 the velocity is -20 and
						// grows by 1 each moving frame (-20, -19, ...), and offset keeps the net
						// displacement. A blocked cell above cuts upward speed to 0. From its
						// third jump frame, a blocked cell below lands it: offset and velocity go
						// to 0 and the counter to -25, a 24-frame wait. Its partner at slot + 1
						// and spinFlag are active while the counter is above -10: the last 9 wait
						// frames and the whole jump.
						if (state.actors[slot].userTag == 46) {
							if (state.actors[slot].animationCounter == 0) {
								moveOffsets[slot] = -20;
							}
							if (state.actors[slot].animationCounter > -10) {
								state.actors[slot + 1].animationCounter = 0;
								if (state.actors[slot].animationCounter % 2 == 0) {
									state.spinFlag = 1;
								} else {
									state.spinFlag = 2;
								}
							} else {
								state.actors[slot + 1].animationCounter = -1;
								state.spinFlag = -1;
							}
							if (state.actors[slot].animationCounter >= 0) {
								state.actors[slot].moveY(moveOffsets[slot]);
								state.actors[slot].offset += moveOffsets[slot];
								moveOffsets[slot]++;
							}
							checkCell(slot, 1, 0, 0);
							if (cellFlags[slot] != 0) {
								if (moveOffsets[slot] < 0) {
									moveOffsets[slot] = 0;
								} else if (moveOffsets[slot] == 0) {
									moveOffsets[slot]++;
								}
							}
							state.actors[slot].animationCounter++;
							if (state.actors[slot].animationCounter > 2) {
								checkCell(slot, 3, 0, 0);
								if (cellFlags[slot] != 0) {
									state.actors[slot].offset = 0;
									moveOffsets[slot] = 0;
									state.actors[slot].animationCounter = -25;
								}
							}
						}
						break;

					// Tag 2 is not in the contact-damage list; moveCharacter pushes the player
					// back out of it instead. It is skipped in slot 1 on map 3. It patrols at 1 px
					// per frame with the same projectile turn. It shows attack sequence 1 or 4
					// when the player is within 60 px ahead and 20 px vertically, whether
					// transformed or not.
					case 2:
						if (state.mapNumber == 3 && slot == 1) {
							break;
						}
						if (moveOffsets[slot] == 0) {
							moveOffsets[slot] = -1;
						}
						for (int index = 0; index < state.extraActorCount; index++) {
							if (state.extraActors[index].collidesWith(state.actors[slot])
									&& state.extraActors[index].animationCounter != -1) {
								if (state.extraActors[index].getX() > state.actors[slot].getX() && heading[slot] == 2) {
									heading[slot] = 4;
									state.actors[slot].setSequenceIndex(0);
									state.actors[slot].setFrame(0);
								}
								if (state.extraActors[index].getX() < state.actors[slot].getX() && heading[slot] == 4) {
									heading[slot] = 2;
									state.actors[slot].setSequenceIndex(3);
									state.actors[slot].setFrame(0);
								}
							}
						}
						if (heading[slot] == 4) {
							moveOffsets[slot] = -1;
						} else if (heading[slot] == 2) {
							moveOffsets[slot] = 1;
						}
						if (heading[slot] == 4
								&& state.actors[slot].getX() - state.actors[0].getX() < 60
								&& state.actors[slot].getX() - state.actors[0].getX() > 0
								&& Math.abs(state.actors[slot].getY() - state.actors[0].getY()) < 20) {
							state.actors[slot].setSequenceIndex(1);
							state.actors[slot].setFrame(0);
							break;
						}
						if (heading[slot] == 2
								&& state.actors[slot].getX() - state.actors[0].getX() > -60
								&& state.actors[slot].getX() - state.actors[0].getX() < 0
								&& Math.abs(state.actors[slot].getY() - state.actors[0].getY()) < 20) {
							state.actors[slot].setSequenceIndex(4);
							state.actors[slot].setFrame(0);
							break;
						}
						if (state.actors[slot].getSequenceIndex() == 1) {
							state.actors[slot].setSequenceIndex(0);
						} else if (state.actors[slot].getSequenceIndex() == 4) {
							state.actors[slot].setSequenceIndex(3);
						}
						// Floor under the enemy: code 0 (nothing) sets animationCounter 1. Code 2
						// (ground only at its right corner) turns it right through sequence 2 over
						// two frames, and code 3 (ground only at its left) turns it left, so it
						// stays on its ledge.
						checkCell(slot, 3, 0, 0);
						switch (cellFlags[slot]) {
							case 0:
								state.actors[slot].animationCounter = 1;
								break;
							case 2:
								if (state.actors[slot].getSequenceIndex() == 0) {
									state.actors[slot].setSequenceIndex(2);
									state.actors[slot].setFrame(0);
								} else if (state.actors[slot].getSequenceIndex() == 2) {
									state.actors[slot].setSequenceIndex(3);
									state.actors[slot].setFrame(0);
									heading[slot] = 2;
								}
								break;
							case 3:
								if (state.actors[slot].getSequenceIndex() == 3) {
									state.actors[slot].setSequenceIndex(2);
									state.actors[slot].setFrame(0);
								} else if (state.actors[slot].getSequenceIndex() == 2) {
									state.actors[slot].setSequenceIndex(0);
									state.actors[slot].setFrame(0);
									heading[slot] = 4;
								}
								break;
							default:
								break;
						}
						if (heading[slot] == 4) {
							checkCell(slot, 4, 0, 0);
							switch (cellFlags[slot]) {
								case 0:
									state.actors[slot].nextFrame(true);
									state.actors[slot].moveX(moveOffsets[slot]);
									break;
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									if (state.actors[slot].getSequenceIndex() == 2) {
										state.actors[slot].setSequenceIndex(3);
										state.actors[slot].setFrame(0);
										heading[slot] = 2;
										moveOffsets[slot] = 1;
									} else {
										state.actors[slot].setSequenceIndex(2);
										state.actors[slot].setFrame(0);
									}
									break;
								default:
									break;
							}
						}
						if (heading[slot] == 2) {
							checkCell(slot, 2, 0, 0);
							switch (cellFlags[slot]) {
								case 0:
									state.actors[slot].nextFrame(true);
									state.actors[slot].moveX(moveOffsets[slot]);
									break;
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									if (state.actors[slot].getSequenceIndex() == 2) {
										state.actors[slot].setSequenceIndex(0);
										state.actors[slot].setFrame(0);
										heading[slot] = 4;
										moveOffsets[slot] = -1;
									} else {
										state.actors[slot].setSequenceIndex(2);
										state.actors[slot].setFrame(0);
									}
									break;
								default:
									break;
							}
						}
						break;

					default:
						break;
				}
			}
		}
	}

	/**
	 * Probes two points just outside one side of the actor and classifies the tiles there.
	 * Direction 1 is above (left, then right corner), 2 is right (top, then bottom), 3 is below
	 * (right, then left) and 4 is left (bottom, then top). horizontalOffset pushes side probes
	 * further out; verticalOffset does the same above and below. The first point sets
	 * cellFlags[slot] and the second combines with it. For the player it also collects items,
	 * opens locks and raises hints.
	 */
	public void checkCell(int slot, int direction, int horizontalOffset, int verticalOffset) {
		// Reset first, so every path, including a missing actor, leaves a fresh code for the
		// caller.
		cellFlags[slot] = 0;
		if (state.actors[slot] == null) {
			return;
		}

		int offsetY = 0;
		int offsetX = 0;
		switch (direction) {
			case 1:
				offsetY = -1 - verticalOffset;
				offsetX = 2;
				break;
			case 2:
				offsetY = 2;
				offsetX = state.tileWidth + horizontalOffset + 1;
				break;
			case 3:
				offsetY = state.tileHeight + verticalOffset + 1;
				offsetX = state.tileWidth - 2;
				break;
			case 4:
				offsetY = state.tileHeight - 2;
				offsetX = -horizontalOffset - 1;
				break;
			default:
				break;
		}

		// Screen position minus scroll gives map pixels. The probe offsets treat the actor as one
		// tile wide and one tile high from its x and y.
		int yLoc = state.actors[slot].getY() - state.scrollY + offsetY;
		int xLoc = state.actors[slot].getX() - state.scrollX + offsetX;
		int tileRow;
		// Java division truncates toward zero, so a negative coordinate is moved one row lower.
		// Example: yLoc -5 with tileHeight 20 gives 0 - 1 = -1, which the bounds test then treats
		// as off the map (code 1).
		if (yLoc >= 0) {
			tileRow = yLoc / state.tileHeight;
		} else {
			tileRow = yLoc / state.tileHeight - 1;
		}
		int tileCol;
		if (xLoc >= 0) {
			tileCol = xLoc / state.tileWidth;
		} else {
			tileCol = xLoc / state.tileWidth - 1;
		}

		if (tileRow >= 0 && tileCol >= 0 && tileRow < state.mapTiles.length && tileCol < state.mapTiles[0].length) {
			switch (state.mapTiles[tileRow][tileCol]) {
				case 0:
					cellFlags[slot] = 0;
					break;
				// Solid tiles are 1 to 15, 21 to 35, 50 and 67.
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 50:
				case 67:
					cellFlags[slot] = 2;
					break;
				// Tile 41 is a lock. It opens when keyCount41 is above 0, the player is
				// untransformed, in sequence 0 and has not opened it this level. Opening uses one
				// count, turns the tile into 101, records levelMarks for this map (which tile 71
				// needs) and shows hint 15. Without a count the player gets hint 0 while
				// pickedUp[0] is false.
				case 41:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 8;
					}
					if (state.keyCount41 > 0) {
						if (slot == 0 && state.item41Taken == 0 && state.actors[0].getSequenceIndex() == 0
								&& state.actors[0].userTag == 0) {
							state.keyCount41--;
							state.screenMode = 11;
							state.hintIndex = 15;
							state.mapTiles[tileRow][tileCol] = 101;
							if (state.levelMarks[state.mapNumber - 1] == 0) {
								state.levelMarks[state.mapNumber - 1] = state.mapNumber;
							}
							effects.play();
							state.item41Taken = 1;
						}
						break;
					}
					if (!state.pickedUp[0] && state.keyCount41 == 0 && slot == 0) {
						state.screenMode = 11;
						state.hintIndex = 0;
					}
					break;
				// Tile 42 works the same way with keyCount42, becomes 102 and sets keyCount41 to
				// 1. The chain is therefore 57 (gives keyCount42), then 42, then 41, then goal 71.
				case 42:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 8;
					}
					if (state.keyCount42 > 0) {
						if (slot == 0 && state.item42Taken == 0 && state.actors[0].getSequenceIndex() == 0
								&& state.actors[0].userTag == 0) {
							state.screenMode = 11;
							state.hintIndex = 16;
							state.keyCount42--;
							state.keyCount41 = 1;
							state.mapTiles[tileRow][tileCol] = 102;
							effects.play();
							state.item42Taken = 1;
						}
						break;
					}
					if (!state.pickedUp[1] && state.keyCount42 == 0 && slot == 0) {
						state.screenMode = 11;
						state.hintIndex = 1;
					}
					break;
				// Tiles 43 and 44 block (code 1). The hint looks at the player's own row, one 20
				// px cell to each side: the same cells handleInput tests before opening the save
				// screen.
				case 43:
				case 44:
					if (slot == 0
							&& (state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() - 20 - state.scrollX) / 20] == 43
							|| state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() + 20 - state.scrollX) / 20] == 43
							|| state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() - 20 - state.scrollX) / 20] == 44
							|| state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() + 20 - state.scrollX) / 20] == 44)
							&& !state.pickedUp[2]) {
						state.screenMode = 11;
						state.hintIndex = 2;
					}
					cellFlags[slot] = 1;
					break;
				// Tile 45, which also appears where a pushed tile lands, is solid at this point
				// (code 2).
				case 45:
					if (slot == 0 && !state.pickedUp[3]) {
						state.screenMode = 11;
						state.hintIndex = 3;
					}
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 2;
						break;
					}
					cellFlags[slot] = 1;
					break;
				// Tile 47 does not block. It only shows a hint, and not when tool 1, the one that
				// runs startGrab, is equipped or queued.
				case 47:
					if (slot == 0 && !state.pickedUp[4] && state.equippedTool != 1 && state.queuedTool != 1) {
						state.screenMode = 11;
						state.hintIndex = 4;
					}
					break;
				// Tile 48 gives code 5 here, which becomes 4 when the second point is also on 48.
				// The player's probe records it as the target for tryLaunch. The hint is
				// suppressed when tool 2 is equipped or queued.
				case 48:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 5;
					} else {
						cellFlags[slot] = 4;
					}
					if (slot == 0) {
						targetRow = tileRow;
						targetCol = tileCol;
						if (!state.pickedUp[5] && state.equippedTool != 2 && state.queuedTool != 2) {
							state.screenMode = 11;
							state.hintIndex = 5;
						}
					}
					break;
				// Pickups need the probe point more than 8 px into the cell on both axes (x mod 20
				// and y mod 20 above 8). A negative coordinate gives a negative remainder and
				// never collects. Tile 51 adds a life, up to 5 on difficulty 0 or 3 on difficulty
				// 1, then is removed.
				case 51:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						if (state.difficulty == 0 && state.lifeCount < 5) {
							state.lifeCount++;
						} else if (state.difficulty == 1 && state.lifeCount < 3) {
							state.lifeCount++;
						}
						targetRow = tileRow;
						targetCol = tileCol;
						state.mapTiles[tileRow][tileCol] = 0;
						effects.play();
					}
					break;
				case 52:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						targetRow = tileRow;
						targetCol = tileCol;
						state.mapTiles[tileRow][tileCol] = 0;
						// Stores itemA in the first slot that is empty or already holds itemA, so
						// a second pickup does not take another slot; when the array is full
						// nothing is stored. Tiles 53 to 56 do the same for itemB to itemE.
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemA; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemA;
						}
						effects.play();
						if (!state.pickedUp[6]) {
							state.screenMode = 11;
							state.hintIndex = 6;
						}
					}
					break;
				case 53:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						targetRow = tileRow;
						targetCol = tileCol;
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemB; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemB;
						}
						effects.play();
						if (!state.pickedUp[7]) {
							state.screenMode = 11;
							state.hintIndex = 7;
						}
					}
					break;
				case 54:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						targetRow = tileRow;
						targetCol = tileCol;
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemC; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemC;
						}
						effects.play();
						if (!state.pickedUp[8]) {
							state.screenMode = 11;
							state.hintIndex = 8;
						}
					}
					break;
				case 55:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						targetRow = tileRow;
						targetCol = tileCol;
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemD; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemD;
						}
						effects.play();
						if (!state.pickedUp[9]) {
							state.screenMode = 11;
							state.hintIndex = 9;
						}
					}
					break;
				case 56:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						targetRow = tileRow;
						targetCol = tileCol;
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemE; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemE;
						}
						effects.play();
						if (!state.pickedUp[10]) {
							state.screenMode = 11;
							state.hintIndex = 10;
						}
					}
					break;
				// Tile 57 sets keyCount42 to 1 instead of adding an inventory item.
				case 57:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						targetRow = tileRow;
						targetCol = tileCol;
						state.mapTiles[tileRow][tileCol] = 0;
						state.keyCount42 = 1;
						effects.play();
						if (!state.pickedUp[11]) {
							state.screenMode = 11;
							state.hintIndex = 11;
						}
					}
					break;
				case 58:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						targetRow = tileRow;
						targetCol = tileCol;
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						// itemF takes the first empty slot, without the same-item test used for
						// tiles 52 to 56.
						for (index = 0; index < state.collected.length && state.collected[index] != 0; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemF;
						}
						effects.play();
						if (!state.pickedUp[12]) {
							state.screenMode = 11;
							state.hintIndex = 12;
						}
					}
					break;
				// Tile 71 ends the map through hitGoal once levelMarks for this map is set, which
				// happens when tile 41 opens; before that it shows hint 13.
				case 71:
					if (slot == 0 && state.levelMarks[state.mapNumber - 1] > 0) {
						hitGoal();
					} else if (slot == 0 && state.levelMarks[state.mapNumber - 1] == 0) {
						state.screenMode = 11;
						state.hintIndex = 13;
					}
					break;
				// Tiles 72, 103 and 107, the stages the attack steps through, give code 10 only
				// for the player, and the attack step in updateSprites waits for that code. For
				// other actors the first point stays open.
				case 72:
				case 103:
				case 107:
					if (slot == 0) {
						if (!state.pickedUp[14] && state.equippedTool != 5 && state.queuedTool != 5) {
							state.screenMode = 11;
							state.hintIndex = 14;
						}
						targetRow = tileRow;
						targetCol = tileCol;
						cellFlags[slot] = 10;
					}
					break;
				case 101:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 8;
					}
					break;
				case 102:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 8;
					}
					break;
				default:
					cellFlags[slot] = 0;
					break;
			}
		} else {
			// A point off the map counts as blocked.
			cellFlags[slot] = 1;
		}

		// Second probe point on the same side of the actor
		switch (direction) {
			case 1:
				offsetY = -verticalOffset - 1;
				offsetX = state.tileWidth - 2;
				break;
			case 2:
				offsetY = state.tileHeight - 2;
				offsetX = state.tileWidth + horizontalOffset + 1;
				break;
			case 3:
				offsetY = state.tileHeight + verticalOffset + 1;
				offsetX = 2;
				break;
			case 4:
				offsetY = 2;
				offsetX = -horizontalOffset - 1;
				break;
			default:
				break;
		}

		yLoc = state.actors[slot].getY() - state.scrollY + offsetY;
		xLoc = state.actors[slot].getX() - state.scrollX + offsetX;
		if (yLoc >= 0) {
			tileRow = yLoc / state.tileHeight;
		} else {
			tileRow = yLoc / state.tileHeight - 1;
		}
		if (xLoc >= 0) {
			tileCol = xLoc / state.tileWidth;
		} else {
			tileCol = xLoc / state.tileWidth - 1;
		}

		if (tileRow >= 0 && tileCol >= 0 && tileRow < state.mapTiles.length && tileCol < state.mapTiles[0].length) {
			switch (state.mapTiles[tileRow][tileCol]) {
				// A solid second point gives 3 if the first was open and 1 otherwise. Codes 2 and
				// 3 therefore tell which single corner is blocked, and moveCharacter slides toward
				// the open one.
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 11:
				case 12:
				case 13:
				case 14:
				case 15:
				case 21:
				case 22:
				case 23:
				case 24:
				case 25:
				case 26:
				case 27:
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
				case 33:
				case 34:
				case 35:
				case 50:
				case 67:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 3;
						break;
					}
					cellFlags[slot] = 1;
					break;
				// Locks combine: 9 when only this point is on 41, 42, 101 or 102, and 7 when both
				// points are.
				case 41:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 9;
					} else if (cellFlags[slot] == 8) {
						cellFlags[slot] = 7;
					}
					if (state.keyCount41 > 0) {
						if (slot == 0 && state.item41Taken == 0 && state.actors[0].getSequenceIndex() == 0
								&& state.actors[0].userTag == 0) {
							state.keyCount41--;
							state.screenMode = 11;
							state.hintIndex = 15;
							state.mapTiles[tileRow][tileCol] = 101;
							if (state.levelMarks[state.mapNumber - 1] == 0) {
								state.levelMarks[state.mapNumber - 1] = state.mapNumber;
							}
							effects.play();
							state.item41Taken = 1;
						}
						break;
					}
					if (!state.pickedUp[0] && state.keyCount41 == 0 && slot == 0) {
						state.screenMode = 11;
						state.hintIndex = 0;
					}
					break;
				case 42:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 9;
					} else if (cellFlags[slot] == 8) {
						cellFlags[slot] = 7;
					}
					if (state.keyCount42 > 0) {
						if (slot == 0 && state.item42Taken == 0 && state.actors[0].getSequenceIndex() == 0
								&& state.actors[0].userTag == 0) {
							state.screenMode = 11;
							state.hintIndex = 16;
							state.keyCount42--;
							state.keyCount41 = 1;
							state.mapTiles[tileRow][tileCol] = 102;
							effects.play();
							state.item42Taken = 1;
						}
						break;
					}
					if (!state.pickedUp[1] && state.keyCount42 == 0 && slot == 0) {
						state.screenMode = 11;
						state.hintIndex = 1;
					}
					break;
				case 43:
				case 44:
					if (slot == 0
							&& (state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() - 20 - state.scrollX) / 20] == 43
							|| state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() + 20 - state.scrollX) / 20] == 43
							|| state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() - 20 - state.scrollX) / 20] == 44
							|| state.mapTiles[(state.actors[0].getY() - state.scrollY) / 20][(state.actors[0].getX() + 20 - state.scrollX) / 20] == 44)
							&& !state.pickedUp[2]) {
						state.screenMode = 11;
						state.hintIndex = 2;
					}
					cellFlags[slot] = 1;
					break;
				case 45:
					if (!state.pickedUp[3] && slot == 0) {
						state.screenMode = 11;
						state.hintIndex = 3;
					}
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 3;
						break;
					}
					cellFlags[slot] = 1;
					break;
				case 47:
					if (!state.pickedUp[4] && slot == 0 && state.equippedTool != 1 && state.queuedTool != 1) {
						state.screenMode = 11;
						state.hintIndex = 4;
					}
					break;
				// Tile 48 on the second point gives 6 when alone, 4 when the first point was also
				// 48, and 7 after any other first code.
				case 48:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 6;
					} else if (cellFlags[slot] == 5) {
						cellFlags[slot] = 4;
					} else if (cellFlags[slot] != 4) {
						cellFlags[slot] = 7;
					}
					if (slot == 0) {
						targetRow = tileRow;
						targetCol = tileCol;
						if (!state.pickedUp[5] && state.equippedTool != 2 && state.queuedTool != 2) {
							state.screenMode = 11;
							state.hintIndex = 5;
						}
					}
					break;
				// The second-point pickups repeat the first-point rules but do not set targetRow
				// and targetCol.
				case 51:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						if (state.difficulty == 0 && state.lifeCount < 5) {
							state.lifeCount++;
						} else if (state.difficulty == 1 && state.lifeCount < 3) {
							state.lifeCount++;
						}
						state.mapTiles[tileRow][tileCol] = 0;
						effects.play();
					}
					break;
				case 52:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemA; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemA;
						}
						effects.play();
						if (!state.pickedUp[6]) {
							state.screenMode = 11;
							state.hintIndex = 6;
						}
					}
					break;
				case 53:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemB; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemB;
						}
						effects.play();
						if (!state.pickedUp[7]) {
							state.screenMode = 11;
							state.hintIndex = 7;
						}
					}
					break;
				case 54:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemC; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemC;
						}
						effects.play();
						if (!state.pickedUp[8]) {
							state.screenMode = 11;
							state.hintIndex = 8;
						}
					}
					break;
				case 55:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemD; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemD;
						}
						effects.play();
						if (!state.pickedUp[9]) {
							state.screenMode = 11;
							state.hintIndex = 9;
						}
					}
					break;
				case 56:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& state.collected[index] != state.itemE; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemE;
						}
						effects.play();
						if (!state.pickedUp[10]) {
							state.screenMode = 11;
							state.hintIndex = 10;
						}
					}
					break;
				case 57:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						state.mapTiles[tileRow][tileCol] = 0;
						state.keyCount42 = 1;
						effects.play();
						if (!state.pickedUp[11]) {
							state.screenMode = 11;
							state.hintIndex = 11;
						}
					}
					break;
				case 58:
					if (slot == 0 && yLoc % 20 > 8 && xLoc % 20 > 8) {
						state.mapTiles[tileRow][tileCol] = 0;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemF;
						}
						effects.play();
						if (!state.pickedUp[12]) {
							state.screenMode = 11;
							state.hintIndex = 12;
						}
					}
					break;
				// Tiles 72, 103 and 107 on the second point record the target for any slot and
				// give code 1, unless the first point already gave 10.
				case 72:
				case 103:
				case 107:
					if (!state.pickedUp[14] && slot == 0 && state.equippedTool != 5 && state.queuedTool != 5) {
						state.screenMode = 11;
						state.hintIndex = 14;
					}
					targetRow = tileRow;
					targetCol = tileCol;
					if (cellFlags[slot] != 10) {
						cellFlags[slot] = 1;
					}
					break;
				case 101:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 9;
						break;
					}
					if (cellFlags[slot] == 8) {
						cellFlags[slot] = 7;
					}
					break;
				case 102:
					if (cellFlags[slot] == 0) {
						cellFlags[slot] = 9;
						break;
					}
					if (cellFlags[slot] == 8) {
						cellFlags[slot] = 7;
					}
					break;
				default:
					break;
			}
		} else {
			cellFlags[slot] = 1;
		}
	}

	/**
	 * Moves the player one step of moveStep px. Direction 0 is idle, 1 up, 2 right, 3 down, 4
	 * left. keypress is true only for the direct key call; the recursive calls pass false, so
	 * sliding round a corner does not change facing. Nothing happens while lockState is set, while
	 * the player is missing or while a launch (launchTimer) is running.
	 */
	public void moveCharacter(int direction, boolean keypress) {
		if (state.lockState == -1 && state.actors[0] != null && launchTimer < 0) {
			// Releases a lock left by a finished turn, using the same frame limits updateSprites
			// uses for sequences 0 and 1.
			if ((state.actors[0].getSequenceIndex() == 0 || state.actors[0].getSequenceIndex() == 1)
					&& state.actors[0].getFrameIndex() < 3 && moveLocked) {
				moveLocked = false;
			}
			if ((state.actors[0].getSequenceIndex() == 0 || state.actors[0].getSequenceIndex() == 1)
					&& state.actors[0].getFrameIndex() > 7 && moveLocked) {
				moveLocked = false;
			}

			switch (direction) {
				// Idle: sequence 0 frames are clamped into 3 to 7, then the floor probe picks the
				// pose. Code 0 (no floor) gives sequence 1 at the facing frame. Code 1 turns
				// sequence 1 into 2 and sets walkToggle by facing. A half floor (2 or 3)
				// alternates between sequences 2 and 1 on each idle frame.
				case 0:
					if (state.actors[0] != null && state.actors[0].userTag == 0 && !moveLocked) {
						if (state.actors[0].getSequenceIndex() == 0) {
							if (state.actors[0].getFrameIndex() > 7) {
								state.actors[0].setFrame(7);
							} else if (state.actors[0].getFrameIndex() < 3) {
								state.actors[0].setFrame(3);
							}
						}
						checkCell(0, 3, 0, 0);
						switch (cellFlags[0]) {
							case 0:
								if (state.actors[0].getSequenceIndex() != 1) {
									state.actors[0].setSequenceIndex(1);
									if (flipped) {
										state.actors[0].setFrame(2);
									} else {
										state.actors[0].setFrame(8);
									}
								}
								break;
							case 1:
								if (state.actors[0].getSequenceIndex() == 1) {
									state.actors[0].setSequenceIndex(2);
									if (flipped) {
										walkToggle = false;
										state.actors[0].setFrame(0);
									} else {
										walkToggle = true;
										state.actors[0].setFrame(5);
									}
								}
								break;
							case 2:
							case 3:
								if (state.actors[0].getSequenceIndex() != 2) {
									state.actors[0].setSequenceIndex(2);
									if (flipped) {
										walkToggle = false;
										state.actors[0].setFrame(0);
									} else {
										walkToggle = true;
										state.actors[0].setFrame(5);
									}
								} else {
									state.actors[0].setSequenceIndex(1);
									if (flipped) {
										state.actors[0].setFrame(2);
									} else {
										state.actors[0].setFrame(8);
									}
								}
								break;
							default:
								break;
						}
					}
					break;

				case 1:
					if (state.actors[0] != null && !moveLocked) {
						// Only a key press sets the pose and movedUp; slide calls from the other
						// directions keep the current pose.
						if (keypress) {
							if (state.actors[0].userTag == 0) {
								checkCell(0, 3, 0, 0);
								// The floor below chooses the pose. Code 0 gives sequence 1. Codes
								// 1, 4, 7 and 10 switch to sequence 2 unless it is already playing
								// after an up move. The other partial codes switch only when not
								// already in 2.
								switch (cellFlags[0]) {
									case 0:
										if (state.actors[0].getSequenceIndex() != 1) {
											state.actors[0].setSequenceIndex(1);
											if (flipped) {
												state.actors[0].setFrame(2);
											} else {
												state.actors[0].setFrame(8);
											}
										}
										break;
									case 1:
									case 4:
									case 7:
									case 10:
										if (state.actors[0].getSequenceIndex() == 2 && movedUp) {
											break;
										}
										state.actors[0].setSequenceIndex(2);
										if (flipped) {
											walkToggle = true;
											state.actors[0].setFrame(2);
										} else {
											walkToggle = false;
											state.actors[0].setFrame(3);
										}
										break;
									case 2:
									case 5:
									case 8:
									case 3:
									case 6:
									case 9:
										if (state.actors[0].getSequenceIndex() != 2) {
											state.actors[0].setSequenceIndex(2);
											if (flipped) {
												walkToggle = true;
												state.actors[0].setFrame(2);
											} else {
												walkToggle = false;
												state.actors[0].setFrame(3);
											}
										}
										break;
									default:
										break;
								}
							}
							movedUp = true;
						}
						// While the map is scrolled down (scrollY below 0) and the player is not
						// below scrollBottom, an up step scrolls the view instead of moving the
						// player. Example: scrollY -3 with moveStep 5 gives shift 3, so scrollY
						// reaches 0. Every other actor moves 3 down and the player moves 2 up, 5
						// px in all.
						checkCell(0, 1, 0, 0);
						if (state.scrollY < 0 && state.actors[0].getY() <= scrollBottom) {
							switch (cellFlags[0]) {
								case 0: {
									int shift;
									if (state.scrollY > -moveStep) {
										shift = -state.scrollY;
									} else {
										shift = moveStep;
									}
									state.scrollY += shift;
									for (int index = 1; index < state.actorCount; index++) {
										state.actors[index].moveY(shift);
									}
									for (int index = 0; index < state.extraActorCount; index++) {
										state.extraActors[index].moveY(shift);
									}
									if (shift < moveStep) {
										state.actors[0].moveY(shift - moveStep);
									}
									break;
								}
								// Only one corner blocked: code 2 (top-left) slides right and code
								// 3 (top-right) slides left, through a non-key call so facing
								// stays.
								case 2:
								case 5:
								case 8:
									moveCharacter(2, false);
									break;
								case 3:
								case 6:
								case 9:
									moveCharacter(4, false);
									break;
								default:
									break;
							}
						} else {
							switch (cellFlags[0]) {
								case 0:
									state.actors[0].moveY(-moveStep);
									break;
								case 2:
								case 5:
								case 8:
									moveCharacter(2, false);
									break;
								case 3:
								case 6:
								case 9:
									moveCharacter(4, false);
									break;
								default:
									break;
							}
						}
					}
					break;

				case 2:
					if (state.actors[0] != null && !moveLocked) {
						if (keypress) {
							flipped = false;
						}
						if (state.actors[0].userTag == 0) {
							checkCell(0, 3, 0, 0);
							// Floor below while moving right. An open or partial-code floor keeps
							// sequence 1 and steps it toward frames 8 to 10. If it is still on a
							// left-facing frame (below 3) it jumps to 3 and locks movement until
							// updateSprites finishes the turn. A full floor (code 1 or 10) does
							// the same with sequence 0.
							switch (cellFlags[0]) {
								case 0:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									if (state.actors[0].getSequenceIndex() != 1) {
										state.actors[0].setSequenceIndex(1);
										if (flipped) {
											state.actors[0].setFrame(2);
										} else {
											state.actors[0].setFrame(8);
										}
									} else if (state.actors[0].getSequenceIndex() == 1) {
										if (state.actors[0].getFrameIndex() >= 10) {
											state.actors[0].setFrame(8);
										} else if (state.actors[0].getFrameIndex() < 3) {
											state.actors[0].setFrame(3);
											// moveLocked holds movement until the turn animation
											// reaches its end frames. updateSprites and the checks
											// at the top of this method clear it.
											moveLocked = true;
										} else {
											state.actors[0].nextFrame(false);
										}
									}
									turnReady = true;
									break;
								case 1:
								case 10:
									if (state.actors[0].getSequenceIndex() != 0) {
										state.actors[0].setSequenceIndex(0);
										state.actors[0].setFrame(7);
									} else if (state.actors[0].getFrameIndex() >= 10) {
										state.actors[0].setFrame(7);
									} else if (state.actors[0].getFrameIndex() < 4) {
										state.actors[0].setFrame(3);
										moveLocked = true;
									} else {
										state.actors[0].nextFrame(false);
									}
									turnReady = true;
									break;
								// Half floor: switches once into sequence 2 from the matching pose
								// (guarded by turnReady), and walkToggle tells updateSprites which
								// way to finish.
								case 2:
									if (turnReady && state.actors[0].getSequenceIndex() == 1) {
										state.actors[0].setSequenceIndex(2);
										state.actors[0].setFrame(5);
										turnReady = false;
									} else if (state.actors[0].getSequenceIndex() == 0) {
										state.actors[0].nextFrame(false);
									}
									walkToggle = true;
									break;
								case 3:
									if (turnReady && state.actors[0].getSequenceIndex() == 0) {
										state.actors[0].setSequenceIndex(2);
										state.actors[0].setFrame(3);
										turnReady = false;
									} else if (state.actors[0].getSequenceIndex() == 1) {
										state.actors[0].nextFrame(false);
									}
									walkToggle = false;
									break;
								default:
									break;
							}
						}
						// A lock set just above skips this step, so the player turns in place
						// before moving.
						if (!moveLocked) {
							checkCell(0, 2, 0, 0);
							// The view scrolls instead of the player while map remains to the
							// right and the player is at or right of scrollLeft. Example: mapWidth
							// + scrollX - screenWidth = 4 with moveStep 5 gives shift 4. scrollX
							// drops by 4, the other actors move 4 left and the player moves 1
							// right.
							if (state.mapWidth + state.scrollX > state.screenWidth && state.actors[0].getX() >= scrollLeft) {
								switch (cellFlags[0]) {
									case 0: {
										int shift;
										if (state.mapWidth + state.scrollX - state.screenWidth < moveStep) {
											shift = state.mapWidth + state.scrollX - state.screenWidth;
										} else {
											shift = moveStep;
										}
										state.scrollX -= shift;
										for (int index = 1; index < state.actorCount; index++) {
											state.actors[index].moveX(-shift);
										}
										for (int index = 0; index < state.extraActorCount; index++) {
											state.extraActors[index].moveX(-shift);
										}
										if (shift < moveStep) {
											state.actors[0].moveX(moveStep - shift);
										}
										break;
									}
									// Top-right corner alone blocked (2) slides down; bottom-right
									// alone (3) slides up.
									case 2:
									case 5:
									case 8:
										moveCharacter(3, false);
										break;
									case 3:
									case 6:
									case 9:
										moveCharacter(1, false);
										break;
									default:
										break;
								}
							} else {
								switch (cellFlags[0]) {
									case 0:
										state.actors[0].moveX(moveStep);
										break;
									case 2:
									case 5:
									case 8:
										moveCharacter(3, false);
										break;
									case 3:
									case 6:
									case 9:
										moveCharacter(1, false);
										break;
									default:
										break;
								}
							}
						}
					}
					break;

				case 3:
					if (state.actors[0] != null && !moveLocked) {
						if (keypress) {
							movedUp = false;
						}
						if (state.actors[0].userTag == 0) {
							checkCell(0, 3, 0, 0);
							switch (cellFlags[0]) {
								case 0:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									if (state.actors[0].getSequenceIndex() != 1) {
										state.actors[0].setSequenceIndex(1);
										if (flipped) {
											state.actors[0].setFrame(2);
										} else {
											state.actors[0].setFrame(8);
										}
									}
									break;
								case 1:
								case 10:
									if (state.actors[0].getSequenceIndex() == 1) {
										state.actors[0].setSequenceIndex(2);
										if (flipped) {
											walkToggle = false;
											state.actors[0].setFrame(0);
										} else {
											walkToggle = true;
											state.actors[0].setFrame(5);
										}
									}
									break;
								case 2:
								case 3:
									if (state.actors[0].getSequenceIndex() != 2) {
										state.actors[0].setSequenceIndex(2);
										if (flipped) {
											walkToggle = true;
											state.actors[0].setFrame(2);
										} else {
											walkToggle = false;
											state.actors[0].setFrame(3);
										}
									}
									break;
								default:
									break;
							}
						}
						// Down: the view scrolls while map remains below and the player is at or
						// below scrollTop. What is left after the map edge moves the player, as
						// for right.
						checkCell(0, 3, 0, 0);
						if (state.mapHeight + state.scrollY > state.screenHeight && state.actors[0].getY() >= scrollTop) {
							switch (cellFlags[0]) {
								case 0: {
									int shift;
									if (state.mapHeight + state.scrollY - state.screenHeight < moveStep) {
										shift = state.mapHeight + state.scrollY - state.screenHeight;
									} else {
										shift = moveStep;
									}
									state.scrollY -= shift;
									for (int index = 1; index < state.actorCount; index++) {
										state.actors[index].moveY(-shift);
									}
									for (int index = 0; index < state.extraActorCount; index++) {
										state.extraActors[index].moveY(-shift);
									}
									if (shift < moveStep) {
										state.actors[0].moveY(moveStep - shift);
									}
									break;
								}
								// Bottom-right corner alone blocked (2) slides left; bottom-left
								// alone (3) slides right.
								case 2:
								case 5:
								case 8:
									moveCharacter(4, false);
									break;
								case 3:
								case 6:
								case 9:
									moveCharacter(2, false);
									break;
								default:
									break;
							}
						} else {
							switch (cellFlags[0]) {
								case 0:
									state.actors[0].moveY(moveStep);
									break;
								case 2:
								case 5:
								case 8:
									moveCharacter(4, false);
									break;
								case 3:
								case 6:
								case 9:
									moveCharacter(2, false);
									break;
								default:
									break;
							}
						}
					}
					break;

				case 4:
					if (state.actors[0] != null && !moveLocked) {
						if (keypress) {
							flipped = true;
						}
						if (state.actors[0].userTag == 0) {
							checkCell(0, 3, 0, 0);
							// Mirror of the right-move pose steps: frames count down toward 0 to
							// 2. A right-facing frame (above 7, or above 6 in sequence 0) jumps to
							// 7 and locks.
							switch (cellFlags[0]) {
								case 0:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									if (state.actors[0].getSequenceIndex() != 1) {
										state.actors[0].setSequenceIndex(1);
										state.actors[0].setFrame(2);
									} else if (state.actors[0].getFrameIndex() <= 0) {
										state.actors[0].setFrame(2);
									} else if (state.actors[0].getFrameIndex() > 7) {
										state.actors[0].setFrame(7);
										moveLocked = true;
									} else {
										state.actors[0].prevFrame(false);
									}
									turnReady = true;
									break;
								case 1:
								case 10:
									if (state.actors[0].getSequenceIndex() != 0) {
										state.actors[0].setSequenceIndex(0);
										state.actors[0].setFrame(3);
									} else if (state.actors[0].getFrameIndex() <= 0) {
										state.actors[0].setFrame(3);
									} else if (state.actors[0].getFrameIndex() > 6) {
										state.actors[0].setFrame(7);
										moveLocked = true;
									} else {
										state.actors[0].prevFrame(false);
									}
									turnReady = true;
									break;
								case 2:
									if (turnReady && state.actors[0].getSequenceIndex() == 0
											&& state.actors[0].getSequenceIndex() != 2) {
										state.actors[0].setSequenceIndex(2);
										state.actors[0].setFrame(2);
										turnReady = false;
									} else if (state.actors[0].getSequenceIndex() == 1) {
										state.actors[0].prevFrame(false);
									}
									walkToggle = true;
									break;
								case 3:
									if (turnReady && state.actors[0].getSequenceIndex() == 1
											&& state.actors[0].getSequenceIndex() != 2) {
										state.actors[0].setSequenceIndex(2);
										state.actors[0].setFrame(0);
										turnReady = false;
									} else if (state.actors[0].getSequenceIndex() == 0) {
										state.actors[0].prevFrame(false);
									}
									walkToggle = false;
									break;
								default:
									break;
							}
						}
						if (!moveLocked) {
							checkCell(0, 4, 0, 0);
							// Scrolls left while scrollX is below 0 and the player is not right of
							// scrollRight, with the same leftover rule.
							if (state.scrollX < 0 && state.actors[0].getX() <= scrollRight) {
								switch (cellFlags[0]) {
									case 0: {
										int shift;
										if (state.scrollX > -moveStep) {
											shift = -state.scrollX;
										} else {
											shift = moveStep;
										}
										state.scrollX += shift;
										for (int index = 1; index < state.actorCount; index++) {
											state.actors[index].moveX(shift);
										}
										for (int index = 0; index < state.extraActorCount; index++) {
											state.extraActors[index].moveX(shift);
										}
										if (shift < moveStep) {
											state.actors[0].moveX(shift - moveStep);
										}
										break;
									}
									// Bottom-left corner alone blocked (2) slides up; top-left
									// alone (3) slides down.
									case 2:
									case 5:
									case 8:
										moveCharacter(1, false);
										break;
									case 3:
									case 6:
									case 9:
										moveCharacter(3, false);
										break;
									default:
										break;
								}
							} else {
								switch (cellFlags[0]) {
									case 0:
										state.actors[0].moveX(-moveStep);
										break;
									case 2:
									case 5:
									case 8:
										moveCharacter(1, false);
										break;
									case 3:
									case 6:
									case 9:
										moveCharacter(3, false);
										break;
									default:
										break;
								}
							}
						}
					}
					break;

				default:
					break;
			}

			// Solid actors push the player back
			for (int index = 1; index < state.actorCount; index++) {
				switch (state.actors[index].userTag) {
					case 2:
					case 5:
						if (state.actors[index].collidesWith(state.actors[0])) {
							switch (direction) {
								case 1:
									state.actors[0].moveY(moveStep);
									break;
								case 2:
									state.actors[0].moveX(-moveStep);
									break;
								case 3:
									state.actors[0].moveY(-moveStep);
									break;
								case 4:
									state.actors[0].moveX(moveStep);
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Starts a grab when the untransformed player stands in a cell holding 47, found by truncating
	 * division of map pixels. It also needs pushState 0 (no push yet this level) and sequence 7
	 * not already playing. The cell becomes 105, and the cell to its left becomes grabRow and
	 * grabCol, which updateSprites turns into 47. pickedUp[3] is set, which stops hint 3 on tile
	 * 45.
	 */
	public void startGrab() {
		if (state.actors[0] != null && state.actors[0].userTag == 0) {
			int row = (state.actors[0].getY() - state.scrollY) / state.tileHeight;
			int col = (state.actors[0].getX() - state.scrollX) / state.tileWidth;
			if (row >= 0 && col >= 0 && row < state.mapTiles.length && col < state.mapTiles[0].length
					&& state.mapTiles[row][col] == 47 && state.pushState == 0
					&& state.actors[0].getSequenceIndex() != 7) {
				savedSequence = state.actors[0].getSequenceIndex();
				savedFrame = state.actors[0].getFrameIndex();
				grabTimer = 0;
				state.actors[0].setSequenceIndex(7);
				state.actors[0].setFrame(0);
				state.mapTiles[row][col] = 105;
				state.grabRow = row;
				state.grabCol = col - 1;
				state.pickedUp[3] = true;
			}
		}
	}

	/**
	 * Needs a full floor below (code 1) and both side points on tile 48 (code 4) on the facing
	 * side. It then saves the pose, plays sequence 6 (left) or 5 (right), starts launchTimer and
	 * copies the target into launchRow and launchCol. The tile steps 48 to 108, 108 to 109 or 109
	 * to 0, and updateSprites carries on from there. animState and auxState are reset even when
	 * nothing starts.
	 */
	public void tryLaunch() {
		if (state.actors[0] != null && state.actors[0].userTag == 0) {
			state.animState = -99;
			state.auxState = -99;
			if (flipped) {
				if (state.actors[0].getSequenceIndex() != 6) {
					checkCell(0, 3, 5, 0);
					if (cellFlags[0] == 1) {
						checkCell(0, 4, 0, 0);
						if (cellFlags[0] == 4) {
							savedSequence = state.actors[0].getSequenceIndex();
							savedFrame = state.actors[0].getFrameIndex();
							effects.play();
							state.actors[0].setSequenceIndex(6);
							state.actors[0].setFrame(0);
							launchTimer = 0;
							launchRow = targetRow;
							launchCol = targetCol;
							if (state.mapTiles[targetRow][targetCol] == 48) {
								state.mapTiles[targetRow][targetCol] = 108;
							} else if (state.mapTiles[targetRow][targetCol] == 108) {
								state.mapTiles[targetRow][targetCol] = 109;
							} else if (state.mapTiles[targetRow][targetCol] == 109) {
								state.mapTiles[targetRow][targetCol] = 0;
							}
						}
					}
				}
			} else if (state.actors[0].getSequenceIndex() != 5) {
				checkCell(0, 3, 5, 0);
				if (cellFlags[0] == 1) {
					checkCell(0, 2, 0, 0);
					if (cellFlags[0] == 4) {
						effects.play();
						savedSequence = state.actors[0].getSequenceIndex();
						savedFrame = state.actors[0].getFrameIndex();
						state.actors[0].setSequenceIndex(5);
						state.actors[0].setFrame(0);
						launchTimer = 0;
						launchRow = targetRow;
						launchCol = targetCol;
						if (state.mapTiles[targetRow][targetCol] == 48) {
							state.mapTiles[targetRow][targetCol] = 108;
						} else if (state.mapTiles[targetRow][targetCol] == 108) {
							state.mapTiles[targetRow][targetCol] = 109;
						} else if (state.mapTiles[targetRow][targetCol] == 109) {
							state.mapTiles[targetRow][targetCol] = 0;
						}
					}
				}
			}
		}
	}

	/**
	 * Plays the throw pose (4 facing left, 3 facing right) unless it is already showing, and
	 * places a new projectile one tile ahead on the facing side. updateSprites ends the pose at
	 * frame 2 and ages the projectile.
	 */
	public void throwProjectile() {
		if (state.actors[0] != null && state.actors[0].userTag == 0) {
			effects.play();
			if (flipped) {
				if (state.actors[0].getSequenceIndex() != 4) {
					savedSequence = state.actors[0].getSequenceIndex();
					savedFrame = state.actors[0].getFrameIndex();
					state.actors[0].setSequenceIndex(4);
					state.actors[0].setFrame(0);
				}
			} else if (state.actors[0].getSequenceIndex() != 3) {
				savedSequence = state.actors[0].getSequenceIndex();
				savedFrame = state.actors[0].getFrameIndex();
				state.actors[0].setSequenceIndex(3);
				state.actors[0].setFrame(0);
			}

			// Reuse a finished slot once ten are in use
			int slot = state.extraActorCount;
			// Holds up to 10 projectiles. While fewer are in use, a new slot is appended. After
			// that the first finished one (counter -1) is reused, or slot 0 is overwritten when
			// all are live. This class's projectileAge array has 10 entries to match.
			if (state.extraActorCount > 9) {
				int index;
				for (index = 0; index < 10 && state.extraActors[index].animationCounter != -1; index++) {
				}
				if (index >= 10) {
					slot = 0;
				} else {
					slot = index;
				}
			} else {
				state.extraActorCount++;
			}

			// Each projectile is a new Sprite from sprites[23], cut to one tile, with one sequence
			// playing frames 0, 1, 2, 1. userTag 0 and age 0 make it live.
			int[] frameCounts = { 3 };
			int[][] sequences = { { 0, 1, 2, 1 } };
			state.extraActors[slot] = new Sprite(state.sprites[23], state.tileWidth, state.tileHeight, frameCounts);
			state.extraActors[slot].setSequences(sequences);
			state.extraActors[slot].setSequenceIndex(0);
			state.extraActors[slot].setFrame(0);
			state.extraActors[slot].userTag = 0;
			projectileAge[slot] = 0;
			if (flipped) {
				state.extraActors[slot].setPosition(state.actors[0].getX() - state.tileWidth, state.actors[0].getY());
			} else {
				state.extraActors[slot].setPosition(state.actors[0].getX() + state.tileWidth, state.actors[0].getY());
			}
		}
	}

	/**
	 * Doubles the step to 10 px. It lasts until useTool runs another tool: every other known id
	 * calls resetSpeed, though tool 1 does so only after its grab.
	 */
	public void speedUp() {
		moveStep = 10;
		effects.play();
	}

	public void resetSpeed() {
		moveStep = 5;
	}

	/**
	 * Acts only from sequence 0. moveLocked blocks movement until updateSprites ends the attack
	 * three frames later.
	 */
	public void attack() {
		if (state.actors[0] != null && state.actors[0].userTag == 0 && state.actors[0].getSequenceIndex() == 0) {
			effects.play();
			state.animState = -99;
			state.auxState = -99;
			attackTimer = 0;
			moveLocked = true;
			if (flipped) {
				if (state.actors[0].getSequenceIndex() != 10) {
					savedSequence = state.actors[0].getSequenceIndex();
					savedFrame = state.actors[0].getFrameIndex();
					state.actors[0].setSequenceIndex(10);
					state.actors[0].setFrame(0);
				}
			} else if (state.actors[0].getSequenceIndex() != 9) {
				savedSequence = state.actors[0].getSequenceIndex();
				savedFrame = state.actors[0].getFrameIndex();
				state.actors[0].setSequenceIndex(9);
				state.actors[0].setFrame(0);
			}
		}
	}

	/**
	 * Toggles the transformation. When transformed (userTag not 0), it rebuilds the normal player
	 * sprite at the same spot. Otherwise, once per level (transformsUsed), it finds the nearest
	 * tile 61, 63 or 64, swaps in the matching sprite with userTag 1, 3 or 4, and starts the 10 s
	 * timer checked in updateSprites.
	 */
	public void toggleTransform() {
		int x = state.actors[0].getX();
		int y = state.actors[0].getY();
		// The cell comes from truncating division. flashPhase -1 starts the four-step flash in
		// updateSprites, and lastX and lastY keep the spot.
		int row = (y - state.scrollY) / state.tileHeight;
		int col = (x - state.scrollX) / state.tileWidth;
		state.flashPhase = -1;
		state.lastX = x;
		state.lastY = y;
		if (state.actors[0].userTag != 0) {
			effects.play();
			// Going back builds a new player sprite facing right (sequence 1, frame 5) at the same
			// position. transformsUsed is left as it is, so no second transformation happens this
			// level.
			state.actors[0] = new Sprite(state.sprites[3], state.tileWidth, state.tileHeight, GameCanvas.PLAYER_FRAMES);
			state.actors[0].setSequences(GameCanvas.PLAYER_SEQUENCES);
			state.actors[0].setPosition(x, y);
			state.actors[0].setSequenceIndex(1);
			state.actors[0].setFrame(5);
			state.actors[0].userTag = 0;
		} else if (state.transformsUsed == 0) {
			effects.play();
			state.transformsUsed++;
			lastTime = System.currentTimeMillis();
			// Search rings of growing radius for the nearest transformation tile
			boolean found = false;
			// Ring search from radius 0, the player's own cell, outward. Only the while loop tests
			// found, so the current ring is always finished. If a ring holds several matches, the
			// last one visited (lowest dr, then lowest dc) decides the sprite.
			int radius = -1;
			while (!found) {
				radius++;
				for (int dr = radius; dr >= -radius; dr--) {
					for (int dc = radius; dc >= -radius; dc--) {
						// Skips the inside of the square: when both offsets lie inside the ring,
						// dc jumps to -radius. Example for radius 1: (1,1), (1,0), (1,-1), (0,1);
						// then (0,0) is skipped straight to (0,-1); then the three cells of row
						// -1.
						if (Math.abs(dr) < radius && Math.abs(dc) < radius) {
							dc = -radius;
						}
						if (row + dr >= 0 && col + dc >= 0 && row + dr < state.mapTiles.length
								&& col + dc < state.mapTiles[0].length) {
							switch (state.mapTiles[row + dr][col + dc]) {
								case 61: {
									int[] frameCounts = { 6 };
									int[][] sequences = { { 0, 1 }, { 2 }, { 4, 5 } };
									state.actors[0] = new Sprite(state.sprites[4], state.tileWidth, state.tileHeight, frameCounts);
									state.actors[0].setSequences(sequences);
									state.actors[0].setSequenceIndex(0);
									state.actors[0].setFrame(0);
									state.actors[0].setPosition(x, y);
									state.actors[0].userTag = 1;
									found = true;
									break;
								}
								case 63: {
									int[] frameCounts = { 7 };
									int[][] sequences = { { 0, 1 }, { 2 }, { 5, 6 } };
									state.actors[0] = new Sprite(state.sprites[6], state.tileWidth, state.tileHeight, frameCounts);
									state.actors[0].setSequences(sequences);
									state.actors[0].setSequenceIndex(0);
									state.actors[0].setFrame(0);
									state.actors[0].setPosition(x, y);
									state.actors[0].userTag = 3;
									found = true;
									break;
								}
								case 64: {
									int[] frameCounts = { 5 };
									int[][] sequences = { { 1, 2 }, { 0 }, { 3, 4 } };
									state.actors[0] = new Sprite(state.sprites[7], state.tileWidth, state.tileHeight, frameCounts);
									state.actors[0].setSequences(sequences);
									state.actors[0].setSequenceIndex(0);
									state.actors[0].setFrame(0);
									state.actors[0].setPosition(x, y);
									state.actors[0].userTag = 4;
									found = true;
									break;
								}
								default:
									break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tool ids come from collected entries through equippedTool or queuedTool: 1 grab, 2 launch, 3
	 * throw, 4 speed up, 5 attack, 6 transform, and 8 only resets speed. 0 and other ids do
	 * nothing. The hint tests in checkCell use the same ids for tiles 47, 48 and 72.
	 */
	private void useTool(int tool) {
		switch (tool) {
			case 1:
				startGrab();
				resetSpeed();
				break;
			case 2:
				resetSpeed();
				tryLaunch();
				break;
			case 3:
				resetSpeed();
				throwProjectile();
				break;
			case 4:
				speedUp();
				break;
			case 5:
				resetSpeed();
				attack();
				break;
			case 6:
				resetSpeed();
				toggleTransform();
				break;
			case 8:
				resetSpeed();
				break;
			default:
				break;
		}
	}

	/**
	 * Handles one frame of input after checkHold refreshes the key flags. Each flag is 1 when set,
	 * and resetFlags clears them all at the end. In play at most one key acts per frame, in the
	 * order up, down, left, right, action, item, inventory, select, cancel. The direction keys are
	 * rotated: up calls moveCharacter(4), down 2, left 1 and right 3. screenMode -1 means the menu
	 * screens, chosen by screenState.
	 */
	public void handleInput() {
		state.checkHold();
		if (state.screenMode >= 0 && state.actors[0] != null) {
			if (state.upKey == 1 || state.upKey2 == 1) {
				switch (state.screenMode) {
					case 0:
						moveCharacter(4, true);
						break;
					case 2:
						// Inventory cursor: cells 1 to 6 form two columns (1 to 3 and 4 to 6) that
						// wrap vertically, with entries 7 and 8 beyond them. inventoryState
						// follows 7 (0) or 8 (1). Up wraps 1 to 3 and 4 to 6, moves 8 to 7 and
						// leaves 7 in place.
						if (state.inventorySel == 8) {
							state.inventorySel = 7;
							state.inventoryState = 0;
						} else if (state.inventorySel == 7) {
						} else if (state.inventorySel == 1) {
							state.inventorySel = 3;
						} else if (state.inventorySel == 4) {
							state.inventorySel = 6;
						} else {
							state.inventorySel--;
						}
						break;
					default:
						break;
				}
			} else if (state.downKey == 1 || state.downKey2 == 1) {
				switch (state.screenMode) {
					case 0:
						moveCharacter(2, true);
						break;
					case 2:
						// Down wraps 3 to 1 and 6 to 4, moves 7 to 8 and leaves 8 in place.
						if (state.inventorySel == 7) {
							state.inventoryState = 1;
							state.inventorySel = 8;
						} else if (state.inventorySel == 8) {
						} else if (state.inventorySel == 3) {
							state.inventorySel = 1;
						} else if (state.inventorySel == 6) {
							state.inventorySel = 4;
						} else {
							state.inventorySel++;
						}
						break;
					default:
						break;
				}
			} else if (state.leftKey == 1 || state.leftKey2 == 1) {
				switch (state.screenMode) {
					case 0:
						moveCharacter(1, true);
						break;
					case 2:
						// Left moves between columns by 3 (for example 5 to 2). From the left
						// column, 1 goes to 7, 2 to 5 and 3 to 8; 7 goes to 4.
						if (state.inventorySel == 1) {
							state.inventorySel = 7;
						} else if (state.inventorySel == 2) {
							state.inventorySel = 5;
						} else if (state.inventorySel == 3) {
							state.inventoryState = 1;
							state.inventorySel = 8;
						} else if (state.inventorySel == 8) {
						} else {
							state.inventorySel -= 3;
						}
						break;
					// Save screen: menuState cycles 1001 to 1003, one value per save slot.
					case 10:
						state.menuState--;
						if (state.menuState < 1001) {
							state.menuState = 1003;
						}
						break;
					default:
						break;
				}
			} else if (state.rightKey == 1 || state.rightKey2 == 1) {
				switch (state.screenMode) {
					case 0:
						moveCharacter(3, true);
						break;
					case 2:
						// Right mirrors left: 7 to 1, 5 to 2, 6 to 8, 8 to 3, otherwise +3 (for
						// example 2 to 5).
						if (state.inventorySel == 7) {
							state.inventorySel = 1;
						} else if (state.inventorySel == 5) {
							state.inventorySel = 2;
						} else if (state.inventorySel == 6) {
							state.inventoryState = 1;
							state.inventorySel = 8;
						} else if (state.inventorySel == 8) {
							state.inventorySel = 3;
							state.inventoryState = 0;
						} else {
							state.inventorySel += 3;
						}
						break;
					case 10:
						state.menuState++;
						if (state.menuState > 1003) {
							state.menuState = 1001;
						}
						break;
					default:
						break;
				}
			} else if (state.actionKey == 1 || state.actionKey2 == 1) {
				if (state.screenMode == 0 && state.actors[0] != null) {
					// Save points: a 43 or 44 in the cell left or right of the player opens
					// screenMode 10 at slot 1001, keeping the current menuState in menuSelection.
					// The bounds test needs a column on each side.
					int row = (state.actors[0].getY() - state.scrollY) / 20;
					int col = (state.actors[0].getX() - state.scrollX) / 20;
					if (row < state.mapRows && col + 1 < state.mapCols && row >= 0 && col - 1 >= 0
							&& (state.mapTiles[row][col - 1] == 43 || state.mapTiles[row][col + 1] == 43
							|| state.mapTiles[row][col - 1] == 44 || state.mapTiles[row][col + 1] == 44)) {
						state.menuSelection = state.menuState;
						state.screenMode = 10;
						state.menuState = 1001;
					}
					// The tool is used only when not saving and the pose is calm: sequence 0 or 1
					// at frame 3 or below or 7 or above, which rules out a turn in progress, and
					// not sequence 2 or an action sequence (3 and up).
					if (state.screenMode != 10 && state.actors[0].getSequenceIndex() != 2
							&& state.actors[0].getSequenceIndex() < 3
							&& (state.actors[0].getSequenceIndex() != 0 && state.actors[0].getSequenceIndex() != 1
							|| state.actors[0].getFrameIndex() <= 3 || state.actors[0].getFrameIndex() >= 7)) {
						useTool(state.equippedTool);
					}
				} else if (state.screenMode == 2) {
					// Action in the inventory: 7 and 8 set inventoryState, and cells 1 to 6 equip
					// collected[inventorySel - 1], which may be 0 (nothing).
					state.inventoryOpened = 1;
					if (state.inventorySel == 7) {
						state.inventoryState = 0;
					} else if (state.inventorySel == 8) {
						state.inventoryState = 1;
					}
					if (state.inventorySel < 7) {
						effects.play();
						state.equippedTool = state.collected[state.inventorySel - 1];
					}
				} else if (state.screenMode == 5) {
					// Dialogue screens 5 to 8 advance menuState one step per press. When it is
					// outside that screen's own hundred, it restarts at the base (0, 101, 201 or
					// 301).
					if (state.menuState > 99) {
						state.menuState = 0;
					} else {
						state.menuState++;
					}
				} else if (state.screenMode == 6) {
					if (state.menuState <= 199 && state.menuState >= 100) {
						state.menuState++;
					} else {
						state.menuState = 101;
					}
				} else if (state.screenMode == 7) {
					if (state.menuState <= 299 && state.menuState >= 200) {
						state.menuState++;
					} else {
						state.menuState = 201;
					}
				} else if (state.screenMode == 8) {
					if (state.menuState <= 399 && state.menuState >= 300) {
						state.menuState++;
					} else {
						state.menuState = 301;
					}
				} else if (state.screenMode == 9) {
					// Screen 9: the first press moves 401 to 402; the next press sets 403 and adds
					// itemC to the first empty collected slot.
					if (state.menuState <= 401) {
						state.menuState = 402;
					} else {
						state.menuState = 403;
						int index;
						for (index = 0; index < state.collected.length && state.collected[index] != 0
								&& index < state.collected.length; index++) {
						}
						if (index < state.collected.length) {
							state.collected[index] = state.itemC;
						}
					}
				} else if (state.screenMode == 10) {
					// Save: a menuState outside 999 to 1099 falls back to 1001. Slot menuState -
					// 1001 (0 to 2) is then saved, and menuState 1010 marks the save screen as
					// done.
					if (state.menuState > 1099 || state.menuState < 999) {
						state.menuState = 1001;
					}
					state.saveSlot(state.menuState - 1001);
					state.menuState = 1010;
				} else if (state.screenMode == 11) {
					// Hint screen: action toggles between 501 and 502, and a frame with no key
					// sets 501 again.
					if (state.menuState == 501) {
						state.menuState = 502;
					} else {
						state.menuState = 501;
					}
				}
				// Screens 3 and 4 end on action and return to the main menu.
				if (state.screenState == 3) {
					state.screenState = 0;
					state.screenMode = -1;
				} else if (state.screenState == 4) {
					state.screenState = 0;
					state.screenMode = -1;
				}
				if (state.menuState == 2001) {
					state.menuState = 2002;
				}
			} else if (state.itemKey == 1 || state.itemKey2 == 1) {
				if (state.screenMode == 0 && state.actors[0] != null && state.actors[0].getSequenceIndex() != 2) {
					if (state.actors[0].getSequenceIndex() < 3
							&& (state.actors[0].getSequenceIndex() != 0 && state.actors[0].getSequenceIndex() != 1
							|| state.actors[0].getFrameIndex() <= 3 || state.actors[0].getFrameIndex() >= 7)) {
						useTool(state.queuedTool);
					}
				} else if (state.screenMode == 2 && state.inventorySel < 7) {
					effects.play();
					state.queuedTool = state.collected[state.inventorySel - 1];
				}
			} else if (state.inventoryKey == 1 || state.inventoryKey2 == 1) {
				if (state.screenMode == 0 && state.menuState == -1 && state.actors[0] != null) {
					state.screenMode = 2;
					state.screenState = 2;
				} else if (state.screenMode == 2) {
					state.screenMode = 0;
					state.screenState = 1;
				}
			} else if (state.selectPressed == 1) {
				if (state.screenMode == 10) {
					if (state.menuState > 1099 || state.menuState < 999) {
						state.menuState = 1001;
					}
					state.saveSlot(state.menuState - 1001);
					state.menuState = 1010;
				} else {
					// Select opens the main menu and remembers where play was, so cancel there can
					// resume; from screen 4 it remembers the main menu itself.
					if (state.screenState == 4) {
						resumeState = 0;
						resumeMode = -1;
					} else {
						resumeState = state.screenState;
						resumeMode = state.screenMode;
					}
					GameCanvas.restoreFlag = 1;
					state.screenState = 0;
					state.screenMode = -1;
				}
			} else if (state.cancelPressed == 1) {
				if (state.screenMode == 2) {
					state.screenState = 1;
					state.screenMode = 0;
				} else if (state.screenMode == 10) {
					state.menuState = 1010;
				}
			} else {
				// No key this frame: the hint goes back to 501, the player settles into the idle
				// pose and the inventory cursor blinks.
				if (state.screenMode == 11) {
					state.menuState = 501;
				}
				if (state.screenMode == 0) {
					moveCharacter(0, true);
				} else if (state.screenMode == 2) {
					if (state.blink == 0) {
						state.blink = -1;
					} else {
						state.blink = 0;
					}
				}
				holdCount = 0;
			}
		} else if (state.screenMode == -1) {
			// The main menu (screenState 0) has six entries, 0 to 5, that wrap both ways. Up and
			// left go back, down and right go forward, and cursorFrame and cursorDir record the
			// direction.
			switch (state.screenState) {
				case 0:
					if (state.upKey == 1) {
						state.menuIndex--;
						if (state.menuIndex < 0) {
							state.menuIndex = 5;
						}
						state.cursorFrame = 2;
						state.cursorDir = 0;
					} else if (state.downKey == 1) {
						state.menuIndex++;
						if (state.menuIndex > 5) {
							state.menuIndex = 0;
						}
						state.cursorFrame = 0;
						state.cursorDir = 2;
					} else if (state.leftKey == 1) {
						state.menuIndex--;
						if (state.menuIndex < 0) {
							state.menuIndex = 5;
						}
						state.cursorFrame = 2;
						state.cursorDir = 0;
					} else if (state.rightKey == 1) {
						state.menuIndex++;
						if (state.menuIndex > 5) {
							state.menuIndex = 0;
						}
						state.cursorFrame = 0;
						state.cursorDir = 2;
					} else if (state.actionKey == 1 || state.selectPressed == 1) {
						// Entry 0 starts a new game through a fade to nextState 1. Entry 1 opens
						// the load screen (5), and 2 the options (6) starting from the current
						// difficulty. Entries 3 and 4 open text screens 7 and 8 from the top.
						// Entry 5 stops the loop, releases images and sprites and calls
						// midlet.exit().
						switch (state.menuIndex) {
							case 0:
								state.transition = GameCanvas.TRANSITION_START;
								state.nextState = 1;
								break;
							case 1:
								state.screenState = 5;
								break;
							case 2:
								state.screenState = 6;
								state.chosenDifficulty = state.difficulty;
								break;
							case 3:
								state.screenState = 7;
								state.textOffset = 0;
								break;
							case 4:
								state.screenState = 8;
								state.textOffset = 0;
								break;
							case 5:
								state.screenState = 9;
								state.screenMode = -1;
								state.running = false;
								state.releaseToolImages();
								state.releaseSprites();
								midlet.exit();
								break;
							default:
								break;
						}
					} else if (state.cancelPressed == 1) {
						// Resumes only when select saved a screen and the game has not ended
						// (gameEnded 0).
						if (GameCanvas.restoreFlag == 1 && gameEnded == 0) {
							state.screenState = resumeState;
							state.screenMode = resumeMode;
						}
					} else {
						state.cursorFrame = 0;
						state.cursorDir = 0;
					}
					break;
				case 3:
					if (state.actionKey == 1 || state.selectPressed == 1) {
						state.screenState = 0;
					}
					break;
				case 4:
					if (state.actionKey == 1 || state.selectPressed == 1) {
						state.screenState = 0;
					}
					break;
				case 5:
					// Load screen: storySelection picks one of three slots and wraps. Confirming
					// loads it and fades to nextState 11 when loadingFlag is 1, otherwise to a new
					// game (1).
					if (state.cancelPressed == 1) {
						state.screenState = 0;
					} else if (state.leftKey == 1) {
						state.storySelection--;
						if (state.storySelection < 0) {
							state.storySelection = 2;
						}
					} else if (state.rightKey == 1) {
						state.storySelection++;
						if (state.storySelection > 2) {
							state.storySelection = 0;
						}
					} else if (state.selectPressed == 1 || state.actionKey == 1) {
						state.loadSlot(state.storySelection);
						state.transition = GameCanvas.TRANSITION_START;
						if (state.loadingFlag == 1) {
							state.nextState = 11;
						} else {
							state.nextState = 1;
						}
					}
					break;
				case 6:
					// Options: optionsRow 0 is sound and 1 is difficulty; left and right only
					// switch rows. On row 0, up turns sound on and plays a test sound and down
					// turns it off. On row 1, up and down pick difficulty 0 or 1 in
					// chosenDifficulty. Action applies the choice with updateSound; cancel sets
					// effects.enabled back from soundOn.
					if (state.upKey == 1) {
						if (state.optionsRow == 0) {
							state.confirmPending = 1;
							effects.enabled = true;
							effects.play();
						} else if (state.optionsRow == 1 && state.chosenDifficulty == 1) {
							state.chosenDifficulty = 0;
						}
					} else if (state.downKey == 1) {
						if (state.optionsRow == 0) {
							state.exitPending = 1;
							effects.enabled = false;
						} else if (state.optionsRow == 1 && state.chosenDifficulty == 0) {
							state.chosenDifficulty = 1;
						}
					} else if (state.leftKey == 1) {
						if (state.optionsRow == 0) {
							state.optionsRow = 1;
						} else {
							state.optionsRow = 0;
						}
					} else if (state.rightKey == 1) {
						if (state.optionsRow == 0) {
							state.optionsRow = 1;
						} else {
							state.optionsRow = 0;
						}
					} else if (state.actionKey == 1 || state.selectPressed == 1) {
						state.updateSound();
						state.screenState = 0;
						state.confirmPending = 0;
						state.exitPending = 0;
					} else if (state.cancelPressed == 1) {
						if (state.soundOn == 0) {
							effects.enabled = false;
						} else {
							effects.enabled = true;
						}
						state.screenState = 0;
						state.confirmPending = 0;
						state.exitPending = 0;
					}
					break;
				case 7:
					// Text screens scroll 100 px per key and are clamped. Example: 550 + 100 gives
					// 650, above 599, so 600; 50 - 100 gives -50, below 1, so 0. Screen 8 goes up
					// to 900.
					if (state.cancelPressed != 1 && state.actionKey != 1) {
						if (state.upKey == 1) {
							state.textOffset -= 100;
							if (state.textOffset < 1) {
								state.textOffset = 0;
							}
						} else if (state.downKey == 1) {
							state.textOffset += 100;
							if (state.textOffset > 599) {
								state.textOffset = 600;
							}
						} else if (state.leftKey == 1) {
							state.textOffset -= 100;
							if (state.textOffset < 1) {
								state.textOffset = 0;
							}
						} else if (state.rightKey == 1) {
							state.textOffset += 100;
							if (state.textOffset > 599) {
								state.textOffset = 600;
							}
						}
					} else {
						state.screenState = 0;
					}
					if (state.blink == 0) {
						state.blink = -1;
					} else {
						state.blink = 0;
					}
					break;
				case 8:
					if (state.cancelPressed != 1 && state.actionKey != 1) {
						if (state.upKey == 1) {
							state.textOffset -= 100;
							if (state.textOffset < 1) {
								state.textOffset = 0;
							}
						} else if (state.downKey == 1) {
							state.textOffset += 100;
							if (state.textOffset > 899) {
								state.textOffset = 900;
							}
						} else if (state.leftKey == 1) {
							state.textOffset -= 100;
							if (state.textOffset < 1) {
								state.textOffset = 0;
							}
						} else if (state.rightKey == 1) {
							state.textOffset += 100;
							if (state.textOffset > 899) {
								state.textOffset = 900;
							}
						}
					} else {
						state.screenState = 0;
					}
					if (state.blink == 0) {
						state.blink = -1;
					} else {
						state.blink = 0;
					}
					break;
				default:
					break;
			}
		}
		state.resetFlags();
	}

	/**
	 * Runs a fade in three phases held in state.transition. TRANSITION_START grows fadeSize by 4
	 * per 20 ms frame until it is 33 or more (from 0: 4, 8, ... 36, nine frames). Phase 2 does the
	 * work for nextState once and copies nextState into screenState. Phase 1 shrinks fadeSize by 4
	 * per frame until it goes below 0, then restores latency 100 and transition 0.
	 */
	public void updateState() {
		if (state.transition == GameCanvas.TRANSITION_START) {
			latency = 20;
			state.fadeSize += 4;
			if (state.fadeSize >= 33) {
				state.transition = 2;
			}
		} else if (state.transition == 2) {
			if (state.loadStage == 2) {
				state.loadSprites();
				state.loadStage = 3;
			}
			// nextState 1 starts a new game at map 1, and 5 loads the next map. Both end on
			// screenState 1 (play), because 5 sets nextState to 1 before the copy. 3 and 4 (4
			// through default) only change the screen, and 0 loads the story and images.
			switch (state.nextState) {
				case 0:
					state.loadStoryAndImages();
					state.screenMode = -1;
					break;
				case 1:
					for (int index = 0; index < 6; index++) {
						state.collected[index] = 0;
					}
					for (int index = 0; index < 7; index++) {
						state.levelMarks[index] = 0;
					}
					for (int index = 0; index < 17; index++) {
						state.pickedUp[index] = false;
					}
					state.equippedTool = 0;
					state.queuedTool = 0;
					state.mapNumber = 1;
					resetLevel();
					// Logos are released unless restoreFlag is 1, which select sets when it leaves
					// play for the menu.
					if (GameCanvas.restoreFlag != 1) {
						state.releaseLogos();
					}
					state.loadMap();
					state.screenMode = 0;
					break;
				case 3:
					state.screenMode = -1;
					break;
				case 5:
					resetLevel();
					state.loadMap();
					state.nextState = 1;
					state.screenMode = 0;
					break;
				case 11:
					// Restoring a save clears collected and levelMarks and runs resetLevel before
					// loadSlot, so anything loadSlot does not set keeps those reset values.
					// nextState 1 then makes the copied screenState 1.
					for (int index = 0; index < 6; index++) {
						state.collected[index] = 0;
					}
					for (int index = 0; index < 7; index++) {
						state.levelMarks[index] = 0;
					}
					if (GameCanvas.restoreFlag != 1) {
						state.releaseLogos();
					}
					resetLevel();
					state.loadSlot(state.storySelection);
					state.loadMap();
					state.screenMode = 0;
					state.nextState = 1;
					break;
				default:
					break;
			}
			state.resetFlags();
			state.screenState = state.nextState;
			state.transition = 1;
		} else if (state.transition == 1) {
			state.resetFlags();
			if (state.fadeSize < 0) {
				latency = 100;
				state.transition = 0;
				state.fadeSize = 0;
			}
			state.fadeSize -= 4;
		}
	}

	/**
	 * Puts the per-level state back to its start before loadMap. That means full lives (5 on
	 * difficulty 0, else 3) and one transformation allowed. No launch, attack or grab is running,
	 * enemy tables are back to heading 4 and offset 0, pushState is 0 so startGrab works again,
	 * and there are no actors. Markers and timers go to -99 or 0, and the lock counts are cleared.
	 * Inventory and levelMarks are not touched; updateState clears them for new and loaded games.
	 */
	public void resetLevel() {
		state.scrollX = 0;
		state.scrollY = 0;
		if (state.difficulty == 0) {
			state.lifeCount = 5;
		} else {
			state.lifeCount = 3;
		}
		state.transformsUsed = 0;
		savedSequence = 0;
		savedFrame = 0;
		trapIndex = -1;
		launchTimer = -1;
		attackTimer = -1;
		grabTimer = -1;
		for (int index = 0; index < 10; index++) {
			projectileAge[index] = 0;
		}
		for (int index = 0; index < 30; index++) {
			moveOffsets[index] = 0;
			cellFlags[index] = 0;
			heading[index] = 4;
		}
		heading[31] = 4;
		state.checkpoint = 0;
		gameEnded = 0;
		state.moveProgress = 0;
		state.pushCol = 0;
		state.pushRow = 0;
		state.lastPushX = -99;
		state.lastPushY = -99;
		state.lastGrabX = -99;
		state.lastGrabY = -99;
		state.spinFlag = -1;
		state.flashPhase = -99;
		state.lastX = -99;
		state.lastY = -99;
		state.grabProgress = 0;
		state.pushState = 0;
		state.markerX = -99;
		state.markerY = -99;
		state.animState = -99;
		state.auxState = -99;
		state.markerFlags = 0;
		state.progress = 0;
		state.menuState = -1;
		state.elapsedTime = 0L;
		state.actorCount = 0;
		state.extraActorCount = 0;
		state.inventorySel = 7;
		state.inventoryOpened = 0;
		state.blink = 0;
		state.inventoryState = 0;
		state.keyCount42 = 0;
		state.keyCount41 = 0;
		state.item41Taken = 0;
		state.item42Taken = 0;
	}

	/**
	 * Main loop, one frame per pass, until state.running is false. While paused it skips update,
	 * repaint and sleep, and only watches for cancel to resume.
	 */
	public void run() {
		while (state.running) {
			if (state.paused) {
				if (state.cancelPressed == 1) {
					state.paused = false;
					state.cancelPressed = 0;
					state.resetFlags();
					continue;
				}
				state.resetFlags();
				continue;
			}
			frameStart = System.currentTimeMillis();
			state.menuTicks++;
			// A fade takes over the frame; input and play updates wait until transition is back to
			// 0.
			if (state.transition != 0) {
				updateState();
			} else {
				switch (state.screenState) {
					// Opening screens -3, -2 and -1 each move on once menuTicks passes 40, 30 and
					// 30, at the 20 ms latency set in -3; screen 0 sets 100 again.
					case -3:
						latency = 20;
						if (state.menuTicks > 40) {
							state.menuTicks = 0;
							state.screenState = -2;
							state.resetFlags();
						}
						break;
					case -2:
						if (state.menuTicks > 30) {
							state.menuTicks = 0;
							state.screenState = -1;
							state.resetFlags();
						}
						break;
					case -1:
						if (state.menuTicks > 30) {
							state.menuTicks = 0;
							state.screenState = 0;
							state.resetFlags();
						}
						break;
					case 0:
						// Main menu: the background offsets run from -32 up to -1 and wrap, a
						// 32-frame cycle.
						latency = 100;
						handleInput();
						state.bgOffsetX++;
						state.bgOffsetY++;
						if (state.bgOffsetX >= 0) {
							state.bgOffsetX = -32;
						}
						if (state.bgOffsetY >= 0) {
							state.bgOffsetY = -32;
						}
						break;
					// Input runs first, then the world update, then tickHitCooldown, whose count
					// the hit reaction in updateSprites reads.
					case 1:
						handleInput();
						updateSprites();
						tickHitCooldown();
						break;
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
						handleInput();
						break;
					default:
						break;
				}
			}
			// Repaints only while running, so the pass that chooses exit does not repaint.
			if (state.running) {
				state.repaint();
				state.serviceRepaints();
			}
			frameEnd = System.currentTimeMillis();
			// Sleeps out the rest of the frame: a 30 ms pass at latency 100 sleeps 70 ms, and a
			// pass longer than latency does not sleep.
			if (frameEnd - frameStart < latency) {
				pause(latency - frameEnd + frameStart);
			}
		}
	}
}
