/*
 * Runs one test per job of the game, each from its own Emulator.start, so levels opened, scores,
 * sound setting and the in-memory record stores begin from the defaults every time. Each test
 * walks the menus with press and choose, then polls the game's private fields by reflection
 * through waitFor until a state number shows up, and only then asserts on labels, records or
 * fields. Menu state with phase 6 is treated as a menu ready for keys, and phase 4 as a text
 * screen at rest. The helpers read whichever menu or game screen is on the canvas at that moment,
 * so each works only while that screen is up.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test a job of the game, each from a fresh start of the Main MIDlet, driven with key events. */
public class JobsTest {
	/**
	 * Assigned at the top of every test; JUnit 4 builds a new JobsTest instance for each test
	 * method, so no emulator carries over between tests.
	 */
	private Emulator e;

	/**
	 * Reads the menu on the canvas; while the game screen is up, menu() is null and the reflective
	 * read throws at owner.getClass().
	 */
	private int phase() throws Exception {
		return Emulator.intField(e.menu(), "phase");
	}

	private String[] labels() throws Exception {
		return (String[]) Emulator.field(e.menu(), "menuLabels");
	}

	private String[] items() throws Exception {
		return (String[]) Emulator.field(e.menu(), "menuItems");
	}

	/**
	 * Both screen readers go through gameScreen(), which is null while a menu is up, so they only
	 * work during a level.
	 */
	private Object screen(String field) throws Exception {
		return Emulator.field(e.gameScreen(), field);
	}

	private int screenInt(String field) throws Exception {
		return Emulator.intField(e.gameScreen(), field);
	}

	/** Waits for a text screen (scores, instructions, about) to stand still. */
	private void textScreen(int state) throws Exception {
		// Waiting on state and phase together keeps keys from arriving while the screen is still
		// moving in; the state numbers the tests pass are 4 for best scores, 5 for about and 6 for
		// instructions.
		e.waitFor("text screen " + state, () -> e.menuState() == state && phase() == 4);
	}

	/** Scrolls a text screen down, then FIRE takes it back to the main menu. */
	private void scrollThenBack() throws Exception {
		// Ten frames at 30 ms each keep DOWN held for about 300 ms; afterwards menuTarget is
		// required to have gone below zero.
		e.hold(Emulator.DOWN, 10);
		assertTrue(Emulator.intField(e.menu(), "menuTarget") < 0);
		e.press(Emulator.FIRE);
		backAtMainMenu();
	}

	/**
	 * The same condition Emulator.toMainMenu waits for, so a return is only accepted once the menu
	 * can take keys again.
	 */
	private void backAtMainMenu() throws Exception {
		e.waitFor("the main menu", () -> e.menuState() == 2 && phase() == 6);
	}

	@Test
	public void job01_splashAndTitleThenFireOpensTheMainMenu() throws Exception {
		e = Emulator.start();
		// The splash begins at phase 0, before the hint that toMainMenu waits for.
		assertEquals(0, phase());
		e.press(Emulator.FIRE); // not yet: the title is still coming in
		// Still state 1, so the early FIRE did not leave the splash.
		assertEquals(1, e.menuState());
		e.toMainMenu();
		// The label order fixes the item numbers choose uses in the later tests, from 0 for START
		// GAME to 5 for EXIT.
		assertEquals(Arrays.asList("START GAME", "BEST SCORES", "INSTRUCTIONS", "ABOUT", "SOUND ON", "EXIT"), Arrays.asList(labels()));
	}

