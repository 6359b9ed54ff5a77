/*
 * Paints a solid rectangle as a Drawable: paint sets the Graphics colour to rgb, then fills width
 * by height pixels with (x, y) as the top-left corner.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SolidRect implements Drawable
{
    private final int rgb;
    private int width;
    private int height;

    public SolidRect(int rgb, int width, int height)
    {
        this.rgb = rgb;
        this.width = width;
        this.height = height;
    }

    public final int getWidth()
    {
        return width;
    }

    public final void paint(Graphics g, int x, int y)
    {
        // The colour stays set on g after paint returns, so later drawing on g uses it until
        // changed.
        g.setColor(rgb);
        g.fillRect(x, y, width, height);
    }

    public final String toString()
    {
        // Hex digits without leading zeros, so 0x00FF00 prints as ff00.
        return getClass().getName() + " [rgb: " + Integer.toString(rgb, 0x10) + "]";
    }
}
