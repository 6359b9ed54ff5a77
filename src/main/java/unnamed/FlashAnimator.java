package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws glyphs on every other period and hides them on the rest.
 */
public final class FlashAnimator implements Animator
{
    /**
     * Number of ticks the glyphs stay shown or hidden.
     */
    private final int period;
    private int ticks;
    private boolean shown = true;

    /**
     * A period of 1 or less toggles on every tick.
     */
    public FlashAnimator(int period)
    {
        this.period = period;
    }

    public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y)
    {
        // While hidden nothing is drawn in the glyph's place.
        if(shown) font.drawGlyph(g, glyph, x, y);
    }

    public final void drawAligned(BitmapFont font, Graphics g, int glyph, int x, int y, int anchor)
    {
        if(shown) font.drawAligned(g, glyph, x, y, anchor);
    }

    public final void tick()
    {
        // toggle the visibility when the period runs out
        if(++ticks >= period)
        {
            // With period 3 the glyphs show for 3 ticks, then hide for 3.
            ticks = 0;
            shown = !shown;
        }
    }
}
