/*
 * Runs a kart race on a tile map. loadTrack reads the track: a 128x128 cell-to-section grid,
 * per-lane tables of the next and previous path point for each section, and the lane 3 distances
 * that measure progress. startRace then places and configures the karts. Each updateFrame call
 * steers players from input bits and AI karts along their lanes, counts laps, pays out power-ups,
 * runs updateKarts for collisions, surfaces and walls, and re-ranks the karts, while render aims
 * the camera and fills the sprite list. Positions are 16.16 fixed point in map cells, headings
 * keep 256 steps per turn in their upper 16 bits, and saveState and loadState share one byte
 * layout.
 */
package app.j2me.jsr;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.IOException;

import unnamed.AnimationManager;
import unnamed.ByteCodec;
import unnamed.FixedMath;
import unnamed.ObjectSorter;
import unnamed.SpriteData;
import unnamed.Vector2;

// Race state, simulation and camera/sprite setup.
public final class KartRace {

    /**
     * Each lane path holds at most 47 read points, because index n also stores a copy of point 0
     * that closes the loop.
     */
    private static final int MAX_LANE_POINTS = 48;
    /**
     * A cell index is built as (y << CELL_SHIFT) | x, so the section map is a flat 128x128 grid;
     * CELL_MASK also wraps cell coordinates taken from kart positions.
     */
    private static final int CELL_SHIFT = 7;
    private static final int CELL_MASK = 127;

    /**
     * Per lane, indexed by path point: points in 16.16 cells after loading, the vector from the
     * previous point, and that vector divided by its length.
     */
    private final Vector2[][] lanePaths = new Vector2[4][MAX_LANE_POINTS];
    private final Vector2[][] laneTangents = new Vector2[4][MAX_LANE_POINTS];
    private final Vector2[][] laneDirections = new Vector2[4][MAX_LANE_POINTS];
    /**
     * Cumulative whole-cell distance from point 0 to each lane 3 point, with one extra slot for
     * the closing point.
     */
    private final int[] laneDistances = new int[MAX_LANE_POINTS + 1];
    /**
     * Lane 3 loop length in whole cells; it stays -1 until a track with a lane 3 has been read.
     */
    private int trackLength = -1;

    // scratch points for reading polygon corners off the stream
    private final Vector2[] scratchPoints = new Vector2[4];

    // 128x128 cell-to-section map, -1 = none
    private final byte[] sectionMap = new byte[(CELL_MASK + 1) << CELL_SHIFT];
    /**
     * Indexed by lane, then by section: the next path point ahead of that section and the one
     * before it; prevLaneIndex sets bit 7 on label points, so such bytes read as negative.
     */
    private final byte[][] nextLaneIndex = new byte[4][1 + CELL_MASK];
    private final byte[][] prevLaneIndex = new byte[4][1 + CELL_MASK];

    /**
     * Path point indices per lane that readTrack marks as labels in prevLaneIndex; the lengths
     * array tells how many entries each lane uses.
     */
    private final byte[][] laneLabels = new byte[4][16];
    private final byte[] laneLabelLengths = new byte[4];

    /**
     * Sprite ids found by the constructor scan, in scan order: effect sprites (kind 4) and kart
     * body sprites (kind 3).
     */
    private final int[] effectIds = new int[16];
    private final int[] kartSpriteIds = new int[10];
    private final int powerUpBoxId;
    private int powerUpTimer = -1;  // -1 = no power-up, 0 = just got one, >0 = counting down
    private int powerUpKart = 0;
    private int powerUpValue = 0;
    private int itemCount = 0;
    private final Vector2[] fixedPoints = new Vector2[16];
    private final Vector2[] fixedCameraOffsets = new Vector2[16];
    private int fixedPointCount = 0;
    private int cameraX;
    private int cameraY;
    private int cameraAngle;
    private boolean inView;

    /**
     * One agent per slot; only the first kartCount take part in a race, while all 8 get thresholds
     * and boost damping.
     */
    private final Agent[] karts = new Agent[8];
    private final Vector2[] kartPositions = new Vector2[8];
    private int kartCount = 0;
    private final Vector2[] startPoints = new Vector2[8];
    private final Vector2 gridCentre = new Vector2();
    /**
     * Per kart type stat bytes, handed to Agent.configure in startRace.
     */
    private final byte[][] kartStats;
    private final byte[][] kartSpriteDefs = new byte[10][8];
    /**
     * 16 entries are enough, because each of at most 8 karts adds a body entry and at most one
     * overlay entry.
     */
    private final Entry[] renderSprites = new Entry[16];
    private int spriteCount = 0;
    private final Agent[] sortedKarts = new Agent[8];

    /**
     * The last 8 chase-camera heading vectors, summed in render to smooth the camera angle.
     */
    private final Vector2[] cameraHistory = new Vector2[8];
    private final Vector2 cameraTemp = new Vector2();

    private int playerKart = 0;
    private Vector2 targetPoint = null;
    private final Vector2 tempPoint = new Vector2();
    private int startHeading = 0;
    /**
     * Per-surface pair passed to Agent.setGains; 65536 (1.0 in 16.16) until the track supplies
     * values.
     */
    private final int[] surfaceGains = new int[4];
    private final int[] surfaceDamping = new int[4];
    private int boostFrames = 4;
    /**
     * Per-kart input counter from -3 to 3; only the ends turn on brake or accelerate.
     */
    private int[] throttle = new int[8];
    private boolean accelerate;
    private boolean brake;
    private int frameCount = 0;
    /**
     * Frame number at which each kart crossed the line, one slot per lap.
     */
    private int[][] lapTimes = new int[8][3];

    /**
     * Position of each 32x32 map block, in 16.16 cells; start points and fixed cameras are
     * references into this grid.
     */
    private final Vector2[][] gridPoints = new Vector2[32][32];
    /**
     * 32 random lanes from 0 to 2, consumed in a cycle by randomLane.
     */
    private final byte[] randomLanes = new byte[32];
    private int randomIndex = 0;
    /**
     * 32 random bytes; an AI kart switches lanes when the next byte is below 3.
     */
    private final byte[] aiDecisionTable = new byte[32];
    private int aiDecisionIndex = 0;
    private int finishedCount = 0;
    private int lapsToFinish = 2;
    private boolean lapCompleted = false;

    /**
     * Per kart: whether input may drive it (otherwise it is always AI) and its kart type from the
     * setup.
     */
    private final boolean[] playerControlled = new boolean[8];
    private final int[] kartTypes = new int[8];

    private final TrackMap trackMap;
    private final RaceListener listener;
    private final int cameraOffset;
    private final boolean perspectiveMode;

