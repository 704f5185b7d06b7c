/*
 * Drives the menus end to end: each test starts Rotk in the headless emulator, presses keys
 * through Phone, and checks which screen is shown by its screen id and its item lines. The
 * assertions show the left soft key selecting or confirming and the right soft key going back or
 * cancelling. The ids seen here are 5 for the splash, 7 for the main menu, 2 for the high scores,
 * 3 for options, 10 for a story page, 11 for the high-score form, 12 for a confirmation, 13 for
 * help, 14 for about, 15 for sound and 16 for vibration.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

/**
 * The menu jobs, each through Rotk as MicroEmulator runs it.
 */
public class MenuTest {

	/**
	 * Each test starts its own MIDlet, so the MIDlet is ended before the next test starts.
	 */
	@AfterEach
	void stop() {
		Phone.stop();
	}

	/**
	 * Phone.screen casts the current displayable to Screen, so call this only while a menu screen
	 * is up, not a Form or the game canvas.
	 */
	private static byte id() {
		return Phone.screen().getScreenId();
	}

	/**
	 * Reads the screen's private items array, which holds the text lines it draws.
	 */
	private static String[] items() {
		return (String[]) Phone.field(Phone.screen(), "items");
	}

	@Test
	void splashOpensTheMenuAtAKeyAfterTwoSecondsOrAloneAfterFive() {
		Phone.startClean();
		assertEquals(5, id());
		Phone.press(Phone.DOWN);
		// A key pressed 300 ms after start must leave the splash in place.
		Phone.sleep(300);
		assertEquals(5, id(), "a key before 2 s is ignored");
		// By now about 2.4 s have passed, beyond the 2 s gate, so the next key opens the menu.
		Phone.sleep(2000);
		Phone.press(Phone.DOWN);
		Phone.sleep(200);
		assertEquals(7, id());
		// After a restart no key is pressed: the splash is still up at 4 s and then opens the menu
		// by itself within waitFor's 15 s limit.
		Phone.restart();
		Phone.sleep(4000);
		assertEquals(5, id(), "the splash stays up to 5 s without a key");
		Phone.waitFor(() -> id() == 7);
	}

	@Test
	void mainMenuSkipsContinueWithoutSaveAndWraps() {
		Phone.startAtMenu(true);
		// On clean storage there is no save, so a single DOWN from New Game reaches Hi-Scores.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, id(), "down from New Game skips Continue Game and opens Hi-Scores");
		// Right soft goes back to the main menu; UP from the top entry then wraps to the last
		// entry.
		Phone.press(Phone.RIGHT_SOFT);
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(12, id(), "up from New Game wraps to Exit");
		// Compares only the first 24 characters of the first line, enough to identify the exit
		// question.
		assertEquals("Are you sure you want to", items()[0].substring(0, 24));
	}

	@Test
	void newGameAsksBeforeErasingASaveAndOpensTheStoryPage() {
		Phone.startAtMenu(true);
		// Without a save, New Game opens level 1's story page at once, and the save that hasSave
		// then reports already exists.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(10, id());
		// The page's selection is the level whose story it shows.
		assertEquals(1, Phone.screen().getSelection());
		assertTrue(Rotk.hasSave());
		assertEquals(1, Rotk.level);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(7, id(), "Back returns to the menu");

		// A save at level 4 makes the next New Game ask before it erases anything.
		Rotk.saveGame(4, 900, 1, 2);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(12, id(), "a save is not erased without asking");
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(7, id());
		assertEquals(4, Rotk.level);
		// Confirming resets progress to level 1 with no score and opens level 1's story page.
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(10, id());
		assertEquals(1, Rotk.level);
		assertEquals(0, Rotk.score);

		// Start on the story page replaces the menu with the Radar play canvas.
		Phone.press(Phone.LEFT_SOFT);
		Phone.waitFor(() -> Phone.current() instanceof Radar);
	}

	@Test
	void continueGameShowsTheSavedLevelsStoryPage() {
		Phone.startAtMenu(true);
		Rotk.saveGame(3, 1200, 1, 2);
		// Setting level back to 1 in memory shows that Continue Game reads the stored level and
		// not the field.
		Rotk.level = 1;
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(10, id());
		// Selection 3 and the title Minas Tirith both belong to level 3's page.
		assertEquals(3, Phone.screen().getSelection());
		assertEquals("Minas Tirith", items()[0]);
	}

