package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Scrolling list of items, each with a value; only the visible rows have text cells.
 */
public final class MenuList extends Sprite
{
  private final TextBlock[] cells;

  private final char[][] texts;
  private final int[] values;

  private int selected = 0;

  private Animator selectedAnimator, idleAnimator;

  public MenuList(
    BitmapFont font,
    int itemCount, int width, int totalHeight,
    boolean wrapping, int vSpacing)
  {
    super(font, itemCount, width, totalHeight, wrapping, vSpacing);

    // One cell per visible row, not per item; the cells are refilled as the list scrolls.
    cells = TextBlock.createArray(font, width, visibleRows);

    texts = new char[itemCount][];
    values = new int[itemCount];
  }

  // selected item, the other items, the scroll arrows
  public final void setAnimators(Animator selected, Animator idle, Animator plain)
  {
    selectedAnimator = selected;
    idleAnimator = idle;
    setDecorator(plain);
  }

  public final void reset()
  {
    // Texts are dropped only for rows in use; the values stay until overwritten.
    for(int i = 0; i < usedRows; i++) texts[i] = null;

    selected = 0;
    super.reset();
  }

  public final void addItem(char[] text, int value)
  {
    // Items beyond rowCount are dropped without notice.
    if(usedRows >= rowCount) return;

    texts[usedRows] = text;
    values[usedRows++] = value;
  }

  /**
   * The value is the item's position, so getSelected then returns its index.
   */
  public final void appendItem(char[] text)
  { addItem(text, usedRows); }

  public final int getSelected()
  { return values[selected]; }

  /**
   * An unknown value leaves the selection as it was; with duplicate values the first one wins.
   */
  public final void select(int value, boolean scroll)
  {
    for(int i = 0; i < usedRows; i++)
    {
      if(values[i] == value)
      {
        selected = i;
        break;
      }
    }

    if(scroll)
    {
      // Scrolls as little as needed. Example: 4 visible rows, item 6 selected from the top gives
      // scrollTop 3.
      if(selected < scrollTop) scrollTop = selected;
      else if(selected >= scrollTop + visibleRows) scrollTop = selected - visibleRows + 1;

      updateScrollFlags();
    }
  }

  public final void updateScrollFlags()
  {
    super.updateScrollFlags();

    // Cells keep their text and animator, so this must run after any change to selection or
    // scroll.
    for(int i = 0, j = scrollTop; i < visibleRows; i++, j++)
    {
      if(j < usedRows)
      {
        cells[i]
          .setText(texts[j])
          .setAnimator(j == selected ? selectedAnimator : idleAnimator)
          .layout(
            anchorX,
            top + (i * (font.lineHeight + spacing)),
            anchor | Graphics.BASELINE);
      }
      else cells[i].clear();
    }
  }

  protected final boolean handleKeys(boolean upHeld, boolean downHeld, boolean leftHeld, boolean rightHeld)
  {
    selected = moveSelection(upHeld, downHeld, selected);
    updateScrollFlags();

    // Only up and down are taken; left and right pass on.
    return upHeld || downHeld;
  }

  protected final boolean pointerHit(int px, int py, boolean pressed)
  {
    // Row from the tap height: rows start at top plus ascent, each line height plus spacing apart.
    int row = scrollTop + (py - (top + font.ascent)) / (font.lineHeight + spacing);

    // Only a press selects; other pointer events are still taken, as the method always returns
    // true.
    if(pressed && row < scrollTop + visibleRows && row < usedRows)
    {
      selected = row;
      updateScrollFlags();
    }

    return true;
  }

  public final void tick()
  {
    super.tick();

    // One animator is shared by all idle rows, so they flash together.
    selectedAnimator.tick();
    idleAnimator.tick();
  }

  public final void paint(Graphics g, int dx, int dy)
  {
    super.paint(g, dx, dy);

    // Only rows holding items are painted.
    for(int i = (usedRows < visibleRows ? usedRows : visibleRows) - 1; i >= 0; i--)
    { cells[i].paint(g, dx, dy); }
  }
}