    private boolean allowPickUps = false;

    /**
     * Number of remaining saveState calls that will still send this kart's last lap time.
     */
    private final byte[] lapFlashTimer = new byte[8];

    // current-kart cache
    private Agent currentKart = null;

    /**
     * When on, karts other than the player's are drawn only on odd frames.
     */
    private boolean ghostMode = true;

    /**
     * Sizes of the fixed arrays are set here; the track itself is read later by loadTrack.
     */
    public KartRace(TrackMap trackMap, RaceListener listener, byte[][] kartStats) {
        this.trackMap = trackMap;
        this.listener = listener;
        this.cameraOffset = trackMap.getCameraOffset();
        this.perspectiveMode = trackMap.isPerspective();

        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < MAX_LANE_POINTS; j++) {
                lanePaths[i][j] = new Vector2();
                laneTangents[i][j] = new Vector2();
                laneDirections[i][j] = new Vector2();
            }
        }
        for (int i = 0; i < 4; i++) scratchPoints[i] = new Vector2();
        for (int i = 0; i < 16; i++) renderSprites[i] = new Entry();
        for (int i = 0; i < 8; i++) cameraHistory[i] = new Vector2();

        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) gridPoints[y][x] = new Vector2();
        }

        // scan for map features
        int kartSpriteCount = 0;
        int effectCount = 0;
        int powerUpBox = -1;

        // The sprite kind sits in bits 13 to 16 of the sprite state; if several kind 2 sprites
        // exist, the last one becomes the power-up box.
        for (int i = 0; i < CELL_MASK + 1; i++) {
            int data = trackMap.getSpriteState(i);
            switch ((data >> 13) & 15) {
                case 2: powerUpBox = i; break;              // power-up
                case 3: kartSpriteIds[kartSpriteCount++] = i; break; // kart body
                case 4: effectIds[effectCount++] = i; break; // effect
            }
        }

        for (int i = 0; i < 8; i++) {
            karts[i] = new Agent(i);
            kartPositions[i] = karts[i].pos;
        }

        // Stores 8 bytes of each body sprite's values, which startRace later reads back as two
        // ints to give a kart the look of its type.
        for (int i = 0; i < 10; i++) {
            trackMap.getSprite(kartSpriteIds[i]).saveValues(kartSpriteDefs[i], 0);
        }

        this.kartStats = kartStats;
        this.powerUpBoxId = powerUpBox;
        for (int i = 0; i < 16; i++) fixedCameraOffsets[i] = new Vector2();

        for (int i = 0; i < 4; i++) {
            surfaceGains[i] = 65536;
            surfaceDamping[i] = 65536;
        }
    }

    /**
     * Passes the same values to all 8 agents, used or not.
     */
    public final void setThresholds(int distance, int angle) {
        for (int k = 0; k < 8; k++) {
            karts[k].setThresholds(distance, angle);
        }
    }

    // cycles through the 32-entry random table
    private int randomLane() {
        // Wraps after 32 draws, so the lane sequence repeats within one race.
        if (randomIndex >= 32) randomIndex = 0;
        return randomLanes[randomIndex++];
    }

    /**
     * Writes frameCount at a fixed index 5 and the karts from offset + 2, followed by four
     * power-up bytes and a 3-byte lap-time record; loadState reads the same layout.
     */
    public final synchronized int saveState(byte[] buf, int offset) {
        ByteCodec.putShort(buf, 5, this.frameCount);
        int pos = offset + 2;

        for (int i = 0; i < this.kartCount; i++) {
            pos = this.karts[i].writeTo(buf, pos);
        }

        // Single bytes: a power-up timer of -1 is written as 0xFF and read back as -1 by the
        // signed read in loadState.
        buf[pos++] = (byte) this.finishedCount;
        buf[pos++] = (byte) this.powerUpTimer;
        buf[pos++] = (byte) this.powerUpValue;
        buf[pos++] = (byte) this.powerUpKart;

        // lap-flash: only one kart per frame gets its lap time sent
        boolean writtenFlag = false;
        // Only the first kart with a pending flash is handled, and its timer drops by one per
        // call, so a new lap time goes out in three saves before the next kart's is sent.
        for (int i = 0; i < this.kartCount; i++) {
            if (this.lapFlashTimer[i] <= 0) continue;
            // laps was raised after lapTimes[i][laps] was set in updateFrame, so laps - 1 is the
            // slot of the latest crossing.
            int lapIdx = this.karts[i].laps - 1;
            if (lapIdx >= 0) {
                // kart id in high nibble, lap in low nibble
                buf[pos++] = (byte) ((i << 4) | (lapIdx & 15));
                ByteCodec.putShort(buf, pos, this.lapTimes[i][lapIdx]);
                writtenFlag = true;
            }
            this.lapFlashTimer[i] = (byte) (this.lapFlashTimer[i] - 1);
            break;
        }
        // A record byte of -1 tells loadState that no lap time follows.
        if (!writtenFlag) {
            buf[pos++] = -1;
        }

        // The 2-byte time slot is skipped either way, so the record is always 3 bytes long; when a
        // time was written, it already sits in these bytes.
        pos += 2; // lap time slot
        return pos;
    }

    /**
     * Mirrors saveState field for field; kartCount must already match the sender, because it sets
     * how many kart records are read.
     */
    public final synchronized int loadState(byte[] buf, int offset) {
        this.frameCount = ByteCodec.getShort(buf, 5);
        int pos = offset + 2;

        for (int i = 0; i < this.kartCount; i++) {
            pos = this.karts[i].readFrom(buf, pos);
            // Rebuilds the ranking from each kart's stored place instead of sorting again.
            this.sortedKarts[this.karts[i].place] = this.karts[i];
        }

        this.finishedCount = buf[pos++];
        this.powerUpTimer = buf[pos++];
        // Masked so the value comes back as 0 to 255 and not as a negative byte.
        this.powerUpValue = buf[pos++] & 255;
        this.powerUpKart = buf[pos++];

        // Example: a byte of 0x21 stores kart 2, lap index 1, and the short that follows into
        // lapTimes[2][1].
        byte entry = buf[pos++];
        if (entry != -1) {
            int kartIdx = (entry & 240) >> 4;
            int lapIdx = entry & 15;
            this.lapTimes[kartIdx][lapIdx] = ByteCodec.getShort(buf, pos);
        }
        // lap time slot
        pos += 2;
        return pos;
    }

    // count = kart count, setups[] = kart setups, player = player kart id,
    // allowPickUps / allowPowerUps = keep those cells on the map
    public final void startRace(int count, KartSetup[] setups, int player, int laps, boolean allowPickUps, boolean allowPowerUps) {
        // The track must be loaded first, because the start points and grid centre come from
        // readTrack.
        this.kartCount = count;
        this.randomIndex = 0;
        this.aiDecisionIndex = 0;

        // fill the two random tables
        for (int j = 0; j < 32; j++) {
            // New random tables for every race; both indices were reset to 0 above.
            this.randomLanes[j] = (byte) FixedMath.randomScaled(3);
        }
        for (int j = 0; j < 32; j++) {
            this.aiDecisionTable[j] = (byte) FixedMath.randomScaled(16);
        }

        // Kart j keeps its own body sprite, kartSpriteIds[j], but gets the stats and sprite values
        // of its kart type.
        for (int j = 0; j < count; j++) {
            KartSetup setup = setups[j];
            int kartType = setup.kart;
            int startSlot = setup.grid; // start slot, -1 = centre of the grid
            int bodyCellId = this.kartSpriteIds[j];

            // A start slot of -1 puts the kart on the grid centre; the starting lane comes from
            // the random lane table.
            this.karts[j].configure(bodyCellId, this.kartStats[kartType]);
            this.karts[j].reset(startSlot < 0 ? this.gridCentre : this.startPoints[startSlot],
                    this.startHeading, randomLane(), startSlot);

            SpriteData sd = this.trackMap.getSprite(bodyCellId);
            sd.setValues(ByteCodec.getInt(this.kartSpriteDefs[kartType], 0),
                    ByteCodec.getInt(this.kartSpriteDefs[kartType], 4));

            this.sortedKarts[j] = this.karts[j];
            this.kartTypes[j] = kartType;
            this.playerControlled[j] = setup.playerControlled;
        }

        this.playerKart = player;
        // Three laps finish a race.
        this.lapsToFinish = 3;
        this.allowPickUps = allowPickUps;

        // erase the item types that are switched off from the map
        if (!allowPickUps) clearItemsOfType(1);
        if (!allowPowerUps) clearItemsOfType(2);

        // The listener gets the live position vectors of the karts, not copies made here.
        this.listener.setMarkers(this.kartPositions, count);

        for (int j = 0; j < 8; j++) {
            this.lapFlashTimer[j] = 0;
            for (int k = 0; k < 3; k++) {
                this.lapTimes[j][k] = 0;
            }
            this.throttle[j] = 0;
        }

        this.frameCount = 0;
        this.powerUpTimer = -1;
        this.powerUpKart = 0;
        this.powerUpValue = 0;
        this.finishedCount = 0;

        // Fills the whole heading history with the start heading, so the chase camera does not
        // swing while the history fills.
        this.cameraHistory[0].setPolar(8192, this.startHeading >> 16);
        for (int j = 1; j < 8; j++) {
            this.cameraHistory[j].set(this.cameraHistory[0]);
        }

        // Draws the first frame with the chase camera.
        render(0);
    }

    /**
     * Opens the path as a class resource; any failure, checked or not, is rethrown unchanged
     * through sneakyThrow.
     */
    public final void loadTrack(String path) {
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            readTrack(in);
            in.close();
            System.out.println(new StringBuffer("Loaded: ").append(path)
                    .append(" (").append(Runtime.getRuntime().freeMemory()).append("/")
                    .append(Runtime.getRuntime().totalMemory()).append(")").toString());
        } catch (Throwable t) {
            // sneakyThrow never returns; the throw statement only satisfies the compiler.
            throw sneakyThrow(t);
        }
    }

    // format: map header, then a polygon count and that many 4-corner
    // polygons to fill the section grid, then the lane labels, the lane paths,
    // the surface values and closing values
    private void readTrack(DataInput in) throws IOException {
        // The map header is read first, because the rest of the file refers to its cells and
        // sprite states.
        trackMap.load(in);

        // Clears the section grid to -1, so cells that no polygon covers belong to no section.
        for (int y = 0; y < CELL_MASK + 1; y++) {
            for (int x = 0; x < CELL_MASK + 1; x++) {
                this.sectionMap[(y << CELL_SHIFT) | x] = -1;
            }
        }

        // Polygon i fills its cells with section number i; corners are whole cell coordinates from
        // 0 to 255.
        int polyCount = in.readUnsignedByte();
        for (int i = 0; i < polyCount; i++) {
            for (int v = 0; v < 4; v++) {
                this.scratchPoints[v].set(in.readUnsignedByte(), in.readUnsignedByte());
            }
            Vector2.fillPolygon(this.scratchPoints, this.sectionMap, CELL_MASK + 1, CELL_MASK + 1, (byte) i, true);
        }

        // reset label counts
        for (int i = 0; i < 4; i++) this.laneLabelLengths[i] = 0;

        int labelEntryCount = in.readUnsignedByte();
        for (int i = 0; i < labelEntryCount; i++) {
            // Each entry gives a lane its label count and that many path point indices.
            this.laneLabelLengths[i] = in.readByte();
            in.readFully(this.laneLabels[i], 0, this.laneLabelLengths[i]);
        }

        int laneCount = in.readUnsignedByte();
        for (int lane = 0; lane < laneCount; lane++) {
            // n must stay below MAX_LANE_POINTS, because point n receives the closing copy of
            // point 0.
            int n = in.readUnsignedByte();
            for (int i = 0; i < n; i++) {
                this.lanePaths[lane][i].set(in.readUnsignedByte(), in.readUnsignedByte());
            }
            this.lanePaths[lane][n].set(this.lanePaths[lane][0]); // close the loop

            // find the path point lying in the lowest-numbered section
            int startIdx = 0;
            // Keeps the point in the lowest numbered section; points outside every section (-1)
            // are skipped.
            for (int i = 0; i < n; i++) {
                byte cell = this.sectionMap[(this.lanePaths[lane][i].y << CELL_SHIFT) | this.lanePaths[lane][i].x];
                if (cell >= 0 && cell < this.sectionMap[(this.lanePaths[lane][startIdx].y << CELL_SHIFT) | this.lanePaths[lane][startIdx].x]) {
                    startIdx = i;
                }
            }

            // prevIdx trails startIdx by one around the loop.
            int prevIdx = startIdx - 1;
            if (prevIdx < 0) prevIdx = n - 1;

            byte[] nextTable = this.nextLaneIndex[lane];
            byte[] prevTable = this.prevLaneIndex[lane];
            byte[] labels = this.laneLabels[lane];
            byte labelCount = this.laneLabelLengths[lane];

            // per section: next and previous path point; the previous one gets
            // its high bit set when it is one of the lane's labels
            for (int i = 0; i < polyCount; i++) {
                // Both indices move on when section i holds the current next point. Example with
                // P0 in section 0, P1 in 3 and P2 in 6: sections 0 to 2 get next 1 and previous 0,
                // sections 3 to 5 get next 2 and previous 1, and section 6 wraps to next 0 and
                // previous 2.
                if (i == this.sectionMap[(this.lanePaths[lane][startIdx].y << CELL_SHIFT) | this.lanePaths[lane][startIdx].x]) {
                    startIdx++;
                    if (startIdx == n) startIdx = 0;
                    prevIdx++;
                    if (prevIdx == n) prevIdx = 0;
                }

                nextTable[i] = (byte) startIdx;
                prevTable[i] = (byte) prevIdx;

                // With bit 7 set the stored byte is negative; updateFrame skips lane switching
                // there and masks with 127 to get the index back.
                for (int k = labelCount - 1; k >= 0; k--) {
                    if (labels[k] == prevIdx) {
                        prevTable[i] = (byte) (prevTable[i] | 128);
                        break;
                    }
                }
            }

            // lane coords to high precision
            for (int i = 0; i < n + 1; i++) {
                this.lanePaths[lane][i].x <<= 16;
                this.lanePaths[lane][i].y <<= 16;
            }

            // Point i's tangent runs from the point before it to point i; at i = 0 that is point n
            // - 1, so index 0 and the closing index n get the same tangent.
            final Vector2[] pts = this.lanePaths[lane];
            Vector2[] tangents = this.laneTangents[lane];
            Vector2[] directions = this.laneDirections[lane];
            for (int i = 0; i < n + 1; i++) {
                int j = i - 1;
                if (j < 0) j = n - 1;

                tangents[i].setDifference(pts[i], pts[j]);
                directions[i].setDivided(tangents[i], tangents[i].length());
            }

            // lane 3 measures race progress: record its distances and length
            if (lane == 3) {
                // Example: segments of 10, 20 and 30 cells give distances 0, 10, 30, 60 and a
                // track length of 60.
                this.laneDistances[0] = 0;
                for (int i = 1; i < n + 1; i++) {
                    this.laneDistances[i] = this.laneDistances[i - 1] + (this.laneTangents[3][i].length() >> 16);
                }
                this.trackLength = this.laneDistances[n];
            }
        }

        // Heading byte moved into the upper 16 bits, the form used by kart angles.
        this.startHeading = in.readUnsignedByte() << 16;

        // per-surface values
        int surfaceCount = in.readUnsignedByte();
        for (int i = 0; i < surfaceCount; i++) {
            // Two 16.16 values per surface, matching the low 4 bits of a tile state; surfaces the
            // file leaves out keep their earlier values.
            this.surfaceGains[i] = in.readInt();
            this.surfaceDamping[i] = in.readInt();
        }

        // Number of frames a boost lasts once updateKarts starts it.
        this.boostFrames = in.readUnsignedByte();

        int boostDamping = in.readInt();
        // Applied to all 8 agents, used or not.
        for (int i = 0; i < 8; i++) {
            this.karts[i].setBoostDamping(boostDamping);
        }

        System.out.println("End of track load");

        // scan the block map for special blocks
        this.fixedPointCount = 0;
        this.itemCount = 0;

        // Block kinds in the sprite state: 1 counts pick-ups, 3 marks a start point for the kart
        // whose body sprite is on that block, and 5 adds a fixed camera; start and camera blocks
        // are then erased from the map.
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                int cell = this.trackMap.getCellSprite(x, y);
                // block position, used for collisions and marker positions
                this.gridPoints[y][x].set(this.trackMap.getCellOffsetX(x, y) >> 3, this.trackMap.getCellOffsetY(x, y) >> 3);

                // Block positions are kept in cell units: cell offsets shifted right by 3, the
                // reverse of the left shift by 3 in render.
                switch ((this.trackMap.getSpriteState(cell) >> 13) & 15) {
                    case 1: // item pick-up cell
                        this.itemCount++;
                        break;
                    case 3: // kart start position
                        for (int i = 0; i < 8; i++) {
                            if (cell == this.kartSpriteIds[i]) {
                                this.startPoints[i] = this.gridPoints[y][x];
                                break;
                            }
                        }
                        clearItem(x, y);
                        break;
                    case 5: // fixed camera
                        this.fixedPoints[this.fixedPointCount++] = this.gridPoints[y][x];
                        clearItem(x, y);
                        break;
                }
            }
        }

        // between the first two start positions, for karts without a start slot
        this.gridCentre.setSum(this.startPoints[0], this.startPoints[1]);
        // The sum of the first two start points is halved (131072 is 2.0 in 16.16), then pushed 2
        // cells along the start heading.
        this.gridCentre.divide(131072);
        this.gridCentre.offsetPolar(131072, this.startHeading >> 16);
        System.out.println(new StringBuffer("Num fixed cams: ").append(this.fixedPointCount).toString());

        // Each effect slot is activated once, no matter how many cells use it.
        AnimationManager am = this.trackMap.getSpriteList();
        boolean[] animsAssigned = new boolean[16];

        // activate the effect animations the map cells refer to
        for (int y = 0; y < CELL_MASK + 1; y++) {
            for (int x = 0; x < CELL_MASK + 1; x++) {
                // The effect slot sits in bits 7 to 10 of a tile state, the same bits updateKarts
                // reads as a kart's overlay effect.
                int effect = (this.trackMap.getTileState(x, y) >> 7) & 15;
                if (!animsAssigned[effect]) {
                    am.activate(this.effectIds[effect]);
                    animsAssigned[effect] = true;
                }
            }
        }

        // we also need the splats...
        am.activate(this.effectIds[0]);
        // ...and the power-up effects
        am.activate(this.effectIds[14]);
        am.activate(this.effectIds[15]);
    }

    /**
     * Stops the block's sprite animation and then empties the cell.
     */
    private void clearItem(int gridX, int gridY) {
        this.trackMap.getSpriteList().deactivate(this.trackMap.getCellSprite(gridX, gridY));
        this.trackMap.clearCell(gridX, gridY, 0);
    }

    /**
     * Matches the kind in bits 13 to 16 of each block's sprite state: 1 = pick-up, 2 = power-up
     * box.
     */
    private void clearItemsOfType(int type) {
        for (int y = 0; y < 32; y++) {
            for (int x = 0; x < 32; x++) {
                if (type == ((this.trackMap.getSpriteState(this.trackMap.getCellSprite(x, y)) >> 13) & 15)) {
                    clearItem(x, y);
                }
            }
        }
    }

    /**
     * Event bits for a frame: 1 = kart contact, 2 = obstacle hit at speed, 4 = pick-up taken, 8 =
     * power-up box touched.
     */
    private void updateKarts(boolean checkCollisions) {
        for (int i = 0; i < this.kartCount; i++) {
            // Cleared for every kart first, because the pair loop below also sets bits on karts
            // that come later.
            this.karts[i].events = 0;
        }

        for (int i = 0; i < this.kartCount; i++) {
            Agent h = this.karts[i];

            if (h.boostTime > 0) h.boostTime--;

            if (checkCollisions) {
                // Pairs start at i + 1, so each pair is tested once and both karts get bit 1.
                for (int j = i + 1; j < this.kartCount; j++) {
                    if (h.collideWith(this.karts[j])) {
                        h.events |= 1;
                        this.karts[j].events |= 1;
                    }
                }
            }

            int cellX = h.pos.x >> 16;
            int cellY = h.pos.y >> 16;

            // check the 2x2 blocks nearest the kart
            for (int dy = 0; dy < 2; dy++) {
                // A block spans 4 cells. Within the first half of a block, this block and the one
                // before are checked, otherwise this one and the next. Example: cell 9 gives
                // blocks 1 and 2, cell 10 gives blocks 2 and 3. Indices wrap at 32.
                int checkY = (cellY >> 2) + dy;
                if ((cellY & 3) < 2) checkY--;
                checkY &= 31;

                for (int dx = 0; dx < 2; dx++) {
                    int checkX = (cellX >> 2) + dx;
                    if ((cellX & 3) < 2) checkX--;
                    checkX &= 31;

                    int cell = this.trackMap.getCellSprite(checkX, checkY);
                    if (cell == 0) continue;

                    int flags = this.trackMap.getSpriteState(cell);
                    int collisionSize = (flags >> 17) & 15;
                    int kind = (flags >> 13) & 15;

                    // Hit radius is the 4-bit size from bits 17 to 20, times 4; a block with
                    // sprite 0 was already skipped as empty.
                    if (h.collideWithPoint(this.gridPoints[checkY][checkX], collisionSize << 2)) {
                        switch (kind) {
                            case 0: // obstacle
                                // 131072 is a speed of 2.0; an obstacle of size 0 never raises the
                                // event.
                                if (collisionSize > 0 && h.speed > 131072) {
                                    h.events |= 2;
                                }
                                break;
                            case 1: // item pick-up
                                // Only karts driven by input and still racing collect pick-ups.
                                // The cell is cleared, but unlike clearItem the sprite is not
                                // deactivated.
                                if (this.playerControlled[i] && h.laps < this.lapsToFinish) {
                                    this.trackMap.clearCell(checkX, checkY, 0);
                                    h.pickUps++;
                                    h.events |= 4;
                                    System.out.println(new StringBuffer("Found pick-up! (").append(h.pickUps).append(")").toString());
                                }
                                break;
                            case 2: // power-up
                                // A box counts only while no power-up is running; 40 frames later
                                // updateFrame pays out powerUpValue.
                                if (this.powerUpTimer == -1) {
                                    this.powerUpTimer = 40;
                                    this.powerUpKart = i;

                                    // multiples of 21 pay out: 0 = nitrous, 21 = misfire,
                                    // 42 = pick-up, 63 = spinout
                                    if (FixedMath.randomScaled(2) == 0) {
                                        this.powerUpValue = FixedMath.randomScaled(4) * 21;
                                    } else {
                                        // Any value from this draw that is not a multiple of 21
                                        // pays out nothing in updateFrame.
                                        this.powerUpValue = FixedMath.randomScaled(64);
                                    }

                                    // no pick-up award when pick-ups are off
                                    if (!this.allowPickUps && this.powerUpValue == 42) {
                                        this.powerUpValue = 0;
                                    }

                                    // Surfaces 0 to 3 set the gains; other values, such as 4 for
                                    // walls, leave the kart's gains unchanged.
                                    h.events |= 8;
                                    System.out.println("Found power-up!");
                                }
                                break;
                        }
                    }
                }
            }

            // surface effects
            int tileFlags = this.trackMap.getTileState(h.pos.x >> 16, h.pos.y >> 16);
            switch (tileFlags & 15) {
                case 0: h.setGains(this.surfaceGains[0], this.surfaceDamping[0]); break;
                case 1: h.setGains(this.surfaceGains[1], this.surfaceDamping[1]); break;
                case 2: h.setGains(this.surfaceGains[2], this.surfaceDamping[2]); break;
                case 3: h.setGains(this.surfaceGains[3], this.surfaceDamping[3]); break;
            }

            // effect overlay to show
            if (h.cmdEffect == 0) {
                // Faster than 2.0 the tile's effect slot is shown; a running power-up command
                // effect takes its place.
                if (h.speed > 131072) {
                    h.effect = (tileFlags >> 7) & 15;
                } else {
                    h.effect = 0;
                }
            } else {
                h.effect = h.cmdEffect;	// power-up
            }

            {
                // push the kart back out of wall cells
                int tileX = h.pos.x >> 16;
                // Tile coordinates are wrapped into the 128x128 map.
                tileX &= CELL_MASK;
                int tileY = h.pos.y >> 16;
                tileY &= CELL_MASK;
                int dirX = 0;
                int dirY = 0;
                // A negative last tile is taken to be the current one, so no wall check runs on
                // that frame.
                if (h.lastTileX < 0) h.lastTileX = tileX;
                if (h.lastTileY < 0) h.lastTileY = tileY;

                // Crossing into a wall tile (surface 4) puts the kart back in the tile it came
                // from. Moving right into tile 10 gives x = (9 << 16) + 65535, the last point of
                // tile 9; moving left into tile 10 gives the start of tile 11.
                if (tileX != h.lastTileX) {
                    int flags = this.trackMap.getTileState(tileX, h.lastTileY);
                    if ((flags & 15) == 4) {
                        if (tileX > h.lastTileX) {
                            h.pos.x = (tileX << 16) - 65536 - 1;
                            dirX = -1;
                        } else {
                            h.pos.x = (tileX << 16) + 65536;
                            dirX = 1;
                        }
                        // The Y check below then looks at the column the kart was kept in, not the
                        // wall column.
                        tileX = h.lastTileX;
                    } else {
                        h.lastTileX = tileX;
                    }
                }

                if (tileY != h.lastTileY) {
                    int flags = this.trackMap.getTileState(tileX, tileY);
                    if ((flags & 15) == 4) {
                        if (tileY > h.lastTileY) {
                            h.pos.y = (tileY << 16) - 65536 - 1;
                            dirY = -1;
                        } else {
                            h.pos.y = (tileY << 16) + 65536;
                            dirY = 1;
                        }
                    } else {
                        h.lastTileY = tileY;
                    }
                }

                // bounce off the wall
                if (dirX != 0) {
                    // Each blocked axis gets 6.0 added to its velocity, pointing away from the
                    // wall.
                    h.velocity.x += (dirX << 16) * 6;
                }
                if (dirY != 0) {
                    h.velocity.y += (dirY << 16) * 6;
                }
            }

            // check if the kart is eligible to boost
            if (h.velocity.length() > 262144 && h.boostTime == 0) {
                // Only bit 4 of the tile state is tested; the kart must be faster than 4.0 and not
                // already boosting.
                if ((((tileFlags >> 4) & 7) & 1) != 0) {
                    h.boostTime = this.boostFrames;
                }
            }
        }
    }

    // fills arr with the race stats of one kart
    public final int[] getKartInfo(int[] arr, int kartId) {
        // The slots of arr follow the stat numbers of getKartStat, 0 to 8.
        this.currentKart = this.karts[kartId];
        arr[0] = this.frameCount;
        arr[1] = this.currentKart.place;
        arr[2] = this.currentKart.laps;
        arr[3] = this.currentKart.speed >> 16;
        arr[4] = this.currentKart.pickUps;
        arr[5] = this.currentKart.events;
        arr[6] = this.powerUpTimer;
        arr[7] = this.powerUpKart;
        arr[8] = this.powerUpValue;
        return arr;
    }

    /**
     * Same values as getKartInfo, one at a time; speed is cut to its whole part.
     */
    public final int getKartStat(int stat, int kartId) {
        switch (stat) {
            case 0: return this.frameCount;
            case 1: return this.karts[kartId].place;
            case 2: return this.karts[kartId].laps;
            case 3: return this.karts[kartId].speed >> 16;
            case 4: return this.karts[kartId].pickUps;
            case 5: return this.karts[kartId].events;
            case 6: return this.powerUpTimer;
            case 7: return this.powerUpKart;
            case 8: return this.powerUpValue;
            default: throw new IllegalArgumentException();
        }
    }

    /**
     * place is an index into sortedKarts, which updateFrame and finishRace re-sort.
     */
    public final int getKartAtPlace(int place) {
        return this.sortedKarts[place].id;
    }

    public final int getLapTime(int kartId, int lapIndex) {
        return this.lapTimes[kartId][lapIndex];
    }

    public final int getFinishedCount() { return this.finishedCount; }

    /**
     * Lap is sent 1-based, and the power-up is reported by the kart type of the kart that took it.
     */
    public final void notifyListener() {
        if (this.listener == null) return;
        this.currentKart = this.karts[this.playerKart];
        this.listener.update(this.frameCount,
                this.currentKart.place,
                this.currentKart.laps + 1,
                this.currentKart.pickUps,
                this.powerUpTimer,
                this.powerUpValue,
                this.kartTypes[this.powerUpKart]);
    }

    public final void setGhostMode(boolean value) {
        this.ghostMode = value;
    }

    /**
     * Mode 0 follows the player's kart, mode 2 uses the fixed cameras, and any other mode keeps
     * the last camera position.
     */
    public final void render(int mode) {
        this.currentKart = this.karts[this.playerKart];

        int kartNumber;
        switch (mode) {
            case 0: {
                // chase camera: smooth the heading over the last 8 frames
                // shift history down
                for (int i = 7; i > 0; i--) {
                    // Moving from the end down keeps each entry from being overwritten before it
                    // is copied.
                    this.cameraHistory[i].set(this.cameraHistory[i - 1]);
                }
                this.cameraHistory[0].setPolar(8192, this.currentKart.angle >> 16);

                // Adding 8 vectors of equal length gives their mean direction, so one sharp turn
                // moves the camera by about an eighth.
                this.cameraTemp.set(this.cameraHistory[0]);
                for (int i = 7; i > 0; i--) {
                    this.cameraTemp.add(this.cameraHistory[i]);
                }

                // Camera coordinates are kart positions shifted left by 3.
                this.cameraX = this.currentKart.pos.x << 3;
                this.cameraY = this.currentKart.pos.y << 3;
                // Adding 64, a quarter of the 256-step circle, turns the kart heading into the
                // camera angle.
                this.cameraAngle = -this.cameraTemp.angle() + 64;

                // The camera is moved back along its angle by the track's offset.
                if (this.cameraOffset != 0) {
                    this.cameraX -= this.cameraOffset * FixedMath.cos(this.cameraAngle);
                    this.cameraY -= this.cameraOffset * FixedMath.sin(this.cameraAngle);
                }
                break;
            }
            case 2: {
                // use fixed cameras
                for (int i = 0; i < this.fixedPointCount; i++) {
                    // Offsets from the kart to each fixed camera; a track with no fixed cameras
                    // leaves the array unsorted.
                    this.fixedCameraOffsets[i].set(this.fixedPoints[i]);
                    this.fixedCameraOffsets[i].subtract(this.currentKart.pos);
                }

                // take the first one after sorting
                ObjectSorter.sort(this.fixedCameraOffsets, 0, this.fixedPointCount - 1);

                // The first offset after sorting picks the camera, and the view faces back along
                // it.
                this.cameraTemp.set(this.fixedCameraOffsets[0]);
                this.cameraX = (this.cameraTemp.x + this.currentKart.pos.x) << 3;
                this.cameraY = (this.cameraTemp.y + this.currentKart.pos.y) << 3;
                this.cameraAngle = -this.cameraTemp.angle() - 64;
                break;
            }
        }

        // Kept within 0 to 255, so the angle math below can mask with 255.
        this.cameraAngle &= 255;
        this.spriteCount = 0;

        // Level bits: 5 to 11 hold kart index + 1, 0 to 3 hold boostTime in chase mode, and bit 4
        // is the boost blink.
        for (int i = this.kartCount - 1; i >= 0; i--) {
            // With ghost mode on, other karts show only on odd frames.
            if (!this.ghostMode || i == this.playerKart || (this.frameCount & 1) != 0) {
                this.currentKart = this.karts[i];
                this.renderSprites[this.spriteCount].setStateWithDist(this.currentKart.spriteId,
                        this.currentKart.pos.x << 3, this.currentKart.pos.y << 3, 0,
                        ((i + 1 & 127) << 5) | (mode == 0 ? this.currentKart.boostTime & 15 : 0));

                // charged boost
                if (i == this.playerKart && mode == 0 && this.currentKart.speed > 131072) {
                    // Bit 4 is set on even frames only, so the player's kart blinks above speed
                    // 2.0.
                    if ((this.frameCount & 1) == 0) {
                        this.renderSprites[this.spriteCount].level |= 16;
                    }
                }

                if (this.perspectiveMode) {
                    // in perspective mode, only show the overlay when the
                    // kart's heading is close to the camera's
                    int c = 255 & (this.cameraAngle - (this.currentKart.angle >> 16) + 16);
                    // The overlay shows only when heading and camera differ by less than 16 steps.
                    // Example: camera 100 and heading 90 give 26 >> 5 = 0, in view; heading 120
                    // gives 252 >> 5 = 7, not in view.
                    c >>= 5;
                    this.inView = (c == 0);
                } else {
                    this.inView = true;
                }

                // overlay sprite for the kart's effect or a collision
                if ((this.inView && this.currentKart.effect != 0) || this.currentKart.events == 1) {
                    // Events exactly 1, contact alone, show effect slot 0 even when the kart has
                    // no effect; the overlay is added even when not in view.
                    int obj = this.currentKart.events == 1 ? 0 : this.currentKart.effect;
                    // The overlay goes in the next entry; its level of 0 carries no kart number,
                    // so the onScreen copy-back skips it.
                    this.spriteCount++;
                    // copy the kart's position and depth, use the effect's id
                    // and clear the flags
                    this.renderSprites[this.spriteCount].x = this.renderSprites[this.spriteCount - 1].x;
                    this.renderSprites[this.spriteCount].y = this.renderSprites[this.spriteCount - 1].y;
                    this.renderSprites[this.spriteCount].distSq = this.renderSprites[this.spriteCount - 1].distSq;
                    this.renderSprites[this.spriteCount].id = this.effectIds[obj];
                    this.renderSprites[this.spriteCount].level = 0;

                    // shift the depth by one, depending on the effect's flag bit
                    switch ((this.trackMap.getSpriteState(this.effectIds[obj]) >> 12) & 1) {
                        // Bit 12 of the effect's sprite state moves its depth one step to one side
                        // of the kart's.
                        case 0: this.renderSprites[this.spriteCount].distSq--; break;
                        case 1: this.renderSprites[this.spriteCount].distSq++; break;
                    }
                }

                // Counts the kart's own body entry, whether or not an overlay was added.
                this.spriteCount++;
            }
        }

        // At 0 the box sprite is reset; while counting down, frame 2 is shown.
        switch (this.powerUpTimer) {
            case -1: break;
            case 0: this.trackMap.getSprite(this.powerUpBoxId).reset(); break;
            default:
                // animate the power-up
                this.trackMap.setSpriteFrame(this.powerUpBoxId, 2);
                break;
        }

        // pick each kart's rotation frame
        for (int i = 0; i < this.kartCount; i++) {
            // 16 rotation frames of 16 steps each, rounded by adding 8. In perspective mode the
            // frame depends on the camera; otherwise heading 192 gives frame 0.
            this.currentKart = this.karts[i];
            if (this.perspectiveMode) {
                this.trackMap.setSpriteFrame(this.currentKart.spriteId, ((255 & (this.cameraAngle - (this.currentKart.angle >> 16) + 8)) >> 4));
            } else {
                this.trackMap.setSpriteFrame(this.currentKart.spriteId, (((192 - (this.currentKart.angle >> 16)) + 8) & 255) >> 4);
            }
        }

        // Boost time is passed only in chase mode.
        this.trackMap.updateView(this.cameraX, this.cameraY, this.cameraAngle, this.renderSprites, this.spriteCount, mode == 0 ? this.karts[this.playerKart].boostTime : 0);
        this.trackMap.animate();

        // copy each kart sprite's flag back to its kart
        for (int i = this.spriteCount - 1; i >= 0; i--) {
            // Only kart body entries have a non-zero number, which is kart index + 1.
            kartNumber = (this.renderSprites[i].level >> 5) & 127;
            if (kartNumber > 0) {
                this.karts[kartNumber - 1].onScreen = this.renderSprites[i].active;
            }
        }
    }

    // inputs = kart index -> control bitmask (-1 = AI), checkCollisions = kart-kart collisions on
    public final void updateFrame(int[] inputs, boolean checkCollisions) {
        // Reset here and set when any kart crosses the line, which forces a re-sort below.
        this.lapCompleted = false;

        // Input bits: 4 raises throttle, 8 lowers it, 1 and 2 go straight to Agent.step.
        for (int i = 0; i < this.kartCount; i++) {
            // AI controlled
            boolean isAI = !this.playerControlled[i] || i >= inputs.length || inputs[i] < 0;

            // Section comes from the wrapped cell under the kart; outside every section the kart
            // keeps its last section, or 0 if it never had one.
            Agent h = this.karts[i];
            int section = this.sectionMap[(((h.pos.y >> 16) & CELL_MASK) << CELL_SHIFT) | ((h.pos.x >> 16) & CELL_MASK)];
            if (section < 0) section = h.section;
            if (section < 0) section = 0;

            if (!isAI) {
                // player input
                if ((inputs[i] & 4) != 0) this.throttle[i]++;
                if ((inputs[i] & 8) != 0) this.throttle[i]--;

                // Three frames of bit 4 from 0 are needed before accelerate is on; the counter
                // stays at the ends once clamped.
                this.brake = false;
                if (this.throttle[i] <= -3) {
                    this.throttle[i] = -3;
                    this.brake = true;
                }
                this.accelerate = false;
                if (this.throttle[i] >= 3) {
                    this.throttle[i] = 3;
                    this.accelerate = true;
                }

                h.step(this.accelerate, this.brake, (inputs[i] & 1) != 0, (inputs[i] & 2) != 0);
                // The target is kept up to date for players too, so that AI control later sees no
                // false lane point change.
                h.targetIndex = this.nextLaneIndex[h.lane][section] & 127;
            } else {
                // consult the lane table for the next target
                int lane = h.lane;
                // A new next point means the kart has entered a section with a different target.
                int nextIndex = this.nextLaneIndex[lane][section] & 127;
                // reached a new lane point
                if (nextIndex != h.targetIndex) {
                    // it's not a label point
                    if (this.prevLaneIndex[lane][section] >= 0) {
                        // sometimes switch to a random lane
                        if (this.aiDecisionIndex >= 32) this.aiDecisionIndex = 0;
                        // At non-label points the decision table may move the kart to a random
                        // lane, picked from the next point of that lane for the same section.
                        byte decision = this.aiDecisionTable[this.aiDecisionIndex++];
                        if (decision < 3) {
                            lane = randomLane();
                            nextIndex = this.nextLaneIndex[lane][section] & 127;
                            h.lane = lane;
                        }
                    }
                    h.targetIndex = nextIndex;
                }
                // Steers toward the target point while using the point on the previous-to-target
                // segment nearest the kart.
                this.targetPoint = this.lanePaths[h.lane][nextIndex];
                h.update(this.targetPoint,
                        Vector2.closestPoint(this.lanePaths[lane][this.prevLaneIndex[lane][section] & 127],
                                this.targetPoint,
                                h.pos,
                                this.tempPoint));
            }

            // Moving from section 0 to section 1 arms the lap. Reaching section 0 again from a
            // section above 1 counts a lap; any other arrival in section 0 disarms it.
            if (section == 1 && h.section == 0) {
                h.pastStart = true;
            } else if (section == 0) {
                if (h.pastStart && h.section > 1) {
                    // crossed start/finish line
                    if (h.laps < 3) {
                        // Time is recorded at the index of the lap being completed, for the first
                        // three laps.
                        this.lapTimes[i][h.laps] = this.frameCount;
                        this.lapFlashTimer[i] = 3;
                    }
                    // A non-negative order means the kart has finished, so its laps stop counting;
                    // the finishing kart takes the next free order.
                    if (h.order < 0) {
                        h.laps++;
                        if (h.laps == this.lapsToFinish) {
                            // finished the race!
                            h.order = this.finishedCount++;
                        }
                    }

                    System.out.println(new StringBuffer("Kart ").append(i).append(" lap ").append(h.laps).toString());
                    this.lapCompleted = true;
                } else {
                    h.pastStart = false;
                }
            }

            // distance along lane 3
            int prevPoint = this.prevLaneIndex[3][section] & 127;
            int nextPoint = this.nextLaneIndex[3][section] & 127;
            // Projects the kart onto the lane 3 segment ending at the next point, then adds the
            // distance along it to the previous point's cumulative distance.
            Vector2.project(this.laneTangents[3][nextPoint], this.laneDirections[3][nextPoint], this.lanePaths[3][prevPoint], h.pos, this.tempPoint);
            this.tempPoint.subtract(this.lanePaths[3][prevPoint]);
            int distance = this.laneDistances[prevPoint] + (FixedMath.approxMagnitude(0, 0, this.tempPoint.x, this.tempPoint.y) >> 16);

            // Before the kart arms a lap, progress counts back from the line. Example: track 500,
            // lap 0, distance 480 gives -20.
            h.progress = h.laps * this.trackLength;
            if (h.pastStart || section == 0) {
                h.progress += distance;
            } else {
                // not yet past the start line
                h.progress -= this.trackLength - distance;
            }

            // count frames spent in the same section
            if (h.section != section) {
                h.sectionFrames = 0;
            } else {
                h.sectionFrames++;
            }

            // An AI kart that is off screen and has stayed over 45 frames in one section is moved
            // to its lane's previous point.
            if (isAI && h.sectionFrames > 45 && !h.onScreen) {
                // stuck AI karts are put back on their lane
                int teleportTo = prevLaneIndex[h.lane][section] & 127;
                h.setPosition(lanePaths[h.lane][teleportTo]);
            }

            // Stored last, because the lap and frame-count checks above compare against the old
            // section.
            h.section = section;
        }

        // Timer 0 is the frame after it counted down from 40; only multiples of 21 from 0 to 63
        // give a prize.
        if (this.powerUpTimer == 0) {
            // time to dish out a prize.
            System.out.println(new StringBuffer("powerUpPayout: ").append(this.powerUpValue).toString());
            if (this.powerUpValue % 21 == 0) {
                switch (this.powerUpValue / 21) {
                    case 0:	// nitrous
                        // Effect values 14 and 15 are the slots readTrack activates for power-ups.
                        this.karts[this.powerUpKart].setCommand(1, 64, 14);
                        System.out.println("Awarded nitrous");
                        break;
                    case 1:	// misfire
                        this.karts[this.powerUpKart].setCommand(2, 16, 15);
                        System.out.println("Awarded misfire");
                        break;
                    case 2:	// pick-up
                        this.karts[this.powerUpKart].pickUps++;
                        System.out.println(new StringBuffer("Awarded pick-up! (").append(this.karts[this.powerUpKart].pickUps).append(")").toString());
                        break;
                    case 3:	// spin-out
                        this.karts[this.powerUpKart].setCommand(3, 32, 0);
                        System.out.println("Awarded spinout");
                        break;
                }
            }
        }

        // The box frees up again once the timer falls from 0 to -1.
        if (this.powerUpTimer > -1) {
            this.powerUpTimer--;
        }

        // Runs after steering and lap counting, so wall and collision fixes apply to this frame's
        // movement.
        updateKarts(checkCollisions);

        // Re-ranks every 16 frames, or at once when a lap was completed.
        if (this.lapCompleted || this.frameCount % 16 == 0) {
            ObjectSorter.sort(this.sortedKarts, 0, this.kartCount - 1);
            for (int pos = 0; pos < this.kartCount; pos++) {
                this.sortedKarts[pos].place = pos;
            }
        }

        // Advanced after all checks, so lap times store the number of the frame the crossing
        // happened in.
        this.frameCount++;

        // Sends the player's values with the new ranking.
        notifyListener();
    }

    // assign remaining track position for unfinished players and apply order.
    public final void finishRace() {
        // Nothing to do once every kart has finished.
        if (this.finishedCount >= this.kartCount) return;

        int totalTrackLap = this.trackLength * this.lapsToFinish;
        for (int i = 0; i < this.kartCount; i++) {
            this.currentKart = this.karts[i];

            if (this.currentKart.order < 0) {
                this.currentKart.laps = this.lapsToFinish;
                // Karts with no forward progress get a time beyond any real one. Otherwise the
                // time is extrapolated: 3000 frames, a total of 1500 and progress 1000 give 4500.
                if (this.currentKart.progress < 1) {
                    this.lapTimes[i][this.lapsToFinish - 1] = (totalTrackLap << 4) - this.currentKart.progress;
                } else {
                    // extrapolate the finishing time from the distance covered
                    this.lapTimes[i][this.lapsToFinish - 1] = this.frameCount * totalTrackLap / this.currentKart.progress;
                }
            }
        }

        // Unfinished karts get orders after all karts that finished, following the sorted ranking.
        ObjectSorter.sort(this.sortedKarts, 0, this.kartCount - 1);

        for (int i = 0; i < this.kartCount; i++) {
            this.currentKart = this.sortedKarts[i];
            if (this.currentKart.order < 0) {
                this.currentKart.order = this.finishedCount++;
            }
        }

        // Set so that code checking it treats the race as freshly ranked.
        this.lapCompleted = true;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic types are erased, so the cast checks nothing and the original throwable is
        // thrown as is.
        throw (T) thrown;
    }
}
