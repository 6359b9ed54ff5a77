/*
 * Base for track renderers: loads 8x8 tiles, a palette, a 128x128 tile map and sprite placements
 * from a stream, leaving view updates and painting to subclasses. The class is itself an
 * AnimationManager over 256 tile animations whose current frame pixels are mirrored in frameTiles,
 * while spriteList animates the 128 sprites of this class. load must run before the getters mean
 * anything, and animate keeps frameTiles in step with the animation frames. Sprite placements are
 * bucketed into a 32x32 grid, one sprite per cell. The static readers parse further stream
 * sections for subclasses and rethrow failures unchecked.
 */
package app.j2me.jsr;

import java.io.DataInput;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import unnamed.AnimationManager;
import unnamed.Drawable;
import unnamed.SpriteData;

public abstract class TrackMap extends AnimationManager implements Drawable {

	protected final int viewWidth;
	protected final int viewHeight;

	/**
	 * Per tile slot: bits 0..2 of the flags select vertical flip, horizontal flip and transpose of
	 * the source frame; flags 0 marks a slot stored as raw pixels.
	 */
	private final byte[] transformFlags = new byte[256];
	private final byte[] transformSources = new byte[256];
	/**
	 * Maps a raw frame number to the tile slot that receives its pixels.
	 */
	private final byte[] transformTargets = new byte[256];

	protected final int[] palette = new int[256];
	protected final byte[][] tilePixels = new byte[256][64];
	/**
	 * frameTiles[i] aliases the tilePixels row currently shown by tile animation i.
	 */
	protected final byte[][] frameTiles = new byte[256][];

	protected int loadedTileCount = 0;
	/**
	 * 128x128 map of tile animation indices, row-major.
	 */
	protected final byte[] mapData = new byte[16384];

	protected final SpriteData[] sprites = new SpriteData[128];
	private AnimationManager spriteList = new AnimationManager(sprites);

	/**
	 * One sprite id per 32-pixel cell of a 32x32 grid, cleared to 0 on load; the offsets are pixel
	 * positions in 16.16 fixed point.
	 */
	protected final byte[] cellSprites = new byte[1024];
	protected final int[] cellOffsetX = new int[1024];
	protected final int[] cellOffsetY = new int[1024];

	public TrackMap(int width, int height) {
		// The superclass manages the 256 tile animations in its own array, filled below, while
		// this class's 128 sprites go to spriteList.
		super(new SpriteData[256]);
		viewWidth = width;
		viewHeight = height;
		for (int i = 0; i < 128; i++) {
			sprites[i] = new SpriteData();
		}
		for (int i = 0; i < 256; i++) {
			super.sprites[i] = new SpriteData();
		}
	}

