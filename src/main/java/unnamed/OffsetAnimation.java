package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws each glyph as a following glyph of the font, by an offset that grows and wraps around.
 */
public final class OffsetAnimation implements Animator
{
    private int offset;
    /**
     * Number of cycles to wait until each step.
     */
    private final int delay;
    /**
     * Shift amount per step.
     */
    private final int step;
    /**
     * Maximum amount we can shift this font.
     */
    private final int maxOffset;
    private int ticksLeft;

    public OffsetAnimation(int delay, int step, int maximum)
    {
        super();
        this.delay = delay;
        this.step = step;
        // For example, step 2 and maximum 5 give 10, so offsets run 0, 2, ... 10, then wrap to 0.
        this.maxOffset = maximum * step;
    }

    public final void draw(BitmapFont font, Graphics g, int glyph, int x, int y)
    {
        font.drawGlyph(g, glyph + offset, x, y);
    }

    public final void drawAligned(BitmapFont font, Graphics g,
            int glyph, int x, int y, int anchor)
    {
        font.drawAligned(g, glyph + offset, x, y, anchor);
    }

    public final void tick()
    {
        // count down the delay; when it runs out, advance or wrap the offset
        ticksLeft--;
        if(ticksLeft < 0)
        {
            ticksLeft = delay;
            if(offset < maxOffset)
            {
                offset += step;
            }
            else
            {
                offset = 0;
            }
        }
    }
}
