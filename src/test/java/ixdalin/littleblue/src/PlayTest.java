/*
 * Plays the shipped levels through Phone, moving the hero by key presses or by setting its
 * position directly, and waits on world and GameView values for each rule: falls, running, jumps
 * and hazards, enemy turns, stomps, coins and the exit, entities, and death, respawn and game
 * over. Positions are pixels on 16-pixel tiles, tied to the levels' layout.
 */
package ixdalin.littleblue.src;

import static ixdalin.littleblue.src.Phone.await;
import static ixdalin.littleblue.src.Phone.press;
import static ixdalin.littleblue.src.Phone.release;
import static ixdalin.littleblue.src.Phone.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Enumeration;

import org.junit.Test;

/** The game as it is played, on the shipped levels. */
public class PlayTest {
	// The hero's top when it stands on level 1's floor
	private static final int FLOOR = 19 * 16 - 26;

	@Test
	public void heroFallsRunsJumpsAndIsHurt() {
		GameView view = Phone.play();
		Hero hero = view.getWorld().getPlayer();
		assertEquals(1, view.getWorld().getLevel());

		press(Phone.RIGHT);
		// Health starts at 10; running right off the start ledge drops the hero to the floor, and
		// the fall costs 2.
		await("a long fall from the start ledge to hurt", () -> hero.health == 8);
		release(Phone.RIGHT);
		// Row 19's top is 19 * 16 = 304, so a hero 26 pixels tall standing on it has its top at
		// 278, FLOOR.
		assertEquals(FLOOR, hero.getY());

		press(Phone.LEFT);
		await("the wall to stop the hero", () -> hero.getX() == 17 && hero.getVelocityX() == 0);
		release(Phone.LEFT);

		tap(Phone.UP);
		await("a jump", () -> hero.getVelocityY() < 0);
		await("gravity to land the hero", () -> !hero.isAirborne() && hero.getY() == FLOOR);

		press(Phone.RIGHT);
		await("full speed", () -> hero.getVelocityX() == hero.getMaxSpeed());
		await("the running dust", Phone::anyEffectVisible);
		await("the hazard to hurt", () -> hero.health < 8);
		release(Phone.RIGHT);
	}

	@Test
	public void walkerTurnsAtTheEdgeOfItsFloorAndAtAWall() {
		GameView view = Phone.play();
		Enemy walker = Phone.enemy(false);
		// At x = 300 the hero is within a screen of the walker, the range in which GameWorld has
		// Enemies act.
		view.getWorld().getPlayer().setPosition(300, FLOOR);

		// GameWorld.isBlocked turns a walker before a hazard or a drop and at a wall, so it turns
		// right short of x = 380 and later left past x = 430.
		await("a turn before the hazard", () -> walker.getVelocityX() > 0);
		assertTrue(walker.getX() < 380);
		await("a turn at the wall", () -> walker.getVelocityX() < 0);
		assertTrue(walker.getX() > 430);
	}

	@Test
	public void flierTurnsAfterItsTime() throws InterruptedException {
		GameView view = Phone.play();
		Enemy flier = Phone.enemy(true);
		view.getWorld().getPlayer().setPosition(256, FLOOR);
		await("the flier to set off", () -> flier.getVelocityX() < 0);
		long start = System.currentTimeMillis();

		// Keep it in open air, away from the walls
		while (flier.getVelocityX() < 0 && System.currentTimeMillis() - start < 20000) {
			flier.setPosition(320, flier.getY());
			Thread.sleep(500);
		}
		assertTrue(flier.getVelocityX() > 0);
		assertTrue(System.currentTimeMillis() - start >= 14000);
	}

	@Test
	public void touchingAnEnemyHurtsAndLandingOnItBouncesHurtsAndKillsIt() {
		GameView view = Phone.play();
		Hero hero = view.getWorld().getPlayer();
		Enemy walker = Phone.enemy(false);

		hero.setPosition(walker.getX(), FLOOR);
		await("the touch to hurt", () -> hero.health < 10);
		hero.setPosition(256, FLOOR);

		int score = view.getScore();
		// Each pass drops the hero from 40 pixels above the walker and needs a hit, a bounce and
		// an effect, until the walker is hidden; the kill adds 10 points.
		while (walker.isVisible()) {
			int health = walker.health;
			hero.setPosition(walker.getX(), walker.getY() - 40);
			hero.knockBack(true, -8);
			await("a stomp", () -> walker.health < health);
			await("the bounce and an effect", () -> hero.getVelocityY() < 0 && Phone.anyEffectVisible());
		}
		await("the kill's 10 points", () -> view.getScore() == score + 10);
	}

