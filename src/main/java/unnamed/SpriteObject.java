package unnamed;

import java.io.DataInput;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;

public class SpriteObject extends MapLayer
{
  protected final TiledLayer layer;
  private int columns, rows2;

  public SpriteObject(
    int spriteTilesX, int spriteTilesY,
    int scrollTileCols, int scrollTileRows,
    Image sheet,
    SpriteData[] sprites,
    AnimationManager animator, int tileRepetition)
  {
    super(spriteTilesX, spriteTilesY, scrollTileCols, scrollTileRows, sprites, animator);

    switch(tileRepetition)
    {
      case 0:
      {
        columns = spriteTilesX + widthBytes;
        rows2 = spriteTilesY + heightBytes;
      }
      break;
      case 1:
      {
        columns = widthBytes + 1;
        rows2 = heightBytes + 1;
      }
      break;
      default:
      {
        columns = spriteTilesX;
        rows2 = spriteTilesY;
      }
      break;
    }

    layer = new TiledLayer(columns, rows2, sheet, 8, 8);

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
    for(int y = 0; y < rows2; y++)
    {
      for(int x = 0; x < columns; x++)
      {
        if(x >= cols || y >= rows)
        { layer.setCell(x, y, layer.getCell(x % cols, y % rows)); }
      }
    }
  }

  public void setCell(int col, int row, int spriteIndex)
  {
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

    startX = FixedMath.positiveMod(px, cellWidth);
    startY = FixedMath.positiveMod(py, cellHeight);
  }

  public final void animate()
  {
    super.animate();

    for(int i = activeCount - 1; i >= 0; i--)
    {
      int spriteIndex = activeTiles[i];
      layer.setAnimatedTile(-spriteIndex - 1, sprites[spriteIndex].getFrame() + 1);
    }
  }

  public final void paint(Graphics g, int dx, int dy)
  {
    int cx = g.getClipX(), cy = g.getClipY();
    int cw = g.getClipWidth(), ch = g.getClipHeight();

    int x1 = dx + posX, y1 = dy + posY;
    g.clipRect(x1, y1, viewWidth, viewHeight);

    layer.setPosition(x1 - startX, y1 - startY);
    layer.paint(g);

    g.setClip(cx, cy, cw, ch);
  }
}
