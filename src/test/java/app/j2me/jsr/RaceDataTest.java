package app.j2me.jsr;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.BounceAnimator;
import unnamed.MenuList;
import unnamed.PhraseDictionary;

// The string table and a menu on the data files.
public class RaceDataTest
{
	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
	}

	@Test
	public void stringTableGivesEachLocaleItsText()
	{
		PhraseDictionary strings = new PhraseDictionary("/st.dat");
		assertEquals(2, strings.getEntryCount());
		assertEquals(0, strings.lookupIndex("en_uk".toCharArray()));
		String play = new String(strings.getPageChars(2));
		assertEquals(1, strings.lookupIndex("es-es".toCharArray()));
		assertFalse(play.equals(new String(strings.getPageChars(2))));
		assertFalse(new String(strings.getValue(0)).equals(new String(strings.getValue(1))));
		assertTrue(strings.splitLines(93).length > 0);
		assertEquals(0, strings.lookupIndex("fr_fr".toCharArray())); // unknown locale: the first
		assertEquals(play, new String(strings.getPageChars(2)));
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
		menu.select(30, true);
		assertEquals(30, menu.getSelected());
		menu.handleKey(true, false, false, false);
		assertEquals(20, menu.getSelected());
		menu.handleKey(true, false, false, false); // held: waits for the repeat delay
		assertEquals(20, menu.getSelected());
		menu.handleKey(false, false, false, false);
		menu.handleKey(true, false, false, false);
		assertEquals(10, menu.getSelected());
		menu.handleKey(false, false, false, false);
		menu.handleKey(true, false, false, false); // no wrapping past the top
		assertEquals(10, menu.getSelected());
		menu.select(99, true); // no such value: unchanged
		assertEquals(10, menu.getSelected());
	}
}
