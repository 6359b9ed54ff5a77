/*
 * Race HUD drawn as a sprite group: race and best times, place with an ordinal suffix, one
 * bottom-right slot showing the lap counter, the pick-up count or a power-up readout, a track key
 * icon and a minimap of markers. Times are frame counts at 16 frames per second, shown as eight
 * glyphs: minute pair, separator, second pair, separator, hundredths pair. update runs each frame
 * and rewrites glyphs only for values that changed, tracked in the shown fields and cache arrays,
 * switching the slot through showMode. paint draws the minimap over the children.
 */
package app.j2me.jsr;

import javax.microedition.lcdui.Graphics;

import unnamed.BitmapFont;
import unnamed.SpriteGroup;
import unnamed.TextBlock;
import unnamed.Vector2;

public final class RaceListener extends SpriteGroup
{

	private final int[] onesDigits;
	private final int[] tensDigits;
	private final int[] digitGlyphs;
	private final int[] onesGlyphs;
	private final int[] tensGlyphs;
	private final char[] digitChars;
	private final int[] raceTimeCache;
	private final int[] bestTimeCache;
	
	private final TextBlock raceTimeIcon;
	private final TextBlock bestTimeIcon;
	private final TextBlock raceTimeText;
	private final TextBlock bestTimeText;
	private final int[] raceTimeGlyphs;
	private final int[] bestTimeGlyphs;

	private final TextBlock placeText;
	private final int placeDigitBase;
	private int placeSuffixBase;
	private final int[] placeGlyphs;

	private final TextBlock lapText;
	private final int[] lapGlyphs;
	
	private final TextBlock pickText;
	private final int[] pickDigits;
	
	private final TextBlock powerLabel;
	private final int[] powerValues;
	private final int[] powerBase;

	private final TextBlock keyIcon;

	private final int placeIndex;
	private final int lapModeIndex;
	private final int pickModeIndex;
	private final int powerModeIndex;

	private int pickCountdown;
	private int shownBestTime;
	private int shownPlace;
	private int shownLapDigit;
	private int shownPickUps;

	private int mode;
	private int lapCount;
	private int shownLap;
	private int flashTimer;
	private int selectedMarker;
	
	private Vector2[] markers;
	
	private int markerCount;
	private final int[] markerX = new int[8];
	private final int[] markerY = new int[8];

