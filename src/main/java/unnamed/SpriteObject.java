/*
 * Map layer drawn through a TiledLayer of 8x8 tiles cut from a sheet, with one animated tile per
 * sprite entry whose frame follows that sprite's current frame. tileRepetition sizes the layer: 0
 * gives the map plus one view of extra cells, 1 gives one view plus a cell each way, and any other
 * value gives just the map. After loading, repeatTiles fills the extra cells with map cells so
 * scrolling wraps. scrollTo stores offsets reduced against the map size, and paint shifts the
 * layer by them inside a clip of the view, then restores the caller's clip.
 */
package unnamed;

import java.io.DataInput;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class SpriteObject extends MapLayer
{
  protected final TiledLayer layer;
  private int layerCols, layerRows;

  public SpriteObject(
    int cols, int rows,
    int viewWidth, int viewHeight,
    Image sheet,
    SpriteData[] sprites,
    AnimationManager parent, int tileRepetition)
  {
    super(cols, rows, viewWidth, viewHeight, sprites, parent);

    switch(tileRepetition)
    {
      case 0:
      {
        layerCols = cols + visibleCols;
        layerRows = rows + visibleRows;
      }
      break;
      case 1:
      {
        layerCols = visibleCols + 1;
        layerRows = visibleRows + 1;
      }
      break;
      default:
      {
        layerCols = cols;
        layerRows = rows;
      }
      break;
    }

    layer = new TiledLayer(layerCols, layerRows, sheet, 8, 8);

    // TiledLayer hands out animated indices -1, -2, … in creation order, so sprite i owns animated
    // tile -i - 1; the +1 is needed because tile 0 means an empty cell.
    for(int i = 0; i < tileCount; i++)
    { layer.createAnimatedTile(sprites[i].getFrame() + 1); }
  }

  public final void load(DataInput source)
  {
    super.load(source);
    repeatTiles();
  }

  protected void repeatTiles()
  {
    for(int y = 0; y < layerRows; y++)
    {
      for(int x = 0; x < layerCols; x++)
      {
        // Cells past the map copy from the wrapped position. For example, with 20 columns, column
        // 25 copies column 5.
        if(x >= cols || y >= rows)
        { layer.setCell(x, y, layer.getCell(x % cols, y % rows)); }
      }
    }
  }

  public void setCell(int col, int row, int spriteIndex)
  {
    // Dynamic sprites point at their animated tile so frame changes show without rewriting cells,
    // while static ones store their current frame directly.
    if(sprites[spriteIndex].isDynamic())
    { layer.setCell(col, row, -spriteIndex - 1); }
    else
    { layer.setCell(col, row, sprites[spriteIndex].getFrame() + 1); }

    activate(spriteIndex);
    if(parent != null) parent.activate(spriteIndex);
  }

  public void update()
  {
    super.update();

    for(int i = 0; i < tileCount; i++)
    { layer.setAnimatedTile(-i - 1, sprites[i].getFrame() + 1); }
  }

  public void scrollTo(int px, int py)
  {
    if(scrollX != px) scrollX = px;
    if(scrollY != py) scrollY = py;

    // paint shifts the layer left and up by these values, so only their value reduced by the map
    // size matters.
    startX = FixedMath.positiveMod(px, mapWidth);
    startY = FixedMath.positiveMod(py, mapHeight);
  }

  public final void animate()
  {
    super.animate();

    // Refreshes only the animated tiles of sprites listed as active.
    for(int i = activeCount - 1; i >= 0; i--)
    {
      int spriteIndex = activeTiles[i];
      layer.setAnimatedTile(-spriteIndex - 1, sprites[spriteIndex].getFrame() + 1);
    }
  }

  public final void paint(Graphics g, int x, int y)
  {
    // Saved so the caller's clip is restored after drawing.
    int cx = g.getClipX(), cy = g.getClipY();
    int cw = g.getClipWidth(), ch = g.getClipHeight();

    int x1 = x + posX, y1 = y + posY;
    g.clipRect(x1, y1, viewWidth, viewHeight);

    layer.setPosition(x1 - startX, y1 - startY);
    layer.paint(g);

    g.setClip(cx, cy, cw, ch);
  }
}
