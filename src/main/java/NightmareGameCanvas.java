/*
 * Runs a whole tile-based game on one canvas that owns every piece of game logic. A background
 * thread in run ticks every 40 ms and advances the current state: splash, loading, menus or play.
 * Key events from the platform event thread only set flags and the keyMask bit set, which run and
 * the key handlers read. paint picks what to draw from the same state value. Level data, text,
 * images built from palette files, settings and save records are all read here and written into
 * static slot arrays that the simulation and the drawing code share.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * The whole game runs on one fixed 176 x 220 full-screen canvas: states, input, loading,
 * simulation, saves and drawing. World data lives in static parallel arrays indexed by slot. -1979
 * in a slot's key array (objectX, itemX, spriteFixedX, projectileX, inventory, gridOwners)
 * marks it free.
 */
final class NightmareGameCanvas
  extends GameCanvas
  implements Runnable, PlayerListener
{
  /**
   * Stays null until run leaves state 1 and loads /s.png. Every place that draws it checks for
   * null first: the splash, the loading screen and drawBackground behind the menus.
   */
  static Image splashImage;
  /**
   * Loaded only when the last level is cleared and set back to null when the ending screen (state
   * 15) is left, so the large picture is not kept in memory.
   */
  private static Image endImage;
  /**
   * One scratch buffer shared by text loading, line justification, the HUD numbers and the page
   * counter. Each user clears it before writing, so a caller must copy its contents out before
   * calling any other method that uses it.
   */
  private static StringBuffer textBuffer = new StringBuffer();
  /**
   * Images indexed by resource number. Slot 50 is the digit strip, 33 the cursor, 37 the bottom
   * bar and 38 and 39 the top corners. Slots 2 to 16 hold decoded images only until they are
   * wrapped in sprites.
   */
  private static Image[] imageSlots = new Image[52];
  /**
   * Created in loading state 17. Indexes match the resource numbers, and objectKind character
   * values index into it directly through initObjectSprite.
   */
  private static Sprite[] spriteSlots = null;
  /**
   * Two-frame arrow pair drawn at both ends of menu and banner panels.
   */
  private static Sprite smallSprite = null;
  private static int smallSpriteHeight;
  /**
   * Two-frame end cap for panels and buttons, loaded in the constructor. Its frame width is
   * borderWidth and its height is frameHeight, and both size every panel.
   */
  private static Sprite frameSprite = null;
  /**
   * Width of one end cap. Centre bars start at twice this value so that they sit between the caps.
   */
  private static int borderWidth;
  private static int frameHeight;
  /**
   * Used with frameHeight to work out how much screen height text pages may fill beneath the
   * banner and the soft-key bar.
   */
  private static int halfFrameHeight;
  /**
   * Set to 26 x 26 at load time. It sizes the cursor box and also the search range for picking a
   * walker.
   */
  private static int cursorWidth;
  private static int cursorHeight;
  /**
   * Tile strip for the level's TiledLayer. Tiles are 20 x 20, the same size as a tileGrid cell.
   */
  private static Image tileImage;
  private static int tileWidth;
  private static int tileHeight;
  /**
   * Drawn unscrolled behind the tile layer on every play frame.
   */
  private static Image backgroundImage;
  /**
   * Expected number of loading steps. State 17 shows loadCounter as a percentage of this value.
   */
  private static int loadProgress = 0;
  /**
   * Incremented by refreshFrame once per loading step.
   */
  private static int loadCounter = 0;
  private static int digitHeight;
  /**
   * Text per key for cachedLookupText. A missing key is stored too, as null, so it is looked up
   * only once.
   */
  private Hashtable textCache = new Hashtable();
  private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  private static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
  /**
   * The font last set by setFontOn. Every stringWidth measurement uses it, so it must match the
   * font on the Graphics.
   */
  private static Font currentFont = smallFont;
  /**
   * Fixed once at construction from the small font. Line spacing uses it even while the large
   * title font is set.
   */
  private int fontHeight = currentFont.getHeight();
  /**
   * Screen state read by run, paint and keyPressed. 0 is a transition in which run does nothing; 1
   * splash; 17 loading; 20 the music question; 3 main menu; 8 and 19 options reached from the main
   * menu and from the pause menu; 11 the /ins.d text; 12 the built-in line list; 14 level start
   * panel; 5 play; 4 pause menu; 6 after a cleared level; 16 after time runs out; 15 ending text.
   */
  static int state;
  /**
   * Countdown in milliseconds. States 1 and 17 reduce it by 40 per tick, and a fire press there
   * sets it to 0 to skip the wait.
   */
  private static int delayTimer = 3000;
  /**
   * Start time of the last tick. run handles a state only when at least 40 ms have passed since
   * then.
   */
  private static long lastFrameTime = 0L;
  /**
   * Started once, after the music question is answered. run keeps looping only while this field
   * refers to the thread that runs it.
   */
  private Thread gameThread;
  /**
   * getGameAction result for the last key, or 9999 when none applies. 9999 matches none of the
   * game action constants.
   */
  private static int keyAction = 9999;
  /**
   * Held directions in play, in GameCanvas's key state bits: UP_PRESSED from key 2/UP, LEFT_PRESSED
   * from key 4/LEFT, RIGHT_PRESSED from key 6/RIGHT, DOWN_PRESSED from key 8/DOWN and FIRE_PRESSED
   * from key 5/FIRE.
   */
  private static int keyMask = 0;
  /**
   * True from a key press until its release. updateKeyFlags reports every flag as false while this
   * is false.
   */
  private static boolean keysDown = false;
  /**
   * The raw code of the last press. resetKeyFlags sets it to 9999 so that later checks of the same
   * press find nothing.
   */
  private static int lastKeyCode = 0;
  /**
   * One-shot flags for the last press, computed by updateKeyFlags. A handler that acts on one
   * calls resetKeyFlags so that no later switch in keyPressed, and no tick of run, acts on it
   * again.
   */
  private static boolean softLeftPressed;
  private static boolean softRightPressed;
  private static boolean keyFirePressed;
  private static boolean keyLeftPressed;
  private static boolean keyRightPressed;
  private static boolean keyUpPressed;
  private static boolean keyDownPressed;
  private static boolean key0Pressed;
  private static boolean key1Pressed;
  private static boolean key2Pressed;
  private static boolean key3Pressed;
  private static boolean key4Pressed;
  private static boolean key5Pressed;
  private static boolean key6Pressed;
  /**
   * Swings between -3 and 3 on each paint of the level start panel. Its absolute value moves the
   * two arrows in and out.
   */
  private static int idleFrames = 0;
  /**
   * Set to -3 when the left or right choice moves. run counts it back to 0, and paint adds its
   * absolute value to the arrow's x.
   */
  private int leftArrowOffset = 0;
  private int rightArrowOffset = 0;
  private int textWrapWidth = 170;
  /**
   * 0 when no fade is running, 1 while black bars close, 2 while they reopen. Only paint advances
   * it.
   */
  private static int fadeState = 0;
  /**
   * Fade depth from 0 to 10. At 10 the bars cover the whole screen.
   */
  private static int fadeStep = 0;
  /**
   * Record store "A" with one record: a boolean for music on, then a byte for volume.
   */
  private static RecordStore settingsStore = null;
  /**
   * Used for the save store opened by saveGame, loadGame and storeHasRecords. Each method closes
   * it again.
   */
  private static RecordStore saveStore = null;
  /**
   * 256-entry CRC table filled by the static block and read by crc32.
   */
  private static int[] crcTable;
  /**
   * Write position in pngBuffer. writePngInt and encodePng advance it.
   */
  private static int pngPos;
  /**
   * Start of the chunk being written. A chunk's CRC covers the bytes from here to pngPos.
   */
  private static int pngChunk;
  /**
   * Size allocated for the PNG being built. For p palette colours and D data bytes it is 3p + D +
   * 93.
   */
  private static int pngLength;
  private static byte[] pngBuffer;
  /**
   * Copied as the first 29 bytes of every image that encodePng builds. encodePng then overwrites
   * bytes 19 and 23 with the low bytes of width and height and writes on from byte 29.
   */
  private static byte[] pngHeaderBytes = { -119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0 };
  /**
   * Appended after the data chunk to end each generated image.
   */
  private static byte[] pngTrailerBytes = { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };
  /**
   * Shared generator behind randomBelow and randomAbs. The simulation and particle effects draw
   * from it.
   */
  private static Random random;
  /**
   * Saved in store "A". When false, playMidi returns at once, so no track starts.
   */
  private static boolean musicOn;
  /**
   * Volume level for VolumeControl. The options screen steps it by 5 within 0 to 100.
   */
  private static byte volume;
  /**
   * Loop count passed to playMidi. -1 makes playerUpdate rewind and restart the track at its end;
   * any other value closes the player.
   */
  private static int musicLoop;
  /**
   * The current MIDI player. playerUpdate sets it to null when the CLOSED event arrives.
   */
  private Player player = null;
  /**
   * Number of grid columns and rows: (pixel size + 10) / 20. For a 30-tile, 600 px width that
   * gives 610 / 20 = 30.
   */
  private static int tileColumns;
  private static int tileRows;
  /**
   * Collision grid indexed [column][row]. 0 is empty, so walkers fall and beams grow through it. 1
   * and 2 are solid; 4 can be stood on; 3 is the marker updateGridEdges puts beside a drop.
   * getGridCell returns 10 for any cell outside the map.
   */
  private static byte[][] tileGrid;
  /**
   * Grid indexes (row * tileColumns + col) of cells changed during play, so that saveGame can
   * store them. Its capacity is a third of the cell count, and setGridCell stores nothing more
   * once it is full.
   */
  private static int[] gridOwners;
  /**
   * Rebuilt for each level by loadLevelData and released by releaseLayers.
   */
  private LayerManager layerManager;
  private TiledLayer tiledLayer;
  /**
   * Wrapped lines of the text screen being shown. Pages are slices of linesPerPage lines.
   */
  private static Vector lines;
  /**
   * Lines per page: the available height divided by the line height, minus one.
   */
  private static int linesPerPage;
  /**
   * Zero-based page shown. dialogPageCount is the ceiling of lines / linesPerPage.
   */
  private static int dialogPage;
  private static int dialogPageCount;
  /**
   * While true in play, the level's text box is shown and run skips all input handling and
   * simulation.
   */
  private static boolean tutorialActive;
  /**
   * Width of text lines and the options box. dialogX centres it: (176 - 156) / 2 = 10.
   */
  private static int dialogTextWidth;
  /**
   * Recomputed by drawDialog on every paint from linesPerPage, with the box centred vertically.
   */
  private static int dialogHeight;
  private static int dialogX;
  private static int dialogY;
  /**
   * Object slots, at most 80. A free slot holds -1979 in objectX. Position is the sprite's
   * top-left corner in map pixels.
   */
  private static int[] objectX;
  private static int[] objectY;
  private static int[] objectStartX;
  private static int[] objectStartY;
  /**
   * Set to 0 by spawnObject and carried through saves.
   */
  private static int[] objectMinX;
  /**
   * Lower end of the vertical line that kind '#' grows. Walkers climbing it stop here.
   */
  private static int[] objectBottomY;
  /**
   * 1 for right and 0 for left. For kind '"' it is also the sprite frame.
   */
  private static byte[] objectDir;
  /**
   * Object kind. Its character value is also the spriteSlots index, so '#' is 35, '"' 34, '$' 36
   * and '\024' to '\033' are 20 to 27.
   */
  private static char[] objectKind;
  private static byte[] objectFlagE;
  /**
   * Animation counter. Some kinds swing it between -3 and 3; '$' counts it up to 7.
   */
  private static byte[] objectFrameCounter;
  private static byte[] objectFlagG;
  /**
   * Life stage: 0 starting, 2 growing or playing, 1 finished. Walkers react only to objects in
   * stage 1, apart from '$'.
   */
  private static byte[] objectState;
  /**
   * Shared Sprite of the object's kind from spriteSlots. Because objects share it, position and
   * frame are set just before each paint.
   */
  private static Sprite[] objectSprites;
  /**
   * Width and height of the object's sprite frame, cached as bytes for the collision checks.
   */
  private static byte[] objectWidthCache;
  private static byte[] objectHeightCache;
  /**
   * Walker slots, at most 30, in fixed point: eighths of a pixel. A free slot holds -1979 here.
   */
  private static int[] spriteFixedX;
  private static int[] spriteFixedY;
  /**
   * Pixel position, equal to the fixed-point value >> 3. It marks the bottom centre of the walker:
   * drawing subtracts half the width and the full height.
   */
  private static int[] spriteX;
  private static int[] spriteY;
  /**
   * Horizontal walking step in eighths: +8 or -8, one pixel per step. Action 15 sets it to 12.
   */
  private static byte[] spriteWalkStep;
  /**
   * Extra horizontal shift in eighths, applied with the vertical move. Action 4 sets it to 16 so
   * the walker steps over a ledge; it is cleared on landing.
   */
  private static byte[] spritePushX;
  /**
   * Falling speed in eighths per tick. It is 1 on the ground and grows while airborne.
   */
  private static byte[] spriteFallSpeed;
  /**
   * Ticks into the current action's animation. It wraps or ends the action at the count for that
   * action in updateSprites.
   */
  private static int[] spriteAnimTime;
  /**
   * 1 for facing right, 0 for left. The art faces right.
   */
  private static byte[] facingDir;
  /**
   * Index of the '#' object whose line this walker climbs down during action 7.
   */
  private static int[] spriteTargetIndex;
  /**
   * Current action. 0 is walking or falling. 1, 2, 4, 5, 6, 7 and 8 are tool actions. 9 and above
   * are reactions to objects, and the walker is removed when they end.
   */
  private static byte[] spriteAction;
  /**
   * Tool waiting for a condition checked in moveSprite: 1 and 2 at a drop or edge, 4 and 6 at a
   * wall. Its value minus one picks the icon drawn above the walker.
   */
  private static byte[] spriteCommand;
  /**
   * 1 on the selected walker only. drawGameWorld draws a box around it.
   */
  private static byte[] spriteSelected;
  /**
   * True after moveSprite reversed this walker during its latest call.
   */
  private static boolean[] spriteTurned;
  /**
   * Set by moveSprite from the cell under the walker's next position. It decides between falling
   * and walking.
   */
  private static boolean[] spriteOnGround;
  /**
   * Frame size of the walker's current view, cached by assignSpriteView.
   */
  private static byte[] spriteWidth;
  private static byte[] spriteHalfWidth;
  private static byte[] spriteHeight;
  /**
   * Sprite shown for the walker's action. It is shared with all walkers in the same action.
   */
  private static Sprite[] spriteViews;
  /**
   * Index of the selected walker, or -1 when none is selected and the cursor is shown instead.
   */
  private static int selectedIndex;
  /**
   * Top-left of the spawn point sprite. Walkers appear at an offset of 13, 27 from it.
   */
  private static int spawnPointX;
  private static int spawnPointY;
  /**
   * Milliseconds until the next spawn.
   */
  private static int spawnTimer;
  /**
   * Spawn point animation counter.
   */
  private static int animFrame;
  /**
   * Walkers still to spawn, read from the level file and saved with the game.
   */
  private static int remainingSpawns;
  /**
   * Read from the level file and carried through saves.
   */
  private static int spawnCount;
  /**
   * Uses left for the six tools, which keys 1 to 6 spend. -1979 hides a tool from the bottom bar;
   * picking up an item of that kind shows it again.
   */
  private static int[] inventory;
  /**
   * Pickup slots, at most 100. -1979 in itemX marks a free slot.
   */
  private static int[] itemX;
  private static int[] itemY;
  /**
   * Tool index that the pickup adds to. It is also the icon frame in spriteSlots[43].
   */
  private static char[] itemKind;
  /**
   * Uses added to inventory on pickup.
   */
  private static char[] itemAmount;
  /**
   * Bobbing phase from -4 to 4. The drawn offset is its absolute value.
   */
  private static byte[] itemPhase;
  /**
   * Particle slots, at most 200, in map pixels. -1979 in projectileX marks a free slot.
   */
  private static int[] projectileX;
  private static int[] projectileY;
  /**
   * Velocity in tenths of a pixel per tick.
   */
  private static int[] projectileVelX;
  private static int[] projectileVelY;
  /**
   * Added to velocity once per tick, after the move.
   */
  private static int[] projectileAccelX;
  private static int[] projectileAccelY;
  private static int[] projectileColor;
  private static int[] projectileSize;
  /**
   * Ticks left. The slot is freed on the tick after this reaches 0.
   */
  private static int[] projectileLife;
  /**
   * Optional image per particle. startLevel and spawnProjectile clear it.
   */
  private static Image[] projectileImages;
  private static int[] projectileFrame;
  /**
   * When set, the particle draws as this animated sprite instead of a square.
   */
  private static Sprite[] projectileSprites;
  /**
   * Three colours, one picked at random per particle by the effects that use them.
   */
  private static int[] coinColors;
  private static int[] burstColors;
  /**
   * Set once loading state 17 has loaded everything, so a later visit to that state only counts
   * down.
   */
  private static boolean assetsLoaded;
  /**
   * Whether store "B" has a record. Main menu item 0 loads it and is offered only while this is
   * true.
   */
  private static boolean hasSave;
  /**
   * Direction and fire held this tick, copied from keyMask at the start of a play tick.
   */
  private static boolean dirLeftHeld;
  private static boolean dirRightHeld;
  private static boolean dirUpHeld;
  private static boolean dirDownHeld;
  private static boolean actionHeld;
  /**
   * Top-left of the 26 x 26 selection cursor in map pixels.
   */
  private static int cursorX;
  private static int cursorY;
  /**
   * Cursor speed in pixels per tick. It decays by 1 toward 0 each tick.
   */
  private static int cursorVelX;
  private static int cursorVelY;
  /**
   * When true, run calls every update twice per tick.
   */
  private static boolean doubleSpeed;
  /**
   * Set to 0 for a new game and carried through saves.
   */
  private static int bonus;
  /**
   * Level loaded by startLevel from "/<levelNumber>.b". Clearing level 23 leads to the ending.
   */
  private static int levelNumber;
  /**
   * Time left in milliseconds. Each updateTimer call takes away 40.
   */
  private static int timeLeft;
  /**
   * Map size in 20-pixel tiles, read from the level file.
   */
  private static int mapWidthTiles;
  private static int mapHeightTiles;
  /**
   * Map size in pixels. The view and the cursor are clamped to it.
   */
  private static int mapWidth;
  private static int mapHeight;
  /**
   * Requests a redraw of the bottom bar during play. drawGameWorld clears it after drawing the
   * bar.
   */
  private static boolean redrawFlag;
  /**
   * Top-left of the visible map area. The play area is 176 x 186 above the bottom bar.
   */
  private static int viewX;
  private static int viewY;
  /**
   * Set on the Graphics before the background image is drawn.
   */
  private static int backgroundColor;
  /**
   * Selected entry of the main or pause menu, shared by both menus.
   */
  private static int menuIndex;
  /**
   * Highlighted row of the options box. The music row is highlighted only at 0.
   */
  private static int optionIndex;
  /**
   * Menu labels. Their order fixes the meaning of menuIndex in keyPressed.
   */
  private Vector mainMenuItems = null;
  private Vector pauseMenuItems = null;
  /**
   * Entry counts of the two menus, for wrapping menuIndex.
   */
  private static int menuCount;
  private static int pauseMenuCount;
  /**
   * Set to 250 when play ends. Each paint of states 6 and 16 lowers it by 40, which slides the
   * result panel down to the centre.
   */
  private int fadeTimer;
  
  static
  {
    // CRC-32 lookup table for the generated PNG chunks
    crcTable = new int[256];
    for (int n = 0; n < 256; n++)
    {
      // Each entry runs eight shift-and-xor steps with the reflected polynomial, the table-driven
      // CRC-32 that PNG chunks need.
      int c = n;
      int bit = 8;
      while (--bit >= 0) {
        if ((c & 1) != 0) {
          c = 0xedb88320 ^ c >>> 1;
        } else {
          c >>>= 1;
        }
      }
      crcTable[n] = c;
    }
    // Seeded by the default constructor, so effects differ from run to run.
    random = new Random();
    tileGrid = null;
    gridOwners = null;
    tutorialActive = false;
    dialogTextWidth = 156;
    dialogHeight = 0;
    // (176 - 156) / 2 = 10, so text is centred with a 10 px margin on each side.
    dialogX = (176 - dialogTextWidth) / 2;
    dialogY = 0;
    // All int arrays start filled with 0, not the free marker -1979. startLevel must clear them
    // before any findFree method or loop over used slots runs.
    objectX = new int[80];
    objectY = new int[80];
    objectStartX = new int[80];
    objectStartY = new int[80];
    objectMinX = new int[80];
    objectBottomY = new int[80];
    objectDir = new byte[80];
    objectKind = new char[80];
    objectFlagE = new byte[80];
    objectFrameCounter = new byte[80];
    objectFlagG = new byte[80];
    objectState = new byte[80];
    objectSprites = new Sprite[80];
    objectWidthCache = new byte[80];
    objectHeightCache = new byte[80];
    spriteFixedX = new int[30];
    spriteFixedY = new int[30];
    spriteX = new int[30];
    spriteY = new int[30];
    spriteWalkStep = new byte[30];
    spritePushX = new byte[30];
    spriteFallSpeed = new byte[30];
    spriteAnimTime = new int[30];
    facingDir = new byte[30];
    spriteTargetIndex = new int[30];
    spriteAction = new byte[30];
    spriteCommand = new byte[30];
    spriteSelected = new byte[30];
    spriteTurned = new boolean[30];
    spriteOnGround = new boolean[30];
    spriteWidth = new byte[30];
    spriteHalfWidth = new byte[30];
    spriteHeight = new byte[30];
    spriteViews = new Sprite[30];
    inventory = new int[6];
    itemX = new int[100];
    itemY = new int[100];
    itemKind = new char[100];
    itemAmount = new char[100];
    itemPhase = new byte[100];
    projectileX = new int[200];
    projectileY = new int[200];
    projectileVelX = new int[200];
    projectileVelY = new int[200];
    projectileAccelX = new int[200];
    projectileAccelY = new int[200];
    projectileColor = new int[200];
    projectileSize = new int[200];
    projectileLife = new int[200];
    projectileImages = new Image[200];
    projectileFrame = new int[200];
    projectileSprites = new Sprite[200];
    // Colours are packed 0xRRGGBB ints, as Graphics.setColor expects.
    coinColors = new int[] { 5847596, 12877883, 7490089 };
    burstColors = new int[] { 589311, 6355455, 1486512 };
    assetsLoaded = false;
  }
  
  public NightmareGameCanvas()
  {
    // Passing false keeps keyPressed and keyReleased receiving every key, which all input handling
    // here needs.
    super(false);
    setFullScreenMode(true);
    menuIndex = 1;
    optionIndex = 0;
    // Defaults come first; loadSettings then replaces them if store "A" holds a record.
    setMusicDefaults();
    loadSettings();
    // Loaded before anything is drawn because panel and button geometry depends on its frame size.
    borderWidth = (frameSprite = loadSprite("/smb.png", 2, 1)).getWidth();
    halfFrameHeight = (frameHeight = frameSprite.getHeight()) / 2;
    mainMenuItems = new Vector();
    // Labels come from the text table by key. Their position in the vector is the menuIndex that
    // keyPressed acts on.
    mainMenuItems.addElement(lookupText("3"));
    mainMenuItems.addElement(lookupText("2"));
    mainMenuItems.addElement(lookupText("5"));
    mainMenuItems.addElement(lookupText("6"));
    mainMenuItems.addElement(lookupText("4"));
    mainMenuItems.addElement(lookupText("8"));
    menuCount = mainMenuItems.size();
    pauseMenuItems = new Vector();
    pauseMenuItems.addElement(lookupText("3"));
    pauseMenuItems.addElement(lookupText("10"));
    pauseMenuItems.addElement(lookupText("4"));
    pauseMenuItems.addElement(lookupText("11"));
    pauseMenuCount = pauseMenuItems.size();
    // The canvas first asks whether to play music. The game thread starts only after that answer.
    state = 20;
  }
  
  protected final void showNotify()
  {
    // Paints at once when the canvas is shown again, instead of waiting for the next tick.
    repaint();
    serviceRepaints();
  }
  
  protected final void hideNotify()
  {
    // Pauses play when the canvas is hidden. Any other state is left as it is.
    if (state == 5)
    {
      showPauseMenu();
    }
  }
  
  private void refreshFrame(int step)
  {
    // Counts one loading step for the state 17 percentage and paints at once; step is not read.
    // loadSprite calls loadImage and then this method itself, so one loadSprite counts two steps.
    loadCounter++;
    repaint();
    serviceRepaints();
  }
  
  private String lookupText(String key)
  {
    // Opens "/s.b" on every call and scans it: an int count, then key and value pairs as UTF
    // strings. The trimmed value of the first matching key is returned, or null when the key is
    // absent or reading fails.
    InputStream stream = null;
    try
    {
      stream = getClass().getResourceAsStream("/s.b");
      DataInputStream in = new DataInputStream(stream);
      int count = in.readInt();
      while (count > 0)
      {
        String name = in.readUTF();
        String value = in.readUTF();
        if (name.equals(key)) {
          return value.trim();
        }
        count--;
      }
      return null;
    }
    catch (Throwable t)
    {
      return null;
    }
    finally
    {
      if (stream != null) {
        try
        {
          stream.close();
        }
        catch (Throwable t) {}
      }
    }
  }
  
  private String cachedLookupText(String key)
  {
    // A key stored with a null value still counts as present, so a missing key does not reopen the
    // resource.
    if (textCache.containsKey(key)) {
      return (String)textCache.get(key);
    }
    String text = lookupText(key);
    textCache.put(key, text);
    return text;
  }
  
  private static String decodeUtf8(byte[] bytes)
  {
    // Decodes one-, two- and three-byte UTF-8 sequences. The output never has more chars than
    // there are input bytes, so a char array sized by the byte count is enough.
    int length = bytes.length;
    char[] chars = new char[length];
    int count = 0;
    for (int i = 0; i < length; i++)
    {
      int c = bytes[i] & 0xff;
      if (c >= 128) {
        if (c < 224)
        {
          // Two-byte form: 5 bits from the lead byte and 6 from the next. For lead 0xC3 and next
          // 0xA9: (0x03 << 6) | 0x29 = 0xE9.
          i++;
          c = (c & 0x1f) << 6 | bytes[i] & 0x3f;
        }
        else
        {
          // Any lead byte from 224 up is treated as three bytes: 4 bits, then 6 and 6.
          i++;
          int high = (c & 0xf) << 12 | (bytes[i] & 0x3f) << 6;
          i++;
          c = high | bytes[i] & 0x3f;
          // skip the byte order mark
          if (c == 65279) {
            continue;
          }
        }
      }
      chars[count++] = (char)c;
    }
    return new String(chars, 0, count);
  }
  
  /**
   * Resets all per-level slot arrays, reloads level levelNumber and shows the start screen (state
   * 14). Used for a new game, a restart, the next level and loadGame.
   */
  private void startLevel()
  {
    // Music stops first because the level start tune is played further down.
    stopMusic();
    
    // Frees all walkers, objects, items and particles. The inventory is cleared too, so tools
    // missing from the level file stay hidden.
    clearIntArray(spriteFixedX);
    clearIntArray(inventory);
    clearIntArray(objectX);
    clearIntArray(itemX);
    selectedIndex = -1;
    
    clearIntArray(projectileX);
    for (int i = 0; i < projectileImages.length; i++) {
      projectileImages[i] = null;
    }
    // Image references from the last level are dropped before the next level's data is read.
    System.gc();
    
    backgroundColor = 135730;
    
    // Fills the grid, tiles, spawn values, items, inventory, objects and timeLeft from the level
    // file.
    loadLevelData(levelNumber);
    // A level file that gives no time falls back to 3 minutes, 180000 ms.
    if (timeLeft == 0) {
      timeLeft = 60000 * 3;
    }
    doubleSpeed = false;
    
    // Adds edge markers to the freshly loaded grid before any walker moves.
    updateGridEdges();
    cursorX = spawnPointX;
    cursorY = spawnPointY;
    // Centres the view on the spawn point; 88 and 110 are half of 176 and 220.
    viewX = (cursorX - 88);
    viewY = (cursorY - 110);
    // clampView keeps the view inside the map. redrawFlag makes the next play frame draw the
    // bottom bar.
    clampView();redrawFlag = true;
    state = 14;
    repaint();
    serviceRepaints();
    
    // Loop count 1 plays the level tune once.
    playMidi("/mls.mid", 1);
    // Levels 0 to 5 show the text file "/<level>.d" within 132 px of height. tutorialActive then
    // holds the simulation until fire closes the text.
    if (levelNumber < 6)
    {
      textBuffer.setLength(0);
      textBuffer.append("/");
      textBuffer.append(levelNumber);
      textBuffer.append(".d");
      layoutText(textBuffer.toString(), 132);
      tutorialActive = true;
    }
  }
  
  protected final void keyPressed(int key)
  {
    // keysDown must be set before updateKeyFlags runs, because every flag is false without it.
    keysDown = true;
    
    lastKeyCode = key;
    keyAction = 9999;
    // Codes -6 and -7 are kept out of getGameAction; they are read through softLeftPressed and
    // softRightPressed.
    if ((Math.abs(lastKeyCode) != 6) && (Math.abs(lastKeyCode) != 7)) {
      keyAction = getGameAction(lastKeyCode);
    }
    // Three switch passes follow, each recomputing the flags from lastKeyCode. When a pass
    // consumes the press with resetKeyFlags, lastKeyCode becomes 9999 and the later passes see no
    // key, even if the state changed in between.
    int keyCode = lastKeyCode;
    
    switch (state)
    {
    default: 
      break;
    // On the splash and loading screens, fire skips the remaining wait.
    case 1: 
    case 17: 
      updateKeyFlags(keyCode);
      if (keyFirePressed) {
        delayTimer = 0;
      }
      break;
    case 20: 
      // In the music question, soft key code ±6 turns music on and starts the menu tune; ±7 turns
      // it off. The choice goes to store "A".
      if (Math.abs(keyCode) == 6) {
        musicOn = true;
        saveSettings();
        state = 1;
        delayTimer = 3000;
        playMenuMusic();
      }
      if (Math.abs(keyCode) == 7) {
        musicOn = false;
        saveSettings();
        state = 1;
        delayTimer = 3000;
        
        repaint();
        serviceRepaints();
      }
      resetKeyFlags();repaint();
      // Only an answer moves the state to 1, so any other key leaves the thread unstarted.
      if (state == 1)
      {
        gameThread = new Thread(this);
        gameThread.start();
      }
      break;
    }
    keyCode = lastKeyCode;
    updateKeyFlags(keyCode);
    
    switch (state)
    {
    case 3: 
      // Left and right cycle the main menu. The lowest index is 0 only while a save exists,
      // otherwise 1. With no save and 6 entries, left from 1 gives 5 and right from 5 gives 1.
      if (keyLeftPressed)
      {
        leftArrowOffset = -3;
        if (menuIndex > (hasSave ? 0 : 1)) {
          menuIndex -= 1;
        } else {
          menuIndex = (menuCount - 1);
        }
        resetKeyFlags();repaint();
      }
      else if (keyRightPressed)
      {
        rightArrowOffset = -3;
        
        menuIndex = (menuIndex < menuCount - 1 ? menuIndex + 1 : hasSave ? 0 : 1);
        resetKeyFlags();repaint();
      }
      else if (keyFirePressed)
      {
        // Entry 0 fades out and restores store "B". loadGame calls startLevel, which ends in state
        // 14.
        if (menuIndex == 0)
        {
          fadeToBlack();
          state = 0;
          loadGame("B");
        }
        // Entry 1 starts a new game at level 0: both save stores are deleted and bonus is reset.
        if (menuIndex == 1)
        {
          fadeToBlack();
          state = 0;
          deleteStore("B");
          deleteStore("C");
          stopMusic();
          levelNumber = 0;
          bonus = 0;
          
          redrawFlag = true;
          startLevel();
        }
        else if (menuIndex == 2)
        {
          // Text height is the screen less two frame heights and a half, which leaves room for the
          // banner and the soft-key button.
          layoutText("/ins.d", 220 - (2 * frameHeight + halfFrameHeight));
          state = 11;
        }
        else if (menuIndex == 3)
        {
          lines = null;
          System.gc();
          lines = new Vector();
          // Lines are added directly, without layoutText, so pages are worked out here. With 6
          // lines and 4 per page, 6/4 = 1 plus 1 for the remainder gives 2 pages.
          linesPerPage = ((220 - (2 * frameHeight + halfFrameHeight)) / (fontHeight + 1) - 1);
          lines.addElement("Easter Nightmare");
          lines.addElement("(c)2009");
          lines.addElement("");
          lines.addElement("Developed by");
          lines.addElement("Example Studio");
          lines.addElement("www.studio.example");
          dialogPageCount = (lines.size() / linesPerPage + (lines.size() % linesPerPage > 0 ? 1 : 0));
          
          dialogPage = 0;
          state = 12;
        }
        else if (menuIndex == 4)
        {
          state = 8;
        }
        else if (menuIndex == 5)
        {
          state = 0;
          X.exit();
        }
        // State 0 means a fade or load already took over, so flags and repaint are left alone.
        if (state != 0) {
          resetKeyFlags();repaint();
        }
      }
      break;
    case 4: 
      // The pause menu cycles through every entry, index 0 included.
      if (keyLeftPressed)
      {
        leftArrowOffset = -3;
        if (menuIndex > 0) {
          menuIndex -= 1;
        } else {
          menuIndex = (pauseMenuCount - 1);
        }
        resetKeyFlags();repaint();
      }
      else if (keyRightPressed)
      {
        rightArrowOffset = -3;
        if (menuIndex < pauseMenuCount - 1) {
          menuIndex += 1;
        } else {
          menuIndex = 0;
        }
        resetKeyFlags();repaint();
      }
      else if (keyFirePressed)
      {
        // Entry 0 resumes play; 1 restarts the level through startLevel; 2 opens options in state
        // 19; 3 saves into "B", stops music and returns to the main menu.
        if (menuIndex == 0) {
          state = 5;
        }
        if (menuIndex == 1) {
          startLevel();
        }
        if (menuIndex == 2) {
          state = 19;
        }
        if (menuIndex == 3)
        {
          fadeToBlack();
          saveGame("B");
          stopMusic();
          showMenu();
        }
        if (state != 0) {
          resetKeyFlags();repaint();
        }
      }
      break;
    case 8: 
    case 19: 
      // Up and down change optionIndex, which decides which row drawOptions highlights.
      if (keyUpPressed)
      {
        if (optionIndex > 0) {
          optionIndex -= 1;
        } else
          optionIndex = 0;
        resetKeyFlags();repaint();
      }
      if (keyDownPressed)
      {
        if (optionIndex < 0) {
          optionIndex += 1;
        } else {
          optionIndex = 0;
        }
        resetKeyFlags();repaint();
      }
      // Left, right or fire on row 0 toggles music. The menu tune restarts only in state 8, since
      // state 19 is reached from a paused level.
      if (keyRightPressed)
      {
        if (optionIndex == 0)
        {
          musicOn = (!musicOn);
          if (!musicOn) {
            stopMusic();
          } else if (state == 8) {
            playMenuMusic();
          }
        }
        if (optionIndex == -1)
        {
          if (volume < 100) {
            volume = (byte)(volume + 5);
          }
          setVolume(volume);
        }
        resetKeyFlags();repaint();
      }
      if (keyLeftPressed)
      {
        if (optionIndex == 0)
        {
          musicOn = (!musicOn);
          if (!musicOn) {
            stopMusic();
          } else if (state == 8) {
            playMenuMusic();
          }
        }
        if (optionIndex == -1)
        {
          if (volume > 0) {
            volume = (byte)(volume - 5);
          }
          setVolume(volume);
        }
        resetKeyFlags();repaint();
      }
      if (keyFirePressed)
      {
        if (optionIndex == 0)
        {
          musicOn = (!musicOn);
          if (!musicOn) {
            stopMusic();
          } else if (state == 8) {
            playMenuMusic();
          }
        }
        resetKeyFlags();repaint();
      }
      // The left soft key discards changes: music stops and stored settings are reloaded. Then it
      // returns to where options were opened from, with the main menu on entry 4.
      if (softLeftPressed)
      {
        stopMusic();
        loadSettings();
        if (state == 8)
        {
          menuIndex = 4;
          showMenu();
        }
        if (state == 19) {
          showPauseMenu();
        }
        resetKeyFlags();repaint();
      }
      // The right soft key stores the current settings and returns the same way.
      if (softRightPressed)
      {
        saveSettings();
        if (state == 8)
        {
          menuIndex = 4;
          showMenu();
        }
        if (state == 19) {
          showPauseMenu();
        }
      }
      break;
    case 11: 
      // Down and up page through the text but stop at the first and last page.
      if (keyDownPressed)
      {
        if (dialogPage < dialogPageCount - 1)
        {
          dialogPage += 1;
          resetKeyFlags();repaint();
        }
      }
      else if (keyUpPressed)
      {
        if (dialogPage > 0)
        {
          dialogPage -= 1;
          resetKeyFlags();repaint();
        }
      }
      else if ((keyFirePressed) || (softLeftPressed))
      {
        clearTextLines();
        menuIndex = 2;
        showMenu();
        resetKeyFlags();repaint();
      }
      break;
    case 12: 
      if (keyDownPressed)
      {
        if (dialogPage < dialogPageCount - 1)
        {
          dialogPage += 1;
          resetKeyFlags();repaint();
        }
      }
      else if (keyUpPressed)
      {
        if (dialogPage > 0)
        {
          dialogPage -= 1;
          resetKeyFlags();repaint();
        }
      }
      else if ((keyFirePressed) || (softLeftPressed))
      {
        // Back to the main menu on entry 3, the entry that opened this list.
        clearTextLines();
        menuIndex = 3;
        showMenu();
        resetKeyFlags();repaint();
      }
      break;
    }
    keyCode = lastKeyCode;
    updateKeyFlags(keyCode);
    switch (state)
    {
    case 5: 
      // While the level text shows, keys only page it. Fire closes it and forces a bottom-bar
      // redraw.
      if (tutorialActive)
      {
        if (keyDownPressed)
        {
          if (dialogPage < dialogPageCount - 1)
          {
            dialogPage += 1;
            resetKeyFlags();repaint();
          }
        }
        else if (keyUpPressed)
        {
          if (dialogPage > 0)
          {
            dialogPage -= 1;
            resetKeyFlags();repaint();
          }
        }
        else if (keyFirePressed)
        {
          clearTextLines();
          tutorialActive = false;
          redrawFlag = true;
        }
      }
      else
      {
        if (keyCode == KEY_NUM9) {
          // A diagonal key sets its two direction bits and clears the opposite pair.
          keyMask |= DOWN_PRESSED;keyMask |= RIGHT_PRESSED;keyMask &= ~(LEFT_PRESSED | UP_PRESSED);
        } else if (keyCode == KEY_NUM3) {
          keyMask |= UP_PRESSED;keyMask |= RIGHT_PRESSED;keyMask &= ~(DOWN_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
          keyMask |= DOWN_PRESSED;keyMask |= LEFT_PRESSED;keyMask &= ~(RIGHT_PRESSED | UP_PRESSED);
        } else if (keyCode == KEY_NUM1) {
          keyMask |= UP_PRESSED;keyMask |= LEFT_PRESSED;keyMask &= ~(DOWN_PRESSED | RIGHT_PRESSED);
        } else if ((keyCode == KEY_NUM8) || (keyAction == DOWN)) {
          keyMask |= DOWN_PRESSED;
        } else if ((keyCode == KEY_NUM2) || (keyAction == UP)) {
          keyMask |= UP_PRESSED;
        } else if ((keyCode == KEY_NUM4) || (keyAction == LEFT)) {
          keyMask |= LEFT_PRESSED;keyMask &= ~RIGHT_PRESSED;
        } else if ((keyCode == KEY_NUM6) || (keyAction == RIGHT)) {
          keyMask |= RIGHT_PRESSED;keyMask &= ~LEFT_PRESSED;
        } else if ((keyCode == KEY_NUM5) || (keyAction == FIRE)) {
          keyMask += FIRE_PRESSED;
        }
        if (keyCode == KEY_STAR)
        {
          // The speed icon is in the bottom bar, which is redrawn only when redrawFlag is set.
          doubleSpeed = (!doubleSpeed);
          redrawFlag = true;
        }
        else if ((softLeftPressed) || (softRightPressed))
        {
          // Either soft key pauses play.
          showPauseMenu();
        }
      }
      break;
    case 14: 
      if (keyFirePressed)
      {
        // Store "B" is rewritten with the freshly started level as play begins.
        redrawFlag = true;
        saveGame("B");
        state = 5;
        resetKeyFlags();repaint();
      }
      break;
    case 6: 
    case 16: 
      // State 6 has already raised levelNumber, so startLevel loads the next level; state 16
      // reloads the same one. At 24 the saves are deleted and the ending text is laid out below
      // the ending image.
      if ((softRightPressed) || (keyFirePressed))
      {
        if (levelNumber < 24)
        {
          startLevel();
        }
        else
        {
          deleteStore("B");
          deleteStore("C");
          endImage = loadImage("/e.png");
          layoutText("/cng.d", 220 - endImage.getHeight() - frameHeight);
          state = 15;
        }
        repaint();
      }
      break;
    case 15: 
      if (keyDownPressed)
      {
        if (dialogPage < dialogPageCount - 1)
        {
          dialogPage += 1;
          resetKeyFlags();repaint();
        }
      }
      else if ((keyUpPressed) && (dialogPage > 0))
      {
        dialogPage -= 1;
        resetKeyFlags();repaint();
      }
      // Leaving the ending frees its image. showMenu finds no save after the deletion, so entry 1
      // is selected.
      if ((softLeftPressed) || (keyFirePressed))
      {
        endImage = null;
        System.gc();
        showMenu();
        menuIndex = (hasSave ? 0 : 1);
      }
      break;
    }
  }
  
  protected final void keyReleased(int key)
  {
    // Game actions are recomputed for the released key, so the matching keyMask bits can be
    // cleared.
    keyAction = 9999;
    if ((Math.abs(key) != 6) && (Math.abs(key) != 7)) {
      keyAction = getGameAction(key);
    }
    if (key == KEY_NUM9) {
      // Releasing a diagonal key clears both bits it set.
      keyMask &= ~RIGHT_PRESSED;keyMask &= ~(DOWN_PRESSED | RIGHT_PRESSED);
    } else if (key == KEY_NUM3) {
      keyMask &= ~UP_PRESSED;keyMask &= ~(RIGHT_PRESSED | UP_PRESSED);
    } else if (key == KEY_NUM7) {
      keyMask &= ~LEFT_PRESSED;keyMask &= ~(DOWN_PRESSED | LEFT_PRESSED);
    } else if (key == KEY_NUM1) {
      keyMask &= ~UP_PRESSED;keyMask &= ~LEFT_PRESSED;
    } else if ((key == KEY_NUM8) || (keyAction == DOWN)) {
      keyMask &= ~DOWN_PRESSED;
    } else if ((key == KEY_NUM2) || (keyAction == UP)) {
      keyMask &= ~UP_PRESSED;
    } else if ((key == KEY_NUM4) || (keyAction == LEFT)) {
      keyMask &= ~LEFT_PRESSED;
    } else if ((key == KEY_NUM6) || (keyAction == RIGHT)) {
      keyMask &= ~RIGHT_PRESSED;
    } else if ((key == KEY_NUM5) || (keyAction == FIRE)) {
      keyMask &= ~FIRE_PRESSED;
    }
    // With keysDown false, updateKeyFlags resets every one-shot flag.
    keysDown = false;
    updateKeyFlags(key);
  }
  
  private void loadSettings()
  {
    boolean found = true;
    try
    {
      // Reads the first record of store "A": a boolean for music, then a byte for volume.
      settingsStore = RecordStore.openRecordStore("A", false);
      RecordEnumeration re = settingsStore.enumerateRecords(null, null, false);
      int recordId = re.nextRecordId();
      byte[] data = settingsStore.getRecord(recordId);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      musicOn = in.readBoolean();
      volume = in.readByte();
      settingsStore.closeRecordStore();
    }
    catch (Exception e)
    {
      // Reached when the store is missing or cannot be read. The close may fail as well and is
      // ignored.
      found = false;
      try
      {
        settingsStore.closeRecordStore();
      }
      catch (Exception exception) {}
    }
    // Creates store "A" with one record holding the defaults. As the first record it gets id 1,
    // which saveSettings overwrites.
    if (!found)
    {
      setMusicDefaults();
      try
      {
        settingsStore = RecordStore.openRecordStore("A", true);
        if (settingsStore.getNumRecords() == 0)
        {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          DataOutputStream out = new DataOutputStream(baos);
          out.writeBoolean(musicOn);
          out.writeByte(volume);
          settingsStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
        }
        settingsStore.closeRecordStore();
      }
      catch (Exception exception1) {}
    }
  }
  
  /**
   * Overwrites record 1 of store "A". If the store does not exist, the exception is ignored and
   * nothing is stored.
   */
  private static void saveSettings()
  {
    try
    {
      settingsStore = RecordStore.openRecordStore("A", false);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      out.writeBoolean(musicOn);
      out.writeByte(volume);
      settingsStore.setRecord(1, baos.toByteArray(), 0, baos.toByteArray().length);
      settingsStore.closeRecordStore();
    }
    catch (Exception exception) {}
  }
  
  /**
   * Rewrites the named store as one record in this order: level byte, time, cursor, bonus and
   * view; then selection and spawn counters, inventory, all 30 sprite slots, used objects, used
   * items and changed grid cells. loadGame reads the same order.
   */
  private void saveGame(String storeName)
  {
    // Deleting first leaves exactly one record after the write, and loadGame reads the first
    // record it enumerates.
    deleteStore(storeName);
    try
    {
      saveStore = RecordStore.openRecordStore(storeName, true);
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(baos);
      out.writeByte(levelNumber);
      out.writeInt(timeLeft);
      out.writeInt(cursorX);
      out.writeInt(cursorY);
      out.writeInt(cursorVelX);
      out.writeInt(cursorVelY);
      out.writeInt(bonus);
      out.writeInt(viewX);
      out.writeInt(viewY);
      try
      {
        out.writeInt(selectedIndex);
        out.writeInt(remainingSpawns);
        out.writeInt(spawnCount);
        for (int i = 0; i < inventory.length; i++) {
          out.writeInt(inventory[i]);
        }
        out.writeInt(countUsed(spriteFixedX));
        // All 30 slots are written, free ones included, in the field order loadGame reads. The
        // count before them is read back but never sizes a loop. spriteAnimTime is written as a
        // byte.
        for (int i = 0; i < 30; i++)
        {
          out.writeInt(spriteFixedX[i]);
          out.writeInt(spriteFixedY[i]);out.writeByte(spriteWalkStep[i]);out.writeByte(spritePushX[i]);out.writeByte(spriteFallSpeed[i]);out.writeByte(spriteAnimTime[i]);out.writeByte(facingDir[i]);out.writeInt(spriteTargetIndex[i]);out.writeByte(spriteAction[i]);out.writeByte(spriteCommand[i]);
        }
      }
      catch (Exception exception) {}
      try
      {
        out.writeInt(countUsed(objectX));
        // Only used objects are written, after their count, and loadGame reads exactly that many.
        // initObjectSprite rebuilds each sprite and cached size on load.
        for (int i = 0; i < 80; i++) {
          if (objectX[i] != -1979)
          {
            out.writeInt(objectX[i]);
            out.writeInt(objectY[i]);
            out.writeInt(objectStartX[i]);
            out.writeInt(objectStartY[i]);
            out.writeInt(objectMinX[i]);
            out.writeInt(objectBottomY[i]);
            out.writeByte(objectDir[i]);
            out.writeChar(objectKind[i]);
            out.writeByte(objectFlagE[i]);
            out.writeByte(objectFrameCounter[i]);
            out.writeByte(objectState[i]);
          }
        }
      }
      catch (Exception exception1) {}
      try
      {
        out.writeInt(countUsed(itemX));
        for (int i = 0; i < 100; i++) {
          if (itemX[i] != -1979)
          {
            out.writeInt(itemX[i]);
            out.writeInt(itemY[i]);
            out.writeChar(itemKind[i]);
            out.writeByte(itemPhase[i]);
          }
        }
      }
      catch (Exception exception2) {}
      try
      {
        // Each changed cell is stored as its grid index and current value. With 30 columns, index
        // 95 is row 3, column 5.
        int count = countUsed(gridOwners);
        out.writeInt(count);
        for (int i = 0; i < count; i++)
        {
          int gridIndex = getNthUsed(gridOwners, i);
          out.writeInt(gridIndex);
          int row = gridIndex / tileColumns;
          int col = gridIndex % tileColumns;
          out.writeByte(tileGrid[col][row]);
        }
      }
      catch (Exception exception3) {}
      saveStore.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
      saveStore.closeRecordStore();
    }
    catch (Exception exception4)
    {
      // A failure opening or writing the store deletes store "B".
      deleteStore("B");
    }
    finally
    {
      if (saveStore != null) {
        try
        {
          // The try already closed the store. This second close fails quietly when it is already
          // closed.
          saveStore.closeRecordStore();
        }
        catch (Exception exception6) {}
      }
    }
  }
  
  private static void deleteStore(String storeName)
  {
    try
    {
      // Errors, including a store that does not exist, are ignored.
      RecordStore.deleteRecordStore(storeName);
    }
    catch (Exception exception) {}
  }
  
  private void loadGame(String storeName)
  {
    try
    {
      // Reads fields in the order saveGame wrote them.
      saveStore = RecordStore.openRecordStore(storeName, false);
      RecordEnumeration re = saveStore.enumerateRecords(null, null, false);
      int recordId = re.nextRecordId();
      byte[] data = saveStore.getRecord(recordId);
      DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
      levelNumber = in.readByte();
      int savedTime = in.readInt();
      // startLevel rebuilds the level from its file and frees every slot first. Saved values can
      // only be written after it returns, so time is read before the call and set after it.
      startLevel();
      timeLeft = savedTime;
      cursorX = in.readInt();
      cursorY = in.readInt();
      cursorVelX = in.readInt();
      cursorVelY = in.readInt();
      bonus = in.readInt();
      viewX = in.readInt();
      viewY = in.readInt();
      try
      {
        selectedIndex = in.readInt();
        remainingSpawns = in.readInt();
        spawnCount = in.readInt();
        // spriteSelected is not stored, so the mark is rebuilt from selectedIndex.
        if (selectedIndex != -1) {
          spriteSelected[selectedIndex] = 1;
        }
        for (int i = 0; i < inventory.length; i++) {
          inventory[i] = in.readInt();
        }
        clearIntArray(spriteFixedX);
        // the stored count is skipped, all 30 slots follow
        in.readInt();
        for (int i = 0; i < 30; i++)
        {
          spriteFixedX[i] = in.readInt();
          spriteFixedY[i] = in.readInt();
          // Pixel positions follow from the fixed-point values: 800 eighths is 100 px.
          spriteX[i] = (spriteFixedX[i] >> 3);
          spriteY[i] = (spriteFixedY[i] >> 3);
          spriteWalkStep[i] = in.readByte();
          spritePushX[i] = in.readByte();
          spriteFallSpeed[i] = in.readByte();
          spriteAnimTime[i] = in.readByte();
          facingDir[i] = in.readByte();
          spriteTargetIndex[i] = in.readInt();
          spriteAction[i] = in.readByte();
          spriteCommand[i] = in.readByte();
          // assignSpriteView picks the view for the restored action and sets spriteAnimTime back
          // to 0.
          assignSpriteView(i);
        }
      }
      catch (Exception exception) {}
      try
      {
        // Objects spawned from the level file are dropped and replaced by the saved ones.
        clearIntArray(objectX);
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
          int j = findFreeObject();
          objectX[j] = in.readInt();
          objectY[j] = in.readInt();
          objectStartX[j] = in.readInt();
          objectStartY[j] = in.readInt();
          objectMinX[j] = in.readInt();
          objectBottomY[j] = in.readInt();
          objectDir[j] = in.readByte();
          objectKind[j] = in.readChar();
          objectFlagE[j] = in.readByte();
          objectFrameCounter[j] = in.readByte();
          objectState[j] = in.readByte();
          initObjectSprite(j);
        }
      }
      catch (Exception exception1) {}
      try
      {
        // Items from the level file are replaced the same way, so items already picked up stay
        // gone.
        clearIntArray(itemX);
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
          int j = findFreeItem();
          itemX[j] = in.readInt();
          itemY[j] = in.readInt();
          itemKind[j] = in.readChar();
          itemPhase[j] = in.readByte();
        }
      }
      catch (Exception exception2) {}
      try
      {
        // Saved cell values overwrite the level's grid. setGridCell records them again in
        // gridOwners, so the next save keeps them.
        int count = in.readInt();
        for (int i = 0; i < count; i++)
        {
          int gridIndex = in.readInt();
          int row = gridIndex / tileColumns;
          int col = gridIndex % tileColumns;
          setGridCell(col, row, in.readByte());
          // Cells now empty also lose their drawn tile.
          if (tileGrid[col][row] == 0) {
            clearTile(col, row);
          }
        }
      }
      catch (Exception exception3) {}
      saveStore.closeRecordStore();
    }
    catch (Exception exception4) {}
    finally
    {
      if (saveStore != null) {
        try
        {
          saveStore.closeRecordStore();
        }
        catch (Exception exception6) {}
      }
    }
  }
  
  /**
   * True only when the named store opens and holds at least one record. The store is closed again
   * either way.
   */
  private static boolean storeHasRecords(String storeName)
  {
    boolean exists;
    try
    {
      RecordEnumeration re = (saveStore = RecordStore.openRecordStore(storeName, false)).enumerateRecords(null, null, false);
      exists = re.numRecords() > 0;
      saveStore.closeRecordStore();
      saveStore = null;
      System.gc();
    }
    catch (Exception exception)
    {
      exists = false;
    }
    if (saveStore != null) {
      try
      {
        saveStore.closeRecordStore();
      }
      catch (Exception exception1) {}
    }
    saveStore = null;
    System.gc();
    return exists;
  }
  
  private Image loadImage(String resourceName)
  {
    // Returns null if the resource is missing or cannot be decoded. Each call also counts one
    // loading step through refreshFrame.
    Image image = null;
    System.gc();
    try
    {
      image = Image.createImage(resourceName);
    }
    catch (Throwable e) {}
    refreshFrame(1);
    System.gc();
    return image;
  }
  
  /**
   * Frames are laid side by side in one strip, so frame width is the image width divided by
   * frameCount; a 64 px strip of 4 frames gives 16 px frames. A failed load leaves the image null
   * and returns null.
   */
  private Sprite loadSprite(String resourcePrefix, int frameCount, int unused)
  {
    Sprite sprite;
    try
    {
      Image image;
      int w = (image = loadImage(resourcePrefix)).getWidth() / frameCount;
      int h = image.getHeight();
      sprite = new Sprite(image, w, h);
    }
    catch (Exception exception)
    {
      sprite = null;
    }
    refreshFrame(1);
    System.gc();
    return sprite;
  }
  
  /**
   * Same as loadSprite, but for an image already in memory, such as one built by encodePng.
   */
  private Sprite makeSprite(Image image, int frameCount, int unused)
  {
    Sprite sprite;
    try
    {
      int w = image.getWidth() / frameCount;
      int h = image.getHeight();
      sprite = new Sprite(image, w, h);
    }
    catch (Exception exception)
    {
      sprite = null;
    }
    refreshFrame(1);
    return sprite;
  }
  
  private void drawLeftButton(Graphics g, String label)
  {
    // Button bar across the left 75 px (0x4B), from x -2 to 73, on the bottom row. End cap frame 1
    // closes it at x 73.
    int h = frameHeight;
    int y = 220 - h;
    g.setClip(0, 0, 176, 220);
    g.setColor(16777215);
    g.fillRect(-2, y, 0x4B, h);
    g.setColor(13893691);
    g.fillRect(-2, y + 2, 0x4B, h - 5);
    g.setColor(13893691);
    g.drawRect(-2, y + 2, 0x4B, h - 5);
    
    frameSprite.setFrame(1);
    frameSprite.setPosition(73, y);
    frameSprite.paint(g);
    
    int textWidth = currentFont.stringWidth(label);
    g.setColor(16777215);
    // The label is centred in the 75 px bar and its top is centred in the frame height.
    drawShadowText(label, (0x4B - textWidth) / 2, y + (frameHeight - fontHeight) / 2, g);
  }
  
  private void drawRightButton(Graphics g, String label)
  {
    int h = frameHeight;
    int y = 220 - h;
    g.setClip(0, 0, 176, 220);
    g.setColor(16777215);
    // Mirror of the left button, spanning x 101 to 176 with cap frame 0 on its left side.
    g.fillRect(101, y, 0x4B, h);
    g.setColor(13893691);
    g.fillRect(101, y + 2, 0x4B, h - 5);
    g.setColor(13893691);
    g.drawRect(101, y + 2, 0x4B, h - 5);
    
    frameSprite.setFrame(0);
    frameSprite.setPosition(101 - borderWidth + 2, y);
    frameSprite.paint(g);
    
    int textWidth = currentFont.stringWidth(label);
    g.setColor(16777215);
    // Centres the label in 101..176. A 30 px label starts at 176 - 105/2 = 124 and ends at 154.
    drawShadowText(label, 176 - (textWidth + 0x4B) / 2, y + (frameHeight - fontHeight) / 2, g);
  }
  
  /**
   * Shows only the left soft-key button, with text key "18".
   */
  private void drawSoftKeys(Graphics g)
  {
    drawLeftButton(g, lookupText("18"));
  }
  
  /**
   * Black screen with the splash image at the top left, if it has been loaded.
   */
  private static void drawBackground(Graphics g)
  {
    g.setClip(0, 0, 176, 220);
    g.setColor(0);
    g.fillRect(0, 0, 176, 220);
    if (splashImage != null) {
      g.drawImage(splashImage, 0, 0, 20);
    }
  }
  
  private static void drawPanel(Graphics g, int y)
  {
    // The bar runs between the two caps, from 2 * borderWidth - 1 to 176 - 2 * borderWidth, so the
    // caps frame it on both sides.
    int x = borderWidth + borderWidth;
    g.setColor(16777215);
    g.fillRect(x - 1, y, 176 - x * 2 + 1, frameHeight);
    g.setColor(13893691);
    g.fillRect(x - 1, y + 2, 176 - x * 2 + 1, frameHeight - 5);
    g.setColor(13893691);
    g.drawRect(x - 1, y + 2, 176 - x * 2 + 1, frameHeight - 5);
    
    frameSprite.setFrame(0);
    frameSprite.setPosition(borderWidth, y);
    frameSprite.paint(g);
    
    frameSprite.setFrame(1);
    frameSprite.setPosition(176 - (borderWidth + borderWidth), y);
    frameSprite.paint(g);
  }
  
  private void drawBanner(Graphics g, int y, String title)
  {
    // Draws the title in the large font and switches back to the small font before returning,
    // which other drawing expects.
    setFontOn(g, largeFont);
    int titleHeight = fontHeight + 2;
    
    int width = 0x4B;
    int height = frameHeight;
    int x = 101;
    int textWidth = currentFont.stringWidth(title) + 10;
    // The banner is at least 75 px wide and right-aligned. It grows for long titles: a title 80 px
    // wide with a 10 px cap needs 90 + 12 = 102 px, so it starts at x 74.
    if (0x4B < textWidth + borderWidth + 2)
    {
      width = textWidth + borderWidth + 2;
      x = 176 - width;
    }
    g.setClip(0, 0, 176, 220);
    g.setColor(16777215);
    g.fillRect(x, y, width, height);
    g.setColor(13893691);
    g.fillRect(x, y + 2, width, height - 5);
    g.setColor(13893691);
    g.drawRect(x, y + 2, width, height - 5);
    
    frameSprite.setFrame(0);
    frameSprite.setPosition(x - borderWidth + 2, y);
    frameSprite.paint(g);
    
    int labelWidth = currentFont.stringWidth(title);
    g.setColor(16777215);
    // Centres the title within the banner's width, measured from the right edge.
    drawShadowText(title, 176 - (width + labelWidth) / 2, y + (height - titleHeight) / 2, g);
    
    setFontOn(g, smallFont);
  }
  
  private void drawOptions(Graphics g)
  {
    // A box two rows high, centred on screen, with the banner just above it and save or cancel
    // buttons at the bottom.
    int itemHeight = fontHeight + 1;
    drawSoftKeys(g);
    drawRightButton(g, lookupText("17"));
    
    g.setClip(0, 0, 176, 220);
    
    int boxHeight = itemHeight + itemHeight;
    int y = (220 - boxHeight) / 2;
    drawBanner(g, y - frameHeight - 2, cachedLookupText("4"));
    drawFrame(g, y, boxHeight);
    
    int top = y + itemHeight / 2;
    // At optionIndex 0 the highlight's y is top - 1, so the music row falls inside it. At -1 it
    // moves a row up and the music row is no longer highlighted.
    int selectedY = top + optionIndex * itemHeight - 1;
    g.setColor(16777215);
    String musicLabel = lookupText("13");
    String musicValue = musicOn ? lookupText("19") : lookupText("20");
    boolean selected = (top >= selectedY) && (top <= selectedY + itemHeight);
    
    g.setClip(0, 0, 176, 220);
    g.setColor(16777215);
    if (selected)
    {
      g.setColor(7081001);
      g.fillRect(2, top - 1, 172, fontHeight + 1);
      g.setColor(16777215);
    }
    // Narrows the clip to the dialog width with 10 px insets. The label is then left-aligned and
    // the value right-aligned, each 3 px from the clip edges.
    g.setClip(dialogX + 10, 0, dialogTextWidth - 20, 220);
    String leftText = musicLabel.toLowerCase();
    drawShadowText(leftText, g.getClipX() + 3, top, g);
    String rightText = musicValue.toLowerCase();
    drawShadowText(rightText, g.getClipX() + (g.getClipWidth() - currentFont.stringWidth(rightText) - 3), top, g);
  }
  
  /**
   * False only when the box lies wholly outside the 176 x 220 view; edges that touch still count
   * as overlapping.
   */
  private static boolean overlapsView(int x, int y, int w, int h)
  {
    if (x > viewX + 176) {
      return false;
    }
    if (x + w < viewX) {
      return false;
    }
    if (y > viewY + 220) {
      return false;
    }
    if (y + h < viewY) {
      return false;
    }
    return true;
  }
  
  private void drawGameWorld(Graphics g)
  {
    // The world is clipped to the 186 px play area above the bottom bar.
    g.setClip(0, 0, 176, 186);
    g.setColor(backgroundColor);
    g.drawImage(backgroundImage, 0, 0, 20);
    // Painting the layer manager at minus the view offset scrolls the tiles with the view.
    layerManager.paint(g, -viewX, -viewY);
    int i = itemX.length;
    // Items bob down by the absolute value of their phase, 0 to 4 px. Each is drawn only when its
    // 17 x 16 box is in view.
    while (--i >= 0) {
      if (itemX[i] != -1979)
      {
        int dt = Math.abs(itemPhase[i]);
        int x = itemX[i];
        int y = itemY[i] + dt;
        if (overlapsView(x, y, 0x11, 0x10))
        {
          int sx = x - viewX;
          int sy = y - viewY;
          spriteSlots[43].setFrame(itemKind[i]);
          spriteSlots[43].setPosition(sx, sy);
          spriteSlots[43].paint(g);
        }
      }
    }
    int j = objectX.length;
    while (--j >= 0) {
      if (objectX[j] != -1979)
      {
        int x = objectX[j];
        int y = objectY[j];
        char kind = objectKind[j];
        // Kinds '#' and '"' are drawn even when their sprite is out of view, because the lines
        // they draw reach beyond the sprite.
        if ((kind == '#') || (kind == '"') || (overlapsView(x, y, objectWidthCache[j], objectHeightCache[j])))
        {
          objectSprites[j].setPosition(x - viewX, y - viewY);
          if (kind == '$') {
            // '$' counts 0 to 7, so dividing by 2 steps through frames 0 to 3.
            objectSprites[j].setFrame(objectFrameCounter[j] / 2);
          }
          if (kind == '\024') {
            // Counters that swing from -3 to 3 give |counter / 2| = 1, 1, 0, 0, 0, 1, 1, so these
            // kinds toggle between frames 0 and 1.
            objectSprites[j].setFrame(Math.abs(objectFrameCounter[j] / 2));
          }
          if (kind == '\025') {
            objectSprites[j].setFrame(Math.abs(objectFrameCounter[j] / 2));
          }
          if (kind == '\026') {
            objectSprites[j].setFrame(Math.abs(objectFrameCounter[j] / 2));
          }
          if (kind == '\027') {
            objectSprites[j].setFrame(Math.abs(objectFrameCounter[j] / 2));
          }
          if (kind == '\031') {
            objectSprites[j].setFrame(Math.abs(objectFrameCounter[j] / 2));
          }
          if (kind == '\032') {
            objectSprites[j].setFrame(Math.abs(objectFrameCounter[j] / 2));
          }
          if (kind == '"')
          {
            // While growing and once finished, a horizontal line joins the start point to the
            // current tip.
            if ((objectState[j] == 2) || (objectState[j] == 1))
            {
              int lineY = objectY[j] - viewY;
              g.setColor(6634515);
              g.drawLine(objectStartX[j] - viewX, lineY, objectX[j] - viewX, lineY);
            }
            objectSprites[j].setFrame(objectDir[j]);
          }
          objectSprites[j].paint(g);
          // Kind '#' draws its vertical line from the bottom of the sprite to objectBottomY, at
          // the side it faces.
          if ((kind == '#') && ((objectState[j] == 2) || (objectState[j] == 1)))
          {
            int x1 = objectX[j] + objectWidthCache[j] - 2 - viewX;
            if (objectDir[j] == 0) {
              x1 = objectX[j] + 2 - viewX;
            }
            int y1 = objectY[j] + objectHeightCache[j] - viewY;
            int y2 = objectBottomY[j] - viewY;
            g.setColor(6634515);
            g.drawLine(x1, y1, x1, y2);
            g.fillRect(x1, y1, 2, y2 - y1);
          }
        }
      }
    }
    // Spawn point frames 0 to 3 come from animFrame 0 to 6 halved.
    spriteSlots[32].setFrame(animFrame / 2);
    spriteSlots[32].setPosition(spawnPointX - viewX, spawnPointY - viewY);
    spriteSlots[32].paint(g);
    int k = spriteFixedX.length;
    while (--k >= 0) {
      if (spriteFixedX[k] != -1979)
      {
        // Walker positions are bottom centre, so the box starts half a width left and one height
        // above.
        int x = spriteX[k] - spriteHalfWidth[k];
        int y = spriteY[k] - spriteHeight[k];
        if (overlapsView(x, y, spriteWidth[k], spriteHeight[k]))
        {
          int sx = x - viewX;
          int sy = y - viewY;
          // The art faces right, so facingDir 1 draws it as is.
          if (facingDir[k] == 1) {
            spriteViews[k].setTransform(Sprite.TRANS_NONE);
          } else {
            spriteViews[k].setTransform(Sprite.TRANS_MIRROR);
          }
          // This action's art is drawn 9 px lower.
          if (spriteAction[k] == 2) {
            sy += 9;
          }
          // Turns ticks into frames for each action. Walking counts 8 ticks, and / 2 gives frames
          // 0 to 3; action 15 counts 9 ticks, and / 3 gives frames 0 to 2.
          int animFrameIndex = spriteAnimTime[k];
          switch (spriteAction[k])
          {
          case 0: 
          case 2: 
          case 4: 
          case 5: 
          case 6: 
          case 7: 
          case 9: 
          case 10: 
          case 14: 
            animFrameIndex /= 2;
            break;
          case 8: 
            animFrameIndex = 0;
            break;
          case 11: 
            animFrameIndex /= 12;
            break;
          case 12: 
            animFrameIndex /= 6;
            break;
          case 13: 
            animFrameIndex /= 4;
            break;
          case 15: 
            animFrameIndex /= 3;
            break;
          case 16: 
            animFrameIndex /= 4;
            break;
          }
          spriteViews[k].setFrame(animFrameIndex);
          spriteViews[k].setPosition(sx, sy + 1);
          spriteViews[k].paint(g);
          // A pending tool shows its icon 18 px above the walker's head: frame command - 1 of
          // spriteSlots[44].
          if (spriteCommand[k] != 0)
          {
            int mapX = spriteX[k] - viewX;
            int mapY = spriteY[k] - spriteHeight[k] - viewY;
            spriteSlots[44].setFrame(spriteCommand[k] - 1);
            spriteSlots[44].setPosition(mapX - 8, mapY - 16 - 2);
            spriteSlots[44].paint(g);
          }
          if (spriteSelected[k] == 1)
          {
            g.setColor(16776960);
            // Selection box with a 2 px margin around the walker's frame.
            g.drawRect(spriteX[k] - spriteHalfWidth[k] - viewX - 2, spriteY[k] - spriteHeight[k] - viewY - 2, spriteWidth[k] + 4, spriteHeight[k] + 4);
          }
        }
      }
    }
    drawProjectiles(g);
    
    g.setClip(0, 0, 176, 186);
    // The cursor appears only while no walker is selected. A plain 26 x 26 rectangle stands in if
    // its image is missing.
    if (selectedIndex == -1)
    {
      if (imageSlots[33] != null) {
        g.drawImage(imageSlots[33], cursorX - viewX, cursorY - viewY, 20);
      } else {
        g.setColor(65535);
        g.drawRect(cursorX - viewX, cursorY - viewY, 26, 26);
      }
    }
    // Top-corner HUD pieces. Anchor 20 is TOP|LEFT and 24 is TOP|RIGHT.
    g.drawImage(imageSlots[38], 0, 0, 20);
    g.drawImage(imageSlots[39], 176, 0, 24);
    spriteSlots[45].setFrame(doubleSpeed ? 0 : 1);
    spriteSlots[45].paint(g);
    textBuffer.setLength(0);
    textBuffer.append(countUsed(spriteFixedX));
    // Walker count, right-aligned by about 4 px per character: two digits start at 25 - 8 = 17.
    drawDigits(textBuffer.toString(), 25 - (textBuffer.length() << 2), 4, g);
    
    // m:ss from milliseconds. 125000 ms is 125 s, giving "2:05", which starts at 176 - 16 - 5 =
    // 155.
    int seconds = timeLeft / 1000;
    int min = seconds / 60;
    int sec = seconds % 60;
    textBuffer.setLength(0);
    textBuffer.append(min);
    textBuffer.append(":");
    if (sec < 10) {
      textBuffer.append("0");
    }
    textBuffer.append(sec);
    drawDigits(textBuffer.toString(), 176 - (textBuffer.length() << 2) - 5, 4, g);
    // During play the bottom bar is redrawn only when redrawFlag is set. Every other state that
    // draws the world redraws it on each paint.
    if ((redrawFlag) || (state != 5))
    {
      g.setClip(0, 0, 176, 220);
      if (imageSlots[37] != null) {
        g.drawImage(imageSlots[37], 0, 186, 20);
      } else {
        g.setColor(673925);
        g.fillRect(0, 186, 176, 34);
        g.setColor(0);
        g.fillRect(0, 186, 176, 1);
      }
      // Tool icons sit 18 px apart from x 2, one for each tool not hidden by -1979.
      int slotX = 2;
      for (int n = 0; n < 6; n++) {
        if (inventory[n] != -1979)
        {
          spriteSlots[42].setFrame(n);
          spriteSlots[42].setPosition(slotX, 189);
          spriteSlots[42].paint(g);
          slotX += 18;
        }
      }
      // With a selection, icon frame 6 follows the tools. The tools are drawn in their active form
      // only while the selected walker is walking with no pending tool, the only time keys 1 to 6
      // act.
      if (selectedIndex != -1)
      {
        spriteSlots[42].setPosition(slotX, 189);
        spriteSlots[42].setFrame(6);
        spriteSlots[42].paint(g);
        if ((spriteAction[selectedIndex] == 0) && (spriteCommand[selectedIndex] == 0))
        {
          int activeX = 2;
          for (int n = 0; n < 6; n++) {
            if (inventory[n] != -1979)
            {
              spriteSlots[40].setFrame(n);
              spriteSlots[40].setPosition(activeX, 189);
              spriteSlots[40].paint(g);
              activeX += 18;
            }
          }
        }
      }
      // Speed toggle icon at the right end of the bar.
      spriteSlots[41].setFrame(doubleSpeed ? 1 : 0);
      spriteSlots[41].setPosition(157, 189);
      spriteSlots[41].paint(g);
      slotX = 2;
      // Counts are drawn 6 px into each tool slot, in the same order as the icons.
      for (int n = 0; n < 6; n++) {
        if (inventory[n] != -1979)
        {
          textBuffer.setLength(0);
          textBuffer.append(inventory[n]);
          drawDigits(textBuffer.toString(), slotX + 6, 199, g);
          slotX += 18;
        }
      }
      redrawFlag = false;
    }
  }
  
  private void fadeToBlack()
  {
    // Repaints synchronously until paint moves fadeState to 2. That takes 11 paints from step 0,
    // and the method returns on a fully black screen.
    fadeState = 1;
    fadeStep = 0;
    do
    {
      repaint();
      serviceRepaints();
    } while (fadeState == 1);
  }
  
  public final void paint(Graphics g)
  {
    setFontOn(g, smallFont);
    switch (state)
    {
    case 4: 
    {
      drawGameWorld(g);
      g.setClip(0, 0, 176, 220);
      // Pause menu: the selected entry on a centred bar, over the frozen world.
      int y = (220 - frameHeight) / 2;
      drawPanel(g, y);
      g.setColor(16777215);
      drawCenteredText(pauseMenuItems.elementAt(menuIndex).toString(), y + (frameHeight - fontHeight) / 2, g);
      smallSprite.setFrame(0);
      // leftArrowOffset and rightArrowOffset are set to -3 on a move and stepped back to 0 by run,
      // so each arrow jumps out 3 px and returns.
      smallSprite.setPosition(borderWidth + borderWidth + Math.abs(leftArrowOffset), y + (frameHeight - smallSpriteHeight) / 2);
      smallSprite.paint(g);
      smallSprite.setFrame(1);
      smallSprite.setPosition(176 - borderWidth - (borderWidth << 1) + Math.abs(rightArrowOffset), y + (frameHeight - smallSpriteHeight) / 2);
      smallSprite.paint(g);
      break;
    }
    case 5: 
      drawGameWorld(g);
      if (tutorialActive) {
        drawDialog(g);
      }
      break;
    case 6: 
    {
      drawGameWorld(g);
      g.setClip(0, 0, 176, 220);
      int y = (220 - frameHeight) / 2;
      if (fadeTimer > 0) {
        // Raises the panel by about 0.48 * fadeTimer. 250 gives (250 << 16) / 64000 = 256, times
        // 30720, >> 16 = 120 px. 210 gives 100 px. The panel reaches the centre once fadeTimer
        // falls to 0 or below.
        y -= (fadeTimer << 8 << 8) / 64000 * 30720 >> 8 >> 8;
      }
      drawPanel(g, y);
      g.setColor(16777215);
      textBuffer.setLength(0);
      textBuffer.append(cachedLookupText("24"));
      textBuffer.append(" ");
      textBuffer.append(levelNumber);
      textBuffer.append(" ");
      textBuffer.append(cachedLookupText("25"));
      g.setColor(16777215);
      drawCenteredText(textBuffer.toString(), y + (frameHeight - fontHeight) / 2, g);
      fadeTimer -= 40;
      break;
    }
    case 14: 
    {
      drawGameWorld(g);
      g.setClip(0, 0, 176, 220);
      // The start panel's arrows use the opposite frames to the menus and move with |idleFrames|,
      // 0 to 3 px.
      if (idleFrames < 3) {
        idleFrames++;
      } else {
        idleFrames = -3;
      }
      int y = (220 - frameHeight) / 2;
      drawPanel(g, y);
      g.setColor(16777215);
      drawCenteredText(cachedLookupText("23"), y + (frameHeight - fontHeight) / 2, g);
      smallSprite.setFrame(1);
      smallSprite.setPosition(borderWidth + borderWidth - Math.abs(idleFrames), y + (frameHeight - smallSpriteHeight) / 2);
      smallSprite.paint(g);
      smallSprite.setFrame(0);
      smallSprite.setPosition(176 - borderWidth - (borderWidth << 1) + Math.abs(idleFrames), y + (frameHeight - smallSpriteHeight) / 2);
      smallSprite.paint(g);
      break;
    }
    case 15: 
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      // Anchor 17 is HCENTER|TOP. The ending image is centred at the top.
      g.drawImage(endImage, 88, 0, 17);
      // drawTextLines adds dialogY back, so the lines start right below the image.
      drawTextLines(g, endImage.getHeight() - dialogY);
      drawPageCounter(g);
      drawLeftButton(g, lookupText("3"));
      break;
    case 16: 
    {
      drawGameWorld(g);
      g.setClip(0, 0, 176, 220);
      int y = (220 - frameHeight) / 2;
      if (fadeTimer > 0) {
        y -= (fadeTimer << 8 << 8) / 64000 * 30720 >> 8 >> 8;
      }
      drawPanel(g, y);
      g.setColor(16777215);
      textBuffer.setLength(0);
      textBuffer.append(cachedLookupText("24"));
      textBuffer.append(" ");
      textBuffer.append(levelNumber + 1);
      textBuffer.append(" ");
      textBuffer.append(cachedLookupText("26"));
      g.setColor(16777215);
      drawCenteredText(textBuffer.toString(), y + (frameHeight - fontHeight) / 2, g);
      fadeTimer -= 40;
      break;
    }
    case 19: 
      drawGameWorld(g);
      drawOptions(g);
      break;
    case 21: 
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(16777215);
      drawCenteredText(cachedLookupText("22"), 220 - 2 * fontHeight, g);
      break;
    }
    // Menu and text screens draw over the splash image instead of the world.
    switch (state)
    {
    case 3: 
    {
      drawBackground(g);
      g.setClip(0, 0, 176, 220);
      int y = 220 - frameHeight - borderWidth;
      drawPanel(g, y);
      g.setColor(16777215);
      drawCenteredText(mainMenuItems.elementAt(menuIndex).toString(), y + (frameHeight - fontHeight) / 2, g);
      smallSprite.setFrame(0);
      smallSprite.setPosition(borderWidth + borderWidth + Math.abs(leftArrowOffset), y + (frameHeight - smallSpriteHeight) / 2);
      smallSprite.paint(g);
      smallSprite.setFrame(1);
      smallSprite.setPosition(176 - borderWidth - (borderWidth << 1) + Math.abs(rightArrowOffset), y + (frameHeight - smallSpriteHeight) / 2);
      smallSprite.paint(g);
      break;
    }
    case 8: 
      drawBackground(g);
      drawOptions(g);
      break;
    case 11: 
    case 12: 
      drawBackground(g);
      drawDialog(g);
      g.setClip(0, 0, 176, 220);
      drawSoftKeys(g);
      break;
    }
    // Screens with no world or menu behind them.
    switch (state)
    {
    case 1: 
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      if (splashImage != null) {
        // Anchor 3 centres the splash both ways.
        g.drawImage(splashImage, 88, 110, 3);
      }
      break;
    case 2: 
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      if (splashImage != null) {
        g.drawImage(splashImage, 176, 0, 24);
      }
      drawProjectiles(g);
      break;
    case 17: 
    {
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      if (splashImage != null) {
        g.drawImage(splashImage, 0, 0, 20);
      }
      int y = 220 - frameHeight - borderWidth;
      drawPanel(g, y);
      if (loadProgress != 0)
      {
        textBuffer.setLength(0);
        // Percentage done in integer steps, about loadCounter * 100 / loadProgress: 30 of 75 gives
        // (30 << 16) / 19200 = 102, times 25600, >> 16 = 39.
        textBuffer.append((loadCounter << 8 << 8) / (loadProgress << 8) * 25600 >> 8 >> 8);
        textBuffer.append("%");
        g.setColor(16777215);
        drawCenteredText(textBuffer.toString(), y + (frameHeight - fontHeight) / 2, g);
      }
      break;
    }
    case 20: 
      g.setColor(0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(16777215);
      drawCenteredText(lookupText("29"), (220 - fontHeight) / 2, g);
      drawLeftButton(g, cachedLookupText("30"));
      drawRightButton(g, cachedLookupText("31"));
      break;
    }
    // closing and opening black borders between screens
    if (fadeState != 0)
    {
      // fadeState 1 closes the bars one step per paint until fadeStep reaches 10, then switches to
      // 2. State 2 reopens them one step per paint back to 0. The fade only advances when paint
      // runs, which is why fadeToBlack and showMenu loop on repaint and serviceRepaints.
      if (fadeState == 1)
      {
        if (fadeStep < 10) {
          fadeStep++;
        } else {
          fadeState = 2;
        }
      }
      else if (fadeStep > 0) {
        fadeStep--;
      } else {
        fadeState = 0;
      }
      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      // Bar sizes scale with fadeStep up to 88 px at the sides and 110 px at top and bottom, half
      // the screen each, so step 10 covers it all. Step 5 gives 44 and 55.
      int w = (fadeStep << 8 << 8) / 2560 * 22528 >> 8 >> 8;
      int h = (fadeStep << 8 << 8) / 2560 * 28160 >> 8 >> 8;
      g.fillRect(0, 0, 176, h);
      g.fillRect(0, 220 - h, 176, h);
      g.fillRect(0, 0, w, 220);
      g.fillRect(176 - w, 0, w, 220);
    }
  }
  
  public final void run()
  {
    // Ends when gameThread no longer refers to the running thread.
    while (gameThread == Thread.currentThread())
    {
      Thread.yield();
      // A tick runs only when 40 ms have passed and only while this canvas is the displayable
      // shown.
      if ((System.currentTimeMillis() - lastFrameTime >= 40L) && 
        (Display.getDisplay(X.midlet).getCurrent() == this)) {
        switch (state)
        {
        case 1: 
          // 3000 ms of splash is 75 ticks. Then loading starts, with /s.png as the new background.
          if (delayTimer > 0)
          {
            delayTimer -= 40;
            break;
          }
          state = 17;
          splashImage = null;
          System.gc();
          splashImage = loadImage("/s.png");
          delayTimer = 0;
          repaint();
          break;
        case 2: 
          // Runs particles until all have expired, then moves to loading.
          updateProjectiles();
          if (countUsed(projectileX) == 0)
          {
            state = 17;
          }
          repaint();
          break;
        case 3: 
          // Each arrow offset returns from -3 to 0 over three ticks. Paint is requested only while
          // one is moving.
          if ((leftArrowOffset == 0) && (rightArrowOffset == 0)) {
            break;
          }
          if (leftArrowOffset != 0) {
            leftArrowOffset += 1;
          }
          if (rightArrowOffset != 0) {
            rightArrowOffset += 1;
          }
          repaint();
          break;
        case 4: 
          if (leftArrowOffset != 0) {
            leftArrowOffset += 1;
          }
          if (rightArrowOffset != 0) {
            rightArrowOffset += 1;
          }
          repaint();
          break;
        case 5: 
          // keyPressed runs on the event thread, so state may have become 4 or 19 since this case
          // was chosen. The checks skip the tick then.
          if ((!tutorialActive) && (state != 4) && (state != 19))
          {
            selectionControls:
            {
              if (state == 5)
              {
                dirLeftHeld = ((keyMask & LEFT_PRESSED) != 0);
                dirRightHeld = ((keyMask & RIGHT_PRESSED) != 0);
                dirUpHeld = ((keyMask & UP_PRESSED) != 0);
                dirDownHeld = ((keyMask & DOWN_PRESSED) != 0);
                actionHeld = ((keyMask & FIRE_PRESSED) != 0);
                if (selectedIndex != -1)
                {
                  // With a walker selected, the view follows it instead of the cursor.
                  int scrl = 1;
                  if (doubleSpeed) {
                    scrl++;
                  }
                  // Keeps the selected sprite at least 88 px from the left and right view edges
                  // and 110 px from top and bottom. The view scrolls 1 px per tick (2 with
                  // doubleSpeed), plus 1 towards the side the sprite faces.
                  if (spriteX[selectedIndex] - 88 < viewX)
                  {
                    viewX -= scrl;
                    if ((facingDir[selectedIndex] == 0) && 
                      (spriteX[selectedIndex] - 88 < viewX)) {
                      viewX -= 1;
                    }
                  }
                  if (spriteX[selectedIndex] + 88 > viewX + 176)
                  {
                    viewX += scrl;
                    if ((facingDir[selectedIndex] == 1) && 
                      (spriteX[selectedIndex] + 88 > viewX + 176)) {
                      viewX += 1;
                    }
                  }
                  if (spriteY[selectedIndex] - 110 < viewY) {
                    viewY -= scrl;
                  }
                  if (spriteY[selectedIndex] + spriteHeight[selectedIndex] + 110 > viewY + 220) {
                    viewY += scrl;
                  }
                  clampView();
                  // Key 0 drops the selection and puts the cursor over the walker.
                  if (key0Pressed)
                  {
                    centerCursorOnSelection();
                    clearSelection();
                    resetKeyFlags();
                  }
                  else if ((spriteAction[selectedIndex] == 0) && 
                    (spriteCommand[selectedIndex] == 0))
                  {
                    // Keys 1 to 6 spend one use of tools 0 to 5. A tool with no uses left leaves
                    // the labelled block, so no later key is checked this tick.
                    if (key1Pressed) {
                      if (inventory[0] <= 0) {
                        break selectionControls;
                      }
                      inventory[0] -= 1;
                      // Commands 1, 2, 4 and 6 wait in spriteCommand until moveSprite finds their
                      // condition. Keys 3 and 5 start their action at once.
                      spriteCommand[selectedIndex] = 1;
                      centerCursorOnSelection();
                      clearSelection();
                      keyMask = 0;
                    }
                    if (key2Pressed) {
                      if (inventory[1] <= 0) {
                        break selectionControls;
                      }
                      inventory[1] -= 1;
                      spriteCommand[selectedIndex] = 2;
                      centerCursorOnSelection();
                      clearSelection();
                      keyMask = 0;
                    }
                    if (key3Pressed) {
                      if (inventory[2] <= 0) {
                        break selectionControls;
                      }
                      inventory[2] -= 1;
                      spriteAction[selectedIndex] = 8;
                      assignSpriteView(selectedIndex);
                      centerCursorOnSelection();
                      clearSelection();
                      keyMask = 0;
                    }
                    if (key4Pressed) {
                      if (inventory[3] <= 0) {
                        break selectionControls;
                      }
                      inventory[3] -= 1;
                      spriteCommand[selectedIndex] = 4;
                      centerCursorOnSelection();
                      clearSelection();
                      keyMask = 0;
                    }
                    if (key5Pressed) {
                      if (inventory[4] <= 0) {
                        break selectionControls;
                      }
                      inventory[4] -= 1;
                      int diff = spriteX[selectedIndex];
                      // Snaps the walker to the middle of its 20 px column before digging down: x
                      // 47 becomes 40, then 50.
                      spriteX[selectedIndex] = (diff / 20 * 20);
                      if (diff < spriteX[selectedIndex]) {
                        spriteX[selectedIndex] -= 10;
                      } else {
                        spriteX[selectedIndex] += 10;
                      }
                      spriteFixedX[selectedIndex] = (spriteX[selectedIndex] << 3);
                      // Moving 2 px lower puts the feet inside the cell below, which action 5 then
                      // digs.
                      spriteY[selectedIndex] += 2;
                      spriteFixedY[selectedIndex] = (spriteY[selectedIndex] << 3);
                      spriteAction[selectedIndex] = 5;
                      assignSpriteView(selectedIndex);
                      centerCursorOnSelection();
                      clearSelection();
                      keyMask = 0;
                    }
                    if (key6Pressed)
                    {
                      if (inventory[5] > 0)
                      {
                        inventory[5] -= 1;
                        spriteCommand[selectedIndex] = 6;
                        centerCursorOnSelection();
                        clearSelection();
                        keyMask = 0;
                        resetKeyFlags();
                      }
                    }
                    else {
                      resetKeyFlags();
                    }
                  }
                }
                else
                {
                  // followCursor first clamps the cursor and scrolls the view. The velocity then
                  // moves the cursor and decays by 1, and a held direction adds 2 while below the
                  // limit of 6. Holding right from rest gives moves of 2, 3, 4, 5, 6, 7, then
                  // alternates between 6 and 7 px.
                  followCursor();
                  if (cursorVelX != 0)
                  {
                    cursorX += cursorVelX;
                    if (cursorX < 0) {
                      cursorX = 0;
                    }
                    if (cursorX + cursorWidth > mapWidth) {
                      cursorX = (mapWidth - cursorWidth);
                    }
                    if (cursorVelX < 0) {
                      cursorVelX += 1;
                    } else {
                      cursorVelX -= 1;
                    }
                  }
                  if (cursorVelY != 0)
                  {
                    cursorY += cursorVelY;
                    if (cursorY < 0) {
                      cursorY = 0;
                    }
                    if (cursorY + cursorHeight > mapHeight) {
                      cursorY = (mapHeight - cursorHeight);
                    }
                    if (cursorVelY < 0) {
                      cursorVelY += 1;
                    } else {
                      cursorVelY -= 1;
                    }
                  }
                  if ((dirLeftHeld) && (cursorVelX > -6)) {
                    cursorVelX -= 2;
                  }
                  if ((dirRightHeld) && (cursorVelX < 6)) {
                    cursorVelX += 2;
                  }
                  if ((dirUpHeld) && (cursorVelY > -6)) {
                    cursorVelY -= 2;
                  }
                  if ((dirDownHeld) && (cursorVelY < 6)) {
                    cursorVelY += 2;
                  }
                  if (actionHeld)
                  {
                    int spriteIndex;
                    // Fire selects the walker nearest the cursor's centre, if any is in range.
                    if ((spriteIndex = findSpriteNear(cursorX + cursorWidth / 2, cursorY + cursorHeight / 2)) != -1)
                    {
                      clearSelection();
                      spriteSelected[spriteIndex] = 1;
                      redrawFlag = true;
                      selectedIndex = spriteIndex;
                    }
                    // Clearing keyMask means a held fire key does not reselect on later ticks.
                    keyMask = 0;resetKeyFlags();
                  }
                }
              }
            }
            // Walkers move first, then items bob, objects grow, particles move and the timer
            // checks for the end of the level.
            updateSprites();
            updateItemPhase();
            updateObjects();
            updateProjectiles();
            updateTimer();
            // doubleSpeed runs the whole simulation twice per tick, so time and movement go twice
            // as fast. It is toggled with the star key.
            if (doubleSpeed) {
              updateSprites();
              updateItemPhase();
              updateObjects();
              updateProjectiles();
              updateTimer();
            }
          }
          repaint();
          break;
        case 6: 
        case 13: 
        case 14: 
        case 15: 
        case 16: 
        case 19: 
          repaint();
          break;
        // First visit loads all assets. loadProgress 75 is the expected number of refreshFrame
        // steps.
        case 17: 
          if (!assetsLoaded)
          {
            playMenuMusic();
            loadProgress = 75;
            
            // playMenuMusic does nothing when a player has already started.
            playMenuMusic();
            
            int[] group = {
              50, 51, 33, 37, 38, 39 };
            int count = group.length;
            for (int i = 0; i < count; i++)
            {
              refreshFrame(1);
              System.gc();
              imageSlots[group[i]] = loadImage(new StringBuffer().append("/").append(group[i]).toString());
            }
            // The second loadSprite argument is the frame count in each strip.
            spriteSlots = new Sprite[52];
            spriteSlots[35] = loadSprite("/35", 2, 1);
            spriteSlots[36] = loadSprite("/36", 4, 1);
            spriteSlots[34] = loadSprite("/34", 2, 1);
            spriteSlots[42] = loadSprite("/42", 7, 1);
            spriteSlots[40] = loadSprite("/40", 7, 1);
            spriteSlots[41] = loadSprite("/41", 2, 1);
            spriteSlots[44] = loadSprite("/44", 6, 1);
            spriteSlots[45] = loadSprite("/45", 2, 1);
            spriteSlots[43] = loadSprite("/43", 6, 1);
            spriteSlots[32] = loadSprite("/32", 4, 1);
            spriteSlots[20] = loadSprite("/20", 2, 1);
            spriteSlots[21] = loadSprite("/21", 2, 1);
            spriteSlots[22] = loadSprite("/22", 2, 1);
            spriteSlots[23] = loadSprite("/23", 2, 1);
            spriteSlots[24] = loadSprite("/24", 1, 1);
            spriteSlots[25] = loadSprite("/25", 3, 1);
            spriteSlots[26] = loadSprite("/26", 2, 1);
            spriteSlots[27] = loadSprite("/27", 1, 1);
            spriteSlots[45].setPosition(140, 1);
            
            System.gc();
            digitHeight = imageSlots[50].getHeight();
            
            smallSprite = loadSprite("/sma.png", 2, 1);
            smallSpriteHeight = smallSprite.getHeight();
            
            // 75 palette bytes at three per colour give 25 colours. The 45-byte palette further
            // down gives 15.
            byte[] palette = readResourceBytes("s.pal", 0, 75);
            
            // Decodes seven images from "/s.p" into slots 2 to 8 with this palette.
            loadImageSet(new int[]{2, 3, 4, 5, 6, 7, 8 }, "/s.p", palette);
            
            spriteSlots[2] = makeSprite(imageSlots[2], 4, 1);
            spriteSlots[3] = makeSprite(imageSlots[3], 2, 1);
            spriteSlots[4] = makeSprite(imageSlots[4], 2, 1);
            spriteSlots[5] = makeSprite(imageSlots[5], 2, 1);
            spriteSlots[6] = makeSprite(imageSlots[6], 1, 1);
            spriteSlots[7] = makeSprite(imageSlots[7], 2, 1);
            spriteSlots[8] = makeSprite(imageSlots[8], 2, 1);
            // The Sprites hold the images now, so the slots are emptied.
            imageSlots[2] = (imageSlots[3] = imageSlots[4] = imageSlots[5] = imageSlots[6] = imageSlots[7] = imageSlots[8] = null);
            
            System.gc();
            palette = readResourceBytes("sd.pal", 0, 45);
            loadImageSet(new int[]{9, 10, 11, 12, 13, 14, 15, 16 }, "/sd.p", palette);
            
            spriteSlots[9] = makeSprite(imageSlots[9], 2, 1);
            spriteSlots[10] = makeSprite(imageSlots[10], 2, 1);
            spriteSlots[11] = makeSprite(imageSlots[11], 2, 1);
            spriteSlots[12] = makeSprite(imageSlots[12], 1, 1);
            spriteSlots[13] = makeSprite(imageSlots[13], 3, 1);
            spriteSlots[14] = makeSprite(imageSlots[14], 2, 1);
            spriteSlots[15] = makeSprite(imageSlots[15], 2, 1);
            spriteSlots[16] = makeSprite(imageSlots[16], 3, 1);
            imageSlots[9] = (imageSlots[10] = imageSlots[11] = imageSlots[12] = imageSlots[13] = imageSlots[14] = imageSlots[15] = imageSlots[16] = null);
            
            System.gc();
            tileImage = loadImage("/0");
            tileWidth = 20;
            tileHeight = 20;
            
            backgroundImage = loadImage("/b.png");
            
            cursorWidth = 26;
            cursorHeight = 26;
            assetsLoaded = true;
          }
          // delayTimer is already 0 after the splash, so this wait is 0 unless a later visit sets
          // it.
          if (delayTimer > 0)
          {
            delayTimer -= 40;
            break;
          }
          // continue skips the frame-time update and sleep, so the menu gets a tick at once.
          showMenu();
          continue;
        default: 
          break;
        }
        lastFrameTime = System.currentTimeMillis();
        try
        {
          Thread.sleep(5L);
        }
        catch (Exception e) {}
      }
    }
  }
  
  public final void playerUpdate(Player p, String event, Object eventData)
  {
    if (p == player)
    {
      // Event names are compared as strings. A loop count of -1 rewinds and restarts the track;
      // any other value closes the player at its end.
      if (event.compareTo(END_OF_MEDIA) == 0)
      {
        if (musicLoop == -1)
        {
          try
          {
            player.setMediaTime(0L);
            setVolume(volume);
            player.start();
          }
          catch (Exception exception) {}
        }
        else
        {
          player.close();
        }
      }
      else if (event.compareTo(STOPPED) == 0)
      {
        player.close();
      }
      else if (event.compareTo(CLOSED) == 0)
      {
        // The listener clears the reference only on CLOSED, after stop or close has been
        // processed.
        player = null;
      }
    }
  }
  
  private void setVolume(int level)
  {
    // Does nothing without a player. The level uses VolumeControl's range, 0 to 100.
    if (player != null)
    {
      ((VolumeControl)player.getControl("VolumeControl")).setLevel(level);
    }
  }
  
  private void playMenuMusic()
  {
    // Starts the menu tune unless a player is already in the STARTED state, so it does not restart
    // over itself.
    if ((player == null) || ((player.getState() & Player.STARTED) != Player.STARTED)) {
      playMidi("/mm.mid", -1);
    }
  }
  
  /**
   * Does nothing while music is off. Each call stops and closes the current player and builds a
   * new one; loopCount -1 means repeat.
   */
  private void playMidi(String resourceName, int loopCount)
  {
    if (!musicOn) {
      return;
    }
    // The old player is stopped and closed before the field is replaced.
    stopMusic();
    try
    {
      player = Manager.createPlayer(getClass().getResourceAsStream(resourceName), "audio/midi");
      player.addPlayerListener(this);
      player.realize();
      player.prefetch();
      setVolume(volume);
      musicLoop = loopCount;
      player.start();
    }
    catch (Exception exception) {}
  }
  
  final void stopMusic()
  {
    try
    {
      // Stop, then close. playerUpdate sets player to null when the CLOSED event arrives.
      if (player != null) {
        player.stop();
        player.close();
      }
    }
    catch (Throwable t) {}
  }
  
  private static void setGridCell(int col, int row, byte value)
  {
    // Out-of-range cells are ignored, so callers may pass cells next to the map edge.
    if (col < 0) {
      return;
    }
    if (row < 0) {
      return;
    }
    if (col >= tileColumns) {
      return;
    }
    if (row >= tileRows) {
      return;
    }
    tileGrid[col][row] = value;
    
    // remember the changed cell so that it goes into the save game
    int gridIndex = row * tileColumns + col;
    boolean alreadyStored = false;
    // Each changed cell is stored once. When all slots are used, the change still applies to the
    // grid but is not stored.
    for (int j = 0; j < gridOwners.length; j++) {
      if (gridOwners[j] == gridIndex)
      {
        alreadyStored = true;
        break;
      }
    }
    if (!alreadyStored)
    {
      int k = gridOwners.length;
      for (int j = 0; j < k; j++) {
        if (gridOwners[j] == -1979)
        {
          gridOwners[j] = gridIndex;
          return;
        }
      }
    }
  }
  
  private void setGridCellAndRefresh(int col, int row)
  {
    // Emptying a cell can create a new drop, so edge markers are recomputed over the whole grid.
    setGridCell(col, row, (byte)0);
    updateGridEdges();
  }
  
  private static byte getGridCell(int col, int row)
  {
    // 10 outside the map makes moveSprite turn walkers around and removes a growing beam.
    if (col < 0) {
      return 10;
    }
    if (row < 0) {
      return 10;
    }
    if (col >= tileColumns) {
      return 10;
    }
    if (row >= tileRows) {
      return 10;
    }
    return tileGrid[col][row];
  }
  
  private static void updateGridEdges()
  {
    // Looks at every solid top surface, a cell of type 1 or 2 with an empty cell above. A
    // neighbour column that is empty beside it and has no type 1, 2 or 4 cell in the three rows
    // below gets marker 3 in the empty cell diagonally above. Example: ground at (5,8), with (6,8)
    // to (6,11) empty, marks (6,7). This method only adds markers. It writes the grid directly, so
    // markers are not stored in gridOwners.
    for (int col = 0; col < tileColumns; col++) {
      for (int row = 1; row < tileRows - 2; row++)
      {
        byte aboveType = tileGrid[col][(row - 1)];
        byte currentType = tileGrid[col][row];
        if ((aboveType == 0) && ((currentType == 1) || (currentType == 2)))
        {
          boolean placeHint;
          int i;
          if (col > 0)
          {
            placeHint = false;
            if (tileGrid[(col - 1)][row] == 0)
            {
              for (i = 1; (i <= 3) && (!placeHint); i++)
              {
                byte belowType;
                if (((belowType = tileGrid[(col - 1)][(row + i)]) == 1) || (belowType == 2) || (belowType == 4)) {
                  placeHint = true;
                }
              }
              if ((!placeHint) && (tileGrid[(col - 1)][(row - 1)] == 0)) {
                tileGrid[(col - 1)][(row - 1)] = 3;
              }
            }
          }
          if (col < tileColumns - 1)
          {
            placeHint = false;
            if (tileGrid[(col + 1)][row] == 0)
            {
              for (i = 1; (i <= 3) && (!placeHint); i++)
              {
                byte belowType;
                if (((belowType = tileGrid[(col + 1)][(row + i)]) == 1) || (belowType == 2) || (belowType == 4)) {
                  placeHint = true;
                }
              }
              if ((!placeHint) && (tileGrid[(col + 1)][(row - 1)] == 0)) {
                tileGrid[(col + 1)][(row - 1)] = 3;
              }
            }
          }
        }
      }
    }
  }
  
  private void releaseLayers()
  {
    // Drops the old level's layers before the next level's data is read.
    tiledLayer = null;
    layerManager = null;
    System.gc();
  }
  
  private void clearTile(int col, int row)
  {
    // Tile index 0 is the empty TiledLayer cell, so the clearing shows on screen.
    tiledLayer.setCell(col, row, 0);
  }
  
  private void loadLevelData(int levelIndex)
  {
    try
    {
      // Level file: chars for layer count, width and height in tiles. Each layer then starts with
      // one char. Layer 0 is tiles, layer 1 grid bytes, layer 2 spawn, item, inventory and object
      // records. Read errors stop loading quietly.
      releaseLayers();
      layerManager = new LayerManager();
      InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(levelIndex).append(".b").toString());
      DataInputStream in = new DataInputStream(stream);
      
      char layers = in.readChar();
      mapWidthTiles = in.readChar();
      mapHeightTiles = in.readChar();
      int width = mapWidthTiles * 20;
      int height = mapHeightTiles * 20;
      mapWidth = width;
      mapHeight = height;
      // For tiles of 20 px these equal the tile counts.
      tileColumns = (mapWidth + 10) / 20;
      tileRows = (mapHeight + 10) / 20;
      
      gridOwners = null;
      System.gc();
      tileGrid = new byte[tileColumns][tileRows];
      // The changed-cell list holds a third of the cell count and starts with every slot free.
      clearIntArray(gridOwners = new int[tileColumns * tileRows / 3]);
      for (int l = 0; l < layers; l++)
      {
        in.readChar();
        switch (l)
        {
        case 0: 
          in.readChar();
          tiledLayer = new TiledLayer(mapWidthTiles, mapHeightTiles, tileImage, tileWidth, tileHeight);
          // Tile indices are read column by column; the grid bytes below are read row by row.
          for (int k = 0; k < mapWidthTiles; k++) {
            for (int j = 0; j < mapHeightTiles; j++)
            {
              char tileIndex = in.readChar();
              tiledLayer.setCell(k, j, tileIndex);
            }
          }
          break;
        case 1: 
          for (int row = 0; row < mapHeightTiles; row++) {
            for (int col = 0; col < mapWidthTiles; col++)
            {
              byte tileValue = in.readByte();
              if ((col >= 0) && (row >= 0) && (col < tileColumns) && (row < tileRows)) {
                tileGrid[col][row] = tileValue;
              }
            }
          }
          break;
        case 2: 
          short totalCount = in.readShort();
          // Every spawn record overwrites the same fields, so the last record wins. Time is given
          // in seconds.
          for (int j = 0; j < totalCount; j++)
          {
            remainingSpawns = (byte)in.readChar();
            spawnCount = (byte)in.readChar();
            timeLeft = in.readChar() * 1000;
            spawnPointX = in.readInt();
            spawnPointY = in.readInt();
          }
          totalCount = in.readShort();
          for (int j = 0; j < totalCount; j++)
          {
            char itemTypeA = in.readChar();
            char itemTypeB = in.readChar();
            int x = in.readInt();
            int y = in.readInt();
            int k;
            if ((k = findFreeItem()) != -1)
            {
              itemX[k] = x;
              itemY[k] = y;
              itemKind[k] = itemTypeA;
              itemAmount[k] = itemTypeB;
              // A random start phase of 0 to 3 keeps items from bobbing in step.
              itemPhase[k] = (byte)Math.abs(randomBelow(4));
            }
          }
          totalCount = in.readShort();
          for (int j = 0; j < totalCount; j++)
          {
            char itemTypeA = in.readChar();
            // Each entry sets a tool's count. Tools not listed keep -1979 from startLevel and are
            // hidden.
            inventory[itemTypeA] = (byte)in.readChar();
          }
          totalCount = in.readShort();
          for (int j = 0; j < totalCount; j++)
          {
            char objectType = in.readChar();
            // Level objects start in stage 1, finished, so walkers react to them from the first
            // tick.
            int index = spawnObject(in.readInt(), in.readInt(), objectType, (byte)1);
            objectState[index] = 1;
          }
          break;
        }
      }
      in.close();
      layerManager.append(tiledLayer);
    }
    catch (Exception e) {}
  }
  
  private static void clearTextLines()
  {
    textBuffer.setLength(0);
    lines = null;
    System.gc();
  }
  
  private String wrapText(String line, int extraSpaces)
  {
    // Justifies a line by inserting spaces at its first gaps, 1 or 2 per gap depending on
    // extraSpaces / spaceCount. "a b c" with extraSpaces 3 gives perGap 1 and becomes "a  b  c";
    // the third space is never used because the loop reaches the end of the line.
    int spaceCount = 0;
    int length = line.length();
    for (int i = 0; i < length; i++) {
      if (line.charAt(i) == ' ') {
        spaceCount++;
      }
    }
    int perGap = extraSpaces / spaceCount;
    String padding = " ";
    if (perGap < 1) {
      perGap = 1;
    }
    if (perGap > 2) {
      perGap = 2;
    }
    if (perGap == 2) {
      padding = "  ";
    }
    // Overwrites the shared textBuffer. layoutText has already copied its text out before calling
    // this.
    textBuffer.setLength(0);
    textBuffer.append(line);
    int bufferLength = textBuffer.length();
    for (int i = 0; (i < bufferLength) && (extraSpaces > 0); i++) {
      if (textBuffer.charAt(i) == ' ')
      {
        textBuffer.insert(i, padding);
        i += perGap;
        bufferLength = textBuffer.length();
        extraSpaces--;
      }
    }
    return textBuffer.toString();
  }
  
  private boolean loadTextResource(String resourceName)
  {
    boolean loaded = false;
    textBuffer.setLength(0);
    try
    {
      InputStream stream = getClass().getResourceAsStream(resourceName);
      InputStreamReader reader = new InputStreamReader(stream);
      // Reads with the platform default encoding, one char per decoded unit. getBytes re-encodes
      // with the same default, so where that default maps each byte to one char the original bytes
      // come back for decodeUtf8.
      for (int c = reader.read(); c != -1; c = reader.read()) {
        textBuffer.append((char)c);
      }
      reader.close();
      loaded = true;
      System.gc();
    }
    catch (Exception e) {}
    // Runs even when reading failed, so textBuffer then holds whatever was read.
    String text = decodeUtf8(textBuffer.toString().getBytes());
    textBuffer.setLength(0);
    textBuffer.append(text);
    System.gc();
    return loaded;
  }
  
  private void layoutText(String sourceText, int height)
  {
    loadTextResource(sourceText);
    lines = null;System.gc();
    int lineHeight = fontHeight + 1;
    int margin = 176 - dialogTextWidth;
    // Greedy wrap within maxWidth = 170 - 20 = 150 px, allowing 7 px for each space. A word that
    // does not fit closes the line, which is then justified by wrapText to dialogTextWidth. A
    // newline inside the pending span forces a break instead.
    linesPerPage = (height / lineHeight - 1);
    String text = textBuffer.toString();
    int maxWidth = 170 - margin;
    Vector dialogLines = new Vector();
    // The trailing space lets the last word be found by indexOf.
    String source = text.concat(" ");
    int lineWidth = 0;int wordStart = 0;int lineStart = 0;
    
    int nextSpace;
    while ((nextSpace = source.indexOf(" ", wordStart)) != -1)
    {
      int partialWidth = currentFont.stringWidth(source.substring(wordStart, nextSpace));
      int newlineAt = source.substring(lineStart, wordStart).indexOf('\n');
      if ((lineWidth + partialWidth <= maxWidth) && (newlineAt == -1))
      {
        lineWidth += partialWidth + 7;
        wordStart = nextSpace + 1;
        continue;
      }
      lineWidth = 0;
      if (newlineAt != -1)
      {
        // The text before the newline becomes a line, and the words after it start the next line's
        // width. A newline at the very start adds an empty line.
        if (newlineAt > 0)
        {
          dialogLines.addElement(source.substring(lineStart, lineStart + newlineAt));
          lineWidth = currentFont.stringWidth(source.substring(lineStart + newlineAt, wordStart));
        }
        else
        {
          dialogLines.addElement("");
        }
        wordStart = lineStart = lineStart + newlineAt + 1;
        continue;
      }
      // A word wider than a whole line goes out alone on its own line.
      if (lineStart == wordStart)
      {
        dialogLines.addElement(source.substring(wordStart, nextSpace));
        wordStart = nextSpace;
      }
      else if (!source.substring(lineStart, wordStart).trim().equals(""))
      {
        String currentLine = source.substring(lineStart, wordStart);
        dialogLines.addElement(wrapText(currentLine, (dialogTextWidth - currentFont.stringWidth(currentLine)) / currentFont.stringWidth(" ")));
      }
      lineStart = wordStart;
    }
    if (!source.substring(lineStart, wordStart).trim().equals("")) {
      dialogLines.addElement(source.substring(lineStart, wordStart));
    }
    lines = dialogLines;
    // Ceiling division: 10 lines at 4 per page gives 2 + 1 = 3 pages.
    dialogPageCount = (dialogLines.size() / linesPerPage + (lines.size() % linesPerPage > 0 ? 1 : 0));
    dialogPage = 0;
  }
  
  private static void drawFrame(Graphics g, int y, int height)
  {
    g.setColor(16777215);
    // Full-width box 178 px wide starting at x -2, drawn the same way as the buttons.
    g.fillRect(-2, y, 178, height);
    g.setColor(13893691);
    g.fillRect(-2, y + 2, 178, height - 5);
    g.setColor(13893691);
    g.drawRect(-2, y + 2, 178, height - 5);
  }
  
  private void drawTextLines(Graphics g, int paintY)
  {
    // Draws only the current page, each line centred within dialogTextWidth.
    int firstLine = dialogPage * linesPerPage;
    int lineCount = lines.size();
    int lineHeight = fontHeight + 1;
    g.setClip(0, 0, 176, 220);
    g.setColor(16777215);
    for (int i = firstLine; (i < lineCount) && (i < firstLine + linesPerPage); i++)
    {
      textBuffer.setLength(0);
      textBuffer.append((String)lines.elementAt(i));
      int textWidth = currentFont.stringWidth(textBuffer.toString());
      int x = 0;
      if (textBuffer.length() != 0)
      {
        // "#n" at the start of a line shows item icon n
        if (textBuffer.charAt(0) == '#')
        {
          char c = textBuffer.charAt(1);
          textBuffer.delete(0, 2);
          
          g.setColor(5312293);
          g.fillRect(0, dialogY + paintY + (i - firstLine) * lineHeight - 1, 176, lineHeight);
          g.setColor(16777215);
          
          spriteSlots[43].setFrame(c - '0');
          // The icon is placed from the width measured before the two marker characters are
          // removed. The text then moves 17 px right, past the icon.
          spriteSlots[43].setPosition(dialogX + (dialogTextWidth - textWidth) / 2, dialogY + paintY + (i - firstLine) * lineHeight - (16 - lineHeight));
          spriteSlots[43].paint(g);
          
          x += 17;
        }
        drawShadowText(textBuffer.toString(), dialogX + (dialogTextWidth - textWidth) / 2 + x, dialogY + paintY + (i - firstLine) * lineHeight, g);
      }
    }
  }
  
  private void drawPageCounter(Graphics g)
  {
    // The page counter appears in the right button only when there is more than one page.
    if (dialogPageCount > 1)
    {
      textBuffer.setLength(0);
      textBuffer.append(dialogPage + 1);
      textBuffer.append("/");
      textBuffer.append(dialogPageCount);
      drawRightButton(g, textBuffer.toString());
    }
  }
  
  private void drawDialog(Graphics g)
  {
    int lineHeight = fontHeight + 1;
    // The box height fits a full page plus half a line, and the box is centred on screen.
    int boxHeight = linesPerPage * lineHeight + 2 + lineHeight / 2;
    
    dialogHeight = boxHeight;
    dialogY = ((220 - dialogHeight) / 2);
    
    g.setClip(0, 0, 176, 220);
    drawFrame(g, dialogY - fontHeight / 2, dialogHeight);
    
    drawTextLines(g, 0);
    drawPageCounter(g);
    // Banner text key "9" in play, "6" on the line list and "5" on any other text screen.
    if (state == 5)
    {
      drawBanner(g, dialogY - frameHeight - 8, cachedLookupText("9"));
    }
    else if (state == 12)
    {
      drawBanner(g, dialogY - frameHeight - 8, cachedLookupText("6"));
    }
    else
    {
      drawBanner(g, dialogY - frameHeight - 8, cachedLookupText("5"));
    }
  }
  
  private static void initObjectSprite(int index)
  {
    // The kind's char value is used as the spriteSlots index, so the slot must be loaded before an
    // object of that kind exists.
    objectSprites[index] = spriteSlots[objectKind[index]];
    objectWidthCache[index] = ((byte)objectSprites[index].getWidth());
    objectHeightCache[index] = ((byte)objectSprites[index].getHeight());
  }
  
  private static int findFreeObject()
  {
    // Scans from the highest slot down and returns -1 when all 80 are used.
    int i = objectX.length;
    while (--i >= 0) {
      if (objectX[i] == -1979) {
        return i;
      }
    }
    return -1;
  }
  
  private static int spawnObject(int x, int y, char kind, byte direction)
  {
    int i;
    if ((i = findFreeObject()) == -1) {
      return -1;
    }
    objectX[i] = x;
    objectY[i] = y;
    objectStartX[i] = objectX[i];
    objectStartY[i] = objectY[i];
    objectMinX[i] = 0;
    objectBottomY[i] = 0;
    objectDir[i] = direction;
    objectKind[i] = kind;
    objectFlagE[i] = 0;
    objectFrameCounter[i] = 0;
    objectState[i] = 0;
    objectFlagG[i] = 0;
    
    initObjectSprite(i);
    return i;
  }
  
  private void updateObjects()
  {
    for (int i = objectX.length - 1; i >= 0; i--) {
      if (objectX[i] != -1979)
      {
        char kind = objectKind[i];
        // These four kinds swing their counter from -3 to 3 for an endless animation.
        if (kind == '\025') {
          if (objectFrameCounter[i] < 3) {
            objectFrameCounter[i]++;
          } else {
            objectFrameCounter[i] = -3;
          }
        }
        if (kind == '\026') {
          if (objectFrameCounter[i] < 3) {
            objectFrameCounter[i]++;
          } else {
            objectFrameCounter[i] = -3;
          }
        }
        if (kind == '\027') {
          if (objectFrameCounter[i] < 3) {
            objectFrameCounter[i]++;
          } else {
            objectFrameCounter[i] = -3;
          }
        }
        if (kind == '\032') {
          if (objectFrameCounter[i] < 3) {
            objectFrameCounter[i]++;
          } else {
            objectFrameCounter[i] = -3;
          }
        }
        if (kind == '$')
        {
          // '$' counts to 7, then reaches stage 1. The walkers' side treats it as a blocker from
          // its first tick.
          if (objectFrameCounter[i] < 7) {
            objectFrameCounter[i]++;
          } else {
            objectState[i] = 1;
          }
        }
        else
        {
          if (kind == '"') {
            // A growing beam ('"') records its start, then grows 6 px per tick in its direction
            // while the cell at its tip is empty.
            if (objectState[i] == 0)
            {
              objectStartX[i] = objectX[i];
              objectState[i] = 2;
            }
            else if (objectState[i] == 2)
            {
              byte cell;
              if ((cell = getGridCell(objectX[i] / 20, objectY[i] / 20)) == 0)
              {
                if (objectDir[i] == 1) {
                  objectX[i] += 6;
                } else {
                  objectX[i] -= 6;
                }
              }
              else
              {
                // Reaching the map edge removes the beam. Updating stops for this tick.
                if (cell == 10)
                {
                  objectX[i] = -1979;
                  return;
                }
                // On hitting something, the cells under the span become type 4 unless already 2,
                // both ends become 2, and the cells above both ends are emptied. Example: a span
                // from 100 to 160 at y 80 marks columns 5 to 7 of row 4 as 4, column 8 as 2 and
                // column 4 as 2.
                if (objectDir[i] == 1)
                {
                  for (int x = objectStartX[i]; x < objectX[i]; x += 10) {
                    if (getGridCell(x / 20, (objectY[i] + 2) / 20) != 2) {
                      setGridCell(x / 20, (objectY[i] + 2) / 20, (byte)4);
                    }
                  }
                  setGridCell(objectX[i] / 20, (objectY[i] + 2) / 20, (byte)2);
                  setGridCell((objectStartX[i] - 6) / 20, (objectY[i] + 2) / 20, (byte)2);
                  setGridCellAndRefresh((objectX[i] - 6) / 20, (objectY[i] - 2) / 20);
                }
                if (objectDir[i] == 0)
                {
                  for (int x = objectStartX[i]; x > objectX[i]; x -= 10) {
                    if (getGridCell(x / 20, (objectY[i] + 2) / 20) != 2) {
                      setGridCell(x / 20, (objectY[i] + 2) / 20, (byte)4);
                    }
                  }
                  setGridCell(objectX[i] / 20, (objectY[i] + 2) / 20, (byte)2);
                  setGridCell((objectStartX[i] + 6) / 20, (objectY[i] + 2) / 20, (byte)2);
                  setGridCellAndRefresh((objectX[i] + 6) / 20, (objectY[i] - 2) / 20);
                }
                setGridCellAndRefresh(objectStartX[i] / 20, (objectY[i] - 2) / 20);
                objectState[i] = 1;
              }
            }
          }
          if (kind == '#') {
            // '#' grows its bottom end 6 px per tick while the cell below its facing side is
            // empty, then finishes.
            if (objectState[i] == 0)
            {
              objectState[i] = 2;
              objectBottomY[i] = objectY[i] + objectHeightCache[i];
            }
            else if (objectState[i] == 2)
            {
              int x = objectX[i] + objectWidthCache[i] - 2;
              if (objectDir[i] == 0) {
                x = objectX[i] + 2;
              }
              if (getGridCell(x / 20, objectBottomY[i] / 20) == 0) {
                objectBottomY[i] += 6;
              } else {
                objectState[i] = 1;
              }
            }
          }
          if (kind == '\024')
          {
            // Kind '\024' counts 0 to 3, jumps to -3 and counts back to 0 before finishing. Kind
            // '\031' below does the same with 5.
            if (objectState[i] == 0)
            {
              if (objectFrameCounter[i] < 3)
              {
                objectFrameCounter[i]++;
                continue;
              }
              objectFrameCounter[i] = -3;
              objectState[i] = 2;
              continue;
            }
            if (objectState[i] == 2) {
              if (objectFrameCounter[i] < 0) {
                objectFrameCounter[i]++;
              } else {
                objectState[i] = 1;
              }
            }
          }
          if (kind == '\031') {
            if (objectState[i] == 0)
            {
              if (objectFrameCounter[i] < 5)
              {
                objectFrameCounter[i]++;
              }
              else
              {
                objectFrameCounter[i] = -5;
                objectState[i] = 2;
              }
            }
            else if (objectState[i] == 2) {
              if (objectFrameCounter[i] < 0) {
                objectFrameCounter[i]++;
              } else {
                objectState[i] = 1;
              }
            }
          }
        }
      }
    }
  }
  
  private static void updateItemPhase()
  {
    int i = itemX.length;
    while (--i >= 0) {
      if (itemX[i] != -1979)
      {
        // Cycles through -4 to 4; drawing uses the absolute value.
        if (itemPhase[i] < 4) {
          itemPhase[i] = (byte)(itemPhase[i] + 1);
        } else {
          itemPhase[i] = -4;
        }
      }
    }
  }
  
  private static int findFreeItem()
  {
    // Scans from the highest slot down and returns -1 when all 100 are used.
    int i = itemX.length;
    while (--i >= 0) {
      if (itemX[i] == -1979) {
        return i;
      }
    }
    return -1;
  }
  
  private static int spawnProjectile(int x, int y, int vx, int vy, int ax, int ay, int size, int color)
  {
    // Takes the highest free slot. Life is 5 to 9 ticks, and any image or sprite left from a
    // previous particle is cleared. Returns -1 when all 200 are in use.
    for (int i = projectileX.length - 1; i >= 0; i--) {
      if (projectileX[i] == -1979)
      {
        projectileX[i] = x;
        projectileY[i] = y;
        projectileVelX[i] = vx;
        projectileVelY[i] = vy;
        projectileAccelX[i] = ax;
        projectileAccelY[i] = ay;
        projectileSize[i] = size;
        projectileColor[i] = color;
        projectileLife[i] = (5 + randomAbs(5));
        
        projectileImages[i] = null;
        projectileSprites[i] = null;
        return i;
      }
    }
    return -1;
  }
  
  private static void updateProjectiles()
  {
    for (int i = projectileX.length - 1; i >= 0; i--) {
      if (projectileX[i] != -1979)
      {
        // A slot whose life reached 0 is freed on its next update.
        if (projectileLife[i] <= 0)
        {
          projectileX[i] = -1979;
        }
        else
        {
          projectileLife[i] -= 1;
          // Moves by velocity / 10, then applies acceleration. Velocity 24 with acceleration 1
          // moves 2 px, and the next tick uses 25.
          projectileX[i] += projectileVelX[i] / 10;
          projectileY[i] += projectileVelY[i] / 10;
          projectileVelX[i] += projectileAccelX[i];
          projectileVelY[i] += projectileAccelY[i];
        }
      }
    }
  }
  
  private static void drawProjectiles(Graphics g)
  {
    for (int i = projectileX.length - 1; i >= 0; i--) {
      if (projectileX[i] != -1979)
      {
        int half = projectileSize[i] / 2;
        int screenY = projectileY[i] - viewY;
        if (projectileSprites[i] != null)
        {
          // A sprite particle steps through frames 0 and 1, advancing once per paint.
          projectileSprites[i].setPosition(projectileX[i] + half - viewX, screenY + half);
          projectileSprites[i].setFrame(projectileFrame[i] / 2);
          if (projectileFrame[i] < 3) {
            projectileFrame[i] += 1;
          } else {
            projectileFrame[i] = 0;
          }
          projectileSprites[i].paint(g);
        }
        else if (projectileImages[i] != null)
        {
          // Anchor 3 centres the image on the point.
          g.drawImage(projectileImages[i], projectileX[i] + half - viewX, screenY + half, 3);
        }
        else
        {
          g.setColor(projectileColor[i]);
          // Default: a square of the particle's size and colour.
          g.fillRect(projectileX[i] - half - viewX, screenY - half, projectileSize[i], projectileSize[i]);
        }
      }
    }
  }
  
  private static void spawnParticles(int x, int y, int color, int count)
  {
    for (int i = count - 1; i >= 0; i--)
    {
      // Speeds of -24 to 24 in steps of 8. Acceleration has the same sign as speed, so particles
      // speed up away from the point.
      int vx = randomBelow(4) << 3;
      int vy = randomBelow(4) << 3;
      int ax = vx <= 0 ? -1 : 1;
      int ay = vy <= 0 ? -1 : 1;
      spawnProjectile(x, y, vx, vy, ax, ay, 2 + randomAbs(3), color);
    }
  }
  
  private static void spawnBurst(int x, int y, int color, int count)
  {
    for (int i = count - 1; i >= 0; i--)
    {
      // A fountain: launch speed -50 is 5 px up per tick, and +10 per tick pulls it back down.
      // Sideways speed is vx * (vy / 4), and life is 10 to 14 ticks.
      int vx = randomBelow(5);
      int vy = randomAbs(10);
      int id;
      if ((id = spawnProjectile(x, y - vy, vx * (vy / 4), -50, vx <= 0 ? -1 : 1, 10, 2 + randomAbs(3), color)) != -1) {
        projectileLife[id] = (10 + randomAbs(5));
      }
    }
  }
  
  private static int findFreeSprite()
  {
    // Scans from the highest slot down and returns -1 when all 30 walkers are in use.
    int i = spriteFixedX.length;
    while (--i >= 0) {
      if (spriteFixedX[i] == -1979) {
        return i;
      }
    }
    return -1;
  }
  
  private static void clearSelection()
  {
    // Unmarks every walker in use and asks for a bottom-bar redraw, since the tool icons depend on
    // the selection.
    selectedIndex = -1;
    int i = spriteFixedX.length;
    while (--i >= 0) {
      if (spriteFixedX[i] != -1979) {
        spriteSelected[i] = 0;
      }
    }
    redrawFlag = true;
  }
  
  private static int findSpriteNear(int x, int y)
  {
    // Searches within cursorWidth horizontally and cursorHeight vertically of the walker's middle.
    // A candidate replaces the best when it is closer on either axis, so the result is not
    // strictly the nearest.
    int bestX = cursorWidth + 1;int bestY = cursorWidth + 1;int bestIndex = -1;
    int i = spriteFixedX.length;
    while (--i >= 0) {
      if (spriteFixedX[i] != -1979)
      {
        int dx = Math.abs(x - spriteX[i]);
        if (dx <= cursorWidth)
        {
          int dy = Math.abs(y - (spriteY[i] - spriteHeight[i] / 2));
          if ((dy <= cursorHeight) && 
            ((dx < bestX) || (dy < bestY)))
          {
            bestX = dx;
            bestY = dy;
            bestIndex = i;
          }
        }
      }
    }
    return bestIndex;
  }
  
  private static int assignSpriteView(int index)
  {
    // Picks the view from the sprite table by action. Actions 1 and 3 have no case and keep their
    // current view. The return value is unused.
    switch (spriteAction[index])
    {
    case 0: 
      spriteViews[index] = spriteSlots[2];
      break;
    case 2: 
      spriteViews[index] = spriteSlots[7];
      break;
    case 4: 
      spriteViews[index] = spriteSlots[3];
      break;
    case 5: 
      spriteViews[index] = spriteSlots[8];
      break;
    case 6: 
      spriteViews[index] = spriteSlots[5];
      break;
    case 7: 
      spriteViews[index] = spriteSlots[4];
      break;
    case 8: 
      spriteViews[index] = spriteSlots[6];
      break;
    case 9: 
      spriteViews[index] = spriteSlots[15];
      break;
    case 10: 
      spriteViews[index] = spriteSlots[11];
      break;
    case 11: 
      spriteViews[index] = spriteSlots[12];
      break;
    case 12: 
      spriteViews[index] = spriteSlots[13];
      break;
    case 13: 
      spriteViews[index] = spriteSlots[9];
      break;
    case 14: 
      spriteViews[index] = spriteSlots[15];
      break;
    case 15: 
      spriteViews[index] = spriteSlots[16];
      break;
    case 16: 
      spriteViews[index] = spriteSlots[14];
      break;
    }
    spriteWidth[index] = ((byte)spriteViews[index].getWidth());
    spriteHalfWidth[index] = ((byte)(spriteWidth[index] / 2));
    spriteHeight[index] = ((byte)spriteViews[index].getHeight());
    spriteAnimTime[index] = 0;
    return -1;
  }
  
  private static void flipFacing(int index)
  {
    // Turns the walker and sets its step to ±8 eighths, one pixel per step.
    if (facingDir[index] == 1)
    {
      facingDir[index] = 0;
      spriteWalkStep[index] = -8;
    }
    else
    {
      facingDir[index] = 1;
      spriteWalkStep[index] = 8;
    }
  }
  
  private void moveSprite(int index, int nextX, int nextY, boolean allowJump)
  {
    spriteTurned[index] = false;
    // Probes 10 px ahead of the next position in the facing direction (tileFront) and the cell
    // under the next position (tileBelow).
    int probeX = nextX >> 3;
    int probeY = nextY >> 3;
    if (facingDir[index] == 1) {
      probeX += 10;
    } else {
      probeX -= 10;
    }
    byte tileFront = getGridCell(probeX > 0 ? probeX / 20 : -1, spriteY[index] / 20);
    byte tileBelow = getGridCell(spriteX[index] / 20, probeY > 0 ? probeY / 20 : -1);
    
    // true when the two cells below the one ahead are empty
    boolean supported = false;
    int checkCol = probeX > 0 ? probeX / 20 : -1;
    int checkRow = spriteY[index] / 20;
    if ((checkCol >= 0) && (checkCol <= tileColumns - 1))
    {
      int emptyCount = 0;
      boolean solid = false;
      for (int yy = checkRow; (yy < tileRows) && (emptyCount < 2); emptyCount++, yy++) {
        if (tileGrid[checkCol][yy] != 0)
        {
          solid = true;
          break;
        }
      }
      if ((!solid) && (emptyCount >= 2)) {
        supported = true;
      }
    }
    // Lands only when moving down onto a type 1, 2 or 4 cell. If the feet are in the cell's top
    // half, they snap above it: y 103 has remainder 3 and becomes 99.
    if ((tileBelow == 1) || (tileBelow == 2) || (tileBelow == 4))
    {
      spriteFallSpeed[index] = 0;
      if (nextY > spriteFixedY[index])
      {
        spriteOnGround[index] = true;
        int remainder;
        if ((remainder = spriteY[index] % 20) < 10)
        {
          spriteY[index] = (spriteY[index] - (remainder + 1));
          spriteFixedY[index] = (spriteY[index] << 3);
        }
        nextY = spriteFixedY[index];
      }
    }
    else
    {
      spriteOnGround[index] = false;
    }
    // Command 2 fires when the walker is in the air with a gap ahead, but only on the walking
    // call, where allowJump is true.
    if ((!spriteOnGround[index]) && (allowJump) && (supported) && (spriteCommand[index] == 2))
    {
      spriteCommand[index] = 0;
      spriteAction[index] = 2;
      spriteAnimTime[index] = 0;
      assignSpriteView(index);
      return;
    }
    
    // At an edge marker, commands 1 and 2 start their actions and return before moving. Without a
    // command the walker turns and stays where it is.
    if (tileFront == 3)
    {
      if (spriteCommand[index] == 1)
      {
        spriteCommand[index] = 0;
        spriteAction[index] = 1;
        spriteAnimTime[index] = 0;
        assignSpriteView(index);
        return;
      }
      if (spriteCommand[index] == 2)
      {
        spriteCommand[index] = 0;
        spriteAction[index] = 2;
        spriteAnimTime[index] = 0;
        assignSpriteView(index);
        return;
      }
      flipFacing(index);
      nextX = spriteFixedX[index];
      spriteTurned[index] = true;
    }
    else if (tileFront == 10)
    {
      flipFacing(index);
      nextX = spriteFixedX[index];
      spriteTurned[index] = true;
    }
    else if ((tileFront == 1) || (tileFront == 2))
    {
      if (spriteCommand[index] == 6)
      {
        spriteCommand[index] = 0;
        spriteAction[index] = 6;
        assignSpriteView(index);
        if (facingDir[index] == 0) {
          spriteFixedX[index] -= 2;
        } else {
          spriteFixedX[index] += 2;
        }
        spriteTurned[index] = false;
      }
      else if (spriteCommand[index] == 4)
      {
        spriteCommand[index] = 0;
        spriteAction[index] = 4;
        assignSpriteView(index);
        spriteTurned[index] = false;
      }
      else
      {
        flipFacing(index);
        nextX = spriteFixedX[index];
        spriteTurned[index] = true;
      }
    }
    // Commits the move and updates the pixel copies.
    spriteFixedX[index] = nextX;
    spriteFixedY[index] = nextY;
    spriteX[index] = (spriteFixedX[index] >> 3);
    spriteY[index] = (spriteFixedY[index] >> 3);
  }
  
  private void updateSprites()
  {
    // animFrame runs 0..6, giving frames 0..3 of the spawn point sprite.
    if (animFrame < 6) {
      animFrame += 1;
    } else {
      animFrame = 0;
    }
    if (remainingSpawns > 0)
    {
      if (spawnTimer <= 0)
      {
        // Spawns at the spawn point offset by 13, 27, every 1000 to 2500 ms, since randomAbs(4)
        // gives 0..3 times 500.
        int spawnX = spawnPointX + 13;
        int spawnY = spawnPointY + 27;
        // The spawned walker faces right and starts walking, and a particle puff marks its
        // arrival.
        int id = findFreeSprite();
        spriteX[id] = spawnX;
        spriteY[id] = spawnY;
        spriteFixedX[id] = (spawnX << 3);
        spriteFixedY[id] = (spawnY << 3);
        spriteWalkStep[id] = 8;
        spritePushX[id] = 0;
        spriteFallSpeed[id] = 0;
        spriteAction[id] = 0;
        spriteCommand[id] = 0;
        spriteSelected[id] = 0;
        facingDir[id] = 1;
        assignSpriteView(id);
        spawnParticles(spawnX, spawnY, 16770393, 20);
        remainingSpawns -= 1;
        spawnTimer = (1000 + randomAbs(4) * 500);
      }
      else
      {
        spawnTimer -= 40;
      }
    }
    for (int i = spriteFixedX.length - 1; i >= 0; i--) {
      if (spriteFixedX[i] != -1979)
      {
        // Overlap test against each object: x and y run from 0 up to the combined size when the
        // boxes touch. y is the overlap measured from the object's top.
        int left = spriteX[i] - spriteHalfWidth[i];
        int top = spriteY[i] - spriteHeight[i];
        int width = spriteWidth[i];
        int height = spriteHeight[i];
        int offset = width / 3;
        for (int j = objectX.length - 1; j >= 0; j--) {
          if (objectX[j] != -1979)
          {
            int x = left + width - objectX[j];
            if ((x >= 0) && (x <= objectWidthCache[j] + width))
            {
              int y = top + height - objectY[j];
              if ((y >= 0) && (y <= objectHeightCache[j] + height))
              {
                if (objectKind[j] == '$')
                {
                  // A '$' blocker turns walkers away and pushes them 1 px to the side they are on.
                  if (spriteX[i] < objectX[j])
                  {
                    if (facingDir[i] == 1) {
                      flipFacing(i);
                    }
                    spriteX[i] -= 1;
                    spriteFixedX[i] = (spriteX[i] << 3);
                  }
                  if (spriteX[i] >= objectX[j])
                  {
                    if (facingDir[i] == 0) {
                      flipFacing(i);
                    }
                    spriteX[i] += 1;
                    spriteFixedX[i] = (spriteX[i] << 3);
                  }
                }
                else if (objectState[j] == 1)
                {
                  if ((objectKind[j] == '\024') && (facingDir[i] == 1))
                  {
                    // '\024' catches a walker facing right once it is 9 px past the object's left
                    // edge. It restarts the object's animation and gives the walker action 9.
                    if ((spriteAction[i] < 9) && (spriteX[i] - (objectX[j] + 9) >= 0))
                    {
                      objectState[j] = 0;
                      objectFrameCounter[j] = 0;
                      spriteAction[i] = 9;
                      spriteAnimTime[i] = 0;
                      assignSpriteView(i);
                    }
                  }
                  else if (objectKind[j] == '\025')
                  {
                    if (spriteAction[i] < 9)
                    {
                      int dx;
                      // '\025' catches a walker within 2 px of its centre.
                      if (((dx = spriteX[i] - (objectX[j] + objectWidthCache[j] / 2)) >= -2) && (dx <= 2))
                      {
                        spriteAction[i] = 10;
                        spriteAnimTime[i] = 0;
                        assignSpriteView(i);
                      }
                    }
                  }
                  else if (objectKind[j] == '\026')
                  {
                    if (spriteAction[i] < 9)
                    {
                      int vx = randomBelow(5);
                      int vy = randomAbs(10);
                      int id;
                      // '\026' throws one sprite particle using spriteSlots[10]. If no slot is
                      // free, a plain particle slot is reused.
                      if ((id = spawnProjectile(spriteX[i], spriteY[i] - spriteHeight[i], vx * (vy / 3), -60, (vx <= 0 ? -1 : 1) * randomAbs(2), 10, 2 + randomAbs(3), 0)) == -1)
                      {
                        // no free slot: take over a plain particle slot
                        for (int k = projectileX.length - 1; k >= 0; k--) {
                          if ((projectileX[k] != -1979) && (projectileSprites[k] == null))
                          {
                            projectileX[k] = spriteX[i];
                            projectileY[k] = (spriteY[i] - spriteHeight[i]);
                            id = k;
                            break;
                          }
                        }
                      }
                      projectileLife[id] = (14 + randomAbs(5));
                      projectileSprites[id] = spriteSlots[10];
                      spriteAction[i] = 11;
                      spriteAnimTime[i] = 0;
                      assignSpriteView(i);
                    }
                  }
                  else if (objectKind[j] == '\027')
                  {
                    // '\027' and '\033' catch a walker whose bottom is within the top two thirds
                    // of the object: height 30 gives 30 / 3 << 1 = 20.
                    if ((spriteAction[i] < 9) && 
                      (y <= objectHeightCache[j] / 3 << 1))
                    {
                      spriteAction[i] = 12;
                      spriteAnimTime[i] = 0;
                      assignSpriteView(i);
                    }
                  }
                  else if (objectKind[j] == '\030')
                  {
                    if (spriteAction[i] < 9)
                    {
                      int dx;
                      // '\030' catches a walker within 2 px of 25 px in from the object's left
                      // edge.
                      if (((dx = spriteX[i] - (objectX[j] + 25)) >= -2) && (dx <= 2))
                      {
                        spriteAction[i] = 13;
                        spriteAnimTime[i] = 0;
                        assignSpriteView(i);
                      }
                    }
                  }
                  else if (objectKind[j] == '\031')
                  {
                    // '\031' needs the walker fully inside it, with a third of the walker's width
                    // as margin on each side.
                    if ((spriteAction[i] < 9) && 
                      (x >= width + offset) && 
                      (x <= objectWidthCache[j] - offset))
                    {
                      objectState[j] = 0;
                      objectFrameCounter[j] = 2;
                      spriteAction[i] = 14;
                      spriteAnimTime[i] = 0;
                      assignSpriteView(i);
                    }
                  }
                  else if ((objectKind[j] == '\032') && (facingDir[i] == 1))
                  {
                    if ((spriteAction[i] < 9) && (x >= 7))
                    {
                      spriteAction[i] = 15;
                      spriteAnimTime[i] = 0;
                      assignSpriteView(i);
                    }
                  }
                  else if (objectKind[j] == '\033')
                  {
                    if ((spriteAction[i] < 9) && 
                      (y <= objectHeightCache[j] / 3 << 1))
                    {
                      spriteAction[i] = 16;
                      spriteAnimTime[i] = 0;
                      assignSpriteView(i);
                    }
                  }
                  else if (objectKind[j] == '#')
                  {
                    // A finished '#' line moves the walker 5 px beside it on its facing side and
                    // starts the climb down, action 7, toward objectBottomY.
                    spriteX[i] = (objectX[j] + objectWidthCache[j] + 5);
                    if (objectDir[j] == 0) {
                      spriteX[i] = (objectX[j] - 5);
                    }
                    spriteFixedX[i] = (spriteX[i] << 3);
                    spriteAction[i] = 7;
                    spriteTargetIndex[i] = j;
                    assignSpriteView(i);
                  }
                }
              }
            }
          }
        }
        int pickLeft = spriteX[i] - spriteHalfWidth[i];
        int pickTop = spriteY[i] - spriteHeight[i];
        int pickWidth = spriteWidth[i];
        int pickHeight = spriteHeight[i];
        
        int j = itemX.length;
        while (--j >= 0) {
          if (itemX[j] != -1979)
          {
            int x = pickLeft + pickWidth - itemX[j];
            // Pickup when the walker's box meets the item's 17 x 17 area. A hidden tool (-1979)
            // starts from 0, so the pickup makes it appear in the bar.
            if ((x >= 0) && (x <= pickWidth + 17))
            {
              int y = pickTop + pickHeight - itemY[j];
              if ((y >= 0) && (y <= pickHeight + 17))
              {
                if (inventory[itemKind[j]] < 0) {
                  inventory[itemKind[j]] = 0;
                }
                inventory[itemKind[j]] += itemAmount[j];
                redrawFlag = true;
                spawnParticles(itemX[j], itemY[j], 15983453, 10);
                itemX[j] = -1979;
              }
            }
          }
        }
        byte action = spriteAction[i];
        int k = 0;
        // Ticks per cycle of each action's animation. Walking loops every 8 ticks. Actions 9 and
        // above play once and then remove the walker.
        switch (action)
        {
        case 0: 
          k = 8;
          break;
        case 2: 
        case 4: 
        case 5: 
        case 6: 
        case 7: 
        case 9: 
        case 10: 
        case 14: 
          k = 4;
          break;
        case 8: 
        case 13: 
          k = 8;
          break;
        case 11: 
        case 12: 
          k = 12;
          break;
        case 15: 
          k = 9;
          break;
        case 16: 
          k = 8;
          break;
        }
        // While an animation plays, reaction actions spawn their particle effect on every tick.
        if (spriteAnimTime[i] < k - 1)
        {
          spriteAnimTime[i] += 1;
          if (spriteAction[i] == 9) {
            spawnBurst(spriteX[i], spriteY[i], 16711680, 20);
          }
          int id;
          if (spriteAction[i] == 10)
          {
            int startX = spriteX[i];int startY = spriteY[i];
            for (int n = 19; n >= 0; n--)
            {
              int vx = randomBelow(5);
              int vy = randomAbs(10);
              if ((id = spawnProjectile(startX, startY - vy, vx * (vy / 4), -50, vx <= 0 ? -1 : 1, 10, 2 + randomAbs(3), burstColors[randomAbs(3)])) != -1) {
                projectileLife[id] = (10 + randomAbs(5));
              }
            }
          }
          if (spriteAction[i] == 11) {
            spawnBurst(spriteX[i] + spriteHalfWidth[i] - 2, spriteY[i] - spriteHeight[i] + 1, 16711680, 5);
          }
          if (spriteAction[i] == 12)
          {
            int startX = spriteX[i];int startY = spriteY[i] + 2;
            for (int n = 7; n >= 0; n--)
            {
              int vx = randomBelow(5);
              int vy = randomAbs(10);
              if ((id = spawnProjectile(startX + randomBelow(10), startY - 2, vx * (vy / 2), -20, vx <= 0 ? -randomAbs(2) : randomAbs(2), 5, 2 + randomAbs(3), 9510712)) != -1) {
                projectileLife[id] = (8 + randomAbs(5));
              }
            }
          }
          if (spriteAction[i] == 13)
          {
            int startX = spriteX[i];int startY = spriteY[i];
            for (int n = 9; n >= 0; n--)
            {
              int vx = randomBelow(5);
              int vy = randomAbs(10);
              if ((id = spawnProjectile(startX, startY - vy, vx * (vy / 4), -30, vx <= 0 ? -1 : 1, 10, 2 + randomAbs(3), 0)) != -1) {
                projectileLife[id] = (8 + randomAbs(5));
              }
            }
          }
          if (spriteAction[i] == 14)
          {
            int startX = spriteX[i];int startY = spriteY[i];int baseColor = 16711680;
            for (int n = 19; n >= 0; n--)
            {
              int vx = randomBelow(5);
              int vy = randomAbs(10);
              if ((id = spawnProjectile(startX, startY - vy, vx * (vy / 2), -20, vx <= 0 ? -randomAbs(2) : randomAbs(2), 5, 2 + randomAbs(3), baseColor)) != -1) {
                projectileLife[id] = (10 + randomAbs(5));
              }
            }
          }
          if (spriteAction[i] == 15) {
            spawnBurst(spriteX[i], spriteY[i], 16711680, 10);
          }
          if (spriteAction[i] == 16)
          {
            int startX = spriteX[i];int startY = spriteY[i];int baseColor = 16711680;
            for (int n = 4; n >= 0; n--)
            {
              int vx = randomBelow(5);
              int vy = randomAbs(10);
              if ((id = spawnProjectile(startX + vx, startY - vy, vx * (vy / 4), -30, vx <= 0 ? -1 : 1, 10, 2 + randomAbs(3), baseColor)) != -1) {
                projectileLife[id] = (7 + randomAbs(5));
              }
            }
          }
        }
        else
        {
          // A finished reaction removes the walker, and a selected walker hands control back to
          // the cursor.
          if (spriteAction[i] >= 9)
          {
            spriteFixedX[i] = -1979;
            if (spriteSelected[i] == 1)
            {
              centerCursorOnSelection();
              clearSelection();
            }
            continue;
          }
          spriteAnimTime[i] = 0;
          if (action == 8)
          {
            // Action 8 puts a '$' blocker 15 px ahead, only if the cell below that spot is type 1
            // or 2.
            int px = spriteX[i];
            if (facingDir[i] == 1) {
              px += 15;
            }
            if (facingDir[i] == 0) {
              px -= 15;
            }
            byte t;
            if (((t = getGridCell(px / 20, (spriteY[i] + 2) / 20)) == 1) || (t == 2)) {
              spawnObject(px, spriteY[i] - 17, '$', facingDir[i]);
            }
            spriteCommand[i] = 0;
            spriteAction[i] = 0;
            spriteAnimTime[i] = 0;
            assignSpriteView(i);
            if (selectedIndex == i) {
              redrawFlag = true;
            }
            continue;
          }
          if (action == 1)
          {
            // Action 1 puts a '#' at the walker's feet, 4 px to its right or 16 px to its left.
            int px = spriteX[i] + 4;
            if (facingDir[i] == 0) {
              px = spriteX[i] - 16;
            }
            spawnObject(px, spriteY[i] - 6, '#', facingDir[i]);
            spriteCommand[i] = 0;
            spriteAction[i] = 0;
            spriteAnimTime[i] = 0;
            assignSpriteView(i);
            if (selectedIndex == i) {
              redrawFlag = true;
            }
            continue;
          }
          if (action == 2)
          {
            // Action 2 puts a beam one cell ahead at foot level, then turns the walker back.
            int px = spriteX[i] + 10 + 1;
            if (facingDir[i] == 0) {
              px = spriteX[i] - 10 - 1;
            }
            spawnObject(px, spriteY[i] + 1, '"', facingDir[i]);
            spriteCommand[i] = 0;
            spriteAction[i] = 0;
            spriteAnimTime[i] = 0;
            flipFacing(i);
            assignSpriteView(i);
            if (selectedIndex == i) {
              redrawFlag = true;
            }
            continue;
          }
        }
        // Actions 9, 10 and 14 keep the walker still while their effect plays.
        if ((spriteAction[i] != 9) && 
          (spriteAction[i] != 10) && 
          (spriteAction[i] != 14))
        {
          if (spriteAction[i] == 15) {
            spriteWalkStep[i] = 12;
          }
          if (spriteAction[i] == 12) {
            spriteFallSpeed[i] = 4;
          }
          if ((action != 8) && (action != 2))
          {
            int id;
            if (action == 6)
            {
              // Action 6 digs sideways at 1 eighth per tick. A cell is cleared when the probe
              // reaches the cell's far edge in the facing direction: x % 20 is 0 facing left and
              // 19 facing right.
              if (spriteAnimTime[i] == 0)
              {
                int sx = spriteX[i];
                int side = facingDir[i] == 1 ? spriteHalfWidth[i] : -spriteHalfWidth[i];
                int baseY = spriteY[i];
                byte dir = facingDir[i];
                int baseX = sx + side;
                for (int n = 4; n >= 0; n--)
                {
                  int vx = randomAbs(5) * (dir == 0 ? 1 : -1);
                  int vy = randomAbs(20);
                  if ((id = spawnProjectile(baseX, baseY - vy, vx * (vy / 3), -30, vx <= 0 ? -randomAbs(2) : randomAbs(2), 7, 2 + randomAbs(3), burstColors[randomAbs(3)])) != -1) {
                    projectileLife[id] = (10 + randomAbs(5));
                  }
                }
              }
              if (facingDir[i] == 0) {
                spriteFixedX[i] -= 1;
              } else {
                spriteFixedX[i] += 1;
              }
              spriteX[i] = (spriteFixedX[i] >> 3);
              int checkX = spriteX[i];
              if (facingDir[i] == 1) {
                checkX += 10;
              } else {
                checkX -= 10;
              }
              byte t;
              // The dig ends when the cell ahead is no longer type 1. A non-empty cell pushes the
              // walker 24 px back.
              if ((t = getGridCell(checkX / 20, spriteY[i] / 20)) != 1)
              {
                spriteAction[i] = 0;
                assignSpriteView(i);
                if (t != 0)
                {
                  if (facingDir[i] == 0) {
                    spriteX[i] += 24;
                  } else {
                    spriteX[i] -= 24;
                  }
                  spriteFixedX[i] = (spriteX[i] << 3);
                }
                if (selectedIndex == i) {
                  redrawFlag = true;
                }
              }
              else if (((facingDir[i] == 0) && (checkX % 20 == 0)) || ((facingDir[i] == 1) && (checkX % 20 == 19)))
              {
                setGridCellAndRefresh(checkX / 20, spriteY[i] / 20);
                clearTile(checkX / 20, spriteY[i] / 20);
                if (facingDir[i] == 0)
                {
                  if (getGridCell((checkX - 1) / 20, spriteY[i] / 20) == 1) {
                    spriteX[i] -= 1;
                  }
                }
                else if (getGridCell((checkX + 1) / 20, spriteY[i] / 20) == 1) {
                  spriteX[i] += 1;
                }
                spriteFixedX[i] = (spriteX[i] << 3);
              }
            }
            else if (action == 5)
            {
              // Action 5 digs down 2 eighths per tick. It clears the cell when the feet reach its
              // bottom row (y % 20 == 19) and stops at a cell that is not type 1. A walker that
              // falls below the map is removed.
              if (spriteAnimTime[i] == 0)
              {
                int baseX = spriteX[i];
                int baseY = spriteY[i] + spriteHeight[i] / 2;
                for (int n = 4; n >= 0; n--)
                {
                  int vx = randomBelow(5);
                  int vy = randomAbs(20);
                  if ((id = spawnProjectile(baseX, baseY - vy, vx * (vy / 3), -50, vx <= 0 ? -randomAbs(2) : randomAbs(2), 10, 2 + randomAbs(3), coinColors[randomAbs(3)])) != -1) {
                    projectileLife[id] = (10 + randomAbs(5));
                  }
                }
              }
              spriteFixedY[i] += 2;
              spriteY[i] = (spriteFixedY[i] >> 3);
              if (spriteY[i] > mapHeight)
              {
                spriteFixedX[i] = -1979;
              }
              else
              {
                if (getGridCell(spriteX[i] / 20, spriteY[i] / 20) != 1)
                {
                  spriteAction[i] = 0;
                  assignSpriteView(i);
                  if (selectedIndex == i) {
                    redrawFlag = true;
                  }
                }
                else if (spriteY[i] % 20 == 19)
                {
                  setGridCellAndRefresh(spriteX[i] / 20, spriteY[i] / 20);
                  clearTile(spriteX[i] / 20, spriteY[i] / 20);
                  spriteY[i] += 2;
                  spriteFixedY[i] = (spriteY[i] << 3);
                }
              }
            }
            else if (action == 4)
            {
              // Action 4 climbs 10 eighths per tick. A solid cell above ends the climb with a push
              // of 16 eighths forward. An empty cell beside the walker a third of its height below
              // the feet ends it by stepping over.
              spriteFixedY[i] -= 10;
              spriteY[i] = (spriteFixedY[i] >> 3);
              
              byte t1 = getGridCell(spriteX[i] / 20, (spriteY[i] - spriteHeight[i]) / 20);
              byte t2 = getGridCell((spriteX[i] - 20) / 20, (spriteY[i] + spriteHeight[i] / 3) / 20);
              byte t3 = getGridCell((spriteX[i] + 20) / 20, (spriteY[i] + spriteHeight[i] / 3) / 20);
              if ((t1 == 1) || (t1 == 2))
              {
                spriteAction[i] = 0;
                assignSpriteView(i);
                spritePushX[i] = 16;
                if (facingDir[i] == 0) {
                  spritePushX[i] = -16;
                }
                if (selectedIndex == i) {
                  redrawFlag = true;
                }
              }
              if ((facingDir[i] == 0) && (t2 == 0))
              {
                spriteAction[i] = 0;
                assignSpriteView(i);
                spritePushX[i] = -16;
                if (selectedIndex == i) {
                  redrawFlag = true;
                }
              }
              if ((facingDir[i] == 1) && (t3 == 0))
              {
                spriteAction[i] = 0;
                assignSpriteView(i);
                spritePushX[i] = 16;
                if (selectedIndex == i) {
                  redrawFlag = true;
                }
              }
            }
            else if (action == 7)
            {
              // Action 7 moves down 10 eighths per tick until 2 px above the line's bottom.
              if (spriteY[i] + 2 < objectBottomY[spriteTargetIndex[i]])
              {
                spriteFixedY[i] += 10;
                spriteY[i] = (spriteFixedY[i] >> 3);
              }
              else
              {
                spriteAction[i] = 0;
                assignSpriteView(i);
                if (selectedIndex == i) {
                  redrawFlag = true;
                }
              }
            }
            else
            {
              // A walker about to fall past the map bottom is removed.
              if ((spriteFixedY[i] + spriteFallSpeed[i] >> 3) >= mapHeight)
              {
                spriteFixedX[i] = -1979;
              }
              else
              {
                // First the vertical move with any push, then, once on the ground, one walking
                // step.
                moveSprite(i, spriteFixedX[i] + spritePushX[i], spriteFixedY[i] + spriteFallSpeed[i], false);
                // While airborne, fall speed grows by 4 per tick while below 20 eighths, about 2.5
                // px per tick. On landing it restarts at 1, and the sprite takes one walking step
                // of spriteWalkStep.
                if (!spriteOnGround[i])
                {
                  if (spriteFallSpeed[i] < 20) {
                    spriteFallSpeed[i] += 4;
                  }
                }
                else
                {
                  spriteFallSpeed[i] = 1;
                  spritePushX[i] = 0;
                  moveSprite(i, spriteFixedX[i] + spriteWalkStep[i], spriteFixedY[i], true);
                }
              }
            }
          }
        }
      }
    }
  }
  
  private void updateTimer()
  {
    // Only counts down during play, 40 ms per call.
    if (state != 5) {
      return;
    }
    timeLeft -= 40;
    if (timeLeft < 0)
    {
      timeLeft = 0;
      state = 16;
      fadeTimer = 250;
      playMidi("/mlf.mid", 1);
      repaint();
      return;
    }
    // The level is cleared when no walker is left, none is still to spawn and all particles have
    // expired.
    if ((countUsed(spriteFixedX) == 0) && (remainingSpawns == 0) && (countUsed(projectileX) == 0))
    {
      levelNumber += 1;
      state = 6;
      fadeTimer = 250;
      playMidi("/mlc.mid", 1);
      repaint();
      return;
    }
  }
  
  private static int randomBelow(int range)
  {
    // nextInt may be negative, so this returns -(range - 1) to range - 1.
    return random.nextInt() % range;
  }
  
  private static int randomAbs(int range)
  {
    // 0 to range - 1.
    return Math.abs(random.nextInt() % range);
  }
  
  private static int countUsed(int[] arr)
  {
    int count = 0;
    for (int value : arr) {
      if (value != -1979) {
        count++;
      }
    }
    return count;
  }
  
  private static int getNthUsed(int[] arr, int skipCount)
  {
    // Returns the value of the skipCount-th used slot, counting from 0, or -1979 when there are
    // fewer.
    int found = 0;
    for (int i = 0; i < arr.length; i++) {
      if (arr[i] != -1979)
      {
        if (found == skipCount) {
          return arr[i];
        }
        found++;
      }
    }
    return -1979;
  }
  
  // -1979 marks an empty slot
  private static void clearIntArray(int[] arr)
  {
    int i = arr.length;
    while (--i >= 0) {
      arr[i] = -1979;
    }
  }
  
  private static void clampView()
  {
    // Keeps the 176 x 186 view inside the map.
    if (viewX < 0) {
      viewX = 0;
    }
    if (viewY < 0) {
      viewY = 0;
    }
    if (viewX + 176 > mapWidth) {
      viewX = mapWidth - 176;
    }
    if (viewY + 186 > mapHeight) {
      viewY = (mapHeight - 186);
    }
  }
  
  private static void followCursor()
  {
    // Clamps the cursor to the map, then scrolls the view just enough to keep the cursor box
    // inside the 176 x 186 area.
    if (cursorX < 0) {
      cursorX = 0;
    }
    if (cursorY < 0) {
      cursorY = 0;
    }
    if (cursorX > mapWidth - cursorWidth) {
      cursorX = (mapWidth - cursorWidth);
    }
    if (cursorY > mapHeight - cursorHeight) {
      cursorY = (mapHeight - cursorHeight);
    }
    if (cursorX < viewX) {
      viewX = cursorX;
    }
    if (cursorX + cursorWidth > viewX + 176) {
      viewX = (cursorX + cursorWidth - 176);
    }
    if (cursorY < viewY) {
      viewY = cursorY;
    }
    if (cursorY + cursorHeight > viewY + 186) {
      viewY = (cursorY + cursorHeight - 186);
    }
  }
  
  private void centerCursorOnSelection()
  {
    // Centres the 26 px cursor box on the walker with its bottom at the walker's feet.
    cursorX = spriteX[selectedIndex] - 13;
    cursorY = spriteY[selectedIndex] - 26;
    followCursor();
  }
  
  private static void setMusicDefaults()
  {
    musicOn = true;
    volume = 40;
  }
  
  private byte[] readResourceBytes(String resourceName, int offset, int length)
  {
    try
    {
      InputStream stream = getClass().getResourceAsStream(new StringBuffer().append("/").append(resourceName).toString());
      // offset is not used. A length of 0 reads a big-endian int first and uses it as the length.
      stream.skip(0);
      byte[] buffer;
      if (length == 0) {
        length = (((stream.read() & 0xFF) << 24 | (stream.read() & 0xFF) << 16 | (stream.read() & 0xFF) << 8 | stream.read() & 0xFF));
      }
      buffer = new byte[length];
      stream.read(buffer, 0, buffer.length);
      stream.close();
      System.gc();
      return buffer;
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.gc();
    }
    return null;
  }
  
  private Image[] loadImageArray(String resourceName, byte[] palette)
  {
    try
    {
      DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(resourceName));
      // Format: a count byte, then per image width and height bytes and width * height palette
      // indices. An image that fails to encode is left null.
      Image[] result = new Image[stream.readUnsignedByte()];
      for (int i = 0; i < result.length; i++)
      {
        int width = stream.readUnsignedByte();
        int height = stream.readUnsignedByte();
        byte[] pixels = new byte[width * height];stream.readFully(pixels);
        Image entry = null;
        try
        {
          // The palette holds three bytes per colour.
          entry = encodePng(width, height, palette.length / 3, pixels, palette, 0, 0, 0, 0);
        }
        catch (Exception exception) {}
        result[i] = entry;
        System.gc();
      }
      stream.close();
      return result;
    }
    catch (Exception e) {}
    return null;
  }
  
  private void loadImageSet(int[] slots, String resourceName, byte[] palette)
  {
    int setCount = slots.length;
    // Returns at once if the first slot is already filled. Otherwise the n-th decoded image goes
    // to slots[n].
    if (imageSlots[slots[0]] != null) {
      return;
    }
    Image[] loaded;
    if ((loaded = loadImageArray(resourceName, palette)) != null) {
      for (int i = 0; i < setCount; i++) {
        imageSlots[slots[i]] = loaded[i];
      }
    }
  }
  
  // builds an indexed PNG from raw palette and pixel data
  private static Image encodePng(int width, int height, int paletteSize, byte[] pixels, byte[] palette, int unused1, int unused2, int unused3, int unused4)
  {
    // 29 header bytes plus 4 CRC bytes, a 12 + 3p palette chunk, a 13-byte tRNS chunk, a 23 + D
    // data chunk and 12 trailer bytes add up to 3p + D + 93.
    pngLength = paletteSize * 3 + (width + 1) * height + 80;
    pngBuffer = new byte[pngLength = pngLength + 13];
    for (int i = 0; i < pngHeaderBytes.length; i++) {
      pngBuffer[i] = pngHeaderBytes[i];
    }
    // Only the low byte of width and height is written, so sizes must stay under 256.
    pngBuffer[19] = (byte)width;
    pngBuffer[23] = (byte)height;
    pngPos = 29;
    // The header CRC covers the 4 type bytes and 13 data bytes from offset 12.
    writePngInt(crc32(pngBuffer, 12, 17));
    writePngInt(paletteSize * 3);
    pngChunk = pngPos;
    // "PLTE"
    writePngInt(1347179589L);
    for (int i = 0; i < paletteSize * 3; i++) {
      pngBuffer[pngPos++] = palette[i];
    }
    writePngInt(crc32(pngBuffer, pngChunk, pngPos - pngChunk));
    // One tRNS entry with alpha 0 makes palette index 0 transparent.
    writePngInt(1L);
    pngChunk = pngPos;
    // "tRNS"
    writePngInt(1951551059L);
    pngBuffer[pngPos++] = 0;
    writePngInt(crc32(pngBuffer, pngChunk, pngPos - pngChunk));
    int dataLength = (width + 1) * height;
    // Chunk length is the raw data plus 11: a 2-byte zlib header, a 5-byte stored-block header and
    // a 4-byte Adler-32. A 16 x 16 image has 272 data bytes and a 283-byte chunk.
    writePngInt(dataLength + 11);
    pngChunk = pngPos;
    // "IDAT" holding one uncompressed deflate block
    writePngInt(1229209940L);
    pngBuffer[pngPos++] = 120;
    pngBuffer[pngPos++] = -38;
    // Marks a final stored block, followed by its length (LEN) little-endian and its ones'
    // complement (NLEN). Stored length is 16 bits, so (width + 1) * height must stay within 65535.
    pngBuffer[pngPos++] = 1;
    pngBuffer[pngPos++] = (byte)dataLength;
    pngBuffer[pngPos++] = (byte)(dataLength >>> 8);
    pngBuffer[pngPos] = (byte)~pngBuffer[pngPos - 2];
    pngPos++;
    pngBuffer[pngPos] = (byte)~pngBuffer[pngPos - 2];
    int dataStart = ++pngPos;
    int src = 0;
    for (int y = 0; y < height; y++)
    {
      // Each row starts with filter byte 0, so pixels are stored as they are.
      pngBuffer[pngPos++] = 0;
      for (int x = 0; x < width; x++) {
        pngBuffer[pngPos++] = pixels[src++];
      }
    }
    // Adler-32 of the raw data
    int sum1 = 1;
    int sum2 = 0;
    for (int i = 0; i < dataLength; i++)
    {
      int next1 = sum1 + (pngBuffer[dataStart + i] & 0xff);
      int next2 = next1 + sum2;
      sum1 = next1 % 65521;
      sum2 = next2 % 65521;
    }
    writePngInt(sum2 << 16 | sum1);
    writePngInt(crc32(pngBuffer, pngChunk, pngPos - pngChunk));
    for (int i = 0; i < pngTrailerBytes.length; i++) {
      pngBuffer[pngPos++] = pngTrailerBytes[i];
    }
    System.gc();
    Image image = Image.createImage(pngBuffer, 0, pngPos);
    System.gc();
    pngBuffer = null;
    System.gc();
    return image;
  }
  
  /**
   * Writes the low 32 bits, most significant byte first, as PNG requires.
   */
  private static void writePngInt(long value)
  {
    pngBuffer[pngPos++] = (byte)(value >>> 24 & 0xffL);
    pngBuffer[pngPos++] = (byte)(value >>> 16 & 0xffL);
    pngBuffer[pngPos++] = (byte)(value >>> 8 & 0xffL);
    pngBuffer[pngPos++] = (byte)(value & 0xffL);
  }
  
  private static long crc32(byte[] data, int offset, int length)
  {
    // Starts from all ones and complements at the end. Zero bytes give 0.
    int crc = -1;
    while (--length >= 0) {
      crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
    }
    return ~crc & 0xffffffffL;
  }
  
  private static void drawShadowText(String text, int x, int y, Graphics g)
  {
    int origColor = g.getColor();
    
    // A shadow copy 1 px lower, then the text in the caller's colour on top.
    g.setColor(7801644);
    g.drawString(text, x, y + 1, 20);
    
    g.setColor(origColor);
    g.drawString(text, x, y, 20);
  }
  
  private static void drawCenteredText(String text, int y, Graphics g)
  {
    // Centred within the current clip rectangle.
    drawShadowText(text, g.getClipX() + (g.getClipWidth() - currentFont.stringWidth(text)) / 2, y, g);
  }
  
  private static void drawDigits(String text, int x, int y, Graphics g)
  {
    Image img = imageSlots[50];
    // The strip holds 12 glyphs of equal width in the order of the lookup string. Each glyph is
    // clipped out by drawing the strip shifted left; with 6 px glyphs, '3' is drawn at x - 18.
    // Other characters add 3 px of gap.
    int charW = imageSlots[50].getWidth() / 12;
    int charH = imageSlots[50].getHeight();
    for (int i = 0; i < text.length(); i++)
    {
      int glyphIndex;
      if ((glyphIndex = "0123456789/:".indexOf(text.charAt(i))) < 0) {
        x += 3;
      } else {
        g.setClip(x, y, charW, charH);
        g.drawImage(img, x - charW * glyphIndex, y, 20);
        x += charW + 1;
      }
    }
  }
  
  private static void updateKeyFlags(int code)
  {
    // softLeftPressed and softRightPressed are codes -6 and -7. Every flag is false while keysDown
    // is false.
    softLeftPressed = (keysDown && (Math.abs(code) == 6));
    softRightPressed = (keysDown && (Math.abs(code) == 7));
    keyFirePressed = (keysDown && ((code == KEY_NUM5) || (keyAction == FIRE)));
    keyLeftPressed = (keysDown && ((code == KEY_NUM4) || (keyAction == LEFT)));
    keyRightPressed = (keysDown && ((code == KEY_NUM6) || (keyAction == RIGHT)));
    keyUpPressed = (keysDown && ((code == KEY_NUM2) || (keyAction == UP)));
    keyDownPressed = (keysDown && ((code == KEY_NUM8) || (keyAction == DOWN)));
    key0Pressed = (keysDown && (code == KEY_NUM0));
    key1Pressed = (keysDown && (code == KEY_NUM1));
    key2Pressed = (keysDown && (code == KEY_NUM2));
    key3Pressed = (keysDown && (code == KEY_NUM3));
    key4Pressed = (keysDown && (code == KEY_NUM4));
    key5Pressed = (keysDown && (code == KEY_NUM5));
    key6Pressed = (keysDown && (code == KEY_NUM6));
  }
  
  private static void resetKeyFlags()
  {
    // 9999 matches no key code or game action, so every flag becomes false.
    lastKeyCode = 9999;
    keyAction = 9999;
    updateKeyFlags(9999);
  }
  
  private static void setFontOn(Graphics g, Font font)
  {
    currentFont = font;
    g.setFont(currentFont);
  }
  
  private void showMenu()
  {
    // State 0 while the level is released, so run does nothing meanwhile.
    state = 0;
    releaseLayers();
    gridOwners = null;
    System.gc();
    // The first menu entry, which loads the save, is offered only when store "B" has a record.
    hasSave = storeHasRecords("B");
    menuIndex = 0;
    if (!hasSave) {
      menuIndex = 1;
    }
    playMenuMusic();
    state = 3;
    // Reopens a fade that fadeToBlack left closed before returning, so the menu is not left behind
    // black bars.
    if (fadeState == 2) {
      do
      {
        repaint();
        serviceRepaints();
      } while (fadeState != 0);
    }
    repaint();
    serviceRepaints();
  }
  
  private static void showPauseMenu()
  {
    // Static so hideNotify and the key handlers can pause without extra setup.
    menuIndex = 0;
    state = 4;
  }
}
