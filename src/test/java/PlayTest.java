/*
 * Plays the shipped levels by keys in the emulator. play reaches a level through Continue Game,
 * and the helpers read Radar's private state by reflection, move the player, find actors and
 * fight. Changes to the running level's actors, and searches of them, are made while holding the
 * lock on its actors vector. The digit keys seen here are 6 and 4 to walk right and left, 2 and 8
 * to go up and down, 3 and 1 to strike right and left, 9 and 7 to throw, 5 to jump and 0 for the
 * special. Keys are held for set times and waitFor gives up after 15 s, so the tests depend on
 * timing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * The play jobs, each through Rotk as MicroEmulator runs it, on the shipped levels. A test may
 * move the player to where a job happens, as the program itself does, through enterLevelFor.
 */
public class PlayTest {

	@AfterEach
	void stop() {
		Phone.stop();
	}

	/** Starts the game at a saved level through the menu: Continue Game, then Start. */
	static Radar play(int level, int score, int lives, int icons) {
		Phone.startAtMenu(true);
		// The save is written after the menu is up, so Continue Game starts exactly this level,
		// score, lives and icons.
		Rotk.saveGame(level, score, lives, icons);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(10, Phone.screen().getScreenId());
		Phone.press(Phone.LEFT_SOFT);
		// A Radar is shown before its level is loaded, so the test waits for the loaded flag as
		// well.
		Phone.waitFor(() -> Phone.current() instanceof Radar && (Boolean) Phone.field(Phone.current(), "loaded"));
		// Lets a few frames pass before tests read positions.
		Phone.sleep(200);
		return (Radar) Phone.current();
	}

	static Vehicle player(Radar radar) {
		return (Vehicle) Phone.field(radar, "player");
	}

	static int value(Radar radar, String name) {
		return (Integer) Phone.field(radar, name);
	}

	static boolean flag(Radar radar, String name) {
		return (Boolean) Phone.field(radar, name);
	}

	static Vector actors(Radar radar) {
		return (Vector) Phone.field(radar, "actors");
	}

	/** Moves the player between frames and enters the section under it, as a landing does. */
	static void moveTo(Radar radar, int x, int y) {
		// Holds the actors lock, as every change to the running level here does, so the move and
		// the section change are made together.
		synchronized (actors(radar)) {
			Vehicle player = player(radar);
			player.setPosX(x);
			player.setPosY(y);
			radar.enterLevelFor(player);
		}
		// Lets frames run at the new place before the caller checks anything.
		Phone.sleep(300);
	}

	/** The first live actor that matches, or null. */
	static Vehicle findActor(Radar radar, java.util.function.Predicate<Vehicle> match) {
		synchronized (actors(radar)) {
			for (Object o : actors(radar)) {
				Vehicle v = (Vehicle) o;
				// Only actors that can act count, so a dying guard still in the list is not
				// returned.
				if (v.canAct && match.test(v)) {
					return v;
				}
			}
		}
		return null;
	}

	/** The first live actor of a family within 50 of x, or null. */
	static Vehicle findActor(Radar radar, String tag, int x) {
		// A guard at 540 matches x 500, but one at 550 does not.
		return findActor(radar, v -> v.hasTag(tag) && Math.abs(v.getX() - x) < 50);
	}

	/** The first live actor of a family within 50 of x, waiting for it to spawn. */
	static Vehicle waitForActor(Radar radar, String tag, int x) {
		Phone.waitFor(() -> findActor(radar, tag, x) != null);
		// Searches again because the condition that waitFor takes cannot hand its match back.
		return findActor(radar, tag, x);
	}

