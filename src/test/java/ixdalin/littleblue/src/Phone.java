package ixdalin.littleblue.src;

import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs the game in MicroEmulator in-process and uses it as a player would. */
final class Phone {
	// The default device's key codes
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6;

	/** Starts the MIDlet anew, as after switching the phone off and on. */
	static GameView restart() {
		// The first call starts the emulator; later calls end the MIDlet and start it again.
		GameView old = GameView.getInstance();
		if (old == null)
			Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory",
					LittleBlueMIDLET.class.getName() });
		else {
			if (MIDletBridge.getCurrentMIDlet() instanceof LittleBlueMIDLET)
				LittleBlueMIDLET.exit();
			// A new start reads RMS again; the record stores stay
			try {
				// Clearing SaveData's static fields, except the _ID ones, makes it read RMS again.
				// The in-memory stores keep their records.
				for (Field field : SaveData.class.getDeclaredFields())
					if (!field.getName().endsWith("_ID")) {
						field.setAccessible(true);
						field.set(null, field.getType() == boolean.class ? (Object) false : null);
					}
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		// The view must differ from the old one, or the exiting view could be returned.
		await("a new GameView", () -> GameView.getInstance() != old && GameView.getInstance() != null);
		return GameView.getInstance();
	}

	/** A fresh start at the main menu. */
	static GameView menu() {
		GameView view = restart();
		await("the main menu", () -> view.getState() == 13);
		// State 13 can show before update has filled menuIndices; two frames let it.
		frames(2);
		return view;
	}

	/** NEW GAME from the menu, then FIRE on the level intro. */
	static GameView play() {
		GameView view = menu();
		choose(view, 0);
		await("the level intro", () -> view.getState() == 4);
		tap(FIRE);
		await("play", () -> view.getState() == 0);
		return view;
	}

	/** Moves the menu cursor to an entry and chooses it. */
	static void choose(GameView view, int entry) {
		await("the menu to offer entry " + entry, () -> indexOf(view, entry) >= 0);
		// The game takes one key a frame, so each step waits for the cursor to move.
		while (view.selectedEntry != indexOf(view, entry)) {
			int selected = view.selectedEntry;
			tap(selected < indexOf(view, entry) ? DOWN : UP);
			await("the cursor to move", () -> view.selectedEntry != selected);
		}
		tap(FIRE);
	}

	static int indexOf(GameView view, int entry) {
		int[] entries = view.menuIndices;
		for (int i = 0; i < entries.length; i++)
			if (entries[i] == entry)
				return i;
		return -1;
	}

	static void press(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
	}

	static void release(int key) {
		MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
	}

	/** Presses and releases a key, then lets the game take it: one key a frame. */
	static void tap(int key) {
		press(key);
		release(key);
		frames(2);
	}

	static void frames(int count) {
		try {
			// A frame is taken as 50 ms.
			Thread.sleep(count * 50);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** The first Entity of the given type in the current level. */
	static Entity entity(int type) {
		for (Enumeration e = GameWorld.getInstance().getSprites(); e.hasMoreElements();) {
			Object sprite = e.nextElement();
			if (sprite instanceof Entity && ((Entity) sprite).getType() == type)
				return (Entity) sprite;
		}
		throw new AssertionError("no entity of type " + type);
	}

	/** The first flying or walking Enemy in the current level. */
	static Enemy enemy(boolean flying) {
		for (Enumeration e = GameWorld.getInstance().getSprites(); e.hasMoreElements();) {
			Object sprite = e.nextElement();
			// Flying enemies are the ones that ignore gravity.
			if (sprite instanceof Enemy && ((Enemy) sprite).ignoresGravity() == flying)
				return (Enemy) sprite;
		}
		throw new AssertionError("no enemy");
	}

	static boolean anyEffectVisible() {
		for (Enumeration e = GameWorld.getInstance().getEffects(); e.hasMoreElements();)
			if (((Effect) e.nextElement()).isVisible())
				return true;
		return false;
	}

	static void deleteStore(String name) {
		try {
			// Deleting a store that does not exist throws, and that is ignored.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// Not stored
		}
	}

	/** Waits up to 20 seconds of play for a condition. */
	static void await(String what, BooleanSupplier condition) {
		// This polls every 5 ms against a wall-clock deadline.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
