/*
 * Base for scrollable, row-based widgets drawn with a BitmapFont. It tracks capacity, visible
 * rows, rows in use and the first visible row, and it paints up and down arrow glyphs when more
 * rows lie above or below the view. place() positions the block by its anchor and computes the
 * edges, centre and arrow positions that pointer handling and painting use, so it must run before
 * those. Key input goes through handleKey, which throttles held keys before calling the subclass's
 * handleKeys; taps on an arrow become key presses, and taps inside the rows in use go to
 * pointerHit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Sprite implements Drawable
{
  protected final BitmapFont font;
  protected final int itemWidth;

  private int blockHeight;
  protected final int rowCount;

  protected final int visibleRows;
  protected int usedRows;

  protected final boolean wrapping;
  protected final int spacing;

  /**
   * Index of the first visible row.
   */
  protected int scrollTop = 0;

  private boolean canScrollUp = false, canScrollDown = false;
  protected int anchorX = 0;

  protected int left = 0, top = 0, anchor = Graphics.TOP | Graphics.LEFT;
  private int centerX;

  private int upY = 0, downY = 0;
  private int upGlyph, downGlyph;

  /**
   * Counts the calls a held key is still ignored for.
   */
  private int repeatDelay = 0;

  protected Animator decorator = null;

  protected Sprite(
    BitmapFont font,
    int itemCount, int width, int totalHeight,
    boolean wrapping, int vSpacing)
  {
    // Fits as many rows as the height allows. For example, totalHeight 100, lineHeight 12 and
    // spacing 2 give 102 / 14 = 7 rows and a block height of 7*12 + 6*2 = 96.
    this(
      font,
      itemCount,
      (totalHeight + vSpacing) / (font.lineHeight + vSpacing),
      width,
      heightOf((totalHeight + vSpacing) / (font.lineHeight + vSpacing), font.lineHeight, vSpacing),
      wrapping, vSpacing
    );
  }

  protected Sprite(
    BitmapFont font,
    int itemCount,
    int visibleRows, int width, int blockHeight,
    boolean wrapping, int vSpacing)
  {
    this.font = font;

    this.rowCount = itemCount;
    // Never more visible rows than the capacity.
    this.visibleRows = itemCount < visibleRows ? itemCount : visibleRows;

    this.itemWidth = width;
    this.blockHeight = blockHeight;

    this.wrapping = wrapping;
    this.spacing = vSpacing;

    // Defaults to the Unicode up and down arrows; if the font lacks them the index is -1 and paint
    // skips that arrow.
    this.setArrowGlyphs((char)0x2191, (char)0x2193);
  }

  public void reset()
  { usedRows = 0; }

  public void resetScroll()
  {
    repeatDelay = 0;
    scrollTop = 0;

    updateScrollFlags();
  }

  public final void setArrowGlyphs(char up, char down)
  {
    upGlyph = font.glyphIndex(up);
    downGlyph = font.glyphIndex(down);
  }

  public final void setDecorator(Animator decorator)
  { this.decorator = decorator; }

  public final int getWidth()
  { return itemWidth; }

  /**
   * top holds the first row's baseline, and top + ascent is the block's upper edge, so a TOP
   * anchor puts that edge at py. The 0x8000 flag centres on the rows in use instead of the whole
   * block.
   */
  public final Drawable place(int px, int py, int anchor)
  {
    anchorX = px;
    this.anchor = anchor;

    left = px;
    top = py;

    if((anchor & Graphics.LEFT) == 0)
    {
      if((anchor & Graphics.HCENTER) != 0) left -= itemWidth / 2;
      else if((anchor & Graphics.RIGHT) != 0) left -= itemWidth;
    }

    if((anchor & Graphics.BASELINE) == 0)
    {
      if((anchor & Graphics.TOP) != 0) top -= font.ascent;
      else if((anchor & Graphics.BOTTOM) != 0) top -= (blockHeight - font.descent);
      else if((anchor & Graphics.VCENTER) != 0) top -= (blockHeight / 2 + font.ascent);
      else if((anchor & 0x8000) != 0)
      {
        // centred on the rows in use rather than on the whole block
        top -= heightOf(usedRows, font.lineHeight, spacing) / 2 + font.ascent;
      }
    }

    // The up arrow sits on the upper edge and the down arrow's baseline on the block's bottom.
    centerX = left + this.itemWidth / 2;

    upY = top + font.ascent;
    downY = top + blockHeight;

    // Subclasses override this to refresh their content, so placing also lays out the rows.
    updateScrollFlags();

    return this;
  }

  public final boolean handlePointer(int px, int py, boolean pressed)
  {
    // Each arrow's hit box is 8 pixels wide around centerX and the 8 pixels above its baseline. It
    // goes through handleKey, so held-press throttling applies.
    if(pressed && px >= centerX - 4 && px < centerX + 4)
    {
      if(canScrollUp && py >= upY - 8 && py < upY)
      { handleKey(true, false, false, false); }
      else if(canScrollDown && py >= downY - 8 && py < downY)
      { handleKey(false, true, false, false); }
    }

    // Only the area covered by rows in use reaches the subclass.
    if(px >= left && px < left + itemWidth &&
       py >= top + font.ascent && py < top + font.ascent + usedRows * (font.lineHeight + spacing))
    { return pointerHit(px, py, pressed); }
    else
    { return false; }
  }

  protected abstract boolean pointerHit(int px, int py, boolean pressed);

  public void updateScrollFlags()
  {
    canScrollUp = scrollTop > 0;
    canScrollDown = scrollTop + visibleRows < usedRows;
  }

  /**
   * Moves the selection and scrolls it into view, wrapping only when allowed. With 10 rows, 4
   * visible and scrollTop 0, moving down from 5 to 6 sets scrollTop to 6 - 4 + 1 = 3. Wrapping up
   * from 0 selects 9 and sets scrollTop to 6.
   */
  protected final int moveSelection(boolean upHeld, boolean downHeld, int selectedIndex)
  {
    if(upHeld)
    {
      if(selectedIndex > 0 || wrapping)
      { if(--selectedIndex < 0) selectedIndex = usedRows - 1; }

      if(usedRows > visibleRows)
      {
        if(selectedIndex == usedRows - 1) scrollTop = usedRows - visibleRows;
        else if(selectedIndex < scrollTop) scrollTop = selectedIndex;
      }
    }

    if(downHeld)
    {
      if(selectedIndex < usedRows - 1 || wrapping)
      {
        selectedIndex++;
        if(selectedIndex > usedRows - 1) selectedIndex = 0;
      }

      if(usedRows > visibleRows)
      {
        if(selectedIndex == 0) scrollTop = 0;
        else if(selectedIndex - visibleRows + 1 > scrollTop)
        { scrollTop = selectedIndex - visibleRows + 1; }
      }
    }

    return selectedIndex;
  }

  protected abstract boolean handleKeys(boolean upHeld, boolean downHeld, boolean leftHeld, boolean rightHeld);

  /**
   * A press acts at once, and a held key is then ignored for 3 calls and acts again on the 4th.
   * Releasing every key resets the delay, so the next press acts at once.
   */
  public final boolean handleKey(boolean upHeld, boolean downHeld, boolean leftHeld, boolean rightHeld)
  {
    if(upHeld || downHeld || leftHeld || rightHeld)
    {
      if(repeatDelay > 0)
      {
        repeatDelay--;
        return false;
      }

      repeatDelay = 3;
      return handleKeys(upHeld, downHeld, leftHeld, rightHeld);
    }
    else
    {
      repeatDelay = 0;
      return false;
    }
  }

  public void tick()
  { if(decorator != null) decorator.tick(); }

  public void paint(Graphics g, int dx, int dy)
  {
    if(canScrollUp && upGlyph >= 0)
    {
      if(decorator != null)
      { decorator.drawAligned(font, g, upGlyph, dx + centerX, dy + upY, Graphics.HCENTER | Graphics.BASELINE); }
      else
      { font.drawAligned(g, upGlyph, dx + centerX, dy + upY, Graphics.HCENTER | Graphics.BASELINE); }
    }

    if(canScrollDown && downGlyph >= 0)
    {
      if(decorator != null)
      { decorator.drawAligned(font, g, downGlyph, dx + centerX, dy + downY, Graphics.HCENTER | Graphics.BASELINE); }
      else
      { font.drawAligned(g, downGlyph, dx + centerX, dy + downY, Graphics.HCENTER | Graphics.BASELINE); }
    }
  }

  public String toString()
  {
    return getClass().getName() +
      " [rows: " + rowCount + ", usedRows: " + usedRows + "]";
  }

  /**
   * Spacing is added only between rows, so 0 or 1 rows add none.
   */
  public static int heightOf(int rowCount, int lineHeight, int spacing)
  {
    int h = rowCount * lineHeight;
    if(rowCount > 1) h += (rowCount - 1) * spacing;

    return h;
  }
}
