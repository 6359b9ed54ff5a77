/*
 * A fixed-capacity container of Drawable children with a visibility flag per slot and its own
 * offset; it is a Drawable itself, so groups nest. paint draws visible children in slot order with
 * the offset added, so later slots end up on top. pick tests them in reverse order with the offset
 * subtracted and returns the first text block, sprite or nested hit. Removal leaves a null slot
 * that paint and pick skip.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class SpriteGroup implements Drawable {
	
	private int width;
	
	protected int height;
	
	final private Drawable[] children;

	private int childCount = 0;

	final private boolean[] childVisible;
	
	protected int offsetX = 0;
	
	protected int offsetY = 0;
	
	public SpriteGroup() {
		// The default capacity is 16 children, with zero size.
		this(0, 0, 16);
	}
	
	public SpriteGroup(int maxChildren) {
		this(0, 0, maxChildren);
	}

	public SpriteGroup(int width, int height, int maxChildren) {
		this.children = new Drawable[maxChildren];
		this.childVisible = new boolean[maxChildren];
		
		setSize(width, height);
	}

	final public int addChild(Drawable child) {
		int idx = 0;

		// Search for the child; an unknown child is appended at the end
		while (idx < childCount && children[idx] != child) {
			idx++;
		}

		// Reached only when the child is new and all slots are in use, in which case -1 is
		// returned.
		if (idx == children.length) {
			return -1;
		}

		// Adding a child that is already present returns its slot and makes it visible again.
		childVisible[idx] = true;
		
		if (childCount == idx) {
			childCount++;
			children[idx] = child;
		}
		
		System.out.println("Adding: " + child + " at: " + idx + " (total: " + childCount + ")");
		
		return idx;
	}
	
	final public boolean containsChild(Drawable child, boolean recursive) {
		int idx = 0;
		
		while (idx < childCount && children[idx] != child) {
			idx++;
		}
		
		if (idx < childCount) {
			return true;
		}
		
		if (recursive) {
			for (idx = 0; idx < childCount; idx++) {
				if (children[idx] instanceof SpriteGroup) {
					if (((SpriteGroup) children[idx]).containsChild(child, true)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
	final public void removeChild(Drawable child) {
		int idx = childCount - 1;
		
		while (idx >= 0 && children[idx] != child) {
			idx--;
		}
		
		if (idx >= 0) {
			children[idx] = null;
			// Only removing the last slot shrinks childCount. An inner slot stays null, and
			// addChild keeps appending after it instead of reusing it.
			if (idx == this.childCount - 1) {
				this.childCount--;
			}
		}
	}
	
	final public void clearChildren() {
		int idx = 0;
		
		while (idx < childCount) {
			children[idx++] = null;
		}
		
		childCount = 0;
	}
	
	final public void setChildVisible(int idx, boolean visible) {
		childVisible[idx] = visible;
	}
	
	final public SpriteGroup setSize(int width, int height) {
		this.width = width;
		this.height = height;
		return this;
	}
	
	final public int getWidth() {
		return width;
	}

	final public Drawable setPosition(int anchorX, int anchorY,int anchor) {
		
		int x = anchorX;
		int y = anchorY;
		// The anchor becomes a top-left offset: width 100 with HCENTER and anchorX 50 gives
		// offsetX 0.
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= width / 2;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= width;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= height / 2;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= height;
		}

		offsetX = x;
		offsetY = y;
		return this;
	}

	final public Drawable pick(int pickX, int pickY, boolean pressed) {
		int idx = 0;
		int x, y;
		Drawable d;

		// Coordinates move into this group's space before children are tested, and nested groups
		// subtract their own offsets in turn.
		x = pickX - offsetX;
		y = pickY - offsetY;
		
		// The last slots are tested first, matching paint, which draws them last.
		for (idx = childCount - 1; idx >= 0; idx--) {
			if (childVisible[idx] == false) {
				continue;
			}
			
			if (children[idx] == null) {
				continue;
			}
			
			if (children[idx] instanceof TextBlock) {
				if (((TextBlock) children[idx]).contains(x, y)) {
					return children[idx];
				}
			} else if (children[idx] instanceof Sprite) {
				// A sprite counts as hit when handlePointer returns true; pressed is passed on
				// unchanged.
				if (((Sprite) children[idx]).handlePointer(x, y, pressed)) {
					return children[idx];
				}
			} else if (children[idx] instanceof SpriteGroup) {
				d = ((SpriteGroup) children[idx]).pick(x, y, pressed);
				if (d != null) {
					return d;
				}
			}
		}

		return null;
	}
	
	public void paint(Graphics g, int x, int y) {
		int idx = 0;
		
		x += offsetX;
		y += offsetY;

		while (idx < childCount) {
			if (childVisible[idx] && children[idx] != null) {
				children[idx].paint(g, x, y);
			}
			idx++;
		}
	}
	
	public String toString() {
		return getClass().getName() + " [used: " + childCount + "]";
	}
}
