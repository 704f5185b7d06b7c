/*
 * Checks the play rules on actors, maps and levels built directly rather than reached by playing.
 * One level is started and paused in start so that the frames and stats the guards and platforms
 * use are loaded. Private values are read through getters or by reflection. The running level
 * stays paused for the whole class except in the respawn test, which unpauses it and pauses it
 * again.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the play jobs rest on: Vehicle's boxes, facing, damage and death, Autopilot's
 * clamping and platform sequence, Background's camera clamps, completeLevel's scoring, respawn.
 * One level runs, paused, to load the frames; the actors here are built apart from it.
 */
public class PlayRulesTest {
	/**
	 * The running level, shared by all tests for its loaded frames, stats, kills and score.
	 */
	static Radar radar;
	/**
	 * A section in the form setPattern takes; the clamps below show x kept between 0 and 420 and y
	 * between 120 and 120 + 72 = 192.
	 */
	static final short[] SECTION = {0, 120, 420, 72};

	@BeforeAll
	static void start() {
		radar = PlayTest.play(1, 0, 2, 3);
		// Left soft pauses the level, so its player and score do not change while tests read them.
		Phone.press(Phone.LEFT_SOFT);
	}

	@AfterAll
	static void stop() {
		Phone.stop();
	}

	static Vehicle guard(int x, int y) {
		Vehicle guard = new Vehicle("g", Radar.guardFrames, radar.guardStats, x, y, radar);
		guard.setPosX(x);
		guard.setPosY(y);
		// Each guard gets its own Autopilot, held to SECTION.
		guard.controller = new Autopilot(guard);
		guard.controller.setPattern(SECTION);
		return guard;
	}