	public RaceListener(BitmapFont digitFont, BitmapFont labelFont, int width, int height)
	{
		super(width, height, 16);
		pickCountdown = 0;
		shownBestTime = 0;
		shownPlace = 0;
		shownLapDigit = 0;
		shownPickUps = 0;
		mode = MODE_NONE;
		lapCount = 1;
		shownLap = 0;
		flashTimer = 0;
		selectedMarker = 0;
		markerCount = 0;
		digitGlyphs = new int[10];
		onesGlyphs = new int[16];
		tensGlyphs = new int[16];
		digitChars = new char[8];
		raceTimeCache = new int[3];
		bestTimeCache = new int[3];
		raceTimeGlyphs = new int[8];
		bestTimeGlyphs = new int[8];
		placeGlyphs = new int[2];
		lapGlyphs = new int[3];
		pickDigits = new int[2];
		powerValues = new int[4];
		powerBase = new int[4];
		onesDigits = new int[16];
		tensDigits = new int[16];
		// Frame i of 16 per second becomes i * 6.25 hundredths rounded, e.g. i = 5 gives (3125 +
		// 50) / 100 = 31, split into tens 3 and ones 1.
		for (int i = 0; i < 16; i++)
		{
			int hundredths = (i * 625 + 50) / 100;
			onesDigits[i] = hundredths % 10;
			tensDigits[i] = hundredths / 10;
		}
		for (int i = 0; i < 10; i++)
		{
			// digitGlyphs[d] is digitFont's glyph index for character 0xff10 + d; every later
			// digit update indexes this table by value.
			digitGlyphs[i] = digitFont.glyphIndex((char) (0xff10 + i));
		}
		// Resolves the hundredths glyphs per frame once, so updateDigits needs one lookup per
		// digit.
		for (int i = 0; i < 16; i++)
		{
			onesGlyphs[i] = digitGlyphs[onesDigits[i]];
			tensGlyphs[i] = digitGlyphs[tensDigits[i]];
		}
		// Zero time text that seeds both time blocks; the cache arrays start at 0 to match it, so
		// updateDigits skips digits that already show zero.
		fillDigits(digitChars, 0, 0xff10);
		raceTimeIcon = new TextBlock(labelFont, 1);
		raceTimeIcon.setChar('<').layout(3, 31, Graphics.BASELINE | Graphics.LEFT);
		bestTimeIcon = new TextBlock(labelFont, 1);
		bestTimeIcon.setChar(':').layout(3, 11, Graphics.BASELINE | Graphics.LEFT);
		raceTimeText = new TextBlock(digitFont, 8);
		bestTimeText = new TextBlock(digitFont, 8);
		raceTimeText.setText(digitChars);
		bestTimeText.setText(digitChars);
		// Captures the initial glyph indices; later updates overwrite only changed slots, leaving
		// the separators in place.
		raceTimeText.getGlyphs(raceTimeGlyphs, 0, 8);
		bestTimeText.getGlyphs(bestTimeGlyphs, 0, 8);
		placeText = TextBlock.fromString(labelFont, "1\u2089");
		// Place glyphs are computed as placeDigitBase + place and placeSuffixBase + suffix number,
		// so the font must hold these glyphs at consecutive indices.
		placeDigitBase = labelFont.glyphIndex('1');
		placeSuffixBase = labelFont.glyphIndex('\u2089');
		char[] text = new char[3];
		text[0] = '\uff10';
		text[1] = '\uff0f';
		text[2] = '\uff10';
		lapText = new TextBlock(digitFont, 3);
		lapText.setText(text);
		lapText.getGlyphs(lapGlyphs, 0, 3);
		text = new char[2];
		text[0] = '\uff4b';
		text[1] = '\uff10';
		pickText = new TextBlock(digitFont, 2);
		pickText.setText(text);
		pickText.getGlyphs(pickDigits, 0, 2);
		powerLabel = TextBlock.fromString(digitFont, "\uFF21 \uFF41\uFF41\uFF41");
		// powerValues is the working copy sent to the label; powerBase keeps the unmodified
		// indices that update offsets from.
		powerLabel.getGlyphs(powerValues, 0, 4);
		powerLabel.getGlyphs(powerBase, 0, 4);
		keyIcon = new TextBlock(labelFont, 1);
		keyIcon.setChar('k');
		addChild(bestTimeIcon);
		addChild(bestTimeText.setText(digitChars).layout(3, 21, Graphics.BASELINE | Graphics.LEFT));
		addChild(raceTimeIcon);
		addChild(raceTimeText.setText(digitChars).layout(3, 41, Graphics.BASELINE | Graphics.LEFT));
		placeIndex = addChild(placeText.layout(width - 35, 35, Graphics.BASELINE | Graphics.LEFT));
		// The lap, pick-up and power blocks share one anchor; showMode keeps at most one of them
		// visible.
		lapModeIndex = addChild(lapText.layout(width - 3, height - 3, Graphics.BASELINE | Graphics.RIGHT));
		pickModeIndex = addChild(pickText.layout(width - 3, height - 3, Graphics.BASELINE | Graphics.RIGHT));
		powerModeIndex = addChild(powerLabel.layout(width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT));
		addChild(keyIcon.layout(3, height - 3, Graphics.BOTTOM | Graphics.LEFT));
		reset();
	}

	public final void reset()
	{
		flashTimer = 0;
		shownLap = 0;
		// flashTimer and shownLap are zeroed first so the time is really rewritten and the change
		// to lap 1 does not start the freeze.
		update(0, 0, 1, 0, -1, 0, 0);
		setBestTime(0);
		pickCountdown = 0;
		setPlaceShown(false);
		showMode(MODE_LAPS);
	}

	public final void setLabels(char raceTimeGlyph, char bestTimeGlyph, char ordinalGlyph)
	{
		raceTimeIcon.setChar(raceTimeGlyph);
		bestTimeIcon.setChar(bestTimeGlyph);
		// Only the suffix base changes; the digit base stays as set in the constructor.
		placeSuffixBase = placeText.getFont().glyphIndex(ordinalGlyph);
	}

	public final void setBestTime(int frames)
	{
		// Skipped when unchanged, so calling it every frame costs nothing for a steady best time.
		if (shownBestTime != frames)
		{
			updateDigits(bestTimeGlyphs, bestTimeCache, 0, frames);
			bestTimeText.setGlyphs(bestTimeGlyphs, 0, 8);
			shownBestTime = frames;
		}
	}

