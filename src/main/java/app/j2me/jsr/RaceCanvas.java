/*
 * Runs a kart-racing game on a MIDP canvas as a numbered state machine. setState(n) builds the
 * screen for state n from pooled sprites and menus. Each run() call advances the current state one
 * step from the gathered key and touch flags, then repaints. Races run in KartRace, drawn by a
 * TrackMap renderer with a RaceListener HUD; time trials record one input byte per step and can
 * replay a stored ghost. Bluetooth play swaps small buffers whose byte 0 is the message type, with
 * the host stepping the race for everyone. Settings, best laps, ghosts, keys and finishes persist
 * in record stores.
 */
package app.j2me.jsr;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import unnamed.Animator;
import unnamed.BaseCanvas;
import unnamed.BitmapFont;
import unnamed.BounceAnimator;
import unnamed.BluetoothClient;
import unnamed.BluetoothScanner;
import unnamed.BufferedTileLayer;
import unnamed.ByteCodec;
import unnamed.SolidRect;
import unnamed.OffsetAnimation;
import unnamed.Drawable;
import unnamed.FlashAnimator;
import unnamed.FlatRenderer;
import unnamed.GridMenu;
import unnamed.ByteStore;
import unnamed.Sprite;
import unnamed.Rotating3DSpriteScene;
import unnamed.FixedMath;
import unnamed.MenuList;
import unnamed.MidiPlayer;
import unnamed.ObjectSorter;
import unnamed.TrackRenderer;
import unnamed.MapLayer;
import unnamed.SpriteData;
import unnamed.SpriteGroup;
import unnamed.PhraseDictionary;
import unnamed.WrappingListItem;
import unnamed.TextBlock;
import unnamed.SpriteObject;
import unnamed.Vector2;
import unnamed.MaskLayer;

/**
 * Each run() call performs one game step and ends in a repaint. running is only a flag: start()
 * sets it, stop() clears it and isRunning() reports it.
 */
public final class RaceCanvas extends BaseCanvas implements Runnable {
    /**
     * Used to read application properties and to ask for resumption in showNotify.
     */
    private final MIDlet midlet;
    /**
     * True when the constructor was given a width of at least 96. sizeChanged then keeps viewWidth
     * at that value instead of deriving it from the screen; fixedHeight does the same with 54 for
     * the height.
     */
    private final boolean fixedWidth;
    private final boolean fixedHeight;
    /**
     * Full canvas size from the last sizeChanged. The view is centred inside it and paint fills
     * the rest black.
     */
    private int screenWidth;
    private int screenHeight;
    /**
     * Playfield size that sprites, menus and renderers are built for. After sizeChanged it is
     * never below 96 by 54.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Layout anchors in view coordinates, recomputed by every sizeChanged. Screens built earlier
     * keep the positions they were given.
     */
    private int centerX;
    private int centerY;
    private int quarterY;
    private int threeQuarterY;
    /**
     * View height less one menu-font line, set once when assets load. contentCenterY is half of it
     * and centres the message and result boxes.
     */
    private int contentHeight;
    private int contentCenterY;
    /**
     * Horizon row handed to TrackRenderer when karts load, so later changes only reach a renderer
     * built afterwards.
     */
    private int horizon;
    private boolean running = true;
    /**
     * Holds the key flags and a byte recorder. Most states read flags directly, while a time trial
     * calls writeByte() once per race step and saveGhost copies the recording into ghostData.
     */
    private final ByteStore input = new ByteStore(2880);
    /**
     * Replays a stored trial. It is filled from ghostData at offset 8 and read one byte per step,
     * in step with the recording.
     */
    private final ByteStore ghostInput = new ByteStore(2880);
    /**
     * Time-trial record: byte 0 is the kart, byte 1 the lap count and bytes 2 to 7 three
     * cumulative lap times as shorts. The input recording starts at byte 8.
     */
    private final byte[] ghostData = new byte[2890];
    /**
     * One flag per track, for ten tracks, telling whether that track's trial-n record holds a
     * ghost.
     */
    private boolean[] hasGhost = new boolean[10];
    /**
     * Soft key codes, overridable through LSK-Override and RSK-Override. The Alt fields hold the
     * absolute values, so a key reported as 6 or as -6 matches either way.
     */
    private final int leftSoftKey;
    private final int rightSoftKey;
    private final int leftSoftKeyAlt;
    private final int rightSoftKeyAlt;
    /**
     * Set by the soft keys or by taps on the soft labels. handleSelect treats left as select and
     * right as back, and clearInput resets both.
     */
    private boolean leftSoftPressed = false;
    private boolean rightSoftPressed = false;
    /**
     * One control word per kart for race.updateFrame. -1 is written once a kart has done three
     * laps, and a client that quits also ends up with -1.
     */
    private final int[] controls = new int[8];
    /**
     * Host-side buffers, one slot per remote client. Every outgoing slot is the same hostMessage
     * array, so one write reaches all clients.
     */
    private final byte[][] incomingMessages = new byte[7][];
    private final byte[][] outgoingMessages = new byte[7][];
    /**
     * Client-to-host buffer of 5 bytes and host-to-client buffer of 78 bytes. Byte 0 is the
     * message type, byte 2 a player index and the payload starts at byte 4. Both are null without
     * Bluetooth.
     */
    private final byte[] hostMessage;
    private final byte[] clientMessage;
    private SpriteGroup scene;
    private MapLayer background;
    private SpriteObject leftBorder;
    private SpriteObject rightBorder;
    private SpriteObject titleBar;
    private SpriteObject resultsBar;
    private BitmapFont menuFont;
    private BitmapFont iconFont;
    private BitmapFont largeFont;
    private int iconFontHeight;
    private int menuFontHeight;
    /**
     * Pool of eight text sprites, handed out in order by nextMenuSprite and returned all at once
     * by resetScene. iconSprites works the same way with the icon font.
     */
    private final TextBlock[] menuSprites = new TextBlock[8];
    private int menuSpriteCount = 0;
    private final TextBlock[] iconSprites = new TextBlock[8];
    private int iconSpriteCount = 0;
    private MenuList mainMenu;
    private MenuList optionsMenu;
    private GridMenu kartGrid;
    private WrappingListItem messageBox;
    private WrappingListItem resultsBox;
    /**
     * Four drifting glyphs shown behind menus, each with its own leftward speed in floaterSpeeds.
     */
    private final TextBlock[] floaters = new TextBlock[4];
    private final int[] floaterSpeeds = new int[4];
    private int floaterGlyph = 0;
    private boolean floatersActive = false;
    /**
     * Each animator is shared by many sprites, so one tick moves every sprite that uses it.
     * Several are ticked in animateBackground and in the results states.
     */
    private final Animator selectedAnimator = new BounceAnimator(0);
    private final Animator plainAnimator = new BounceAnimator(0, 1);
    private final Animator idleAnimator = new BounceAnimator(1);
    private final Animator countdownAnimator = new FlashAnimator(1);
    private final Animator arrowAnimator = new OffsetAnimation(0, 1, 2);
    private final Animator bestTimeAnimator = new OffsetAnimation(0, 1, 1);
    private SolidRect blackBackground;
    private SolidRect whiteBackground;
    private TextBlock infoTitle = null;
    private TextBlock infoIcon = null;
    private final TextBlock[] statBars = new TextBlock[3];
    /**
     * Container for the kart or track info panel; bestTimeGroup holds the best-lap row. resetScene
     * empties both.
     */
    private final SpriteGroup infoGroup = new SpriteGroup(16);
    private final SpriteGroup bestTimeGroup = new SpriteGroup(16);
    private TextBlock leftSoftLabel;
    private TextBlock rightSoftLabel;
    private TextBlock pauseLabel;
    private TextBlock pressKeyIcon;
    private TextBlock spinner;
    private TextBlock countdownSprite;
    /**
     * Built by loadKarts from prefs[5]. Every renderer class assigned to it is a TrackMap.
     */
    private TrackMap renderer;
    private KartRace race;
    /**
     * Current state number, which run() switches on. setState rebuilds the screen for a new state,
     * while a few resume paths assign it directly so nothing is rebuilt.
     */
    private int state;
    /**
     * Race state to enter after loading or resuming. It is 27, 28 or 29 for single-device modes,
     * 39 on a Bluetooth client and 40 on the host.
     */
    private int gameMode;
    /**
     * level runs 0 to 3 and track 0 to 9. Levels 0 to 2 own tracks level*3 to level*3+2; level 3
     * only has track 9.
     */
    private int level;
    private int track;
    /**
     * Start countdown in frames. It is 48 at the start and the digit changes every 16 frames.
     * Controls open at 0 and the digit sprite leaves at -16.
     */
    private int countdown;
    private int kart;
    /**
     * Karts 0 to unlockedKarts-1 may be chosen. It starts at 8, and checkUnlocks or the key
     * sequence raise it to 9 or 10.
     */
    private int unlockedKarts;
    private boolean bonusUnlocked;
    /**
     * Indexed by player number. standings holds the same objects, reordered by ObjectSorter after
     * each series race.
     */
    private final KartSetup[] players;
    private final KartSetup[] standings;
    /**
     * One 15-character result line per finishing place, reused by states 34 to 36.
     */
    private final char[][] resultLines;
    private final char[][] lapLines;
    private RaceListener hud;
    private boolean vibrationSupported;
    private boolean vibrationEnabled;
    private long splashStart;
    private int stateTimer;
    private int lastCountdownDigit;
    /**
     * Per player: input was held when the start tick came. Such a player's controls stay zero
     * until the countdown is below -4.
     */
    private boolean[] jumpedStart;
    private int shownResults;
    /**
     * Filled by race.getKartInfo. Index 2 is laps done, index 5 holds event bits, and indices 6 to
     * 8 are tested together in playRaceEffects.
     */
    private final int[] raceStatus;
    /**
     * Ten karts of ten bytes each, read from /ksb.dat. Bytes 7 to 9 feed the three stat bars, and
     * the whole table goes to KartRace.
     */
    private final byte[][] kartStats;
    private final BluetoothClient btClient;
    private final BluetoothScanner btServer;
    /**
     * Host view of each player's input. Slot 0 is the host, client c uses slot c+1, and -1 marks a
     * client that quit.
     */
    private int[] remoteInputs;
    private final MidiPlayer midi;
    private boolean demoMode;
    private int demoTimer;
    /**
     * Byte 0 is the checksum, 1 difficulty 0 to 2, 2 music bits, 3 vibration and 4 locale. Byte 5
     * is the renderer type and 6 the render level. Bytes 7 and 8 are the view shrink and horizon
     * shift in tens of percent.
     */
    private final byte[] prefs;
    private final PhraseDictionary strings;
    /**
     * Next flag value the unlock key sequence expects: 1, 2, 4 and so on up to 64.
     */
    private int cheatStep;
    private boolean testMenu;
    /**
     * Points per finishing place, built in the constructor as 9, 6, 4, 2, 1, 0, 0, 0.
     */
    private final int[] pointsTable;
    private final char[][] percentLabels;
    private char[] versionText;
    private int infoWidth;
    private int infoHeight;
    /**
     * Two characters: a digit for the series standing and an ordinal suffix glyph.
     */
    private final char[] placeText;
    /**
     * First of four consecutive suffix glyphs. Places 0 to 2 add their index and every later place
     * adds 3. Locale page 109 replaces it when that page exists.
     */
    private char ordinalBase;
    /**
     * Total of best keys over the four level slots needed for an unlock. It is 45 until fe.dat is
     * read.
     */
    private int keysToUnlock;
    private int keysCollected;
    /**
     * Indexed [difficulty][level], with -1 meaning no result yet. bestFinish is
     * [difficulty][track] and holds place plus one, with 0 for none.
     */
    private final int[][] bestKeys;
    private final int[][] bestFinish;
    private TextBlock bestTimeText;
    private TextBlock bestTimeIcon;
    private final char[] bestTimeChars;
    private int rank;
    /**
     * Best single-lap time per track, 0 when none; saved as shorts.
     */
    private final int[] bestTimes;
    private int lapsDone;
    private Throwable lastError;
    /**
     * Consecutive failed host broadcasts. More than five ends the session.
     */
    private int sendFailures;
    /**
     * Number of matched clients on the host; the clients are players 1 to remoteCount.
     */
    private int remoteCount;
    private int localPlayer;
    private boolean kartChosen;
    private final char[] waitingText;
    private TextBlock waitingSprite;
    private boolean allReady;
    private final char[] keysText;
    private final char[] pointsText;
    private final int[] trackPlaces;
    private final char[] placesText;
    private TextBlock keysSprite;
    private TextBlock placeSprite;
    private final char[] newline;
    /**
     * Top-left of the view in screen coordinates, plus the position and extent of the right and
     * bottom margins, all set by sizeChanged.
     */
    private int offsetX;
    private int offsetY;
    private int rightMarginX;
    private int rightMarginWidth;
    private int bottomMarginY;
    private int bottomMarginHeight;
    private final int localeCount;
    private char[] distributorText;
    /**
     * Page 93 split into lines and drawn with the default font while no scene exists. loadingX and
     * loadingY centre the block.
     */
    private final String[] loadingLines;
    private final int lineHeight;
    private final int loadingX;
    private final int loadingY;
    private final boolean bluetoothAvailable;
    private final boolean m3gAvailable;
    private boolean floatDiagonal;
    private boolean floatersOnTop;
    private boolean animateArrows;
    private char leftArrow;
    private char rightArrow;
    private boolean perTrackMusic;
    /**
     * Touch positions in 16.16 fixed point. touchDelta is the start minus the current point.
     */
    private final Vector2 touchStart;
    private final Vector2 touchDelta;
    /**
     * True on a first run. The splash then leads to the language menu, which cannot be left with
     * back.
     */
    private boolean localePending;
    /**
     * Guards the one-time asset loading and the track loading. assetsPending and loadPending say
     * whether that work is still due.
     */
    private Object lock;
    private boolean assetsPending;
    private DataInputStream frontEndIn;
    private boolean loadPending;
    private DataInputStream kartIn;
    /**
     * True from the start tick in updateRace until three laps are done. It lets the main menu
     * offer to resume a race.
     */
    private boolean raceInProgress;
    /**
     * Set to skip one repaint when a race is resumed from state 54.
     */
    private boolean skipRepaint;
    /**
     * Read from the Use-Thumbwheel property. It swaps the two direction bit pairs for player 0 and
     * in drag steering.
     */
    private boolean thumbwheel;
    private static boolean reserved = false;
    /**
     * Lookup table for checksum, filled by the static block.
     */
    private static final byte[] hashTable = new byte[256];
    /**
     * Stat bar rows. Showing n+2 characters of a row draws its marker, a space and n bar segments.
     */
    private static final char[] statBarTop;
    private static final char[] statBarMiddle;
    private static final char[] statBarBottom;

    static {
        // Entry i is i³+i²+i+1 cut to a byte, which equals (i+1)(i²+1). So entry 0 is 1, entry 2
        // is 15, and entry 255 is 0 because 256 divides the product.
        for (int i = 0; i < 256; i++) {
            hashTable[i] = (byte) (i * i * i + i * i + i + 1);
        }
        // Only character 0 differs between the rows, and characters 2 to 6 are the same segment
        // glyph, so a stat of 5 fills a whole row.
        statBarTop = new char[7];
        statBarMiddle = new char[7];
        statBarBottom = new char[7];
        statBarTop[0] = '\u2401';
        statBarMiddle[0] = '\u2402';
        statBarBottom[0] = '\u2403';
        statBarBottom[1] = ' ';
        statBarMiddle[1] = ' ';
        statBarTop[1] = ' ';
        for (int i = 0; i < 5; i++) {
            statBarBottom[i + 2] = '\u2404';
            statBarMiddle[i + 2] = '\u2404';
            statBarTop[i + 2] = '\u2404';
        }
    }

