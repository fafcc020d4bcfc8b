/*
 * Runs GameView's screens outside play: update acts on the key consumed this frame and moves
 * between states, and paint draws the current state's screen. It works directly on GameView's
 * fields menuIndices, selectedEntry and scrollY, and rebuilds the menu list on every menu update
 * before any key is acted on. Menu entries are indices into GameView.menuItems, and which ones are
 * offered depends on SaveData and on whether a game is active.
 */
package ixdalin.littleblue.src;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** Handles input and drawing from state 10 up: splash, menu and text screens. */
final class PlayScreen {
	
	// The HELP text; the bitmap font draws a star as a space
	private static final String[] HELP = { "HELP", "", "LEFT*RIGHT*RUN", "UP*OR*FIRE*JUMP",
			"LAND*ON*ENEMIES", "TAKE*EVERY*COIN", "THEN*FIND*THE*EXIT", "", "MENU*KEY*PAUSES" };

	private final GameView view;

	PlayScreen(GameView view) {
		this.view = view;
	}

	public final void update() {
		int key = view.consumeKey();
		// States 18 and 20 are the scrolling HELP and ABOUT text, which moves up one pixel an
		// update, and any key other than 666 returns to the menu, state 13.
		if (view.getState() == 18 || view.getState() == 20) {
			// Scroll the text up, starting again once it has passed
			if (--view.scrollY < -10 * text().length)
				view.scrollY = view.getHeight();
			if (key != 666)
				view.setState(13);
		} else if (view.getState() == 13) {
			offerEntries();
			if (key != 666)
				choose(view.getGameAction(key));
		}
	}

	// Puts the entries that apply on offer in the menu
	private void offerEntries() {
		int[] entries = new int[view.menuItems.length];
		int count = 0;
		// Entry 0 always passes both tests, so the list is never empty; entry 1 needs a stored
		// game and entries 2 and 3 an active one, so with neither the list is {0, 4, 5, 6, 7}.
		for (int entry = 0; entry < entries.length; entry++)
			if ((entry != 1 || SaveData.hasGameSave())
					&& (entry != 2 && entry != 3 || view.isGameActive()))
				entries[count++] = entry;
		view.menuIndices = new int[count];
		System.arraycopy(entries, 0, view.menuIndices, 0, count);
		// Keeps the cursor on the list when it shrinks: cursor 6 of eight entries becomes 4 when
		// only five remain.
		view.selectedEntry = Math.min(view.selectedEntry, count - 1);
	}

	// UP and DOWN step through the entries on offer, FIRE chooses
	private void choose(int action) {
		if (action == Canvas.UP)
			view.selectedEntry = Math.max(0, view.selectedEntry - 1);
		else if (action == Canvas.DOWN)
			view.selectedEntry = Math.min(view.menuIndices.length - 1, view.selectedEntry + 1);
		else if (action == Canvas.FIRE) {
			Hero hero = view.getWorld().getPlayer();
			switch (view.menuIndices[view.selectedEntry]) {
			case 0:
				view.startGame();
				break;
			case 1:
				int[] saved = SaveData.loadGame();
				if (saved != null) {
					// saved holds level, lives and health, as entry 3 stores them; lives and
					// health are set after startLevel, so the saved values are the ones the level
					// goes on with.
					view.startLevel(saved[0]);
					hero.setLives(saved[1]);
					hero.health = saved[2];
				}
				break;
			case 2:
				view.resumeGame();
				break;
			case 3:
				SaveData.saveGame(view.getWorld().getLevel(), hero.getLives(), hero.health);
				view.setState(22);
				break;
			case 4:
				view.showResult(11);
				break;
			case 5:
				view.showSplash();
				break;
			case 6:
				view.showResult(20);
				break;
			case 7:
				LittleBlueMIDLET.exit();
				break;
			}
		}
	}

	// The lines of the HELP or ABOUT screen
	private String[] text() {
		if (view.getState() == 18)
			return HELP;
		int[] scores = SaveData.getHiScores();
		String[] about = { "LITTLE*BLUE", "", "RUN*JUMP*AND*STOMP", "", "HIGH*SCORES", "", "", "", "", "" };
		for (int i = 0; i < scores.length; i++)
			about[5 + i] = (i + 1) + "*" + scores[i];
		return about;
	}

	public final void paint(Graphics g) {
		g.setClip(0, 0, view.getWidth(), view.getHeight());
		g.setColor(view.getBackgroundColor());
		g.fillRect(0, 0, view.getWidth(), view.getHeight());
		switch (view.getState()) {
		case 11:
			g.drawImage(view.splashImage, view.centerX, view.splashY, Graphics.HCENTER | Graphics.TOP);
			break;
		case 12:
			g.drawImage(SaveData.getClientImage(), view.centerX, view.centerY,
					Graphics.HCENTER | Graphics.VCENTER);
			break;
		case 13:
			// The title, then the current entry between the cursor marks
			g.drawImage(view.titleImage, view.titleX, view.titleTop, Graphics.LEFT | Graphics.TOP);
			g.setColor(0xffffff);
			// The upper triangle points up to cursorTop - 4 and the lower one down to cursorBottom
			// + 4, both 16 pixels wide.
			g.fillTriangle(view.cursorX, view.cursorTop + 4, view.cursorX + 16,
					view.cursorTop + 4, view.cursorX + 8, view.cursorTop - 4);
			g.fillTriangle(view.cursorX, view.cursorBottom - 4, view.cursorX + 16,
					view.cursorBottom - 4, view.cursorX + 8, view.cursorBottom + 4);
			view.drawText(g, view.centerX, view.menuY,
					view.menuItems[view.menuIndices[view.selectedEntry]], false);
			break;
		case 18:
		case 20:
			String[] text = text();
			for (int line = 0; line < text.length; line++)
				view.drawText(g, view.centerX, view.scrollY + line * 10, text[line], false);
			break;
		case 22:
			view.drawText(g, view.centerX, view.centerY, "GAME*SAVED", false);
			break;
		}
	}
}
