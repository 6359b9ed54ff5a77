package unnamed;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

import app.j2me.jsr.Entry;
import app.j2me.jsr.TrackMap;

/**
 * Rotating 3D Sprite Scene (M3G).
 * <p>
 * Draws background layers, a textured ground mesh and
 * camera-facing sprites for map objects and entities.
 */
public final class Rotating3DSpriteScene extends TrackMap {
	
	/**
	 * The horizontal line.
	 */
	private final int centerY;

	/**
	 * Sprite data indices
	 */
	private final short[] spriteIndex;

	/**
	 * Sprite frame textures
	 */
	private final Texture2D[] frameTextures;

	/**
	 * Number of sprite frames
	 */
	private final int frameCount;

	/**
	 * Palette color data
	 */
	private final byte[][] palette = new byte[256][3];

	/**
	 * Tile data (recolored)
	 */
	private final byte[][] tileColors;

	/**
	 * Size in pixels of one texel block of the ground textures
	 */
	private final int blockSize;

	/**
	 * Tile cell textures
	 */
	private final Image2D[][] tileImages = new Image2D[4][4];

	/**
	 * Ground mesh
	 */
	private Node sceneRoot;

	/**
	 * 3D sprite data buffers
	 */
	private final VertexBuffer[] normalBuffers = new VertexBuffer[128];
	private final VertexBuffer[] flippedBuffers = new VertexBuffer[128];
	private final IndexBuffer stripIndices;

	/**
	 * 3D sprite rendering data
	 */
	private final Appearance appearance;
	private final Transform spriteTransform = new Transform();
	private final Graphics3D renderer3D = Graphics3D.getInstance();
	private final Camera camera;
	private final Transform worldTransform;
	private float yawAngle = 0f;
	private int lastAngle = 0;

	/**
	 * Background layer
	 */
	private final Background background;

	/**
	 * True if rendering a single layer
	 */
	private final boolean singleLayer;
	/**
	 * Fixed scroll position of the first background layer.
	 */
	private final int layerY;
	/**
	 * The background layers, one per source layer.
	 */
	private final MapLayer[] layers;
	/**
	 * Number of background layers.
	 */
	private final int layerCount;
	/**
	 * Per-layer horizontal draw offsets.
	 */
	private int[] layerOffsetX = new int[3];

	/**
	 * Per-layer vertical draw offsets.
	 */
	private int[] layerOffsetY = new int[3];
	/**
	 * Per-layer vertical positions read from the frame data, in units of eight pixels.
	 */
	private int[] layerShifts = new int[3];
	/**
	 * Render settings read from the configuration section: horizon and half field of view.
	 */
	private final int horizon, halfFov;
	/**
	 * View distance.
	 */
	private final int viewDistance;
	/**
	 * Camera distance behind the kart.
	 */
	private final int lookAhead;
	/**
	 * Perspective shift passed to the angle-table builder.
	 */
	private final int perspectiveShift;
	/**
	 * First floor row passed to the angle-table builder.
	 */
	private final int minRow;
	/**
	 * Camera tilt angle of the sprite view.
	 */
	private final float tiltAngle;
	/**
	 * Sprite offsets for each viewing angle.
	 */
	private final byte[][] angleCellOffsetsX = new byte[32][];
	private final byte[][] angleCellOffsetsY = new byte[32][];

	/**
	 * Scratch buffer for sprites in the scene.
	 */
	private final Entry[] nearSprites = new Entry[17];
	/**
	 * Sprites in the scene.
	 */
	private final Entry[] sprites;
	/**
	 * Number of sprites in the sprite list.
	 */
	private int spriteCount = 0;

