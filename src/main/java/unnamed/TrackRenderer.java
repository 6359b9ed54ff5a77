/*
 * Renders a perspective track view into an int pixel buffer. The constructor reads sprite,
 * palette, row-encoded sprite pixels, background tiles and render settings from one stream in a
 * fixed order. It then precomputes per-row depth scales, a depth-to-row index, per-angle
 * visible-cell tables and per-row column steps. Each updateView clears the strip above the floor,
 * draws the floor from the bottom row up, plots cell sprites and moving entries through
 * drawSprite, then sets floorY, the layer offsets and the layer scroll. paint uses those values as
 * the last updateView left them: background layers first, then the sprite strip with alpha, then
 * the floor without alpha.
 */
package unnamed;

import java.io.DataInput;
import java.io.IOException;
import java.io.InputStream;

import app.j2me.jsr.Entry;
import app.j2me.jsr.TrackMap;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Reads sprites, palette, frameTiles, mapData, cellSprites, cellOffsetX/Y and viewHeight from
 * TrackMap but sets none of them.
 */
public final class TrackRenderer extends TrackMap
{
    /**
     * halfWidth is the screen column of the view centre, added to each sprite's projected lateral
     * position.
     */
    private final int width, floorHeight, halfWidth;
    private final boolean lowDetail;
    /**
     * Maps a sprite's current frame to a frame word: its low 13 bits pick the row-encoded image,
     * and bits 13 to 15, when non-zero, select right-to-left drawing.
     */
    private final short[] spriteIndices;
    private final int[] spritePalette = new int[256];
    /**
     * Per image and per row, rowStarts holds the start column, rowLengths the texel count and
     * rowDataOffsets the offset into spritePixels; the offsets are running sums, so all rows share
     * one pixel array.
     */
    private final int[][] rowDataOffsets;
    /**
     * buffer holds bufferHeight rows of bufferStride ints, with the background strip on top and
     * the floor below; rowOffsets[r] is r * bufferStride.
     */
    private final int[] buffer, rowOffsets;
    private final byte[] spriteRowCounts;
    private final byte[][] rowStarts, rowLengths;
    private final byte[] spritePixels;
    /**
     * Per floor row, world units per screen column, inversely proportional to (row + horizon); the
     * table has 32 rows beyond the floor.
     */
    private final int[] depthScales;
    private final MapLayer[] layers;
    /**
     * layerOffsets are the vertical paint offsets, rebuilt by updateView; layerRows are the signed
     * row settings from readExtra, in units of 8 pixels.
     */
    private int[] layerOffsets = new int[3], layerRows = new int[3];
    private int floorY = 0, lastAngle = 0;
    /**
     * Reused every frame to depth-sort what lies in one cell; it has room for 17 entries.
     */
    private final Entry[] sortBuffer = new Entry[17];
    private final byte[] spriteYOffsets;
    /**
     * 32 tables of cell offsets from the camera cell, one per two angle units in the first
     * quadrant; updateView mirrors them by sign for the other quadrants.
     */
    private final byte[][] angleCellOffsetsX = new byte[32][], angleCellOffsetsY = new byte[32][];
    /**
     * Maps a view depth shifted right by depthShift to the floor row at that depth; indices with
     * no row hold floorHeight + 32.
     */
    private final short[] depthIndex;
    /**
     * columnSteps[row][c] is the number of screen pixels from a sprite's left edge to source
     * column c at that row's scale.
     */
    private final short[][] columnSteps;
    private final int backgroundHeight, bufferHeight, strideGap, bufferStride, floorOffset, depthShift, depthIndexSize, layerCount, layerY;
    private final int horizon, halfFov, viewDistance, lookAhead, perspectiveShift, minRow;
    private final boolean singleLayer;