	public final void update(int frames, int place, int lap, int pickUps, 
	int powerUpTimer, int powerUpValue, int powerUpKartType)
	{
		// Entering a new lap after the first stops race time updates for 32 calls, leaving the
		// time at the lap change on screen.
		if (shownLap != lap)
		{
			if (shownLap > 0)
			{
				flashTimer = 32;
			}
			shownLap = lap;
		}
		if (flashTimer == 0)
		{
			updateDigits(raceTimeGlyphs, raceTimeCache, 0, frames);
			raceTimeText.setGlyphs(raceTimeGlyphs, 0, 8);
		}
		else
			flashTimer--;
		if (shownPlace != place)
		{
			shownPlace = place;
			// place is zero-based: place 0 shows the digit 1 glyph with the first suffix, and
			// places from 3 up share suffix 3.
			placeGlyphs[0] = placeDigitBase + place;
			if (place < 3)
				placeGlyphs[1] = placeSuffixBase + place;
			else
				placeGlyphs[1] = placeSuffixBase + 3;
			placeText.setGlyphs(placeGlyphs, 0, 2);
		}
		switch (powerUpTimer)
		{
		// -1 means no power-up: the slot shows the lap counter, or the pick-up count for 32 calls
		// after it changes.
		case -1:
			if (shownLapDigit != lap)
			{
				shownLapDigit = lap;
				// Laps above lapCount keep the last digit shown.
				if (lap <= lapCount)
				{
					lapGlyphs[0] = digitGlyphs[lap];
					lapText.setGlyphs(lapGlyphs, 0, 1);
				}
			}
			if (shownPickUps != pickUps)
			{
				shownPickUps = pickUps;
				// Counts of 10 or more leave the old digit but still restart the pick-up display.
				if (pickUps < 10)
				{
					pickDigits[1] = digitGlyphs[pickUps];
					pickText.setGlyphs(pickDigits, 0, 2);
				}
				pickCountdown = 32;
				showMode(MODE_PICK);
			}
			// While the countdown runs, the pick display is forced back if another mode took over,
			// and in the last calls it blinks, visible on counts 7, 5, 3 and 1.
			if (pickCountdown > 0)
			{
				pickCountdown--;
				if (mode != MODE_PICK)
				{
					pickCountdown = 32;
					showMode(MODE_PICK);
				}
				if (pickCountdown < 8)
				{
					setChildVisible(pickModeIndex, (pickCountdown & 1) == 1);
				}
			}
			else if (mode != MODE_LAPS)
			{
				showMode(MODE_LAPS);
			}
			break;
		// A timer of 40 starts the readout: cells 1 to 3 return to their base glyphs and cell 0 is
		// offset by the kart type.
		case 40:
			for (int i = 1; i < 4; i++)
			{
				powerValues[i] = powerBase[i];
			}
			powerValues[0] = powerBase[0] + powerUpKartType;
			//$FALL-THROUGH$
		default:
			// Each 8 timer steps form a band: 40 gives -1, 39..32 gives 0, 31..24 gives 1, 23..16
			// gives 2, 15..8 gives 3 and 7..0 gives 4.
			int cellIndex = 4 - powerUpTimer / 8;
			// Alternates with timer parity, so unrevealed cells flicker between base and base + 1.
			int brightness = (powerUpTimer & 1) == 0 ? 0 : 1;
			// Band k flickers every cell after k through fall-through; band 4 blinks the whole
			// label instead, visible on even timers.
			switch (cellIndex)
			{
			case 0:
				powerValues[1] = powerBase[1] + brightness;
				//$FALL-THROUGH$
			case 1:
				powerValues[2] = powerBase[2] + brightness;
				//$FALL-THROUGH$
			case 2:
				powerValues[3] = powerBase[3] + brightness;
				break;
			default:
				if (cellIndex == 4)
				{
					setChildVisible(powerModeIndex, brightness == 0);
					break;
				}
				break;
			}
			// At timers 32, 24 and 16 the cell for that band is fixed to base + 2..5 from one
			// base-4 digit of powerUpValue, e.g. 27 gives offsets 5, 4 and 3 for cells 1, 2 and 3.
			if (powerUpTimer % 8 == 0)
			{
				switch (cellIndex)
				{
				case 0:
					powerValues[1] = powerBase[1] + powerUpValue % 4 + 2;
					break;
				case 1:
					powerValues[2] = powerBase[2] + powerUpValue / 4 % 4 + 2;
					break;
				case 2:
					powerValues[3] = powerBase[3] + powerUpValue / 16 % 4 + 2;
					break;
				}
			}
			powerLabel.setGlyphs(powerValues, 0, 4);
			if (mode != MODE_POWER)
			{
				showMode(MODE_POWER);
			}
			break;
		}
	}

	public final void setup(int laps, int track, int playerKart)
	{
		// lapGlyphs[2] is the total shown after the separator, and lapCount caps which lap digits
		// update.
		lapGlyphs[2] = digitGlyphs[3];
		lapText.setGlyphs(lapGlyphs, 0, 3);
		lapCount = 3;
		// Offsets the key character from 'k' by track, so labelFont needs consecutive characters
		// per track.
		keyIcon.setChar((char)('k' + track));
		// Index into the marker arrays used by paint; it must be below markerCount.
		selectedMarker = playerKart;
	}

