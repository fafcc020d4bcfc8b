package ixdalin.littleblue.src;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/** Starts the game: shows the one GameView, whose constructor starts the loop. */
public final class LittleBlueMIDLET extends MIDlet {
	
	private static LittleBlueMIDLET instance = null;
	
	private GameView view = null;

	protected void startApp() {
		// The loop asks for the current Displayable as soon as it runs, so
		// the Display must exist before the view does
		instance = this;
		Display display = Display.getDisplay(this);
		if (view == null)
			view = new GameView();
		display.setCurrent(view);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		if (view != null)
			view.stopGame();
	}

	/** Returns what the display shows now. */
	public static Displayable getActivatedDisplayable() {
		return Display.getDisplay(instance).getCurrent();
	}

	/** Ends the game loop and the MIDlet; the menu's EXIT. */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
	}
}