	@Test
	public void job02_mainMenuMovesWithUpDownAndFireSelects() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		// Trace: after UP the selection is 0; three DOWNs take it to 3 and one UP back to 2, the
		// INSTRUCTIONS item.
		e.press(Emulator.UP);
		assertEquals(0, Emulator.intField(e.menu(), "selected"));
		e.press(Emulator.DOWN);
		e.press(Emulator.DOWN);
		e.press(Emulator.DOWN);
		e.press(Emulator.UP);
		assertEquals(2, Emulator.intField(e.menu(), "selected"));
		e.press(Emulator.FIRE);
		// Item 2 opens text screen 6, as job05 also shows.
		textScreen(6);
	}

	@Test
	public void job03_soundItemTogglesIsStoredAndSilencesMusic() throws Exception {
		e = Emulator.start();
		// Checked before any key, while the splash plays with sound on.
		assertNotNull("the title music plays with sound on", Emulator.field(e.menu(), "titleMusic"));
		e.toMainMenu();
		// Item 4 is the sound toggle; the setting is written to the SOUND record at once, not on
		// leaving the menu.
		e.choose(4);
		assertEquals("SOUND OFF", labels()[4]);
		assertEquals("OFF", e.record("SOUND"));
		// With sound off, Main.createMidi hands back null instead of a player.
		assertNull(e.call("Main", "createMidi", "/pickup"));
		// The selection stays on item 4, so each FIRE toggles again: ON to OFF, back to ON, then
		// OFF once more before play.
		e.press(Emulator.FIRE);
		assertEquals("SOUND ON", labels()[4]);
		assertEquals("ON", e.record("SOUND"));
		e.press(Emulator.FIRE);
		// toPlay's choose(0) walks the selection up from item 4, and with sound off every slot of
		// the game screen's sounds array stays null.
		e.toPlay();
		assertTrue(Arrays.stream((Object[]) screen("sounds")).allMatch(s -> s == null));
	}

	@Test
	public void job04_bestScoresListTenScrollAndFireGoesBack() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.choose(1);
		textScreen(4);
		// The list holds three lines per rank, with rank n's name at index 3n and its score just
		// after: rank 1 at 3 and 4, rank 10 at 30 and 31.
		String[] items = items();
		assertEquals("BEST SCORES", items[1]);
		assertEquals("1. FEAR", items[3]);
		assertEquals("10000", items[4]);
		assertEquals("10. FACTOR", items[30]);
		assertEquals("100", items[31]);
		scrollThenBack();
	}

	@Test
	public void job05_instructionsAreWrappedAndScroll() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.choose(2);
		textScreen(6);
		// The instructions come out as more than 15 lines, enough to need the scroll that
		// scrollThenBack checks.
		String[] items = items();
		assertEquals("HOW TO PLAY", items[0]);
		assertEquals("-", items[1]);
		assertTrue(items.length > 15);
		scrollThenBack();
	}

	@Test
	public void job06_aboutShowsTheGameAndFireGoesBack() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.choose(3);
		textScreen(5);
		// Only the first three lines are fixed; the rest of the about text is not checked.
		assertEquals(Arrays.asList("FEAR FACTOR", "VERSION 1.0", "-"), Arrays.asList(items()).subList(0, 3));
		// FIRE works here without any scrolling first.
		e.press(Emulator.FIRE);
		backAtMainMenu();
	}

	@Test
	public void job07_startGameLoadsThenShowsTheIntroAndFirePlays() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.choose(0);
		// By the time the intro state 7 shows, loading has finished, so the loading text and
		// Main.progress at 100 can be read afterwards.
		e.waitFor("the level intro", () -> e.gameState() == 7);
		assertEquals("LOADING", screen("loadingText"));
		assertEquals(100, e.getInt("Main.progress"));
		// lineX stays null until the intro text is laid out, so textLines is read only after it is
		// set.
		e.waitFor("the intro text, laid out", () -> screen("lineX") != null);
		String[] intro = (String[]) screen("textLines");
		// The 7:00 limit on the last line matches the timeLimit of 420 seconds that job09 reads.
		assertEquals("TIME LIMIT 7:00", intro[intro.length - 1]);
		assertTrue(intro[0].startsWith("DIVE 1."));
		e.press(Emulator.FIRE);
		e.waitFor("play", () -> e.gameState() == 0);
		assertEquals(1, e.getInt("GameScreen.levelNumber"));
	}

	@Test
	public void job08_levelSelectListsOpenLevelsWithoutBonusLevels() throws Exception {
		e = Emulator.start();
		e.call("Main", "saveCounter", 5); // levels 1 to 5 open, as completing level 4 leaves it
		e.toMainMenu();
		e.choose(0);
		// With more than one level open, START GAME leads to level select, menu state 11, instead
		// of straight to the intro.
		e.waitFor("level select", () -> e.menuState() == 11 && phase() == 6);
		assertEquals(Arrays.asList("LEVEL 1", "LEVEL 2", "LEVEL 3", "LEVEL 4", "BACK"), Arrays.asList(labels()));
		// BACK is the last of the five items, index 4.
		e.choose(4);
		backAtMainMenu();
		e.choose(0);
		e.waitFor("level select", () -> e.menuState() == 11 && phase() == 6);
		// The item index and GameScreen.levelNumber differ here: item 2 starts level number 4.
		e.choose(2);
		e.waitFor("the level intro", () -> e.gameState() == 7);
		assertEquals("the third open level is level 4", 4, e.getInt("GameScreen.levelNumber"));
	}

	@Test
	public void job09_playSwimBreatheAndTheTimer() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.toPlay();
		int x = e.diverX();
		// holdUntil keeps RIGHT down for as many frames as the diver needs to move more than 20
		// pixels.
		e.holdUntil(Emulator.RIGHT, "swimming right", () -> e.diverX() > x + 20);
		assertEquals(0, screenInt("facing"));
		// The surface is at a diver centre y of 30, the value the surface check below waits for.
		assertTrue("under water", e.diverY() > 30);
		int air = screenInt("air");
		assertTrue("air is used under water", air > 0);
		int left = e.diverX();
		// Key '1' moves the diver up and to the left at once, and turns facing from 0 to 1.
		e.holdUntil('1', "swimming up and left", () -> e.diverX() < left - 20);
		assertEquals(1, screenInt("facing"));
		e.holdUntil(Emulator.UP, "the surface", () -> e.diverY() == 30);
		// air counts up under water and back down while the diver breathes at the surface, so any
		// drop below the reading taken earlier is enough.
		e.waitFor("breathing at the surface", () -> screenInt("air") < air);
		// 420 seconds is the 7:00 shown on the intro.
		assertEquals(420, screenInt("timeLimit"));
		e.waitFor("the timer", () -> Emulator.intField(e.gameScreen(), "elapsedS") >= 1);
	}

	@Test
	public void job10_levelCompleteAtTheGateTalliesAndOpensTheNextLevel() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.toPlay();
		// Each steer call stops within 5 pixels of its point, or when play ends or 30 seconds
		// pass, so the points are visited one after another along a path through the level.
		e.steer(56, 214); // down to the key
		e.steer(250, 200); // over the oyster and the firing corner
		e.steer(250, 226); // down to the corridor
		e.steer(328, 226); // through its lock and door to the gate
		// Tally state 8 starts once the diver reaches the gate.
		e.waitFor("the tally", () -> e.gameState() == 8);
		// Only the first of the three keys was used on the way.
		assertArrayEquals(new byte[] {1, 0, 0}, (byte[]) screen("keyUsed"));
		// The tally runs air down to 0 while it adds to the score, so the score is checked only
		// after that.
		e.waitFor("the tally to end", () -> screenInt("air") == 0);
		assertTrue(e.getInt("GameScreen.score") > 0);
		e.press(Emulator.FIRE);
		e.waitFor("the next intro", () -> e.gameState() == 7);
		assertEquals(2, e.getInt("GameScreen.levelNumber"));
		// CNT stores the open levels as one letter counted from 'A', so finishing level 1 opens up
		// to level 2.
		assertEquals("C", e.record("CNT")); // 'A' + level 2
	}

	@Test
	public void job11_levelFailedRetriesWithALifeLessThenEnds() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.toPlay();
		// No key is pressed, so the diver stays put and runs out of air; deathTimer passing 20
		// means the death has been playing for some frames.
		e.waitFor("out of air", () -> screenInt("deathTimer") > 20);
		assertEquals("the death plays on the surface map", 0, new String((byte[]) e.get("GameScreen.mapData")).trim().length());
		// textLines is set a little after state 9 starts, so the wait covers both.
		e.waitFor("level failed", () -> e.gameState() == 9 && screen("textLines") != null);
		assertEquals(Arrays.asList("LEVEL FAILED", "", "YOU RAN OUT OF AIR!"), Arrays.asList((String[]) screen("textLines")));
		e.press(Emulator.FIRE);
		// FIRE on the failed screen goes straight to the intro, with lives down to 1.
		assertEquals(7, e.gameState());
		assertEquals(1, screenInt("lives"));
		e.press(Emulator.FIRE);
		e.waitFor("play again", () -> e.gameState() == 0);
		// mapData is row-major with 24 bytes to a row, so 2 + 2 * 24 = 50 is column 2 of row 2,
		// the same byte as after a fresh start of level 1.
		assertEquals(28, ((byte[]) e.get("GameScreen.mapData"))[2 + 2 * 24]); // level 1 again
		// With no lives left and air already at 390, the next failure ends the game instead of
		// retrying.
		Emulator.setField(e.gameScreen(), "lives", 0);
		Emulator.setField(e.gameScreen(), "air", 390);
		e.waitFor("level failed", () -> e.gameState() == 9);
		e.press(Emulator.FIRE);
		// The score is below the table's lowest, so the game goes straight to best scores, menu
		// state 4, with no name entry.
		e.waitFor("best scores: no score to enter", () -> e.menuState() == 4);
	}

	@Test
	public void job12_softKeyPausesAndTheMenuContinuesOrLeaves() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.toPlay();
		// SOFT1 opens the in-game menu, game state 5, whose items are checked next.
		e.press(Emulator.SOFT1);
		e.waitFor("the in-game menu", () -> e.gameState() == 5);
		assertEquals(Arrays.asList("CONTINUE", "EXIT"), Arrays.asList((String[]) Emulator.field(screen("menu"), "menuLabels")));
		// FIRE on CONTINUE, the first item, goes back to play.
		e.press(Emulator.FIRE);
		e.waitFor("play again", () -> e.gameState() == 0);
		MIDletBridge.getMIDletAccess().pauseApp(); // the host hides the game
		// Pausing the MIDlet opens the same in-game menu on its own.
		e.waitFor("the in-game menu", () -> e.gameState() == 5 && Emulator.intField(screen("menu"), "phase") == 6);
		// DOWN moves to EXIT, which the second FIRE takes.
		e.press(Emulator.DOWN);
		e.press(Emulator.FIRE); // the first FIRE after a pause is swallowed
		e.press(Emulator.FIRE);
		backAtMainMenu();
	}

	@Test
	public void job13_nameEntryBuildsTheNameAndStoresTheScore() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.toPlay();
		// 5000 beats the table's lowest score, so ending the game asks for a name.
		e.set("GameScreen.score", 5000);
		Emulator.setField(e.gameScreen(), "exit", 7); // as the game ends with no lives left
		e.waitFor("name entry", () -> e.menuState() == 7 && phase() == 6);
		// The letter wheel starts on index 0, which gives 'A'; index k stands for 'A' + k, as the
		// name built below assumes.
		e.press(Emulator.FIRE); // A
		e.press(Emulator.RIGHT);
		e.press(Emulator.RIGHT);
		e.press(Emulator.FIRE); // C
		// Trace: from C at index 2, three LEFTs give 1, 0 and then wrap to 28, the confirm mark.
		e.press(Emulator.LEFT);
		e.press(Emulator.LEFT);
		e.press(Emulator.LEFT); // '>' confirms
		e.press(Emulator.FIRE);
		assertEquals("two letters do not confirm", 6, phase());
		// One more LEFT gives 27, the delete mark.
		e.press(Emulator.LEFT);
		e.press(Emulator.FIRE); // '<' deletes the C
		assertEquals("A", Emulator.field(e.menu(), "playerName"));
		// Holding RIGHT from 27 passes 28, wraps to 0 and stops on the first index between 1 and
		// 26 reached.
		e.holdUntil(Emulator.RIGHT, "the wheel to repeat while held, past '>' on to a letter", () -> {
			int l = Emulator.intField(e.menu(), "letterIndex");
			return l > 0 && l < 27;
		});
		int letter = Emulator.intField(e.menu(), "letterIndex");
		assertTrue(letter > 0 && letter < 27);
		// Two FIREs add that letter twice, so the name is 'A' followed by two copies of it.
		e.press(Emulator.FIRE);
		e.press(Emulator.FIRE);
		// Stepping from the letter up to 28 takes 28 - letter presses, e.g. 23 from index 5,
		// landing on the confirm mark.
		for (int i = letter; i < 28; i++) {
			e.press(Emulator.RIGHT);
		}
		e.press(Emulator.FIRE);
		String name = "A" + (char) ('A' + letter) + (char) ('A' + letter);
		e.waitFor("best scores", () -> e.menuState() == 4);
		assertEquals(name, e.record("TPH"));
		// 5000 sits below 10000, 8000 and 6000 in the default table, so the new name lands at
		// index 3.
		assertEquals(name, ((String[]) e.get("Main.scoreNames"))[3]);
		assertTrue(e.record("PHI").contains(name));
	}

	@Test
	public void job14_endScrollsItsTextThenFireGoesToNameEntry() throws Exception {
		e = Emulator.start();
		// Set before the game starts, so the '0' skip and tally end at the end screen (menu state
		// 8) instead of the next intro that job17 reaches from level 1.
		e.set("GameScreen.levelNumber", 17);
		e.toMainMenu();
		e.toPlay();
		e.press('0');
		e.waitFor("the tally", () -> e.gameState() == 8);
		e.waitFor("the tally to end", () -> screenInt("air") == 0);
		e.press(Emulator.FIRE);
		e.waitFor("the end", () -> e.menuState() == 8);
		assertTrue(items()[0].startsWith("WELL DONE!"));
		int y = Emulator.intField(e.menu(), "menuY");
		// A falling menuY means the end text is scrolling up.
		e.waitFor("the text to scroll up", () -> Emulator.intField(e.menu(), "menuY") < y);
		e.waitFor("the notes falling", () -> phase() == 1);
		// The clone is needed because the game may move the notes inside the same array; comparing
		// that array with itself would always be equal and the wait below would time out.
		int[] notes = ((int[]) Emulator.field(e.menu(), "banknoteY")).clone();
		e.waitFor("the notes to fall", () -> !Arrays.equals(notes, (int[]) Emulator.field(e.menu(), "banknoteY")));
		e.press(Emulator.FIRE);
		e.waitFor("name entry", () -> e.menuState() == 7 && phase() == 6);
	}

	@Test
	public void job15_exitDestroysTheMidlet() throws Exception {
		e = Emulator.start();
		// Kept so the wait can tell when MIDletBridge has dropped this MIDlet.
		Object main = MIDletBridge.getCurrentMIDlet();
		e.toMainMenu();
		e.choose(5);
		e.waitFor("the MIDlet to be destroyed", () -> MIDletBridge.getCurrentMIDlet() != main);
		// Main clears its static canvas as it is destroyed.
		assertNull(e.get("Main.canvas"));
	}

	@Test
	public void job16_keySequencesOnTheMenus() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.keys("073667673"); // '0' starts each sequence afresh
		e.keys("02724463337");
		e.keys("03272329");
		e.keys("0337227837");
		// Each of the four sequences sets its own cheatDone flag.
		assertArrayEquals(new boolean[] {true, true, true, true}, (boolean[]) e.get("Menu.cheatDone"));
		assertEquals("R", e.record("CNT")); // 'A' + 17: every level open
		e.choose(0);
		e.waitFor("level select", () -> e.menuState() == 11 && phase() == 6);
		// Thirteen labels, with BACK last as in job08, leave twelve level items once every level
		// is open.
		assertEquals(13, labels().length);
		// FIRE takes the first item, and the intro follows.
		e.press(Emulator.FIRE);
		e.waitFor("the level intro", () -> e.gameState() == 7);
		e.press(Emulator.FIRE);
		e.waitFor("play", () -> e.gameState() == 0);
		assertTrue((Boolean) screen("fastMode"));
		Object scuba = e.get("Actor.tail");
		assertEquals(27, Emulator.intField(scuba, "kind"));
		// air has to climb to at least 5 before '*' can be seen to bring it back below 5.
		e.waitFor("air used", () -> screenInt("air") >= 5);
		e.press('*');
		assertTrue(screenInt("air") < 5);
		// '#' finishes the level and brings on the tally.
		e.press('#');
		e.waitFor("the tally", () -> e.gameState() == 8);
	}

	@Test
	public void job17_keyZeroSkipsTheLevel() throws Exception {
		e = Emulator.start();
		e.toMainMenu();
		e.toPlay();
		// '0' ends the level at once and sets gateOpening, as on reaching the gate.
		e.press('0');
		e.waitFor("the tally", () -> e.gameState() == 8);
		assertTrue((Boolean) screen("gateOpening"));
		e.press(Emulator.FIRE);
		// FIRE past the tally opens level 2, as when the gate is reached by swimming in job10.
		e.waitFor("the next intro", () -> e.gameState() == 7);
		assertEquals(2, e.getInt("GameScreen.levelNumber"));
	}
}
