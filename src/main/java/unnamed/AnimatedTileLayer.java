/*
 * Extends the buffered tile layer with layerCount overlay grids of tile indices that are drawn
 * over each base tile. load reads a frame count and hands the first frame to the parent loader for
 * the base map. Each later frame is read into the overlay grid one below its frame number, and
 * animated cells are flagged through markTileDirty. paintTile then draws the base tile and each
 * nonzero overlay tile at the same cell, so overlay index 0 means empty.
 */
package unnamed;

import java.io.DataInput;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final public class AnimatedTileLayer extends BufferedTileLayer {
	
	private int layerCount;
	
	private short[][][] tileIndices;

	public AnimatedTileLayer(int maxTilesX, int maxTilesY, int viewWidth, int viewHeight, int layerCount, Image image, SpriteData[] spriteObjs, boolean forceAllKept, AnimationManager parent, boolean exclusiveBuffer) {
		this(maxTilesX, maxTilesY, viewWidth, viewHeight, layerCount, image, spriteObjs, forceAllKept, parent, exclusiveBuffer, BufferedTileLayer.checkCopyAreaBug());
	}

	private AnimatedTileLayer(int maxTilesX, int maxTilesY, int viewWidth, int viewHeight, int layerCount, Image image, SpriteData[] spriteObjs, boolean forceAllKept, AnimationManager parent, boolean exclusiveBuffer, boolean broken) {
		super(maxTilesX, maxTilesY, viewWidth, viewHeight, image, spriteObjs, forceAllKept, parent, exclusiveBuffer, broken);

		this.layerCount = layerCount;

		// Overlay grids are indexed [layer][row][column] and are sized to the maximum map, not the
		// loaded one.
		tileIndices = new short[layerCount][maxTilesY][maxTilesX];
	}

	final public void load(DataInput dataStream) {
		try {
						
			// Clear layer
			for (int l = 0; l < layerCount; l++) {
				for (int r = 0; r < rows; r++) {
					for (int c = 0; c < cols; c++) {
						tileIndices[l][r][c] = 0;
					}
				}
			}

			int numFrames = dataStream.readUnsignedByte();
			
			// super.load builds rowDirty from the base map only, so overlay cells flagged in this
			// loop are picked up by the updateDirty call after it. numFrames must not exceed
			// layerCount + 1.
			for (int i = 0; i < numFrames; i++) {
				
				int yOff = dataStream.readByte();
				if (i == 0) {
					// first frame and y offset are ignored
					super.load(dataStream);
				} else {
					// A negative offset counts from the bottom: with 20 rows, yOff -3 gives row
					// 15.
					if (yOff < 0)
						yOff += rows - 2;
					int l = i - 1;

					// Chunks always start at column 0; only rows are offset. Value type 0 reads
					// one unsigned byte per cell, type 1 an unsigned short, and any other type
					// reads no cell data.
					int chunkNumCols = dataStream.readUnsignedByte();
					int chunkNumRows = dataStream.readUnsignedByte();
					byte valType = dataStream.readByte();
					for (int r = 0; r < chunkNumRows; r++) {
						int destY = wrapY( (yOff + r) );
						for (int c = 0; c < chunkNumCols; c++) {
							int destX = wrapX( c );
							switch (valType) {
								case 0:
									setLayerTile(l, destX, destY, dataStream.readUnsignedByte());
									break;
								case 1:
									setLayerTile(l, destX, destY, dataStream.readUnsignedShort());
									break;
							}
						}
					}
				}
			}

			// update the 'dirty' flags so future operations paint the tiles correctly
			updateDirty();

			// redraw the entire map
			update();

		} catch (Throwable t) {
			// Checked stream exceptions pass through rethrow unwrapped.
			throw rethrow(t);
		}
	}

	/**
	 * Skips an AnimatedTileLayer chunk
	 */
	final public static void skipData(DataInput dataStream) {
		try {
			// Each frame is a signed offset byte followed by data that MapLayer.skip consumes.
			for (int i = dataStream.readUnsignedByte(); i > 0; i--) {
				dataStream.readByte();
				MapLayer.skip(dataStream);
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	private void setLayerTile(int layer, int x, int y, int index) {
		// Only the low 15 bits are kept. The animation flag is set on the base cell in tiles by
		// markTileDirty, so animate repaints the whole cell, base and overlays, when any of its
		// tiles animates.
		tileIndices[layer][y][x] = (short) (index & 0x7FFF);
		markTileDirty(x, y, index);
	}

	protected final void paintTile(Graphics g, int x, int y, int coordX, int coordY) {
		drawTileRegion(g, sprites[tiles[y][x] & 0x7FFF].getFrame(), coordX, coordY);
		int tile;
		for (int l = 0; l < layerCount; l++) {
			if ((tile = tileIndices[l][y][x]) > 0) {
				drawTileRegion(g, sprites[tile].getFrame(), coordX, coordY);
			}
		}
	}

	// Rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Casting to the type parameter T lets the throw pass without a throws clause; no value is
		// ever returned.
		throw (T) thrown;
	}
	
}