	public final void load(DataInput input) throws IOException {
		int transforms = input.readUnsignedByte();
		System.out.println("Number of tile transforms: " + transforms);
		input.readFully(transformFlags, 0, transforms);
		input.readFully(transformSources, 0, transforms);
		for (int i = 0; i < transforms; i++) {
			if (transformFlags[i] == 0) {
				// Only raw slots are recorded, so for them the source lookup below resolves to
				// their own slot and they are skipped.
				transformTargets[transformSources[i] & 0xff] = (byte) i;
			}
		}
		readPalette(input, palette);
		int frames = input.readUnsignedByte();
		System.out.println("Number of tile frames: " + frames);
		if ((input.readUnsignedByte() != 8) | (input.readUnsignedByte() != 8)) {
			throw new IOException("Wrong tile size");
		}
		for (int i = 0; i < frames; i++) {
			input.readFully(tilePixels[transformTargets[i] & 0xff]);
		}
		// Derived tiles run after all raw pixels are in place, since each reads the raw slot of
		// its source frame; e.g. flags 3 flips both ways.
		for (int i = 0; i < transforms; i++) {
			int flags = transformFlags[i];
			byte[] src = tilePixels[transformTargets[transformSources[i] & 0xff] & 0xff];
			byte[] dst = tilePixels[i];
			if (src != dst) {
				transformTile(src, dst, (flags & 1) != 0, (flags & 2) != 0, (flags & 4) != 0);
			}
		}
		loadedTileCount = input.readUnsignedByte();
		System.out.println("Number of tiles: " + loadedTileCount);
		update();
		for (int i = 0; i < loadedTileCount; i++) {
			super.sprites[i].setValues(input.readInt(), 0);
			activate(i);
			// frameTiles starts at each animation's current frame; animate keeps it current.
			frameTiles[i] = tilePixels[super.sprites[i].getFrame()];
		}
		// The map header must be 128, 128 and 0; anything else aborts the load.
		if ((input.readUnsignedByte() != 128) || (input.readUnsignedByte() != 128) || (input.readByte() != 0)) {
			throw new IOException("Wrong map size");
		}
		input.readFully(mapData);
		for (int y = 0; y < 32; y++) {
			for (int x = 0; x < 32; x++) {
				cellSprites[(y << 5) | x] = 0;
			}
		}
		spriteList.update();
		int cells = input.readUnsignedShort();
		for (int i = 0; i < cells; i++) {
			// Packs sprite id in bits 0..6, x in bits 7..16 and y in bits 17..26; e.g. x = 100
			// lands in cell column 3 (100 >> 5) and is stored as 100 << 16. A later placement in
			// the same cell replaces the earlier one.
			int data = input.readInt();
			int spriteId = data & 0x7f;
			int offX = (data >> 7) & 0x3ff;
			int offY = (data >> 17) & 0x3ff;
			int cx = offX >> 5;
			int cy = offY >> 5;
			cellSprites[(cy << 5) | cx] = (byte) spriteId;
			cellOffsetX[(cy << 5) | cx] = offX << 16;
			cellOffsetY[(cy << 5) | cx] = offY << 16;
			spriteList.activate(spriteId);
		}
		// Hook for subclasses to read trailing data; the default reads nothing.
		readExtra(input);
	}

	protected void readExtra(DataInput input) throws IOException {
	}

	public abstract void updateView(int cameraX, int cameraY, int angle, Entry[] entries, int count, int scroll);

	public abstract boolean isPerspective();

	public abstract int getCameraOffset();

	public void onResume() {
	}

	public final int getTileState(int x, int y) {
		// Coordinates wrap at 128 tiles; the map byte selects the tile animation whose state is
		// returned.
		return super.sprites[mapData[((y & 0x7f) << 7) | (x & 0x7f)] & 0xff].state;
	}

	public final int getCellSprite(int x, int y) {
		// Coordinates wrap at 32 cells.
		return cellSprites[((y & 0x1f) << 5) | (x & 0x1f)];
	}

	public final void clearCell(int x, int y, int state) {
		cellSprites[((y & 0x1f) << 5) | (x & 0x1f)] = 0;
	}

	public final int getSpriteState(int index) {
		// Indices of 128 and above report state 0 instead of failing.
		if (index < 128) {
			return sprites[index].state;
		}
		return 0;
	}

	public final int getCellOffsetX(int x, int y) {
		// Unlike the getters above there is no masking, so x and y must lie within 0..31.
		return cellOffsetX[(y << 5) | (x)];
	}

	public final int getCellOffsetY(int x, int y) {
		return cellOffsetY[(y << 5) | (x)];
	}

	public final SpriteData getSprite(int index) {
		return sprites[index];
	}

	public final AnimationManager getSpriteList() {
		return spriteList;
	}

	public final void setSpriteFrame(int index, int frame) {
		if (index < 128) {
			sprites[index].setFrame(frame);
		}
	}

	public final int getWidth() {
		return viewWidth;
	}