    /**
     * The stream must follow the read order below exactly; it is closed only if it is an
     * InputStream.
     */
    public TrackRenderer(final int screenWidth, final int screenHeight, final int floorHeight,
                         final boolean lowDetail, final int mapMode, final DataInput in, final boolean debug) throws IOException
    {
        super(screenWidth, screenHeight);
        width = screenWidth;
        this.floorHeight = floorHeight;
        halfWidth = width / 2;
        this.lowDetail = lowDetail;
        in.skipBytes(in.readInt() + 4); // skip a length-prefixed block

        // Read sprite index table and palette
        spriteIndices = readSprites(in, sprites);
        readPalette(in, spritePalette);
        System.out.println("Sprite palette loaded");
        System.gc();

        // Read sprite rows
        final int nSprites = in.readUnsignedShort();
        spriteYOffsets = new byte[nSprites];
        spriteRowCounts = new byte[nSprites];
        rowStarts = new byte[nSprites][];
        rowLengths = new byte[nSprites][];
        rowDataOffsets = new int[nSprites][];
        // Running total of texel counts; it becomes both each row's offset and the size of
        // spritePixels.
        int nSegs = 0;
        System.out.println("Created sprite offset buckets");
        System.gc();
        for (int i = 0; i < nSprites; i++)
        {
            spriteYOffsets[i] = in.readByte();
            final int rows = in.readUnsignedByte();
            spriteRowCounts[i] = (byte)rows;
            rowStarts[i] = new byte[rows];
            rowLengths[i] = new byte[rows];
            rowDataOffsets[i] = new int[rows];
            for (int j = 0; j < rows; j++)
            {
                rowStarts[i][j] = in.readByte();
                final int length = in.readUnsignedByte();
                rowLengths[i][j] = (byte)length;
                rowDataOffsets[i][j] = nSegs;
                nSegs += length;
            }
        }
        spritePixels = new byte[nSegs];
        // readFully reads exactly nSegs bytes or throws EOFException.
        in.readFully(spritePixels);
        final SpriteData[] backgroundTiles = SpriteData.readAll(in, false);

        // Read map sprite
        final Image backgroundImage = readImage(in);

        // Read map render settings
        if (in.readByte() != 19) throw new IOException("Render settings not found");
        // A marker byte of 19 must precede these settings; each is one unsigned byte except
        // viewDistance, which is a signed 16-bit value.
        horizon = in.readUnsignedByte();
        halfFov = in.readUnsignedByte();
        viewDistance = in.readShort();
        lookAhead = in.readUnsignedByte();
        perspectiveShift = in.readUnsignedByte();
        minRow = in.readUnsignedByte();

        // Close input
        if (in instanceof InputStream) ((InputStream)in).close();

        // Initialise floor
        System.out.println("Initialising Floor");
        System.gc();
        // The 32 extra rows give a scale to sprites whose depth falls just past the floor's bottom
        // row; drawSprite clips their pixel rows at bufferHeight.
        depthScales = new int[floorHeight + 32];
        // These are the view plane corners at the reference angle 64, built like the corners in
        // updateView: x1 - x2 is the plane's width and y1 its depth.
        final int x1 = FixedMath.multiply(FixedMath.cos(64 - halfFov), viewDistance);
        final int x2 = FixedMath.multiply(FixedMath.cos(64 + halfFov), viewDistance);
        final int y1 = FixedMath.multiply(FixedMath.sin(64 - halfFov), viewDistance);
        final int[] depths = new int[floorHeight + 32];
        for (int i = depthScales.length - 1; i >= 0; i--)
        {
            // This is the per-row factor updateView also uses; for example, with perspectiveShift
            // 0, horizon 20 and row 0, s = 65536 / 20 = 3276.
            int s = (65536 << perspectiveShift) / (i + horizon);
            depths[i] = y1 * s;
            depthScales[i] = (x1 - x2) * s / width;
        }
        int bkgndH = 0, scan;
        // 0x200000 / depthScales[i] >> 1 equals 0x200000 / t in drawSprite, the projected height
        // of a 32-texel sprite at row i. Subtracting i gives how far it reaches above the floor
        // top, and the largest value sets the strip height. For example, a scale of 32768 gives 64
        // >> 1 = 32, which at row 10 reaches 22 rows up.
        for (int i = floorHeight - 1; i >= minRow; i--)
            if ((scan = (0x200000 / depthScales[i] >> 1) - i) > bkgndH) bkgndH = scan;
        backgroundHeight = bkgndH;
        System.out.println("floorH: " + floorHeight + " (bkgndH: " + backgroundHeight + ")");
        // Calculate the largest shift at which all row depths stay distinct
        int res;
        // Tries shifts from 16 downward and stops at the first one where no two neighbouring rows
        // share a shifted depth; if none qualifies, res ends at 0.
        for (res = 16; res > 0; res--)
        {
            int i;
            for (i = depths.length - 2; i >= 0 && (depths[i] >> res) != (depths[i + 1] >> res); i--)
            {
            }
            if (i < 0) break;
        }
        depthShift = res;
        // Initialise depth index
        int pos = depths[0] >> res;
        depthIndex = new short[pos + 1];
        for (int i = 0; i < depths.length; i++)
        {
            final int rowDepth = depths[i] >> res;
            do depthIndex[pos--] = (short)i;
            while (rowDepth < pos);
        }
        while (pos >= 0) depthIndex[pos--] = (short)(floorHeight + 32);
        depthIndexSize = depthIndex.length;
        // Rounds width up to a multiple of 16 so that the 16-pixel unrolled loops fit each row;
        // for example, 176 stays 176 and 180 becomes 192.
        bufferStride = width / 16 + (width % 16 != 0 ? 1 : 0) << 4;
        bufferHeight = floorHeight + backgroundHeight;
        strideGap = bufferStride - width;
        buffer = new int[bufferStride * bufferHeight + bufferStride];
        rowOffsets = new int[bufferHeight];
        for (int i = 0; i < rowOffsets.length; i++) rowOffsets[i] = i * bufferStride;
        // floorOffset is the buffer index of the first floor row, directly below the strip.
        floorOffset = rowOffsets[backgroundHeight];

        // Initialise map object plotting table
        buildAngleTables(horizon, halfFov, viewDistance, lookAhead, perspectiveShift, minRow, floorHeight, angleCellOffsetsX, angleCellOffsetsY);

        // Initialise floor buffer offset buckets
        columnSteps = new short[floorHeight + 32][32];
        // Counts steps of rs = 2 * scale needed to pass j texels, capped at 32 texels. For
        // example, with scale 16384 (rs 32768) and j = 3, k runs 0 to 163840 in six steps, giving
        // 6.
        for (int i = floorHeight + 32 - 1; i >= 0; i--)
        {
            final int rs = depthScales[i] << 1;
            for (int j = 0; j < 32; j++)
            {
                int x = 0;
                for (int k = 0; k < 0x200000 && (k >> 16) < j; k += rs) x++;
                columnSteps[i][j] = (short)x;
            }
        }
        System.out.println("End of Floor initialisation");
        System.gc();

        // Create background layers
        for (int i = sortBuffer.length - 1; i >= 0; i--) sortBuffer[i] = new Entry();
        // The layers cover the view above the floor plus 8 rows of overlap.
        layers = createLayers(mapMode, screenWidth, screenHeight - floorHeight + 8, backgroundImage, backgroundTiles);
        layerCount = layers.length;
        layerY = 248 - screenHeight + floorHeight;
        singleLayer = mapMode == 1;
    }

