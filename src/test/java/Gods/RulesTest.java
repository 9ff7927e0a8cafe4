/*
 * Checks the rules the jobs rest on, mostly by calling world, unit and screen methods directly on
 * the live game with its loop frozen, and a few by keys. A test that needs a fixed roll swaps the
 * world's random for always(n); carryOn puts a fresh Random back after every test and restarts the
 * loop. Methods that open a dialog block their thread until it is answered. Tests therefore run
 * them on a CompletableFuture, answer from the test thread, and then join.
 */
package Gods;

import static Gods.Game.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.microedition.lcdui.Font;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The rules the jobs rest on. Most tests stop the game loop (as when the canvas is hidden), set
 * up the state a rule needs on the live world and call the rule; the rest play it with keys.
 */
class RulesTest {

	/**
	 * Runs after each test, failed or not, since most tests leave the loop frozen or the random
	 * fixed.
	 */
	@AfterEach
	void carryOn() {
		set(world(), "random", new Random());
		resume();
	}

	/** A Random whose every draw is the given value, so randomInt(n) gives value % n. */
	static Random always(int value) {
		// Only nextInt() is overridden; nextInt(bound) and other draws of java.util.Random go
		// through next() and stay random.
		return new Random() {
			@Override
			public int nextInt() {
				return value;
			}
		};
	}

	/** An empty building slot. */
	static Unit freeSlot(GameWorld w) {
		for (Unit u : w.buildings) if (u.isEmpty()) return u;
		throw new AssertionError("no free slot");
	}

	@Test
	void heldKeysRepeatAfterSixPollsAndATapGivesOneEvent() {
		newGame();
		freeze();
		Screen s = screen();
		// With the loop frozen, only the test polls. A held key gives one event, then six polls of
		// 0, then an event on each poll.
		s.keyPressed(UP);
		assertEquals(UP, s.pollKey());
		for (int i = 0; i < 6; i++) assertEquals(0, s.pollKey());
		assertEquals(UP, s.pollKey());
		assertEquals(UP, s.pollKey());
		// A key released after it was polled is reported once more, then 0. A press and release
		// before any poll give one event, and a stray release gives none.
		s.keyPressed(DOWN);
		assertEquals(DOWN, s.pollKey());
		s.keyReleased(DOWN);
		assertEquals(DOWN, s.pollKey());
		assertEquals(0, s.pollKey());
		s.keyPressed(FIRE);
		s.keyReleased(FIRE);
		assertEquals(FIRE, s.pollKey());
		assertEquals(0, s.pollKey());
		s.keyReleased(FIRE);
		assertEquals(0, s.pollKey());
	}

	@Test
	void wrapTextBreaksAtTheWidthAndKeepsEmptyLines() {
		Screen s = screen();
		Font font = (Font) get(s, "font");
		// The double newline keeps an empty line; the trailing newline adds none.
		assertArrayEquals(new String[] { "ab", "", "cd" }, s.wrapText("ab\n\ncd\n", 1000));
		String text = GameWorld.texts[21];
		// A third of the text's width forces three lines or more. Each line must fit and be full
		// up to the next character, and together the lines must give the text back, so no
		// character is lost at a break.
		int width = font.stringWidth(text) / 3;
		String[] lines = s.wrapText(text, width);
		assertTrue(lines.length >= 3);
		for (String line : lines) assertTrue(font.stringWidth(line) <= width);
		for (int i = 0; i + 1 < lines.length; i++) assertTrue(font.stringWidth(lines[i] + lines[i + 1].charAt(0)) > width);
		assertEquals(text, String.join("", lines));
	}

	@Test
	void dialogAnswersFollowTheMode() throws Exception {
		newGame();
		freeze();
		int[][] cases = { { 3, SOFT_RIGHT, 2 }, { 3, FIRE, 1 }, { 3, SOFT_LEFT, 1 }, { 4, SOFT_RIGHT, 4 }, { 4, FIRE, 4 } };
		for (int[] c : cases) {
			// showDialog blocks until answered, so it runs on another thread, and UP must not
			// answer it. Mode 3 maps SOFT_RIGHT to 2 and FIRE or SOFT_LEFT to 1; mode 4 gives 4
			// for both keys.
			CompletableFuture<Integer> result = CompletableFuture.supplyAsync(() -> screen().showDialog("mode " + c[0], c[0], 0, null, true));
			awaitDialog("mode " + c[0]);
			press(UP);
			press(c[1]);
			assertEquals(c[2], result.get());
		}
	}

