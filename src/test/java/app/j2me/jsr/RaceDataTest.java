/*
 * Checks the readers for the game's data files and its list widgets against the test resources. It
 * covers locale lookup in the string table, menu selection and key repeat, list scrolling, byte
 * encoding round trips, tile-layer loading, and restarting music. The private state that public
 * methods do not expose is read through the reflective get helper.
 */
package app.j2me.jsr;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.AnimatedTileLayer;
import unnamed.BitmapFont;
import unnamed.BounceAnimator;
import unnamed.BufferedTileLayer;
import unnamed.ByteCodec;
import unnamed.MenuList;
import unnamed.MidiPlayer;
import unnamed.PhraseDictionary;
import unnamed.Sprite;
import unnamed.SpriteData;
import unnamed.WrappingListItem;

// The string table and a menu on the data files.
public class RaceDataTest
{
	@Before
	public void setUp() throws Exception
	{
		// Runs before every test, so each one starts from the same device preparation.
		Device.setUp();
	}

	@Test
	public void stringTableGivesEachLocaleItsText()
	{
		PhraseDictionary strings = new PhraseDictionary("/st.dat");
		assertEquals(2, strings.getEntryCount());
		assertEquals(0, strings.lookupIndex("en_uk".toCharArray()));
		// Page 2 is read under locale 0 and kept, so it can be compared after switching to locale
		// 1 and back.
		String play = new String(strings.getPageChars(2));
		assertEquals(1, strings.lookupIndex("es-es".toCharArray()));
		assertFalse(play.equals(new String(strings.getPageChars(2))));
		assertFalse(new String(strings.getValue(0)).equals(new String(strings.getValue(1))));
		assertTrue(strings.splitLines(93).length > 0);
		assertEquals(0, strings.lookupIndex("fr_fr".toCharArray())); // unknown locale: the first
		assertEquals(play, new String(strings.getPageChars(2)));
		// After the fall-back to locale 0, entry 78 splits into lines whose first is the English
		// text.
		assertEquals("Race seven rivals over three laps.", strings.splitLines(78)[0]);
	}

	@Test
	public void menuListSelectsByValue()
	{
		MenuList menu = new MenuList(new BitmapFont("/fm.bmf"), 8, 176, 100, false, 0);
		menu.setAnimators(new BounceAnimator(0), new BounceAnimator(1), new BounceAnimator(0, 1));
		menu.addItem("Easy".toCharArray(), 10);
		menu.addItem("Normal".toCharArray(), 20);
		menu.addItem("Hard".toCharArray(), 30);
		menu.place(88, 50, Graphics.TOP | Graphics.HCENTER);
		menu.resetScroll();
		// Selection is by item value, not index: 30 picks the third item, "Hard".
		menu.select(30, true);
		assertEquals(30, menu.getSelected());
		// The first flag moves up one item, from 30 to 20.
		menu.handleKey(true, false, false, false);
		assertEquals(20, menu.getSelected());
		menu.handleKey(true, false, false, false); // held: waits for the repeat delay
		assertEquals(20, menu.getSelected());
		// Releasing every key clears the repeat wait, so the next press moves at once.
		menu.handleKey(false, false, false, false);
		menu.handleKey(true, false, false, false);
		assertEquals(10, menu.getSelected());
		menu.handleKey(false, false, false, false);
		menu.handleKey(true, false, false, false); // no wrapping past the top
		assertEquals(10, menu.getSelected());
		menu.select(99, true); // no such value: unchanged
		assertEquals(10, menu.getSelected());
	}

