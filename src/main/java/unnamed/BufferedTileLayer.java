/*
 * Keeps a pre-rendered pixel buffer of the map area around the view, two tiles larger than the
 * visible grid. Scrolling then redraws only the tile strips that come into view, and paint just
 * copies a window of the buffer to the screen. Tiles are 8x8 pixels taken row-major from one
 * sheet; each map cell holds a sprite index in its low 15 bits and sets bit 15 when the cell
 * animates. scrollTo shifts the buffer by whole tiles and repaints the uncovered edges, animate
 * repaints flagged cells in dirty rows, and update redraws everything. The short constructor
 * switches to two flipped buffers when checkCopyAreaBug reports a copyArea fault.
 */
package unnamed;

import java.io.DataInput;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BufferedTileLayer extends MapLayer {
	
	/**
	 * Map cells as [row][column]; a negative value means bit 15, the animation flag, is set.
	 */
	final protected short[][] tiles;

	private int bufferCols;

	private int bufferRows;

	final private int bufferWidth;

	final private int bufferHeight;

	private Image currentBuffer;

	private Graphics currentGraphics;

	final private boolean doubleBuffered;

	final private Image bufferA;

	final private Graphics graphicsA;

	final private Image bufferB;

	final private Graphics graphicsB;

	/**
	 * True while bufferA is current; each double-buffered shift toggles it.
	 */
	private boolean flipState = true;

	/**
	 * The last requested scroll position minus 8, used to advance startX and startY by the scroll
	 * delta.
	 */
	private int lastScrollX = 0;

	private int lastScrollY = 0;

	/**
	 * Map pixel position of the buffer's top-left corner; update sets it to -8, so the buffer
	 * starts one tile above and to the left of the map origin.
	 */
	private int pixelX = 0;

	private int pixelY = 0;

	final private Image tileImage;

	/**
	 * Pixel offsets of each tile inside tileImage, indexed by tile number.
	 */
	final private short[] tileU;

	final private short[] tileV;

	private boolean keepAll;

	/**
	 * One byte per map row, set to 1 when the row holds a flagged cell, so animate can skip clean
	 * rows.
	 */
	private byte[] rowDirty;
	
	/**
	 * copyArea is tested once per run; later calls reuse copyAreaBroken.
	 */
	private static boolean copyAreaUnchecked = true;

	private static boolean copyAreaBroken = false;
	
	/**
	 * Shared buffers for layers that do not ask for an exclusive one; each pool holds up to four
	 * images. Keeping primary and secondary pools apart stops a layer's two flip buffers from
	 * being the same image.
	 */
	final private static Image[] primaryPool;

	final private static Image[] secondaryPool;

	private static int primaryPoolSize = 0;

	private static int secondaryPoolSize = 0;

	public BufferedTileLayer(int maxTilesX, int maxTilesY, int viewWidth, int viewHeight, Image image, SpriteData[] spriteObjs, boolean forceAllKept, AnimationManager parent, boolean exclusiveBuffer) {
		this(maxTilesX, maxTilesY, viewWidth, viewHeight, image, spriteObjs, forceAllKept, parent, exclusiveBuffer, checkCopyAreaBug());
	}

	public BufferedTileLayer(int maxTilesX, int maxTilesY, int viewWidth, int viewHeight, Image image, SpriteData[] spriteObjs, boolean forceAllKept, AnimationManager parent, boolean exclusiveBuffer, boolean doubleBuffering) {
		super(maxTilesX, maxTilesY, viewWidth, viewHeight, spriteObjs, parent);

		// Initialize arrays
		tiles = new short[maxTilesY][maxTilesX];

		// View cols/rows
		this.bufferCols = this.visibleCols + 2;
		// Two extra tiles per axis: with 20 visible columns the buffer is 22 tiles, which is 176
		// pixels wide.
		this.bufferRows = this.visibleRows + 2;

		// These are in pixels, not tiles
		this.bufferWidth = bufferCols * 8;
		this.bufferHeight = bufferRows * 8;

		this.doubleBuffered = doubleBuffering;

		if (doubleBuffered) {
			bufferA = createBuffer(bufferWidth, bufferHeight, exclusiveBuffer, true);
			graphicsA = bufferA.getGraphics();

			bufferB = createBuffer(bufferWidth, bufferHeight, exclusiveBuffer, false);
			graphicsB = bufferB.getGraphics();

			currentBuffer = bufferA;
			currentGraphics = graphicsA;
		} else {
			bufferA = null;
			graphicsA = null;
			bufferB = null;
			graphicsB = null;

			currentBuffer = createBuffer(bufferWidth, bufferHeight, exclusiveBuffer, true);
			currentGraphics = currentBuffer.getGraphics();
		}

		tileImage = image;

		// Precalculate tile coordinates
		final int tileCols = image.getWidth() / 8;
		final int tileRows = image.getHeight() / 8;
		final int numTiles = tileCols * tileRows;

		tileU = new short[numTiles];
		tileV = new short[numTiles];

		System.out.println("numTiles: " + numTiles);

		// Row-major sheet layout: for a 128-pixel-wide image tileCols is 16, so tile 17 sits at u
		// 8, v 8.
		for (int idx = 0; idx < numTiles; idx++) {
			tileU[idx] = (short) ((idx % tileCols) * 8);
			tileV[idx] = (short) ((idx / tileCols) * 8);
		}

		this.keepAll = forceAllKept;
		rowDirty = new byte[maxTilesY];
	}

	final public void clearFlags() {
		// Clear flags
		for (int r = rows - 1; r >= 0; r--) {
			for (int c = cols - 1; c >= 0; c--) {
				// Drops the animation flag from every cell and keeps the index.
				tiles[r][c] &= 0x7FFF;
			}
		}
	}

	final public void updateDirty() {
		boolean dirty;
		for (int r = 0; r < rows; r++) {
			dirty = false;
			for (int c = 0; c < cols; c++) {
				// A set bit 15 makes the short negative, so this test finds flagged cells.
				if (tiles[r][c] < 0) {
					dirty = true;
					break;
				}
			}
			rowDirty[r] = (byte) (dirty ? 1 : 0);
		}
	}

	final protected void markTileDirty(int x, int y, int index) {
		if (sprites[index].isDynamic()) {
			// A dynamic sprite is flagged and activated when keepAll is set or bit 11 of its state
			// is set; otherwise it is only deactivated in the parent. Activation goes to the
			// parent when there is one, else to this layer.
			if (keepAll || (sprites[index].state >> 0xb & 1) != 0) {
				// set bit 15
				tiles[y][x] |= 0x8000;

				if (parent != null) {
					parent.activate(index);
				} else {
					activate(index);
				}
			} else if (parent != null) {
				parent.deactivate(index);
			}
		}
	}

	public void load(DataInput dataStream) {
		// Old animation flags are cleared before reading, and rowDirty is rebuilt from the loaded
		// cells afterwards.
		clearFlags();
		super.load(dataStream);
		updateDirty();
	}

	final public void setCell(int x, int y, int index) {
		// The index is masked first, so markTileDirty alone decides whether the flag is set.
		tiles[y][x] = (short) (index & 0x7FFF);
		markTileDirty(x, y, index);
	}

	final public void update() {
		super.update();
		// With the buffer origin at pixel -8, repainting from tile -1 puts that tile at buffer
		// pixel 0, so the full bufferCols by bufferRows area is redrawn.
		pixelX = pixelY = lastScrollX = lastScrollY = -8;
		repaintRegion(-1, -1, bufferCols, bufferRows);
	}

	protected void paintTile(Graphics g, int x, int y, int coordX, int coordY) {
		drawTileRegion(g, sprites[tiles[y][x] & 0x7FFF].getFrame(), coordX, coordY);
	}

	final protected void drawTileRegion(Graphics g, int index, int coordX, int coordY) {
		g.drawRegion(tileImage, tileU[index], tileV[index], 8, 8, 0, coordX, coordY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Paints numCols by numRows tiles, starting at map tile (x1, y1), into the current buffer.
	 * Each tile is placed at its pixel offset from pixelX and pixelY, tiles falling outside the
	 * buffer are skipped, and map coordinates pass through wrapX and wrapY first.
	 */
	final private void repaintRegion(int x1, int y1, int numCols, int numRows) {
		int r, c;

		if (numCols < 1 || numRows < 1) {
			return;
		}

		// Pixel position in the image data
		int bufX = (x1 * 8) - pixelX;
		// With pixelX -8, tile -1 lands at bufX 0 and tile 0 at bufX 8.
		int bufY = (y1 * 8) - pixelY;
		int rowStartX = bufX;
		int x, y;

		for (y = y1, r = 0; r < numRows; y++, r++) {
			if (bufY >= 0 && bufY < bufferHeight) {
				bufX = rowStartX;
				for (x = x1, c = 0; c < numCols; x++, c++) {
					if (bufX >= 0 && bufX < bufferWidth) {
						paintTile(currentGraphics, wrapX( x ), wrapY( y ), bufX, bufY);
					}
					bufX += 8;
				}
			}
			bufY += 8;
		}
	}

	final public void scrollTo(int x, int y) {
		super.scrollX = x;
		super.scrollY = y;

		// Offset
		x -= 8;
		y -= 8;

		// x and y now hold the scroll position minus 8. The difference from the last call advances
		// the sub-tile offsets startX and startY, which paint uses to place its window inside the
		// buffer.
		int diffX = lastScrollX - x;
		int diffY = lastScrollY - y;
		int dx, dy;

		if (diffX != 0) {
			startX = (startX + diffX) % 8;
		}

		if (diffY != 0) {
			startY = (startY + diffY) % 8;
		}

		// Counts the whole tiles between the buffer origin and the new position. Division
		// truncates toward zero, so a move of under 8 pixels leaves the buffer in place. A
		// positive dx means the view moved left and the contents shift right.
		dx = (pixelX - x) / 8;
		dy = (pixelY - y) / 8;

		if (dx != 0 || dy != 0) {
			pixelX = x + startX;
			pixelY = y + startY;

			// With double buffering the current buffer is drawn, shifted, into the other one and
			// that one becomes current, so a source never overlaps its destination. Without it the
			// buffer is shifted in place with copyArea.
			if (doubleBuffered) {
				if (flipState) {
					graphicsB.drawImage(bufferA, dx * 8, dy * 8, Graphics.TOP | Graphics.LEFT);
					currentBuffer = bufferB;
					currentGraphics = graphicsB;
				} else {
					graphicsA.drawImage(bufferB, dx * 8, dy * 8, Graphics.TOP | Graphics.LEFT);
					currentBuffer = bufferA;
					currentGraphics = graphicsA;
				}

				flipState = !flipState;
			} else {
				currentGraphics.copyArea(0, 0, bufferWidth, bufferHeight, dx * 8, dy * 8, Graphics.TOP | Graphics.LEFT);
			}

			// Newly exposed strips are repainted. For dx -1 with 22 buffer columns, only the
			// column at tx+21 is redrawn; for a positive dx the left columns are drawn and tx
			// moves past them.
			int tx = pixelX / 8, ty = pixelY / 8;

			if (dx != 0) {
				if (dx < 0) {
					dx = -dx;
					repaintRegion(tx + bufferCols - dx, ty, dx, bufferRows);
				} else {
					repaintRegion(tx, ty, dx, bufferRows);
					tx += dx;
				}
			}

			// dx is now non-negative, so the row strips cover bufferCols minus the columns already
			// repainted and corner tiles are not drawn twice.
			if (dy != 0) {
				if (dy < 0) {
					repaintRegion(tx, ty + bufferRows + dy, bufferCols - dx, -dy);
				} else {
					repaintRegion(tx, ty, bufferCols - dx, dy);
				}
			}
		}

		lastScrollX = x;
		lastScrollY = y;
	}

	/**
	 * Calls the parent's animate, then repaints each flagged cell in every dirty map row that is
	 * visible in the buffer, placing buffer column c and row r at pixel c*8, r*8.
	 */
	final public void animate() {
		super.animate();
		int wrappedRow, wrappedCol;
		int firstCol = pixelX / 8;
		int mapCol;
		int y = pixelY / 8;
		for (int r = 0; r < bufferRows; r++) {
			wrappedRow = wrapY( y );

			if (rowDirty[wrappedRow] != 0) {
				mapCol = firstCol;
				for (int c = 0; c < bufferCols; c++) {
					wrappedCol = wrapX( mapCol );

					if (tiles[wrappedRow][wrappedCol] < 0) {
						paintTile(currentGraphics, wrappedCol, wrappedRow, c * 8, r * 8);
					}
					mapCol++;
				}
			}
			y++;
		}
	}

	final public void paint(Graphics g, int anchorX, int anchorY) {
		// The buffer starts one tile before the view, so the window is offset by 8 minus the
		// sub-tile scroll: startX 3 reads from buffer pixel 5.
		g.drawRegion(currentBuffer, 8 - startX, 8 - startY, viewWidth, viewHeight, 0, anchorX + posX, anchorY + posY, Graphics.TOP | Graphics.LEFT);
	}
	
	/**
	 * Checks once whether copyArea() works correctly on this device.
	 * 
	 * @return true if copyArea() is broken
	 */
	protected static boolean checkCopyAreaBug() {
		// Builds a 4x24 pattern with scanlength 5, so every fifth array slot is padding and is
		// skipped when comparing. Rows 8 to 15 hold each color and the other rows hold its
		// inverse, with the color chosen by the low three index bits. A shift of 8 rows adds 40 to
		// the index, which keeps those bits.
		if (copyAreaUnchecked) {
			copyAreaUnchecked = false;
			int size = 5 * 6 * 4;

			int[] rgb = new int[size];
			int i, r, g, b, idx;
			for (idx = 0; idx < size; idx++) {
				r = ((idx & 0x04) != 0) ? 0 : 0xFF0000;
				g = ((idx & 0x02) != 0) ? 0 : 0x00FF00;
				b = ((idx & 0x01) != 0) ? 0 : 0x0000FF;

				i = r | g | b;

				rgb[idx] = 0xFF000000 | ((idx >= 40 && idx < 80) ? i : ~i);
			}

			// draw a test pattern, rotate its bands with copyArea() and read it back
			Image img = Image.createImage(4, 24);
			Graphics g2 = img.getGraphics();
			g2.drawRGB(rgb, 0, 5, 0, 0, 4, 24, false);
			// The three copies rotate the 8-row bands. The first copy overlaps source and
			// destination and gives bands A,A,B; then B moves to the top and the top band to the
			// bottom, giving B,A,B. A working copyArea therefore leaves the inverse colors in the
			// middle band and the plain colors outside it.
			g2.copyArea(0, 0, 4, 16, 0, 8, Graphics.TOP | Graphics.LEFT);
			g2.copyArea(0, 16, 4, 8, 0, 0, Graphics.TOP | Graphics.LEFT);
			g2.copyArea(0, 0, 4, 8, 0, 16, Graphics.TOP | Graphics.LEFT);
			img.getRGB(rgb, 0, 5, 0, 0, 4, 24);

			for (idx = 0; idx < size; idx++) {
				r = ((idx & 0x04) != 0) ? 0 : 0xFF0000;
				g = ((idx & 0x02) != 0) ? 0 : 0x00FF00;
				b = ((idx & 0x01) != 0) ? 0 : 0x0000FF;

				i = r | g | b;

				if (idx % 5 != 4 && rgb[idx] != (0xFF000000 | ((idx >= 40 && idx < 80) ? ~i : i))) {
					copyAreaBroken = true;
					System.out.println("Note: device has copyArea() bug");
					break;
				}
			}
		}
		return copyAreaBroken;
	}

	/**
	 * Exclusive buffers are always new. Shared ones reuse the newest pooled image that is at least
	 * as large; otherwise a new image is added to the pool.
	 */
	final private static Image createBuffer(int width, int height, boolean exclusive, boolean primary) {
		if (exclusive) {
			System.out.println("Creating exclusive buffer");
			return Image.createImage(width, height);
		} else {
			Image[] pool = primary ? primaryPool : secondaryPool;
			for (int i = ((primary) ? primaryPoolSize : secondaryPoolSize ) - 1; i >= 0; i--) {
				// A pooled image can be larger than requested, while the rest of the class keeps
				// using bufferWidth and bufferHeight.
				if (pool[i].getWidth() >= width && pool[i].getHeight() >= height) {
					System.out.println("Found eligible shared buffer");
					return pool[i];
				}
			}

			System.out.println("Creating new shared buffer");

			if (primary) {
				return primaryPool[primaryPoolSize++] = Image.createImage(width, height);
			} else {
				return secondaryPool[secondaryPoolSize++] = Image.createImage(width, height);
			}
		}
	}
	
	static {
		primaryPool = new Image[4];
		secondaryPool = new Image[4];
	}
}
