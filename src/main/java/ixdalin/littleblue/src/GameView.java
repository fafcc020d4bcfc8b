package ixdalin.littleblue.src;

import java.util.Enumeration;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/** Primary game canvas that drives the gameplay loop and input handling. */
public final class GameView extends GameCanvas implements Runnable {
	
	private static GameView instance = null;
	
	/** Milliseconds elapsed in the current state. */
	private int stateTime = 0;
	/** Position in {@link #menuIndices} of the entry shown. */
	public int selectedEntry = 0;
	/** Indices of menu entries in {@link #menuItems}. */
	public int[] menuIndices = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/** Labels for the main menu. */
	public String[] menuItems = { "NEW*GAME", "CONTINUE*GAME", "RESUME*GAME", "SAVE*GAME", "HELP", "SPLASH", "ABOUT", "EXIT" };
	
	/** Vertical offset for the splash logo. */
	int splashY;

	/** Layout values computed once in the constructor. */
	int titleX;
	int titleTop;
	int cursorX;
	int cursorTop;
	int cursorBottom;
	int menuY;
	int centerX;
	int centerY;
	
	/** Reference to the game world. */
	private GameWorld world = null;
	/** Thread running the game loop. */
	private Thread thread = null;
	/** Flag indicating if the game is currently running. */
	private boolean gameRunning = false;
	/** Indicates if the main loop should continue running. */
	private boolean running = false;

	/** Current screen the game view is presenting. */
	private int state;
	/** Current player score. */
	private int score;
	/** Score accumulated on the current level. */
	private int levelScore;
	/** Internal frame counter used to calculate FPS. */
	private int frameCount = 0;
	/** Timestamp of the last FPS calculation. */
	private long lastFpsTime = 0L;
	/** Value reported by the world when a level is loaded. */
	private int highScore = 3228275;
	/** Vertical scroll offset, reset when state 13 is entered. */
	public int scrollY;
	
	/** Bitmap font used for rendering text. */
	private Image alphabetImage = null;
	/** Splash logo image. */
	public Image splashImage = null;
	/** Title image. */
	public Image titleImage = null;
	
	/** Screen that handles input and drawing while the state is below 10. */
	private OverlayScreen overlay = null;
	/** Screen that handles input and drawing from state 10 up. */
	private PlayScreen playScreen = null;

	/** Last pressed key that has not been processed yet. */
	private int pendingKey = 666;
	
	/** Panel reference; it is never assigned. */
	public Panel helpScreen = null;