	public final void setMarkers(Vector2[] positions, int count)
	{
		// The array is kept by reference, so paint reads current positions each time; count must
		// not exceed 8, the size of markerX and markerY.
		markers = positions;
		markerCount = count;
	}

	public final void setPlaceShown(boolean shown)
	{
		setChildVisible(placeIndex, shown);
	}

	private void showMode(int newMode)
	{
		// One slot child stays visible for laps, pick or power; any other mode hides all three.
		setChildVisible(lapModeIndex, newMode == MODE_LAPS);
		setChildVisible(pickModeIndex, newMode == MODE_PICK);
		setChildVisible(powerModeIndex, newMode == MODE_POWER);
		mode = newMode;
		switch (newMode)
		{
		case MODE_NONE:
			System.out.println("Showing NONE");
			break;
		case MODE_LAPS:
			System.out.println("Showing LAPS");
			break;
		case MODE_PICK:
			System.out.println("Showing PICK");
			break;
		case MODE_POWER:
			System.out.println("Showing POWR");
			break;
		default:
			System.out.println("Showing ????");
			break;
		}
	}

	public final void paint(Graphics g, int x, int y)
	{
		super.paint(g, x, y);
		int mapSize = 32;
		int lx = x + (offsetX + 2);
		int ly = y + (offsetY + (height - 3 - mapSize - 1));
		g.setColor(0x330099);
		for (int i = 0; i < markerCount; i++)
			g.fillRect(markerX[i] = lx + (markers[i].x >> 18), markerY[i] = ly + (markers[i].y >> 18), 3, 3);

		g.setColor(0xffffff);
		for (int i = 0; i < markerCount; i++)
			g.fillRect(++markerX[i], ++markerY[i], 1, 1);

		g.setColor(0xff0000);
		// Drawn last so the selected marker's centre shows red over white.
		g.fillRect(markerX[selectedMarker], markerY[selectedMarker], 1, 1);
	}

	public final char[] fillDigits(char[] out, int offset, int base)
	{
		if (out == null)
		{
			out = new char[offset + 8];
		}
		// Separators at indices 2 and 5; a null out gets a new array of offset + 8 chars.
		out[offset + 2] = (char)(base + 10);
		out[offset + 5] = (char)(base + 10);
		return fillDigitsAt(out, offset, 0, base);
	}

	public final char[] fillDigitsAt(char[] out, int offset, int frames, int base)
	{
		// 16 frames per second and 960 per minute; e.g. 1000 frames give frame 8 (hundredths 50),
		// 62 seconds shown as 02, and minute 01; both tens digits wrap at 6.
		int frame = frames % 16;
		int seconds = frames / 16;
		int minutes = frames / 960;
		out[offset + 7] = (char)(base + onesDigits[frame]);
		out[offset + 6] = (char)(base + tensDigits[frame]);
		out[offset + 4] = (char)(base + seconds % 10);
		out[offset + 3] = (char)(base + seconds / 10 % 6);
		out[offset + 1] = (char)(base + minutes % 10);
		out[offset    ] = (char)(base + minutes / 10 % 6);
		return out;
	}

	private void updateDigits(int[] out, int[] cache, int offset, int frames)
	{
		// Negative frames clamp to zero; each part is rewritten only when cache[0], cache[1] or
		// cache[2] (frame, total seconds, minutes) differs, so the cache must start in step with
		// the glyphs already in out.
		if (frames < 0)
		{
			frames = 0;
		}
		int frame = frames % 16;		
		int seconds = frames / 16;
		int minutes = frames / 960;
		if (cache[0] != frame)
		{
			cache[0] = frame;
			out[offset + 7] = onesGlyphs[frame];
			out[offset + 6] = tensGlyphs[frame];
		}
		if (cache[1] != seconds)
		{
			cache[1] = seconds;
			out[offset + 4] = digitGlyphs[seconds % 10];
			out[offset + 3] = digitGlyphs[seconds / 10 % 6];
		}
		if (cache[2] != minutes)
		{
			cache[2] = minutes;
			out[offset + 1] = digitGlyphs[minutes % 10];
			out[offset    ] = digitGlyphs[minutes / 10 % 6];
		}
	}

	private static final int MODE_NONE = 0;
	private static final int MODE_LAPS = 1;
	private static final int MODE_PICK = 2;
	private static final int MODE_POWER = 3;
}
