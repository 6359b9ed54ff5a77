/*
 * Something with a width that can paint itself at a position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Drawable
{
  public int getWidth();

  public void paint(Graphics g, int x, int y);
}
