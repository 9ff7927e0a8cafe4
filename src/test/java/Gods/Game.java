package Gods;

import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

/**
 * Runs the real MIDlet in MicroEmulator's headless host and plays it as a person would: keys go
 * in through Screen.keyPressed/keyReleased, results are read from the game's own state.
 */
final class Game {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final byte ST_SPLASH = 100, ST_MENU = 101, ST_GAME = 102, ST_HELP = 3, ST_CREDITS = 4, ST_LIST = 104;

	private static Screen screen;

	/** The game's canvas; starts the MIDlet in the host when none runs. */
	static synchronized Screen screen() {
		if (screen == null || CatMID.instance == null) {
			System.setProperty("java.awt.headless", "true");
			org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", "Gods.CatMID" });
			waitFor("the MIDlet's canvas", () -> CatMID.instance != null
					&& Display.getDisplay(CatMID.instance).getCurrent() instanceof Screen);
			screen = (Screen) Display.getDisplay(CatMID.instance).getCurrent();
		}
		return screen;
	}

	/** The last canvas, also once its MIDlet has ended. */
	private static Screen canvas() {
		return screen != null ? screen : screen();
	}

	static GameWorld world() {
		return Unit2.world;
	}

	static Object get(Object o, String name) {
		try {
			return field(o.getClass(), name).get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Object o, String name, Object value) {
		try {
			field(o.getClass(), name).set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Class<?> c, String name) throws NoSuchFieldException {
		for (; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		throw new NoSuchFieldException(name);
	}

	static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			pause(10);
		}
	}

	static void pause(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	/** Presses and releases a key, then waits until the game has taken it. */
	static void press(int key) {
		Screen s = canvas();
		s.keyPressed(key);
		s.keyReleased(key);
		waitFor("key " + key + " to be taken", () -> s.getHeldKey() == 0);
	}

	static byte state() {
		return (Byte) get(canvas(), "state");
	}

	static String[] menu() {
		return (String[]) get(canvas(), "currentItems");
	}

	static String dialog() {
		String[] lines = (String[]) get(canvas(), "dialogLines");
		return lines == null ? null : String.join("", lines);
	}

	static int mode() {
		return (Byte) get(world(), "mode");
	}

	/** Waits for a menu or dialog, then for its key loop to run (past its key reset). */
	static void awaitModal(String what, BooleanSupplier open) {
		waitFor(what, open);
		for (int i = 0; i < 2; i++) {
			int frame = (Byte) get(canvas(), "animFrame");
			waitFor(what, () -> (Byte) get(canvas(), "animFrame") != frame);
		}
	}

	/** Whether the open dialog says text; the dialog is read once, as it may close meanwhile. */
	static boolean saying(String text) {
		String shown = dialog();
		return shown != null && shown.contains(text.replace("\n", ""));
	}

	static void awaitDialog(String text) {
		awaitModal("a dialog saying " + text, () -> saying(text));
	}

	/** Closes a dialog that says text with the given key. */
	static void answer(String text, int key) {
		awaitDialog(text);
		press(key);
		waitFor("the dialog to close", () -> !saying(text));
	}

	/** Picks the menu entry with the given label. */
	static void choose(String label) {
		awaitModal("a menu with " + label, () -> {
			String[] items = menu();
			return items != null && Arrays.asList(items).contains(label);
		});
		String[] items = menu();
		int index = Arrays.asList(items).indexOf(label);
		while ((Byte) get(canvas(), "selectedIndex") != index) press(DOWN);
		press(FIRE);
		waitFor("the menu to close", () -> menu() != items);
	}

	/** Main menu, from the running game or the start menu. */
	static void mainMenu(int entry) {
		if (state() == ST_GAME) press(SOFT_LEFT);
		choose(screen().mainMenu[entry]);
	}

	static boolean idleInGame() {
		return state() == ST_GAME && dialog() == null && menu() == null && mode() == 0;
	}

	/** Backs out of whatever a failed test left open. */
	static void escape() {
		for (int i = 0; i < 20 && !(state() == ST_MENU && menu() != null || idleInGame()); i++) {
			press(SOFT_RIGHT);
			pause(200);
		}
	}

	/** Starts a new game from the menu and closes the three intro messages. */
	static GameWorld newGame() {
		screen();
		escape();
		mainMenu(1);
		answer(GameWorld.texts[21], FIRE);
		answer(GameWorld.texts[22], FIRE);
		awaitDialog(GameWorld.texts[35]);
		// the one-time tips would pop up at any moment; a test that wants one clears its bit
		world().tipBits = world().tipBitsHigh = -1;
		press(FIRE);
		waitFor("the game", Game::idleInGame);
		return world();
	}

	/** Stops the game loop, as when the canvas is hidden, so a test can set up state. */
	static void freeze() {
		screen().hideNotify();
		waitFor("the game loop to stop", () -> {
			int tick = tick();
			pause(150);
			return tick == tick();
		});
	}

	static void resume() {
		screen().showNotify();
	}

	static int tick() {
		return (Integer) get(world(), "tick");
	}

	static Unit castle(int side) {
		return world().castleOf(side);
	}

	static int cursorX() {
		return (Byte) get(world(), "cursorX");
	}

	static int cursorY() {
		return (Byte) get(world(), "cursorY");
	}

	/** Walks the map cursor to a tile with the arrow keys. */
	static void moveTo(int col, int row) {
		while (cursorY() != row) press(cursorY() < row ? RIGHT : LEFT);
		while (cursorX() != col) press(cursorX() < col ? UP : DOWN);
	}

	static int typeAt(int col, int row) {
		return world().tiles[row][col] >> 8 & 255;
	}

	/** Puts a unit not yet in play into the recruit pool, as its only recruit. */
	static Unit2 recruit(GameWorld w) {
		for (Unit2 u : w.workers) {
			if (u.state == 0 && u.side == 3) {
				u.state = 14;
				set(w, "selectedIds", new byte[] { u.owner });
				return u;
			}
		}
		throw new AssertionError("no unit left out of play");
	}

	/** The save record in the record store gods, or null when there is none. */
	static byte[] savedRecord() throws Exception {
		String[] stores = RecordStore.listRecordStores();
		if (stores == null || !Arrays.asList(stores).contains("gods")) return null;
		RecordStore rs = RecordStore.openRecordStore("gods", false);
		try {
			return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	/** Orders the building at the given place in the build list for the tile, with key 8. */
	static Unit build(int col, int row, int listIndex) {
		moveTo(col, row);
		press(56);
		waitFor("the build list", () -> mode() == 1);
		for (int i = 0; i < listIndex; i++) press(DOWN);
		press(FIRE);
		waitFor("the site", () -> typeAt(col, row) != 0);
		return world().buildings[world().tiles[row][col] >> 23 & 127];
	}

	/** Leaves through the main menu; in a game, the key answers the question whether to save. */
	static void exitGame(int key) {
		Screen s = screen();
		escape();
		boolean inGame = state() == ST_GAME;
		mainMenu(5);
		if (inGame) answer("?", key);
		if (inGame && key == FIRE) answer(GameWorld.texts[7], FIRE);
		waitFor("the MIDlet to end", () -> (Boolean) get(s, "exiting") && CatMID.instance == null);
	}

	static void closeDialog() {
		press(FIRE);
		waitFor("the dialog to close", () -> dialog() == null);
	}
}
