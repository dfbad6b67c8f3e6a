/*
 * Checks the game's rules by calling its methods directly in one shared game: the emulator is
 * started once in play() and kept in static fields, so every test sees what the others left
 * behind. Tests that touch the level run inside Emulator.frozen, which holds the canvas's lock so
 * the frame loop stays still while the test calls update on the game screen or an actor itself.
 * restart puts level 1 back to its start and places the diver before each scenario, and diverAt
 * moves the diver without touching anything else. Coordinates are level pixels of the diver's
 * centre, with 16-pixel tiles and 24 tiles to a map row.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on, called in one running game: level 1 in play, its frame loop held still
 * while a test calls GameScreen.update() and Actor.update() itself.
 */
public class RulesTest {
	/**
	 * Passed as the second argument of Menu.pressKey and releaseKey with a key code of 0, unlike
	 * the negative key codes Emulator sends through the display.
	 */
	private static final int FIRE = 8, LEFT = 2; // Canvas game actions
	/**
	 * Shared by all tests through play(); screen stays the same GameScreen object because restart
	 * restarts the level on it rather than making a new one.
	 */
	private static Emulator e;
	private static Object screen;

	@BeforeClass
	public static void play() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.toPlay();
		screen = e.gameScreen();
	}

	/**
	 * Both helpers read and write fields of the shared game screen, not its statics.
	 */
	private static int get(String field) throws Exception {
		return Emulator.intField(screen, field);
	}

	private static void set(String field, Object value) throws Exception {
		Emulator.setField(screen, field, value);
	}

	/** Level 1 afresh, as a retry starts it, with the diver's centre at (x, y), still, and some air used. */
	private static void restart(int x, int y) throws Exception {
		set("state", 0);
		set("textLines", null);
		// state and textLines are cleared first so that startLevel starts from play, as a retry
		// does.
		e.call(screen, "startLevel", false);
		// The camera is then clamped into 0 to 207 across and 0 to 95 down around the new spot,
		// and air set to 100 so each test can measure changes from a known base.
		diverAt(x, y);
		set("camX", Math.max(0, Math.min(get("pixelX"), 207)));
		set("camY", Math.max(0, Math.min(get("pixelY"), 95)));
		set("air", 100);
	}

	/**
	 * Centre to top-left pixel by taking off half the screen size, then position in units of 1/32
	 * pixel: pixelX 10 gives posX 320. Velocities use the same units.
	 */
	private static void diverAt(int x, int y) throws Exception {
		set("pixelX", x - e.getInt("GameScreen.halfScreenWidth"));
		set("pixelY", y - e.getInt("GameScreen.halfScreenHeight"));
		set("posX", get("pixelX") << 5);
		set("posY", get("pixelY") << 5);
	}

	/**
	 * One frame of the game screen, run by the test while the frame loop is held.
	 */
	private static void update() throws Exception {
		e.call(screen, "update");
	}

	/**
	 * Bit 0 of a tile's flags is what the lock tests read: 1 while the tile blocks, 0 once it is
	 * open.
	 */
	private static short tileFlags(int tile) throws Exception {
		return ((short[]) e.get("GameScreen.tileFlags"))[tile];
	}

	/**
	 * Walks the actor list from Actor.head through next, so get(0) is the first actor of that kind
	 * in list order.
	 */
	private static List<Object> actors(int kind) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (Object a = e.get("Actor.head"); a != null; a = Emulator.field(a, "next")) {
			if (Emulator.intField(a, "kind") == kind) {
				list.add(a);
			}
		}
		return list;
	}

	/** Updates an actor as the clock runs (its animation frames follow the time) until done holds, or tries run out. */
	private static void updateUntil(Object actor, int tries, Emulator.Check done) throws Exception {
		// done is checked before each update, so an actor already done is not updated; 20 ms
		// between updates lets the clock that drives its frames move on.
		for (int i = 0; i < tries && !done.holds(); i++) {
			e.call(actor, "update", 0);
			Thread.sleep(20);
		}
	}

	/**
	 * True if any slot of the effects array holds that type.
	 */
	private static boolean hasEffect(int type) throws Exception {
		for (short t : (short[]) Emulator.field(screen, "effectType")) {
			if (t == type) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The score table is reloaded first because other tests in this class change it.
	 */
	@Test
	public void scoreTableInsertsInOrderAndSurvivesSaveAndLoad() throws Exception {
		e.call("Main", "loadScores");
		e.call("Main", "insertScore", "NEW", 7000);
		e.call("Main", "insertScore", "TIE", 8000);
		// 50 is below every entry, so it is dropped; TIE at 8000 goes below the 8000 already
		// there.
		e.call("Main", "insertScore", "LOW", 50);
		e.call("Main", "insertScore", "EIGHTCHR", 100000);
		String[] names = {"EIGHTCHR", "FEAR", "FACTOR", "TIE", "NEW", "FEAR", "FACTOR", "FEAR", "FACTOR", "FEAR"};
		int[] values = {100000, 10000, 8000, 8000, 7000, 6000, 4000, 2000, 1000, 800};
		assertArrayEquals(names, (String[]) e.get("Main.scoreNames"));
		assertArrayEquals(values, (int[]) e.get("Main.scoreValues"));
		// Ten entries are kept, so the old tail falls off and 800 is the lowest left.
		assertEquals(800, e.call("Main", "lowestScore"));
		e.call("Main", "saveScores");
		// Ten entries of 16 characters each.
		assertEquals(160, e.record("PHI").length());
		e.call("Main", "loadScores");
		assertArrayEquals(names, (String[]) e.get("Main.scoreNames"));
		assertArrayEquals(values, (int[]) e.get("Main.scoreValues"));
	}

	@Test
	public void wrapTextBreaksAtWordsWithinTheWidth() throws Exception {
		// Both '|' and '\n' break the text as well as spaces fitting the width, so "-", "END" and
		// "LAST" each end up on their own line.
		String text = "ONE TWO THREE FOUR FIVE SIX SEVEN EIGHT NINE TEN ELEVEN|-|END\nLAST";
		String[] lines = (String[]) e.call("Main", "wrapText", text, 100);
		List<String> words = new ArrayList<String>();
		for (String line : lines) {
			// drawText is called with a null Graphics and its returned number taken as the line's
			// pixel width.
			assertTrue(line, (Integer) e.call("Main", "drawText", null, line, 0, 0) <= 100);
			words.addAll(Arrays.asList(line.split(" ")));
		}
		// No word is lost, split or reordered by the wrapping.
		assertEquals(Arrays.asList(text.split("[ |\n]")), words);
		assertEquals(Arrays.asList("-", "END", "LAST"), Arrays.asList(lines).subList(lines.length - 3, lines.length));
		assertEquals("a line that fits stays whole", 1, ((String[]) e.call("Main", "wrapText", "SHORT LINE", 176)).length);
	}

	@Test
	public void directionPointsWhereSinAndCosPoint() throws Exception {
		// 64 steps make a turn and the scale is 32: a quarter turn (16) gives sin 32, three
		// quarters (48) give -32, and 64 wraps round to cos(0).
		assertEquals(32, e.call("Actor", "sin", 16));
		assertEquals(-32, e.call("Actor", "sin", 48));
		assertEquals(32, e.call("Actor", "cos", 64));
		assertEquals(0, e.call("Actor", "cos", 16));
		for (int d = 0; d < 64; d++) {
			int x = (Integer) e.call("Actor", "cos", d) * 4, y = (Integer) e.call("Actor", "sin", d) * 4;
			int r = (Integer) e.call("Actor", "direction", x, y);
			// Distance is taken round the circle: d = 1 and r = 63 give min(62, 2) = 2, which
			// passes.
			assertTrue("direction " + d + " came back as " + r, Math.min((r - d) & 63, (d - r) & 63) <= 2);
		}
	}

	/**
	 * Reads the top-left pixel of one frame through Image.getRGB by reflection, dropping the alpha
	 * byte.
	 */
	private int colour(Object font, int frame) throws Exception {
		Object image = ((Object[]) Emulator.field(font, "frames"))[frame];
		int[] rgb = new int[1];
		image.getClass().getMethod("getRGB", int[].class, int.class, int.class, int.class, int.class, int.class, int.class)
				.invoke(image, rgb, 0, 1, 0, 0, 1, 1);
		return rgb[0] & 0xffffff;
	}

	@Test
	public void bitmapFontCachesPalettesRecoloursAndFlips() throws Exception {
		Object key = e.call("BitmapFont", "load", "/key.bin", 0);
		// Names are matched after trimming and regardless of case, and the same loaded object
		// comes back.
		assertSame(key, e.call("BitmapFont", "load", " /KEY.BIN ", 0));
		// The second argument selects a different variant, loaded as its own object.
		assertNotSame(key, e.call("BitmapFont", "load", "/key.bin", 0x40));
		assertEquals(0xffdc00, colour(key, 0)); // the file's own palette
		assertEquals(0x28dc3c, colour(e.call("BitmapFont", "load", "/key.bin", 0x40), 0)); // bytes.bin entry 3
		assertEquals(0x3c78ff, colour(e.call("BitmapFont", "load", "/key.bin", 0x80), 0)); // entry 1
		assertEquals(0xffc896, colour(e.call("BitmapFont", "load", "/diverswimhead.bin", 0x200), 0)); // entry 0
		// a keyA colour of the tiles becomes the keyB, keyC or keyD colour of the level's bank
		assertEquals(0xe1465c, colour(e.call("BitmapFont", "load", "/tiles.bin", 0), 1));
		assertEquals(0xf58039, colour(e.call("BitmapFont", "load", "/tiles.bin", 8), 1));
		assertEquals(0x477952, colour(e.call("BitmapFont", "load", "/tiles.bin", 16), 1));
		assertEquals(0x8a637e, colour(e.call("BitmapFont", "load", "/tiles.bin", 32), 1));
		Object octo = e.call("BitmapFont", "load", "/octo.bin", 0);
		Object octoFlipped = e.call("BitmapFont", "load", "/octo.bin", 1);
		assertEquals(5, ((byte[]) Emulator.field(octo, "offsetX"))[0]);
		// Flipping moves the first frame's offset from 5 to 30 - 5 - 16 = 9.
		assertEquals(30 - 5 - 16, ((byte[]) Emulator.field(octoFlipped, "offsetX"))[0]);
		Object corner = e.call("BitmapFont", "load", "/corner.bin", 3);
		// 3 asks for both flips at once.
		assertTrue("both flips read every frame", Arrays.stream((Object[]) Emulator.field(corner, "frames")).allMatch(f -> f != null));
	}

	@Test
	public void overlapsAndWallsPushTheDiverOut() throws Exception {
		e.frozen(() -> {
			e.set("GameScreen.hitLeft", 10);
			e.set("GameScreen.hitTop", 10);
			e.set("GameScreen.hitRight", 20);
			e.set("GameScreen.hitBottom", 20);
			// Edges count as touching: a box from 20 to 30 meets the hit box ending at 20, while
			// one starting at 21, or ending at 9, misses.
			assertEquals(true, e.call("GameScreen", "overlaps", 20, 20, 30, 30));
			assertEquals(false, e.call("GameScreen", "overlaps", 21, 0, 30, 30));
			assertEquals(false, e.call("GameScreen", "overlaps", 0, 0, 9, 30));
			assertEquals(false, e.call("GameScreen", "overlaps", 0, 21, 30, 30));
			assertEquals(false, e.call("GameScreen", "overlaps", 0, 0, 30, 9));
			// Column 0 spans x 0 to 15; velX -160 is 5 pixels a frame leftward, and the wall stops
			// the diver and zeroes velX.
			restart(34, 88); // the left wall is column 0
			set("velX", -160);
			update();
			assertEquals(0, get("velX"));
			assertEquals("the left probe rests on the first pixel of water", 33, e.diverX());
			// Row 15 starts at y = 240, and the bottom probe sits 9 pixels below the centre.
			restart(40, 229); // the floor is row 15
			set("velY", 128);
			update();
			assertEquals(0, get("velY"));
			assertEquals("the bottom probe rests on the floor's first pixel", 240, e.diverY() + 9);
			return true;
		});
	}

	@Test
	public void pearlsAndKeysAreCollectedAndAKeyOpensItsLockAndDoor() throws Exception {
		e.frozen(() -> {
			// (136, 40) is column 8 of row 2, the pearl's tile, whose map byte at 8 + 2 * 24 is
			// cleared.
			restart(136, 40);
			update();
			assertEquals(1, get("pearls"));
			assertEquals(0, ((byte[]) e.get("GameScreen.mapData"))[8 + 2 * 24]);
			assertTrue("the pearl's splash", hasEffect(1));

			restart(253, 226); // just left of the lock (17, 13) and the door (17, 14)
			// Calling collectTile on the lock's own tile does not count as taking its key.
			e.call(screen, "collectTile", 17, 13); // a lock is not its key
			set("velX", 128);
			update();
			// Tile 148 still blocks, so the move right is stopped.
			assertEquals("without its key the lock holds", 1, tileFlags(148) & 1);
			assertEquals(0, get("velX"));
			// The diver's right edge, 17 pixels right of its centre, rests on 272, the first pixel
			// of column 17.
			assertEquals(17 * 16, e.diverX() + 17);

			restart(56, 214); // on the key (3, 13)
			update();
			assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) Emulator.field(screen, "keyTaken"));
			// With the key taken, the same move right now opens the lock and door.
			diverAt(253, 224);
			set("velX", 128);
			set("velY", -32); // held level in the corridor
			update();
			assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) Emulator.field(screen, "keyUsed"));
			// Tiles 148, 152, 156 and 160 open together, while 149 stays shut.
			for (int tile : new int[] {148, 152, 156, 160}) {
				assertEquals("open: " + tile, 0, tileFlags(tile) & 1);
			}
			assertEquals("the other keys' locks stay shut", 1, tileFlags(149) & 1);
			// At 256 units, 8 pixels a frame, five frames take the diver through the space the
			// lock held.
			for (int i = 0; i < 5; i++) {
				set("velX", 256);
				set("velY", -32);
				update();
			}
			assertTrue("through the open lock", e.diverX() > 18 * 16);
			return true;
		});
	}

	@Test
	public void currentsPushAndHazardsCostAir() throws Exception {
		e.frozen(() -> {
			// velX starts at 0 after restart, so the 28 read afterwards is the current alone, less
			// drag.
			restart(88, 136); // a current tile, column 5 of row 8
			update();
			assertEquals("60 from the current, less 32 of drag", 28, get("velX"));

			restart(104, 238); // over the wave in the floor (6, 15)
			set("frame", 7); // at its crest
			update();
			// Each frame under water adds 1 to air, the wave adds 60 more.
			assertEquals(100 + 1 + 60, get("air"));
			// posY >> 5 turns units back into pixels: the centre lands at 226, 14 above the floor
			// row.
			assertEquals("thrown up out of the wave", 15 * 16 - 14, (get("posY") >> 5) + e.getInt("GameScreen.halfScreenHeight"));

			restart(210, 226); // on the firing corner (12, 14)
			update();
			// 1 for the frame plus 25 from the firing corner.
			assertEquals(100 + 1 + 25, get("air"));

			restart(232, 210); // above the air vent (14, 15)
			set("air", 300);
			// Kind 19 is the air pocket, moved to posY 205 so it meets the diver this frame.
			Object pocket = actors(19).get(0);
			Emulator.setField(pocket, "posY", 205);
			update();
			// Trace: 300 + 1 for the frame - 100 from the pocket = 201.
			assertEquals("the air pocket gives 100 back", 300 + 1 - 100, get("air"));

			// Placed 4 pixels above the surface line at y = 30, where a frame takes 5 air off
			// instead of adding 1.
			restart(100, 40); // at the surface the diver breathes
			set("pixelY", 30 - e.getInt("GameScreen.halfScreenHeight") - 4);
			set("posY", get("pixelY") << 5);
			update();
			assertEquals(100 - 5, get("air"));
			return true;
		});
	}

	@Test
	public void enemiesPatrolTurnSeekAndShoot() throws Exception {
		e.frozen(() -> {
			restart(40, 220); // the diver far from them all, at the bottom left
			Object patrol = actors(25).get(0);
			// Actor positions are in whole pixels, unlike the diver's 1/32 units.
			Emulator.setField(patrol, "posX", 131);
			e.call(patrol, "update", 0);
			e.call(patrol, "update", 0);
			// Two updates from 131 reach the turn marker in column 7, which sets speed to 3 and
			// facing to 1.
			assertEquals("turned at the marker (7, 4)", 3, Emulator.intField(patrol, "speed"));
			assertEquals(1, Emulator.intField(patrol, "facing"));

			Emulator.setField(patrol, "posX", 200);
			Emulator.setField(patrol, "speed", -3);
			e.call(patrol, "update", 0);
			// The first update ran with the diver far off; the second, with the diver close,
			// switches it to seeking.
			diverAt(157, 72); // close to it
			e.call(patrol, "update", 0);
			assertEquals("seeks the diver", 1, Emulator.intField(patrol, "state"));
			// Trace: 200 - 3 - 3 = 194; the patrol moves by its speed on both updates.
			assertEquals(200 - 3 - 3, Emulator.intField(patrol, "posX"));

			Object vertical = actors(20).get(0);
			int y = Emulator.intField(vertical, "posY");
			restart(40, 220);
			e.call(vertical, "update", 0);
			// One update moves it up by its speed of 3.
			assertEquals("patrols up its column", y - 3, Emulator.intField(vertical, "posY"));

			restart(270, 120); // near the shooter's right marker (19, 7)
			Object shooter = actors(24).get(0);
			// Started moving right and facing right near its marker at column 19, so it reaches
			// the point where it shoots.
			Emulator.setField(shooter, "posX", 301);
			Emulator.setField(shooter, "speed", 3);
			Emulator.setField(shooter, "facing", 1);
			// Up to 100 updates about 20 ms apart, roughly two seconds.
			updateUntil(shooter, 100, () -> hasEffect(5));
			assertTrue("ink shot towards the diver", hasEffect(5));
			updateUntil(shooter, 100, () -> Emulator.intField(shooter, "state") == 0);
			// Once it has shot and gone back to state 0, it has turned to move left.
			assertEquals("turned after shooting", -3, Emulator.intField(shooter, "speed"));

			restart(200, 214); // near the oyster (10, 14)
			Object oyster = actors(26).get(0);
			// Up to 200 updates give the oyster time to open and shoot.
			updateUntil(oyster, 200, () -> hasEffect(2));
			assertTrue("a pearl shot at the diver", hasEffect(2));

			Object saw = actors(16).get(0);
			restart(184 + 40, 104);
			int hits = 0;
			for (int tick = 0; tick < 64; tick++) {
				// update returns a number; anything above 0 is counted as a hit. 64 ticks cover
				// one full turn of the sin and cos tables.
				hits += (Integer) e.call(saw, "update", tick) > 0 ? 1 : 0;
			}
			assertTrue("the saw's blades hit the diver", hits > 0);
			return true;
		});
	}

	@Test
	public void tallyAddsPearlsTimeAndAirAndBonusLevelsAreShort() throws Exception {
		e.frozen(() -> {
			restart(100, 100);
			e.set("GameScreen.score", 1000);
			set("pearls", 7);
			set("elapsedS", 400L);
			set("gateOpening", true);
			// With gateOpening set, advanceState moves to the tally, state 8, and turns the air
			// into a percentage of 75.
			e.call(screen, "advanceState");
			assertEquals(8, get("state"));
			assertEquals("air left in percent", 75, get("air"));
			return true;
		});
		// Outside frozen, the frame loop runs the tally: pearls and air count down to 0 while
		// elapsedS climbs to the 420-second limit.
		e.waitFor("the tally", () -> get("pearls") == 0 && get("air") == 0 && (Long) Emulator.field(screen, "elapsedS") == 420);
		// Trace: 1000 + 7 pearls x 20 (140) + 20 seconds left x 5 (100) + 75 x 2 (150) = 1390.
		assertEquals(1000 + 7 * 20 + 20 * 5 + 75 * 2, e.getInt("GameScreen.score"));

		e.frozen(() -> {
			restart(100, 100);
			// Set after restart, so the level keeps the level number 3 together with the bonus
			// setup below.
			e.set("GameScreen.levelNumber", 3);
			set("bonusLevel", true);
			set("timeLimit", 15);
			update();
			// The frame added nothing to air, unlike the 1 a frame on a normal level.
			assertEquals("no air is used on a bonus level", 100, get("air"));
			set("startTime", System.currentTimeMillis() - 16000);
			return true;
		});
		// startTime 16 seconds back passes the 15-second limit, and the running frame loop moves
		// on to the tally.
		e.waitFor("the bonus level's tally", () -> get("state") == 8);
		e.frozen(() -> {
			e.set("GameScreen.levelNumber", 1);
			restart(100, 100);
			set("bonusLevel", false);
			set("timeLimit", 420);
			set("startTime", System.currentTimeMillis() - 421000);
			return true;
		});
		e.waitFor("out of time", () -> get("state") == 9 && Emulator.field(screen, "textLines") != null);
		// The third line of the failed text names the cause.
		assertEquals("YOU RAN OUT OF TIME!", ((String[]) Emulator.field(screen, "textLines"))[2]);
	}

	@Test
	public void nameEntryDeletesConfirmsAtThreeAndHoldsEight() throws Exception {
		e.set("GameScreen.score", 999999);
		// A name-entry Menu built outside the canvas, driven only through its key methods; the
		// very high score set just before it is what this Menu works with.
		Object menu = e.game.loadClass("Menu").getConstructor(int.class).newInstance(7);
		Emulator.setField(menu, "playerName", "");
		// 27 is the delete mark; on an empty name it leaves the name empty.
		Emulator.setField(menu, "letterIndex", 27);
		e.call(menu, "releaseKey", 0, FIRE);
		assertEquals("delete on an empty name", "", Emulator.field(menu, "playerName"));
		Emulator.setField(menu, "letterIndex", 0);
		// Nine FIREs on index 0 add 'A' only eight times: the name stops at eight letters.
		for (int i = 0; i < 9; i++) {
			e.call(menu, "releaseKey", 0, FIRE);
		}
		assertEquals("AAAAAAAA", Emulator.field(menu, "playerName"));
		// LEFT from 0 wraps to 28, the last mark.
		e.call(menu, "pressKey", 0, LEFT);
		assertEquals("the wheel wraps", 28, Emulator.intField(menu, "letterIndex"));
		Emulator.setField(menu, "playerName", "AB");
		// With two letters, FIRE on the confirm mark is refused (phase 5); with three it is taken
		// (phase 1) and the name written to TPH.
		e.call(menu, "releaseKey", 0, FIRE);
		assertEquals(5, Emulator.intField(menu, "phase"));
		Emulator.setField(menu, "playerName", "ABC");
		e.call(menu, "releaseKey", 0, FIRE);
		assertEquals(1, Emulator.intField(menu, "phase"));
		assertEquals("ABC", e.record("TPH"));
	}

	@Test
	public void keySequencesStartOverOnAWrongKey() throws Exception {
		Object menu = e.game.loadClass("Menu").getConstructor(int.class).newInstance(2);
		for (char c : "7366".toCharArray()) {
			// Sent as key codes with a game action of 0, as the digit keys reach the menu.
			e.call(menu, "releaseKey", (int) c, 0);
		}
		// Four matching keys leave the first sequence's position at 4.
		assertEquals(4, ((int[]) Emulator.field(menu, "cheatPos"))[0]);
		// A key that does not match puts the position back to 0.
		e.call(menu, "releaseKey", (int) '1', 0);
		assertEquals(0, ((int[]) Emulator.field(menu, "cheatPos"))[0]);
		for (char c : "73667673".toCharArray()) {
			e.call(menu, "releaseKey", (int) c, 0);
		}
		// cheatDone is static and shared with the other tests, so the first flag is cleared again
		// once checked.
		assertTrue(((boolean[]) e.get("Menu.cheatDone"))[0]);
		assertTrue("the screen flashes", (Boolean) Emulator.field(menu, "flashWhite"));
		assertFalse(((boolean[]) e.get("Menu.cheatDone"))[1]);
		((boolean[]) e.get("Menu.cheatDone"))[0] = false;
	}
}