    /**
     * The setup order matters. Prefs and strings load first because the locale choice and render
     * defaults depend on them. View size and loading text come next. Then probes for optional APIs
     * make the Bluetooth, media and 3D objects exist only when their classes do. Saved records
     * come last, and a missing record leaves the defaults already in the buffer.
     */
    public RaceCanvas(int width, int height, MIDlet midlet) {
        super(midlet, true);
        new SpriteGroup(0);
        renderer = null;
        race = null;
        // State 2 is the short start-up wait in run().
        state = 2;
        gameMode = 0;
        level = 0;
        track = 0;
        countdown = 0;
        kart = 0;
        unlockedKarts = 8;
        bonusUnlocked = false;
        players = new KartSetup[8];
        standings = new KartSetup[8];
        resultLines = new char[8][15];
        lapLines = new char[4][];
        vibrationSupported = false;
        vibrationEnabled = false;
        lastCountdownDigit = 0;
        jumpedStart = new boolean[8];
        shownResults = 0;
        raceStatus = new int[10];
        kartStats = new byte[10][10];
        remoteInputs = new int[8];
        demoMode = false;
        demoTimer = 0;
        this.prefs = new byte[9];
        cheatStep = 1;
        testMenu = false;
        pointsTable = new int[8];
        percentLabels = new char[9][];
        placeText = new char[2];
        ordinalBase = '\u2089';
        keysToUnlock = 45;
        keysCollected = 0;
        bestKeys = new int[3][4];
        bestFinish = new int[3][10];
        bestTimeText = null;
        bestTimeIcon = null;
        bestTimeChars = new char[12];
        this.bestTimes = new int[10];
        lapsDone = 0;
        lastError = null;
        sendFailures = 0;
        remoteCount = 0;
        localPlayer = 0;
        kartChosen = false;
        waitingText = new char[6];
        keysText = new char[4];
        pointsText = new char[5];
        trackPlaces = new int[3];
        placesText = new char[11];
        offsetX = 0;
        offsetY = 0;
        floatDiagonal = false;
        floatersOnTop = true;
        animateArrows = true;
        leftArrow = '\u00bc';
        rightArrow = '\u00bc';
        perTrackMusic = true;
        localePending = false;
        lock = new Object();
        assetsPending = true;
        loadPending = true;
        raceInProgress = false;
        skipRepaint = false;
        thumbwheel = false;
        this.midlet = midlet;
        // readRecord fills prefs in place and leaves it untouched if the record is missing.
        readRecord("prefs", this.prefs);
        this.strings = new PhraseDictionary("/st.dat");
        localeCount = this.strings.getEntryCount();
        // If the stored checksum does not match, the prefs are treated as unset and the locale is
        // chosen from properties.
        if (this.prefs[0] != checksum(this.prefs)) {
            String locale;
            // Tries Default-Locale, then microedition.locale, then en_UK.
            if ((locale = getProperty("Default-Locale")) == null && (locale = getProperty("microedition.locale")) == null) {
                locale = "en_UK";
            }
            System.out.println("Locale: " + locale);
            // Matched in lower case against the dictionary and kept in prefs[4]. localePending
            // brings up the language menu after the splash.
            prefs[4] = (byte) strings.lookupIndex(locale.toLowerCase().toCharArray());
            localePending = true;
        } else {
            // A valid prefs record already names the locale page to load.
            this.strings.loadPage(this.prefs[4]);
        }
        // Needs the strings page loaded, because the version and distributor prefixes come from
        // it.
        updateInfoTexts();
        // Uses the same checksum test, so here render defaults only replace rejected prefs. Byte 0
        // is not rewritten, so stop() will see a mismatch and save.
        applyRenderDefaults(false);
        // Widths below 96 and heights below 54 are treated as unknown and left to sizeChanged.
        fixedWidth = width >= 96;
        this.fixedHeight = height >= 54;
        if (fixedWidth) {
            this.viewWidth = width;
        }
        if (this.fixedHeight) {
            viewHeight = height;
        }
        // Drawn by paint before any scene exists.
        loadingLines = this.strings.splitLines(93);
        lineHeight = Font.getDefaultFont().getHeight();
        loadingX = getWidth() / 2;
        // Centres the block vertically. Three lines of 16 pixels on a 320-pixel canvas start at
        // 160 - 24 = 136.
        loadingY = getHeight() / 2 - loadingLines.length * lineHeight / 2;
        // A missing or non-numeric override keeps -6 and -7.
        leftSoftKey = getIntProperty("LSK-Override", -6);
        leftSoftKeyAlt = FixedMath.abs(leftSoftKey);
        rightSoftKey = getIntProperty("RSK-Override", -7);
        rightSoftKeyAlt = FixedMath.abs(rightSoftKey);
        // Class.forName probes decide availability. Any Throwable, including a missing class,
        // counts as absent.
        Class bluetoothClass = null;
        try {
            bluetoothClass = Class.forName("javax.bluetooth.LocalDevice");
        } catch (Throwable e) {}
        bluetoothAvailable = bluetoothClass != null;
        Class m3gClass = null;
        try {
            m3gClass = Class.forName("javax.microedition.m3g.Graphics3D");
        } catch (Throwable e) {}
        m3gAvailable = m3gClass != null;
        // Message buffers exist only with Bluetooth. The multiplayer menu item, and with it every
        // state that uses these buffers, is only offered when bluetoothAvailable is true.
        if (bluetoothAvailable) {
            clientMessage = new byte[5];
            hostMessage = new byte[78];
            for (int i = 0; i < 7; i++) {
                // Slot 0 is clientMessage itself: on a host it receives, and on a client it is
                // what gets sent. The other six slots are separate arrays.
                incomingMessages[i] = i > 0 ? new byte[5] : clientMessage;
                outgoingMessages[i] = hostMessage;
            }
            btClient = new BluetoothClient(clientMessage, hostMessage);
            btServer = new BluetoothScanner(outgoingMessages, incomingMessages);
        } else {
            clientMessage = null;
            hostMessage = null;
            btClient = null;
            btServer = null;
        }
        Class mediaClass = null;
        try {
            mediaClass = Class.forName("javax.microedition.media.Manager");
        } catch (Throwable e) {}
        if (mediaClass != null) {
            // midi stays null without the media API, and every use checks for that.
            midi = MidiPlayer.getInstance();
        } else {
            midi = null;
        }
        for (int i = 0; i < 8; i++) {
            // Both arrays start with the same objects in player order.
            players[i] = new KartSetup(i);
            standings[i] = players[i];
        }
        // Three groups of four bytes: -1, -1, -1, 0. They become bestKeys' starting values when no
        // keys record exists.
        byte[] defaultKeys = new byte[12];
        for (int i = 0; i < 12; i += 4) {
            defaultKeys[i] = -1;
            defaultKeys[i + 1] = -1;
            defaultKeys[i + 2] = -1;
            defaultKeys[i + 3] = 0;
        }
        // Each read falls back to the zeroed or default buffer passed in when its record is
        // missing.
        ByteCodec.getBooleans(readRecord("trials", new byte[10]), 0, hasGhost, 10);
        ByteCodec.getShorts(readRecord("best", new byte[20]), 0, this.bestTimes, 10);
        ByteCodec.getByteMatrix(readRecord("keys", defaultKeys), 0, bestKeys, 3, 4);
        ByteCodec.getByteMatrix(readRecord("finish", new byte[30]), 0, bestFinish, 3, 10);
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 15; j++) {
                resultLines[i][j] = ' ';
            }
        }
        // Each step keeps two thirds, rounded down: 9, 18/3 = 6, 12/3 = 4, 8/3 = 2, 4/3 = 1, 2/3 =
        // 0, then 0 and 0.
        int points = 9;
        for (int i = 0; i < 8; i++) {
            pointsTable[i] = points;
            if ((points = (points << 1) / 3) < 0) {
                points = 0;
            }
        }
        // Labels 10% to 90% for the view-size and horizon menus, which place them after a first
        // zero entry.
        for (int i = 0; i < 9; i++) {
            percentLabels[i] = (String.valueOf((i + 1) * 10) + "%").toCharArray();
        }
        newline = "\n".toCharArray();
        touchStart = new Vector2();
        touchDelta = new Vector2();
    }

    /** Reads a system property, falling back to the JAD/manifest attribute. */
    private String getProperty(String key) {
        // Any exception from System.getProperty is swallowed and the JAD or manifest attribute is
        // tried instead.
        String value = null;
        try {
            value = System.getProperty(key);
        } catch (Exception e) {}
        if (value == null) {
            value = midlet.getAppProperty(key);
        }
        return value;
    }

    /**
     * parseInt on a missing property throws, so both absence and a bad number give the fallback.
     */
    private int getIntProperty(String key, int fallback) {
        int value = fallback;
        try {
            value = Integer.parseInt(getProperty(key));
        } catch (Exception e) {}
        return value;
    }

    /**
     * Rebuilds the version and distributor lines from the current locale's prefix plus the
     * property value. A missing property leaves its line null, so the about screen skips it.
     * Called again after each locale change.
     */
    private void updateInfoTexts() {
        String version;
        if ((version = getProperty("MIDlet-Version")) != null) {
            versionText = new StringBuffer().append(strings.getPageChars(82)).append(' ').append(version).toString().toCharArray();
        } else {
            versionText = null;
        }
        String distributor;
        if ((distributor = getProperty("Distributed-By")) != null) {
            distributorText = new StringBuffer().append(strings.getPageChars(83)).append(' ').append(distributor).toString().toCharArray();
            return;
        }
        distributorText = null;
    }

    /**
     * Platform callback, also called every frame in state 2. Derives the view size, centring
     * offsets, margins, anchors and horizon.
     */
    protected final void sizeChanged(int width, int height) {
        screenWidth = width;
        this.screenHeight = height;
        if (!fixedWidth) {
            // prefs[7] shrinks the view by tenths: a width of 240 with prefs[7] at 1 gives 240 -
            // 24 = 216.
            viewWidth = width - width * prefs[7] * 10 / 100;
        }
        if (!fixedHeight) {
            viewHeight = height - height * prefs[7] * 10 / 100;
        }
        // Clamped after shrinking, so a fixed size below the minimum is raised too.
        if (viewWidth < 96) {
            viewWidth = 96;
        }
        if (viewHeight < 54) {
            viewHeight = 54;
        }
        // Centres the view; an odd leftover pixel goes to the right or bottom margin.
        offsetX = (screenWidth - viewWidth) / 2;
        offsetY = (this.screenHeight - viewHeight) / 2;
        bottomMarginY = viewHeight + offsetY;
        bottomMarginHeight = this.screenHeight - viewHeight - offsetY;
        rightMarginX = viewWidth + offsetX;
        rightMarginWidth = screenWidth - viewWidth - offsetX;
        centerX = viewWidth / 2;
        centerY = viewHeight / 2;
        quarterY = viewHeight / 4;
        threeQuarterY = quarterY * 3;
        // Small screens: 208 rows give (208 - 128)/5 + 64 = 80. Tall screens use two fifths, so
        // 320 rows give 128.
        if (viewHeight < 256) {
            horizon = (viewHeight - 128) / 5 + 64;
        } else {
            horizon = (viewHeight << 1) / 5;
        }
        // Keeps at most 248 rows below the horizon: 640 rows give 256, raised to 640 - 248 = 392.
        if (248 + horizon < viewHeight) {
            horizon = viewHeight - 248;
        }
        // prefs[8] lifts the horizon by tenths: 128 with prefs[8] at 2 loses 2560/100 = 25,
        // leaving 103.
        horizon -= horizon * prefs[8] * 10 / 100;
    }

    /**
     * A string that is too short or a non-hex character keeps the fallback.
     */
    private static byte parseHexDigit(String text, int index, byte fallback) {
        try {
            fallback = (byte) Integer.parseInt(text.substring(index, index + 1), 16);
        } catch (Exception e) {}
        return fallback;
    }

    /**
     * Runs when forced or when the stored prefs failed the checksum. It resets difficulty to 1 and
     * turns music and vibration off.
     */
    private void applyRenderDefaults(boolean force) {
        // Non-short-circuit OR, so the checksum is computed either way.
        if (force | prefs[0] != checksum(prefs)) {
            try {
                String defaults;
                if ((defaults = getProperty("Render-Defaults")) == null) {
                    defaults = "1000";
                    System.out.println("Render-Defaults entry not found");
                }
                prefs[1] = 1;
                prefs[2] = 0;
                prefs[3] = 0;
                // One hex digit per slot: "1203" gives renderer 1, level 2, shrink 0 and horizon
                // shift 3.
                prefs[5] = parseHexDigit(defaults, 0, (byte) 0);
                prefs[6] = parseHexDigit(defaults, 1, (byte) 0);
                prefs[7] = parseHexDigit(defaults, 2, (byte) 0);
                prefs[8] = parseHexDigit(defaults, 3, (byte) 0);
            } catch (Exception e) {}
            System.out.println("Setting render defaults");
        }
    }

    /**
     * Pushes prefs to the music player, the race thresholds and vibration. Called after loading
     * and after each change to those options.
     */
    private void applyPrefs() {
        if (midi != null) {
            // Bits 1 and 2 of prefs[2] are separate switches. The music menu stores 0 or 3, which
            // sets both alike.
            midi.setEnabled((prefs[2] & 1) != 0, (prefs[2] & 2) != 0);
        }
        if (race != null) {
            // Difficulties 0 to 2 map to halving pairs of thresholds. Any other value leaves the
            // race as it was.
            switch (prefs[1]) {
                case 0:
                    race.setThresholds(262144, 8);
                    break;
                case 1:
                    race.setThresholds(131072, 6);
                    break;
                case 2:
                    race.setThresholds(65536, 4);
                    break;
                default:
                    break;
            }
        }
        // Needs both device support, found while loading assets, and prefs[3] equal to 1.
        vibrationEnabled = vibrationSupported && prefs[3] == 1;
    }

    /** Loads a font if the view is large enough, or the fallback font if loading fails. */
    private BitmapFont loadFont(int minWidth, int minHeight, String path, String fallbackPath) {
        try {
            // A null result tells the caller to load the other font with no size limit.
            if (viewWidth < minWidth || viewHeight < minHeight) {
                return null;
            }
            return new BitmapFont(path);
        } catch (Exception e) {
            System.out.println("Failed loading: " + path + " (" + e.getMessage() + ")");
            // Not guarded: a second failure leaves this method and run() handles it as an error.
            return new BitmapFont(fallbackPath);
        }
    }

    private void applyLocaleGlyphs() {
        char[] glyphs;
        try {
            // A locale without page 109 keeps the built-in glyphs.
            glyphs = strings.getPageChars(109);
        } catch (ArrayIndexOutOfBoundsException e) {
            return;
        }
        // The sprites and HUD patched below exist only after asset loading, which calls this
        // method again at its end.
        if (assetsPending) {
            return;
        }
        hud.setLabels(glyphs[0], glyphs[1], glyphs[2]);
        for (int i = 0; i < 4; i++) {
            if (i < 3) {
                lapLines[i][0] = glyphs[4];
            } else {
                lapLines[3][0] = glyphs[3];
            }
        }
        bestTimeIcon.setChar(glyphs[1]);
        ordinalBase = glyphs[2];
        pointsText[0] = glyphs[3];
    }

    /**
     * Needs hud, which state 3 creates, because KartRace is built with it.
     */
    private void loadKarts() throws IOException {
        if (kartIn != null) {
            try {
                kartIn.close();
            } catch (Exception e) {}
        }
        kartIn = new DataInputStream(getClass().getResourceAsStream("/ksb.dat"));
        // Both header bytes must be 10. Ten 10-byte stat records follow, and the same stream then
        // continues into the renderer constructor.
        if (kartIn.readByte() == 10 && kartIn.readByte() == 10) {
            for (int i = 0; i < 10; i++) {
                kartIn.readFully(kartStats[i]);
            }
            System.out.println("About to create renderer");
            // prefs[5] at 0 gives the flat renderer, 1 and 2 the track renderer with a flag set
            // for 2, and 3 to 6 the 3D scene with mode 0 to 3. Other values keep the existing
            // renderer.
            switch (prefs[5]) {
                case 0:
                    renderer = new FlatRenderer(viewWidth, viewHeight, prefs[6], kartIn, true);
                    break;
                case 1:
                case 2:
                    renderer = new TrackRenderer(viewWidth, viewHeight, horizon, prefs[5] == 2, prefs[6], kartIn, true);
                    break;
                case 3:
                case 4:
                case 5:
                case 6:
                    renderer = new Rotating3DSpriteScene(viewWidth, viewHeight, prefs[5] - 3, prefs[6], kartIn, true);
                    break;
                default:
                    break;
            }
            // The stream now belongs to the renderer. Clearing the field keeps a later call from
            // closing it.
            kartIn = null;
            System.out.println("Created track renderer");
            race = new KartRace(renderer, hud, kartStats);
            System.out.println("Created racing logic");
            return;
        }
        // Reaches the error state through run().
        throw new IOException("Dodgy kart data");
    }

    /**
     * Returns null once all eight are out, so callers that chain on the result rely on resetScene
     * having run first.
     */
    private TextBlock nextMenuSprite() {
        if (menuSpriteCount < 8) {
            return menuSprites[menuSpriteCount++];
        }
        return null;
    }

    private TextBlock nextIconSprite() {
        if (iconSpriteCount < 8) {
            return iconSprites[iconSpriteCount++];
        }
        return null;
    }

    /**
     * Empties all groups and returns the pooled sprites with text and animators cleared. It then
     * resets every menu so the next screen starts fresh.
     */
    private void resetScene() {
        scene.clearChildren();
        infoGroup.clearChildren();
        bestTimeGroup.clearChildren();
        for (int i = 0; i < menuSpriteCount; i++) {
            menuSprites[i].clear();
            menuSprites[i].setAnimator(null);
        }
        menuSpriteCount = 0;
        for (int i = 0; i < iconSpriteCount; i++) {
            iconSprites[i].clear();
            iconSprites[i].setAnimator(null);
        }
        iconSpriteCount = 0;
        mainMenu.reset();
        optionsMenu.reset();
        kartGrid.reset();
        messageBox.reset();
        resultsBox.reset();
        floatersActive = false;
    }

    /**
     * Scrolls the background by one pixel vertically and the title bar horizontally, animates the
     * borders and ticks the shared animators. Menu states reach it once per frame through
     * updateWidget.
     */
    private void animateBackground() {
        if (background != null) {
            background.scroll(0, -1);
            background.animate();
            leftBorder.animate();
            rightBorder.animate();
            titleBar.scroll(-1, 0);
        }
        arrowAnimator.tick();
        bestTimeAnimator.tick();
        countdownAnimator.tick();
        if (floatersActive) {
            for (int i = 0; i < 4; i++) {
                // Each floater moves left by its speed. Past x -32, or with diagonal drift past 32
                // below the view, it respawns on the right.
                if (floaters[i].move(-floaterSpeeds[i], 0).getX() < -32) {
                    respawnFloater(i);
                } else if (floatDiagonal && floaters[i].move(0, floaterSpeeds[i] / 2).getY() > viewHeight + 32) {
                    respawnFloater(i);
                }
            }
            return;
        }
    }

    /**
     * Floaters join the scene at fresh positions; resetScene turns their movement off again.
     */
    private void startFloaters() {
        floatersActive = true;
        for (int i = 0; i < 4; i++) {
            scene.addChild(respawnFloater(i));
        }
    }

    /** Places a floater just off the right edge with a new glyph and speed. */
    private TextBlock respawnFloater(int index) {
        TextBlock floater = floaters[index];
        floater.setChar((char) (75 + floaterGlyph));
        // Starts past the right edge in its own quarter band of the height. Floater 2 on a
        // 208-pixel view sits at 104 + 16 plus a random offset.
        floater.layout(viewWidth + FixedMath.randomScaled(32), viewHeight / 4 * index + FixedMath.randomScaled(32) + 16, Graphics.BASELINE | Graphics.LEFT);
        if (floatDiagonal) {
            // Diagonal mode starts it higher by a quarter of the width, so it can drift down as it
            // crosses.
            floater.move(0, -viewWidth / 4);
        }
        // Speed is 4 plus a random step.
        floaterSpeeds[index] = 4 + FixedMath.randomScaled(4);
        floaterGlyph++;
        // The glyph index wraps at 10 when the random draw is 0 and at 8 otherwise.
        if (floaterGlyph >= (FixedMath.randomScaled(4) == 0 ? 10 : 8)) {
            floaterGlyph = 0;
        }
        return floater;
    }

    /** Adds a title with an arrow glyph on each side. */
    private void addTitle(char[] text, int y) {
        // Takes three pool sprites. The arrows sit 4 pixels beyond each edge of the centred title:
        // a 60-pixel title at centerX 88 puts them at 54 and 122.
        Drawable title = nextMenuSprite().setText(text).layout(centerX, y, Graphics.TOP | Graphics.HCENTER);
        int width = title.getWidth();
        scene.addChild(nextMenuSprite().setChar(leftArrow).setAnimator(animateArrows ? arrowAnimator : null).layout(centerX - width / 2 - 4, y, Graphics.TOP | Graphics.HCENTER));
        scene.addChild(nextMenuSprite().setChar(rightArrow).setAnimator(animateArrows ? arrowAnimator : null).layout(centerX + width / 2 + 4, y, Graphics.TOP | Graphics.HCENTER));
        scene.addChild(title);
    }

    /**
     * Draws in screen coordinates. The scene is offset into the view, and the margins are blacked
     * out afterwards.
     */
    public final void paint(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // Before assets load there is no scene, so only the loading text is shown.
        if (scene == null) {
            graphics.setColor(0);
            graphics.fillRect(offsetX, offsetY, viewWidth, viewHeight);
            graphics.setColor(16777215);
            for (int i = 0; i < loadingLines.length; i++) {
                graphics.drawString(loadingLines[i], loadingX, loadingY + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
            }
        } else {
            scene.paint(graphics, offsetX, offsetY);
        }
        // The left and right strips span only the view height; the top and bottom strips cover the
        // full width, corners included.
        if (offsetX != 0 || offsetY != 0) {
            graphics.setColor(0);
            if (offsetX != 0) {
                graphics.fillRect(0, offsetY, offsetX, viewHeight);
                graphics.fillRect(rightMarginX, offsetY, rightMarginWidth, viewHeight);
            }
            if (offsetY != 0) {
                graphics.fillRect(0, 0, screenWidth, offsetY);
                graphics.fillRect(0, bottomMarginY, screenWidth, bottomMarginHeight);
            }
        }
    }

    /**
     * Keeps one key press from also acting on the next screen.
     */
    private void clearInput() {
        leftSoftPressed = false;
        rightSoftPressed = false;
        input.flags = 0;
    }

    /**
     * Soft keys only set their booleans. Every other key goes to input together with its game
     * action.
     */
    private void handleKey(int keyCode, boolean pressed) {
        if (keyCode != leftSoftKey && keyCode != leftSoftKeyAlt) {
            if (keyCode != rightSoftKey && keyCode != rightSoftKeyAlt) {
                int action = 0;
                try {
                    // getGameAction throws for codes that are not keys; such codes are stored with
                    // action 0.
                    action = getGameAction(keyCode);
                } catch (IllegalArgumentException e) {}
                input.setFlag(action, keyCode, pressed);
                return;
            }
            rightSoftPressed = pressed;
            return;
        }
        leftSoftPressed = pressed;
    }

    protected final void keyPressed(int keyCode) {
        handleKey(keyCode, true);
    }

    protected final void keyReleased(int keyCode) {
        handleKey(keyCode, false);
    }

    /**
     * Converts to view coordinates. The touch start is stored even for touches in the margins.
     */
    protected final void pointerPressed(int screenX, int screenY) {
        int x = screenX - offsetX;
        int y = screenY - offsetY;
        if (scene != null && x >= 0 && y >= 0 && x < viewWidth && y < viewHeight) {
            scene.pick(x, y, true);
        }
        // Shifted into 16.16 fixed point to match Vector2.
        touchStart.set(x << 16, y << 16);
    }

    /** Dragging outside a menu steers: the drag direction is turned into key presses. */
    protected final void pointerDragged(int screenX, int screenY) {
        int x = screenX - offsetX;
        int y = screenY - offsetY;
        Drawable hit;
        // Dragging over a menu or grid acts as a fresh press so menus track the finger; anywhere
        // else the drag steers.
        if (scene != null && !((hit = scene.pick(x, y, false)) instanceof MenuList) && !(hit instanceof GridMenu)) {
            touchDelta.set(touchStart);
            touchDelta.subtract(x << 16, y << 16);
            // Drags of 4 pixels or less release all four directions.
            if (touchDelta.length() >> 16 > 4) {
                int direction;
                // The angle divided by 32 gives a sector. Sectors 1 and 2 press left and release
                // right; -1 and -2 do the reverse. With thumbwheel set, up and down stand in.
                if ((direction = touchDelta.angle() / 32) > 0 && direction < 3) {
                    input.setFlag(thumbwheel ? UP : LEFT, 0, true);
                    input.setFlag(thumbwheel ? DOWN : RIGHT, 0, false);
                } else if (direction < 0 && direction > -3) {
                    input.setFlag(thumbwheel ? UP : LEFT, 0, false);
                    input.setFlag(thumbwheel ? DOWN : RIGHT, 0, true);
                }
                // Sector 0 presses up and releases right. Sectors of magnitude 3 or more release
                // up and press right. With thumbwheel set, left and down stand in.
                if (direction == 0) {
                    input.setFlag(thumbwheel ? LEFT : UP, 0, true);
                    input.setFlag(thumbwheel ? DOWN : RIGHT, 0, false);
                    return;
                }
                if (direction <= -3 || direction >= 3) {
                    input.setFlag(thumbwheel ? LEFT : UP, 0, false);
                    input.setFlag(thumbwheel ? DOWN : RIGHT, 0, true);
                    return;
                }
            } else {
                input.setFlag(LEFT, 0, false);
                input.setFlag(RIGHT, 0, false);
                input.setFlag(UP, 0, false);
                input.setFlag(DOWN, 0, false);
            }
            return;
        }
        // Restarts the drag from the current point.
        pointerPressed(screenX, screenY);
    }

    /**
     * A tap released on a soft label acts as that soft key, and one released on a menu or grid
     * acts as select. All direction flags are released either way.
     */
    protected final void pointerReleased(int screenX, int screenY) {
        int x = screenX - offsetX;
        int y = screenY - offsetY;
        if (scene != null && x >= 0 && y >= 0 && x < viewWidth && y < viewHeight) {
            Drawable hit;
            if ((hit = scene.pick(x, y, false)) == leftSoftLabel) {
                System.out.println("Clicked LSK");
                leftSoftPressed = true;
            } else if (hit == rightSoftLabel || hit == pauseLabel) {
                System.out.println("Clicked RSK");
                rightSoftPressed = true;
            }
            if (hit == mainMenu || hit == optionsMenu || hit == kartGrid) {
                leftSoftPressed = true;
            }
        }
        input.setFlag(LEFT, 0, false);
        input.setFlag(RIGHT, 0, false);
        input.setFlag(UP, 0, false);
        input.setFlag(DOWN, 0, false);
    }

    /**
     * Common frame for menu screens: background, optional title bar and title, floaters and
     * borders, and the chosen soft labels, added in that order.
     */
    private void buildScreen(char[] title, boolean withFloaters, boolean leftSoft, boolean rightSoft) {
        // Checked before the reset. A background that was absent, as after a race or the splash,
        // gets update() when it comes back.
        boolean backgroundHidden = !scene.containsChild(background, false);
        resetScene();
        if (background != null) {
            scene.addChild(background);
            if (backgroundHidden) {
                background.update();
            }
        } else {
            scene.addChild(blackBackground);
        }
        if (title != null) {
            scene.addChild(titleBar);
        }
        // floatersOnTop decides whether the floaters are added before or after the border layers.
        if (!floatersOnTop && withFloaters) {
            startFloaters();
        }
        scene.addChild(leftBorder);
        scene.addChild(rightBorder);
        if (floatersOnTop && withFloaters) {
            startFloaters();
        }
        if (title != null) {
            addTitle(title, 0);
        }
        if (leftSoft) {
            scene.addChild(leftSoftLabel);
        }
        if (rightSoft) {
            scene.addChild(rightSoftLabel);
        }
    }

    /**
     * Builds the kart panel (name, three stat bars and icon) above the 4 by 3 kart grid.
     */
    private void showKartSelect() {
        buildScreen(strings.getPageChars(15), false, true, true);
        infoTitle = nextMenuSprite();
        statBars[0] = nextMenuSprite().setText(statBarTop);
        statBars[1] = nextMenuSprite().setText(statBarMiddle);
        statBars[2] = nextMenuSprite().setText(statBarBottom);
        infoIcon = nextIconSprite().setChar('K');
        infoWidth = statBars[0].getWidth() + infoIcon.getWidth() + iconFont.advanceOf(' ');
        // The bars overlap by 3 pixels: with a 12-pixel font the panel is 3 × 9 + 12 = 39 high.
        infoHeight = 3 * (menuFontHeight - 3) + menuFontHeight;
        infoGroup.setSize(infoWidth, infoHeight);
        infoGroup.addChild(infoTitle);
        for (int i = 0; i < 3; i++) {
            infoGroup.addChild(statBars[i].layout(0, infoHeight - i * (menuFontHeight - 3), Graphics.BOTTOM | Graphics.LEFT));
        }
        infoGroup.addChild(infoIcon.layout(infoWidth, (infoHeight + menuFontHeight) / 2, Graphics.VCENTER | Graphics.RIGHT));
        // Centred a quarter of the way down the content area, lifted by the font ascent.
        infoGroup.setPosition(centerX, contentHeight / 4 - menuFont.ascent, Graphics.VCENTER | Graphics.HCENTER);
        scene.addChild(infoGroup);
        char[] names = strings.getPageChars(16);
        for (int i = 0; i < names.length; i++) {
            // One cell per name character, each cell carrying its own index as its value.
            kartGrid.setCell(i, names[i], i);
        }
        // Locked slots 9 and 10 show '?'. With 8 karts unlocked both are marked, with 9 only the
        // last, with 10 neither.
        switch (unlockedKarts) {
            case 8:
                kartGrid.setCell(9, '?', 8);
                // falls through
            case 9:
                kartGrid.setCell(10, '?', 9);
                break;
            default:
                break;
        }
        // Cells 8 and 11 hold no kart, and cells 9 and 10 select karts 8 and 9.
        kartGrid.setValue(8, -1).setValue(9, 8).setValue(10, 9).setValue(11, -1);
        kartGrid.place(centerX, centerY + 4, Graphics.TOP | Graphics.HCENTER);
        kartGrid.resetScroll();
        // Fills the panel for the current kart before the grid selection is restored.
        showKart(kart);
        kartGrid.select(kart).updateScrollFlags();
        scene.addChild(kartGrid);
    }

    /**
     * The renderer alone fills the view; showRaceHud adds the race HUD sprites.
     */
    private void showRace() {
        resetScene();
        scene.addChild(renderer);
    }

    /**
     * Message screen with floaters. The text starts a quarter of the way down the view and may
     * scroll.
     */
    private void showMessage(int titleId, int textId, boolean leftSoft, boolean rightSoft, boolean pressKey) {
        buildScreen(strings.getPageChars(titleId), true, leftSoft, rightSoft);
        messageBox.wrapText(strings.getPageChars(textId));
        messageBox.place(centerX, quarterY, Graphics.BASELINE | Graphics.HCENTER);
        messageBox.resetScroll();
        scene.addChild(messageBox);
        if (pressKey) {
            scene.addChild(pressKeyIcon);
        }
    }

    /**
     * A negative selection keeps the menu's default; otherwise the stored pref value is
     * preselected.
     */
    private void showOptions(int selected) {
        optionsMenu.place(centerX, centerY + menuFontHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
        optionsMenu.resetScroll();
        if (selected >= 0) {
            optionsMenu.select(selected, true);
        }
        scene.addChild(optionsMenu);
    }

    /**
     * tickCountdown passes the flashing animator only for the final digit, so the earlier digits
     * show plain.
     */
    private void setCountdown(char glyph, Animator animator) {
        countdownSprite.setChar(glyph).setAnimator(animator).layout(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
    }

    /** Writes the medal glyph for the first three places, a blank otherwise. */
    private static void setMedal(char[] line, int index, int position) {
        switch (position) {
            case 0:
                line[index] = '\u00b9';
                return;
            case 1:
                line[index] = '\u00b2';
                return;
            case 2:
                line[index] = '\u00b3';
                return;
            default:
                line[index] = '\u2003';
                return;
        }
    }

    private char[] formatResult(char[] line, int position, int kartIndex, boolean showMedal, int points, int bonus) {
        // The place index offsets into a run of consecutive glyphs, so place 0 gets the first.
        line[0] = (char) (position + 8321);
        if (position < 3) {
            // Three distinct suffix glyphs, then one shared by every later place.
            line[1] = (char) (ordinalBase + position);
        } else {
            line[1] = (char) (ordinalBase + 3);
        }
        // The kart index offsets into another glyph run.
        line[3] = (char) (kartIndex + 65313);
        setMedal(line, 5, showMedal ? position : -1);
        line[8] = '\u2002';
        line[7] = '\u2002';
        line[12] = '\u2009';
        line[9] = '\u2009';
        // Points take positions 10 and 11, so values of 100 or more show only their last two
        // digits.
        putTwoDigits(line, 10, points);
        if (bonus > 0) {
            // Only one digit of the bonus is shown, so a bonus of 12 would show 2.
            line[13] = '\uff0b';
            line[14] = (char) (65296 + bonus % 10);
        } else {
            line[13] = '\u2002';
            line[14] = '\u2002';
        }
        return line;
    }

    /** Writes the last two decimal digits of a value as full-width digits. */
    private static char[] putTwoDigits(char[] text, int index, int value) {
        // A value of 47 writes 4 then 7; 123 writes 2 then 3.
        text[index + 1] = (char) (65296 + value % 10);
        text[index] = (char) (65296 + value / 10 % 10);
        return text;
    }

    /**
     * Starts a 3-lap race for kartCount players and resets the HUD with this track's best lap.
     */
    private void startRace(boolean ghost, int kartCount, boolean allowPickUps, boolean allowPowerUps) {
        race.setGhostMode(ghost);
        race.startRace(kartCount, players, localPlayer, 3, allowPickUps, allowPowerUps);
        hud.reset();
        hud.setup(3, track, localPlayer);
        hud.setBestTime(bestTimes[track]);
        showRaceHud();
    }

    /**
     * The pause menu is filled here with values 0 and 3, but only setState(30) puts it on screen.
     */
    private void showRaceHud() {
        scene.addChild(pauseLabel);
        scene.addChild(hud);
        // Skipped when a race resumes after the digit sprite is gone.
        if (countdown > -16) {
            setCountdown('3', null);
            scene.addChild(countdownSprite);
        }
        mainMenu.addItem(strings.getPageChars(89), 0);
        mainMenu.addItem(strings.getPageChars(92), 3);
        mainMenu.place(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
        mainMenu.resetScroll();
    }

    private void showBestTime(int trackIndex) {
        // bestFinish holds place plus one, so 0 becomes -1 and shows a blank.
        setMedal(bestTimeChars, 0, bestFinish[prefs[1]][trackIndex] - 1);
        // The last character marks tracks that have a ghost.
        bestTimeChars[11] = hasGhost[trackIndex] ? '\uff4c' : '\u2003';
        bestTimeText.setText(hud.fillDigitsAt(bestTimeChars, 2, bestTimes[trackIndex], 65296));
        // The icon animates only when a best time exists.
        bestTimeIcon.setAnimator(bestTimes[trackIndex] > 0 ? bestTimeAnimator : null);
    }

    private void showKeys(int levelIndex) {
        int keys;
        // Negative values, meaning no result yet, show as zero.
        if ((keys = bestKeys[prefs[1]][levelIndex]) < 0) {
            keys = 0;
        }
        keysSprite.setText(putTwoDigits(keysText, 2, keys));
    }

    private void playTrackMusic() {
        if (midi != null) {
            if (perTrackMusic) {
                // Track 4 plays /4.mid; without per-track music every track plays /0.mid.
                midi.play("/" + track + ".mid", true);
                return;
            }
            midi.play("/0.mid", true);
        }
    }

    /**
     * Builds the screen for newState and then records it. A nested setState is overwritten by the
     * final assignment unless its case returns, as 41 and 42 do. Any exception leads to the error
     * state, except while already entering it, which stops endless recursion.
     */
    private void setState(int newState) {
        try {
            switch (newState) {
                case 1:
                    {
                        // Going to the error screen ends any Bluetooth session and stops the
                        // music.
                        if (bluetoothAvailable) {
                            btClient.close();
                            btServer.stop();
                        }
                        if (midi != null) {
                            midi.release(true);
                        }
                        // Error screen with only the left soft label; state 1 in run() returns to
                        // the main menu on select.
                        buildScreen(strings.getPageChars(86), false, true, false);
                        // Running out of memory before the renderer or race exists gets its own
                        // text.
                        if (lastError instanceof OutOfMemoryError && (renderer == null || race == null)) {
                            messageBox.wrapText(strings.getPageChars(108));
                        } else {
                            messageBox.wrapText(strings.getPageChars(87));
                            if (lastError != null) {
                                String message;
                                int lastDot;
                                // Keeps only the part after the last dot (ASCII 46), so
                                // java.lang.NullPointerException shows as NullPointerException.
                                if ((lastDot = (message = lastError.toString()).lastIndexOf(46)) > 0) {
                                    message = message.substring(lastDot + 1);
                                }
                                messageBox.wrapText(message.toCharArray());
                            }
                        }
                        messageBox.place(centerX, contentCenterY + menuFontHeight, Graphics.VCENTER | Graphics.HCENTER);
                        messageBox.resetScroll();
                        scene.addChild(messageBox);
                        break;
                    }
                case 3:
                    if (midi != null) {
                        midi.play("/d.mid", false);
                    }
                    break;
                case 4:
                    {
                        resetScene();
                        scene.addChild(whiteBackground);
                        scene.addChild(nextIconSprite().setText(strings.getPageChars(0)).layout(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER));
                        // State 5 waits 1500 ms from this moment, so kart loading in state 4
                        // counts toward the splash time.
                        splashStart = System.currentTimeMillis();
                        break;
                    }
                case 6:
                    {
                        if (bluetoothAvailable) {
                            btClient.close();
                            btServer.stop();
                        }
                        // Reaching the main menu ends the first-run language phase.
                        localePending = false;
                        buildScreen(null, true, true, false);
                        scene.addChild(nextIconSprite().setText(strings.getPageChars(1)).layout(centerX, quarterY, Graphics.VCENTER | Graphics.HCENTER));
                        mainMenu.addItem(strings.getPageChars(2), 0);
                        mainMenu.addItem(strings.getPageChars(3), 1);
                        mainMenu.addItem(strings.getPageChars(4), 2);
                        mainMenu.addItem(strings.getPageChars(5), 3);
                        mainMenu.addItem(strings.getPageChars(6), 4);
                        mainMenu.place(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                        mainMenu.resetScroll();
                        scene.addChild(mainMenu);
                        if (midi != null) {
                            midi.play("/a.mid", true);
                        }
                        break;
                    }
                case 7:
                    {
                        // Race-type menu: values 0 to 2 set gameMode to 27, 28 or 29 in run(), and
                        // value 3 opens the multiplayer menu.
                        buildScreen(strings.getPageChars(10), true, true, true);
                        mainMenu.addItem(strings.getPageChars(11), 0);
                        mainMenu.addItem(strings.getPageChars(12), 1);
                        mainMenu.addItem(strings.getPageChars(13), 2);
                        if (bluetoothAvailable) {
                            // Value 3 leads to the multiplayer menu, which is only offered with
                            // Bluetooth.
                            mainMenu.addItem(strings.getPageChars(14), 3);
                        }
                        mainMenu.place(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                        mainMenu.resetScroll();
                        scene.addChild(mainMenu);
                        // Single-device races always use player slot 0.
                        localPlayer = 0;
                        break;
                    }
                case 8:
                    showKartSelect();
                    break;
                case 9:
                    {
                        buildScreen(strings.getPageChars(28), true, true, true);
                        for (int i = 0; i < 3; i++) {
                            // The item index becomes the level. The fourth entry shows a different
                            // label while the bonus level is locked.
                            mainMenu.appendItem(strings.getPageChars(i + 29));
                        }
                        if (bonusUnlocked) {
                            mainMenu.appendItem(strings.getPageChars(32));
                        } else {
                            mainMenu.appendItem(strings.getPageChars(27));
                        }
                        mainMenu.place(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                        mainMenu.resetScroll();
                        scene.addChild(mainMenu);
                        level = 0;
                        track = 0;
                        // The key count is shown only when fe.dat set a positive unlock target.
                        if (keysToUnlock > 0) {
                            keysSprite = nextMenuSprite();
                            showKeys(level);
                            keysSprite.layout(viewWidth - rightSoftLabel.getWidth() - 6, viewHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                            scene.addChild(keysSprite);
                        }
                        break;
                    }
                case 10:
                    {
                        buildScreen(strings.getPageChars(33), true, true, true);
                        // Page 29+level is the level name shown in the level menu, and page
                        // 34+level is the icon that state 37 also shows.
                        infoTitle = nextMenuSprite().setText(strings.getPageChars(29 + level));
                        infoIcon = nextIconSprite().setText(strings.getPageChars(34 + level));
                        for (int i = 0; i < 3; i++) {
                            // Three track names per level start at page 37+level*3; the loading
                            // screen in state 32 uses the same pages.
                            mainMenu.appendItem(strings.getPageChars(i + 37 + level * 3));
                        }
                        infoWidth = infoIcon.getWidth();
                        infoHeight = infoIcon.getHeight() + menuFontHeight;
                        int infoY = contentHeight / 4 - menuFont.ascent;
                        infoGroup.setSize(infoWidth, infoHeight);
                        infoGroup.addChild(infoTitle.layout(infoWidth / 2, 0, Graphics.TOP | Graphics.HCENTER));
                        infoGroup.addChild(infoIcon.layout(infoWidth / 2, infoHeight, Graphics.BOTTOM | Graphics.HCENTER));
                        infoGroup.setPosition(centerX, infoY, Graphics.VCENTER | Graphics.HCENTER);
                        scene.addChild(infoGroup);
                        // The best-time row is refreshed every frame in state 10 as the selection
                        // moves.
                        bestTimeText = nextMenuSprite();
                        showBestTime(track);
                        bestTimeGroup.setSize(viewWidth, menuFontHeight << 1);
                        bestTimeGroup.addChild(bestTimeIcon.layout(centerX, menuFontHeight, Graphics.BOTTOM | Graphics.HCENTER));
                        bestTimeGroup.addChild(bestTimeText.layout(centerX, menuFontHeight << 1, Graphics.BOTTOM | Graphics.HCENTER));
                        bestTimeGroup.setPosition(centerX, contentCenterY + menuFontHeight, Graphics.VCENTER | Graphics.HCENTER);
                        scene.addChild(bestTimeGroup);
                        mainMenu.place(centerX, threeQuarterY, Graphics.BASELINE | Graphics.HCENTER);
                        mainMenu.resetScroll();
                        scene.addChild(mainMenu);
                        break;
                    }
                case 11:
                    {
                        buildScreen(strings.getPageChars(3), true, true, true);
                        // Item values are the option numbers run() switches on, so entries can be
                        // left out without renumbering.
                        optionsMenu.addItem(strings.getPageChars(47), 0);
                        if (midi != null) {
                            optionsMenu.addItem(strings.getPageChars(48), 1);
                        }
                        if (vibrationSupported) {
                            optionsMenu.addItem(strings.getPageChars(49), 2);
                        }
                        if (localeCount > 1) {
                            optionsMenu.addItem(strings.getPageChars(50), 3);
                        }
                        optionsMenu.addItem(strings.getPageChars(51), 4);
                        optionsMenu.addItem(strings.getPageChars(52), 5);
                        if (testMenu) {
                            optionsMenu.addItem(strings.getPageChars(53), 6);
                        }
                        showOptions(-1);
                        break;
                    }
                case 12:
                    {
                        buildScreen(strings.getPageChars(4), false, true, false);
                        messageBox.wrapText(strings.getPageChars(78));
                        messageBox.place(centerX, centerY + menuFontHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        messageBox.resetScroll();
                        scene.addChild(messageBox);
                        break;
                    }
                case 13:
                    {
                        // About screen: fixed pages, the version and distributor lines when
                        // present, and free memory, separated by blank lines.
                        buildScreen(strings.getPageChars(5), false, true, false);
                        messageBox.wrapText(strings.getPageChars(80));
                        messageBox.wrapText(strings.getPageChars(81));
                        if (versionText != null) {
                            messageBox.wrapText(versionText);
                        }
                        if (distributorText != null) {
                            messageBox.wrapText(newline);
                            messageBox.wrapText(distributorText);
                        }
                        messageBox.wrapText(newline);
                        messageBox.wrapText(strings.getPageChars(84));
                        messageBox.wrapText(newline);
                        // Collects garbage first so the free memory shown in kilobytes is current.
                        System.gc();
                        messageBox.wrapText(new StringBuffer(32).append(Runtime.getRuntime().freeMemory() / 1024L).append(strings.getPageChars(85))
                                .toString().toCharArray());
                        messageBox.place(centerX, centerY + menuFontHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        messageBox.resetScroll();
                        scene.addChild(messageBox);
                        break;
                    }
                case 14:
                    // Exit confirmation; state 19 uses the same text page for erasing records.
                    showMessage(6, 60, true, true, true);
                    break;
                case 15:
                    buildScreen(strings.getPageChars(47), true, true, true);
                    for (int i = 0; i < 3; i++) {
                        optionsMenu.addItem(strings.getPageChars(i + 54), i);
                    }
                    showOptions(prefs[1]);
                    break;
                case 16:
                    {
                        buildScreen(strings.getPageChars(48), true, true, true);
                        optionsMenu.addItem(strings.getPageChars(57), 0);
                        optionsMenu.addItem(strings.getPageChars(58), 3);
                        showOptions(prefs[2]);
                        break;
                    }
                case 17:
                    {
                        buildScreen(strings.getPageChars(49), true, true, true);
                        optionsMenu.addItem(strings.getPageChars(57), 0);
                        optionsMenu.addItem(strings.getPageChars(58), 1);
                        showOptions(prefs[3]);
                        break;
                    }
                case 18:
                    buildScreen(strings.getPageChars(50), true, true, true);
                    // Without the right soft label there is no visible back on the first-run
                    // language choice.
                    if (localePending) {
                        scene.removeChild(rightSoftLabel);
                    }
                    for (int i = 0; i < localeCount; i++) {
                        optionsMenu.appendItem(strings.getValue(i));
                    }
                    showOptions(prefs[4]);
                    break;
                case 19:
                    showMessage(51, 60, true, true, true);
                    break;
                case 20:
                    {
                        buildScreen(strings.getPageChars(52), true, true, true);
                        optionsMenu.addItem(strings.getPageChars(63), 0);
                        optionsMenu.addItem(strings.getPageChars(64), 1);
                        optionsMenu.addItem(strings.getPageChars(65), 2);
                        optionsMenu.addItem(strings.getPageChars(66), 3);
                        optionsMenu.addItem(strings.getPageChars(67), 4);
                        showOptions(-1);
                        break;
                    }
                case 21:
                    {
                        buildScreen(strings.getPageChars(63), true, true, true);
                        optionsMenu.addItem(strings.getPageChars(68), 0);
                        optionsMenu.addItem(strings.getPageChars(69), 1);
                        optionsMenu.addItem(strings.getPageChars(70), 2);
                        if (m3gAvailable) {
                            optionsMenu.addItem(strings.getPageChars(71), 3);
                            optionsMenu.addItem(strings.getPageChars(72), 4);
                            optionsMenu.addItem(strings.getPageChars(106), 5);
                            optionsMenu.addItem(strings.getPageChars(107), 6);
                        }
                        showOptions(prefs[5]);
                        break;
                    }
                case 22:
                    {
                        buildScreen(strings.getPageChars(64), true, true, true);
                        optionsMenu.addItem(strings.getPageChars(73), 0);
                        optionsMenu.addItem(strings.getPageChars(74), 1);
                        optionsMenu.addItem(strings.getPageChars(75), 2);
                        optionsMenu.addItem(strings.getPageChars(76), 3);
                        showOptions(prefs[6]);
                        break;
                    }
                case 23:
                    {
                        buildScreen(strings.getPageChars(65), true, true, true);
                        optionsMenu.appendItem(strings.getPageChars(57));
                        for (int i = 0; i < 9; i++) {
                            optionsMenu.appendItem(percentLabels[i]);
                        }
                        showOptions(prefs[7]);
                        break;
                    }
                case 24:
                    {
                        buildScreen(strings.getPageChars(66), true, true, true);
                        optionsMenu.appendItem(strings.getPageChars(57));
                        for (int i = 0; i < 9; i++) {
                            optionsMenu.appendItem(percentLabels[i]);
                        }
                        showOptions(prefs[8]);
                        break;
                    }
                case 25:
                    // Confirmation for resetting the render defaults, handled by state 25.
                    showMessage(67, 77, true, true, true);
                    break;
                case 26:
                    // Notice shown after any render option change; only the left soft label is
                    // present.
                    showMessage(52, 59, true, false, false);
                    break;
                case 27:
                    showRace();
                    resetCountdown();
                    // The player gets their chosen kart, and initPlayers fills the other seven
                    // from the unlocked karts.
                    players[0].reset(kart, true, 7);
                    KartSetup.initPlayers(players, 1, unlockedKarts, 8);
                    startRace(false, 8, true, true);
                    break;
                case 28:
                    showRace();
                    resetCountdown();
                    // Mid-series races set each grid from the standings order that state 36 sorted
                    // after the previous race. The first race of a level resets the players and
                    // the key count.
                    if (track % 3 != 0) {
                        for (int i = 0; i < 8; i++) {
                            this.standings[i].grid = i;
                        }
                        for (int i = 0; i < 8; i++) {
                            System.out.println("Player: " + i + " = grid " + this.standings[i].grid);
                        }
                    } else {
                        players[0].reset(kart, true, 7);
                        KartSetup.initPlayers(players, 1, unlockedKarts, 8);
                        keysCollected = 0;
                    }
                    startRace(false, 8, true, true);
                    break;
                case 29:
                    showRace();
                    resetCountdown();
                    players[0].reset(kart, true, -1);
                    if (hasGhost[track]) {
                        // A record with a positive lap count supplies player 1's kart and input.
                        // Otherwise the flag is dropped and the trial runs alone.
                        readRecord("trial-" + track, ghostData);
                        if (ghostData[1] > 0) {
                            players[1].reset(ghostData[0], true, -1);
                            ghostInput.readFrom(ghostData, 8);
                        } else {
                            hasGhost[track] = false;
                        }
                    }
                    // With a ghost two players race, otherwise one; pickups and powerups are both
                    // off.
                    startRace(hasGhost[track], hasGhost[track] ? 2 : 1, false, false);
                    // Both streams rewind after the start, so recording and playback begin
                    // together from byte zero.
                    input.rewind();
                    ghostInput.rewind();
                    break;
                case 30:
                    {
                        // Pause menu, already filled by showRaceHud; the music is released until
                        // resume.
                        mainMenu.resetScroll();
                        scene.addChild(mainMenu);
                        if (midi != null) {
                            midi.release(true);
                        }
                        break;
                    }
                case 31:
                    {
                        resetScene();
                        scene.addChild(blackBackground);
                        scene.addChild(nextMenuSprite().setText(strings.getPageChars(93)).layout(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER));
                        scene.addChild(spinner);
                        // On the host, the local player and each client keep their chosen karts,
                        // and the rest are filled from the unlocked karts.
                        if (bluetoothAvailable && gameMode == 40) {
                            for (int i = 0; i <= remoteCount; i++) {
                                players[i].reset(players[i].kart, true, 7 - i);
                            }
                            KartSetup.initPlayers(players, remoteCount + 1, unlockedKarts, 8);
                        }
                        break;
                    }
                case 32:
                    // Loading happens inside setState, so the track is loaded before the name
                    // screen appears.
                    synchronized (lock) {
                        if (loadPending) {
                            try {
                                race.loadTrack("/" + track + ".trk");
                            } catch (NullPointerException e) {
                                race.loadTrack("/0.trk");
                                System.out.println("**** Track missing: " + track + " ****");
                            }
                            // Cleared so that entering again does not reload until state 31 sets
                            // the flag.
                            loadPending = false;
                        }
                        playTrackMusic();
                        System.gc();
                        resetScene();
                        scene.addChild(blackBackground);
                        scene.addChild(nextMenuSprite().setText(strings.getPageChars(37 + track)).layout(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER));
                        scene.addChild(leftSoftLabel);
                        break;
                    }
                case 33:
                    {
                        scene.removeChild(pauseLabel);
                        scene.removeChild(hud);
                        scene.addChild(resultsBar);
                        // Lap-result screen over the frozen race view.
                        addTitle(strings.getPageChars(94), 0);
                        resultsBox.reset();
                        resultsBox.place(centerX, contentCenterY + (menuFontHeight << 1), Graphics.VCENTER | Graphics.HCENTER);
                        scene.addChild(resultsBox);
                        int previous = 0;
                        // Lap times are cumulative, so each split is a difference: totals of 1500,
                        // 3100 and 4600 show laps of 1500, 1600 and 1500.
                        for (int lap = 0; lap < 3; lap++) {
                            int time = race.getLapTime(localPlayer, lap);
                            resultsBox.wrapText(hud.fillDigitsAt(lapLines[lap], 3, time - previous, 65296));
                            previous = time;
                        }
                        resultsBox.wrapText(newline);
                        // The final cumulative value is the race total.
                        resultsBox.wrapText(hud.fillDigitsAt(lapLines[3], 3, previous, 65296));
                        resultsBox.resetScroll();
                        scene.addChild(leftSoftLabel);
                        break;
                    }
                case 34:
                    {
                        scene.removeChild(pauseLabel);
                        scene.removeChild(hud);
                        scene.addChild(resultsBar);
                        addTitle(strings.getPageChars(94), 0);
                        // Network races show back instead of continue on the result screen.
                        if (gameMode != 40 && gameMode != 39) {
                            scene.addChild(leftSoftLabel);
                        } else {
                            scene.removeChild(leftSoftLabel);
                            scene.addChild(rightSoftLabel);
                        }
                        resultsBox.reset();
                        resultsBox.place(centerX, contentCenterY + menuFontHeight, Graphics.VCENTER | Graphics.HCENTER);
                        resultsBox.resetScroll();
                        scene.addChild(resultsBox);
                        // Stat 1 of the local player is used as its place.
                        rank = race.getKartStat(1, localPlayer);
                        int stored;
                        // Stores place plus one when nothing is stored yet or the new place is not
                        // worse than the stored one.
                        if ((stored = bestFinish[prefs[1]][track]) == 0 || stored > rank) {
                            bestFinish[prefs[1]][track] = rank + 1;
                        }
                        if (midi != null) {
                            // Places 0 to 3 play one tune and later places another.
                            if (rank < 4) {
                                midi.play("/b.mid", false);
                            } else {
                                midi.play("/c.mid", false);
                            }
                        }
                        // States 34 to 37 set stateTimer to 80; states 35 and 36 count it down to
                        // pace their rows.
                        stateTimer = 80;
                        break;
                    }
                case 35:
                    stateTimer = 80;
                    break;
                case 36:
                    {
                        for (int position = 0; position < 8; position++) {
                            // Adds each place's points to the kart that finished there.
                            players[race.getKartAtPlace(position)].points += pointsTable[position];
                        }
                        // The standings are re-sorted after the points are added.
                        ObjectSorter.sort(this.standings, 0, this.standings.length - 1);
                        resultsBox.reset();
                        // Stat 4 of the local player is added as the keys collected this race.
                        keysCollected += race.getKartStat(4, localPlayer);
                        System.out.println("Keys: " + keysCollected);
                        stateTimer = 80;
                        break;
                    }
                case 37:
                    {
                        resetScene();
                        scene.addChild(blackBackground);
                        scene.addChild(leftSoftLabel);
                        int standing = 0;
                        for (int i = 0; i < 8; i++) {
                            // Finds the local player's standing after sorting.
                            if (this.standings[i].index == localPlayer) {
                                standing = i;
                                break;
                            }
                        }
                        scene.addChild(nextIconSprite().setText(strings.getPageChars(1)).layout(centerX, quarterY, Graphics.VCENTER | Graphics.HCENTER));
                        addTitle(strings.getPageChars(94), quarterY + menuFontHeight - 2);
                        // Standing 0 shows '1', since 49 is ASCII '1'.
                        placeText[0] = (char) (standing + 49);
                        if (standing < 3) {
                            placeText[1] = (char) (ordinalBase + standing);
                        } else {
                            placeText[1] = (char) (ordinalBase + 3);
                        }
                        int rowY = centerY + menuFontHeight + 1;
                        putTwoDigits(pointsText, 3, this.standings[standing].points);
                        TextBlock pointsSprite = nextMenuSprite().setText(pointsText);
                        pointsSprite.layout(centerX + 2, rowY - 2, Graphics.BOTTOM | Graphics.LEFT);
                        scene.addChild(pointsSprite);
                        if (keysToUnlock > 0) {
                            keysSprite = nextMenuSprite();
                            keysSprite.setText(putTwoDigits(keysText, 2, keysCollected)).layout(centerX + 2, rowY - 2, Graphics.TOP | Graphics.LEFT);
                            scene.addChild(keysSprite);
                        }
                        placeSprite.setChar('0');
                        placeSprite.layout(centerX - pointsSprite.getWidth(), rowY, Graphics.VCENTER | Graphics.HCENTER);
                        placeSprite.setText(placeText);
                        scene.addChild(placeSprite);
                        // The bonus level has a single race, so per-track places are shown only
                        // for levels 0 to 2.
                        if (level < 3) {
                            scene.addChild(nextIconSprite().setText(strings.getPageChars(34 + level)).layout(centerX, threeQuarterY, Graphics.TOP | Graphics.HCENTER));
                            for (int i = 0; i < 3; i++) {
                                int place = trackPlaces[i];
                                // Each 4-character group holds a filler, the place glyph, its
                                // suffix and, for the first two groups, a separator; three groups
                                // fit in 11 characters.
                                placesText[(i << 2) + 1] = (char) (place + 8321);
                                if (place < 3) {
                                    placesText[(i << 2) + 2] = (char) (ordinalBase + place);
                                } else {
                                    placesText[(i << 2) + 2] = (char) (ordinalBase + 3);
                                }
                            }
                            scene.addChild(nextMenuSprite().setText(placesText).layout(centerX + 8, threeQuarterY + iconFontHeight, Graphics.BASELINE | Graphics.HCENTER));
                        }
                        // Only winning the series records keys and checks unlocks.
                        if (standing == 0) {
                            if (bestKeys[prefs[1]][level] < keysCollected) {
                                bestKeys[prefs[1]][level] = keysCollected;
                            }
                            checkUnlocks(prefs[1]);
                        }
                        stateTimer = 80;
                        break;
                    }
                case 38:
                    {
                        // Entering the multiplayer menu ends any session and clears every message
                        // buffer.
                        btClient.close();
                        btServer.stop();
                        sendFailures = 0;
                        localPlayer = 0;
                        clientMessage[0] = 0;
                        hostMessage[0] = 0;
                        for (int i = 0; i < 7; i++) {
                            incomingMessages[i][0] = 0;
                            // -1 in byte 2 means no index yet, so old acknowledgements are not
                            // counted in state 42.
                            incomingMessages[i][2] = -1;
                        }
                        KartSetup.resetAll(players, 0);
                        for (int i = 0; i < 8; i++) {
                            // -1 marks each slot as unused until its client sends input.
                            remoteInputs[i] = -1;
                        }
                        buildScreen(strings.getPageChars(14), true, true, true);
                        mainMenu.addItem(strings.getPageChars(95), 0);
                        mainMenu.addItem(strings.getPageChars(96), 1);
                        mainMenu.addItem(strings.getPageChars(97), 2);
                        mainMenu.place(centerX, centerY, Graphics.BASELINE | Graphics.HCENTER);
                        mainMenu.resetScroll();
                        scene.addChild(mainMenu);
                        break;
                    }
                case 39:
                    showRace();
                    resetCountdown();
                    startRace(false, 8, false, true);
                    break;
                case 40:
                    showRace();
                    resetCountdown();
                    startRace(false, 8, false, true);
                    break;
                case 41:
                    {
                        // Client search screen with a spinner. stateTimer 80 bounds how long
                        // Bluetooth state 0 may last.
                        showMessage(95, 98, false, true, false);
                        scene.addChild(spinner);
                        stateTimer = 80;
                        // Failing to start goes straight to the connection-lost message; returning
                        // keeps state 46 from being overwritten.
                        if (!btClient.start()) {
                            setState(46);
                            return;
                        }
                        break;
                    }
                case 42:
                    {
                        // Host search screen; it shows the number of clients found out of the
                        // maximum.
                        showMessage(96, 99, false, true, false);
                        scene.addChild(spinner);
                        // Found and maximum are drawn as two 2-digit numbers.
                        putTwoDigits(waitingText, 1, 0);
                        putTwoDigits(waitingText, 4, btServer.getMaxDevices());
                        waitingSprite = nextMenuSprite().setText(waitingText);
                        scene.addChild(waitingSprite.layout(18, viewHeight - 2, Graphics.BOTTOM | Graphics.LEFT));
                        stateTimer = 80;
                        if (!btServer.start()) {
                            setState(46);
                            return;
                        }
                        break;
                    }
                case 43:
                    showKartSelect();
                    // The client's kart choice starts unconfirmed.
                    kartChosen = false;
                    break;
                case 44:
                    showKartSelect();
                    break;
                case 45:
                    {
                        scene.addChild(pressKeyIcon);
                        break;
                    }
                case 46:
                    btClient.close();
                    btServer.stop();
                    if (midi != null) {
                        midi.release(true);
                    }
                    // States 46 and 47 both end the session; only their texts differ.
                    showMessage(100, 101, true, false, false);
                    break;
                case 47:
                    btClient.close();
                    btServer.stop();
                    if (midi != null) {
                        midi.release(true);
                    }
                    showMessage(102, 103, true, false, false);
                    break;
                case 48:
                    {
                        buildScreen(strings.getPageChars(97), false, true, false);
                        messageBox.wrapText(strings.getPageChars(104));
                        messageBox.place(centerX, centerY + menuFontHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
                        messageBox.resetScroll();
                        scene.addChild(messageBox);
                        break;
                    }
                case 49:
                case 50:
                    // States 49 and 50 share one waiting message, while run() keeps the network
                    // running.
                    showMessage(14, 105, false, true, false);
                    break;
                case 54:
                    {
                        // Resume prompt for a race in progress: item 0 resumes it and item 1
                        // starts anew.
                        showMessage(2, 7, true, true, false);
                        mainMenu.addItem(strings.getPageChars(8), 0);
                        mainMenu.addItem(strings.getPageChars(9), 1);
                        mainMenu.place(centerX, centerY + menuFontHeight, Graphics.TOP | Graphics.HCENTER);
                        mainMenu.resetScroll();
                        scene.addChild(mainMenu);
                        break;
                    }
                default:
                    break;
            }
            // Set after the switch, so the new screen and the state agree. Cases that return have
            // already set a different state.
            this.state = newState;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            // The error state shows this exception's name.
            lastError = e;
            if (newState != 1) {
                setState(1);
            }
            return;
        }
    }

    /**
     * Handles the select and back keys. Returns true when select was pressed; back
     * switches to the given state unless it is zero. Also follows the unlock key sequence.
     */
    private boolean handleSelect(int backState, boolean click) {
        // Each step needs flags equal to cheatStep exactly. Holding the previous value, or
        // nothing, keeps progress; any other value resets to 1. Matching 64 sets the test menu,
        // the bonus level and all ten karts.
        if (input.flags == cheatStep) {
            if (cheatStep == 64) {
                testMenu = true;
                bonusUnlocked = true;
                unlockedKarts = 10;
                System.out.println("Game unlocked!");
            }
            cheatStep <<= 1;
        } else if (input.flags != cheatStep >> 1 && input.flags != 0) {
            cheatStep = 1;
        }
        // Mask 48 covers both select bits, and left soft also counts as select. Mask 64 or right
        // soft counts as back.
        if (!input.hasFlag(48) && !leftSoftPressed) {
            if (input.hasFlag(64) || rightSoftPressed) {
                // Music resumes only when the caller asks for it and a back state exists.
                if (midi != null && click && backState != 0) {
                    midi.resume();
                }
                clearInput();
                // A back state of 0 means back is ignored; screens that may only be confirmed use
                // it.
                if (backState != 0) {
                    setState(backState);
                }
            }
            return false;
        }
        if (midi != null && click) {
            midi.resume();
        }
        clearInput();
        return true;
    }

    /**
     * Feeds the direction flags to a widget and ticks it. Returns whether select is held without
     * clearing it, so a following handleSelect still sees the press.
     */
    private boolean updateWidget(Sprite widget, boolean animate) {
        if (animate) {
            animateBackground();
        }
        // Flag bits 4, 8, 1 and 2 go in as the widget's four direction arguments.
        widget.handleKey(input.hasFlag(4), input.hasFlag(8), input.hasFlag(1), input.hasFlag(2));
        widget.tick();
        if (!input.hasFlag(48) && !leftSoftPressed) {
            return false;
        }
        return true;
    }

    /** Runs an options menu and stores the chosen entry in the given preference slot. */
    private boolean updateOption(MenuList menu, int prefIndex, int backState) {
        updateWidget(menu, true);
        if (handleSelect(backState, true)) {
            // The menu's selected value is cast into the pref byte, so menu values must fit in a
            // byte.
            prefs[prefIndex] = (byte) menu.getSelected();
            return true;
        }
        return false;
    }

    /**
     * 48 frames give three 16-frame digits. MAX_VALUE makes sure the first digit is drawn.
     */
    private void resetCountdown() {
        countdown = 48;
        lastCountdownDigit = Integer.MAX_VALUE;
        shownResults = 0;
        lapsDone = 0;
        for (int i = 0; i < 8; i++) {
            jumpedStart[i] = false;
        }
    }

    private void showKart(int kartIndex) {
        // Locked karts show a placeholder name and '*'; unlocked kart k uses glyph 75+k, which is
        // 'K' onward.
        if (kartIndex < unlockedKarts) {
            infoTitle.setText(strings.getPageChars(kartIndex + 17));
            infoIcon.setChar((char) (kartIndex + 75));
        } else {
            infoTitle.setText(strings.getPageChars(27));
            infoIcon.setChar('*');
        }
        infoTitle.layout(infoGroup.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
        // Bytes 9, 8 and 7 drive the top, middle and bottom bars. A stat of 3 shows 5 characters,
        // that is three segments, and values must stay within 0 to 5 to fit the 7-character rows.
        statBars[0].setTextRange(statBarTop, 0, kartStats[kartIndex][9] + 2);
        statBars[1].setTextRange(statBarMiddle, 0, kartStats[kartIndex][8] + 2);
        statBars[2].setTextRange(statBarBottom, 0, kartStats[kartIndex][7] + 2);
    }

    /** Advances the start countdown; returns true on the tick just before the start. */
    private boolean tickCountdown(boolean startHud) {
        // Rounds up in 16-frame steps: 48 to 33 show 3, 32 to 17 show 2, 16 to 1 show 1, and 0
        // down to -15 show 0.
        int digit = (countdown + 16 - 1) / 16;
        if (lastCountdownDigit != digit) {
            lastCountdownDigit = digit;
            setCountdown((char) (digit + 48), digit == 0 ? countdownAnimator : null);
            if (midi != null) {
                if (digit > 0) {
                    midi.noteOn(5, 8, 127);
                } else {
                    midi.noteOn(6, 8, 127);
                }
            }
        }
        // The HUD shows places once the race has started.
        if (countdown <= 0 && startHud) {
            hud.setPlaceShown(true);
        }
        countdownAnimator.tick();
        countdown--;
        // The digit sprite is removed at -16, and callers stop ticking there.
        if (countdown <= -16) {
            scene.removeChild(countdownSprite);
        }
        // True once, when the count drops from 3 to 2. Callers use that tick to sample who jumped
        // the start.
        if (countdown == 2) {
            return true;
        }
        return false;
    }

    private void checkLapTime() {
        int lapTime;
        // A zero time means that lap is not finished yet.
        if ((lapTime = race.getLapTime(localPlayer, lapsDone)) == 0) {
            return;
        }
        if (lapsDone > 0) {
            // Subtracts the previous cumulative time: 3100 after 1500 gives a 1600 lap.
            lapTime -= race.getLapTime(localPlayer, lapsDone - 1);
        }
        // A zero best counts as no best, so the first finished lap always sets it.
        if (bestTimes[track] == 0 || lapTime < bestTimes[track]) {
            hud.setBestTime(lapTime);
            bestTimes[track] = lapTime;
        }
        // Moves lapsDone to the reported lap count. Each call checks only the lap at the old
        // lapsDone.
        lapsDone = raceStatus[2];
    }

    private void playRaceEffects() {
        int events = raceStatus[5];
        // Event bits 1 and 2 give a 120 ms vibration and their own notes; bits 4 and 8 give notes
        // only.
        if (vibrationEnabled && (events & 3) != 0) {
            vibrate(120);
        }
        if (midi == null) {
            return;
        }
        if (events != 0) {
            if ((events & 1) != 0) {
                midi.noteOn(2, 6, 127);
            }
            if ((events & 2) != 0) {
                midi.noteOn(3, 6, 127);
            }
            if ((events & 4) != 0) {
                midi.noteOn(4, 6, 127);
            }
            if ((events & 8) != 0) {
                midi.noteOn(7, 24, 127);
            }
        }
        // When these three status values match, the music tempo is changed.
        if (raceStatus[6] == 0 && raceStatus[7] == localPlayer && raceStatus[8] == 0) {
            midi.setRate(150000, 64);
        }
    }

    /** Sets a player's controls; a player who jumped the start is held until shortly after it. */
    private void setControl(int player, int laps, int keys) {
        // The hold on a jumped start lifts once the countdown is below -4.
        if (jumpedStart[player] && countdown < -4) {
            jumpedStart[player] = false;
        }
        if (laps < 3) {
            if (thumbwheel && player == 0) {
                // Swaps bit pairs 0-1 and 2-3 and keeps the higher bits: keys 0b0001 becomes
                // 0b0100.
                controls[player] = keys & ~0xf | (keys & 0xc) >> 2 | (keys & 3) << 2;
            } else {
                controls[player] = keys;
            }
            if (jumpedStart[player]) {
                controls[player] = 0;
                return;
            }
        } else {
            // After three laps the kart gets -1.
            controls[player] = -1;
        }
    }

    /**
     * One race frame: countdown, lap bookkeeping, controls, race update and render, effects, and
     * the pause check. recording switches input from live flags to the recorder, and ghost also
     * drives player 1 from the stored trial.
     */
    private void updateRace(boolean startHud, boolean recording, boolean ghost) {
        if (countdown > -16 && tickCountdown(startHud)) {
            raceInProgress = true;
            // On the start tick one byte is recorded or read for the local player, and one is read
            // from the ghost, so both streams stay aligned for the frames after.
            jumpedStart[localPlayer] = (recording ? input.writeByte() : input.flags) != 0;
            if (ghost) {
                jumpedStart[1] = ghostInput.readByte() != 0;
            }
        }
        race.getKartInfo(raceStatus, localPlayer);
        if (raceStatus[2] != lapsDone) {
            checkLapTime();
        }
        if (raceStatus[2] < 3) {
            if (countdown <= 0) {
                // Input is read only once the countdown is over, so a recording holds one byte per
                // driven frame plus the start byte.
                setControl(localPlayer, raceStatus[2], recording ? input.writeByte() : input.flags);
                if (demoMode) {
                    // Demo mode overrides the local control with -1.
                    controls[localPlayer] = -1;
                }
                if (ghost) {
                    setControl(1, race.getKartStat(2, 1), ghostInput.readByte());
                }
                // The second argument is false only in ghost races.
                race.updateFrame(controls, !ghost);
            }
            race.render(0);
        } else {
            raceInProgress = false;
            controls[0] = -1;
            if (ghost) {
                controls[1] = -1;
            }
            // Three laps done: control is released and the lap results follow. The pause check
            // below then skips because the state is 33.
            setState(33);
        }
        playRaceEffects();
        // Flag 256 or the right soft key pauses.
        if ((input.hasFlag(256) || rightSoftPressed) && state != 33) {
            clearInput();
            setState(30);
        }
    }

    /** Stores the recorded time trial if there was none or the new race was faster. */
    private void saveGhost() {
        boolean improved = false;
        // Saves when no ghost exists or the new third-lap cumulative time beats the stored one.
        // With 3 laps the stored value is at offset 2 + 2 × 2 = 6.
        if (!hasGhost[track] || race.getLapTime(localPlayer, 2) < ByteCodec.getShort(ghostData, 2 + (ghostData[1] - 1 << 1))) {
            improved = true;
        }
        if (improved) {
            int offset = 0;
            // Same layout that state 29 reads: kart, lap count 3, three shorts, then the recording
            // at byte 8.
            ghostData[offset++] = (byte) kart;
            ghostData[offset++] = 3;
            for (int lap = 0; lap < 3; lap++) {
                ByteCodec.putShort(ghostData, offset, race.getLapTime(localPlayer, lap));
                offset += 2;
            }
            input.writeTo(ghostData, offset);
            // hasGhost is set only if the write succeeded.
            if (writeRecord("trial-" + track, ghostData)) {
                hasGhost[track] = true;
            }
            // The lap count is zeroed after writing; state 29 reads the record again before the
            // next trial.
            ghostData[1] = 0;
            return;
        }
    }

    /**
     * Sums the best keys over four level slots for one difficulty. Reaching the target unlocks
     * karts, and difficulty 2 also unlocks the bonus level.
     */
    private void checkUnlocks(int difficulty) {
        int total = 0;
        for (int group = 0; group < 4; group++) {
            System.out.println("Level " + difficulty + " group: " + group + " keys = " + bestKeys[difficulty][group]);
            total += bestKeys[difficulty][group];
        }
        // Difficulty 0 unlocks kart 9, difficulty 1 kart 10, and difficulty 2 kart 10 plus the
        // bonus. Other values return without change.
        if (total >= keysToUnlock) {
            switch (difficulty) {
                case 0:
                    break;
                case 2:
                    bonusUnlocked = true;
                    System.out.println("Unlocking track!");
                    // falls through
                case 1:
                    if (unlockedKarts < 10) {
                        unlockedKarts = 10;
                    }
                    System.out.println("Unlocking kart!");
                    break;
                default:
                    return;
            }
            if (unlockedKarts < 9) {
                unlockedKarts = 9;
            }
            System.out.println("Unlocking kart!");
        }
    }

    /**
     * One game step. Most cases end with break done; break states, or a plain break inside the
     * state switch, falls through to setState(7). Any Throwable leads to the error state, and the
     * step ends in a repaint unless a resume asked to skip it.
     */
    public final void run() {
        try {
            done: {
                states: switch (state) {
                    case 1:
                        {
                            updateWidget(messageBox, true);
                            if (handleSelect(0, true)) {
                                setState(6);
                            }
                            break done;
                        }
                    case 2:
                        // The size is read again every frame here, so the view is settled before
                        // assets are built.
                        sizeChanged(getWidth(), getHeight());
                        // stateTimer starts at 0, so 8 frames pass and the 9th moves on. Holding
                        // flag 16 meanwhile resets the render prefs.
                        if (stateTimer-- > -8) {
                            if (input.hasFlag(16)) {
                                applyRenderDefaults(true);
                                setState(3);
                                System.out.println("Resetting prefs");
                            }
                            break done;
                        }
                        setState(3);
                        break done;
                    case 3:
                        synchronized (lock) {
                            // Done once; coming back to state 3 only reapplies the locale glyphs.
                            if (assetsPending) {
                                scene = new SpriteGroup(viewWidth, viewHeight, 18);
                                // A view under 132 by 164 gets the small menu font.
                                menuFont = loadFont(132, 164, "/fm.bmf", "/fs.bmf");
                                if (menuFont == null) {
                                    menuFont = loadFont(0, 0, "/fs.bmf", "/fm.bmf");
                                }
                                iconFont = loadFont(164, 164, "/im.bmf", "/is.bmf");
                                if (iconFont == null) {
                                    iconFont = loadFont(0, 0, "/is.bmf", "/im.bmf");
                                }
                                largeFont = new BitmapFont("/cm.bmf");
                                menuFontHeight = menuFont.lineHeight;
                                iconFontHeight = iconFont.lineHeight;
                                // Content height and centre depend on the chosen font, so they are
                                // set here and not in sizeChanged.
                                contentHeight = viewHeight - menuFontHeight;
                                contentCenterY = contentHeight / 2;
                                for (int i = 0; i < 4; i++) {
                                    floaters[i] = new TextBlock(iconFont, 1);
                                }
                                for (int i = 0; i < 8; i++) {
                                    iconSprites[i] = TextBlock.createForLines(iconFont, viewWidth);
                                }
                                for (int i = 0; i < 8; i++) {
                                    menuSprites[i] = TextBlock.createForLines(menuFont, viewWidth);
                                }
                                mainMenu = new MenuList(menuFont, 8, viewWidth, centerY - menuFont.ascent, false, 0);
                                mainMenu.setAnimators(selectedAnimator, idleAnimator, plainAnimator);
                                optionsMenu = new MenuList(menuFont, 16, viewWidth, viewHeight - (menuFontHeight << 1), false, 0);
                                optionsMenu.setAnimators(selectedAnimator, idleAnimator, plainAnimator);
                                // the kart grid has 4 columns and up to 3 rows, spaced to fit the area
                                BitmapFont gridFont = iconFont;
                                // Example: viewWidth 176 and a glyph width of 12 give gridWidth
                                // 144, usedWidth 48 and gapX (144-48)/5 = 19. centerY 104 with
                                // 40-pixel cells gives gridHeight 96, 2 rows and gapY 16/3 = 5.
                                int gridWidth = viewWidth - 32;
                                int gridHeight = centerY - 8;
                                int cellWidth = gridFont.advanceOf('y');
                                int cellHeight = gridFont.lineHeight;
                                int usedWidth = cellWidth * 4;
                                int gapX = 0;
                                if (gridWidth > usedWidth) {
                                    gapX = (gridWidth - usedWidth) / 5;
                                }
                                int usedHeight = cellHeight * 3;
                                int rows = 3;
                                if (gridHeight < usedHeight) {
                                    // Fewer rows are used when three do not fit in centerY - 8.
                                    usedHeight = (rows = gridHeight / cellHeight) * cellHeight;
                                }
                                int gapY = 0;
                                if (gridHeight > usedHeight && rows > 1) {
                                    gapY = (gridHeight - usedHeight) / (rows + 1);
                                }
                                kartGrid = new GridMenu(gridFont, 4, 3, cellWidth, cellHeight, gapX, gapY, rows, false, false);
                                kartGrid.setBlankGlyph('y');
                                kartGrid.setAnimators(new OffsetAnimation(2, 1, 1), plainAnimator);
                                // Both boxes leave a seventh of the width spare and are 16 pixels
                                // shorter than the content area.
                                messageBox = new WrappingListItem(menuFont, 96, viewWidth - viewWidth / 7, contentHeight - 16, false, -1);
                                messageBox.setDecorator(plainAnimator);
                                resultsBox = new WrappingListItem(menuFont, 8, viewWidth - viewWidth / 7, contentHeight - 16, false, -1);
                                resultsBox.setDecorator(plainAnimator);
                                blackBackground = new SolidRect(0, viewWidth, viewHeight);
                                whiteBackground = new SolidRect(16777215, viewWidth, viewHeight);
                                // The soft labels and the pause label sit at the bottom corners of
                                // the view.
                                leftSoftLabel = new TextBlock(menuFont, 1).setChar('\u2406');
                                leftSoftLabel.layout(2, viewHeight - 2, Graphics.BOTTOM | Graphics.LEFT);
                                rightSoftLabel = new TextBlock(menuFont, 1).setChar('\u2415');
                                rightSoftLabel.layout(viewWidth - 2, viewHeight - 2, Graphics.BOTTOM | Graphics.RIGHT);
                                pauseLabel = new TextBlock(menuFont, 1).setChar('\u2416');
                                pauseLabel.layout(viewWidth, viewHeight + 1, Graphics.BASELINE | Graphics.RIGHT);
                                pressKeyIcon = new TextBlock(menuFont, 1).setChar('\u2400').setAnimator(countdownAnimator);
                                pressKeyIcon.layout(centerX, threeQuarterY, Graphics.BASELINE | Graphics.HCENTER);
                                spinner = new TextBlock(iconFont, 1).setChar('[').setAnimator(arrowAnimator);
                                spinner.layout(centerX, threeQuarterY, Graphics.BOTTOM | Graphics.HCENTER);
                                if (frontEndIn != null) {
                                    try {
                                        frontEndIn.close();
                                    } catch (Exception e) {}
                                }
                                // fe.dat order: three booleans, two arrow chars, the results
                                // inset, the unlock key target, the music flag, tiles, the image,
                                // the layer count, then the layer data.
                                frontEndIn = new DataInputStream(getClass().getResourceAsStream("/fe.dat"));
                                floatDiagonal = frontEndIn.readBoolean();
                                floatersOnTop = frontEndIn.readBoolean();
                                animateArrows = frontEndIn.readBoolean();
                                leftArrow = frontEndIn.readChar();
                                rightArrow = frontEndIn.readChar();
                                byte resultsInset = frontEndIn.readByte();
                                keysToUnlock = frontEndIn.readShort();
                                // Unlocks are checked here because keysToUnlock has just been
                                // read.
                                for (int difficulty = 0; difficulty < 3; difficulty++) {
                                    checkUnlocks(difficulty);
                                }
                                perTrackMusic = frontEndIn.readBoolean();
                                SpriteData[] tiles = SpriteData.readAll(frontEndIn, false);
                                Image image = TrackMap.readImage(frontEndIn);
                                byte layerCount = frontEndIn.readByte();
                                // prefs[6] picks the background class: 2 and 3 each have their
                                // own, and any other value gets a buffered tile layer.
                                switch (prefs[6]) {
                                    case 2:
                                        background = new SpriteObject(8, 8, viewWidth, viewHeight, image, tiles, null, 0);
                                        break;
                                    case 3:
                                        background = new MaskLayer(8, 8, viewWidth, viewHeight, image, tiles, null);
                                        break;
                                    default:
                                        background = new BufferedTileLayer(8, 8, viewWidth, viewHeight, image, tiles, false, null, false);
                                        break;
                                }
                                leftBorder = new SpriteObject(2, 2, 16, viewHeight, image, tiles, background, 0);
                                rightBorder = new SpriteObject(2, 2, 16, viewHeight, image, tiles, background, 0);
                                titleBar = new SpriteObject(1, 1, viewWidth, 8, image, tiles, background, 0);
                                // With four layers the results bar shares the title bar and no
                                // fifth layer is read.
                                if (layerCount == 4) {
                                    resultsBar = titleBar;
                                } else {
                                    resultsBar = new SpriteObject(2, 2, viewWidth - (resultsInset << 1), 16, image, tiles, background, 0);
                                }
                                // Loaded in the same order the layers are listed.
                                background.load(frontEndIn);
                                leftBorder.load(frontEndIn);
                                rightBorder.load(frontEndIn);
                                titleBar.load(frontEndIn);
                                if (layerCount > 4) {
                                    resultsBar.load(frontEndIn);
                                }
                                frontEndIn.close();
                                leftBorder.anchor(0, 0, Graphics.TOP | Graphics.LEFT);
                                rightBorder.anchor(viewWidth, 0, Graphics.TOP | Graphics.RIGHT);
                                titleBar.anchor(0, menuFontHeight, Graphics.BOTTOM | Graphics.LEFT);
                                if (layerCount > 4) {
                                    resultsBar.anchor(resultsInset, menuFontHeight + menuFontHeight / 2, Graphics.BOTTOM | Graphics.LEFT);
                                }
                                countdownSprite = new TextBlock(largeFont, 1).setChar('3');
                                countdownSprite.layout(centerX, centerY, Graphics.VCENTER | Graphics.HCENTER);
                                bestTimeIcon = new TextBlock(largeFont, 1).setChar(':');
                                hud = new RaceListener(menuFont, largeFont, viewWidth, viewHeight);
                                placeSprite = new TextBlock(largeFont, 2);
                                placeSprite.setAnimator(selectedAnimator);
                                for (int i = 0; i < 4; i++) {
                                    lapLines[i] = hud.fillDigits(null, 3, 65296);
                                    if (i < 3) {
                                        lapLines[i][0] = '\uff2c';
                                        lapLines[i][1] = (char) (i + 65326);
                                    } else {
                                        lapLines[3][0] = '\uff1d';
                                        lapLines[3][1] = '\u2002';
                                    }
                                    lapLines[i][2] = ' ';
                                }
                                bestTimeChars[0] = '\u2003';
                                bestTimeChars[1] = ' ';
                                bestTimeChars[10] = ' ';
                                bestTimeChars[11] = '\u2003';
                                hud.fillDigits(bestTimeChars, 2, 65296);
                                keysText[0] = '\uff4b';
                                keysText[1] = ' ';
                                pointsText[0] = '\uff1d';
                                pointsText[1] = '\u2002';
                                pointsText[2] = ' ';
                                for (int i = 0; i < 3; i++) {
                                    placesText[i << 2] = '\u2007';
                                    if (i < 2) {
                                        placesText[(i << 2) + 3] = '\u2002';
                                    }
                                }
                                waitingText[0] = '\uff37';
                                waitingText[3] = '\uff0f';
                                // The return of vibrate(0) serves as a support probe, and
                                // Disable-Vibrate switches it off.
                                vibrationSupported = getIntProperty("Disable-Vibrate", 0) == 0 && vibrate(0);
                                testMenu = getIntProperty("Test-Menu", 0) == 1;
                                thumbwheel = getIntProperty("Use-Thumbwheel", 0) == 1;
                                // Cleared only after every field is set, so applyLocaleGlyphs
                                // below can use them.
                                assetsPending = false;
                            }
                            applyLocaleGlyphs();
                        }
                        setState(4);
                        break done;
                    case 4:
                        synchronized (lock) {
                            // Karts load once; the flag is set again only when a track must load.
                            if (loadPending) {
                                loadKarts();
                                loadPending = false;
                            }
                        }
                        applyPrefs();
                        setState(5);
                        break done;
                    case 5:
                        // Waits 1500 ms after the splash was built.
                        if (System.currentTimeMillis() - splashStart > 1500L) {
                            if (localePending && localeCount > 1) {
                                setState(18);
                            } else {
                                setState(6);
                            }
                        }
                        break done;
                    case 6:
                        {
                            updateWidget(mainMenu, true);
                            if (demoMode) {
                                // Flag 256 or right soft ends demo mode. Otherwise demoTimer
                                // counts down, and at -1 the break falls through to setState(7).
                                if (!input.hasFlag(256) && !rightSoftPressed) {
                                    demoTimer--;
                                    if (demoTimer < 0) {
                                        break;
                                    }
                                    break done;
                                }
                                demoMode = false;
                                break done;
                            }
                            // Main menu. When a race is in progress, item 0 goes to the resume
                            // prompt in state 54.
                            if (handleSelect(0, true)) {
                                switch (mainMenu.getSelected()) {
                                    case 0:
                                        if (raceInProgress) {
                                            setState(54);
                                            break;
                                        }
                                        setState(7);
                                        break;
                                    case 1:
                                        setState(11);
                                        break;
                                    case 2:
                                        setState(12);
                                        break;
                                    case 3:
                                        setState(13);
                                        break;
                                    case 4:
                                        setState(14);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break done;
                        }
                    case 7:
                        {
                            updateWidget(mainMenu, true);
                            if (demoMode) {
                                // Demo mode picks the single-race mode without input.
                                gameMode = 27;
                                setState(8);
                                break done;
                            }
                            // Back goes to the resume prompt if a race is in progress.
                            if (handleSelect(raceInProgress ? 54 : 6, true)) {
                                raceInProgress = false;
                                switch (mainMenu.getSelected()) {
                                    case 0:
                                        gameMode = 27;
                                        setState(8);
                                        break;
                                    case 1:
                                        gameMode = 28;
                                        setState(8);
                                        break;
                                    case 2:
                                        gameMode = 29;
                                        setState(8);
                                        break;
                                    case 3:
                                        setState(38);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break done;
                        }
                    case 8:
                        {
                            updateWidget(kartGrid, true);
                            if (demoMode) {
                                // Demo mode picks a random kart.
                                kart = FixedMath.randomScaled(10);
                                setState(9);
                                break done;
                            }
                            // The panel follows the grid selection.
                            if (kart != kartGrid.getSelected()) {
                                kart = kartGrid.getSelected();
                                showKart(kart);
                            }
                            // Locked karts cannot be confirmed.
                            if (handleSelect(7, true) && kart < unlockedKarts) {
                                setState(9);
                            }
                            break done;
                        }
                    case 9:
                        {
                            updateWidget(mainMenu, true);
                            if (demoMode) {
                                // Demo mode picks a random track, derives its level and runs for
                                // 384 frames.
                                demoTimer = 384;
                                track = FixedMath.randomScaled(10);
                                level = track / 3;
                                setState(31);
                                break done;
                            }
                            if (keysToUnlock > 0) {
                                showKeys(mainMenu.getSelected());
                            }
                            allReady = true;
                            // The host keeps broadcasting the kart table and checks that every
                            // client has sent 3.
                            if (gameMode == 40) {
                                allReady = allRemotesInState(3);
                                handleClientMessages(2);
                            }
                            // Back on the host returns to its multiplayer kart grid (44).
                            if (handleSelect(gameMode == 40 ? 44 : 8, true)) {
                                level = mainMenu.getSelected();
                                // Series play starts at the level's first track.
                                track = level * 3;
                                if (level < 3) {
                                    if (gameMode == 28) {
                                        setState(31);
                                    } else {
                                        setState(10);
                                    }
                                } else if (bonusUnlocked) {
                                    if (allReady) {
                                        setState(31);
                                    } else {
                                        setState(50);
                                    }
                                }
                            }
                            break done;
                        }
                    case 10:
                        {
                            updateWidget(mainMenu, true);
                            // Shows the best time of the highlighted track as the selection moves.
                            showBestTime(track + mainMenu.getSelected());
                            allReady = true;
                            if (gameMode == 40) {
                                allReady = allRemotesInState(3);
                                handleClientMessages(2);
                            }
                            if (handleSelect(9, true)) {
                                track += mainMenu.getSelected();
                                if (allReady) {
                                    setState(31);
                                } else {
                                    setState(50);
                                }
                            }
                            break done;
                        }
                    case 11:
                        {
                            updateWidget(optionsMenu, true);
                            if (handleSelect(6, true)) {
                                switch (optionsMenu.getSelected()) {
                                    case 0:
                                        setState(15);
                                        break;
                                    case 1:
                                        setState(16);
                                        break;
                                    case 2:
                                        setState(17);
                                        break;
                                    case 3:
                                        setState(18);
                                        break;
                                    case 4:
                                        setState(19);
                                        break;
                                    case 5:
                                        setState(20);
                                        break;
                                    case 6:
                                        // Shown only with Test-Menu set; starts the demo chain
                                        // through state 7.
                                        demoMode = true;
                                        setState(7);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break done;
                        }
                    case 12:
                    case 13:
                        {
                            updateWidget(messageBox, true);
                            if (handleSelect(0, true)) {
                                setState(6);
                            }
                            break done;
                        }
                    case 14:
                        animateBackground();
                        // Select on the exit screen stops the game; back returns to the main menu.
                        if (handleSelect(6, false)) {
                            stop();
                        }
                        break done;
                    case 15:
                        // States 15 to 17 store the choice and apply it at once.
                        if (updateOption(optionsMenu, 1, 11)) {
                            applyPrefs();
                            setState(11);
                        }
                        break done;
                    case 16:
                        if (updateOption(optionsMenu, 2, 11)) {
                            applyPrefs();
                            if (midi != null) {
                                midi.play("/a.mid", true);
                            }
                            setState(11);
                        }
                        break done;
                    case 17:
                        if (updateOption(optionsMenu, 3, 11)) {
                            applyPrefs();
                            setState(11);
                        }
                        break done;
                    case 18:
                        // On a first run back is disabled and the choice leads to the main menu.
                        if (updateOption(optionsMenu, 4, localePending ? 0 : 11)) {
                            strings.loadPage(prefs[4]);
                            updateInfoTexts();
                            applyLocaleGlyphs();
                            if (localePending) {
                                setState(6);
                            } else {
                                setState(11);
                            }
                        }
                        break done;
                    case 19:
                        // Confirmation for erasing records.
                        animateBackground();
                        if (handleSelect(11, true)) {
                            clearInput();
                            // Clears the records in memory; stop() writes them out.
                            for (int i = 0; i < 10; i++) {
                                hasGhost[i] = false;
                                bestTimes[i] = 0;
                            }
                            for (int difficulty = 0; difficulty < 3; difficulty++) {
                                for (int group = 0; group < 4; group++) {
                                    bestKeys[difficulty][group] = -1;
                                }
                                for (int trackIndex = 0; trackIndex < 10; trackIndex++) {
                                    bestFinish[difficulty][trackIndex] = 0;
                                }
                            }
                            setState(11);
                        }
                        break done;
                    case 20:
                        {
                            updateWidget(optionsMenu, true);
                            if (handleSelect(11, true)) {
                                switch (optionsMenu.getSelected()) {
                                    case 0:
                                        setState(21);
                                        break;
                                    case 1:
                                        setState(22);
                                        break;
                                    case 2:
                                        setState(23);
                                        break;
                                    case 3:
                                        setState(24);
                                        break;
                                    case 4:
                                        setState(25);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break done;
                        }
                    case 21:
                        // Render choices are read when assets, karts and the view size are set up,
                        // so each change here only shows a notice (state 26).
                        if (updateOption(optionsMenu, 5, 20)) {
                            setState(26);
                        }
                        break done;
                    case 22:
                        if (updateOption(optionsMenu, 6, 20)) {
                            setState(26);
                        }
                        break done;
                    case 23:
                        if (updateOption(optionsMenu, 7, 20)) {
                            setState(26);
                        }
                        break done;
                    case 24:
                        if (updateOption(optionsMenu, 8, 20)) {
                            setState(26);
                        }
                        break done;
                    case 25:
                        animateBackground();
                        if (handleSelect(20, true)) {
                            clearInput();
                            // Forced reset of the render defaults.
                            applyRenderDefaults(true);
                            setState(26);
                        }
                        break done;
                    case 26:
                        animateBackground();
                        if (handleSelect(0, true)) {
                            clearInput();
                            setState(20);
                        }
                        break done;
                    case 27:
                        updateRace(true, false, false);
                        // The demo race lasts 384 frames, then the results show with the race
                        // finished.
                        if (demoMode) {
                            demoTimer--;
                            if (demoTimer < 0) {
                                demoTimer = 384;
                                setState(34);
                                race.finishRace();
                            }
                        }
                        break done;
                    case 28:
                        updateRace(true, false, false);
                        break done;
                    case 29:
                        // A ghost makes the HUD show places and drives player 1.
                        updateRace(hasGhost[track], true, hasGhost[track]);
                        break done;
                    case 30:
                        {
                            updateWidget(mainMenu, false);
                            if (handleSelect(0, false)) {
                                switch (mainMenu.getSelected()) {
                                    case 0:
                                        // A client asks the host to resume and stays paused until
                                        // host race frames arrive. Other modes resume directly
                                        // without rebuilding.
                                        if (gameMode == 39) {
                                            clientMessage[0] = 8;
                                        } else {
                                            scene.removeChild(mainMenu);
                                            state = gameMode;
                                        }
                                        if (midi != null) {
                                            midi.resume();
                                        }
                                        break;
                                    case 3:
                                        // Quitting on a client tells the host before returning to
                                        // the menu.
                                        if (gameMode == 39) {
                                            clientMessage[0] = 9;
                                            btClient.send();
                                        }
                                        setState(6);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // Network states keep messages flowing while paused.
                            switch (gameMode) {
                                case 39:
                                    handleHostMessage();
                                    break;
                                case 40:
                                    handleClientMessages(7);
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        }
                    case 31:
                        // The host sends player setup until every client acknowledges with 4, then
                        // sends the level and track and starts loading.
                        allReady = true;
                        if (gameMode == 40) {
                            if (allRemotesInState(4)) {
                                handleClientMessages(5);
                            } else {
                                handleClientMessages(4);
                                allReady = false;
                            }
                        }
                        if (allReady) {
                            // Marks the track for loading by setState(32).
                            loadPending = true;
                            setState(32);
                        }
                        break done;
                    case 32:
                        if (gameMode == 39) {
                            handleHostMessage();
                        }
                        // Select starts the race; demo mode starts it at once.
                        if (!demoMode && !input.hasFlag(48) && !leftSoftPressed) {
                            break done;
                        }
                        clearInput();
                        setState(gameMode);
                        if (midi != null) {
                            midi.resume();
                        }
                        break done;
                    case 33:
                        // Lap results render over the race, and single-device modes keep stepping
                        // it.
                        race.render(1);
                        switch (gameMode) {
                            case 39:
                                handleHostMessage();
                                break;
                            case 40:
                                handleClientMessages(6);
                                break;
                            default:
                                race.updateFrame(controls, true);
                                break;
                        }
                        titleBar.scroll(-1, 0);
                        arrowAnimator.tick();
                        // Select moves to the race results; a time trial saves its ghost and
                        // returns to the menu.
                        if (updateWidget(resultsBox, false)) {
                            clearInput();
                            switch (gameMode) {
                                case 27:
                                case 28:
                                case 39:
                                case 40:
                                    setState(34);
                                    break;
                                case 29:
                                    saveGhost();
                                    setState(6);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break done;
                    case 34:
                        race.render(2);
                        switch (gameMode) {
                            case 39:
                                handleHostMessage();
                                break;
                            case 40:
                                handleClientMessages(6);
                                break;
                            default:
                                race.updateFrame(controls, true);
                                break;
                        }
                        // Skipped if a message handler above changed the state this frame.
                        if (state == 34) {
                            int finished;
                            if ((finished = race.getFinishedCount()) > this.shownResults) {
                                // add a result line for each newly finished player
                                for (int position = this.shownResults; position < finished; position++) {
                                    int player = race.getKartAtPlace(position);
                                    char[] line = resultLines[position];
                                    int playerKart = players[player].kart;
                                    // Series races show no medal per race; medals appear in the
                                    // standings.
                                    boolean showMedal = gameMode != 28;
                                    int time = race.getLapTime(player, 2);
                                    line[0] = (char) (position + 8321);
                                    if (position < 3) {
                                        line[1] = (char) (ordinalBase + position);
                                    } else {
                                        line[1] = (char) (ordinalBase + 3);
                                    }
                                    line[3] = (char) (playerKart + 65313);
                                    setMedal(line, 5, showMedal ? position : -1);
                                    // The race time fills positions 7 to 14, then positions 9 and
                                    // 12 become separators.
                                    hud.fillDigitsAt(line, 7, time, 65296);
                                    line[12] = '\uff1a';
                                    line[9] = '\uff1a';
                                    int lineIndex = resultsBox.addText(line, 0, line.length);
                                    if (player == localPlayer) {
                                        resultsBox.setDecorator(lineIndex, selectedAnimator);
                                        if (gameMode == 28) {
                                            // Records the local place for this track within its
                                            // level, indexed 0 to 2.
                                            trackPlaces[track - level * 3] = position;
                                        }
                                    }
                                }
                                resultsBox.updateScrollFlags();
                                this.shownResults = finished;
                            }
                            titleBar.scroll(-1, 0);
                            arrowAnimator.tick();
                            selectedAnimator.tick();
                            if (demoMode) {
                                resultsBox.tick();
                                demoTimer--;
                                if (demoTimer < 0) {
                                    demoTimer = 48;
                                    setState(6);
                                }
                            } else if (gameMode != 39 && gameMode != 40) {
                                if (updateWidget(resultsBox, false)) {
                                    clearInput();
                                    // With all eight shown, a series goes on to points; otherwise
                                    // select calls race.finishRace().
                                    if (this.shownResults == 8) {
                                        if (gameMode == 28) {
                                            setState(35);
                                        } else {
                                            setState(6);
                                        }
                                    } else {
                                        race.finishRace();
                                    }
                                }
                            } else if (gameMode == 40) {
                                // Once all eight are in, the host shows continue instead of back.
                                if (this.shownResults == 8) {
                                    scene.removeChild(rightSoftLabel);
                                    scene.addChild(leftSoftLabel);
                                }
                                // Select after all results, or back at any time, sends the quit
                                // message to clients.
                                if (updateWidget(resultsBox, false) && this.shownResults == 8 || input.hasFlag(256) || rightSoftPressed) {
                                    clearInput();
                                    setState(53);
                                }
                            } else {
                                updateWidget(resultsBox, false);
                                if (input.hasFlag(256) || rightSoftPressed) {
                                    clearInput();
                                    setState(6);
                                }
                            }
                        }
                        break done;
                    case 35:
                        race.updateFrame(controls, true);
                        race.render(2);
                        // Adds a place every other frame: stateTimer 76 gives rank 2, and ranks 0
                        // to 7 fill over 16 frames.
                        rank = (80 - stateTimer) / 2;
                        if (rank < 8 && (80 - stateTimer) % 2 == 0) {
                            int player = race.getKartAtPlace(rank);
                            // Rewrites the line for that place with the kart's points from earlier
                            // races and the points this race adds.
                            formatResult(resultLines[rank], rank, players[player].kart, false, players[player].points, pointsTable[rank]);
                            resultsBox.updateScrollFlags();
                        }
                        titleBar.scroll(-1, 0);
                        arrowAnimator.tick();
                        selectedAnimator.tick();
                        stateTimer--;
                        if (updateWidget(resultsBox, false)) {
                            clearInput();
                            setState(36);
                        }
                        break done;
                    case 36:
                        race.updateFrame(controls, true);
                        race.render(2);
                        rank = (80 - stateTimer) / 2;
                        if (rank < 8 && (80 - stateTimer) % 2 == 0) {
                            int player = standings[rank].index;
                            // Medals show on the series' last track or on the bonus level. Only
                            // the first 12 characters, without the bonus column, are added.
                            int lineIndex = resultsBox.addText(formatResult(resultLines[rank], rank, players[player].kart, level >= 3 || track % 3 == 2, players[player].points, 0), 0, 12);
                            if (player == localPlayer) {
                                resultsBox.setDecorator(lineIndex, selectedAnimator);
                            }
                            resultsBox.updateScrollFlags();
                        }
                        titleBar.scroll(-1, 0);
                        arrowAnimator.tick();
                        selectedAnimator.tick();
                        stateTimer--;
                        if (updateWidget(resultsBox, false)) {
                            clearInput();
                            // track is incremented only for levels 0 to 2. After track 3 or 4 the
                            // next race loads; after track 5 the summary follows.
                            if (level < 3 && track++ % 3 < 2) {
                                setState(31);
                            } else {
                                setState(37);
                            }
                        }
                        break done;
                    case 37:
                        // Series summary: select returns to the main menu.
                        animateBackground();
                        selectedAnimator.tick();
                        if (handleSelect(0, true)) {
                            clearInput();
                            setState(6);
                        }
                        break done;
                    case 38:
                        {
                            updateWidget(mainMenu, true);
                            // Item 0 makes this device a client, item 1 the host, and item 2 shows
                            // help.
                            if (handleSelect(7, true)) {
                                switch (mainMenu.getSelected()) {
                                    case 0:
                                        gameMode = 39;
                                        setState(41);
                                        break;
                                    case 1:
                                        gameMode = 40;
                                        setState(42);
                                        break;
                                    case 2:
                                        setState(48);
                                        break;
                                    default:
                                        break;
                                }
                            }
                            break done;
                        }
                    case 39:
                        {
                            // A client race only mirrors the host. It renders and tracks laps
                            // while race frames arrive through handleHostMessage.
                            race.getKartInfo(raceStatus, localPlayer);
                            if (raceStatus[2] != lapsDone) {
                                checkLapTime();
                            }
                            race.render(0);
                            playRaceEffects();
                            // Ends only once the last lap time has arrived from the host.
                            if (raceStatus[2] >= 3) {
                                if (lapsDone > 0) {
                                    if (race.getLapTime(localPlayer, lapsDone - 1) > 0) {
                                        setState(33);
                                    }
                                } else {
                                    System.out.println("lastLaps is zero!!!");
                                }
                            }
                            // Each frame the client sends either its input (6) or a pause request
                            // (7).
                            if (!input.hasFlag(256) && !rightSoftPressed) {
                                clientMessage[0] = 6;
                                clientMessage[4] = (byte) input.flags;
                            } else {
                                clientMessage[0] = 7;
                            }
                            handleHostMessage();
                            break done;
                        }
                    case 40:
                        {
                            race.getKartInfo(raceStatus, localPlayer);
                            if (raceStatus[2] != lapsDone) {
                                checkLapTime();
                            }
                            race.render(0);
                            playRaceEffects();
                            if (raceStatus[2] >= 3 && race.getLapTime(localPlayer, lapsDone - 1) > 0) {
                                setState(33);
                            }
                            if (input.hasFlag(256) || rightSoftPressed) {
                                clearInput();
                                setState(30);
                            }
                            handleClientMessages(6);
                            break done;
                        }
                    case 41:
                        {
                            animateBackground();
                            handleSelect(38, true);
                            // Client side: Bluetooth state 0 counts stateTimer down to the timeout
                            // screen, and state 2 reads host messages.
                            switch (btClient.getState()) {
                                case 0:
                                    if (stateTimer-- < 0) {
                                        setState(47);
                                    }
                                    break;
                                case 2:
                                    handleHostMessage();
                                    break;
                                default:
                                    break;
                            }
                            break done;
                        }
                    case 42:
                        {
                            animateBackground();
                            handleSelect(38, true);
                            // Host side: state 0 times out, 1 keeps searching and 2 means clients
                            // are matched.
                            switch (btServer.getState()) {
                                case 0:
                                    if (stateTimer-- < 0) {
                                        setState(47);
                                    }
                                    break;
                                case 1:
                                    break;
                                case 2:
                                    {
                                        // tell each client its player index and wait for all to answer
                                        remoteCount = btServer.getMatched();
                                        hostMessage[0] = 1;
                                        int acknowledged = 0;
                                        for (int client = 0; client < remoteCount; client++) {
                                            hostMessage[2] = (byte) (client + 1);
                                            btServer.sendTo(client);
                                            // A client echoes its index in byte 2 of its reply,
                                            // and the -1 set in state 38 keeps old replies from
                                            // counting.
                                            if (incomingMessages[client][2] > 0) {
                                                acknowledged++;
                                            }
                                        }
                                        // Every client has acknowledged, so the host moves to its
                                        // kart grid.
                                        if (acknowledged == remoteCount) {
                                            setState(44);
                                        }
                                        break done;
                                    }
                                default:
                                    break done;
                            }
                            // Shows how many clients are active while searching.
                            waitingSprite.setText(putTwoDigits(waitingText, 1, btServer.countActive()));
                            break done;
                        }
                    case 43:
                        {
                            updateWidget(kartGrid, true);
                            if (kart != kartGrid.getSelected()) {
                                kart = kartGrid.getSelected();
                                showKart(kart);
                            }
                            // A client only asks for a kart; the host's table decides who gets it.
                            if (handleSelect(38, true) && kart < unlockedKarts) {
                                clientMessage[0] = 2;
                                clientMessage[4] = (byte) kart;
                                kartChosen = true;
                            }
                            handleHostMessage();
                            markTakenKarts();
                            // Moves on once the host's table shows a kart for this player.
                            if (kartChosen && players[localPlayer].kart >= 0) {
                                setState(45);
                            }
                            break done;
                        }
                    case 44:
                        {
                            updateWidget(kartGrid, true);
                            if (kart != kartGrid.getSelected()) {
                                kart = kartGrid.getSelected();
                                showKart(kart);
                            }
                            // The host picks directly and moves on only if nobody took the kart
                            // first.
                            if (handleSelect(38, true) && kart < unlockedKarts && pickKart(localPlayer, kart)) {
                                setState(9);
                            }
                            handleClientMessages(2);
                            markTakenKarts();
                            break done;
                        }
                    case 45:
                        animateBackground();
                        kartGrid.tick();
                        if (handleSelect(43, true)) {
                            // Select sends ready (3) and waits in state 49; back reopens the kart
                            // choice.
                            if (hostMessage[0] != 3) {
                                setState(49);
                                clientMessage[0] = 3;
                            }
                        } else {
                            handleHostMessage();
                        }
                        markTakenKarts();
                        break done;
                    case 46:
                    case 47:
                        animateBackground();
                        if (handleSelect(0, true)) {
                            setState(38);
                        }
                        break done;
                    case 48:
                        {
                            updateWidget(messageBox, true);
                            if (handleSelect(0, true)) {
                                setState(38);
                            }
                            break done;
                        }
                    case 49:
                        {
                            animateBackground();
                            handleHostMessage();
                            // Losing the link while waiting shows the connection-lost message.
                            if (btClient.getState() != 2) {
                                setState(46);
                                break done;
                            }
                            handleSelect(38, true);
                            break done;
                        }
                    case 50:
                        {
                            animateBackground();
                            // Moves on once every client is ready.
                            if (allRemotesInState(3)) {
                                setState(31);
                            } else {
                                handleClientMessages(2);
                            }
                            handleSelect(38, true);
                            break done;
                        }
                    case 51:
                    case 52:
                        // Paused results on the host keep broadcasting pause and animating the
                        // title.
                        handleClientMessages(7);
                        titleBar.scroll(-1, 0);
                        arrowAnimator.tick();
                        selectedAnimator.tick();
                        break done;
                    case 53:
                        hostMessage[0] = 9;
                        // Sends quit again each frame until send() returns 0.
                        if (btServer.send() == 0) {
                            setState(6);
                        }
                        break done;
                    case 54:
                        {
                            updateWidget(mainMenu, true);
                            if (handleSelect(6, true)) {
                                switch (mainMenu.getSelected()) {
                                    case 0:
                                        // Resumes the race by adding its view back without
                                        // restarting it, and skips one repaint.
                                        skipRepaint = true;
                                        showRace();
                                        showRaceHud();
                                        renderer.onResume();
                                        playTrackMusic();
                                        state = gameMode;
                                        break;
                                    case 1:
                                        // Item 1 falls through to setState(7) and starts a new
                                        // game.
                                        break states;
                                    default:
                                        break;
                                }
                            }
                            break done;
                        }
                    default:
                        break done;
                }
                // Reached by break states, or by a plain break inside the state switch.
                setState(7);
            }
            if (midi != null) {
                midi.tick();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            lastError = e;
            if (state != 1) {
                setState(1);
            }
        }
        // serviceRepaints waits for the paint, so each step is drawn before run() returns.
        if (!skipRepaint) {
            repaint();
            serviceRepaints();
            return;
        }
        skipRepaint = false;
    }

    /** Marks each kart already taken by a player with that player's number. */
    private void markTakenKarts() {
        // Cleared first so released karts lose their mark; each mark is a glyph offset by player
        // number.
        kartGrid.clearMarks();
        for (int i = 0; i < 8; i++) {
            int taken;
            if ((taken = players[i].kart) >= 0) {
                kartGrid.mark(taken, (char) (i + 8321));
            }
        }
    }

    /**
     * True when every matched client's last message has the given type; with no clients it is
     * true.
     */
    private boolean allRemotesInState(int messageType) {
        for (int client = 0; client < remoteCount; client++) {
            if (incomingMessages[client][0] != messageType) {
                return false;
            }
        }
        return true;
    }

    /** Client side: acts on the latest message from the host and sends the reply. */
    private synchronized void handleHostMessage() {
        // Runs on the client for every message type. Case 9 returns after its own send; all others
        // then reply with clientMessage.
        switch (hostMessage[0]) {
            case 1:
                // An index outside the player table is ignored.
                if (hostMessage[2] < 0 || hostMessage[2] >= players.length) {
                    break;
                }
                // The index also goes back in byte 2 as the acknowledgement the host counts.
                localPlayer = hostMessage[2];
                clientMessage[2] = (byte) localPlayer;
                System.out.println("Player index: " + localPlayer);
                if (state != 43) {
                    setState(43);
                }
                break;
            case 2:
                for (int i = 0; i < 8; i++) {
                    byte hostKart = hostMessage[i + 4];
                    // Only -1 or a valid kart index is copied, so a bad byte cannot index the kart
                    // tables.
                    if (hostKart == -1 || isKartIndex(hostKart)) {
                        players[i].kart = hostKart;
                    }
                }
                break;
            case 4:
                {
                    // Replying 4 tells the host this client has read the setup.
                    clientMessage[0] = 4;
                    int offset = 4;
                    for (int i = 0; i < 8; i++) {
                        offset = players[i].readState(hostMessage, offset);
                    }
                    break;
                }
            case 5:
                // A level or track outside the tables is ignored.
                if (hostMessage[4] < 0 || hostMessage[4] >= bestKeys[0].length || hostMessage[5] < 0 || hostMessage[5] >= bestTimes.length) {
                    break;
                }
                clientMessage[0] = 5;
                level = hostMessage[4];
                track = hostMessage[5];
                System.out.println("Network request to load: " + track + "(level: " + level + ")");
                // The first load request moves the client to loading, and repeats are ignored.
                if (state != 31 && state != 32 && state != 39) {
                    setState(31);
                }
                break;
            case 6:
                {
                    // Host race frames end a local pause without a rebuild.
                    if (state == 30) {
                        scene.removeChild(mainMenu);
                        state = gameMode;
                    }
                    // The first race frame starts the client race; later frames carry the race
                    // data.
                    if (state != 39 && state != 33 && state != 34) {
                        setState(39);
                        break;
                    }
                    // The host's countdown drives the client's digits while it is above -32.
                    countdown = hostMessage[4];
                    if (countdown > -32) {
                        tickCountdown(true);
                    }
                    // The race state follows the countdown from byte 5, in the layout saveState
                    // wrote.
                    race.loadState(hostMessage, 5);
                    race.notifyListener();
                    break;
                }
            case 7:
                // Pauses a running client race when the host asks.
                if (state == 39) {
                    setState(30);
                }
                break;
            case 9:
                {
                    clientMessage[0] = 9;
                    btClient.send();
                    setState(6);
                    return;
                }
            default:
                break;
        }
        // More than five failed sends end the session.
        if (!btClient.send() && btClient.getFailureCount() > 5) {
            setState(46);
        }
    }

    /** Host side: acts on every client's latest message, then sends the given message to all. */
    private synchronized void handleClientMessages(int action) {
        // Runs on the host. It first acts on every client's last message, then sends one message
        // of its own chosen by action.
        for (int client = 0; client < remoteCount; client++) {
            byte value = incomingMessages[client][4];
            switch (incomingMessages[client][0]) {
                case 2:
                    {
                        if (isKartIndex(value)) {
                            pickKart(client + 1, value);
                        }
                        break;
                    }
                case 6:
                    // Client c's input goes to slot c+1; slot 0 is the host.
                    remoteInputs[client + 1] = value;
                    break;
                case 7:
                    // A pause request on a results screen moves to 51 or 52, which remember which
                    // screen to return to.
                    switch (state) {
                        case 30:
                        case 51:
                        case 52:
                            break;
                        case 33:
                            setState(51);
                            break;
                        case 34:
                            setState(52);
                            break;
                        default:
                            setState(30);
                            break;
                    }
                    break;
                case 8:
                    // Resume returns to the race, or to the results screen the pause came from.
                    switch (state) {
                        case 30:
                            scene.removeChild(mainMenu);
                            state = gameMode;
                            break;
                        case 51:
                            state = 33;
                            break;
                        case 52:
                            state = 34;
                            break;
                        default:
                            break;
                    }
                    break;
                case 9:
                    remoteInputs[client + 1] = -1;
                    break;
                default:
                    break;
            }
        }
        // Action 2 sends the kart table, 4 player setup, 5 level and track, 6 a race step, 7 pause
        // and 9 quit; other values send nothing.
        switch (action) {
            case 2:
                for (int i = 0; i < 8; i++) {
                    hostMessage[i + 4] = (byte) players[i].kart;
                }
                hostMessage[0] = 2;
                sendToClients();
                return;
            case 4:
                {
                    int offset = 4;
                    for (int i = 0; i < 8; i++) {
                        offset = players[i].writeState(hostMessage, offset);
                    }
                    hostMessage[0] = 4;
                    sendToClients();
                    return;
                }
            case 5:
                hostMessage[4] = (byte) level;
                hostMessage[5] = (byte) track;
                hostMessage[0] = 5;
                sendToClients();
                return;
            case 6:
                {
                    // The host's own input goes in slot 0.
                    remoteInputs[0] = input.flags;
                    // On the start tick, any player holding input is marked as having jumped the
                    // start.
                    if (countdown > -16 && tickCountdown(true)) {
                        for (int i = 0; i <= remoteCount; i++) {
                            jumpedStart[i] = remoteInputs[i] != 0;
                        }
                    }
                    // The host steps the race for every player, clients included, from their last
                    // input.
                    if (countdown <= 0) {
                        for (int i = 0; i <= remoteCount; i++) {
                            setControl(i, race.getKartStat(2, i), remoteInputs[i]);
                        }
                        race.updateFrame(controls, true);
                    }
                    // The host stops ticking the countdown at -16, so it stays between 48 and -16
                    // and fits in a byte.
                    hostMessage[4] = (byte) countdown;
                    // The race state follows from byte 5.
                    race.saveState(hostMessage, 5);
                    hostMessage[0] = 6;
                    sendToClients();
                    return;
                }
            case 7:
                hostMessage[0] = 7;
                sendToClients();
                return;
            case 9:
                hostMessage[0] = 9;
                sendToClients();
                break;
            default:
                break;
        }
    }

    /**
     * A positive count from send() resets the failure run.
     */
    private synchronized void sendToClients() {
        if (btServer.send() > 0) {
            sendFailures = 0;
            return;
        }
        if (++sendFailures > 5) {
            setState(46);
        }
    }

    /**
     * Valid karts are 0 to 9, the rows of kartStats.
     */
    private boolean isKartIndex(int kartIndex) {
        return kartIndex >= 0 && kartIndex < kartStats.length;
    }

    /** Gives the kart to the player if nobody has it yet; returns whether the player now has it. */
    private boolean pickKart(int player, int kartIndex) {
        // Checks every player, the picker included, so picking one's own kart again still
        // succeeds.
        boolean free = true;
        for (int i = 0; i < 8; i++) {
            if (this.players[i].kart == kartIndex) {
                free = false;
                break;
            }
        }
        if (free) {
            System.out.println("Player " + player + " picked: " + kartIndex);
            players[player].kart = kartIndex;
        }
        // True when the player now holds the kart: asking for kart 3 while another player has it
        // returns false.
        if (players[player].kart == kartIndex) {
            return true;
        }
        return false;
    }

    /**
     * Only record 1 is used. It is added on the first write and overwritten later, and the store
     * is closed either way.
     */
    private static boolean writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true)).getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            return true;
        } catch (Exception e) {
            // Any failure returns false.
            return false;
        } finally {
            closeRecord(store);
        }
    }

    private static byte[] readRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            // A null buffer is sized to the stored record; a given buffer is filled in place.
            if (data == null) {
                data = new byte[store.getRecordSize(1)];
            }
            store.getRecord(1, data, 0);
        } catch (Exception e) {
        } finally {
            closeRecord(store);
        }
        // On any failure the buffer comes back unchanged.
        return data;
    }

    private static void closeRecord(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {}
    }

    public final void start() {
        running = true;
    }

    /**
     * Going to the background stops the music and pauses any running race; a client race first
     * tells the host.
     */
    protected final void hideNotify() {
        if (midi != null) {
            midi.release(true);
        }
        switch (state) {
            case 39:
                {
                    clientMessage[0] = 7;
                    btClient.send();
                }
                // falls through
            case 27:
            case 28:
            case 29:
            case 40:
                clearInput();
                setState(30);
                break;
            default:
                break;
        }
    }

    /**
     * Asks the MIDlet to come back to the foreground.
     */
    protected final void showNotify() {
        midlet.resumeRequest();
    }

    /**
     * Ends any session and the music, then saves: prefs only when their checksum no longer
     * matches, every other record each time.
     */
    public final void stop() {
        running = false;
        System.out.println("Stopping game");
        if (bluetoothAvailable) {
            btClient.close();
            btServer.stop();
        }
        if (midi != null) {
            midi.release(true);
        }
        // Writing the new checksum to byte 0 first lets the saved record pass the check on the
        // next start.
        if (prefs[0] != checksum(prefs)) {
            prefs[0] = checksum(prefs);
            writeRecord("prefs", prefs);
            System.out.println("Saving prefs");
        }
        // One boolean byte per track, matching the 10-byte read in the constructor.
        byte[] trials = new byte[10];
        int offset = 0;
        for (int i = 0; i < 10; i++) {
            ByteCodec.putBoolean(trials, offset++, hasGhost[i]);
        }
        writeRecord("trials", trials);
        byte[] best = new byte[20];
        offset = 0;
        for (int i = 0; i < 10; i++) {
            ByteCodec.putShort(best, offset, this.bestTimes[i]);
            offset += 2;
        }
        writeRecord("best", best);
        // Same matrix layouts the constructor reads: 12 and 30 bytes.
        writeRecord("keys", ByteCodec.putByteMatrix(new byte[12], 0, bestKeys, 3, 4));
        writeRecord("finish", ByteCodec.putByteMatrix(new byte[30], 0, bestFinish, 3, 10));
    }

    public final boolean isRunning() {
        return running;
    }

    /** Checksum over all bytes but the first, which holds the stored checksum. */
    private static byte checksum(byte[] data) {
        // Runs from the last byte down to byte 1, so byte 0 never counts.
        int hash = 255;
        for (int i = data.length - 1; i > 0; i--) {
            // For prefs the first step gives prefs[8], because hashTable[255] is 0. If prefs[8] is
            // 2, the next step gives prefs[7] XOR 15.
            hash = data[i] & 0xff ^ hashTable[hash] & 0xff;
        }
        return (byte) hash;
    }
}