	/**
	 * The constructor for this class.
	 * @param width the view width.
	 * @param height the view height.
	 * @param blockType the block size
	 * @param mapMode the layer mode; 1 for a single layer
	 * @param in the new data.
	 */
	public Rotating3DSpriteScene(int width, int height, int blockType, int mapMode, DataInput in, boolean debug) {
		super(width, height);
		
		// Horizon row. Example: height 160 gives 79.
		this.centerY = height / 2 - 1;

		// Types 0 to 2 map to 1, 2 and 4, and anything else to 8. Ground textures are
		// 256/blockSize texels wide.
		switch (blockType) {
			case 0 -> this.blockSize = 1;
			case 1 -> this.blockSize = 2;
			case 2 -> this.blockSize = 4;
			default -> this.blockSize = 8;
		}

		// Final fields are assigned inside this try. Both catches always throw, so no instance
		// survives with any of them unset.
		try {
			// Skip the first data block
			in.skipBytes(in.readInt() + 4);

			// Load sprite indices and frame data
			this.spriteIndex = TrackMap.readSprites(in, super.sprites);

			// Load frame palette and metadata
			byte[] framePalette = new byte[1024];
			// 256 RGBA palette entries of 4 bytes each, the palette form Image2D.RGBA takes.
			TrackMap.readPaletteBytes(in, framePalette);

			this.frameCount = in.readUnsignedShort();
			this.frameTextures = new Texture2D[frameCount];
			System.out.println("Number of sprite frames: " + frameCount);

			byte[] firstRows = new byte[frameCount];
			byte[] rowCounts = new byte[frameCount];
			byte[][] rowOffsets = new byte[frameCount][];
			byte[][] rowLengths = new byte[frameCount][];

			// Per frame this reads the first row (signed), the row count, then an offset/length
			// pair per row; the pixel bytes follow later in the same order.
			for (int x = 0; x < frameCount; x++) {
				firstRows[x] = in.readByte();
				int rows = in.readUnsignedByte();
				rowCounts[x] = (byte) rows;
				rowOffsets[x] = new byte[rows];
				rowLengths[x] = new byte[rows];
				for (int y = 0; y < rows; y++) {
					rowOffsets[x][y] = in.readByte();
					rowLengths[x][y] = in.readByte();
				}
			}

			// Render 3D sprite frames
			byte[] frameBuffer = new byte[1024];
			byte[] row = new byte[32];

			for (int x = 0; x < frameCount; x++) {
				// Clear frame buffer
				for (int y = 1023; y >= 0; y--) {
					frameBuffer[y] = 0;
				}

				// Reading the sprite pixel data
				int currentRow = firstRows[x];
				int rowsRemaining = rowCounts[x];
				while (rowsRemaining > 0) {
					// Frames are 32 by 32 indexed pixels, and row r starts at r << 5. firstRow +
					// rows and offset + length must stay within 32.
					int bufferOffset = currentRow << 5;
					int pixelOffset = rowOffsets[x][currentRow - firstRows[x]];
					int pixelLength = rowLengths[x][currentRow - firstRows[x]];
					int rowIndex = 0;
					in.readFully(row, 0, pixelLength);
					while (pixelLength > 0) {
						frameBuffer[bufferOffset + pixelOffset] = row[rowIndex++];
						pixelLength--;
						pixelOffset++;
					}
					currentRow++;
					rowsRemaining--;
				}

				// Generate 3D sprite texture
				this.frameTextures[x] = new Texture2D(new Image2D(Image2D.RGBA, 32, 32, frameBuffer, framePalette));
				frameTextures[x].setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
				frameTextures[x].setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);
			}

			// Load sprite definitions
			SpriteData[] backgroundTiles = SpriteData.readAll(in, false);
			
			// Load layer image
			Image image = TrackMap.readImage(in);

			// Load grid render setup
			var command = in.readByte() & 0xff;
			// Render settings must start with command byte 0x13; the fields after it are read in
			// this fixed order.
			if (command != 0x13) throw new IOException("Render settings not found");
			this.horizon = in.readUnsignedByte();
			this.halfFov = in.readUnsignedByte();
			this.viewDistance = in.readShort();
			this.lookAhead = in.readUnsignedByte();
			this.perspectiveShift = in.readUnsignedByte();
			this.minRow = in.readUnsignedByte();
			float fov = in.readFloat();
			float farPlane = in.readFloat();
			this.tiltAngle = in.readFloat();

			// Close the data input stream
			if (in instanceof DataInputStream) {
				((DataInputStream) in).close();
			}

			// Create scene root
			buildSceneMesh();

			// Setup camera and transform
			this.camera = new Camera();
			this.camera.setPerspective(fov, (float) width / height, 32.0f, farPlane);
			this.worldTransform = new Transform();
			
			// Setup background mode
			this.background = new Background();
			this.background.setDepthClearEnable(false);
			this.background.setColorClearEnable(false);

			// Create tile texture buffers
			this.tileColors = new byte[256][8 / blockSize * (8 / blockSize) * 3];
			
			// Build 3D sprite templates
			VertexArray spriteBase = new VertexArray(4, 3, 1);
			byte[] spriteRaw = new byte[12];
			spriteRaw[4] = -16;
			spriteRaw[6] = 16;
			spriteRaw[9] = 16;
			spriteRaw[10] = -16;
			spriteBase.set(0, 4, spriteRaw);
			VertexArray uvBase = new VertexArray(4, 2, 1);
			byte[] uvRaw = new byte[8];
			uvRaw[3] = 1;
			uvRaw[4] = 1;
			uvRaw[6] = 1;
			uvRaw[7] = 1;
			uvBase.set(0, 4, uvRaw);
			// Same quad with u swapped to mirror the texture horizontally. Positions are
			// unchanged, so back-face culling still passes.
			VertexArray uvFlipped = new VertexArray(4, 2, 1);
			byte[] uvFlippedRaw = new byte[8];
			uvFlippedRaw[0] = 1;
			uvFlippedRaw[2] = 1;
			uvFlippedRaw[3] = 1;
			uvFlippedRaw[7] = 1;
			uvFlipped.set(0, 4, uvFlippedRaw);
			for (int s = 0; s < 128; s++) {
				// Free slots after 0 share slot 0's buffers, and slot 0 always gets its own.
				// super.sprites must already be filled by readSprites.
				if (s > 0 && super.sprites[s].isFree()) {
					this.normalBuffers[s] = this.normalBuffers[0];
					this.flippedBuffers[s] = this.flippedBuffers[0];
				} else {
					int state = super.sprites[s].state;
					this.normalBuffers[s] = new VertexBuffer();
					// The bias moves the quad by half of bits 0-5 (left) and half of bits 6-11
					// (up). Unary minus applies before >>, so 32 gives -16.
					this.normalBuffers[s].setPositions(spriteBase, 1f, new float[]{-(state & 63) >> 1, (state >> 6 & 63) >> 1, 0f});
					normalBuffers[s].setTexCoords(0, uvBase, 1f, null);
					this.flippedBuffers[s] = (VertexBuffer) normalBuffers[s].duplicate();
					this.flippedBuffers[s].setTexCoords(0, uvFlipped, 1f, null);
				}
			}
			this.stripIndices = new TriangleStripArray(0, new int[]{4});
			PolygonMode polyMode = new PolygonMode();
			polyMode.setPerspectiveCorrectionEnable(false);
			polyMode.setCulling(PolygonMode.CULL_BACK);
			CompositingMode blend = new CompositingMode();
			blend.setBlending(CompositingMode.ALPHA);
			this.appearance = new Appearance();
			this.appearance.setPolygonMode(polyMode);
			this.appearance.setCompositingMode(blend);

			// Create sprite object buffer
			this.sprites = new Entry[TrackRenderer.buildAngleTables(horizon, halfFov, viewDistance, lookAhead, perspectiveShift, minRow, centerY, angleCellOffsetsX, angleCellOffsetsY) + 16];
			for (int x = sprites.length - 1; x >= 0; x--) {
				sprites[x] = new Entry();
			}
			
			// Create sprite buffers
			for (int x = nearSprites.length - 1; x >= 0; x--) {
				nearSprites[x] = new Entry();
			}

			this.layers = TrackRenderer.createLayers(mapMode, width, height - this.centerY + 8, image, backgroundTiles);
			this.layerCount = this.layers.length;
			// layerY plus the layer height is always 256. Example: height 160 gives layer height
			// 89 and layerY 167.
			this.layerY = 248 - height + this.centerY;
			this.singleLayer = mapMode == 1;
		} catch (Error | RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	/**
	 * Emits u,v pairs vertex for vertex with buildGridPositions: 2·stackCount + 2 per slice.
	 * Between slices it skips 8 bytes for the four joining vertices, which keep (0, 0). A 4 by 4
	 * cell takes 52 vertices (104 bytes).
	 */
	private static int buildGridTexCoords(int sliceCount, int stackCount, byte[] target, int offset) {
		for (int slice = 0; slice < sliceCount; slice++) {
			if (slice > 0) offset += 8;

			target[offset++] = 0;
			target[offset++] = (byte) slice;

			for (int stack = 0; stack < stackCount; stack++) {
				target[offset++] = (byte) stack;
				target[offset++] = (byte) (slice + 1);
				target[offset++] = (byte) (stack + 1);
				target[offset++] = (byte) slice;
			}

			target[offset++] = (byte) stackCount;
			target[offset++] = (byte) (slice + 1);
		}
		return offset;
	}

	/**
	 * Writes the vertex positions of one 4x4 ground cell as a triangle strip.
	 */
	private static int buildGridPositions(int baseX, int baseZ, byte[] target, int offset) {
		// A row takes 10 vertices, and each later row 4 more to join it into the same strip: 10 +
		// 3·14 = 52 vertices (156 bytes) per cell.
		int column = 0;
		for (int row = 0; row < 4; row++) {
			if (row > 0) {
				// Vertices joining this row to the previous one
				target[offset++] = (byte) (baseX + column);
				target[offset++] = 0;
				target[offset++] = (byte) (baseZ + row);
				column = 0;
				target[offset++] = (byte) baseX;
				target[offset++] = 0;
				target[offset++] = (byte) (baseZ + row);
				target[offset++] = (byte) baseX;
				target[offset++] = 0;
				target[offset++] = (byte) (baseZ + row);
				target[offset++] = (byte) (baseX + 1);
				target[offset++] = 0;
				target[offset++] = (byte) (baseZ + row + 1);
			}

			target[offset++] = (byte) (baseX + column);
			target[offset++] = 0;
			target[offset++] = (byte) (baseZ + row);

			for (; column < 4; column++) {
				target[offset++] = (byte) (baseX + column);
				target[offset++] = 0;
				target[offset++] = (byte) (baseZ + row + 1);
				target[offset++] = (byte) (baseX + column + 1);
				target[offset++] = 0;
				target[offset++] = (byte) (baseZ + row);
			}

			target[offset++] = (byte) (baseX + column);
			target[offset++] = 0;
			target[offset++] = (byte) (baseZ + row + 1);
		}
		return offset;
	}

	private void buildSceneMesh() {
		int count = 0;

		// 6 by 6 cells (-1 to 4) of 52 vertices give 1872 vertices, 5616 position bytes and 3744
		// texcoord bytes.
		byte[] coords = new byte[5616];
		for (int slice = -1; slice < 5; slice++) {
			for (int stack = -1; stack < 5; stack++) {
				count = buildGridPositions(stack << 2, slice << 2, coords, count);
			}
		}

		VertexArray positions = new VertexArray(1872, 3, 1);
		positions.set(0, 1872, coords);

		coords = new byte[3744];
		count = 0;
		for (int slice = -1; slice < 5; slice++) {
			for (int stack = -1; stack < 5; stack++) {
				count = buildGridTexCoords(4, 4, coords, count);
			}
		}

		VertexArray texCoords = new VertexArray(1872, 2, 1);
		texCoords.set(0, 1872, coords);

		VertexBuffer buffer = new VertexBuffer();
		// Scale 64 makes one grid unit 64 world units, and 0.25 maps a cell's 0-4 texcoords to
		// 0-1.
		buffer.setPositions(positions, 64, null);
		buffer.setTexCoords(0, texCoords, 0.25f, null);

		IndexBuffer[] submeshes = new IndexBuffer[36];
		for (int x = 0; x < 36; x++) {
			submeshes[x] = new TriangleStripArray(x * 52, new int[]{52});
		}

		PolygonMode drawMode = new PolygonMode();
		drawMode.setPerspectiveCorrectionEnable(true);
		drawMode.setCulling(PolygonMode.CULL_BACK);
		CompositingMode settings = new CompositingMode();
		// The ground neither tests nor writes depth, so whatever is drawn after it lies on top.
		settings.setDepthTestEnable(false);
		settings.setDepthWriteEnable(false);

		Appearance[] appearances = new Appearance[36];

		for (int y = 0; y < 4; y++) {
			for (int x = 0; x < 4; x++) {
				Texture2D texture = null;
				tileImages[y][x] = new Image2D(Image2D.RGB, 256 / blockSize, 256 / blockSize);
				texture = new Texture2D(tileImages[y][x]);
				texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, Texture2D.FILTER_NEAREST);
				texture.setWrapping(Texture2D.WRAP_CLAMP, Texture2D.WRAP_CLAMP);

				appearances[(y + 1) * 6 + (x + 1)] = new Appearance();
				appearances[(y + 1) * 6 + (x + 1)].setTexture(0, texture);
				appearances[(y + 1) * 6 + (x + 1)].setPolygonMode(drawMode);
				appearances[(y + 1) * 6 + (x + 1)].setCompositingMode(settings);
			}
		}

		count = 0;
		for (int slice = -1; slice < 5; slice++) {
			for (int stack = -1; stack < 5; stack++) {
				// Border cells reuse the appearance of the wrapped-around inner cell
				if ((stack < 0 || slice < 0) || (stack >= 4 || slice >= 4)) {
					// The outer ring reuses wrapped inner textures, e.g. stack -1, slice 0 takes
					// index 10 (row 0, column 3).
					appearances[count] = appearances[((slice + 4) % 4 + 1) * 6 + ((stack + 4) % 4) + 1];
				}

				count++;
			}
		}

		sceneRoot = new Mesh(buffer, submeshes, appearances);
	}

