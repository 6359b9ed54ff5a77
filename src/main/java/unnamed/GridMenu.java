/*
 * Shows a grid of font glyphs as a menu, each cell carrying an integer value, on the scrolling
 * rows that Sprite manages. setCell fills cells; select, handleKeys and pointerHit move a selected
 * index that getSelected maps back to its value. paint draws only the visible used rows, with
 * marks on top. setAnimators must run before tick or paint, as selectedAnimator starts unset.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class GridMenu extends Sprite
{
  private final int columns;
  private final int cellWidth, cellHeight;
  private final int gapX;
  private final boolean wrapColumns;

  /**
   * One entry per cell in row-major order; -1 means none, and a negative value makes the cell
   * unchoosable.
   */
  private final int[] glyphs, values, marks;

  private int blankGlyph = -1;
  private int selected = 0;

  private Animator selectedAnimator;

  public GridMenu(
    BitmapFont font,
    int columns, int rows,
    int cellWidth, int cellHeight,
    int gapX, int gapY,
    int visibleRows,
    boolean wrapping, boolean wrapColumns)
  {
    // Width counts gaps only between columns: three 16-pixel columns with gap 4 give 3*16 + 2*4 =
    // 56.
    super(
      font,
      rows,
      visibleRows,
      columns * cellWidth + (columns - 1) * gapX,
      heightOf(visibleRows, cellHeight, gapY),
      wrapping, gapY
    );

    this.columns = columns;
    this.cellWidth = cellWidth;
    this.cellHeight = cellHeight;
    this.gapX = gapX;
    this.wrapColumns = wrapColumns;

    glyphs = new int[columns * rows];
    values = new int[columns * rows];
    marks = new int[columns * rows];

    reset();
  }

  // glyph shown in cells that hold no glyph or cannot be chosen
  public final void setBlankGlyph(char chr)
  { blankGlyph = font.glyphIndex(chr); }

  // selected cell, the other cells and the scroll arrows
  public final void setAnimators(Animator selected, Animator plain)
  {
    selectedAnimator = selected;
    setDecorator(plain);
  }

  public final void reset()
  {
    for(int i = 0; i < glyphs.length; i++)
    {
      glyphs[i] = -1;
      values[i] = -1;
      marks[i] = -1;
    }

    super.reset();
  }

  public final void setCell(int index, char chr, int value)
  {
    glyphs[index] = font.glyphIndex(chr);
    values[index] = value;

    // Grows usedRows to cover the cell's row: with 4 columns, index 9 lies in row 2, so usedRows
    // becomes at least 3.
    if(index / columns >= usedRows) usedRows = index / columns + 1;
  }

  public final GridMenu setValue(int index, int value)
  {
    values[index] = value;
    return this;
  }

  public final GridMenu select(int value)
  {
    // Takes the first cell holding the value; with no match the old selection stays.
    for(int i = 0; i < values.length; i++)
    {
      if(values[i] == value)
      {
        selected = i;
        break;
      }
    }

    int row = selected / columns;
    // Scrolls just enough to show the row: with 3 visible rows and scrollTop 1, row 5 sets
    // scrollTop to 3.
    if(row < scrollTop) scrollTop = row;
    else if(row >= scrollTop + visibleRows) scrollTop = row - visibleRows + 1;

    return this;
  }

  public final int getSelected()
  { return values[selected]; }

  public final void clearMarks()
  {
    for(int i = 0; i < marks.length; i++) marks[i] = -1;
  }

  public final void mark(int value, char chr)
  {
    for(int i = 0; i < values.length; i++)
    { if(values[i] == value) marks[i] = font.glyphIndex(chr); }
  }

  // the choosable cell of a row nearest to a column, -1 if there is none
  private int nearestInRow(int row, int col)
  {
    // Searches outward from col, trying the left side before the right at each distance, so ties
    // go left.
    for(int d = 0; d < columns; d++)
    {
      if(col - d >= 0 && values[row * columns + col - d] >= 0) return row * columns + col - d;
      if(col + d < columns && values[row * columns + col + d] >= 0) return row * columns + col + d;
    }

    return -1;
  }

  protected final boolean handleKeys(boolean upHeld, boolean downHeld, boolean leftHeld, boolean rightHeld)
  {
    int row = selected / columns, col = selected % columns;

    if(leftHeld != rightHeld)
    {
      int step = rightHeld ? 1 : -1;

      // Walks from the next column until it finds a choosable cell or returns to col; holding both
      // left and right moves nothing.
      for(int c = col + step; c != col; c += step)
      {
        if(c < 0 || c >= columns)
        {
          if(!wrapColumns) break;

          // Jumps past the opposite edge so that the loop's step lands on the last or first
          // column.
          c = c < 0 ? columns : -1;
          continue;
        }

        if(values[row * columns + c] >= 0)
        {
          selected = row * columns + c;
          break;
        }
      }
    }

    if(upHeld || downHeld)
    {
      // Keeps the current cell when the new row has nothing choosable.
      int cell = nearestInRow(moveSelection(upHeld, downHeld, row), col);
      if(cell >= 0) selected = cell;
    }

    updateScrollFlags();

    return upHeld || downHeld || leftHeld || rightHeld;
  }

  protected final boolean pointerHit(int px, int py, boolean pressed)
  {
    // The row comes from the height below the first baseline: with cells 12 high and spacing 2, an
    // offset of 30 gives 30 / 14 = row scrollTop + 2.
    int row = scrollTop + (py - (top + font.ascent)) / (cellHeight + spacing);
    int col = (px - left) / (cellWidth + gapX);

    if(pressed && row < scrollTop + visibleRows && row < usedRows && col < columns &&
       values[row * columns + col] >= 0)
    { selected = row * columns + col; }

    return true;
  }

  public final void tick()
  {
    super.tick();
    selectedAnimator.tick();
  }

  public final void paint(Graphics g, int dx, int dy)
  {
    super.paint(g, dx, dy);

    for(int i = 0, row = scrollTop; i < visibleRows && row < usedRows; i++, row++)
    {
      int y = dy + top + i * (cellHeight + spacing);

      for(int col = 0; col < columns; col++)
      {
        int cell = row * columns + col;
        int x = dx + left + col * (cellWidth + gapX);

        // Unchoosable or glyphless cells show the blank glyph, and nothing at all while it is
        // unset.
        int glyph = values[cell] < 0 || glyphs[cell] < 0 ? blankGlyph : glyphs[cell];
        if(glyph >= 0)
        { (cell == selected ? selectedAnimator : decorator).draw(font, g, glyph, x, y); }

        if(marks[cell] >= 0) font.drawGlyph(g, marks[cell], x, y);
      }
    }
  }
}