	@Test
	public void coinsOpenTheExitToTheNextLevelAndAfterTheLastWellDone() {
		Phone.deleteStore("HiScores");
		GameView view = Phone.play();
		Hero hero = view.getWorld().getPlayer();
		press(Phone.RIGHT);
		await("a long fall to hurt", () -> hero.health == 8);
		release(Phone.RIGHT);
		await("the hero to stop", () -> hero.getVelocityX() == 0);
		for (int level = 1; level <= 2; level++) {
			Entity exit = Phone.entity(22);
			int exitY = exit.getY();
			// While any coin is visible the exit stays hidden; each coin taken adds 5.
			for (Enumeration e = view.getWorld().getSprites(); e.hasMoreElements();) {
				Object sprite = e.nextElement();
				if (sprite instanceof Entity && ((Entity) sprite).getType() == 21 && ((Entity) sprite).isVisible()) {
					Entity coin = (Entity) sprite;
					assertFalse(exit.isVisible());
					int score = view.getScore();
					hero.setPosition(coin.getX(), coin.getY());
					await("the coin to be taken for 5", () -> !coin.isVisible() && view.getScore() == score + 5);
				}
			}
			await("the exit to show", exit::isVisible);
			// The exit bobs five pixels up and back down, staying in place
			int top = exitY;
			// On level 1, the exit's highest point over 80 frames must stay within 5 pixels of
			// where it started.
			for (int frame = 0; level == 1 && frame < 80; frame++) {
				top = Math.min(top, exit.getY());
				Phone.frames(1);
			}
			assertTrue("the exit bobs in place", top >= exitY - 5);
			hero.setPosition(exit.getX(), exit.getY() + exit.getHeight() - hero.getHeight());
			if (level == 1) {
				await("level 2's intro", () -> view.getState() == 4);
				assertEquals(2, view.getWorld().getLevel());
				// GameWorld.loadNextLevel carries health over, so the fall's damage stays.
				assertEquals(3, hero.getLives());
				assertTrue("health kept, not restored", hero.health <= 8);
				tap(Phone.FIRE);
				await("play", () -> view.getState() == 0);
			}
		}
		// Level 2's exit leads to WELL DONE, state 2, and the final score joins the high scores.
		await("WELL DONE", () -> view.getState() == 2);
		assertTrue(Arrays.stream(SaveData.getHiScores()).anyMatch(s -> s == view.getScore()));
		tap(Phone.FIRE);
		await("the menu", () -> view.getState() == 13);
	}

	@Test
	public void decorationSettlesSpringBouncesAndPlatformsCarryAndDrop() {
		GameView view = Phone.play();
		Hero hero = view.getWorld().getPlayer();
		Entity decoration = Phone.entity(0);
		// A 16-pixel decoration resting on row 19 has its top at 19 * 16 - 16 = 288.
		await("the decoration to settle on the floor", () -> decoration.getY() == 19 * 16 - 16);

		hero.setPosition(Phone.entity(20).getX(), FLOOR);
		await("the hero to stand", () -> !hero.isAirborne() && hero.getY() == FLOOR);
		tap(Phone.UP);
		// Jumping from the spring, type 20, gives a faster climb than a plain jump.
		await("the spring to bounce the falling hero higher than a jump", () -> hero.getVelocityY() < -10);

		tap(Phone.MENU);
		await("the menu", () -> view.getState() == 13);
		view.startLevel(2);
		tap(Phone.FIRE);
		await("level 2", () -> view.getState() == 0);
		// Types 23 to 25 are the three platforms; each, with the hero set 2 pixels above it, sinks
		// with the hero on it and then returns to its start.
		for (int type = 23; type <= 25; type++) {
			Entity platform = Phone.entity(type);
			int top = platform.getY();
			hero.setPosition(platform.getX(), top - hero.getHeight() - 2);
			await("the platform to carry the hero down", () -> platform.getY() > top && hero.getY() < platform.getY());
			await("the platform to land and return", () -> platform.getY() == top);
		}
	}

	@Test
	public void deadHeroRespawnsWithALifeLessAndWithNoneLeftTheGameIsOver() {
		Phone.deleteStore("HiScores");
		GameView view = Phone.play();
		Hero hero = view.getWorld().getPlayer();
		Entity coin = Phone.entity(21);
		hero.setPosition(coin.getX(), coin.getY());
		await("a score", () -> view.getScore() == 5);

		// Level 1's P cell is column 1, row 3: x = 1 * 16 = 16 and y = 4 * 16 - 26 = 38, the hero
		// standing on row 4.
		int startX = 16, startY = 4 * 16 - 26;
		hero.setPosition(21 * 16, FLOOR - 8);
		await("death on the hazard", () -> !hero.isVisible());
		long died = System.currentTimeMillis();
		await("the death effect", Phone::anyEffectVisible);
		await("a respawn", hero::isVisible);
		// The respawn comes over 1.8 seconds after death, at the start, with one life less, full
		// health and no effect showing.
		assertTrue(System.currentTimeMillis() - died > 1800);
		assertEquals(startX, hero.getX());
		assertEquals(startY, hero.getY());
		assertEquals(2, hero.getLives());
		assertEquals(10, hero.health);
		assertFalse(Phone.anyEffectVisible());

		// With no lives left the next death is GAME OVER, state 3, which ends the game and keeps
		// the score of 5.
		hero.setLives(0);
		hero.setPosition(21 * 16, FLOOR - 8);
		await("GAME OVER", () -> view.getState() == 3);
		assertFalse(view.isGameActive());
		assertTrue(Arrays.stream(SaveData.getHiScores()).anyMatch(s -> s == 5));
		tap(Phone.FIRE);
		await("the menu", () -> view.getState() == 13);
	}
}
