/*
 * A sprite-object layer that keeps its own grid of cells and copies the part under the view into
 * the inner layer on update and on every scroll.
 */
package unnamed;

import javax.microedition.lcdui.Image;

final public class MaskLayer extends SpriteObject {
	
	private short[][] cells;

	public MaskLayer(int maxTilesX, int maxTilesY, int viewWidth, int viewHeight, Image image, SpriteData[] spriteObjs, AnimationManager parent) {
		super(maxTilesX, maxTilesY, viewWidth, viewHeight, image, spriteObjs, parent, 1);
		// Initialize arrays
		cells = new short[maxTilesY][maxTilesX];
	}

	protected final void repeatTiles() {
	}

	private void redrawCells(int firstCol, int firstRow) {
		// Covers visibleRows+1 rows and visibleCols+1 columns, one more than the view in each
		// direction.
		for (int r = visibleRows, y = 0, row = firstRow; r >= 0; r--) {
			for (int c = visibleCols, x = 0, col = firstCol; c >= 0; c--) {
				layer.setCell(x++, y, cells[wrapY( row )][wrapX( col )]);
				col++;
			}
			y++;
			row++;
		}
	}

	/**
	 * Stores -index-1, so index 0 becomes -1 and index 5 becomes -6, and activates the index here
	 * and in the parent if there is one. The inner layer sees the change only on the next update
	 * or scrollTo.
	 */
	final public void setCell(int tileX, int tileY, int index) {
		// cells hold the tile index stored as a negative value
		cells[tileY][tileX] = (short) (-index-1);

		activate(index);

		if (parent != null) {
			parent.activate(index);
		}
	}

	public final void update() {
		super.update();
        redrawCells(0, 0);
	}

	public final void scrollTo(int x, int y) {
		int modX = FixedMath.positiveMod(scrollX = x, mapWidth);
		int modY = FixedMath.positiveMod(scrollY = y, mapHeight);
		// startX is the pixel offset inside the first tile and modX/8 is the first cell column:
		// modX 246 gives startX 6 and column 30.
		startX = (modX) % 8;
		startY = (modY) % 8;
		redrawCells(modX / 8, modY / 8);
	}
}