	@Test
	void formatTextFillsTheNumberedPlaceholders() {
		// A null or missing argument fills as empty, and placeholders may come in any order; text
		// given no arguments comes back unchanged.
		assertEquals("a and ", GameWorld.formatText("%0 and %1", new String[] { "a", null }));
		assertEquals("b-a-", GameWorld.formatText("%1-%0-%2", new String[] { "a", "b" }));
		assertEquals(GameWorld.texts[11], GameWorld.formatText(GameWorld.texts[11], new String[0]));
	}

	@Test
	void findTileNearTakesTheNearestRingAndSkipsBareTrees() {
		GameWorld w = newGame();
		freeze();
		int[][] saved = new int[w.tiles.length][];
		for (int r = 0; r < saved.length; r++) saved[r] = w.tiles[r].clone();
		// Around 14,14: type 1 at row 13 column 14 has zero from bit 16 up, a bare tree; type 1 at
		// row 14 column 16 has 2 there.
		w.tiles[13][14] = 1 << 8;
		w.tiles[14][16] = 1 << 8 | 2 << 16;
		w.tiles[15][13] = 1;
		w.tiles[14][12] = 3 << 8 | 100 << 16;
		// Results pack row << 8 | column, here 3600 for row 14 column 16. The nearer bare tree is
		// passed over, and at radius 1 only that tree is in reach, giving -1.
		assertEquals(14 << 8 | 16, w.findTileNear(14, 14, 1, 2));
		assertEquals(-1, w.findTileNear(14, 14, 1, 1));
		assertEquals(15 << 8 | 13, w.findTileNear(14, 14, 101, 1));
		assertEquals(14 << 8 | 12, w.findTileNear(14, 14, 3, 3));
		assertEquals(13 << 8 | 13, w.findTileNear(14, 14, 100, 1));
		assertEquals(-1, w.findTileNear(0, 0, 3, 2));
		for (int r = 0; r < saved.length; r++) w.tiles[r] = saved[r];
	}

	@Test
	void constructionProgressFollowsTheDeliveredShare() {
		GameWorld w = newGame();
		freeze();
		Unit barracks = freeSlot(w);
		barracks.setUnit(14, 14, 8, 0, false);
		assertEquals(0, barracks.getConstructPercent());
		assertEquals(0, barracks.attackUnit(5, 0, 2, true));
		// Slot bytes pack two nibbles, set equal here. The needs 15, 12 and 8 total 35, so 15
		// delivered gives 42 percent (1500 / 35 = 42.8, truncated).
		barracks.slots[0] = (byte) (15 << 4 | 15);
		assertEquals(0xf, barracks.attackUnit(5, 0, 2, true));
		assertEquals(13, w.tiles[14][14] >> 18 & 31);
		assertEquals(42, barracks.getConstructPercent());
		barracks.slots[1] = (byte) (12 << 4 | 12);
		barracks.slots[2] = (byte) (8 << 4 | 8);
		// a work step takes deliveries while the builder's capacity lasts
		assertEquals(0xf, barracks.attackUnit(5, 0, 2, true));
		assertEquals(22, w.tiles[14][14] >> 18 & 31);
		// 27 of 35 is 77 percent; slot 2's 8 waits for the next step.
		assertEquals(77, barracks.getConstructPercent());
		// The finishing step returns 0xff in its low byte, drops the slots, and sets hit points
		// from unitStats[1][3].
		assertEquals(0xff, barracks.attackUnit(5, 0, 2, true) & 0xff);
		assertNull(barracks.slots);
		assertEquals(100, barracks.getConstructPercent());
		assertEquals(Unit.unitStats[1][3], w.tiles[14][14] >> 18 & 31);
		assertEquals(8, barracks.getType());
		assertEquals(0, barracks.getTeam());
		barracks.clear(true);
	}

