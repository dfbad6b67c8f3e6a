import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Starts the game's Main MIDlet in MicroEmulator without a display, the way org.microemu.app.Headless
 * does (record stores in memory, the game's classes in MicroEmulator's own class loader), and drives it
 * with key events on its canvas. Each start loads the game's classes afresh, so statics start clean.
 */
final class Emulator {
	/**
	 * Key codes sent for the arrows, fire and the left soft key. Digit, '*' and '#' keys are sent
	 * as their character codes instead (see keys).
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6;

	/**
	 * Game classes must be looked up through this loader. A class of the same name from the test's
	 * own class path would be a separate class with its own statics.
	 */
	final ClassLoader game;
	private final DisplayAccess input;
	private final MIDlet midlet;

	private Emulator(MIDlet midlet) {
		this.midlet = midlet;
		this.game = midlet.getClass().getClassLoader();
		this.input = MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Emulator start() throws Exception {
		Headless headless = new Headless();
		// Headless keeps its Common in a private field, read here so the MIDlet can be started
		// with these parameters.
		Common emulator = (Common) field(headless, "emulator");
		// Record stores are kept in memory rather than on disk, the game is loaded from
		// target/classes, and "Main" is the MIDlet class.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--rms", "memory", "--classpath", new java.io.File("target/classes").toURI().toString(), "Main")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
		Emulator e = new Emulator(MIDletBridge.getCurrentMIDlet());
		// Returns only once the splash (menu state 1) is up, so the canvas and its menu exist for
		// the first call.
		e.waitFor("the splash", () -> e.menuState() == 1);
		return e;
	}

	/** A static field of a game class, "Class.field". */
	private Field staticField(String path) throws Exception {
		// The path must hold a dot: with none, indexOf gives -1 and substring throws. Only the
		// first dot splits.
		int dot = path.indexOf('.');
		Field f = game.loadClass(path.substring(0, dot)).getDeclaredField(path.substring(dot + 1));
		f.setAccessible(true);
		return f;
	}

	Object get(String path) throws Exception {
		// A null receiver works only for static fields. An instance field throws
		// NullPointerException.
		return staticField(path).get(null);
	}

	int getInt(String path) throws Exception {
		// Takes any numeric field, so byte, short and long fields read too. A long is narrowed.
		return ((Number) get(path)).intValue();
	}

	void set(String path, Object value) throws Exception {
		staticField(path).set(null, value);
	}

	private static Field declared(Object owner, String name) throws Exception {
		// Only fields declared on the object's own class are found, not inherited ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/** A field of a game object. */
	static Object field(Object owner, String name) throws Exception {
		return declared(owner, name).get(owner);
	}

	static int intField(Object owner, String name) throws Exception {
		return ((Number) field(owner, name)).intValue();
	}

	static void setField(Object owner, String name, Object value) throws Exception {
		declared(owner, name).set(owner, value);
	}

	/** Calls a static method of a game class, "Class.method", or a method of a game object. */
	Object call(Object target, String method, Object... args) throws Exception {
		Class<?> c;
		// A String target is always read as a class name, so no method can be called on a String
		// object this way.
		if (target instanceof String) {
			c = game.loadClass((String) target);
			target = null;
		} else {
			c = target.getClass();
		}
		for (Method m : c.getDeclaredMethods()) {
			// Matches on name and parameter count only. With two overloads of the same count, the
			// first that getDeclaredMethods lists wins, and that order is unspecified.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	Object canvas() throws Exception {
		return get("Main.canvas");
	}

	/** The Menu on the canvas, or null while the game screen is up. */
	Object menu() throws Exception {
		return field(canvas(), "menu");
	}

	Object gameScreen() throws Exception {
		return field(canvas(), "gameScreen");
	}

	int menuState() throws Exception {
		Object canvas = canvas();
		Object menu = canvas == null ? null : field(canvas, "menu");
		// -1 while there is no canvas, or no menu on it.
		return menu == null ? -1 : intField(menu, "state");
	}

	/** The game screen's state, -1 while a menu is up. */
	int gameState() throws Exception {
		Object screen = gameScreen();
		return screen == null ? -1 : intField(screen, "state");
	}

	void press(int keyCode) throws Exception {
		// Two frames, taken as 60 ms, are expected to let the frame loop see the key down.
		hold(keyCode, 2);
	}

	void hold(int keyCode, int frames) throws Exception {
		input.keyPressed(keyCode);
		frames(frames);
		input.keyReleased(keyCode);
		// Waits until the release is handled before the trailing frames, so the next key starts
		// after this one.
		handled();
		frames(2);
	}

	/** Holds a key down until a check holds, however many frames that takes. */
	void holdUntil(int keyCode, String what, Check check) throws Exception {
		input.keyPressed(keyCode);
		try {
			waitFor(what, check);
		} finally {
			// Released even when the wait times out, so a failed check leaves no key held for the
			// following steps.
			input.keyReleased(keyCode);
			handled();
		}
	}

	/** Waits until the game has handled the key events sent so far (MicroEmulator queues them), or has ended. */
	private void handled() throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// callSerially runs after the events queued before it, so once the latch opens the keys
		// sent so far have been handled. A MIDlet that has ended may never run it, hence the
		// second condition.
		Display.getDisplay(midlet).callSerially(done::countDown);
		waitFor("the keys to be handled", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != midlet);
	}

	void keys(String digits) throws Exception {
		for (char c : digits.toCharArray()) {
			// The char widens to its code, so '7' is sent as 55.
			press(c);
		}
	}

	/** Waits for the canvas to paint n more frames. */
	void frames(int n) throws Exception {
		// Only sleeps, at 30 ms a frame; it does not watch painting.
		Thread.sleep(n * 30L);
	}

	interface Check {
		boolean holds() throws Exception;
	}

	void waitFor(String what, Check check) throws Exception {
		// Polls every 20 ms for up to 30 s. A check that already holds returns at once, and an
		// exception from the check ends the wait.
		long end = System.currentTimeMillis() + 30000;
		while (!check.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Splash to the main menu, with its items ready for keys. */
	void toMainMenu() throws Exception {
		waitFor("the press-fire hint", () -> intField(menu(), "phase") == 5);
		press(FIRE);
		waitFor("the main menu", () -> menuState() == 2 && intField(menu(), "phase") == 6);
	}

	/** On a menu of items: moves the selection to item n (main menu: 0 start game ... 5 exit) and fires. */
	void choose(int item) throws Exception {
		// Steps one press at a time from the current selection. This assumes each press moves the
		// selection by exactly one item, with no wrap.
		for (int i = intField(menu(), "selected"); i != item; i += i < item ? 1 : -1) {
			press(i < item ? DOWN : UP);
		}
		press(FIRE);
	}

	/** From the main menu with only level 1 open: on through loading and the intro into play. */
	void toPlay() throws Exception {
		choose(0);
		waitFor("the level intro", () -> gameState() == 7);
		press(FIRE);
		waitFor("play", () -> gameState() == 0);
	}

	/** A record store's first record as text, read by the game's own Main.readRecord. */
	String record(String name) throws Exception {
		return new String((byte[]) call("Main", "readRecord", name));
	}

	int diverX() throws Exception {
		// pixelX plus half the screen width is the diver's centre.
		return intField(gameScreen(), "pixelX") + getInt("GameScreen.halfScreenWidth");
	}

	int diverY() throws Exception {
		return intField(gameScreen(), "pixelY") + getInt("GameScreen.halfScreenHeight");
	}

	/** Swims the diver's centre towards a point with the arrow keys, a frame at a time, while the level plays. */
	void steer(int x, int y) throws Exception {
		// Gives up silently after 30 s, or as soon as play leaves state 0. Unlike waitFor, it
		// never fails.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end && gameState() == 0;) {
			int dx = x - diverX(), dy = y - diverY();
			// Within 5 px on both axes counts as arrived. That matches the dead zone below: for
			// example dx = 5, dy = 12 presses DOWN only.
			if (Math.abs(dx) < 6 && Math.abs(dy) < 6) {
				return;
			}
			int h = dx > 5 ? RIGHT : dx < -5 ? LEFT : 0, v = dy > 5 ? DOWN : dy < -5 ? UP : 0;
			if (h != 0) input.keyPressed(h);
			if (v != 0) input.keyPressed(v);
			frames(1);
			if (h != 0) input.keyReleased(h);
			if (v != 0) input.keyReleased(v);
		}
	}

	/** Runs body with the canvas's frame loop held still, so that the test alone calls into the game screen. */
	void frozen(Check body) throws Exception {
		// Holding the canvas's monitor keeps its frame loop still. Body's result is ignored; it
		// returns a value only to fit Check.
		synchronized (canvas()) {
			Thread.sleep(150);
			body.holds();
		}
	}
}
