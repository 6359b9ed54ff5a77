package unnamed;

import javax.microedition.lcdui.Image;

final public class MaskLayer extends SpriteObject {
	
	private short[][] cells;

	public MaskLayer(int maxTilesX, int maxTilesY, int visibleTilesX, int visibleTilesY, Image image, SpriteData[] spriteObjs, AnimationManager anim) {
		super(maxTilesX, maxTilesY, visibleTilesX, visibleTilesY, image, spriteObjs, anim, 1);
		// Initialize arrays
		cells = new short[maxTilesY][maxTilesX];
	}

	protected final void release() {
	}

	private void redrawCells(int curTileX, int curTileY) {
		for (int r = visibleRows, y = 0, curTileY2 = curTileY; r >= 0; r--) {
			for (int c = visibleCols, x = 0, curTileX2 = curTileX; c >= 0; c--) {
				map.setCell(x++, y, cells[wrapRow( curTileY2 )][wrapCol( curTileX2 )]);
				curTileX2++;
			}
			y++;
			curTileY2++;
		}
	}

	final public void setTile(int tileX, int tileY, int index) {
		// cells hold the tile index stored as a negative value
		cells[tileY][tileX] = (short) (-index-1);

		activate(index);

		if (anim != null) {
			anim.activate(index);
		}
	}

	public final void update() {
		super.update();
        redrawCells(0, 0);
	}

	public final void setViewPosition(int x, int y) {
		int modX = FixedMath.positiveMod(viewX = x, cellWidth);
		int modY = FixedMath.positiveMod(viewY = y, cellHeight);
		pixelOffsetX = (modX) % 8;
		pixelOffsetY = (modY) % 8;
		redrawCells(modX / 8, modY / 8);
	}
}
