package unnamed;

import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class MapLayer extends AnimationManager implements Drawable
{
    /**
     * Number of columns.
     */
    protected final int cols;
    /**
     * Number of rows.
     */
    protected final int rows;
    /**
     * Map width in pixels (columns times 8).
     */
    protected final int mapWidth;
    /**
     * Map height in pixels (rows times 8).
     */
    protected final int mapHeight;
    /**
     * Width of the viewable area.
     */
    protected final int viewWidth;
    /**
     * Height of the viewable area.
     */
    protected final int viewHeight;
    /**
     * Width of the viewable area in 8-pixel units, rounded up.
     */
    protected final int visibleCols;
    /**
     * Height of the viewable area in 8-pixel units, rounded up.
     */
    protected final int visibleRows;
    /**
     * X-coordinate scrolled to inside screen.
     */
    protected int scrollX = 0;
    /**
     * Y-coordinate scrolled to inside screen.
     */
    protected int scrollY = 0;
    /**
     * Position we're actually drawing from.
     */
    protected int startX = 0;
    /**
     * Position we're actually drawing from.
     */
    protected int startY = 0;
    /**
     * Parent layer, or null. When set, this layer does not animate itself.
     */
    protected final AnimationManager parent;

    protected int posX = 0;
    protected int posY = 0;

    /**
     * Constructs a new MapLayer.
     * @param cols number of columns
     * @param rows number of rows
     * @param viewWidth width of the viewable area in pixels
     * @param viewHeight height of the viewable area in pixels
     * @param spriteData to animate
     * @param parent parent layer, or null
     */
    public MapLayer(int cols, int rows,
            int viewWidth, int viewHeight, SpriteData[] spriteData, AnimationManager parent)
    {
        super(spriteData);
        this.cols = cols;
        this.rows = rows;
        // Shifting by 3 multiplies by the 8-pixel cell size, e.g. 40 columns give 320 pixels.
        this.mapWidth = cols << 3;
        this.mapHeight = rows << 3;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        // Round up so a partly visible cell still counts, e.g. viewWidth 100 gives 12, then 13
        // columns.
        int visibleCols = viewWidth/8;
        if(viewWidth % 8 != 0)
        {
            visibleCols++;
        }
        this.visibleCols = visibleCols;
        int visibleRows = viewHeight/8;
        if(viewHeight % 8 != 0)
        {
            visibleRows++;
        }
        this.visibleRows = visibleRows;
        this.parent = parent;
    }

    /**
     * Loads the layer from the specified stream WITHOUT flushing parent
     * layer, if any.
     */
    public void load(DataInput is)
    {
        try
        {
            // Cells are cleared before reading, so a read that fails partway leaves only the cells
            // set so far, and update() is not reached.
            reset();
            // The stored size is read as unsigned bytes (0 to 255) and may differ from the cols
            // and rows given to the constructor.
            int mapCols = is.readUnsignedByte();
            int mapRows = is.readUnsignedByte();
            System.out.println("Map cols: "+mapCols+", rows: "+mapRows);
            // Cell format: 0 and 2 use one unsigned byte per cell, 1 uses a two-byte unsigned
            // short. Any other value throws, but only once a cell is read, so a 0-by-n map passes.
            final byte type = is.readByte();
            // TODO figure out how to do this without the switch
            for(int row = 0; row < mapRows; row++)
            {
                for(int col = 0; col < mapCols; col++)
                {
                    switch(type)
                    {
                    case 0:
                    case 2:
                        setCell(col, row, is.readUnsignedByte());
                        break;
                    case 1:
                        setCell(col, row, is.readUnsignedShort());
                        break;
                    default:
                        throw new IOException();
                    }
                }
            }
            update();
        }
        catch(Throwable t)
        {
            // Passes IOException, including end of stream, on unchecked, since load declares no
            // exceptions.
            throw rethrow(t);
        }
    }

    /**
     * Must follow the same format as load. For example, a 20 by 15 map of type 1 skips 600 bytes.
     */
    public static void skip(DataInput is) throws IOException
    {
        final int amount = is.readUnsignedByte() * is.readUnsignedByte();
        switch(is.readByte())
        {
        case 0:
            is.skipBytes(amount);
            break;
        case 1:
            is.skipBytes(amount * 2);
            break;
        case 2:
            is.skipBytes(amount);
            break;
        default:
            throw new IOException();
        }
    }

    public abstract void setCell(int col, int row, int index);

    protected final int wrapX(int x)
    {
        // Java's % keeps the sign of x, so negatives are shifted into range, e.g. cols 32 and x -3
        // give 29. cols must not be zero.
        int result = x % cols;
        if(result < 0)
        {
            return cols + result;
        }
        else
        {
            return result;
        }
    }

    protected final int wrapY(int y)
    {
        int result = y % rows;
        if(result < 0)
        {
            return rows + result;
        }
        else
        {
            return result;
        }
    }

    /**
     * After a reload, scrolling starts again from the map origin.
     */
    public void update()
    {
        super.update();
        scrollX = 0;
        scrollY = 0;
        startX = 0;
        startY = 0;
    }

    /**
     * Scrolls by given amount just like when using the cursor arrows.
     */
    public final void scroll(int dx, int dy)
    {
        // A zero move does not call scrollTo.
        if(dx != 0 || dy != 0)
            scrollTo(scrollX + dx, scrollY + dy);
    }

    public abstract void scrollTo(int x, int y);

    /**
     * Animates this layer only if it has no parent layer.
     */
    public void animate()
    {
        if(parent == null)
        {
            super.animate();
        }
    }

    public final int getWidth()
    {
        return viewWidth;
    }

    public final Drawable anchor(int x, int y, int anchor)
    {
        // LEFT takes precedence over HCENTER and RIGHT, and HCENTER over RIGHT. For example,
        // viewWidth 100, HCENTER and x 60 give posX 10.
        if((anchor & Graphics.LEFT) == 0)
        {
            if((anchor & Graphics.HCENTER) != 0)
                x -= viewWidth/2;
            else if((anchor & Graphics.RIGHT) != 0)
                x -= viewWidth;
        }
        if((anchor & Graphics.TOP) == 0)
        {
            if((anchor & Graphics.VCENTER) != 0)
                y -= viewHeight/2;
            else if((anchor & Graphics.BOTTOM) != 0)
                y -= viewHeight;
        }

        posX = x;
        posY = y;
        return this;
    }

    public abstract void paint(Graphics g, int x, int y);

    public String toString()
    {
        return getClass().getName() + " [viewW: " + viewWidth + ", viewH: " + viewHeight + "]";
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The method never returns normally. The return type only lets callers write "throw
        // rethrow(t)" so the branch ends.
        throw (T) thrown;
    }
}
