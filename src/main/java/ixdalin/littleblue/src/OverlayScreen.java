package ixdalin.littleblue.src;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Input and drawing for view states 0-4. State 0 is play, 4 is the level intro, and 2 and 3 show
 * the end messages.
 */
final class OverlayScreen {

	private final GameView view;

	OverlayScreen(GameView view) {
		this.view = view;
	}

	public final void onKeyPressed(int keyStates) {
		// The soft key under the MENU label
		if (view.consumeKey() == -6) {
			view.setState(13);
			return;
		}

		// Allow the hero to process gameplay events
		if (view.getState() == 0)
			view.getWorld().getPlayer().handleInput(keyStates);
		else if (view.getState() == 4) {
			// Fire key enters the level
			if ((keyStates & GameCanvas.FIRE_PRESSED) != 0)
				view.setState(0);
		} else if (view.getState() == 2
				|| view.getState() == 3) {
			// In the end states only fire advances; state 1 reacts to nothing but the MENU key.
			if ((keyStates & GameCanvas.FIRE_PRESSED) != 0)
				view.setState(13);
		}
	}

	public final void paint(Graphics g) {
		switch (view.getState()) {
		case 0:
		case 1:
		case 2:
		case 3:
			// Erase the clipping region
			g.setColor(view.getBackgroundColor());
			g.fillRect(0, 0, view.getWidth(),
					view.getHeight());

			// Render the world within the clipping region, with a message
			// for a complete or failed state
			view.getWorld().paint(g, 0, 0, view.getWidth(),
					view.getHeight());
			// State 1 draws the world with no message.
			if (view.getState() != 1) {
				if (view.getState() == 3) {
					view.drawText(g, view.getWidth() / 2,
							view.getHeight() / 2 - 10, "GAME*OVER",
							false);
					view.drawText(g, view.getWidth() / 2, view.getHeight()
							/ 2 + 10, "PRESS*ANY*KEY", false);
				} else if (view.getState() == 2) {
					view.drawText(g, view.getWidth() / 2,
							view.getHeight() / 2 - 10, "WELL*DONE",
							false);
					view.drawText(g, view.getWidth() / 2, view.getHeight()
							/ 2 + 10, "FINAL*SCORE*"
							+ view.getScore(), false);
				}
			}

			// Render the menu label in the lower left corner
			view.drawText(g, 5, view.getHeight() - 13, "MENU", true);
			break;

		case 4:
			// Erase the clipping region
			g.setColor(view.getBackgroundColor());
			g.fillRect(0, 0, view.getWidth(), view.getHeight());

			// Render the level intro
			view.getWorld().paint(g, view.getWidth(), view.getHeight());

			// Render the level number and a blit instructing the user to
			// advance
			view.drawText(g, view.getWidth() / 2,
					view.getHeight() / 2 - 10, "LEVEL*"
							+ view.getWorld().getLevel(), false);
			view.drawText(g, view.getWidth() / 2,
					view.getHeight() / 2 + 10, "PRESS*ANY*KEY",
					false);

			// Render the menu label in the lower left corner
			view.drawText(g, 5, view.getHeight() - 13, "MENU", true);
			break;
		}
	}

}