	/** One step of a fight by keys: walks up to the enemy, or lines up with it and strikes. */
	static void fightStep(Vehicle player, Vehicle enemy) {
		int dx = enemy.getX() - player.getX();
		// Farther than 25 away, the step only walks a little toward the enemy.
		if (Math.abs(dx) > 25) {
			Phone.hold(dx > 0 ? '6' : '4', 100);
			return;
		}
		// More than 4 rows apart, the player first steps up with 2 or down with 8 to line up.
		if (Math.abs(enemy.getY() - player.getY()) > 4) {
			Phone.hold(enemy.getY() < player.getY() ? '2' : '8', 60);
		}
		// Strikes with 3 toward an enemy on the right and with 1 toward one on the left, then
		// waits for the strike to finish.
		Phone.hold(dx > 0 ? '3' : '1', 100);
		Phone.sleep(150);
	}

	/** Walks right by keys to x, fighting each orb or guard that comes within 60 on the player's floor. */
	static void fightRightTo(Radar radar, int x) {
		Vehicle player = player(radar);
		// At most 400 steps, each holding a key for 60 to 200 ms, before the test fails with the x
		// reached.
		for (int i = 0; i < 400; i++) {
			// An orb or guard within 60 across and 30 up or down counts as being on the player's
			// floor.
			Vehicle enemy = findActor(radar, v -> (v.hasTag("o") || v.hasTag("g"))
					&& Math.abs(v.getX() - player.getX()) < 60 && Math.abs(v.getY() - player.getY()) < 30);
			if (enemy != null) {
				fightStep(player, enemy);
			} else if (player.getX() < x) {
				Phone.hold('6', 200);
			} else {
				return;
			}
		}
		fail("stuck at " + player.getX());
	}

