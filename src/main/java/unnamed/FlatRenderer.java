package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.j2me.jsr.Entry;
import app.j2me.jsr.TrackMap;

/**
 * Top-down view of the track: the map around the camera, unrotated, one map pixel per screen pixel.
 */
public final class FlatRenderer extends TrackMap {

	private final int[] buffer;

	/** Sprite frames, cells of frameWidth x frameHeight in rows */
	private final Image frames;

	private final int frameWidth;

	private final int frameHeight;

	private final int cameraOffset;

	private final short[] spriteIndices;

	/** Sprites on screen, drawn in this order */
	private final Entry[] visible = new Entry[16];

	private int visibleCount = 0;

	private int left = 0;

	private int top = 0;

	/**
	 * @param width the view width
	 * @param height the view height
	 * @param mapMode the background mode (a top-down view has no background)
	 * @param in the renderer section of the kart data
	 * @param debug unused
	 */
	public FlatRenderer(int width, int height, int mapMode, DataInput in, boolean debug) throws IOException {
		super(width, height);
		// One colour per view pixel, rows of width, as drawRGB takes them.
		buffer = new int[width * height];
		// The 16 entries are allocated once and refilled each frame by copyFrom.
		for (int i = visible.length - 1; i >= 0; i--) {
			visible[i] = new Entry();
		}

		// Read the top-down block: frame size, camera offset, PNG of the sprite frames
		byte[] png = new byte[in.readInt()];
		frameWidth = in.readUnsignedByte();
		frameHeight = in.readUnsignedByte();
		cameraOffset = in.readShort();
		in.readFully(png);
		frames = Image.createImage(png, 0, png.length);

		// Read the sprite definitions, the rest is for the other views
		spriteIndices = readSprites(in, sprites);
		// The renderer section ends the input, so a stream passed in is closed here.
		if (in instanceof InputStream) {
			((InputStream) in).close();
		}
	}

	protected void readExtra(DataInput in) {
		// the background layers are not shown
		AnimatedTileLayer.skipData(in);
	}

	public boolean isPerspective() {
		return false;
	}

	public int getCameraOffset() {
		return cameraOffset;
	}

	public void updateView(int cameraX, int cameraY, int angle, Entry[] entries, int count, int stage) {
		final int[] dest = buffer, pal = palette;
		final byte[][] src = frameTiles;
		final byte[] map = mapData;
		// Camera values are 16.16; left and top put the camera at the view centre. Example: camera
		// x 100.0 with a 176 wide view gives left -12.
		left = (cameraX >> 16) - viewWidth / 2;
		top = (cameraY >> 16) - viewHeight / 2;

		// Floor
		for (int y = 0, pos = 0; y < viewHeight; y++) {
			// The map is 128 x 128 tiles of 8 x 8 pixels and wraps every 1024 pixels. Example: wy
			// 1030 gives tile row 0 and pixel row 6, so sub is 48.
			final int wy = top + y, row = (wy >> 3 & 127) << 7, sub = (wy & 7) << 3;
			for (int x = left, end = left + viewWidth; x < end; x++) {
				// Both bytes are read unsigned: the tile number and the palette index.
				dest[pos++] = pal[src[map[row | (x >> 3 & 127)] & 255][sub | (x & 7)] & 255];
			}
		}

		// Sprites on screen, ordered by height on screen (lower is nearer)
		visibleCount = 0;
		for (int i = count - 1; i >= 0; i--) {
			Entry e = entries[i];
			int x = (e.x >> 16) - left, y = (e.y >> 16) - top;
			// Sets active on the caller's entries too; a margin of one frame keeps partly visible
			// sprites.
			e.active = x > -frameWidth && x < viewWidth + frameWidth && y > -frameHeight && y < viewHeight + frameHeight;
			if (e.active) {
				visible[visibleCount].copyFrom(e);
				// The sort key, screen y less the entry's own distSq, is written only to the copy.
				visible[visibleCount++].distSq = y - e.distSq;
			}
		}
		ObjectSorter.sort(visible, 0, visibleCount - 1);
	}

	public void paint(Graphics g, int x, int y) {
		g.drawRGB(buffer, 0, viewWidth, x, y, viewWidth, viewHeight, false);

		// Sprites placed on the map cells
		for (int cy = (top >> 5) - 1; cy <= (top + viewHeight >> 5) + 1; cy++) {
			for (int cx = (left >> 5) - 1; cx <= (left + viewWidth >> 5) + 1; cx++) {
				int cell = (cy << 5) | cx;
				if (cx >= 0 && cx < 32 && cy >= 0 && cy < 32 && cellSprites[cell] != 0) {
					drawSprite(g, cellSprites[cell], x + (cellOffsetX[cell] >> 16) - left, y + (cellOffsetY[cell] >> 16) - top, 0);
				}
			}
		}

		// Karts and effects
		for (int i = 0; i < visibleCount; i++) {
			Entry e = visible[i];
			drawSprite(g, e.id, x + (e.x >> 16) - left, y + (e.y >> 16) - top, e.level);
		}
	}

	private void drawSprite(Graphics g, int id, int x, int y, int level) {
		// Image 0 is never drawn, so the index table is never read for it.
		if (sprites[id].getFrame() == 0) {
			// image 0 is no image
			return;
		}
		int frame = spriteIndices[sprites[id].getFrame()];
		// Low 13 bits pick the cell, counted row by row. Example: 4 columns, cell 5 is column 1 of
		// row 1. Bits 13-15 non-zero mirror it.
		int cell = frame & 8191, columns = frames.getWidth() / frameWidth;
		// raised by the depth, shaken by a pixel when flagged
		int depth = level & 15, shake = level >> 4 & 1;
		// With bit 4 set, odd depths come down a pixel and even ones go up one: depth 3 draws 2
		// pixels up, depth 2 draws 3 up, depth 0 draws 1 up. Without it nothing changes.
		if (depth != 0 && (depth & 1) == shake) {
			shake = -shake;
		}
		g.drawRegion(frames, cell % columns * frameWidth, cell / columns * frameHeight, frameWidth, frameHeight,
				(frame >> 13 & 7) != 0 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
				x, y - depth - shake, Graphics.HCENTER | Graphics.VCENTER);
	}
}
