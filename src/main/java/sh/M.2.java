package sh;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class M extends MIDlet implements Runnable {
  public static String statusText;
  static M instance;
  private MenuCanvas canvas = new MenuCanvas(this);
  boolean ready = false;
  boolean keyHeld = false;
  public static boolean enabled = false;
  private static boolean endingTriggered = false;
  static int counter;
  private int[] digitValues = new int[5];
  private int armState = 0;
  private boolean exiting = false;
  boolean keyPending = false;
  boolean loaded = false;
  public static Font font = null;
  static int fontHeight;
  static String language = "en";
  static int blinkPeriod = 5;
  String title;
  long elapsedTicks = 0L;
  private static Random random = new Random();
  private int menuKey;
  static boolean reachedEnd = false;
  static int lives = 0;
  static int lastKey = -1;
  private int bounceOffset = 0;
  private int actionRow = 0;
  int stage = -1;
  byte actionState = 0;
  short actionTimer = 0;
  private static int[] flags;
  private static InputStream resourceStream;
  GameScreen world;
  Image backBuffer;
  int screenWidth;
  int bufferHeight;
  boolean dirty = false;
  private int currentType;
  static byte[] recordData;
  static byte[] resourceData;
  int healthLost;
  static boolean quitRequested = false;
  static boolean gameOver;
  private static int bonusPoints;
  private static int[][] eventTable;
  private static int bestScore;
  private static int eventStep;
  private static int eventDeadline;
  static boolean menuLocked;
  static boolean eventPending;

  public final void quit() {
    // Set before notifyDestroyed so other code can see the MIDlet is exiting.
    exiting = true;
    notifyDestroyed();
  }

  // Value in [0, max), scaled from the unsigned 32-bit random value.
  static int nextRandom(int max) {
    // Example: with max 10, an unsigned draw of 0x80000000 gives 2^31 * 10 >> 32 = 5; the result
    // is always below max for positive max.
    return (int)((((long)random.nextInt()) & 0xFFFFFFFFL) * max >> 32);
  }

  public final void paint(Graphics graphics) {
    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    if(eventPending) {
      Graphics pen = graphics;
      M midlet = this;
      int y;
      pen.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      // Columns 0 and 1 of an event row are its background and text colours.
      pen.setColor(eventTable[bestScore][0]);
      pen.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      String lines[] = wrapText(midlet.lookupText(eventTable[bestScore][eventStep]), 100);
      // Centres the wrapped block vertically at 18 px per line.
      y = (MenuCanvas.screenHeight >> 1) - ((lines.length * 18) >> 1);
      pen.setColor(eventTable[bestScore][1]);
      for(int index = 0; index < lines.length; index++) {
        TextDraw.drawText(pen, lines[index], MenuCanvas.screenWidth >> 1, y, 17);
        y += 18;
      }
      if(!midlet.dirty) {
        pen.setFont(font);
        if(bestScore == 1) {
          TextDraw.drawText(pen, midlet.lookupText(524), 1, MenuCanvas.screenHeight - 1, 36);
        } else {
          TextDraw.drawText(pen, midlet.lookupText(522), 1, MenuCanvas.screenHeight - 1, 36);
          TextDraw.drawText(pen, midlet.lookupText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
        }
      }
      if(!menuLocked) {
        int key = midlet.canvas.pollKey();
        // Except in event row 1, keys -7 and 22 skip the rest of the sequence.
        if(bestScore != 1 && (key == -7 || key == 22)) {
          midlet.canvas.actionTaken = true;
          midlet.startNextEvent();
        } else if(midlet.elapsedTicks >= eventDeadline || key == -5 || key == 20 || key == 53 || key == -6 || key == 21) {
          midlet.canvas.actionTaken = true;
          eventDeadline = (int)midlet.elapsedTicks + 60;
          // Passing the end of the row ends this event and starts the next one.
          if(++eventStep >= eventTable[bestScore].length) {
            midlet.startNextEvent();
          }
        }
      }
    } else if(gameOver) {
      Graphics pen = graphics;
      M midlet = this;
      int centerX = MenuCanvas.screenWidth >> 1;
      int baseY = MenuCanvas.screenHeight >> 2;
      baseY += 10;
      pen.setColor(0);
      pen.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      switch(bonusPoints) {
        case 0:
          pen.drawImage(GameScreen.images[39], centerX, baseY, 3);
          pen.drawImage(GameScreen.images[89], centerX + 2, baseY, 3);
          break;
        case 1:
          pen.drawImage(GameScreen.images[39], centerX, baseY, 3);
          pen.drawImage(GameScreen.images[140], centerX - 8, baseY - 25, 20);
          pen.drawImage(GameScreen.images[89], centerX + 2, baseY, 3);
          break;
        case 2:
          pen.drawImage(GameScreen.images[39], centerX, baseY, 3);
          pen.drawImage(GameScreen.images[140], centerX + 10, baseY + 3, 20);
          pen.drawImage(GameScreen.images[89], centerX + 2, baseY, 3);
          break;
        case 3:
          pen.drawImage(GameScreen.images[39], centerX, baseY, 3);
          pen.drawImage(GameScreen.images[140], centerX - 27, baseY + 3, 20);
          pen.drawImage(GameScreen.images[89], centerX + 2, baseY, 3);
          break;
        case 4:
          pen.drawImage(GameScreen.images[151], centerX, baseY, 3);
          break;
        case 5:
          pen.drawImage(GameScreen.images[139], centerX, baseY, 3);
          midlet.drawLives(pen);
          break;
        case 6:
          pen.drawImage(GameScreen.images[148], centerX, baseY, 3);
          midlet.drawLives(pen);
          break;
        case 7:
          pen.drawImage(GameScreen.images[85], centerX, baseY, 3);
          midlet.drawLives(pen);
          break;
      }
      midlet.paintMenu(pen);
      if(currentType != 0 && currentType != 17 && currentType != 18 && currentType != 19 && currentType != 20 && currentType != 21) {
        M host = this;
        int key;
        switch(key = canvas.pollKey()) {
          case -7:
          case 22:
            host.canvas.keyPressed(-7);
            host.handleKey(false);
            gameOver = false;
            host.scheduleEvent(0);
            break;
          case -5:
          case 20:
          case 53:
          case -6:
          case 21:
            host.canvas.keyPressed(-6);
            host.handleKey(false);
            // Steps through the eight pictures in the switch above; after picture 7 the screen
            // closes. Text ids follow the step, so step 1 uses 789.
            if(++bonusPoints > 7) {
              gameOver = false;
              host.scheduleEvent(0);
            } else {
              int id = 788 + bonusPoints;
              int arg = 15;
              M target = host;
              host.switchState(arg, id, 0);
            }
            break;
          default:
            host.handleKey(false);
            break;
        }
        // Any value other than Integer.MIN_VALUE counts as input and marks the canvas.
        if(key != Integer.MIN_VALUE) {
          host.canvas.actionTaken = true;
        }
        host.dirty = false;
        host.keyPending = false;
      }
    } else {
      int offsetX = 0;
      int offsetY = 0;
      if(screenWidth > MenuCanvas.screenWidth || bufferHeight > MenuCanvas.screenHeight) {
        // Starts centred on the back buffer; this applies only when the buffer is larger than the
        // screen.
        int shiftX = (screenWidth - MenuCanvas.screenWidth) >> 1;
        int shiftY = (bufferHeight - MenuCanvas.screenHeight) >> 1;
        if(world != null && world.selected != -1) {
          // Half the distance from the buffer centre to the selected item; scaling by 6/4 moves
          // the view three quarters of that distance toward the item.
          int lookX = ((screenWidth >> 1) - world.xs[world.selected]) >> 1;
          int lookY = ((bufferHeight >> 1) - world.ys[world.selected]) >> 1;
          int dx = (lookX * 6) >> 2;
          int dy = (lookY * 6) >> 2;
          shiftX -= dx;
          shiftY -= dy;
        }
        // Clamped so the view never leaves the buffer. Example: buffer 400 wide, screen 176, item
        // at x=100: shift 112, then 112 - 75 = 37, which is inside [0, 224].
        offsetX = Math.max(0, Math.min(shiftX, screenWidth - MenuCanvas.screenWidth));
        offsetY = Math.max(0, Math.min(shiftY, bufferHeight - MenuCanvas.screenHeight));
      }
      if(backBuffer != null) {
        graphics.setColor(0);
        // Cleared to black first so any screen area the back buffer does not cover stays black.
        graphics.fillRect(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
        graphics.drawImage(backBuffer, -offsetX, -offsetY, 20);
      }
      if(stage == 1 && armState > 0) {
        int previousColor = graphics.getColor();
        graphics.setColor(0xFFFFFF);
        // Centres the digit row using 10 px per digit plus the width of one character.
        int startX = (MenuCanvas.screenWidth - (armState - 1) * 10 - font.charWidth(String.valueOf(armState - 1).charAt(0))) >> 1;
        for(int index = 0; index < armState; index++) {
          TextDraw.drawText(graphics, String.valueOf(digitValues[index]), startX + index * 10, 22, 20);
        }
        graphics.setColor(previousColor);
      }
      if(world != null) {
        world.draw(graphics, offsetX, offsetY);
        if(world.selected != -1 && (world.ids[world.selected] == 139 || world.ids[world.selected] == 148)) {
          drawLives(graphics);
        }
      }
    }
    // Soft-key labels are black on stage 2 and white otherwise.
    if(dirty) {
      if(stage == 2) {
        graphics.setColor(0);
      } else {
        graphics.setColor(0xFFFFFF);
      }
      graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      graphics.setFont(font);
      switch(currentType) {
        case 14:
        case 17:
        case 18:
        case 19:
        case 20:
        case 21:
        case 0:
        case 2:
          if(currentType != 21) {
            TextDraw.drawText(graphics, lookupText(527), 1, MenuCanvas.screenHeight - 1, 36);
          }
          TextDraw.drawText(graphics, lookupText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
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
          TextDraw.drawText(graphics, lookupText(524), 1, MenuCanvas.screenHeight - 1, 36);
          break;
        case 10:
          if(endingTriggered) {
            TextDraw.drawText(graphics, lookupText(524), 1, MenuCanvas.screenHeight - 1, 36);
          } else {
            TextDraw.drawText(graphics, lookupText(524), 1, MenuCanvas.screenHeight - 1, 36);
            TextDraw.drawText(graphics, lookupText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
          }
          break;
      }
      paintMenu(graphics);
    } else if(!eventPending && actionState == 0 && MenuCanvas.state != 3) {
      if(stage == 2) {
        graphics.setColor(0);
      } else {
        graphics.setColor(0xFFFFFF);
      }
      graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      graphics.setFont(font);
      if(gameOver) {
        TextDraw.drawText(graphics, lookupText(522), 1, MenuCanvas.screenHeight - 1, 36);
        TextDraw.drawText(graphics, lookupText(528), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
      } else {
        // This branch reads world and, on stage 2, world.selected, so both must be valid here.
        if(!world.hidden && world.pending == -1) {
          if(stage == 2) {
            menuKey = 512;
          } else {
            menuKey = 525;
          }
          if(stage == 1) {
            TextDraw.drawText(graphics, lookupText(512), 1, MenuCanvas.screenHeight - 1, 36);
          }
          if(stage == 2 && world.ids[world.selected] == 159) {
            TextDraw.drawText(graphics, lookupText(527), 1, MenuCanvas.screenHeight - 1, 36);
          }
          TextDraw.drawText(graphics, lookupText(menuKey), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
        } else {
          TextDraw.drawText(graphics, lookupText(527), 1, MenuCanvas.screenHeight - 1, 36);
          TextDraw.drawText(graphics, lookupText(512), MenuCanvas.screenWidth - 1, MenuCanvas.screenHeight - 1, 40);
        }
      }
    }
    if(quitRequested) {
      // Drawn last so the quit prompt sits above everything else.
      MenuCanvas.drawBoxedText(graphics, lookupText(7441), MenuCanvas.screenWidth >> 1, MenuCanvas.screenHeight >> 1, 0, -1, 15458995, 33);
    }
  }

  public final void setSuspended(boolean suspended) {
    reachedEnd = suspended;
    // Suspending clears lives; resuming drops any held key and forces the canvas to act again.
    if(suspended) {
      lives = 0;
    } else {
      keyHeld = false;
      lastKey = -1;
      canvas.actionTaken = true;
    }
  }

  private void drawLives(Graphics graphics) {
    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    graphics.drawImage(GameScreen.images[156], 2, 5, 0);
    // The image is seen only through a 13x9 window and scrolls by bounceOffset inside it.
    graphics.setClip(22, 5, 13, 9);
    graphics.drawImage(GameScreen.images[116], 22, 5 - bounceOffset, 0);
    int heartX = 146;
    int heartY = 2;
    int heartH = 14;
    int lost = 5 - healthLost;
    graphics.setClip(0, 0, MenuCanvas.screenWidth, MenuCanvas.screenHeight);
    graphics.setColor(0xFF0000);
    // Five bars 6 px apart. Each is 2 px shorter and 2 px lower than the previous one, so all
    // bottoms stay at y=16. Bars with index >= 5 - healthLost are filled; healthLost 2 fills the
    // last two.
    for(int i = 0; i < 5; i++) {
      if(i >= lost) {
        graphics.fillRect(heartX, heartY, 4, heartH);
      }
      heartX += 6;
      heartH -= 2;
      heartY += 2;
    }
  }

  private void changeState(int row, byte state) {
    actionTimer = 0;
    this.actionRow = row;
    actionState = state;
    switch(state) {
      // Each repaint and serviceRepaints pair makes the screen finish drawing before the next
      // blocking step runs.
      case 2:
        ((Canvas)canvas).repaint();
        ((Canvas)canvas).serviceRepaints();
        loadLevel(row);
        ((Canvas)canvas).repaint();
        ((Canvas)canvas).serviceRepaints();
        drawStage();
        ((Canvas)canvas).repaint();
        ((Canvas)canvas).serviceRepaints();
        // Discards any key pressed while loading.
        lastKey = -1;
        break;
    }
  }

  private static void openResource(String name) {
    // The result is null if no resource has that name; closeResource handles that case.
    resourceStream = instance.getClass().getResourceAsStream(name);
  }

  private static void closeResource() {
    // Close errors, including a null stream, are ignored. The field is cleared and a collection is
    // requested to free memory.
    try {
      resourceStream.close();
    } catch(Exception ex) {}
    resourceStream = null;
    System.gc();
  }

  private static void releaseImage(int index) {
    GameScreen.images[index] = null;
    // -1 marks a released slot; resetSlot sets it back to 0.
    flags[index] = -1;
  }

  public static void resetSlot(int index) {
    flags[index] = 0;
  }

  public static void drainStream() {
    // Reads until loadAndDraw returns -1; any exception also ends the loop.
    try {
      while(instance.loadAndDraw() != -1);
    } catch(Exception ex) {}
  }
}
