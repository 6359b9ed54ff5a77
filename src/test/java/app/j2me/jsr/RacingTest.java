package app.j2me.jsr;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

import unnamed.BitmapFont;
import unnamed.ByteCodec;
import unnamed.ByteStore;
import unnamed.FlatRenderer;
import unnamed.Rotating3DSpriteScene;
import unnamed.SpriteData;
import unnamed.TrackRenderer;
import unnamed.Vector2;

// Races through KartRace as RaceCanvas drives them: every renderer, a driven practice race, the time-trial ghost,
// then the rules they rest on (start line, power-up awards, stuck karts, tournament standings).
public class RacingTest
{
	/**
	 * All three renderer kinds are held through this one type.
	 */
	private TrackMap renderer;
	private KartRace race;
	private Agent[] karts;
	private Vector2[][] lanes;
	private final KartSetup[] players = new KartSetup[8];
	private final Graphics g;

	public RacingTest() throws Exception
	{
		Device.setUp();
		g = Image.createImage(176, 220).getGraphics();
	}

	@Before
	public void setUp()
	{
		for (int i = 0; i < 8; i++)
			players[i] = new KartSetup(i);
	}

	// as RaceCanvas.loadKarts (prefs[5] = kind, prefs[6] = background) on a 176x220 view with border 0 (horizon 82)
	private void newRace(int kind, int background) throws Exception
	{
		// A header short comes before ten rows of ten stat bytes, and the rest of the same stream
		// feeds the renderer, so these reads must keep this order.
		DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/ksb.dat"));
		byte[][] stats = new byte[10][10];
		assertEquals(0x0a0a, in.readShort());
		for (int i = 0; i < 10; i++)
			in.readFully(stats[i]);
		// Kind 0 is flat, 1 and 2 are TrackRenderer (2 sets its flag), 3 to 6 are the 3D scene
		// with modes 0 to 3.
		renderer = kind == 0 ? new FlatRenderer(176, 220, background, in, true)
				: kind < 3 ? new TrackRenderer(176, 220, 82, kind == 2, background, in, true)
				: new Rotating3DSpriteScene(176, 220, kind - 3, background, in, true);
		race = new KartRace(renderer, new RaceListener(new BitmapFont("/fm.bmf"), new BitmapFont("/cm.bmf"), 176, 220), stats);
		race.loadTrack("/0.trk");
		karts = (Agent[]) field("karts");
		lanes = (Vector2[][]) field("lanePaths");
	}

	private Object field(String name) throws Exception
	{
		Field f = KartRace.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(race);
	}

	private void set(String name, int value) throws Exception
	{
		Field f = KartRace.class.getDeclaredField(name);
		f.setAccessible(true);
		f.setInt(race, value);
	}

	// the keys a player presses to follow the racing line: 4 = up, 1 = left, 2 = right
	private int keysFor(Agent k)
	{
		// Before the first target is chosen (negative index), lane point 0 is aimed at.
		Vector2 t = lanes[3][k.targetIndex < 0 ? 0 : k.targetIndex];
		// Angles use 256 units per turn: atan2 * 128 / PI maps -PI..PI to -128..128, and angle >>
		// 16 takes the whole part of the 16.16 heading.
		double d = (Math.atan2(t.y - k.pos.y, t.x - k.pos.x) * 128 / Math.PI - (k.angle >> 16)) % 256;
		// Java's % keeps the sign, so adding 384 makes the value positive before folding into
		// -128..127; for example 200 becomes 584 % 256 - 128 = -56.
		d = (d + 384) % 256 - 128;
		// A dead zone of 6 units either side keeps the kart from steering left and right on every
		// frame.
		return 4 | (d > 6 ? 2 : d < -6 ? 1 : 0);
	}

	private void frame(int[] controls, boolean collisions)
	{
		race.updateFrame(controls, collisions);
		race.render(0);
		renderer.paint(g, 0, 0);
	}

	// each renderer choice with a background kind races to the end, the player's kart boosting on the way (floor scrolled)
	@Test
	public void everyRendererRunsARaceToTheEnd() throws Exception
	{
		// Karts 1 to 7 get -1; only kart 0 takes key bits from keysFor.
		int[] controls = { 0, -1, -1, -1, -1, -1, -1, -1 };
		for (int kind = 0; kind < 7; kind++) {
			// kind & 3 cycles the four backgrounds across the seven renderers.
			newRace(kind, kind & 3);
			players[0].reset(kind, true, 7);
			KartSetup.initPlayers(players, 1, 8, 8);
			race.startRace(8, players, 0, 3, true, true);
			boolean boosted = false;
			// The 3840-frame cap makes a stalled race fail the assert instead of hanging.
			for (int f = 0; f < 16 * 60 * 4 && race.getFinishedCount() < 8; f++) {
				controls[0] = keysFor(karts[0]);
				frame(controls, true);
				boosted |= karts[0].boostTime > 1;
			}
			assertEquals("renderer " + kind, 8, race.getFinishedCount());
			assertTrue("renderer " + kind, boosted);
		}
	}

