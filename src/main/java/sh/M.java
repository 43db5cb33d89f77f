/*
 * Runs the whole game as one MIDlet. The constructor reads the packed tables in /arrays.bin and
 * reserves image and sound slots, and startApp starts a single thread whose run loop ticks about
 * every 70 ms. Each tick advances stage transitions, soft keys, world objects and the health bar,
 * drives the non-game canvas states, repaints through paint and plays queued music. A stage change
 * flows through changeState, loadLevel, buildScreenImage and loadAndDraw, which compose the room
 * into backBuffer; addStageObjects and updateStage then fill the world. Menus are built by
 * openDialog, stepped by handleKey and answered by onMenuSelect, performAction and onObjectAction,
 * while settings and progress are kept in two record stores.
 */
package sh;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class M extends MIDlet implements Runnable {
   /**
    * Set only by the constructor, from the ms-demoMode property. demoState combines it with
    * demoUrl into the 0, 1 or 2 that the rest of the class checks.
    */
   private static boolean demoMode;
   public static String demoUrl;
   public static String upsellUrl;
   private static boolean upsellMode;
   /**
    * Demo clock in milliseconds. On each in-game frame while demoTimerOn is set, run adds the time
    * since timerStart to demoPlayTime and ends the game once the total reaches 60000. While the
    * game is paused it keeps moving timerStart forward, so paused time is not counted.
    */
   public static long timerStart = 0L;
   public static long demoPlayTime = 0L;
   public static boolean demoTimerOn;
   /**
    * Assigned as the first step of the constructor. The static helpers that load resources,
    * vibrate or read application properties go through it, so they must not run before an M
    * exists.
    */
   static M instance;
   private MenuCanvas canvas = new MenuCanvas(this);
   /**
    * Set when the pause menu (menu 0) opens. It is cleared when the last menu is backed out of, on
    * save, on quit and when a save is loaded. While it is set, run freezes the demo clock and
    * pushes eventDeadline forward one tick per frame.
    */
   boolean paused = false;
   /**
    * When set, run reopens the pause menu once the game state is 8 and no transition is loading.
    * Before doing so, run copies any open menu into the saved* fields so that backing out of the
    * pause menu can restore it.
    */
   boolean resumePending = false;
   /**
    * Top-left corner of a 160 by 160 area centred on the screen, computed as (screen - 160) >> 1;
    * a 176-pixel width gives 8. The stage 2 map objects and the map picture in buildScreenImage
    * are placed relative to it.
    */
   private int offsetX = 0;
   private int offsetY = 0;
   /**
    * Set only when an aim action prepares the shot sound on stage 9 or 15, so that playTheme(6)
    * does not reload the sound bytes. loadLevel clears it.
    */
   public static boolean shotPrepared = false;
   /**
    * Set only in performAction, when item 6 is used on object 79 while eventFlags[27] is already
    * set, just before menu 10 opens with argument 1. While it is set, the back key does nothing on
    * menu 10 and the right soft-key label is hidden. A confirm clears it.
    */
   private static boolean endingTriggered = false;
   /**
    * Handles returned by world.addAnimation on stages 10, 7 and 14. performAction and
    * onObjectAction pass them to world.remove when the matching item is taken.
    */
   private int stage10Animation;
   private int stage7Animation;
   private int stage14Animation;
   /**
    * Handles of the stage 13 animations that addStageObjects creates.
    */
   static int stage13SecondAnimation;
   static int stage13ThirdAnimation;
   static int stage13FirstAnimation;
   /**
    * Digits entered on the stage 1 keypad, in order. digitCount says how many of them are valid (0
    * to 5), and paint draws those near the top of the screen.
    */
   private int[] digitValues = new int[5];
   private int digitCount = 0;
   /**
    * Handle of the success or failure animation shown after five digits, or -1 when none is shown.
    * The next keypad press removes it.
    */
   private int codeMarker = -1;
   /**
    * Ends both loops in run once quit() sets it.
    */
   private boolean quit = false;
   /**
    * Gates the per-frame world update in run. It is false while a menu, an event screen or the
    * intro owns the input, and pauseApp clears it.
    */
   boolean gameActive = false;
   boolean threadStarted = false;
   public static Font font = null;
   /**
    * Line height of font, set in startApp. Menu row heights, box heights and the footer are all
    * built from it.
    */
   static int fontHeight;
   /**
    * Prefix of the text resource names read by loadTexts; it is stored as an index in record 2 of
    * the settings store. It is only ever assigned string literals, which Java interns, so the ==
    * tests in storeSettings match whenever the same literal was assigned.
    */
   static String language = "en";
   private static int textMargin = 2;
   /**
    * handleKey counts its calls in blinkTick and toggles the scroll arrows when the count passes
    * this value. With 5, the arrows change every sixth call.
    */
   static int blinkPeriod = 5;
   String midletName;
   String midletVersion;
   String midletVendor;
   /**
    * Frames since the first startApp, incremented once per pass of run's loop. At about 70 ms a
    * frame, the 60-tick event deadline is roughly 4.2 seconds. Animation frames advance when the
    * count is a multiple of their delay.
    */
   long elapsedTicks = 0L;
   /**
    * Guards startApp, which the platform may call again after pauseApp, so that the title music
    * load and the worker thread happen only on the first call.
    */
   private long startCount = 0L;
   private static Random random = new Random();
   private int rightKeyTextId;
   /**
    * True from startTransition until run sees the transition end. While it is set, loadAndDraw and
    * loadTexts repaint after each step so the loading view keeps moving.
    */
   static boolean loading = false;
   static int progressX = 0;
   static int backgroundColor = -1;
   /**
    * Vertical offset of the health image inside its 13 by 9 window. run moves it 2 pixels per
    * frame toward (10 - health) * 9 and snaps it once within 3. Dropping from full health to 7
    * therefore slides it from 0 to 27 over about 14 frames.
    */
   private int healthBarPos = 0;
   private int barTarget = 0;
   /**
    * Destination of the current or last transition. loadLevel sets stage from this field, not from
    * its own argument, and unloadLevel reads it when leaving stages 14 and 15.
    */
   private int nextStage = 0;
   /**
    * -1 before any game has been loaded. resetGame puts it back to -1, and loadLevel replaces it
    * with nextStage.
    */
   int stage = -1;
   private int previousStage = 0;
   /**
    * Kind of the running stage change, 0 when none. In run, kind 1 slides and then loads, kind 2
    * slides after a load already done, kind 3 loads at once and then slides as kind 2, kind 4
    * loads in one frame, and kind 5 waits transitionDelay frames and then loads.
    */
   byte transition = 0;
   /**
    * Grows by 10 per frame during kinds 1 to 3 and is reset when it passes the limit.
    */
   short transitionProgress = 0;
   /**
    * Frames left before a kind 5 transition loads. run puts it back to 10 afterwards.
    */
   private int transitionDelay = 10;
   /**
    * Load request per image id, parallel to GameScreen.images. 0 means loadAndDraw still has to
    * handle the id; -1 means nothing is pending.
    */
   private static int[] imageRefs;
   /**
    * The single open resource. openResource replaces it and closeResource nulls it. readShort,
    * readInt, readTables and loadAndDraw all read from it, so only one resource can be read at a
    * time.
    */
   private static InputStream resourceStream;
   /**
    * Picture being composed. loadLevel chooses it from the stage. buildScreenImage and loadAndDraw
    * branch on it to decide which images to request, which variant to decode and where each image
    * is drawn.
    */
   private static int roomPicture;
   /**
    * Used while roomPicture is 9 (stage 15). It is false on the first pass over image 4 and true
    * after the buffer has been flipped, so the second pass only draws. loadLevel(15) clears it
    * before building.
    */
   private boolean doorOpened;
   /**
    * Graphics of backBuffer while a picture is being composed. Each flip replaces it with the
    * graphics of the new image, and buildScreenImage sets it to null at the end.
    */
   private Graphics bufferGraphics = null;
   /**
    * Screen holding the current stage's objects. startTransition sets it to null, and loadLevel
    * creates a new one whenever it is null.
    */
   GameScreen world;
   /**
    * Composed room picture, bufferWidth by bufferHeight pixels. paint scrolls it when it is larger
    * than the screen.
    */
   Image backBuffer;
   /**
    * Scroll marks for long menus. Each stays null if its PNG fails to load, and drawMenu then
    * skips it.
    */
   static Image arrowUp;
   static Image arrowDown;
   int bufferWidth;
   int bufferHeight;
   /**
    * Loaded text index: textGroups[group][entry] is a text number and labels[number] is its
    * string. loadTexts fills both, loadLevel drops them, and lookupText reads them.
    */
   private short[][] textGroups;
   private String[] labels;
   private static String titleText = new StringBuffer().append("")
           .append(String.valueOf(new char[]{})).toString();
   private static String promptText = new StringBuffer().append("")
           .append(String.valueOf(new char[]{})).toString();
   private static String confirmText = new StringBuffer().append("")
           .append(String.valueOf(new char[]{})).toString();
   private static String cancelText = new StringBuffer().append("")
           .append(String.valueOf(new char[]{})).toString();
   private static String loadingText = new StringBuffer().append("")
           .append(String.valueOf(new char[]{})).toString();
   /**
    * Characters the hyphenation helpers treat as break points. wrapTextWithFont sets it just
    * before calling them.
    */
   private static String breakChars;
   /**
    * Rows of the open menu. Each row is an Object[] of an int[] descriptor (type, option id,
    * height) and either a String line or an Image. Every wrapped line of one item shares the same
    * descriptor.
    */
   private Vector menuRows;
   /**
    * Pixels the menu content is scrolled. handleKey sets it straight to scrollTarget, and only for
    * menus that scroll.
    */
   private int scrollPixels;
   private int scrollTarget;
   /**
    * Index of the row that the highlight and the scrolling are anchored to.
    */
   private int cursorRow;
   /**
    * Total height of all rows. finishMenu compares it with the box height to decide whether the
    * menu scrolls.
    */
   private int contentHeight;
   /**
    * Option id of the highlighted row, or -1 when that row carries no option, as text lines do.
    * addItem seeds it with the first row's option.
    */
   private int highlightId;
   private byte blinkTick;
   private boolean arrowsVisible;
   boolean menuOpen = false;
   /**
    * True once any row with an option id has been added. In such a menu, handleKey acts on a
    * confirm only while a row with an option is highlighted.
    */
   private boolean menuChanged;
   private String[] menuTitle;
   /**
    * Height of the menu box: row heights capped at maxBoxHeight, plus the title height that
    * finishMenu adds.
    */
   private int boxHeight;
   private int titleHeight;
   /**
    * Cap for the row part of the box, set per menu by openDialog or openTextMenu before any rows
    * are added.
    */
   private int maxBoxHeight;
   private boolean menuScrolling = false;
   /**
    * Queue of pages, each an int[] of a header text id (or -1) and a body text id. processPending
    * shows the first page, and handleKey removes it on confirm and shows the next. The menu's real
    * selection happens only once the queue empties.
    */
   private Vector pagedTexts;
   private int currentMenuId;
   private int menuArg;
   private int menuStyle;
   /**
    * Pages confirmed on menus 10 and 11, so that a menu restored after a resume can be advanced
    * back to the same page.
    */
   private int pagesTurned;
   /**
    * Snapshot of the menu that was open when run reopened the pause menu after a resume;
    * savedMenuId -1 means there was none.
    */
   private int savedMenuId;
   private int savedMenuArg;
   private int savedMenuStyle;
   private int savedPagesTurned = 0;
   /**
    * Menu back stack of Long values, with the menu id from bit 24 and the argument from bit 16.
    * openDialog pushes menus 0, 14 and 17 to 20, and openTextMenu pushes menu 21.
    */
   private Vector history = new Vector();
   /**
    * Argument of the last help menu (menu 10). checkEvents acts on the values 0 and 1 and then
    * resets it to -1.
    */
   private int helpTopic = -1;
   /**
    * Tables from /arrays.bin. Each row holds pairs of header and body text ids, which menus 10 and
    * 11 queue as pages.
    */
   private static int[][] helpPages;
   private static int[][] infoPages;
   /**
    * Track played when menu 11 closes. updateStage sets it to 1 for stage 17.
    */
   private static int menuTrack;
   /**
    * Three bytes per stage, counted from stage 3: the map page, then the x and y of the map
    * outline relative to offsetX and offsetY.
    */
   private static byte[] levelData;
   /**
    * Per-item tables from /arrays.bin, indexed by the item number 0 to 15: icon index, type, and
    * the action mask whose set bits become the options of menu 2.
    */
   static byte[] itemIcons;
   static byte[] itemTypes;
   static byte[] itemActions;
   static byte[] itemFlags;
   /**
    * Two ints per entry for menu 9: the text id to show and the item number whose panel opens
    * next.
    */
   private static int[] itemPairs;
   /**
    * Health runs 0 to 10, and the health bar target is derived from it. rounds runs 0 to 5, and
    * drawHealthAndRounds fills one bar per round.
    */
   int health;
   int rounds;
   /**
    * Count held of each item, in 16 slots. Slot 2 feeds healing, slot 3 refills rounds, and slot
    * 11 counts the pieces used on object 73. readTables may replace this array with one from
    * /arrays.bin.
    */
   static byte[] inventory = new byte[16];
   private int inventoryCursor;
   /**
    * Set by the heal actions. run then raises health from slot 2 once the bar has settled, and
    * clears the flag when there is nothing left to do.
    */
   boolean healing;
   /**
    * Stage last left from above stage 2, kept as the map's return target. On the map, the back
    * soft key goes there and the map outlines its entry.
    */
   private int returnMap;
   /**
    * Progress flags, saved one byte each at offsets 17 to 51 of the save record.
    */
   static boolean[] eventFlags = new boolean[35];
   /**
    * True while storeGame writes, so that paint draws the saving notice.
    */
   static boolean saving = false;
   /**
    * Intro state. While introRunning is set, paint draws intro picture introStep (0 to 7) instead
    * of the world and handles the intro's keys.
    */
   static boolean introRunning;
   private static int introStep;
   /**
    * Map page, 0 or 1. loadLevel takes it from the levelData entry of the stage being left, and
    * cases 90 and 91 of onObjectAction switch it.
    */
   private int mapPage = 0;
   private static int returnMapPage;
   /**
    * Image id drawn as the outline animation on the map.
    */
   private static int outlineImage = 166;
   /**
    * Event screens from /arrays.bin: [0] background colour, [1] text colour, [2] next stage or
    * 100, and from [3] onward the text ids shown one at a time.
    */
   private static int[][] eventTables;
   /**
    * Row of eventTables being shown, the index of the text on screen (starting at 3), and the
    * elapsedTicks value at which that text advances by itself.
    */
   private static int currentEvent;
   private static int eventStep;
   private static int eventDeadline;
   /**
    * While set, paint ignores keys on an event screen. run sets it after reopening the pause menu
    * on resume; onMenuSelect and the event methods clear it.
    */
   static boolean menuLocked;
   /**
    * True while an event screen is showing. It stops the world update in run and replaces the
    * world view in paint.
    */
   static boolean eventPending;
   static boolean vibrationEnabled = true;
   static boolean soundEnabled = true;
   /**
    * Track index for run to play on its next frame, -1 for none. Code inside a menu or a stage
    * load can ask for music this way without starting it at once.
    */
   static int pendingTrack = -1;
   /**
    * Asks for all music bytes to be dropped; run or loadLevel consumes the request.
    */
   static boolean unloadThemesPending = false;
   /**
    * MIDI bytes per slot: 0 bg_theme, 1 lw_theme, 2 ew_theme, 3 end_theme, 4 scary5, 5 scary6, 6
    * shot, 7 opendrawer. A slot stays null until loadThemes reads it.
    */
   private static byte[][] soundData = new byte[8][];
   /**
    * Player of the current music track. The shot sound has its own player, and stopAllSounds
    * closes both.
    */
   private static Player player;
   private static Player effectPlayer = null;

   /**
    * Returns 0 when demo mode is off, 1 when it is on without a URL, and 2 when it is on with one.
    * The constructor produces 1 for property value 1 by clearing demoUrl, and 2 for value 2.
    */
   public static int demoState() {
      if (demoMode) {
         if (demoUrl == null) {
            return 1;
         }
         return 2;
      }
      return 0;
   }

   /**
    * Same scheme as demoState, applied to the upsell properties.
    */
   public static int upsellState() {
      if (upsellMode) {
         if (upsellUrl == null) {
            return 1;
         }
         return 2;
      }
      return 0;
   }

   /**
    * Prepares the game before startApp runs. instance is assigned first because openResource and
    * loadThemes reach resources through it.
    */
   public M() {
      instance = this;
      try {
         // A failed load leaves that arrow null, which drawMenu checks for.
         arrowUp = Image.createImage("/arrow_up.png");
         arrowDown = Image.createImage("/arrow_down.png");
      } catch (Exception e) {}
      try {
         // The three outer arrays must exist before readTables, which fills their rows from the
         // stream: 2 help rows, 1 info row and 3 event rows. A read error stops reading and leaves
         // the later tables unset.
         openResource("/arrays.bin");
         helpPages = new int[2][];
         infoPages = new int[1][];
         eventTables = new int[3][];
         readTables();
         closeResource();
      } catch (Exception e) {}
      // 172 image slots; ids up to 171 are used, 171 being the extra ceiling of picture 20. All
      // slots start empty and not requested.
      GameScreen.images = new Image[172];
      imageRefs = new int[172];
      for (int index = 0; index < 172; index++) {
         GameScreen.images[index] = null;
         imageRefs[index] = -1;
      }
      // Loads only the shot sound and builds its player now, so the first shot does not wait for
      // it.
      loadThemes(new boolean[]{false, false, false, false, false, false, true, false});
      prepareShotSound();
      // demo and upsell modes are read from the application properties
      String demoProperty;
      // The mode property and the URL property must both be present, or the mode stays off. A mode
      // that is not a number, or that is neither 1 nor 2, also leaves it off, and demoUrl may then
      // hold a value that demoState ignores.
      if ((demoProperty = instance.getAppProperty("ms-demoMode")) != null
              && (demoUrl = instance.getAppProperty("ms-demoUrl")) != null) {
         try {
            int mode;
            if ((mode = Integer.parseInt(demoProperty)) == 2) {
               demoMode = true;
            } else if (mode == 1) {
               demoMode = true;
               demoUrl = null;
            }
         } catch (Throwable e) {}
      }
      String upsellProperty;
      if ((upsellProperty = instance.getAppProperty("ms-upsell")) != null
              && (upsellUrl = instance.getAppProperty("ms-upsellUrl")) != null) {
         try {
            int mode;
            if ((mode = Integer.parseInt(upsellProperty)) == 2) {
               upsellMode = true;
            } else if (mode == 1) {
               upsellMode = true;
               upsellUrl = null;
            }
         } catch (Throwable e) {}
      }
      // Upsell takes precedence over demo. With upsell, or with a demo that has a URL, the first
      // menu gains an extra entry, label 2060, and optionCount grows by one. A demo without a URL
      // keeps the other five labels and no extra entry.
      if (upsellState() > 0) {
         MenuCanvas.optionCount++;
         MenuCanvas.menuLabels = new int[]{2060, 1800, 1799, 1797, 1792, 1795};
         return;
      }
      if (demoState() > 0) {
         if (demoState() == 1) {
            MenuCanvas.menuLabels = new int[]{1800, 1799, 1797, 1792, 1795};
            return;
         }
         MenuCanvas.optionCount++;
         MenuCanvas.menuLabels = new int[]{2060, 1800, 1799, 1797, 1792, 1795};
      }
   }

   protected void destroyApp(boolean unconditional) {}

   /**
    * Only stops the world update; the worker thread keeps running.
    */
   protected void pauseApp() {
      gameActive = false;
   }

   /**
    * May run more than once. Font.getFont(0, 0, 8) asks for the system face in plain style at
    * small size.
    */
   protected void startApp() {
      Display.getDisplay(this).setCurrent(canvas);
      fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
      canvas.measureSize();
      midletName = getAppProperty("MIDlet-Name");
      midletVersion = getAppProperty("MIDlet-Version");
      midletVendor = getAppProperty("MIDlet-Vendor");
      // The worker thread and the title music load happen only on the first call.
      if (startCount == 0L) {
         loadThemes(new boolean[]{true, false, false, false, false, false, true, false});
         elapsedTicks = 0L;
         startCount = 1L;
         new Thread(this).start();
      }
   }

   /**
    * Worker loop. The outer loop restarts the frame loop after an exception, and after 10
    * exceptions the MIDlet quits.
    */
   public void run() {
      int errorsLeft = 10;
      threadStarted = true;
      while (!quit) {
         try {
            while (!quit) {
               // Sets the frame deadline 70 ms ahead. The wait at the end of the loop yields until
               // the deadline passes, giving about 14 frames a second when frames are quick.
               long nextFrame = System.currentTimeMillis() + 70L;
               // State 8 is the game itself.
               if (MenuCanvas.state == 8) {
                  if (paused) {
                     timerStart = System.currentTimeMillis();
                  }
                  // the demo ends after one minute of play
                  if (demoState() > 0 && demoTimerOn) {
                     demoPlayTime += System.currentTimeMillis() - timerStart;
                     timerStart = System.currentTimeMillis();
                     // Ends the demo: clears the menu stack, reloads the base text groups, frees
                     // the stage and its sounds, resets GameScreen's phase, slot and marker, and
                     // returns to state 14.
                     if (!(60000L > demoPlayTime && demoTimerOn)) {
                        history.removeAllElements();
                        loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                        paused = false;
                        unloadLevel(stage);
                        stopAllSounds();
                        if (unloadThemesPending) {
                           unloadThemes();
                           unloadThemesPending = false;
                        }
                        GameScreen.phase = 4;
                        GameScreen.activeSlot = -1;
                        GameScreen.markerState = -1;
                        if (demoState() > 0) {
                           MenuCanvas.setState(14);
                        } else {
                           MenuCanvas.setState(3);
                        }
                     }
                  }
                  if (this.gameActive && !eventPending) {
                     if (transition != 0) {
                        switch (transition) {
                           case 3:
                              // Kind 3 does its load on its first frame. changeState then switches
                              // the kind to 2, so the slide code below finishes it.
                              if (transitionProgress == 0) {
                                 startTransition();
                                 changeState(nextStage, (byte) 2);
                              }
                              // falls through
                           case 1:
                           case 2:
                              {
                                 transitionProgress += 10;
                                 int limit;
                                 if (eventPending) {
                                    limit = MenuCanvas.screenHeight + 20;
                                 } else {
                                    limit = bufferHeight;
                                 }
                                 // The slide ends when the progress passes the limit. With
                                 // bufferHeight 185 it takes 19 frames and ends at progress 190.
                                 if (transitionProgress > limit) {
                                    // Kind 1 loads at the end of its slide and then slides again
                                    // as kind 2. Kind 2 runs the stage's entry actions and
                                    // finishes.
                                    if (transition == 1) {
                                       startTransition();
                                       changeState(nextStage, (byte) 2);
                                    } else if (transition == 2) {
                                       updateStage();
                                       transition = 0;
                                    }
                                    transitionProgress = 0;
                                 }
                                 break;
                              }
                           // Kind 4 loads, fills and enters the stage in one frame, with no slide.
                           case 4:
                              startTransition();
                              loadLevel(nextStage);
                              addStageObjects();
                              updateStage();
                              transition = 0;
                              transitionProgress = 0;
                              break;
                           case 5:
                              if (transitionDelay == 0) {
                                 startTransition();
                                 changeState(nextStage, (byte) 2);
                                 transition = 0;
                                 updateStage();
                                 transitionDelay = 10;
                                 break;
                              }
                              transitionDelay--;
                              break;
                           default:
                              break;
                        }
                        // On the frame the transition ends, input resumes with the last key
                        // cleared, so a key pressed during loading is not acted on.
                        if (transition == 0) {
                           setSuspended(false);
                           MenuCanvas.lastKey = Integer.MIN_VALUE;
                           canvas.actionTaken = true;
                        }
                     } else {
                        // soft keys
                        if ((this.canvas.pollKey() == -7 || this.canvas.pollKey() == 22) && !world.busy && world.selectorSlot == -1 && !menuOpen) {
                           this.canvas.actionTaken = true;
                           if (stage == 2) {
                              changeState(returnMap, (byte) 3);
                           } else {
                              openMenu(0);
                           }
                        }
                        // Key -6 or 21: on the map it acts like key 53 on the canvas, and on the
                        // keypad stage 1 it leaves for stage 16.
                        if ((this.canvas.pollKey() == -6 || this.canvas.pollKey() == 21) && !world.busy && world.selectorSlot == -1 && !menuOpen) {
                           this.canvas.actionTaken = true;
                           if (stage == 2) {
                              this.canvas.keyPressed(53);
                           }
                           if (stage == 1) {
                              changeState(16, (byte) 4);
                           }
                        }
                        GameScreen current;
                        (current = world).update();
                        // The key is read once per frame into keyCode so that every object in the
                        // loop below sees the same key. It is cleared after the loop.
                        current.keyCode = current.canvas.pollKey();
                        int objectCount = current.objectCount & 0xff;
                        // Objects are visited in objectOrder and handled by type: the cursor
                        // moves, hotspots test their triggers, the item selector reads keys and
                        // animations step.
                        for (int slot = 0; slot < objectCount; slot++) {
                           int object = current.objectOrder[slot] & 0xff;
                           switch (current.objectTypes[object]) {
                              case GameScreen.CURSOR_TYPE:
                                 current.moveObject(object);
                                 break;
                              case GameScreen.HOTSPOT_TYPE:
                                 current.checkTrigger(object);
                                 break;
                              case GameScreen.SELECTOR_TYPE:
                                 {
                                    // item selector
                                    int step = 0;
                                    if (!GameScreen.game.menuOpen) {
                                       // Back closes the selector, the confirm keys open the
                                       // action menu (menu 2) for the selected item, and left and
                                       // right step through the items.
                                       switch (current.keyCode) {
                                          case -7:
                                          case 22:
                                             current.remove(object);
                                             break;
                                          case -6:
                                          case -5:
                                          case 20:
                                          case 21:
                                          case 53:
                                             GameScreen.game.openMenu(2);
                                             break;
                                          case -4:
                                          case 54:
                                             step = 1;
                                             break;
                                          case -3:
                                          case 52:
                                             step = -1;
                                             break;
                                          default:
                                             break;
                                       }
                                       if (current.keyCode != Integer.MIN_VALUE) {
                                          current.canvas.actionTaken = true;
                                       }
                                       // The step wraps within 0 to 15 and stops on the first slot
                                       // with a count, so at least one item must be held for the
                                       // loop to end; resetGame starts slots 0 and 1 at 1.
                                       // Example: stepping +1 from 15 tries slot 0 first.
                                       if (step != 0) {
                                          // skip items that are not in the inventory
                                          do {
                                             current.selectedItem += step;
                                             if (current.selectedItem < 0) {
                                                current.selectedItem += 16;
                                             } else if (current.selectedItem >= 16) {
                                                current.selectedItem = 0;
                                             }
                                          } while (inventory[current.selectedItem] == 0);
                                          current.refresh(current.selectedItem);
                                          current.frame[object] = GameScreen.ITEM_FRAME | itemIcons[current.selectedItem];
                                          current.setObjectState(object, 9);
                                       }
                                    }
                                    break;
                                 }
                              case GameScreen.ANIMATION_TYPE:
                                 {
                                    // frame animation; the first entry holds the current frame
                                    int removed = 0;
                                    // Only arrays longer than 2 are stepped; a shorter one keeps
                                    // its frame.
                                    if (current.animations[object].length > 2) {
                                       // The post-increment compares the old index. With 3 frames
                                       // (length 4) and the index at 3, the index becomes 4, and
                                       // the animation then loops back to 1 or removes the object.
                                       // Otherwise the new index picks the frame, so index 1 moves
                                       // to entry 2.
                                       if (GameScreen.game.elapsedTicks % current.frameDelays[object] == 0L && current.animations[object][0]++ == current.animations[object].length - 1) {
                                          if (current.looping[object]) {
                                             current.animations[object][0] = 1;
                                          } else {
                                             current.remove(object);
                                             current.update();
                                             removed = 1;
                                          }
                                       }
                                       if (removed == 0) {
                                          current.frame[object] = current.animations[object][current.animations[object][0]];
                                       }
                                    }
                                    break;
                                 }
                              default:
                                 break;
                           }
                        }
                        current.keyCode = Integer.MIN_VALUE;
                        int barGoal;
                        int barDiff;
                        // Full health gives a goal of 0, and health 0 gives 90.
                        if (Math.abs(barDiff = (barGoal = (10 - health) * 9) - healthBarPos) < 3) {
                           healthBarPos = barGoal;
                           // heal from inventory slot 2 once the bar has settled
                           if (healing) {
                              // Heals only after the bar has settled, taking at most what is
                              // missing. Health 6 with 10 in slot 2 uses 4 and leaves 6 there; the
                              // next settled frame finds health 10 and clears healing.
                              if (health != 10 && inventory[2] != 0) {
                                 int amount;
                                 if (inventory[2] > 10 - health) {
                                    inventory[2] -= 10 - health;
                                    amount = 10 - health;
                                 } else {
                                    amount = inventory[2];
                                    inventory[2] = 0;
                                 }
                                 health += amount;
                                 world.showEffect((byte) 2);
                              } else {
                                 healing = false;
                              }
                              // Clearing flag 17 lets the slot 2 pickup (object 52) come back on
                              // stage 10, because addStageObjects and loadLevel add it only while
                              // the flag is unset. Flag 16 does the same for slot 3 and object 53.
                              if (inventory[2] == 0) {
                                 eventFlags[17] = false;
                              }
                           }
                        } else {
                           healthBarPos += barDiff < 0 ? -2 : 2;
                        }
                        if (inventory[3] == 0) {
                           eventFlags[16] = false;
                        }
                     }
                  }
                  // An open menu gets its key handling every frame, including while the game is
                  // paused.
                  if (menuOpen) {
                     handleKey(false);
                  }
               }
               // Non-game canvas states. MenuCanvas sets pendingState to ask this loop for work,
               // and each branch sets it back to -1 when done.
               switch (MenuCanvas.state) {
                  case 0:
                     // State 0 with request 3 saves the settings, starts theme 0 and moves to
                     // state 2 with a fresh timestamp.
                     if (MenuCanvas.pendingState == 3) {
                        storeSettings(true);
                        playTheme(0);
                        this.canvas.timestamp = System.currentTimeMillis();
                        MenuCanvas.setState(2);
                        MenuCanvas.pendingState = -1;
                     }
                     break;
                  case 1:
                     {
                        // logo fade-in
                        if (canvas.pixels == null) {
                           // The logo's pixels are copied into an int array once so that
                           // applyAlpha can fade them; the Image itself is then dropped.
                           try {
                              MenuCanvas.logo = Image.createImage("/konami_logo.png");
                              canvas.pixelWidth = MenuCanvas.logo.getWidth();
                              canvas.pixelHeight = MenuCanvas.logo.getHeight();
                              canvas.pixels = new int[canvas.pixelWidth * canvas.pixelHeight];
                              MenuCanvas.logo.getRGB(canvas.pixels, 0, canvas.pixelWidth, 0, 0, canvas.pixelWidth, canvas.pixelHeight);
                              canvas.applyAlpha(0);
                              MenuCanvas.logo = null;
                              canvas.timestamp = System.currentTimeMillis();
                           } catch (IOException e) {}
                        }
                        long now;
                        // Fade schedule measured from the timestamp: alpha 63 at 167 ms, 127 at
                        // 334, 191 at 501 and 255 at 668. After 2668 ms the logo is freed, image
                        // 138 is preloaded and state 11 starts. The checks run longest first, so
                        // each frame picks exactly one step.
                        if ((now = System.currentTimeMillis()) - canvas.timestamp >= 2668L) {
                           canvas.pixels = null;
                           MenuCanvas.lastKey = Integer.MIN_VALUE;
                           try {
                              GameScreen.images[138] = Image.createImage(new StringBuffer().append("/")
                                      .append(String.valueOf(138)).append(".png").toString());
                           } catch (IOException e) {}
                           MenuCanvas.pendingState = 0;
                           MenuCanvas.setState(11);
                           break;
                        }
                        if (now - canvas.timestamp >= 668L) {
                           canvas.applyAlpha(255);
                           break;
                        }
                        if (now - canvas.timestamp >= 501L) {
                           canvas.applyAlpha(191);
                           break;
                        }
                        if (now - canvas.timestamp >= 334L) {
                           canvas.applyAlpha(127);
                           break;
                        }
                        if (now - canvas.timestamp >= 167L) {
                           canvas.applyAlpha(63);
                        }
                        break;
                     }
                  case 2:
                     {
                        // State 2 waits 2100 ms from the timestamp set in state 0, then loads the
                        // base text groups and goes to state 3.
                        if (System.currentTimeMillis() - canvas.timestamp >= 2100L) {
                           MenuCanvas.lastKey = Integer.MIN_VALUE;
                           MenuCanvas.picImage = null;
                           loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                           MenuCanvas.setState(3);
                        }
                        break;
                     }
                  case 6:
                     // Request 2 reloads the texts for the current language and saves the
                     // settings; request 4 saves and returns to state 3.
                     if (MenuCanvas.pendingState == 2) {
                        if (language == "") {
                           language = "";
                        } else if (language == "") {
                           language = "";
                        } else if (language == "") {
                           language = "";
                        } else if (language == "") {
                           language = "";
                        } else if (language == "") {
                           language = "";
                        } else if (language == "") {
                           language = "";
                        }
                        loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                        storeSettings(true);
                        MenuCanvas.pendingState = -1;
                        break;
                     }
                     if (MenuCanvas.pendingState == 4) {
                        storeSettings(true);
                        MenuCanvas.setState(3);
                        MenuCanvas.pendingState = -1;
                     }
                     break;
                  case 8:
                     // Request 5 comes from the sound and vibration options in onMenuSelect, so
                     // the settings are written here rather than inside the menu code.
                     if (MenuCanvas.pendingState == 5) {
                        storeSettings(true);
                        MenuCanvas.pendingState = -1;
                     }
                     break;
                  case 11:
                     {
                        // Request 0: if a settings record exists, the stored settings are read and
                        // state 0 follows. Otherwise the texts are loaded and the state stays 11
                        // until request 1 brings a choice.
                        if (MenuCanvas.pendingState == 0) {
                           if (hasSettings()) {
                              storeSettings(false);
                              loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                              MenuCanvas.setState(0);
                           } else {
                              language = "";
                              loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                           }
                           MenuCanvas.pendingState = -1;
                           break;
                        }
                        // Request 1 applies the language picked by MenuCanvas.selection, then
                        // reloads the texts, saves and goes to state 0.
                        if (MenuCanvas.pendingState == 1) {
                           switch (MenuCanvas.selection) {
                              case 0:
                                 language = "";
                                 break;
                              case 1:
                                 language = "";
                                 break;
                              case 2:
                                 language = "";
                                 break;
                              case 3:
                                 language = "";
                                 break;
                              case 4:
                                 language = "";
                                 break;
                              case 5:
                                 language = "";
                                 break;
                              default:
                                 break;
                           }
                           loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                           storeSettings(true);
                           MenuCanvas.setState(0);
                           MenuCanvas.pendingState = -1;
                        }
                        break;
                     }
                  default:
                     break;
               }
               // Resume handling runs only in the game state and only while no loading is in
               // progress.
               if (resumePending && (transition == 0 || !loading) && MenuCanvas.state == 8) {
                  // Unless the game is already paused, the open menu is remembered, the stack is
                  // cleared and the pause menu is opened. menuLocked is cleared for the openMenu
                  // call and set again afterwards.
                  if (!paused) {
                     if (menuOpen) {
                        endingTriggered = false;
                        savedMenuId = currentMenuId;
                        savedMenuArg = menuArg;
                        savedMenuStyle = menuStyle;
                        savedPagesTurned = pagesTurned;
                     } else {
                        savedMenuId = -1;
                     }
                     history.removeAllElements();
                     menuOpen = false;
                     this.gameActive = true;
                     pagedTexts = null;
                     menuLocked = false;
                     openMenu(0);
                     menuLocked = true;
                  }
                  resumePending = false;
               }
               // serviceRepaints blocks until the pending paint is done, so paint, which also
               // handles event-screen and intro keys, runs within this frame.
               this.canvas.repaint();
               this.canvas.serviceRepaints();
               // In state 2 the save store is opened without create and closed again. Any failure,
               // such as there being no save, is ignored.
               if (MenuCanvas.state == 2) {
                  try {
                     RecordStore.openRecordStore("shsav", false).closeRecordStore();
                  } catch (Exception e) {}
               }
               // Outside the game, the canvas handles its own actions, and a second repaint
               // follows when that raised a request.
               if (MenuCanvas.state != 8) {
                  this.canvas.handleAction();
                  if (MenuCanvas.pendingState >= 1) {
                     this.canvas.repaint();
                     this.canvas.serviceRepaints();
                  }
               }
               // Keeps the event auto-advance deadline the same distance ahead while paused, since
               // elapsedTicks keeps growing.
               if (paused) {
                  eventDeadline++;
               }
               // Queued music starts here, after the frame has been drawn.
               if (pendingTrack != -1) {
                  playTheme(pendingTrack);
                  pendingTrack = -1;
               }
               if (unloadThemesPending) {
                  stopAllSounds();
                  unloadThemes();
                  unloadThemesPending = false;
               }
               // Yields, rather than sleeping, until the deadline; a slow frame skips the wait
               // altogether.
               do {
                  Thread.yield();
               } while (System.currentTimeMillis() < nextFrame);
               elapsedTicks += 1L;
            }
         } catch (Exception e) {
            e.printStackTrace();
            if (--errorsLeft <= 0) {
               quit();
            }
         }
      }
   }

  /**
   * Stops the worker loop and tells the platform that the MIDlet is done.
   */
  public final void quit() {
    quit = true;
    notifyDestroyed();
  }

  // Value in [0, max), scaled from the unsigned 32-bit random value.
  static int nextRandom(int max) {
    // Example: max 3 and a random value of 0x80000000 give 2147483648 * 3 >> 32 = 1.
    return (int)((random.nextInt() & 0xFFFFFFFFL) * max >> 32);
  }

  /**
   * Draws one of three views: an event screen, the intro, or the room with its world. On top come
   * the open menu or the soft-key labels, then the saving notice. Event-screen and intro keys are
   * read here too.
   */
  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    if(eventPending) {
      int y;
      graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      // Event screen: fills the screen with the row's background colour and centres the current
      // text, wrapped to 100 pixels with 18-pixel lines. Three lines on a 200-pixel screen start
      // at 100 - 27 = 73. Anchor 17 is TOP|HCENTER.
      graphics.setColor(eventTables[currentEvent][0]);
      graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      String lines[] = wrapText(lookupText(eventTables[currentEvent][eventStep]), 100);
      y = (MenuCanvas.screenHeight >> 1) - ((lines.length * 18) >> 1);
      graphics.setColor(eventTables[currentEvent][1]);
      for(int index = 0; index < lines.length; index++) {
        ScreenLayer.drawString(graphics, lines[index], MenuCanvas.screenWidth >> 1, y, 17);
        y += 18;
      }
      // Soft-key labels use anchors 36 (BOTTOM|LEFT) and 40 (BOTTOM|RIGHT). Event 1 shows only the
      // left label and cannot be skipped.
      if(!menuOpen) {
        graphics.setFont(font);
        if(currentEvent == 1) {
          ScreenLayer.drawString(graphics, lookupText(524), 1, MenuCanvas.screenHeight - 1, 36);
        } else {
          ScreenLayer.drawString(graphics, lookupText(522), 1, MenuCanvas.screenHeight - 1, 36);
          ScreenLayer.drawString(graphics, lookupText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
        }
      }
      if(!menuLocked) {
        int key = canvas.pollKey();
        // Back skips the rest of the event. Confirm, or reaching the deadline, shows the next text
        // and sets a new 60-tick deadline; past the last text the event ends.
        if(currentEvent != 1 && (key == -7 || key == 22)) {
          canvas.actionTaken = true;
          startNextEvent();
        } else if(elapsedTicks >= eventDeadline || key == -5 || key == 20 || key == 53 || key == -6 || key == 21) {
          canvas.actionTaken = true;
          eventDeadline = (int)elapsedTicks + 60;
          if(++eventStep >= eventTables[currentEvent].length) {
            startNextEvent();
          }
        }
      }
    } else if(introRunning) {
      // Intro view: a black screen with picture introStep centred a quarter of the way down plus
      // 10 pixels. Anchor 3 is HCENTER|VCENTER and 20 is TOP|LEFT. Steps 5 to 7 also show the
      // health and rounds display.
      int centerX = MenuCanvas.screenWidth >> 1;
      int baseY = MenuCanvas.screenHeight >> 2;
      baseY += 10;
      graphics.setColor(0);
      graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      switch(introStep) {
        case 0:
          graphics.drawImage(GameScreen.images[GameScreen.RING], centerX, baseY, 3);
          graphics.drawImage(GameScreen.images[GameScreen.RING_TOP], centerX + 2, baseY, 3);
          break;
        case 1:
          graphics.drawImage(GameScreen.images[GameScreen.RING], centerX, baseY, 3);
          graphics.drawImage(GameScreen.images[GameScreen.RING_MARK], centerX - 8, baseY - 25, 20);
          graphics.drawImage(GameScreen.images[GameScreen.RING_TOP], centerX + 2, baseY, 3);
          break;
        case 2:
          graphics.drawImage(GameScreen.images[GameScreen.RING], centerX, baseY, 3);
          graphics.drawImage(GameScreen.images[GameScreen.RING_MARK], centerX + 10, baseY + 3, 20);
          graphics.drawImage(GameScreen.images[GameScreen.RING_TOP], centerX + 2, baseY, 3);
          break;
        case 3:
          graphics.drawImage(GameScreen.images[GameScreen.RING], centerX, baseY, 3);
          graphics.drawImage(GameScreen.images[GameScreen.RING_MARK], centerX - 27, baseY + 3, 20);
          graphics.drawImage(GameScreen.images[GameScreen.RING_TOP], centerX + 2, baseY, 3);
          break;
        case 4:
          graphics.drawImage(GameScreen.images[GameScreen.POINTER], centerX, baseY, 3);
          break;
        case 5:
          graphics.drawImage(GameScreen.images[GameScreen.AIM], centerX, baseY, 3);
          drawHealthAndRounds(graphics);
          break;
        case 6:
          graphics.drawImage(GameScreen.images[GameScreen.AIM_OVER], centerX, baseY, 3);
          drawHealthAndRounds(graphics);
          break;
        case 7:
          graphics.drawImage(GameScreen.images[85], centerX, baseY, 3);
          drawHealthAndRounds(graphics);
          break;
      }
      drawMenu(graphics);
      // The intro dialog drives the steps, except while the pause or settings menus (0 and 17 to
      // 21) are open.
      if(currentMenuId != 0 && currentMenuId != 17 && currentMenuId != 18 && currentMenuId != 19 && currentMenuId != 20 && currentMenuId != 21) {
        int key;
        switch(key = canvas.pollKey()) {
          // Back closes the dialog and skips straight from the intro to event 0.
          case -7:
          case 22:
            canvas.keyPressed(-7);
            handleKey(false);
            introRunning = false;
            scheduleEvent(0);
            break;
          // Confirm closes the dialog and shows the next step with text 788 + step. After step 7
          // the intro ends and event 0 starts.
          case -5:
          case 20:
          case 53:
          case -6:
          case 21:
            canvas.keyPressed(-6);
            handleKey(false);
            if(++introStep > 7) {
              introRunning = false;
              scheduleEvent(0);
            } else {
              openDialog(15, 788 + introStep, 0);
            }
            break;
          default:
            handleKey(false);
            break;
        }
        if(key != Integer.MIN_VALUE) {
          canvas.actionTaken = true;
        }
        // The intro dialog is drawn whatever menuOpen says. Clearing menuOpen and gameActive keeps
        // run from handling the same keys a second time.
        menuOpen = false;
        gameActive = false;
      }
    } else {
      int viewX = 0;
      int viewY = 0;
      // A buffer larger than the screen is centred, then pulled toward the selected object by
      // three quarters of that object's offset from the centre. Example: bufferWidth 262, screen
      // 176 and the object at x 200 give shiftX 43, lookX -35 and dx -53, so shiftX becomes 96 and
      // is clamped to 86.
      if(bufferWidth > MenuCanvas.screenWidth || bufferHeight > MenuCanvas.screenHeight) {
        int shiftX = (bufferWidth - MenuCanvas.screenWidth) >> 1;
        int shiftY = (bufferHeight - MenuCanvas.screenHeight) >> 1;
        if(world != null && world.selected != -1) {
          int lookX = ((bufferWidth >> 1) - world.x[world.selected]) >> 1;
          int lookY = ((bufferHeight >> 1) - world.y[world.selected]) >> 1;
          int dx = (lookX * 6) >> 2;
          int dy = (lookY * 6) >> 2;
          shiftX -= dx;
          shiftY -= dy;
        }
        viewX = Math.max(0, Math.min(shiftX, bufferWidth - MenuCanvas.screenWidth));
        viewY = Math.max(0, Math.min(shiftY, bufferHeight - MenuCanvas.screenHeight));
      }
      if(backBuffer != null) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        graphics.drawImage(backBuffer, -viewX, -viewY, 20);
      }
      // Keypad digits entered so far, 10 pixels apart near the top.
      if(stage == 1 && digitCount > 0) {
        int previousColor = graphics.getColor();
        graphics.setColor(0xFFFFFF);
        int startX = (MenuCanvas.screenWidth - (digitCount - 1) * 10 - font.charWidth(String.valueOf(digitCount - 1).charAt(0))) >> 1;
        for(int index = 0; index < digitCount; index++) {
          ScreenLayer.drawString(graphics, String.valueOf(digitValues[index]), startX + index * 10, 22, 20);
        }
        graphics.setColor(previousColor);
      }
      if(world != null) {
        world.draw(graphics, viewX, viewY);
        // The health and rounds display is shown while the selected object uses an aim frame.
        if(world.selected != -1 && (world.frame[world.selected] == GameScreen.AIM || world.frame[world.selected] == GameScreen.AIM_OVER)) {
          drawHealthAndRounds(graphics);
        }
      }
    }
    // Menu labels depend on the menu: option menus show both soft keys, message menus show only
    // the left one, and menu 10 hides the right one while the ending is pending. Text is black on
    // the map and white elsewhere.
    if(menuOpen) {
      if(stage == 2) {
        graphics.setColor(0);
      } else {
        graphics.setColor(0xFFFFFF);
      }
      graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      graphics.setFont(font);
      switch(currentMenuId) {
        case 14:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 0:
        case 2:
          if(currentMenuId != 21) {
            ScreenLayer.drawString(graphics, lookupText(527), 1, MenuCanvas.screenHeight - 1, 36);
          }
          ScreenLayer.drawString(graphics, lookupText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
          break;
        case 1:
        case 3:
        case 4:
        case 5:
        case 8:
        case 9:
        case 11:
        case 13:
        case 15:
        case 16:
          ScreenLayer.drawString(graphics, lookupText(524), 1, MenuCanvas.screenHeight - 1, 36);
          break;
        case 10:
          if(endingTriggered) {
            ScreenLayer.drawString(graphics, lookupText(524), 1, MenuCanvas.screenHeight - 1, 36);
          } else {
            ScreenLayer.drawString(graphics, lookupText(524), 1, MenuCanvas.screenHeight - 1, 36);
            ScreenLayer.drawString(graphics, lookupText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
          }
          break;
      }
      drawMenu(graphics);
    } else if(!eventPending && transition == 0 && MenuCanvas.state != 3) {
      if(stage == 2) {
        graphics.setColor(0);
      } else {
        graphics.setColor(0xFFFFFF);
      }
      graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      graphics.setFont(font);
      if(introRunning) {
        ScreenLayer.drawString(graphics, lookupText(522), 1, MenuCanvas.screenHeight - 1, 36);
        ScreenLayer.drawString(graphics, lookupText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
      } else {
        // On the map the right label is text 512 instead of 525. Stage 1 adds a left label, and
        // the map adds one while the pointer is over an entry.
        if(!world.busy && world.selectorSlot == -1) {
          if(stage == 2) {
            rightKeyTextId = 512;
          } else {
            rightKeyTextId = 525;
          }
          if(stage == 1) {
            ScreenLayer.drawString(graphics, lookupText(512), 1, MenuCanvas.screenHeight - 1, 36);
          }
          if(stage == 2 && world.frame[world.selected] == GameScreen.POINTER_OVER) {
            ScreenLayer.drawString(graphics, lookupText(527), 1, MenuCanvas.screenHeight - 1, 36);
          }
          ScreenLayer.drawString(graphics, lookupText(rightKeyTextId), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
        } else {
          ScreenLayer.drawString(graphics, lookupText(527), 1, MenuCanvas.screenHeight - 1, 36);
          ScreenLayer.drawString(graphics, lookupText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
        }
      }
    }
    if(saving) {
      // Drawn last so the saving notice sits above everything else.
      MenuCanvas.drawBoxedText(graphics, lookupText(7441), MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0, -1, 15458995, 33);
    }
  }

  /**
   * startTransition calls this with true, and run calls it with false when a transition ends.
   */
  public final void setSuspended(boolean suspended) {
    loading = suspended;
    // Suspending clears progressX; resuming clears backgroundColor and forces the canvas to act
    // again.
    if(suspended) {
      progressX = 0;
    } else {
      resumePending = false;
      backgroundColor = -1;
      canvas.actionTaken = true;
    }
  }

  private void drawHealthAndRounds(Graphics graphics) {
    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    // MIDP treats anchor 0 as TOP|LEFT. With health 7 the offset is 27, so the image is drawn 27
    // pixels higher inside its window.
    graphics.drawImage(GameScreen.images[156], 2, 5, 0);
    // The image is seen only through a 13x9 window and scrolls by healthBarPos inside it.
    graphics.setClip(22, 5, 13, 9);
    graphics.drawImage(GameScreen.images[116], 22, 5 - healthBarPos, 0);
    int barX = 146;
    int barY = 2;
    int barHeight = 14;
    int lost = 5 - rounds;
    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    graphics.setColor(0xFF0000);
    // Five bars 6 px apart. Each is 2 px shorter and 2 px lower than the previous one, so all
    // bottoms stay at y=16. Bars with index >= 5 - rounds are filled; rounds 2 fills the
    // last two.
    for(int i = 0; i < 5; i++) {
      if(i >= lost) {
        graphics.fillRect(barX, barY, 4, barHeight);
      }
      barX += 6;
      barHeight -= 2;
      barY += 2;
    }
  }

  /**
   * Records the destination and the kind for run. Only kind 2 does work here: it loads the level
   * and then adds the stage's objects, repainting between steps so the loading view can update.
   * The entry actions in updateStage come later, when the slide ends.
   */
  private void changeState(int destination, byte state) {
    transitionProgress = 0;
    this.nextStage = destination;
    transition = state;
    switch(state) {
      case 2:
        canvas.repaint();
        canvas.serviceRepaints();
        loadLevel(destination);
        canvas.repaint();
        canvas.serviceRepaints();
        addStageObjects();
        canvas.repaint();
        canvas.serviceRepaints();
        // The loading screen's background goes back to none.
        backgroundColor = -1;
        break;
    }
  }

  /**
   * Any earlier stream is replaced without being closed.
   */
  private static void openResource(String name) {
    resourceStream = instance.getClass().getResourceAsStream(name);
  }

  /**
   * Errors on close are ignored; the collection afterwards frees the buffers that were just read.
   */
  private static void closeResource() {
    try {
      resourceStream.close();
    } catch(Exception ex) {}
    resourceStream = null;
    System.gc();
  }

  /**
   * Drops the cached image together with any pending request for it.
   */
  private static void releaseImage(int index) {
    GameScreen.images[index] = null;
    // -1 marks a released slot; requestImage sets it back to 0.
    imageRefs[index] = -1;
  }

  public static void requestImage(int index) {
    imageRefs[index] = 0;
  }

  /**
   * Handles one pending id per call until none is left. An exception ends the loop early and
   * leaves the later requests pending.
   */
  public static void loadPendingImages() {
    try {
      while(instance.loadAndDraw() != -1);
    } catch(Exception ex) {}
  }

    // Loads and draws the next pending image; returns 0 if one was handled, -1 if none is left.
    private synchronized int loadAndDraw() {
        // Ids are scanned from 0 on every call, so lower ids are loaded and drawn first. Several
        // draw cases below draw a lower id together with their own, relying on it still being
        // cached from an earlier call.
        for (int spriteId = 0; spriteId < imageRefs.length; spriteId++) {
            if (imageRefs[spriteId] != 0) continue;
            // && binds tighter than ||, so the last term reads (spriteId == 5 && roomPicture ==
            // 20). Ids 61, 3, 10 and 0 are decoded again on every visit even when cached, because
            // their pixels depend on roomPicture. Any other id that is already cached is passed
            // over with its flag left at 0, so this method neither draws nor marks it.
            if (GameScreen.images[spriteId] == null || (spriteId == 61 || spriteId == 3 || spriteId == 10 || spriteId == 0 || spriteId == 5 && roomPicture == 20)) {
                try {
                    System.gc();
                    // The PNG is read byte by byte into memory, so the same bytes can be decoded
                    // either as a plain image or as a named variant.
                    openResource("/" + String.valueOf(spriteId) + ".png");
                    ByteArrayOutputStream imageBuffer = new ByteArrayOutputStream();
                    int read;
                    while ((read = resourceStream.read()) != -1) {
                        imageBuffer.write(read);
                    }
                    closeResource();
                    byte[] rawBytes = imageBuffer.toByteArray();
                    System.gc();
                    int length = rawBytes.length;
                    int variant = 0;
                    String imageName = null;
                    boolean isLight = false;
                    try {
                        // Ids other than the four shared ones, any id while roomPicture is 0, and
                        // id 61 in picture 13 are decoded here. The shared ids 0, 3, 10 and 61 in
                        // other pictures use the variant path below.
                        if (spriteId != 61 && spriteId != 3 && spriteId != 10 && spriteId != 0 || roomPicture == 0 || spriteId == 61 && roomPicture == 13) {
                            // Pictures 8, 1 and 20 decode some ids as variant 1 of a name; every
                            // other id is decoded as a plain PNG.
                            if (roomPicture == 8) {
                                imageName = null;
                                switch (spriteId) {
                                    case 2: {
                                        imageName = "final_wall";
                                        break;
                                    }
                                    case 60: {
                                        imageName = "final_blood";
                                        break;
                                    }
                                    case 19: {
                                        imageName = "final_chair";
                                    }
                                }
                                if (imageName != null) {
                                    GameScreen.images[spriteId] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), imageName, 1);
                                } else {
                                    GameScreen.images[spriteId] = Image.createImage(rawBytes, 0, length);
                                }
                            } else if (roomPicture == 1) {
                                imageName = null;
                                switch (spriteId) {
                                    case 25: {
                                        imageName = "d_off_desk";
                                        break;
                                    }
                                    case 34: {
                                        imageName = "d_off_shelf1";
                                        break;
                                    }
                                    case 33: {
                                        imageName = "d_off_shelf2";
                                        break;
                                    }
                                    case 149: {
                                        imageName = "d_off_paper1";
                                        break;
                                    }
                                    case 135: {
                                        imageName = "d_off_paper3";
                                        break;
                                    }
                                    case 111: {
                                        imageName = "d_off_deadplant";
                                        break;
                                    }
                                    case 67: {
                                        imageName = "d_off_drawer";
                                    }
                                }
                                if (imageName != null) {
                                    GameScreen.images[spriteId] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), imageName, 1);
                                } else {
                                    GameScreen.images[spriteId] = Image.createImage(rawBytes, 0, length);
                                }
                            } else if (roomPicture == 20) {
                                imageName = null;
                                switch (spriteId) {
                                    case 17: {
                                        imageName = "e_s_room_shelf1";
                                        break;
                                    }
                                    case 5: {
                                        // In state 20, the bytes of id 5 are decoded as
                                        // "e_s_room_ceiling" into slot 171, not slot 5.
                                        // GameScreen.images therefore needs at least 172 slots.
                                        // imageName stays null, so slot 5 itself is filled below
                                        // only when it is empty and doorOpened is set.
                                        GameScreen.images[171] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), "e_s_room_ceiling", 1);
                                    }
                                }
                                if (imageName != null) {
                                    GameScreen.images[spriteId] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), imageName, 1);
                                } else if (GameScreen.images[spriteId] == null && this.doorOpened) {
                                    GameScreen.images[spriteId] = Image.createImage(rawBytes, 0, length);
                                }
                            } else {
                                GameScreen.images[spriteId] = Image.createImage(rawBytes, 0, length);
                            }
                        } else {
                            // Each of the four shared ids maps to one name, and roomPicture picks
                            // its variant below.
                            switch (spriteId) {
                                case 0: {
                                    imageName = "walls";
                                    break;
                                }
                                case 3: {
                                    imageName = "ceiling";
                                    break;
                                }
                                case 61: {
                                    isLight = true;
                                    imageName = "light";
                                    break;
                                }
                                case 10: {
                                    imageName = "floor";
                                }
                            }
                            // Variant by picture: 1 gives 1, 2 gives 3, 3 gives 2, 17 gives 5
                            // except for the light, 8 gives 7, 13 gives 6, 14 to 16 give 4, and
                            // any other picture gives 0. Example: id 0 in picture 2 decodes
                            // "walls" variant 3.
                            switch (roomPicture) {
                                case 1: {
                                    variant = 1;
                                    break;
                                }
                                case 2: {
                                    variant = 3;
                                    break;
                                }
                                case 17: {
                                    if (!isLight) {
                                        variant = 5;
                                        break;
                                    }
                                    // the light in state 17 uses the same variant as state 3
                                }
                                case 3: {
                                    variant = 2;
                                    break;
                                }
                                case 8: {
                                    variant = 7;
                                    break;
                                }
                                case 13: {
                                    variant = 6;
                                    break;
                                }
                                case 14: 
                                case 15: 
                                case 16: {
                                    variant = 4;
                                }
                            }
                            GameScreen.images[spriteId] = ImageLoader.loadVariant(new DataInputStream(new ByteArrayInputStream(rawBytes)), imageName, variant);
                        }
                    } catch (Exception e) {}
                    System.gc();
                    // The request is cleared even after a failed decode, so the id is not retried.
                    imageRefs[spriteId] = -1;
                    if (loading) {
                        this.canvas.repaint();
                        this.canvas.serviceRepaints();
                    }
                    // Drawing stage: each picture places the new image at fixed buffer coordinates
                    // with anchor 20 and usually releases it at once, so only the composed buffer
                    // keeps it.
                    if (roomPicture == 21) {
                        switch (spriteId) {
                            case 18: {
                                this.bufferGraphics.drawImage(GameScreen.images[18], 56, 55, 20);
                                releaseImage(18);
                            }
                        }
                    } else if (roomPicture != 18 && roomPicture != 19) {
                        // This block runs for every id handled while roomPicture is 20: it draws
                        // the extra ceiling, flips the whole buffer vertically and draws the other
                        // parts on top.
                        if (roomPicture == 20) {
                            this.bufferGraphics.drawImage(GameScreen.images[171], 0, 134, 20);
                            this.bufferGraphics = null;
                            this.backBuffer = flipVertical(this.backBuffer);
                            this.bufferGraphics = this.backBuffer.getGraphics();
                            this.bufferGraphics.drawImage(GameScreen.images[5], 0, 134, 20);
                            this.bufferGraphics.drawImage(GameScreen.images[21], 142, 149, 20);
                            this.bufferGraphics.drawImage(GameScreen.images[2], 28, 49, 20);
                            this.bufferGraphics.drawImage(GameScreen.images[17], 184, 70, 20);
                            this.bufferGraphics.drawImage(GameScreen.images[24], -23, 47, 20);
                        } else if (roomPicture == 9) {
                            // Ids in scan order: 2 is drawn at (27, 58), then 4, whose first pass
                            // flips everything drawn so far. The re-requested 4 comes next,
                            // because the scan restarts at 0.
                            switch (spriteId) {
                                case 23: {
                                    this.bufferGraphics.drawImage(GameScreen.images[23], 0, 47, 20);
                                    releaseImage(23);
                                    break;
                                }
                                case 8: {
                                    this.bufferGraphics.drawImage(GameScreen.images[8], 181, 61, 20);
                                    releaseImage(8);
                                    break;
                                }
                                case 38: {
                                    this.bufferGraphics.drawImage(GameScreen.images[38], 0, 122, 20);
                                    releaseImage(38);
                                    break;
                                }
                                case 150: {
                                    this.bufferGraphics.drawImage(GameScreen.images[150], 66, 74, 20);
                                    releaseImage(150);
                                    break;
                                }
                                case 142: {
                                    this.bufferGraphics.drawImage(GameScreen.images[142], 86, 12, 20);
                                    releaseImage(142);
                                    break;
                                }
                                case 129: {
                                    this.bufferGraphics.drawImage(GameScreen.images[129], 206, 102, 20);
                                    releaseImage(129);
                                    break;
                                }
                                case 79: {
                                    this.bufferGraphics.drawImage(GameScreen.images[79], 94, 148, 20);
                                    releaseImage(79);
                                    break;
                                }
                                case 71: {
                                    this.bufferGraphics.drawImage(GameScreen.images[71], 157, 112, 20);
                                    releaseImage(71);
                                    break;
                                }
                                case 42: {
                                    this.bufferGraphics.drawImage(GameScreen.images[42], 136, 68, 20);
                                    this.bufferGraphics.drawImage(GameScreen.images[42], 59, 63, 20);
                                    releaseImage(42);
                                    break;
                                }
                                case 4: {
                                    // The second pass draws image 4 at the top again over the
                                    // flipped buffer, so it ends up at the top with its mirror
                                    // image at the bottom.
                                    if (this.doorOpened) {
                                        this.bufferGraphics.drawImage(GameScreen.images[4], 2, 0, 20);
                                        releaseImage(4);
                                        break;
                                    }
                                    this.bufferGraphics.drawImage(GameScreen.images[4], 2, 0, 20);
                                    releaseImage(4);
                                    this.bufferGraphics = null;
                                    this.backBuffer = flipVertical(this.backBuffer);
                                    this.bufferGraphics = this.backBuffer.getGraphics();
                                    // load image 4 once more for the second half
                                    imageRefs[4] = 0;
                                    this.doorOpened = true;
                                    break;
                                }
                                case 48: {
                                    this.bufferGraphics.drawImage(GameScreen.images[48], 210, 141, 20);
                                    releaseImage(48);
                                    break;
                                }
                                case 2: {
                                    this.bufferGraphics.drawImage(GameScreen.images[2], 27, 58, 20);
                                    releaseImage(2);
                                }
                            }
                        } else if (roomPicture == 10 || roomPicture == 11 || roomPicture == 12) {
                            switch (spriteId) {
                                case 2: {
                                    this.bufferGraphics.drawImage(GameScreen.images[2], 27, 58, 20);
                                    releaseImage(2);
                                    break;
                                }
                                case 4: {
                                    this.bufferGraphics.drawImage(GameScreen.images[4], 2, 0, 20);
                                    releaseImage(4);
                                    break;
                                }
                                case 5: {
                                    this.bufferGraphics.drawImage(GameScreen.images[5], 0, 134, 20);
                                    releaseImage(5);
                                    break;
                                }
                                // Image 8 is drawn but not released in pictures 10 to 12.
                                case 8: {
                                    this.bufferGraphics.drawImage(GameScreen.images[8], 181, 61, 20);
                                    break;
                                }
                                case 23: {
                                    this.bufferGraphics.drawImage(GameScreen.images[23], 0, 47, 20);
                                    releaseImage(23);
                                }
                            }
                            if (roomPicture == 10) {
                                switch (spriteId) {
                                    case 9: {
                                        this.bufferGraphics.drawImage(GameScreen.images[9], 79, 71, 20);
                                        releaseImage(9);
                                    }
                                }
                            } else if (roomPicture == 11) {
                                switch (spriteId) {
                                    case 19: {
                                        this.bufferGraphics.drawImage(GameScreen.images[19], 63, 89, 20);
                                        releaseImage(19);
                                        break;
                                    }
                                    case 56: {
                                        this.bufferGraphics.drawImage(GameScreen.images[56], 196, 84, 20);
                                        releaseImage(56);
                                        break;
                                    }
                                    case 6: {
                                        this.bufferGraphics.drawImage(GameScreen.images[6], 109, 13, 20);
                                        releaseImage(6);
                                        break;
                                    }
                                    case 52: {
                                        this.bufferGraphics.drawImage(GameScreen.images[52], 92, 68, 20);
                                        releaseImage(52);
                                        break;
                                    }
                                    case 58: {
                                        this.bufferGraphics.drawImage(GameScreen.images[58], 0, 73, 20);
                                        releaseImage(58);
                                        break;
                                    }
                                    case 60: {
                                        this.bufferGraphics.drawImage(GameScreen.images[60], 115, 122, 20);
                                        releaseImage(60);
                                    }
                                }
                            } else if (roomPicture == 12) {
                                switch (spriteId) {
                                    case 6: {
                                        this.bufferGraphics.drawImage(GameScreen.images[6], 109, 13, 20);
                                        releaseImage(6);
                                        break;
                                    }
                                    case 19: {
                                        this.bufferGraphics.drawImage(GameScreen.images[19], 63, 89, 20);
                                        releaseImage(19);
                                        break;
                                    }
                                    case 62: {
                                        this.bufferGraphics.drawImage(GameScreen.images[62], 37, 150, 20);
                                        releaseImage(62);
                                        break;
                                    }
                                    case 52: {
                                        this.bufferGraphics.drawImage(GameScreen.images[52], 92, 68, 20);
                                        releaseImage(52);
                                        break;
                                    }
                                    case 54: {
                                        this.bufferGraphics.drawImage(GameScreen.images[54], 60, 92, 20);
                                        releaseImage(54);
                                        break;
                                    }
                                    case 78: {
                                        this.bufferGraphics.drawImage(GameScreen.images[78], 118, 139, 20);
                                        releaseImage(78);
                                    }
                                }
                            }
                        } else {
                            // Shared room parts: walls at y 32, ceiling at y 0, and floor at y 137
                            // except in picture 8. Ids 0 and 3 are scanned before 10, so in
                            // pictures 2, 3 and 14 to 17 the flip after the floor mirrors
                            // everything drawn up to then. Later ids are drawn unmirrored over it.
                            switch (spriteId) {
                                case 0: {
                                    this.bufferGraphics.drawImage(GameScreen.images[0], 0, 32, 20);
                                    releaseImage(0);
                                    break;
                                }
                                case 3: {
                                    this.bufferGraphics.drawImage(GameScreen.images[3], 0, 0, 20);
                                    releaseImage(3);
                                    break;
                                }
                                case 10: {
                                    if (roomPicture != 8) {
                                        this.bufferGraphics.drawImage(GameScreen.images[10], 0, 137, 20);
                                        releaseImage(10);
                                    }
                                    if (roomPicture != 3 && roomPicture != 2 && roomPicture != 14 && roomPicture != 15 && roomPicture != 16 && roomPicture != 17) break;
                                    this.bufferGraphics = null;
                                    this.backBuffer = flipHorizontal(this.backBuffer);
                                    this.bufferGraphics = this.backBuffer.getGraphics();
                                    System.gc();
                                }
                            }
                            pictureSwitch: switch (roomPicture) {
                                case 1: {
                                    switch (spriteId) {
                                        // The two flips cancel out for what is already drawn,
                                        // while 149 and 111, drawn between them, end up mirrored
                                        // at mirrored positions. 111 is scanned before 149 and has
                                        // no case here, so it is still cached when this case draws
                                        // it.
                                        case 149: {
                                            this.bufferGraphics = null;
                                            this.backBuffer = flipHorizontal(this.backBuffer);
                                            this.bufferGraphics = this.backBuffer.getGraphics();
                                            System.gc();
                                            this.bufferGraphics.drawImage(GameScreen.images[149], 0, 111, 20);
                                            this.bufferGraphics.drawImage(GameScreen.images[111], 9, 98, 20);
                                            releaseImage(111);
                                            releaseImage(149);
                                            this.bufferGraphics = null;
                                            this.backBuffer = flipHorizontal(this.backBuffer);
                                            this.bufferGraphics = this.backBuffer.getGraphics();
                                            System.gc();
                                            break;
                                        }
                                        case 65: {
                                            this.bufferGraphics.drawImage(GameScreen.images[65], 141, 116, 20);
                                            releaseImage(65);
                                            break;
                                        }
                                        case 101: {
                                            this.bufferGraphics.drawImage(GameScreen.images[101], 208, 84, 20);
                                            releaseImage(101);
                                            break;
                                        }
                                        case 61: {
                                            this.bufferGraphics.drawImage(GameScreen.images[61], 87, 18, 20);
                                            releaseImage(61);
                                            break;
                                        }
                                        case 59: {
                                            this.bufferGraphics.drawImage(GameScreen.images[59], 0, 95, 20);
                                            releaseImage(59);
                                            break;
                                        }
                                        case 135: {
                                            this.bufferGraphics.drawImage(GameScreen.images[135], 84, 89, 20);
                                            releaseImage(135);
                                            break;
                                        }
                                        // The flip after drawing 34 mirrors everything drawn so
                                        // far in picture 1, the walls, ceiling, floor, 25 and 33
                                        // included. Later ids are drawn unmirrored.
                                        case 34: {
                                            this.bufferGraphics.drawImage(GameScreen.images[34], 120, 81, 20);
                                            releaseImage(34);
                                            this.bufferGraphics = null;
                                            this.backBuffer = flipHorizontal(this.backBuffer);
                                            this.bufferGraphics = this.backBuffer.getGraphics();
                                            System.gc();
                                            break;
                                        }
                                        case 33: {
                                            this.bufferGraphics.drawImage(GameScreen.images[33], 200, 48, 20);
                                            releaseImage(33);
                                            break;
                                        }
                                        case 25: {
                                            this.bufferGraphics.drawImage(GameScreen.images[25], 0, 105, 20);
                                            releaseImage(25);
                                        }
                                    }
                                    break;
                                }
                                case 0: {
                                    switch (spriteId) {
                                        // 70 has no case of its own here; it is scanned first and
                                        // stays cached until 81 draws it.
                                        case 81: {
                                            this.bufferGraphics.drawImage(GameScreen.images[81], 95, 46, 20);
                                            this.bufferGraphics.drawImage(GameScreen.images[70], 93, 60, 20);
                                            releaseImage(81);
                                            releaseImage(70);
                                            break;
                                        }
                                        case 44: {
                                            this.bufferGraphics.drawImage(GameScreen.images[44], 36, 84, 20);
                                            releaseImage(44);
                                            break;
                                        }
                                        case 111: {
                                            this.bufferGraphics.drawImage(GameScreen.images[111], 102, 104, 20);
                                            releaseImage(111);
                                            break;
                                        }
                                        case 135: {
                                            this.bufferGraphics.drawImage(GameScreen.images[135], 84, 89, 20);
                                            releaseImage(135);
                                            break;
                                        }
                                        case 36: {
                                            this.bufferGraphics.drawImage(GameScreen.images[36], 76, 107, 20);
                                            releaseImage(36);
                                            break;
                                        }
                                        case 149: {
                                            this.bufferGraphics.drawImage(GameScreen.images[149], 0, 111, 20);
                                            releaseImage(149);
                                            break;
                                        }
                                        case 34: {
                                            this.bufferGraphics.drawImage(GameScreen.images[34], 120, 81, 20);
                                            releaseImage(34);
                                            break;
                                        }
                                        case 33: {
                                            this.bufferGraphics.drawImage(GameScreen.images[33], 200, 48, 20);
                                            releaseImage(33);
                                            break;
                                        }
                                        case 25: {
                                            this.bufferGraphics.drawImage(GameScreen.images[25], 0, 105, 20);
                                            releaseImage(25);
                                        }
                                    }
                                    break;
                                }
                                case 2: {
                                    switch (spriteId) {
                                        // 7, 28, 46 and 49 are scanned before 77 and are drawn
                                        // together with it.
                                        case 77: {
                                            this.bufferGraphics.drawImage(GameScreen.images[77], 35, 82, 20);
                                            this.bufferGraphics.drawImage(GameScreen.images[46], 49, 105, 20);
                                            this.bufferGraphics.drawImage(GameScreen.images[28], 32, 0, 20);
                                            this.bufferGraphics.drawImage(GameScreen.images[49], 7, 104, 20);
                                            this.bufferGraphics.drawImage(GameScreen.images[7], 80, 110, 20);
                                            releaseImage(7);
                                            releaseImage(77);
                                            releaseImage(46);
                                            releaseImage(28);
                                            releaseImage(49);
                                            break;
                                        }
                                        case 99: {
                                            this.bufferGraphics.drawImage(GameScreen.images[99], 193, 150, 20);
                                            releaseImage(99);
                                            break;
                                        }
                                        case 86: {
                                            this.bufferGraphics.drawImage(GameScreen.images[86], 192, 93, 20);
                                            releaseImage(86);
                                            break;
                                        }
                                        case 84: {
                                            this.bufferGraphics.drawImage(GameScreen.images[84], 237, 89, 20);
                                            releaseImage(84);
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    switch (spriteId) {
                                        case 22: {
                                            this.bufferGraphics.drawImage(GameScreen.images[22], 47, 56, 20);
                                            releaseImage(22);
                                            break;
                                        }
                                        case 30: {
                                            this.bufferGraphics.drawImage(GameScreen.images[30], 107, 122, 20);
                                            releaseImage(30);
                                            break;
                                        }
                                        case 29: {
                                            this.bufferGraphics.drawImage(GameScreen.images[29], 130, 85, 20);
                                            releaseImage(29);
                                            break;
                                        }
                                        case 43: {
                                            this.bufferGraphics.drawImage(GameScreen.images[43], 0, 119, 20);
                                            releaseImage(43);
                                            break;
                                        }
                                        case 55: {
                                            this.bufferGraphics.drawImage(GameScreen.images[55], 0, 55, 20);
                                            releaseImage(55);
                                            break;
                                        }
                                        case 80: {
                                            this.bufferGraphics.drawImage(GameScreen.images[80], 50, 40, 20);
                                            releaseImage(80);
                                            break;
                                        }
                                        case 51: {
                                            this.bufferGraphics.drawImage(GameScreen.images[51], 192, 104, 20);
                                            releaseImage(51);
                                            break;
                                        }
                                        case 82: {
                                            this.bufferGraphics.drawImage(GameScreen.images[82], 168, 116, 20);
                                            releaseImage(82);
                                            break;
                                        }
                                        case 119: {
                                            this.bufferGraphics.drawImage(GameScreen.images[119], 112, 105, 20);
                                            releaseImage(119);
                                            break;
                                        }
                                        case 64: {
                                            this.bufferGraphics.drawImage(GameScreen.images[64], 168, 137, 20);
                                            releaseImage(64);
                                        }
                                    }
                                    this.bufferGraphics.drawImage(GameScreen.images[76], 207, 105, 20);
                                    releaseImage(76);
                                    break;
                                }
                                case 13: {
                                    switch (spriteId) {
                                        case 40: {
                                            this.bufferGraphics.drawImage(GameScreen.images[40], 90, 137, 20);
                                            releaseImage(40);
                                            break;
                                        }
                                        case 20: {
                                            this.bufferGraphics.drawImage(GameScreen.images[20], 0, 86, 20);
                                            releaseImage(20);
                                            break;
                                        }
                                        case 160: {
                                            this.bufferGraphics.drawImage(GameScreen.images[160], 168, 154, 20);
                                            releaseImage(160);
                                            break;
                                        }
                                        case 87: {
                                            this.bufferGraphics.drawImage(GameScreen.images[87], 86, 84, 20);
                                            releaseImage(87);
                                            break;
                                        }
                                        case 73: {
                                            this.bufferGraphics.drawImage(GameScreen.images[73], 179, 79, 20);
                                            releaseImage(73);
                                            break;
                                        }
                                        case 27: {
                                            this.bufferGraphics.drawImage(GameScreen.images[27], 222, 58, 20);
                                            releaseImage(27);
                                            break;
                                        }
                                        case 61: {
                                            this.bufferGraphics.drawImage(GameScreen.images[61], 87, 18, 20);
                                            releaseImage(61);
                                            break;
                                        }
                                        case 74: {
                                            this.bufferGraphics.drawImage(GameScreen.images[74], 107, 87, 20);
                                            releaseImage(74);
                                        }
                                    }
                                    break;
                                }
                                case 14: 
                                case 15: 
                                case 16: {
                                    switch (spriteId) {
                                        case 45: {
                                            this.bufferGraphics.drawImage(GameScreen.images[45], 94, 52, 20);
                                            releaseImage(45);
                                            break;
                                        }
                                        case 11: {
                                            this.bufferGraphics.drawImage(GameScreen.images[11], 96, 97, 20);
                                            releaseImage(11);
                                            break;
                                        }
                                        case 127: {
                                            this.bufferGraphics.drawImage(GameScreen.images[127], 144, 58, 20);
                                            releaseImage(127);
                                            break;
                                        }
                                        case 91: {
                                            this.bufferGraphics.drawImage(GameScreen.images[91], 144, 88, 20);
                                            releaseImage(91);
                                            break;
                                        }
                                        case 31: {
                                            this.bufferGraphics.drawImage(GameScreen.images[31], 40, 87, 20);
                                            releaseImage(31);
                                            break;
                                        }
                                        case 41: {
                                            this.bufferGraphics.drawImage(GameScreen.images[41], 199, 74, 20);
                                            releaseImage(41);
                                            break;
                                        }
                                        case 121: {
                                            this.bufferGraphics.drawImage(GameScreen.images[121], 78, 53, 20);
                                            releaseImage(121);
                                            break;
                                        }
                                        case 35: {
                                            this.bufferGraphics.drawImage(GameScreen.images[35], 0, 81, 20);
                                            releaseImage(35);
                                        }
                                    }
                                    if (roomPicture != 14 || spriteId != 98) break;
                                    this.bufferGraphics.drawImage(GameScreen.images[98], 198, 102, 20);
                                    releaseImage(98);
                                    break;
                                }
                                case 17: {
                                    switch (spriteId) {
                                        case 13: {
                                            this.bufferGraphics.drawImage(GameScreen.images[13], 56, 74, 20);
                                            releaseImage(13);
                                            break pictureSwitch;
                                        }
                                        case 17: {
                                            this.bufferGraphics.drawImage(GameScreen.images[17], 184, 82, 20);
                                            releaseImage(17);
                                            break pictureSwitch;
                                        }
                                        case 32: {
                                            break;
                                        }
                                        case 57: {
                                            this.bufferGraphics.drawImage(GameScreen.images[57], 0, 0, 20);
                                            releaseImage(57);
                                            break pictureSwitch;
                                        }
                                        case 100: {
                                            this.bufferGraphics.drawImage(GameScreen.images[100], 121, 168, 20);
                                            releaseImage(100);
                                            break;
                                        }
                                        case 124: {
                                            this.bufferGraphics.drawImage(GameScreen.images[124], 163, 121, 20);
                                            releaseImage(124);
                                            break pictureSwitch;
                                        }
                                        case 154: {
                                            this.bufferGraphics.drawImage(GameScreen.images[154], 148, 120, 20);
                                            releaseImage(154);
                                            break pictureSwitch;
                                        }
                                        default: {
                                            break pictureSwitch;
                                        }
                                    }
                                    // only images 32 and 100 get here
                                    this.bufferGraphics.drawImage(GameScreen.images[32], 0, 54, 20);
                                    this.bufferGraphics.drawImage(GameScreen.images[68], 0, 134, 20);
                                    releaseImage(68);
                                    releaseImage(32);
                                }
                            }
                        }
                    } else {
                        // Pictures 18 and 19 (stages 19 and 16) draw image 1 with its right edge
                        // on the centre, then interleaveImage mirrors the left half into the right
                        // half.
                        switch (spriteId) {
                            case 1: {
                                // The right edge of image 1 sits on the screen centre: x =
                                // bufferWidth/2 - width. Example: bufferWidth 240 and width 100
                                // give x = 20, with the right edge at 120. The >> 1 rounds down,
                                // so 241 also gives 120.
                                this.bufferGraphics.drawImage(GameScreen.images[1], (this.bufferWidth >> 1) - GameScreen.images[1].getWidth(), 0, 20);
                                releaseImage(1);
                                this.bufferGraphics = null;
                                this.backBuffer = interleaveImage(this.backBuffer);
                                this.bufferGraphics = this.backBuffer.getGraphics();
                                break;
                            }
                            case 117: {
                                this.bufferGraphics.drawImage(GameScreen.images[117], 71, 59, 20);
                                releaseImage(117);
                            }
                        }
                        if (roomPicture == 19) {
                            switch (spriteId) {
                                case 130: {
                                    this.bufferGraphics.drawImage(GameScreen.images[130], 71, 99, 20);
                                    releaseImage(130);
                                    break;
                                }
                                case 136: {
                                    this.bufferGraphics.drawImage(GameScreen.images[136], 62, 120, 20);
                                    releaseImage(136);
                                    break;
                                }
                                case 145: {
                                    this.bufferGraphics.drawImage(GameScreen.images[145], 71, 136, 20);
                                    releaseImage(145);
                                }
                            }
                        }
                    }
                    System.gc();
                }
                catch (Exception exception) {
                    imageRefs[spriteId] = -1;
                }
                // One id was handled, whether or not it succeeded.
                return 0;
            }
        }
        // Returns -1 once no id has imageRefs 0 and passes the load test. A cached id left at 0 is
        // passed over, so -1 can come back while such entries are still 0.
        return -1;
    }

    /**
     * Runs after a message menu closes with no option, and after the back key on menu 10. Help
     * topic 1 is only cleared. Stage 19 with flag 5 moves on to stage 3, help topic 0 starts the
     * timed target sequence for object 49, and stage 16 with flags 27 to 29 moves on to stage 17.
     */
    private void checkEvents() {
        if (helpTopic == 1) {
            helpTopic = -1;
            return;
        }
        if (stage == 19 && eventFlags[5]) {
            changeState(3, (byte) 3);
            return;
        }
        if (helpTopic == 0) {
            helpTopic = -1;
            GameScreen.subState = 0;
            GameScreen.baseX = 79;
            GameScreen.baseY = 71;
            // offsetIndex 0 to 2 picks one of the first three offset pairs; the stage 15 version
            // in updateStage uses 3 to 5.
            GameScreen.offsetIndex = nextRandom(3);
            // GameScreen.offsets holds an x,y pair per offsetIndex, hence offsetIndex << 1. The -10
            // here, the +5 on the sprite and the sprite size of 10 make the sprite span 5 pixels
            // either side of the slot point.
            GameScreen.markX = GameScreen.baseX + GameScreen.offsets[GameScreen.offsetIndex << 1] - 10;
            GameScreen.markY = GameScreen.baseY + GameScreen.offsets[(GameScreen.offsetIndex << 1) + 1] - 10;
            GameScreen.markerState = 0;
            // The target is added with type 3 and made the active slot; phase 0 and the three
            // timestamps restart its timing.
            world.addFlaggedObject(lookupText(7435), 49, 3, GameScreen.markX + 5, GameScreen.markY + 5, 10, 10, (byte) 1);
            GameScreen.activeSlot = GameScreen.slotOf[49];
            GameScreen.phase = 0;
            GameScreen.subTicks = 0;
            GameScreen.lastTime = System.currentTimeMillis();
            GameScreen.startTime = System.currentTimeMillis();
            GameScreen.stageStart = System.currentTimeMillis();
            return;
        }
        if (stage == 16 && eventFlags[27] && eventFlags[28] && eventFlags[29]) {
            changeState(17, (byte) 3);
        }
    }

    /**
     * Lays the box out from the bottom. The footer is fontHeight + 2 high and the box sits just
     * above it: with screenHeight 208, fontHeight 14 and boxHeight 46, the top rule is at 208 - 46
     * - 2 - 16 = 144.
     */
    private void drawMenu(Graphics graphics) {
        graphics.setFont(font);
        int footerHeight = fontHeight + 2;
        int y = MenuCanvas.screenHeight - boxHeight - 2 - footerHeight;
        graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        graphics.setColor(0);
        graphics.drawLine(0, y, MenuCanvas.screenWidth, y);
        y++;
        graphics.setColor(15458995);
        graphics.fillRect(0, y, MenuCanvas.screenWidth, boxHeight);
        y++;
        graphics.setColor(0);
        if (menuTitle != null) {
            // Two particular titles change the colour of the title and the text lines; other
            // titles use black.
            if (menuTitle[0].equals(lookupText(7446))) {
                graphics.setColor(1838704);
            } else if (menuTitle[0].equals(lookupText(7430))) {
                graphics.setColor(10619786);
            }
            for (int line = 0; line < menuTitle.length; line++) {
                ScreenLayer.drawString(graphics, menuTitle[line], textMargin, y, 0);
                y += fontHeight;
            }
            graphics.setColor(0);
            graphics.drawLine(0, y, MenuCanvas.screenWidth, y);
            y++;
            y += 2;
        }
        // Rows are clipped to the area between the title and the footer.
        graphics.setClip(0, y, MenuCanvas.screenWidth, MenuCanvas.screenHeight - y - footerHeight + 1);
        if (menuScrolling && arrowsVisible) {
            if (cursorRow > 0 && arrowUp != null) {
                graphics.drawImage(arrowUp, MenuCanvas.screenWidth - arrowUp.getWidth() - 1, y, 0);
            }
            // Rows that fit: the box height without the title, divided by the first row's height.
            int visibleRows = (boxHeight - titleHeight) / ((int[]) ((Object[]) menuRows.elementAt(0))[0])[2];
            if (paused) {
                // While paused, the down arrow uses a looser test, so it can also appear with the
                // last rows in view.
                if (cursorRow + visibleRows <= menuRows.size() + 1 && arrowDown != null) {
                    graphics.drawImage(arrowDown, MenuCanvas.screenWidth - arrowDown.getWidth() - 1,
                            MenuCanvas.screenHeight - footerHeight - arrowDown.getHeight() - 1, 0);
                }
            } else if (cursorRow + visibleRows < menuRows.size() && arrowDown != null) {
                graphics.drawImage(arrowDown, MenuCanvas.screenWidth - arrowDown.getWidth() - 1,
                        MenuCanvas.screenHeight - footerHeight - arrowDown.getHeight() - 1, 0);
            }
        }
        // Rows are skipped while they lie fully above the top, then drawn while each row's bottom
        // stays above the footer.
        int entryOffset = -scrollPixels;
        if (menuRows.isEmpty()) {
            return;
        }
        // Each entry is { int[] { type, id, height }, content }
        Enumeration enumeration;
        Object[] entry;
        int[] info = (int[]) (entry = (Object[]) (enumeration = menuRows.elements()).nextElement())[0];
        // Skip the entries scrolled above the top
        for (; entryOffset + info[2] < 0; entryOffset += info[2], info = (int[]) (entry = (Object[]) enumeration.nextElement())[0]) {}
        int drawY = y + entryOffset;
        for (; drawY + info[2] < MenuCanvas.screenHeight - footerHeight + 1; info = (int[]) (entry = (Object[]) enumeration.nextElement())[0]) {
            // All lines of one item share a descriptor, so the whole item is highlighted together;
            // the band starts 2 pixels above the line.
            boolean highlighted = highlightId != -1 && info[1] == highlightId;
            int height = info[2];
            if (highlighted) {
                graphics.setColor(7829367);
                graphics.fillRect(0, drawY - 2, MenuCanvas.screenWidth, height);
            }
            graphics.setColor(0);
            if (info[0] == 0) {
                String text = (String) entry[1];
                if (menuTitle != null) {
                    if (menuTitle[0].equals(lookupText(7446))) {
                        graphics.setColor(1838704);
                    } else if (menuTitle[0].equals(lookupText(7430))) {
                        graphics.setColor(10619786);
                    }
                }
                ScreenLayer.drawString(graphics, text, textMargin, drawY, 0);
            } else if (info[0] == 1) {
                graphics.drawImage((Image) entry[1], textMargin, drawY, 0);
            }
            drawY += height;
            if (!enumeration.hasMoreElements()) {
                break;
            }
        }
        graphics.setColor(0);
        graphics.drawLine(0, MenuCanvas.screenHeight - footerHeight - 1, MenuCanvas.screenWidth, MenuCanvas.screenHeight - footerHeight - 1);
    }

    /**
     * Full-height text page for menu 21, leaving room only for the footer.
     */
    private void openTextMenu(int textId) {
        // Menu 21 is pushed with its text id so that going back can reopen it
        history.addElement(new Long(0x15000000 | (0xffff & textId) << 16));
        maxBoxHeight = MenuCanvas.screenHeight - fontHeight - 4;
        queueItem(-1, textId);
        if (pagedTexts != null) {
            processPending();
        }
        finishMenu(21);
        this.menuArg = textId;
    }

    /**
     * Opening the pause menu (0) stops the sound and turns GameScreen.startTime and stageStart
     * into elapsed times; backing out of the last menu turns them back into start times. Example:
     * started at 1000 and paused at 5000 stores 4000, and resuming at 9000 restores 5000, so 4000
     * ms still count as played.
     */
    final void openMenu(int menuId) {
        if (menuId == 0) {
            paused = true;
            stopAllSounds();
            GameScreen.startTime = System.currentTimeMillis() - GameScreen.startTime;
            GameScreen.stageStart = System.currentTimeMillis() - GameScreen.stageStart;
        }
        openDialog(menuId, 0, 0);
    }

    /**
     * Builds the rows of menu menuId; finishMenu then shows it and handleKey lays out the
     * highlight. arg and style are kept so the menu can be reopened when going back. The cases set
     * a title with setText or setTextById and add option rows with addLocalizedItem, or queue
     * pages with queueItem.
     */
    final void openDialog(int menuId, int arg, int style) {
        pagesTurned = 0;
        if (menuId == 0 || menuId == 20 || menuId == 14 || menuId == 17 || menuId == 18 || menuId == 19) {
            history.addElement(new Long((0xffff & menuId) << 24 | (0xffff & arg) << 16));
        }
        // Default cap of three text lines plus 4 pixels; some cases raise it.
        maxBoxHeight = fontHeight * 3 + 4;
        switch (menuId) {
            case 0:
                this.gameActive = false;
                setTextById(2818);
                addLocalizedItem(4, 2816);
                // The save option appears only in the full game, with no event or intro running,
                // off the map and stage 17, when not aiming, and when stage 9 or 15 is not in the
                // middle of its target sequence.
                if (!eventPending && !introRunning && stage != 17 && stage != 2 && world.frame[world.selected] != GameScreen.AIM
                        && world.frame[world.selected] != GameScreen.AIM_OVER && (stage != 9 || eventFlags[25])
                        && (stage != 15 || GameScreen.activeSlot == -1 || eventFlags[34]) && demoState() == 0) {
                    addLocalizedItem(2, 2817);
                }
                addLocalizedItem(12, 1799);
                addLocalizedItem(19, 1797);
                addLocalizedItem(0, 2819);
                if (demoState() > 0) {
                    addLocalizedItem(29, 2057);
                }
                break;
            case 2:
                setText(null);
                // Items 1 and 2 list their own actions only when hasInventoryItem allows it;
                // otherwise the two fixed options 4 and 8 are offered. Each option id is the
                // action bit itself, which performAction receives as the action.
                if (world.selectedItem != 1 && world.selectedItem != 2 || hasInventoryItem(stage)) {
                    // One option per bit set in the action mask of the selected kind
                    for (int bit = 0; bit < 8; bit++) {
                        int mask = 1 << bit;
                        if ((itemActions[world.selectedItem] & mask) > 0) {
                            addLocalizedItem(mask, 0x600 | bit);
                        }
                    }
                } else {
                    addLocalizedItem(4, 1538);
                    addLocalizedItem(8, 1539);
                }
                // menuChanged is forced to false, so handleKey treats any confirm here as a
                // selection.
                menuChanged = false;
                break;
            case 3:
                {
                    // Item description: the item's title as the header, with the next text id as
                    // the body, or the one after it for item 15.
                    int textId = GameScreen.itemTextId(arg);
                    if (arg == 15) {
                        queueItem(textId, textId + 2);
                        break;
                    }
                    queueItem(textId, textId + 1);
                    break;
                }
            case 4:
                queueItem(7446, arg);
                break;
            case 5:
                {
                    // Item panel: the item picture and its name, with ^ replaced by a space
                    // because wrapText would read ^ as a line break. The cap is raised to two
                    // lines plus the picture height.
                    inventoryCursor = (byte) arg;
                    int textId = GameScreen.itemTextId(arg);
                    arg = itemIcons[arg];
                    maxBoxHeight = (fontHeight << 1) + GameScreen.itemImages[arg].getHeight();
                    setTextById(7439);
                    addItem(-1, GameScreen.itemImages[arg]);
                    addItem(-1, lookupText(textId).replace('^', ' '));
                    break;
                }
            case 8:
                setText(null);
                appendTextById(arg);
                break;
            case 9:
                {
                    // Menu 9 shows text itemPairs[2*arg] through menu 4 and keeps item
                    // itemPairs[2*arg+1]; the code below then rebuilds the same page as menu 9.
                    // Closing it opens that item's panel (menu 5).
                    openDialog(4, itemPairs[arg << 1], 0);
                    inventoryCursor = itemPairs[(arg << 1) + 1];
                    break;
                }
            case 10:
                this.helpTopic = arg;
                // Help pages come in header and body pairs, and helpTopic lets checkEvents act
                // when the help closes.
                for (int index = 0; index < helpPages[arg].length; index += 2) {
                    queueItem(helpPages[arg][index], helpPages[arg][index + 1]);
                }
                break;
            case 11:
                for (int index = 0; index < infoPages[arg].length; index += 2) {
                    queueItem(infoPages[arg][index], infoPages[arg][index + 1]);
                }
                break;
            case 13:
                queueItem(-1, 7427);
                break;
            case 14:
                setTextById(2820);
                addLocalizedItem(10, 529);
                addLocalizedItem(11, 523);
                break;
            case 15:
                queueItem(-1, arg);
                break;
            case 16:
                // Only three header ids are accepted as the style; with any other, no page is
                // queued.
                if (style != 7446 && style != 7430 && style != 7447) {
                    break;
                }
                queueItem(style, arg);
                break;
            case 17:
                setTextById(1799);
                addLocalizedItem(13, 2307);
                addLocalizedItem(16, 2308);
                break;
            case 18:
                setTextById(2307);
                addLocalizedItem(14, 2306);
                addLocalizedItem(15, 2305);
                // The cursor starts on the current setting.
                cursorRow = soundEnabled ? 0 : 1;
                break;
            case 19:
                setTextById(2308);
                addLocalizedItem(17, 2306);
                addLocalizedItem(18, 2305);
                cursorRow = vibrationEnabled ? 0 : 1;
                break;
            case 20:
                setTextById(1797);
                addLocalizedItem(20, 1796);
                addLocalizedItem(21, 1794);
                break;
            default:
                break;
        }
        // Queued pages replace the rows built above with their first page; menu 0 keeps its own
        // rows.
        if (pagedTexts != null && menuId != 0) {
            processPending();
        }
        finishMenu(menuId);
        menuArg = arg;
        this.menuStyle = style;
    }

    /**
     * Adds the title to the box height and marks the menu as scrolling when its rows are taller
     * than the box without the title.
     */
    private void finishMenu(int menuId) {
        if (menuTitle != null) {
            titleHeight = menuTitle.length * fontHeight + 3;
            boxHeight += titleHeight;
        }
        menuScrolling = boxHeight - titleHeight < contentHeight;
        this.currentMenuId = menuId;
        menuOpen = true;
        handleKey(true);
    }

    /**
     * Runs when a menu closes with a selection. It first closes the menu and, if the game is not
     * paused, resumes it, then acts on the menu id and, for option menus, on the option id.
     */
    private void onMenuSelect(int option) {
        int menuId = this.currentMenuId;
        menuOpen = false;
        if (!paused) {
            this.gameActive = true;
        }
        menuLocked = false;
        this.currentMenuId = -1;
        if (menuId == 10) {
            return;
        }
        switch (menuId) {
            case 2:
                // The low 16 bits of the target object's descriptor are its id.
                performAction((int) (world.objects[world.selectedObject] & 0xffffL), world.selectedItem, (byte) option);
                return;
            case 3:
                return;
            case 5:
                return;
            case 8:
                // Menu 8 frees the stage and leads back to state 3.
                unloadLevel(stage);
                stopAllSounds();
                if (unloadThemesPending) {
                    unloadThemes();
                    unloadThemesPending = false;
                }
                GameScreen.phase = 4;
                GameScreen.activeSlot = -1;
                GameScreen.markerState = -1;
                MenuCanvas.setState(3);
                return;
            case 9:
                {
                    // Follows menu 9 with the panel of the item it granted.
                    openDialog(5, this.inventoryCursor, 0);
                    return;
                }
            case 11:
                // Menu 11 on stage 17 vibrates, plays menuTrack and starts event 2.
                vibrate(400);
                playTheme(menuTrack);
                scheduleEvent(2);
                return;
            default:
                switch (option) {
                    case 0:
                        // In the full game, quitting asks for confirmation (menu 14); the demo
                        // leaves at once for state 14.
                        if (demoState() == 0) {
                            openMenu(14);
                            return;
                        }
                        history.removeAllElements();
                        loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                        paused = false;
                        unloadLevel(stage);
                        stopAllSounds();
                        if (unloadThemesPending) {
                            unloadThemes();
                            unloadThemesPending = false;
                        }
                        GameScreen.phase = 4;
                        GameScreen.activeSlot = -1;
                        GameScreen.markerState = -1;
                        MenuCanvas.setState(14);
                        return;
                    case 2:
                        // Saves, then shows the saved message (menu 13).
                        storeGame(true);
                        paused = false;
                        openMenu(13);
                        return;
                    case 4:
                        // Go back: drop the current menu and reopen the previous one
                        if (history.size() != 0) {
                            history.removeElementAt(history.size() - 1);
                        }
                        if (history.size() != 0) {
                            // The top entry was pushed when the current menu opened, so it is
                            // dropped first. The one below is popped too because openDialog
                            // pushes it again for the ids it stacks. Each entry keeps the menu id
                            // from bit 24, the argument from bit 16 and the style in the low 16
                            // bits, each read back masked to 16 bits.
                            long packedMenu = ((Long) history.elementAt(history.size() - 1)).longValue();
                            history.removeElementAt(history.size() - 1);
                            openDialog((int) (0xffffL & packedMenu >> 24), (int) (0xffffL & packedMenu >> 16),
                                    (int) (0xffffL & packedMenu));
                            return;
                        }
                        // With no menu left below, the game resumes and the elapsed times become
                        // start times again. A menu saved at resume is reopened and advanced by
                        // replaying one confirm press for each page already read.
                        paused = false;
                        GameScreen.startTime = System.currentTimeMillis() - GameScreen.startTime;
                        GameScreen.stageStart = System.currentTimeMillis() - GameScreen.stageStart;
                        this.gameActive = true;
                        if (savedMenuId != -1 && savedMenuId != 0) {
                            openDialog(savedMenuId, savedMenuArg, savedMenuStyle);
                            savedMenuId = -1;
                            for (int press = 0; press < savedPagesTurned; press++) {
                                canvas.keyPressed(-6);
                                handleKey(false);
                                MenuCanvas.lastKey = Integer.MIN_VALUE;
                            }
                            savedPagesTurned = 0;
                            return;
                        }
                        break;
                    case 10:
                        // Confirmed quit: frees the stage and goes to state 3, or to state 14 in
                        // the demo.
                        history.removeAllElements();
                        loadTexts(new int[]{8, 2, 7, 10, 9, 4, 1, 3, 11, 29});
                        paused = false;
                        unloadLevel(stage);
                        stopAllSounds();
                        if (unloadThemesPending) {
                            unloadThemes();
                            unloadThemesPending = false;
                        }
                        GameScreen.phase = 4;
                        GameScreen.activeSlot = -1;
                        GameScreen.markerState = -1;
                        if (demoState() > 0) {
                            MenuCanvas.setState(14);
                            return;
                        }
                        MenuCanvas.setState(3);
                        break;
                    case 12:
                        openMenu(17);
                        return;
                    case 13:
                        openMenu(18);
                        return;
                    case 14:
                        // Sound on: pendingTrack 6 plays the shot sound, and pendingState 5 makes
                        // run save the settings. After options 11, 14, 15, 17 and 18, handleKey
                        // then goes back one menu.
                        soundEnabled = true;
                        pendingTrack = 6;
                        MenuCanvas.pendingState = 5;
                        return;
                    case 15:
                        soundEnabled = false;
                        stopAllSounds();
                        MenuCanvas.pendingState = 5;
                        return;
                    case 16:
                        openMenu(19);
                        return;
                    case 17:
                        vibrationEnabled = true;
                        // Vibration on, followed by a 200 ms vibration.
                        vibrate(200);
                        MenuCanvas.pendingState = 5;
                        return;
                    case 18:
                        vibrationEnabled = false;
                        MenuCanvas.pendingState = 5;
                        return;
                    case 19:
                        openMenu(20);
                        return;
                    case 20:
                        openTextMenu(1025);
                        return;
                    case 21:
                        openTextMenu(1024);
                        return;
                    case 29:
                        // Option 29 leaves for state 15 unless a stage is loading.
                        if (!loading) {
                            MenuCanvas.setState(15);
                            return;
                        }
                        break;
                    default:
                        break;
                }
                return;
        }
    }

    /**
     * Reads (save false) or writes the settings store. Record 1 holds the option bits and record 2
     * the language index 0 to 5. Errors are ignored.
     */
    static void storeSettings(boolean save) {
        byte[] data = new byte[1];
        try {
            RecordStore store;
            if (save) {
                try {
                    // Opens the store, creating it only when opening without create fails.
                    store = RecordStore.openRecordStore("shlang", false);
                } catch (Exception ignored) {
                    store = RecordStore.openRecordStore("shlang", true);
                }
                // Record 1: option bits (0x80 sound, 0x40 vibration)
                data[0] = 0;
                if (soundEnabled) {
                    data[0] |= 0x80;
                } else {
                    data[0] &= 0x7f;
                }
                if (vibrationEnabled) {
                    data[0] |= 0x40;
                } else {
                    data[0] &= 0xbf;
                }
                // Records get ids in the order they are added, so the first add becomes record 1
                // and the second record 2.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, 1);
                } else {
                    store.setRecord(1, data, 0, 1);
                }
                // Record 2: language index
                if (language == "en") {
                    data[0] = 0;
                } else if (language == "es") {
                    data[0] = 1;
                } else if (language == "fr") {
                    data[0] = 2;
                } else if (language == "de") {
                    data[0] = 3;
                } else if (language == "it") {
                    data[0] = 4;
                } else if (language == "pt") {
                    data[0] = 5;
                }
                if (store.getNumRecords() == 1) {
                    store.addRecord(data, 0, 1);
                } else {
                    store.setRecord(2, data, 0, 1);
                }
            } else if ((store = RecordStore.openRecordStore("shlang", false)).getNumRecords() > 0) {
                store.getRecord(1, data, 0);
                if ((data[0] & 0x80) != 0) {
                    soundEnabled = true;
                } else {
                    soundEnabled = false;
                }
                if ((data[0] & 0x40) != 0) {
                    vibrationEnabled = true;
                } else {
                    vibrationEnabled = false;
                }
                store.getRecord(2, data, 0);
                switch (data[0]) {
                    case 0:
                        language = "en";
                        break;
                    case 1:
                        language = "es";
                        break;
                    case 2:
                        language = "fr";
                        break;
                    case 3:
                        language = "de";
                        break;
                    case 4:
                        language = "it";
                        break;
                    case 5:
                        language = "pt";
                        break;
                    default:
                        break;
                }
            }
            store.closeRecordStore();
            return;
        } catch (Exception ignored) {
            return;
        }
    }

    // Continuing a saved game: the restored stage is entered into a world, which a fresh start
    // does not have yet.
    private void applyProgress() {
        if (world == null) {
            world = new GameScreen(this, canvas);
        }
    }

    /**
     * Writes (save true) or reads the single 57-byte save record in store shsav, which is created
     * if it is missing.
     */
    final void storeGame(boolean save) {
        byte[] data = new byte[57];
        try {
            RecordStore store = RecordStore.openRecordStore("shsav", true);
            if (save) {
                // The saving notice is painted before the write, because serviceRepaints blocks
                // until paint has finished.
                saving = true;
                canvas.repaint();
                canvas.serviceRepaints();
                // Layout: stage, 16 progress bytes, 35 flags, then five counters
                data[0] = (byte) this.stage;
                // Bytes 1-16 hold inventory, 17-51 hold one flag each and 52-56 hold the
                // counters, giving 1 + 16 + 35 + 5 = 57 bytes. Each counter is cast to byte, so a
                // value outside -128..127 does not survive a round trip.
                System.arraycopy(inventory, 0, data, 1, 16);
                for (int index = 0; index < 35; index++) {
                    if (eventFlags[index]) {
                        data[17 + index] = 1;
                    }
                }
                data[52] = (byte) mapPage;
                data[53] = (byte) returnMapPage;
                data[54] = (byte) returnMap;
                data[55] = (byte) rounds;
                data[56] = (byte) health;
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } else {
                // Loading recomputes the map offsets first, because addStageObjects uses them for
                // the map.
                offsetX = MenuCanvas.screenWidth - 160 >> 1;
                offsetY = MenuCanvas.screenHeight - 160 >> 1;
                // With no record, nothing is restored.
                if (store.getNumRecords() > 0) {
                    store.getRecord(1, data, 0);
                    this.stage = data[0];
                    System.arraycopy(data, 1, inventory, 0, 16);
                    for (int index = 0; index < 35; index++) {
                        if (data[17 + index] == 1) {
                            eventFlags[index] = true;
                        } else {
                            eventFlags[index] = false;
                        }
                    }
                    mapPage = data[52];
                    returnMapPage = data[53];
                    returnMap = data[54];
                    rounds = data[55];
                    health = data[56];
                    // All fields are restored before applyProgress and changeState run.
                    // resumePending and paused are cleared after changeState.
                    applyProgress();
                    // Kind 3 makes run free the current stage and load the saved one on a later
                    // frame.
                    changeState(this.stage, (byte) 3);
                    resumePending = false;
                    paused = false;
                    // When the code was already solved on stage 1, the digits and the success
                    // animation are restored.
                    if (eventFlags[27] && this.stage == 1) {
                        digitValues[0] = 2;
                        digitValues[1] = 1;
                        digitValues[2] = 5;
                        digitValues[3] = 3;
                        digitValues[4] = 6;
                        codeMarker = world.addAnimation(78, 61, new int[]{167, -1}, 2L, (byte) 2);
                    }
                }
            }
            store.closeRecordStore();
        } catch (Exception ignored) {}
        // saving is cleared even when the write failed.
        if (saving) {
            saving = false;
        }
    }

    /**
     * True when the save store exists; opening without create fails otherwise.
     */
    static boolean hasSavedGame() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore("shsav", false);
            found = true;
            store.closeRecordStore();
        } catch (Exception ignored) {}
        return found;
    }

    /**
     * The same test, for the settings store.
     */
    static boolean hasSettings() {
        boolean found = false;
        try {
            RecordStore store = RecordStore.openRecordStore("shlang", false);
            found = true;
            store.closeRecordStore();
        } catch (Exception ignored) {}
        return found;
    }

    /**
     * Starts a new game: clears the menu, the world and the progress, then loads stage 0, which
     * reads the text groups and creates a world without building a picture. Finally it opens the
     * first intro page, text 788.
     */
    public final void resetGame() {
        stage = -1;
        nextStage = 0;
        currentMenuId = -1;
        menuArg = -1;
        menuOpen = false;
        pagedTexts = null;
        world = null;
        healing = false;
        // These are the starting values for a new game. The first two inventory bytes start at 1
        // and the rest at 0.
        health = 10;
        rounds = 5;
        for (int index = 0; index < 35; index++) {
            eventFlags[index] = false;
        }
        inventory[0] = 1;
        inventory[1] = 1;
        for (int index = 2; index < inventory.length; index++) {
            inventory[index] = 0;
        }
        // Map offsets, computed as in storeGame.
        offsetX = MenuCanvas.screenWidth - 160 >> 1;
        offsetY = MenuCanvas.screenHeight - 160 >> 1;
        loadLevel(0);
        eventPending = false;
        this.gameActive = false;
        menuOpen = false;
        introRunning = true;
        introStep = 0;
        openDialog(15, 788, 0);
    }

	/**
	 * Most stages begin with an unnamed id 103 or 104 strip, 8 pixels high along the bottom of the
	 * buffer. onObjectAction sends both ids to the map when the stage can be left.
	 */
	private void addStageObjects() {
		// Registers the objects of the current stage with the game screen.
		switch (stage) {
			case 1:
				// Keypad: ids 106 to 114 form a 3 by 3 grid 16 pixels apart, and 105 sits below
				// the middle column. onObjectAction turns id - 105 into the digit.
				world.addObject(null, 105, 2, 83, 117, 14, 14);
				world.addObject(null, 106, 2, 67, 69, 14, 14);
				world.addObject(null, 107, 2, 83, 69, 14, 14);
				world.addObject(null, 108, 2, 99, 69, 14, 14);
				world.addObject(null, 109, 2, 67, 85, 14, 14);
				world.addObject(null, 110, 2, 83, 85, 14, 14);
				world.addObject(null, 111, 2, 99, 85, 14, 14);
				world.addObject(null, 112, 2, 67, 101, 14, 14);
				world.addObject(null, 113, 2, 83, 101, 14, 14);
				world.addObject(null, 114, 2, 99, 101, 14, 14);

				return;
			case 2:
				// Map pages. With flag 30 set, some entries are left out. Entry 98 becomes id 102
				// with a name while it is closed, and entry 101 is added at full size when open or
				// as a small 11 by 12 mark otherwise.
				switch (mapPage) {
					case 0:
						world.addObject(null, 90, 2, offsetX + 73, offsetY + 29, 16, 14);

						world.addObject(null, 97, 2, offsetX + 100, offsetY + 98, 31, 31);
						world.addObject(null, 96, 2, offsetX + 100, offsetY + 63, 31, 31);
						if (eventFlags[0x1e] != true)
						{
							world.addObject(null, 95, 2, offsetX + 93, offsetY + 38, 10, 14);
							world.addObject(null, 94, 2, offsetX + 30, offsetY + 98, 31, 31);
							world.addObject(null, 92, 2, offsetX + 30, offsetY + 63, 31, 31);
							world.addObject(null, 93, 2, offsetX + 30, offsetY + 28, 31, 31);
						}
						break;

					case 1:
						world.addObject(null, 91, 2, offsetX + 73, offsetY + 49, 16, 14);
						if (isLevelOpen(0x62))
						{
							world.addObject(null, 0x62, 2, offsetX + 100, offsetY + 48, 31, 31);
						} else
						{
							world.addObject(lookupText(7434), 102, 1, offsetX + 100, offsetY + 48, 31, 31);
						}
						world.addObject(null, 99, 2, offsetX + 30, offsetY + 48, 31, 31);
						world.addObject(null, 100, 2, offsetX + 30, offsetY + 83, 31, 31);

						if (eventFlags[0x1e] != true)
						{
							if (isLevelOpen(0x65))
							{
								world.addObject(null, 0x65, 2, offsetX + 100, offsetY + 83, 31, 31);
							} else
							{
								world.addObject(null, 101, 2, offsetX + 93, offsetY + 94, 11, 12);
							}
						}
						break;

					default:
						break;
				}
				// outline the selected entry when it lies on the shown page
				if (returnMapPage == mapPage && returnMap >= 0  && returnMap > 2)
				{
					// Entries in levelData are three bytes each, and returnMap 3 maps to entry 0.
					// With returnMap 5 this reads bytes 7 and 8 as the x and y of the outline,
					// relative to offsetX and offsetY.
					byte outlineX = levelData[(returnMap - 3)*3+1];
					byte outlineY = levelData[(returnMap - 3)*3+2];
					int outlineFrames [] = {outlineImage,-1};
					world.addAnimation(offsetX + outlineX, offsetY + outlineY, outlineFrames, 0x4L, (byte) 1);
				}
				return;

			case 3:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				// Object 21 stays until it is taken, which sets flag 6 in onObjectAction.
				if (eventFlags[6] == false)
				{
					world.addObject(lookupText(0xc08), 21, 1, 108, 121, 10, 14);
					// This comes after the addObject for id 21, so the slotOf lookup refers to the
					// object just added. The same order holds for every world.frame and world.x
					// change below.
					world.frame[GameScreen.slotOf[21]] = 0x8d;
				}
				// Flags 12 and 13 restore the changes made by using items 12 and 10 here.
				if (eventFlags[12] == true)
				{
					world.addAnimation(198, 95, new int[]{93}, 1L, (byte) 1);
				}
				if (eventFlags[13] == true)
				{
					world.addAnimation(139, 116, new int[]{146}, 1L, (byte) 1);
				}
				world.addObject(lookupText(0xc05), 20, 1, 139, 116, 27, 21);
				world.addObject(lookupText(0xc05), 20, 1, 110, 127, 47, 16);
				world.addObject(lookupText(0xc07), 22, 1, 86, 145, 90, 30);
				world.addObject(lookupText(0xc06), 23, 1, 193, 94, 29, 27);
				return;
			case 4:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);

				world.addObject(lookupText(3345), 31, 1, 0, 113, 15, 6);
				world.addObject(lookupText(3340), 26, 1, 32, 109, 13, 6);
				world.addObject(lookupText(3343), 27, 1, 58, 104, 13, 6);
				world.addObject(lookupText(3344), 28, 1, 243, 100, 17, 9);
				world.addObject(lookupText(3342), 29, 1, 222, 97, 12, 6);
				// Once flag 31 is set by onObjectAction case 25, object 30 is left out and object
				// 25 is moved and reframed; these lines rebuild that state on later visits.
				if (eventFlags[0x1f] != true)
				{
					world.addObject(lookupText(3341), 30, 1, 182, 97, 14, 6);
				}

				world.addObject(lookupText(3338), 24, 1, 0, 87, 20, 88);
				world.addObject(lookupText(3338), 24, 1, 29, 87, 19, 81);
				world.addObject(lookupText(3338), 24, 1, 58, 88, 15, 55);
				world.addObject(lookupText(3338), 24, 1, 241, 61, 21, 114);
				world.addObject(lookupText(3338), 24, 1, 222, 71, 15, 98);
				world.addObject(lookupText(3339), 25, 1, 179, 79, 21, 63);
				if (eventFlags[0x1f] == true)
				{
					world.x[GameScreen.slotOf[25]] -= 10;
					world.frame[GameScreen.slotOf[25]] = 63;
				}
				world.addObject(lookupText(3337), 32, 1, 106, 138, 60, 37);
				return;
			case 5:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(3592), 37, 1, 204, 136, 28, 38);
				if (eventFlags[11] == true)
				{
					// keep the right edge in place when the wider image is shown
					world.x[GameScreen.slotOf[37]] -= (GameScreen.images[0xaa].getWidth() - ((world.size[GameScreen.slotOf[37]] >> 8) & 0xff));
					// This must come after the shift above, which reads the old width from bits 8
					// to 15 of world.size. If those bits read 28 and image 0xaa is 40 wide, the
					// object moves 12 left.
					world.frame[GameScreen.slotOf[37]] = 0xaa;
				}
				world.addObject(lookupText(3590), 34, 1, 142, 117, 33, 48);
				world.addObject(lookupText(3591), 33, 1, 183, 112, 17, 12);
				world.addObject(lookupText(3591), 33, 1, 200, 117, 19, 12);
				world.addObject(lookupText(3591), 33, 1, 219, 126, 31, 12);
				world.addObject(lookupText(3589), 35, 1, 85, 103, 53, 35);
				world.addObject(lookupText(3593), 36, 1, 0, 96, 30, 79);
				// Flag 10, set when the reward of object 36 is taken, keeps its changed frame.
				if (eventFlags[10] == true)
				{
					world.frame[GameScreen.slotOf[36]] = 0x2f;
				}
				return;

			case 6:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0xf04), 38, 1, 100, 120, 95, 55);
				world.addObject(lookupText(0xf04), 38, 1, 100, 99, 49, 21);
				world.addObject(lookupText(0xf05), 39, 1, 213, 76, 22, 98);
				world.addObject(lookupText(0xf06), 40, 1, 55, 100, 23, 15);
				world.addObject(lookupText(0xf07), 41, 1, 195, 101, 49, 27);
				return;

			case 7:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0x1005), 43, 1, 213, 76, 22, 98);
				world.addObject(lookupText(0x1006), 44, 1, 55, 100, 23, 15);
				// Flag 14, set when item 10 is used on object 42, shows the changed animation
				// instead of the original one.
				if (eventFlags[0xe] == true)
				{
					world.addAnimation(136, 137, new int[]{137}, 1L, (byte) 1);
				} else
				{
					// The handle is stored only when flag 0xe is unset. Otherwise stage7Animation
					// keeps its earlier value.
					stage7Animation = world.addAnimation(136, 138, new int[]{163}, 1L, (byte) 1);
				}
				world.addObject(lookupText(0x1004), 42, 1, 100, 120, 95, 55);
				world.addObject(lookupText(0x1004), 42, 1, 100, 99, 49, 21);
				return;

			case 8:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0x1103), 45, 1, 100, 120, 95, 55);
				world.addObject(lookupText(0x1103), 45, 1, 100, 99, 49, 21);
				world.addObject(lookupText(0x1104), 46, 1, 213, 76, 22, 98);
				world.addObject(lookupText(0x1105), 47, 1, 55, 100, 23, 15);
				return;

			case 9:
				world.addObject(lookupText(7435), 48, 1, 93, 78, 27, 42);
				// Object 50 is offered once flag 25 is set and until it is taken, which sets flag
				// 26.
				if (eventFlags[0x19] == true && eventFlags[0x1a] != true)
				{
					world.addFlaggedObject(lookupText(0x1210), 50, 1, 163, 161, 23, 12, (byte) 1);
					world.frame[GameScreen.slotOf[50]] = 0x8f;
				}
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				return;

			case 10:
				// Pickups 53 (slot 3) and 52 (slot 2) appear while flags 16 and 17 are unset; run
				// clears those flags when the slots run empty.
				if (eventFlags[0x10] != true)
				{
					world.addObject(lookupText(0x1305), 53, 1, 120, 131, 31, 18);
					world.frame[GameScreen.slotOf[53]] = 0x53;
				}
				if (eventFlags[0x11] != true)
				{
					world.addObject(lookupText(0x1303), 52, 1, 111, 119, 14, 9);
					// stage10Animation keeps its earlier value when flag 0x11 is already set.
					stage10Animation = world.addAnimation(111, 119, new int[]{0x84}, 1L, (byte) 1);
				}
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0x1304), 51, 1, 109, 90, 51, 85);
				return;

			case 11:
				world.addObject(null, 104, 0, 3, bufferHeight - 8, 0xff, 8);
				// Object 55 stays until item 10 takes it, which sets flag 15.
				if (eventFlags[0xf] != true)
				{
					world.addObject(lookupText(0x1404), 55, 1, 128, 142, 6, 4);
					world.frame[GameScreen.slotOf[55]] = 0xa2;
				}
				world.addObject(lookupText(0x1405), 56, 1, 118, 140, 36, 13);
				world.addObject(lookupText(0x1403), 54, 1, 109, 90, 51, 85);
				return;

			case 12:
				// Object 59 stays until item 15 takes it, which sets flag 20.
				if (eventFlags[0x14] != true)
				{
					world.addObject(lookupText(0x1504), 59, 1, 121, 167, 33, 17);
				}
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(0x1503), 57, 1, 0, 140, 38, 28);
				world.addObject(lookupText(0x1505), 58, 1, 0, 51, 25, 83);
				return;

			case 13:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				// Flag 7 picks between two layouts of stage 13; without it, object 61 is made the
				// active slot.
				if (eventFlags[7] == true)
				{
					world.addObject(lookupText(0x1603), 62, 1, 71, 137, 68, 38);
					// stage13FirstAnimation is reassigned in both branches, but stage13SecondAnimation and
					// stage13ThirdAnimation are set only when flag 7 is unset.
					stage13FirstAnimation = world.addAnimation(65, 137, new int[]{37}, 1L, (byte) 1);
				} else {
					world.addObject(lookupText(0x1604), 61, 3, 107, 19, 13, 19);
					GameScreen.activeSlot = GameScreen.slotOf[61];
					world.addObject(lookupText(0x1604), 60, 1, 99, 38, 26, 29);
					world.addObject(lookupText(0x1603), 62, 1, 87, 67, 43, 47);

					stage13FirstAnimation = world.addAnimation(85, 20, new int[]{0x1a}, 1L, (byte) 1);
					stage13SecondAnimation = world.addAnimation(94, 110, new int[]{0x85}, 1L, (byte) 1);
					stage13ThirdAnimation = world.addAnimation(71, 162, new int[]{0x67}, 1L, (byte) 1);
				}
				return;

			case 14:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				world.addObject(lookupText(5908), 63, 1, 169, 137, 14, 17);
				world.addObject(lookupText(5908), 63, 1, 168, 154, 17, 26);
				world.addObject(lookupText(5908), 63, 1, 211, 146, 16, 24);
				world.addObject(lookupText(5900), 64, 1, 0, 145, 27, 30);
				world.addObject(lookupText(5901), 65, 1, 28, 135, 14, 36);
				// The animation over object 65 stays until its reward is taken (flag 18).
				if (!eventFlags[0x12]) {
					stage14Animation = world.addAnimation(29, 149, new int[]{0x9b}, 1L, (byte) 1);
				}
				world.addObject(lookupText(5901), 65, 1, 15, 141, 13, 12);
				world.addObject(lookupText(5902), 66, 1, 112, 140, 55, 35);
				world.addObject(lookupText(5902), 66, 1, 55, 115, 49, 36);
				world.addObject(lookupText(5903), 67, 1, 58, 62, 50, 53);
				world.addObject(lookupText(5905), 68, 1, 2, 58, 25, 65);
				world.addObject(lookupText(5911), 70, 1, 185, 150, 25, 13);
				world.addObject(lookupText(5909), 69, 1, 185, 149, 26, 25);
				world.addObject(lookupText(5907), 72, 1, 208, 107, 19, 17);
				world.addObject(lookupText(5904), 71, 1, 205, 104, 31, 27);
				world.addObject(lookupText(5906), 74, 1, 167, 106, 6, 8);
				world.addObject(lookupText(5910), 73, 1, 142, 88, 27, 47);

				return;

			case 15:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);
				// Target 117 is present while flag 8 is set and flag 34 is not, the same condition
				// under which updateStage starts the target sequence.
				if (eventFlags[8] == true && eventFlags[34] != true) {
					world.addObject(lookupText(7435), 117, 1, 104, 130, 20, 37);
				}
				world.addObject(lookupText(6146), 75, 1, 165, 122, 41, 30);
				world.addObject(lookupText(6146), 75, 1, 219, 147, 28, 28);

				world.addObject(lookupText(0x1803), 76, 1, 17, 128, 45, 26);
				world.addObject(lookupText(0x1803), 76, 1, 56, 127, 38, 21);

				world.addObject(lookupText(0x1804), 77, 1, 207, 103, 17, 17);
				return;

			case 16:
				// Stages 16 and 19 use a strip as wide as the screen, starting at x 0.
				world.addObject(null, 103, 0, 0, bufferHeight - 8, MenuCanvas.screenWidth, 8);
				world.addObject(lookupText(0x1907), 79, 1, 72, 137, 10, 10);
				world.addObject(lookupText(0x1908), 81, 1, 71, 100, 13, 19);
				world.addObject(lookupText(6410), 80, 1, 63, 121, 19, 13);
				world.addObject(lookupText(0x1c02), 78, 1, 64, 54, 49, 105);

				return;

			case 17:
				return;

			case 18:
				world.addObject(null, 103, 0, 3, bufferHeight - 8, 0xff, 8);

				world.addObject(lookupText(6919), 82, 1, 88, 109, 10, 9);
				world.addObject(lookupText(6919), 82, 1, 83, 118, 15, 25);
				world.addObject(lookupText(6919), 82, 1, 86, 132, 21, 13);
				world.addObject(lookupText(6918), 84, 1, 88, 147, 20, 15);

				// Objects 85 and 87 stay until taken (flags 1 and 0), and flag 3 keeps object 86's
				// changed frame.
				if (eventFlags[1] != true)
				{
					world.addObject(lookupText(6921), 85, 1, 23, 132, 13, 7);
					world.frame[GameScreen.slotOf[85]] = 0x98;
				}

				if (eventFlags[0] != true)
				{
					world.addObject(lookupText(6923), 87, 1, 29, 83, 4, 34);
					world.frame[GameScreen.slotOf[87]] = 0x6d;
				}
				world.addObject(lookupText(6922), 86, 1, 30, 136, 26, 32);
				if (eventFlags[3] == true)
				{
					world.frame[GameScreen.slotOf[86]] = 0x43;
				}

				world.addObject(lookupText(6920), 83, 1, 14, 130, 25, 11);
				world.addObject(lookupText(6920), 83, 1, 30, 124, 22, 13);
				world.addObject(lookupText(6920), 83, 1, 47, 115, 18, 18);
				world.addObject(lookupText(6920), 83, 1, 66, 109, 16, 17);

				return;

			case 19:
				world.addObject(null, 104, 0, 0, bufferHeight - 8, MenuCanvas.screenWidth, 8);
				// Object 89 stays until item 4 is used on it, which sets flag 5.
				if (eventFlags[5] != true)
				{
					world.addObject(lookupText(7171), 89, 1, 68, 101, 18, 19);
				}
				world.addObject(lookupText(0x1c02), 88, 1, 64, 54, 49, 105);
				return;

			default:
				break;
		}
	}

	/**
	 * Runs when a transition finishes, after loadLevel and addStageObjects. It applies the stage's
	 * entry actions and queues music through pendingTrack, which run plays on the next frame.
	 */
	private void updateStage() {
		// Applies the entry actions of the current stage, then sets up the centred highlight.
		switch (stage) {
			case 1:
				if (eventFlags[0x1b] == true && stage == 1)
				{
					// digitCount is reset to 0 on every entry to stage 1 unless flag 0x1b is set.
					digitCount = 5;
				} else {
					digitCount = 0;
				}
				break;
			case 9:
				if (eventFlags[0x19] == false)
				{
					// Stage 9 without flag 0x19 moves on to state 10 at once, which matches
					// canLeaveStage.
					openDialog(10, 0, 0);
				}
				break;
			case 11:
				// Track 4 is scary5, which loadLevel loads for stage 11.
				pendingTrack = 4;
				break;
			case 14:
				// The music changes only when moving between stages 14 and 15, to tracks 1 and 2,
				// which their loadLevel cases load.
				if (previousStage == 15)
				{
					pendingTrack = 1;
				}
				break;
			case 15:
				if (previousStage == 14)
				{
					pendingTrack = 2;
				}
				if (eventFlags[0x20] != true && eventFlags[0x1b] == true && eventFlags[0x1d] == true && eventFlags[0x1c] != true)
				{
					// The flag is set before storeGame so the saved state already holds it, and
					// this block then never runs again.
					eventFlags[0x20] = true;
					storeGame(true);
					openMenu(13);
				}

				if (eventFlags[8] == true && eventFlags[34] != true)
				{
					GameScreen.subState = 0;
					GameScreen.baseX = 100;
					GameScreen.baseY = 130;
					GameScreen.aimX = 80;
					GameScreen.aimY = 130;
					GameScreen.offsetIndex = 3 + nextRandom(3);
					// offsetIndex doubled indexes an x,y pair in GameScreen.offsets, so offsetIndex
					// 4 reads entries 8 and 9.
					GameScreen.markX = GameScreen.baseX + (GameScreen.offsets[(GameScreen.offsetIndex << 1)] - 10);
					GameScreen.markY = GameScreen.baseY + (GameScreen.offsets[(GameScreen.offsetIndex << 1) + 1] - 10);
					GameScreen.markerState = 0;
					// markX and markY sit 10 below the chosen offset point, so adding 5 to a 10 by
					// 10 box centres it on that point. With an x offset of 20 the box spans 115 to
					// 125.
					world.addFlaggedObject(lookupText(7435), 116, 3, GameScreen.markX + 5, GameScreen.markY + 5, 10, 10, (byte) 1);
					GameScreen.activeSlot = GameScreen.slotOf[116];
					GameScreen.phase = 0;
					GameScreen.subTicks = 0;

					GameScreen.lastTime = System.currentTimeMillis();
					GameScreen.startTime = System.currentTimeMillis();
					GameScreen.stageStart = System.currentTimeMillis();
				} // place the falling item at one of the preset offsets and restart its timers
				break;

			case 17:
				// Track 3 starts now; closing menu 11 later plays menuTrack and starts event 2
				// through onMenuSelect.
				menuTrack = 1;
				openDialog(11, 0, 0);
				pendingTrack = 3;
				break;

			case 18:
				// Flag 0x21 is eventFlags[33], the flag loadLevel(18) checks before loading theme
				// 5, so that theme plays once.
				if (eventFlags[0x21] != true)
				{
					pendingTrack = 5;
					eventFlags[0x21] = true;
				}
				break;

			default:
				break;
		}

		// The stage gets a cursor at the screen centre, which then takes the focus.
		world.cursorSlot = world.addCursor(world.cursorFrame, (byte) 2, MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0xFF0000L, (byte) 3);
		world.setFocus(world.cursorSlot);
	}

	/**
	 * First step of a stage change: suspends input, gives the loading view a background, resets
	 * GameScreen's phase, active slot and marker, and marks the music for unloading, which
	 * loadLevel carries out.
	 */
	private void startTransition() {
		setSuspended(true);

		backgroundColor = 0;
		GameScreen.phase = 4;
		GameScreen.activeSlot = -1;
		GameScreen.markerState = -1;
		// world is null from here on. addStageObjects and updateStage dereference it, so they must not
		// run until a new GameScreen is assigned.
		world = null;

		unloadThemesPending = true;
	}

	static boolean hasInventoryItem(int level) {
		// The level argument only excludes stage 2. Any other value is true whenever inventory slot
		// 1 holds a positive count.
		return (level != 0x2 && inventory[0x1] > 0);
	}

	private static boolean canLeaveStage(int level) {
		// This is false only for level 9 while flag 0x19 is unset. Every other level can be
		// left.
		return !(level == 0x9 && eventFlags[0x19] == false);
	}

	/**
	 * addStageObjects asks only about ids 0x62 and 0x65. Flag 30 closes both; 0x65 also needs flag
	 * 5, and 0x62 opens again once flags 27 and 29 are both set. Example: flags 30, 27 and 29 all
	 * set leave 0x62 open and 0x65 closed.
	 */
	private static boolean isLevelOpen(int level) {
		if (level == 0x65)
		{
			return eventFlags[0x05] != false && eventFlags[0x1e] != true;
		} else if (level == 0x5e)
		{
			return eventFlags[0x1e] != true;
		} else if (level == 0x5c)
		{
			return eventFlags[0x1e] != true;
		} else if (level == 0x5d)
		{
			return eventFlags[0x1e] != true;
		} else if (level == 0x62)
		{
			return eventFlags[0x1e] != true || (eventFlags[0x1b] == true && eventFlags[0x1d] == true);
		} else {
			return true;
		}
	}

	// targetId: target object, item: item used, action: kind of action
	final void performAction(final int targetId, final byte item, final byte action) {
		// processed stays false when no case accepts the pair, and the block at the end then gives
		// the default answer.
		boolean processed = false;
		switch (item) {
		case 0:
			// Item 0 with action 2 or 4 leaves for the map unless canLeaveStage refuses; on the
			// map it only closes the selector.
			if (action != 2 && action != 4) {
				break;
			}
			if (canLeaveStage(stage)) {
				if (stage != 2) {
					changeState(2, (byte)4);
				} else {
					world.remove(world.selectorSlot);
				}
			} else {
				openDialog(4, 7428, 0);
			}
			processed = true;
			break;
		case 1:
			if (action == 2) {
				// Aiming switches the cursor to the aim frame. On stages 15 and 9, before their
				// target is done, the shot sound is made ready.
				world.frame[world.selected] = GameScreen.AIM;
				if ((stage == 15) && !eventFlags[34] || (stage == 9) && !eventFlags[25]) {
					prepareShotSound();
					shotPrepared = true;
				}
				world.remove(world.selectorSlot);
				processed = true;
				break;
			}
			if (action == 1) {
				healing = true;
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 2:
			if (action == 1) {
				healing = true;
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 3:
			if (action == 2) {
				// The check and the decrement use the same slot, because item is 3 here.
				if (inventory[3] > 0) {
					// With a full clip a message is shown and the item is kept. Otherwise one item
					// refills rounds to 5, and flag 16 is cleared so that pickup 53 can be found
					// again.
					if (instance.rounds == 5) {
						openDialog(4, 7444, 0);
					} else {
						inventory[item]--;
						world.refresh(item);
						rounds = 5;
						eventFlags[16] = false;
						openDialog(4, 7442, 0);
					}
				} else {
					openDialog(4, 7443, 0);
				}
				if (targetId != -1) {
					world.remove(world.selectorSlot);
				}
				processed = true;
			}
			break;
		case 4:
			if (action == 2 && targetId == 89) {
				// Flag 5 marks object 89 as done; checkEvents then moves stage 19 on to stage 3.
				if (eventFlags[5]) {
					openDialog(4, 7175, 0);
				} else {
					world.remove(GameScreen.slotOf[89]);
					openDialog(4, 7174, 0);
					eventFlags[5] = true;
				}
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 5:
			// Flag 9 enables the reward from object 36 in onObjectAction.
			if (action == 2 && targetId == 36) {
				if (eventFlags[9]) {
					openDialog(4, 3603, 0);
				} else {
					openDialog(4, 3602, 0);
					eventFlags[9] = true;
				}
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 6:
			if (action == 2 && targetId == 79) {
				// Flags 27, 28 and 29 together let checkEvents move stage 16 on to 17.
				if (eventFlags[29]) {
					openDialog(4, 6416, 0);
				} else {
					openDialog(4, 6415, 0);
					eventFlags[29] = true;
					// eventFlags[29] was just set, so the bonus depends only on eventFlags[27].
					if (eventFlags[29] && eventFlags[27]) {
						endingTriggered = true;
						vibrate(200);
						openDialog(10, 1, 0);
					}
				}
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 7:
			if (action == 2 && targetId == 80) {
				if (eventFlags[28]) {
					openDialog(4, 6418, 0);
				} else {
					openDialog(4, 6417, 0);
					eventFlags[28] = true;
				}
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 8:
			// Items 8 and 9 set a flag but leave processed false, so action 4 also opens the item
			// description below.
			if (action == 4) {
				eventFlags[4] = true;
			}
			break;
		case 9:
			if (action == 4) {
				eventFlags[24] = true;
			}
			break;
		case 10:
			// Item 10 works on several targets. Each reward sets a flag so it is given once, and
			// three of them add a piece to slot 11.
			if (action == 2) {
				if (targetId == 20) {
					if (eventFlags[13]) {
						openDialog(4, 3087, 0);
					} else if (eventFlags[12]) {
						openDialog(4, 3085, 0);
						world.addAnimation(139, 116, new int[] { 146 }, 1L, (byte) 1);
						openDialog(9, 0, 0);
						eventFlags[13] = true;
						inventory[6] = 1;
					} else {
						openDialog(4, 3084, 0);
					}
					world.remove(world.selectorSlot);
					processed = true;
				} else if (targetId == 42) {
					if (!eventFlags[14]) {
						world.remove(stage7Animation);
						world.addAnimation(136, 137, new int[] { 137 }, 1L, (byte) 1);
						openDialog(9, 5, 0);
						eventFlags[14] = true;
						inventory[11]++;
						world.remove(world.selectorSlot);
						processed = true;
					}
				} else if (targetId == 55) {
					world.remove(GameScreen.slotOf[55]);
					openDialog(9, 3, 0);
					eventFlags[15] = true;
					inventory[11]++;
					world.remove(world.selectorSlot);
					processed = true;
				} else if (targetId == 60 || targetId == 61) {
					openDialog(4, 5640, 0);
					world.remove(world.selectorSlot);
					processed = true;
				} else if (targetId == 62 && eventFlags[7] && !eventFlags[8]) {
					openDialog(9, 6, 0);
					eventFlags[8] = true;
					inventory[5] = 1;
					world.remove(world.selectorSlot);
					processed = true;
				}
			}
			break;
		case 11:
			if (action == 2 && targetId == 73) {
				// Slot 11 gains one piece each from objects 42, 55, 59 and 37, so a count of 4
				// means all of them are in hand.
				if (inventory[11] == 4) {
					inventory[item] = 0;
					world.refresh(item);
					eventFlags[21] = true;
					openDialog(4, 5926, 0);
				} else {
					openDialog(4, 5925, 0);
				}
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 12:
			// Using item 12 on object 23 sets flag 12, which makes item 10 work on object 20.
			if (action == 2 && targetId == 23) {
				world.refresh(item);
				inventory[item] = 0;
				world.addAnimation(198, 95, new int[] { 93 }, 1L, (byte) 1);
				eventFlags[12] = true;
				openDialog(4, 3088, 0);
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 13:
			// The style passed to menu 16 becomes the page header, chosen by flag 25.
			if (action == 2) {
				if (eventFlags[25]) {
					openDialog(16, 1307, 7430);
				} else {
					openDialog(16, 1307, 7447);
				}
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 14:
			if (action == 4) {
				if (eventFlags[23]) {
					openDialog(4, 1310, 0);
				} else {
					openDialog(9, 10, 0);
					inventory[9] = 1;
					eventFlags[23] = true;
				}
				world.remove(world.selectorSlot);
				processed = true;
			}
			break;
		case 15:
			if (action == 2) {
				// Object 59 gives its piece only after item 15 has been used on object 56, which
				// sets flag 19.
				if (targetId == 59) {
					if (eventFlags[19]) {
						world.remove(GameScreen.slotOf[59]);
						openDialog(9, 4, 0);
						eventFlags[20] = true;
						inventory[11]++;
					} else {
						openDialog(4, 5385, 0);
					}
					world.remove(world.selectorSlot);
					processed = true;
				} else if (targetId == 56) {
					openDialog(4, 5129, 0);
					eventFlags[19] = true;
					world.remove(world.selectorSlot);
					processed = true;
				}
			}
			break;
		default:
			break;
		}
		// Any item/action pair no case accepted falls through here. Action 4 opens the item's
		// description (menu 3). Action 8 closes the selector without the default message.
		if (!processed) {
			if (action == 4) {
				openDialog(3, item, 0);
				world.remove(world.selectorSlot);
				return;
			}
			world.remove(world.selectorSlot);
			if (action != 8) {
				openDialog(4, 7426, 0);
			}
		}
	}

	/**
	 * Shows event row eventRow from its first text (index 3) with a 60-tick deadline, and takes
	 * input away from the world and the menus.
	 */
	private void scheduleEvent(final int eventRow) {
		eventPending = true;
		eventStep = 3;
		eventDeadline = (int) elapsedTicks + 60;
		currentEvent = eventRow;
		gameActive = false;
		menuOpen = false;
		menuLocked = false;
	}

	/**
	 * Ends the current event: the world resumes, and the row's next-stage entry is loaded with
	 * kind 3. A row without one goes to state 3 if it is event 1, and otherwise chains to event 1.
	 */
	private void startNextEvent() {
		gameActive = true;
		menuOpen = false;
		eventPending = false;
		menuLocked = false;
		currentMenuId = -1;
		menuArg = -1;
		pagedTexts = null;
		// 100 marks an event without a follow-up state
		if (eventTables[currentEvent][2] != 100) {
			changeState(eventTables[currentEvent][2], (byte)3);
		} else if (currentEvent == 1) {
			unloadLevel(stage);
			unloadThemesPending = true;
			GameScreen.phase = 4;
			GameScreen.activeSlot = -1;
			GameScreen.markerState = -1;
			MenuCanvas.setState(3);
		} else {
			scheduleEvent(1);
		}
	}

	/**
	 * Vibrates for millis milliseconds when vibration is enabled.
	 */
	static void vibrate(final int millis) {
		if (vibrationEnabled) {
			Display.getDisplay(instance).vibrate(millis);
		}
	}

	/**
	 * Reads each requested slot that is not loaded yet; which must have 8 entries. Slot 6 is
	 * skipped while its player exists. Each file is read at the size that available reports, and
	 * an error stops the loop, leaving later slots unread.
	 */
	private static final void loadThemes(final boolean[] which) {
		if (which.length == 0) {
			return;
		}
		try {
			DataInputStream inputStream = null;
			int size = 0;
			for (int i = 0; i < 8; i++) {
				if (which[i] && soundData[i] == null) {
					switch (i) {
					case 0:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/bg_theme.mid"));
						break;
					case 1:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/lw_theme.mid"));
						break;
					case 2:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/ew_theme.mid"));
						break;
					case 3:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/end_theme.mid"));
						break;
					case 4:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/scary5.mid"));
						break;
					case 5:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/scary6.mid"));
						break;
					case 6:
						if (effectPlayer == null) {
							inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/shot.mid"));
						}
						break;
					case 7:
						inputStream = new DataInputStream(instance.getClass().getResourceAsStream("/opendrawer.mid"));
						break;
					}
					// The bytes are read only when a stream was opened for this slot; slot 6 with
					// an existing player opens none.
					if (effectPlayer == null || i != 6) {
						size = inputStream.available();
						soundData[i] = new byte[size];
						inputStream.read(soundData[i], 0, size);
						inputStream.close();
						inputStream = null;
					}
				}
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Drops all 8 slots, the shot sound included. playTheme(6) reloads that sound when
	 * shotPrepared is false.
	 */
	private static final void unloadThemes() {
		try {
			stopAllSounds();
			for (int i = 0; i < 8; i++) {
				soundData[i] = null;
			}
		} catch (final Exception ex) {
		}
	}

	/**
	 * Plays one slot once, after stopping whatever was playing. With sound off nothing happens,
	 * and a slot that is not loaded fails quietly.
	 */
	private static final void playTheme(final int slot) {
		if (!soundEnabled) {
			return;
		}
		try {
			stopAllSounds();
			if (slot == 6) {
				if (!shotPrepared) {
					loadThemes(new boolean[] { false, false, false, false, false, false, true, false });
				}
				// stopAllSounds nulled effectPlayer just above, so this always builds a fresh
				// player.
				prepareShotSound();
				effectPlayer.start();
			} else {
				InputStream stream;
				// The bytes stay in soundData, so the same slot can be played again without
				// rereading the file; a loop count of 1 plays it once.
				player = Manager.createPlayer(stream = new ByteArrayInputStream(soundData[slot]), "audio/midi");
				stream.close();
				player.setLoopCount(1);
				player.realize();
				player.prefetch();
				player.start();
			}
		} catch (final Exception ex) {
		}
	}

	public static void prepareShotSound() {
		try {
			// The player is built and realized only once. Prefetch runs on every call so a later
			// start is quick. If soundData[6] is null, the exception is swallowed and effectPlayer
			// stays null.
			if (effectPlayer == null) {
				InputStream stream;
				effectPlayer = Manager.createPlayer(stream = new ByteArrayInputStream(soundData[6]), "audio/midi");
				stream.close();
				effectPlayer.setLoopCount(1);
				effectPlayer.realize();
			}
			effectPlayer.prefetch();
		} catch (final Exception ex) {
		}
	}
	
	/**
	 * Stops and closes both players, so the next play builds a new player.
	 */
	public static void stopAllSounds() {
		try {
			if (effectPlayer != null) {
				effectPlayer.stop();
				effectPlayer.close();
				effectPlayer = null;
			}
			if (player != null) {
				player.stop();
				player.close();
				player = null;
			}
		} catch (final Exception ex) {
		}
	}
	
	/**
	 * Big-endian 16-bit value. At the end of the stream both reads return -1, which masks to
	 * 0xFFFF.
	 */
	private static int readShort()
			throws IOException {
		return ((resourceStream.read() << 8) & 0xFF00) | (resourceStream.read() & 0xFF);
	}

	/**
	 * Two shorts, high one first. At the end of the stream this gives 0xFFFFFFFF, which is -1 and
	 * ends the loop in readTables.
	 */
	private static int readInt()
			throws IOException {
		return ((readShort() << 16) & 0xFFFF0000) | (readShort() & 0xFFFF);
	}

	// Table ids: 0-1 level tables, 2 object table, 3-5 event tables, 6 and up the single arrays
	private static final void storeValue(final int tableId, final int i,
			final long value) {
			// Slot order: 0-1 level tables, 2 object table, 3-5 event tables, 6 itemPairs, 7
			// GameScreen.offsets, 8 itemIcons, 9 itemTypes, 10 itemActions, 11 inventory, 12
			// levelData, 13 GameScreen.frames. Ids 14 and above write nothing. Values are cut to int
			// or byte to fit the destination.
			if (tableId < 2) {
				helpPages[tableId][i] = (int) value;
				return;
			}
			if (tableId < 3) {
				infoPages[tableId - 2][i] = (int) value;
				return;
			}
			if (tableId < 6) {
				eventTables[tableId - 2 - 1][i] = (int) value;
				return;
			}
			switch (tableId - 2 - 1 - 3) {
			case 0:
				itemPairs[i] = (int) value;
				return;
			case 1:
				GameScreen.offsets[i] = (int) value;
				return;
			case 2:
				itemIcons[i] = (byte) value;
				return;
			case 3:
				itemTypes[i] = (byte) value;
				return;
			case 4:
				itemActions[i] = (byte) value;
				return;
			case 5:
				inventory[i] = (byte) value;
				return;
			case 6:
				levelData[i] = (byte) value;
				return;
			case 7:
				GameScreen.frames[i] = (int) value;
				break;
			default:
				break;
			}
	}

	// Each table starts with a header: top 3 bits give the value encoding, the rest the length
	private static final void readTables()
			throws IOException {
		// Tables are read in storeValue's slot order, each header followed by its values.
		int bits = 0;
		int tableIndex = 0;
		int header;
		while ((header = readInt()) != -1) {
			// Example: header 0x20000010 gives type 1 and count 16, that is, sixteen single bytes.
			final int type = Math.abs(header >> 29);
			final int count = Math.abs(header & 0x1FFFFFFF);
			if (tableIndex < 2) {
				helpPages[tableIndex] = new int[count];
			} else if (tableIndex < 3) {
				infoPages[tableIndex - 2] = new int[count];
			} else if (tableIndex < 6) {
				eventTables[tableIndex - 2 - 1] = new int[count];
			} else {
				switch (tableIndex - 2 - 1 - 3) {
				case 0:
					itemPairs = new int[count];
					break;
				case 1:
					GameScreen.offsets = new int[count];
					break;
				case 2:
					itemIcons = new byte[count];
					break;
				case 3:
					itemTypes = new byte[count];
					break;
				case 4:
					itemActions = new byte[count];
					break;
				case 5:
					inventory = new byte[count];
					break;
				case 6:
					levelData = new byte[count];
					break;
				case 7:
					GameScreen.frames = new int[count];
					break;
				default:
					break;
				}
			}
			for (int i = 0; i < count; ++i) {
				switch (type) {
				// Type 0 packs 8 values per byte, lowest bit first: a byte 0x05 gives 1, 0, 1 and
				// then zeros.
				case 0: {
					int shift;
					if ((shift = i % 8) == 0) {
						bits = resourceStream.read();
					}
					storeValue(tableIndex, i, bits >> shift & 0x1L);
					break;
				}
				case 1:
					// Types 1 to 4 read 1, 2, 3 and 4 bytes per value, big-endian; all are
					// unsigned except type 4.
					storeValue(tableIndex, i, resourceStream.read());
					break;
				case 2:
					storeValue(tableIndex, i, readShort());
					break;
				case 3:
					storeValue(tableIndex, i, ((resourceStream.read() << 16) & 0xFF0000) | (readShort() & 0xFFFF));
					break;
				case 4:
					storeValue(tableIndex, i, readInt());
					break;
				case 5:
					storeValue(tableIndex, i, ((readInt() << 32) & ~0xFFFFFFFFL) | readInt());
					break;
				default:
					break;
				}
			}
			tableIndex++;
			if (count == -1) {
				break;
			}
		}
	}




	/**
	 * Requests the shared images of the picture, sizes and clears a new buffer, and lets
	 * loadPendingImages load and draw every requested id into it. Map pictures 4 to 7 then get the
	 * page image, an entry mark on picture 5 and the page number.
	 */
	private void buildScreenImage() {
		backBuffer = null;
		if ((roomPicture == 10) || (roomPicture == 11)
				|| (roomPicture == 12)) {
			imageRefs[4] = 0;

			imageRefs[5] = 0;

			imageRefs[2] = 0;

			imageRefs[23] = 0;

			imageRefs[8] = 0;
		} else if (roomPicture == 20) {
			imageRefs[5] = 0;

			imageRefs[2] = 0;
		} else if (roomPicture == 9) {
			imageRefs[4] = 0;

			imageRefs[2] = 0;

			imageRefs[23] = 0;

			imageRefs[8] = 0;
		} else if ((roomPicture != 4) && (roomPicture != 5) && (roomPicture != 6)
				&& (roomPicture != 7) && (roomPicture != 8) && (roomPicture != 18) && (roomPicture != 19) && (roomPicture != 21)) {
			imageRefs[3] = 0;

			imageRefs[10] = 0;

			imageRefs[0] = 0;

		}
		// Pictures 4 to 8, 18, 19 and 21 are as wide as the screen; 18, 19 and 21 are 185 high and
		// the others screen-high. All other pictures are 262 by 185, which paint scrolls when the
		// screen is smaller.
		if ((roomPicture == 4) || (roomPicture == 5) || (roomPicture == 6)
				|| (roomPicture == 7) || (roomPicture == 8) || (roomPicture == 21) || (roomPicture == 18) || (roomPicture == 19)) {
			bufferWidth = MenuCanvas.screenWidth;

			if((roomPicture == 21) || (roomPicture == 18) || (roomPicture == 19)) {
				bufferHeight = 185;
			} else {
				bufferHeight = MenuCanvas.screenHeight;
			}
		} else {
			bufferWidth = 262;

			bufferHeight = 185;
		}
		backBuffer = Image.createImage(bufferWidth, bufferHeight);
		bufferGraphics = backBuffer.getGraphics();
		// The map pictures get a white background and the rest a black one.
		if ((roomPicture == 6) || (roomPicture == 7) || (roomPicture == 4)
				|| (roomPicture == 5)) {
			bufferGraphics.setColor(16777215);
		} else {
			bufferGraphics.setColor(0);
		}
		bufferGraphics.fillRect(0, 0, bufferWidth, bufferHeight);
		loadPendingImages();
		if ((roomPicture == 6) || (roomPicture == 7) || (roomPicture == 4)
				|| (roomPicture == 5)) {
			int imageId = 0;
			if (roomPicture == 6) {
				imageId = 12;
			}
			if (roomPicture == 7) {
				imageId = 15;
			}
			if (roomPicture == 4) {
				imageId = 14;
			}
			if (roomPicture == 5) {
				imageId = 16;
			}
			bufferGraphics.drawImage(GameScreen.images[imageId], offsetX,
					offsetY, Graphics.TOP | Graphics.LEFT);
			// On picture 5, flag 5 chooses which of two marks is drawn; loadLevel requested only
			// that one.
			if (roomPicture == 5) {
				if (eventFlags[5]) {
					bufferGraphics.drawImage(GameScreen.images[153],
							offsetX + 92, offsetY
							+ 94, Graphics.TOP | Graphics.LEFT);
				} else {
					bufferGraphics.drawImage(GameScreen.images[164],
							offsetX + 96, offsetY
							+ 93, Graphics.TOP | Graphics.LEFT);
				}
			}
			bufferGraphics.setColor(0);
			// Pictures 4 and 6 show page 1, and 5 and 7 show page 2.
			if ((roomPicture != 4) && (roomPicture != 6)) {
				bufferGraphics.drawString("2", offsetX + 2, offsetY + 2,
						Graphics.TOP | Graphics.LEFT);
			} else {
				bufferGraphics.drawString("1", offsetX + 2, offsetY + 2,
						Graphics.TOP | Graphics.LEFT);
			}
		}
		bufferGraphics = null;
	}

	/**
	 * Mirrors left to right one column at a time. Column i shows source column width - 1 - i,
	 * because the image is drawn at x = 2i + 1 - width; for width 262, column 0 shows column 261.
	 */
	private static Image flipHorizontal(Image img) {
		int width = img.getWidth();
		int height = img.getHeight();
		Image flippedImage = Image.createImage(width, height);
		Graphics graphics = flippedImage.getGraphics();
		for (int i = 0; i < width; i++) {
			graphics.setClip(i, 0, 1, height);
			graphics.drawImage(img, 0 - (width - 2 * (i + 1)) - 1, 0,
					0);
		}
		return flippedImage;
	}

	/**
	 * Same as flipHorizontal, applied to rows: row i shows source row height - 1 - i.
	 */
	private static Image flipVertical(Image img) {
		int width = img.getWidth();
		int height = img.getHeight();
		Image flippedImage = Image.createImage(width, height);
		Graphics graphics = flippedImage.getGraphics();
		for (int i = 0; i < height; i++) {
			graphics.setClip(0, i, width, 1);
			graphics.drawImage(img, 0, 0 - (height - 2 * (i + 1)) - 1,
					0);
		}
		return flippedImage;
	}

	// Copies the image, then redraws each column of its right half from an odd source column.
	private static Image interleaveImage(Image src) {
		int width = src.getWidth();
		int height = src.getHeight();
		int halfWidth = width>>1;
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.drawImage(src, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Destination column halfWidth + x shows source column halfWidth - 1 - x, because the
		// source is drawn at 2x + 1. For width 240, column 120 shows 119 and column 239 shows 0,
		// so the right half mirrors the left half.
		for (int x = 0; x < halfWidth; x++) {
			g.setClip(halfWidth + x, 0, 1, height);
			g.drawImage(src, 0 + ((x << 1) + 1), 0, Graphics.TOP
					| Graphics.LEFT);
		}
		return img;
	}

	/**
	 * Scans array[0] to array[length - 1] from the end and returns the last match, or -1 if there
	 * is none.
	 */
	private static int indexOfValue(int[] array, int start, int length, int value) {
		for(int i = 0 + length - 1; i >= 0; i--) {
			if(value == array[i]) {
		       return i;
		     }
		}
		return -1;
	}

	/**
	 * Loads the text groups listed in ids, or all groups when ids is null. The group file lists
	 * text numbers per group, and only those numbers are kept from the text file. Resource names
	 * without a leading slash resolve against the class's package.
	 */
	final void loadTexts(int[] ids) {
		textGroups = null;
		labels = null;
		System.gc();
		if (ids != null) {
			// bubble sort, stops early once a pass makes no swap
			int swaps = -1;
			for (int end = ids.length - 1; end > 0 && swaps != 0; end--) {
				swaps = 0;
				for (int j = 0; j < end; j++) {
					int left = ids[j];
					int right = ids[j + 1];
					if (left > right) {
						ids[j] = right;
						ids[j + 1] = left;
						swaps++;
					}
				}
			}
		}
		try {
			Vector needed = new Vector();
			DataInputStream in = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append("").append(language).append("_vincent.bin").toString()));
			// Group file: a group count byte, then for each group a count byte and that many
			// 16-bit text numbers. Unwanted groups are skipped at 2 bytes per number.
			int groupCount = in.readUnsignedByte();
			textGroups = new short[groupCount][];
			int groupStep = groupCount / 5;
			for (int i = 0; i < groupCount; i++) {
				int count = in.readUnsignedByte();
				if (ids != null && indexOfValue(ids, 0, ids.length, i) == -1) {
					in.skip(count << 1);
				} else {
					textGroups[i] = new short[count];
					for (int j = 0; j < count; j++) {
						short textId = in.readShort();
						textGroups[i][j] = textId;
						needed.addElement(new Short(textId));
					}
				}
				// While loading, the screen repaints every fifth of the groups.
				if (loading && i % groupStep == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
			in.close();
			DataInputStream textIn = new DataInputStream(getClass().getResourceAsStream(
					new StringBuffer().append("").append(language).append("_txt.bin").toString()));
			// Text file: an int count, then one modified UTF-8 entry per text with its 2-byte
			// length first, so an unwanted entry is skipped by its length.
			int textCount = textIn.readInt();
			labels = new String[textCount];
			int textStep = textCount / 15;
			// only the texts referenced by the loaded groups are kept
			for (int i = 0; i < textCount && needed.size() != 0; i++) {
				// Reading stops once every wanted number has been found. A number wanted by two
				// groups is listed twice and only one copy is removed, so reading then runs to the
				// end of the file.
				if (needed.removeElement(new Short((short) i))) {
					labels[i] = textIn.readUTF();
				} else {
					textIn.skip(textIn.readUnsignedShort());
				}
				if (loading && i % textStep == 0) {
					canvas.repaint();
					canvas.serviceRepaints();
				}
			}
			textIn.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the text for a packed id: the high byte selects the group, the low byte the entry.
	 * @param id packed group and entry
	 * @return the text, "-" if no texts are loaded, "---" if this one was not loaded
	 */
	final String lookupText(int id) {
		// Example: id 7441 is 0x1D11, which is group 29, entry 17.
		int group = (id >> 8) & 255;
		int index = id & 255;
		String text;
		if(labels == null) {
			text = "-";
		} else if(textGroups[group] == null || (text = labels[textGroups[group][index]]) == null) {
			text = "---";
		}
		return text;
	}

	/**
	 * Finds the longest prefix, with a hyphen added, that ends at a break character followed by a
	 * non-break character and still fits width. Positions 1 to length - 3 are tried, and the first
	 * one that is too wide ends the search. With no fit, the whole string is returned.
	 */
	private static String breakWithHyphen(String str, int width, Font f) {
		String breakStr;
		int j;
		int i;
		i = str.length() - 2;
		breakStr = "";
		String candidate = null;
		for (j = 1; j < i; j++) {
			if (breakChars.indexOf(str.charAt(j)) == -1) {
				continue;
			}
			if (breakChars.indexOf(str.charAt(j + 1)) == -1) {
				candidate = new StringBuffer().append(str.substring(0, j + 1))
						.append("-").toString();
				if (f.stringWidth(candidate) > width) {
					break;
				}
				breakStr = candidate;
				j++;
			}
		}
		return "".equals(breakStr) ? str : breakStr;
	}

	/**
	 * Like breakWithHyphen, but a break goes after a non-break character that is followed by
	 * another one; the scan then jumps to the next break character.
	 */
	private static String breakAtPunctuation(String str, int width, Font f) {
		String breakStr;
		int j;
		int i;
		i = str.length() - 2;
		breakStr = "";
		String candidate = null;
		for (j = 1; j < i; j++) {
			if (breakChars.indexOf(str.charAt(j)) == -1) {
				if (breakChars.indexOf(str.charAt(j + 1)) == -1) {
					if ("".indexOf(str.substring(j, j + 2)) == -1) {
						candidate = new StringBuffer().append(str.substring(0, j + 1))
								.append("-").toString();
						if (f.stringWidth(candidate) > width) {
							break;
						}
						breakStr = candidate;
						for (j += 2; (j < i)
								&& (breakChars.indexOf(str.charAt(j)) == -1); j++) {}
					}
				} else {
					j++;
				}
			}
		}
		return "".equals(breakStr) ? str : breakStr;
	}

	/**
	 * Splits a long string into smaller line-size segments.
	 * @param s original
	 * @param maxWidth how wide each line should ideally be
	 * @return array of lines
	 */
	public static String[] wrapText(String s, int maxWidth) {
		return wrapTextWithFont(s, maxWidth, font);
	}
	
	/**
	 * Splits s into lines no wider than maxWidth in font f. ^ becomes a line break and + becomes a
	 * space that does not split.
	 */
	public static String[] wrapTextWithFont(String s, int maxWidth, Font f) {
		String previous;
		// Replaces one ^ per pass. A new String is built each time, so the reference test ends the
		// loop once no ^ is left.
		do {
			previous = s;
			String searchS = "^";
			int index;
			if ((index = previous.indexOf(searchS)) > -1) {
				s = new StringBuffer().append(s.substring(0, index))
						.append("\n")
						.append(s.substring(index + searchS.length()))
						.toString();
			}
		} while (s != previous);
		if (f.stringWidth(s) <= maxWidth) {
			if (s.indexOf('\n') == -1) {
				return (new String[] { s.replace('+', ' ') });
			}
		}
		Vector lines = new Vector();
		String lineStr = "";
		String str = null;
		while (s.length() > 0) {
			boolean done = false;
			// The next token runs up to and including the first space, slash or newline; a newline
			// also ends the line.
			int finalPos = s.indexOf(' ');
			int wrapPos = s.indexOf('/');
			if ((wrapPos != -1) && ((wrapPos < finalPos) || (finalPos == -1))) {
				finalPos = wrapPos;
			}
			if ((wrapPos = s.indexOf('\n')) != -1) {
				if ((wrapPos < finalPos) || (finalPos == -1)) {
					finalPos = wrapPos;
					done = true;
				}
			}
			str = finalPos != -1 ? s.substring(0, finalPos + 1) : s;
			str = str.replace('+', ' ');
			// A token that fits is appended. Otherwise the line is closed and the token is retried
			// on the next line, unless the line is still empty, in which case the token is
			// hyphenated.
			if (f.stringWidth(new StringBuffer().append(lineStr).append(str)
					.toString()) <= maxWidth) {
				lineStr = new StringBuffer().append(lineStr).append(str)
						.toString();
				s = s.substring(str.length());
			} else {
				if (lineStr.length() == 0) {
					if (language.equals("")) {
						breakChars = titleText;
						lineStr = breakWithHyphen(str, maxWidth, f);
					} else if (language.equals("")) {
						breakChars = promptText;
						lineStr = breakWithHyphen(str, maxWidth, f);
					} else if (language.equals("")) {
						breakChars = confirmText;
						lineStr = breakWithHyphen(str, maxWidth, f);
					} else if (language.equals("")) {
						breakChars = cancelText;
						int j;
						int i;
						i = str.length() - 1;
						lineStr = "";
						String candidate = null;
						for (j = 0; j < i;) {
							if (breakChars.indexOf(str.charAt(j)) == -1) {
								if (breakChars.indexOf(str.charAt(j + 1)) == -1) {
									// In this branch the hyphen goes one character earlier when
									// the next letter is l, L, r or R.
									if ((str.charAt(j + 1) == 'l')
											|| (str.charAt(j + 1) == 'L')
											|| (str.charAt(j + 1) == 'r')
											|| (str.charAt(j + 1) == 'R')) {
										candidate = new StringBuffer()
												.append(str.substring(0, j))
												.append("-").toString();
									} else {
										candidate = new StringBuffer()
												.append(str.substring(0, j + 1))
												.append("-").toString();
									}
									if (f.stringWidth(candidate) > maxWidth) {
										break;
									}
									lineStr = candidate;
									for (j += 2; (j < i)
											&& (breakChars.indexOf(str
													.charAt(j)) == -1); j++) {}
								} else {
									j++;
								}
							} else {
								j++;
							}
						}

						lineStr = "".equals(lineStr) ? str : lineStr;

					} else if (language.equals("")) {
						breakChars = loadingText;
						lineStr = breakAtPunctuation(str, maxWidth, f);
					} else {
						breakChars = "";
						lineStr = breakWithHyphen(str, maxWidth, f);
					}
					// Drops the consumed part; the -1 accounts for the hyphen. Example: "abcdefgh"
					// broken as "abcd-" (5 characters) leaves "efgh".
					s = s.substring(lineStr.length() - 1);
				}
				done = true;
			}
			if (done || (s.length() == 0)) {
				// Newlines become spaces and the line is trimmed.
				lines.addElement(lineStr.replace('\n', ' ').trim());
				lineStr = "";
			}
		}
		String result[] = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	private void setTextById(int id) {
		setText(lookupText(id));
	}

	/**
	 * Starts a new menu: clears the rows, scrolling, highlight and box sizes, and wraps text to
	 * the screen width as the title, or clears the title when text is null.
	 */
	private void setText(String text) {
		menuRows = new Vector();
		contentHeight = 0;
		scrollTarget = 0;
		scrollPixels = 0;
		cursorRow = 0;
		menuChanged = false;
		highlightId = -1;
		boxHeight = 0;
		titleHeight = 0;
		blinkTick = 0;
		arrowsVisible = true;
		if (text != null) {
			menuTitle = wrapText(text, MenuCanvas.screenWidth);
		} else {
			menuTitle = null;
		}
	}

	/**
	 * Queues a page to be shown after any pages already queued.
	 */
	private void queueItem(int header, int firstBody) {
		int[] pagedText = { header, firstBody };
		if (pagedTexts == null) {
			pagedTexts = new Vector();
		}
		pagedTexts.addElement(pagedText);
	}

	/**
	 * Shows the first queued page without removing it: the header as title, or no title, then the
	 * body.
	 */
	private void processPending() {
		int pagedText[];
		int header;
		pagedText = (int[]) pagedTexts.firstElement();
		if ((header = pagedText[0]) != -1) {
			setTextById(header);
		} else {
			setText(null);
		}
		for (int i = 1; i < pagedText.length; i++) {
			appendTextById(pagedText[i]);
		}
	}

	private void appendTextById(int id) {
		String str;
		int marker;
		str = lookupText(id);
		// <VALUE> is replaced by the count in slot 11, so with 2 pieces held the marker reads 2.
		if ((marker = str.indexOf("<VALUE>")) != -1) {
			str = new StringBuffer().append(str.substring(0, marker))
					.append(String.valueOf(inventory[11]))
					.append(str.substring(marker + 7, str.length())).toString();
		}
		addItem(-1, str);
	}

	private void addLocalizedItem(int option, int id) {
		addItem(option, lookupText(id));
	}

	/**
	 * Adds one item. A string is wrapped to the screen width minus 8, and each line becomes a row
	 * fontHeight + 1 pixels high; an image becomes one row of its height plus 3. Example: 3 lines
	 * at fontHeight 13 add 42 to contentHeight.
	 */
	private void addItem(int option, Object content) {
		int info[] = null;
		int lineCount = 1;
		// Any row with an option marks the menu as a choice menu.
		menuChanged |= option != -1;
		if (menuRows.size() == 0) {
			highlightId = option;
		}
		if (content instanceof String) {
			info = (new int[] { 0, option, fontHeight + 1 });
			String lines[] = wrapText((String) content, MenuCanvas.screenWidth
					- 8);
			for (int i = 0; i < lines.length; i++) {
				menuRows.addElement(new Object[] { info, lines[i] });
			}
			lineCount = lines.length;
		} else if (content instanceof Image
				|| content.getClass().getName().indexOf("Image") > -1) {
			// An image row's descriptor keeps the width as a fourth entry.
			info = (new int[] { 1, option,
					((Image) content).getHeight() + 3,
					((Image) content).getWidth() });
			menuRows.addElement(new Object[] { info, content });
		}
		if (info != null) {
			contentHeight += info[2] * lineCount;
			boxHeight += info[2] * lineCount;
			boxHeight = Math.min(boxHeight, maxBoxHeight);
		}
	}


	/**
	 * Handles one key for the open menu, or with forceLayout only recomputes the highlight and the
	 * scroll. Down and up move cursorRow, confirm selects or turns a page, and back goes back; the
	 * layout step then picks highlightId and scrollTarget.
	 */
	private void handleKey(boolean forceLayout) {
		int kc = canvas.pollKey();
		if (!forceLayout) {
			if (kc != -7 && kc != 22) {
				if (kc != -6 && kc != -5 && kc != 20 && kc != 21 && kc != 53) {
					if (kc == -2 || kc == 6 || kc == 56) {
						// Wrapping from the last row to the first, and back, happens only in
						// option menus with more than 2 rows.
						if (cursorRow < menuRows.size() - 1) {
							cursorRow++;
						} else if (highlightId == -1 || menuRows.size() <= 2) {
						} else {
							cursorRow = 0;
						}
					} else if (kc == -1 || kc == 1 || kc == 50) {
						if (cursorRow > 0) {
							cursorRow--;
						} else if (highlightId == -1 || menuRows.size() <= 2) {
						} else {
							cursorRow = menuRows.size() - 1;
						}
					}
				} else {
					// Menu 21 ignores confirm; only back closes it.
					if (currentMenuId == 21) {
						return;
					}
					if (endingTriggered) {
						endingTriggered = false;
					}
					// In a choice menu a confirm needs a highlighted option; a text-only menu
					// accepts any confirm.
					if ((menuChanged && highlightId != -1) || !menuChanged) {
						if (currentMenuId == 10 || currentMenuId == 11) {
							pagesTurned++;
						}
						// A further queued page is shown instead of selecting, so the selection
						// happens on the confirm after the last page.
						if (pagedTexts != null) {
							pagedTexts.removeElementAt(0);
							if (!pagedTexts.isEmpty()) {
								processPending();
								finishMenu(currentMenuId);
								forceLayout = true;
							} else {
								pagedTexts = null;
							}
						}
						if (!forceLayout) {
							canvas.actionTaken = true;
							int option;
							onMenuSelect(option = highlightId);
							// After these settings options the previous menu is restored, and with
							// nothing left on the stack the game resumes.
							if (option == 11 || option == 14 || option == 15 || option == 17 || option == 18) {
								onMenuSelect(4);
								if (history.size() == 0) {
									menuOpen = false;
									currentMenuId = -1;
									gameActive = true;
									pagedTexts = null;
									menuLocked = false;
								}
							}
							// A message that closes with no option ends the menu chain and lets
							// checkEvents react.
							if (option == -1) {
								history.removeAllElements();
								checkEvents();
							}
							return;
						}
					}
				}
			} else if (currentMenuId != 10 || !endingTriggered) {
				// Back is consumed without effect on message menus 1, 3, 4, 5, 8, 9, 11, 13, 15
				// and 16. On menu 10 it also ends the help and runs checkEvents, and menu 2 closes
				// only when the stack is empty.
				if (currentMenuId != 1 && currentMenuId != 3 && currentMenuId != 4 && currentMenuId != 5 && currentMenuId != 8 && currentMenuId != 9 && currentMenuId != 13 && currentMenuId != 15
						&& currentMenuId != 16 && currentMenuId != 11) {
					if (currentMenuId == 10) {
						history.removeAllElements();
						pagedTexts = null;
						checkEvents();
					}
					if (pagedTexts != null) {
						pagedTexts.removeElementAt(0);
						if (!pagedTexts.isEmpty()) {
							processPending();
							finishMenu(currentMenuId);
							forceLayout = true;
						} else {
							pagedTexts = null;
						}
					}
					if (!forceLayout) {
						if (currentMenuId != 2) {
							onMenuSelect(4);
						} else if (history.size() == 0) {
							menuOpen = false;
							currentMenuId = -1;
							gameActive = true;
							pagedTexts = null;
							menuLocked = false;
						}
					}
				}
				if (!forceLayout) {
					canvas.actionTaken = true;
					return;
				}
			}
		}
		// Layout: scrollTarget becomes cursorRow row heights, minus one row in an option menu so
		// the row above stays visible, and minus another on the last row. A text menu clamps
		// cursorRow so the last screen is full. Example: row height 14 with the cursor on option
		// row 3 of 6 gives 42 - 14 = 28.
		if (kc != Integer.MIN_VALUE || forceLayout) {
			canvas.actionTaken = true;
			int rowHeight = ((int[]) ((Object[]) menuRows.elementAt(0))[0])[2];
			int maxItemsPerDisplay = (boxHeight - titleHeight) / rowHeight;
			scrollTarget = -rowHeight;
			if (highlightId == -1 && cursorRow > menuRows.size() - maxItemsPerDisplay) {
				cursorRow = menuRows.size() - maxItemsPerDisplay;
			}
			int i = 0;
			while (i <= cursorRow) {
				if (i == cursorRow) {
					highlightId = ((int[]) ((Object[]) menuRows.elementAt(i))[0])[1];
				}
				scrollTarget += rowHeight;
				i++;
			}
			if (highlightId != -1 && cursorRow > 0) {
				scrollTarget -= rowHeight;
				if (cursorRow >= menuRows.size() - 1) {
					scrollTarget -= rowHeight;
				}
			}
		}
		// Scrolling jumps straight to the target, and the arrows blink only in menus that scroll.
		if (menuScrolling) {
			scrollPixels = scrollTarget;
			blinkTick++;
			if (blinkTick > blinkPeriod) {
				blinkTick = 0;
				arrowsVisible = !arrowsVisible;
			}
		}
	}

    // Leaves the current stage, frees its images and prepares the resources of the given one
    private void loadLevel(int n) {
        // Every stage load clears the menu stack.
        this.history.removeAllElements();
        if (this.stage > 2) {
            // Read only when leaving a stage above 2. levelData holds three bytes per stage,
            // counted from stage 3, and this takes the first of them: leaving stage 5 reads index
            // (5 - 3) * 3 = 6. When the stage being left is 0 to 2, mapPage keeps the value from
            // an earlier call, and case 2 below branches on it.
            this.mapPage = M.levelData[(this.stage - 3) * 3];
            M.returnMapPage = this.mapPage;
            this.returnMap = this.stage;
        }
        // This must run before the stage field is overwritten below, because it is given the stage
        // being left. For stages 14 and 15 it also checks nextStage, so nextStage must already hold
        // the destination here.
        this.unloadLevel(this.stage);
        // unloadThemesPending is consumed once here: themes are unloaded a single time, and then
        // the flag is turned off.
        if (M.unloadThemesPending){
            this.unloadThemes();
            M.unloadThemesPending = false;
        }

        // previousStage keeps the stage being left. The new stage is taken from nextStage, not from
        // n, so the caller has to set nextStage before calling this.
        this.previousStage = this.stage;
        this.stage = this.nextStage;

        // The back buffer, splash image, text groups and labels are dropped before
        // the collection, so their memory can be reclaimed before the next stage loads.
        this.backBuffer = null;
        MenuCanvas.splashImage = null;

        M.shotPrepared = false;
        this.textGroups = null;
        this.labels = null;
        System.gc();
        this.textGroups = null;
        this.labels = null;
        GameScreen.slotOf = null;
        // These ids are released on every load, whatever the stage, and itemImages is dropped with
        // them.
        this.releaseImage(113);
        this.releaseImage(110);
        this.releaseImage(107);
        this.releaseImage(85);
        this.releaseImage(112);
        this.releaseImage(131);
        this.releaseImage(118);
        this.releaseImage(123);
        this.releaseImage(106);
        this.releaseImage(105);
        this.releaseImage(122);
        this.releaseImage(94);
        this.releaseImage(96);
        this.releaseImage(108);
        this.releaseImage(104);
        this.releaseImage(120);
        this.releaseImage(157);
        this.releaseImage(159);
        this.releaseImage(151);
        this.releaseImage(139);
        this.releaseImage(148);
        this.releaseImage(39);
        this.releaseImage(89);
        this.releaseImage(140);
        this.releaseImage(156);
        this.releaseImage(116);
        this.releaseImage(134);
        GameScreen.itemImages = null;
        System.gc();

        // Default music: only slot 6, the shot sound. Some stages replace the list.
        boolean[] themeLoaded = {
            false, false, false, false, false, false, true, false
        };

        int[] groupIds = null;

        // Each stage case zeroes imageRefs entries whose indices largely match the image ids that
        // unloadLevel releases for that same stage. It sets roomPicture before calling
        // buildScreenImage, and may replace the theme and resource lists. An n with no case changes
        // nothing here, so groupIds stays null and the default themes are used.
        switch (n) {
            // Stage to picture: 1 to 21, 2 to 4 through 7 by page and flag 30, 3 to 2, 4 to 13, 5
            // to 1, 6 to 14, 7 to 15, 8 to 16, 9 to 10, 10 to 11, 11 to 12, 12 to 17, 13 to 20, 14
            // to 3, 15 to 9, 16 to 19, 17 to 8, 18 to 0 and 19 to 18. Stage 0 builds no picture.
            case 0: {
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 3};
                break;
            }
            case 1: {
                // Keypad picture 21, with images 167 and 168 used by the code animations.
                imageRefs[18] = 0;
                imageRefs[167] = 0;
                imageRefs[168] = 0;
                roomPicture = 21;
                this.buildScreenImage();
                break;
            }
            case 2: {
                // This resets outlineImage to the same value it starts with, 166.
                M.outlineImage = 166;
                imageRefs[166] = 0;
                // mapPage comes from the stage left (read above). Only 0 and 1 pick a branch;
                // any other value leaves just imageRefs[166] cleared before the screen image is
                // built.
                switch (this.mapPage) {
                case 0:
                    // eventFlags[30] decides which of two state pairs is used for both directions:
                    // 12/6 versus 14/4, and 15/7 versus 16/5.
                    if (M.eventFlags[30]){
                        imageRefs[12] = 0;
                        roomPicture = 6;
                    }else{
                        imageRefs[14] = 0;
                        roomPicture = 4;
                    }
                    break;
                case 1:
                    if (M.eventFlags[30]){
                        imageRefs[15] = 0;
                        roomPicture = 7;
                    }else{
                        imageRefs[16] = 0;
                        // Only one of imageRefs[153] and imageRefs[164] is cleared, chosen by
                        // eventFlags[5]. unloadLevel(2) releases both.
                        if (M.eventFlags[5]){
                            imageRefs[153] = 0;
                        }else{ 
                            imageRefs[164] = 0;
                        }
                        roomPicture = 5;
                    }
                    break;
                default:
                    break;
                }
                this.buildScreenImage();
                groupIds = new int[]{8,2,11,7,10,9,4,29,5,6};
                break;
            }
            case 3: {
                imageRefs[99] = 0;
                imageRefs[77] = 0;
                imageRefs[84] = 0;
                imageRefs[46] = 0;
                imageRefs[93] = 0;
                imageRefs[86] = 0;
                imageRefs[28] = 0;
                imageRefs[7] = 0;
                imageRefs[49] = 0;
                // imageRefs[141] is left as it is once eventFlags[6] is set.
                if (!M.eventFlags[6]){
                    imageRefs[141] = 0;
                }
                imageRefs[146] = 0;
                roomPicture = 2;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 12};
                break;
            }
            case 4: {
                imageRefs[61] = 0;
                imageRefs[87] = 0;
                imageRefs[27] = 0;
                imageRefs[73] = 0;
                imageRefs[63] = 0;
                imageRefs[20] = 0;
                imageRefs[40] = 0;
                imageRefs[74] = 0;
                imageRefs[160] = 0;
                roomPicture = 13;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 13};
                break;
            }
            case 5: {
                imageRefs[61] = 0;
                imageRefs[101] = 0;
                imageRefs[67] = 0;
                imageRefs[149] = 0;
                imageRefs[135] = 0;
                imageRefs[65] = 0;
                imageRefs[59] = 0;
                imageRefs[47] = 0;
                imageRefs[111] = 0;
                imageRefs[25] = 0;
                imageRefs[34] = 0;
                imageRefs[33] = 0;
                roomPicture = 1;
                this.buildScreenImage();
                // Stage 5 also loads slot 7, the drawer sound that object 37 plays.
                themeLoaded = new boolean[]{
                    false, false, false, false, false, false, true, true
                };
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 14};
                break;
            }
            case 6: {
                imageRefs[11] = 0;
                imageRefs[45] = 0;
                imageRefs[121] = 0;
                imageRefs[127] = 0;
                imageRefs[35] = 0;
                imageRefs[41] = 0;
                imageRefs[31] = 0;
                imageRefs[91] = 0;
                imageRefs[98] = 0;
                roomPicture = 14;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 15};
                break;
            }
            case 7: {
                imageRefs[11] = 0;
                imageRefs[45] = 0;
                imageRefs[121] = 0;
                imageRefs[127] = 0;
                imageRefs[35] = 0;
                imageRefs[41] = 0;
                imageRefs[31] = 0;
                imageRefs[91] = 0;
                imageRefs[163] = 0;
                imageRefs[137] = 0;
                roomPicture = 15;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 16};
                break;
            }
            case 8: {
                imageRefs[11] = 0;
                imageRefs[45] = 0;
                imageRefs[121] = 0;
                imageRefs[127] = 0;
                imageRefs[35] = 0;
                imageRefs[41] = 0;
                imageRefs[31] = 0;
                imageRefs[91] = 0;
                roomPicture = 16;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 17};
                break;
            }
            case 9: {
                // Once eventFlags[26] or eventFlags[25] is set, the matching imageRefs entries are
                // kept rather than zeroed.
                if(!M.eventFlags[26]) imageRefs[143] = 0;
                imageRefs[9] = 0;
                imageRefs[50] = 0;
                if(!M.eventFlags[25]){
                    imageRefs[102] = 0;
                    imageRefs[128] = 0;
                    imageRefs[161] = 0;
                    imageRefs[158] = 0;
                    imageRefs[165] = 0;
                    imageRefs[95] = 0;
                    imageRefs[147] = 0;
                    imageRefs[125] = 0;
                    imageRefs[115] = 0;
                    imageRefs[144] = 0;
                    imageRefs[126] = 0;
                    imageRefs[114] = 0;
                    imageRefs[169] = 0;
                }
                roomPicture = 10;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 18};
                break;
            }
            case 10: {
                imageRefs[19] = 0;
                imageRefs[52] = 0;
                imageRefs[6] = 0;
                if (!M.eventFlags[17]){
                    imageRefs[132] = 0;
                }
                if (!M.eventFlags[16]){
                    imageRefs[83] = 0;
                }
                imageRefs[58] = 0;
                imageRefs[56] = 0;
                imageRefs[60] = 0;
                roomPicture = 11;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 19};
                break;
            }
            case 11: {
                imageRefs[19] = 0;
                imageRefs[52] = 0;
                imageRefs[6] = 0;
                imageRefs[62] = 0;
                imageRefs[54] = 0;
                if(!M.eventFlags[15]){
                    imageRefs[162] = 0;
                }
                imageRefs[78] = 0;
                roomPicture = 12;
                this.buildScreenImage();
                // Stage 11 also loads slot 4, which updateStage queues on entry.
                themeLoaded = new boolean[]{
                    false, false, false, false, true, false, true, false
                };
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 20};
                break;
            }
            case 12: {
                imageRefs[61] = 0;
                imageRefs[124] = 0;
                imageRefs[68] = 0;
                imageRefs[57] = 0;
                imageRefs[100] = 0;
                imageRefs[154] = 0;
                imageRefs[32] = 0;
                imageRefs[17] = 0;
                imageRefs[13] = 0;
                roomPicture = 17;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 21};
                break;
            }
            case 13: {
                imageRefs[21] = 0;
                imageRefs[37] = 0;
                if(!M.eventFlags[7]){
                    imageRefs[26] = 0;
                    imageRefs[133] = 0;
                    imageRefs[103] = 0;
                }
                imageRefs[24] = 0;
                imageRefs[17] = 0;
                roomPicture = 20;
                this.buildScreenImage();
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 22};
                break;
            }
            case 14: {
                if(!M.eventFlags[18]){
                    imageRefs[155] = 0;
                }
                imageRefs[82] = 0;
                imageRefs[30] = 0;
                imageRefs[119] = 0;
                imageRefs[76] = 0;
                imageRefs[80] = 0;
                imageRefs[43] = 0;
                imageRefs[64] = 0;
                imageRefs[51] = 0;
                imageRefs[55] = 0;
                imageRefs[22] = 0;
                imageRefs[29] = 0;
                roomPicture = 3;
                this.buildScreenImage();
                // Stage 14 loads slot 1, and stage 15 loads slot 2; updateStage plays them when
                // moving between the two.
                themeLoaded = new boolean[]{
                    false, true, false, false, false, false, true, false
                };
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 23};
                break;
            }
            case 15: {
                imageRefs[79] = 0;
                imageRefs[71] = 0;
                imageRefs[142] = 0;
                imageRefs[150] = 0;
                imageRefs[48] = 0;
                imageRefs[38] = 0;
                imageRefs[129] = 0;
                imageRefs[42] = 0;
                // This block runs only while eventFlags[8] is set and eventFlags[34] is not.
                // unloadLevel(15) releases all of these images regardless.
                if(M.eventFlags[8] && !M.eventFlags[34]){
                    imageRefs[53] = 0;
                    imageRefs[102] = 0;
                    imageRefs[128] = 0;
                    imageRefs[97] = 0;
                    imageRefs[161] = 0;
                    imageRefs[158] = 0;
                    imageRefs[165] = 0;
                    imageRefs[75] = 0;
                    imageRefs[72] = 0;
                    imageRefs[66] = 0;
                    imageRefs[69] = 0;
                    imageRefs[169] = 0;
                }
                this.doorOpened = false;
                roomPicture = 9;
                this.buildScreenImage();
                themeLoaded = new boolean[]{
                    false, false, true, false, false, false, true, false
                };
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 24};
                break;
            }
            case 16: {
                imageRefs[1] = 0;
                imageRefs[117] = 0;
                imageRefs[130] = 0;
                imageRefs[136] = 0;
                imageRefs[145] = 0;
                roomPicture = 19;
                this.buildScreenImage();
                break;
            }
            case 17: {
                imageRefs[60] = 0;
                imageRefs[2] = 0;
                imageRefs[10] = 0;
                imageRefs[19] = 0;
                imageRefs[88] = 0;
                imageRefs[90] = 0;
                imageRefs[92] = 0;
                roomPicture = 8;
                this.buildScreenImage();
                // Stage 17 loads slot 3, which updateStage plays on entry.
                themeLoaded = new boolean[]{
                    false, false, false, true, false, false, true, false
                };
                break;
            }
            case 18: {
                imageRefs[36] = 0;
                imageRefs[111] = 0;
                imageRefs[25] = 0;
                imageRefs[67] = 0;
                if(!M.eventFlags[0]){
                    imageRefs[109] = 0;
                }
                imageRefs[149] = 0;
                imageRefs[135] = 0;
                imageRefs[34] = 0;
                imageRefs[33] = 0;
                imageRefs[44] = 0;
                imageRefs[70] = 0;
                imageRefs[81] = 0;
                if(!M.eventFlags[1]){
                    imageRefs[152] = 0;
                }
                roomPicture = 0;
                this.buildScreenImage();
                
                // The theme at index 5 is loaded for stage 18 only until eventFlags[33] is set.
                // Index 7 is loaded in both cases.
                if(!M.eventFlags[33]){
                    themeLoaded = new boolean[]{
                        false, false, false, false, false, true, true, true
                    };
                }else{
                    themeLoaded = new boolean[]{
                        false, false, false, false, false, false, true, true
                    };
                }
                groupIds = new int[]{8, 2, 11, 7, 10, 9, 4, 29, 5, 6, 27};
                break;
            }
            case 19: {
                imageRefs[1] = 0;
                imageRefs[117] = 0;
                roomPicture = 18;
                this.buildScreenImage();
                break;
            }
            default:
                break;
        }
        // groupIds is null for stages 1, 16, 17 and 19 and for unmatched n, and it is passed on as
        // it is. Every non-null list starts with the same ten ids, 8, 2, 11, 7, 10, 9, 4, 29, 5, 6,
        // and cases other than 2 add one stage-specific id.
        this.loadTexts(groupIds);
        // The GameScreen is created only on the first load and reused afterward. It is built after
        // loadTexts and before loadThemes.
        if (this.world == null) {
            this.world = new GameScreen(this, this.canvas);
        }
        this.loadThemes(themeLoaded);
        System.gc();
    }

    // Releases the images used by the given stage
    private void unloadLevel(final int stageLeft) {
        // stageLeft is the stage being left. Stage 0 and unmatched values release nothing, but the
        // collection below still runs.
        switch (stageLeft) {
        case 1:
            this.releaseImage(18);
            this.releaseImage(167);
            this.releaseImage(168);
            break;
        case 2:
            this.releaseImage(14);
            this.releaseImage(16);
            this.releaseImage(12);
            this.releaseImage(15);
            this.releaseImage(166);
            this.releaseImage(153);
            this.releaseImage(164);
            break;
        case 3:
            this.releaseImage(99);
            this.releaseImage(77);
            this.releaseImage(84);
            this.releaseImage(86);
            this.releaseImage(46);
            this.releaseImage(93);
            this.releaseImage(28);
            this.releaseImage(7);
            this.releaseImage(49);
            this.releaseImage(141);
            this.releaseImage(146);
            break;
        case 4:
            this.releaseImage(61);
            this.releaseImage(87);
            this.releaseImage(27);
            this.releaseImage(73);
            this.releaseImage(63);
            this.releaseImage(20);
            this.releaseImage(40);
            this.releaseImage(74);
            this.releaseImage(160);
            break;
        case 5:
            this.releaseImage(61);
            this.releaseImage(65);
            this.releaseImage(59);
            this.releaseImage(47);
            this.releaseImage(101);
            this.releaseImage(111);
            this.releaseImage(25);
            this.releaseImage(67);
            this.releaseImage(149);
            this.releaseImage(135);
            this.releaseImage(34);
            this.releaseImage(33);
            break;
        case 6:
            this.releaseImage(11);
            this.releaseImage(45);
            this.releaseImage(121);
            this.releaseImage(127);
            this.releaseImage(35);
            this.releaseImage(41);
            this.releaseImage(31);
            this.releaseImage(91);
            this.releaseImage(98);
            break;
        case 7:
            this.releaseImage(11);
            this.releaseImage(45);
            this.releaseImage(121);
            this.releaseImage(127);
            this.releaseImage(35);
            this.releaseImage(41);
            this.releaseImage(31);
            this.releaseImage(91);
            this.releaseImage(163);
            this.releaseImage(137);
            break;
        case 8:
            this.releaseImage(11);
            this.releaseImage(45);
            this.releaseImage(121);
            this.releaseImage(127);
            this.releaseImage(35);
            this.releaseImage(41);
            this.releaseImage(31);
            this.releaseImage(91);
            break;
        case 9:
            this.releaseImage(4);
            this.releaseImage(5);
            this.releaseImage(2);
            this.releaseImage(23);
            this.releaseImage(8);
            this.releaseImage(143);
            this.releaseImage(9);
            this.releaseImage(50);
            this.releaseImage(102);
            this.releaseImage(128);
            this.releaseImage(161);
            this.releaseImage(158);
            this.releaseImage(165);
            this.releaseImage(95);
            this.releaseImage(147);
            this.releaseImage(125);
            this.releaseImage(115);
            this.releaseImage(144);
            this.releaseImage(126);
            this.releaseImage(114);
            this.releaseImage(169);
            break;
        case 10:
            this.releaseImage(4);
            this.releaseImage(5);
            this.releaseImage(2);
            this.releaseImage(23);
            this.releaseImage(8);
            this.releaseImage(19);
            this.releaseImage(52);
            this.releaseImage(6);
            this.releaseImage(132);
            this.releaseImage(83);
            this.releaseImage(58);
            this.releaseImage(56);
            this.releaseImage(60);
            break;
        case 11:
            this.releaseImage(4);
            this.releaseImage(5);
            this.releaseImage(2);
            this.releaseImage(23);
            this.releaseImage(8);
            this.releaseImage(19);
            this.releaseImage(52);
            this.releaseImage(6);
            this.releaseImage(62);
            this.releaseImage(54);
            this.releaseImage(162);
            this.releaseImage(78);
            break;
        case 12:
            this.releaseImage(61);
            this.releaseImage(124);
            this.releaseImage(68);
            this.releaseImage(57);
            this.releaseImage(100);
            this.releaseImage(154);
            this.releaseImage(32);
            this.releaseImage(17);
            this.releaseImage(13);
            break;
        case 13:
            this.releaseImage(5);
            this.releaseImage(2);
            this.releaseImage(21);
            this.releaseImage(37);
            this.releaseImage(26);
            this.releaseImage(133);
            this.releaseImage(103);
            this.releaseImage(24);
            this.releaseImage(17);
            // Image 171 is released when leaving stage 13, although case 13 in loadLevel does not
            // zero imageRefs[171].
            this.releaseImage(171);
            break;
        case 14:
            // Leaving 14 for 15 also frees the shared walls, ceiling and floor (ids 3, 10 and 0),
            // which picture 9 of stage 15 does not request. Leaving 15 frees id 5 only when going
            // to 14.
            if(this.nextStage == 15){
                this.releaseImage(3);
                this.releaseImage(10);
                this.releaseImage(0);
            }
            this.releaseImage(155);
            this.releaseImage(43);
            this.releaseImage(64);
            this.releaseImage(82);
            this.releaseImage(30);
            this.releaseImage(51);
            this.releaseImage(119);
            this.releaseImage(55);
            this.releaseImage(76);
            this.releaseImage(80);
            this.releaseImage(22);
            this.releaseImage(29);
            break;
        case 15:
            if(this.nextStage == 14){
                this.releaseImage(4);
                this.releaseImage(5);
                this.releaseImage(2);
                this.releaseImage(23);
                this.releaseImage(8);
            }else{
                this.releaseImage(4);
                this.releaseImage(2);
                this.releaseImage(23);
                this.releaseImage(8);
            }
            this.releaseImage(79);
            this.releaseImage(142);
            this.releaseImage(48);
            this.releaseImage(71);
            this.releaseImage(150);
            this.releaseImage(38);
            this.releaseImage(129);
            this.releaseImage(42);
            this.releaseImage(53);
            this.releaseImage(102);
            this.releaseImage(128);
            this.releaseImage(97);
            this.releaseImage(161);
            this.releaseImage(158);
            this.releaseImage(165);
            this.releaseImage(75);
            this.releaseImage(72);
            this.releaseImage(66);
            this.releaseImage(69);
            this.releaseImage(169);
            break;
        case 16:
            this.releaseImage(1);
            this.releaseImage(117);
            this.releaseImage(130);
            this.releaseImage(136);
            this.releaseImage(145);
            break;
        case 17:
            this.releaseImage(60);
            this.releaseImage(2);
            this.releaseImage(10);
            this.releaseImage(19);
            this.releaseImage(88);
            this.releaseImage(90);
            this.releaseImage(92);
            break;
        case 18:
            this.releaseImage(36);
            this.releaseImage(111);
            this.releaseImage(25);
            this.releaseImage(67);
            this.releaseImage(109);
            this.releaseImage(149);
            this.releaseImage(135);
            this.releaseImage(34);
            this.releaseImage(33);
            this.releaseImage(44);
            this.releaseImage(70);
            this.releaseImage(81);
            this.releaseImage(152);
            break;
        case 19:
            this.releaseImage(1);
            this.releaseImage(117);
            break;
        default:
            break;
        }
        System.gc();
    }

    // The answer to an action that no case takes, as performAction gives it.
    private void enterState(int reaction) {
        openDialog(4, 7426, 0);
    }

    /**
     * Handles one interaction: objectId picks the case and eventType picks the response. Most cases
     * open one dialog for event type 3 and another for event type 1. Any other event type clears
     * handled, and the method then ends in enterState(1). Where a case touches the world, the case
     * value is also the index into GameScreen.slotOf, as it is the object's id.
     */
    public final void onObjectAction(int eventType, int objectId) {
        int handled = 1;
        // scene is used only while eventFlags[30] is false and altScene only while it is true. A
        // case may set one, both or neither, and the block after the switch picks between them.
        int scene = -1;
        int altScene = -1;
        switch (objectId) {
            // Cases 20 to 47 are mostly plain messages for type 3 and type 1 events; the ones that
            // check flags change the world once.
            case 20:
                if (eventType == 3) {
                    openDialog(4, 3072, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3081, 0);
                } else {
                    handled = 0;
                }
                break;
            case 21:
                if (eventType == 3) {
                    openDialog(4, 3076, 0);
                } else if (eventType == 1) {
                    // Taking object 21 grants item 10, shows its panel and sets flag 6, so the
                    // object is not added again.
                    inventory[10] = 1;
                    openDialog(5, 10, 0);
                    this.world.remove(GameScreen.slotOf[21]);
                    eventFlags[6] = true;
                } else {
                    handled = 0;
                }
                break;
            case 22:
                if (eventType == 3) {
                    openDialog(4, 3075, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3083, 0);
                } else {
                    handled = 0;
                }
                break;
            case 23:
                if (eventType == 3) {
                    if (eventFlags[12]) {
                        openDialog(4, 3074, 0);
                    } else {
                        openDialog(4, 3073, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 3082, 0);
                } else {
                    handled = 0;
                }
                break;
            case 24:
                if (eventType == 3) {
                    openDialog(4, 3329, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3347, 0);
                } else {
                    handled = 0;
                }
                break;
            case 25:
                if (eventType == 3) {
                    openDialog(4, 3330, 0);
                } else if (eventType == 1) {
                    if (eventFlags[31]) {
                        openDialog(4, 3348, 0);
                    } else {
                        // Moves the object left by 7 and swaps its frame. This runs once only,
                        // because eventFlags[31] then routes every later event type 1 to the dialog
                        // branch.
                        this.world.x[GameScreen.slotOf[25]] -= 7;
                        this.world.frame[GameScreen.slotOf[25]] = 63;
                        this.world.remove(GameScreen.slotOf[30]);
                        eventFlags[31] = true;
                    }
                } else {
                    handled = 0;
                }
                break;
            case 26:
                if (eventType == 3) {
                    openDialog(4, 3331, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 27:
                if (eventType == 3) {
                    openDialog(4, 3334, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 28:
                if (eventType == 3) {
                    openDialog(4, 3335, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 29:
                if (eventType == 3) {
                    openDialog(4, 3333, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 30:
                if (eventType == 3) {
                    openDialog(4, 3332, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 31:
                if (eventType == 3) {
                    openDialog(4, 3336, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3349, 0);
                } else {
                    handled = 0;
                }
                break;
            case 32:
                if (eventType == 3) {
                    openDialog(4, 3328, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3346, 0);
                } else {
                    handled = 0;
                }
                break;
            case 33:
                if (eventType == 3) {
                    openDialog(4, 3586, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3596, 0);
                } else {
                    handled = 0;
                }
                break;
            case 34:
                if (eventType == 3) {
                    openDialog(4, 3585, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3595, 0);
                } else {
                    handled = 0;
                }
                break;
            case 35:
                if (eventType == 3) {
                    openDialog(4, 3584, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3594, 0);
                } else {
                    handled = 0;
                }
                break;
            case 36:
                if (eventType == 3) {
                    openDialog(4, 3588, 0);
                } else if (eventType == 1) {
                    // Needs eventFlags[9] set beforehand, and eventFlags[10] makes the reward
                    // one-shot. Without eventFlags[9], event type 1 only shows a dialog.
                    if (eventFlags[9]) {
                        if (eventFlags[10]) {
                            openDialog(4, 3601, 0);
                        } else {
                            openDialog(9, 1, 0);
                            this.world.frame[GameScreen.slotOf[36]] = 47;
                            eventFlags[10] = true;
                            inventory[12] = 1;
                        }
                    } else {
                        openDialog(4, 3599, 0);
                    }
                } else {
                    handled = 0;
                }
                break;
            case 37:
                if (eventType == 3) {
                    openDialog(4, 3587, 0);
                } else if (eventType == 1) {
                    if (eventFlags[11]) {
                        openDialog(4, 3598, 0);
                    } else {
                        // pendingTrack is set before openDialog, so the dialog opens with
                        // pendingTrack already at 7.
                        pendingTrack = 7;
                        openDialog(9, 2, 0);
                        this.world.frame[GameScreen.slotOf[37]] = 170;
                        // shift left by the new sprite's width minus the width stored in bits 8..15
                        this.world.x[GameScreen.slotOf[37]] -= GameScreen.images[170].getWidth() - (this.world.size[GameScreen.slotOf[37]] >> 8 & 0xffL);
                        // eventFlags[11] makes this branch one-shot. Without it, x would shift left
                        // again and inventory[11] would grow again on every event type 1.
                        eventFlags[11] = true;
                        inventory[11]++;
                    }
                } else {
                    handled = 0;
                }
                break;
            case 38:
                if (eventType == 3) {
                    openDialog(4, 3840, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3848, 0);
                } else {
                    handled = 0;
                }
                break;
            case 39:
                if (eventType == 3) {
                    openDialog(4, 3841, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3849, 0);
                } else {
                    handled = 0;
                }
                break;
            case 40:
                if (eventType == 3) {
                    openDialog(4, 3842, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3850, 0);
                } else {
                    handled = 0;
                }
                break;
            case 41:
                if (eventType == 3) {
                    openDialog(4, 3843, 0);
                } else if (eventType == 1) {
                    openDialog(4, 3851, 0);
                } else {
                    handled = 0;
                }
                break;
            case 42:
                if (eventType == 3) {
                    if (eventFlags[14]) {
                        openDialog(4, 4097, 0);
                    } else {
                        openDialog(4, 4096, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 4103, 0);
                } else {
                    handled = 0;
                }
                break;
            case 43:
                if (eventType == 3) {
                    openDialog(4, 4098, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4104, 0);
                } else {
                    handled = 0;
                }
                break;
            case 44:
                if (eventType == 3) {
                    openDialog(4, 4099, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4105, 0);
                } else {
                    handled = 0;
                }
                break;
            case 45:
                if (eventType == 3) {
                    openDialog(4, 4352, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4358, 0);
                } else {
                    handled = 0;
                }
                break;
            case 46:
                if (eventType == 3) {
                    openDialog(4, 4353, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4359, 0);
                } else {
                    handled = 0;
                }
                break;
            case 47:
                if (eventType == 3) {
                    openDialog(4, 4354, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4360, 0);
                } else {
                    handled = 0;
                }
                break;
            case 48:
            case 49:
            case 116:
            case 117:
                // On these target objects, event type 6 opens menu 8, whose close returns to state
                // 3 through onMenuSelect.
                if (eventType == 6) {
                    openDialog(8, 7438, 0);
                } else if (eventType == 3) {
                    openDialog(4, 7429, 0);
                } else if (eventType == 1) {
                    openDialog(4, 7437, 0);
                } else {
                    handled = 0;
                }
                break;
            case 50:
                if (eventType == 3) {
                    openDialog(4, 4622, 0);
                } else if (eventType == 1) {
                    // Object 50 grants item 7 and sets flag 26, which also stops loadLevel(9) from
                    // requesting its image 143.
                    inventory[7] = 1;
                    openDialog(5, 7, 0);
                    this.world.remove(GameScreen.slotOf[50]);
                    eventFlags[26] = true;
                } else {
                    handled = 0;
                }
                break;
            case 51:
                if (eventType == 3) {
                    openDialog(4, 4865, 0);
                } else if (eventType == 1) {
                    openDialog(4, 4870, 0);
                } else {
                    handled = 0;
                }
                break;
            case 52:
                if (eventType == 3) {
                    openDialog(4, 4864, 0);
                } else if (eventType == 1) {
                    // Object 52 adds 10 to slot 2, the healing supply, and removes its animation;
                    // run clears flag 17 again when the slot runs empty.
                    inventory[2] += 10;
                    openDialog(5, 2, 0);
                    this.world.remove(GameScreen.slotOf[52]);
                    this.world.remove(this.stage10Animation);
                    eventFlags[17] = true;
                } else {
                    handled = 0;
                }
                break;
            case 53:
                if (eventType == 3) {
                    openDialog(4, 4866, 0);
                } else if (eventType == 1) {
                    // Object 53 adds one to slot 3, the item that refills rounds.
                    inventory[3]++;
                    openDialog(5, 3, 0);
                    this.world.remove(GameScreen.slotOf[53]);
                    eventFlags[16] = true;
                } else {
                    handled = 0;
                }
                break;
            case 54:
                if (eventType == 3) {
                    openDialog(4, 5120, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5126, 0);
                } else {
                    handled = 0;
                }
                break;
            case 55:
                if (eventType == 3) {
                    openDialog(4, 5121, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5127, 0);
                } else {
                    handled = 0;
                }
                break;
            case 56:
                if (eventType == 3) {
                    openDialog(4, 5122, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5128, 0);
                } else {
                    handled = 0;
                }
                break;
            case 57:
                if (eventType == 3) {
                    openDialog(4, 5376, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5382, 0);
                } else {
                    handled = 0;
                }
                break;
            case 58:
                if (eventType == 3) {
                    openDialog(4, 5378, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5384, 0);
                } else {
                    handled = 0;
                }
                break;
            case 59:
                if (eventType == 3) {
                    openDialog(4, 5377, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5383, 0);
                } else {
                    handled = 0;
                }
                break;
            case 60:
            case 61:
                if (eventType == 3) {
                    openDialog(4, 5634, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5639, 0);
                } else {
                    handled = 0;
                }
                break;
            case 62:
                if (eventType == 3) {
                    if (eventFlags[7]) {
                        openDialog(4, 5633, 0);
                    } else {
                        openDialog(4, 5632, 0);
                    }
                } else if (eventType == 1) {
                    if (eventFlags[7]) {
                        openDialog(4, 5637, 0);
                    } else {
                        openDialog(4, 5637, 0);
                    }
                } else {
                    handled = 0;
                }
                break;
            case 63:
                if (eventType == 3) {
                    openDialog(4, 5896, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5921, 0);
                } else {
                    handled = 0;
                }
                break;
            case 64:
                if (eventType == 3) {
                    openDialog(4, 5888, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5912, 0);
                } else {
                    handled = 0;
                }
                break;
            case 65:
                if (eventType == 3) {
                    if (eventFlags[18]) {
                        openDialog(4, 5890, 0);
                    } else {
                        openDialog(4, 5889, 0);
                    }
                } else if (eventType == 1) {
                    if (eventFlags[18]) {
                        openDialog(4, 5914, 0);
                    } else {
                        // Removes the object at stage14Animation, not GameScreen.slotOf[65], before
                        // the one-shot reward guarded by eventFlags[18].
                        this.world.remove(this.stage14Animation);
                        openDialog(9, 7, 0);
                        eventFlags[18] = true;
                        inventory[15] = 1;
                    }
                } else {
                    handled = 0;
                }
                break;
            case 66:
                if (eventType == 3) {
                    openDialog(4, 5891, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5915, 0);
                } else {
                    handled = 0;
                }
                break;
            case 67:
                if (eventType == 3) {
                    openDialog(4, 5892, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5916, 0);
                } else {
                    handled = 0;
                }
                break;
            case 68:
                if (eventType == 3) {
                    openDialog(4, 5894, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5918, 0);
                } else {
                    handled = 0;
                }
                break;
            case 69:
                if (eventType == 3) {
                    openDialog(4, 5897, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5922, 0);
                } else {
                    handled = 0;
                }
                break;
            case 70:
                if (eventType == 3) {
                    openDialog(4, 5899, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5924, 0);
                } else {
                    handled = 0;
                }
                break;
            case 71:
                if (eventType == 3) {
                    openDialog(4, 5893, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5917, 0);
                } else {
                    handled = 0;
                }
                break;
            case 72:
                // Event types 3 and 1 act the same here. Setting eventFlags[30] makes cases 96..100
                // use their altScene values and drop the scene values of cases 92..95 and 101.
                if (eventType != 3 && eventType != 1) {
                    handled = 0;
                    break;
                }
                changeState(15, (byte) 3);
                eventFlags[30] = true;
                break;
            case 73:
                if (eventType == 3) {
                    openDialog(4, 5898, 0);
                } else if (eventType == 1) {
                    openDialog(4, 5923, 0);
                } else {
                    handled = 0;
                }
                break;
            case 74:
                if (eventType == 3) {
                    openDialog(4, 5895, 0);
                } else if (eventType == 1) {
                    // Needs eventFlags[21], and eventFlags[22] keeps the reward one-shot. Without
                    // eventFlags[21], the same dialog as the already-taken case appears.
                    if (eventFlags[21]) {
                        if (eventFlags[22]) {
                            openDialog(4, 5919, 0);
                        } else {
                            openDialog(9, 8, 0);
                            eventFlags[22] = true;
                            inventory[14] = 1;
                        }
                    } else {
                        openDialog(4, 5919, 0);
                    }
                } else {
                    handled = 0;
                }
                break;
            case 75:
                if (eventType == 3) {
                    openDialog(4, 6144, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6149, 0);
                } else {
                    handled = 0;
                }
                break;
            case 76:
                if (eventType == 3) {
                    openDialog(4, 6145, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6150, 0);
                } else {
                    handled = 0;
                }
                break;
            case 77:
                if (eventType != 3 && eventType != 1) {
                    handled = 0;
                    break;
                }
                // Leaving is blocked while eventFlags[8] is set and eventFlags[34] is not. Only the
                // allowed path clears eventFlags[30], which returns cases 96..100 to their scene
                // values.
                if (!eventFlags[34] && eventFlags[8]) {
                    openDialog(4, 7428, 0);
                    break;
                }
                changeState(14, (byte) 3);
                eventFlags[30] = false;
                break;
            case 78:
                if (eventType == 3) {
                    // The dialog changes only once eventFlags[27], eventFlags[28] and
                    // eventFlags[29] are all set.
                    if (eventFlags[27] && eventFlags[28] && eventFlags[29]) {
                        openDialog(4, 6416, 0);
                    } else {
                        openDialog(4, 6405, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 6413, 0);
                } else {
                    handled = 0;
                }
                break;
            case 79:
                if (eventType == 3) {
                    if (eventFlags[29]) {
                        openDialog(4, 6416, 0);
                    } else {
                        openDialog(4, 6403, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 6411, 0);
                } else {
                    handled = 0;
                }
                break;
            case 80:
                if (eventType == 3) {
                    if (eventFlags[28]) {
                        openDialog(4, 6418, 0);
                    } else {
                        openDialog(4, 6406, 0);
                    }
                } else if (eventType == 1) {
                    openDialog(4, 6414, 0);
                } else {
                    handled = 0;
                }
                break;
            case 81:
                // Both event types behave the same. Until the code sets eventFlags[27], they switch
                // to state 1, and afterwards they show a dialog.
                if (eventType == 3) {
                    if (eventFlags[27]) {
                        openDialog(4, 6412, 0);
                    } else {
                        // Kind 4 enters the keypad stage in one frame.
                        changeState(1, (byte) 4);
                    }
                } else if (eventType == 1) {
                    if (eventFlags[27]) {
                        openDialog(4, 6412, 0);
                    } else {
                        changeState(1, (byte) 4);
                    }
                } else {
                    handled = 0;
                }
                break;
            case 82:
                if (eventType == 3) {
                    openDialog(4, 6913, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6925, 0);
                } else {
                    handled = 0;
                }
                break;
            case 83:
                if (eventType == 3) {
                    openDialog(4, 6914, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6926, 0);
                } else {
                    handled = 0;
                }
                break;
            case 84:
                if (eventType == 3) {
                    openDialog(4, 6912, 0);
                } else if (eventType == 1) {
                    openDialog(4, 6924, 0);
                } else {
                    handled = 0;
                }
                break;
            case 85:
                if (eventType == 3) {
                    openDialog(4, 6915, 0);
                } else if (eventType == 1) {
                    // Objects 85 and 87 grant items 13 and 4 and set flags 1 and 0, which also
                    // stop loadLevel(18) from requesting images 152 and 109.
                    inventory[13] = 1;
                    openDialog(5, 13, 0);
                    this.world.remove(GameScreen.slotOf[85]);
                    eventFlags[1] = true;
                } else {
                    handled = 0;
                }
                break;
            case 86:
                if (eventType == 3) {
                    openDialog(4, 6916, 0);
                } else if (eventType == 1) {
                    if (eventFlags[3]) {
                        openDialog(4, 6928, 0);
                    } else {
                        // As in case 37, pendingTrack becomes 7 before the dialog opens.
                        // eventFlags[3] keeps the frame change and inventory[8] from repeating.
                        pendingTrack = 7;
                        openDialog(9, 9, 0);
                        this.world.frame[GameScreen.slotOf[86]] = 67;
                        eventFlags[3] = true;
                        inventory[8] = 1;
                    }
                } else {
                    handled = 0;
                }
                break;
            case 87:
                if (eventType == 3) {
                    openDialog(4, 6917, 0);
                } else if (eventType == 1) {
                    inventory[4] = 1;
                    openDialog(5, 4, 0);
                    this.world.frame[GameScreen.slotOf[87]] = -1;
                    this.world.remove(GameScreen.slotOf[87]);
                    eventFlags[0] = true;
                } else {
                    handled = 0;
                }
                break;
            case 88:
                if (eventType == 3) {
                    openDialog(4, 7168, 0);
                } else if (eventType == 1) {
                    openDialog(4, 7172, 0);
                } else {
                    handled = 0;
                }
                break;
            case 89:
                if (eventType == 3) {
                    openDialog(4, 7169, 0);
                } else if (eventType == 1) {
                    openDialog(4, 7173, 0);
                } else {
                    handled = 0;
                }
                break;
            // Cases 90 and 91 differ only in mapPage and do not check eventType, so every event
            // type switches state.
            case 90:
                this.mapPage = 1;
                changeState(2, (byte) 4);
                break;
            case 91:
                this.mapPage = 0;
                changeState(2, (byte) 4);
                break;
            // Cases 92..95 set only scene. While eventFlags[30] is true they fall through to
            // handled = 0 and enterState(1) instead of changing scene.
            case 92:
                scene = 18;
                break;
            case 93:
                scene = 5;
                break;
            case 94:
                scene = 4;
                break;
            case 95:
                scene = 16;
                break;
            case 96:
                if (eventFlags[30]) {
                    altScene = 13;
                    break;
                }
                scene = 12;
                break;
            case 97:
                if (eventFlags[30]) {
                    altScene = 15;
                    break;
                }
                scene = 14;
                break;
            // While eventFlags[30] is true, altScene 9 is used only once eventFlags[27] and
            // eventFlags[29] are both set. Otherwise neither scene is set and the event counts as
            // unhandled.
            case 98:
                if (eventFlags[30]) {
                    if (eventFlags[27] && eventFlags[29]) {
                        altScene = 9;
                    }
                    break;
                }
                scene = 6;
                break;
            case 99:
                if (eventFlags[30]) {
                    altScene = 10;
                    break;
                }
                scene = 7;
                break;
            case 100:
                if (eventFlags[30]) {
                    altScene = 11;
                    break;
                }
                scene = 8;
                break;
            // eventFlags[5] picks scene 3 or 19. Both are dropped while eventFlags[30] is true, as
            // in cases 92..95.
            case 101:
                if (eventFlags[5]) {
                    scene = 3;
                    break;
                }
                scene = 19;
                break;
            case 102:
                if (eventType != 3 && eventType != 1) {
                    handled = 0;
                    break;
                }
                // Id 102 is the closed map entry, which only shows a message.
                openDialog(4, 7433, 0);
                break;
            case 103:
            case 104:
                // The bottom strips lead to the map unless stage 9 is still blocked.
                if (canLeaveStage(this.stage)) {
                    changeState(2, (byte) 4);
                    break;
                }
                openDialog(4, 7428, 0);
                break;
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
            case 110:
            case 111:
            case 112:
            case 113:
            case 114:
                // digit buttons 0..9: collect a five-digit code and check it once complete
                if (!eventFlags[27]) {
                    // After a complete code, the next press starts over once the result animation
                    // has been removed.
                    if (this.digitCount == 5) {
                        this.digitCount = 0;
                    }
                    if (this.codeMarker != -1) {
                        this.world.remove(this.codeMarker);
                        this.codeMarker = -1;
                    }
                    if (this.digitCount < 5) {
                        // objectId 105 gives digit 0 and 114 gives digit 9. For example, 107 stores
                        // 2.
                        this.digitValues[this.digitCount] = objectId - 105;
                        this.digitCount++;
                    }
                    if (this.digitCount == 5) {
                        // The code is 2, 1, 5, 3, 6, pressed as ids 107, 106, 110, 108 and 111.
                        // Success adds animation 167 and sets flag 27; a wrong code shows
                        // animation 168.
                        if (this.digitValues[0] == 2 && this.digitValues[1] == 1 && this.digitValues[2] == 5 && this.digitValues[3] == 3 && this.digitValues[4] == 6 && this.digitCount == 5) {
                            this.codeMarker = this.world.addAnimation(78, 61, new int[]{167, -1}, 2L, (byte) 2);
                            eventFlags[27] = true;
                        } else {
                            this.codeMarker = this.world.addAnimation(95, 61, new int[]{168, -1}, 2L, (byte) 2);
                        }
                        // Vibration and the dialog need eventFlags[29] as well. They only fire on
                        // the press that sets eventFlags[27], because later presses are skipped by
                        // the guard above.
                        if (eventFlags[29] && eventFlags[27]) {
                            vibrate(200);
                            openDialog(10, 1, 0);
                        }
                    }
                }
                break;
            case 115:
                // Id 115 leads to stage 16 with a slide.
                changeState(16, (byte) 3);
                break;
            default:
                break;
        }
        // Example: case 93 sets scene 5. If eventFlags[30] is false, state 5 is entered. If it is
        // true, altScene is -1, so handled becomes 0 and enterState(1) runs instead.
        if (scene != -1 || altScene != -1) {
            if (!eventFlags[30] && scene != -1) {
                changeState(scene, (byte) 3);
            } else if (eventFlags[30] && altScene != -1) {
                changeState(altScene, (byte) 3);
            } else {
                handled = 0;
            }
        }
        // Every unhandled path ends here, including wrong event types and a scene that does not
        // match eventFlags[30].
        if (handled == 0) {
            enterState(1);
        }
    }
}