	protected final void readExtra(DataInput in) {
		try {
			if (singleLayer) {
				this.layers[0].load(in);
			} else {
				// Read layer count from stream
				int count = in.readUnsignedByte();
				// Process layers behind road
				for (int x = 0; x < count; x++) {
					// layerShifts holds 3 entries, so count must not exceed 3.
					this.layerShifts[x] = in.readByte();
					this.layers[x].load(in);
				}
			}

			// Set background scroll to a fixed position
			this.layers[0].scrollTo(0, layerY);
			
			// Recolor tiles using updated palette
			for (int c = 0; c < 256; c++) {
				// super.palette holds red in bits 16-23, green in bits 8-15 and blue in bits 0-7.
				this.palette[c][0] = (byte) (super.palette[c] >> 16);
				this.palette[c][1] = (byte) (super.palette[c] >> 8);
				this.palette[c][2] = (byte) (super.palette[c]);
			}
			for (int tile = 0; tile < loadedTileCount; tile++) {
				int x = 0;
				// Samples the top-left pixel of each blockSize square; blockSize 4 takes (0,0),
				// (4,0), (0,4) and (4,4).
				for (int y = 0; y < 8; y += blockSize) {
					for (int col = 0; col < 8; col += blockSize) {
						byte[] color = this.palette[frameTiles[tile][(y << 3) + col] & 0xff];
						for (int b = 0; b < 3; b++) {
							this.tileColors[tile][x++] = color[b];
						}
					}
				}
			}
			
			// Create tile image
			int pixelWidth = 8 / blockSize;
			int pixelHeight = 8 / blockSize;
			for (int x = 0; x < 4; x++) {
				// Texture [x][y] covers 32 by 32 tiles from row x·32 and column y·32 of the
				// 128-tile-wide map.
				int offsetY = (x << 8) / 8;
				for (int y = 0; y < 4; y++) {
					int offsetX = (y << 8) / 8;
					for (int j = 0; j < 32; j++) {
						for (int i = 0; i < 32; i++) {
							tileImages[x][y].set(i * pixelWidth, j * pixelHeight, pixelWidth, pixelHeight, this.tileColors[this.mapData[((offsetY + j) << 7) + offsetX + i] & 0xff]);
						}
					}
				}
			}
		} catch (Error | RuntimeException e) {
			throw e;
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	public final void onResume() {
		// Redraw every layer
		for (int x = 0; x < this.layerCount; x++) {
			this.layers[x].update();
		}
		// Set background scroll to a fixed position
		this.layers[0].scrollTo(0, layerY);
	}

	public final void updateView(int cameraX, int cameraZ, int heading, Entry[] entities, int entityCount, int roll) {
		// Update camera view
		this.yawAngle = heading * 360.0f / 256.0f + 90f;
		this.worldTransform.setIdentity();
		// Converts 16.16 positions to world units with the eye at height 32.
		this.worldTransform.postTranslate(cameraX / 65536.0f, 32.0f, cameraZ / 65536.0f);
		this.worldTransform.postRotate(this.yawAngle, 0.0f, -1.0f, 0.0f);
		this.worldTransform.postRotate(tiltAngle - roll / 4.0f, -1f, 0.0f, 0.0f);

		// Compute the grid cells of the camera and the entities
		int baseX = cameraX >> 21;
		int baseZ = cameraZ >> 21;
		for (int i = entityCount - 1; i >= 0; i--) {
			entities[i].gridX = entities[i].x >> 21;
			entities[i].gridY = entities[i].y >> 21;
			entities[i].active = false;
		}

		// Get row index
		int table = heading >> 1 & 31;
		if (heading < 128) {
			if (heading >= 64) table = 31 - table;
		} else {
			if (heading >= 192) table = 31 - table;
		}
		byte[] xOffsets = this.angleCellOffsetsX[table];
		byte[] zOffsets = this.angleCellOffsetsY[table];

		this.spriteCount = 0;
		// Cells are listed in this order, and paint draws in list order without a depth buffer, so
		// reversing the loop changes which sprites overlap.
		for (int k = xOffsets.length - 1; k >= 0; k--) {
			int cellX = baseX;
			int cellZ = baseZ;
			if (heading < 128) {
				if (heading < 64) {
					cellX += xOffsets[k];
					cellZ += zOffsets[k];
				} else {
					cellX -= xOffsets[k];
					cellZ += zOffsets[k];
				}
			} else {
				if (heading < 192) {
					cellX -= xOffsets[k];
					cellZ -= zOffsets[k];
				} else {
					cellX += xOffsets[k];
					cellZ -= zOffsets[k];
				}
			}

			// Add entities to the sprite list
			int count = 0;

			// Render terrain objects
			if ((cellX >= 0 && cellX < 32) && (cellZ >= 0 && cellZ < 32)) {
				int offset = (cellZ << 5) | cellX;

				// Add sprite to the list
				int id = this.cellSprites[offset];
				int frame = super.sprites[id].getFrame();
				// Frame 0 means the cell shows no map sprite.
				if (frame != 0) {
					int spriteX = this.cellOffsetX[offset];
					int spriteY = this.cellOffsetY[offset];
					// With bit 12 set, the sprite is listed ahead of the cell's sorted entries and
					// so is drawn first. The id goes in level bits 12-20, where paint reads it
					// back.
					if ((super.sprites[id].state >> 12 & 0x1) != 0) {
						// Tile sprite added directly, without distance sorting
						this.sprites[this.spriteCount++].setStateWithDist(frame, spriteX, spriteY, 0, (id & 511) << 12);
					} else {
						// Tile sprite sorted by distance
						int viewX = (spriteX - cameraX) >> 16;
						int viewZ = (spriteY - cameraZ) >> 16;
						this.nearSprites[count++].setStateWithDist(frame, spriteX, spriteY, viewX * viewX + viewZ * viewZ, (id & 511) << 12);
					}
				}

				// Add sprites to the scene
				for (int i = entityCount - 1; i >= 0; i--) {
					if (cellX == entities[i].gridX && cellZ == entities[i].gridY) {
						// Calculate squared distance
						int viewX = (entities[i].x - cameraX) >> 16;
						int viewZ = (entities[i].y - cameraZ) >> 16;
						// The entity's level supplies bits 0-4, and distSq biases its place in the
						// sort.
						nearSprites[count++].setStateWithDist(super.sprites[entities[i].id].getFrame(), entities[i].x, entities[i].y, viewX * viewX + viewZ * viewZ + entities[i].distSq, entities[i].level | (entities[i].id & 511) << 12);
						entities[i].active = true;
					}
				}

				// Sort entries by distance and add the sprites
				if (count > 0) {
					if (count == 1) {
						sprites[spriteCount++].copyFrom(nearSprites[0]);
					} else {
						// The end index is inclusive, and entries are copied from the last sorted
						// one back to the first.
						ObjectSorter.sort(nearSprites, 0, count - 1);
						for (int i = count - 1; i >= 0; i--) {
							sprites[spriteCount++].copyFrom(nearSprites[i]);
						}
					}
				}
			}
		}

		// Update layer Y offsets
		if (!singleLayer) {
			for (int x = 0; x < layerCount; x++) {
				// Shifts are in 8-pixel units. Negative shifts are lowered by viewHeight - centerY
				// - 8. Layers 1 and 2 with shift -1 or -2 also follow roll, layer 1 by half and
				// layer 2 fully.
				layerOffsetY[x] = layerShifts[x] << 3;
				if (layerShifts[x] < 0) {
					// Background layers
					layerOffsetY[x] += viewHeight - centerY - 8;
					if (x != 0 && layerShifts[x] > -3) {
						layerOffsetY[x] += roll / (3 - x);
					}
				}
			}
		} else {
			layerOffsetY[0] = (layerShifts[0] << 3) + roll;
		}

		// Scroll the layers by the change in heading
		byte delta = (byte) (heading - lastAngle);
		if (delta != 0) {
			for (int x = 0; x < layerCount; x++) {
				layers[x].scroll(delta * (x + 1), 0);
			}
		}
		// Remember the heading
		lastAngle = heading;
	}

	public final void animate() {
		// Step the tile animations
		super.animate();
		for (int x = 0; x < layerCount; x++) {
			layers[x].animate();
		}
	}

	public final boolean isPerspective() {
		return true;
	}

	public final int getCameraOffset() {
		return lookAhead;
	}

	public final void paint(Graphics graphics, int locationX, int locationY) {
		// Paint background layers
		for (int x = 0; x < layerCount; x++) {
			layers[x].paint(graphics, locationX + layerOffsetX[x], locationY + layerOffsetY[x]);
		}

		try {
			// Bind renderer to graphics context
			renderer3D.bindTarget(graphics, false, 0);
			renderer3D.setViewport(locationX, locationY, viewWidth, viewHeight);
			renderer3D.setCamera(camera, worldTransform);

			// Render scene root
			renderer3D.render(this.sceneRoot, null);

			// Render sprites to the scene
			for (int k = 0; k < spriteCount; k++) {
				Entry sprite = sprites[k];
				short data = spriteIndex[sprite.id];
				// The low 13 bits pick the texture, and nonzero bits 13-15 select the mirrored
				// buffers.
				int frame = data & 8191;
				int mirror = data >> 13 & 0x7;
				int depth = sprite.level & 0xf;
				int shake = sprite.level >> 4 & 0x1;
				// Each depth step raises the sprite 0.25. Shake lowers it by 0.5, or raises it
				// when depth is nonzero and its low bit equals shake. Example: depth 3 with shake
				// 1 gives y 1.25.
				if (depth != 0 && (depth & 0x1) == shake) shake = -shake;

				// Draw the object sprite
				this.appearance.setTexture(0, frameTextures[frame]);

				// Reset transform
				this.spriteTransform.setIdentity();
				this.spriteTransform.postTranslate(sprite.x / 65536.0f, 0.25f * depth - 0.5f * shake, sprite.y / 65536.0f);
				// Uses the camera's yaw and tilt, so each quad faces the viewer.
				this.spriteTransform.postRotate(this.yawAngle, 0.0f, -1.0f, 0.0f);
				this.spriteTransform.postRotate(this.tiltAngle, -1.0f, 0.0f, 0.0f);
				this.renderer3D.render((mirror == 0 ? this.normalBuffers : this.flippedBuffers)[sprite.level >> 12 & 511], this.stripIndices, this.appearance, this.spriteTransform, -1);
			}
		} finally {
			// Released in finally so that a failing render never leaves the target bound.
			renderer3D.releaseTarget();
		}
	}

	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is unchecked and erased, so a checked exception leaves without a throws
		// clause. It never returns; the return type only lets callers write throw rethrow(e).
		throw (T) thrown;
	}
}