	// practice: the player steers by keys past seven AI karts, laps count at the line, the order is final
	@Test
	public void keyDrivenPracticeRaceFinishesInOrder() throws Exception
	{
		newRace(1, 0);
		players[0].reset(3, true, 7);
		KartSetup.initPlayers(players, 1, 8, 8);
		race.startRace(8, players, 0, 3, true, true);
		int[] controls = { 0, -1, -1, -1, -1, -1, -1, -1 };
		int lap = 0;
		for (int f = 0; f < 16 * 60 * 3 && race.getKartStat(2, 0) < 3; f++) {
			controls[0] = keysFor(karts[0]);
			frame(controls, true);
			int now = race.getKartStat(2, 0);
			if (now != lap) {
				assertEquals(lap + 1, now);
				// On the frame a lap is counted, its stored time is the race clock minus one.
				assertEquals(race.getKartStat(0, 0) - 1, race.getLapTime(0, lap));
				lap = now;
			}
		}
		assertEquals(3, lap);
		assertTrue(race.getFinishedCount() < 8);
		race.finishRace(); // the rest are placed by the distance they covered
		// finishRace alone does not raise the finished count; one more frame places the rest.
		race.updateFrame(new int[] { -1, -1, -1, -1, -1, -1, -1, -1 }, true); // as the lap-times screen does
		assertEquals(8, race.getFinishedCount());
		int[] info = new int[9];
		for (int p = 0; p < 8; p++) {
			int k = race.getKartAtPlace(p);
			assertEquals(p, race.getKartInfo(info, k)[1]);
			assertEquals(3, info[2]);
			if (p > 0)
				assertTrue(race.getLapTime(race.getKartAtPlace(p - 1), 2) <= race.getLapTime(k, 2));
		}
	}

	// time trial: the recorded run, stored as RaceCanvas.saveGhost does, replays as a ghost with the same laps
	@Test
	public void recordedGhostReplaysTheSameLaps() throws Exception
	{
		newRace(0, 0);
		players[0].reset(2, true, -1);
		race.startRace(1, players, 0, 3, false, false);
		// One input byte per frame; the ghost record puts kart and lap count in bytes 0 and 1,
		// three two-byte lap times in bytes 2 to 7, and the input from byte 8.
		ByteStore input = new ByteStore(2880);
		int[] controls = new int[8];
		while (race.getKartStat(2, 0) < 3) {
			input.flags = keysFor(karts[0]);
			// writeByte's result drives the live frame, so the recorded input is exactly what was
			// played.
			controls[0] = input.writeByte();
			frame(controls, true);
		}
		byte[] ghostData = new byte[2890];
		ghostData[0] = 2;
		ghostData[1] = 3;
		for (int lap = 0; lap < 3; lap++)
			ByteCodec.putShort(ghostData, 2 + lap * 2, race.getLapTime(0, lap));
		input.writeTo(ghostData, 8);

		ByteStore ghost = new ByteStore(2880);
		ghost.readFrom(ghostData, 8);
		players[0].reset(5, true, -1);
		players[1].reset(ghostData[0], true, -1);
		race.startRace(2, players, 0, 3, false, false);
		ghost.rewind();
		controls[0] = 0;
		for (int f = 0; f < 16 * 60 * 3 && race.getKartStat(2, 1) < 3; f++) {
			controls[1] = ghost.readByte();
			// Collisions are off, so the idle kart 0 cannot push the ghost off its recorded path.
			frame(controls, false);
		}
		for (int lap = 0; lap < 3; lap++)
			assertEquals(ByteCodec.getShort(ghostData, 2 + lap * 2), race.getLapTime(1, lap));
	}

	private void moveTo(Agent k, Vector2 cell, int[] controls)
	{
		// 32768 is half a unit in 16.16, which puts the kart at the centre of the cell.
		k.setPosition(new Vector2(cell.x + 32768, cell.y + 32768));
		race.updateFrame(controls, false);
	}

