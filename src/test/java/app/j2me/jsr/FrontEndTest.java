/*
 * Each test builds a new RaceCanvas on one shared Stub, with MicroEmulator's in-memory record
 * store wiped before every test. Frames are stepped by calling run() directly, and key or pointer
 * events are injected between frames. Private fields are read through reflection, and screens are
 * identified by their numeric state values. Saved progress is seeded by writing records before
 * boot, then checked by calling game.stop() and reading the records back.
 */
package app.j2me.jsr;

import static org.junit.Assert.*;

import java.lang.reflect.Field;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

import unnamed.FlatRenderer;

// The front end as a user drives it: RaceCanvas's own states from boot, keys and taps, records across restarts.
public class FrontEndTest
{
	/**
	 * These are device key codes as the emulated device reports them; the cheat test passes -3
	 * (left) inline.
	 */
	private static final int UP = -1, DOWN = -2, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
	/**
	 * The Stub is created once and kept across tests, because only the canvas needs to be fresh
	 * for each boot.
	 */
	private static Stub midlet;
	private RaceCanvas game;

	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
		if (midlet == null)
			midlet = new Stub();
		// listRecordStores returns null when no store exists, so that case is turned into an empty
		// array.
		for (String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores())
			RecordStore.deleteRecordStore(name);
	}

	private static Object get(Object o, String name) throws Exception
	{
		// The field is looked up on RaceCanvas only, so get works only on the canvas and not on
		// other objects.
		Field f = RaceCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private int state() throws Exception
	{
		return (Integer) get(game, "state");
	}

	private byte[] prefs() throws Exception
	{
		return (byte[]) get(game, "prefs");
	}

	/** A new start of the game, run frame by frame until the language choice or the main menu. */
	private RaceCanvas boot() throws Exception
	{
		return boot(6);
	}

	private RaceCanvas boot(int until) throws Exception
	{
		game = new RaceCanvas(0, 0, midlet);
		// The loop stops once state reaches until or equals 1, or after 300 frames. With the
		// default of 6, both the language choice (18) and the main menu (6) end it. boot(5) stops
		// sooner, for tests that only read fields set while loading.
		for (int i = 0; i < 300 && state() < until && state() != 1; i++)
		{
			game.run();
			Thread.sleep(10);
		}
		return game;
	}

	/** Presses and releases each key, a few frames apart (Sprite repeats held keys after 3 frames). */
	private void keys(int... codes) throws Exception
	{
		for (int code : codes)
		{
			game.keyPressed(code);
			game.run();
			game.keyReleased(code);
			// Four idle frames pass the three-frame repeat delay with the key already released, so
			// the next press counts as a new one.
			for (int i = 0; i < 4; i++)
				game.run();
		}
	}

	private static void write(String name, byte[] data) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, true);
		// setUp deleted every store, so this first addRecord gets record id 1, which read fetches.
		// Writing the same name twice without setUp would add a second record.
		store.addRecord(data, 0, data.length);
		store.closeRecordStore();
	}

	private static byte[] read(String name) throws Exception
	{
		RecordStore store = RecordStore.openRecordStore(name, false);
		byte[] data = store.getRecord(1);
		store.closeRecordStore();
		return data;
	}

	@Test
	public void firstRunAsksLanguageWhichSwitchesAtOnceAndIsKeptAfterQuit() throws Exception
	{
		boot();
		// With no prefs record the game opens on the language choice (18). DOWN then FIRE picks
		// the second entry, and page 2 changes at once.
		assertEquals(18, state());
		String english = new String(((unnamed.PhraseDictionary) get(game, "strings")).getPageChars(2));
		keys(DOWN, FIRE);
		assertEquals(6, state());
		String spanish = new String(((unnamed.PhraseDictionary) get(game, "strings")).getPageChars(2));
		assertNotEquals(english, spanish);
		keys(DOWN, DOWN, DOWN, DOWN, FIRE);
		assertEquals(14, state());
		// RSK on the quit prompt (14) returns to the menu, and the game keeps running.
		keys(RSK);                                   // declined: back to the menu, still running
		assertEquals(6, state());
		// Confirming quit stops the game. The next boot then skips the language choice and keeps
		// the chosen text, which proves the choice was saved.
		keys(DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);
		assertFalse(game.isRunning());
		boot();
		assertEquals(6, state());
		assertEquals(spanish, new String(((unnamed.PhraseDictionary) get(game, "strings")).getPageChars(2)));
	}

	@Test
	public void mainMenuOpensEachScreenAndAboutNamesVersionAndDistributor() throws Exception
	{
		// These system properties feed the about texts, and the finally block clears them so later
		// tests do not see them.
		System.setProperty("MIDlet-Version", "7.7.7");
		System.setProperty("Distributed-By", "Someone");
		try
		{
			boot();
			keys(FIRE);                              // English
			int[] expected = { 7, 11, 12, 13 };
			for (int i = 0; i < 4; i++)
			{
				// Item i is reached by i DOWNs from the top row, so the test expects the menu to
				// reopen on its first row each time. Items 0 and 1 are left with RSK, items 2 and
				// 3 with LSK.
				for (int d = 0; d < i; d++)
					keys(DOWN);
				keys(FIRE);
				assertEquals(expected[i], state());
				keys(i < 2 ? RSK : LSK);
				assertEquals(6, state());
			}
			assertTrue(new String((char[]) get(game, "versionText")).endsWith(" 7.7.7"));
			assertTrue(new String((char[]) get(game, "distributorText")).endsWith(" Someone"));
		}
		finally
		{
			System.clearProperty("MIDlet-Version");
			System.clearProperty("Distributed-By");
		}
	}

	@Test
	public void optionsAreStoredAndRendererBorderTakeEffectOnNextStart() throws Exception
	{
		boot();
		keys(FIRE, DOWN, FIRE);                      // language English, Options
		assertEquals(11, state());
		keys(FIRE, DOWN, FIRE);                      // difficulty: Normal -> Hard
		assertEquals(11, state());
		keys(DOWN, FIRE, DOWN, FIRE);                // sound: On (silent device, nothing fails)
		assertEquals(11, state());
		keys(DOWN, DOWN, DOWN, DOWN, FIRE);          // advanced
		keys(FIRE, UP, FIRE);                        // view: top-down
		assertEquals(26, state());
		keys(LSK, DOWN, DOWN, FIRE, DOWN, FIRE, LSK); // border 10 %
		assertEquals(20, state());
		byte[] p = prefs();
		// After these choices the prefs hold p[1]=2, p[2]=3, p[5]=0 and p[7]=1; the defaults
		// checked later put p[5] back to 1 and p[7] to 0.
		assertEquals(2, p[1]);
		assertEquals(3, p[2]);
		assertEquals(0, p[5]);
		assertEquals(1, p[7]);
		// The view choice is stored at once but only takes effect on the next start.
		assertFalse(get(game, "renderer") instanceof FlatRenderer);
		game.stop();
		boot();
		assertEquals(6, state());
		assertTrue(get(game, "renderer") instanceof FlatRenderer);
		// A 10 % border takes a tenth off the width; for example, width 240 gives 240 - 24 = 216.
		assertEquals(game.getWidth() - game.getWidth() / 10, get(game, "viewWidth"));
		keys(DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, DOWN, DOWN, DOWN, DOWN, FIRE, FIRE);  // advanced, defaults, OK
		assertEquals(26, state());
		assertEquals(1, prefs()[5]);
		assertEquals(0, prefs()[7]);
	}

	@Test
	public void eraseRecordsOnlyWhenConfirmedAndStopSavesThem() throws Exception
	{
		String[] names = { "best", "keys", "finish", "trials" };
		byte[][] records = { { 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 7 }, { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 },
				new byte[30], { 1, 0, 0, 0, 0, 0, 0, 0, 0, 1 } };
		records[2][29] = 3;
		for (int i = 0; i < 4; i++)
			write(names[i], records[i]);
		boot();
		keys(FIRE, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE);
		// State 19 is the erase confirmation. Declining returns to Options (11), and stop() writes
		// back the four records unchanged.
		assertEquals(19, state());
		keys(RSK);                                   // declined
		assertEquals(11, state());
		game.stop();
		for (int i = 0; i < 4; i++)
			assertArrayEquals(records[i], read(names[i]));
		// This step confirms the erase on the same canvas after stop(). A second stop() then
		// leaves best, finish and trials zeroed, and keys as twelve -1 bytes.
		keys(DOWN, DOWN, DOWN, FIRE, FIRE);
		assertEquals(11, state());
		game.stop();
		assertArrayEquals(new byte[20], read("best"));
		assertArrayEquals(new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 }, read("keys"));
		assertArrayEquals(new byte[30], read("finish"));
		assertArrayEquals(new byte[10], read("trials"));
	}

	@Test
	public void lockedKartIsRefusedAndCupAndTrackSelectShowRecords() throws Exception
	{
		byte[] keys = { -1, -1, -1, 0, 5, -1, -1, 0, -1, -1, -1, 0 };  // 5 keys in the bronze cup at Normal
		write("keys", keys);
		write("best", new byte[] { 0, 0, 0, 96, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		write("finish", new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		write("trials", new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0 });
		boot();
		keys(FIRE, FIRE, FIRE);                      // English, Play, Practice
		assertEquals(8, state());
		keys(DOWN, DOWN);                            // the first locked kart (9)
		// Two DOWNs from the first kart land on index 8, the first locked kart. FIRE there keeps
		// state 8, while UP then FIRE advances to the cup screen (9).
		assertEquals(8, get(game, "kart"));
		keys(FIRE);
		assertEquals(8, state());
		keys(UP, FIRE);
		assertEquals(9, state());
		// Characters 2 and 3 of keysText show the seeded 5 keys as the fullwidth digits zero and
		// five.
		assertEquals("\uff10\uff15", new String((char[]) get(game, "keysText"), 2, 2));
		keys(DOWN, DOWN, DOWN, FIRE);                // bonus cup, locked
		assertEquals(9, state());
		keys(UP, UP, UP, FIRE, DOWN);                // bronze cup, second track
		assertEquals(10, state());
		char[] best = (char[]) get(game, "bestTimeChars");
		assertEquals('\u00b2', best[0]);             // silver medal
		assertEquals('\uff4c', best[11]);            // ghost mark
		// The seeded records make the second bronze track show a medal mark first, a ghost mark at
		// index 11, and at least one fullwidth digit in the time between.
		assertTrue(new String(best, 2, 8).matches(".*[\uff11-\uff19].*"));
	}

	@Test
	public void keysUnlockKartsAndBonusCupByDifficulty() throws Exception
	{
		boot(5);
		int needed = (Integer) get(game, "keysToUnlock");
		int[][] expected = { { 9, 0 }, { 10, 0 }, { 10, 1 } };
		for (int difficulty = 0; difficulty < 3; difficulty++)
		{
			// setUp is called again to wipe the stores, so each boot reads only the keys record
			// written just before it.
			setUp();
			byte[] keys = { -1, -1, -1, 0, -1, -1, -1, 0, -1, -1, -1, 0 };
			// The group of four reads needed+1, 0, -1, 0, which sums to needed. Lowering the first
			// byte to needed makes the sum needed-1, and only 8 karts stay unlocked.
			keys[difficulty * 4] = (byte) (needed + 1);  // with the unplayed cup's -1: exactly enough
			keys[difficulty * 4 + 1] = 0;
			write("keys", keys);
			boot(5);
			assertEquals(expected[difficulty][0], get(game, "unlockedKarts"));
			assertEquals(expected[difficulty][1] == 1, get(game, "bonusUnlocked"));
			keys[difficulty * 4] = (byte) needed;        // one key short
			setUp();
			write("keys", keys);
			boot(5);
			assertEquals(8, get(game, "unlockedKarts"));
		}
	}

	@Test
	public void keySequenceCheatUnlocksEverythingAndShowsTheTestItem() throws Exception
	{
		boot();
		keys(FIRE, DOWN, DOWN, FIRE);                // English, Instructions
		// The cheat is typed on the Instructions screen: left, right, up, down, fire, then the
		// keys '1' and '3'.
		keys(-3, RIGHT, UP, DOWN, FIRE, '1', '3');   // left right up down fire A B
		assertEquals(10, get(game, "unlockedKarts"));
		assertEquals(true, get(game, "bonusUnlocked"));
		keys(DOWN, FIRE);
		assertEquals(11, state());
		// The sixth Options row exists only after the cheat, and choosing it starts the demo.
		keys(DOWN, DOWN, DOWN, DOWN, DOWN, FIRE);    // test item: the demo
		assertEquals(true, get(game, "demoMode"));
	}

	@Test
	public void corruptedPrefsAreReplacedByDefaults() throws Exception
	{
		boot();
		keys(DOWN, FIRE);                            // Spanish
		prefs()[5] = 0;
		game.stop();
		RecordStore store = RecordStore.openRecordStore("prefs", false);
		byte[] saved = store.getRecord(1);
		// Flipping one bit of byte 8 makes the game discard the whole prefs record. The next boot
		// shows the language choice again with default values.
		saved[8] ^= 1;                               // one bit flipped
		store.setRecord(1, saved, 0, saved.length);
		store.closeRecordStore();
		boot();
		assertEquals(18, state());
		assertEquals(1, prefs()[5]);
		assertEquals(0, prefs()[8]);
	}

	@Test
	public void tappingMenuRowsAndSoftKeyLabelsActsLikeKeys() throws Exception
	{
		boot();
		keys(FIRE);
		// This tap point is three quarters of a font height below centerY; for example, 160 + 16 *
		// 3 / 4 = 172 selects the second row. The tap near the bottom-right corner then hits the
		// right soft-key label.
		int row = (Integer) get(game, "centerY") + (Integer) get(game, "menuFontHeight") * 3 / 4;  // second row: Options
		game.pointerPressed(game.getWidth() / 2, row);
		game.pointerReleased(game.getWidth() / 2, row);
		game.run();
		assertEquals(11, state());
		game.pointerPressed(game.getWidth() - 4, game.getHeight() - 4);
		game.pointerReleased(game.getWidth() - 4, game.getHeight() - 4);
		game.run();
		assertEquals(6, state());
	}

	@Test
	public void tournamentRunsThreeTracksAddsPointsAndEndsInStandings() throws Exception
	{
		boot();
		keys(FIRE, FIRE, DOWN, FIRE, FIRE, FIRE);    // English, Play, Tournament, first kart, bronze cup
		KartSetup[] players = (KartSetup[]) get(game, "players");
		// These are the points for places 1 to 8; winning all three races gives 9 * 3 = 27.
		int[] table = { 9, 6, 4, 2, 1, 0, 0, 0 }, points = new int[8];
		for (int t = 0; t < 3; t++)
		{
			// FIRE is pressed until the race screen (28) is reached, with at most 50 presses, to
			// get through loading and the start.
			for (int i = 0; i < 50 && state() != 28; i++)
				keys(FIRE);                          // loading, then start
			assertEquals(t, get(game, "track"));
			KartRace race = (KartRace) get(game, "race");
			// finishRace ends the race at once, and the next run() lets the canvas notice the
			// player's finish.
			race.finishRace();
			game.run();                              // the player's last lap is done
			keys(FIRE, FIRE, FIRE);                  // lap times, results, points of this race
			assertEquals(36, state());
			for (int p = 0; p < 8; p++)
				points[race.getKartAtPlace(p)] += table[p];
			for (int i = 0; i < 8; i++)
				assertEquals(points[i], players[i].points);
			keys(FIRE);
		}
		assertEquals(37, state());
		assertEquals(27, points[0]);                 // the player won all three, so the cup's keys are kept
		game.stop();
		// After the cup, the only byte of the keys record that changes is byte 4, from -1 to 0.
		assertArrayEquals(new byte[] { -1, -1, -1, 0, 0, -1, -1, 0, -1, -1, -1, 0 }, read("keys"));
	}
}
