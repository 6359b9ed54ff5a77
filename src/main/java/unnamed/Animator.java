package unnamed;

import javax.microedition.lcdui.Graphics;

// Interface used to animate glyph drawing of a BitmapFont.
public interface Animator {
    /**
     * Draws a glyph of a BitmapFont to given position.
     *
     * @param font BitmapFont to draw.
     * @param g    Graphics to draw to.
     * @param glyph Index of the glyph.
     * @param x    X-position.
     * @param y    Y-Position.
     */
    public void draw( BitmapFont font, Graphics g, int glyph, int x, int y );

    /**
     * Draws a glyph through the font's aligned drawing routine.
     */
    public void drawAligned( BitmapFont font, Graphics g, int glyph, int x, int y, int anchor );

    /**
     * Ticks the Animator.
     */
    public void tick();
}
