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
	private final int[] leftDigits;
	private final int[] rightDigits;
	
	private final TextBlock arrowText;
	private final TextBlock colonText;
	private final TextBlock minutesText;
	private final TextBlock secondsText;
	private final int[] minuteDigits;
	private final int[] secondDigits;

	private final TextBlock lapLabel;
	private final int lapLabelBase;
	private int lapLabelIndex;
	private final int[] lapLabelDigits;

	private final TextBlock powerText;
	private final int[] powerDigits;
	
	private final TextBlock pickText;
	private final int[] pickDigits;
	
	private final TextBlock powerLabel;
	private final int[] powerValues;
	private final int[] powerBase;

	private final TextBlock pickLabel;

	private final int lapVisibleIndex;
	private final int lapModeIndex;
	private final int pickModeIndex;
	private final int powerModeIndex;

	private int pickCountdown;
	private int shownSeconds;
	private int shownLap;
	private int shownPickIndex;
	private int shownPickCount;

	private int mode;
	private int pickLimit;
	private int shownPlace;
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
		shownSeconds = 0;
		shownLap = 0;
		shownPickIndex = 0;
		shownPickCount = 0;
		mode = MODE_NONE;
		pickLimit = 1;
		shownPlace = 0;
		flashTimer = 0;
		selectedMarker = 0;
		markerCount = 0;
		digitGlyphs = new int[10];
		onesGlyphs = new int[16];
		tensGlyphs = new int[16];
		digitChars = new char[8];
		leftDigits = new int[3];
		rightDigits = new int[3];
		minuteDigits = new int[8];
		secondDigits = new int[8];
		lapLabelDigits = new int[2];
		powerDigits = new int[3];
		pickDigits = new int[2];
		powerValues = new int[4];
		powerBase = new int[4];
		onesDigits = new int[16];
		tensDigits = new int[16];
		for (int i = 0; i < 16; i++)
		{
			int nseconds = (i * 625 + 50) / 100;
			onesDigits[i] = nseconds % 10;
			tensDigits[i] = nseconds / 10;
		}
		for (int i = 0; i < 10; i++)
		{
			digitGlyphs[i] = digitFont.glyphIndex((char) (0xff10 + i));
		}
		for (int i = 0; i < 16; i++)
		{
			onesGlyphs[i] = digitGlyphs[onesDigits[i]];
			tensGlyphs[i] = digitGlyphs[tensDigits[i]];
		}
		fillDigits(digitChars, 0, 0xff10);
		arrowText = new TextBlock(labelFont, 1);
		arrowText.setChar('<').layout(3, 31, Graphics.BASELINE | Graphics.LEFT);
		colonText = new TextBlock(labelFont, 1);
		colonText.setChar(':').layout(3, 11, Graphics.BASELINE | Graphics.LEFT);
		minutesText = new TextBlock(digitFont, 8);
		secondsText = new TextBlock(digitFont, 8);
		minutesText.setText(digitChars);
		secondsText.setText(digitChars);
		minutesText.getGlyphs(minuteDigits, 0, 8);
		secondsText.getGlyphs(secondDigits, 0, 8);
		lapLabel = TextBlock.fromString(labelFont, "1\u2089");
		lapLabelBase = labelFont.glyphIndex('1');
		lapLabelIndex = labelFont.glyphIndex('\u2089');
		char[] text = new char[3];
		text[0] = '\uff10';
		text[1] = '\uff0f';
		text[2] = '\uff10';
		powerText = new TextBlock(digitFont, 3);
		powerText.setText(text);
		powerText.getGlyphs(powerDigits, 0, 3);
		text = new char[2];
		text[0] = '\uff4b';
		text[1] = '\uff10';
		pickText = new TextBlock(digitFont, 2);
		pickText.setText(text);
		pickText.getGlyphs(pickDigits, 0, 2);
		powerLabel = TextBlock.fromString(digitFont, "\uFF21 \uFF41\uFF41\uFF41");
		powerLabel.getGlyphs(powerValues, 0, 4);
		powerLabel.getGlyphs(powerBase, 0, 4);
		pickLabel = new TextBlock(labelFont, 1);
		pickLabel.setChar('k');
		addChild(colonText);
		addChild(secondsText.setText(digitChars).layout(3, 21, Graphics.BASELINE | Graphics.LEFT));
		addChild(arrowText);
		addChild(minutesText.setText(digitChars).layout(3, 41, Graphics.BASELINE | Graphics.LEFT));
		lapVisibleIndex = addChild(lapLabel.layout(width - 35, 35, Graphics.BASELINE | Graphics.LEFT));
		lapModeIndex = addChild(powerText.layout(width - 3, height - 3, Graphics.BASELINE | Graphics.RIGHT));
		pickModeIndex = addChild(pickText.layout(width - 3, height - 3, Graphics.BASELINE | Graphics.RIGHT));
		powerModeIndex = addChild(powerLabel.layout(width - 3, height - 3, Graphics.BOTTOM | Graphics.RIGHT));
		addChild(pickLabel.layout(3, height - 3, Graphics.BOTTOM | Graphics.LEFT));
		reset();
	}

	public final void reset()
	{
		flashTimer = 0;
		shownPlace = 0;
		update(0, 0, 1, 0, -1, 0, 0);
		setSeconds(0);
		pickCountdown = 0;
		setLapsShown(false);
		showMode(MODE_LAPS);
	}

	public final void setLabels(char arrowChar, char leftChar, char rightChar)
	{
		arrowText.setChar(arrowChar);
		colonText.setChar(leftChar);
		lapLabelIndex = lapLabel.getFont().glyphIndex(rightChar);
	}

	public final void setSeconds(int nseconds)
	{
		if (shownSeconds != nseconds)
		{
			updateDigits(secondDigits, rightDigits, 0, nseconds);
			secondsText.setGlyphs(secondDigits, 0, 8);
			shownSeconds = nseconds;
		}
	}

	public final void update(int nseconds, int lap, int place, int pick, 
	int powerType, int level, int subLevel)
	{
		if (shownPlace != place)
		{
			if (shownPlace > 0)
			{
				flashTimer = 32;
			}
			shownPlace = place;
		}
		if (flashTimer == 0)
		{
			updateDigits(minuteDigits, leftDigits, 0, nseconds);
			minutesText.setGlyphs(minuteDigits, 0, 8);
		}
		else
			flashTimer--;
		if (shownLap != lap)
		{
			shownLap = lap;
			lapLabelDigits[0] = lapLabelBase + lap;
			if (lap < 3)
				lapLabelDigits[1] = lapLabelIndex + lap;
			else
				lapLabelDigits[1] = lapLabelIndex + 3;
			lapLabel.setGlyphs(lapLabelDigits, 0, 2);
		}
		switch (powerType)
		{
		case -1:
			if (shownPickIndex != place)
			{
				shownPickIndex = place;
				if (place <= pickLimit)
				{
					powerDigits[0] = digitGlyphs[place];
					powerText.setGlyphs(powerDigits, 0, 1);
				}
			}
			if (shownPickCount != pick)
			{
				shownPickCount = pick;
				if (pick < 10)
				{
					pickDigits[1] = digitGlyphs[pick];
					pickText.setGlyphs(pickDigits, 0, 2);
				}
				pickCountdown = 32;
				showMode(MODE_PICK);
			}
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
		case 40:
			for (int i = 1; i < 4; i++)
			{
				powerValues[i] = powerBase[i];
			}
			powerValues[0] = powerBase[0] + subLevel;
			//$FALL-THROUGH$
		default:
			int cellIndex = 4 - powerType / 8;
			int brightness = (powerType & 1) == 0 ? 0 : 1;
			switch (4 - powerType / 8)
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
			if (powerType % 8 == 0)
			{
				switch (cellIndex)
				{
				case 0:
					powerValues[1] = powerBase[1] + level % 4 + 2;
					break;
				case 1:
					powerValues[2] = powerBase[2] + level / 4 % 4 + 2;
					break;
				case 2:
					powerValues[3] = powerBase[3] + level / 16 % 4 + 2;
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

	public final void setPick(int place1st, int kind, int vehicleIndex)
	{
		powerDigits[2] = digitGlyphs[3];
		powerText.setGlyphs(powerDigits, 0, 3);
		pickLimit = 3;
		pickLabel.setChar((char)('k' + kind));
		selectedMarker = vehicleIndex;
	}

	public final void setMarkers(Vector2[] positions, int count)
	{
		markers = positions;
		markerCount = count;
	}

	public final void setLapsShown(boolean shown)
	{
		setChildVisible(lapVisibleIndex, shown);
	}

	private void showMode(int newMode)
	{
		setChildVisible(lapModeIndex, newMode == 1);
		setChildVisible(pickModeIndex, newMode == 2);
		setChildVisible(powerModeIndex, newMode == 3);
		mode = newMode;
		switch (newMode)
		{
		case 0:
			System.out.println("Showing NONE");
			break;
		case 1:
			System.out.println("Showing LAPS");
			break;
		case 2:
			System.out.println("Showing PICK");
			break;
		case 3:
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
		g.fillRect(markerX[selectedMarker], markerY[selectedMarker], 1, 1);
	}

	public final char[] fillDigits(char[] out, int offset, int base)
	{
		if (out == null)
		{
			out = new char[offset + 8];
		}
		out[offset + 2] = (char)(base + 10);
		out[offset + 5] = (char)(base + 10);
		return fillDigitsAt(out, offset, 0, base);
	}

	public final char[] fillDigitsAt(char[] out, int offset, int nseconds, int base)
	{
		int col = nseconds % 16;
		int row = nseconds / 16;
		int lap = nseconds / 960;
		out[offset + 7] = (char)(base + onesDigits[col]);
		out[offset + 6] = (char)(base + tensDigits[col]);
		out[offset + 4] = (char)(base + row % 10);
		out[offset + 3] = (char)(base + row / 10 % 6);
		out[offset + 1] = (char)(base + lap % 10);
		out[offset    ] = (char)(base + lap / 10 % 6);
		return out;
	}

	private void updateDigits(int[] out, int[] cache, int offset, int nseconds)
	{
		if (nseconds < 0)
		{
			nseconds = 0;
		}
		int ones = nseconds % 16;		
		int tens = nseconds / 16;
		int hundreds = nseconds / 960;
		if (cache[0] != ones)
		{
			cache[0] = ones;
			out[offset + 7] = onesGlyphs[ones];
			out[offset + 6] = tensGlyphs[ones];
		}
		if (cache[1] != tens)
		{
			cache[1] = tens;
			out[offset + 4] = digitGlyphs[tens % 10];
			int i = tens / 10;
			out[offset + 3] = digitGlyphs[i % 6];
		}
		if (cache[2] != hundreds)
		{
			cache[2] = hundreds;
			out[offset + 1] = digitGlyphs[hundreds % 10];
			int i = hundreds / 10;
			out[offset    ] = digitGlyphs[i % 6];
		}
	}

	private static final int MODE_NONE = 0;
	private static final int MODE_LAPS = 1;
	private static final int MODE_PICK = 2;
	private static final int MODE_POWER = 3;
}
