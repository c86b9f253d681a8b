/*
 * Runs the whole game on one MIDP GameCanvas. A thread started by startGame calls repaint about
 * every 80 ms, and paint polls input once and then acts on gameState, a numbered state machine
 * covering boot loading, menus, level loading, play, the in-game menu and result screens. Assets
 * come from resource files laid out as a block-offset table followed by blocks, and loadGlobalStep
 * and loadLevelStep read them one step per frame through the single shared stream that setStream
 * swaps. During play, records in levelData become actors drawn from a fixed pool of 39 Sprite
 * objects as they enter the view, and most go back to the pool when they leave. Tile layers are
 * drawn into a wrapping off-screen buffer that is only redrawn where new rows or columns scroll
 * in. Scripted groups of actors take over for a set number of frames, tile edits are logged so a
 * restart can undo them, and a five-byte record store entry keeps progress between runs.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameMain extends GameCanvas implements Runnable
{
  /**
   * Key bits that must be seen held in this order on the main menu to toggle levelsUnlocked. 16384
   * and 512 are the values mapKeyCode gives for key codes 55 and 57, the KEY_NUM7 and KEY_NUM9
   * characters. cheatStep counts how many of the four have matched so far.
   */
  final int[] cheatKeys =
  { 16384, 512, 16384, 512 };
  static int cheatStep;
  /**
   * Rows 0 to 4 are filled from the "/c" resource with equal lengths, and lookupByte indexes them
   * by row number. Row 0 gives the number of extra two-byte fields of each level record, and row 1
   * is used to find particular asset slots.
   */
  static byte[][] byteTables = new byte[6][];
  /**
   * Same length as the byte rows; lookupByte reads it when given a negative row number.
   */
  static int[] intTable;
  /**
   * Number of ordinary asset slots. The spriteData, sheets and images arrays get three extra slots
   * past it: assetCount holds the splash animation, assetCount + 1 the menu fireworks and
   * assetCount + 2 the loading bar.
   */
  static int assetCount;
  /**
   * First asset slot whose sprite data is loaded per level from "/ab". unloadLevel clears every
   * slot from here up to assetCount + 1, and when this equals assetCount, loadLevelStep jumps
   * straight to the map stage.
   */
  static int slotBase;
  /**
   * First asset slot for the per-level sheets and images read from "/ib"; block i of that file
   * goes to slot levelBase + i.
   */
  static int levelBase;
  static int sheetCount;
  /**
   * Number of levels. It sizes the per-level tables below, and advanceLevel wraps back to level 0
   * when currentLevel reaches it.
   */
  static int entryCount;
  static byte[] levelIndex;
  static byte[] levelFlagTable;
  /**
   * Per-level bit masks, one bit per slot. spriteMask picks the "/ab" sprite data blocks (bit
   * slotBase + i for block i), blockMask picks the "/ib" blocks (bit levelBase + i), and constMask
   * picks which of the 37 constant tables loadConstants reads. A long has 64 bits, so slots above
   * 63 can't be selected.
   */
  static long[] spriteMask;
  static long[] blockMask;
  static long[] constMask;
  static String[] strings;
  static SpriteData[] spriteData;
  static Image[][] images;
  static SpriteSheet[] sheets;
  static SpriteSheet[] tileSheets;
  /**
   * Constant tables filled by loadConstants for the current level. An entry stays null when
   * constMask leaves that table out, and unloadLevel nulls all 37 again.
   */
  public static short[][] shortTables = new short[37][];
  public static int[][] intTables = new int[37][];
  public static int[][][] nestedIntTables = new int[37][][];
  public static int[][] intTablesB = new int[37][];
  /**
   * Fixed pool of 39 actors, created once by initActors and reused for the whole run; entry 38
   * also plays the fireworks animation on the splash screens.
   */
  static Sprite[] actors;
  // Doubly linked lists of active and free actor slots
  static short[] nextIndex;
  /**
   * prevIndex is -1 at the head of either list; every pool index sits in exactly one of the two
   * lists at a time.
   */
  static short[] prevIndex;
  /**
   * Index of the most recently activated actor, or -1 when none is live; updates and painting walk
   * the list from here.
   */
  static int activeHead;
  /**
   * Next pool index allocActor hands out, or -1 when all 39 are live, in which case allocation
   * returns null.
   */
  static int freeHead;
  /**
   * Draw-order chain rebuilt by paintActors each frame. It links only actors whose flag 0x8 is set
   * and whose drawOrder is zero or more.
   */
  static short[] sortNext;
  /**
   * updateGame reads the next link into this before an actor ticks, so an actor that frees itself
   * during its tick doesn't cut the walk short.
   */
  static int savedNext;
  /**
   * Handles for actors spawned without a level record. Each is negative, and -handle & 0x3F gives
   * back the pool index: index 5 starts with -69, and 69 & 63 is 5. freeActor subtracts 64, making
   * -133, which still maps to 5 but no longer equals an old copy of -69, so getActorIndex rejects
   * stale handles.
   */
  static int[] actorSlots;
  /**
   * Number of live actors, kept in step with the two lists.
   */
  static int actorCount;
  /**
   * Number of tile layers in the current map. Layer 0 sets the map's size for the camera, the
   * scrolling and the visibility cells. Layer 2 is loaded and edited but never drawn, and has no
   * tile sheet.
   */
  static int layerCount;
  static int[] layerSheets;
  static int[] layerWidths;
  static int[] layerHeights;
  /**
   * One byte per tile, row by row, width times height. Bit 7 draws the frame mirrored and the low
   * seven bits are the frame number, with 127 meaning nothing is drawn.
   */
  static byte[][] layerData;
  /**
   * Layer size in pixels, with tiles 24 by 24.
   */
  static int[] layerPixW;
  static int[] layerPixH;
  /**
   * When false, paintScroll fills the view with black and draws no tiles.
   */
  static boolean hasMap;
  /**
   * Forces updateScrollDirty to repaint the whole visible tile range on its next call; set when a
   * level starts from its checkpoint.
   */
  static boolean redrawAll;
  /**
   * Inclusive tile rectangle currently drawn into the frame buffer; setTile repaints a changed
   * tile only when it lies inside it.
   */
  static int dirtyX0;
  static int dirtyX1;
  static int dirtyY0;
  static int dirtyY1;
  /**
   * The buffer is 11 tile columns by 15 tile rows and wraps in both directions. Tile column x is
   * drawn at x * 24 mod 264, so only the part that scrolled in needs redrawing.
   */
  static int bufWidth;
  static int bufHeight;
  static Image frameBuffer;
  static Graphics bufGraphics;
  // Entries of four ints: layer, x, y, previous tile
  static int[] undoLog = new int[1000];
  /**
   * Next free index in undoLog, always a multiple of four, with room for 250 changes. undoBase
   * marks the first entry logged after the last checkpoint, and undoTileChanges reverts only the
   * entries from undoBase up.
   */
  static int undoTop;
  static int undoBase;
  /**
   * Scripted groups of the current level, read from "/s". groupLength is the number of frames a
   * group runs, groupMembers the level record indexes it drives, and groupPayload holds eight
   * bytes per entry for each member.
   */
  static int groupCount;
  static short[] groupLength;
  static byte[] groupSize;
  static short[][] groupMembers;
  static byte[][][] groupPayload;
  /**
   * Group being run or about to start, -1 when none. groupStep is -1 until beginGroupScript runs
   * and then counts frames. Both must be non-negative for updateGame, wasPressed and runUntilIdle
   * to treat a script as running.
   */
  static int curGroup;
  static int groupStep = -1;
  static int groupTick;
  /**
   * Level record index whose actor is released when the running group ends; -1 when unset.
   */
  static int triggerIndex;
  /**
   * While waitingInput is set, updateGame pulls the camera onto this actor, and state 10 reads its
   * field 18 to decide whether to offer skipping. beginGroupScript reads it too, so it must be set
   * before a group begins.
   */
  static Sprite cameraTarget;
  /**
   * Set while a group waits for the player. Queued input is then cleared every frame, the fade
   * bars are drawn and the camera follows cameraTarget.
   */
  static boolean waitingInput;
  /**
   * While true, pollInput clears all input each frame. updateGame sets it back to false after
   * every actor that takes a normal tick, so it lasts only until the next such tick.
   */
  static boolean inputLocked = false;
  /**
   * Per-frame camera overrides. trackX and trackY keep the position with the lowest distance, and
   * because updateCamera resets the distances to zero, only a negative distance wins over
   * following the player.
   */
  static int minXPos;
  static int minYPos;
  static int minXDist;
  static int minYDist;
  /**
   * One-shot limits on where the view centre may go. updateCamera applies each once and then
   * resets it to 0 or Integer.MAX_VALUE.
   */
  static int clampLeft;
  static int clampRight;
  /**
   * Top-left of the view in world pixels; velCamX and velCamY carry the smoothing from frame to
   * frame.
   */
  static int camX;
  static int camY;
  static int velCamX;
  static int velCamY;
  /**
   * View rectangle as left, top, right, bottom in world pixels, 240 by 282. updateCamera rebuilds
   * it, and the spawning tests use it.
   */
  static short[] viewRect = new short[4];
  static int viewCenterX;
  static int viewCenterY;
  /**
   * Per-level bits from levelFlagTable. 0x40 folds every visibility cell into the first row, and
   * 0x80 makes the first tile layers use palette 1.
   */
  static int levelFlags;
  static int levelActorCount;
  /**
   * All level records back to back, with record i starting at actorOffsets[i]. The record's first
   * big-endian short indexes row 0 of byteTables for its count of extra two-byte fields. Flags sit
   * at bytes 2 and 3 and a bounding box of four shorts at byte 10, and the record spans 18 bytes
   * plus its extra fields. checkpointData and initialData are copies of the same length.
   */
  static byte[] levelData;
  static short[] actorOffsets;
  /**
   * Block of "/t" holding this level's messages. A negative value means the level has none, and
   * messages stays null.
   */
  static int stringIndex;
  static String[] messages;
  static int currentLevel;
  static int difficulty;
  /**
   * For each level record, the pool index of its live actor or -1; allocActor and freeActor keep
   * it in step with the pool.
   */
  static short[] actorLink;
  /**
   * Visibility-cell mask of each record's stored box, computed when the level starts from its
   * checkpoint. A zero AND with the view's mask rules a record out without a box test.
   */
  static long[] actorMasks;
  /**
   * checkpointData is levelData as of the last saveState, and initialData is levelData as first
   * loaded; restartLevel and startFromCheckpoint copy one of them back.
   */
  static byte[] checkpointData;
  static byte[] initialData;
  /**
   * Counters as of the last checkpoint, restored by startFromCheckpoint.
   */
  static int savedKills;
  static int savedDeaths;
  static int savedHits;
  /**
   * Kills and lives at the moment the level finished loading, restored by restartLevel when lives
   * remain.
   */
  static int carriedKills;
  static int carriedLives;
  static int frameCounter;
  /**
   * startTime is pushed forward by the time spent hidden or on the menuPause screen, measured from
   * hideTime, so that time isn't counted.
   */
  static long startTime;
  static long elapsedMs;
  static long hideTime;
  static boolean levelsUnlocked = false;
  static boolean levelComplete;
  static int completeTimer;
  /**
   * Lives given on a new game or after running out, indexed by difficulty.
   */
  static final int[] startLives =
  { 999, 3, 1 };
  /**
   * Zero when idle. Once something sets it positive, updateGame counts it up and clears it after
   * 30, and state 10 shows a blinking line while its bit 4 is set.
   */
  static int flashTimer;
  static int viewOffsetY;
  /**
   * triggerShake starts a shake. Each frame flips shakeStep's sign and adds it to camY, so the
   * view jumps 4 pixels one way and then the other.
   */
  static boolean shakeOn = false;
  static int shakeTicks = 0;
  static int shakeStep = 4;
  static boolean gameloftVendor;
  /**
   * The first exitGame call only sets this. run's loop then stops and calls exitGame again, which
   * destroys the MIDlet.
   */
  static boolean exitRequested;
  /**
   * Link chosen on an ad page. While it is non-null, state 31 shows a prompt instead of the page
   * controls.
   */
  static String platformUrl = null;
  public static boolean paused;
  /**
   * Persisted in the record store. bestLevel is the number of levels reached, counted from 1, and
   * lastLevel is the level index to preselect. moreGamesSeen changes which splash part the main
   * menu shows.
   */
  static int bestLevel;
  static int lastLevel;
  static boolean moreGamesSeen;
  /**
   * The one stream every loader reads through; setStream closes the old one. blockOffsets holds
   * the current file's block table, blockCount its size, and loadIndex is the block being loaded.
   */
  static DataInputStream input;
  static int loadIndex;
  /**
   * Offset, from the start of the block data, that the stream has reached; loadLevelStep skips
   * from here to the next selected block.
   */
  static int offsetPos;
  static int blockCount;
  static int[] blockOffsets;
  /**
   * prevQueued is the key snapshot popped on this poll, and newlyPressed holds its bits that were
   * not in the previous one.
   */
  static int prevQueued;
  static int newlyPressed;
  /**
   * tapKeys holds, for one poll, keys pressed twice within four polls; lastTapKeys and tapTicks
   * track the first press.
   */
  static int tapKeys;
  static int lastTapKeys;
  static int tapTicks;
  /**
   * Keys currently down as seen by keyPressed and keyReleased; each change queues a copy.
   */
  static int heldKeys;
  /**
   * Device key states from getKeyStates on this poll and on the one before.
   */
  static int prevKeyStates;
  static int keyStates;
  /**
   * Ring of key snapshots, filled by key events and drained one per paint. One slot is always left
   * empty to tell a full ring from an empty one, so at most five snapshots wait.
   */
  private static int[] keyQueue = new int[6];
  private static int queueHead;
  private static int queueTail;
  /**
   * Filled from "/c". curveSin and curveCos cover a quarter turn, indexes 0 to 64, and sinScaled
   * and cosScaled fold any angle from 0 to 255 onto them, shifting the products right by 12.
   */
  static short[] curveTable = new short[33];
  static short[] curveCos = new short[65];
  static short[] curveSin = new short[65];
  static Random rng = new Random();
  /**
   * When musicOn is false, every sound is muted. lastMusicSlot is the last player started, which
   * hideNotify stops and the sound toggle silences.
   */
  static boolean musicOn;
  static boolean wasPlayingOnHide;
  static int lastMusicSlot;
  /**
   * Rope actor spawned by holdRope and drawn on top with drawOrder 99. paintActors releases it
   * once its frame 23 animation ends or the level is complete. ropeAngle uses the 256-step angle
   * units of sinScaled, and ropeStep moves it 5 per swing.
   */
  static Sprite ropeActor;
  static int ropeAngle;
  static int ropeStep;
  /**
   * Main menu rows: rowY gives each row's y, and rowLayout gives its x at five slide-in steps.
   * State 26 steps through the columns and state 7 uses the last one. A menu that is one entry
   * shorter starts at row 1.
   */
  static final int[] rowY =
  { 71, 93, 116, 139, 162, 184, 207 };
  static final int[][] rowLayout =
  { { 127, 130, 112, 114, 117 }, { 127, 131, 91, 95, 99 },
      { 127, 133, 74, 79, 85 }, { 127, 127, 71, 72, 73 },
      { 127, 118, 79, 70, 61 }, { 127, 112, 78, 64, 49 },
      { 127, 109, 72, 55, 37 } };
  /**
   * Menu entries as indexes into strings; handleMenuAction uses the same numbers as action codes.
   */
  static final int[] menuPause =
  { 8, 9, 10, 7, 5, 6 };
  static final int[] menuFull =
  { 0, 1, 3, 7, 4, 5, 6 };
  static final int[] menuShort =
  { 0, 3, 7, 4, 5, 6 };
  static final int[] menuDifficulty =
  { 13, 14, 15 };
  static final int[] menuSound =
  { 7 };
  /**
   * Label of the sound entry with its current on or off word, rebuilt whenever the setting
   * changes.
   */
  static String musicLabel;
  // The font's glyph frames follow this order of characters
  static final String fontChars = " !\"'&(),.0123456789:;?@ABCDEFGHIJKLMNOPQRSTUVWXYZ_`|%abcdefghijklmnopqrstuvwxyz/-\u00e0\u00e1\u00e2\u00e3\u00e4\u00e8\u00e9\u00ea\u00ec\u00ed\u00ee\u00f2\u00f3\u00f4\u00f5\u00f6\u00f9\u00fa\u00fb\u00fc\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00e7\u00ce\u00c8\u00c0\u00c9\u00d3\u00c3\u00f1\u00c7\u00ef{}[]^#~$\u00c1";
  /**
   * Positions of the digits, capital letters and small letters in fontChars, so drawGlyphs maps
   * them by offset without a search. glyphCount is the number of frames per text style.
   */
  static final int digitBase = fontChars.indexOf('0');
  static final int upperBase = fontChars.indexOf('A');
  static final int lowerBase = fontChars.indexOf('a');
  static final int glyphCount = fontChars.length();
  static SpriteSheet fontSheet;
  /**
   * Style of the text being drawn. Frame numbers are offset by style times glyphCount, style 1
   * lowers the text's case, and any style above 0 adds one pixel between glyphs.
   */
  static int textStyle;
  /**
   * When measuring is set, layoutText stores each line in wrappedLines instead of drawing it.
   * loadTexts uses this once to split the credits text into the lines state 6 scrolls.
   */
  static boolean measuring = false;
  static String[] wrappedLines = null;
  /**
   * Frame numbers of the line being drawn, one per character.
   */
  static short[] glyphCodes = new short[50];
  static int menuPhase;
  /**
   * Time before which confirm presses are ignored. It is set 500 ms ahead after a confirm so that
   * one press doesn't also act on the next screen.
   */
  static long inputLockUntil = 0L;
  /**
   * Slots of the loading bar, splash and fireworks assets; -1 until first resolved.
   */
  static int loadBarSlot = -1;
  static int splashSlot = -1;
  static int fireworkSlot = -1;
  /**
   * Fireworks effects, created on first use by drawFireworks and dropped by unloadLevel;
   * particleTimer spaces out their restarts.
   */
  static NoiseGenerator[] particles;
  static int particleTimer;
  /**
   * Index into messages of the box shown during play, -1 for none.
   */
  public static int messageIndex = -1;
  /**
   * Parts of the HUD that drawHud must repaint; see drawHud.
   */
  static int hudFlags;
  /**
   * Ad pages, read from "/ad" when state 31 starts and dropped when it ends. Entry 0 is the first
   * picture, and entries 5 and 6 are the arrows.
   */
  static byte[][] adPages;
  static Image adImage;
  static Image arrowLeft;
  static Image arrowRight;
  static int adPage;
  /**
   * Application properties read at startup. urlValues[i] is the link of ad page i, and a value of
   * "no" means the page has none.
   */
  static final String[] urlKeys =
  { "URL-LMNS", "URL-ASP2", "URL-PPTT", "URL-ACTION", "URL-OPERATOR" };
  static String[] urlValues = new String[5];
  /**
   * Progress of the current loader from 0 to 100. loadGlobalStep and loadLevelStep also use it to
   * pick their next step, so it must be set back to 0 before each new load.
   */
  static int loadPercent = 0;
  /**
   * Current screen, starting at 1 for the boot; changeState sets it and resets stateTicks.
   */
  static int gameState = 1;
  /**
   * Screen that the exit, help, sound and difficulty screens go back to.
   */
  static int returnState;
  /**
   * Paint calls since the last state change; the first paint in a state sees 1.
   */
  static int stateTicks = 0;
  static String hudMessage;
  static int menuCursor;
  static int savedCursor;
  /**
   * paintGraphics is the Graphics of the paint in progress, used by all text and box drawing;
   * painting keeps a nested paint from running.
   */
  static Graphics paintGraphics;
  static boolean painting;
  static boolean restartPending;
  static int helpPage;
  static boolean confirmRestart;
  /**
   * One player per "/sou" block, null when a block is empty or fails. Indexes 0 to 4 are MIDI and
   * count as music, and higher ones are WAV effects; bgmSlot and sfxSlot hold the last started of
   * each kind.
   */
  static Player[] musicPlayers;
  static int sfxSlot;
  static int bgmSlot;
  /**
   * State of the bars drawn by drawFade: slideDir 1 shrinks slideAmount by one per frame, -1 grows
   * it by two, and 0 holds it at 0.
   */
  static int slideAmount;
  static int slideDir;
  static boolean slideHold;

  /**
   * Reads entry idx of byte row tab, or of intTable when tab is negative; values from a byte row
   * come back sign-extended.
   */
  static int lookupByte(int idx, int tab)
  {
    return tab >= 0 ? byteTables[tab][idx] : intTable[idx];
  }

  /**
   * Creates the pool arrays and one Sprite per slot; resetActorList must still run to link them.
   */
  private static void initActors()
  {
    actors = new Sprite[39];
    nextIndex = new short[39];
    prevIndex = new short[39];
    sortNext = new short[39];
    actorSlots = new int[39];
    for (int i = 0; i < 39; actors[i] = new Sprite(), i++)
      ;
  }

  /**
   * Returns every actor to the free list in order 0 to 38, empties the active list and gives each
   * slot a fresh negative handle of -i - 64. The Sprite objects are reset, not recreated.
   */
  private static void resetActorList()
  {
    actorCount = 0;
    for (int i = 0; i < 39; i++)
    {
      nextIndex[i] = (short) (i + 1);
      prevIndex[i] = (short) (i - 1);
      actors[i].slot = -1;
      actors[i].reset();
      actorSlots[i] = (-i - 64);
    }

    prevIndex[0] = -1;
    nextIndex[38] = -1;
    activeHead = -1;
    freeHead = 0;
  }

  /**
   * Takes the free list's head and makes it live. For a record index it refuses when that record
   * already has an actor or its flag 2 is set, unless force is true. It also gives up when the
   * free list is empty or activate returns false. A linked actor is stored in actorLink and
   * started; an unlinked one gets its handle as dataIndex and isn't started. The new actor goes to
   * the front of the active list.
   */
  static Sprite allocActor(int linkSlot, boolean force)
  {
    short index;
    if ((index = (short) freeHead) < 0)
      return null;
    if ((linkSlot < 0) || force || ((actorLink[linkSlot] < 0) && !hasFlag(linkSlot, 2)))
    {
      if (actors[index].activate(index, linkSlot))
      {
        if (linkSlot >= 0)
          actorLink[linkSlot] = index;
        else
          linkSlot = actors[index].dataIndex = actorSlots[index];
        freeHead = nextIndex[index];
        if (freeHead >= 0)
          prevIndex[freeHead] = -1;
        nextIndex[index] = (short) activeHead;
        if (activeHead >= 0)
          prevIndex[activeHead] = index;
        activeHead = index;
        actorCount += 1;
        if (linkSlot >= 0)
          actors[index].start();
        return actors[index];
      }
    }
    return null;
  }

  /**
   * Reverses allocActor when the Sprite agrees to deactivate. The record link is cleared or the
   * handle aged by 64, the actor is unlinked from the active list, and it is pushed onto the front
   * of the free list. Returns null when deactivation is refused.
   */
  static Sprite freeActor(int slot)
  {
    if (actors[slot].deactivate())
    {
      int dataIndex;
      if ((dataIndex = actors[slot].dataIndex) >= 0)
        actorLink[dataIndex] = -1;
      else
        actorSlots[slot] -= 64;
      if (prevIndex[slot] >= 0)
        nextIndex[prevIndex[slot]] = nextIndex[slot];
      else
        activeHead = nextIndex[slot];
      if (nextIndex[slot] >= 0)
        prevIndex[nextIndex[slot]] = prevIndex[slot];
      prevIndex[slot] = -1;
      nextIndex[slot] = (short) freeHead;
      if (freeHead >= 0)
        prevIndex[freeHead] = (short) slot;
      freeHead = slot;
      actorCount -= 1;
      return actors[slot];
    }
    return null;
  }

  /**
   * A non-negative value is a level record index and returns actorLink's entry. A negative value
   * is a handle, valid only while it equals the current handle of the slot it maps to. Returns -1
   * when neither finds a live actor.
   */
  static int getActorIndex(int slot)
  {
    if (slot >= 0)
      return actorLink[slot];
    int index = -slot & 0x3F;
    if (slot == actorSlots[index])
      return index;
    return -1;
  }

  /**
   * Returns the live actor for a record or handle. A record without an actor is spawned with
   * force, which bypasses the link and flag 2 checks, and then saveField(2) is called on it. A
   * handle without an actor gives null.
   */
  static Sprite getOrCreateActor(int type)
  {
    int slot;
    if ((slot = getActorIndex(type)) < 0)
    {
      if (type >= 0)
      {
        Sprite actor;
        (actor = allocActor(type, true)).saveField(2);
        return actor;
      }
      return null;
    }
    return actors[slot];
  }

  /**
   * Creates the wrapping tile buffer; the splash, loading and ad screens also use it as a plain
   * scratch image.
   */
  private static void initFrameBuffer()
  {
    bufWidth = 264;
    bufHeight = 360;
    frameBuffer = Image.createImage(bufWidth, bufHeight);
    bufGraphics = frameBuffer.getGraphics();
  }

  /**
   * Drops the current map's layers and empties the tile undo log.
   */
  private static void clearTileData()
  {
    layerWidths = null;
    layerHeights = null;
    layerPixW = null;
    layerPixH = null;
    Sprite.collisionLayer = null;
    layerData = null;
    layerSheets = null;
    undoBase = 0;
    undoTop = 0;
  }

  // Redraws only the tile rows and columns that scrolled into view
  private static void updateScrollDirty(int cameraX, int cameraY)
  {
    // Compares the tile range in view with the range in the buffer and repaints only the strip
    // that differs on each axis. For example, moving the camera from x 100 to 130 shifts the
    // columns from 4..14 to 5..15, so only column 15 is repainted, over the new row range. Both
    // strips use the new ranges, so a diagonal move also covers the corner.
    boolean needRedraw = redrawAll;
    redrawAll = false;
    int tileX0 = cameraX / 24;
    int tileX1 = tileX0 + 10;
    int tileY0 = cameraY / 24;
    int tileY1 = tileY0 + 12;
    if (needRedraw)
    {
      redrawTiles(tileX0, tileY0, tileX1, tileY1);
      dirtyX0 = tileX0;
      dirtyY0 = tileY0;
      dirtyX1 = tileX1;
      dirtyY1 = tileY1;
    }
    if ((dirtyX0 != tileX0) || (dirtyX1 != tileX1))
    {
      int p1;
      int p2;
      if (dirtyX0 < tileX0)
      {
        p1 = dirtyX1 + 1;
        p2 = tileX1;
      }
      else
      {
        p1 = tileX0;
        p2 = dirtyX0 - 1;
      }
      redrawTiles(p1, tileY0, p2, tileY1);
      dirtyX0 = tileX0;
      dirtyX1 = tileX1;
    }
    if ((dirtyY0 != tileY0) || (dirtyY1 != tileY1))
    {
      int p1;
      int p2;
      if (dirtyY0 < tileY0)
      {
        p1 = dirtyY1 + 1;
        p2 = tileY1;
      }
      else
      {
        p1 = tileY0;
        p2 = dirtyY0 - 1;
      }
      redrawTiles(tileX0, p1, tileX1, p2);
      dirtyY0 = tileY0;
      dirtyY1 = tileY1;
    }
  }

  /**
   * Writes one tile and logs its old value so a later restart can put it back. Writing the value
   * already there does nothing and logs nothing. Layer 2 is never drawn, so it skips the repaint;
   * other layers repaint just that tile when it lies in the buffered range.
   */
  static void setTile(int layerIdx, int x, int y, int tileValue)
  {
    int idx = y * layerWidths[layerIdx] + x;
    byte oldTile;
    if ((oldTile = layerData[layerIdx][idx]) == tileValue)
      return;
    undoLog[(undoTop + 0)] = layerIdx;
    undoLog[(undoTop + 1)] = x;
    undoLog[(undoTop + 2)] = y;
    undoLog[(undoTop + 3)] = oldTile;
    undoTop += 4;
    layerData[layerIdx][idx] = (byte) tileValue;
    if (layerIdx == 2)
      return;
    if ((dirtyX0 <= x) && (x <= dirtyX1) && (dirtyY0 <= y) && (y <= dirtyY1))
      redrawTiles(x, y, x, y);
  }

  /**
   * Walks the log newest first, so a tile changed several times ends at the value it had before
   * its first logged change, then drops the reverted entries.
   */
  private static void undoTileChanges()
  {
    for (int i = undoTop - 4; i >= undoBase; i -= 4)
    {
      int layer = undoLog[(i + 0)];
      int index = undoLog[(i + 2)] * layerWidths[layer] + undoLog[(i + 1)];
      layerData[layer][index] = (byte) undoLog[(i + 3)];
    }
    undoTop = undoBase;
  }

  // The frame buffer wraps around, so the view may be split into up to four parts
  private static void paintScroll(Graphics graphics, int x, int y)
  {
    // Copies the visible 240 by 282 area out of the wrapping buffer. When the right edge wraps,
    // the view splits: at x 200, buffer columns 200 to 263 give the first 64 pixels and columns 0
    // to 175 the other 176. A wrap on both axes needs four copies.
    if (!hasMap)
    {
      graphics.setColor(0);
      graphics.setClip(0, 0, 240, 282);
      graphics.fillRect(0, 0, 240, 282);
      return;
    }
    int srcX1 = x % bufWidth;
    int srcY1 = y % bufHeight;
    int srcX2 = (x + 240) % bufWidth;
    int srcY2 = (y + 282) % bufHeight;
    if (srcX2 > srcX1)
    {
      if (srcY2 > srcY1)
        drawFrameRegion(graphics, srcX1, srcY1, 240, 282, 0, 0);
      else
      {
        drawFrameRegion(graphics, srcX1, srcY1, 240, 282 - srcY2, 0, 0);
        drawFrameRegion(graphics, srcX1, 0, 240, srcY2, 0, 282 - srcY2);
      }
    }
    else if (srcY2 > srcY1)
    {
      drawFrameRegion(graphics, srcX1, srcY1, 240 - srcX2, 282, 0, 0);
      drawFrameRegion(graphics, 0, srcY1, srcX2, 282, 240 - srcX2, 0);
    }
    else
    {
      drawFrameRegion(graphics, srcX1, srcY1, 240 - srcX2, 282 - srcY2, 0, 0);
      drawFrameRegion(graphics, srcX1, 0, 240 - srcX2, srcY2, 0, 282 - srcY2);
      drawFrameRegion(graphics, 0, srcY1, srcX2, 282 - srcY2, 240 - srcX2, 0);
      drawFrameRegion(graphics, 0, 0, srcX2, srcY2, 240 - srcX2, 282 - srcY2);
    }
  }

  /**
   * Clips to the destination area and draws the whole buffer shifted so the wanted source area
   * lands there; 20 is Graphics.TOP | Graphics.LEFT.
   */
  private static void drawFrameRegion(Graphics graphics, int srcX, int srcY, int w, int h, int dstX, int dstY)
  {
    graphics.setClip(dstX, dstY, w, h);
    graphics.drawImage(frameBuffer, dstX - srcX, dstY - srcY, 20);
  }

  /**
   * Repaints the given inclusive tile range into the buffer, first clipped to layer 0's size. Each
   * cell is clipped to its 24 by 24 square so a frame can't spill onto its neighbours. Layers are
   * drawn in order, so later ones cover earlier ones, and layer 2 is skipped. Positions wrap at
   * the buffer edges in the same way paintScroll reads them.
   */
  private static void redrawTiles(int x0, int y0, int x1, int y1)
  {
    if (x0 < 0)
      x0 = 0;
    if (y0 < 0)
      y0 = 0;
    if (x1 >= layerWidths[0])
      x1 = layerWidths[0] - 1;
    if (y1 >= layerHeights[0])
      y1 = layerHeights[0] - 1;
    int py = y0 * 24 % bufHeight;
    for (int y = y0; y <= y1; y++)
    {
      int px = x0 * 24 % bufWidth;
      for (int x = x0; x <= x1; x++)
      {
        bufGraphics.setClip(px, py, 24, 24);
        for (int layer = 0; layer < layerCount; layer++)
        {
          if (layer != 2)
          {
            int idx = layerWidths[layer] * y + x;
            int tileVal = layerData[layer][idx] & 0xFF;
            int flip = 0;
            if ((tileVal & 0x80) != 0)
              flip = 2;
            int frame;
            if ((frame = tileVal & 0x7F) != 127)
              tileSheets[layerSheets[layer]].drawFrame(bufGraphics, frame, px, py, flip, 20);
          }
        }
        px += 24;
        if (px >= bufWidth)
          px -= bufWidth;
      }
      py += 24;
      if (py >= bufHeight)
        py -= bufHeight;
    }
  }

  /**
   * Returns the first group that lists tileId among its members, or -1.
   */
  static int findTileGroup(int tileId)
  {
    for (int i = 0; i < groupCount; i++)
    {
      for (int j = 0; j < groupSize[i]; j++)
      {
        if (groupMembers[i][j] == tileId)
          return i;
      }
    }
    return -1;
  }

  /**
   * Starts the current group. It first clears scriptIndex on every live actor so that only members
   * run scripts. It then finds or spawns each member, stops the player if the player is one, and
   * gives each member its place in the group and its first script step. groupStep is 0 during that
   * first step and 1 afterwards. The group waits for input unless bit 0 of cameraTarget's field 18
   * is set.
   */
  private static void beginGroupScript()
  {
    for (int i = activeHead; i >= 0; i = nextIndex[i])
      actors[i].scriptIndex = -1;
    groupStep = 0;
    groupTick = 0;
    hudMessage = null;
    for (int i = 0; i < groupSize[curGroup]; i++)
    {
      Sprite actor = getOrCreateActor(groupMembers[curGroup][i]);
      if (actor == Sprite.player)
      {
        actor.standStill();
        actor.dropHeld();
      }
      actor.scriptIndex = i;
      actor.scriptOffset = 0;
      actor.runScript();
    }
    groupStep = 1;
    groupTick = 3;
    if ((cameraTarget.readField(18) & 1) == 0)
      waitingInput = true;
  }

  /**
   * Ends the group. The trigger record's actor, if live, is released, the player is stopped if it
   * was scripted, and the HUD is marked for a full redraw.
   */
  private static void endGroupScript()
  {
    curGroup = -1;
    groupStep = -1;
    short slot;
    if ((slot = actorLink[triggerIndex]) >= 0)
      actors[slot].release(false);
    triggerIndex = -1;
    cameraTarget = null;
    waitingInput = false;
    hudMessage = null;
    if (Sprite.player.scriptIndex >= 0)
      Sprite.player.forceStop();
    hudFlags = 4369;
  }

  /**
   * Runs whole updates without painting until the current group ends, so a scripted sequence can
   * be skipped in one go.
   */
  private static void runUntilIdle()
  {
    while ((curGroup >= 0) && (groupStep >= 0))
      updateGame();
  }

  /**
   * Removes any clamp and any override of the camera target.
   */
  private static void resetCamera()
  {
    clampLeft = 0;
    clampRight = Integer.MAX_VALUE;
    minXDist = 0;
    minYDist = 0;
    minXPos = -1;
    minYPos = -1;
  }

  /**
   * Keeps xPos when dist is lower than any distance given this frame; updateCamera resets the
   * record after using it.
   */
  static void trackX(int xPos, int dist)
  {
    if (dist < minXDist)
    {
      minXDist = dist;
      minXPos = xPos;
    }
  }

  static void trackY(int yPos, int dist)
  {
    if (dist < minYDist)
    {
      minYDist = dist;
      minYPos = yPos;
    }
  }

  /**
   * Centres the view on the player, whose position is in 1/256 pixels, plus Sprite's offsets, or
   * on an override from trackX or trackY, and clamps it inside layer 0. Smooth mode moves by the
   * remaining gap plus the old speed, divided by 4: from camX 0 toward 100 that is 25, capped at
   * 16 on x only. Integer division can leave the camera up to three pixels short. A finished level
   * snaps instead of easing.
   */
  static void updateCamera(boolean smooth)
  {
    int targetX = minXDist < 0 ? minXPos : (Sprite.player.posX >> 8) + Sprite.cameraOffsetX;
    int centerY = minYDist < 0 ? minYPos : (Sprite.player.posY >> 8) + Sprite.cameraOffsetY;

    targetX -= 120;
    if (targetX < 0)
      targetX = 0;
    if (targetX >= layerPixW[0] - 240)
      targetX = layerPixW[0] - 240 - 1;
    int targetY;
    if ((targetY = centerY - 141) < 0)
      targetY = 0;
    if (targetY >= layerPixH[0] - 282)
      targetY = layerPixH[0] - 282 - 1;
    if (smooth && !levelComplete)
    {
      velCamX = targetX - camX + velCamX;
      velCamY = targetY - camY + velCamY;
      velCamX /= 4;
      velCamY /= 4;
      if (velCamX < -16)
        velCamX = -16;
      if (velCamX > 16)
        velCamX = 16;
      camX += velCamX;
      camY += velCamY;
    }
    else
    {
      camX = targetX;
      camY = targetY;
      velCamX = 0;
      velCamY = 0;
    }
    // The clamps act on the view centre, and each applies only once before it is reset.
    if (camX + 120 < clampLeft)
    {
      camX = (clampLeft - 120);
      clampLeft = 0;
    }
    if (camX + 120 > clampRight)
    {
      camX = (clampRight - 120);
      clampRight = Integer.MAX_VALUE;
    }
    // Shaking moves the view vertically after clamping, and the result is then kept inside the map
    // again.
    if (shakeOn)
    {
      shakeOn = --shakeTicks >= 0;
      shakeStep = -shakeStep;
      camY += shakeStep;
      if (camY < 0)
        camY = 0;
      if (camY >= layerPixH[0] - 282)
        camY = layerPixH[0] - 282 - 1;
    }
    viewRect[0] = (short) camX;
    viewRect[1] = (short) camY;
    viewRect[2] = (short) (camX + 240);
    viewRect[3] = (short) (camY + 282);
    viewCenterX = (camX + 120);
    viewCenterY = (camY + 141);
    minXDist = 0;
    minYDist = 0;
    minXPos = -1;
    minYPos = -1;
  }

  /**
   * Makes the current state the checkpoint. Each live actor runs saveField(2) and then stores its
   * flags masked by 0x300000FF in field 2. The records are copied to checkpointData, and undoBase
   * moves up so that later undos stop here.
   */
  static void saveState()
  {
    for (int i = activeHead; i >= 0; i = nextIndex[i])
    {
      actors[i].saveField(2);
      actors[i].writeField(2, actors[i].flags & 0x300000FF);
    }
    System.arraycopy(levelData, 0, checkpointData, 0, levelData.length);
    undoBase = undoTop;
    savedKills = Sprite.kills;
    savedDeaths = Sprite.deaths;
    savedHits = Sprite.hits;
  }

  /**
   * Rebuilds the level as first loaded. undoBase is zeroed before undoing so that every logged
   * tile change is reverted, not only those since the checkpoint. With no lives left, lives
   * restart from the difficulty's value and kills from 0; otherwise both return to their values
   * when the level loaded. saveState then makes this the checkpoint, and startFromCheckpoint must
   * follow to respawn actors.
   */
  private static void restartLevel()
  {
    resetActorList();
    System.arraycopy(initialData, 0, levelData, 0, levelData.length);
    undoBase = 0;
    undoTileChanges();
    if (Sprite.lives <= 0)
    {
      Sprite.lives = startLives[difficulty];
      Sprite.kills = 0;
    }
    else
    {
      Sprite.kills = carriedKills;
      Sprite.lives = carriedLives;
    }
    Sprite.deaths = 0;
    Sprite.hits = 0;
    saveState();
    startTime = System.currentTimeMillis();
  }

  /**
   * Resets play to the last checkpoint. It copies the checkpoint records back, undoes tile changes
   * made since then, restores the counters and clears the group, message, flash, shake and slide
   * state. Each record's visibility mask is rebuilt from its stored box, and then one updateGame
   * spawns what the view covers and places the camera.
   */
  private static void startFromCheckpoint()
  {
    resetActorList();
    System.arraycopy(checkpointData, 0, levelData, 0, levelData.length);
    undoTileChanges();
    Sprite.kills = savedKills;
    Sprite.deaths = savedDeaths;
    Sprite.hits = savedHits;
    Sprite.clearStatics();
    Sprite.player = null;
    frameCounter = 0;
    levelComplete = false;
    hudMessage = null;
    flashTimer = 0;
    curGroup = -1;
    groupStep = -1;
    triggerIndex = -1;
    cameraTarget = null;
    waitingInput = false;
    slideDir = 0;
    for (int i = 0; i < levelActorCount; i++)
    {
      actorLink[i] = -1;
      readActorBox(i, Sprite.tempBox);
      actorMasks[i] = computeVisibleMask(Sprite.tempBox);
    }
    hasMap = true;
    redrawAll = true;
    hudFlags = 4369;
    viewOffsetY = 38;
    shakeOn = false;
    shakeTicks = 0;
    shakeStep = 4;
    clearMessage();
    Sprite.prepareLevel();
    resetCamera();
    updateGame();
    System.gc();
  }

  /**
   * One game frame. Every live actor animates; members of a running group run their script step,
   * and the others take their normal tick. The group then advances, record actors are spawned and
   * freed against the view, and the camera and buffer move. Records with flag 0x4 stay live
   * anywhere and flag 0x2 blocks spawning by view. Other records spawn when their stored box meets
   * the view and are freed once the live actor's bounds leave it.
   */
  private static void updateGame()
  {
    boolean scripted = (groupStep >= 0) && (curGroup >= 0);
    // While a group runs and waits for the player, queued input is thrown away every frame.
    if (scripted && waitingInput)
      clearInput();
    for (int i = activeHead; i >= 0; i = savedNext)
    {
      savedNext = nextIndex[i];
      Sprite actor;
      (actor = actors[i]).advanceAnim();
      if (scripted && (actor.scriptIndex >= 0))
        actor.runScript();
      else
      {
        actor.tickSubstate();
        inputLocked = false;
      }
    }
    // A group that is chosen but not begun (groupStep -1) begins here; a running one ends once
    // groupStep reaches its length.
    if (curGroup >= 0)
    {
      if (groupStep < 0)
        beginGroupScript();
      else
      {
        groupTick += 3;
        groupStep++;
        if (groupStep >= groupLength[curGroup])
          endGroupScript();
      }
    }
    long visMask = computeVisibleMask(viewRect);
    for (int i = 0; i < levelActorCount; i++)
    {
      int offset = actorOffsets[i] + 2;
      int flags = levelData[offset] << 8 | levelData[(offset + 1)] & 0xFF;
      short slot;
      if ((slot = actorLink[i]) < 0)
      {
        if (((flags & 0x4) != 0) || (((flags & 0x2) == 0) && ((actorMasks[i] & visMask) != 0L)
            && intersects(viewRect, readActorBox(i, Sprite.tempBox))))
        {
          allocActor(i, false);
        }
      }
      else
      {
        Sprite actor;
        if (((flags & 0x4) == 0)
            && (((actorMasks[i] & visMask) == 0L) || !intersects(viewRect, actors[slot].bounds))
            && ((actor = freeActor(slot)) != null))
        {
          actor.reset();
        }
      }
    }
    // -5 lets the target win over the player, but a lower distance passed by an actor this frame
    // still wins.
    if ((cameraTarget != null) && waitingInput)
    {
      trackX(cameraTarget.posX >> 8, -5);
      trackY(cameraTarget.posY >> 8, -5);
    }
    updateCamera(true);
    updateScrollDirty(camX, camY);
    frameCounter++;
    // flashTimer counts up only after something else has set it positive.
    if ((flashTimer > 0) && (++flashTimer > 30))
      flashTimer = 0;
  }

  /**
   * Moves to the next level and saves progress. Past the last level it wraps to 0 and marks every
   * level as reached. Otherwise bestLevel rises to the new level's number counted from 1: with 12
   * levels, finishing index 10 gives currentLevel 11 and bestLevel 12.
   */
  private static void advanceLevel()
  {
    currentLevel++;
    if (currentLevel == entryCount)
    {
      if (bestLevel < entryCount)
        bestLevel = entryCount;
      lastLevel = 0;
      currentLevel = 0;
    }
    else
    {
      if (bestLevel < currentLevel + 1)
        bestLevel = (currentLevel + 1);
      lastLevel = currentLevel;
    }
    saveProgress();
  }

  /**
   * Shakes the view for the next five camera updates: shakeTicks counts down from 4, and shaking
   * stops after the update that takes it below 0.
   */
  static void triggerShake()
  {
    shakeOn = true;
    shakeTicks = 4;
  }

  /**
   * Links visible actors into a chain sorted by ascending drawOrder, placing each new actor before
   * others of equal order. It then draws the scrolled tiles, followed by the actors in chain
   * order.
   */
  private static void paintActors(Graphics graphics)
  {
    // Insertion sort of visible actors by draw order
    int head = -1;
    for (int i = activeHead; i >= 0; i = nextIndex[i])
    {
      int order;
      if (((order = actors[i].drawOrder) >= 0) && ((actors[i].flags & 0x3FFFFFFF & 0x8) == 8))
      {
        int cur = head;
        int prev = -1;
        for (; (cur >= 0) && (actors[cur].drawOrder < order); cur = sortNext[cur])
          prev = cur;
        if (prev < 0)
          head = i;
        else
          sortNext[prev] = (short) i;
        sortNext[i] = (short) cur;
      }
    }
    paintScroll(graphics, camX, camY);
    for (; head >= 0; head = sortNext[head])
      actors[head].paint(graphics);
    savedNext = head;
    // The rope goes away when the level completes, or once its frame 23 animation, started by
    // holdRope on release, reaches its last frame.
    if ((ropeActor != null) && (levelComplete || ((ropeActor.frame == 23) && (ropeActor.atLastFrame))))
    {
      ropeActor.release(false);
      ropeActor = null;
    }
  }

  /**
   * Reads record idx's box as four big-endian shorts starting at byte 10 into out, and returns out
   * so it can go straight to intersects.
   */
  static short[] readActorBox(int idx, short[] out)
  {
    int offset = actorOffsets[idx] + 10;
    out[0] = (short) (levelData[(offset + 0)] << 8 | levelData[(offset + 1)] & 0xFF);
    out[1] = (short) (levelData[(offset + 2)] << 8 | levelData[(offset + 3)] & 0xFF);
    out[2] = (short) (levelData[(offset + 4)] << 8 | levelData[(offset + 5)] & 0xFF);
    out[3] = (short) (levelData[(offset + 6)] << 8 | levelData[(offset + 7)] & 0xFF);
    return out;
  }

  /**
   * Tests whether all bits of mask are set. It checks the live actor's flags when the record has
   * one, and otherwise the 16-bit flags in the record, where only the mask bits within 0x300000FF
   * count.
   */
  static boolean hasFlag(int idx, int mask)
  {
    int linked;
    if ((linked = getActorIndex(idx)) < 0)
    {
      int offset = actorOffsets[idx] + 2;
      int flags = levelData[offset] << 8 | levelData[(offset + 1)] & 0xFF;
      if ((flags & (mask & 0x300000FF)) == (mask & 0x300000FF))
        return true;
      return false;
    }
    if ((actors[linked].flags & 0x3FFFFFFF & mask) == (mask & 0x3FFFFFFF))
      return true;
    return false;
  }

  // One bit per 512x512 pixel cell covered by the rectangle
  static long computeVisibleMask(short[] view)
  {
    // Cells are 512 pixels square, numbered row by row with rowWidth cells to a row, and clamped
    // to layer 0. A 1992 by 984 map has 4 by 2 cells; a view from x 600 to 840 and y 100 to 382
    // lies in column 1 of row 0, which gives mask 2. A map can have at most 64 cells for the bits
    // to fit.
    long mask = 0L;
    int maxCellX = layerPixW[0] - 1 >> 9;
    int maxCellY = layerPixH[0] - 1 >> 9;
    int cellX2;
    if ((cellX2 = view[2] >> 9) > maxCellX)
      cellX2 = maxCellX;
    int cellY2;
    if ((cellY2 = view[3] >> 9) > maxCellY)
      cellY2 = maxCellY;
    int cellY1;
    if ((cellY1 = view[1] >> 9) < 0)
      cellY1 = 0;
    int cellX1;
    if ((cellX1 = view[0] >> 9) < 0)
      cellX1 = 0;
    int rowWidth = maxCellX + 1;
    if ((levelFlags & 0x40) != 0)
    {
      cellY2 = 0;
      cellY1 = 0;
    }
    long bit = 1L << cellY1 * rowWidth;
    int y = cellY1;
    while (y <= cellY2)
    {
      for (int x = cellX1; x <= cellX2; x++)
        mask |= bit << x;
      y++;
      bit <<= rowWidth;
    }
    return mask;
  }

  /**
   * Reads the MIDlet-Vendor property through the MIDlet instance and uses full-screen mode only
   * when it contains one particular vendor name.
   */
  public GameMain()
  {
    super(false);
    String vendor;
    gameloftVendor = ((vendor = GloftOPSS.instance.getAppProperty("MIDlet-Vendor")) != null)
        && (vendor.indexOf("Gameloft") >= 0);
    setFullScreenMode(gameloftVendor);
  }

  /**
   * The pool and the frame buffer must exist before the thread starts painting; the first paint,
   * in state 1, loads the texts and sounds.
   */
  final void startGame()
  {
    initActors();
    initFrameBuffer();
    loadPercent = 0;
    gameState = 1;
    new Thread(this).start();
  }

  /**
   * Exiting takes two calls. The first only asks run's loop to stop, and run calls this again once
   * it has, which tells the MIDlet to be destroyed.
   */
  private static void exitGame()
  {
    if (!exitRequested)
    {
      exitRequested = true;
      return;
    }
    GloftOPSS.instance.notifyDestroyed();
  }

  /**
   * Paints and services one frame, then waits until 80 ms have passed since the previous frame. A
   * frame over 75 ms moves the reference time back by its overrun past 75, so a 100 ms frame
   * doesn't wait at all. In state 9 the wait is skipped, so level loading runs one step per frame
   * as fast as it can. The wait also ends if the clock goes backwards.
   */
  public final void run()
  {
    long lastTime = System.currentTimeMillis();
    while (!exitRequested)
    {
      if (paused)
      {
        Thread.yield();
      }
      else
      {
        repaint();
        serviceRepaints();
        long frameMs = System.currentTimeMillis() - lastTime;
        if (gameState == 9)
          frameMs = 80L;
        if (frameMs > 75L)
          lastTime -= frameMs - 80L + 5L;
        Thread.yield();
        while ((gameState != 9) && (frameMs >= 0L)
            && (System.currentTimeMillis() - lastTime < 80L)
            && (System.currentTimeMillis() >= lastTime))
        {
          Thread.yield();
        }
        lastTime = System.currentTimeMillis();
      }
    }
    exitGame();
  }

  /**
   * Loads or saves five bytes in the first record of store "r": lives, difficulty, bestLevel,
   * lastLevel and moreGamesSeen. The store is created if needed. Loading sets defaults first, so a
   * missing record or a failed read leaves them in place. Each value is stored as one signed byte.
   * Errors are ignored, and the store is closed either way.
   */
  private static void accessRecordStore(boolean save)
  {
    RecordStore store = null;
    if (!save)
    {
      difficulty = 0;
      moreGamesSeen = false;
      bestLevel = 1;
      lastLevel = 0;
    }
    try
    {
      store = RecordStore.openRecordStore("r", true);
      RecordEnumeration enumeration = store.enumerateRecords(null, null, false);
      if (save)
      {
        byte[] data;
        (data = new byte[5])[0] = (byte) Sprite.lives;
        data[1] = (byte) difficulty;
        data[2] = (byte) bestLevel;
        data[3] = (byte) lastLevel;
        data[4] = (byte) (moreGamesSeen ? 1 : 0);
        if (enumeration.hasNextElement())
          store.setRecord(enumeration.nextRecordId(), data, 0, 5);
        else
          store.addRecord(data, 0, 5);
      }
      else if (enumeration.hasNextElement())
      {
        byte[] data;
        Sprite.lives = (data = store.getRecord(enumeration.nextRecordId()))[0];
        difficulty = data[1];
        bestLevel = data[2];
        lastLevel = data[3];
        moreGamesSeen = data[4] == 1;
      }
      enumeration.destroy();
    }
    catch (Exception e)
    {
    }
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception e2)
    {
    }
  }

  private static void saveProgress()
  {
    accessRecordStore(true);
  }

  private static void loadProgress()
  {
    accessRecordStore(false);
  }

  /**
   * Closes the current stream and forgets its block table before taking the new one; passing null
   * just closes.
   */
  private static void setStream(DataInputStream stream)
      throws Exception
  {
    if (input != null)
    {
      blockOffsets = null;
      input.close();
    }
    input = stream;
  }

  /**
   * Reads a file's header, a short count and then that many ints, as block end offsets.
   * blockOffsets[0] is 0, so block i spans blockOffsets[i] to blockOffsets[i + 1], counted from
   * the end of the header.
   */
  private static void readOffsets()
      throws Exception
  {
    offsetPos = 0;
    loadIndex = 0;
    blockCount = readShort();
    blockOffsets = new int[blockCount + 1];
    blockOffsets[0] = 0;
    for (int i = 1; i < blockCount + 1; i++)
    {
      blockOffsets[i] = readInt();
    }
  }

  /**
   * Callers pass differences of block offsets. Reaching the end of the stream counts the rest as
   * skipped, so the loop always ends.
   */
  private static void skipBytes(long bytes)
      throws Exception
  {
    // skip may pass over fewer bytes than asked; a byte read moves on where it passes none
    for (long skipped; bytes > 0L; bytes -= skipped)
      if ((skipped = input.skip(bytes)) <= 0L)
        skipped = input.read() < 0 ? bytes : 1L;
  }

  static byte readByte()
      throws Exception
  {
    return input.readByte();
  }

  static void readFully(byte[] buffer)
      throws Exception
  {
    input.readFully(buffer);
  }

  static short readShort()
      throws Exception
  {
    return input.readShort();
  }

  /**
   * Joins two bytes into a big-endian short; the low byte is masked so its sign doesn't spread.
   */
  static short makeShort(byte high, byte low)
  {
    return (short) (high << 8 | low & 0xFF);
  }

  static int readInt()
      throws Exception
  {
    return input.readInt();
  }

  private static long readLong()
      throws Exception
  {
    return input.readLong();
  }

  /**
   * Drops all queued and derived key state. The device keyStates stay until the next poll unless
   * the caller zeroes them.
   */
  private static void clearInput()
  {
    prevQueued = 0;
    newlyPressed = 0;
    tapKeys = 0;
    lastTapKeys = 0;
    tapTicks = 0;
    heldKeys = 0;
    for (int i = 0; i < 6; i++)
      keyQueue[i] = 0;
    queueTail = 0;
    queueHead = 0;
  }

  /**
   * Adds a snapshot of the held keys. When five snapshots are already waiting, it drops this one
   * and returns false.
   */
  private static boolean queueKey(int keys)
  {
    if ((queueHead + 1) % 6 == queueTail)
      return false;
    keyQueue[queueHead] = keys;
    queueHead = ((queueHead + 1) % 6);
    return true;
  }

  /**
   * With nothing queued it returns the keys still held, so a held key stays in prevQueued.
   */
  private static int popKey()
  {
    if (queueHead == queueTail)
      return heldKeys;
    int key = keyQueue[queueTail];
    queueTail = ((queueTail + 1) % 6);
    return key;
  }

  /**
   * Runs once per paint and takes one queued snapshot, so presses and releases between frames are
   * each seen on a poll of their own. The same keys newly pressed again within four polls set
   * tapKeys for one poll: press at poll 10, release, press again at poll 12, and tapTicks is 2.
   * While inputLocked is set, everything is cleared and the queue isn't read.
   */
  private static void pollInput()
  {
    prevKeyStates = keyStates;
    if (null != GloftOPSS.gameScreen)
    {
      keyStates = GloftOPSS.gameScreen.getKeyStates();
      if (inputLocked)
      {
        clearInput();
        keyStates = 0;
        return;
      }
    }
    int keys = popKey();
    newlyPressed = (~prevQueued & keys);
    prevQueued = keys;
    tapTicks += 1;
    if (newlyPressed != 0)
    {
      if ((lastTapKeys != 0) && (tapTicks < 4) && (lastTapKeys == newlyPressed))
      {
        tapKeys = newlyPressed;
        lastTapKeys = 0;
      }
      else
      {
        tapTicks = 0;
        tapKeys = 0;
        lastTapKeys = newlyPressed;
      }
    }
    else if (tapKeys != 0)
    {
      tapKeys = 0;
    }
  }

  /**
   * Reports a key as down. It is false while a group runs, and otherwise true when the key is in
   * the latest queued snapshot or held on the device on both this poll and the previous one. Menus
   * use it for movement, which therefore repeats every frame while held.
   */
  static boolean wasPressed(int key)
  {
    if ((groupStep >= 0) && (curGroup >= 0))
      return false;
    boolean result = false;
    if (((key | 0x1) != 0) || ((key | 0x8) != 0) || ((key | 0x4000) != 0) || ((key | 0x200) != 0)
        || ((key | 0x1000) != 0) || ((key | 0x2000) != 0))
    {
      result = (prevQueued & key) != 0;
    }
    if (((keyStates & key) != 0) && ((prevKeyStates & key) != 0))
      result = true;
    return result;
  }

  private static boolean hasAnyInput()
  {
    if (newlyPressed != 0)
      return true;
    return false;
  }

  /**
   * Reports a key as newly pressed in the latest snapshot or currently held on the device; screens
   * use it for their confirm and back keys.
   */
  static boolean isHeld(int key)
  {
    if ((groupStep >= 0) && (curGroup >= 0) && ((key | 0x24) == 0))
      return false;
    boolean result = false;
    if (((key | 0x1) != 0) || ((key | 0x8) != 0) || ((key | 0x4000) != 0) || ((key | 0x200) != 0)
        || ((key | 0x1000) != 0) || ((key | 0x2000) != 0))
    {
      result = (newlyPressed & key) != 0;
    }
    if ((keyStates & key) != 0)
      result = true;
    return result;
  }

  /**
   * Clears bits from the held set and queues the result, so the queued input sees the key as
   * released until it is pressed again.
   */
  static void releaseKey(int key)
  {
    heldKeys &= ~key;
    queueKey(heldKeys);
  }

  /**
   * Presses that map to 2, 64, 4, 32 or 256, GameCanvas's UP, DOWN, LEFT, RIGHT and FIRE key-state
   * bits, aren't queued; those keys reach the game through getKeyStates.
   */
  protected final void keyPressed(int keyCode)
  {
    int key;
    if (((key = mapKeyCode(keyCode)) == 2) || (key == 64) || (key == 4) || (key == 32) || (key == 8448)
        || (key == 256))
    {
      return;
    }
    heldKeys |= key;
    queueKey(heldKeys);
  }

  protected final void keyReleased(int keyCode)
  {
    heldKeys &= ~mapKeyCode(keyCode);
    queueKey(heldKeys);
  }

  /**
   * Maps raw key codes onto the bit values used everywhere else. 48 to 57 are the Canvas KEY_NUM0
   * to KEY_NUM9 codes, so keys 2, 4, 5, 6 and 8 share bits with the negative and small codes. Any
   * other code gives 0, which changes nothing.
   */
  private static int mapKeyCode(int keyCode)
  {
    switch (keyCode)
    {
    case -1:
    case 1:
    case 50:
      return 2;
    case -2:
    case 2:
    case 56:
      return 64;
    case -3:
    case 3:
    case 52:
      return 4;
    case -4:
    case 4:
    case 54:
      return 32;
    case 53:
    case -5:
    case 5:
      return 256;
    case -6:
    case 7:
      return 8192;
    case -7:
    case 6:
      return 4096;
    case 48:
      return 16;
    case 49:
      return 1;
    case 51:
      return 8;
    case 55:
      return 16384;
    case 57:
      return 512;
    }
    return 0;
  }

  /**
   * Rectangles are left, top, right, bottom. A zero-width rectangle never intersects, and
   * rectangles that only share an edge don't count as intersecting.
   */
  static boolean intersects(short[] a, short[] b)
  {
    if ((a[0] != a[2]) && (b[0] != b[2]) && (a[0] < b[2]) && (a[2] > b[0])
        && (a[1] < b[3]) && (a[3] > b[1]))
    {
      return true;
    }
    return false;
  }

  /**
   * Grows a so it also covers b.
   */
  static void unionRect(short[] a, short[] b)
  {
    a[0] = (a[0] < b[0] ? a[0] : b[0]);
    a[1] = (a[1] < b[1] ? a[1] : b[1]);
    a[2] = (a[2] > b[2] ? a[2] : b[2]);
    a[3] = (a[3] > b[3] ? a[3] : b[3]);
  }

  static void offsetRect(short[] rect, int dx, int dy)
  {
    rect[0] += dx;
    rect[2] += dx;
    rect[1] += dy;
    rect[3] += dy;
  }

  /**
   * Points on the edges count as inside.
   */
  static boolean containsPoint(short[] rect, int x, int y)
  {
    if ((rect[0] <= x) && (rect[2] >= x) && (rect[1] <= y) && (rect[3] >= y))
      return true;
    return false;
  }

  // Octagonal approximation of sqrt(x*x + y*y)
  static int approxLength(int x, int y)
  {
    // (300, 400) gives 700 - 150 - 75 + 37 = 512 where the true length is 500, and (100, 100)
    // gives 137 against about 141.
    int absX = x >= 0 ? x : -x;
    int absY = y >= 0 ? y : -y;
    int minAxis = absX > absY ? absY : absX;
    return absX + absY - (minAxis >> 1) - (minAxis >> 2) + (minAxis >> 3);
  }

  /**
   * Angles run from 0 to 255 for a full turn and are folded into the quarter-turn table: 100
   * becomes index 28, and the result is negated for angles strictly between 64 and 192.
   */
  static int sinScaled(int scale, int angle)
  {
    int index = angle;
    if (angle >= 128)
      index = 256 - index;
    if (index > 64)
      index = 128 - index;
    int scaled = scale * curveSin[index] >> 12;
    if ((angle > 64) && (angle < 192))
      return -scaled;
    return scaled;
  }

  /**
   * Uses the same folding as sinScaled but negates the result for angles above 128, so 200 reads
   * index 56 and comes back negative.
   */
  static int cosScaled(int scale, int angle)
  {
    int index = angle;
    if (angle >= 128)
      index = 256 - index;
    if (index > 64)
      index = 128 - index;
    int scaled = scale * curveCos[index] >> 12;
    if (angle <= 128)
      return scaled;
    return -scaled;
  }

  /**
   * Starts a sound unless sound is off or its player is missing or already started. Starting music
   * deallocates the previous music player and starting an effect deallocates the previous effect,
   * so at most one of each kind plays. Start failures are ignored.
   */
  static void playSound(int idx)
  {
    if (idx < 0)
      return;
    if (!musicOn)
      return;
    if ((musicPlayers[idx] == null) || (musicPlayers[idx].getState() == Player.STARTED))
      return;
    if (idx <= 4)
    {
      if (bgmSlot >= 0)
        stopSound(bgmSlot, false);
      bgmSlot = (lastMusicSlot = idx);
    }
    else
    {
      if (sfxSlot >= 0)
        stopSound(sfxSlot, false);
      sfxSlot = (lastMusicSlot = idx);
    }
    try
    {
      musicPlayers[idx].start();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * With rewind true the player is stopped but keeps its resources, which hideNotify relies on to
   * resume later; otherwise it is deallocated. Errors are ignored.
   */
  private static void stopSound(int idx, boolean rewind)
  {
    try
    {
      if (musicPlayers[idx] == null)
        return;
      if (rewind)
        musicPlayers[idx].stop();
      else
        musicPlayers[idx].deallocate();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * On grab, spawns the rope actor or reuses it with frame 36, stores the angle and draws the rope
   * above the others. On release, switches to frame 23, which paintActors waits on before removing
   * it, and returns the kept or mirrored angle: 100 gives (384 - 100) % 255 = 29. Releasing with
   * no rope returns 0.
   */
  public static int holdRope(boolean grab, boolean keepAngle, int angle)
  {
    if (grab)
    {
      if (ropeActor == null)
        ropeActor = Sprite.spawn(24, 36, 0, 0, true);
      else
        ropeActor.setFrame(36);
      ropeAngle = angle;
      ropeActor.drawOrder = 99;
      return 0;
    }
    if (ropeActor == null)
      return 0;
    ropeActor.setFrame(23);
    if (keepAngle)
      return ropeAngle;
    return (384 - ropeAngle) % 255;
  }

  /**
   * Swings ropeAngle 5 units per call between minAngle and maxAngle, reversing at each end. The
   * rope sits on a circle of radius 23040 position units, which is 90 pixels since positions are
   * pixels times 256; mirror swaps the horizontal side.
   */
  public static void swingRope(int baseX, int baseY, boolean mirror, int minAngle, int maxAngle)
  {
    if (ropeAngle <= minAngle)
    {
      ropeStep = 5;
    }
    else if (ropeAngle >= maxAngle)
    {
      ropeStep = -5;
    }
    ropeAngle += ropeStep;
    if (mirror)
      ropeActor.posX = (baseX + sinScaled(23040, ropeAngle));
    else
      ropeActor.posX = (baseX - sinScaled(23040, ropeAngle));
    ropeActor.posY = (baseY + cosScaled(23040, ropeAngle));
  }

  /**
   * Draws a 240 by 45 white box at the top with a one-pixel border and a pixel inside each corner.
   * Up to three lines of at most 40 characters are centred in it, and text longer than two lines
   * starts 9 pixels higher.
   */
  private static void drawMessageBox(String text)
  {
    paintGraphics.setClip(0, 0, 240, 45);
    paintGraphics.setColor(16777215);
    paintGraphics.fillRect(0, 0, 240, 45);
    paintGraphics.setColor(4605510);
    paintGraphics.drawRect(0, 0, 239, 44);
    paintGraphics.drawLine(1, 1, 1, 1);
    paintGraphics.drawLine(238, 1, 238, 1);
    paintGraphics.drawLine(1, 43, 1, 43);
    paintGraphics.drawLine(238, 43, 238, 43);
    int lines = measureText(text, 0, 40, false);
    int y = 24;
    if (lines > 2)
      y -= 9;
    drawText(text, 0, 120, y, 1, 3, 40, false, 1, 1);
  }

  /**
   * Fills the buffer with bands mirrored from the top and bottom toward the middle, for ad pages 3
   * and 4 only. The colour channel is kept times 256: on page 3 red starts at 1792, shown as 7,
   * and rises 233 per band, while page 4 raises blue by 393 per band.
   */
  private static void drawGradient(Graphics g)
  {
    if (adPage < 3)
      return;
    int red = adPage == 3 ? 1792 : 0;
    int blue = adPage == 4 ? 1792 : 0;
    int redStep = (39168 - red) / 160;
    int blueStep = (64768 - blue) / 160;
    int count = 0;
    g.setClip(0, 0, 240, 320);
    while (count++ < 160)
    {
      g.setColor(red >> 8, 0, blue >> 8);
      g.fillRect(0, count, 240, 1);
      g.fillRect(0, 320 - count, 240, 1);
      if (adPage == 4)
        blue += blueStep;
      else
        red += redStep;
    }
  }

  private static void drawText(String text, int start, int x, int y, int anchor, int maxLines, int wrapWidth, boolean byPipes, int style, int palette)
  {
    layoutText(text, start, x, y, anchor, maxLines, wrapWidth, byPipes, style, palette, 21);
  }

  /**
   * Draws up to maxLines lines from character start. With byPipes, lines end at each '|';
   * otherwise a line takes up to wrapWidth characters and is cut after the last space among them,
   * keeping the space. A 40-character text with a space at 19 and width 23 breaks after index 19.
   * Lines above the top are skipped, and drawing stops once y passes 320. Returns true only when
   * it finishes with y still negative.
   */
  private static boolean layoutText(String text, int start, int x, int y, int anchor, int maxLines, int wrapWidth, boolean byPipes, int style, int palette, int lineHeight)
  {
    textStyle = style;
    paintGraphics.setClip(0, 0, 240, 320);
    fontSheet.selectPalette(palette);
    int endIdx = start;
    int length = text.length();
    for (; maxLines > 0; maxLines--)
    {
      if (byPipes)
      {
        for (; (endIdx < length) && (text.charAt(endIdx) != '|'); endIdx++)
          ;
      }
      else if ((endIdx += wrapWidth) < length)
      {
        for (; (endIdx > start) && (text.charAt(endIdx) != ' '); endIdx--)
          ;
        if (endIdx > start)
          endIdx++;
      }
      else
      {
        endIdx = length;
      }
      if (measuring)
      {
        wrappedLines[(wrappedLines.length - maxLines)] = text.substring(start, endIdx);
      }
      else
      {
        if (y > 320)
          return false;
        if (y > 0)
          drawGlyphs(text, start, endIdx, x, y, anchor);
      }
      if (endIdx == length)
      {
        if (y < 0)
          return true;
        return false;
      }
      y += lineHeight;
      if (byPipes)
        endIdx++;
      start = endIdx;
    }
    if (y < 0)
      return true;
    return false;
  }

  /**
   * Counts lines with the same breaking rules as layoutText, so callers can centre or size text
   * before drawing; the two must be changed together.
   */
  private static int measureText(String text, int start, int wrapWidth, boolean byPipes)
  {
    int endIdx = start;
    int length = text.length();
    int lines = 0;
    while (true)
    {
      if (byPipes)
      {
        for (; (endIdx < length) && (text.charAt(endIdx) != '|'); endIdx++)
          ;
      }
      else if ((endIdx += wrapWidth) < length)
      {
        for (; (endIdx > start) && (text.charAt(endIdx) != ' '); endIdx--)
          ;
        if (endIdx > start)
          endIdx++;
      }
      else
      {
        endIdx = length;
      }
      lines++;
      if (endIdx == length)
        return lines;
      if (byPipes)
        endIdx++;
      start = endIdx;
    }
  }

  /**
   * Turns each character into a font frame. Letters and digits map by offset from their bases,
   * anything else by searching fontChars, and unknown characters become frame 0, the space. Widths
   * come from the font's frame sizes, so align 8 ends the line at x and 1 centres it, while 4
   * starts at x without measuring. Frames that are a multiple of glyphCount, the space of each
   * style, advance but aren't drawn; glyphs use bottom-left anchoring (36).
   */
  private static void drawGlyphs(String text, int startIndex, int endIndex, int x, int y, int align)
  {
    int width = 0;
    int totalWidth = x;
    if (textStyle == 1)
      text = text.toLowerCase();
    for (int i = startIndex; i < endIndex; i++)
    {
      char c;
      int glyph;
      if (((c = text.charAt(i)) >= 'a') && (c <= 'z'))
        glyph = c - 'a' + lowerBase;
      else if ((c >= 'A') && (c <= 'Z'))
        glyph = c - 'A' + upperBase;
      else if ((c >= '0') && (c <= '9'))
        glyph = c - '0' + digitBase;
      else
      {
        glyph = fontChars.indexOf(c);
      }
      if (glyph < 0)
        glyph = 0;
      glyphCodes[(i - startIndex)] = (short) (glyph + textStyle * glyphCount);
      if ((glyph >= 0) && (align != 4))
      {
        width += fontSheet.frameSizeData[((glyph + textStyle * glyphCount) * 2)];
        if (textStyle > 0)
          width++;
      }
    }
    if (align == 8)
      totalWidth = x - width;
    else if (align == 1)
      totalWidth = x - width / 2;
    for (int i = startIndex; i < endIndex; i++)
    {
      short id;
      if ((id = glyphCodes[(i - startIndex)]) % glyphCount != 0)
        fontSheet.drawFrame(paintGraphics, id, totalWidth, y, 0, 36);
      if (id >= 0)
      {
        totalWidth += fontSheet.frameSizeData[(id << 1)];
        if (textStyle > 0)
          totalWidth++;
      }
    }
  }

  /**
   * Stacks the rows 21 pixels apart, centred on the screen and shifted two rows down: three
   * entries give y 170, 191 and 212. The selected row gets marker characters on both sides, and
   * the sound menu shows its on or off word.
   */
  private static void drawMenu(int[] options)
  {
    int count = options.length;
    for (int i = 0; i < count; i++)
    {
      int rowY = (320 - count * 21) / 2 + (i + 2) * 21;
      String label = strings[options[i]];
      if (options == menuSound)
      {
        label = label + " : " + strings[musicOn ? 21 : 23];
      }
      if (menuCursor == i)
        drawText("~ " + label + " $", 0, 120, rowY, 1, 1, 23, false, 0, 0);
      else
        drawText(label, 0, 120, rowY, 1, 1, 23, false, 0, 0);
    }
  }

  /**
   * right is drawn right-aligned at x 230 and left left-aligned at x 10, both on the bottom line;
   * an empty string draws nothing.
   */
  private static void drawSoftKeys(String right, String left)
  {
    drawText(left, 0, 10, 320, 4, 1, 36, false, 1, 0);
    drawText(right, 0, 230, 320, 8, 1, 36, false, 1, 0);
  }

  /**
   * Draws the fade bars over the frozen game and shows only the selected entry, between markers,
   * at the bottom; entry 7 shows musicLabel instead.
   */
  private static void drawSelection(int[] items)
  {
    drawFade();
    menuPhase = (2 - menuPhase);
    String label = strings[items[menuCursor]];
    if (items[menuCursor] == 7)
      label = musicLabel;
    drawText("$ " + label + " ~", 0, 120, 299, 1, 1, 23, false, 0, 0);
  }

  /**
   * 6 is up or left and 96 is down or right; the cursor wraps at both ends. Returns whether it
   * moved.
   */
  private static boolean handleMenuNav(int count)
  {
    if (wasPressed(6))
    {
      menuCursor -= 1;
      if (menuCursor < 0)
        menuCursor = (count - 1);
      return true;
    }
    if (wasPressed(96))
    {
      menuCursor += 1;
      if (menuCursor >= count)
        menuCursor = 0;
      return true;
    }
    return false;
  }

  /**
   * Acts on key 8448, which combines 8192 and 256, once the input lock has run out. Input is
   * cleared and locked for 500 ms first, so the press can't act again on the next screen. On the
   * main menu the cursor is saved for the return. Toggling sound rebuilds musicLabel and, on the
   * main menu, starts its music when turning on; otherwise sound 0 is played as feedback.
   */
  private static void handleMenuAction(int action)
  {
    int playedSound = 0;
    if (isHeld(8448) && (inputLockUntil <= System.currentTimeMillis()))
    {
      clearInput();
      keyStates = 0;
      inputLockUntil = (System.currentTimeMillis() + 500L);
      if (gameState == 7)
        savedCursor = menuCursor;
      switch (action)
      {
      case 0:
        currentLevel = 0;
        changeState(21);
        returnState = 7;
        break;
      case 1:
        menuCursor = lastLevel;
        changeState(8);
        break;
      case 3:
        changeState(31);
        moreGamesSeen = true;
        saveProgress();
        break;
      case 4:
        changeState(6);
        break;
      case 5:
        changeState(22);
        break;
      case 6:
        System.gc();
        changeState(3);
        break;
      case 7:
        musicOn = !musicOn;
        musicLabel = (strings[7] + ": " + strings[musicOn ? 21 : 23]);
        if (!musicOn)
        {
          stopSound(lastMusicSlot, false);
          break;
        }
        if (gameState == 7)
        {
          playSound(4);
          playedSound = 1;
        }
        break;
      case 8:
        hudFlags = 4369;
        changeState(10);
        break;
      case 9:
        changeState(28);
        break;
      case 10:
        confirmRestart = true;
        menuCursor = 0;
        changeState(12);
        break;
      default:
        break;
      }
      if (playedSound == 0)
        playSound(0);
    }
  }

  /**
   * Draws one sequence in screen coordinates over the whole screen, and leaves camX and camY at
   * zero.
   */
  private static void showAnimation(SpriteData data, int sequence, int x, int y, boolean flipped)
  {
    SpriteData.clipDirty = true;
    SpriteData.clipMinX = 0;
    SpriteData.clipMinY = 0;
    SpriteData.clipMaxX = 240;
    SpriteData.clipMaxY = 320;
    camY = 0;
    camX = 0;
    data.drawSequence(0, sequence, x, y, flipped);
  }

  /**
   * Loads the splash and fireworks animations and sheets into their reserved slots if they are
   * missing, assigns their sheets to cache slot 1 and preloads their frames. In state 10 the
   * fireworks slot is instead the level's own, taken from row 1 of byteTables.
   */
  private static void loadSplashAssets()
      throws Exception
  {
    SpriteSheet.clearCache(1, true);
    if (assetCount > splashSlot)
      splashSlot = assetCount;
    if (spriteData[splashSlot] == null)
    {
      setStream(new DataInputStream("".getClass().getResourceAsStream("/splash.anim")));
      spriteData[splashSlot] = new SpriteData();
      spriteData[splashSlot].read();
      spriteData[splashSlot].bankIndex = splashSlot;
      setStream(null);
      System.gc();
    }
    if (sheets[splashSlot] == null)
    {
      setStream(new DataInputStream("".getClass().getResourceAsStream("/splash.gli")));
      sheets[splashSlot] = new SpriteSheet();
      sheets[splashSlot].load();
      setStream(null);
      System.gc();
    }
    sheets[splashSlot].setCacheSlot(1);
    if (gameState == 10)
      fireworkSlot = lookupByte(45, 1);
    else
      fireworkSlot = assetCount + 1;
    if (spriteData[fireworkSlot] == null)
    {
      setStream(new DataInputStream("".getClass().getResourceAsStream("/firework.anim")));
      spriteData[fireworkSlot] = new SpriteData();
      spriteData[fireworkSlot].read();
      spriteData[fireworkSlot].bankIndex = fireworkSlot;
      setStream(null);
      System.gc();
      actors[38].modelIndex = fireworkSlot;
      actors[38].model = spriteData[fireworkSlot];
      actors[38].setFrame(0);
    }
    if (sheets[fireworkSlot] == null)
    {
      setStream(new DataInputStream("".getClass().getResourceAsStream("/firework.gli")));
      sheets[fireworkSlot] = new SpriteSheet();
      sheets[fireworkSlot].load();
      setStream(null);
      System.gc();
    }
    sheets[fireworkSlot].setCacheSlot(1);
    SpriteSheet.initCache(1, -1);
    System.gc();
    sheets[splashSlot].preloadFrames(true, 0);
    System.gc();
    sheets[fireworkSlot].preloadFrames(true, 0);
  }

  /**
   * Frees the level first, then loads the loading bar's animation and sheet into slot assetCount +
   * 2 and preloads it into cache slot 3.
   */
  private static void loadLoadingBar()
      throws Exception
  {
    unloadLevel();
    SpriteSheet.clearCache(3, true);
    if (loadBarSlot < 0)
      loadBarSlot = (assetCount + 2);
    if (spriteData[loadBarSlot] == null)
    {
      setStream(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.anim")));
      spriteData[loadBarSlot] = new SpriteData();
      spriteData[loadBarSlot].read();
      spriteData[loadBarSlot].bankIndex = loadBarSlot;
      setStream(null);
    }
    if (sheets[loadBarSlot] == null)
    {
      setStream(new DataInputStream("".getClass().getResourceAsStream("/loading_bar.gli")));
      sheets[loadBarSlot] = new SpriteSheet();
      sheets[loadBarSlot].load();
      setStream(null);
    }
    sheets[loadBarSlot].setCacheSlot(3);
    SpriteSheet.initCache(3, -1);
    sheets[loadBarSlot].preloadFrames(true, 0);
  }

  /**
   * Copies the frame buffer as the background, then draws percent * 21 / 100 segments 8 pixels
   * apart plus an end piece, with the segments always reaching left to x 40. At 50 percent, 10
   * segments run from 112 down to 40 and the end piece sits at 120.
   */
  private static void drawLoadingBar(int percent)
      throws Exception
  {
    if (loadBarSlot < 0)
      loadBarSlot = (assetCount + 2);
    if ((spriteData[loadBarSlot] == null) || (sheets[loadBarSlot] == null))
      loadLoadingBar();
    paintGraphics.drawImage(frameBuffer, 0, 0, 0);
    int count = percent * 21 / 100;
    int x = 120 + (count - 10) * 8;
    int startX = x;
    while (--count >= 0)
    {
      x -= 8;
      showAnimation(spriteData[loadBarSlot], 0, x, 283, false);
    }
    showAnimation(spriteData[loadBarSlot], 1, startX, 283, false);
  }

  /**
   * Shows part frameIndex of splash animation animIndex, looping once the parts run out, and
   * returns true from the last part on. The sequence number sits in bits 6 to 15 of the part
   * entry. Missing splash assets are loaded first.
   */
  private static boolean drawSplashFrame(int animIndex, int frameIndex)
      throws Exception
  {
    if (assetCount > splashSlot)
      splashSlot = assetCount;
    if ((spriteData[splashSlot] == null) || (sheets[splashSlot] == null))
    {
      loadSplashAssets();
    }
    byte frameCount = spriteData[splashSlot].partCounts[animIndex];
    boolean finished = frameIndex >= frameCount - 1;
    int partIndex = frameIndex % frameCount;
    int sequence = spriteData[splashSlot].partIndices[animIndex][partIndex] >> 6 & 0x3FF;
    showAnimation(spriteData[splashSlot], sequence, 120, 160, false);
    return finished;
  }

  /**
   * Uses the level's fireworks when their data and sheet are loaded; otherwise it uses the
   * reserved slot, loading it if needed.
   */
  private static void loadFireworks()
      throws Exception
  {
    fireworkSlot = lookupByte(45, 1);
    if ((spriteData[fireworkSlot] == null) || (sheets[spriteData[fireworkSlot].bankIndex] == null))
    {
      fireworkSlot = assetCount + 1;
      if ((spriteData[fireworkSlot] == null) || (sheets[fireworkSlot] == null))
        loadSplashAssets();
    }
    drawFireworks();
  }

  /**
   * On first use, creates five effects with variants 0 to 3, the fifth reusing 0, and points actor
   * 38 at the fireworks. Each call steps every effect and restarts at most one finished effect per
   * five calls, giving it this call's random size and length. Actor 38's animation jumps to a
   * random frame whenever it reaches its last.
   */
  private static void drawFireworks()
  {
    if (particles == null)
    {
      particles = new NoiseGenerator[5];
      for (int i = 0; i < 5; i++)
        particles[i] = new NoiseGenerator(i % 4);
      actors[38].modelIndex = fireworkSlot;
      actors[38].model = spriteData[fireworkSlot];
      actors[38].setFrame(0);
    }
    int amplitude = (NoiseGenerator.randomBelow(1800) >> 2) + 150 + 1;
    int steps = (NoiseGenerator.randomBelow(32) >> 1) + 16 + 1;
    particleTimer += 1;
    for (int i = 0; i < 5; i++)
    {
      if (particles[i].finished && (particleTimer > 4))
      {
        particles[i].init(amplitude, steps, NoiseGenerator.randomBelow(3) == 0);
        particleTimer = 0;
      }
      particles[i].step();
    }
    SpriteData.clipDirty = true;
    SpriteData.clipMinX = 0;
    SpriteData.clipMinY = 0;
    SpriteData.clipMaxX = 240;
    SpriteData.clipMaxY = 320;
    actors[38].advanceAnim();
    if (actors[38].atLastFrame)
      actors[38].setFrame(NoiseGenerator.randomBelow(12));
    camY = 0;
    camX = 0;
  }

  static void showMessage(int index)
  {
    messageIndex = index;
  }

  /**
   * Also asks for a full HUD redraw so that the message area is cleared.
   */
  static void clearMessage()
  {
    messageIndex = -1;
    hudFlags = 4369;
  }

  private static void resetFlags()
  {
    hudFlags = 4369;
  }

  /**
   * Adds one part to the next partial HUD redraw.
   */
  static void orFlags(int flag)
  {
    hudFlags |= flag;
  }

  // 4369 redraws the whole HUD, single bits redraw only their part
  private static void drawHud()
  {
    // A full redraw paints the background, icon, lives, health pips 18 pixels apart and a
    // two-digit kill count. Each partial bit, 0x1, 0x10, 0x100 or 0x1000 (4369 together), first
    // repaints the background clipped to its own area to erase it. On difficulty 0 a fixed
    // sequence replaces the lives count. Partial redraws always add the icon and, when a message
    // is up, its marker. The flags are cleared at the end.
    SpriteData hud = spriteData[lookupByte(8, 1)];
    if (hudFlags == 4369)
    {
      hud.drawSequence(0, 2, 142, 0, false);
      hud.drawSequence(0, Sprite.player.typeId != 0 ? Sprite.player.typeId == 49 ? 0 : 1 : 0, 0, 0, false);
      if (difficulty == 0)
        hud.drawSequence(0, 17, 65, 1, false);
      else
        hud.drawSequence(0, 5 + Sprite.lives, 65, 1, false);
      for (int i = 0; i < Sprite.player.health; i++)
        hud.drawSequence(0, 3, 99 + i * 18, 6, false);
      hud.drawSequence(0, 5 + Sprite.kills / 10, 175, 4, false);
      hud.drawSequence(0, 5 + Sprite.kills % 10, 193, 4, false);
      hudFlags = 0;
      return;
    }
    if (((hudFlags & 0x1) != 0) && (Sprite.player != null))
    {
      SpriteData.clipDirty = true;
      SpriteData.clipMinX = 0;
      SpriteData.clipMinY = 0;
      SpriteData.clipMaxX = 38;
      SpriteData.clipMaxY = 28;
      hud.drawSequence(0, 2, 142, 0, false);
    }
    if ((hudFlags & 0x10) != 0)
    {
      SpriteData.clipDirty = true;
      SpriteData.clipMinX = 65;
      SpriteData.clipMinY = 1;
      SpriteData.clipMaxX = 97;
      SpriteData.clipMaxY = 28;
      hud.drawSequence(0, 2, 142, 0, false);
      if (difficulty == 0)
        hud.drawSequence(0, 17, 65, 1, false);
      else
        hud.drawSequence(0, 5 + Sprite.lives, 65, 1, false);
    }
    if ((hudFlags & 0x100) != 0)
    {
      SpriteData.clipDirty = true;
      SpriteData.clipMinX = 99;
      SpriteData.clipMinY = 6;
      SpriteData.clipMaxX = 155;
      SpriteData.clipMaxY = 24;
      hud.drawSequence(0, 2, 142, 0, false);
      for (int i = 0; i < Sprite.player.health; i++)
        hud.drawSequence(0, 3, 99 + i * 18, 6, false);
    }
    if ((hudFlags & 0x1000) != 0)
    {
      SpriteData.clipDirty = true;
      SpriteData.clipMinX = 175;
      SpriteData.clipMinY = 4;
      SpriteData.clipMaxX = 212;
      SpriteData.clipMaxY = 24;
      hud.drawSequence(0, 2, 142, 0, false);
      hud.drawSequence(0, 5 + Sprite.kills / 10, 175, 4, false);
      hud.drawSequence(0, 5 + Sprite.kills % 10, 193, 4, false);
    }
    hud.drawSequence(0, Sprite.player.typeId != 0 ? Sprite.player.typeId == 49 ? 0 : 1 : 0, 0, 0, false);
    if (messageIndex != -1)
    {
      hud.drawSequence(0, 15, Sprite.player.typeId == 0 ? 48 : 28, 32, false);
    }
    hudFlags = 0;
  }

  /**
   * Pauses the run loop and records when. Any started or prefetched music is stopped but keeps its
   * resources, and two sheet caches are cleared to free memory.
   */
  protected final void hideNotify()
  {
    paused = true;
    hideTime = System.currentTimeMillis();
    if ((musicPlayers != null) && (lastMusicSlot >= 0) && (musicPlayers[lastMusicSlot] != null)
        && ((musicPlayers[lastMusicSlot].getState() == Player.STARTED) || (musicPlayers[lastMusicSlot].getState() == Player.PREFETCHED)))
    {
      wasPlayingOnHide = true;
      stopSound(lastMusicSlot, true);
    }
    else
    {
      wasPlayingOnHide = false;
    }
    SpriteSheet.clearCache(2, false);
    SpriteSheet.clearCache(0, false);
    System.gc();
  }

  /**
   * Removes the hidden time from the level clock. Play without a running group moves to state 11,
   * and sound restarts only if slot 4, the one the main menu starts, was playing.
   */
  protected final void showNotify()
  {
    hudFlags = 4369;
    paused = false;
    startTime += System.currentTimeMillis() - hideTime;
    if ((gameState == 10) && (curGroup < 0))
      changeState(11);
    else if (gameState == 11)
      menuCursor = 0;
    if ((wasPlayingOnHide) && (lastMusicSlot == 4))
      playSound(4);
    clearInput();
    System.gc();
  }

  /**
   * Changes screen, with side effects that depend on both states. Leaving the main menu frees its
   * music, entering it restores the saved cursor, and entering 21 preselects the current
   * difficulty. Entering 31 loads the ad pages, each block a marker byte followed by image bytes,
   * and leaving 31 frees them. A move from 24 to 11 is refused, as is entering 11 once the level
   * is complete. Time spent in 11 is kept off the level clock through hideTime, and entering 9
   * records lastLevel.
   */
  static void changeState(int state)
  {
    if (gameState == 7)
      stopSound(4, false);
    if (state == 7)
      menuCursor = savedCursor;
    if (state == 21)
      menuCursor = difficulty;
    if (state == 31)
    {
      try
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ad")));
        readOffsets();
        adPages = new byte[blockCount][];
        for (int i = 0; i < blockCount; i++)
        {
          adPages[i] = new byte[blockOffsets[(i + 1)] - blockOffsets[i] - 1];
          readByte();
          readFully(adPages[i]);
        }
        setStream(null);
        adImage = Image.createImage(adPages[0], 0, adPages[0].length);
        arrowLeft = Image.createImage(adPages[5], 0, adPages[5].length);
        arrowRight = Image.createImage(adPages[6], 0, adPages[6].length);
        adPage = 0;
      }
      catch (Exception e)
      {
      }
    }
    if (gameState == 31)
    {
      for (int i = 0; i < 7; i++)
        adPages[i] = null;
      adPages = null;
      adImage = null;
      arrowLeft = null;
      arrowRight = null;
    }
    if (gameState == 24)
    {
      if (state == 11)
        return;
      SpriteSheet.clearCache(0, false);
    }
    if (gameState == 11)
      startTime += System.currentTimeMillis() - hideTime;
    if (state == 11)
    {
      if (levelComplete)
        return;
      hideTime = System.currentTimeMillis();
    }
    if (state == 9)
      lastLevel = currentLevel;
    gameState = state;
    stateTicks = 0;
  }

  /**
   * Each paint polls input once, then draws and acts for the current state. Keys 8192 and 256 are
   * read before any state code can clear input. An exception in a state is swallowed, so the frame
   * still ends and painting is allowed again.
   */
  public final void paint(Graphics graphics)
  {
    if (painting)
      return;
    painting = true;
    paintGraphics = graphics;
    stateTicks += 1;
    pollInput();
    boolean actionHeld = isHeld(8192);
    boolean backHeld = isHeld(256);
    try
    {
      switch (gameState)
      {
      // Moves the player and the view with the direction keys by a step that grows 2 pixels per
      // frame held, up to 96, and falls back when no key is down. Records spawn and free as in
      // updateGame, and key 512 returns to state 10.
      case -1:
      {
        if (stateTicks > 48)
          stateTicks = 48;
        int step = stateTicks * 2;
        if (isHeld(512))
        {
          changeState(10);
          break;
        }
        if (wasPressed(4))
        {
          Sprite.player.posX -= step << 8;
          viewCenterX -= step;
        }
        else if (wasPressed(32))
        {
          Sprite.player.posX += step << 8;
          viewCenterX += step;
        }
        else if (wasPressed(2))
        {
          Sprite.player.posY -= step << 8;
          viewCenterY -= step;
        }
        else if (wasPressed(64))
        {
          Sprite.player.posY += step << 8;
          viewCenterY += step;
        }
        else
        {
          stateTicks = 0;
        }
        updateCamera(false);
        long visMask = computeVisibleMask(viewRect);
        for (int i = 0; i < levelActorCount; i++)
        {
          boolean wanted = (((actorMasks[i] & visMask) != 0L) && intersects(viewRect, readActorBox(i, Sprite.tempBox)))
              || hasFlag(i, 4);
          short slot = actorLink[i];
          if (wanted)
          {
            if (slot < 0)
              allocActor(i, false);
          }
          else
          {
            Sprite actor;
            if ((slot >= 0) && ((actor = freeActor(slot)) != null))
              actor.reset();
          }
        }
        updateScrollDirty(camX, camY);
        graphics.translate(0, viewOffsetY);
        paintActors(graphics);
        graphics.translate(0, -viewOffsetY);
        drawHud();
        break;
      }
      // Boot screens. On the second frame the whole global load runs to completion inside this
      // paint. Then, by frame count, come a logo, a second image with text, two centred texts and
      // finally a sound question. Each text is nulled once its screen passes, so it can't be shown
      // again. Key 8448 turns music on and 4096 turns it off, and both go to state 26.
      case 0:
        fillBand(graphics, 0, 0, 320);
        if (stateTicks > 1)
        {
          while ((stateTicks > 1) && (loadPercent < 100))
          {
            loadPercent = loadGlobalStep();
          }
        }
        if (stateTicks < 33)
        {
          if (stateTicks == 1)
          {
            Image logo = Image.createImage("/logo.png");
            fillBand(bufGraphics, 0, 0, 320);
            bufGraphics.drawImage(logo, 120, 160, 3);
          }
          graphics.drawImage(frameBuffer, 0, 0, 20);
        }
        else if (stateTicks < 58)
        {
          if (stateTicks == 33)
          {
            Image ubi = Image.createImage("/ubi.png");
            fillBand(bufGraphics, 0, 0, 320);
            bufGraphics.drawImage(ubi, 120, 320 - ubi.getHeight() - 10, 3);
          }
          graphics.drawImage(frameBuffer, 0, 0, 20);
          drawText(strings[29], 0, 120, 42, 1, 20, 36, true, 1, 0);
        }
        else if (stateTicks < 78)
        {
          strings[29] = null;
          int lines = measureText(strings[27], 0, 36, true);
          layoutText(strings[27], 0, 120, (320 - lines * 14) / 2 + 42 / 2, 1, 20, 36, true, 1, 0, 14);
        }
        else if (stateTicks < 98)
        {
          strings[27] = null;
          int lines = measureText(strings[28], 0, 23, true);
          layoutText(strings[28], 0, 120, (320 - lines * 14) / 2, 1, 20, 23, true, 1, 0, 14);
        }
        else if (loadPercent >= 100)
        {
          strings[28] = null;
          drawText(strings[30], 0, 120, 160, 1, 20, 23, false, 1, 0);
          drawSoftKeys(strings[23], strings[21]);
          if (isHeld(8448))
          {
            loadPercent = 0;
            musicOn = true;
            musicLabel = (strings[7] + ": " + strings[21]);
            strings[30] = null;
            changeState(26);
            setupSheetCaches(200);
          }
          else if (isHeld(4096))
          {
            loadPercent = 0;
            musicOn = false;
            musicLabel = (strings[7] + ": " + strings[23]);
            strings[30] = null;
            changeState(26);
            setupSheetCaches(200);
          }
        }
        break;
      // Texts and sounds must be loaded before the boot screens draw their strings.
      case 1:
        loadTexts();
        loadMusic();
        changeState(0);
        stateTicks = 0;
        break;
      // Exit prompt, drawn over the splash when reached from the main menu and over the frozen
      // game otherwise; 8192 exits and 4096 goes back to returnState.
      case 3:
        if (returnState == 7)
        {
          graphics.setClip(0, 0, 240, 320);
          drawSplashFrame(0, stateTicks - 1);
          drawText(strings[32], 0, 120, 160, 1, 1, 23, false, 0, 0);
        }
        else
        {
          graphics.translate(0, viewOffsetY);
          paintActors(graphics);
          graphics.translate(0, -viewOffsetY);
          drawHud();
          drawFade();
          drawText(strings[32], 0, 120, 310, 1, 1, 23, false, 1, 0);
        }
        drawSoftKeys(strings[23], strings[21]);
        if (isHeld(8192))
        {
          exitGame();
        }
        else if (isHeld(4096))
        {
          menuCursor = 0;
          changeState(returnState);
        }
        break;
      // Credits scroll up 3 pixels per frame, using the lines split in loadTexts 12 pixels apart,
      // and restart once the last line has left the top: 50 lines restart after about 307 frames.
      // Bands at the top and bottom mask the edges.
      case 6:
      {
        fillBand(graphics, 0, 0, 320);
        int lineCount = measureText(strings[63], 0, 23, true);
        int scrollY = 320 - stateTicks * 3;
        int i = 0;
        while ((i < lineCount) && (scrollY <= 320))
        {
          if (scrollY > 0)
            drawGlyphs(wrappedLines[i], 0, wrappedLines[i].length(), 120, scrollY, 1);
          scrollY += 12;
          i++;
        }
        if (stateTicks * 3 - 320 >= lineCount * 12)
          stateTicks = 0;
        fillBand(graphics, 0, 0, 12);
        fillBand(graphics, 0, 308, 12);
        drawSoftKeys(strings[20], strings[16]);
        if (isHeld(4352) && (inputLockUntil <= System.currentTimeMillis()))
        {
          inputLockUntil = (System.currentTimeMillis() + 500L);
          changeState(7);
        }
        break;
      }
      // Main menu. The cheat keys must arrive in order: each match advances cheatStep, the fourth
      // toggles levelsUnlocked, and any other new press starts over. Until a second level is
      // reached, the short menu is used and shifted down one row. The selected entry is drawn
      // again in a highlight palette.
      case 7:
      {
        if (stateTicks == 1)
          playSound(4);
        drawSplashFrame(2 + (moreGamesSeen ? 1 : 0), stateTicks - 1);
        waitingInput = false;
        if (isHeld(cheatKeys[cheatStep]))
        {
          if (cheatStep++ >= 3)
          {
            levelsUnlocked = !levelsUnlocked;
            cheatStep = 0;
          }
        }
        else if (hasAnyInput())
        {
          cheatStep = 0;
        }
        graphics.setClip(0, 0, 240, 320);
        int[] items = bestLevel <= 1 && !levelsUnlocked ? menuShort : menuFull;
        int rowOffset = bestLevel <= 1 && !levelsUnlocked ? 1 : 0;
        int i = 0;
        while (i < items.length)
        {
          drawText(items[i] == 7 ? musicLabel : strings[items[i]], 0, rowLayout[(i + rowOffset)][(rowLayout[0].length - 1)], rowY[(i + rowOffset)], 4, 1, 23, false, 0, items[i] == 3 ? 3 : 0);
          i++;
        }
        drawText(items[menuCursor] == 7 ? musicLabel : strings[items[menuCursor]], 0, rowLayout[(menuCursor + rowOffset)][(rowLayout[0].length - 1)], rowY[(menuCursor + rowOffset)], 4, 1, 23, false, 0, items[menuCursor] == 3 ? 2 : 1);
        handleMenuNav(items.length);
        handleMenuAction(items[menuCursor]);
        drawSoftKeys(strings[16], strings[18]);
        returnState = 7;
        break;
      }
      // Level select lists the levels reached, or all levels when unlocked. Numbers under 10 get
      // extra spaces so they line up with two-digit ones. Key 8448 goes to the difficulty menu,
      // which then returns here.
      case 8:
      {
        drawSplashFrame(0, stateTicks - 1);
        graphics.setClip(0, 0, 240, 320);
        int levelCount = bestLevel;
        if (levelsUnlocked)
          levelCount = entryCount;
        drawText(strings[40], 0, 120, 30, 1, 1, 23, true, 0, 1);
        int i = 0;
        while (i < levelCount)
        {
          int rowY = (320 - levelCount * 21) / 2 + (i + 1) * 21 - 16;
          if (i < 9)
          {
            drawText(strings[37] + "   " + (i + 1), 0, 120, rowY, 1, 1, 23, true, 0, menuCursor == i ? 1 : 0);
          }
          else
          {
            drawText(strings[37] + " " + (i + 1), 0, 120, rowY, 1, 1, 23, true, 0, menuCursor == i ? 1 : 0);
          }
          i++;
        }
        drawSoftKeys(strings[20], strings[18]);
        handleMenuNav(levelCount);
        if (isHeld(8448))
        {
          if (inputLockUntil > System.currentTimeMillis())
            break;
          clearInput();
          keyStates = 0;
          inputLockUntil = (System.currentTimeMillis() + 500L);
          currentLevel = menuCursor;
          changeState(21);
          returnState = 8;
          playSound(0);
        }
        else if (isHeld(4096) && (inputLockUntil <= System.currentTimeMillis()))
        {
          menuCursor = 0;
          changeState(7);
        }
        break;
      }
      // Level loading. On the first frame the splash is drawn into the frame buffer, with
      // paintGraphics pointed at it, and drawLoadingBar copies it as a background. One
      // loadLevelStep runs per frame. When it finishes, the kills and lives at entry are kept for
      // restarts, the loading bar is freed, and the level is built and play begins.
      case 9:
      {
        if (stateTicks == 1)
        {
          Graphics saved = paintGraphics;
          paintGraphics = bufGraphics;
          drawSplashFrame(4, 0);
          paintGraphics = saved;
        }
        if (loadLevelStep(currentLevel) >= 100)
        {
          carriedKills = Sprite.kills;
          carriedLives = Sprite.lives;
          spriteData[loadBarSlot] = null;
          sheets[loadBarSlot] = null;
          SpriteSheet.clearCache(3, true);
          loadPercent = 0;
          restartLevel();
          startFromCheckpoint();
          resetFlags();
          clearInput();
          changeState(10);
          break;
        }
        fillBand(graphics, 0, 0, 320);
        drawLoadingBar(loadPercent);
        drawText(strings[31], 0, 120, 277, 1, 1, 23, false, 0, 0);
        // Each level shows its own text from index 52 on, and a second line from index 46 on that
        // repeats every six levels.
        drawText(strings[52 + currentLevel], 0, 120, 47, 1, 10, 30, false, 1, 1);
        int titles = currentLevel;
        if (currentLevel > 5)
          titles -= 6;
        drawText(strings[46 + titles], 0, 120, 166, 1, 10, 30, false, 1, 1);
        break;
      }
      // Play. active holds the group state from before this frame's update, and both the skip
      // prompt and the check for state 11 use it. Once the level is complete, fireworks play for
      // 50 frames. Without fireworks data the timer is set to 1000, so the level ends that same
      // frame with no completion sound. The level is then freed, results are shown and the next
      // level is chosen.
      case 10:
      {
        boolean active = curGroup >= 0;
        updateGame();
        graphics.translate(0, viewOffsetY);
        paintActors(graphics);
        if (messageIndex != -1)
          drawMessageBox(messages[messageIndex]);
        if ((flashTimer & 0x4) != 0)
          drawText(strings[44], 0, 120, 31, 1, 2, 40, false, 0, 1);
        if (levelComplete)
        {
          if (null != spriteData[lookupByte(45, 1)])
            loadFireworks();
          else
            completeTimer = 1000;
        }
        graphics.translate(0, -viewOffsetY);
        if (Sprite.showIndicators)
        {
          for (int i = 0; i < Sprite.indicators.length; i++)
          {
            int y = 40 + i * 27;
            spriteData[lookupByte(33, 1)].drawSequence(0, 63, y, 69, false);
            if (Sprite.indicators[i] == -1)
              spriteData[lookupByte(33, 1)].drawSequence(0, 65, y, 69, false);
            else if (Sprite.indicators[i] == 1)
              spriteData[lookupByte(33, 1)].drawSequence(0, 64, y, 69, false);
          }
        }
        if ((restartPending) && (hudMessage == null))
        {
          restartPending = false;
          hudFlags = 4369;
        }
        drawHud();
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0);
        if (!levelComplete)
          drawText("#", 0, 3, 313, 4, 1, 23, false, 0, 0);
        if (waitingInput)
          drawFade();
        if (hudMessage != null)
          drawMessageBox(hudMessage);
        // Skip prompt: while a group waits and its camera target's field 18 is 0, key 8192 or 256
        // runs the group to its end.
        if ((cameraTarget != null) && (cameraTarget.readField(18) == 0) && active)
        {
          drawSoftKeys(strings[16], strings[26]);
          if ((actionHeld) || (backHeld))
            runUntilIdle();
        }
        // Moving to state 11 needs no running group and a pause source set on Sprite.
        if (actionHeld && !active && (Sprite.pauseSource != null))
        {
          changeState(11);
          break;
        }
        if (levelComplete)
        {
          if (completeTimer == 0)
            playSound(2);
          if (++completeTimer > 50)
          {
            unloadLevel();
            levelComplete = false;
            changeState(19);
            advanceLevel();
          }
          break;
        }
        completeTimer = 0;
        break;
      }
      // Menu over the frozen game; returnState 11 brings its sub-screens back here.
      case 11:
        graphics.translate(0, viewOffsetY);
        paintActors(graphics);
        graphics.translate(0, -viewOffsetY);
        drawHud();
        if (waitingInput)
          drawFade();
        drawSelection(menuPause);
        handleMenuNav(menuPause.length);
        handleMenuAction(menuPause[menuCursor]);
        drawSoftKeys(strings[16], strings[18]);
        returnState = 11;
        break;
      // Restart prompt. Key 8192 clears confirmRestart, so the next frame takes the else branch
      // and restarts the level; 4096 goes back to state 11.
      case 12:
        if (confirmRestart)
        {
          graphics.translate(0, viewOffsetY);
          paintActors(graphics);
          graphics.translate(0, -viewOffsetY);
          drawHud();
          drawFade();
          drawText(strings[11], 0, 120, 310, 1, 1, 36, false, 1, 0);
          drawSoftKeys(strings[23], strings[21]);
          if (isHeld(8192))
          {
            confirmRestart = false;
          }
          else if (isHeld(4096))
          {
            confirmRestart = false;
            changeState(11);
          }
        }
        else
        {
          restartLevel();
          startFromCheckpoint();
          resetFlags();
          clearInput();
          changeState(10);
        }
        break;
      // Sound menu: key 8448 toggles sound, and 4096 goes back.
      case 18:
        fillBand(graphics, 0, 0, 320);
        drawMenu(menuSound);
        drawSoftKeys(strings[20], strings[25]);
        handleMenuNav(2);
        if (isHeld(8448))
        {
          musicOn = !musicOn;
          playSound(0);
        }
        else if (isHeld(4096))
        {
          changeState(returnState);
        }
        break;
      // Results. Play time shows as minutes and seconds, capped at 5999999 ms (99:59), so 125000
      // ms shows 02:05. currentLevel is 0 here only after the last level has wrapped; then 8448
      // leads to the credits and no back key is offered.
      case 19:
      {
        drawSplashFrame(6, stateTicks - 1);
        loadFireworks();
        drawText(strings[41], 0, 57, 166, 4, 1, 23, false, 1, 1);
        long seconds = (elapsedMs > 5999999L ? 5999999L : elapsedMs) / 1000L;
        String min;
        if (seconds / 60L < 10L)
          min = "0" + seconds / 60L;
        else
          min = "" + seconds / 60L;
        String time;
        if (seconds % 60L < 10L)
          time = min + ":0" + seconds % 60L;
        else
          time = min + ":" + seconds % 60L;
        drawText(time, 0, 203, 166, 8, 1, 23, false, 1, 1);
        drawText(strings[42], 0, 57, 182, 4, 1, 23, false, 1, 1);
        drawText("" + Sprite.deaths, 0, 203, 182, 8, 1, 23, false, 1, 1);
        drawText(strings[43], 0, 57, 198, 4, 1, 23, false, 1, 1);
        drawText("" + Sprite.hits, 0, 203, 198, 8, 1, 23, false, 1, 1);
        boolean isLast;
        drawSoftKeys((isLast = currentLevel == 0) ? "" : strings[20], strings[24]);
        if (isHeld(8448))
        {
          if (isLast)
            changeState(6);
          else
            changeState(9);
        }
        else if ((!isLast) && (isHeld(4096)))
        {
          changeState(7);
        }
        break;
      }
      // Difficulty menu. Key 8448 sets the difficulty, fresh lives and zero kills and starts
      // loading; 4096 goes back, with the cursor on the first entry or on the current level.
      case 21:
        graphics.setClip(0, 0, 240, 320);
        drawSplashFrame(0, stateTicks - 1);
        drawMenu(menuDifficulty);
        drawSoftKeys(strings[20], strings[18]);
        handleMenuNav(menuDifficulty.length);
        if (isHeld(8448))
        {
          if (inputLockUntil > System.currentTimeMillis())
            break;
          clearInput();
          keyStates = 0;
          inputLockUntil = (System.currentTimeMillis() + 500L);
          difficulty = menuCursor;
          menuCursor = 0;
          Sprite.lives = startLives[difficulty];
          Sprite.kills = 0;
          changeState(9);
          playSound(0);
        }
        else if (isHeld(4096) && (inputLockUntil <= System.currentTimeMillis()))
        {
          clearInput();
          keyStates = 0;
          inputLockUntil = (System.currentTimeMillis() + 500L);
          changeState(returnState);
          menuCursor = (returnState == 7 ? 0 : currentLevel);
        }
        break;
      // Two help pages; left and right both flip between them.
      case 22:
        fillBand(graphics, 0, 0, 320);
        switch (helpPage)
        {
        case 0:
          drawText(strings[38], 0, 120, 86, 1, 38, 23, true, 1, 0);
          break;
        case 1:
          drawText(strings[39], 0, 120, 86, 1, 38, 23, true, 1, 0);
          break;
        default:
          break;
        }
        drawText("$   " + (helpPage + 1) + " / 2" + "   ~", 0, 120, 319, 1, 1, 23, false, 1, 0);
        drawSoftKeys(strings[20], strings[16]);
        if (isHeld(4096))
        {
          changeState(returnState);
        }
        else if (isHeld(4))
        {
          helpPage = (helpPage + 1) % 2;
        }
        else if (isHeld(32))
        {
          helpPage = (helpPage + 1) % 2;
        }
        break;
      // States 24 and 29 share this code, and the text depends on whether lives remain. With no
      // lives left, 8192 rebuilds the level with fresh lives. In 29 with lives left, the player
      // only moves to the respawn point; otherwise play restarts from the checkpoint. 4096 frees
      // the level and goes to the main menu.
      case 24:
      case 29:
      {
        fillBand(graphics, 0, 0, 320);
        boolean gameOver = Sprite.lives <= 0;
        layoutText(strings[gameOver ? 35 : 34], 0, 120, 160, 1, 20, 18, false, 0, 0, 23);
        drawSoftKeys(strings[23], strings[21]);
        if (isHeld(8192))
        {
          if (gameOver)
            restartLevel();
          if (!gameOver && (gameState == 29))
          {
            Sprite.player.posX = Sprite.respawnX;
            Sprite.player.posY = Sprite.respawnY;
          }
          else
          {
            startFromCheckpoint();
            clearInput();
          }
          resetFlags();
          changeState(10);
        }
        else if (isHeld(4096))
        {
          unloadLevel();
          setupSheetCaches(200);
          changeState(7);
        }
        break;
      }
      // Intro menu. Entries slide through rowLayout's columns one per frame from frame 11, centred
      // for the first two steps and left-aligned after that. The main menu follows once the splash
      // part ends.
      case 26:
      {
        if (stateTicks == 1)
          playSound(4);
        boolean finished = drawSplashFrame(1, stateTicks - 1);
        int[] items = bestLevel > 1 ? menuFull : menuShort;
        int rowOffset = bestLevel > 1 ? 0 : 1;
        int visibleIndex = stateTicks < 11 ? 0 : stateTicks - 11 > rowLayout[0].length - 1 ? rowLayout[0].length - 1 : stateTicks - 11;
        int i = 0;
        while (i < items.length)
        {
          int anchor;
          if (visibleIndex < 2)
            anchor = 1;
          else
            anchor = 4;
          drawText(items[i] == 7 ? musicLabel : strings[items[i]], 0, rowLayout[(i + rowOffset)][visibleIndex], rowY[(i + rowOffset)], anchor, 1, 23, false, 0, items[i] == 3 ? 3 : 0);
          i++;
        }
        if (finished)
          changeState(7);
        break;
      }
      // Quit prompt: 8192 frees the level and goes to the main menu, and 4096 goes back to state
      // 11.
      case 28:
        graphics.translate(0, viewOffsetY);
        paintActors(graphics);
        graphics.translate(0, -viewOffsetY);
        drawHud();
        drawFade();
        drawText(strings[33], 0, 120, 310, 1, 1, 36, false, 1, 0);
        drawSoftKeys(strings[23], strings[21]);
        if (isHeld(8192))
        {
          unloadLevel();
          setupSheetCaches(200);
          changeState(7);
        }
        else if (isHeld(4096))
        {
          changeState(11);
        }
        break;
      // Ad pages; each frame also sleeps 200 ms. Pages 3 and 4 draw over the gradient buffer and
      // use texts 68 and 69, skipping string 67, which loadTexts dropped. A page with a link
      // flashes a button 5 frames in 9, and key 8448 sets platformUrl; a prompt then asks before
      // calling platformRequest and ending the run. Left and right cycle the five pages, skipping
      // page 3 when it has no link.
      case 31:
      {
        Thread.sleep(200L);
        int offsetY = 0;
        if (adPage < 3)
          fillBand(graphics, 0, 0, 320);
        else if (adPage == 3)
        {
          fillBand(graphics, 9502720, 0, 320);
          offsetY = 12;
        }
        else
        {
          fillBand(graphics, 723774, 0, 320);
          offsetY = 12;
        }
        if ((adPage == 3) || (adPage == 4))
          graphics.drawImage(frameBuffer, 0, 0, 0);
        graphics.drawImage(adImage, 240 - adImage.getWidth() >> 1, offsetY + 46, 0);
        drawText(strings[64 + (adPage > 2 ? adPage + 1 : adPage)], 0, 120, adImage.getHeight() + 23 + offsetY * (adPage == 3 ? 2 : 3) + 46, 1, 10, 23, adPage >= 3, 1, 0);
        if (adPage == 3)
          drawText(strings[70], 0, 120, adImage.getHeight() + 23 + offsetY * 2 + 21 + 46, 1, 10, 23, false, 1, 2);
        else if (adPage == 4)
          drawText(strings[73], 0, 120, adImage.getHeight() + 23 + offsetY * 3 + 46 + 21, 1, 10, 23, false, 1, 2);
        if (platformUrl != null)
        {
          graphics.setClip(0, 136, 240, 24);
          graphics.setColor(0);
          graphics.fillRect(0, 136, 240, 24);
          drawText(strings[32], 0, 120, 160, 1, 1, 23, false, 1, 0);
          if (isHeld(8448) && (inputLockUntil <= System.currentTimeMillis()))
          {
            GloftOPSS.instance.platformRequest(platformUrl);
            exitRequested = true;
          }
          else if (isHeld(4096))
          {
            platformUrl = null;
          }
          drawSoftKeys(strings[23], strings[21]);
          break;
        }
        boolean hasLink = (null != urlValues[adPage]) && (!urlValues[adPage].equals("no"));
        if (hasLink && (stateTicks % 9 < 5))
        {
          if (adPage >= 3)
          {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.fillRect(57, 240, 126, 24);
            drawText(strings[71], 0, 120, 262, 1, 10, 23, false, 1, 0);
          }
          else
          {
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(16711680);
            graphics.fillRect(77, 146, 86, 36);
            drawText(strings[72], 0, 120, 166, 1, 10, 23, true, 1, 0);
          }
        }
        int arrowShift = stateTicks % 9 < 4 ? 1 : 0;
        graphics.setClip(0, 0, 240, 320);
        graphics.drawImage(arrowLeft, 0 + arrowShift, 150, 0);
        graphics.drawImage(arrowRight, 240 - arrowRight.getWidth() - arrowShift - 1, 150, 0);
        if (isHeld(4))
        {
          adPage = (adPage - 1 + 5) % 5;
          hasLink = (null != urlValues[adPage]) && (!urlValues[adPage].equals("no"));
          if (adPage < 0)
            adPage = 4;
          else if ((!hasLink) && (adPage == 3))
            adPage = 2;
          drawGradient(bufGraphics);
          adImage = Image.createImage(adPages[adPage], 0, adPages[adPage].length);
        }
        else if (isHeld(32))
        {
          adPage = (adPage + 1) % 5;
          hasLink = (null != urlValues[adPage]) && (!urlValues[adPage].equals("no"));
          if (adPage == 5)
            adPage = 0;
          else if ((!hasLink) && (adPage == 3))
            adPage = 4;
          drawGradient(bufGraphics);
          adImage = Image.createImage(adPages[adPage], 0, adPages[adPage].length);
        }
        else if (isHeld(8448) && (inputLockUntil <= System.currentTimeMillis()))
        {
          if ((urlValues[adPage] == null) || (!urlValues[adPage].equals("no")))
          {
            platformUrl = urlValues[adPage];
            inputLockUntil = (System.currentTimeMillis() + 500L);
          }
        }
        else if (isHeld(4096))
        {
          changeState(7);
        }
        drawSoftKeys(strings[20], strings[hasLink ? 18 : 16]);
        break;
      }
      default:
        break;
      }
    }
    catch (Exception e)
    {
    }
    painting = false;
  }

  /**
   * Opens "/t", skips to block base, and reads a short count followed by that many UTF strings.
   */
  private static String[] loadStrings(int base)
      throws Exception
  {
    setStream(new DataInputStream("".getClass().getResourceAsStream("/t")));
    readOffsets();
    skipBytes(blockOffsets[base]);
    short count;
    String[] result = new String[count = readShort()];
    for (int i = 0; i < count; i++)
      result[i] = input.readUTF();
    setStream(null);
    return result;
  }

  /**
   * Loads the global strings, the ad link properties and the font, then splits the credits into
   * wrappedLines once.
   */
  private static void loadTexts()
      throws Exception
  {
    System.gc();
    strings = loadStrings(0);
    System.gc();
    for (int i = 0; i < urlKeys.length; i++)
      urlValues[i] = GloftOPSS.instance.getAppProperty(urlKeys[i]);
    String version = GloftOPSS.instance.getAppProperty("MIDlet-Version");
    // Inserts the version after the "|VERS" marker of the credits text
    String credits = strings[63];
    // For "A|VERS|B", start is 2 and end is 6, giving "A|VERS|" + version + "|B", so the version
    // becomes a line of its own.
    int start = credits.indexOf("|VERS") + 1;
    int end = credits.indexOf('|', start);
    strings[63] = credits.substring(0, end + 1) + version + credits.substring(end);
    setStream(new DataInputStream("".getClass().getResourceAsStream("/font.gli")));
    fontSheet = new SpriteSheet();
    fontSheet.load();
    SpriteSheet.clearCache(2, true);
    fontSheet.setCacheSlot(2);
    SpriteSheet.initCache(2, -1);
    setStream(null);
    // Strings 67 and 45 are dropped here, and the ad screen's text index skips 67.
    strings[67] = null;
    strings[45] = null;
    if (wrappedLines == null)
    {
      int lines;
      wrappedLines = new String[lines = measureText(strings[63], 0, 23, true)];
      measuring = true;
      layoutText(strings[63], 0, 120, 320 - stateTicks * 3, 1, lines, 23, true, 1, 0, 12);
      measuring = false;
    }
    System.gc();
  }

  /**
   * Does one step of the startup load per call and returns the new percentage, which also selects
   * the next step. In order: steps 0 to 4 only count, then come the "/c" tables, the saved
   * progress, the arrays plus the "/ia" images, and the "/aa" sprite data. Exceptions are
   * swallowed, so a failed step returns the same percentage and is tried again.
   */
  private static int loadGlobalStep()
  {
    try
    {
      if (loadPercent < 5)
      {
        loadPercent++;
      }
      else if (loadPercent < 7)
      {
        // Layout of "/c": a size byte, five byte rows and one int table of that size, five count
        // bytes, per-level index and flag bytes, three sets of per-level masks, then the curve
        // tables.
        setStream(new DataInputStream("".getClass().getResourceAsStream("/c")));
        byte size = readByte();
        for (int i = 0; i < 5; i++)
        {
          byteTables[i] = new byte[size];
          readFully(byteTables[i]);
        }
        intTable = new int[size];
        for (int i = 0; i < size; i++)
          intTable[i] = readInt();
        assetCount = readByte();
        slotBase = readByte();
        levelBase = readByte();
        sheetCount = readByte();
        entryCount = readByte();
        levelIndex = new byte[entryCount];
        levelFlagTable = new byte[entryCount];
        spriteMask = new long[entryCount];
        blockMask = new long[entryCount];
        constMask = new long[entryCount];
        readFully(levelIndex);
        readFully(levelFlagTable);
        for (int i = 0; i < entryCount; i++)
          spriteMask[i] = readLong();
        for (int i = 0; i < entryCount; i++)
          blockMask[i] = readLong();
        for (int i = 0; i < entryCount; i++)
          constMask[i] = readLong();
        for (int i = 0; i < 33; i++)
          curveTable[i] = readShort();
        for (int i = 0; i < 65; i++)
          curveCos[i] = readShort();
        for (int i = 0; i < 65; i++)
          curveSin[i] = readShort();
        setStream(null);
        loadPercent = 7;
      }
      else if (loadPercent < 8)
      {
        loadProgress();
        loadPercent = 8;
      }
      else if (loadPercent < 9)
      {
        spriteData = new SpriteData[assetCount + 1 + 1 + 1];
        images = new Image[assetCount + 1 + 1 + 1][1];
        sheets = new SpriteSheet[assetCount + 1 + 1 + 1];
        tileSheets = new SpriteSheet[sheetCount];
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ia")));
        readOffsets();
        loadPercent = 9;
      }
      else if (loadPercent < 60)
      {
        loadSheetOrImage(loadIndex, loadIndex);
        // Spreads the remaining percentage over the blocks still left, so the last block lands
        // exactly on 60. From 9 with three blocks this gives 26, 43 and then 60. With more blocks
        // than points left, the early steps add 0 and later ones catch up.
        loadPercent += (60 - loadPercent) / (blockCount - loadIndex++);
      }
      else if (loadPercent < 61)
      {
        setStream(null);
        loadPercent = 61;
      }
      else if (loadPercent < 62)
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/aa")));
        readOffsets();
        loadPercent = 62;
      }
      else if (loadPercent < 98)
      {
        // Sprite data block i goes to slot i, read in file order.
        spriteData[loadIndex] = new SpriteData();
        spriteData[loadIndex].read();
        loadPercent += (98 - loadPercent) / (blockCount - loadIndex++);
      }
      else if (loadPercent < 100)
      {
        setStream(null);
        loadIndex = 0;
        loadPercent = 100;
      }
      System.gc();
    }
    catch (Exception e)
    {
    }
    return loadPercent;
  }

  /**
   * Loads the level one step per call, using the same percentage scheme as loadGlobalStep. It
   * frees the old level, then loads the level's sheets and images, its sprite data, the map layers
   * and their tile sheets, the constants, records, groups and messages. Last, it builds the record
   * offsets and warms the caches. Only blocks whose mask bit is set for currentLevel are read; the
   * rest are skipped by offset.
   */
  private static int loadLevelStep(int level)
  {
    try
    {
      if (loadPercent < 1)
      {
        unloadLevel();
        if (slotBase == assetCount)
          loadPercent = 33;
        else
          loadPercent = 1;
      }
      else if (loadPercent < 2)
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ib")));
        readOffsets();
        loadPercent = 2;
      }
      else if (loadPercent < 20)
      {
        int slot = loadIndex + levelBase;
        if ((blockMask[currentLevel] & 1L << slot) != 0L)
        {
          // offsetPos is where the stream stands within the block data, so skipping
          // blockOffsets[loadIndex] - offsetPos lands on this block: after block 0 is loaded,
          // block 2 is reached by skipping block 1's length.
          skipBytes(blockOffsets[loadIndex] - offsetPos);
          loadSheetOrImage(slot, loadIndex);
          offsetPos = blockOffsets[loadIndex + 1];
        }
        loadPercent += (20 - loadPercent) / (blockCount - loadIndex++);
      }
      else if (loadPercent < 21)
      {
        setStream(null);
        loadPercent = 21;
      }
      else if (loadPercent < 22)
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/ab")));
        readOffsets();
        loadPercent = 22;
      }
      else if (loadPercent < 32)
      {
        int slot = loadIndex + slotBase;
        if ((spriteMask[currentLevel] & 1L << slot) != 0L)
        {
          skipBytes(blockOffsets[loadIndex] - offsetPos);
          spriteData[slot] = new SpriteData();
          spriteData[slot].read();
          offsetPos = blockOffsets[loadIndex + 1];
        }
        loadPercent += (32 - loadPercent) / (blockCount - loadIndex++);
      }
      else if (loadPercent < 33)
      {
        setStream(null);
        loadPercent = 33;
      }
      else if (loadPercent < 34)
      {
        // Map file of the level's entry in levelIndex: a layer count, then for each layer a sheet
        // byte, width and height shorts, and width times height tile bytes.
        setStream(new DataInputStream("".getClass().getResourceAsStream("/m" + levelIndex[level])));
        loadPercent = 34;
      }
      else if (loadPercent < 35)
      {
        layerCount = readByte();
        layerSheets = new int[layerCount];
        layerWidths = new int[layerCount];
        layerHeights = new int[layerCount];
        layerData = new byte[layerCount][];
        layerPixW = new int[layerCount];
        layerPixH = new int[layerCount];
        loadPercent = 35;
        loadIndex = 0;
      }
      else if (loadPercent < 40)
      {
        int layer = loadIndex;
        layerSheets[layer] = readByte();
        layerWidths[layer] = readShort();
        layerHeights[layer] = readShort();
        layerPixW[layer] = layerWidths[layer] * 24;
        layerPixH[layer] = layerHeights[layer] * 24;
        layerData[layer] = new byte[layerWidths[layer] * layerHeights[layer]];
        readFully(layerData[layer]);
        loadPercent += (40 - loadPercent) / (layerCount - loadIndex++);
      }
      else if (loadPercent < 41)
      {
        setStream(null);
        loadPercent = 41;
      }
      else if (loadPercent < 42)
      {
        loadIndex = 0;
        SpriteSheet.clearCache(1, true);
        loadPercent = 42;
      }
      else if (loadPercent < 61)
      {
        int layer;
        // Layer 2 has no sheet. Any other layer's sheet is loaded once and shared by every layer
        // that names the same index.
        if ((layer = loadIndex) != 2)
        {
          int sheet = layerSheets[layer];
          if (tileSheets[sheet] == null)
          {
            setStream(new DataInputStream("".getClass().getResourceAsStream("/l" + sheet)));
            readByte();
            tileSheets[sheet] = new SpriteSheet();
            tileSheets[sheet].load();
            setStream(null);
            tileSheets[sheet].setCacheSlot(1);
          }
        }
        loadPercent += (61 - loadPercent) / (layerCount - loadIndex++);
      }
      else if (loadPercent < 65)
      {
        loadIndex = 0;
        loadPercent = 65;
      }
      else if (loadPercent < 66)
      {
        loadConstants();
        loadPercent = 66;
      }
      else if (loadPercent < 67)
      {
        setStream(new DataInputStream("".getClass().getResourceAsStream("/s")));
        readOffsets();
        skipBytes(blockOffsets[level]);
        loadPercent = 67;
      }
      else if (loadPercent < 73)
      {
        // Record header: two shorts that are skipped, the message block, the record count and the
        // byte length of the records.
        levelFlags = levelFlagTable[currentLevel];
        readShort();
        readShort();
        stringIndex = readByte();
        levelActorCount = readShort();
        levelData = new byte[readInt()];
        readFully(levelData);
        loadPercent = 73;
      }
      else if (loadPercent < 80)
      {
        // Groups: a count, then for each group its frame length and member count, and for each
        // member its record index and entry count followed by eight bytes per entry.
        groupCount = readByte();
        groupLength = new short[groupCount];
        groupSize = new byte[groupCount];
        groupMembers = new short[groupCount][];
        groupPayload = new byte[groupCount][][];
        for (int i = 0; i < groupCount; i++)
        {
          groupLength[i] = readShort();
          byte members = readByte();
          groupSize[i] = members;
          groupMembers[i] = new short[members];
          groupPayload[i] = new byte[members][];
          for (int j = 0; j < members; j++)
          {
            groupMembers[i][j] = readShort();
            byte entries = readByte();
            groupPayload[i][j] = new byte[entries * 8];
            readFully(groupPayload[i][j]);
          }
        }
        loadPercent = 80;
      }
      else if (loadPercent < 81)
      {
        setStream(null);
        loadPercent = 81;
      }
      else if (loadPercent < 85)
      {
        if (stringIndex >= 0)
          messages = loadStrings(stringIndex);
        loadPercent = 85;
      }
      else if (loadPercent < 88)
      {
        // Keeps an untouched copy for restarts and records where each record starts. A record
        // takes 18 bytes plus two per extra field, with the field count taken from row 0 of
        // byteTables at the record's first short.
        int length = levelData.length;
        checkpointData = new byte[length];
        initialData = new byte[length];
        System.arraycopy(levelData, 0, initialData, 0, length);
        actorOffsets = new short[levelActorCount];
        actorLink = new short[levelActorCount];
        actorMasks = new long[levelActorCount];
        short offset = 0;
        for (int i = 0; i < levelActorCount; i++)
        {
          actorOffsets[i] = offset;
          int flags = levelData[offset] << 8 | levelData[offset + 1] & 0xFF;
          int extra = lookupByte(flags, 0);
          offset += 18 + extra + extra;
        }
        loadPercent = 88;
      }
      else if (loadPercent < 100)
      {
        // Layer 0, and layer 1 when there are more than two layers, are preloaded in the palette
        // the level flags choose.
        setupSheetCaches(-1);
        SpriteSheet.initCache(1, -1);
        SpriteSheet.clearCache(2, false);
        int palette = (levelFlags & 0x80) != 0 ? 1 : 0;
        tileSheets[layerSheets[0]].preloadFrames(true, palette);
        tileSheets[layerSheets[0]].selectPalette(palette);
        if (layerCount > 2)
        {
          tileSheets[layerSheets[1]].preloadFrames(true, palette);
          tileSheets[layerSheets[1]].selectPalette(palette);
        }
        loadPercent = 100;
      }
      System.gc();
    }
    catch (Exception e)
    {
    }
    return loadPercent;
  }

  /**
   * Resets sheet caches 0 and 4 with the given capacity. Every loaded sheet goes to cache 0 except
   * the four slots named at entries 0, 1, 8 and 13 of byteTables row 1, which get -1; entry 8 is
   * the slot drawHud draws from.
   */
  private static void setupSheetCaches(int capacity)
  {
    SpriteSheet.clearCache(0, true);
    SpriteSheet.clearCache(4, true);
    for (int i = 0; i < assetCount; i++)
    {
      if ((spriteData[i] != null) && (sheets[i] != null))
      {
        if ((i != lookupByte(1, 1)) && (i != lookupByte(0, 1)) && (i != lookupByte(13, 1)) && (i != lookupByte(8, 1)))
          sheets[i].setCacheSlot(0);
        else
          sheets[i].setCacheSlot(-1);
      }
    }
    SpriteSheet.initCache(0, capacity);
    SpriteSheet.initCache(4, capacity);
  }

  /**
   * Drops everything level-specific and rebuilds the caches for what remains. Asset slots from
   * slotBase through assetCount + 1 are cleared, which includes the splash and fireworks slots but
   * not the loading bar at assetCount + 2.
   */
  private static void unloadLevel()
  {
    levelData = null;
    actorOffsets = null;
    actorLink = null;
    actorMasks = null;
    checkpointData = null;
    initialData = null;
    groupLength = null;
    groupSize = null;
    groupMembers = null;
    groupPayload = null;
    curGroup = -1;
    groupStep = -1;
    triggerIndex = -1;
    waitingInput = false;
    messages = null;
    hudMessage = null;
    particles = null;
    resetActorList();
    for (int i = 0; i < 37; i++)
    {
      shortTables[i] = null;
      intTables[i] = null;
      nestedIntTables[i] = null;
      intTablesB[i] = null;
    }
    for (int i = assetCount + 1; i >= slotBase; i--)
    {
      spriteData[i] = null;
      sheets[i] = null;
      images[i][0] = null;
    }
    clearTileData();
    for (int i = sheetCount - 1; i >= 0; i--)
      tileSheets[i] = null;
    SpriteSheet.clearCache(0, true);
    SpriteSheet.clearCache(1, true);
    System.gc();
    setupSheetCaches(200);
  }

  // A block holds either a sprite sheet (marker 1) or a raw image
  private static void loadSheetOrImage(int slot, int block)
      throws Exception
  {
    // An image takes the rest of the block, its length minus the marker byte. slot and block
    // differ for per-level files, where block i goes to slot levelBase + i.
    if (readByte() == 1)
    {
      sheets[slot] = new SpriteSheet();
      sheets[slot].load();
      return;
    }
    byte[] data;
    readFully(data = new byte[blockOffsets[block + 1] - blockOffsets[block] - 1]);
    images[slot][0] = Image.createImage(data, 0, data.length);
  }

  /**
   * Reads all of "/sou" into one array and makes one player per block. The first five read through
   * streams over the shared array as MIDI; later ones get their own copy and play as WAV. An empty
   * or failed block leaves null, which playSound skips, and no sound is current afterwards.
   */
  private static void loadMusic()
      throws Exception
  {
    setStream(new DataInputStream("".getClass().getResourceAsStream("/sou")));
    readOffsets();
    musicPlayers = new Player[blockCount];
    byte[] data = new byte[blockOffsets[blockCount]];
    int[] offsets = blockOffsets;
    readFully(data);
    setStream(null);
    System.gc();
    for (int i = 0; i < blockCount; i++)
    {
      try
      {
        int size;
        if ((size = offsets[i + 1] - offsets[i]) > 0)
        {
          InputStream stream;
          // The first byte of each block is skipped
          if (i <= 4)
          {
            (stream = new ByteArrayInputStream(data, offsets[i], size)).read();
            musicPlayers[i] = Manager.createPlayer(stream, "audio/midi");
          }
          else
          {
            byte[] copy = new byte[size];
            System.arraycopy(data, offsets[i], copy, 0, size);
            (stream = new ByteArrayInputStream(copy)).read();
            musicPlayers[i] = Manager.createPlayer(stream, "audio/x-wav");
          }
          stream.close();
        }
      }
      catch (Exception e)
      {
        musicPlayers[i] = null;
      }
    }
    System.gc();
    sfxSlot = -1;
    bgmSlot = -1;
  }

  /**
   * Draws black bars over the top and bottom, with slideAmount capped at 8 for drawing. At 0 the
   * bars are 38 and 45 pixels tall; at 8 both are 161, covering the screen. While a group runs in
   * play, the bottom bar is 20 pixels shorter. Edge lines are drawn until the bars meet, and text
   * 36 appears while slideHold is set once the bars have grown past 32.
   */
  private static void drawFade()
  {
    boolean pastOpen = false;
    boolean fullyOpen = false;
    if (slideDir == 1)
    {
      slideAmount--;
      if (slideAmount < 0)
      {
        slideAmount = 0;
        slideDir = 0;
      }
      slideHold = false;
    }
    else if (slideDir == -1)
    {
      slideAmount += 2;
      if (slideAmount > 8)
        pastOpen = true;
      if (slideAmount > 32)
        fullyOpen = true;
    }
    else
    {
      slideAmount = 0;
      slideHold = false;
    }
    int step = slideAmount > 8 ? 8 : slideAmount;
    int top = 38 + step * 123 / 8;
    int bottom = 45 + step * 116 / 8;
    if ((gameState == 10) && (curGroup >= 0))
      bottom -= 20;
    paintGraphics.setClip(0, 0, 240, 320);
    paintGraphics.setColor(0);
    paintGraphics.fillRect(0, 0, 240, top);
    paintGraphics.fillRect(0, 320 - bottom, 240, bottom);
    if (step != 8)
    {
      paintGraphics.setColor(4276545);
      paintGraphics.drawLine(0, top, 240, top);
      paintGraphics.drawLine(0, 320 - bottom - 1, 240, 320 - bottom - 1);
      paintGraphics.setColor(6974058);
      paintGraphics.drawLine(0, top + 1, 240, top + 1);
      paintGraphics.drawLine(0, 320 - bottom - 2, 240, 320 - bottom - 2);
    }
    if (slideHold && pastOpen && fullyOpen)
      drawText(strings[36], 0, 120, 160, 1, 1, 23, false, 0, 0);
  }

  /**
   * Fills a full-width band and leaves the clip on it.
   */
  private static void fillBand(Graphics graphics, int color, int y, int height)
  {
    graphics.setClip(0, y, 240, height);
    graphics.setColor(color);
    graphics.fillRect(0, y, 240, height);
  }

  /**
   * Reads "/cons.bin": 37 short offsets, then each table that constMask selects for currentLevel,
   * skipping the others by their offset difference. A table holds a short-counted array of shorts,
   * an int array, an optional grid of ints given by a row count and row length (0 rows means
   * none), and a second int array. Errors are swallowed.
   */
  private static void loadConstants()
  {
    try
    {
      setStream(new DataInputStream("".getClass().getResourceAsStream("/cons.bin")));
      short[] offsets = new short[37];
      for (int tableIdx = 0; tableIdx < 37; tableIdx++)
      {
        offsets[tableIdx] = readShort();
      }
      for (int tableIdx = 0; tableIdx < 37; tableIdx++)
      {
        if ((constMask[currentLevel] & 1L << tableIdx) == 0L)
        {
          if (37 > tableIdx + 1)
            skipBytes(offsets[(tableIdx + 1)] - offsets[tableIdx]);
        }
        else
        {
          short len0 = readShort();
          shortTables[tableIdx] = new short[len0];
          for (int i = 0; i < len0; i++)
          {
            shortTables[tableIdx][i] = readShort();
          }
          short len1 = readShort();
          intTables[tableIdx] = new int[len1];
          for (int i = 0; i < len1; i++)
          {
            intTables[tableIdx][i] = readInt();
          }
          short rows;
          if ((rows = readShort()) != 0)
          {
            short rowLen = readShort();
            nestedIntTables[tableIdx] = new int[rows][];
            for (int r = 0; r < rows; r++)
            {
              nestedIntTables[tableIdx][r] = new int[rowLen];
              for (int j = 0; j < rowLen; j++)
              {
                nestedIntTables[tableIdx][r][j] = readInt();
              }
            }
          }
          short len2 = readShort();
          intTablesB[tableIdx] = new int[len2];
          for (int i = 0; i < len2; i++)
          {
            intTablesB[tableIdx][i] = readInt();
          }
        }
      }
      setStream(null);
    }
    catch (Exception e)
    {
    }
  }
}
