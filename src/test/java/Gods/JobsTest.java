/*
 * Plays each job of the game with keys through the shared Game helpers. A test starts a new game
 * or backs out to a menu, sends key codes into the live canvas, and checks world and canvas fields
 * read by reflection. Where play would take too long to reach a state, the test freezes the loop,
 * writes that state into the world, resumes, and waits for the game to react. All tests share one
 * MIDlet. The two exit tests end it and the next screen() call starts a fresh one, so no test
 * counts on what another left behind.
 */
package Gods;

import static Gods.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.jupiter.api.Test;

/** One test for each job the game offers, played with the keys. */
class JobsTest {
	/**
	 * MIDP reports number keys by the digit's character code, so 49 is key 1 and 57 is key 9; key
	 * 8 is sent as 56 directly.
	 */
	static final int KEY1 = 49, KEY2 = 50, KEY3 = 51, KEY4 = 52, KEY5 = 53, KEY6 = 54, KEY7 = 55, KEY9 = 57;

	/**
	 * Tile menu labels as the game shows them, so a test picks an action by its index in menuNames
	 * rather than by a fixed string.
	 */
	static String menuName(int action) {
		return ((String[]) get(world(), "menuNames"))[action];
	}

	/**
	 * SOFT_RIGHT answers the save question where FIRE would save. With the MIDlet ended, screen()
	 * starts a new one whose splash runs from its first logo.
	 */
	@Test
	void startUpShowsTheLogosThenTheMenu() {
		exitGame(SOFT_RIGHT);
		Screen s = screen();
		Set<Object> logos = Collections.newSetFromMap(new IdentityHashMap<>());
		while (state() == ST_SPLASH) {
			if (get(s, "splashImage") != null) logos.add(get(s, "splashImage"));
			if ((Byte) get(s, "splashCounter") > 1) s.keyPressed(FIRE);
			pause(10);
		}
		assertEquals(4, logos.size());
		awaitModal("the main menu", () -> menu() != null);
		assertEquals(ST_MENU, state());
		assertSame(s.mainMenu, menu());
		// Only index 2 is off on the start menu; its label is the one the KEY7 question shows in a
		// game.
		assertArrayEquals(new boolean[] { true, true, false, true, true, true }, (boolean[]) get(s, "menuEnabled"));
	}

	@Test
	void newGamePlacesTheCastlesUnitsAndFog() {
		GameWorld w = newGame();
		for (int side = 0; side < 3; side++) {
			assertEquals(7, castle(side).getType());
			assertEquals(side, castle(side).getTeam());
			int active = 0;
			// State 0 marks a unit out of play, as recruit() assumes, so this counts each side's
			// units in play.
			for (Unit2 u : w.workers) if (u.side == side && u.state != 0) active++;
			assertTrue(active >= 4);
		}
		Unit home = castle(0);
		assertEquals(w.workers[0].owner, home.partner);
		assertEquals(home.col, w.workers[0].cellX);
		assertEquals(home.row, w.workers[0].cellY);
		// Negative tiles are explored (see explored()): the fifth row below the castle is revealed
		// and the sixth is still fogged.
		assertTrue(w.tiles[home.row + 5][home.col] < 0);
		assertTrue(w.tiles[home.row + 6][home.col] >= 0);
		assertEquals(home.col, cursorX());
		assertTrue(w.stats[0][0] > 0 && w.stats[0][1] > 0 && w.stats[0][2] > 0);
	}

	/**
	 * Saves, then changes stock, a worker, a building slot and the recruits, and loads; the record
	 * must undo each change.
	 */
	@Test
	void loadBringsTheSavedGameBack() {
		GameWorld w = newGame();
		press(KEY7);
		awaitDialog(screen().mainMenu[2] + "?");
		short meat = w.stats[0][4];
		Unit2 recruit = recruit(w);
		// too dear for the computer sides, which could otherwise hire it before the check
		recruit.strength = 100;
		press(FIRE);
		answer(GameWorld.texts[7], FIRE);
		Unit2 carrier = w.workers[1];
		freeze();
		w.stats[0][4] = 999;
		set(w, "selectedIds", null);
		carrier.releaseTarget(true);
		Unit site = w.buildings[10];
		// A type 12 site at column 9 row 4 that the save never held; the load must empty its slot
		// and clear the tile's type.
		site.setUnit(9, 4, 12, 0, false);
		resume();
		// Entry 0 with a yes loads on the game thread, so the test waits for stock index 4 to
		// return before checking the rest.
		mainMenu(0);
		answer("?", FIRE);
		waitFor("the saved stock", () -> w.stats[0][4] == meat);
		assertEquals(0, typeAt(9, 4));
		assertTrue(site.isEmpty());
		assertEquals(0, carrier.side);
		assertNotEquals(0, carrier.state);
		assertEquals(recruit.owner, ((byte[]) get(w, "selectedIds"))[0]);
	}

