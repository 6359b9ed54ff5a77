/*
 * Loads a bitmap font from a resource and draws its glyphs with the MIDP Graphics API. The
 * resource holds, in order: a character range, a charset string, ascent and descent, a packed
 * sheet region per glyph, per-glyph x and y offsets and advances, and an embedded image that
 * becomes the glyph sheet. Characters map to glyph indices through a table for the start of the
 * range and through the charset string otherwise, and measuring and drawing both go through that
 * index. Image bytes pass through a static buffer that every instance shares and reuses across
 * loads.
 */
package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont
{
  private final int firstChar;
  private final int lastChar;
  private final String charSet;

  public final int ascent;
  final int descent;
  public final int lineHeight;

  private final int glyphCount;
  private final int[] glyphRegions;
  private final byte[] offsetX, offsetY;

  final byte[] advances;
  private final Image sheet;

  private final int[] charIndices;

  final int minAdvance;

  /**
   * Grows only when a larger image arrives and is never smaller than 6 KB, so several fonts can
   * load without reallocating.
   */
  private static byte[] buffer;
  /**
   * Holds the stream across the delegating constructor call so it can be closed afterwards,
   * because no local can be declared before this(...).
   */
  private static DataInputStream resourceStream;

  private static final Class resourceOwner;

  /**
   * If the class cannot be found by name, Object's class is used to look up resources instead.
   */
  static
  {
    Class cls = null;

    try { cls = Class.forName("unnamed.BitmapFont"); }
    catch(ClassNotFoundException e) { cls = new Object().getClass(); }

    resourceOwner = cls;
  }

  public BitmapFont(String resourceName)
  {
    // The private constructor reads every field from this stream before it is closed below.
    this(resourceStream =
      new DataInputStream(resourceOwner.getResourceAsStream(resourceName)));
    try { resourceStream.close(); resourceStream = null; }
    catch(Throwable t) { throw rethrow(t); }
  }

  private BitmapFont(DataInput source)
  {
    try
    {
      firstChar = source.readUnsignedShort();
      lastChar = source.readUnsignedShort();
      charSet = source.readUTF();

      // The table covers firstChar up to but not including lastChar and is capped at 128 entries.
      // For example, firstChar 32 and lastChar 300 give 268, which is cut to 128, so codes 32 to
      // 159 use the table and glyphIndex falls back to a charset search for the rest.
      int count = lastChar - firstChar;
      if(count > 128) count = 128;

      charIndices = new int[count];

      for(int i = 0, charCode = firstChar; i < count; i++, charCode++)
      { charIndices[i] = charSet.indexOf((char)charCode); }

      ascent = source.readByte();
      descent = source.readByte();
      // Ascent is read as a signed byte, so an ascent of -10 and a descent of 3 give a line height
      // of 13.
      lineHeight = descent - ascent;

      glyphCount = source.readUnsignedShort();
      glyphRegions = new int[glyphCount];

      for(int i = 0; i < glyphCount; i++)
      { glyphRegions[i] = source.readInt(); }

      offsetX = new byte[glyphCount];
      source.readFully(offsetX);
      offsetY = new byte[glyphCount];
      source.readFully(offsetY);

      advances = new byte[glyphCount];
      source.readFully(advances);

      // Stays Integer.MAX_VALUE when no advance is positive.
      minAdvance = minPositive(advances, glyphCount);

      int imageLength = source.readUnsignedShort();
      if(buffer == null || buffer.length < imageLength)
      { buffer = new byte[imageLength > (6 * 1024) ? imageLength : (6 * 1024)]; }

      source.readFully(buffer, 0, imageLength);
      sheet = Image.createImage(buffer, 0, imageLength);
    }
    catch(Throwable t) { throw rethrow(t); }
  }

  private static int minPositive(byte[] data, int count)
  {
    int min = Integer.MAX_VALUE;

    for(int i = 0; i < count; i++)
    { if(data[i] > 0 && data[i] < min) min = data[i]; }

    return min;
  }

  public final int glyphIndex(char chr)
  {
    int idx = chr - firstChar;

    if(idx < 0 || idx >= charIndices.length)
    { return charSet.lastIndexOf(chr); }
    else
    { return charIndices[idx]; }
  }

  /**
   * Tests the 7 width bits of the packed region; a zero width means there is nothing to draw.
   */
  public final boolean isRendered(int glyphIndex)
  { return (glyphRegions[glyphIndex] & (127 << 18)) != 0; }

  public final int advanceOf(char chr)
  {
    int idx = glyphIndex(chr);
    return idx >= 0 ? advances[idx] : 0;
  }

  /**
   * Characters with no glyph add nothing, so unknown characters have zero width.
   */
  public final int measureWidth(char[] text, int offset, int len)
  {
    int sum = 0;

    for(int i = 0; i < len; i++)
    {
      int idx = glyphIndex(text[offset]);
      if(idx >= 0) sum += advances[idx];

      offset++;
    }

    return sum;
  }

  public final void drawGlyph(Graphics g, int glyphIndex, int dx, int dy)
  {
    // packed region: x and y take 9 bits each, width and height 7 bits each
    int packed = glyphRegions[glyphIndex];
    g.drawRegion(
      sheet,
      packed & 511, (packed >> 9) & 511, (packed >> 18) & 127, (packed >> 25) & 127,
      0, dx + offsetX[glyphIndex], dy + offsetY[glyphIndex],
      Graphics.TOP | Graphics.LEFT
    );
  }

  /**
   * HCENTER moves the glyph left by half its advance, for example 7 >> 1 = 3 pixels, and RIGHT by
   * the full advance. TOP subtracts the ascent and BOTTOM the descent, while BASELINE or no
   * vertical flag leaves dy alone.
   */
  public final void drawAligned(Graphics g, int glyphIndex, int dx, int dy, int anchor)
  {
    if((anchor & Graphics.LEFT) == 0)
    {
      if((anchor & Graphics.HCENTER) != 0) dx -= (advances[glyphIndex] >> 1);
      else if((anchor & Graphics.RIGHT) != 0) dx -= advances[glyphIndex];
    }

    if((anchor & Graphics.BASELINE) == 0)
    {
      if((anchor & Graphics.TOP) != 0) dy -= ascent;
      else if((anchor & Graphics.BOTTOM) != 0) dy -= descent;
    }

    drawGlyph(g, glyphIndex, dx, dy);
  }

  /**
   * The unchecked cast lets checked exceptions such as IOException leave constructors that declare
   * none; the return type lets callers write throw rethrow(t).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
  { throw (T)thrown; }
}