    /**
     * In single-layer mode only layer 0's data is read. Otherwise a count is read, then, for each
     * layer, a signed row byte followed by that layer's data. Layer 0 is finally scrolled to row
     * layerY.
     */
    protected final void readExtra(final DataInput in) throws IOException
    {
        if (singleLayer) layers[0].load(in);
        else
        {
            final int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++)
            {
                // A negative row is later anchored relative to the floor top by updateView.
                layerRows[i] = in.readByte();
                layers[i].load(in);
            }
        }
        layers[0].scrollTo(0, layerY);
    }

    public final void onResume()
    {
        // After updating every layer, layer 0 is scrolled back to layerY, as readExtra does.
        for (int i = 0; i < layerCount; i++) layers[i].update();
        layers[0].scrollTo(0, layerY);
    }

    /**
     * Camera and object coordinates are 16.16 texel units: >> 16 gives the texel, >> 19 the
     * 8-texel map tile, and >> 21 the cell in the 32x32 object grid. Angles run 0 to 255, with
     * quadrant limits at 64, 128 and 192.
     */
    public final void updateView(final int cameraX, final int cameraY, final int angle, final Entry[] entries, final int numObjects, final int scroll)
    {
        final int[] dest = buffer, pal = palette;
        final byte[][] src = frameTiles;
        final byte[] map = mapData;
        if (lowDetail) // each sample fills two pixels, every second row is copied
        {
            // These are the view plane's left and right corners at this angle; each floor row
            // scales them by its own perspective factor.
            int x1 = FixedMath.multiply(FixedMath.cos(angle - halfFov), viewDistance);
            int y1 = FixedMath.multiply(FixedMath.sin(angle - halfFov), viewDistance);
            int x2 = FixedMath.multiply(FixedMath.cos(angle + halfFov), viewDistance);
            int y2 = FixedMath.multiply(FixedMath.sin(angle + halfFov), viewDistance);
            // Clear the background area
            for (int i = backgroundHeight * bufferStride, z = 0; i > 0; i -= 16)
            {
                dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] =
                dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = 0;
            }
            // pos starts at the last column of the bottom buffer row; rows are filled right to
            // left and from the bottom up.
            int pos = rowOffsets[bufferHeight - 1] + width - 1;
            int sx1, sy1, sx2, sy2, inv;
            for (int y = floorHeight - 1; y >= 0; y -= 2)
            {
                // The row's left (sx1, sy1) and right (sx2, sy2) world ends are the camera
                // position plus the corners scaled by this row's factor.
                inv = (65536 << perspectiveShift) / (y + horizon);
                sx1 = x1 * inv + cameraX; sy1 = y1 * inv + cameraY;
                sx2 = x2 * inv + cameraX; sy2 = y2 * inv + cameraY;
                // Initialise plotting step
                final int dx = (sx2 - sx1 << 1) / width, dy = (sy2 - sy1 << 1) / width;
                // Each pass writes 16 pixels. When width is not a multiple of 16, the surplus
                // lands in the unseen stride gap of the row above, and the row ends with pos on
                // that row's last column.
                for (int x = width; x > 0; x -= 16)
                {
                    // Each sample steps sx2 and sy2 back. The map tile is taken from bits 19 to 25
                    // of each coordinate, so the 128x128 map wraps. The texel comes from bits 16
                    // to 18 within that tile's 8x8 frameTiles image and is mapped through the
                    // palette.
                    dest[pos--] = dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                }
                // Here pos + strideGap + 1 is the start of the row just drawn, and it is copied
                // into the row above. The row at y == 0 has nothing above it in the floor, so it
                // is not copied.
                if (y != 0) System.arraycopy(dest, pos + strideGap + 1, dest, (pos -= bufferStride) + strideGap + 1, width);
            }
        }
        else // full resolution
        {
            int x1 = FixedMath.multiply(FixedMath.cos(angle - halfFov), viewDistance);
            int y1 = FixedMath.multiply(FixedMath.sin(angle - halfFov), viewDistance);
            int x2 = FixedMath.multiply(FixedMath.cos(angle + halfFov), viewDistance);
            int y2 = FixedMath.multiply(FixedMath.sin(angle + halfFov), viewDistance);
            // Clear the background area
            for (int i = backgroundHeight * bufferStride, z = 0; i > 0; i -= 16)
            {
                dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] =
                dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = dest[z++] = 0;
            }
            // This is the same walk as low detail but with one sample per pixel and one row per
            // step.
            int pos = rowOffsets[bufferHeight - 1] + width - 1;
            int sx1, sy1, sx2, sy2, inv;
            for (int y = floorHeight - 1; y >= 0; y--)
            {
                inv = (65536 << perspectiveShift) / (y + horizon);
                sx1 = x1 * inv + cameraX; sy1 = y1 * inv + cameraY;
                sx2 = x2 * inv + cameraX; sy2 = y2 * inv + cameraY;
                // Initialise plotting step
                final int dx = (sx2 - sx1) / width, dy = (sy2 - sy1) / width;
                for (int x = width; x > 0; x -= 16)
                {
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                    dest[pos--] = pal[src[map[((sy2 = sy2 - dy) >> 19 & 127) << 7 | (sx2 = sx2 - dx) >> 19 & 127] & 255][(sy2 >> 16 & 7) << 3 | sx2 >> 16 & 7] & 255];
                }
            }
        }
        // This sine and cosine pair, a quarter turn ahead, rotates camera-relative offsets into
        // depth and lateral position inside drawSprite.
        final int sinY = FixedMath.sin(angle + 64), cosY = FixedMath.cos(angle + 64);
        final int cellX = cameraX >> 21, cellY = cameraY >> 21;
        Entry mo;
        for (int i = numObjects - 1; i >= 0; i--)
        {
            (mo = entries[i]).gridX = entries[i].x >> 21;
            mo.gridY = entries[i].y >> 21;
            mo.active = false;
        }
        final Entry[] rs = sortBuffer;
        // Pick the cell offset table for the view angle
        int table = angle >> 1 & 31;
        if (angle < 128)
        {
            if (angle >= 64) table = 31 - table;
        }
        else if (angle >= 192) table = 31 - table;
        final byte[] bcxTable = angleCellOffsetsX[table];
        final byte[] bcyTable = angleCellOffsetsY[table];
        int oc, bcx, bcy;
        byte sValue;
        // Cells are visited from the end of the sorted table to its start; later draws overwrite
        // earlier pixels, so this order decides what appears in front.
        for (int i = bcxTable.length - 1; i >= 0; i--)
        {
            bcx = cellX; bcy = cellY;
            // The quadrant decides the sign of each offset, turning the first-quadrant table into
            // the current view direction.
            if (angle < 128)
            {
                if (angle < 64)
                {
                    bcx += bcxTable[i];
                    bcy += bcyTable[i];
                } else
                {
                    bcx -= bcxTable[i];
                    bcy += bcyTable[i];
                }
            } else
            {
                if (angle < 192)
                {
                    bcx -= bcxTable[i];
                    bcy -= bcyTable[i];
                } else
                {
                    bcx += bcxTable[i];
                    bcy -= bcyTable[i];
                }
            }
            oc = 0;
            // Cell inside the track
            if (bcx >= 0 && bcx < 32 && bcy >= 0 && bcy < 32)
            {
                // Sprite placed on the cell
                if ((sValue = cellSprites[(bcy << 5) | bcx]) != 0)
                {
                    // The cell sprite's position relative to the camera.
                    final int ox = cellOffsetX[(bcy << 5) | bcx] - cameraX, oy = cellOffsetY[(bcy << 5) | bcx] - cameraY;
                    // Cell sprites with state bit 12 set are drawn at once at height 0, beneath
                    // everything sorted in the same cell.
                    if ((sprites[sValue].state >> 12 & 1) != 0)
                        drawSprite(sValue, ox, oy, sinY, cosY, 0);
                    else rs[oc++].setState(sValue, ox, oy, 0);
                }
                // Map objects
                for (int j = numObjects - 1; j >= 0; j--)
                {
                    mo = entries[j];
                    if (bcx == mo.gridX && bcy == mo.gridY)
                    {
                        // Adds the object's own distSq to whatever setState left in the sort
                        // entry.
                        rs[oc].setState(mo.id, mo.x - cameraX, mo.y - cameraY, mo.level);
                        rs[oc++].distSq += mo.distSq;
                        mo.active = true;
                    }
                }
                // Plot objects
                if (oc > 0)
                    if (oc == 1)
                    {
                        Entry single = rs[0];
                        drawSprite(single.id, single.x, single.y, sinY, cosY, single.level);
                    } else // Several objects to sort
                    {
                        // After sorting, entries are drawn from the last index down, so rs[0] is
                        // painted last and ends up on top.
                        ObjectSorter.sort(rs, 0, oc - 1);
                        for (int j = oc - 1; j >= 0; j--)
                        {
                            mo = rs[j];
                            drawSprite(mo.id, mo.x, mo.y, sinY, cosY, mo.level);
                        }
                    }
            }
        }
        // The buffer is bottom-aligned to the view and shifted down by scroll.
        floorY = viewHeight - bufferHeight + scroll;
        // Vertical offsets of the background layers
        if (!singleLayer)
        {
            for (int i = 1; i < layerCount; i++)
            {
                // In this mode layerOffsets[0] stays 0. For the other layers, a row setting counts
                // in 8-pixel steps, and a negative one is measured from just above the floor.
                layerOffsets[i] = layerRows[i] << 3;
                if (layerRows[i] < 0)
                {
                    layerOffsets[i] += viewHeight - floorHeight - 8;
                    // Rows -1 and -2 also follow scroll, at half speed for layer 1 and full speed
                    // for layer 2; rows of -3 and below stay put.
                    if (i != 0 && layerRows[i] > -3) layerOffsets[i] += scroll / (3 - i);
                }
            }
        } else layerOffsets[0] = (layerRows[0] << 3) + scroll;
        // The byte cast wraps the change into -128 to 127; for example, going from 254 to 2 gives
        // 4, not -252. Layer i scrolls horizontally by (i + 1) times that change.
        if ((sValue = (byte)(angle - this.lastAngle)) != 0)
            for (int i = 0; i < layerCount; i++) layers[i].scroll((i + 1) * sValue, 0);
        this.lastAngle = angle;
    }

    /**
     * Projects one sprite at camera-relative (x, y) and draws it scaled into buffer. Depth picks a
     * floor row through depthIndex, and that row's scale sets the size; level lifts the sprite.
     * Texel 0 is transparent and is never written.
     */
    private final void drawSprite(final int id, final int x, final int y, final int sinY, final int cosY, final int level)
    {
        final byte[] src = spritePixels;
        final int[] dest = buffer, pal = spritePalette;
        final int zLimit = floorHeight + 32;
        int zBlock = zLimit;
        int scale, scanLeft, srcRow, t, row, index;
        // An index outside depthIndex leaves zBlock at zLimit, so nothing is drawn.
        if ((index = FixedMath.multiply(x, sinY) - FixedMath.multiply(y, cosY) >> depthShift) >= 0 && index < depthIndexSize) zBlock = depthIndex[index];
        if (zBlock >= 0 && zBlock < zLimit)
        {
            scale = depthScales[zBlock];
            final int state = sprites[id].state;
            final int frame = spriteIndices[sprites[id].getFrame()];
            // t is source texels per screen pixel in 16.16; for example, t = 65536 draws texels
            // 1:1, and t = 131072 skips every second one.
            t = scale << 1;
            // The lateral position is divided by the row scale and centred on the screen; the low
            // six bits of state shift the anchor left in half-texel units.
            final int left = (FixedMath.multiply(x, cosY) + FixedMath.multiply(y, sinY)
                    - ((state & 63) << 15)) / scale + halfWidth;
            // Rejected when even the full 32-texel width, 0x200000 / t pixels, would end left of
            // the screen, or when the sprite starts past the right edge.
            if (left < -0x200000 / t || left >= width) return;

            // The low four bits of level raise the sprite; bit 4 gives a one-row offset whose sign
            // flips when a non-zero height has the same parity as that bit.
            int curDepth = level & 15, xRef = level >> 4 & 1;
            if (curDepth != 0 && (curDepth & 1) == xRef) xRef = -xRef;
            index = frame & 8191;
            // The result is the floor row converted to a buffer row by adding backgroundHeight,
            // raised by state bits 6 to 11 plus the height, and lowered by the image's y offset
            // scaled to this row.
            row = (zBlock - ((state >> 6 & 63) + curDepth << 15) / scale + backgroundHeight + (spriteYOffsets[index] << 16) / t) - xRef;
            final short[] bucketRow = columnSteps[zBlock];
            final byte[] lengths = rowLengths[index];
            final byte[] sources = rowStarts[index];
            final int[] offsets = rowDataOffsets[index];
            srcRow = 0;
            if ((frame >> 13 & 7) != 0) // Draw from right to left
                for (int i = (spriteRowCounts[index] & 255) << 16; i > 0; i -= t)
                {
                    // Drawing stops below the buffer; rows above it are skipped but still advance
                    // srcRow, so clipping does not shift the image.
                    if (row >= bufferHeight) break;
                    if (row >= 0)
                    {
                        int segIndex = srcRow >> 16;
                        xRef = lengths[segIndex] & 255;
                        // Mirroring places the start at column 31 - start and draws leftward,
                        // stopping at the screen's left edge.
                        scanLeft = left + bucketRow[32 - sources[segIndex] - 1];
                        int z = rowOffsets[row] + scanLeft;
                        int offset = offsets[segIndex], scanIndex = 0, run;
                        for (run = xRef << 16; run > 0 && scanLeft >= 0; run -= t)
                        {
                            if (scanLeft < width && (curDepth = src[offset + (scanIndex >> 16)]) != 0)
                                dest[z] = pal[curDepth & 255];
                            scanLeft--; z--; scanIndex += t;
                        }
                    }
                    row++; srcRow += t;
                }
            else // Draw from left to right
                for (int i = (spriteRowCounts[index] & 255) << 16; i > 0; i -= t)
                {
                    if (row >= bufferHeight) break;
                    if (row >= 0)
                    {
                        int segIndex = srcRow >> 16;
                        xRef = lengths[segIndex] & 255;
                        // The source start column becomes a screen offset at this row's scale;
                        // pixels are drawn rightward until the screen's right edge.
                        scanLeft = left + bucketRow[sources[segIndex]];
                        int z = rowOffsets[row] + scanLeft;
                        int offset = offsets[segIndex], run, scanIndex = 0;
                        for (run = xRef << 16; run > 0 && scanLeft < width; run -= t)
                        {
                            if (scanLeft >= 0 && (curDepth = src[offset + (scanIndex >> 16)]) != 0)
                                dest[z] = pal[curDepth & 255];
                            scanLeft++; z++; scanIndex += t;
                        }
                    }
                    row++; srcRow += t;
                }
        }
    }

    public final void animate()
    {
        // TrackMap's own animation runs first, then each background layer's.
        super.animate();
        for (int i = 0; i < layerCount; i++) layers[i].animate();
    }

    public final boolean isPerspective()
    {
        return true;
    }

    public final int getCameraOffset()
    {
        // Returns the lookAhead setting read from the stream.
        return lookAhead;
    }

    /**
     * Layers are painted first and then overdrawn by the strip, whose zero pixels are transparent
     * through drawRGB alpha. The floor is drawn opaque for viewHeight - floorY - backgroundHeight
     * rows, which equals floorHeight - scroll.
     */
    public final void paint(final Graphics g, final int x, final int y)
    {
        for (int i = 0; i < layerCount; i++) layers[i].paint(g, x, y + layerOffsets[i]);
        g.drawRGB(buffer, 0, bufferStride, x, y + floorY, width, backgroundHeight, true);
        g.drawRGB(buffer, floorOffset, bufferStride, x, y + floorY + backgroundHeight, width, viewHeight - floorY - backgroundHeight, false);
    }

    // -- Static methods

    protected static int buildAngleTables(final int horizon, final int halfFov, final int distance,
                                          final int lookAhead, final int shift, final int minRow,
                                          final int viewH, final byte[][] angleCellOffs_X,
                                          final byte[][] angleCellOffs_Y)
    {
        // For each even angle 0 to 62, this fills a 32x32 grid with the cells that the view
        // trapezoid covers between the bottom floor row and minRow. The trapezoid is drawn nine
        // times, shifted by -0.375, 0 and +0.375 of a cell (786432 of 2097152) on each axis, and
        // the union is kept.
        byte[][] visibleCells = new byte[32][32];
        Vector2[] cellPoints = new Vector2[128];
        for (int i = 0; i < 128; i++) cellPoints[i] = new Vector2(0, 0);
        int maxObjects = 0;
        int x1, y1, x2, y2;
        final Vector2[] vectors = new Vector2[4];
        for (int i = 0; i < 4; i++) vectors[i] = new Vector2();
        for (int a = 0; a < 64; a = a + 2)
        {
            // Clear the visibility grid
            for (int y = 0; y < 32; y++)
                for (int x = 0; x < 32; x++)
                    visibleCells[y][x] = 0;

            for (int j = -768 * 1024; j <= 768 * 1024; j = j + 768 * 1024)
                for (int i = -768 * 1024; i <= 768 * 1024; i = i + 768 * 1024)
                {
                    // Calculate world coordinates for mapping plane corners
                    x1 = FixedMath.multiply(FixedMath.cos(a - halfFov), distance);
                    y1 = FixedMath.multiply(FixedMath.sin(a - halfFov), distance);
                    x2 = FixedMath.multiply(FixedMath.cos(a + halfFov), distance);
                    y2 = FixedMath.multiply(FixedMath.sin(a + halfFov), distance);
                    // Adds half a cell, 1048576 of 2097152, so each shifted origin sits inside the
                    // centre cell.
                    final int offsetX = i + 1048576;
                    final int offsetY = j + 1048576;
                    // The near corners use the bottom floor row, and the far corners use minRow.
                    int d = (65536 << shift) / (viewH - 1 + horizon);
                    vectors[0].set(x1 * d, y1 * d);
                    vectors[3].set(x2 * d, y2 * d);

                    d = (65536 << shift) / (minRow + horizon);
                    vectors[1].set(x1 * d, y1 * d);
                    vectors[2].set(x2 * d, y2 * d);

                    // Convert to tile coordinates
                    for (int k = 0; k < 4; k++)
                    {
                        // Converts to cells and moves the origin to cell 16, the grid centre.
                        vectors[k].x = vectors[k].x + offsetX >> 21;
                        vectors[k].y = vectors[k].y + offsetY >> 21;
                        vectors[k].x = vectors[k].x + 16;
                        vectors[k].y = vectors[k].y + 16;
                    }
                    // Mark the cells covered by the view polygon
                    Vector2.fillPolygon(vectors, visibleCells, 128, 128, (byte)1, false);
                }
            // px, py shift the cell positions by lookAhead along the angle before sorting, so the
            // sort order is taken from that shifted point.
            final int px = lookAhead * FixedMath.cos(a) + 32768 >> 5;
            final int py = lookAhead * FixedMath.sin(a) + 32768 >> 5;
            // Collect the marked cells relative to the view centre
            int i = 0;
            // No more than 128 cells are kept, in row-major order.
            for (int y = 0; y < 32; y++)
                for (int x = 0; x < 32; x++)
                    if (visibleCells[y][x] != 0 && i < 128)
                        cellPoints[i++].set((x - 16 << 16) + px, (y - 16 << 16) + py);
            // Sort the visible cells
            ObjectSorter.sort(cellPoints, 0, i - 1);
            System.out.println("Angle: " + a + " = " + i);
            if (i > maxObjects) maxObjects = i;
            // Initialise object lookup table
            final int idx = a >> 1;
            // The px and py shift is removed again, so the stored byte offsets are plain cell
            // offsets from the camera cell in sorted order.
            angleCellOffs_X[idx] = new byte[i];
            angleCellOffs_Y[idx] = new byte[i];
            for (int j = 0; j < i; j++)
            {
                angleCellOffs_X[idx][j] = (byte)(cellPoints[j].x - px >> 16);
                angleCellOffs_Y[idx][j] = (byte)(cellPoints[j].y - py >> 16);
            }
        }
        System.out.println("Maximum possible track objects visible: " + maxObjects);
        System.gc();
        // The largest cell count over all angles; the constructor does not use the return value.
        return maxObjects;
    }

    /**
     * Mode 1 gives one AnimatedTileLayer. Any other mode gives three layers: layer 0 is chosen by
     * mode 2, mode 3 or the default, and layers 1 and 2 are 32x2-tile strips 16 pixels high, each
     * given layer 0 at construction.
     */
    protected static MapLayer[] createLayers(final int mapMode,
            final int screenW, final int screenH, final Image backgroundImage,
            final SpriteData[] backgroundTiles)
    {
        final boolean singleLayer = mapMode == 1;
        final MapLayer[] layers = new MapLayer[singleLayer ? 1 : 3];
        if (!singleLayer)
        {
            switch (mapMode)
            {
                case 2:
                    layers[0] = new SpriteObject(32, 32, screenW, screenH, backgroundImage, backgroundTiles, null, 0);
                    break;
                case 3:
                    layers[0] = new MaskLayer(32, 32, screenW, screenH, backgroundImage, backgroundTiles, null);
                    break;
                default:
                    layers[0] = new BufferedTileLayer(32, 32, screenW, screenH, backgroundImage, backgroundTiles, true, null, false);
                    break;
            }
            for (int i = 1; i < layers.length; i++)
                layers[i] = new SpriteObject(32, 2, screenW, 16, backgroundImage, backgroundTiles, layers[0], 0);
            return layers;
        }
        layers[0] = new AnimatedTileLayer(32, 32, screenW, screenH, 2, backgroundImage, backgroundTiles, false, null, false);
        return layers;
    }
}