	// a lap counts only when the kart left the line forwards and comes back to it from the last section
	@Test
	public void lapCountsOnlyAfterAFullCircuit() throws Exception
	{
		newRace(1, 0);
		players[0].reset(0, true, 0);
		race.startRace(1, players, 0, 3, false, false);
		int[] controls = new int[8];
		Agent k = karts[0];
		int n = 0;
		// The racing line repeats its start point at the end, so n is the last point before the
		// loop closes.
		while (lanes[3][n + 1].x != lanes[3][0].x || lanes[3][n + 1].y != lanes[3][0].y)
			n++;
		moveTo(k, lanes[3][n], controls); // backwards over the line
		moveTo(k, lanes[3][0], controls);
		// Coming onto the line backwards does not count as a lap.
		assertEquals(0, race.getKartStat(2, 0));
		for (int i = 1; i <= n; i++)
			moveTo(k, lanes[3][i], controls);
		moveTo(k, lanes[3][0], controls);
		assertEquals(1, race.getKartStat(2, 0));
		assertEquals(race.getKartStat(0, 0) - 1, race.getLapTime(0, 0));
	}

	// the roulette pays out every 21: nitrous, misfire, a pick-up, a spin-out; other values pay nothing
	@Test
	public void powerUpRoulettePaysItsFourAwards() throws Exception
	{
		newRace(1, 0);
		players[0].reset(0, true, 0);
		race.startRace(1, players, 0, 3, true, true);
		int[] controls = { 4 };
		int[] effects = { 14, 15, 0, 0, 0 };
		for (int award = 0; award < 5; award++) {
			karts[0].setCommand(0, 0, 0);
			karts[0].pickUps = 0;
			set("powerUpTimer", 0);
			set("powerUpKart", 0);
			set("powerUpValue", award < 4 ? award * 21 : 30);
			race.updateFrame(controls, true);
			assertEquals(effects[award], karts[0].cmdEffect);
			assertEquals(award == 2 ? 1 : 0, karts[0].pickUps);
			// After a payout stat 6 goes back to -1.
			assertEquals(-1, race.getKartStat(6, 0));
		}
		// nitrous outruns a misfire, which stops pushing forwards
		int[] dist = new int[2];
		for (int award = 0; award < 2; award++) {
			// Each run restarts from the grid and takes 16 frames to get moving before the command
			// is set.
			race.startRace(1, players, 0, 3, true, true);
			for (int f = 0; f < 16; f++)
				race.updateFrame(controls, true);
			karts[0].setCommand(award + 1, 64, 0);
			Vector2 from = new Vector2(karts[0].pos.x, karts[0].pos.y);
			for (int f = 0; f < 16; f++)
				race.updateFrame(controls, true);
			from.subtract(karts[0].pos);
			dist[award] = from.length();
		}
		assertTrue(dist[0] > dist[1] * 2);
	}

	// the HUD shows the power-up's kart in the roulette the frame it starts
	@Test
	public void hudShowsThePowerUpKartAsTheRouletteStarts() throws Exception
	{
		RaceListener hud = new RaceListener(new BitmapFont("/fm.bmf"), new BitmapFont("/cm.bmf"), 176, 220);
		int[] before = new int[4], after = new int[4];
		unnamed.TextBlock label = (unnamed.TextBlock) RaceDataTest.get(RaceListener.class, hud, "powerLabel");
		label.getGlyphs(before, 0, 4);
		hud.update(0, 0, 1, 0, 40, 0, 2);
		label.getGlyphs(after, 0, 4);
		assertEquals(before[0] + 2, after[0]);
		assertEquals(3, RaceDataTest.get(RaceListener.class, hud, "mode"));
	}

	// karts and grid slots come from their own limits, each unique
	@Test
	public void initPlayersDrawsKartsAndGridsWithinTheirLimits()
	{
		KartSetup[] three = { new KartSetup(0), new KartSetup(1), new KartSetup(2) };
		for (int n = 0; n < 20; n++) {
			KartSetup.initPlayers(three, 0, 10, 3);
			int grids = 0;
			for (KartSetup p : three) {
				assertTrue(p.kart >= 0 && p.kart < 10);
				grids |= 1 << p.grid;
			}
			// 7 means bits 0, 1 and 2 are set: three grid slots, all distinct and within 0 to 2.
			assertEquals(7, grids);
		}
	}

	// distances measured in 16.16 stay right past 128 units (a long touch drag, a far kart)
	@Test
	public void squareRootHoldsForLargeValues()
	{
		// 30000 << 16 is 1966080000, still below 2^31; sqrt(30000) is about 173.2, so the whole
		// part is 173.
		assertEquals(173, unnamed.FixedMath.sqrt(30000 << 16) >> 16);
	}

	// the 3D view lowers every background layer by its row, the first one too
	@Test
	public void threeDViewOffsetsEveryBackgroundLayer() throws Exception
	{
		newRace(3, 0);
		((int[]) RaceDataTest.get(Rotating3DSpriteScene.class, renderer, "layerShifts"))[0] = 4;
		frame(new int[] { -1, -1, -1, -1, -1, -1, -1, -1 }, true);
		assertEquals(32, ((int[]) RaceDataTest.get(Rotating3DSpriteScene.class, renderer, "layerOffsetY"))[0]);
	}