	/** Strikes to the right until the condition holds, at most 60 times. */
	static void strikeUntil(java.util.function.BooleanSupplier done) {
		// At most 60 strikes of about 350 ms each, so roughly 21 s.
		for (int i = 0; i < 60 && !done.getAsBoolean(); i++) {
			Phone.hold('3', 100);
			Phone.sleep(250);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Holds a key until the condition holds, at most ten seconds. */
	static void holdUntil(int keyCode, java.util.function.BooleanSupplier done) {
		// The release is in finally, so a timeout never leaves the key down for later steps.
		Phone.display().keyPressed(keyCode);
		try {
			Phone.waitFor(done);
		} finally {
			Phone.display().keyReleased(keyCode);
			Phone.sleep(60);
		}
	}

	/** Paints the play screen into an image, as the phone's display would. */
	static Image paint(Radar radar) {
		// Paints into an image the size of the canvas so that HUD pixels can be sampled.
		Image image = Image.createImage(radar.getWidth(), radar.getHeight());
		radar.paint(image.getGraphics());
		return image;
	}

	static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// Drops the alpha byte so colours compare as 0xRRGGBB.
		return pixel[0] & 0xffffff;
	}

	@Test
	void movesWithTheKeysAndTheCameraFollows() {
		Radar radar = play(1, 0, 2, 3);
		Vehicle player = player(radar);
		int x = player.getX(), y = player.getY();
		int cameraX = ((Background) Phone.field(radar, "tileMap")).getCameraX();
		Phone.hold('6', 1500);
		assertTrue(player.getX() > x + 30, "6 walks right");
		Phone.hold(Phone.RIGHT, 1000);
		assertTrue(player.getX() > x + 50, "so does the right arrow");
		Phone.hold('8', 500);
		assertTrue(player.getY() > y, "8 walks down");
		// Holding UP for 3 s stops at y 120, the top of the floor section.
		Phone.hold(Phone.UP, 3000);
		assertEquals(120, player.getY(), "the floor section holds the player");
		// Gives the camera time to catch up before its x is compared.
		Phone.sleep(500);
		assertTrue(((Background) Phone.field(radar, "tileMap")).getCameraX() > cameraX);
	}

	@Test
	void strikesChainTheComboAndKillAGuardWhoBlinksAndVanishes() {
		Radar radar = play(1, 0, 2, 3);
		Vehicle player = player(radar);
		// One strike puts the player in state 2.
		Phone.hold('3', 100);
		assertEquals(2, player.getState());
		// Once the player is back in state 0 with actionTimer below zero, a second strike gives
		// state 3.
		Phone.waitFor(() -> player.getState() == 0 && player.actionTimer < 0);
		Phone.hold('3', 100);
		assertEquals(3, player.getState(), "a second strike chains the combo");

		// Moved up to the guard that spawns near x 520.
		moveTo(radar, 470, 155);
		Vehicle guard = waitForActor(radar, "g", 520);
		strikeUntil(() -> radar.kills == 1);
		// This guard is worth 100 points.
		assertEquals(100, value(radar, "score"));
		assertEquals(7, guard.getState());
		// The dead guard stays in the list in state 7 until it is removed.
		Phone.waitFor(() -> !actors(radar).contains(guard));
	}

	@Test
	void knivesSpendEnergyAndNoneFlyAtZero() throws Exception {
		Radar radar = play(1, 0, 2, 3);
		Vehicle player = player(radar);
		Phone.hold('9', 100);
		// One throw leaves energy at 24, and the player's driftSpeed is positive while the knife
		// flies right.
		assertEquals(24, player.getEnergy());
		assertTrue(player.driftSpeed > 0, "9 throws to the right");
		Phone.waitFor(() -> player.driftSpeed == 0);
		// energy has no setter, so it is zeroed by reflection.
		java.lang.reflect.Field energy = Vehicle.class.getDeclaredField("energy");
		energy.setAccessible(true);
		energy.setInt(player, 0);
		Phone.sleep(600);
		Phone.hold('7', 100);
		// With no energy, 7 leaves driftSpeed and energy both at 0.
		assertEquals(0, player.driftSpeed);
		assertEquals(0, player.getEnergy());
	}

	@Test
	void jumpCrossesTheGapAndAMissedJumpCostsALife() {
		Radar radar = play(1, 0, 2, 3);
		Vehicle player = player(radar);
		// From (380, 160), a jump lands at x 420 or beyond, in a different section array.
		moveTo(radar, 380, 160);
		short[] start = radar.currentLevel;
		Phone.hold('5', 100);
		Phone.waitFor(() -> player.controller.getState() == -1 && player.getState() == 0);
		assertTrue(player.getX() >= 420, "landed past the gap");
		assertNotSame(start, radar.currentLevel);

		// From (320, 190), stepping right and then jumping misses; the fall takes lives from 2 to
		// 1 and the player revives at lastHitX with 100 health.
		moveTo(radar, 320, 190);
		Phone.hold('6', 100);
		Phone.hold('5', 100);
		Phone.waitFor(() -> !player.canAct);
		Phone.waitFor(() -> player.canAct);
		assertEquals(1, value(radar, "lives"));
		assertEquals(radar.lastHitX, player.getX(), "respawned at the last safe point");
		assertEquals(100, player.getHealth());
	}

	@Test
	void climbsUpToTheSectionAboveAndBackDown() {
		Radar radar = play(2, 0, 2, 3);
		Vehicle player = player(radar);
		// At (408, 135), holding 2 grabs the climb, in state 9.
		moveTo(radar, 408, 135);
		short[] lower = radar.currentLevel;
		Phone.hold('2', 200);
		assertTrue(player.grabbing);
		assertEquals(9, player.getState());
		// Keeps climbing until grabbing ends at the top, in the section above with y below 80.
		holdUntil('2', () -> !player.grabbing);
		assertNotSame(lower, radar.currentLevel, "stepped off into the section above");
		assertTrue(player.getY() < 80);
		// 8 climbs back down, first until grabbing starts and then until it ends, back in the same
		// lower section array.
		holdUntil('8', () -> player.grabbing);
		holdUntil('8', () -> !player.grabbing);
		assertSame(lower, radar.currentLevel);
		assertTrue(player.getY() > 140);
	}

	@Test
	void specialPowerHitsEveryEnemyOnScreenAndSpendsAnIcon() {
		Radar radar = play(1, 0, 2, 3);
		moveTo(radar, 480, 155);
		Vehicle guard = waitForActor(radar, "g", 520);
		// Waits for the guard to leave state 8 before 0 is pressed.
		Phone.waitFor(() -> guard.getState() != 8);
		// The special kills the guard and spends one icon, from 3 to 2.
		Phone.hold('0', 100);
		Phone.waitFor(() -> radar.kills == 1);
		assertEquals(2, radar.iconCount);
		// With no icons left, 0 must not put the player in state 11.
		radar.iconCount = 0;
		Phone.sleep(1000);
		Phone.hold('0', 100);
		assertNotEquals(11, player(radar).getState(), "no power, no special");
	}

	@Test
	void strikingAChestOpensItAndAppliesItsPowerUp() {
		Radar radar = play(1, 0, 2, 3);
		moveTo(radar, 680, 175);
		waitForActor(radar, "c", 700);
		// Striking right opens the chest near 700, which gives 500 points and a "+500" popup.
		Phone.hold('3', 100);
		Phone.waitFor(() -> radar.chestsOpened == 1);
		assertEquals(500, value(radar, "score"));
		assertEquals("+500", ((String[]) Phone.field(radar, "popupTexts"))[0]);
	}

	@Test
	void enemiesHuntAndStrikeAndArchersShootArrows() {
		// Level 4 by keys: the orbs, the jump, the guards, the climb, then left along the ledge and
		// over its gap, where the archer comes on screen ahead.
		Radar radar = play(4, 0, 2, 3);
		Vehicle hero = player(radar);
		// Fights the first two enemies on the way to x 440.
		fightRightTo(radar, 440);
		assertEquals(2, radar.kills);
		// Walks on, then jumps the gap.
		Phone.hold('6', 1500);
		Phone.hold('5', 100);
		// Two more enemies up to x 850, four kills in all.
		fightRightTo(radar, 850);
		assertEquals(4, radar.kills);
		// Climbs to y 132, moves along to 902, then climbs into the section above and steps off.
		holdUntil('2', () -> hero.getY() <= 132);
		holdUntil('6', () -> hero.getX() >= 902);
		holdUntil('2', () -> hero.getY() < 80 && !hero.grabbing);
		// Health before the archer appears, so a later drop shows that its arrows land.
		int health = hero.getHealth();
		holdUntil('4', () -> hero.getX() < 500);
		holdUntil('4', () -> hero.getX() < 345);
		// Takes a run-up and jumps the ledge's gap.
		Phone.hold('4', 500);
		Phone.hold('5', 100);
		holdUntil('4', () -> findActor(radar, "o", 200) != null);
		Vehicle archer = findActor(radar, "o", 200);
		// A non-zero driftSpeed on the archer marks a shot, as it marks a throw for the player.
		Phone.waitFor(() -> archer.driftSpeed != 0);
		Phone.waitFor(() -> hero.getHealth() < health);
		// At most 100 fight steps, stopping once the archer can no longer act.
		for (int i = 0; i < 100 && archer.canAct; i++) {
			fightStep(hero, archer);
		}
		assertEquals(5, radar.kills, "every enemy the level holds");
		// Walking on left then completes the level.
		holdUntil('4', () -> flag(radar, "levelComplete"));
		Phone.stop();

		Radar fifth = play(5, 0, 2, 3);
		// On level 5 the tower near 650 moves toward the player at 600 and hurts it.
		moveTo(fifth, 600, 160);
		Vehicle tower = waitForActor(fifth, "t", 650);
		Vehicle player = player(fifth);
		Phone.waitFor(() -> player.getHealth() < 100);
		assertTrue(tower.getX() < 650, "the tower came for the player");
	}

	@Test
	void platformsCrumbleUnderThePlayerOrCycle() {
		Radar radar = play(2, 0, 2, 3);
		Vehicle player = player(radar);
		// Stands the player on the crumbling platform near x 250.
		moveTo(radar, 256, 168);
		Vehicle platform = waitForActor(radar, "p", 250);
		// Frame 1 shows the platform has cracked.
		Phone.waitFor(() -> platform.frameIndex == 1);
		// By the time the player's controller reaches state 102 the platform shows frame 2, and
		// the player then dies and revives.
		Phone.waitFor(() -> player.controller.getState() == 102);
		assertEquals(2, platform.frameIndex);
		Phone.waitFor(() -> !player.canAct);
		Phone.waitFor(() -> player.canAct);
		assertTrue(player.getX() < 250, "respawned beside the platform");
		Phone.stop();

		Radar third = play(3, 0, 2, 3);
		moveTo(third, 150, 150);
		// A level 3 platform near x 200 keeps cycling from frame 2 back to 0.
		Vehicle cycling = waitForActor(third, "p", 200);
		Phone.waitFor(() -> cycling.frameIndex == 2);
		Phone.waitFor(() -> cycling.frameIndex == 0);
	}

	@Test
	void hudShowsHealthColourPowerIconsAndTheBossBar() {
		// Level 6 starts at full health with 3 icons.
		Radar radar = play(6, 0, 2, 3);
		Image hud = paint(radar);
		assertEquals(0x00ff00, rgb(hud, Radar.healthBarRect[0] + 1, Radar.healthBarRect[1] + 1), "full health is green");
		// Fixed HUD points: one lies on a power icon, and one lies past the icons held, which is
		// drawn black.
		assertEquals(0xffd951, rgb(hud, 56, 22), "a power icon");
		assertEquals(0x000000, rgb(hud, 80, 22), "icons past the power are covered");
		synchronized (actors(radar)) {
			// A heal of -80 takes health from 100 to 20, which the bar draws in red.
			player(radar).heal(-80, radar);
		}
		assertEquals(0xff0000, rgb(paint(radar), Radar.healthBarRect[0] + 1, Radar.healthBarRect[1] + 1), "low health is red");

		// Going to the boss near 1150 brings up the boss bar.
		moveTo(radar, 1100, 160);
		waitForActor(radar, "b", 1150);
		assertEquals(0xff0000, rgb(paint(radar), Radar.bossBarRect[0] + 1, Radar.bossBarRect[1] + 1), "the boss bar");
	}

	@Test
	void pauseResumeAndExitToTheMenu() {
		Radar radar = play(1, 0, 2, 3);
		Vehicle player = player(radar);
		// Left soft toggles pause.
		Phone.press(Phone.LEFT_SOFT);
		assertTrue(flag(radar, "paused"));
		int x = player.getX();
		// Held keys are ignored while paused, so x does not change.
		Phone.hold('6', 500);
		assertEquals(x, player.getX(), "nothing moves while paused");
		Phone.press(Phone.LEFT_SOFT);
		Phone.hold('6', 500);
		assertTrue(player.getX() > x);

		Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
		// Showing another screen, as an incoming call would, pauses the level by itself.
		display.setCurrent(new Form("call"));
		Phone.waitFor(() -> flag(radar, "paused"));
		display.setCurrent(radar);
		Phone.waitFor(() -> Phone.current() == radar);

		// Right soft asks whether to exit and, pressed again, cancels; right then left confirms
		// and opens the main menu.
		Phone.press(Phone.RIGHT_SOFT);
		assertTrue(flag(radar, "confirmingExit"));
		Phone.press(Phone.RIGHT_SOFT);
		assertFalse(flag(radar, "confirmingExit"), "Cancel");
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.current() instanceof MenuScreen);
		assertEquals(7, Phone.screen().getScreenId());
	}