	@Override
	public void animate() {
		super.animate();
		// After the superclass advances the animations, only the active ones get their cached
		// pixels refreshed.
		for (int i = activeCount - 1; i >= 0; i--) {
			frameTiles[activeTiles[i]] = tilePixels[super.sprites[activeTiles[i]].getFrame()];
		}
		spriteList.animate();
	}

	public abstract void paint(Graphics g, int x, int y);

	public String toString() {
		return getClass().getName() + " [viewW: " + viewWidth + ", viewH: " + viewHeight + "]";
	}

	/**
	 * Copies an 8x8 tile with optional vertical and horizontal flip, then optional transpose; e.g.
	 * with only flipH, pixel (0,0) goes to column 7, row 0, and adding swap sends it to column 0,
	 * row 7.
	 */
	private static void transformTile(byte[] src, byte[] dst, boolean flipV, boolean flipH, boolean swap) {
		for (int y = 0; y < 8; y++) {
			int destY;
			if (flipV) {
				destY = 8 - y - 1;
			} else {
				destY = y;
			}
			for (int x = 0; x < 8; x++) {
				int destX;
				if (flipH) {
					destX = 8 - x - 1;
				} else {
					destX = x;
				}
				if (swap) {
					dst[(destX << 3) | destY] = src[(y << 3) | x];
				} else {
					dst[(destY << 3) | destX] = src[(y << 3) | x];
				}
			}
		}
	}

	protected static final void readPalette(DataInput input, int[] palette) throws IOException {
		// The stored count is one less than the entry count, so 1..256 RGB triples are read, each
		// made opaque.
		int count = input.readUnsignedByte() + 1;
		for (int i = 0; i < count; i++) {
			palette[i] = 0xFF000000 | (input.readUnsignedByte() << 16) | (input.readUnsignedByte() << 8) | (input.readUnsignedByte());
		}
		System.out.println("Palette size: " + count);
	}

	protected static final void readPaletteBytes(DataInput input, byte[] palette) {
		try {
			int count = input.readUnsignedByte() + 1;
			for (int i = 0, dst = 0; i < count; i++) {
				palette[dst++] = input.readByte();
				palette[dst++] = input.readByte();
				palette[dst++] = input.readByte();
				palette[dst++] = (byte) 255;
			}
			// Entry 0 gets alpha 0, so colour index 0 is transparent.
			palette[3] = 0;
			System.out.println("Palette size: " + count);
		} catch (Throwable t) {
			// Checked exceptions such as IOException escape undeclared through rethrow.
			throw rethrow(t);
		}
	}

	private static short[] readSpriteTransforms(DataInput input) throws IOException {
		int count = input.readUnsignedShort();
		System.out.println("Number of sprite transforms: " + count);
		short[] transforms = new short[count];
		for (int i = 0; i < count; i++) {
			transforms[i] = input.readShort();
		}
		return transforms;
	}

	protected static final short[] readSprites(DataInput input, SpriteData[] sprites) {
		try {
			int count = input.readUnsignedByte();
			System.out.println("Number of sprites: " + count);
			for (int i = 0; i < count; i++) {
				if (i < 128) {
					// Each sprite takes two ints; entries beyond 128 are skipped 8 bytes at a
					// time.
					sprites[i].setValues(input.readInt(), input.readInt());
				} else {
					System.out.println("Ignoring extra sprite!");
					input.skipBytes(8);
				}
			}
			// Free slots from 1 up are pointed at sprites[0], so they share that one object
			// afterwards.
			for (int i = 1; i < 128; i++) {
				if (sprites[i].isFree()) {
					sprites[i] = sprites[0];
					System.out.println("Freeing up sprite: " + i);
				}
			}
			return readSpriteTransforms(input);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	protected static final Image readImage(DataInput input) {
		try {
			// The image bytes are prefixed by an unsigned short length, so at most 65535 bytes are
			// read.
			byte[] buf = new byte[input.readUnsignedShort()];
			input.readFully(buf);
			return Image.createImage(buf, 0, buf.length);
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// Rethrows the original exception unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