	/**
	 * Sets a private int field on Radar state that has no setter.
	 */
	static void set(Object owner, String name, int value) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.setInt(owner, value);
	}

	@Test
	void boxesFollowTheFrameAnchorAndFacingMirrorsThem() {
		Vehicle guard = guard(100, 150);
		guard.updateBoxes();
		// Worked numbers: x = 100 - 15 = 85, y = 150 - 40 = 110, and the idle frame is 34 by 40.
		// The attack box starts at 100 - 6 = 94 and is 12 wide.
		assertArrayEquals(new int[] {85, 110, 34, 40}, guard.hitBox, "idle frame 34 wide, anchored 15 from its left");
		assertArrayEquals(new int[] {94, 110, 12, 40}, guard.attackBox, "reach 6 to each side");
		// Facing 8192 turns the guard left; the anchor is then measured from the right, so x = 100
		// - (34 - 15) = 81.
		guard.setFacing(8192);
		guard.updateBoxes();
		assertEquals(81, guard.hitBox[0], "facing left, the anchor is 15 from the right");
		assertFalse(guard.isFacingRight());

		// The second guard stands at 120 and faces right until it is turned.
		Vehicle other = guard(120, 150);
		assertFalse(other.isAheadOf(guard), "behind a guard that faces left");
		assertFalse(guard.isAheadOf(other));
		other.setFacing(8192);
		assertTrue(guard.isAheadOf(other));
		// The rectangle covers 100 to 119 across, so the point at 119 is inside it.
		assertTrue(Vehicle.pointInRect(119, 150, new int[] {100, 140, 19, 10}), "far edges count");
		// The first box covers 0 to 9 and the second starts at 10, so they only touch.
		assertFalse(Vehicle.rectsOverlap(new int[] {0, 0, 10, 10}, new int[] {10, 0, 10, 10}), "touching is no overlap");
	}

	@Test
	void damageHurtsThenKillsOnceAndCounts() {
		Vehicle guard = guard(100, 150);
		Vehicle player = PlayTest.player(radar);
		int kills = radar.kills, score = PlayTest.value(radar, "score");
		// A guard starts at 30 health, since a hit of 10 leaves 20.
		guard.takeHit(10, player, 0, radar, true);
		assertEquals(20, guard.getHealth());
		assertEquals(6, guard.getState(), "hurt");
		assertEquals(2, guard.controller.getState(), "and turns on the attacker");

		// Clearing hitFlag starts a new swing; with the last argument false, the second call in
		// that swing does nothing, so health falls by only 10.
		player.hitFlag = false;
		guard.takeHit(10, player, 0, radar, false);
		guard.takeHit(10, player, 0, radar, false);
		assertEquals(10, guard.getHealth(), "one swing hits once");

		// A 50 hit on 10 health leaves health at 0, puts the guard in state 7, counts one kill and
		// adds guardStats[7] to the score.
		guard.takeHit(50, player, 0, radar, true);
		assertEquals(7, guard.getState());
		assertEquals(0, guard.getHealth(), "overkill leaves no negative health");
		assertEquals(kills + 1, radar.kills);
		assertEquals(score + radar.guardStats[7], PlayTest.value(radar, "score"));
		// A further fatal hit on the dead guard adds no kill.
		guard.takeHit(50, player, 0, radar, true);
		assertEquals(kills + 1, radar.kills, "the dead are not killed again");
	}

	@Test
	void autopilotClampsItsActorToTheSection() {
		// From (500, 100), adjust pulls y down to the top, 120, and x in to 420.
		Vehicle guard = guard(500, 100);
		guard.controller.adjust();
		assertEquals(120, guard.getY(), "up to the section's top");
		assertEquals(420, guard.getX(), "and in from its sloped right edge");
		// From (-30, 300), adjust gives y = 192, the bottom of the section, and x = 0.
		guard.setPosX(-30);
		guard.setPosY(300);
		guard.controller.adjust();
		assertEquals(192, guard.getY());
		assertEquals(0, guard.getX());
		// While grabbing, adjust leaves the position alone.
		guard.grabbing = true;
		guard.setPosY(300);
		guard.controller.adjust();
		assertEquals(300, guard.getY(), "no clamping while climbing");
	}

	@Test
	void aCrumblingPlatformCracksBlinksThenGoes() {
		Vehicle platform = new Vehicle("p", new short[] {3, 16, 0}, radar.potionStats, 100, 150, radar);
		platform.controller = new Autopilot(platform);
		// State 50 starts the crumble.
		platform.controller.setState(50);
		int[] frames = new int[6];
		// Each 500 ms step flips the frame between 1 and 0; the final 250 ms step reaches frame 2
		// and state -1, giving frames 1, 0, 1, 0, 1, 2.
		int[] steps = {500, 500, 500, 500, 250};
		frames[0] = platform.frameIndex;
		for (int i = 0; i < steps.length; i++) {
			platform.controller.tick(steps[i], radar, PlayTest.player(radar));
			frames[i + 1] = platform.frameIndex;
		}
		assertArrayEquals(new int[] {1, 0, 1, 0, 1, 2}, frames);
		assertEquals(-1, platform.controller.getState(), "and stays gone");
	}

	@Test
	void cameraClampsToTheMapEdges() throws Exception {
		Image tiles = Image.createImage("/tiles1.png");
		// A 20-row, 34-column map of 24-pixel tiles shown on a 176 by 220 screen.
		Background map = new Background(tiles, new byte[20][34], 176, 220);
		map.setCameraX(-5);
		assertEquals(0, map.getCameraX());
		map.setCameraX(10000);
		// The rightmost camera x is 816 - 176 = 640.
		assertEquals(24 * 34 - 176, map.getCameraX());
		map.setCameraY(10000);
		// The lowest camera y is 480 - 220 - 24 = 236, one tile short of the map's bottom.
		assertEquals(24 * 20 - 220 - 24, map.getCameraY());
		// 480 + 16 = 496.
		assertEquals(24 * 20 + 16, Background.limitY, "falls end 40 below the camera's lowest view");

		Background low = new Background(tiles, new byte[10][34], 176, 220);
		// With 10 rows the limit is 240 - 220 - 24 = -4, so the clamp leaves the camera at 0.
		low.setCameraY(50);
		assertEquals(0, low.getCameraY(), "a map lower than the screen does not scroll");
		// Background keeps its bounds in statics: the running level's map sets them back.
		new Background(tiles, (byte[][]) Phone.field(radar, "tileData"), 176, 220);
	}

	@Test
	void completingALevelScoresItsPercentAndSavesTheNext() throws Exception {
		// A fresh Radar that is never shown; its counts are set by reflection.
		Radar level = new Radar();
		set(level, "levelNumber", 3);
		set(level, "totalChests", 4);
		set(level, "totalKills", 16);
		level.chestsOpened = 3;
		level.kills = 12;
		set(level, "score", 1000);
		// 3 of 4 chests and 12 of 16 kills give 75 percent; the bonus is 750, ten per percent, so
		// the score becomes 1750 and level 4 is saved.
		level.completeLevel();
		assertEquals(75, PlayTest.value(level, "completionPercent"));
		assertEquals(750, PlayTest.value(level, "bonus"));
		assertArrayEquals(new int[] {4, 1750}, new int[] {Rotk.level, Rotk.score});

		Radar empty = new Radar();
		set(empty, "levelNumber", 6);
		// With zero chests and kills the percent is 0 rather than a division failure, and
		// finishing level 6 removes the save.
		empty.completeLevel();
		assertEquals(0, PlayTest.value(empty, "completionPercent"), "no chests or kills, no percent");
		assertFalse(Rotk.hasSave(), "the last level deletes the save");
	}

	@Test
	void aPlayerKilledOnTheFloorRevivesWhereItFell() {
		// Unpauses so the death and revive can play out in the running level.
		Phone.press(Phone.LEFT_SOFT);
		try {
			Vehicle player = PlayTest.player(radar);
			PlayTest.moveTo(radar, 200, 150);
			int lives = PlayTest.value(radar, "lives");
			PlayTest.die(radar);
			// The revive is done once the player can act again.
			Phone.waitFor(() -> player.canAct);
			assertEquals(200, player.getX());
			assertEquals(150, player.getY());
			assertEquals(lives - 1, PlayTest.value(radar, "lives"));
			assertEquals(100, player.getHealth());
		} finally {
			// Pauses again in finally, so the later tests find the level still.
			Phone.press(Phone.LEFT_SOFT);
		}
	}
}
