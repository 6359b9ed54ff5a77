/*
 * Shifts each glyph along one axis by an amount swinging between -1 and 1, alternating its sign
 * per glyph so neighbours move opposite ways. Call tick once per frame to restart the glyph
 * counter and step the amount.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class BounceAnimator implements Animator {
  private int frame = 0;
  private int amount = 0;
  private boolean rising = false;
  
  /**
   * 0 shifts y and 1 shifts x; any other value draws nothing.
   */
  private final int axis;
  private final int pauseTicks;
  private int pauseLeft = 0;
  
  public BounceAnimator() {
	this( 0, 0 );
  }

  public BounceAnimator(int axis) {
	this( axis, 0 );
  }
  
  public BounceAnimator(int axis, int pauseTicks) {
	this.axis = axis;
	this.pauseTicks = pauseTicks;
  }
  
  public final void draw( BitmapFont target, Graphics graphics, int index, int x, int y ) {
	switch ( axis ) {
		// Even draws since the last tick move by -amount, odd ones by +amount.
		case 0: target.drawGlyph( graphics, index, x, y + ( 0 == ( frame & 0x01 ) ? -amount : amount )); break;
		case 1: target.drawGlyph( graphics, index, x + ( 0 == ( frame & 0x01 ) ? -amount : amount ), y ); break;
	}
	frame++;
  }
 
  
  public final void drawAligned(BitmapFont target, Graphics graphics, int index, int x, int y, int anchor) {
	switch ( axis ) {
		case 0: target.drawAligned( graphics, index, x, y + ( 0 == ( frame & 0x01 ) ? -amount : amount ), anchor ); break;
		case 1: target.drawAligned( graphics, index, x + ( 0 == ( frame & 0x01 ) ? -amount : amount ), y, anchor ); break;
	}
	frame++;
  }
  
  public final void tick() {
	frame = 0;
	if ( pauseLeft > 0 ) {
	  pauseLeft--;
	  return;
	}
	// After each step, pauseTicks ticks leave amount unchanged.
	pauseLeft  = pauseTicks;
	// From 0 falling: -1 flips to rising, then 0, then 1 flips back.
	if ( rising ) {
	  amount++;
	  if ( amount > 0 ) {
		rising = !rising;
	  }
	  return;
	}
	amount--;
	if ( amount < 0 ) {
	  rising =  !rising;
	}
  }
}