	@Test
	void levelCompleteSavesTheNextLevelAndItsStoryPageStartsIt() {
		Radar radar = play(1, 0, 2, 3);
		// At (750, 130) the level ends, and completing it saves level 2 at once.
		moveTo(radar, 750, 130);
		Phone.waitFor(() -> flag(radar, "levelComplete"));
		assertEquals(2, Rotk.level);
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.current() instanceof MenuScreen);
		assertEquals(10, Phone.screen().getScreenId());
		// The page after level 1 is level 2's story page.
		assertEquals(2, Phone.screen().getSelection());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.current() instanceof Radar && (Boolean) Phone.field(Phone.current(), "loaded"));
		assertEquals(2, value((Radar) Phone.current(), "levelNumber"));

		Phone.stop();
		// Restarting on the kept storage, Continue Game opens level 2's page.
		Phone.startAtMenu(false);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, Phone.screen().getSelection(), "Continue Game resumes at the saved level");
	}

	/** Kills the player as a fatal blow does, then waits out the death. */
	static void die(Radar radar) {
		Vehicle player = player(radar);
		synchronized (actors(radar)) {
			// 9999 damage with no attacker kills the player outright.
			player.takeHit(9999, null, 0, radar, false);
		}
		// Returns while the death plays out; callers then wait for canAct or gameOver.
		Phone.waitFor(() -> !player.canAct);
	}

	@Test
	void deathCostsALifeAndTheLastOneEndsTheGame() {
		// With 1 life and 700 points, the first death takes lives to 0 and the second ends the
		// game.
		Radar radar = play(3, 700, 1, 3);
		Vehicle player = player(radar);
		die(radar);
		Phone.waitFor(() -> player.canAct);
		assertEquals(0, value(radar, "lives"));
		die(radar);
		Phone.waitFor(() -> flag(radar, "gameOver"));
		// Game over saves the level with score 0, 2 lives and 3 icons.
		assertArrayEquals(new int[] {3, 0, 2, 3}, new int[] {Rotk.level, Rotk.score, Rotk.lives, Rotk.iconCount}, "the level is kept with a fresh score");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.current() instanceof HighScoreForm);
		// 700 beats the default table's lowest entry of 100, so the form opens.
		assertEquals(700, Rotk.newHighScore);
		Phone.stop();

		// A score of 0 does not place, so game over leads to the main menu.
		Radar last = play(3, 0, 0, 3);
		die(last);
		Phone.waitFor(() -> flag(last, "gameOver"));
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.current() instanceof MenuScreen);
		assertEquals(7, Phone.screen().getScreenId(), "a score that does not place goes to the main menu");
	}

	@Test
	void theBossEndsTheLastLevelThenTheHighScoreFormAndTheClosingStory() {
		Radar radar = play(6, 0, 2, 3);
		moveTo(radar, 1100, 160);
		Vehicle boss = waitForActor(radar, "b", 1150);
		synchronized (actors(radar)) {
			// Drops the boss's health to 10, under the lock, so a few strikes kill it.
			boss.setHealth(10);
		}
		for (int i = 0; i < 60 && boss.getHealth() > 0; i++) {
			// Strikes toward whichever side the boss is on, up to 60 times.
			Phone.hold(boss.getX() > player(radar).getX() ? '3' : '1', 100);
			Phone.sleep(250);
		}
		// The boss bar is gone once the boss dies.
		assertNull(radar.bossBar);
		Phone.waitFor(() -> flag(radar, "levelComplete"));
		assertFalse(Rotk.hasSave(), "the save is deleted after the last level");
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.current() instanceof HighScoreForm);
		// Confirms the form without typing any initials.
		Phone.display().commandAction((javax.microedition.lcdui.Command) Phone.field(Phone.current(), "okCommand"), Phone.current());
		Phone.waitFor(() -> Phone.current() instanceof MenuScreen);
		assertEquals(10, Phone.screen().getScreenId());
		// Selection 0 is the closing story page, and Start there returns to the main menu.
		assertEquals(0, Phone.screen().getSelection());
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.screen().getScreenId() == 7);
	}
}
