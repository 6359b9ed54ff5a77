package app.j2me.jsr;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.BounceAnimator;
import unnamed.ByteCodec;
import unnamed.MenuList;
import unnamed.PhraseDictionary;
import unnamed.SpriteData;
import unnamed.TrackRenderer;

// The string table, the race on /0.trk as RaceCanvas builds it (default perspective renderer), a menu and kart bodies.
public class RaceDataTest
{
	private TrackMap renderer;
	private KartRace race;
	private final int[] controls = { -1, -1, -1, -1, -1, -1, -1, -1 };
	private final KartSetup[] players = new KartSetup[8];

	@Before
	public void setUp() throws Exception
	{
		Device.setUp();
		for (int i = 0; i < 8; i++)
			players[i] = new KartSetup(i);
	}

	// as RaceCanvas.loadKarts with Render-Defaults 1000 on a 176x220 view (horizon 82)
	private void newRace() throws Exception
	{
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ksb.dat"));
		assertEquals(10, in.readByte());
		assertEquals(10, in.readByte());
		byte[][] stats = new byte[10][10];
		for (int i = 0; i < 10; i++)
			in.readFully(stats[i]);
		renderer = new TrackRenderer(176, 220, 82, false, 0, in, true);
		RaceListener hud = new RaceListener(new BitmapFont("/fm.bmf"), new BitmapFont("/cm.bmf"), 176, 220);
		race = new KartRace(renderer, hud, stats);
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
	public void eightAiKartsFinishTheRace() throws Exception
	{
		newRace();
		race.loadTrack("/0.trk");
		KartSetup.initPlayers(players, 0, 8, 8);
		race.startRace(8, players, 0, 3, true, true);
		Graphics g = Image.createImage(176, 220).getGraphics();
		for (int frame = 0; frame < 16 * 60 * 5 && race.getFinishedCount() < 8; frame++) {
			race.updateFrame(controls, true);
			race.render(0);
			renderer.paint(g, 0, 0);
		}
		assertEquals(8, race.getFinishedCount());
		for (int k = 0; k < 8; k++) {
			assertEquals(3, race.getKartStat(2, k));
			assertTrue(0 < race.getLapTime(k, 0));
			assertTrue(race.getLapTime(k, 0) < race.getLapTime(k, 1));
			assertTrue(race.getLapTime(k, 1) < race.getLapTime(k, 2));
		}
		int[] info = race.getKartInfo(new int[9], race.getSortedKartKey(0));
		assertEquals(0, info[1]); // the winner ranks first
	}

	// progress is measured through the section map: the AI karts only ever gain on a parked kart
	@Test
	public void sectionMapOrdersKartsByProgress() throws Exception
	{
		newRace();
		race.loadTrack("/0.trk");
		players[0].reset(0, true, 0);
		KartSetup.initPlayers(players, 1, 8, 8);
		race.startRace(8, players, 0, 3, true, true);
		controls[0] = 0;
		int rank = -1;
		boolean lapped = false;
		for (int frame = 0; frame < 16 * 60 * 2 && !lapped; frame++) {
			race.updateFrame(controls, false);
			race.render(0);
			assertTrue(race.getKartStat(1, 0) >= rank);
			rank = race.getKartStat(1, 0);
			lapped = true;
			for (int k = 1; k < 8; k++)
				lapped &= race.getKartStat(2, k) >= 1;
		}
		assertTrue(lapped);
		assertEquals(7, rank);
		assertEquals(0, race.getKartStat(2, 0));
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

	@Test
	public void startRaceSwapsKartBodiesBySavedRanges() throws Exception
	{
		newRace();
		int[] bodies = new int[10];
		int[] states = new int[10];
		for (int i = 0, n = 0; i < 128; i++)
			if ((renderer.getSpriteState(i) >> 13 & 15) == 3) {
				bodies[n] = i;
				states[n++] = renderer.getSprite(i).state;
			}
		race.loadTrack("/0.trk");
		for (int j = 0; j < 8; j++)
			players[j].reset(9 - j, false, j);
		race.startRace(8, players, 0, 3, true, true);
		for (int j = 0; j < 8; j++) {
			SpriteData body = renderer.getSprite(bodies[j]);
			assertEquals(states[9 - j], body.state);
			assertTrue(body.getFrame() - (states[9 - j] >>> 21) < 16); // the rotation frame on the new body
		}
		assertTrue(states[9] != states[0]);

		// an animated definition keeps its sequence through saveRange / setValues
		SpriteData a = new SpriteData(), b = new SpriteData();
		a.setValues(5 << 21 | 4096, 2 << 8 | 3);
		byte[] buf = new byte[8];
		a.saveRange(buf, 0);
		b.setValues(ByteCodec.getInt(buf, 0), ByteCodec.getInt(buf, 4));
		assertEquals(3, b.frameCount);
		for (int i = 0; i < 5; i++) {
			a.refresh();
			b.refresh();
		}
		assertEquals(a.getFrame(), b.getFrame());
		assertEquals(7, b.getFrame());
	}
}
