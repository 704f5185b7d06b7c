import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs Rotk in MicroEmulator's headless runtime, as a phone would, and presses its
 * keys through the emulator's display, which queues them with painting.
 */
final class Phone {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private Phone() {
	}

	/** Starts the MIDlet on a phone with empty storage. */
	static MIDlet startClean(String... extra) {
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		return start(extra);
	}

	/**
	 * Starts the MIDlet, keeping storage, and waits for its first screen; the extra emulator
	 * arguments default to the project's JAD for the MIDlet's properties.
	 */
	static MIDlet start(String... extra) {
		if (extra.length == 0) {
			extra = new String[] {"--propertiesjad", "Rotk.jad"};
		}
		String[] args = new String[extra.length + 5];
		args[0] = "--rms";
		args[1] = "file";
		System.arraycopy(extra, 0, args, 2, extra.length);
		args[extra.length + 2] = "--appclassloader";
		args[extra.length + 3] = "system";
		args[extra.length + 4] = "Rotk";
		Headless.main(args);
		waitFor(() -> current() instanceof Screen);
		return MIDletBridge.getCurrentMIDlet();
	}

	/** Ends the running MIDlet as the phone would, so its frame loop stops. */
	static void stop() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		if (midlet instanceof Rotk) {
			((Rotk) midlet).destroyApp(true);
		}
	}

	/** Ends the MIDlet and starts it again on the same storage. */
	static MIDlet restart() {
		stop();
		return start();
	}

	/** Starts and waits out the splash, leaving the main menu shown. */
	static MIDlet startAtMenu(boolean clean, String... extra) {
		MIDlet midlet = clean ? startClean(extra) : start(extra);
		sleep(2100);
		press(DOWN);
		waitFor(() -> screen().getScreenId() == 7);
		return midlet;
	}

	/** Reads a private field of a screen, where the screen shows it but does not publish it. */
	static Object field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return midlet == null ? null : Display.getDisplay(midlet).getCurrent();
	}

	static Screen screen() {
		return (Screen) current();
	}

	/** Presses and releases a key, then lets a few frames pass. */
	static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sleep(120);
	}

	/** Holds a key down for a while, as a thumb on the keypad does. */
	static void hold(int keyCode, long ms) {
		display().keyPressed(keyCode);
		sleep(ms);
		display().keyReleased(keyCode);
		sleep(60);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			sleep(20);
		}
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