	@Test
	void findBestTargetAndCheckActionAnswerWhatABuildingNeeds() {
		GameWorld w = newGame();
		freeze();
		Unit site = freeSlot(w);
		site.setUnit(14, 14, 8, 0, false);
		site.slots[1] = (byte) (12 << 4 | 12);
		// findBestTarget packs slot << 4 | amount: any slot (-1) gives slot 0 with 15, slot 2
		// gives 8, and the filled slot 1 gives 0.
		assertEquals(0 << 4 | 15, site.findBestTarget(-1));
		assertEquals(2 << 4 | 8, site.findBestTarget(2));
		assertEquals(0, site.findBestTarget(1));
		assertEquals(4, site.checkAction(2, 0, true));
		assertEquals(0, site.checkAction(1, 0, true));
		site.flags |= 16;
		assertEquals(0, site.checkAction(2, 0, true));
		assertEquals(2 + 15, site.checkAction(1, 0, true));
		assertEquals(0, site.checkAction(10, 0, false));
		assertEquals(0, site.checkAction(2, 1, false));
		site.clear(true);

		Unit camp = w.buildings[0];
		camp.flags = 0;
		camp.charges[0] = 5;
		// Camp with flags cleared and charges[0] of 5: only kind 3 gets 1. Flag 8 refuses it when
		// the last argument is true, and flag 4 refuses it also when false.
		assertEquals(3 << 4 | 3, camp.findBestTarget(-1));
		assertEquals(1, camp.checkAction(3, 0, true));
		assertEquals(0, camp.checkAction(4, 0, true));
		assertEquals(0, camp.checkAction(0, 0, true));
		assertEquals(0, camp.checkAction(2, 0, true));
		camp.flags = 8;
		assertEquals(0, camp.checkAction(3, 0, true));
		assertEquals(1, camp.checkAction(3, 0, false));
		camp.flags = 4;
		assertEquals(0, camp.checkAction(3, 0, false));
		camp.flags = 0;
		w.tiles[4][4] &= ~(31 << 18);
		assertEquals(3, camp.checkAction(2, 0, true));
	}

	@Test
	void buildingsAreKilledByGeneralsAndTakenByWorkers() {
		GameWorld w = newGame();
		freeze();
		Unit camp = w.buildings[0];
		Unit2 lumberjack = w.workers[6];
		camp.partner = lumberjack.owner;
		lumberjack.state = 9;
		Unit2 raider = w.workers[13];
		set(w, "random", always(1));
		// Hit points are bits 18 to 22 of the tile at 4,4; with draws of 1, a blow of 7 takes 3.
		int hp = w.tiles[4][4] >> 18 & 31;
		camp.takeDamage((byte) 7, raider.owner, false);
		assertEquals(hp - 3, w.tiles[4][4] >> 18 & 31);
		// a blow in state 17 grows with load and strength: 60 * 60 / 600 = 6 takes 3 hp
		raider.state = 17;
		raider.step = 7;
		raider.tileIndex = camp.owner;
		raider.load = 60;
		raider.strength = 60;
		raider.act();
		assertEquals(hp - 6, w.tiles[4][4] >> 18 & 31);
		// At 1 hit point, a blow of 0 from worker 13 takes the camp for team 1 and keeps type 17.
		// It also drops the camp's partner and moves the lumberjack set as that partner to side 1,
		// state 4.
		w.tiles[4][4] &= ~(31 << 18);
		w.tiles[4][4] |= 1 << 18;
		camp.takeDamage((byte) 0, raider.owner, false);
		assertEquals(1, camp.getTeam());
		assertEquals(17, camp.getType());
		assertEquals(-1, camp.partner);
		assertEquals(1, lumberjack.side);
		assertEquals(4, lumberjack.state);

		set(w, "random", always(0));
		// With draws of 0, the same blow on a quarry destroys it, emptying the slot and the tile's
		// type.
		Unit quarry = freeSlot(w);
		w.tiles[4][9] |= 12 << 8;
		quarry.setUnit(9, 4, 12, 0, true);
		w.tiles[4][9] &= ~(31 << 18);
		w.tiles[4][9] |= 1 << 18;
		quarry.takeDamage((byte) 0, raider.owner, false);
		assertTrue(quarry.isEmpty());
		assertEquals(0, typeAt(9, 4));
		// A blow from side 0's own castle with the last flag set empties the camp; the tile stays
		// explored.
		camp.takeDamage((byte) 30, castle(0).owner, true);
		assertTrue(camp.isEmpty());
		assertTrue(w.tiles[4][4] < 0);
	}