	// an AI kart stuck in one section is put back on its lane; the player's kart never is
	@Test
	public void stuckAiKartIsPutBackOnItsLane() throws Exception
	{
		newRace(1, 0);
		players[0].reset(0, true, 0);
		KartSetup.initPlayers(players, 1, 8, 8);
		race.startRace(2, players, 0, 3, false, false);
		int[] controls = { 0, -1 };
		for (int f = 0; f < 40; f++)
			race.updateFrame(controls, false);
		for (int i = 0; i < 2; i++) {
			karts[i].sectionFrames = 46;
			karts[i].onScreen = false;
		}
		// kart 1 is still in the section that the next frame finds at its place (off the map, it keeps its section)
		int section = ((byte[]) field("sectionMap"))[((karts[1].pos.y >> 16) & 127) << 7 | ((karts[1].pos.x >> 16) & 127)];
		if (section >= 0)
			karts[1].section = section;
		Vector2 player = new Vector2(karts[0].pos.x, karts[0].pos.y);
		race.updateFrame(controls, false);
		assertTrue(karts[0].pos.equalTo(player));
		boolean onLane = false;
		for (Vector2 p : lanes[karts[1].lane])
			onLane |= p.equalTo(karts[1].pos);
		assertTrue(onLane);
	}

	// eight AI karts, as in the demo, each complete their laps on /0.trk
	@Test
	public void eightAiKartsFinishTheRace() throws Exception
	{
		newRace(1, 0);
		KartSetup.initPlayers(players, 0, 8, 8);
		race.startRace(8, players, 0, 3, true, true);
		int[] controls = { -1, -1, -1, -1, -1, -1, -1, -1 };
		for (int f = 0; f < 16 * 60 * 5 && race.getFinishedCount() < 8; f++)
			frame(controls, true);
		assertEquals(8, race.getFinishedCount());
		for (int k = 0; k < 8; k++) {
			assertEquals(3, race.getKartStat(2, k));
			assertTrue(0 < race.getLapTime(k, 0));
			// Lap times are cumulative, so each one is larger than the one before.
			assertTrue(race.getLapTime(k, 0) < race.getLapTime(k, 1));
			assertTrue(race.getLapTime(k, 1) < race.getLapTime(k, 2));
		}
		int[] info = race.getKartInfo(new int[9], race.getKartAtPlace(0));
		assertEquals(0, info[1]); // the winner ranks first
	}

	// progress is measured through the section map: the AI karts only ever gain on a parked kart
	@Test
	public void sectionMapOrdersKartsByProgress() throws Exception
	{
		newRace(1, 0);
		players[0].reset(0, true, 0);
		KartSetup.initPlayers(players, 1, 8, 8);
		race.startRace(8, players, 0, 3, true, true);
		int[] controls = { 0, -1, -1, -1, -1, -1, -1, -1 };
		int rank = -1;
		boolean lapped = false;
		for (int frame = 0; frame < 16 * 60 * 2 && !lapped; frame++) {
			race.updateFrame(controls, false);
			race.render(0);
			// Stat 1 is the rank; a parked kart can only drop back, ending last (7) once every AI
			// kart has done a lap.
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
	public void startRaceSwapsKartBodiesBySavedValues() throws Exception
	{
		newRace(1, 0);
		int[] bodies = new int[10];
		int[] states = new int[10];
		for (int i = 0, n = 0; i < 128; i++)
			if ((renderer.getSpriteState(i) >> 13 & 15) == 3) {
				bodies[n] = i;
				states[n++] = renderer.getSprite(i).state;
			}
		for (int j = 0; j < 8; j++)
			players[j].reset(9 - j, false, j);
		race.startRace(8, players, 0, 3, true, true);
		for (int j = 0; j < 8; j++) {
			SpriteData body = renderer.getSprite(bodies[j]);
			assertEquals(states[9 - j], body.state);
			assertTrue(body.getFrame() - (states[9 - j] >>> 21) < 16); // the rotation frame on the new body
		}
		assertTrue(states[9] != states[0]);

		// an animated definition keeps its sequence through saveValues / setValues
		SpriteData a = new SpriteData(), b = new SpriteData();
		// Base frame 5 (from bit 21) with a frame count of 3; five refreshes land on frame 7.
		a.setValues(5 << 21 | 4096, 2 << 8 | 3);
		byte[] buf = new byte[8];
		// saveValues writes two ints, 8 bytes, which are read back at offsets 0 and 4.
		a.saveValues(buf, 0);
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
