/*
 * Scrolling text list that stores each row as a reference into a char array (array, offset,
 * length) plus an optional animator. It fills one reused TextBlock cell per visible row from the
 * rows starting at scrollTop. wrapText splits text into rows at spaces, zero-width spaces and
 * newlines, breaking when the measured line reaches itemWidth. Keys and pointer presses scroll the
 * view by one row rather than moving a selection, and each scroll lays the cells out again through
 * updateScrollFlags.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class WrappingListItem extends Sprite
{
  /**
   * One cell per visible row, refilled on every scroll.
   */
  private final TextBlock[] cells;
  private final int extraSpacing;

  private final char[][] texts;
  private final int[] textOffsets, textLengths;
  private final Animator[] decorators;

  private int[] scratchIndices = null;

  public WrappingListItem(
    BitmapFont font,
    int itemCount, int width, int totalHeight,
    boolean wrapping, int blockSpacing)
  {
    super(font, itemCount, width, totalHeight, wrapping, blockSpacing);
    extraSpacing = blockSpacing;

    cells = TextBlock.createArray(font, width, visibleRows);

    texts = new char[itemCount][];
    textOffsets = new int[itemCount];
    textLengths = new int[itemCount];

    decorators = new Animator[itemCount];
  }

  public final void reset()
  {
    // Drops the text and animator references of used rows before the count is cleared.
    for(int i = 0; i < usedRows; i++)
    {
      texts[i] = null;
      decorators[i] = null;
    }

    super.reset();
  }

  /**
   * Returns the new row's index, or -1 when every row is already used. The array is stored by
   * reference, not copied.
   */
  public final int addText(char[] text, int offset, int len)
  {
    if(usedRows >= rowCount) return -1;

    texts[usedRows] = text;
    textOffsets[usedRows] = offset;
    textLengths[usedRows] = len;

    return ++usedRows - 1;
  }

  public final void setDecorator(int itemIndex, Animator decorator)
  { decorators[itemIndex] = decorator; }

  /**
   * Worked case: with 5 pixels per character, width 30 and "aa bb cc", the line reaches 40 at
   * "cc". That adds "aa bb" (0..5), and the final check adds "cc". Consecutive newlines add
   * zero-length rows.
   */
  public final void wrapText(char[] text)
  {
    int i = 0, wordStart, wordEnd = 0, lineStart = 0, prevWordEnd = 0;
    int end = text.length;

    // trailing spaces and zero-width spaces are not wrapped
    while(end > 0 && (text[end - 1] == ' ' || text[end - 1] == '\u200B'))
    { end--; }

    while(i < end)
    {
      wordStart = i;

      while(i < end)
      {
        char chr = text[i];
        if(chr == ' ' || chr == '\u200B' || chr == '\n') break;
        i++;
      }

      wordEnd = i;

      // Breaks only when the line already holds an earlier word, so a single word wider than the
      // row stays whole on a line of its own.
      if(font.measureWidth(text, lineStart, wordEnd - lineStart) >= itemWidth && lineStart < wordStart)
      {
        addText(text, lineStart, prevWordEnd - lineStart);
        lineStart = wordStart;
      }

      if(i < end && text[i] == '\n')
      {
        addText(text, lineStart, wordEnd - lineStart);
        lineStart = i + 1;
      }

      i++;
      prevWordEnd = wordEnd;
    }

    // Adds the last line unless it is empty or was already added by a trailing newline.
    if(wordEnd == end && wordEnd - lineStart > 0)
    { addText(text, lineStart, wordEnd - lineStart); }
  }

  public final void updateScrollFlags()
  {
    super.updateScrollFlags();

    // Rows are laid at anchorX, one line height plus spacing apart starting at top, which is the
    // first row's baseline, hence BASELINE.
    for(int i = 0, j = scrollTop; i < visibleRows; i++, j++)
    {
      if(j < usedRows)
      {
        cells[i].setTabbedText(texts[j], textOffsets[j], textLengths[j], null);
        cells[i]
          .setAnimator(decorators[j])
          .layout(
            anchorX,
            top + (i * (font.lineHeight + extraSpacing)),
            anchor | Graphics.BASELINE);
      }
      else cells[i].clear();
    }
  }

  protected final boolean handleKeys(boolean upHeld, boolean downHeld, boolean leftHeld, boolean rightHeld)
  {
    // With wrapping on, scrolling up from 0 jumps to the last row and scrolling down past the last
    // row returns to 0.
    if(upHeld && (scrollTop > 0 || wrapping))
    {
      scrollTop--;
      if(scrollTop < 0) scrollTop = usedRows - 1;
    }

    if(downHeld && (scrollTop + visibleRows < usedRows || wrapping))
    {
      scrollTop++;
      if(scrollTop >= usedRows) scrollTop = 0;
    }

    updateScrollFlags();

    if(upHeld || downHeld) return true;
    else return false;
  }

  protected final boolean pointerHit(int px, int py, boolean pressed)
  {
    if(pressed)
    {
      // A press above the middle row scrolls up and one below scrolls down; with 5 visible rows
      // the split is 5 / 2 = 2 row heights down.
      if(py < top + visibleRows / 2 * (font.lineHeight + extraSpacing))
      { handleKeys(true, false, false, false); }
      else
      { handleKeys(false, true, false, false); }
    }

    return true;
  }

  public final void paint(Graphics g, int dx, int dy)
  {
    super.paint(g, dx, dy);

    // Only cells holding rows are painted, after the arrows from super.
    for(int i = (usedRows < visibleRows ? usedRows : visibleRows) - 1; i >= 0; i--)
    { cells[i].paint(g, dx, dy); }
  }
}