	@Test
	void clearedHighScoresAreTheDefaultTableAfterARestart() {
		Phone.startAtMenu(true);
		// 20000 beats every default entry, so it goes to the top.
		Rotk.insertHighScore(20000, "ZZZ");
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, id());
		assertEquals("ZZZ", Rotk.highNames[0]);
		// Left soft on the high-score screen asks first, and confirming clears the table.
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(12, id());
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(2, id());
		// Overwriting the names in memory means the assertions after the restart can only reflect
		// what was stored.
		Rotk.highNames = new String[] {"X", "X", "X", "X", "X"};
		Phone.restart();
		assertArrayEquals(new String[] {"AAA", "BBB", "CCC", "DDD", "YYZ"}, Rotk.highNames);
		assertArrayEquals(new int[] {10000, 9000, 8000, 7000, 100}, Rotk.highScores);
	}

	@Test
	void optionsPageHelpToggleSettingsAndShowTheVersion() {
		Phone.startAtMenu(true);
		// Without a save, Continue Game is skipped, so two DOWNs move from New Game to Options.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, id());

		Phone.press(Phone.LEFT_SOFT);
		assertEquals(13, id());
		// visibleRows is how many lines the help page shows; one DOWN moves the cursor a full
		// page, and UP brings it back to 0.
		int rows = ((MenuScreen) Phone.screen()).visibleRows;
		Phone.press(Phone.DOWN);
		assertEquals(rows, Phone.field(Phone.screen(), "cursor"));
		Phone.press(Phone.UP);
		assertEquals(0, Phone.field(Phone.screen(), "cursor"));
		Phone.press(Phone.RIGHT_SOFT);

		// The sound page shows the current setting, and confirming it turns sound off and returns
		// to Options.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(15, id());
		assertEquals("Sounds: On", items()[0]);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(3, id());
		assertFalse(Rotk.soundEnabled);

		// Options reopens with the cursor on Help, so two DOWNs reach Vibration and, later, three
		// reach About.
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(16, id());
		Phone.press(Phone.LEFT_SOFT);
		assertFalse(Rotk.vibrationEnabled);

		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.DOWN);
		Phone.press(Phone.LEFT_SOFT);
		assertEquals(14, id());
		// The version is the last line of the About page.
		assertEquals("Version: 1.0.0", items()[items().length - 1]);

		// Turning both settings on in memory before the restart proves the off values come back
		// from storage.
		Rotk.soundEnabled = true;
		Rotk.vibrationEnabled = true;
		Phone.restart();
		assertFalse(Rotk.soundEnabled, "the settings are kept with the high-score record");
		assertFalse(Rotk.vibrationEnabled);
	}

	@Test
	void jadPropertiesHideTheSoundAndVibrationEntries() throws Exception {
		// A temporary JAD with both disabling properties stands in for the project's JAD on this
		// run.
		File jad = File.createTempFile("rotk", ".jad");
		jad.deleteOnExit();
		Files.write(jad.toPath(), "MIDlet-Version: 1.0.0\nSOUNDDISABLED: 1\nVIBRATIONDISABLED: 1\n".getBytes("UTF-8"));
		try {
			// Phone.start uses Rotk.jad only when no extra arguments are passed, so this run reads
			// the temporary file.
			Phone.startAtMenu(true, "--propertiesjad", jad.getPath());
			Phone.press(Phone.DOWN);
			Phone.press(Phone.DOWN);
			Phone.press(Phone.LEFT_SOFT);
			// The hidden entries show as null in the options list, and sound starts off.
			assertArrayEquals(new String[] {"Help", null, null, "About"}, items());
			assertFalse(Rotk.soundEnabled);
			// One DOWN from Help lands on About because the null entries are skipped.
			Phone.press(Phone.DOWN);
			Phone.press(Phone.LEFT_SOFT);
			assertEquals(14, id(), "the cursor steps over the hidden entries");
		} finally {
			// The nulls live in the static optionMenuItems array, which outlives the MIDlet, so
			// the names are put back even when an assertion fails.
			MenuStrings.optionMenuItems[1] = "Sounds";
			MenuStrings.optionMenuItems[2] = "Vibration";
		}
	}

	@Test
	void exitAsksThenEndsTheMidlet() {
		Phone.startAtMenu(true);
		// UP wraps from New Game to Exit, and left soft shows the question.
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.RIGHT_SOFT);
		assertEquals(7, id(), "Cancel returns to the menu");
		Phone.press(Phone.UP);
		Phone.press(Phone.LEFT_SOFT);
		Phone.press(Phone.LEFT_SOFT);
		// Confirming ends the MIDlet, after which the emulator's current MIDlet is no longer a
		// Rotk.
		Phone.waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof Rotk));
	}

	@Test
	void highScoreFormInsertsTheInitialsThenOpensTheNextScreen() throws Exception {
		Rotk midlet = (Rotk) Phone.startAtMenu(true);
		// A pending score of 9500 places second under the 10000 entry, and storyLevel 0 chooses
		// the closing page that follows the form.
		Rotk.newHighScore = 9500;
		Rotk.storyLevel = 0;
		// setScreen is private, so reflection opens screen 11, the high-score form, without
		// playing a game.
		java.lang.reflect.Method setScreen = Rotk.class.getDeclaredMethod("setScreen", byte.class);
		setScreen.setAccessible(true);
		setScreen.invoke(midlet, (byte) 11);
		Phone.waitFor(() -> Phone.current() instanceof HighScoreForm);
		((TextField) ((Form) Phone.current()).get(1)).setString("abc");
		// Fires the form's private OK command through the emulator's display, as pressing OK
		// would.
		Phone.display().commandAction((Command) Phone.field(Phone.current(), "okCommand"), Phone.current());
		Phone.waitFor(() -> id() == 10);
		assertEquals(0, Phone.screen().getSelection(), "after the last level the closing story page");
		// The initials are stored in upper case.
		assertEquals("ABC", Rotk.highNames[1]);
		assertEquals(9500, Rotk.highScores[1]);
	}
}