	@Test
	void emptiedGeneralsAreCapturedOrFightBack() {
		GameWorld w = newGame();
		freeze();
		Unit2 target = w.workers[13], attacker = w.workers[18];
		// A blow of 0 still takes one load and turns the general on the attacker, state 18.
		target.load = 3;
		target.state = 4;
		target.consumeLoad((byte) 0, attacker.owner, false);
		assertEquals(2, target.load);
		assertEquals(18, target.state);
		assertEquals(attacker.owner, target.tileIndex);

		set(w, "random", always(1));
		byte experience = attacker.experience;
		// With draws of 1, a blow of 5 empties it: it joins side 2 and heads for castle 2 in state
		// 4, and the attacker gains 9 experience.
		target.consumeLoad((byte) 5, attacker.owner, false);
		assertEquals(0, target.load);
		assertEquals(2, target.side);
		assertEquals(4, target.state);
		assertEquals(castle(2).owner, target.tileIndex);
		assertEquals(experience + 9, attacker.experience);

		set(w, "random", always(0));
		// With draws of 0, worker 14 stays on side 1 after losing its one load, and worker 11
		// below loses nothing to a blow of 5.
		Unit2 other = w.workers[14];
		other.load = 1;
		other.consumeLoad((byte) 1, attacker.owner, false);
		assertEquals(1, other.side);

		Unit2 carrier = w.workers[11];
		carrier.load = 3;
		carrier.consumeLoad((byte) 5, attacker.owner, false);
		assertEquals(3, carrier.load);

		// a blow in state 16 grows with load and strength: 60 * 60 / 600 = 6
		other.cellX = attacker.cellX;
		other.cellY = attacker.cellY;
		other.load = 10;
		other.state = 4;
		attacker.state = 16;
		attacker.step = 7;
		attacker.tileIndex = other.owner;
		attacker.load = 60;
		attacker.strength = 60;
		attacker.act();
		assertEquals(4, other.load);
	}

	@Test
	void aSideWithoutUnitsFallsAndLosingTheHomeCastleEndsTheGame() throws Exception {
		GameWorld w = newGame();
		freeze();
		for (Unit2 u : w.workers) if (u.side == 2) u.state = 0;
		// checkDefeat blocks on its dialog, so it runs on another thread. Side 2, with no unit in
		// play, falls with texts[30]; its castle is gone and side 1's is kept.
		CompletableFuture<Void> check = CompletableFuture.runAsync(w::checkDefeat);
		answer(GameWorld.texts[0].substring(2, 3) + GameWorld.texts[30], FIRE);
		check.get();
		assertNull(w.castleOf(2));
		assertNotNull(w.castleOf(1));

		// Without the home castle, texts[32] ends the game, and the resumed loop returns to the
		// main menu.
		castle(0).clear(true);
		check = CompletableFuture.runAsync(w::checkDefeat);
		answer(GameWorld.texts[32], FIRE);
		check.get();
		resume();
		waitFor("the main menu", () -> state() == ST_MENU);
	}

	@Test
	void generalsLevelUpPastAHundredAndTipsShowOnce() throws Exception {
		GameWorld w = newGame();
		freeze();
		Unit2 general = w.workers[8];
		// At 100, one more experience point raises the level, resets experience to 0, and names
		// the general with texts[6]; at level 10 it changes nothing.
		general.experience = 100;
		byte level = general.level;
		CompletableFuture<Void> run = CompletableFuture.runAsync(() -> general.addExperience(1));
		answer(general.name + GameWorld.texts[6], FIRE);
		run.get();
		assertEquals(level + 1, general.level);
		assertEquals(0, general.experience);
		general.level = 10;
		general.experience = 100;
		general.addExperience(1);
		assertEquals(10, general.level);

		// Tip 1 shows texts[24] once and sets bit 1 (value 2). The second call runs on this thread
		// and returns only because no dialog opens.
		w.tipBits = 0;
		run = CompletableFuture.runAsync(() -> w.showTip(1));
		answer(GameWorld.texts[24], FIRE);
		run.get();
		w.showTip(1);
		assertEquals(2, w.tipBits);
	}