	@Test
	void saveWritesTheGameToTheRecordStore() throws Exception {
		GameWorld w = newGame();
		press(KEY7);
		answer("?", FIRE);
		answer(GameWorld.texts[7], FIRE);
		// Record layout read in order: three booleans (only the third is checked), an int above
		// zero, then the three castle id bytes.
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedRecord()));
		in.readBoolean();
		in.readBoolean();
		assertTrue(in.readBoolean());
		assertTrue(in.readInt() > 0);
		byte[] castles = new byte[3];
		in.readFully(castles);
		assertArrayEquals((byte[]) get(w, "castleIds"), castles);
	}

	@Test
	void helpScrollsAndReturns() {
		Screen s = screen();
		escape();
		// Help opens from a game or from the start menu, so the state after escape is the one FIRE
		// must return to.
		byte from = state();
		mainMenu(3);
		waitFor("the help screen", () -> state() == ST_HELP);
		Font font = (Font) get(s, "font");
		String[] lines = (String[]) get(s, "helpLines");
		assertTrue(lines.length > 10);
		for (String line : lines) assertTrue(font.stringWidth(line) <= Screen.screenWidth - 6, line);
		// a player reads a while; the screen must still take keys after that
		pause(3000);
		press(DOWN);
		waitFor("a scroll down", () -> (Short) get(s, "scrollOffset") == 1);
		// From offset 1, one UP reaches 0 and the next wraps past the end, leaving an offset above
		// 1.
		press(UP);
		press(UP);
		waitFor("the scroll to wrap", () -> (Short) get(s, "scrollOffset") > 1);
		press(FIRE);
		waitFor("the way back", () -> state() == from);
	}

	@Test
	void creditsShowAndReturn() {
		Screen s = screen();
		escape();
		byte from = state();
		mainMenu(4);
		waitFor("the credits", () -> state() == ST_CREDITS && get(s, "creditsTitleImage") != null);
		press(SOFT_LEFT);
		waitFor("the way back", () -> state() == from);
	}

	@Test
	void exitSavesWhenAskedAndEnds() throws Exception {
		newGame();
		// FIRE answers yes and exitGame closes the texts[7] confirmation; the record must outlive
		// the MIDlet.
		exitGame(FIRE);
		assertNull(CatMID.instance);
		assertNotNull(savedRecord());
	}

	@Test
	void cursorMovesAndFinds() {
		GameWorld w = newGame();
		Unit home = castle(0);
		short offset = (Short) get(w, "offsetX");
		// RIGHT adds one to the row and UP adds one to the column, as moveTo uses them, and the
		// move must scroll the view's offsetX.
		press(RIGHT);
		press(UP);
		waitFor("the cursor to move", () -> cursorY() == home.row + 1 && cursorX() == home.col + 1);
		assertNotEquals(offset, (Short) get(w, "offsetX"));
		// KEY1 cycles the castles; from beside castle 0, four presses visit sides 0, 2, 1 and 0
		// again.
		for (int side : new int[] { 0, 2, 1, 0 }) {
			press(KEY1);
			waitFor("the castle of side " + side, () -> cursorX() == castle(side).col && cursorY() == castle(side).row);
		}
		// From castle 0, KEY2 reaches the type 17 building and a second press comes back to type
		// 7.
		press(KEY2);
		waitFor("the lumber camp", () -> typeAt(cursorX(), cursorY()) == 17);
		press(KEY2);
		waitFor("the castle", () -> typeAt(cursorX(), cursorY()) == 7);
		moveTo(home.col, home.row + 4);
		press(KEY6);
		waitFor("the list of generals", () -> mode() == 3);
		press(KEY2);
		press(SOFT_LEFT);
		waitFor("the game", Game::idleInGame);
		press(KEY1);
		press(KEY3);
		Unit2 general = w.workers[8];
		waitFor("the general", () -> Math.abs(cursorX() - general.cellX) + Math.abs(cursorY() - general.cellY) <= 1);
	}

	@Test
	void tileInfoDescribesBuildingsAndResources() {
		GameWorld w = newGame();
		// Building names are indexed by type less one: the camp at column 4 row 4 is type 17, so
		// its info shows buildingNames[16] together with jobNames[3].
		press(KEY2);
		press(FIRE);
		choose(menuName(0));
		awaitDialog(GameWorld.buildingNames[16]);
		assertTrue(dialog().contains(GameWorld.jobNames[3]));
		closeDialog();
		press(LEFT);
		press(FIRE);
		choose(menuName(0));
		awaitDialog(GameWorld.buildingNames[0] + "\n" + GameWorld.texts[0].substring(10, 12));
		closeDialog();
		// a fence holds no building of its own
		freeze();
		// MIN_VALUE sets the explored bit and 10 << 8 sets type 10, with zero building index bits.
		// Two LEFTs from row 4 reach this row 2 tile, which is named by buildingNames[9].
		w.tiles[2][4] = Integer.MIN_VALUE | 10 << 8;
		resume();
		press(LEFT);
		press(FIRE);
		choose(menuName(0));
		awaitDialog(GameWorld.texts[0].substring(12, 14) + ":" + GameWorld.buildingNames[9]);
		closeDialog();
		waitFor("the game", Game::idleInGame);
	}

	@Test
	void buildOrdersASiteBesideTheRoad() {
		GameWorld w = newGame();
		Unit site = build(9, 4, 1);
		assertEquals(12, typeAt(9, 4));
		assertEquals(0, site.getTeam());
		assertArrayEquals(new byte[] { 2, 2, 0 }, site.slots);
	}

	@Test
	void siteIsBuiltAndTheEconomyRuns() {
		GameWorld w = newGame();
		short stone = w.stats[0][1];
		Unit quarry = build(9, 4, 1);
		// A finished building drops its slots. Building it cost stone, and the quarry's mined
		// stone must then raise the stock past its lowest value.
		waitFor("builders and carriers to finish the quarry", () -> quarry.slots == null);
		assertTrue(w.stats[0][1] < stone);
		short low = w.stats[0][1];
		waitFor("mined stone to reach the castle", () -> w.stats[0][1] > low);
	}

	@Test
	void workStopsResumesAndBuildingsGo() {
		GameWorld w = newGame();
		Unit camp = w.buildings[0];
		press(KEY2);
		press(FIRE);
		// Actions 5 and 4 set and clear the camp's flag 4; action 7 asks texts[16] and then
		// removes the camp.
		choose(menuName(5));
		waitFor("work to stop", () -> camp.hasFlag(4));
		press(FIRE);
		choose(menuName(4));
		waitFor("work to resume", () -> !camp.hasFlag(4));
		press(FIRE);
		choose(menuName(7));
		answer(GameWorld.formatText(GameWorld.texts[16], new String[] { GameWorld.buildingNames[16] }), FIRE);
		waitFor("the lumber camp to go", () -> camp.isEmpty() && typeAt(4, 4) == 0);
		// Action 6 removes the unfinished site after texts[33], naming type 12 by
		// buildingNames[11].
		Unit site = build(9, 4, 1);
		press(FIRE);
		choose(menuName(6));
		answer(GameWorld.formatText(GameWorld.texts[33], new String[] { GameWorld.buildingNames[11] }), FIRE);
		waitFor("the site to go", () -> site.isEmpty() && typeAt(9, 4) == 0);
	}

	@Test
	void generalsRallyScoutAndAttack() {
		GameWorld w = newGame();
		Unit home = castle(0);
		Unit2 first = w.workers[8], second = w.workers[9];
		moveTo(home.col, home.row + 3);
		press(KEY6);
		waitFor("the list of generals", () -> mode() == 3);
		// SOFT_LEFT in the list raises texts[20]; FIRE and SOFT_LEFT then send general 8 to the
		// cursor, three rows below the castle.
		press(SOFT_LEFT);
		answer(GameWorld.texts[20], FIRE);
		press(FIRE);
		press(SOFT_LEFT);
		waitFor("the general at the rally point", () -> first.cellX == home.col && first.cellY == home.row + 3);

		// Row 5 below the castle is the last explored one, so a scout sent from here with KEY9 and
		// FIRE must reveal more tiles.
		moveTo(home.col, home.row + 5);
		int explored = explored(w);
		press(KEY9);
		waitFor("the list of generals", () -> state() == ST_LIST);
		press(FIRE);
		waitFor("the scout to lift the fog", () -> explored(w) > explored);

		// side 1's generals stay home with full loads, so the order falls on the castle, not on them
		freeze();
		for (int i = 13; i <= 14; i++) {
			w.workers[i].load = w.workers[i].getCapacity();
			w.workers[i].state = 1;
		}
		resume();
		Unit enemy = castle(1);
		while (cursorX() != enemy.col || cursorY() != enemy.row) press(KEY1);
		// On the enemy castle, action 2 opens the generals list. KEY2 and SOFT_LEFT order both
		// generals, each then in state 19, the first aimed at the castle's owner id.
		press(FIRE);
		choose(menuName(2));
		waitFor("the list of generals", () -> mode() == 3);
		press(KEY2);
		press(SOFT_LEFT);
		waitFor("both generals to march on the castle", () -> first.state == 19 && second.state == 19);
		assertEquals(enemy.owner, first.tileIndex);
	}

	static int explored(GameWorld w) {
		int n = 0;
		for (int[] row : w.tiles) for (int t : row) if (t < 0) n++;
		return n;
	}

	@Test
	void panelsListStockJobsBuildingsAndGenerals() {
		GameWorld w = newGame();
		press(KEY4);
		waitFor("the staff panel", () -> mode() == 2 && rows(w) != null);
		assertArrayEquals(GameWorld.jobNames, rows(w)[0]);
		assertEquals("2", rows(w)[1][11]);
		// Each RIGHT moves one tab on (buildings, generals, then stock), each tab checked by the
		// label of its first row.
		press(RIGHT);
		waitFor("the buildings tab", () -> GameWorld.buildingNames[6].equals(rows(w)[0][0]));
		assertEquals("1", rows(w)[1][0]);
		press(RIGHT);
		waitFor("the generals tab", () -> w.workers[0].name.equals(rows(w)[0][0]));
		press(RIGHT);
		waitFor("the stock tab", () -> GameWorld.texts[1].substring(0, 2).equals(rows(w)[0][0]));
		press(SOFT_RIGHT);
		waitFor("the map", () -> mode() == 0);

		// KEY1 repeats until the cursor is on castle 2; its info sets faction to 2 and shows
		// stats[2][0] on both sides of a slash.
		Unit enemy = castle(2);
		while (cursorX() != enemy.col || cursorY() != enemy.row) press(KEY1);
		press(FIRE);
		choose(menuName(0));
		waitFor("the castle's panel", () -> mode() == 2 && rows(w) != null);
		assertEquals((byte) 2, get(w, "faction"));
		assertEquals(w.stats[2][0] + "/" + w.stats[2][0], rows(w)[1][0]);
		press(SOFT_RIGHT);
		press(KEY5);
		waitFor("the generals panel", () -> mode() == 2 && (Byte) get(w, "menuMode") == 3);
		press(SOFT_RIGHT);
	}

	static String[][] rows(GameWorld w) {
		return (String[][]) get(w, "listRows");
	}

	@Test
	void hirePaysGoldAndTheRecruitJoins() {
		GameWorld w = newGame();
		freeze();
		Unit2 recruit = recruit(w);
		// Sides 1 and 2 get no gold, as in the load test, so the recruit stays for side 0. The
		// cost shown in texts[12] is getCooldown(), taken from stats[0][2].
		w.stats[1][2] = w.stats[2][2] = 0;
		short gold = w.stats[0][2];
		resume();
		press(KEY4);
		waitFor("the staff panel", () -> mode() == 2);
		press(SOFT_LEFT);
		waitFor("the recruits", () -> state() == ST_LIST);
		press(FIRE);
		answer(GameWorld.formatText(GameWorld.texts[12], new String[] { "" + recruit.getCooldown(), recruit.name }), FIRE);
		waitFor("the recruit to join", () -> recruit.side == 0 && recruit.state != 14);
		assertEquals(gold - recruit.getCooldown(), w.stats[0][2]);
		assertNull(get(w, "selectedIds"));
		press(SOFT_RIGHT);
	}

	@Test
	void generalsTransferAreDescribedAndDismissed() {
		GameWorld w = newGame();
		Unit2 carrier = w.workers[1];
		short tools = w.stats[0][7];
		int cost = carrier.getScaledSize();
		press(KEY5);
		waitFor("the generals panel", () -> mode() == 2 && (Byte) get(w, "menuMode") == 3);
		// DOWN selects the second row, worker 1's. FIRE in the jobs list asks texts[9] with the
		// old and new job and the cost getScaledSize(), paid from stats[0][7].
		press(DOWN);
		press(SOFT_LEFT);
		waitFor("the jobs", () -> state() == ST_LIST);
		press(FIRE);
		answer(GameWorld.formatText(GameWorld.texts[9], new String[] { GameWorld.jobNames[1], carrier.name, GameWorld.jobNames[2], "" + cost }), FIRE);
		waitFor("the transfer", () -> carrier.kind == 2);
		assertEquals(tools - cost, w.stats[0][7]);
		press(KEY2);
		waitFor("the general's info", () -> state() == ST_LIST);
		assertTrue(screen().listTitle.startsWith(carrier.name));
		press(SOFT_RIGHT);
		waitFor("the panel", () -> state() == ST_GAME);
		// KEY1 dismisses after texts[10]: the carrier goes out of play, state 0 on side 3, where
		// recruit() finds units.
		press(KEY1);
		answer(GameWorld.formatText(GameWorld.texts[10], new String[] { carrier.name, GameWorld.jobNames[2] }), FIRE);
		waitFor("the dismissal", () -> carrier.state == 0 && carrier.side == 3);
		// candidates is read before the next dismissal. Two UPs bring the cursor to the last row,
		// and removing that row must leave the cursor on rows.length - 2, the new last row.
		byte[] rows = (byte[]) get(w, "candidates");
		press(UP);
		press(UP);
		Unit2 last = w.workers[rows[rows.length - 1]];
		press(KEY1);
		answer(GameWorld.formatText(GameWorld.texts[10], new String[] { last.name, GameWorld.jobNames[last.kind] }), FIRE);
		waitFor("the cursor on the new last row", () -> (Byte) get(w, "cursor") == rows.length - 2);
		screen().paint(Image.createImage(Screen.screenWidth, Screen.screenHeight).getGraphics());
		press(SOFT_RIGHT);
	}

	@Test
	void computerSidesHireAttackAndTheGameIsWon() {
		GameWorld w = newGame();
		freeze();
		Unit2 recruit = recruit(w);
		// Both computer sides get 60 gold to hire, and generals 13 and 14 get full loads and state
		// 1.
		w.stats[1][2] = w.stats[2][2] = 60;
		for (int i = 13; i <= 14; i++) {
			w.workers[i].load = w.workers[i].getCapacity();
			w.workers[i].state = 1;
		}
		// the next step is one on which sides 1 and 2 plan, after the first 12000 ticks
		set(w, "tick", 12005);
		resume();
		waitFor("a computer side to hire", () -> recruit.side == 1 || recruit.side == 2);
		waitFor("side 1 to attack", () -> w.workers[13].state == 19 && w.buildings[w.workers[13].tileIndex].getTeam() == 0);

		freeze();
		// side 2 has fallen, as checkDefeat leaves a side
		((byte[]) get(w, "castleIds"))[2] = 0;
		for (Unit2 u : w.workers) if (u.side == 2 && u.state != 14) u.state = 0;
		Unit enemy = castle(1);
		// Hit points sit in bits 18 to 22: the 5-bit field is cleared, then set to 1.
		w.tiles[enemy.row][enemy.col] &= ~(31 << 18);
		w.tiles[enemy.row][enemy.col] |= 1 << 18;
		// General 8 stands on the enemy castle in state 17 with a load of 5, aimed at the castle
		// by its owner id.
		Unit2 general = w.workers[8];
		general.cellX = enemy.col;
		general.cellY = enemy.row;
		general.load = 5;
		general.state = 17;
		general.tileIndex = enemy.owner;
		resume();
		// With side 2 gone, side 1's fall brings texts[30], then texts[31], and the game returns
		// to the main menu.
		answer(GameWorld.texts[0].substring(1, 2) + GameWorld.texts[30], FIRE);
		answer(GameWorld.texts[31], FIRE);
		waitFor("the main menu", () -> state() == ST_MENU);
	}
}
