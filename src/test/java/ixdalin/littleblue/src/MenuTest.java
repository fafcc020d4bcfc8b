/*
 * Drives the main menu through Phone as a player would, with key taps and waits on GameView's
 * state. The tests check which entries are offered, saving and loading a game across a restart,
 * resume, the HELP, ABOUT and splash screens, the kept high scores and EXIT. Several first delete
 * a record store so earlier runs cannot change what is offered.
 */
package ixdalin.littleblue.src;

import static ixdalin.littleblue.src.Phone.await;
import static ixdalin.littleblue.src.Phone.choose;
import static ixdalin.littleblue.src.Phone.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The main menu and the screens it opens. */
public class MenuTest {

	@Test
	public void menuOffersTheEntriesThatApplyAndMovesThroughThem() {
		Phone.deleteStore("Game");
		GameView view = Phone.menu();
		// With no save and no active game, entries 1 to 3 are withheld.
		await("the entries with no save and no game", () -> Arrays.equals(new int[] { 0, 4, 5, 6, 7 }, view.menuIndices));
		// UP at the top stays at 0, and DOWN at the bottom stays at 4, the last of five entries.
		tap(Phone.UP);
		assertEquals(0, view.selectedEntry);
		for (int i = 1; i <= 4; i++) {
			int next = i;
			tap(Phone.DOWN);
			await("the cursor to step down", () -> view.selectedEntry == next);
		}
		tap(Phone.DOWN);
		assertEquals(4, view.selectedEntry);
		assertEquals("EXIT", view.menuItems[view.menuIndices[view.selectedEntry]]);
	}

	@Test
	public void savedGameContinuesAfterARestartWithItsLevelLivesAndHealth() {
		Phone.deleteStore("Game");
		GameView view = Phone.play();
		Phone.press(Phone.RIGHT);
		await("a long fall to hurt", () -> view.getWorld().getPlayer().health == 8);
		Phone.release(Phone.RIGHT);
		tap(Phone.MENU);
		// Entry 3 saves and is offered only while a game is active, as it is after MENU during
		// play.
		choose(view, 3);
		await("GAME SAVED", () -> view.getState() == 22);
		await("the menu", () -> view.getState() == 13);

		// Phone.menu restarts the MIDlet and clears SaveData's cached fields, so the save has to
		// come back from the record store.
		GameView next = Phone.menu();
		Hero hero = next.getWorld().getPlayer();
		choose(next, 1);
		await("the level intro", () -> next.getState() == 4);
		assertEquals(1, next.getWorld().getLevel());
		await("the saved lives and health", () -> hero.getLives() == 3 && hero.health == 8);
		assertTrue(next.isGameActive());
	}

	@Test
	public void menuKeyDuringPlayOpensTheMenuAndResumeReturnsToTheLevel() {
		GameView view = Phone.play();
		Hero hero = view.getWorld().getPlayer();
		Phone.press(Phone.RIGHT);
		await("the hero to leave the start", () -> hero.getX() > 100);
		Phone.release(Phone.RIGHT);
		await("the hero to stop", () -> hero.getVelocityX() == 0 && !hero.isAirborne());
		// Taken once the hero has stopped, so any later change would come from the menu round
		// trip.
		int x = hero.getX();
		tap(Phone.MENU);
		await("the menu", () -> view.getState() == 13);

		choose(view, 2);
		await("the level intro", () -> view.getState() == 4);
		tap(Phone.FIRE);
		await("play", () -> view.getState() == 0);
		assertEquals(x, hero.getX());
	}

	@Test
	public void helpAndAboutShowAndReturnAndTheFiveBestScoresAreKept() {
		Phone.deleteStore("HiScores");
		GameView view = Phone.menu();
		// Seven scores go in; only the five best are kept, highest first.
		for (int score : new int[] { 7, 30, 12, 90, 45, 60, 3 })
			SaveData.addHiScore(score);
		assertArrayEquals(new int[] { 90, 60, 45, 30, 12 }, SaveData.getHiScores());

		choose(view, 4);
		await("HELP", () -> view.getState() == 18);
		int top = view.scrollY;
		await("the text to scroll up", () -> view.scrollY < top - 5);
		tap(Phone.FIRE);
		await("the menu", () -> view.getState() == 13);

		// Still the same after a restart, so they are read back from storage.
		GameView next = Phone.menu();
		assertArrayEquals(new int[] { 90, 60, 45, 30, 12 }, SaveData.getHiScores());
		choose(next, 6);
		await("ABOUT", () -> next.getState() == 20);
		// Any key leaves ABOUT, not only FIRE.
		tap(Phone.DOWN);
		await("the menu", () -> next.getState() == 13);
	}

	@Test
	public void splashShowsUntilTheMenuKey() {
		GameView view = Phone.menu();
		choose(view, 5);
		await("SPLASH", () -> view.getState() == 1);
		// FIRE leaves the splash at state 1; only MENU brings the menu back.
		tap(Phone.FIRE);
		assertEquals(1, view.getState());
		tap(Phone.MENU);
		await("the menu", () -> view.getState() == 13);
	}

	@Test
	public void exitEndsTheMidlet() {
		GameView view = Phone.menu();
		choose(view, 7);
		await("the MIDlet to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof LittleBlueMIDLET));
		// The loop has ended once no thread has GameView.run on its stack.
		await("the game loop to end", () -> Thread.getAllStackTraces().values().stream().noneMatch(
				stack -> Arrays.stream(stack).anyMatch(frame -> frame.getMethodName().equals("run")
						&& frame.getClassName().equals(GameView.class.getName()))));
	}
}
