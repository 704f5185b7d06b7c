/*
 * Checks the storage and text rules the menus rely on by calling Rotk's static save and high-score
 * methods and MenuScreen.wrapText directly, while one MIDlet started on wiped storage runs for the
 * whole class. The tests share Rotk's static fields and its record stores, so each assertion first
 * sets the fields it reads. The high-score test puts the default table back before it ends.
 */
import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The rules the menus rest on: Rotk's save slot and high-score record, and MenuScreen.wrapText.
 */
public class MenuRulesTest {

	@BeforeAll
	static void start() {
		// Wiped storage means no save or high-score record from an earlier run can change the
		// results.
		Phone.startClean();
	}

	@AfterAll
	static void stop() {
		// Ends the MIDlet so its frame loop does not run on into the next test class.
		Phone.stop();
	}

	@Test
	void saveSlotKeepsFourIntsInOrderAndDeletingResetsProgress() throws Exception {
		Rotk.saveGame(5, 4321, 1, 4);
		// Zeroing the statics means the asserted values can only have come from the record that
		// loadGame reads back.
		Rotk.level = Rotk.score = Rotk.lives = Rotk.iconCount = 0;
		Rotk.loadGame();
		// The expected order matches saveGame's arguments: level, score, lives, then iconCount.
		assertArrayEquals(new int[] {5, 4321, 1, 4}, new int[] {Rotk.level, Rotk.score, Rotk.lives, Rotk.iconCount});
		assertTrue(Rotk.hasSave());

		Rotk.deleteSave();
		assertFalse(Rotk.hasSave());
		// A level other than 1 shows that loadGame writes the defaults when no store exists,
		// rather than leaving the fields as they were.
		Rotk.level = 6;
		Rotk.loadGame();
		assertArrayEquals(new int[] {1, 0, 3, 3}, new int[] {Rotk.level, Rotk.score, Rotk.lives, Rotk.iconCount}, "no store resets progress");

		// Creates a save store that holds no record, then checks that loadGame copes with it and
		// leaves it closed.
		RecordStore.openRecordStore("save", true).closeRecordStore();
		Rotk.loadGame();
		Rotk.deleteSave();
		assertThrows(RecordStoreNotFoundException.class, () -> RecordStore.openRecordStore("save", false), "a save without its record is closed after the read, so it can be deleted");
	}

	@Test
	void highScoresInsertInOrderWithTiesAboveAndKeepTheSettings() throws Exception {
		Rotk.resetHighScores(false);
		// The default table's lowest entry is 100, as the final assertions show, so 100 places and
		// 99 does not.
		assertTrue(Rotk.isHighScore(100), "a tie with the lowest entry places");
		assertFalse(Rotk.isHighScore(99));

		// 9000 ties the second entry and goes above it, so BBB and every entry below move down one
		// place and the last entry, 100, drops off.
		Rotk.insertHighScore(9000, "NEW");
		assertArrayEquals(new int[] {10000, 9000, 9000, 8000, 7000}, Rotk.highScores);
		assertArrayEquals(new String[] {"AAA", "NEW", "BBB", "CCC", "DDD"}, Rotk.highNames);
		Rotk.insertHighScore(50, "LOW");
		assertArrayEquals(new int[] {10000, 9000, 9000, 8000, 7000}, Rotk.highScores, "a score that does not place changes nothing");

		// The settings are saved opposite to the values then set in memory, so the assertions
		// prove they come back from the high-score record.
		Rotk.soundEnabled = false;
		Rotk.vibrationEnabled = true;
		Rotk.saveHighScores(false);
		Rotk.soundEnabled = true;
		Rotk.vibrationEnabled = false;
		// Clearing the table in memory means that 9000 at index 2 can only come from the store.
		Rotk.highScores = new int[5];
		Rotk.loadHighScores();
		assertFalse(Rotk.soundEnabled);
		assertTrue(Rotk.vibrationEnabled);
		assertEquals(9000, Rotk.highScores[2]);
		Rotk.soundEnabled = true;
		Rotk.resetHighScores(false);

		// Overwrites record 1 of the high-score store with a five-byte record, too short for the
		// table, which loadHighScores must ignore.
		RecordStore store = RecordStore.openRecordStore("hi", false);
		store.setRecord(1, new byte[] {0, 3, 'A', 'B', 'C'}, 0, 5);
		store.closeRecordStore();
		Rotk.loadHighScores();
		assertArrayEquals(new String[] {"AAA", "BBB", "CCC", "DDD", "YYZ"}, Rotk.highNames, "a short record keeps the table");
		assertArrayEquals(new int[] {10000, 9000, 8000, 7000, 100}, Rotk.highScores);
		// Removes the damaged store before resetting, so later tests find the default table.
		RecordStore.deleteRecordStore("hi");
		Rotk.resetHighScores(true);
	}

	@Test
	void wrapTextBreaksAtNewlinesAndDelimitersAndCutsLongWords() {
		// The newline forces the title onto its own line, and the rest is broken at delimiters to
		// fit 176 pixels.
		String[] lines = MenuScreen.wrapText("Paths of the Dead\nAragorn arrives at the Paths of the Dead.", MenuScreen.smallFont, 176);
		assertEquals("Paths of the Dead", lines[0]);
		for (String line : lines) {
			// Every line must be strictly narrower than the width passed in.
			assertTrue(MenuScreen.smallFont.stringWidth(line) < 176, line);
		}
		// Joining the remaining lines with single spaces rebuilds the sentence, so the only
		// characters dropped are the spaces at the breaks.
		assertEquals("Aragorn arrives at the Paths of the Dead.", String.join(" ", java.util.Arrays.copyOfRange(lines, 1, lines.length)));

		// A word with no delimiter that is wider than 40 pixels must be cut inside the word;
		// joining with no separator shows that no characters are lost or added.
		String[] cut = MenuScreen.wrapText("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", MenuScreen.smallFont, 40);
		assertTrue(cut.length > 1);
		assertEquals("WWWWWWWWWWWWWWWWWWWWWWWWWWWWWW", String.join("", cut));
	}
}