	/** Creates the game view and starts the main loop thread. */
	public GameView() {
		// Passing false keeps key events flowing to keyPressed, and the pending-key queue depends
		// on that.
		super(false);
		setFullScreenMode(true);
		instance = this;
		try {
			alphabetImage = Image.createImage("/ixdalin/littleblue/res/alphabet.png");
			splashImage = Image.createImage("/ixdalin/littleblue/res/splash.png");
			titleImage = Image.createImage("/ixdalin/littleblue/res/title.png");
		} catch (Exception e) {
			e.printStackTrace();
		} 
		
		// compute layout once
		this.splashY = getHeight() / 2 - 19;
		this.titleX = getWidth() / 2 - titleImage.getWidth() / 2;
		this.titleTop = 30;
		this.cursorX = getWidth() / 2 - 8;
		this.menuY = titleTop + titleImage.getHeight() + 15;
		this.cursorTop = menuY - 12;
		this.cursorBottom = menuY + 12;
		this.centerX = getWidth() / 2;
		this.centerY = getHeight() / 2;

		playScreen = new PlayScreen(this);
		overlay = new OverlayScreen(this);
		try {
			world = new GameWorld(this.getWidth(), this.getHeight());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Boot shows state 11 for 2000 ms, then 12 for 3000 ms, then 13.
		setState(11);
		
		if (thread == null || !thread.isAlive()) {
			thread = new Thread(this);
			running = true;
			thread.start();
		}
	}

	/**
	 * Load errors are only printed, and state 4 is entered either way.
	 */
	public final void startGame() {
		levelScore = 0;
		score = 0;
		try {
			gameRunning = true;
			world.resetGame();
			world.loadLevel();
			world.getPlayer().setLives(3);
			highScore = world.getHighScore();
		} catch (Exception e) {
			e.printStackTrace();
		}
		setState(4);
	}

	/**
	 * Targets 50 ms per frame, about 20 frames per second. A frame that took 12 ms sleeps 38 ms,
	 * and a slower one only yields. Adding elapsed keeps prevTime equal to the time sampled at
	 * frame start.
	 */
	public final void run() {
		long prevTime = System.currentTimeMillis();

		while (running) {
			long elapsed = System.currentTimeMillis() - prevTime;
			prevTime += elapsed;

			// stateTime restarts in setState, so the 2000 and 3000 ms timeouts count from entering
			// the state.
			stateTime += (int) elapsed;

			// States 11, 12 and 22 are timed screens that read no input.
			if (state == 11) {
				if (stateTime > 2000) {
					setState(12);
				}
			} else if (state == 12) {
				if (stateTime > 3000) {
					setState(13);
				}
			} else if (state == 22) {
				if (stateTime > 3000) {
					setState(13);
				}
			} else {
				int keyStates = getKeyStates();

				if (state < 10) {
					overlay.onKeyPressed(keyStates);
				} else {
					playScreen.update();
				}

				// The world advances only in state 0. A player with no lives left moves the view
				// to state 3, which records the score.
				if (state == 0) {
					this.update(elapsed);
					world.update(elapsed);
					if (!world.getPlayer().isAlive()) {
						setState(3);
					}
				}
			}
			// Paint only while this canvas is the displayed one. Paint errors are swallowed so the
			// loop keeps running.
			if (LittleBlueMIDLET.getActivatedDisplayable() == this) {
				Graphics g = getGraphics();

				try {
					if (state < 10) {
						overlay.paint(g);
					} else {
						playScreen.paint(g);
					}
				} catch (Exception e) {
				}

				// render the off-screen buffer to the display
				flushGraphics();
			}

			long frameTime = System.currentTimeMillis() - prevTime;
			if (frameTime < 50) {
				try {
					// sleep for the remaining millis of the current frame
					Thread.sleep(50 - frameTime);
				} catch (Exception e) {
				}
			} else {
				// give other threads time to run
				try {
					Thread.yield();
				} catch (Exception e) {
				}
			}
			// frameCount counts frames within the current one-second window.
			if (System.currentTimeMillis() - lastFpsTime > 1000) {
				lastFpsTime = System.currentTimeMillis();
				frameCount = 0;
			} else {
				frameCount++;
			}
		}
	}

	/**
	 * Updates the player, the world's sprites and its effects. The enumerations
	 * are walked until they throw at their end.
	 */
	private void update(long elapsed) {
		try {
			world.getPlayer().update(elapsed);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Enumeration sprites = world.getSprites();
		try {
			while (true) {
				Sprite sprite = (Sprite) sprites.nextElement();
				if (sprite instanceof Enemy) {
					Enemy enemy = (Enemy) sprite;
					// Errors are caught per enemy, so one failing enemy does not end the pass. An
					// error from an Entity does end it for the remaining sprites.
					try {
						// Enemies out of range are neither updated nor collided with. An enemy
						// that touches the player skips its own update that tick. While falling,
						// the player bounces and hurts the enemy; otherwise the enemy hurts the
						// player.
						if (enemy.isPlayerNear()) {
							if (enemy.collidesWith(world.getPlayer(), true)) {
								if (world.getPlayer().isAttacking()) {
									world.getPlayer().knockBack(true, -8);
									enemy.takeDamage(world.getPlayer().getDamage());
								} else {
									world.getPlayer().takeDamage(enemy.getDamage());
								}
							} else {
								enemy.update(elapsed);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (sprite instanceof Entity) {
					Entity item = (Entity) sprite;
					if (world.getPlayer().collidesWith(item, true)) {
						item.onTouch(world.getPlayer());
					}
					item.update(elapsed);
				}
			}
		} catch (Exception e) {
		}
		Enumeration effects = world.getEffects();
		try {
			while (true) {
				Effect effect = (Effect) effects.nextElement();
				if (effect.isVisible()) {
					effect.update(elapsed);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Basic handler that queues a key event for later processing.
	 */
	protected final void keyPressed(int key) {
		// Codes -6 and -7 always overwrite the pending key. Any other key is queued only in states
		// 10 and up, except 11 and 12, and only when nothing is pending, so the first press wins.
		if (key == -6 || key == -7) {
			pendingKey = key;
		} else if (state >= 10 && state != 11 && state != 12) {
			if (pendingKey == 666) {
				pendingKey = key;
			}
		}
	}

	/** Returns the pending key and clears it; 666 means no key. */
	int consumeKey() {
		if (pendingKey == 666) {
			return 666;
		}
		int key = pendingKey;
		pendingKey = 666;
		return key;
	}

	/**
	 * Draws text with the bitmap font, 8x8 pixels per glyph. Newlines and spaces
	 * are skipped; the text is centred on x unless leftAligned is set.
	 */
	void drawText(Graphics g, int x, int y, String text, boolean leftAligned) {
		int top = y - 4;
		char[] chars = text.toCharArray();
		int left;
		if (leftAligned) {
			left = x;
		} else {
			// Centring counts every character, though spaces and newlines take no width. Five
			// glyphs at x 100 start at 84.
			left = x - (chars.length / 2 << 3);
		}
		for (int index = 0; index < chars.length; index++) {
			char ch = chars[index];
			if (ch != '\n' && ch != ' ') {
				char glyph;
				// The glyph index maps onto a sheet 16 glyphs wide. 'B' is 66 - 33 = 33, which is
				// column 1, row 2, so the image is drawn 8 px left of and 16 px above the clip.
				if (ch > '@') {
					glyph = (char) (ch - 33);
				} else {
					glyph = (char) (ch - 32);
				}
				// The clip is left on the last glyph, so callers must reset it before drawing
				// anything else.
				g.setClip(left, top, 8, 8);
				g.drawImage(alphabetImage, left - ((glyph & 0xf) << 3), top - (glyph >> 4 << 3),
						Graphics.LEFT | Graphics.TOP);
				left += 8;
			}
		}
	}

	/** Fetches a single instance of the game view. */
	public static GameView getInstance() {
		return instance;
	}

	public final int getScore() {
		return score;
	}

	/** Increments the score and optionally plays the coin sound. */
	public final void addScore(int points, boolean playCoinSound) {
		if (playCoinSound) {
			GameWorld.getInstance().playCoinSound();
		}
		score += points;
		levelScore += points;
	}

	/** Continues the game; falls back to state 2 if the world cannot load it. */
	public final void continueGame() {
		levelScore = 0;
		if (world.loadNextLevel()) {
			setState(4);
			highScore = world.getHighScore();
		} else {
			setState(2);
		}
	}

	/** Loads the given zone; falls back to state 2 if that fails. */
	public final void startLevel(int zone) {
		levelScore = 0;
		gameRunning = true;
		if (world.loadZone(zone)) {
			setState(4);
			highScore = world.getHighScore();
		} else {
			setState(2);
		}
	}

	/** Changes the active screen and resets timers or state as needed. */
	public final void setState(int newState) {
		// Switching away from a state below 10 sets pendingKey to -1, not the empty value 666.
		// consumeKey then hands out -1 once, and other keys cannot queue until it does.
		// getKeyStates clears the latched key bits.
		if (state < 10) {
			pendingKey = -1;
			getKeyStates();
		}
		// State 12 is skipped when there is no client image.
		if (newState == 12 && SaveData.getClientImage() == null) {
			newState = 13;
		}
		// Entering state 3 or 2 records the score; only 3 ends the running game.
		if (newState == 3) {
			SaveData.addHiScore(score);
			gameRunning = false;
		} else if (newState == 2) {
			SaveData.addHiScore(score);
		} else if (newState == 13) {
			// Scrolling starts 8 px above the bottom, which is 312 on a 320 px screen.
			scrollY = getHeight() - 8;
		}
		stateTime = 0;
		state = newState;
	}

	public final void showSplash() {
		setState(1);
	}

	public final int getState() {
		return state;
	}

	public final GameWorld getWorld() {
		return world;
	}

	public final int getBackgroundColor() {
		return 0x000000;
	}

	public final boolean isGameActive() {
		return gameRunning;
	}

	public final void resumeGame() {
		if (state >= 10) {
			setState(4);
		}
	}

	public final void stopGame() {
		running = false;
	}

	public final void showResult(int screen) {
        if (screen == 11) {
            setState(18);
        } else {
            setState(20);
        }
    }
}