	// a private field of a class of the game, as the tests read it (RacingTest too)
	static Object get(Class<?> c, Object o, String name) throws Exception
	{
		// getDeclaredField finds only fields declared by c itself, not inherited ones, so callers
		// name the declaring class. A primitive field comes back boxed, so assertEquals(3, ...)
		// compares Integers.
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	@Test
	public void wrappingListKeepsItsSpacingAndWrapsWhenAsked() throws Exception
	{
		BitmapFont font = new BitmapFont("/fm.bmf");
		// The height is three text lines plus 18, and the list must still count 3 visible rows.
		WrappingListItem list = new WrappingListItem(font, 5, 176, font.lineHeight * 3 + 18, true, 6);
		assertEquals(3, get(Sprite.class, list, "visibleRows"));
		for (int i = 0; i < 5; i++)
			list.addText("row".toCharArray(), 0, 3);
		list.place(88, 0, Graphics.TOP | Graphics.HCENTER);
		// Up from the top of the five rows wraps, because the list was built with wrapping on;
		// scrollTop then reads 4, the index of the last row.
		list.handleKey(true, false, false, false);
		assertEquals(4, get(Sprite.class, list, "scrollTop"));
	}

	// records: each count asked for is read and written, no more
	@Test
	public void byteCodecTakesTheGivenCounts()
	{
		boolean[] flags = new boolean[4];
		ByteCodec.getBooleans(new byte[] { 0, 1, 0, 1 }, 0, flags, 4);
		assertArrayEquals(new boolean[] { false, true, false, true }, flags);
		int[] shorts = new int[3];
		// Each short is two bytes, high byte first, and signed: {0,1} is 1, {0,2} is 2 and {-1,-1}
		// is -1.
		ByteCodec.getShorts(new byte[] { 0, 1, 0, 2, -1, -1 }, 0, shorts, 3);
		assertArrayEquals(new int[] { 1, 2, -1 }, shorts);
		int[][] matrix = { { 1, 2 }, { 3, 4 } }, back = new int[2][2];
		// The bytes returned by putByteMatrix go straight into getByteMatrix, so a 2x2 matrix must
		// survive the round trip.
		ByteCodec.getByteMatrix(ByteCodec.putByteMatrix(new byte[4], 0, matrix, 2, 2), 0, back, 2, 2);
		assertArrayEquals(matrix, back);
	}

	// background layers take the size, layers and buffer asked for, and byte cells of type 2
	@Test
	public void backgroundLayersTakeTheirSizeBufferAndCellTypes() throws Exception
	{
		Image image = Image.createImage(16, 8);
		SpriteData[] sprites = { new SpriteData(), new SpriteData() };
		BufferedTileLayer a = new BufferedTileLayer(4, 2, 16, 8, image, sprites, false, null, true);
		BufferedTileLayer b = new BufferedTileLayer(4, 2, 16, 8, image, sprites, false, null, true);
		// Two layers built with the same arguments must not share one buffer.
		assertNotSame(get(BufferedTileLayer.class, a, "currentBuffer"), get(BufferedTileLayer.class, b, "currentBuffer"));
		a.load(new DataInputStream(new ByteArrayInputStream(new byte[] { 2, 1, 2, 1, 0 })));
		// With the cell type 2 that the stream's first byte asks for, tile [0][0] reads as 1.
		assertEquals(1, ((short[][]) get(BufferedTileLayer.class, a, "tiles"))[0][0]);
		AnimatedTileLayer c = new AnimatedTileLayer(8, 4, 16, 8, 3, image, sprites, false, null, false);
		// The cells are indexed [layer][row][column]: 3 layers of 4 rows by 8 columns, taken from
		// the arguments 3, 4 and 8.
		short[][][] cells = (short[][][]) get(AnimatedTileLayer.class, c, "tileIndices");
		assertEquals(3, cells.length);
		assertEquals(4, cells[0].length);
		assertEquals(8, cells[0][0].length);
	}

	// sound: a looping tune whose player was closed starts again
	@Test
	public void loopingTuneRestartsAfterItsPlayerClosed() throws Exception
	{
		MidiPlayer midi = MidiPlayer.getInstance();
		midi.setEnabled(true, false);
		assertTrue(midi.play("/a.mid", true));
		javax.microedition.media.Player player = (javax.microedition.media.Player) get(MidiPlayer.class, midi, "player");
		// The player is closed behind MidiPlayer's back; play must build a new one, which
		// assertNotSame checks.
		player.close();
		assertTrue(midi.play("/a.mid", true));
		assertNotSame(player, get(MidiPlayer.class, midi, "player"));
		// Ends the playback that this test began.
		midi.release(true);
	}
}
