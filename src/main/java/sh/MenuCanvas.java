/*
 * Draws and drives a MIDP menu front end: a logo, a sound prompt, the main, load, settings and
 * info menus, scrolling text pages, quit and new-game confirmations, a language list and demo and
 * upsell notices. An integer state, entered through setState, picks both what paint draws and how
 * handleAction reads keys. The two methods share static fields for the highlighted row, the scroll
 * position, wrapped text and the blink timer. keyPressed and keyReleased only record input, and
 * pollKey hands each press to handleAction once. Several states hand painting, loading, quitting
 * or game start to the midlet. While pendingState is not -1, states 0, 6, 8 and 11 show only a
 * centred image.
 */
package sh;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MenuCanvas extends Canvas
{

  /**
   * Owning midlet, set once by the constructor. It supplies text through lookupText, paints the
   * game, holds the transition and back-buffer data, and performs quit, suspend and platform
   * requests.
   */
  M midlet;
  //default screen size
  public static int screenWidth = 176;
  public static int screenHeight = 220;
  /**
   * Instance initialisers read the static sizes when the canvas is constructed, so with the
   * defaults centerX is 88 and centerY is 110. These two values are not recomputed if screenWidth
   * or screenHeight change later.
   */
  public int centerX = screenWidth >> 1;
  public int centerY = screenHeight >> 1;
  /**
   * Counts paint frames for the scroll arrows. When it passes M.blinkPeriod, paint zeroes it and
   * flips blinkOn, so the arrows stay on for blinkPeriod + 1 frames and then off for the same
   * number.
   */
  private static int blinkCounter;
  private static boolean blinkOn;

  /**
   * Height of the default font, cached by the constructor. It is the row spacing on every menu and
   * the divisor for visibleLines, so it must be set before any scrolling state is entered.
   */
  private static int fontHeight;
  /**
   * -1 means no pending change. handleAction sets it to 3, 4, 2 or 1 and does not enter those
   * states itself. While it is not -1, paint in states 0, 6, 8 and 11 draws only image 138.
   */
  public static int pendingState = -1;
  /**
   * Wrapped lines for the confirmation screens in states 9 and 10. handleAction fills it just
   * before calling setState(9) or setState(10), and paint reads its length without a null check.
   */
  private static String[] textLines;

  //menu vars
  static int state = 1;
  /**
   * Index of the highlighted row, zeroed by every setState call. In the main menu, an upsell or
   * demoState() 2 shifts it down by one before it is matched to an action.
   */
  static int selection = 0;
  //main menu
  static int optionCount = 5;
  /**
   * Text ids for the five main-menu rows, passed to midlet.lookupText, with optionCount matching
   * their number. paint colours row 0 yellow and uses highlightPainter for it when its id is 2060.
   */
  static int[] menuLabels =
  {
    1800, 1799, 1797, 1792, 1795
  };
  //load menu
  private static int[] loadLabels =
  {
    2561, 2560
  };
  //settings
  private static int[] settingLabels =
  {
    2307, 2308, 515
  };
  //info menu
  private static int[] infoLabels =
  {
    1796, 1794
  };

  /**
   * Index of the first wrapped line drawn in states 7, 14 and 15. setState resets it to 0, and the
   * up and down keys move it one line at a time.
   */
  private static int scrollOffset;
  /**
   * Number of text rows drawn per frame in the scrolling states. setState sets it for state 7, and
   * paint recomputes it for states 14 and 15 from the lower text top.
   */
  private static int visibleLines;
  /**
   * Wrapped text for the scrolling states. handleAction fills it before entering state 7 and
   * clears it on leaving. paint in states 14 and 15 refills it each frame from text 2061.
   */
  private static String[] scrollLines;
  /**
   * State that the back key in state 7 goes to: 3 when help was opened from the main menu, 5 when
   * a page was opened from the info menu.
   */
  private static int returnState;
  //data
  long timestamp;
  /**
   * Loaded on demand by setState and by the back key of state 0. While it is null, every screen
   * that shows it simply skips the image.
   */
  static Image splashImage = null;
  static Image picImage = null;
  static Image logo = null;
  /**
   * ARGB pixels for the logo. paint draws them with pixelWidth as the scan length, so the array
   * must hold at least pixelWidth * pixelHeight values. applyAlpha rewrites its alpha bytes in
   * place.
   */
  int[] pixels = null;
  int pixelWidth;
  int pixelHeight;

  /**
   * Painter instances that state 1 recreates on each frame. The main menu points currentPainter at
   * normalPainter or highlightPainter for each row it draws.
   */
  public static ScreenLayer normalPainter;
  public static ScreenLayer altPainter;
  private static ScreenLayer highlightPainter;
  private static ScreenLayer currentPainter = null;

  /**
   * The setup order matters. Full-screen mode is requested before layout, and fontHeight must be
   * cached before setState enters a scrolling state, which divides by it.
   */
  public MenuCanvas (final M midlet)
  {
    this.midlet = midlet;
    measureSize();
    setFullScreenMode (true);
    fontHeight = Font.getDefaultFont().getHeight();
  }

  public final void measureSize()
  {
    //queried only, the defaults stay in use
    getWidth();
    getHeight();
  }

  /**
   * Every call zeroes selection, including re-entering the same state. Scroll and blink data are
   * reset only for states 7, 14 and 15. The splash image is loaded at most once, and only for the
   * menu-like states listed below.
   */
  static void setState (final int newState)
  {
    state = newState;
    selection = 0;
    //menu state init
    if (state == 7 || state == 14 || state == 15)
    {
      scrollOffset = 0;
      blinkCounter = 0;
      blinkOn = true;
      // visibleLines is the number of fontHeight rows that fit between the text top at y 20 and
      // the 19 px soft-key strip. With fontHeight 15 this is (220 - 20 - 19) / 15 = 12; states 14
      // and 15 show their text lower and set their own count when painted. fontHeight
      // is set by the constructor, so a MenuCanvas must exist before state 7, 14 or 15 is entered,
      // or this divides by zero.
      visibleLines = (screenHeight - 20 - 19) / fontHeight;
    }

    //load splash image from jar
    if ( (state == 3 || state == 12 || state == 4 || state == 5 ||
          state == 6 || state == 9) && splashImage == null)
    {
      // A failed load leaves splashImage null, so later calls into these states try the load again
      // and paint leaves the image out.
      try
      {
        splashImage = Image.createImage ("/splash_en.png");
      }
      catch (final IOException ioe)
      {
      }
    }
  }

  /**
   * Sets the alpha byte of every pixel to alpha and keeps the RGB bits. It does nothing while pixels
   * is null. The logo state draws the result with alpha processing on.
   */
  final void applyAlpha (final int alpha)
  {
    if (pixels != null)
    {

      for (int i = 0; i < pixels.length; i++)
      {
        // The old alpha byte must be cleared first: OR-ing alone would merge the old and new alpha
        // bits. For example, 0x40 | 0x80 would give 0xC0.
        pixels[i] &= (0xFFFFFF);
        // Only the low 8 bits of alpha survive the shift. For example, alpha 0x80 turns 0xFF336699
        // into 0x80336699.
        pixels[i] |= (alpha << 24);
      }
    }

  }

  //MIDP
  protected final void paint (final Graphics g)
  {

    // Nothing is drawn while threadStarted is false.
    if (!midlet.threadStarted)
    {
      return;
    }

    //screen transition effect
    if ( (midlet.transition != 0) &&
         (midlet.transition != 5) &&
         (M.backgroundColor == -1) && state == 8)
    {
      // The wipe runs only in state 8, while backgroundColor is -1 and transition is neither 0
      // nor 5. Starting a new game sets backgroundColor to 0, which skips it.
      g.setClip (0, 0, screenWidth, screenHeight);
      // With no back buffer, neither wipe is drawn, but paint goes on to the loading check and the
      // state screen.
      if (midlet.backBuffer != null)
      {
        switch (midlet.transition)
        {
          case 1:
            //black wipe with noise lines
            g.setColor (0);
            // The black band grows down from the top with transitionProgress. Eight noise rows
            // follow just below it.
            g.fillRect (0, 0, screenWidth, midlet.transitionProgress);
            for (int i = 0; i < 8; i++)
            {
              // Each noise row starts at or below transitionProgress, so the eight rows scatter
              // just under the growing black band.
              final int j = midlet.transitionProgress +
                            M.nextRandom (20);
              g.fillRect (0, j, screenWidth, 1);
            }
            break;
          case 2:
            //blackness
            g.setClip (0, midlet.transitionProgress, screenWidth,
                       screenHeight - midlet.transitionProgress);
            // Rows from transitionProgress down are blacked out, then the back buffer shows above
            // that row, so the split sits at transitionProgress.
            g.setColor (0x000000);
            g.fillRect (0, 0, screenWidth, screenHeight);
            //back buffer
            g.setClip (0, 0, screenWidth, midlet.transitionProgress);
            // A VCENTER anchor at bufferHeight / 2 puts the top edge of the back buffer at y 0,
            // and the HCENTER anchor centres it horizontally on the screen.
            g.drawImage (midlet.backBuffer, screenWidth >> 1,
                         midlet.bufferHeight >> 1,
                         Graphics.VCENTER |
                         Graphics.HCENTER);
            //bg
            if (midlet.world != null)
            {
              // >> binds looser than -, so this is half the width difference. With
              // midlet.bufferWidth 240 it is (240 - 176) >> 1 = 32, and dx clamps it to the range
              // 0..64.
              final int cx = midlet.bufferWidth - screenWidth >> 1;
              // The same centring applies vertically. When the buffer is no taller than the
              // screen, the inner min is zero or negative and the outer max turns it into 0.
              final int cy = midlet.bufferHeight - screenHeight >> 1;
              final int dx = Math.max (0, Math.min (cx,
                                                    midlet.bufferWidth -
                                                    screenWidth));
              final int dy = Math.max (0, Math.min (cy,
                                                    midlet.bufferHeight -
                                                    screenHeight));
              // The clip is still the band above transitionProgress here, so the world is drawn
              // over the back buffer only within that band.
              midlet.world.draw (g, dx, dy);
            }
            // scan line
            for (int i = 0; i < 8; i++)
            {
              // Eight one-pixel rows, offset from transitionProgress by nextRandom(20), are blacked
              // out and refilled from the back buffer, which frays the edge.
              final int j = midlet.transitionProgress + M.nextRandom (20);
              g.setClip (0, j, screenWidth, 1);
              g.setColor (0);
              g.fillRect (0, 0, screenWidth, screenHeight);
              g.drawImage (midlet.backBuffer, screenWidth >> 1,
                           midlet.bufferHeight >> 1,
                           Graphics.VCENTER | Graphics.HCENTER);
            }
            break;
          default:
            break;
        }
      }
    }

    // While loading is set, only this moving bar and the optional saving notice are drawn, and
    // paint returns before any state screen.
    if (M.loading)
    {
      if (M.demoTimerOn)
      {
        M.timerStart = System.currentTimeMillis();
      }

      // The value -1 leaves the screen as it is. Any other value is a colour that fills the whole
      // screen before the bar is drawn.
      if (M.backgroundColor != -1)
      {
        g.setClip (0, 0, screenWidth, screenHeight);
        g.setColor (M.backgroundColor);
        g.fillRect (0, 0, screenWidth, screenHeight);
      }

      // With the default height of 220, the bar covers the bottom six rows, from y 214 to 219. The
      // clip keeps the bar's drawing inside that strip.
      final int y = screenHeight - 6;
      g.setClip (0, y, screenWidth, 6);
      //bar bg
      g.setColor (0x000000);
      g.fillRect (0, y, screenWidth, 6);
      g.setColor (0xCDCDCD);
      g.fillRect (0, y + 1, screenWidth, 4);
      //progress bar
      g.setColor (0x000000);
      // A 20 px block with a one-pixel black border, drawn at progressX on top of the grey track.
      g.fillRect (M.progressX, y, 20, 6);
      g.setColor (0xFFFFFF);
      g.fillRect (M.progressX + 1, y + 1, 18, 4);
      //move bar
      if (M.progressX < screenWidth)
      {
        M.progressX += 3;
      }
      else
      {
        M.progressX = -20;
      }
      //done
      g.setClip (0, 0, screenWidth, screenHeight);
      // The notice is centred with its bottom on the middle of the screen. Passing -1 as the
      // outline colour tells drawTextBox to skip the outline, so only the filled box and the black
      // text show.
      if (M.saving)
      {
        MenuCanvas.drawBoxedText (g,
                                  midlet.lookupText (7441),
                                  screenWidth >> 1,
                                  screenHeight >> 1,
                                  0x000000,
                                  -1,
                                  0xEBE2B3,
                                  Graphics.BOTTOM | Graphics.HCENTER);
      }
      return;
    }

    // An exception thrown while a state screen is drawn ends that frame's drawing, and the catch
    // below discards it without any report.
    try
    {
      switch (state)
      {
        case 0:                          //sound options
        {
          //background
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          // While another state is pending, the sound prompt shows only image 138 centred on
          // black.
          if (pendingState != -1)
          {
            if (GameScreen.images[138] != null)
            {
              g.drawImage (GameScreen.images[138],
                           screenWidth >> 1, screenHeight >> 1,
                           Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
          }
          //offset main options
          int oy = centerY - ( (fontHeight << 1) / 2);
          final int numOptions = 2;
          for (int i = 0; i < numOptions; i++)
          {
            //option text
            if (i == selection)
            {
              g.setColor (0xFF0000);
            }
            else
            {
              g.setColor (0xFFFFFF);
            }
            // Row 0 shows the sound flag and row 1 the vibration flag. The value text is id 2306
            // when the flag is set and 2305 otherwise. For "fr" the separator is " : " rather than
            // ": ".
            if (i == 0)
            {
              if (M.language == "fr")
              {
                ScreenLayer.drawString (g, midlet.lookupText (2307) + " : " +
                                        (M.soundEnabled ?
                                         midlet.lookupText (2306) :
                                         midlet.lookupText (2305)),
                                        centerX, oy, Graphics.TOP |
                                        Graphics.HCENTER);
              }
              else
              {
                ScreenLayer.drawString (g, midlet.lookupText (2307) + ": " +
                                        (M.soundEnabled ?
                                         midlet.lookupText (2306) :
                                         midlet.lookupText (2305)),
                                        centerX, oy, Graphics.TOP |
                                        Graphics.HCENTER);
              }
            }
            else if (M.language == "fr")
            {
              ScreenLayer.drawString (g, midlet.lookupText (2308) + " : " +
                                      (M.vibrationEnabled ?
                                       midlet.lookupText (2306) :
                                       midlet.lookupText (2305)),
                                      centerX, oy, Graphics.TOP |
                                      Graphics.HCENTER);
            }
            else
            {
              ScreenLayer.drawString (g, midlet.lookupText (2308) + ": " +
                                      (M.vibrationEnabled ?
                                       midlet.lookupText (2306) :
                                       midlet.lookupText (2305)),
                                      centerX, oy, Graphics.TOP |
                                      Graphics.HCENTER);
            }
            oy += fontHeight;
          }
          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          ScreenLayer.drawString (g, midlet.lookupText (513), 1,
                                  screenHeight - 1,
                                  Graphics.BOTTOM |
                                  Graphics.LEFT);
          ScreenLayer.drawString (g, midlet.lookupText (514), screenWidth - 1,
                                  screenHeight - 1,
                                  Graphics.BOTTOM |
                                  Graphics.RIGHT);
          break;
        }
        case 1:                          //logo
        {
          g.setColor (0xFFFFFF);
          g.fillRect (0, 0, screenWidth, screenHeight);

          // Each frame of the logo state allocates three new painters and makes the normal one
          // current. The main menu later chooses between these same references.
          normalPainter = new ScreenLayer();
          altPainter = new ScreenLayer();
          highlightPainter = new ScreenLayer();
          currentPainter = normalPainter;

          if (pixels != null)
          {
            // Centres the pixel block, then moves it 4 px right. For a 100 x 80 logo, x is ((176 -
            // 100) >> 1) + 4 = 42 and y is (220 - 80) >> 1 = 70. While pixels is null, only the
            // white fill shows.
            g.drawRGB (pixels, 0, pixelWidth,
                       (screenWidth - pixelWidth >> 1) + 4,
                       screenHeight - pixelHeight >> 1,
                       pixelWidth, pixelHeight, true);
          }
        }
        break;
        case 2:                          //intro pic
          //screen fade to black
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          // The picture is anchored to the bottom centre. The splash is drawn second at y 5, so it
          // overlaps the picture wherever the two meet.
          if (picImage != null)
          {
            g.drawImage (picImage, centerX, screenHeight,
                         Graphics.BOTTOM | Graphics.HCENTER);
          }
          if (splashImage != null)
          {
            g.drawImage (splashImage, centerX, 5,
                         Graphics.TOP | Graphics.HCENTER);
          }
          break;
        case 3:                          //main menu
        {
          //background
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);

          //splash image
          if (splashImage != null)
          {
            g.drawImage (splashImage, centerX, 5, Graphics.TOP |
                         Graphics.HCENTER);
          }

          // For any positive demoState(), text 2049 is drawn in orange at y 67, just above the
          // lowest possible menu row.
          if (M.demoState() > 0)
          {
            g.setColor (0xFFB655);
            ScreenLayer.drawString (g, midlet.lookupText (2049), centerX, 67,
                                    Graphics.TOP | Graphics.HCENTER);
          }

          if (M.loading)
          {
            midlet.paint (g);
            return;
          }

          final int numOptions = optionCount;
          // Centres five rows of fontHeight + 2. With fontHeight 15, this gives 110 - 85 / 2 = 68,
          // which is 79 or less and so is raised to 80. The rows then sit at 80, 97, 114, 131 and
          // 148, below the splash and the y 67 line.
          int oy = centerY - ( (fontHeight + 2) * numOptions / 2);
          if (oy <= 79)
          {
            oy = 80;
          }
          for (int i = 0; i < numOptions; i++)
          {
            //option text, the first one is highlighted when it is label 2060
            if (i == selection)
            {
              // The selected row is red even when it is the special row 0. In that case only the
              // painter choice differs from the other rows.
              if ( (menuLabels[0] == 2060) && (i == 0))
              {
                currentPainter = highlightPainter;
              }
              else
              {
                currentPainter = normalPainter;
              }
              g.setColor (0xFF0000);
            }
            else if ( (menuLabels[0] == 2060) && (i == 0))
            {
              g.setColor (0xFFF000);
              currentPainter = highlightPainter;
            }
            else
            {
              g.setColor (0xFFFFFF);
              currentPainter = normalPainter;
            }
            ScreenLayer.drawString (g, midlet.lookupText (menuLabels[i]),
                                    centerX, oy, Graphics.TOP |
                                    Graphics.HCENTER);
            //next row
            oy += fontHeight + 2;
          }
          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          // The main menu shows only a left soft-key caption, text 527.
          ScreenLayer.drawString (g, midlet.lookupText (527),
                                  1, screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.LEFT);
          break;
        }
        case 4://load options
        {
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          //splash image
          if (splashImage != null)
          {
            g.drawImage (splashImage, centerX, 5, Graphics.TOP |
                         Graphics.HCENTER);
          }
          if (M.loading)
          {
            midlet.paint (g);
            return;
          }
          //draw options
          final int numOptions = 2;
          // Two rows are centred as on the sound prompt. Row text comes from loadLabels, and the
          // right soft-key caption is 512.
          int oy = centerY - ( (fontHeight << 1) / 2);
          for (int i = 0; i < numOptions; i++)
          {
            if (i == selection)
            {
              g.setColor (0xFF0000);
            }
            else
            {
              g.setColor (0xFFFFFF);
            }
            ScreenLayer.drawString (g, midlet.lookupText (loadLabels[i]),
                                    centerX, oy, Graphics.TOP |
                                    Graphics.HCENTER);
            oy += fontHeight;
          }
          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          ScreenLayer.drawString (g, midlet.lookupText (527),
                                  1, screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.LEFT);
          ScreenLayer.drawString (g, midlet.lookupText (512), screenWidth - 1,
                                  screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.RIGHT);
          break;
        }
        case 5://info menu
        {
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          //splash image
          if (splashImage != null)
          {
            g.drawImage (splashImage, centerX, 5, Graphics.TOP |
                         Graphics.HCENTER);
          }
          //draw options
          final int numOptions = 2;
          // The same two-row layout as the load menu, with the row text taken from infoLabels.
          int oy = centerY - ( (fontHeight << 1) / 2);
          for (int i = 0; i < numOptions; i++)
          {
            if (i == selection)
            {
              g.setColor (0xFF0000);
            }
            else
            {
              g.setColor (0xFFFFFF);
            }
            ScreenLayer.drawString (g, midlet.lookupText (infoLabels[i]),
                                    centerX, oy, Graphics.TOP |
                                    Graphics.HCENTER);
            oy += fontHeight;
          }
          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          ScreenLayer.drawString (g, midlet.lookupText (527),
                                  1, screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.LEFT);
          ScreenLayer.drawString (g, midlet.lookupText (512), screenWidth - 1,
                                  screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.RIGHT);
          break;
        }
        case 8:
        {
          // The game state shows only image 138 while a change is pending. Otherwise the midlet
          // paints the game.
          if (pendingState != -1)
          {
            if (GameScreen.images[138] != null)
            {
              g.drawImage (GameScreen.images[138],
                           screenWidth >> 1, screenHeight >> 1,
                           Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
          }

          midlet.paint (g);
          break;
        }

        case 14:
        case 15:
        {
          // The text is wrapped again on every frame to 10 px narrower than the screen, 166 px by
          // default, and the result replaces scrollLines.
          scrollLines = M.wrapText (midlet.lookupText (2061),
                                             screenWidth - 10);
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          //offset main options
          int oy = centerY - ( (fontHeight << 1) / 2);
          g.setColor (0xFFFFFF);
          // With fontHeight 15, oy goes from 95 back up to 50. The two fixed title lines are drawn
          // at 50 and 65, and the body starts at 95.
          oy -= fontHeight * 3;
          ScreenLayer.drawString (g, "SILENT HILL", centerX, oy, Graphics.TOP |
                                  Graphics.HCENTER);
          oy += fontHeight;
          ScreenLayer.drawString (g, "MOBILE 2", centerX, oy, Graphics.TOP |
                                  Graphics.HCENTER);
          oy += fontHeight << 1;
          // demoState() 2 shows five fixed text lines, and demoState() 1 shows the scrolling box.
          // Any other value shows only the titles and the soft keys.
          if (M.demoState() == 2)
          {
            ScreenLayer.drawString (g, midlet.lookupText (2064),
                                    centerX, oy, Graphics.TOP |
                                    Graphics.HCENTER);
            oy += fontHeight;
            ScreenLayer.drawString (g, midlet.lookupText (2050), centerX, oy,
                                    Graphics.TOP | Graphics.HCENTER);
            oy += fontHeight;
            ScreenLayer.drawString (g, midlet.lookupText (2053), centerX, oy,
                                    Graphics.TOP | Graphics.HCENTER);
            oy += fontHeight;
            ScreenLayer.drawString (g, midlet.lookupText (2054), centerX, oy,
                                    Graphics.TOP | Graphics.HCENTER);
            oy += fontHeight;
            ScreenLayer.drawString (g, midlet.lookupText (2055), centerX, oy,
                                    Graphics.TOP | Graphics.HCENTER);
          }
          else if (M.demoState() == 1)
          {
            //scroll box
            g.setColor (0x000000);
            g.fillRect (0, oy, screenWidth, screenHeight - oy);
            g.setColor (0xEBE2B3);
            // With oy 95, the filled box starts at y 92 with a height of 220 - 19 - 95 - 4 + 5 =
            // 107, so it ends just above the 19 px soft-key strip. The outline sits one pixel
            // inside it.
            g.fillRect (2, oy - 3, screenWidth - 4,
                        screenHeight - 19 - oy - 4 + 5);
            g.setColor (0x000000);
            g.drawRect (3, oy - 2, screenWidth - 7,
                        screenHeight - 19 - oy - 7 + 5);
            if (++blinkCounter > M.blinkPeriod)
            {
              blinkCounter = 0;
              blinkOn = !blinkOn;
            }
            if (blinkOn)
            {
              //up arrow
              if ( (scrollOffset > 0) && (M.arrowUp != null))
              {
                g.drawImage (
                    M.arrowUp,
                    screenWidth - M.arrowUp.getWidth() - 5, 5 + oy,
                    0);
              }
              //down arrow
              if ( (scrollOffset + visibleLines < scrollLines.length) &&
                  (M.arrowDown != null))
              {
                g.drawImage (M.arrowDown, screenWidth -
                             M.arrowDown.getWidth() - 5,
                             screenHeight -
                             M.arrowDown.getHeight() - 19 - 5, 0);
              }
            }
            // Rows that fit between oy and the 19 px soft-key strip. With fontHeight 15, oy is 95
            // and this gives (220 - 95 - 19) / 15 = 7. Scrolling down stops at the same count.
            visibleLines = (screenHeight - oy - 19) / fontHeight;
            g.setFont (M.font);
            // Draws wrapped lines scrollOffset through scrollOffset + visibleLines - 1, one
            // fontHeight apart, starting at oy.
            for (int i = 0; i < visibleLines; i++)
            {
              ScreenLayer.drawString (g, scrollLines[scrollOffset + i], 5,
                                      oy + (i * fontHeight),
                                      Graphics.TOP | Graphics.LEFT);
            }
          }
          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          // The right caption is 2059 in state 14 and 2056 in state 15. The left caption 2058
          // appears only with demoState() 2, when confirm opens the demo URL.
          if (state == 14)
          {
            if (M.demoState() == 2)
            {
              ScreenLayer.drawString (g, midlet.lookupText (2058), 1,
                                      screenHeight - 1, Graphics.BOTTOM |
                                      Graphics.LEFT);
            }
            ScreenLayer.drawString (g, midlet.lookupText (2059), screenWidth - 1,
                                    screenHeight - 1, Graphics.BOTTOM |
                                    Graphics.RIGHT);
          }
          else if (state == 15)
          {
            if (M.demoState() == 2)
            {
              ScreenLayer.drawString (g, midlet.lookupText (2058), 1,
                                      screenHeight - 1, Graphics.BOTTOM |
                                      Graphics.LEFT);
            }
            ScreenLayer.drawString (g, midlet.lookupText (2056), screenWidth - 1,
                                    screenHeight - 1, Graphics.BOTTOM |
                                    Graphics.RIGHT);
          }
          break;
        }
        case 6:
        {
          if (pendingState != -1)
          {
            if (GameScreen.images[138] != null)
            {
              g.drawImage (GameScreen.images[138],
                           screenWidth >> 1, screenHeight >> 1,
                           Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
          }
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          //splash image
          if (splashImage != null)
          {
            g.drawImage (splashImage, centerX, 5, Graphics.TOP |
                         Graphics.HCENTER);
          }
          // Centres the three setting rows. With fontHeight 15, oy is 110 - 45 / 2 = 88, so the
          // rows sit at 88, 103 and 118.
          int oy = centerY - ( (fontHeight * settingLabels.length) / 2);
          for (int i = 0; i < settingLabels.length; i++)
          {
            if (i == selection)
            {
              g.setColor (0xFF0000);
            }
            else
            {
              g.setColor (0xFFFFFF);
            }
            String s;
            // Each row is its label plus a separator, " : " for "fr" and ": " otherwise. Row 0
            // adds the sound value, row 1 the vibration value, and the last row the name of the
            // current language.
            if (M.language == "fr")
            {
              s = midlet.lookupText (settingLabels[i]) + " : ";
            }
            else
            {
              s = midlet.lookupText (settingLabels[i]) + ": ";
            }
            if (i == 0)
            {
              s += (M.soundEnabled ? midlet.lookupText (2306) :
                    midlet.lookupText (2305));
            }
            else if (i == 1)
            {
              s += (M.vibrationEnabled ? midlet.lookupText (2306) :
                    midlet.lookupText (2305));
            }
            if (i == settingLabels.length - 1)
            {
              // The language name ids run from 516 to 521 in the order en, es, fr, de, it, pt. The
              // language list in state 11 draws the same ids in that order. A code that matches
              // none of these leaves the row with only its label and separator.
              if (M.language == "en")
              {
                s += midlet.lookupText (516);//English
              }
              else if (M.language == "es")
              {
                s += midlet.lookupText (517);//Spanish
              }
              else if (M.language == "fr")
              {
                s += midlet.lookupText (518);//French
              }
              else if (M.language == "de")
              {
                s += midlet.lookupText (519);//German
              }
              else if (M.language == "it")
              {
                s += midlet.lookupText (520);//Italian
              }
              else if (M.language == "pt")
              {
                s += midlet.lookupText (521);//Portuguese
              }
            }
            ScreenLayer.drawString (g, s, centerX, oy, Graphics.TOP |
                                    Graphics.HCENTER);
            oy += fontHeight;
          }
          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          ScreenLayer.drawString (g, midlet.lookupText (513),
                                  1, screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.LEFT);
          ScreenLayer.drawString (g, midlet.lookupText (512), screenWidth - 1,
                                  screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.RIGHT);
          break;
        }
        case 7:
        {
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          //scroll box
          g.setColor (0xEBE2B3);
          // The box leaves 2 px margins and ends above the 19 px soft-key strip. The text starts
          // at y 20, which matches the top that setState used to compute visibleLines.
          g.fillRect (2, 2, screenWidth - 4, screenHeight - 19 - 4);
          g.setColor (0x000000);
          g.drawRect (3, 3, screenWidth - 7, screenHeight - 19 - 7);
          if (++blinkCounter > M.blinkPeriod)
          {
            blinkCounter = 0;
            blinkOn = !blinkOn;
          }
          if (blinkOn)
          {
            //up arrow
            if ( (scrollOffset > 0) && (M.arrowUp != null))
            {
              g.drawImage (M.arrowUp, screenWidth -
                           M.arrowUp.getWidth() - 5, 5,
                           0);
            }
            //down arrow
            if ( (scrollOffset + visibleLines < scrollLines.length) &&
                (M.arrowDown != null))
            {
              g.drawImage (M.arrowDown, screenWidth -
                           M.arrowDown.getWidth() - 5,
                           screenHeight -
                           M.arrowDown.getHeight() - 19 - 5, 0);
            }
          }
          g.setFont (M.font);
          for (int i = 0; i < visibleLines; i++)
          {
            ScreenLayer.drawString (g, scrollLines[scrollOffset + i], 5,
                                    20 + fontHeight * i,
                                    Graphics.TOP | Graphics.LEFT);
          }
          //draw soft notification
          g.setColor (0xFFFFFF);
          // The help and info pages show only the right caption, text 512, and back is the only
          // way out.
          ScreenLayer.drawString (g, midlet.lookupText (512),
                                  screenWidth - 1, screenHeight - 1,
                                  Graphics.BOTTOM | Graphics.RIGHT);
          break;
        }
        case 9:
        case 10:
        {
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          if (M.loading)
          {
            midlet.paint (g);
          }
          else
          {
            g.setColor (0xFFFFFF);
            //center the text block vertically
            int oy = (screenHeight >> 1) - ( (
                (textLines.length >> 1) + (textLines.length & 1)) * fontHeight);
            for (int j = 0; j < textLines.length; j++)
            {
              ScreenLayer.drawString (g, textLines[j], screenWidth >> 1,
                                      oy + (j * fontHeight),
                                      Graphics.TOP | Graphics.HCENTER);
            }

            //draw soft notification
            g.setFont (M.font);
            // These captions are still white from the colour set before the text lines: 529 on the
            // left and 523 on the right.
            ScreenLayer.drawString (g, midlet.lookupText (529),
                                    1, screenHeight - 1, Graphics.BOTTOM |
                                    Graphics.LEFT);
            ScreenLayer.drawString (g, midlet.lookupText (523),
                                    screenWidth - 1, screenHeight - 1,
                                    Graphics.BOTTOM | Graphics.RIGHT);
          }
          break;
        }
        case 11:                         //language list
        {
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          if (pendingState != -1)
          {
            if (GameScreen.images[138] != null)
            {
              g.drawImage (GameScreen.images[138],
                           screenWidth >> 1, screenHeight >> 1,
                           Graphics.HCENTER | Graphics.VCENTER);
            }
            break;
          }
          //draw options centered
          final int languageCount = 6;
          // Centres six rows. With fontHeight 15, oy is 110 - 90 / 2 = 65.
          int oy = centerY - ( (fontHeight * languageCount) / 2);
          for (int i = 0; i < languageCount; i++)
          {
            if (i == selection)
            {
              g.setColor (0xFF0000);
            }
            else
            {
              g.setColor (0xFFFFFF);
            }
            ScreenLayer.drawString (g,
                                    midlet.lookupText (516 + i), centerX, oy,
                                    Graphics.TOP | Graphics.HCENTER);
            oy += fontHeight;
          }
          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          ScreenLayer.drawString (g, midlet.lookupText (527),
                                  1, screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.LEFT);
          break;
        }

        case 12://upsell notice
        {
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          //splash image
          if (splashImage != null)
          {
            g.drawImage (splashImage, centerX, 5, Graphics.TOP |
                         Graphics.HCENTER);
          }
          //text
          String[] lines = M.wrapText (midlet.lookupText (2048), screenWidth - 10);
          int oy = centerY - ( (fontHeight << 1) / 2);
          for (int i = 0; i < lines.length; i++)
          {
            g.setColor (0xFFFFFF);
            ScreenLayer.drawString (g, lines[i], centerX, oy, Graphics.TOP |
                                    Graphics.HCENTER);
            oy += fontHeight;
          }
          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          ScreenLayer.drawString (g, midlet.lookupText (512), screenWidth - 1,
                                  screenHeight - 1, Graphics.BOTTOM |
                                  Graphics.RIGHT);
          break;
        }
        case 13://demo notice
        {
          g.setColor (0x000000);
          g.fillRect (0, 0, screenWidth, screenHeight);
          if (splashImage != null)
          {
            g.drawImage (splashImage, centerX, 5, Graphics.TOP |
                         Graphics.HCENTER);
          }
          //text
          int oy = centerY - ( (fontHeight << 1) / 2);
          g.setColor (0xFFFFFF);
          ScreenLayer.drawString (g, midlet.lookupText (2049), centerX, oy,
                                  Graphics.TOP | Graphics.HCENTER);
          oy += fontHeight;
          ScreenLayer.drawString (g, midlet.lookupText (2063), centerX, oy,
                                  Graphics.TOP | Graphics.HCENTER);
          oy += fontHeight;
          ScreenLayer.drawString (g, midlet.lookupText (2062), centerX, oy,
                                  Graphics.TOP | Graphics.HCENTER);

          //draw soft notification
          g.setFont (M.font);
          g.setColor (0xFFFFFF);
          ScreenLayer.drawString (g, midlet.lookupText (2051), 1, screenHeight -
                                  1, Graphics.BOTTOM | Graphics.LEFT);
          ScreenLayer.drawString (g, midlet.lookupText (2056),
                                  screenWidth - 1, screenHeight - 1,
                                  Graphics.BOTTOM | Graphics.RIGHT);
          break;
        }
      }

    }
    catch (final Exception e)
    {
    }

  }

  /**
   * Reads at most one key through pollKey and acts on it for the current state. Codes 50, 52, 53,
   * 54 and 56 are the Canvas KEY_NUM2, KEY_NUM4, KEY_NUM5, KEY_NUM6 and KEY_NUM8 constants,
   * grouped here with the other up, select and down codes. Branches that set lastKey to MIN_VALUE
   * and actionTaken to true stop a held key from repeating.
   */
  public final void handleAction()
  {
    switch (state)
    {
      case 0:
      {
        switch (pollKey())
        {
          case -7:
          case 22:
          {
            // Back from the sound prompt loads both splash images, ignoring a failed load, and
            // asks for the main menu through pendingState rather than setState.
            try
            {
              splashImage = Image.createImage ("/splash_en.png");
              picImage = Image.createImage (
                  "/splash_pic.png");
            }
            catch (IOException e)
            {}
            pendingState = 3;
            return;
          }

          case -6:
          case -5:
          case -4:
          case -3:
          case 20:
          case 21:
          case 52:
          case 53:
          case 54:
          {
            // Setting these two fields marks the press as used, so pollKey returns MIN_VALUE until
            // the next keyPressed, even while the key is still held.
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (selection == 0) //sfx
            {
              // This is an assignment, not a comparison. It toggles soundEnabled, and pendingTrack
              // 6 is set only when sound has just been switched on.
              if (M.soundEnabled = !M.soundEnabled)
              {
                M.pendingTrack = 6;
                break;
              }
            }
            else if ( (selection == 1) &&
                     (M.vibrationEnabled = !M.vibrationEnabled)) //vibration
            {
              // Reached only when vibrationEnabled has just been switched on; the toggle happens
              // inside the condition above.
              M.vibrate (200);
            }
            break;
          }

          case -2:
          case 6:
          case 56:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // Down wraps between the two rows. Up, below, stops at row 0 instead of wrapping.
            if (++selection >= 2)
            {
              selection = 0;
            }
            return;
          }

          case -1:
          case 1:
          case 50:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (--selection < 0)
            {
              selection = 0;
            }
            return;
          }

          default:
            return;
        }
        return;
      }

      case 3:                        //main menu
      {
        switch (pollKey())
        {

          case -6:
          case -5:
          case 20:
          case 21:
          case 53:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            //an extra upsell entry sits before the first option
            if ( (M.upsellState() > 0) ||
                (M.demoState() == 2))
            {
              // This maps the visible row to an action. For example, with an upsell the top row
              // becomes -1 and the second row becomes 0, play.
              selection--;
            }
            switch (selection)
            {
              case -1:        //upsell
                // upsellState() 1 shows the notice in state 12. State 2, and demoState() 2, open a
                // URL with platformRequest and then quit, even if the request throws.
                if (M.upsellState() == 1)
                {
                  MenuCanvas.setState (12);
                }
                if (M.upsellState() == 2)
                {
                  try
                  {
                    midlet.platformRequest (M.upsellUrl);
                  }
                  catch (final Exception e){}
                  midlet.quit();
                }
                if (M.demoState() == 2)
                {
                  try
                  {
                    midlet.platformRequest (M.demoUrl);
                  }
                  catch (final Exception e){}
                  midlet.quit();
                }
                return;
              case 0:                //play
                midlet.paused = false;
                // Play goes to the demo notice when demoState() is positive, to the load menu when
                // a save exists, and otherwise starts a new game directly. The new game resets
                // while the midlet is suspended, and backgroundColor 0 skips the screen wipe.
                if (M.demoState() > 0)
                {
                  MenuCanvas.setState (13);
                }
                else if (M.hasSavedGame())
                {
                  MenuCanvas.setState (4);
                }
                else
                {
                  midlet.setSuspended (true);
                  M.backgroundColor = 0;
                  midlet.resetGame();
                  midlet.setSuspended (false);
                  MenuCanvas.setState (8);
                }
                return;
              case 1:        //settings
                if ( (M.upsellState() > 0) ||
                    (M.demoState() == 2))
                {
                  selection++;
                }
                MenuCanvas.setState (6);
                return;
              case 2:        //info menu
                MenuCanvas.setState (5);
                return;
              case 3:        //"info/help"
              {
                // Builds the help page from texts 256 to 259 and the midlet's name, version and
                // vendor, separated by "^" and "^^". setState(7) then prepares the scroll view for
                // the wrapped lines.
                String helpText = midlet.lookupText (256) +
                                     "^^" +
                                     midlet.lookupText (257) + ": " +
                                     midlet.midletName + "^" +
                                     midlet.lookupText (259) +
                                     ": " +
                                     midlet.midletVersion + "^" +
                                     midlet.lookupText (258) +
                                     ": " + midlet.midletVendor + "^^";

                //add help text in current language
                // Appends help texts 768 through 787, twenty entries, each followed by "^^".
                for (int i = 768; i <= 787; i++)
                {
                  helpText += midlet.lookupText (i) + "^^";
                }
                scrollLines = M.wrapText (helpText, screenWidth - 10);
                // Back from this page returns to the main menu.
                returnState = 3;
                MenuCanvas.setState (7);
                break;
              }
              case 4:        //"quit"
                // The quit prompt is wrapped to three quarters of the width in the default font.
                // screenWidth * 3 is evaluated before >> 2, so the default gives 528 >> 2 = 132
                // px.
                textLines = M.wrapTextWithFont (midlet.lookupText (
                    1793), screenWidth * 3 >> 2, Font.getDefaultFont());
                MenuCanvas.setState (9);
                return;
            }
            break;
          }

          case -2:
          case 6:
          case 56:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // In the main menu both directions wrap, from the last row to the first and back, over
            // optionCount rows.
            if (++selection >= optionCount)
            {
              selection = 0;
            }
            return;
          }

          case -1:
          case 1:
          case 50:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (--selection < 0)
            {
              selection = optionCount - 1;
            }
            return;
          }

          default:
            return;
        }
        return;
      }

      case 4:                        //load options
      {
        switch (pollKey())
        {
          // Back leaves without marking the key as used. The state change stops any repeat,
          // because state 3 reads keys afresh.
          case -7:
          case 22:
          {
            MenuCanvas.setState (3);
            return;
          }

          case -6:
          case -5:
          case 20:
          case 21:
          case 53:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (selection == 0)
            {
              // Continue clears the game flags, runs storeGame(false) while suspended, and then
              // starts play in state 8.
              midlet.gameActive = true;
              midlet.menuOpen = false;
              M.eventPending = false;
              M.menuLocked = false;
              M.introRunning = false;
              midlet.setSuspended (true);
              M.backgroundColor = 0;
              midlet.storeGame (false);
              midlet.setSuspended (false);
              MenuCanvas.setState (8);
            }
            else if (selection == 1)
            {
              // Choosing a new game asks for confirmation first. Text 1798 is wrapped 30 px
              // narrower than the screen in M.font, and state 10 shows it.
              textLines = M.wrapTextWithFont (midlet.lookupText (1798),
                                                       screenWidth - 30,
                                                       M.font);
              MenuCanvas.setState (10);
            }
            return;
          }

          case -2:
          case 6:
          case 56:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (++selection >= 2)
            {
              selection = 0;
            }
            return;
          }

          case -1:
          case 1:
          case 50:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (--selection < 0)
            {
              selection = 1;
            }
            return;
          }

          default:
            return;
        }
      }

      case 5:                        //info menu
      {
        switch (pollKey())
        {
          case -7:
          case 22:
          {
            MenuCanvas.setState (3);
            break;
          }

          case -6:
          case -5:
          case 20:
          case 21:
          case 53:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // Row 0 opens text 1025 and row 1 opens text 1024. Both use the scrolling page with
            // back returning to the info menu.
            if (selection == 0)
            {
              scrollLines = M.wrapText (midlet.lookupText (1025),
                                                 screenWidth - 10);
              returnState = 5;
              MenuCanvas.setState (7);
            }
            if (selection == 1)
            {
              scrollLines = M.wrapText (midlet.lookupText (1024),
                                                 screenWidth - 10);
              returnState = 5;
              MenuCanvas.setState (7);
              return;
            }
            break;
          }

          case -2:
          case 6:
          case 56:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (++selection >= 2)
            {
              selection = 0;
            }
            return;
          }

          case -1:
          case 1:
          case 50:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (--selection < 0)
            {
              selection = 1;
            }
            return;
          }

          default:
            return;
        }
        return;
      }

      case 6:

      {
        switch (pollKey())
        {
          case -7:
          case 22:
          {
            // Back from settings goes through pendingState, here 4, rather than an immediate
            // setState.
            pendingState = 4;
            break;
          }

          case -6:
          case -5:
          case -4:
          case -3:
          case 20:
          case 21:
          case 52:
          case 53:
          case 54:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (selection == 0)
            {
              // The assignment toggles soundEnabled and tests its new value. Turning sound off
              // stops all sounds and sets unloadThemesPending. Turning it on sets pendingTrack 6.
              if (!(M.soundEnabled = !M.soundEnabled))
              {
                M.stopAllSounds();
              }
              if (M.soundEnabled)
              {
                M.pendingTrack = 6;
              }
              else
              {
                M.unloadThemesPending = true;
              }
            }
            else if ( (selection == 1) &&
                     (M.vibrationEnabled = !M.vibrationEnabled)) //vibration
            {
              // As in state 0, the condition above toggles vibrationEnabled and this vibration
              // fires only when music is switched on.
              M.vibrate (200);
            }
            // Confirm on the last row, the language row, only sets pendingState to 2. Its value
            // text changes elsewhere.
            if (selection == settingLabels.length - 1)//lang
            {
              pendingState = 2;
              break;
            }
            break;
          }

          case -2:
          case 6:
          case 56:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (++selection >= settingLabels.length)
            {
              selection = 0;
            }
            return;
          }

          case -1:
          case 1:
          case 50:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (--selection < 0)
            {
              selection = settingLabels.length - 1;
            }
            return;
          }

          default:
            return;
        }
        return;
      }

      case 7:

      {
        switch (pollKey())
        {
          case -7:
          case 22:
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // The page text is dropped before leaving. The next entry into state 7 always fills
            // scrollLines again first.
            scrollLines = null;
            MenuCanvas.setState (returnState);
            break;
          case -2:
          case 6:
          case 56:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // The offset moves down one line but never past the last full page. With 20 lines and
            // 12 visible, it stops at 8: a step from 8 to 9 gives 21, which is at least 20, so the
            // offset goes back to 8.
            if (++scrollOffset + visibleLines >= scrollLines.length)
            {
              scrollOffset = scrollLines.length - visibleLines;
            }
            return;
          }

          case -1:
          case 1:
          case 50:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (--scrollOffset < 0)
            {
              scrollOffset = 0;
            }
            return;
          }

        }
        break;
      }
      case 9:
      case 10:
      {
        switch (pollKey())
        {
          case -7:
          case 22:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // Back from the quit prompt returns to the main menu. Back from the new-game prompt
            // returns to the load menu.
            if (state == 9)
            {
              MenuCanvas.setState (3);
            }
            else
            {
              MenuCanvas.setState (4);
            }
            break;
          }

          case -6:
          case -5:
          case 20:
          case 21:
          case 53:
          {
            // Confirm on the quit prompt quits at once, without marking the key as used.
            if (state == 9)
            {
              midlet.quit();
              break;
            }
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (state == 10)
            {
              //start a new game over the old save
              try
              {
                // Deleting the "shsav" record store removes the old save before the reset. A
                // failure, such as the store not existing, is ignored so that the new game still
                // starts.
                RecordStore.deleteRecordStore ("shsav");
              }
              catch (Exception e)
              {}
              midlet.setSuspended (true);
              M.backgroundColor = 0;
              midlet.resetGame();
              midlet.setSuspended (false);

              MenuCanvas.setState (8);
              break;
            }
            break;
          }

        }
        break;
      }
      case 11:

      {
        switch (pollKey())
        {
          case -6:
          case -5:
          case 20:
          case 21:
          case 53:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // Confirm in the language list only sets pendingState to 1. The choice itself is read
            // from selection outside this method.
            pendingState = 1;
            return;
          }

          case -2:
          case 6:
          case 56:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // Six language rows wrap at both ends, 0 to 5.
            if (++selection >= 6)
            {
              selection = 0;
            }
            return;
          }

          case -1:
          case 1:
          case 50:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (--selection < 0)
            {
              selection = 5;
            }
            return;
          }

        }
        break;
      }
      case 12:

      {
        switch (pollKey())
        {
          case -7:
          case 22:
          {
            MenuCanvas.setState (3);
            return;
          }

          case -6:
          case -5:
          case -2:
          case -1:
          case 1:
          case 6:
          case 20:
          case 21:
          case 50:
          case 53:
          case 56:
          {
            // The notice ignores these keys. pollKey has already cleared keyPending, but
            // actionTaken stays false, so a held key keeps being returned and ignored until
            // release.
            return;
          }

        }
        break;
      }

      case 13:

      {
        switch (pollKey())
        {
          case -7:
          case 22:
          {
            try
            {
              // Back from the demo notice quits the midlet, and any exception from quit is
              // discarded.
              midlet.quit();
            }
            catch (Exception e)
            {
            }
            break;
          }

          case -6:
          case -5:
          case 20:
          case 21:
          case 53:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // Confirm starts play as the main menu's play entry does, going to the load menu if a
            // save exists. It then arms the demo timer from zero.
            if (M.hasSavedGame())
            {
              MenuCanvas.setState (4);
            }
            else
            {
              midlet.setSuspended (true);
              M.backgroundColor = 0;
              midlet.resetGame();
              midlet.setSuspended (false);
              MenuCanvas.setState (8);
            }
            // Choosing play resets the timing: elapsed time goes to zero and timerStart to now.
            M.demoPlayTime = 0L;
            M.timerStart = System.currentTimeMillis();
            M.demoTimerOn = true;

            break;
          }

          case -2:
          case -1:
          case 1:
          case 6:
          case 50:
          case 56:

            return;
        }
        break;
      }

      case 14:
      case 15:
      {
        switch (pollKey())
        {
          case -7:
          case 22:
          {
            // Back from state 14 returns to the main menu, and back from state 15 quits.
            if (state == 14)
            {
              MenuCanvas.setState (3);
              break;
            }
            else if (state == 15)
            {
              try
              {
                midlet.quit();
              }
              catch (Exception e){}
            }
            break;
          }
          case -6:
          case -5:
          case 20:
          case 21:
          case 53:
          {
            //prompt to get the demo
            if (M.demoState() == 2)
            {
              // Confirm acts only with demoState() 2. It opens demoUrl and quits, even if the
              // request throws.
              try
              {
                midlet.platformRequest (M.demoUrl);
              }
              catch (final Exception e){}
              midlet.quit();
              break;
            }
            break;
          }

          case -2:
          case 6:
          case 56:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            // Scrolls as in state 7, using the visibleLines that paint last computed for the lower
            // box. Before that paint, it is the full-page count set by setState.
            if (++scrollOffset + visibleLines >= scrollLines.length)
            {
              scrollOffset = scrollLines.length - visibleLines;
            }
            return;
          }

          case -1:
          case 1:
          case 50:
          {
            lastKey = Integer.MIN_VALUE;
            actionTaken = true;
            if (--scrollOffset < 0)
            {
              scrollOffset = 0;
            }
            return;
          }

        }
        break;
      }
    }
  }

  protected final void showNotify()
  {
    // Clears the lock set by hideNotify. resumePending is raised only when returning to state 8
    // with the game not over.
    M.menuLocked = false;
    if (M.loading)
    {
      midlet.gameActive = true;
    }
    if ( (state == 8) && !M.introRunning)
    {
      midlet.resumePending = true;
    }
  }

  protected final void hideNotify()
  {
    M.stopAllSounds();
    // Timers are paused only during live play: not during the intro, and not while paused or with
    // a menu open. A pending event only sets the lock and returns before the pause.
    if (!M.introRunning && !midlet.paused && !midlet.menuOpen)
    {
      if (M.eventPending)
      {
        M.menuLocked = true;
        return;
      }
      if (!M.loading && state == 8)
      {
        //pause the game timers
        M.stopAllSounds();
        // Replaces each stored start time with the time elapsed so far. For example, a start of
        // 1000 read at 4000 becomes 3000.
        GameScreen.startTime = System.currentTimeMillis() - GameScreen.startTime;

        GameScreen.stageStart = System.currentTimeMillis() - GameScreen.stageStart;

        M.menuLocked = true;
      }
    }
  }

  /**
   * Converts the anchor point into the top-left corner of the text, using the width and height of
   * the Graphics object's current font. It draws the box behind the text, then draws the text with
   * anchor 0, which MIDP treats as TOP | LEFT. For a 60 x 15 string at 88, 110 with BOTTOM |
   * HCENTER, the text top-left is 58, 96.
   */
  static void drawBoxedText (final Graphics g,
                             final String text,
                             final int x0,
                             final int y0,
                             final int fgColor,
                             final int outColor,
                             final int bgColor,
                             final int alignment)
  {
    final Font font = g.getFont();
    final int strHeight = font.getHeight();
    final int strWidth = font.stringWidth (text);
    int x1 = x0, y1 = y0;
    if ( (alignment & Graphics.RIGHT) == Graphics.RIGHT)
    {
      x1 -= strWidth;
    }
    else if ( (alignment & Graphics.HCENTER) == Graphics.HCENTER)
    {
      x1 -= strWidth >> 1;
    }
    if ( (alignment & Graphics.BOTTOM) == Graphics.BOTTOM)
    {
      y1 -= (strHeight - 1);
    }
    else if ( (alignment & Graphics.VCENTER) == Graphics.VCENTER)
    {
      // VCENTER raises the text by half its height less one. With a height of 15, y1 moves up by 7
      // - 1 = 6.
      y1 -= (strHeight >> 1) - 1;
    }
    //draw
    drawTextBox (g, outColor, bgColor, strWidth, strHeight, x1, y1);
    g.setColor (fgColor);
    ScreenLayer.drawString (g, text, x1, y1, 0);
  }

  /**
   * Draws a rounded box behind text whose top-left is x1, y1. A background of 0 or any negative
   * value draws no fill, so a black fill is not possible. An outline colour below 0 draws no
   * outline, but 0 draws a black one.
   */
  private static void drawTextBox (final Graphics g,
                                   final int outColor,
                                   final int bgColor,
                                   final int strWidth,
                                   final int strHeight,
                                   final int x1,
                                   final int y1)
  {
    if (bgColor > 0)                 //0=invisible
    {
      g.setColor (bgColor);
      // The box starts 3 px left of and 2 px above the text, and is strWidth + 5 wide and
      // strHeight + 2 tall, with 5 px corner arcs. For the 60 x 15 example, the box spans from 55,
      // 94 and measures 65 x 17.
      g.fillRoundRect (x1 - 3, y1 - 2, strWidth + 5, strHeight + 2,
                       5, 5);
    }
    if (outColor >= 0)
    {
      g.setColor (outColor);
      g.drawRoundRect (x1 - 3, y1 - 2, strWidth + 5, strHeight + 2,
                       5, 5);
    }
  }

  /**
   * Records only the latest code. A second press before the next poll overwrites the first.
   * Clearing actionTaken lets the new key repeat while held until a handler marks it as used.
   */
  public final void keyPressed(final int keyCode)
  {
    keyDown = true;
    keyPending = true;
    actionTaken = false;
    lastKey = keyCode;
  }

  public final void keyReleased(final int keyCode)
  {
    keyDown = false;
  }

  /**
   * Set by each press and cleared by the first pollKey that returns it.
   */
  private boolean keyPending = false;
  private boolean keyDown = false;
  public boolean actionTaken = false;
  /**
   * Integer.MIN_VALUE stands for no key. Handlers write it back after acting, so a consumed press
   * is not reported again.
   */
  public static int lastKey = Integer.MIN_VALUE;

  /**
   * Returns MIN_VALUE when there is no unread press and the key is either up or already acted on.
   * Otherwise it clears keyPending and returns lastKey. A held key whose handler did not set
   * actionTaken is therefore returned on every poll until released.
   */
  public final int pollKey()
  {
    if ( (keyPending ==
          false) && (!keyDown || actionTaken))
    {
      return Integer.MIN_VALUE;
    }
    else
    {
      keyPending = false;
      return lastKey;
    }
  }
}
