/*
 * Runs a heightmap flight game on a MIDP GameCanvas, with nearly all state held in static fields
 * shared by the key-event thread and the game thread that startThread starts. Key handlers only
 * set inputs or write a requested screen into state. run() turns that request into command, frees
 * the old screen with releaseScreen, builds the new one with handleScreen and plays a cell wipe
 * between two captured images. During flight each tick runs updateFlight, collectVisibleSprites
 * and renderTerrain, which fill the 132 by 81 frameBuffer; paintScreen then draws sprites, overlay
 * and cockpit around it. Assets come from packed palette and run-length resources, and progress is
 * kept in one RecordStore record through saveGame and loadGame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public final class FlightCanvas extends GameCanvas implements Runnable
{
    /**
     * Milliseconds each logo stays up in run(): 1500 when its image loads and 0 when it does not.
     * Before the main loop it becomes 2000, the pause of the splash screen.
     */
    private static long          splashDelay;
    /**
     * Indexes into hudLabels for the soft key captions, -1 for none. releaseScreen clears both,
     * and handleScreen sets them for the screen it builds.
     */
    private static byte          leftSoftkey;
    private static byte          rightSoftkey;
    /**
     * Screen now shown. handleScreen sets it last, so during a transition it still names the old
     * one. Values in use: 0 briefing, 1 flight, 10 result, 20 after a failure, 30 and 40 finished,
     * 100 splash, 109 between missions, 110 main menu, and 115 before the first transition.
     */
    public static byte             screen;
    /**
     * Transition phase read by run(): 111 idle, 40 build the next screen on the coming tick, 80
     * wipe running. keyPressed takes input only at 111.
     */
    public static byte             phase;
    /**
     * Requested screen, written by key handlers and by run() itself; 111 means nothing is pending.
     * run() copies it to command and puts 111 back when it starts a transition.
     */
    public static byte             state;
    /**
     * Target of the transition in progress. It differs from screen from the moment run() sets it
     * until handleScreen finishes, and paintScreen draws the loading view while they differ.
     */
    public static byte             command;
    public static int              heading              = 0;      // current heading angle 0-360
    public static byte             compassSector        = 0;      // compass sector (0-15)
    /**
     * Set to 132 by 176 in the constructor. frameBuffer, the 81-row view and the fixed HUD offsets
     * all assume this size.
     */
    public static int              screenWidth;
    public static int              screenHeight;
    public static boolean          needRedraw;
    public static boolean          hudDirty;
    /**
     * 4096 / screenWidth, which is 31 here. castRayRow multiplies a row's span by it and shifts
     * right by 11, cutting the span into about rayCount steps.
     */
    public static int              scaleFactor;
    /**
     * One terrain ray per two screen columns, so 66 rays; castRayRow writes two pixels per ray.
     */
    public static int              rayCount;
    /**
     * Aircraft position in fixed point. Shifting right by 8 gives map units, as used for objects
     * and scenery, and shifting by 12 gives terrain cells, so one cell is 16 map units.
     */
    public static int              posX;
    public static int              posY;
    /**
     * Held state of the steering keys, -1, 0 or 1. keyPressed sets them, and keyReleased and
     * hideNotify clear them.
     */
    public static byte             yawInput;
    public static byte             pitchInput;
    public static byte             throttleInput;
    /**
     * Latched copies of the inputs. handleGameKey sets them on press and updateFlight clears them
     * at the end of a tick, so a key pressed and released between two ticks still acts once.
     */
    public static byte             lastYaw;
    public static byte             lastPitch;
    public static byte             lastThrottle;
    /**
     * Degrees turned per tick while a yaw key is held. It starts at 2, grows by one a tick up to
     * 10, and drops back to 2 when no yaw is latched.
     */
    public static byte             turnRate;
    /**
     * forwardSpeeds[speedIndex]; 0 means hovering, which changes banking and altitude rules.
     */
    public static byte             forwardSpeed;
    /**
     * 0..10, stepped by the pitch keys. It indexes forwardSpeeds and clearanceTable and moves the
     * speed gauge needle.
     */
    public static byte             speedIndex;
    /**
     * Nonzero freezes flight. checkMissionComplete sets 20 and a lost game sets -20. run() moves
     * it one step toward zero each tick and requests the result screen at ±1, whose key -1 then
     * reads the sign.
     */
    public static byte             menuTimer;
    /**
     * Glyph codes of the centred HUD text, taken from message(); shown while menuTimer or
     * messageTimer is nonzero.
     */
    public static byte[]           hudMessage;
    public static byte             messageTimer;
    /**
     * Flight time in ms, added each flight tick from lastTickMs; saved with the game and shown as
     * hh:mm:ss on the result screen.
     */
    public static int              elapsedMs;
    public static long             lastTickMs;
    public static long             lastFrameMs;
    /**
     * Graphics of the canvas buffer; hideNotify sets it to null and showNotify fetches it again.
     */
    public static Graphics         screenGraphics;
    /**
     * 132 by 81 pixels (10692 ints) with a row stride of 132. Terrain, sprites and the overlay are
     * written here, and paintScreen draws it at y 29.
     */
    public static int[]            frameBuffer;         // back buffer pixel array
    public static byte[]           terrainData;              // terrain heightmap
    /**
     * 32 by 32 index tables sampled by castRayRow: A colours land, B colours water, and C supplies
     * the blend nibbles for both.
     */
    public static byte[]           tileMapA;                   // terrain tile map
    public static byte[]           tileMapB;
    public static byte[]           tileMapC;
    /**
     * Sky image as palette indices, 360 columns wide and read for rows 0..99; renderTerrain
     * mirrors it past either end.
     */
    public static byte[]           skyIndex;
    public static short            headingShort;
    /**
     * Horizon shift in rows at the left end (bankAngle) and right end (pitchAngle) of the view,
     * each kept within -15..15. updateRayOffsets interpolates between them.
     */
    public static short            bankAngle;
    public static short            pitchAngle;
    /**
     * Base screen row of the horizon: 25 minus four times forwardSpeed, plus 3 on alternate ticks
     * of fireShake.
     */
    public static short            horizonOffset;
    /**
     * Per-ray row offset from updateRayOffsets, which tilts both the terrain rows and the sprite
     * rows.
     */
    public static int[]            rayOffsets;
    public static boolean          hasVisibleSprites;
    /**
     * Aircraft height on the terrain's scale, where larger values are lower. Throttle moves it by
     * 8, adjustAltitude keeps it clear of the ground, and updateFlight caps it at 220.
     */
    public static short            altitude;
    /**
     * Slot numbers of the sprites to draw this frame, -1 after the last one, ordered far to near
     * by collectVisibleSprites.
     */
    public static byte[]           visibleSprites;
    /**
     * Per slot, half the distance snapped to a rowSteps entry; renderTerrain records the terrain
     * tops for a sprite when it casts that row.
     */
    public static int[]            spriteDistances;
    /**
     * Distances of the terrain rows, which must ascend. renderTerrain casts entries from index 1,
     * and the sprite snap in collectVisibleSprites uses index 0 as its lowest bound.
     */
    public static byte[]           rowSteps;
    public static short[][]        weaponSettings;
    /**
     * Ticks left before the next shot. While it runs the crosshair blinks and checkMissionComplete
     * decides nothing.
     */
    public static byte             fireLockout;
    public static byte             weapon;
    public static boolean          showAim;                 // crosshair visibility, blinks while firing
    public static Image            crosshairImage;
    /**
     * 127 and 127 << 7, set by loadLevel. Terrain lookups wrap on a 128 by 128 grid, with yMask
     * keeping a row offset rather than a row number.
     */
    public static short            xMask;
    public static short            yMask;
    public static short            mapWidth;
    /**
     * Limits on posX and posY in position units; updateFlight refuses moves beyond them or below
     * zero.
     */
    public static int              mapMaxX;
    public static short            mapHeight;
    public static int              mapMaxY;
    /**
     * Per ray, the topmost screen row not yet painted. It starts at 80, the bottom row, and falls
     * as nearer terrain fills the column.
     */
    public static int[]            rayDepth;
    /**
     * Per ray, the height of the previous terrain sample, -1 before the first one; castRayRow
     * interpolates from it to the new sample.
     */
    public static short[]          rayShade;
    /**
     * Per ray, the position of the previous sample, where castRayRow's texture interpolation
     * starts.
     */
    public static int[]            rayStartX;
    public static int[]            rayStartY;
    /**
     * Three 0..255 channels for one terrain pixel: index 2 red, 1 green, 0 blue.
     */
    public static int[]            colorScratch;
    /**
     * Water scroll offset 0..31, advanced by 2 each renderTerrain call.
     */
    public static byte             waveOffset;
    /**
     * Per scenery slot, 13 shorts: [2] height, [3] distance, [4] and [5] image size, [6] and [7]
     * screen width and height, [8] top row, [9] centre column, [10] image index, [11] angle.
     */
    public static short[][]        spriteData;
    public static byte[][]         spriteFramesList;
    /**
     * Scenery image sizes, narrowed from shorts to bytes when read.
     */
    private static byte[]          spriteW;
    private static byte[]          spriteH;
    private static byte            spriteCount;
    /**
     * Per scenery slot: map-unit x, y and the image index 0..4. Saved with the game.
     */
    private static int[][]         spritePositions;
    private static int[]           spritePalette;
    /**
     * Frames per enemy type. Types 0 and 1 both come from the type 0 file, nine frames each.
     */
    private static byte[][][]      spriteAnims;
    /**
     * Per map object, 18 shorts: [0] shot timer, [2] height, [3] distance (-1 when unseen), [4]
     * frame, [5] direction 0..15, [6..9] screen box, [10] type, [11] angle, [12] health, [13] hit
     * tick count, [14] state (1 active, 2 hit, 3 dead, -1 skipped), [15] red tint flag, [16] and
     * [17] path position.
     */
    private static short[][]       entityStates;
    /**
     * Per enemy type: starting health, a value copied into state [1], and the score for a kill.
     */
    private static short[][]       entityParams;
    /**
     * Terrain tops behind each column of an enemy or scenery sprite, filled by renderTerrain;
     * drawSprite hides sprite rows below them.
     */
    private static short[][]       entityBars;
    private static short[][]       spriteBars;
    private static short[][]       frameWidths;
    private static short[][]       frameHeights;
    /**
     * Kills per enemy type 0..5; buildResultLines folds type 1 into type 0.
     */
    private static short[]         killCounts;
    private static byte            killTotal;
    private static short           scoreTotal;
    /**
     * Per object: x and y in map units, a byte (a direction, or for type 2 its path index) and the
     * type. After sortMapObjects the types 4 and 5 sit at the end.
     */
    private static int[][]         mapObjects;
    /**
     * Enemy types whose sprite files this mission loads, chosen by loadMap from missionIndex;
     * loadEnemySprites loads all six when it is null.
     */
    private static byte[]          levelIds;
    /**
     * Frame order for type 5's four-step cycle. hitTest sets step 4 on a kill, which plays frame
     * 3.
     */
    private static byte[]          animSeq              = new byte[] { 0, 1, 2, 1, 3 };
    /**
     * Type 5 objects picked up, and how many exist; mission 0 is won when the two match.
     */
    private static int             itemsCollected;
    private static int             itemCount;
    /**
     * Unpacked paths for type 2 objects, as pairs of (tick count, direction) nibbles.
     */
    private static byte[][]        enemyPaths;
    /**
     * Landing point in map units: the mean of the four type 4 markers, recomputed by updateEnemies
     * each tick.
     */
    private static int             targetX;
    private static int             targetY;
    private static byte[][]        bitmapsB;
    /**
     * Per projectile slot, 15 shorts: [1] lifetime, [2] height, [3] distance, [4] frame, [5]
     * direction, [6..9] screen box, [10], [13] and [11] steps in y, x and height, [12] age. A [0]
     * of -1 marks a row not yet used.
     */
    private static short[][]       entityPhysics;
    private static short[]         bmpWidths;
    private static short[]         bmpHeights;
    /**
     * Projectile slots plus one: two player shots, one shot per enemy, then the explosion slot.
     */
    private static byte            entityCount;
    private static int[]           paletteB;
    /**
     * Per projectile slot, x and y in position units (map units << 8).
     */
    private static int[][]         entityPos;
    /**
     * 0 asks updateFlight to test the crosshair for a hit; -1 when no test is pending.
     */
    private static byte            crosshairShot;
    /**
     * Set when a shot finds no rounds; updateFlight then adds one round per tick until capacity is
     * reached.
     */
    private static boolean         reloading;
    /**
     * Held state of the fire keys (53 and -26); strafeCopy is its latched copy, treated like
     * lastYaw.
     */
    private static byte            strafeInput;
    private static byte            strafeCopy;
    /**
     * Ticks of view shake after a shot, counted down from 6.
     */
    private static byte            fireShake;
    /**
     * Slot table for everything drawable: scenery, projectiles, the explosion, then one entry per
     * map object. -1 means free or hidden; otherwise it holds the row in the slot's own array, and
     * 0 for the explosion.
     */
    private static byte[]          entityMap;
    private static byte[][]        bitmapsE;
    /**
     * The explosion: [0] and [1] map-unit position, [2] height, [10] frame 0..3, [11] palette, 1
     * for a splash. A new array is made for each explosion.
     */
    private static short[]         projectile;
    private static short[]         bmpHeights2;
    private static short[]         bmpWidths2;
    private static int[][]         palettes;
    /**
     * Set when a hit kills an enemy; drawSprites then draws the explosion over any enemy still in
     * its hit state.
     */
    private static boolean         hitFlag;
    private static Image[]         hudImages;
    private static short[][]       compassPoints;
    private static short[][]       gaugePoints;
    /**
     * 0..255; applyDamage keeps it in that range. Shown in percent and folded into damageColor.
     */
    private static short           health;
    /**
     * Mission 0..2. It picks the mission file, levelIds, the briefing text and the win rule.
     */
    private static byte            missionIndex;
    /**
     * Counts toward zero from 10 after damage and from -10 after a pickup. On odd values the view
     * shifts a pixel and drawHealthOverlay runs.
     */
    private static byte            damageTimer;
    /**
     * Ground sample of the latest probe in updateFlight, capped at 190. adjustAltitude reads it,
     * and drawAmmo shows its gap to altitude.
     */
    private static short           groundHeight;
    private static byte[][]        finishedLines;
    /**
     * Attitude indicator corners: x 13, 45, 45, 13 followed by y 120, 120, 152, 152.
     */
    private static int[]           horizonQuad;
    /**
     * 15 by 21 palette-indexed icon drawn beside the item counter; index 0 is skipped as empty.
     */
    private static byte[]          counterIcon;
    private static int[]           counterIconPalette;
    /**
     * 20 rows of 54 pixels, rewritten to 0 and 1 by loadHud.
     */
    private static byte[]          damageMask;
    /**
     * 76 pixels wide, rewritten to 0 and 1 by loadHud. Digits sit at 6 * digit, and two more
     * glyphs at 60 and 65.
     */
    private static byte[]          glyphMask;
    /**
     * Overlay colour from applyDamage: health 255 gives pure green, 0 gives pure red, both opaque.
     */
    private static int             damageColor;
    /**
     * Keeps message 4 from showing again until the mission is won.
     */
    private static boolean         goalMessageShown;
    /**
     * Ten 11 by 13 cells for the menu and loading bar, built by fillBarCell.
     */
    private static int[][]         barCells;
    /**
     * Icon sheet 48 pixels wide: six 8-wide icons per row, each row 11 high.
     */
    private static int[]           iconAtlas;
    /**
     * One 11 by 13 bar cell from /g.s; fillBarCell stretches its rows.
     */
    private static int[]           barCell;
    /**
     * barCell blended 80/20 with white by buildDimmedBar, drawn for loading cells already done.
     */
    private static int[]           dimmedBarCell;
    /**
     * Menu animation step: 12 at the start, 4 less each tick, negative when idle.
     */
    private static byte            menuAnimStep;
    /**
     * Previous menu entry for the roll animation; -2 while the menu opens and -1 while it closes
     * after a choice.
     */
    private static byte            prevMenuItem;
    private static byte[][]        menuLines;
    private static Image           backgroundImage;
    private static int[]           fontPixels;
    private static byte[]          charWidths;
    private static short[]         charX;
    /**
     * Main menu entry 0..4; entry 1 continues a game.
     */
    private static byte            menuSelection;
    /**
     * True while there is a mission in progress to continue; saveGame writes the world only then.
     */
    private static boolean         hasSave;
    /**
     * True while the world tables hold a loaded mission. The loaders then keep those tables
     * instead of rebuilding them, as when continuing from a save.
     */
    private static boolean         levelLoaded;
    /**
     * Signed width of the turning wipe cell. run() steps it by 6, and renderWipe squeezes cells to
     * its absolute value.
     */
    private static byte            wipeOffset;
    /**
     * Column 0..5 of the wipe in progress.
     */
    private static byte            wipeColumn;
    /**
     * Both 22 with the 132 by 176 screen, so the wipe uses 8 rows by 6 columns of cells.
     */
    private static byte            cellHeight;
    private static byte            cellWidth;
    private static Image           oldScreenImage;
    /**
     * Two columns of eight wipe cell images, [0] for wipeColumn and [1] for the next column; they
     * exist only during a wipe.
     */
    private static Image[][]       fadeImages;
    private static Graphics[][]    fadeGraphics;
    private static Image           newScreenImage;
    /**
     * True while the first column still shows the old screen turning; cleared when wipeOffset
     * passes zero.
     */
    private static boolean         wipeFlag;
    /**
     * Loading cells lit so far, 0..9; it wraps to 0 after the tenth update.
     */
    private static byte            loadProgress;
    private static Image           splashImage;
    /**
     * Sine for whole degrees 0..359, built from a quarter wave in /r.s. collectVisibleSprites
     * divides by it after shifting the distance left by 12.
     */
    public static short[]          sinTable;
    public static byte[]           atanTable;
    /**
     * invTable[n] = 4096 / n + 1 for n 1..149 and 0 at index 0. Multiplying by it and shifting
     * right by 12 divides by n.
     */
    public static int[]            invTable;
    /**
     * Maps a packed nibble pair (a << 4) + b to the slot of a * b in productValues.
     */
    public static byte[]           productSlots;
    public static byte[]           productValues;
    /**
     * mulTable[h][slot] is h times productValues[slot]; mulTable2[x][y] is x * y for 4-bit
     * channels.
     */
    public static short[][]        mulTable;
    public static short[][]        mulTable2;
    /**
     * Seeded with the time; feeds placeScenery through randomPositive and randomSigned.
     */
    private static final Random    rng                  = new Random( System.currentTimeMillis() );
    /**
     * Per tile code, three 4-bit channels: [2] red, [1] green, [0] blue, split from a 12-bit
     * value.
     */
    public static byte[][]         tileCodes;
    /**
     * Mission tint channels mixed into the terrain: row [0] for land and row [1] for water, with
     * red, green and blue at [2], [1] and [0].
     */
    public static byte[][]         tileShades;
    /**
     * Scratch for sampleHeight: the four packed weights and the four corner heights.
     */
    public static short[]          scratchShorts;
    public static byte[]           scratchBytes;
    /**
     * Player for the /s.amr clip; releaseAssets stops and frees it.
     */
    public static Player           music;
    /**
     * The sign is the sound setting, positive meaning on. A magnitude above 1 counts down the
     * ticks the sound notice stays shown.
     */
    private static byte            musicState;
    private static byte[]          soundNotice;
    /**
     * Sky colours, indexed by skyIndex.
     */
    public static int[]            skyPalette;
    /**
     * Palette per enemy type; type 1 uses the palette of type 0.
     */
    public static int[][]          spriteColors;
    /**
     * Code entry: [2] and [3] hold the two digits, and inputIndex is the next step, 0 when idle.
     */
    private static byte[]          inputBuffer;
    private static byte            inputIndex;
    /**
     * Set when a code completes. A mission-jump code keeps it set so the following transitions
     * reload the whole world.
     */
    private static boolean         cheatArmed;
    private static Image           logoImage;
    /**
     * Side corners of the terrain row renderTerrain cast last; placeScenery reads them to put new
     * scenery inside the view.
     */
    private static int             leftX;
    private static int             leftY;
    private static int             rightX;
    private static int             rightY;
    private static int             forwardX;
    private static int             forwardY;
    private static int             backX;
    private static int             backY;
    /**
     * Top row of the scrolled text, kept between textTop and the lowest offset the scroll rules
     * allow.
     */
    private static short           textScroll;
    /**
     * -1, 0 or 1 while a scroll key is held; run() moves the text 14 rows per tick.
     */
    private static byte            scrollDirection;
    /**
     * Pixel height of the text: 15 per line and 14 for the last.
     */
    private static int             textHeight;
    private static int             scrollThumb;
    private static int             thumbSize;
    private static int             textTop;
    private static int             scrollbarX;
    private static int             scrollbarWidth;
    private static int             textAreaHeight;
    /**
     * Nesting level of readTable calls sharing one stream; 0 at the outermost call.
     */
    private static byte            tableDepth;
    /**
     * run() loops while running is true, and skips the tick work while paused.
     */
    private static boolean         running;
    private static boolean         paused;
    public Thread gameThread;
    private static byte[][]        soundNotices;
    private static byte[][]        textBlocks;
    /**
     * Per speedIndex, the ground clearance used by adjustAltitude.
     */
    private static byte[]          clearanceTable;
    /**
     * Per speedIndex, the forward speed; a 0 entry means hovering.
     */
    private static byte[]          forwardSpeeds;
    /**
     * Soft key captions as glyph codes.
     */
    private static byte[][]        hudLabels;
    /**
     * Per menu entry, the icon index for each of the ten cells; 21 means no icon.
     */
    private static byte[][]        iconCells;
    /**
     * Screen points from /p.s: gauge x and y, then compass x and y.
     */
    private static short[][]       layoutPoints;

    public FlightCanvas() throws Exception
    {
        // Passing false keeps key events flowing to keyPressed and keyReleased.
        super( false );
        screenWidth = 132;
        screenHeight = 176;
        // 66 rays and a scale of 31 for the 132-wide screen; castRayRow and the sprite maths rely
        // on both.
        rayCount = screenWidth >> 1;
        scaleFactor = 4096 / screenWidth;
        musicState = 1;
        screenGraphics = this.getGraphics();
        // Kept for the whole run, since fillBarCell, renderWipe, updateRayOffsets and the renderer
        // all divide through it.
        initInvTable();
        // Splash resource: a palette, the index bit count, then one opaque image (mode -1).
        DataInputStream dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/a.s" ) );
        int[] colors = (int[]) readPalette( dis, true );
        int packBits = dis.readByte();
        splashImage = (Image) readImage( dis, colors, packBits & 0xFF, -1 );
        dis.close();
        // /g.s holds, in order, the menu background, the bar cell, the font sheet and the icon
        // sheet, all sharing one palette.
        dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/g.s" ) );
        colors = (int[]) readPalette( dis, true );
        packBits = dis.readByte();
        backgroundImage = (Image) readImage( dis, colors, packBits & 0xFF, -1 );
        barCell = (int[]) readImage( dis, colors, packBits & 0xFF, 0 );
        // Set only after barCell is built, so index 0 becomes 0x00FFFFFF for the font and HUD
        // icons. drawText then treats it as transparent through drawRGB's alpha, and
        // fillBarCell skips it by value.
        colors[0] = 0xFFFFFF;
        fontPixels = (int[]) readImage( dis, colors, packBits & 0xFF, 0 );
        iconAtlas = (int[]) readImage( dis, colors, packBits & 0xFF, 0 );
        dis.close();
        // 22 by 22 wipe cells, so 8 rows by 6 columns cover the screen.
        cellHeight = (byte) ( screenHeight / 8 );
        cellWidth = (byte) ( screenWidth / 6 );
        // state 100 asks run() for the splash as its first transition, while screen 115 makes
        // paintScreen show the plain LOADING text until then.
        state = 100;
        screen = 115;
        phase = 111;
        leftSoftkey = -1;
        rightSoftkey = -1;
        hasSave = false;
        inputBuffer = new byte[5];
        inputIndex = 0;
        cheatArmed = false;
        // Text and layout tables must be in place before loadGame and before anything is drawn.
        loadCoreAssets();
        // Restores missionIndex and the sound setting, and the world too when a save exists.
        loadGame();
        textTop = 20;
        scrollbarX = 122;
        scrollbarWidth = 4;
        // Visible text band: 176 - 2 * 20 = 136 rows.
        textAreaHeight = screenHeight - ( textTop << 1 );
        lastTickMs = System.currentTimeMillis();

        // The first logo is optional; without it run() skips its pause.
        try
        {
            logoImage = Image.createImage( "/logo.png" );
            splashDelay = 1500;
        }
        catch (Exception e)
        {
            splashDelay = 0;
        }
    }

    public final void startThread()
    {
        // run() keeps looping until stopThread clears running.
        running = true;
        gameThread = new Thread( this );
        gameThread.start();
    }

    public static void stopThread()
    {
        running = false;
    }

    private static void loadTerrain( String path ) throws Exception
    {
        // Layout: width, height, a bit count, literal and code counts, then the literal bytes and
        // the code bytes.
        DataInputStream dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( path ) );
        mapWidth = dis.readShort();
        mapHeight = dis.readShort();

        byte packBits = dis.readByte();
        // A code byte holds a count in its top lowBits bits and a value in the rest; a zero count
        // takes the next literal byte as the count. Example with packBits 2: lowBits 3, highBits
        // 5, flagMask 0xE0, so code 0x65 is three cells of value 5, stored as 5 << 2 = 20.
        int lowBits = packBits + 1;
        int highBits = 8 - lowBits;
        int lowMask = (1 << highBits) - 1;
        int flagMask = (1 << lowBits) - 1 << highBits;
        int mapSize = mapWidth * mapHeight;
        int literalCount = dis.readInt();
        int codeCount = dis.readInt();
        byte[] literals = new byte[literalCount];
        byte[] codes = new byte[codeCount];

        // read may return fewer bytes than asked, so it loops until the whole block has arrived.
        int left = literalCount;
        while ( left > 0 )
        {
            left -= dis.read(literals, literalCount-left, left);
        }

        left = codeCount;
        while ( left > 0 )
        {
            left -= dis.read(codes, codeCount-left, left);
        }

        dis.close();
        terrainData = new byte[mapSize];

        // Decode run-length encoded terrain
        int outPos = 0;
        int literalPos = 0;
        for ( int i = 0; i < codeCount; ++i )
        {
            int value = codes[i] & 0xFF;
            byte count;
            if ( ( value & flagMask ) != 0x0 )
            {
                count = (byte) ( value >> highBits );
                value &= lowMask;
            }
            else
            {
                count = literals[literalPos++];
            }
            // Values were stored shifted down by packBits; the shift back restores the height.
            int height = value << packBits;
            for ( int k = 0; k < count; ++k )
            {
                terrainData[outPos++] = (byte) height;
            }
        }

        // Smooth the terrain
        smoothTerrain(terrainData, 1, mapWidth, mapHeight, mapSize);
    }

    /**
     * Sets each cell to the mean of its four neighbours, read from a copy so new values do not
     * feed into later cells. x wraps through xMask and rows through yOffset, which needs both
     * sizes to be powers of two.
     */
    private static void smoothTerrain(byte[] terrain, int passes, int width, int height, int size)
    {
        int xMask = width - 1;
        int yOffset = ( height - 1 ) * width;
        byte[] temp = new byte[size];
        System.arraycopy( terrain, 0, temp, 0, size );
        int pass = 0;
        while ( pass < passes )
        {
            int row = 0;
            while ( row < size )
            {
                int nextRow = row + width;
                int x = 0;
                while ( x < width )
                {
                    // Example on a 128-wide map: cell 0 of row 0 averages row 1, x 1, row 127 (0 -
                    // 128 masked by 16256) and x 127.
                    terrain[row + x] =
                            (byte) ( ( temp[( nextRow & yOffset ) + x] + temp[row + ( x + 1 & xMask )] + temp[( row - width & yOffset ) + x] + temp[row + ( x - 1 & xMask )] )
                                    >> 2 );
                    ++x;
                }
                row += width;
            }
            ++pass;
        }
    }

    private static void initInvTable()
    {
        // The +1 rounds up so truncated products land on the quotient: 33 * invTable[3] = 33 *
        // 1366 >> 12 = 11, where 1365 would give 10.
        invTable = new int[150];
        int n = 1;
        while ( n < invTable.length )
        {
            invTable[n] = 4096 / n + 1;
            ++n;
        }
        invTable[0] = 0;
    }

    public static void clearInvTable()
    {
        invTable = null;
    }

    /**
     * Drops the tables buildMathTables makes. Leaving flight for the briefing frees only these,
     * and handleScreen rebuilds them on the way back.
     */
    private static void releaseTables()
    {
        sinTable = null;
        atanTable = null;
        productSlots = null;
        productValues = null;
        mulTable = null;
        mulTable2 = null;
        scratchShorts = null;
        scratchBytes = null;
    }

    private static void buildMathTables() throws Exception
    {
        byte[] productOf = new byte[256];
        short[][] tables = new short[2][];
        short[] productCounts = new short[productOf.length];
        int slot = 0;

        mulTable2 = new short[16][16];
        productSlots = new byte[productOf.length];
        productValues = new byte[90];
        mulTable = new short[128][90];
        scratchShorts = new short[4];
        scratchBytes = new byte[4];

        // /r.s holds two short tables: tables[0], at least 91 sine samples for 0..90 degrees, and
        // tables[1], the atan thresholds.
        readTable("/r.s", null, 0, 0, tables, 0);

        sinTable = new short[360];
        int i = 0;
        // The quarter wave is mirrored: sin(90 + i) equals sin(90 - i), and the second half of the
        // circle negates the first.
        while ( i < 90 )
        {
            sinTable[i] = tables[0][i];
            sinTable[90 + i] = tables[0][90 - i];
            sinTable[180 + i] = (short) -tables[0][i];
            sinTable[270 + i] = (short) -tables[0][90 - i];
            ++i;
        }

        int segment = 0;
        // atanTable maps a slope scaled by 1024 (0..1024) to whole degrees; entry slope counts the
        // thresholds in tables[1] already passed, so they must ascend. collectVisibleSprites uses
        // it as a one-octant arctangent.
        atanTable = new byte[1025];
        int slope = 0;
        while ( slope <= 1024 )
        {
            if ( slope < tables[1][segment + 1] )
            {
                atanTable[slope] = (byte) segment;
            }
            else
            {
                ++segment;
                atanTable[slope] = (byte) segment;
            }
            ++slope;
        }

        int a = 0;
        while ( a < 16 )
        {
            int b = 0;
            while ( b < 16 )
            {
                // productOf holds each product a * b of two 4-bit values at index (a << 4) + b.
                // productSlots maps that same packed index to the product's slot in productValues, so
                // a packed pair can be multiplied through mulTable. productValues keeps each
                // distinct product once, ascending, and must have room for all of them.
                productOf[( a << 4 ) + b] = (byte) ( a * b & 0xFF );
                ++b;
            }
            ++a;
        }

        // Counts how often each product occurs, so each distinct product gets exactly one slot.
        int index = 0;
        while ( index < productOf.length )
        {
            ++productCounts[productOf[index] & 0xFF];
            ++index;
        }

        // Slots are handed out in ascending product order, and every packed pair with that product
        // gets the same slot. Example: 2 * 3 and 1 * 6 share the slot of 6.
        int value = 0;
        while ( value < productOf.length )
        {
            if ( productCounts[value] != 0 )
            {
                int packed = 0;
                while ( packed < productOf.length )
                {
                    if ( ( productOf[packed] & 0xFF ) == value )
                    {
                        productSlots[packed] = (byte) slot;
                    }
                    ++packed;
                }
                productValues[slot++] = (byte) value;
            }
            ++value;
        }

        int h = 0;
        while ( h < 128 )
        {
            int k = 0;
            while ( k < 90 )
            {
                // mulTable[h][k] = h * productValues[k], with h a terrain byte, hence 128 rows.
                mulTable[h][k] = (short) ( h * ( productValues[k] & 0xFF ) );
                ++k;
            }
            ++h;
        }

        // Used by castRayRow to weight a 4-bit channel by a 4-bit blend nibble.
        int x = 0;
        while ( x < 16 )
        {
            int y = 0;
            while ( y < 16 )
            {
                mulTable2[x][y] = (short) ( x * y );
                ++y;
            }
            ++x;
        }
    }

    /**
     * Reads cos(a) as sinTable[90 - a] after folding a into -269..90, which keeps the index within
     * 0..359. Example: 100 becomes -260 and is read at 350, giving -sin 10, which equals cos 100.
     */
    private static int cosDeg( int angle )
    {
        while ( angle < 0 )
        {
            angle += 360;
        }
        if ( angle >= 360 )
        {
            angle %= 360;
        }
        if ( angle > 90 )
        {
            angle -= 360;
        }
        return sinTable[90 - angle];
    }

    /**
     * Arguments such as 450 - heading or view - 30 arrive out of range, so they are brought into
     * 0..359 first.
     */
    private static int sinDeg( int angle )
    {
        while ( angle < 0 )
        {
            angle += 360;
        }
        if ( angle >= 360 )
        {
            angle %= 360;
        }
        return sinTable[angle];
    }

    public final void hideNotify()
    {
        super.hideNotify();
        paused = true;
        scrollDirection = 0;
        screenGraphics = null;
        // Clearing the flight inputs keeps a key released while the canvas was hidden from staying
        // held.
        if ( screen == 1 )
        {
            yawInput = 0;
            throttleInput = 0;
            pitchInput = 0;
            strafeInput = 0;
        }
    }

    public final void showNotify()
    {
        // hideNotify dropped the graphics, and the emulator's setFullScreenMode makes a new buffer.
        screenGraphics = this.getGraphics();
        paused = false;
    }

    /**
     * Bilinear height sample. Each weight is packed as (a << 4) + b, so productSlots and mulTable
     * turn it into height * a * b. The four weights are (15-dx)(15-dy), dx(15-dy), (15-dx)dy and
     * dx*dy, which sum to 225. The shift by 7 then makes the result about 1.76 times the stored
     * height: four corners of 100 give 22500 >> 7 = 175.
     */
    private static short sampleHeight( int x1, int x2, int y1, int y2, int dx, int dy )
    {
        // Worked example, dx 3 and dy 5: [3] = 83, the pair (5, 3), product 15; [0] = 172, (10,
        // 12), 120; [1] = 240 - 83 + 6 = 163, (10, 3), 30; [2] = 15 - 6 + 83 = 92, (5, 12), 60.
        // The weights add up to 225.
        int shade = ( dx << 1 );
        scratchShorts[3] = (short) ( ( dy << 4 ) + dx );
        scratchShorts[1] = (short) ( 240 - scratchShorts[3] + shade );
        scratchShorts[2] = (short) ( 15 - shade + scratchShorts[3] );
        scratchShorts[0] = (short) ( 255 - scratchShorts[3] );

        // Corner heights index the rows of mulTable, so terrain bytes must lie in 0..127.
        scratchBytes[0] = terrainData[x1 + y1];
        scratchBytes[2] = terrainData[x1 + y2];
        scratchBytes[1] = terrainData[x2 + y1];
        scratchBytes[3] = terrainData[x2 + y2];

        return (short) ( ( mulTable[scratchBytes[0]][productSlots[scratchShorts[0]]]
                + mulTable[scratchBytes[1]][productSlots[scratchShorts[1]]]
                + mulTable[scratchBytes[2]][productSlots[scratchShorts[2]]]
                + mulTable[scratchBytes[3]][productSlots[scratchShorts[3]]] ) >> 7 );
    }

    /**
     * Takes position units. px >> 12 is the cell column and the next four bits its fraction; py >>
     * 5 masked by yMask equals the row times 128. Example: py 0x3800 gives row offset 384 (row 3)
     * and fraction 8, and (cellY + 128) & yMask is the next row, wrapping.
     */
    private static short terrainHeightAt( int px, int py )
    {
        int cellX = ( px >> 12 ) & xMask;
        int fracX = ( px >> 8 ) & 0xF;
        int cellY = ( py >> 5 ) & yMask;
        int fracY = ( py >> 8 ) & 0xF;
        return sampleHeight( cellX, ( cellX + 1 ) & xMask, cellY, ( cellY + 128 ) & yMask, fracX, fracY );
    }

    /**
     * Colours are 12-bit, two packed into three bytes. Example: bytes AB CD EF give 0xFABC and
     * 0xFDEF; with flag set, 0xFABC expands each nibble twice to 0xFFAABBCC. Without flag the
     * packed shorts come back, as loadMap wants for tile codes.
     */
    private static Object readPalette( DataInputStream dis, boolean flag ) throws Exception
    {
        short[] packed = new short[dis.readUnsignedByte()];
        for ( int i = 0; i < packed.length; i += 2 )
        {
            byte b0 = dis.readByte();
            byte b1 = dis.readByte();
            packed[i] = (short) ( 0xF000 | ( b0 & 0xFF ) << 4 | ( b1 >> 4 ) & 0xF );
            // With an odd count the last colour uses two bytes and no third byte is read.
            if ( i < packed.length - 1 )
            {
                packed[i + 1] = (short) ( 0xF000 | ( b1 & 0xF ) << 8 | ( dis.readByte() & 0xFF ) );
            }
        }
        if ( !flag )
        {
            return packed;
        }
        int[] colors = new int[packed.length];
        for ( int i = 0; i < colors.length; i++ )
        {
            int r = ( packed[i] >> 8 ) & 0xF;
            int g = ( packed[i] >> 4 ) & 0xF;
            int b = packed[i] & 0xF;
            colors[i] = 0xFF000000 | r << 20 | r << 16 | g << 12 | g << 8 | b << 4 | b;
            // Magenta marks transparency: its alpha is cleared, so RGB images made with alpha
            // processing show nothing there, and loadHud finds it as the first non-opaque entry.
            if ( ( colors[i] & 0xFFFFFF ) == 0xFF00FF )
            {
                colors[i] = 0xFF00FF;
            }
        }
        return colors;
    }

    /**
     * mode 0 returns the ARGB pixels for drawRGB or copying; any other mode returns an Image,
     * whose alpha is processed only when mode is positive.
     */
    private static Object readImage( DataInputStream dis, int[] colors, int colorCount, int mode ) throws Exception
    {
        int width = dis.readShort();
        int height = dis.readShort();
        // colorCount is passed on as the number of index bits in each run code.
        byte[] pixels = readRle( dis, colorCount, false, width * height );
        int[] result = new int[pixels.length];
        for ( int i = 0; i < pixels.length; i++ )
        {
            result[i] = colors[pixels[i] & 0xFF];
        }
        if ( mode == 0 )
        {
            return result;
        }
        return Image.createRGBImage( result, width, height, mode > 0 );
    }

    /**
     * Each code byte holds a run count in its top 8 - packBits bits and a palette index in the
     * rest. A zero count takes its length from the extra stream, where each 0xFF adds 255 and the
     * first other byte ends the length. Example with packBits 4: 0x37 is three pixels of index 7,
     * and 0x07 with extra FF 10 is 271 pixels of index 7.
     */
    private static byte[] readRle( DataInputStream dis, int packBits, boolean hasSize, int length ) throws Exception
    {
        int i = 0;
        int countBits = 8 - packBits;
        int mask = ( 1 << packBits ) - 1;
        int hiMask = ( 1 << countBits ) - 1 << packBits;
        // Some streams carry their own width and height; other callers pass the size from
        // dimensions read just before.
        if ( hasSize )
        {
            length = dis.readShort() * dis.readShort();
        }
        int codeCount = dis.readShort();
        int extraCount = dis.readShort();
        byte[] codes = new byte[codeCount];
        byte[] extra = new byte[extraCount];
        int left = codeCount;
        while ( left > 0 )
        {
            left -= dis.read(codes, codeCount-left, left);
        }

        left = extraCount;
        while ( left > 0 )
        {
            left -= dis.read(extra, extraCount-left, left);
        }

        byte[] out = new byte[length];
        int extraIdx = 0;
        for ( int m = 0; m < codeCount; m++ )
        {
            int code = codes[m] & 0xFF;
            int count;
            if ( ( code & hiMask ) != 0 )
            {
                count = code >> packBits;
                code &= mask;
            }
            else
            {
                // each 0xFF byte adds 255 to the run length
                int sum = 0;
                while ( ~extra[extraIdx] == 0 )
                {
                    sum += 255;
                    extraIdx++;
                }
                count = sum + ( extra[extraIdx++] & 0xFF );
            }
            // Runs stop at length, so data past it is not written.
            for ( int n = 0; n < count && i < length; ++n )
            {
                out[i++] = (byte) code;
            }
        }
        return out;
    }

    /**
     * Frees what oldScreen used before moving to newScreen; case 0 falls into case 1 unless the
     * target is the game. Leaving the game for the briefing (0) frees only the math
     * tables, which handleScreen rebuilds. Leaving for the result screen (10) or after a code jump
     * frees the whole world. Any other exit frees the assets but keeps the world state for
     * continuing. Returns true only for the splash.
     */
    public static boolean releaseScreen( byte oldScreen, byte newScreen )
    {
        boolean released = false;
        leftSoftkey = -1;
        rightSoftkey = -1;
        switch ( oldScreen )
        {
            case 0:
                menuLines = null;
                // Going straight on to flight keeps everything; with a code armed it falls through
                // to case 1 and frees the whole world.
                if ( newScreen == 1 && !cheatArmed )
                {
                    break;
                }
            case 1:
                if ( newScreen == 0 && !cheatArmed )
                {
                    releaseTables();
                }
                else if ( newScreen != 10 && !cheatArmed )
                {
                    releaseAssets();
                }
                else
                {
                    releaseWorld();
                }
                break;
            case 2:
            case 3:
            case 109:
            case 110:
                menuLines = null;
                break;
            case 10:
                menuLines = null;
                break;
            case 20:
                menuLines = null;
                break;
            case 30:
            case 40:
                finishedLines = null;
                break;
            case 100:
                splashImage = null;
                released = true;
                break;
            default:
                break;
        }
        return released;
    }

    /**
     * Builds newScreen coming from oldScreen, then makes it current. The world loads fully only
     * when coming from outside the briefing/game pair or after a code jump. Going from briefing to
     * game only rebuilds the math tables freed on the way out.
     */
    private static boolean handleScreen( byte oldScreen, byte newScreen ) throws Exception
    {
        boolean loadWorld = false;
        boolean buildMenu = false;
        textScroll = (short) textTop;
        scrollDirection = 0;

        switch ( newScreen )
        {
            case 0:
                rightSoftkey = 1;
                leftSoftkey = 2;
                loadBriefing();
                // From flight the world stays loaded, and only the briefing text is read.
                if ( oldScreen == 1 && !cheatArmed )
                {
                    break;
                }
                // Any other arrival at the briefing restarts the clock and loads the world behind
                // the briefing.
                elapsedMs = 0;
                loadWorld = true;
                break;
            case 1:
                loadWorld = true;
                break;
            case 2:
                leftSoftkey = 2;
                // loadTexts is 1-based: table 1 here, 4 for screen 3, 2 for screen 20 and 3 for
                // the finished screens.
                menuLines = loadTexts(1);
                break;
            case 3:
                leftSoftkey = 2;
                menuLines = loadTexts(4);
                break;
            case 4:
                SharkM3D.midlet.quit();
                return false;
            case 10:
                hasSave = false;
                leftSoftkey = 5;
                buildResultLines();
                break;
            case 20:
                rightSoftkey = 4;
                leftSoftkey = 2;
                menuLines = loadTexts(2);
                break;
            case 30:
            case 40:
                leftSoftkey = 2;
                hasSave = false;
                finishedLines = loadTexts(3);
                break;
            case 100:
            case 109:
                buildMenu = true;
                break;
            case 110:
                leftSoftkey = 0;
                // With no save and mission 0 the highlight starts on entry 0; otherwise on entry
                // 1, which continues.
                if ( !hasSave && missionIndex == 0 )
                {
                    menuSelection = 0;
                }
                else
                {
                    menuSelection = 1;
                }
                buildMenu = true;
                break;
            default:
                break;
        }

        if ( buildMenu )
        {
            // Ten cells of 11 by 13 pixels, rebuilt for each menu or splash screen.
            barCells = new int[10][143];
            // -2 plays the opening animation starting at step 12.
            prevMenuItem = -2;
            menuAnimStep = 12;
            animateMenu();
        }

        if ( loadWorld )
        {
            updateLoadingBar();
            // Coming from the briefing, the world is already loaded and only the tables freed on
            // leaving flight are rebuilt.
            if ( oldScreen == 0 && !cheatArmed )
            {
                buildMathTables();
                lastTickMs = System.currentTimeMillis();
                updateLoadingBar();
            }
            else
            {
                // cheatArmed is cleared only after the load, so releaseScreen before it and the
                // branch above both saw it set.
                loadLevel();
                updateLoadingBar();
                cheatArmed = false;
                lastTickMs = System.currentTimeMillis();
            }
        }
        screen = newScreen;
        return false;
    }

    /**
     * Builds the result-screen lines: one per enemy type with kills, one for itemsCollected when above
     * zero, then score and elapsed time. Type 1 kills are merged into type 0 first. Counts use up
     * to two digits. Digit glyphs are codes 35..44, glyph 58 is a space and glyph 10 separates
     * fields.
     */
    private static void buildResultLines()
    {
        byte[] prefix = textBlocks[5];
        byte[][] labels = new byte[][] { textBlocks[6], textBlocks[7], textBlocks[8], textBlocks[9], textBlocks[10], textBlocks[11] };
        byte[] suffix = textBlocks[12];
        int suffixLen = suffix.length;
        byte[] digits = new byte[6];
        int digitCount = 1;
        int scoreLeft = scoreTotal;
        byte slots = 8;
        byte[] order = new byte[7];
        int orderPos = 0;
        // Type 1 kills are shown under type 0.
        killCounts[0] += killCounts[1];
        killCounts[1] = 0;

        // slots starts at 8, for six kind lines, score and time; each type without kills removes
        // one line and collected items add one.
        for (int i = 0; i < 6; ++i)
        {
            if ( killCounts[i] == 0 )
            {
                --slots;
            }
            else
            {
                order[orderPos++] = (byte) i;
            }
        }
        if ( itemsCollected > 0 )
        {
            order[orderPos] = 6;
            ++slots;
        }

        menuLines = new byte[slots][];
        byte lastIdx = (byte) ( slots - 2 );
        for (int i = 0; i < slots - 2; ++i)
        {
            // Each line starts with labels[5], or labels[4] for items, then the kind label: order
            // 0 uses label 0, orders 2..4 use labels 1..3 and orders 5 and 6 use label 3. Example:
            // 12 kills of type 2 give labels[5], labels[1], 10, 58, then glyphs 36 and 37.
            int labelIdx = labels.length - ( order[i] == 6 ? 2 : 1 );
            int kind = order[i] <= 0 ? order[i] : order[i] >= 5 ? 3 : order[i] - 1;
            int count = order[i] == 6 ? itemsCollected : killCounts[order[i]];
            int labelLen = labels[labels.length - ( order[i] == 6 ? 2 : 1 )].length;
            int countLen = count / 10 == 0 ? 1 : 2;

            menuLines[i] = new byte[labels[kind].length + countLen + labelLen + 2];
            System.arraycopy(labels[labelIdx], 0, menuLines[i], 0, labelLen);
            System.arraycopy(labels[kind], 0, menuLines[i], labelLen, labels[kind].length);
            int pos = labelLen + labels[kind].length;
            menuLines[i][pos++] = 10;
            menuLines[i][pos++] = 58;
            if (countLen == 2)
            {
                menuLines[i][pos++] = (byte) ( count / 10 + 35 );
            }
            menuLines[i][pos] = (byte) ( count % 10 + 35 );
        }

        // score digits, least significant first, as font glyph indices
        for (int d = 0; d < digits.length; ++d)
        {
            digits[d] = (byte) ( scoreLeft % 10 );
            digits[d] += 35;
            if ( ( scoreLeft /= 10 ) == 0 ) break;
            ++digitCount;
        }

        // The score line is the prefix followed by the digits, most significant first, read back
        // from the end of digits.
        menuLines[lastIdx] = new byte[prefix.length + digitCount];
        for (int i = 0; i < menuLines[lastIdx].length; ++i)
        {
            if (i < prefix.length) menuLines[lastIdx][i] = prefix[i];
            else menuLines[lastIdx][i] = digits[--digitCount];
        }

        byte timeIdx = (byte) ( lastIdx + 1 );
        menuLines[timeIdx] = new byte[suffix.length + 8];
        // Hours wrap at a day; each field prints as two digits with glyph 10 between fields.
        int hours = elapsedMs / 1000 % 86400 / 3600;
        int minutes = elapsedMs / 1000 % 3600 / 60;
        int seconds = elapsedMs / 1000 % 60;

        System.arraycopy(suffix, 0, menuLines[timeIdx], 0, suffixLen);
        menuLines[timeIdx][suffixLen++] = (byte) ( hours / 10 + 35 );
        menuLines[timeIdx][suffixLen++] = (byte) ( hours % 10 + 35 );
        menuLines[timeIdx][suffixLen++] = 10;
        menuLines[timeIdx][suffixLen++] = (byte) ( minutes / 10 + 35 );
        menuLines[timeIdx][suffixLen++] = (byte) ( minutes % 10 + 35 );
        menuLines[timeIdx][suffixLen++] = 10;
        menuLines[timeIdx][suffixLen++] = (byte) ( seconds / 10 + 35 );
        menuLines[timeIdx][suffixLen] = (byte) ( seconds % 10 + 35 );
    }

    private static void loadLevel() throws Exception
    {
        // A 128 by 128 terrain grid is assumed from here on; see terrainHeightAt.
        xMask = 127;
        yMask = 16256;

        // /k.s: the sky palette, then the sky index image carrying its own size.
        DataInputStream dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/k.s" ) );
        skyPalette = (int[]) readPalette( dis, true );
        skyIndex = readRle( dis, dis.readByte() & 0xFF, true, 0 );
        dis.close();
        updateLoadingBar();
        buildMathTables();
        updateLoadingBar();
        loadMap();
        updateLoadingBar();
        loadHud();
        // Since music is set to null right after, the first shot in fireWeapon creates a new
        // player through playMusic.
        playMusic( 5 );
        music = null;
        updateLoadingBar();
        if ( !levelLoaded )
        {
            // slots: scenery, projectiles, explosion, then enemies
            entityMap = new byte[entityStates.length + spriteCount + entityCount];
            // Enemy slots start shown with their object index, while scenery and projectile slots
            // start free and are filled at runtime.
            for ( int i = 0; i < entityMap.length; i++ )
            {
                if ( i < spriteCount )
                {
                    entityMap[i] = -1;
                }
                else if ( i < spriteCount + entityCount )
                {
                    entityMap[i] = -1;
                }
                else
                {
                    entityMap[i] = (byte) ( i - spriteCount - entityCount );
                }
            }
        }
        levelLoaded = true;
        // Ray state and frameBuffer are made on each load, as releaseAssets frees them.
        rayDepth = new int[rayCount];
        rayStartY = new int[rayCount];
        rayStartX = new int[rayCount];
        rayShade = new short[rayCount];
        frameBuffer = new int[10692];
        hasSave = true;
        // One tick and one frame are computed during loading, so the new screen that
        // captureNewScreen paints already shows terrain.
        updateFlight();
        collectVisibleSprites();
        updateLoadingBar();
        renderTerrain();
    }

    /**
     * Builds a player for /s.amr with the given loop count and starts it. Failures are printed or
     * ignored, which can leave music null.
     */
    private static void playMusic( int loops )
    {
        try
        {
            InputStream in = SharkM3D.midlet.getClass().getResourceAsStream( "/s.amr" );
            music = Manager.createPlayer( in, "audio/amr" );
            music.prefetch();
            music.setLoopCount( loops );
            in.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        try
        {
            music.start();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Each weaponSettings row is {capacity, rounds, ticks of fire lockout, damage per hit}, and
     * the row in use is weaponSettings[weapon]. A shot needs three rounds and spends three.
     * Once empty, rounds refill one per tick up to capacity.
     */
    private static void initWeapons()
    {
        weaponSettings = new short[2][4];
        weaponSettings[0][0] = 30;
        weaponSettings[0][1] = 60;
        weaponSettings[0][2] = 6;
        weaponSettings[0][3] = 50;
        weaponSettings[1][0] = 100;
        weaponSettings[1][1] = 100;
        weaponSettings[1][2] = 4;
        weaponSettings[1][3] = 50;
        fireLockout = 0;
        weapon = 0;
        showAim = true;
    }

    private static void loadEnemySprites() throws Exception
    {
        int count;
        // A mission's levelIds choose the files; without them all six types are loaded.
        if ( levelIds != null )
        {
            count = levelIds.length;
        }
        else
        {
            levelIds = new byte[6];
            for ( byte b = 0; b < levelIds.length; b++ )
            {
                levelIds[b] = b;
            }
            count = 6;
        }
        spriteAnims = new byte[6][][];
        spriteColors = new int[6][];
        frameWidths = new short[6][];
        frameHeights = new short[6][];
        for ( int i = 0; i < count; i++ )
        {
            // A file holds frames 0..lastFrame. Type 0's file has 18, and f / 9 sends frames 9..17
            // to type 1's arrays at f % 9. Types 2 and 3 have 9 frames, type 4 one and type 5
            // four.
            int lastFrame = 17;
            int frames = 9;
            switch ( levelIds[i] )
            {
                case 0:
                    frameWidths[levelIds[i] + 1] = new short[9];
                    frameHeights[levelIds[i] + 1] = new short[9];
                    break;
                case 2:
                case 3:
                    lastFrame = 8;
                    break;
                case 4:
                    lastFrame = 0;
                    frames = 1;
                    break;
                case 5:
                    lastFrame = 3;
                    frames = 4;
                    break;
                default:
                    break;
            }
            frameWidths[levelIds[i]] = new short[frames];
            frameHeights[levelIds[i]] = new short[frames];
            // The file name is one character, the type id plus 106, followed by .s.
            DataInputStream dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream(
                    new StringBuffer().append( "/" ).append( (char) ( levelIds[i] + 106 ) ).append( ".s" ).toString() ) );
            spriteColors[levelIds[i]] = (int[]) readPalette( dis, true );
            spriteAnims[levelIds[i]] = new byte[frames][];
            if ( levelIds[i] == 0 )
            {
                spriteAnims[levelIds[i] + 1] = new byte[frames][];
            }
            int packBits = dis.readByte() & 0xFF;
            for ( int f = 0; f <= lastFrame; f++ )
            {
                frameWidths[levelIds[i] + f / 9][f % 9] = dis.readShort();
                frameHeights[levelIds[i] + f / 9][f % 9] = dis.readShort();
                spriteAnims[levelIds[i] + f / 9][f % 9] = readRle( dis, packBits, false,
                        frameWidths[levelIds[i] + f / 9][f % 9] * frameHeights[levelIds[i] + f / 9][f % 9] );
            }
            dis.close();
        }
        // Per type: starting health, the value copied to state [1], and the score for a kill.
        entityParams = new short[][] { { 90, 20, 10 }, { 90, 20, 10 }, { 140, 0, 30 }, { 100, 0, 20 }, { 1, 0, 0 }, { 30, 10, 0 } };
        if ( !levelLoaded )
        {
            // Only for a new mission; a continued game keeps the tables loadGame restored.
            entityStates = new short[mapObjects.length][18];
            for ( int i = 0; i < entityStates.length; i++ )
            {
                entityStates[i][10] = (short) mapObjects[i][3];
                entityStates[i][0] = 0;
                entityStates[i][1] = entityParams[entityStates[i][10]][1];
                // Type 2 starts at height 128 and later follows the aircraft's altitude; the other
                // types stand on the ground below them.
                if ( entityStates[i][10] == 2 )
                {
                    entityStates[i][2] = 128;
                }
                else
                {
                    entityStates[i][2] = terrainHeightAt( mapObjects[i][0] << 8, mapObjects[i][1] << 8 );
                }
                entityStates[i][3] = -1;
                entityStates[i][4] = -1;
                // Type 2's byte is its path index, so its direction stays 0.
                if ( entityStates[i][10] != 2 )
                {
                    entityStates[i][5] = (short) mapObjects[i][2];
                }
                entityStates[i][6] = -1;
                entityStates[i][7] = -1;
                entityStates[i][8] = -1;
                entityStates[i][9] = -1;
                entityStates[i][11] = -1;
                entityStates[i][12] = entityParams[entityStates[i][10]][0];
                entityStates[i][13] = 0;
                // State 1 is active; hitTest and updateEnemies move it to hit and dead.
                entityStates[i][14] = 1;
                entityStates[i][15] = -1;
                entityStates[i][16] = 0;
                entityStates[i][17] = 0;
            }
        }
    }

    private static void loadEffectSprites() throws Exception
    {
        // /b.s: nine shot frames, for directions 0..8, with 9..15 drawn mirrored.
        DataInputStream dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/b.s" ) );
        paletteB = (int[]) readPalette( dis, true );
        int packBits = dis.readByte() & 0xFF;
        bitmapsB = new byte[9][];
        bmpWidths = new short[9];
        bmpHeights = new short[9];
        for ( int i = 0; i < bitmapsB.length; i++ )
        {
            bmpWidths[i] = dis.readShort();
            bmpHeights[i] = dis.readShort();
            bitmapsB[i] = readRle( dis, packBits, false, bmpWidths[i] * bmpHeights[i] );
        }
        dis.close();
        // /e.s: four explosion frames whose sizes are narrowed to bytes, then a second palette
        // after them.
        DataInputStream dis2 = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/e.s" ) );
        bitmapsE = new byte[4][];
        bmpWidths2 = new short[4];
        bmpHeights2 = new short[4];
        palettes = new int[2][];
        palettes[0] = (int[]) readPalette( dis2, true );
        int packBits2 = dis2.readByte() & 0xFF;
        for ( int i = 0; i < bitmapsE.length; i++ )
        {
            bmpWidths2[i] = (short) (byte) dis2.readShort();
            bmpHeights2[i] = (short) (byte) dis2.readShort();
            bitmapsE[i] = readRle( dis2, packBits2, false, bmpWidths2[i] * bmpHeights2[i] );
        }
        // The second palette colours the splash of a shot that lands on water.
        palettes[1] = (int[]) readPalette( dis2, true );
        dis2.close();
        // When continuing, the projectile tables loadGame built are kept.
        if ( !levelLoaded )
        {
            initProjectiles();
        }
    }

    private static void initProjectiles()
    {
        // Rows 0 and 1 are player shots and row 2 + i is enemy i's shot; entityCount adds one more
        // for the explosion slot.
        entityPos = new int[2 + entityStates.length][3];
        entityPhysics = new short[entityPos.length][15];
        entityCount = (byte) ( 2 + entityStates.length + 1 );
        for ( int i = 0; i < entityCount - 1; i++ )
        {
            // [0] = -1 marks each row as not yet used.
            entityPhysics[i][0] = -1;
        }
    }

    /**
     * The velocity is an eighth of the gap to the aircraft, so after 8 steps the shot reaches
     * where the aircraft was, within its 9-tick life. It starts 10 above the enemy (smaller is
     * higher) and takes one step at once.
     */
    private static void spawnEnemyShot( byte enemy, short height )
    {
        byte slot = (byte) ( enemy + 2 );
        entityPos[slot][0] = mapObjects[enemy][0] << 8;
        entityPos[slot][1] = mapObjects[enemy][1] << 8;
        entityPhysics[slot][0] = (short) slot;
        entityPhysics[slot][1] = 9;
        entityPhysics[slot][2] = (short) ( height - 10 );
        entityPhysics[slot][3] = -1;
        entityPhysics[slot][4] = -1;
        entityPhysics[slot][6] = -1;
        entityPhysics[slot][7] = -1;
        entityPhysics[slot][8] = -1;
        entityPhysics[slot][9] = -1;
        entityPhysics[slot][12] = 0;
        entityPhysics[slot][10] = (short) ( posY - entityPos[slot][1] >> 3 );
        entityPhysics[slot][11] = (short) ( altitude - entityPhysics[slot][2] >> 3 );
        entityPhysics[slot][13] = (short) ( posX - entityPos[slot][0] >> 3 );
        entityPos[slot][0] += entityPhysics[slot][13];
        entityPos[slot][1] += entityPhysics[slot][10];
        entityPhysics[slot][5] = -1;
        // Showing the slot is what lets updateProjectiles and collectVisibleSprites see the shot.
        entityMap[spriteCount + slot] = slot;
    }

    private static void loadScenery() throws Exception
    {
        spriteFramesList = new byte[5][];
        spriteW = new byte[5];
        spriteH = new byte[5];
        // /f.s: five scenery images, their sizes narrowed to bytes.
        DataInputStream dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/f.s" ) );
        spritePalette = (int[]) readPalette( dis, true );
        int packBits = dis.readByte() & 0xFF;
        for ( int i = 0; i < 5; i++ )
        {
            spriteW[i] = (byte) dis.readShort();
            spriteH[i] = (byte) dis.readShort();
            spriteFramesList[i] = readRle( dis, packBits, false, spriteW[i] * spriteH[i] );
        }
        dis.close();
        if ( !levelLoaded )
        {
            // Ten scenery slots for a new mission; continuing keeps the saved ones.
            spritePositions = new int[10][3];
            spriteData = new short[spritePositions.length][13];
        }
        // The slot count follows spriteData, so a loaded save's count takes effect.
        spriteCount = (byte) spriteData.length;
    }

    private static void loadHud() throws Exception
    {
        hudImages = new Image[3];
        DataInputStream dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/d.s" ) );
        int[] colors = (int[]) readPalette( dis, true );
        // first palette entry that is not fully opaque
        int transparent = 0;
        for ( int i = 0; i < colors.length; i++ )
        {
            if ( ( colors[i] >> 24 & 0xFF ) != 255 )
            {
                transparent = i;
                break;
            }
        }
        byte packBits = dis.readByte();
        for ( int i = 0; i < hudImages.length; i++ )
        {
            // Mode 1 processes alpha, so magenta pixels vanish.
            hudImages[i] = (Image) readImage( dis, colors, packBits, 1 );
        }
        crosshairImage = (Image) readImage( dis, colors, packBits, 1 );
        damageMask = readRle( dis, packBits, true, 0 );
        glyphMask = readRle( dis, packBits, true, 0 );
        dis.close();
        DataInputStream dis2 = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/h.s" ) );
        counterIconPalette = (int[]) readPalette( dis2, true );
        counterIcon = readRle( dis2, dis2.readByte(), true, 0 );
        dis2.close();
        // Mask pixels become 0 where the palette entry was the transparent one and 1 elsewhere,
        // which is what drawHealthOverlay and blitMask test.
        for ( int i = 0; i < damageMask.length; i++ )
        {
            if ( damageMask[i] == transparent )
            {
                damageMask[i] = 0;
            }
            else
            {
                damageMask[i] = 1;
            }
        }
        for ( int i = 0; i < glyphMask.length; i++ )
        {
            if ( glyphMask[i] == transparent )
            {
                glyphMask[i] = 0;
            }
            else
            {
                glyphMask[i] = 1;
            }
        }
        // These share arrays with layoutPoints, so the shift below changes them in place.
        // Afterwards the y values are 67 or more, and the test keeps a reload from shifting them
        // twice.
        gaugePoints = new short[][] { layoutPoints[0], layoutPoints[1] };
        compassPoints = new short[][] { layoutPoints[2], layoutPoints[3] };
        // y values under 67 are relative to the 67-row bottom panel and are moved down by
        // screenHeight - 67.
        if ( gaugePoints[1][0] < 67 )
        {
            for ( int i = 0; i < gaugePoints[1].length; i++ )
            {
                gaugePoints[1][i] += screenHeight - 67;
            }
            for ( int i = 0; i < compassPoints[1].length; i++ )
            {
                compassPoints[1][i] += screenHeight - 67;
            }
        }
        horizonQuad = new int[] { 13, 45, 45, 13, 120, 120, 152, 152 };
    }

    /**
     * Also frees the mission state, so the next load starts the mission from its file;
     * releaseAssets frees the rest.
     */
    private static void releaseWorld()
    {
        spriteData = null;
        entityStates = null;
        mapObjects = null;
        weaponSettings = null;
        entityPhysics = null;
        entityPos = null;
        projectile = null;
        releaseAssets();
    }

    /**
     * Frees images, buffers, tables and terrain but keeps objects, enemies and weapons, so flight
     * can resume.
     */
    private static void releaseAssets()
    {
        frameBuffer = null;
        visibleSprites = null;
        rayShade = null;
        rayDepth = null;
        rayStartX = null;
        rayStartY = null;
        skyIndex = null;
        spriteFramesList = null;
        bitmapsB = null;
        spriteAnims = null;
        bitmapsE = null;
        frameWidths = null;
        frameHeights = null;
        spriteW = null;
        spriteH = null;
        bmpWidths = null;
        bmpHeights = null;
        bmpWidths2 = null;
        bmpHeights2 = null;
        projectile = null;
        spriteColors = null;
        skyPalette = null;
        spritePalette = null;
        palettes = null;
        paletteB = null;
        colorScratch = null;
        entityBars = null;
        spriteBars = null;
        releaseHud();
        entityParams = null;
        // Errors from stop and deallocate are ignored; the player is dropped either way.
        if ( music != null )
        {
            try
            {
                music.stop();
                music.deallocate();
            }
            catch (Exception e)
            {
            }
        }
        music = null;
        releaseTables();
        releaseTerrain();
    }

    private static void releaseHud()
    {
        hudImages = null;
        crosshairImage = null;
        damageMask = null;
        glyphMask = null;
        counterIconPalette = null;
        counterIcon = null;
        gaugePoints = null;
        compassPoints = null;
        horizonQuad = null;
    }

    private static void releaseTerrain()
    {
        terrainData = null;
        tileMapB = null;
        tileMapA = null;
        tileMapC = null;
        tileCodes = null;
    }

    private static void loadMap() throws Exception
    {
        // /i.s gives the terrain; /c.s gives tile codes as packed shorts and three 32 by 32 tile
        // maps.
        loadTerrain( "/i.s" );
        DataInputStream dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( "/c.s" ) );
        short[] codes = (short[]) readPalette( dis, false );
        int packBits = dis.readByte() & 0xFF;
        tileMapA = readRle( dis, packBits, true, 0 );
        tileMapB = readRle( dis, packBits, true, 0 );
        tileMapC = readRle( dis, packBits, true, 0 );
        dis.close();
        // Splits each 12-bit code into three 4-bit channels.
        tileCodes = new byte[codes.length][3];
        for ( int i = 0; i < codes.length; i++ )
        {
            tileCodes[i][2] = (byte) ( codes[i] >> 8 & 0xF );
            tileCodes[i][1] = (byte) ( codes[i] >> 4 & 0xF );
            tileCodes[i][0] = (byte) ( codes[i] << 0 & 0xF );
        }
        if ( !levelLoaded )
        {
            try
            {
                // Mission file, one per mission and named from missionIndex: start x and y as
                // ints, heading, two bytes scaling the map limits and six tile shade nibbles, then
                // the objects. Each object is x, y, a byte and its type. Type 5 objects add to
                // itemCount. Type 2 objects carry a path of packed nibbles, whose index replaces
                // the byte.
                DataInputStream mission = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream(
                        new StringBuffer().append( "/" ).append( (char) ( missionIndex + 116 ) ).append( ".s" ).toString() ) );
                posX = mission.readInt();
                posY = mission.readInt();
                heading = mission.readShort();
                // Each byte scales mapWidth up to position units; a byte of 1 on a 128-wide map
                // allows up to 128 << 12.
                mapMaxX = mission.readByte() * mapWidth << 12;
                mapMaxY = mission.readByte() * mapWidth << 12;
                tileShades = new byte[2][3];
                for ( int i = 0; i < 2; i++ )
                {
                    for ( int c = 0; c < 3; c++ )
                    {
                        tileShades[i][c] = mission.readByte();
                    }
                }
                mapObjects = new int[mission.readShort()][4];
                itemsCollected = 0;
                itemCount = 0;
                byte[][] paths = new byte[mapObjects.length][];
                int pathCount = 0;
                for ( int i = 0; i < mapObjects.length; i++ )
                {
                    mapObjects[i][0] = mission.readInt();
                    mapObjects[i][1] = mission.readInt();
                    mapObjects[i][2] = mission.readByte();
                    mapObjects[i][3] = mission.readByte();
                    if ( mapObjects[i][3] == 5 )
                    {
                        itemCount++;
                    }
                    else if ( mapObjects[i][3] == 2 )
                    {
                        byte pathLength = mission.readByte();
                        paths[pathCount] = new byte[pathLength];
                        mission.read( paths[pathCount], 0, pathLength );
                        mapObjects[i][2] = pathCount;
                        pathCount++;
                    }
                }
                mission.close();
                // Rows move whole, so a type 2 row keeps its path index.
                sortMapObjects( mapObjects );
                // unpack one nibble per byte
                enemyPaths = new byte[pathCount][];
                for ( int i = 0; i < pathCount; i++ )
                {
                    enemyPaths[i] = new byte[paths[i].length << 1];
                    for ( int k = 0; k < enemyPaths[i].length; k += 2 )
                    {
                        byte packed = paths[i][k >> 1];
                        enemyPaths[i][k] = (byte) ( packed >> 4 & 0xF );
                        enemyPaths[i][k + 1] = (byte) ( packed >> 0 & 0xF );
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Without a mission file a small area is used: limits of 1152 and one blank
                // object.
                mapMaxX = 1152;
                mapMaxY = 1152;
                mapObjects = new int[1][4];
                itemsCollected = 0;
                itemCount = 0;
            }
            elapsedMs = 0;
            health = 255;
            killCounts = null;
            killCounts = new short[6];
            killTotal = 0;
            scoreTotal = 0;
            damageTimer = 0;
            // The start height is the ground under the start point.
            altitude = terrainHeightAt( posX, posY );
            initWeapons();
        }
        // Enemy files to load per mission; any other value keeps the previous list.
        switch ( missionIndex )
        {
            case 0:
                levelIds = new byte[] { 0, 5, 2, 3, 4 };
                break;
            case 1:
                levelIds = new byte[] { 0, 2, 3, 4 };
                break;
            case 2:
                levelIds = new byte[] { 2, 3, 4 };
                break;
            default:
                break;
        }
        loadScenery();
        updateLoadingBar();
        loadEnemySprites();
        loadEffectSprites();
        // Saved straight after loading, so continuing restarts from this point.
        saveGame();
        pitchInput = 0;
        throttleInput = 0;
        yawInput = 0;
        strafeInput = 0;
        hitFlag = false;
        // Heading sector as in updateFlight. Example heading 90: 90 * 512 / 45 = 1024, adding 128
        // and shifting by 8 gives 4, and 16 - 4 = 12.
        compassSector = (byte) ( 16 - ( ( heading << 9 ) / 45 + 128 >> 8 & 0xF ) & 0xF );
        headingShort = (short) heading;
        forwardSpeed = 0;
        speedIndex = 2;
        turnRate = 2;
        menuTimer = 0;
        horizonOffset = 25;
        rayOffsets = new int[rayCount];
        colorScratch = new int[3];
        crosshairShot = -1;
        goalMessageShown = false;
    }

    // objects of types 4 and 5 go to the end, the rest keep their order at the front
    private static void sortMapObjects( int[][] objects )
    {
        // Works from a copy. Types 4 and 5 are written from the end backwards, so their order
        // reverses.
        int[][] copy = new int[objects.length][4];
        for ( int i = 0; i < objects.length; i++ )
        {
            System.arraycopy( objects[i], 0, copy[i], 0, 4 );
        }
        int front = 0;
        int back = objects.length - 1;
        for ( int i = 0; i < objects.length; i++ )
        {
            if ( copy[i][3] != 5 && copy[i][3] != 4 )
            {
                System.arraycopy( copy[i], 0, objects[front], 0, 4 );
                front++;
            }
            else
            {
                System.arraycopy( copy[i], 0, objects[back], 0, 4 );
                back--;
            }
        }
    }

    /**
     * Builds this frame's two moving cells per row: fadeImages[0] for wipeColumn and fadeImages[1]
     * for the next column. A cell is squeezed to |wipeOffset| columns around its centre, like a
     * card turning. oldScreenImage holds the outgoing screen and newScreenImage the incoming one. Even
     * rows take cells from the left, odd rows from the right.
     */
    private static void renderWipe( boolean first )
    {
        byte cell = cellWidth;
        int leftSrc = wipeColumn * cell;
        int rightSrc = ( 6 - wipeColumn - 1 ) * cell;
        try
        {
            for ( int row = 0; row < 8; row++ )
            {
                fadeGraphics[0][row].setClip( 0, 0, cellWidth, cellHeight );
                fadeGraphics[0][row].setColor( 0 );
                fadeGraphics[0][row].fillRect( 0, 0, cellWidth, cellHeight );
                fadeGraphics[1][row].setClip( 0, 0, cellWidth, cellHeight );
                fadeGraphics[1][row].setColor( 0 );
                fadeGraphics[1][row].fillRect( 0, 0, cellWidth, cellHeight );
            }
            int abs = Math.abs( wipeOffset );
            int acc = 0;
            // Source columns per drawn column, in 1/256: cellWidth / abs. Example: cellWidth 22
            // and abs 11 give 22 * 373 >> 4 = 512, two source columns per step, drawn at x 5..16.
            int step = cellWidth * invTable[abs] >> 4;
            int margin = cellWidth - abs >> 1;
            for ( int x = margin; x < cellWidth - margin; x++, acc += step )
            {
                int shift = acc >> 8;
                int y = 0;
                int odd = 0;
                for ( int row = 0; row < 8; row++ )
                {
                    int src = odd != 0 ? rightSrc : leftSrc;
                    // While the first column turns away (negative offset) the old screen is shown;
                    // once the flag is cleared, the new one.
                    if ( first && wipeOffset < 0 )
                    {
                        fadeGraphics[0][row].setClip( x, 0, 1, cellHeight );
                        fadeGraphics[0][row].drawImage( oldScreenImage, x - ( src + shift ), -y, 20 );
                    }
                    else if ( !first )
                    {
                        fadeGraphics[0][row].setClip( x, 0, 1, cellHeight );
                        fadeGraphics[0][row].drawImage( newScreenImage, x - ( src + shift ), -y, 20 );
                    }
                    y += cellHeight;
                    odd = odd == 0 ? 1 : 0;
                }
            }
            // The last column has no next cell to draw.
            if ( wipeColumn >= 5 )
            {
                return;
            }
            int nextLeft = leftSrc + cell;
            int nextRight = rightSrc - cell;
            // While the first cell is still turning away, the next cell shows the old screen
            // unsqueezed.
            if ( wipeOffset < 0 )
            {
                int odd = 0;
                int y = 0;
                for ( int row = 0; row < 8; row++ )
                {
                    int src = odd != 0 ? nextRight : nextLeft;
                    fadeGraphics[1][row].setClip( 0, 0, cellWidth, cellHeight );
                    fadeGraphics[1][row].drawImage( oldScreenImage, -src, -y, 20 );
                    odd = odd == 0 ? 1 : 0;
                    y += cellHeight;
                }
            }
            else
            {
                // The next cell is cellWidth + 4 - abs wide, narrowing as the current one widens:
                // abs 6 gives 20 and abs 22 gives 4.
                int abs2 = Math.abs( abs - cellWidth - 4 );
                int acc2 = 0;
                int step2 = cellWidth * invTable[abs2] >> 4;
                int margin2 = cellWidth - abs2 >> 1;
                for ( int x = margin2; x < cellWidth - margin2; x++, acc2 += step2 )
                {
                    int shift = acc2 >> 8;
                    int y = 0;
                    int odd = 0;
                    for ( int row = 0; row < 8; row++ )
                    {
                        int src = odd != 0 ? nextRight : nextLeft;
                        if ( first && wipeOffset > 0 )
                        {
                            fadeGraphics[1][row].setClip( x, 0, 1, cellHeight );
                            fadeGraphics[1][row].drawImage( newScreenImage, x - ( src + shift ), -y, 20 );
                        }
                        else if ( !first )
                        {
                            fadeGraphics[1][row].setClip( x, 0, 1, cellHeight );
                            fadeGraphics[1][row].drawImage( oldScreenImage, x - ( src + shift ), -y, 20 );
                        }
                        y += cellHeight;
                        odd = odd == 0 ? 1 : 0;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Each flight tick starts from a new zeroed buffer.
     */
    private static void resetFrameBuffer()
    {
        frameBuffer = new int[10692];
    }

    private static void handleGameKey( int key )
    {
        byte previousIndex = inputIndex;
        // Digits count as code digits only at steps 2 and 3, and any key other than * or # ends
        // the entry. Digits still act as flight keys.
        if ( inputIndex < 4 && inputIndex > 1 && key <= 57 && key >= 48 )
        {
            inputBuffer[inputIndex++] = (byte) ( key - 48 );
        }
        else if ( key != 42 && key != 35 )
        {
            inputIndex = 0;
            inputBuffer = new byte[5];
            cheatArmed = false;
        }
        switch ( key )
        {
            case -62:
            case 54:
                yawInput = 1;
                break;
            case -61:
            case 52:
                yawInput = -1;
                break;
            case -60:
            case 56:
                pitchInput = -1;
                break;
            case -59:
            case 50:
                pitchInput = 1;
                break;
            case -26:
            case 53:
                strafeInput = 1;
                break;
            case 35:
                // toggles sound and starts a code entry
                if ( Math.abs( musicState ) == 1 )
                {
                    // Toggles the sign and sets the magnitude to 5: 1 becomes -5 (sound off) and
                    // -1 becomes 5. updateFlight counts it back to ±1 while the notice shows;
                    // during that count the sign is left alone.
                    musicState = (byte) ( -musicState * 5 );
                }
                if ( soundNotice != null )
                {
                    soundNotice = null;
                }
                showSoundNotice();
                inputIndex = 1;
                cheatArmed = false;
                inputBuffer = new byte[5];
                break;
            case 42:
                // The entry is # * digit digit *: * moves step 1 to 2, and at step 4 it arms the
                // code.
                if ( inputIndex == 1 )
                {
                    inputIndex++;
                    break;
                }
                if ( inputIndex == 4 )
                {
                    inputIndex = 0;
                    cheatArmed = true;
                    break;
                }
                inputIndex = 0;
                break;
            case 55:
                throttleInput = -1;
                break;
            case 57:
                throttleInput = 1;
                break;
            default:
                break;
        }
        lastYaw = yawInput;
        lastPitch = pitchInput;
        lastThrottle = throttleInput;
        strafeCopy = strafeInput;
        // A key that did not advance the entry resets it to 0.
        inputIndex = previousIndex == inputIndex ? (byte) 0 : inputIndex;
        if ( cheatArmed && inputBuffer != null )
        {
            // Code effects: 11 completes itemsCollected, 12 and 13 zero the health of types 0-1 and of
            // type 2, and 22 moves to the landing point. 55 and 89 deal damage, 99 restores health
            // and 95 adds one to itemsCollected. 0..2 jump to that mission through a world reload.
            int code = inputBuffer[2] * 10 + inputBuffer[3];
            cheatArmed = false;
            switch ( code )
            {
                case 11:
                    itemsCollected = itemCount;
                    return;
                case 12:
                    for ( int i = 0; i < entityStates.length; i++ )
                    {
                        if ( entityStates[i][10] < 2 )
                        {
                            entityStates[i][12] = 0;
                        }
                    }
                    break;
                case 13:
                    for ( int i = 0; i < entityStates.length; i++ )
                    {
                        if ( entityStates[i][10] == 2 )
                        {
                            entityStates[i][12] = 0;
                        }
                    }
                    break;
                case 22:
                    posX = targetX << 8;
                    posY = targetY << 8;
                    return;
                case 55:
                    applyDamage( 10 );
                    return;
                case 89:
                    applyDamage( 250 );
                    return;
                case 94:
                    return;
                case 95:
                    itemsCollected++;
                    damageTimer = -10;
                    return;
                case 99:
                    applyDamage( -1 );
                    return;
                default:
                    // Codes 0..2 set the mission and request the briefing; cheatArmed stays set so
                    // releaseScreen and handleScreen reload the whole world.
                    if ( code <= 2 && code >= 0 )
                    {
                        missionIndex = (byte) code;
                        hasSave = false;
                        levelLoaded = false;
                        state = 0;
                        cheatArmed = true;
                    }
                    break;
            }
        }
    }

    private static void handleMainMenuKey( int key )
    {
        // Keys wait until the roll animation ends.
        if ( menuAnimStep >= 0 )
        {
            return;
        }
        prevMenuItem = menuSelection;
        menuAnimStep = 12;
        switch ( key )
        {
            case -60:
            case 56:
                // Entries wrap around 0..4.
                menuSelection = (byte) ( ( menuSelection + 1 ) % 5 );
                hudDirty = true;
                break;
            case -59:
            case 50:
                menuSelection = (byte) ( ( menuSelection - 1 + 5 ) % 5 );
                hudDirty = true;
                return;
            case -26:
            case -1:
                // -1 both plays the closing animation and holds the transition back until it ends,
                // so it is set before the request that the game thread may read at once.
                prevMenuItem = -1;
                state = menuSelection;
                if ( menuSelection == 1 )
                {
                    if ( !hasSave )
                    {
                        levelLoaded = false;
                        return;
                    }
                    levelLoaded = true;
                    return;
                }
                if ( menuSelection == 0 )
                {
                    // Like a retry, a new game drops the old save, so the save made while loading
                    // takes none of the old mission's slot map.
                    missionIndex = 0;
                    hasSave = false;
                    levelLoaded = false;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets the direction run() scrolls in while the key is held; keyReleased clears it for the
     * pitch keys.
     */
    private static void handleScrollKey( int key )
    {
        switch ( key )
        {
            case -60:
            case 56:
                scrollDirection = -1;
                break;
            case -59:
            case 50:
                scrollDirection = 1;
                return;
            default:
                break;
        }
    }

    public final void keyPressed( int key )
    {
        // Input is taken only when no transition is pending and both logos are done.
        if ( state == 111 && phase == 111 && logoImage == null )
        {
            switch ( screen )
            {
                case 0:
                case 1:
                    if ( menuTimer != 0 )
                    {
                        return;
                    }
                    switch ( key )
                    {
                        case -4:
                            // Key -4 swaps between the briefing (0) and flight (1).
                            state = (byte) ( screen + 1 & 1 );
                            return;
                        case -1:
                            state = 110;
                            return;
                        default:
                            if ( screen != 0 )
                            {
                                handleGameKey( key );
                                return;
                            }
                            handleScrollKey( key );
                            return;
                    }
                // Screen 2 scrolls and then falls into screen 3's exit check.
                case 2:
                    handleScrollKey( key );
                case 3:
                    if ( key == -1 || key == -26 )
                    {
                        state = 110;
                        return;
                    }
                    break;
                case 10:
                    if ( key == -1 )
                    {
                        // A negative menuTimer means the flight ended in failure.
                        if ( menuTimer < 0 )
                        {
                            state = 20;
                            return;
                        }
                        // After the last mission the finished screen follows; otherwise the next
                        // mission opens through screen 109, which run() forwards to the briefing.
                        if ( missionIndex == 2 )
                        {
                            missionIndex = 0;
                            state = 30;
                            return;
                        }
                        hasSave = false;
                        levelLoaded = false;
                        missionIndex++;
                        state = 109;
                        return;
                    }
                    handleScrollKey( key );
                    return;
                case 20:
                    // -4 retries the mission from its file.
                    if ( key == -4 )
                    {
                        hasSave = false;
                        levelLoaded = false;
                        state = 1;
                        return;
                    }
                    if ( key == -1 )
                    {
                        // -1 reads the saved game back into memory and returns to the menu.
                        loadGame();
                        state = 110;
                        return;
                    }
                    handleScrollKey( key );
                    return;
                case 30:
                case 40:
                    state = 110;
                    return;
                case 100:
                    return;
                case 110:
                    handleMainMenuKey( key );
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Releasing a yaw key clears pitch as well.
     */
    public final void keyReleased( int key )
    {
        switch ( key )
        {
            case -62:
            case -61:
            case 52:
            case 54:
                yawInput = 0;
                pitchInput = 0;
                return;
            case -60:
            case -59:
            case 50:
            case 56:
                pitchInput = 0;
                scrollDirection = 0;
                return;
            case -26:
            case 53:
                strafeInput = 0;
                break;
            case 49:
            case 51:
                yawInput = 0;
                return;
            case 55:
            case 57:
                throttleInput = 0;
                return;
            default:
                break;
        }
    }

    public final void keyRepeated( int key )
    {
    }

    /**
     * Writes one record: mission, sound setting and a save flag, then, when hasSave, the flight
     * state, the object, enemy, path, slot and scenery tables with a length before each row, the
     * kill counts and the current rounds. The first save adds record 1 and later ones overwrite
     * it. Returns false on failure.
     */
    public static boolean saveGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( "ka50_3d", true );
            try
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream( bytes );
                out.writeByte( missionIndex );
                out.writeByte( musicState );
                out.writeByte( hasSave ? 1 : -1 );
                if ( hasSave )
                {
                    out.writeShort( heading );
                    out.writeInt( posX );
                    out.writeInt( posY );
                    out.writeShort( altitude );
                    out.writeInt( mapMaxX );
                    out.writeInt( mapMaxY );
                    out.writeInt( elapsedMs );
                    out.writeShort( health );
                    out.writeByte( killTotal );
                    out.writeByte( itemCount );
                    out.writeByte( itemsCollected );
                    out.writeShort( scoreTotal );
                    for ( int i = 0; i < 2; i++ )
                    {
                        for ( int c = 0; c < 3; c++ )
                        {
                            out.writeByte( tileShades[i][c] );
                        }
                    }
                    int objectCount = mapObjects.length;
                    out.writeShort( objectCount );
                    for ( int i = 0; i < objectCount; i++ )
                    {
                        int rowLength = mapObjects[i].length;
                        out.writeShort( rowLength );
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            out.writeInt( mapObjects[i][c] );
                        }
                    }
                    int enemyCount = entityStates.length;
                    out.writeShort( enemyCount );
                    for ( int i = 0; i < enemyCount; i++ )
                    {
                        int rowLength = entityStates[i].length;
                        out.writeShort( rowLength );
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            out.writeShort( entityStates[i][c] );
                        }
                    }
                    int pathCount = enemyPaths.length;
                    out.writeShort( pathCount );
                    for ( int i = 0; i < pathCount; i++ )
                    {
                        int rowLength = enemyPaths[i].length;
                        out.writeShort( rowLength );
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            out.writeByte( enemyPaths[i][c] );
                        }
                    }
                    int slotCount = entityMap.length;
                    out.writeShort( slotCount );
                    for ( int i = 0; i < slotCount; i++ )
                    {
                        out.writeByte( entityMap[i] );
                    }
                    int sceneryCount = spritePositions.length;
                    out.writeShort( sceneryCount );
                    for ( int i = 0; i < sceneryCount; i++ )
                    {
                        int rowLength = spritePositions[i].length;
                        out.writeShort( rowLength );
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            out.writeInt( spritePositions[i][c] );
                        }
                    }
                    int sceneryStateCount = spriteData.length;
                    out.writeShort( sceneryStateCount );
                    for ( int i = 0; i < sceneryStateCount; i++ )
                    {
                        int rowLength = spriteData[i].length;
                        out.writeShort( rowLength );
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            out.writeShort( spriteData[i][c] );
                        }
                    }
                    for ( int i = 0; i < 6; i++ )
                    {
                        out.writeShort( killCounts[i] );
                    }
                    out.writeShort( weaponSettings[weapon][1] );
                }
                byte[] record = bytes.toByteArray();
                if ( store.getNumRecords() == 0 )
                {
                    store.addRecord( record, 0, record.length );
                }
                else
                {
                    store.setRecord( 1, record, 0, record.length );
                }
            }
            catch (IOException e)
            {
                return false;
            }
            finally
            {
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Reads the layout saveGame writes, in the same order. With no store or record it returns
     * false and leaves the defaults.
     */
    private static boolean loadGame()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore( "ka50_3d", false );
            try
            {
                byte[] record = store.getRecord( 1 );
                DataInputStream in = new DataInputStream( new ByteArrayInputStream( record ) );
                missionIndex = in.readByte();
                musicState = in.readByte();
                // The flag byte is 1 or -1.
                if ( in.readByte() > 0 )
                {
                    hasSave = true;
                    heading = in.readShort();
                    posX = in.readInt();
                    posY = in.readInt();
                    altitude = in.readShort();
                    mapMaxX = in.readInt();
                    mapMaxY = in.readInt();
                    elapsedMs = in.readInt();
                    health = in.readShort();
                    killTotal = in.readByte();
                    itemCount = in.readByte();
                    itemsCollected = in.readByte();
                    scoreTotal = in.readShort();
                    tileShades = new byte[2][3];
                    for ( int i = 0; i < 2; i++ )
                    {
                        for ( int c = 0; c < 3; c++ )
                        {
                            tileShades[i][c] = in.readByte();
                        }
                    }
                    short objectCount = in.readShort();
                    mapObjects = new int[objectCount][];
                    for ( int i = 0; i < objectCount; i++ )
                    {
                        short rowLength = in.readShort();
                        mapObjects[i] = new int[rowLength];
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            mapObjects[i][c] = in.readInt();
                        }
                    }
                    short enemyCount = in.readShort();
                    entityStates = new short[enemyCount][];
                    for ( int i = 0; i < enemyCount; i++ )
                    {
                        short rowLength = in.readShort();
                        entityStates[i] = new short[rowLength];
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            entityStates[i][c] = in.readShort();
                        }
                    }
                    short pathCount = in.readShort();
                    enemyPaths = new byte[pathCount][];
                    for ( int i = 0; i < pathCount; i++ )
                    {
                        short rowLength = in.readShort();
                        enemyPaths[i] = new byte[rowLength];
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            enemyPaths[i][c] = in.readByte();
                        }
                    }
                    short slotCount = in.readShort();
                    entityMap = new byte[slotCount];
                    for ( int i = 0; i < slotCount; i++ )
                    {
                        entityMap[i] = in.readByte();
                    }
                    short sceneryCount = in.readShort();
                    spritePositions = new int[sceneryCount][];
                    for ( int i = 0; i < sceneryCount; i++ )
                    {
                        short rowLength = in.readShort();
                        spritePositions[i] = new int[rowLength];
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            spritePositions[i][c] = in.readInt();
                        }
                    }
                    short sceneryStateCount = in.readShort();
                    spriteData = new short[sceneryStateCount][];
                    for ( int i = 0; i < sceneryStateCount; i++ )
                    {
                        short rowLength = in.readShort();
                        spriteData[i] = new short[rowLength];
                        for ( int c = 0; c < rowLength; c++ )
                        {
                            spriteData[i][c] = in.readShort();
                        }
                    }
                    killCounts = new short[6];
                    for ( int i = 0; i < 6; i++ )
                    {
                        killCounts[i] = in.readShort();
                    }
                    // Scenery and projectile slots are cleared and the projectile tables rebuilt;
                    // only the current weapon's rounds come from the save.
                    spriteCount = (byte) spriteData.length;
                    initProjectiles();
                    // scenery and projectile slots are rebuilt at runtime
                    for ( int i = 0; i < entityMap.length; i++ )
                    {
                        if ( i < spriteCount + entityCount )
                        {
                            entityMap[i] = -1;
                        }
                    }
                    initWeapons();
                    weaponSettings[weapon][1] = in.readShort();
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
                return false;
            }
            finally
            {
                store.closeRecordStore();
            }
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public final void run()
    {
        // Two logo screens come first, each shown for splashDelay ms if its image loads.
        screenGraphics.setClip( 0, 0, screenWidth, screenHeight );
        screenGraphics.setColor( 16777215 );
        screenGraphics.fillRect( 0, 0, screenWidth, screenHeight );
        if ( logoImage != null )
        {
            screenGraphics.drawImage( logoImage, screenWidth >> 1, screenHeight >> 1, 3 );
        }
        flushGraphics();
        try
        {
            Thread.sleep( splashDelay );
        }
        catch (Exception e)
        {
        }
        try
        {
            logoImage = Image.createImage( "/logo_.png" );
            splashDelay = 1500;
        }
        catch (Exception e)
        {
            splashDelay = 0;
        }
        screenGraphics.setColor( 16777215 );
        screenGraphics.fillRect( 0, 0, screenWidth, screenHeight );
        if ( logoImage != null )
        {
            screenGraphics.drawImage( logoImage, screenWidth >> 1, screenHeight >> 1, 3 );
        }
        flushGraphics();
        try
        {
            Thread.sleep( splashDelay );
        }
        catch (Exception e)
        {
        }
        screenGraphics.setColor( 0 );
        logoImage = null;
        // From here on the splash screen (100) waits this long.
        splashDelay = 2000;
        while ( running )
        {
            if ( !paused )
            {
                needRedraw = false;
                try
                {
                    // a requested screen change starts a transition
                    if ( state != 111 && prevMenuItem != -1 )
                    {
                        command = state;
                        state = 111;
                        phase = 40;
                    }
                    if ( phase != 111 )
                    {
                        needRedraw = true;
                        // Phase 40 does the whole switch in one tick: capture the old image,
                        // release, load, capture the new image. Quitting (4) ends the thread, and
                        // the splash (100) opens without a wipe.
                        if ( phase == 40 )
                        {
                            buildDimmedBar( 16777215 );
                            updateLoadingBar();
                            if ( command != 4 && command != 100 )
                            {
                                captureOldScreen();
                            }
                            releaseScreen( screen, command );
                            updateLoadingBar();
                            try
                            {
                                handleScreen( screen, command );
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                            }
                            switch ( command )
                            {
                                case 4:
                                    return;
                                case 100:
                                    phase = 111;
                                    break;
                                default:
                                    captureNewScreen();
                                    phase = 80;
                                    break;
                            }
                        }
                        else
                        {
                            // Trace with cellWidth 22: -18 (from captureNewScreen), -12, -6, then
                            // 0 turns into 6 and clears wipeFlag, then 12, 18, 24 clamped to 22,
                            // and 28 ends the column. Later columns restart at 6, and the wipe
                            // ends after column 5.
                            wipeOffset += 6;
                            if ( wipeOffset == 0 )
                            {
                                wipeFlag = false;
                                wipeOffset += 6;
                            }
                            if ( wipeOffset == cellWidth + 6 )
                            {
                                wipeColumn++;
                                if ( wipeColumn >= 6 )
                                {
                                    phase = 111;
                                    wipeColumn = 0;
                                    oldScreenImage = null;
                                    newScreenImage = null;
                                    fadeImages = null;
                                    // Screen 109 is a stopover: once it is shown, the briefing is
                                    // requested.
                                    if ( screen == 109 )
                                    {
                                        state = 0;
                                    }
                                }
                                else
                                {
                                    wipeOffset = 6;
                                    wipeFlag = false;
                                }
                            }
                            if ( wipeOffset > cellWidth - 4 )
                            {
                                wipeOffset = cellWidth;
                            }
                            if ( phase == 80 )
                            {
                                renderWipe( wipeFlag );
                            }
                        }
                    }
                    if ( phase == 111 )
                    {
                        switch ( screen )
                        {
                            case 0:
                            case 2:
                                if ( scrollDirection != 0 )
                                {
                                    // textHeight is 15 pixels per line plus 14
                                    // for the last. The scroll offset stays between textTop and
                                    // textTop + textAreaHeight - textHeight; with 20 lines that is 299
                                    // and a lowest offset of -143.
                                    textHeight = ( menuLines.length - 1 ) * 15 + 14;
                                    textScroll += 14 * scrollDirection;
                                    if ( textTop - textScroll < 0 )
                                    {
                                        textScroll = (short) textTop;
                                    }
                                    else if ( textScroll + textHeight - textTop - textAreaHeight < 0 )
                                    {
                                        if ( textHeight <= textAreaHeight )
                                        {
                                            textScroll = (short) textTop;
                                        }
                                        else
                                        {
                                            textScroll = (short) ( textTop + textAreaHeight - textHeight );
                                        }
                                    }
                                    needRedraw = true;
                                }
                                break;
                            case 1:
                                // A nonzero menuTimer stops flight; at ±1 the result screen is
                                // requested.
                                if ( menuTimer == 0 )
                                {
                                    // The order matters: the aircraft and enemies move, the
                                    // visible sprites get their rows, then the terrain is cast and
                                    // records sprite clipping at those rows.
                                    updateFlight();
                                    collectVisibleSprites();
                                    resetFrameBuffer();
                                    renderTerrain();
                                    long now = System.currentTimeMillis();
                                    elapsedMs += (int) ( now - lastTickMs );
                                    lastTickMs = now;
                                    needRedraw = true;
                                    break;
                                }
                                if ( Math.abs( menuTimer ) == 1 )
                                {
                                    state = 10;
                                    break;
                                }
                                menuTimer = (byte) ( menuTimer < 0 ? menuTimer + 1 : menuTimer - 1 );
                                break;
                            case 100:
                                // The splash stays for splashDelay, then the main menu is
                                // requested.
                                paintScreen( screenGraphics );
                                flushGraphics();
                                Thread.sleep( splashDelay );
                                state = 110;
                                break;
                            case 110:
                                if ( animateMenu() )
                                {
                                    needRedraw = true;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                try
                {
                    // hudDirty lets key handlers ask for a repaint on ticks that set no redraw of
                    // their own.
                    if ( ( needRedraw || hudDirty ) && running && !paused )
                    {
                        hudDirty = false;
                        paintScreen( screenGraphics );
                        flushGraphics();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                if ( screen == 1 )
                {
                    System.currentTimeMillis();
                    lastFrameMs = System.currentTimeMillis();
                }
                isShown();
            }
            try
            {
                Thread.yield();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each tick draws the ten cells with a row split at 13 - menuAnimStep, or at menuAnimStep when
     * rolling back: one part from one entry and the rest from the other, while the step drops 12,
     * 8, 4, 0. Returns true while it is drawing.
     */
    private static boolean animateMenu()
    {
        boolean animating = false;
        if ( menuAnimStep >= 0 )
        {
            for ( int item = 0; item < 10; item++ )
            {
                if ( prevMenuItem == -1 )
                {
                    fillBarCell( item, 0, 13 - menuAnimStep, menuSelection, false );
                    fillBarCell( item, 13 - menuAnimStep, 13, menuSelection, true );
                }
                else if ( prevMenuItem == -2 )
                {
                    fillBarCell( item, 0, 13 - menuAnimStep, menuSelection, true );
                    fillBarCell( item, 13 - menuAnimStep, 13, menuSelection, false );
                }
                else if ( ( prevMenuItem + 1 ) % 5 == menuSelection )
                {
                    fillBarCell( item, 0, 13 - menuAnimStep, menuSelection, true );
                    fillBarCell( item, 13 - menuAnimStep, 13, prevMenuItem, true );
                }
                else
                {
                    fillBarCell( item, 0, menuAnimStep, prevMenuItem, true );
                    fillBarCell( item, menuAnimStep, 13, menuSelection, true );
                }
            }
            animating = true;
        }
        else
        {
            // Setting 0 once the closing roll ends lets run() start the requested switch.
            if ( prevMenuItem == -1 )
            {
                prevMenuItem = 0;
            }
            // skip the continue entry when there is nothing to continue
            if ( menuSelection == 1 && !hasSave && missionIndex == 0 )
            {
                if ( ( prevMenuItem + 1 ) % 5 == menuSelection )
                {
                    prevMenuItem = menuSelection;
                    menuSelection = (byte) ( ( menuSelection + 1 ) % 5 );
                }
                else
                {
                    prevMenuItem = menuSelection;
                    menuSelection = (byte) ( ( menuSelection - 1 + 5 ) % 5 );
                }
                menuAnimStep = 12;
            }
        }
        if ( menuAnimStep >= 0 )
        {
            menuAnimStep -= 4;
        }
        return animating;
    }

    /**
     * Fills rows from..to of a cell by stretching the 13 barCell rows over them, with a step of 13
     * / span in 1/4096. Example span 4: step 13 * 1025, reading rows 0, 3, 6 and 9. The cell's
     * icon is laid over with a two-pixel left margin, skipping white.
     */
    private static void fillBarCell( int item, int from, int to, int entry, boolean withIcon )
    {
        int span = to - from;
        if ( span == 0 )
        {
            return;
        }
        int step = 13 * invTable[span];
        int acc = 0;
        // Icon index to sheet offset: six icons per row, 8 wide and 11 high, in a sheet 48 wide.
        // Index 8 starts at 528 + 16 = 544.
        int iconBase = iconCells[entry][item] / 6 * 48 * 11 + iconCells[entry][item] % 6 * 8;
        for ( int row = from; row < to; row++, acc += step )
        {
            int dst = 2 + 11 * row;
            System.arraycopy( barCell, 11 * ( acc >> 12 ), barCells[item], 11 * row, 11 );
            // The icon covers bar rows 2..11 with its rows 1..10.
            int iconRow = ( acc >> 12 ) - 1;
            if ( withIcon && iconCells[entry][item] != 21 && iconRow > 0 && iconRow < 11 )
            {
                int src = iconBase + 48 * iconRow;
                for ( int c = 0; c < 8; c++ )
                {
                    if ( iconAtlas[src + c] != 16777215 )
                    {
                        barCells[item][dst + c] = iconAtlas[src + c];
                    }
                }
            }
        }
    }

    // blends 20% of the given color into the loading bar
    private static void buildDimmedBar( int color )
    {
        dimmedBarCell = new int[barCell.length];
        for ( int i = 0; i < barCell.length; i++ )
        {
            int c = barCell[i];
            // Example: a channel of 100 mixed with 255 gives (100 * 205 + 255 * 51) >> 8 = 130.
            int mixed = ( (short) ( ( c >> 16 & 0xFF ) * 205 + ( color >> 16 & 0xFF ) * 51 >> 8 ) & 0xFF ) << 16
                    | ( (short) ( ( c >> 8 & 0xFF ) * 205 + ( color >> 8 & 0xFF ) * 51 >> 8 ) & 0xFF ) << 8
                    | ( (short) ( ( c >> 0 & 0xFF ) * 205 + ( color >> 0 & 0xFF ) * 51 >> 8 ) & 0xFF ) >> 0;
            dimmedBarCell[i] = mixed;
        }
    }

    /**
     * Shows progress only while flight data loads: into the briefing from anywhere but flight, or
     * into flight from the main menu. The first call paints the whole screen, later calls only the
     * bar clip, and after ten calls it starts over.
     */
    private static void updateLoadingBar()
    {
        if ( command == 0 && screen != 1 || command == 1 && screen == 110 )
        {
            if ( loadProgress < 10 )
            {
                if ( loadProgress > 0 )
                {
                    screenGraphics.setClip( 8, 141, 118, 13 );
                    paintScreen( screenGraphics );
                    SharkM3D.gameScreen.flushGraphics();
                    screenGraphics.setClip( 0, 0, screenWidth, screenHeight );
                }
                else
                {
                    screenGraphics.setClip( 0, 0, screenWidth, screenHeight );
                    paintScreen( screenGraphics );
                    SharkM3D.gameScreen.flushGraphics();
                }
                loadProgress++;
                if ( loadProgress >= 10 )
                {
                    loadProgress = 0;
                }
            }
            else
            {
                loadProgress = 0;
            }
        }
    }

    /**
     * Paints the outgoing screen into oldScreenImage; paintScreen shows the real screen when command
     * equals screen. For a mission load command is set to -1 with a full bar, so the finished
     * loading view is captured instead. Both values are restored after.
     */
    private static void captureOldScreen()
    {
        byte savedCommand = command;
        byte savedProgress = loadProgress;
        if ( command == 0 && screen != 1 || command == 1 && screen == 110 )
        {
            command = -1;
            loadProgress = 10;
        }
        else
        {
            command = screen;
        }
        try
        {
            oldScreenImage = Image.createImage( screenWidth, screenHeight );
        }
        catch (Exception e)
        {
        }
        paintScreen( oldScreenImage.getGraphics() );
        loadProgress = savedProgress;
        command = savedCommand;
    }

    /**
     * Runs after handleScreen, when command equals screen, so paintScreen draws the new screen
     * itself. It then makes the 16 cell images and renders the first wipe frame.
     */
    private static void captureNewScreen()
    {
        try
        {
            newScreenImage = Image.createImage( screenWidth, screenHeight );
        }
        catch (Exception e)
        {
        }
        paintScreen( newScreenImage.getGraphics() );
        fadeImages = new Image[2][8];
        fadeGraphics = new Graphics[2][8];
        for ( int i = 0; i < 8; i++ )
        {
            fadeImages[0][i] = Image.createImage( cellWidth, cellHeight );
            fadeGraphics[0][i] = fadeImages[0][i].getGraphics();
            fadeImages[1][i] = Image.createImage( cellWidth, cellHeight );
            fadeGraphics[1][i] = fadeImages[1][i].getGraphics();
        }
        wipeColumn = 0;
        wipeOffset = (byte) ( -cellWidth + 4 );
        wipeFlag = true;
        renderWipe( wipeFlag );
    }

    /**
     * One flight tick: apply the latched keys to speed, firing, heading and position, follow the
     * ground, run enemies, explosions and shots, then clear the latches. Returns true.
     */
    private static boolean updateFlight()
    {
        lastYaw = lastYaw == 0 ? yawInput : lastYaw;
        lastPitch = lastPitch == 0 ? pitchInput : lastPitch;
        lastThrottle = lastThrottle == 0 ? throttleInput : lastThrottle;
        strafeCopy = strafeCopy == 0 ? strafeInput : strafeCopy;
        // Pitch keys step speedIndex within 0..10; forwardSpeeds turns it into forward speed, 0
        // meaning hover.
        if ( lastPitch > 0 )
        {
            speedIndex = (byte) ( speedIndex < 10 ? speedIndex + 1 : speedIndex );
        }
        else if ( lastPitch < 0 )
        {
            speedIndex = (byte) ( speedIndex > 0 ? speedIndex - 1 : speedIndex );
        }
        forwardSpeed = forwardSpeeds[speedIndex];
        horizonOffset = (short) ( 25 - ( forwardSpeed << 2 ) );
        // Hovering changes how banking and altitude respond.
        int hovering = forwardSpeed == 0 ? 1 : 0;
        byte move = forwardSpeed;
        if ( strafeCopy != 0 )
        {
            // A shot needs three rounds and no lockout.
            if ( fireLockout == 0 && weaponSettings[weapon][1] >= 3 )
            {
                fireWeapon();
                fireShake = 6;
            }
            else if ( weaponSettings[weapon][1] == 0 )
            {
                reloading = true;
            }
        }
        // reload one round per frame until full
        if ( reloading )
        {
            weaponSettings[weapon][1]++;
            if ( weaponSettings[weapon][1] == weaponSettings[weapon][0] )
            {
                reloading = false;
            }
        }
        if ( fireShake != 0 )
        {
            fireShake--;
            // Shake on alternate ticks: after the decrement, 4, 2 and 0 are even, so the horizon
            // drops 3 rows on three of the six ticks.
            if ( ( fireShake & 1 ) == 0 )
            {
                horizonOffset += 3;
            }
        }
        if ( lastYaw != 0 )
        {
            // A positive yaw turns toward lower headings.
            heading += lastYaw > 0 ? -turnRate : turnRate;
            heading = heading >= 360 ? heading - 360 : heading < 0 ? heading + 360 : heading;
            headingShort = (short) heading;
            compassSector = (byte) ( 16 - ( ( heading << 9 ) / 45 + 128 >> 8 & 0xF ) & 0xF );
        }
        if ( move != 0 )
        {
            // The step is forwardSpeed times the heading's unit vector, shifted right by 4; dy
            // uses the negated sine, so heading 90 moves toward smaller y.
            int dx = move * cosDeg( heading ) >> 4;
            int dy = -move * sinDeg( heading ) >> 4;
            int newX = posX + dx;
            int newY = posY + dy;
            // Each axis is checked on its own, so the aircraft slides along a border.
            if ( newX > mapMaxX || newX < 0 )
            {
                newX = posX;
                messageTimer = 5;
                hudMessage = message( 2 );
            }
            posX = newX;
            if ( newY > mapMaxY || newY < 0 )
            {
                newY = posY;
                messageTimer = 5;
                hudMessage = message( 2 );
            }
            posY = newY;
        }
        // messageTimer counts down the ticks a HUD message stays.
        if ( messageTimer != 0 )
        {
            messageTimer--;
        }
        if ( lastThrottle != 0 )
        {
            // Key 55 raises the altitude value, which means descending.
            altitude = (short) ( lastThrottle < 0 ? altitude + 8 : altitude - 8 );
        }
        // ground height in front of and behind the aircraft
        int probeX = cosDeg( 360 - heading ) >> 5;
        int probeY = sinDeg( 360 - heading ) >> 5;
        groundHeight = terrainHeightAt( posX + probeX, posY + probeY );
        // Both probes clamp the ground to 190 before adjustAltitude runs.
        groundHeight = groundHeight > 190 ? (short) 190 : groundHeight;
        adjustAltitude();
        // adjustAltitude runs once per probe, first ahead, then behind.
        groundHeight = terrainHeightAt( posX - probeX, posY - probeY );
        groundHeight = groundHeight > 190 ? (short) 190 : groundHeight;
        adjustAltitude();
        if ( altitude > 220 )
        {
            altitude = 220;
        }
        updateEnemies();
        // While locked out, showAim flips on each even count.
        if ( fireLockout != 0 )
        {
            if ( ( fireLockout & 1 ) == 0 )
            {
                showAim = !showAim;
            }
            fireLockout--;
        }
        else
        {
            showAim = true;
        }
        if ( lastYaw != 0 )
        {
            turnRate = (byte) ( turnRate >= 10 ? 10 : turnRate + 1 );
            // Banking happens only in forward flight: bankAngle and pitchAngle move 2 a tick in
            // opposite directions within -15..15.
            if ( hovering == 0 )
            {
                bankAngle = (short) ( lastYaw < 0 ? bankAngle - 2 : bankAngle + 2 );
                pitchAngle = (short) ( lastYaw < 0 ? pitchAngle + 2 : pitchAngle - 2 );
                pitchAngle = pitchAngle > 15 ? (short) 15 : pitchAngle < -15 ? (short) -15 : pitchAngle;
                bankAngle = bankAngle > 15 ? (short) 15 : bankAngle < -15 ? (short) -15 : bankAngle;
                updateRayOffsets();
            }
        }
        else
        {
            turnRate = 2;
            // With no yaw both halve toward 0, and values of ±1 snap to 0.
            bankAngle = (short) ( Math.abs( bankAngle ) > 1 ? bankAngle - ( bankAngle >> 1 ) : 0 );
            pitchAngle = (short) ( Math.abs( pitchAngle ) > 1 ? pitchAngle - ( pitchAngle >> 1 ) : 0 );
            updateRayOffsets();
        }
        // Death is judged only once damageTimer reaches 0, so the damage flash finishes first.
        if ( damageTimer != 0 )
        {
            damageTimer = damageTimer > 0 ? (byte) ( damageTimer - 1 ) : (byte) ( damageTimer + 1 );
        }
        else if ( health <= 0 )
        {
            health = 0;
            menuTimer = -20;
            hudMessage = message( 0 );
        }
        // The explosion lasts four ticks, one per frame.
        if ( projectile != null && entityMap[spriteCount + entityCount - 1] != -1 )
        {
            projectile[10]++;
            if ( projectile[10] >= 4 )
            {
                entityMap[spriteCount + entityCount - 1] = -1;
                hitFlag = false;
            }
        }
        updateProjectiles();
        // Runs in the tick of the shot, against the screen boxes collectVisibleSprites set on the
        // last frame: 20 either side of column 66 and row 40.
        if ( crosshairShot != -1 )
        {
            int hit = hitTest( rayCount, 40, -1, 20, 20 );
            if ( hit != -1 )
            {
                spawnExplosionAtObject( hit );
                entityStates[hit][15] = 1;
            }
            crosshairShot = -1;
        }
        // Moves the notice magnitude toward ±1 each tick; at ±1 the notice is removed.
        if ( soundNotice != null )
        {
            musicState = (byte) ( Math.abs( musicState ) > 1 ? musicState + ( musicState > 0 ? -1 : 1 ) : musicState );
            if ( Math.abs( musicState ) <= 1 )
            {
                soundNotice = null;
            }
        }
        lastYaw = 0;
        lastPitch = 0;
        lastThrottle = 0;
        strafeCopy = 0;
        return true;
    }

    /**
     * groundHeight holds the ground sampled by updateFlight; larger values are lower. In
     * forward flight the aircraft rises by clearanceTable[speedIndex] / 4 once altitude > ground -
     * g, and sinks 8 once altitude < ground - 8g. When hovering, altitude is held between ground -
     * 8g and ground - 8.
     */
    private static void adjustAltitude()
    {
        if ( forwardSpeed != 0 )
        {
            // Example with g 10, ground 150 and altitude 145: 145 + 10 > 150, so altitude drops to
            // 143, which is a climb.
            if ( altitude + clearanceTable[speedIndex] > groundHeight )
            {
                altitude -= (short) ( clearanceTable[speedIndex] >> 2 );
                return;
            }
            if ( altitude + ( clearanceTable[speedIndex] << 3 ) < groundHeight )
            {
                altitude += 8;
            }
        }
        else
        {
            if ( altitude > groundHeight - 8 )
            {
                altitude = (short) ( groundHeight - 8 );
                return;
            }
            if ( altitude + ( clearanceTable[speedIndex] << 3 ) < groundHeight )
            {
                altitude = (short) ( groundHeight - ( clearanceTable[speedIndex] << 3 ) );
            }
        }
    }

    /**
     * Spreads the horizon tilt linearly over the rays, from bankAngle at ray 0 to about pitchAngle
     * at the last, in 1/4096 steps. Example bank -4, pitch 4: slope 8 * 63 = 504, step 505; ray 0
     * gets -4 and ray 65 gets (-16384 + 65 * 505) >> 12 = 4.
     */
    private static void updateRayOffsets()
    {
        int slope = ( pitchAngle - bankAngle ) * invTable[rayCount];
        int step = slope > 0 ? slope + 1 : slope;
        int acc = bankAngle << 12;
        for ( int i = 0; i < rayCount; i++ )
        {
            rayOffsets[i] = acc >> 12;
            acc += step;
        }
    }

    /**
     * The landing point counts within 10 map units on each axis. Mission 0 needs itemsCollected to
     * reach itemCount, mission 1 every type 0 or 1 destroyed and mission 2 every type 2
     * destroyed. Success needs the goal and the landing point together; with only the goal met,
     * message 4 shows once. Nothing is decided while the firing lockout runs.
     */
    private static boolean checkMissionComplete()
    {
        int nearTarget = 0;
        boolean done = false;
        if ( Math.abs( targetX - ( posX >> 8 ) ) <= 10 && Math.abs( targetY - ( posY >> 8 ) ) <= 10 )
        {
            nearTarget = 1;
        }
        switch ( missionIndex )
        {
            case 0:
                done = itemsCollected == itemCount;
                break;
            case 1:
                done = true;
                for ( int i = 0; i < entityStates.length; i++ )
                {
                    if ( entityStates[i][10] <= 1 && entityStates[i][12] > 0 )
                    {
                        done = false;
                        break;
                    }
                }
                break;
            case 2:
                done = true;
                for ( int i = 0; i < entityStates.length; i++ )
                {
                    if ( entityStates[i][10] == 2 && entityStates[i][12] > 0 )
                    {
                        done = false;
                        break;
                    }
                }
                break;
            default:
                break;
        }
        if ( fireLockout == 0 )
        {
            if ( nearTarget != 0 && done )
            {
                menuTimer = 20;
                goalMessageShown = false;
                hudMessage = message( 1 );
                needRedraw = true;
            }
            else if ( done && !goalMessageShown )
            {
                messageTimer = 5;
                goalMessageShown = true;
                hudMessage = message( 4 );
            }
        }
        return done;
    }

    /**
     * Player shots (rows 0 and 1) test hits against enemies at their own distance and burst on the
     * ground; enemy shots hurt the aircraft within 16 distance units or expire after their life.
     * The loop returns after the first player shot that ends, leaving later rows for the next
     * tick.
     */
    private static void updateProjectiles()
    {
        if ( entityPhysics != null && entityPos != null && entityMap != null )
        {
            for ( int i = 0; i < entityPhysics.length; i++ )
            {
                if ( entityMap[i + spriteCount] != -1 )
                {
                    if ( i < 2 )
                    {
                        int hit = hitTest( entityPhysics[i][9], entityPhysics[i][8], i, 5, 20 );
                        if ( hit != -1 )
                        {
                            spawnExplosionAtObject( hit );
                            entityMap[spriteCount + i] = -1;
                            return;
                        }
                        short ground = terrainHeightAt( entityPos[i][0], entityPos[i][1] );
                        // Larger heights are lower, so ground < height means the shot is under the
                        // surface; at the end of its life it is also put on the ground.
                        if ( ground < entityPhysics[i][2] || entityPhysics[i][12] >= entityPhysics[i][1] - 1 )
                        {
                            entityPhysics[i][2] = ground;
                        }
                        if ( entityPhysics[i][2] == ground )
                        {
                            spawnExplosionAtProjectile( i );
                            entityMap[spriteCount + i] = -1;
                            return;
                        }
                    }
                    else if ( entityPhysics[i][3] < 16 && entityPhysics[i][3] != -1 )
                    {
                        entityMap[spriteCount + i] = -1;
                        applyDamage( 10 );
                    }
                    else if ( entityPhysics[i][12] > entityPhysics[i][1] )
                    {
                        entityMap[spriteCount + i] = -1;
                    }
                    entityPhysics[i][12]++;
                    entityPos[i][0] += entityPhysics[i][13];
                    entityPos[i][1] += entityPhysics[i][10];
                    // -1 means no vertical motion; player shots keep their height.
                    if ( entityPhysics[i][11] != -1 )
                    {
                        entityPhysics[i][2] += entityPhysics[i][11];
                    }
                }
            }
        }
    }

    /**
     * Scans the visible sprites nearest first, since the list runs far to near, for an enemy other
     * than a landing marker whose screen box, grown by halfWidth and halfHeight, holds (x, y). A
     * shot must also be within 16 distance units of it. The first match takes weapon damage and
     * enters the hit state; the return is its index only if it died, else -1.
     */
    private static int hitTest( int x, int y, int shooter, int halfWidth, int halfHeight )
    {
        short shooterDistance;
        if ( shooter != -1 )
        {
            shooterDistance = entityPhysics[shooter][3];
        }
        else
        {
            shooterDistance = -1;
        }
        byte killed = -1;
        for ( int i = visibleSprites.length - 1; i >= 0; i-- )
        {
            if ( visibleSprites[i] != -1 && entityMap[visibleSprites[i]] != -1 && visibleSprites[i] >= spriteCount + entityCount )
            {
                byte enemy = entityMap[visibleSprites[i]];
                if ( entityStates[enemy][10] != 4 )
                {
                    int left = entityStates[enemy][9] - ( entityStates[enemy][6] >> 1 );
                    short top = entityStates[enemy][8];
                    if ( ( -1 == shooterDistance || Math.abs( entityStates[enemy][3] - shooterDistance ) <= 16 )
                            && left < x + halfWidth && left + entityStates[enemy][6] > x - halfWidth
                            && top - halfHeight < y && top + entityStates[enemy][7] + halfHeight > y )
                    {
                        entityStates[enemy][12] -= weaponSettings[weapon][3];
                        entityStates[enemy][13] = 0;
                        if ( entityStates[enemy][12] <= 0 )
                        {
                            killed = enemy;
                            hitFlag = true;
                            entityStates[enemy][12] = 0;
                            // Enemies already dead score nothing again.
                            if ( entityStates[enemy][14] != 3 )
                            {
                                killCounts[entityStates[enemy][10]]++;
                                killTotal++;
                                scoreTotal += entityParams[entityStates[enemy][10]][2];
                            }
                            // Type 5 then shows frame 3 through animSeq[4].
                            if ( entityStates[enemy][10] == 5 )
                            {
                                entityStates[enemy][4] = 4;
                            }
                        }
                        entityStates[enemy][14] = 2;
                        return killed;
                    }
                }
            }
        }
        // A crosshair shot that met no enemy flies on and lands.
        if ( shooter == -1 )
        {
            spawnPlayerShot();
        }
        return killed;
    }

    /**
     * Starts a shot in the free one of the first two rows at the aircraft, 8 map units a tick
     * along the heading; updateProjectiles lands it at the end of its 9 ticks.
     */
    private static void spawnPlayerShot()
    {
        byte slot = (byte) ( entityMap[spriteCount] == -1 ? 0 : 1 );
        entityPos[slot][0] = posX;
        entityPos[slot][1] = posY;
        for ( int i = 3; i < entityPhysics[slot].length; i++ )
        {
            entityPhysics[slot][i] = -1;
        }
        entityPhysics[slot][0] = slot;
        entityPhysics[slot][1] = 9;
        entityPhysics[slot][2] = altitude;
        entityPhysics[slot][12] = 0;
        entityPhysics[slot][13] = (short) ( cosDeg( heading ) >> 1 );
        entityPhysics[slot][10] = (short) ( -sinDeg( heading ) >> 1 );
        entityMap[spriteCount + slot] = slot;
    }

    /**
     * Puts the explosion at an object's map position and height; entityMap 0 shows the slot.
     */
    private static void spawnExplosionAtObject( int object )
    {
        projectile = new short[12];
        projectile[0] = (short) mapObjects[object][0];
        projectile[1] = (short) mapObjects[object][1];
        projectile[10] = 0;
        projectile[2] = entityStates[object][2];
        entityMap[entityCount + spriteCount - 1] = 0;
    }

    /**
     * Height 189 or more picks the splash palette.
     */
    private static void spawnExplosionAtProjectile( int shot )
    {
        projectile = new short[12];
        projectile[10] = 0;
        short height = entityPhysics[shot][2];
        projectile[0] = (short) ( entityPos[shot][0] >> 8 );
        projectile[1] = (short) ( entityPos[shot][1] >> 8 );
        projectile[2] = entityPhysics[shot][2];
        if ( height >= 189 )
        {
            projectile[11] = 1;
        }
        entityMap[entityCount + spriteCount - 1] = 0;
    }

    /**
     * For each shown object per tick: markers build the landing point, hit enemies flash for four
     * ticks and then die or recover, items are collected near the aircraft, types 2 and 3 shoot
     * and steer, and destroyed ones fall.
     */
    private static void updateEnemies()
    {
        targetX = 0;
        targetY = 0;
        int markers = 0;
        for ( int i = 0; i < entityStates.length; i++ )
        {
            if ( entityMap[spriteCount + entityCount + i] != -1 )
            {
                short[] ss = entityStates[i];
                if ( ss[10] == 4 )
                {
                    // landing zone is the centre of four markers
                    targetX += mapObjects[i][0];
                    targetY += mapObjects[i][1];
                    if ( ++markers == 4 )
                    {
                        targetX >>= 2;
                        targetY >>= 2;
                        checkMissionComplete();
                    }
                }
                else
                {
                    // A hit runs four ticks of [13]; odd ticks set the red tint.
                    if ( ss[14] != 1 )
                    {
                        if ( ss[14] == -1 )
                        {
                            continue;
                        }
                        if ( ss[14] != 3 )
                        {
                            ss[13] = (short) ( ss[13] + 1 & 3 );
                            if ( ( ss[13] & 1 ) == 0 )
                            {
                                ss[15] = -1;
                            }
                            else
                            {
                                ss[15] = 1;
                            }
                            if ( ss[13] == 0 )
                            {
                                // The fourth tick decides: with no health left the enemy is dead,
                                // and for type 5 the mission fails.
                                if ( ss[12] <= 0 )
                                {
                                    ss[14] = 3;
                                    ss[15] = -1;
                                    if ( ss[10] == 5 )
                                    {
                                        menuTimer = -20;
                                        hudMessage = message( 0 );
                                    }
                                }
                                else
                                {
                                    ss[14] = 1;
                                }
                            }
                        }
                    }
                    if ( ss[10] == 5 && ss[14] == 1 )
                    {
                        // Type 5 cycles four frames through animSeq. Within 26 distance and 20
                        // height units it adds to itemsCollected and disappears, with damageTimer -10
                        // as feedback. Between 26 and 49, message 3 shows.
                        ss[4] = (short) ( ( ss[4] + 1 ) % 4 );
                        if ( ss[3] != -1 && ss[3] < 50 )
                        {
                            if ( ss[3] < 26 )
                            {
                                if ( itemsCollected < itemCount && Math.abs( entityStates[i][2] - altitude ) < 20 )
                                {
                                    itemsCollected++;
                                    entityMap[spriteCount + entityCount + i] = -1;
                                    damageTimer = -10;
                                }
                            }
                            else
                            {
                                messageTimer = 5;
                                hudMessage = message( 3 );
                            }
                        }
                    }
                    if ( ss[10] == 2 && ss[14] == 1 )
                    {
                        ss[2] = altitude;
                    }
                    if ( ss[10] == 2 || ss[10] == 3 )
                    {
                        if ( ss[14] == 1 )
                        {
                            // Fires every 21 ticks when within 297 distance units and its own shot
                            // slot is free.
                            if ( ss[0] >= 20 )
                            {
                                ss[0] = 0;
                                if ( ss[3] != -1 && ss[3] < 297 && entityMap[spriteCount + i] == -1 )
                                {
                                    spawnEnemyShot( (byte) i, ss[2] );
                                }
                            }
                            else
                            {
                                ss[0]++;
                            }
                        }
                        if ( ss[12] > 0 )
                        {
                            int[] pos = new int[3];
                            pos[0] = mapObjects[i][0];
                            pos[1] = mapObjects[i][1];
                            pos[2] = ss[5];
                            // Type 3 only turns, toward the aircraft: its angle from the aircraft
                            // plus 180, turned into a sector as for compassSector.
                            if ( ss[10] == 3 )
                            {
                                turnTowards( pos, (short) ( 16 - ( ( ( ss[11] + 180 ) % 360 << 9 ) / 45 + 128 >> 8 & 0xF ) & 0xF ) );
                                ss[5] = (short) pos[2];
                            }
                            else
                            {
                                // path entries are (steps, direction) pairs
                                byte[] path = enemyPaths[mapObjects[i][2]];
                                // Walking a path: turn toward the pair's direction, then take
                                // steps of 10 map units until [17] reaches the pair's count, then
                                // move to the next pair, wrapping at the end.
                                if ( path.length >= 4 || ss[16] < path.length )
                                {
                                    if ( ss[17] < path[ss[16]] )
                                    {
                                        if ( ss[5] == path[ss[16] + 1] )
                                        {
                                            ss[17]++;
                                            moveInDirection( (byte) ss[5], pos, 10 );
                                            mapObjects[i][0] = pos[0];
                                            mapObjects[i][1] = pos[1];
                                        }
                                        else
                                        {
                                            turnTowards( pos, (short) path[ss[16] + 1] );
                                            ss[5] = (short) pos[2];
                                        }
                                    }
                                    else
                                    {
                                        ss[17] = 0;
                                        ss[16] = (short) ( ( ss[16] + 2 ) % path.length );
                                    }
                                }
                            }
                        }
                        else if ( entityStates[i][12] == 0 )
                        {
                            // destroyed: fall to the ground
                            entityStates[i][2] += 8;
                            short ground = terrainHeightAt( mapObjects[i][0] << 8, mapObjects[i][1] << 8 );
                            if ( entityStates[i][2] > ground )
                            {
                                entityStates[i][2] = ground;
                                // -1 ends the fall and keeps this branch from running again.
                                entityStates[i][12] = -1;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns the direction held in the array's last element by 2 sectors toward direction, rounded
     * down to even, taking the short way: up if +2 steps reach it in three or fewer, else down.
     * Example: from 2, target 6 takes two steps, so 4; target 14 would take six, so 0. A direction
     * of -1 keeps turning up.
     */
    private static void turnTowards( int[] state, short direction )
    {
        int last = state.length - 1;
        if ( direction != -1 )
        {
            short target = (short) ( direction >> 1 << 1 );
            if ( target == state[last] )
            {
                return;
            }
            int current = state[last];
            int steps = 0;
            while ( current != target )
            {
                current = current + 2 & 0xF;
                if ( ++steps >= 4 )
                {
                    break;
                }
            }
            if ( steps >= 4 )
            {
                state[last] = (short) ( state[last] - 2 & 0xF );
                return;
            }
            state[last] = (short) ( state[last] + 2 & 0xF );
            return;
        }
        state[last] = (short) ( state[last] + 2 & 0xF );
    }

    /**
     * Even directions only: 0 is +x, 4 is +y, 8 is -x and 12 is -y, with diagonals between them;
     * odd ones leave pos unchanged.
     */
    private static void moveInDirection( byte direction, int[] pos, int distance )
    {
        switch ( direction )
        {
            case 0:
                pos[0] += distance;
                return;
            case 2:
                pos[1] += distance;
                pos[0] += distance;
                return;
            case 4:
                pos[1] += distance;
                return;
            case 6:
                pos[0] -= distance;
                pos[1] += distance;
                return;
            case 8:
                pos[0] -= distance;
                return;
            case 10:
                pos[1] -= distance;
                pos[0] -= distance;
                return;
            case 12:
                pos[1] -= distance;
                return;
            case 14:
                pos[1] -= distance;
                pos[0] += distance;
                break;
            default:
                break;
        }
    }

    /**
     * Starts the lockout, asks for a centre hit test with weapon 0 and plays the sound when it is
     * on, then spends three rounds and repaints the ammo strip after each.
     */
    private static void fireWeapon()
    {
        fireLockout = (byte) weaponSettings[weapon][2];
        if ( weapon == 0 )
        {
            crosshairShot = 0;
            if ( musicState > 0 )
            {
                try
                {
                    // If music is null or cannot start, the catch builds a new player that plays
                    // once.
                    music.start();
                }
                catch (Exception e)
                {
                    playMusic( 1 );
                }
            }
        }
        for ( int i = 0; i < 3; i++ )
        {
            weaponSettings[weapon][1]--;
            screenGraphics.setClip( 0, 0, screenWidth, 29 );
            drawAmmo( screenGraphics );
            SharkM3D.gameScreen.flushGraphics();
        }
        screenGraphics.setClip( 0, 0, screenWidth, screenHeight );
    }

    /**
     * -1 restores full health with no feedback. Other amounts subtract, clamp at 0, start the
     * 10-tick damage timer and vibrate for 200 ms.
     */
    private static void applyDamage( int amount )
    {
        if ( amount == -1 )
        {
            health = 255;
        }
        else
        {
            health -= amount;
            damageTimer = 10;
            if ( health < 0 )
            {
                health = 0;
            }
            try
            {
                SharkM3D.display.vibrate( 200 );
            }
            catch (Exception e)
            {
            }
        }
        damageColor = 0xFF000000 | ( 255 - health >> 0 & 0xFF ) << 16 | ( health >> 0 & 0xFF ) << 8;
    }

    /**
     * Frame 0..15 for a sprite facing direction, seen from angle: the angle becomes a sector as
     * for compassSector, and the frame is 24 minus their difference, mod 16. Example: angle 90 is
     * sector 12; direction 12 gives frame 8 and direction 4 gives 0. Frames above 8 are drawn
     * mirrored.
     */
    private static byte spriteFrameFor( int angle, int direction )
    {
        return (byte) ( 24 - ( direction - ( 16 - ( ( angle << 9 ) / 45 + 128 >> 8 ) & 0xF & 0xF ) & 0xF ) & 0xF );
    }

    /**
     * Moves a scenery slot to a random nearby spot. Offsets lean toward the side where the view's
     * far corners lie and flip when speedIndex is below 2. Unless anywhere is set, offsets inside
     * the 198 square are pushed out to its edge. A spot on ground of 190 or more, or within 16 of
     * other scenery, hides the slot instead.
     */
    private static void placeScenery( int slot, boolean anywhere )
    {
        int range = 198;
        if ( !anywhere )
        {
            range += 16;
        }
        int cellX = posX >> 8;
        int cellY = posY >> 8;
        int offsetX;
        if ( leftX > posX && rightX > posX )
        {
            offsetX = randomPositive( range );
        }
        else if ( leftX < posX && rightX < posX )
        {
            offsetX = -randomPositive( range );
        }
        else
        {
            offsetX = randomSigned( range );
        }
        int offsetY;
        if ( leftY > posY && rightY > posY )
        {
            offsetY = randomPositive( range );
        }
        else if ( leftY < posY && rightY < posY )
        {
            offsetY = -randomPositive( range );
        }
        else
        {
            offsetY = randomSigned( range );
        }
        if ( speedIndex < 2 )
        {
            offsetX = -offsetX;
            offsetY = -offsetY;
        }
        int newX = cellX + offsetX;
        int newY = cellY + offsetY;
        int absX = Math.abs( offsetX );
        int absY = Math.abs( offsetY );
        if ( !anywhere && absX < 198 && absY < 198 )
        {
            if ( absX > absY )
            {
                int edge = offsetX > 0 ? 198 : -198;
                newX = ( posX >> 8 ) + edge;
            }
            else if ( absX < absY )
            {
                int edge = offsetY > 0 ? 198 : -198;
                newY = ( posY >> 8 ) + edge;
            }
            else
            {
                // Equal offsets push both axes out by 198.
                newX = ( posX >> 8 ) + 198 + offsetX;
                newY = ( posY >> 8 ) + 198 + offsetY;
            }
        }
        short ground = terrainHeightAt( newX << 8, newY << 8 );
        int blocked = 0;
        for ( int i = 0; i < spriteCount; i++ )
        {
            if ( entityMap[i] != -1 )
            {
                int dx = Math.abs( spritePositions[i][0] - newX );
                int dy = Math.abs( spritePositions[i][1] - newY );
                if ( dx < 16 && dy < 16 && i != slot )
                {
                    blocked = 1;
                    break;
                }
            }
        }
        if ( ground < 190 && blocked == 0 )
        {
            spritePositions[slot][0] = newX;
            spritePositions[slot][1] = newY;
            spritePositions[slot][2] = randomPositive( 5 );
            entityMap[slot] = (byte) slot;
            spriteData[slot][2] = terrainHeightAt( spritePositions[slot][0] << 8, spritePositions[slot][1] << 8 );
            spriteData[slot][3] = -1;
            spriteData[slot][4] = (short) spriteW[spritePositions[slot][2]];
            spriteData[slot][5] = (short) spriteH[spritePositions[slot][2]];
            spriteData[slot][6] = -1;
            spriteData[slot][7] = -1;
            spriteData[slot][8] = -1;
            spriteData[slot][9] = -1;
            spriteData[slot][10] = (short) spritePositions[slot][2];
            spriteData[slot][11] = -1;
            return;
        }
        entityMap[slot] = -1;
    }

    /**
     * For each slot it finds the angle and distance from the aircraft, culls to the 60-degree view
     * plus 5 degrees and 198 distance, and sets the screen box: [9] column, [6] width, [7] height,
     * [8] top. Free scenery slots are refilled through placeScenery first.
     */
    private static void collectVisibleSprites()
    {
        hasVisibleSprites = false;
        entityBars = new short[entityStates.length][];
        spriteBars = new short[spriteCount][];
        visibleSprites = new byte[entityMap.length];
        int[] distances = new int[entityMap.length];
        for ( int i = 0; i < visibleSprites.length; i++ )
        {
            visibleSprites[i] = -1;
            distances[i] = -1;
        }
        spriteDistances = new int[entityMap.length];
        int leftAngle = heading - 30;
        int rightAngle = heading + 30;
        int column = 0;
        byte wrap = 0;
        int viewX = posX >> 8;
        int viewY = posY >> 8;
        if ( leftAngle < 0 )
        {
            leftAngle += 360;
            rightAngle += 360;
        }
        if ( rightAngle > 360 )
        {
            wrap = (byte) ( rightAngle - 360 );
        }
        int visibleCount = 0;
        for ( int slot = 0; slot < entityMap.length; slot++ )
        {
            if ( entityMap[slot] == -1 )
            {
                if ( slot >= spriteCount )
                {
                    if ( slot >= spriteCount + entityCount )
                    {
                        entityStates[slot - spriteCount - entityCount][3] = -1;
                    }
                    continue;
                }
                // command differs from screen during loading, so the first frame may scatter
                // scenery anywhere in range.
                placeScenery( slot, command != screen );
            }
            int kind;
            int index;
            short[] ss;
            int[] pos;
            if ( slot < spriteCount )
            {
                kind = 0;
                index = slot;
                ss = spriteData[index];
                pos = spritePositions[index];
            }
            else if ( slot < spriteCount + entityCount - 1 )
            {
                kind = 1;
                index = slot - spriteCount;
                ss = entityPhysics[index];
                pos = entityPos[index];
            }
            else if ( slot == spriteCount + entityCount - 1 )
            {
                kind = 3;
                index = 0;
                ss = projectile;
                pos = new int[] { projectile[0], projectile[1] };
            }
            else
            {
                kind = 2;
                index = slot - spriteCount - entityCount;
                ss = entityStates[index];
                pos = mapObjects[index];
                if ( ss[14] == -1 )
                {
                    continue;
                }
            }
            int width = -1;
            int worldX;
            int worldY;
            if ( kind == 1 )
            {
                worldX = pos[0] >> 8;
                worldY = pos[1] >> 8;
            }
            else
            {
                worldX = pos[0];
                worldY = pos[1];
            }
            int dx = worldX - viewX;
            int dy = viewY - worldY;
            int absX = Math.abs( dx );
            int absY = Math.abs( dy );
            // Objects beyond 216 on either axis are culled: far scenery is moved, and enemies
            // still get a distance up to 3456 for the radar. Landing markers go on at any range.
            if ( absX <= 216 && absY <= 216 )
            {
                if ( absX == 0 && absY == 0 )
                {
                    continue;
                }
            }
            else
            {
                if ( kind == 0 )
                {
                    placeScenery( slot, false );
                }
                if ( kind != 2 || ( absX > 3456 || absY > 3456 ) && ss[10] != 4 )
                {
                    ss[3] = -1;
                    continue;
                }
            }
            int angle;
            // Octant arctangent: atanTable gives 0..45 degrees for slopes up to 1, mirrored for
            // steeper ones; dy is taken with y flipped.
            if ( absX >= absY )
            {
                int ratio = ( absY << 10 ) / absX;
                angle = atanTable[ratio];
            }
            else
            {
                int ratio = ( absX << 10 ) / absY;
                angle = 90 - atanTable[ratio];
            }
            if ( dy < 0 )
            {
                if ( dx < 0 )
                {
                    angle += 180;
                }
                else
                {
                    angle = 360 - angle;
                }
            }
            else if ( dx < 0 )
            {
                angle = 180 - angle;
            }
            // wrap is how far the view passes 360, and smaller angles are lifted by 360 to
            // compare. Example heading 350: view 320..380, wrap 20, and an object at 10 becomes
            // 370.
            if ( angle < wrap )
            {
                angle += 360;
            }
            int halfAngle = angle % 180;
            int distance;
            // Divides by the sine away from 0 and 180 degrees and by the cosine near them, so the
            // divisor stays large.
            if ( halfAngle > 15 && halfAngle < 165 )
            {
                distance = Math.abs( ( dy << 12 ) / sinDeg( angle ) );
            }
            else
            {
                distance = Math.abs( ( dx << 12 ) / cosDeg( angle ) );
            }
            if ( angle >= leftAngle - 5 && angle <= rightAngle + 5 && distance <= 198 && distance > 1 )
            {
                hasVisibleSprites = true;
                spriteDistances[slot] = distance >> 1;
                if ( spriteDistances[slot] > rowSteps[rowSteps.length - 1] )
                {
                    spriteDistances[slot] = rowSteps[rowSteps.length - 1];
                }
                // snap to the nearest rendered terrain row
                int step = 0;
                while ( step < rowSteps.length )
                {
                    if ( rowSteps[step] <= spriteDistances[slot] )
                    {
                        step++;
                        continue;
                    }
                    if ( rowSteps[step] - spriteDistances[slot] < spriteDistances[slot] - rowSteps[step - 1] )
                    {
                        spriteDistances[slot] = rowSteps[step];
                    }
                    else
                    {
                        spriteDistances[slot] = rowSteps[step - 1];
                    }
                    break;
                }
                // Maps the 60-degree view onto columns: (rightAngle - angle) * 256 / 116. An
                // object dead ahead is 30 degrees from the right edge, which gives column 66.
                int projected = ( rightAngle - angle << 8 ) / 116;
                column = projected > screenWidth - 1 ? screenWidth - 1 : projected < 0 ? 0 : projected;
                // The height difference over distance gives the row offset from the horizon.
                int heightOffset = ( ss[2] - altitude ) * invTable[spriteDistances[slot]] >> 7;
                if ( kind == 2 && ss[10] != 5 )
                {
                    if ( ss[10] <= 1 )
                    {
                        // Types 0 and 1 share a file: more than 5 rows below the horizon row it
                        // shows as type 0, otherwise as type 1.
                        ss[10] = (short) ( heightOffset - 5 > 0 ? ss[10] >> 1 << 1 : ( ss[10] >> 1 << 1 ) + 1 );
                    }
                    ss[4] = (short) spriteFrameFor( angle, ss[5] );
                }
                int screenY = heightOffset + ( horizonOffset + rayOffsets[column >> 1] );
                int scale = 6000;
                int frame = 0;
                switch ( kind )
                {
                    case 0:
                        if ( ss[10] == 4 )
                        {
                            scale = 2000;
                        }
                        break;
                    case 1:
                        scale = 2000;
                        if ( ss[5] != -1 )
                        {
                            ss[4] = (short) spriteFrameFor( angle, ss[5] );
                        }
                        else
                        {
                            ss[4] = 0;
                        }
                        frame = ss[4] > 8 ? 16 - ss[4] : ss[4];
                        break;
                    case 2:
                        if ( ss[10] == 4 )
                        {
                            scale = 3000;
                            frame = 0;
                        }
                        else if ( ss[10] == 5 )
                        {
                            scale = 4000;
                            frame = animSeq[ss[4]];
                        }
                        if ( ss[10] < 4 )
                        {
                            frame = ss[4] > 8 ? 16 - ss[4] : ss[4];
                        }
                        break;
                    default:
                        break;
                }
                // Screen height is scale over distance plus screen row. Example: scale 6000,
                // distance 100 and screenY 30 give 6000 / 180 = 33 rows.
                ss[7] = (short) ( scale / ( distance + 50 + screenY ) );
                switch ( kind )
                {
                    case 0:
                        width = ss[4] * ss[7] / ss[5];
                        ss[8] = (short) ( screenY - ss[7] + 2 );
                        break;
                    case 1:
                        width = bmpWidths[frame] * ss[7] / bmpHeights[frame];
                        ss[8] = (short) screenY;
                        break;
                    case 2:
                        switch ( ss[10] )
                        {
                            case 0:
                                // Types 0 and 3 are sized relative to frame heights of 48 and 45.
                                ss[7] = (short) ( ss[7] * frameHeights[0][frame] / 48 );
                                break;
                            case 3:
                                ss[7] = (short) ( ss[7] * frameHeights[3][frame] / 45 );
                                break;
                            default:
                                break;
                        }
                        width = frameWidths[ss[10]][frame] * ss[7] / frameHeights[ss[10]][frame];
                        ss[8] = (short) ( screenY - ss[7] + 7 );
                        break;
                    case 3:
                        ss[7] = (short) ( bmpHeights2[ss[10]] * ss[7] / bmpHeights2[3] );
                        width = bmpWidths2[ss[10]] * ss[7] / bmpHeights2[ss[10]];
                        if ( ss[2] == -1 )
                        {
                            ss[8] = (short) ( 40 - ss[7] );
                            column = ss[9];
                            break;
                        }
                        ss[8] = (short) ( screenY - ss[7] + 5 );
                        break;
                    default:
                        break;
                }
            }
            else
            {
                // Out of view: distant scenery behind the view at speed is moved, and player shots
                // in flight are skipped entirely.
                if ( slot < spriteCount && distance > 99 && speedIndex > 2 && ( angle < leftAngle - 45 || angle > rightAngle + 45 ) )
                {
                    placeScenery( slot, false );
                    continue;
                }
                if ( kind == 1 && index < 2 && ss[12] != 0 )
                {
                    continue;
                }
            }
            ss[3] = (short) distance;
            if ( kind == 0 || kind == 2 )
            {
                ss[11] = (short) angle;
            }
            distances[slot] = distance;
            // Only sprites with a positive width join the draw list; the others still get distance
            // and angle for the radar and the game rules.
            if ( width > 0 )
            {
                ss[9] = (short) column;
                ss[6] = (short) width;
                visibleSprites[visibleCount] = (byte) slot;
                visibleCount++;
            }
        }
        // far to near
        for ( int i = 0; i < visibleSprites.length - 1; i++ )
        {
            for ( int k = i + 1; k < visibleSprites.length && visibleSprites[k] != -1; k++ )
            {
                if ( distances[visibleSprites[k]] > distances[visibleSprites[i]] )
                {
                    byte swap = visibleSprites[k];
                    visibleSprites[k] = visibleSprites[i];
                    visibleSprites[i] = swap;
                }
            }
        }
    }

    /**
     * Adds amount to the chosen channels and clamps each to 0..255; index 2 is red, 1 green and 0
     * blue.
     */
    private static void adjustChannels( int[] rgb, int amount, boolean red, boolean green, boolean blue )
    {
        if ( red )
        {
            rgb[2] += amount;
            rgb[2] = rgb[2] < 0 ? 0 : rgb[2] > 255 ? 255 : rgb[2];
        }
        if ( green )
        {
            rgb[1] += amount;
            rgb[1] = rgb[1] < 0 ? 0 : rgb[1] > 255 ? 255 : rgb[1];
        }
        if ( blue )
        {
            rgb[0] += amount;
            rgb[0] = rgb[0] < 0 ? 0 : rgb[0] > 255 ? 255 : rgb[0];
        }
    }

    /**
     * Samples one terrain row from start to end at rayCount points. Per ray it paints upward from
     * rayDepth to the row this sample projects to, only when that row is higher, so nearer rows
     * hide farther ones. Texture position and height are interpolated from the ray's previous
     * sample.
     */
    private static void castRayRow( int startX, int startY, int endX, int endY, int perspective )
    {
        int stepX = ( endX - startX ) * scaleFactor >> 11;
        int stepY = ( endY - startY ) * scaleFactor >> 11;
        // Negative steps get +1 so they truncate toward zero like positive ones.
        int incX = stepX < 0 ? stepX + 1 : stepX;
        int incY = stepY < 0 ? stepY + 1 : stepY;
        for ( int ray = 0; ray < rayCount; ray++ )
        {
            int depth = rayDepth[ray];
            if ( rayDepth[ray] > 0 )
            {
                if ( rayStartX[ray] == -1 )
                {
                    rayStartX[ray] = startX;
                    rayStartY[ray] = startY;
                }
                short height = terrainHeightAt( startX, startY );
                short rawHeight = height;
                if ( height > 200 )
                {
                    height = 200;
                }
                if ( rayShade[ray] == -1 )
                {
                    rayShade[ray] = rawHeight;
                }
                // Larger heights project lower. Example: height - altitude 20 at distance 40 gives
                // 20 * 103 >> 7 = 16 rows below the horizon row.
                int projected = ( height - altitude ) * perspective >> 14;
                int row = projected + horizonOffset + rayOffsets[ray];
                int clamped = row > 80 ? 80 : row < 0 ? 0 : row;
                int span = depth - clamped;
                if ( span > 0 )
                {
                    // The pixel in column 2 * ray at row depth; depth * 132 is written as shifts.
                    int pixel = ( ray << 1 ) + ( depth << 2 ) + ( depth << 7 );
                    int inv = invTable[span];
                    int heightAcc = rayShade[ray] << 4;
                    int du = ( startX - rayStartX[ray] ) * inv >> 7;
                    int dv = ( startY - rayStartY[ray] ) * inv >> 7;
                    // Each pass paints two rows, so the steps use inv >> 7 with a << 4 fraction
                    // and cover the span in span / 2 passes.
                    int dh = ( rawHeight - rayShade[ray] ) * inv >> 7;
                    int stepU = du < 0 ? du + 1 : du;
                    int stepV = dv < 0 ? dv + 1 : dv;
                    int stepH = dh < 0 ? dh + 1 : dh;
                    int u = rayStartX[ray] << 4;
                    int v = rayStartY[ray] << 4;
                    for ( ; span > 0; span-- )
                    {
                        int tu = u >> 4;
                        int tv = v >> 4;
                        // Bits 7..11 of u and v address a 32 by 32 tile that repeats every cell;
                        // the shade bits 9..13 repeat every four cells.
                        int texel = ( tu >> 7 & 0x1F ) + ( tv >> 2 & 0x3E0 );
                        int shade = ( tu >> 9 & 0x1F ) + ( tv >> 4 & 0x3E0 );
                        if ( heightAcc >> 4 < 200 )
                        {
                            // Each channel blends the tile's nibble and the mission tint by a
                            // tileMapC nibble w: tile * w + tint * (15 - w), at most 225.
                            colorScratch[2] = mulTable2[tileCodes[tileMapA[texel]][2]][tileCodes[tileMapC[shade]][0]]
                                    + mulTable2[tileShades[0][2]][15 - tileCodes[tileMapC[shade]][0]];
                            colorScratch[1] = mulTable2[tileCodes[tileMapA[texel]][1]][tileCodes[tileMapC[shade]][0]]
                                    + mulTable2[tileShades[0][1]][15 - tileCodes[tileMapC[shade]][0]];
                            colorScratch[0] = mulTable2[tileCodes[tileMapA[texel]][0]][tileCodes[tileMapC[shade]][1]]
                                    + mulTable2[tileShades[0][0]][15 - tileCodes[tileMapC[shade]][1]];
                            // Red and green brighten for smaller terrain values and darken for
                            // larger ones, by (128 - height) / 2.
                            adjustChannels( colorScratch, 128 - height >> 1, true, true, false );
                        }
                        else
                        {
                            // water: scrolled shading
                            int wave = ( ( tu >> 7 ) + waveOffset & 0x1F ) + ( ( tv >> 2 ) + ( waveOffset << 5 ) & 0x3E0 );
                            colorScratch[2] = mulTable2[tileCodes[tileMapB[texel]][2]][tileCodes[tileMapC[wave]][1]]
                                    + mulTable2[tileShades[1][2]][15 - tileCodes[tileMapC[wave]][1]];
                            colorScratch[1] = mulTable2[tileCodes[tileMapB[texel]][1]][tileCodes[tileMapC[wave]][1]]
                                    + mulTable2[tileShades[1][1]][15 - tileCodes[tileMapC[wave]][1]];
                            colorScratch[0] = mulTable2[tileCodes[tileMapB[texel]][0]][tileCodes[tileMapC[wave]][2]]
                                    + mulTable2[tileShades[1][0]][15 - tileCodes[tileMapC[wave]][2]];
                        }
                        int color = ( colorScratch[2] & 0xFF ) << 16 | ( colorScratch[1] & 0xFF ) << 8 | ( colorScratch[0] & 0xFF ) >> 0;
                        frameBuffer[pixel] = color;
                        frameBuffer[pixel + 1] = color;
                        int above = pixel - 132;
                        if ( --span > 0 )
                        {
                            frameBuffer[above] = color;
                            frameBuffer[above + 1] = color;
                        }
                        pixel = above - 132;
                        u += stepU;
                        v += stepV;
                        heightAcc += stepH;
                    }
                    // The painted top becomes the new limit for farther rows.
                    rayDepth[ray] = clamped;
                }
                // The next row interpolates from this sample.
                rayStartX[ray] = startX;
                rayStartY[ray] = startY;
                rayShade[ray] = rawHeight;
            }
            // A full column still moves the sample on, so the rays right of it keep their places.
            startX += incX;
            startY += incY;
        }
    }

    /**
     * Casts terrain rows front to back along the ±30-degree view edges: each row's endpoints move
     * along the two edge directions by the gap in rowSteps, then castRayRow paints the row. After
     * the rows, the sky fills each column above its terrain top.
     */
    private static synchronized void renderTerrain()
    {
        int view = 360 - heading;
        int cosLeft = cosDeg( view - 30 );
        int cosRight = cosDeg( view + 30 );
        int sinLeft = sinDeg( view - 30 );
        int sinRight = sinDeg( view + 30 );
        for ( int i = 0; i < rayCount; i++ )
        {
            rayDepth[i] = 80;
            rayStartX[i] = posX;
            rayStartY[i] = posY;
            rayShade[i] = -1;
        }
        // Edge unit vectors shifted right by 3, with doubles and triples ready for the gap switch.
        int rightDx = cosRight >> 3;
        int rightDy = sinRight >> 3;
        int leftDx = cosLeft >> 3;
        int leftDy = sinLeft >> 3;
        int rightDx3 = rightDx * 3;
        int rightDy3 = rightDy * 3;
        int leftDx3 = leftDx * 3;
        int leftDy3 = leftDy * 3;
        int rightDx2 = rightDx << 1;
        int rightDy2 = rightDy << 1;
        int leftDx2 = leftDx << 1;
        int leftDy2 = leftDy << 1;
        // The first row is a short segment across the aircraft: 450 - heading and 270 - heading
        // are the two side directions, each shifted right by 4.
        forwardX = posX + ( cosDeg( 450 - heading ) >> 4 );
        forwardY = posY + ( sinDeg( 450 - heading ) >> 4 );
        leftX = forwardX;
        leftY = forwardY;
        backX = posX + ( cosDeg( 270 - heading ) >> 4 );
        backY = posY + ( sinDeg( 270 - heading ) >> 4 );
        rightX = backX;
        rightY = backY;
        int length = rowSteps.length;
        byte previous = 0;
        waveOffset = (byte) ( waveOffset + 2 & 0x1F );
        for ( int row = 1; row < length; row++ )
        {
            byte distance = rowSteps[row];
            int advance = distance - previous;
            previous = distance;
            while ( advance > 0 )
            {
                // Gaps of 2 or 3 step at once, and others step by one until spent. Example gap 5:
                // 1, 1, then 3.
                switch ( advance )
                {
                    case 2:
                        rightX += leftDx2;
                        rightY += leftDy2;
                        leftX += rightDx2;
                        leftY += rightDy2;
                        advance -= 2;
                        continue;
                    case 3:
                        rightX += leftDx3;
                        rightY += leftDy3;
                        leftX += rightDx3;
                        leftY += rightDy3;
                        advance -= 3;
                        continue;
                    default:
                        rightX += leftDx;
                        rightY += leftDy;
                        leftX += rightDx;
                        leftY += rightDy;
                        advance--;
                        continue;
                }
            }
            castRayRow( rightX, rightY, leftX, leftY, invTable[distance] << 7 );
            // record the terrain silhouette behind sprites at this distance
            for ( int i = 0; i < visibleSprites.length; i++ )
            {
                if ( visibleSprites[i] != -1 && entityMap[visibleSprites[i]] != -1 && spriteDistances[visibleSprites[i]] == distance )
                {
                    if ( visibleSprites[i] < spriteCount )
                    {
                        spriteBars[visibleSprites[i]] = new short[spriteData[visibleSprites[i]][6]];
                        // Each ray covers two sprite columns, so each clip entry pair repeats one
                        // ray's top, plus 2.
                        int start = spriteData[visibleSprites[i]][9] - ( spriteData[visibleSprites[i]][6] >> 1 ) >> 1;
                        int ray = start < 0 ? start + 1 : start;
                        for ( int k = 1; k < spriteBars[visibleSprites[i]].length; k += 2, ray++ )
                        {
                            if ( ray >= 0 && ray < rayCount )
                            {
                                spriteBars[visibleSprites[i]][k] = (short) ( rayDepth[ray] + 2 );
                                spriteBars[visibleSprites[i]][k - 1] = (short) ( rayDepth[ray] + 2 );
                            }
                        }
                    }
                    else if ( visibleSprites[i] >= spriteCount + entityCount )
                    {
                        int enemy = visibleSprites[i] - spriteCount - entityCount;
                        entityBars[enemy] = new short[entityStates[enemy][6]];
                        int start = entityStates[enemy][9] - ( entityStates[enemy][6] >> 1 ) >> 1;
                        int ray = start < 0 ? start + 1 : start;
                        for ( int k = 1; k < entityBars[enemy].length; k += 2, ray++ )
                        {
                            if ( ray >= 0 && ray < rayCount )
                            {
                                entityBars[enemy][k] = (short) ( rayDepth[ray] + 2 );
                                entityBars[enemy][k - 1] = (short) ( rayDepth[ray] + 2 );
                            }
                        }
                    }
                }
            }
        }
        // sky above the terrain
        int skyColumn = -headingShort + 360 >> 1 << 1;
        // skyShift moves the sky with the horizon. Image rows up to 99 are read directly, and rows
        // past them mirror back.
        int skyShift = 30 - horizonOffset;
        for ( int ray = 0; ray < rayCount; ray++ )
        {
            int depth = rayDepth[ray];
            int skyRow = depth + skyShift - rayOffsets[ray];
            if ( depth >= 0 )
            {
                skyColumn += 2;
                if ( skyColumn >= 360 )
                {
                    skyColumn %= 360;
                }
                int column = skyColumn;
                int src;
                if ( skyRow < 100 )
                {
                    src = column + ( ( skyRow << 8 ) + ( skyRow << 6 ) + ( skyRow << 5 ) + ( skyRow << 3 ) );
                }
                else
                {
                    int mirrored = 200 - skyRow - 1;
                    src = column + ( ( mirrored << 8 ) + ( mirrored << 6 ) + ( mirrored << 5 ) + ( mirrored << 3 ) );
                }
                int dst = ray << 1;
                // depth * screenWidth by shifts for three widths; 176 falls into 128.
                switch ( screenWidth )
                {
                    case 176:
                        dst += ( depth << 5 ) + ( depth << 4 );
                    case 128:
                        dst += depth << 7;
                        break;
                    case 132:
                        dst += ( depth << 7 ) + ( depth << 2 );
                        break;
                    default:
                        break;
                }
                while ( depth >= 0 )
                {
                    frameBuffer[dst] = skyPalette[skyIndex[src] & 0xFF];
                    frameBuffer[dst + 1] = skyPalette[skyIndex[src + 1] & 0xFF];
                    // Moving up a screen row moves up an image row within 1..99, holds at 100 and
                    // moves back down past either end, mirroring.
                    src = skyRow > 0 && skyRow <= 100 ? skyRow < 100 ? src - 360 : src : src + 360;
                    dst -= screenWidth;
                    depth--;
                    skyRow--;
                }
            }
        }
    }

    /**
     * -1 is opaque white.
     */
    private static void clearScreen( Graphics graphics )
    {
        int color = graphics.getColor();
        graphics.setColor( -1 );
        graphics.fillRect( 0, 0, screenWidth, screenHeight );
        graphics.setColor( color );
    }

    /**
     * Clearing the sign bit with << 1 >>> 1 gives 0..bound-1.
     */
    private static int randomPositive( int bound )
    {
        if ( bound <= 0 )
        {
            return 0;
        }
        return ( rng.nextInt() << 1 >>> 1 ) % bound;
    }

    /**
     * Signed result in -(bound-1)..bound-1; 0 for bound of 0 or less.
     */
    private static int randomSigned( int bound )
    {
        if ( bound <= 0 )
        {
            return 0;
        }
        return rng.nextInt() % bound;
    }

    /**
     * Draws the list far to near so nearer sprites overwrite farther ones; while hitFlag holds, an
     * enemy in the hit state gets the explosion drawn just after it.
     */
    private static void drawSprites()
    {
        for ( int i = 0; i < visibleSprites.length; i++ )
        {
            byte slot = visibleSprites[i];
            int notEnemy = 0;
            if ( slot < spriteCount + entityCount )
            {
                notEnemy = 1;
            }
            if ( slot != -1 && entityMap[slot] != -1 )
            {
                drawSprite( slot );
                if ( notEnemy == 0 && hitFlag && entityStates[slot - spriteCount - entityCount][14] == 2 )
                {
                    drawSprite( spriteCount + entityCount - 1 );
                }
            }
        }
    }

    /**
     * Picks the bitmap, a palette copy, the source size and the terrain clip for the slot's kind,
     * trims the box at the left and top screen edges, and draws it column by column with an 8.8
     * texture step. Palettes are copied so the red tint leaves the shared ones untouched.
     */
    private static void drawSprite( int slot )
    {
        short[] clip = null;
        int stepU = 0;
        int topCut = 0;
        short srcWidth = 0;
        short srcHeight = 0;
        int frame = 0;
        int flip = 0;
        int tint = -1;
        try
        {
            int kind;
            short[] ss;
            byte[] bitmap;
            int[] colors;
            int height;
            if ( slot >= spriteCount + entityCount )
            {
                kind = 3;
                int enemy = slot - ( spriteCount + entityCount );
                ss = entityStates[enemy];
                frame = ss[4];
                // Frames above 8 are mirror images of frame 16 - frame.
                if ( ss[4] > 8 )
                {
                    frame = 16 - ss[4];
                    flip = 1;
                }
                if ( ss[10] == 5 )
                {
                    frame = animSeq[ss[4]];
                }
                if ( ss[10] == 4 )
                {
                    frame = 0;
                    // Landing markers in the right half of the screen are flipped.
                    flip = ss[9] >= rayCount ? 1 : 0;
                }
                bitmap = spriteAnims[ss[10]][frame];
                short type = ss[10];
                short paletteIdx = type == 1 ? (short) 0 : type;
                colors = new int[spriteColors[paletteIdx].length];
                System.arraycopy( spriteColors[paletteIdx], 0, colors, 0, colors.length );
                height = ss[7];
                clip = entityBars[enemy];
                // flashes red when hit
                tint = ss[15] == -1 ? -1 : 16711680;
            }
            else if ( slot >= spriteCount && slot < spriteCount + entityCount - 1 )
            {
                kind = 0;
                int shot = slot - spriteCount;
                ss = entityPhysics[shot];
                frame = ss[4];
                colors = new int[paletteB.length];
                System.arraycopy( paletteB, 0, colors, 0, colors.length );
                height = ss[7];
                if ( ss[4] > 8 )
                {
                    frame = 16 - ss[4];
                    flip = 1;
                }
                // Shots in frame 0 or 8 flip for the second player shot and for enemy shots in the
                // right half.
                if ( ( ss[4] & 7 ) == 0 && ( shot == 1 || shot > 1 && ss[9] >= rayCount ) )
                {
                    flip = 1;
                }
                bitmap = bitmapsB[frame];
            }
            else if ( slot == spriteCount + entityCount - 1 )
            {
                kind = 2;
                ss = projectile;
                bitmap = bitmapsE[ss[10]];
                colors = new int[palettes[ss[11]].length];
                System.arraycopy( palettes[ss[11]], 0, colors, 0, colors.length );
                height = ss[7];
            }
            else
            {
                kind = 1;
                ss = spriteData[slot];
                bitmap = spriteFramesList[spriteData[slot][10]];
                colors = new int[spritePalette.length];
                System.arraycopy( spritePalette, 0, colors, 0, colors.length );
                height = ss[7];
                clip = spriteBars[slot];
                if ( ss[8] + height < rayDepth[ss[9] >> 1] )
                {
                    ss[8] = (short) ( rayDepth[ss[9] >> 1] + height + 2 );
                }
            }
            int leftCut = 0;
            int half = ss[6] + 1 >> 1;
            // Left clip: leftCut columns are dropped and the centre is moved so the box starts at
            // column 0.
            if ( ss[9] - half < 0 )
            {
                leftCut = -ss[9] + half;
                ss[6] -= leftCut;
                ss[9] = (short) half;
            }
            if ( ss[8] < 0 )
            {
                height += ss[8];
                topCut = -ss[8] + 1;
                ss[8] = 0;
            }
            switch ( kind )
            {
                case 0:
                    srcWidth = bmpWidths[frame];
                    srcHeight = bmpHeights[frame];
                    break;
                case 1:
                    srcWidth = ss[4];
                    srcHeight = ss[5];
                    break;
                case 2:
                    srcWidth = bmpWidths2[ss[10]];
                    srcHeight = bmpHeights2[ss[10]];
                    break;
                case 3:
                    srcWidth = frameWidths[ss[10]][frame];
                    srcHeight = frameHeights[ss[10]][frame];
                    break;
                default:
                    break;
            }
            if ( leftCut + ss[6] != 0 )
            {
                // stepU spans the full width including the cut part, and u starts past the cut.
                stepU = ( srcWidth << 8 ) / ( leftCut + ss[6] );
            }
            int u = leftCut * stepU;
            if ( flip != 0 )
            {
                u = ( srcWidth - 1 << 8 ) - u;
            }
            if ( tint != -1 )
            {
                for ( int i = 0; i < colors.length; i++ )
                {
                    colors[i] = tint | colors[i];
                }
            }
            int base = ss[8] * screenWidth + ss[9] - half;
            int offset = -half;
            for ( int x = 0; x < ss[6]; x++, offset++, leftCut++ )
            {
                int column = ss[9] + offset;
                if ( column >= 0 && column <= screenWidth - 2 )
                {
                    int clampedU = u < 0 ? 0 : u;
                    int hidden = 0;
                    // clip has one entry per sprite column; hidden is how many bottom rows lie
                    // below the terrain top there.
                    int clipIdx = leftCut == 0 ? 0 : leftCut - 1;
                    if ( clip != null && clipIdx < clip.length )
                    {
                        hidden = ss[8] + height - clip[clipIdx];
                    }
                    // Example: top 40, height 20 and a clip of 50 hide 10 rows.
                    drawSpriteColumn( x, clampedU >> 8, ss[7], bitmap, srcWidth, srcHeight, topCut, base, colors, hidden );
                    u = flip != 0 ? clampedU - stepU : clampedU + stepU;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Draws one scaled column from both ends toward the middle, skipping index 0 as transparent
     * and any texel or pixel past the array ends. stepV is srcHeight / height in 8.8, and the
     * bottom end starts hidden rows above the box bottom.
     */
    private static void drawSpriteColumn( int x, int srcX, int height, byte[] bitmap, int srcWidth, int srcHeight,
            int topCut, int base, int[] colors, int hidden )
    {
        if ( hidden < 0 )
        {
            hidden = 0;
        }
        if ( height - topCut - hidden <= 1 )
        {
            return;
        }
        // drawn from both ends towards the middle
        int top = base + x;
        int bottom = top;
        int stepV = ( srcHeight << 8 ) / height;
        int vTop = topCut * stepV;
        int vBottom = stepV * ( height - 1 - hidden );
        int rows = height - topCut - hidden - 1;
        int lastPixel = frameBuffer.length - 1;
        int lastTexel = bitmap.length - 1;
        // rows * screenWidth as shifts for three widths; 176 falls into 128.
        switch ( screenWidth )
        {
            case 176:
                bottom += ( rows << 5 ) + ( rows << 4 );
            case 128:
                bottom += rows << 7;
                break;
            case 132:
                bottom += ( rows << 7 ) + ( rows << 2 );
                break;
            default:
                break;
        }
        for ( int i = height - topCut - hidden >> 1; i >= 0; i-- )
        {
            int texTop = srcX + ( vTop >> 8 ) * srcWidth;
            int texBottom = srcX + ( vBottom >> 8 ) * srcWidth;
            if ( top < lastPixel && texTop < lastTexel && bitmap[texTop] != 0 )
            {
                frameBuffer[top] = colors[bitmap[texTop]];
            }
            if ( bottom < lastPixel && texBottom < lastTexel && bitmap[texBottom] != 0 )
            {
                frameBuffer[bottom] = colors[bitmap[texBottom]];
            }
            top += screenWidth;
            bottom -= screenWidth;
            vTop += stepV;
            vBottom -= stepV;
        }
    }

    /**
     * The left caption sits at x 5 and the right one is right-aligned 5 from the edge, both 14
     * rows above the bottom; widths count each glyph 2 narrower to match spacing -2.
     */
    private static void drawSoftkeys( Graphics graphics, byte left, byte right )
    {
        int y = screenHeight - 14;
        if ( left != -1 )
        {
            drawText( graphics, hudLabels[left], 5, y, -2 );
        }
        if ( right != -1 )
        {
            int width = 0;
            for ( int i = 0; i < hudLabels[right].length; i++ )
            {
                width += charWidths[hudLabels[right][i]] - 2;
            }
            int x = screenWidth - width - 5;
            drawText( graphics, hudLabels[right], x, y, -2 );
        }
    }

    // right-aligned at x
    private static void drawNumber( Graphics graphics, int value, int x, int y, int spacing )
    {
        int digitCount = 0;
        int width = 0;
        byte[] glyphs;
        // 0 and 1 take this path, since the digit count loop below gives no digits for 0; values
        // below 0 give none either.
        if ( value >= 0 && value < 2 )
        {
            glyphs = new byte[] { (byte) ( value + 35 ) };
            width = charWidths[glyphs[0]];
        }
        else
        {
            for ( int p = 1; p <= value; p *= 10 )
            {
                digitCount++;
            }
            glyphs = new byte[digitCount];
            int i = 0;
            int divisor = 1;
            while ( i < digitCount )
            {
                // Digits land most significant first, each adding its width plus spacing. Example
                // 42: glyphs 39 then 37.
                glyphs[digitCount - i - 1] = (byte) ( value / divisor % 10 + 35 );
                width += charWidths[glyphs[digitCount - i - 1]] + spacing;
                i++;
                divisor *= 10;
            }
        }
        drawText( graphics, glyphs, x - width, y, spacing );
    }

    /**
     * Glyph codes 0..57 index charX and charWidths in the font sheet, 97 wide and 13 tall, drawn
     * with alpha; 58 is a space and other codes draw nothing. spacing is added after each glyph:
     * -2 for menu text, -1 for the ammo numbers.
     */
    private static void drawText( Graphics graphics, byte[] text, int x, int y, int spacing )
    {
        int penX = x;
        for ( int i = 0; i < text.length; i++ )
        {
            if ( text[i] >= 0 && text[i] < 58 )
            {
                short srcX = charX[text[i]];
                graphics.drawRGB( fontPixels, srcX, 97, penX, y, charWidths[text[i]], 13, true );
                penX += charWidths[text[i]] + spacing;
            }
            else if ( text[i] == 58 )
            {
                // space
                penX += charWidths[58] + spacing;
            }
        }
    }

    /**
     * Draws the top panel, the attitude indicator split by a line whose ends follow bankAngle and
     * pitchAngle, the bottom panel with the speed needle, and the side strip twice, the left one
     * mirrored.
     */
    private static void drawCockpit( Graphics graphics )
    {
        if ( hudImages != null )
        {
            graphics.drawImage( hudImages[1], 0, 0, 20 );
            // Example: speedIndex 2 in level flight gives base (32 + 2) >> 1 = 17, so both line
            // ends sit at row 137.
            int base = 32 + speedIndex >> 1;
            int rightY = base + pitchAngle + 120;
            int leftY = base + bankAngle + 120;
            int[] ys = new int[4];
            System.arraycopy( horizonQuad, 4, ys, 0, 4 );
            ys[2] = leftY;
            ys[3] = rightY;
            graphics.setColor( -14729335 );
            graphics.fillTriangle( horizonQuad[0], ys[0], horizonQuad[1], ys[1], horizonQuad[2], ys[2] );
            graphics.fillTriangle( horizonQuad[0], ys[0], horizonQuad[3], ys[3], horizonQuad[2], ys[2] );
            System.arraycopy( horizonQuad, 4, ys, 0, 4 );
            ys[0] = rightY;
            ys[1] = leftY;
            graphics.setColor( -15724526 );
            graphics.fillTriangle( horizonQuad[0], ys[0], horizonQuad[1], ys[1], horizonQuad[2], ys[2] );
            graphics.fillTriangle( horizonQuad[0], ys[0], horizonQuad[3], ys[3], horizonQuad[2], ys[2] );
            graphics.setColor( 15132174 );
            graphics.drawLine( horizonQuad[0], rightY, horizonQuad[1], leftY );
            graphics.drawImage( hudImages[0], 0, screenHeight - 67, 20 );
            graphics.setColor( 16711680 );
            // The needle runs from point |speedIndex - 2| to the hub at point 9.
            int needle = Math.abs( speedIndex - 2 );
            graphics.drawLine( gaugePoints[0][needle], gaugePoints[1][needle], gaugePoints[0][9], gaugePoints[1][9] );
            graphics.drawImage( hudImages[2], screenWidth - 6, 29, 20 );
            graphics.drawRegion( hudImages[2], 0, 0, 6, 80, 2, 0, 29, 20 );
        }
    }

    /**
     * Rounds right-aligned at x 32 and the ground gap (groundHeight - altitude) right-aligned at x
     * 120, with the crosshair when shown.
     */
    private static void drawAmmo( Graphics graphics )
    {
        if ( showAim && crosshairImage != null )
        {
            graphics.drawImage( crosshairImage, 42, 2, 20 );
        }
        drawNumber( graphics, weaponSettings[weapon][1], 32, 1, -1 );
        drawNumber( graphics, groundHeight - altitude, 120, 1, -1 );
    }

    /**
     * Points 0..15 of compassPoints are the compass rim and the last is the centre; the opposite sector
     * is 8 away.
     */
    private static void drawCompass( Graphics graphics )
    {
        graphics.setColor( 255 );
        graphics.drawLine( compassPoints[0][compassSector], compassPoints[1][compassSector], compassPoints[0][compassPoints[0].length - 1],
                compassPoints[1][compassPoints[1].length - 1] );
        graphics.setColor( 16711680 );
        int opposite = compassSector + 8 & 0xF;
        graphics.drawLine( compassPoints[0][opposite], compassPoints[1][opposite], compassPoints[0][compassPoints[0].length - 1],
                compassPoints[1][compassPoints[1].length - 1] );
        graphics.setColor( 0 );
        graphics.drawLine( compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1],
                compassPoints[0][compassPoints[0].length - 1], compassPoints[1][compassPoints[1].length - 1] );
    }

    /**
     * Plots each object not skipped around (66, 137), its bearing taken relative to the heading.
     * Within 198 distance (25344 / 128) it is a dot; a live one farther out but under 2048 sits on
     * the edge as a 2 by 2 dot, and markers show at any range. Red is an enemy, yellow a marker,
     * green an item and blue a destroyed object.
     */
    private static void drawRadar( Graphics graphics )
    {
        for ( int i = 0; i < entityStates.length; i++ )
        {
            if ( entityStates[i][14] != -1 )
            {
                if ( entityStates[i][12] <= 0 )
                {
                    graphics.setColor( 255 );
                }
                else
                {
                    switch ( entityStates[i][10] )
                    {
                        case 4:
                            graphics.setColor( 16776960 );
                            break;
                        case 5:
                            graphics.setColor( 65280 );
                            break;
                        default:
                            graphics.setColor( 16711680 );
                            break;
                    }
                }
                long scaled = entityStates[i][3] * 128;
                if ( entityStates[i][3] != -1 && entityStates[i][3] < 2048 || entityStates[i][10] == 4 )
                {
                    if ( scaled < 25344L )
                    {
                        graphics.fillRect( 66 + ( (int) ( scaled * sinDeg( 360 - entityStates[i][11] + heading ) >> 23 ) + 1 ),
                                137 + ( (int) ( -scaled * cosDeg( 360 - entityStates[i][11] + heading ) >> 23 ) + 1 ), 1, 1 );
                    }
                    else if ( entityStates[i][12] > 0 )
                    {
                        // out of range: pinned to the radar edge
                        graphics.fillRect( 66 + ( (int) ( 25344L * sinDeg( 360 - entityStates[i][11] + heading ) >> 23 ) + 1 ),
                                137 + ( (int) ( -25344L * cosDeg( 360 - entityStates[i][11] + heading ) >> 23 ) + 1 ), 2, 2 );
                    }
                }
            }
        }
    }

    /**
     * Drawn into frameBuffer. While damageTimer is positive it shows the damage mask at (4, 4) and
     * health as two percent digits at x 62 and 70 on row 10, with a symbol at 78, in damageColor.
     * Otherwise it shows itemsCollected / itemCount right-aligned on row 4 with an icon to its left.
     * Digit glyphs are 6 wide at 6 * digit in glyphMask.
     */
    private static void drawHealthOverlay()
    {
        if ( damageTimer > 0 )
        {
            // 532 = 4 * 132 + 4, and 1382 = 10 * 132 + 62.
            int dst = 532;
            int maskPos = 0;
            for ( int row = 0; row < 20; row++, dst += screenWidth )
            {
                for ( int col = 0; col < 54; col++, maskPos++ )
                {
                    if ( damageMask[maskPos] != 0 )
                    {
                        frameBuffer[dst + col] = damageColor;
                    }
                }
            }
            // Example: health 128 gives 50 percent.
            int percent = 100 * health / 255;
            blitMask( 6, 8, 1382, 6 * ( percent / 10 ), damageColor );
            blitMask( 6, 8, 1390, 6 * ( percent % 10 ), damageColor );
            blitMask( 10, 8, 1398, 65, damageColor );
            return;
        }
        // x starts 11 from the right edge, and working leftward each digit takes 8, the slash 7
        // and the icon 17.
        int x = screenWidth - 3 - 6 - 2;
        blitMask( 6, 8, 528 + x, 6 * ( itemCount % 10 ), 0 );
        if ( itemCount / 10 != 0 )
        {
            x -= 8;
            blitMask( 6, 8, 528 + x, 6 * ( itemCount / 10 ), 0 );
        }
        int slashX = x - 7;
        blitMask( 5, 8, 528 + slashX, 60, 0 );
        int countX = slashX - 8;
        blitMask( 6, 8, 528 + countX, 6 * ( itemsCollected % 10 ), 0 );
        if ( itemsCollected / 10 != 0 )
        {
            countX -= 8;
            blitMask( 6, 8, 528 + countX, 6 * ( itemsCollected / 10 ), 0 );
        }
        int iconX = countX - 17;
        int src = 0;
        int dst = 528 + iconX;
        for ( int row = 0; row < 21; row++, dst += screenWidth, src += 15 )
        {
            for ( int col = 0; col < 15; col++ )
            {
                if ( counterIcon[src + col] != 0 )
                {
                    frameBuffer[dst + col] = counterIconPalette[counterIcon[src + col]];
                }
            }
        }
    }

    /**
     * Copies a glyph from glyphMask, 76 pixels wide, into frameBuffer wherever the mask is set.
     */
    private static void blitMask( int width, int height, int dst, int src, int color )
    {
        for ( int row = 0; row < height; row++, dst += screenWidth, src += 76 )
        {
            for ( int col = 0; col < width; col++ )
            {
                if ( glyphMask[src + col] != 0 )
                {
                    frameBuffer[dst + col] = color;
                }
            }
        }
    }

    /**
     * Three modes: while command differs from screen it draws the loading view; with no wipe
     * running it draws the current screen and the soft keys; during the wipe it draws the 16 cell
     * images.
     */
    private static void paintScreen( Graphics graphics )
    {
        if ( phase != 80 )
        {
            if ( command != screen )
            {
                try
                {
                    if ( screen != 115 )
                    {
                        graphics.drawImage( backgroundImage, 0, 0, 20 );
                        graphics.setColor( 6710886 );
                        graphics.fillRect( 8, 141, 118, 13 );
                        for ( int i = 0; i < 10; i++ )
                        {
                            // Cells up to loadProgress show the dimmed bar.
                            if ( i <= loadProgress )
                            {
                                graphics.drawRGB( dimmedBarCell, 0, 11, 7 + i * 12, 141, 11, 13, false );
                            }
                            else
                            {
                                graphics.drawRGB( barCells[i], 0, 11, 7 + i * 12, 141, 11, 13, false );
                            }
                        }
                    }
                    else
                    {
                        graphics.setColor( 0 );
                        graphics.setFont( Font.getFont( 0, 1, 0 ) );
                        graphics.drawString( "LOADING...", rayCount, screenHeight >> 1, 17 );
                    }
                    return;
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    return;
                }
            }
            if ( screen != 1 && screen != 100 )
            {
                graphics.drawImage( backgroundImage, 0, 0, 20 );
            }
            switch ( screen )
            {
                case 0:
                case 2:
                case 3:
                case 10:
                case 20:
                {
                    // Text is centred between x 9 and the scrollbar, and lines outside the text
                    // band are skipped.
                    textHeight = ( menuLines.length - 1 ) * 15 + 14;
                    // Thumb size and offset scale the text band by textAreaHeight / textHeight.
                    thumbSize = textAreaHeight * textAreaHeight / textHeight;
                    scrollThumb = ( textTop - textScroll ) * textAreaHeight / textHeight;
                    int y;
                    if ( textHeight <= textAreaHeight )
                    {
                        // short text is centred vertically
                        int top = textScroll + ( textAreaHeight - ( menuLines.length - 1 ) * 15 - 14 >> 1 );
                        y = top - 15;
                    }
                    else
                    {
                        y = textScroll - 15;
                    }
                    for ( int i = 0; i < menuLines.length; i++ )
                    {
                        if ( ( y += 15 ) >= textTop && y <= screenHeight - textTop - 14 )
                        {
                            int width = 0;
                            for ( int c = 0; c < menuLines[i].length; c++ )
                            {
                                width += charWidths[menuLines[i][c]] - 2;
                            }
                            int x = scrollbarX - width - 9 >> 1;
                            x += 9;
                            drawText( graphics, menuLines[i], x, y, -2 );
                        }
                    }
                    graphics.setClip( 0, 0, screenWidth, screenHeight );
                    int color = graphics.getColor();
                    graphics.setColor( 6710886 );
                    graphics.fillRect( scrollbarX, textTop, scrollbarWidth, textAreaHeight );
                    graphics.setColor( 4473924 );
                    graphics.setClip( scrollbarX, textTop, scrollbarWidth, textAreaHeight );
                    graphics.fillRect( scrollbarX, textTop + scrollThumb, scrollbarWidth, thumbSize );
                    graphics.setClip( 0, 0, screenWidth, screenHeight );
                    graphics.setColor( 2236962 );
                    graphics.drawRect( scrollbarX, textTop, scrollbarWidth, textAreaHeight );
                    graphics.setColor( color );
                    break;
                }
                case 1:
                    clearScreen( graphics );
                    if ( hasVisibleSprites )
                    {
                        drawSprites();
                    }
                    if ( damageTimer != 0 && ( damageTimer & 1 ) != 0 )
                    {
                        drawHealthOverlay();
                    }
                    // Sprites and overlay are already in frameBuffer; an odd damageTimer also
                    // shifts the view one pixel to shake it. The width leaves out the column that
                    // the shift moves off the screen, which MicroEmulator's drawRGB would reject.
                    graphics.drawRGB( frameBuffer, 0, 132, damageTimer & 1, 29, 132 - ( damageTimer & 1 ), 81, false );
                    drawCockpit( graphics );
                    drawAmmo( graphics );
                    drawRadar( graphics );
                    drawCompass( graphics );
                    if ( menuTimer != 0 || messageTimer != 0 )
                    {
                        int width = 0;
                        for ( int i = 0; i < hudMessage.length; i++ )
                        {
                            width += charWidths[hudMessage[i]] - 2;
                        }
                        int x = screenWidth - width >> 1;
                        drawText( graphics, hudMessage, x, 69, -2 );
                    }
                    if ( soundNotice != null )
                    {
                        int width = 0;
                        for ( int i = 0; i < soundNotice.length; i++ )
                        {
                            width += charWidths[soundNotice[i]] - 2;
                        }
                        int x = screenWidth - width >> 1;
                        drawText( graphics, soundNotice, x, 89, -2 );
                    }
                    break;
                case 30:
                case 40:
                {
                    // Finished text is centred vertically and each line horizontally, with no
                    // scrolling.
                    int y = screenHeight - ( finishedLines.length - 1 ) * 15 - 14 >> 1;
                    for ( int i = 0; i < finishedLines.length; i++ )
                    {
                        int width = 0;
                        for ( int c = 0; c < finishedLines[i].length; c++ )
                        {
                            width += charWidths[finishedLines[i][c]] - 2;
                        }
                        int x = screenWidth - width >> 1;
                        drawText( graphics, finishedLines[i], x, y, -2 );
                        y += 15;
                    }
                    break;
                }
                case 100:
                    graphics.drawImage( splashImage, 0, 0, 20 );
                    break;
                case 109:
                case 110:
                    try
                    {
                        graphics.setColor( 6710886 );
                        graphics.fillRect( 8, 141, 118, 13 );
                        for ( int i = 0; i < 10; i++ )
                        {
                            graphics.drawRGB( barCells[i], 0, 11, 7 + i * 12, 141, 11, 13, false );
                        }
                        break;
                    }
                    catch (Exception e)
                    {
                        break;
                    }
                default:
                    break;
            }
            drawSoftkeys( graphics, leftSoftkey, rightSoftkey );
            return;
        }
        if ( phase == 80 )
        {
            // Even rows run the wipe from the left and odd rows from the right.
            int offset = cellWidth * wipeColumn;
            for ( int row = 0; row < 8; row++ )
            {
                int x1;
                if ( ( row & 1 ) == 0 )
                {
                    x1 = offset;
                }
                else
                {
                    x1 = screenWidth - cellWidth - offset;
                }
                if ( x1 < screenWidth && x1 >= 0 )
                {
                    graphics.drawImage( fadeImages[0][row], x1, row * cellHeight, 20 );
                }
                int x2;
                if ( ( row & 1 ) == 0 )
                {
                    x2 = offset + cellWidth;
                }
                else
                {
                    x2 = screenWidth - cellWidth - offset - cellWidth;
                }
                if ( x2 < screenWidth && x2 >= 0 )
                {
                    graphics.drawImage( fadeImages[1][row], x2, row * cellHeight, 20 );
                }
            }
        }
    }

    // reads nested byte/short tables; dims 0 is a flat array, 1 and 2 add levels of nesting
    private static void readTable( String path, DataInputStream dis, int dims, int elemSize, Object target, int count )
    {
        try
        {
            // A file header gives depth, element size (1 or 2 bytes) and count. Nested calls reuse
            // the stream, and tableDepth counts the nesting so only the outermost call closes it.
            byte depth;
            byte size;
            short length;
            if ( dis == null )
            {
                tableDepth = 0;
                dis = new DataInputStream( SharkM3D.midlet.getClass().getResourceAsStream( path ) );
                depth = dis.readByte();
                size = dis.readByte();
                length = dis.readShort();
            }
            else
            {
                depth = (byte) dims;
                size = (byte) elemSize;
                length = (short) count;
            }
            for ( int i = 0; i < length; i++ )
            {
                switch ( depth )
                {
                    case 0:
                    {
                        // little-endian value of size bytes
                        int value = 0;
                        for ( int b = 0; b < size; b++ )
                        {
                            value |= dis.read() << ( b << 3 );
                        }
                        if ( size == 1 )
                        {
                            ( (byte[]) target )[i] = (byte) value;
                            break;
                        }
                        ( (short[]) target )[i] = (short) value;
                        break;
                    }
                    case 1:
                    case 2:
                    {
                        short innerLength = dis.readShort();
                        if ( depth == 1 )
                        {
                            if ( size == 1 )
                            {
                                ( (byte[][]) target )[i] = new byte[innerLength];
                            }
                            else
                            {
                                ( (short[][]) target )[i] = new short[innerLength];
                            }
                        }
                        else if ( size == 1 )
                        {
                            ( (byte[][][]) target )[i] = new byte[innerLength][];
                        }
                        else
                        {
                            ( (short[][][]) target )[i] = new short[innerLength][];
                        }
                        tableDepth++;
                        // The child array just made is the target for the next level.
                        readTable( null, dis, depth - 1, size, ( (Object[]) target )[i], innerLength );
                        tableDepth--;
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.out.println( path );
            return;
        }
        finally
        {
            try
            {
                if ( tableDepth == 0 )
                {
                    dis.close();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * /s.s holds seven text tables; each call reads the whole file and keeps one table, with a
     * 1-based index.
     */
    private static byte[][] loadTexts( int index )
    {
        byte[][][] texts = new byte[7][][];
        readTable( "/s.s", null, 0, 0, texts, 0 );
        return texts[index - 1];
    }

    /**
     * Notice 0 is for sound on and 1 for sound off.
     */
    private static void showSoundNotice()
    {
        int index = musicState > 0 ? 0 : 1;
        soundNotice = soundNotices[index];
    }

    /**
     * Briefings are tables 5..7, one per mission.
     */
    private static void loadBriefing()
    {
        menuLines = null;
        menuLines = loadTexts( missionIndex + 5 );
    }

    /**
     * Message 0 is used on failure, 1 on success, 2 at the map edge, 3 near an item and 4 when the
     * goal is met.
     */
    private static byte[] message( int index )
    {
        return textBlocks[index];
    }

    /**
     * /p.s gives the font column table and four layout point sets. /q.s gives 30 byte tables in
     * order: clearance, speeds, row distances, glyph widths, 6 captions, 5 icon rows, 2 sound
     * notices and 13 text blocks.
     */
    private static void loadCoreAssets()
    {
        short[][] tables = new short[6][];
        readTable( "/p.s", null, 0, 0, tables, 0 );
        charX = tables[0];
        layoutPoints = new short[4][];
        for ( int i = 0; i < layoutPoints.length; i++ )
        {
            layoutPoints[i] = tables[i + 1];
        }
        byte[][] blocks = new byte[30][];
        readTable( "/q.s", null, 0, 0, blocks, 0 );
        clearanceTable = blocks[0];
        forwardSpeeds = blocks[1];
        rowSteps = blocks[2];
        charWidths = blocks[3];
        hudLabels = new byte[6][];
        for ( int i = 0; i < hudLabels.length; i++ )
        {
            hudLabels[i] = blocks[4 + i];
        }
        iconCells = new byte[5][];
        for ( int i = 0; i < iconCells.length; i++ )
        {
            iconCells[i] = blocks[10 + i];
        }
        soundNotices = new byte[2][];
        for ( int i = 0; i < soundNotices.length; i++ )
        {
            soundNotices[i] = blocks[15 + i];
        }
        textBlocks = new byte[13][];
        for ( int i = 0; i < textBlocks.length; i++ )
        {
            textBlocks[i] = blocks[17 + i];
        }
    }
}
