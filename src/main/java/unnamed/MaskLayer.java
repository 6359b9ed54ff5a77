package unnamed;

import javax.microedition.lcdui.Image;

final public class MaskLayer extends SpriteObject {
	
	private short[][] cells;

	public MaskLayer(int maxTilesX, int maxTilesY, int visibleTilesX, int visibleTilesY, Image image, SpriteData[] spriteObjs, AnimationManager anim) {
		super(maxTilesX, maxTilesY, visibleTilesX, visibleTilesY, image, spriteObjs, anim, 1);
		// Initialize arrays
		cells = new short[maxTilesY][maxTilesX];
	}

	protected final void repeatTiles() {
	}

	private void redrawCells(int curTileX, int curTileY) {
		for (int r = heightBytes, y = 0, curTileY2 = curTileY; r >= 0; r--) {
			for (int c = widthBytes, x = 0, curTileX2 = curTileX; c >= 0; c--) {
				layer.setCell(x++, y, cells[wrapY( curTileY2 )][wrapX( curTileX2 )]);
				curTileX2++;
			}
			y++;
			curTileY2++;
		}
	}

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
		int modX = FixedMath.positiveMod(scrollX = x, cellWidth);
		int modY = FixedMath.positiveMod(scrollY = y, cellHeight);
		startX = (modX) % 8;
		startY = (modY) % 8;
		redrawCells(modX / 8, modY / 8);
	}
}