	@Test
	void buildingIsRefusedAwayFromRoadsAndWhenNoSlotIsFree() {
		GameWorld w = newGame();
		// Key 8 at column 8 row 8, away from the roads, is refused with texts[2].
		moveTo(8, 8);
		press(56);
		answer(GameWorld.texts[2], FIRE);
		freeze();
		int spot = 0;
		// Type 24 fills each free slot at column spot % 32, row 28 + spot / 32 (spot 33 goes to
		// column 1, row 29), so the next order gets texts[15].
		for (Unit u : w.buildings) if (u.isEmpty()) u.setUnit(spot % 32, 28 + spot++ / 32, 24, 0, false);
		resume();
		moveTo(9, 4);
		press(56);
		waitFor("the build list", () -> mode() == 1);
		press(FIRE);
		answer(GameWorld.texts[15], FIRE);
		assertEquals(0, typeAt(9, 4));
	}

	@Test
	void hiringNeedsARecruitAndTheGold() {
		GameWorld w = newGame();
		freeze();
		set(w, "selectedIds", null);
		resume();
		press(52);
		waitFor("the staff panel", () -> mode() == 2);
		press(SOFT_LEFT);
		answer(GameWorld.texts[11], FIRE);
		press(SOFT_RIGHT);
		waitFor("the map", () -> mode() == 0);

		freeze();
		Unit2 recruit = recruit(w);
		// One gold short of the cost: FIRE on the recruit hires nobody and leaves the gold as it
		// was.
		w.stats[0][2] = (short) (recruit.getCooldown() - 1);
		w.stats[1][2] = w.stats[2][2] = 0;
		resume();
		press(52);
		waitFor("the staff panel", () -> mode() == 2);
		press(SOFT_LEFT);
		waitFor("the recruits", () -> state() == ST_LIST);
		press(FIRE);
		press(SOFT_RIGHT);
		waitFor("the panel", () -> state() == ST_GAME);
		assertEquals(14, recruit.state);
		assertEquals(recruit.getCooldown() - 1, w.stats[0][2]);
		press(SOFT_RIGHT);
	}

	@Test
	void saveRecordsRoundTrip() throws Exception {
		// An empty slot saves as one byte; loading it keeps row and drops slots and charges.
		Unit empty = new Unit((byte) 5);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		empty.save(new DataOutputStream(bytes));
		assertEquals(1, bytes.size());
		Unit loaded = new Unit((byte) 5);
		loaded.row = 9;
		loaded.slots = new byte[] { 3 };
		loaded.charges = new byte[] { 6 };
		loaded.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertTrue(loaded.isEmpty());
		assertEquals(9, loaded.row);
		assertNull(loaded.slots);
		assertNull(loaded.charges);

		Unit2 unit = new Unit2((byte) 7);
		unit.state = 21;
		unit.offsetX = -300;
		unit.cellX = 31;
		unit.kind = 11;
		unit.load = 12;
		unit.speed = 3;
		bytes.reset();
		unit.writeTo(new DataOutputStream(bytes));
		// The worker record is 20 bytes; offsetX of -300 needs more than a byte and must come back
		// exact.
		assertEquals(20, bytes.size());
		Unit2 copy = new Unit2((byte) 7);
		copy.readFrom(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertEquals(21, copy.state);
		assertEquals(-300, copy.offsetX);
		assertEquals(31, copy.cellX);
		assertEquals(11, copy.kind);
		assertEquals(12, copy.load);
		assertEquals(3, copy.speed);

		// World state round trip: after changes to a site, a charge and stats[0][0], reading
		// restores them, and writing again gives identical bytes.
		GameWorld w = newGame();
		freeze();
		Unit site = freeSlot(w);
		site.setUnit(9, 4, 12, 0, false);
		site.slots[0] = 2 << 4 | 2;
		w.buildings[0].charges[0] = 6;
		bytes.reset();
		w.writeState(new DataOutputStream(bytes));
		byte[] state = bytes.toByteArray();
		site.clear(true);
		w.buildings[0].charges[0] = 0;
		w.stats[0][0] = 0;
		w.readState(new DataInputStream(new ByteArrayInputStream(state)));
		assertEquals(12, typeAt(9, 4));
		assertArrayEquals(new byte[] { 2 << 4 | 2, 2, 0 }, site.slots);
		assertEquals(6, w.buildings[0].charges[0]);
		bytes.reset();
		w.writeState(new DataOutputStream(bytes));
		assertArrayEquals(state, bytes.toByteArray());
	}
}
