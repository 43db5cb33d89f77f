package sh;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class M extends MIDlet implements Runnable {
   private static boolean demoMode;
   public static String demoUrl;
   public static String upsellUrl;
   private static boolean upsellMode;
   public static long timerStart = 0L;
   public static long demoPlayTime = 0L;
   public static boolean demoTimerOn;
   static M instance;
   private MenuCanvas canvas = new MenuCanvas(this);
   boolean paused = false;
   boolean resumePending = false;
   private int scrollOffset = 0;
   private int scrollTarget = 0;
   public static boolean halted = false;
   private static boolean overlayActive = false;
   private int cursorX;
   private int cursorY;
   private int cursorStep;
   static int mapWidth;
   static int mapHeight;
   static int mapLayers;
   private int[] slotValues = new int[5];
   private int slotCount = 0;
   private int lastSlot = -1;
   private boolean quit = false;
   boolean gameActive = false;
   boolean threadStarted = false;
   public static Font font = null;
   static int fontHeight;
   static String language = "";
   private static int defaultMode = 2;
   static int lives = 5;
   String midletName;
   String midletVersion;
   String midletVendor;
   long frameCount = 0L;
   private long startCount = 0L;
   private static Random random = new Random();
   private int randomValue;
   static boolean waitTransition = false;
   static int pendingIndex = 0;
   static int pendingMap = -1;
   private int healthBarPos = 0;
   private int barTarget = 0;
   private int nextMap = 0;
   int screenMode = -1;
   private int transitionStep = 0;
   byte transition = 0;
   short transitionProgress = 0;
   private int transitionDelay = 10;
   private static int[] imageRefs;
   private static InputStream dataStream;
   private static int dataOffset;
   private boolean drawing;
   private Graphics offscreenGraphics = null;
   GameScreen screen;
   Image background;
   static Image arrowUp;
   static Image arrowDown;
   int viewWidth;
   int viewHeight;
   private short[][] tileMap;
   private String[] textLines;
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
   private static String pendingText;
   private Vector messageQueue;
   private int messageX;
   private int messageY;
   private int messageWidth;
   private int messageHeight;
   private int messageTimer;
   private byte messageType;
   private boolean messageVisible;
   boolean menuOpen = false;
   private boolean menuChanged;
   private String[] menuItems;
   private int itemCount;
   private int itemHeight;
   private int visibleItems;
   private boolean menuScrolling = false;
   private Vector menuEntries;
   private int menuIndex;
   private int menuTop;
   private int menuPage;
   private int menuCursor;
   private int savedIndex;
   private int savedTop;
   private int savedPage;
   private int savedCursor = 0;
   private Vector pendingEvents = new Vector();
   private int eventIndex = -1;
   private static int[][] spriteFrames;
   private static int[][] spriteOffsets;
   private static int spriteCount;
   private static byte[] arrayData;
   static byte[] itemIcons;
   static byte[] itemTypes;
   static byte[] itemValues;
   static byte[] itemFlags;
   private static int[] itemOrder;
   int health;
   int maxHealth;
   static byte[] inventory = new byte[16];
   private int inventoryCursor;
   boolean healing;
   private int returnMap;
   static boolean[] eventFlags = new boolean[35];
   static boolean gameCompleted = false;
   static boolean newGame;
   private static int score;
   private int scoreDisplay = 0;
   private static int playTime;
   private static int textWidth = 166;
   private static int[][] layouts;
   private static int saveSlot;
   private static int saveCount;
   private static int pauseTicks;
   static boolean notifyChange;
   static boolean fullScreenFade;
   static boolean musicOn = true;
   static boolean soundOn = true;
   static int pendingTrack = -1;
   static boolean soundRestart = false;
   private static byte[][] soundData = new byte[8][];
   private static Player player;
   private static Player effectPlayer = null;

   public static int demoState() {
      if (demoMode) {
         if (demoUrl == null) {
            return 1;
         }
         return 2;
      }
      return 0;
   }

   public static int upsellState() {
      if (upsellMode) {
         if (upsellUrl == null) {
            return 1;
         }
         return 2;
      }
      return 0;
   }

   public M() {
      instance = this;
      try {
         arrowUp = Image.createImage("/arrow_up.png");
         arrowDown = Image.createImage("/arrow_down.png");
      } catch (Exception e) {}
      try {
         loadArrays("/arrays.bin");
         spriteFrames = new int[2][];
         spriteOffsets = new int[1][];
         layouts = new int[3][];
         loadLayouts();
         initTables();
      } catch (Exception e) {}
      GameScreen.images = new Image[172];
      imageRefs = new int[172];
      for (int index = 0; index < 172; index++) {
         GameScreen.images[index] = null;
         imageRefs[index] = -1;
      }
      loadImages(new boolean[]{false, false, false, false, false, false, true, false});
      initSound();
      // demo and upsell modes are read from the application properties
      String demoProperty;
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
      if (upsellState() > 0) {
         MenuCanvas.extraEntryCount++;
         MenuCanvas.extraEntries = new int[]{};
         return;
      }
      if (demoState() > 0) {
         if (demoState() == 1) {
            MenuCanvas.extraEntries = new int[]{};
            return;
         }
         MenuCanvas.extraEntryCount++;
         MenuCanvas.extraEntries = new int[]{};
      }
   }

   protected void destroyApp(boolean unconditional) {}

   protected void pauseApp() {
      gameActive = false;
   }

   protected void startApp() {
      Display.getDisplay(this).setCurrent(canvas);
      fontHeight = (font = Font.getFont(0, 0, 8)).getHeight();
      canvas.measureSize();
      midletName = getAppProperty("MIDlet-Name");
      midletVersion = getAppProperty("MIDlet-Version");
      midletVendor = getAppProperty("MIDlet-Vendor");
      if (startCount == 0L) {
         loadImages(new boolean[]{true, false, false, false, false, false, true, false});
         frameCount = 0L;
         startCount = 1L;
         new Thread(this).start();
      }
   }

   public void run() {
      int errorsLeft = 10;
      threadStarted = true;
      while (!quit) {
         try {
            while (!quit) {
               long nextFrame = System.currentTimeMillis() + 70L;
               if (MenuCanvas.state == 8) {
                  if (paused) {
                     timerStart = System.currentTimeMillis();
                  }
                  // the demo ends after one minute of play
                  if (demoState() > 0 && demoTimerOn) {
                     demoPlayTime += System.currentTimeMillis() - timerStart;
                     timerStart = System.currentTimeMillis();
                     if (!(60000L > demoPlayTime && demoTimerOn)) {
                        pendingEvents.removeAllElements();
                        freeImages(new int[]{});
                        paused = false;
                        leaveScreen(screenMode);
                        stopSound();
                        if (soundRestart) {
                           restartSound();
                           soundRestart = false;
                        }
                        GameScreen.mode = 4;
                        GameScreen.selected = -1;
                        GameScreen.target = -1;
                        if (demoState() > 0) {
                           MenuCanvas.setState(14);
                        } else {
                           MenuCanvas.setState(3);
                        }
                     }
                  }
                  if (this.gameActive && !fullScreenFade) {
                     if (transition != 0) {
                        M self = this;
                        switch (transition) {
                           case 3:
                              if (self.transitionProgress == 0) {
                                 self.startTransition();
                                 self.loadMap(self.nextMap, (byte) 2);
                              }
                              // falls through
                           case 1:
                           case 2:
                              {
                                 self.transitionProgress += 10;
                                 int limit;
                                 if (fullScreenFade) {
                                    limit = MenuCanvas.screenHeight + 20;
                                 } else {
                                    limit = self.viewHeight;
                                 }
                                 if (self.transitionProgress > limit) {
                                    if (self.transition == 1) {
                                       self.startTransition();
                                       self.loadMap(self.nextMap, (byte) 2);
                                    } else if (self.transition == 2) {
                                       self.finishTransition();
                                       self.transition = 0;
                                    }
                                    self.transitionProgress = 0;
                                 }
                                 break;
                              }
                           case 4:
                              self.startTransition();
                              self.enterMap(self.nextMap);
                              self.placePlayer();
                              self.finishTransition();
                              self.transition = 0;
                              self.transitionProgress = 0;
                              break;
                           case 5:
                              if (self.transitionDelay == 0) {
                                 self.startTransition();
                                 self.loadMap(self.nextMap, (byte) 2);
                                 self.transition = 0;
                                 self.finishTransition();
                                 self.transitionDelay = 10;
                                 break;
                              }
                              self.transitionDelay--;
                              break;
                           default:
                              break;
                        }
                        if (self.transition == 0) {
                           self.setBusy(false);
                           MenuCanvas.pressedKey = Integer.MIN_VALUE;
                           self.canvas.actionTaken = true;
                        }
                     } else {
                        // soft keys
                        if ((this.canvas.pollKey() == -7 || this.canvas.pollKey() == 22) && !screen.busy && screen.activeDialog == -1 && !menuOpen) {
                           this.canvas.actionTaken = true;
                           if (screenMode == 2) {
                              loadMap(returnMap, (byte) 3);
                           } else {
                              showMenu(0);
                           }
                        }
                        if ((this.canvas.pollKey() == -6 || this.canvas.pollKey() == 21) && !screen.busy && screen.activeDialog == -1 && !menuOpen) {
                           this.canvas.actionTaken = true;
                           if (screenMode == 2) {
                              this.canvas.keyPressed(53);
                           }
                           if (screenMode == 1) {
                              loadMap(16, (byte) 4);
                           }
                        }
                        GameScreen current;
                        (current = screen).update();
                        current.keyCode = current.canvas.pollKey();
                        int objectCount = current.objectCount & 0xff;
                        for (int slot = 0; slot < objectCount; slot++) {
                           int object = current.objectOrder[slot] & 0xff;
                           switch (current.objectTypes[object]) {
                              case 2:
                                 current.moveObject(object);
                                 break;
                              case 4:
                                 current.checkTrigger(object);
                                 break;
                              case 7:
                                 {
                                    // item selector
                                    int index = object;
                                    GameScreen selector = current;
                                    int step = 0;
                                    if (!GameScreen.game.menuOpen) {
                                       switch (selector.keyCode) {
                                          case -7:
                                          case 22:
                                             selector.markDirty(index);
                                             break;
                                          case -6:
                                          case -5:
                                          case 20:
                                          case 21:
                                          case 53:
                                             GameScreen.game.showMenu(2);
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
                                       if (selector.keyCode != Integer.MIN_VALUE) {
                                          selector.canvas.actionTaken = true;
                                       }
                                       if (step != 0) {
                                          // skip items that are not in the inventory
                                          do {
                                             selector.selectedItem += step;
                                             if (selector.selectedItem < 0) {
                                                selector.selectedItem += 16;
                                             } else if (selector.selectedItem >= 16) {
                                                selector.selectedItem = 0;
                                             }
                                          } while (inventory[selector.selectedItem] == 0);
                                          selector.markDirty(selector.selectedItem);
                                          selector.objectFrames[index] = 0x30000 | itemIcons[selector.selectedItem];
                                          selector.setObjectState(index, 9);
                                       }
                                    }
                                    break;
                                 }
                              case 8:
                                 {
                                    // frame animation; the first entry holds the current frame
                                    int index = object;
                                    GameScreen animated = current;
                                    int removed = 0;
                                    if (animated.animations[index].length > 2) {
                                       if (GameScreen.game.frameCount % animated.frameDelays[index] == 0L && animated.animations[index][0]++ == animated.animations[index].length - 1) {
                                          if (animated.looping[index]) {
                                             animated.animations[index][0] = 1;
                                          } else {
                                             animated.markDirty(index);
                                             animated.update();
                                             removed = 1;
                                          }
                                       }
                                       if (removed == 0) {
                                          animated.objectFrames[index] = animated.animations[index][animated.animations[index][0]];
                                       }
                                    }
                                    break;
                                 }
                              default:
                                 break;
                           }
                        }
                        current.keyCode = Integer.MIN_VALUE;
                        M self = this;
                        int barGoal;
                        int barDiff;
                        if (Math.abs(barDiff = (barGoal = (10 - self.health) * 9) - self.healthBarPos) < 3) {
                           self.healthBarPos = barGoal;
                           // heal from inventory slot 2 once the bar has settled
                           if (self.healing) {
                              if (self.health != 10 && inventory[2] != 0) {
                                 int amount;
                                 if (inventory[2] > 10 - self.health) {
                                    inventory[2] -= 10 - self.health;
                                    amount = 10 - self.health;
                                 } else {
                                    amount = inventory[2];
                                    inventory[2] = 0;
                                 }
                                 self.health += amount;
                                 self.screen.showEffect((byte) 2);
                              } else {
                                 self.healing = false;
                              }
                              if (inventory[2] == 0) {
                                 eventFlags[17] = false;
                              }
                           }
                        } else {
                           self.healthBarPos += barDiff < 0 ? -2 : 2;
                        }
                        if (inventory[3] == 0) {
                           eventFlags[16] = false;
                        }
                     }
                  }
                  if (menuOpen) {
                     updateMenu(false);
                  }
               }
               switch (MenuCanvas.state) {
                  case 0:
                     if (MenuCanvas.command == 3) {
                        saveSettings(true);
                        playTrack(0);
                        this.canvas.stateStart = System.currentTimeMillis();
                        MenuCanvas.setState(2);
                        MenuCanvas.command = -1;
                     }
                     break;
                  case 1:
                     {
                        // logo fade-in
                        MenuCanvas menu;
                        if ((menu = this.canvas).logoPixels == null) {
                           try {
                              MenuCanvas.logo = Image.createImage("/konami_logo.png");
                              menu.logoWidth = MenuCanvas.logo.getWidth();
                              menu.logoHeight = MenuCanvas.logo.getHeight();
                              menu.logoPixels = new int[menu.logoWidth * menu.logoHeight];
                              MenuCanvas.logo.getRGB(menu.logoPixels, 0, menu.logoWidth, 0, 0, menu.logoWidth, menu.logoHeight);
                              menu.setAlpha(0);
                              MenuCanvas.logo = null;
                              menu.stateStart = System.currentTimeMillis();
                           } catch (IOException e) {}
                        }
                        long now;
                        if ((now = System.currentTimeMillis()) - menu.stateStart >= 2668L) {
                           menu.logoPixels = null;
                           MenuCanvas.pressedKey = Integer.MIN_VALUE;
                           try {
                              GameScreen.images[138] = Image.createImage(new StringBuffer().append("/")
                                      .append(String.valueOf(138)).append(".png").toString());
                           } catch (IOException e) {}
                           MenuCanvas.command = 0;
                           MenuCanvas.setState(11);
                           break;
                        }
                        if (now - menu.stateStart >= 668L) {
                           System.currentTimeMillis();
                           menu.setAlpha(255);
                           System.currentTimeMillis();
                           break;
                        }
                        if (now - menu.stateStart >= 501L) {
                           System.currentTimeMillis();
                           menu.setAlpha(191);
                           System.currentTimeMillis();
                           break;
                        }
                        if (now - menu.stateStart >= 334L) {
                           System.currentTimeMillis();
                           menu.setAlpha(127);
                           System.currentTimeMillis();
                           break;
                        }
                        if (now - menu.stateStart >= 167L) {
                           System.currentTimeMillis();
                           menu.setAlpha(63);
                           System.currentTimeMillis();
                        }
                        break;
                     }
                  case 2:
                     {
                        MenuCanvas menu = this.canvas;
                        if (System.currentTimeMillis() - menu.stateStart >= 2100L) {
                           MenuCanvas.pressedKey = Integer.MIN_VALUE;
                           MenuCanvas.picImage = null;
                           menu.midlet.freeImages(new int[]{});
                           MenuCanvas.setState(3);
                        }
                        break;
                     }
                  case 6:
                     if (MenuCanvas.command == 2) {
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
                        freeImages(new int[]{});
                        saveSettings(true);
                        MenuCanvas.command = -1;
                        break;
                     }
                     if (MenuCanvas.command == 4) {
                        saveSettings(true);
                        MenuCanvas.setState(3);
                        MenuCanvas.command = -1;
                     }
                     break;
                  case 8:
                     if (MenuCanvas.command == 5) {
                        saveSettings(true);
                        MenuCanvas.command = -1;
                     }
                     break;
                  case 11:
                     {
                        MenuCanvas menu = this.canvas;
                        if (MenuCanvas.command == 0) {
                           if (loadSettings()) {
                              saveSettings(false);
                              menu.midlet.freeImages(new int[]{});
                              MenuCanvas.setState(0);
                           } else {
                              language = "";
                              menu.midlet.freeImages(new int[]{});
                           }
                           MenuCanvas.command = -1;
                           break;
                        }
                        if (MenuCanvas.command == 1) {
                           switch (MenuCanvas.selectedIndex) {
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
                           menu.midlet.freeImages(new int[]{});
                           saveSettings(true);
                           MenuCanvas.setState(0);
                           MenuCanvas.command = -1;
                        }
                        break;
                     }
                  default:
                     break;
               }
               if (resumePending && (transition == 0 || !waitTransition) && MenuCanvas.state == 8) {
                  if (!paused) {
                     if (menuOpen) {
                        overlayActive = false;
                        savedIndex = menuIndex;
                        savedTop = menuTop;
                        savedPage = menuPage;
                        savedCursor = menuCursor;
                     } else {
                        savedIndex = -1;
                     }
                     pendingEvents.removeAllElements();
                     menuOpen = false;
                     this.gameActive = true;
                     menuEntries = null;
                     notifyChange = false;
                     showMenu(0);
                     notifyChange = true;
                  }
                  resumePending = false;
               }
               this.canvas.repaint();
               this.canvas.serviceRepaints();
               if (MenuCanvas.state == 2) {
                  try {
                     RecordStore.openRecordStore("shsav", false);
                  } catch (Exception e) {}
               }
               if (MenuCanvas.state != 8) {
                  this.canvas.animate();
                  if (MenuCanvas.command >= 1) {
                     this.canvas.repaint();
                     this.canvas.serviceRepaints();
                  }
               }
               if (paused) {
                  pauseTicks++;
               }
               if (pendingTrack != -1) {
                  playTrack(pendingTrack);
                  pendingTrack = -1;
               }
               if (soundRestart) {
                  stopSound();
                  restartSound();
                  soundRestart = false;
               }
               do {
                  Thread.yield();
               } while (System.currentTimeMillis() < nextFrame);
               frameCount += 1L;
            }
         } catch (Exception e) {
            e.printStackTrace();
            if (--errorsLeft <= 0) {
               shutdown();
            }
         }
      }
   }
}
