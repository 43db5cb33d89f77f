/*
 * Runs one game through in order, checking state and sampled pixels at each point. The five tests
 * run in name order on the shared static m, so each one begins where the previous one ended.
 * Sampled pixels are compared with the top-left colour of numbered PNG resources, and with colour
 * 0 of a palette variant. moveTo drives the cursor by holding arrow keys, one axis at a time.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Image;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// One game played through in order: new game and intro, the map, a room, its exit, a second room.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoomTest {
   private static M m;

   @Test
   public void a_newGameShowsIntroPicturesAndTextsThenMap() throws Exception {
      m = toMainMenu(start());
      press(-5);
      waitFor(() -> MenuCanvas.state == 8 && M.introRunning, 20000);
      assertEquals(0, m.stage);
      // The game opens on menu 15 before the intro pictures are shown.
      assertEquals(15, field(m, "currentMenuId"));
      waitFor(() -> !m.menuOpen, 5000);
      Image screen = paint();
      assertEquals(colour(39), pixel(screen, 60, 65));
      assertEquals(colour(89), pixel(screen, 90, 65));
      // Each intro step shows text 788 + step. Steps 1 and 4 also change the picture.
      for (int step = 1; step <= 7; step++) {
         int s = step;
         holdUntil(-5, () -> (Integer) field(m, "introStep") == s && (Integer) field(m, "menuArg") == 788 + s);
         if (step == 1) {
            assertEquals(colour(140), pixel(paint(), 85, 45));
         }
         if (step == 4) {
            assertEquals(colour(151), pixel(paint(), 88, 65));
         }
      }
      holdUntil(-5, () -> M.eventPending && !M.introRunning);
      assertEquals(0, staticField(M.class, "currentEvent"));
      holdUntil(-5, () -> !M.eventPending);
      awaitRoom(2);
      assertEquals(0, field(m, "mapPage"));
      // Page 0 of the map is drawn from image 14, and page 1 from image 16.
      assertEquals(colour(14), pixel(m.backBuffer, 100, 100));
   }

   @Test
   public void b_mapPagesAndEntriesLeadIntoRoomDrawnFromItsParts() throws Exception {
      moveTo(88, 64);
      // Frame 159 is the cursor shape when it is over an active spot.
      assertEquals(159, m.world.frame[m.world.selected]);
      holdUntil(-5, () -> (Integer) field(m, "mapPage") == 1);
      awaitRoom(2);
      assertEquals(colour(16), pixel(m.backBuffer, 100, 100));
      assertEquals(colour(164), pixel(m.backBuffer, 120, 140));
      assertNotEquals(-1, GameScreen.slotOf[91]);
      assertEquals(-1, GameScreen.slotOf[92]);
      moveTo(88, 84);
      holdUntil(-5, () -> (Integer) field(m, "mapPage") == 0);
      awaitRoom(2);
      assertEquals(colour(14), pixel(m.backBuffer, 100, 100));

      // Flag 30 is set only until the message opens, so it affects this one entry. Message 7426
      // appears while stage 2 is still current.
      moveTo(50, 110);
      M.eventFlags[30] = true;
      holdUntil(-5, () -> m.menuOpen);
      M.eventFlags[30] = false;
      assertEquals(4, field(m, "currentMenuId"));
      assertEquals(7426, field(m, "menuArg"));
      assertEquals(2, m.stage);
      closeMessage();

      holdUntil(-5, () -> m.transition != 0);
      // During the wipe into room 18, at progress 30 to below 130, the top row shows the buffer
      // shifted by 43 pixels. Row 170 is still black.
      waitFor(() -> m.stage == 18 && m.transition == 2 && m.transitionProgress >= 30, 20000);
      Image wipe = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      ((MenuCanvas) canvas()).paint(wipe.getGraphics());
      assertTrue(m.transitionProgress < 130);
      for (int x = 0; x < MenuCanvas.screenWidth; x++) {
         assertEquals(pixel(m.backBuffer, x + 43, 5), pixel(wipe, x, 5));
         assertEquals(0, pixel(wipe, x, 170));
      }
      awaitRoom(18);
      assertFalse(M.loading);
      // Room 18's back buffer is 262 pixels wide, wider than the screen, so the view scrolls.
      assertEquals(262, m.backBuffer.getWidth());
      assertEquals(colour(3), pixel(m.backBuffer, 5, 5));
      assertEquals(colour(33), pixel(m.backBuffer, 220, 60));
      assertEquals(colour(10), pixel(m.backBuffer, 250, 180));
      assertEquals(colour(81), pixel(m.backBuffer, 100, 50));
      assertEquals(colour(70), pixel(m.backBuffer, 100, 70));
   }

   @Test
   public void c_roomCursorViewRingExamineTake() throws Exception {
      GameScreen w = m.world;
      int c = w.selected;
      // Each row holds a key code, then the expected sign of the x change, then the sign of the y
      // change. Keys -1 and 50 move up, -2 and 56 down, -3 and 52 left, and -4 and 54 right.
      int[][] keys = {{-1, 0, -1}, {50, 0, -1}, {-2, 0, 1}, {56, 0, 1}, {-3, -1, 0}, {52, -1, 0}, {-4, 1, 0}, {54, 1, 0}};
      for (int[] k : keys) {
         int x0 = w.x[c], y0 = w.y[c];
         holdUntil(k[0], () -> w.x[c] != x0 || w.y[c] != y0);
         assertEquals("key " + k[0], k[1], Integer.signum(w.x[c] - x0));
         assertEquals("key " + k[0], k[2], Integer.signum(w.y[c] - y0));
      }
      // At x=200 the view is at its right end, so screen row 70 matches the buffer from x = 262 -
      // 176 = 86. At x=0 it matches from x=0.
      moveTo(200, 110);
      assertArrayEquals(row(m.backBuffer, 262 - 176, 70), row(paint(), 0, 70));
      moveTo(0, 110);
      assertArrayEquals(row(m.backBuffer, 0, 70), row(paint(), 0, 70));

      // Over object 85, -5 then -1 opens description 6915 in menu 4.
      moveTo(28, 134);
      assertEquals(159, w.frame[c]);
      holdUntil(-5, () -> w.busy);
      holdUntil(-1, () -> m.menuOpen);
      assertEquals(4, field(m, "currentMenuId"));
      assertEquals(6915, field(m, "menuArg"));
      assertFalse(w.busy);
      closeMessage();

      // -5 then -4 takes the object into item 13 through menu 5. A second try gives only text
      // 6926, and the count stays 1.
      holdUntil(-5, () -> w.busy);
      holdUntil(-4, () -> m.menuOpen);
      assertEquals(5, field(m, "currentMenuId"));
      assertEquals(1, M.inventory[13]);
      assertEquals(-1, GameScreen.slotOf[85]);
      closeMessage();
      holdUntil(-5, () -> w.busy);
      holdUntil(-4, () -> m.menuOpen);
      assertEquals(6926, field(m, "menuArg"));
      assertEquals(1, M.inventory[13]);
      closeMessage();

      // -3 opens the selector. Its action menu 2 leads to message 7426, and the selector is then
      // gone.
      holdUntil(-5, () -> w.busy);
      holdUntil(-3, () -> w.selectorSlot != -1);
      holdUntil(-5, () -> m.menuOpen);
      assertEquals(2, field(m, "currentMenuId"));
      holdUntil(-5, () -> (Integer) field(m, "currentMenuId") == 4);
      assertEquals(7426, field(m, "menuArg"));
      assertEquals(-1, w.selectorSlot);
      closeMessage();
   }

   @Test
   public void d_exitStripLeadsToMapAndOnToRoomWithPaletteVariants() throws Exception {
      // The strip near the bottom edge exits to map page 0 with returnMap 18. It also places a
      // type 8 marker at (38, 93).
      moveTo(120, 180);
      holdUntil(-5, () -> m.stage == 2);
      awaitRoom(2);
      assertEquals(18, field(m, "returnMap"));
      assertEquals(0, field(m, "mapPage"));
      GameScreen w = m.world;
      boolean marked = false;
      for (int s = 0; s < 32; s++) {
         marked |= w.objectTypes[s] == 8 && w.x[s] == 38 && w.y[s] == 93;
      }
      assertTrue(marked);

      moveTo(120, 140);
      holdUntil(-5, () -> m.stage == 14);
      awaitRoom(14);
      // Room 14 is built with variant 2 of the ceiling and floor palettes.
      assertEquals(palette("ceiling", 2), pixel(m.backBuffer, 5, 5));
      assertEquals(palette("floor", 2), pixel(m.backBuffer, 5, 180));
   }

   @Test
   public void e_missingPaletteLeavesImageAsItIs() throws Exception {
      Image plain = Image.createImage("/0.png");
      // A part name that has no .pal resource makes loadVariant return the image unchanged.
      Image same = ImageLoader.loadVariant(new DataInputStream(RoomTest.class.getResourceAsStream("/0.png")), "no_such_part", 3);
      assertEquals(plain.getWidth(), same.getWidth());
      assertEquals(pixel(plain, 0, 0), pixel(same, 0, 0));
   }

   private static boolean ready(int stage) {
      // A room counts as ready once the stage matches, no transition is running, the world has a
      // cursor slot and no menu is open.
      return m.stage == stage && m.transition == 0 && m.world != null && m.world.selected != -1 && !m.menuOpen;
   }

   private static void awaitRoom(int stage) {
      waitFor(() -> ready(stage), 20000);
   }

   private static void closeMessage() {
      holdUntil(-5, () -> !m.menuOpen);
   }

   // Holds arrow keys until the cursor is within one step of (tx, ty).
   private static void moveTo(int tx, int ty) {
      GameScreen w = m.world;
      int c = w.selected;
      // x is settled first, then y. Each hold ends once that axis is within 3 of the target.
      while (Math.abs(w.x[c] - tx) > 3 || Math.abs(w.y[c] - ty) > 3) {
         boolean horizontal = Math.abs(w.x[c] - tx) > 3;
         // Key -4 moves right and -3 left, while -2 moves down and -1 up.
         int key = horizontal ? (w.x[c] < tx ? -4 : -3) : (w.y[c] < ty ? -2 : -1);
         holdUntil(key, () -> horizontal ? Math.abs(w.x[c] - tx) <= 3 : Math.abs(w.y[c] - ty) <= 3);
      }
   }

   private static Image paint() {
      Image screen = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      m.paint(screen.getGraphics());
      return screen;
   }

   static int pixel(Image image, int x, int y) {
      int[] p = new int[1];
      image.getRGB(p, 0, 1, x, y, 1, 1);
      return p[0] & 0xFFFFFF;
   }

   private static int[] row(Image image, int x, int y) {
      // Reads screenWidth pixels of one row, starting at x, with alpha masked off.
      int[] p = new int[MenuCanvas.screenWidth];
      image.getRGB(p, 0, p.length, x, y, p.length, 1);
      for (int i = 0; i < p.length; i++) {
         p[i] &= 0xFFFFFF;
      }
      return p;
   }

   static int colour(int id) throws Exception {
      // A resource image's colour is taken from its top-left pixel.
      return pixel(Image.createImage("/" + id + ".png"), 0, 0);
   }

   // Colour 0 of palette variant v in /<name>.pal (the placeholders are painted in colour 0).
   private static int palette(String name, int v) throws Exception {
      InputStream in = RoomTest.class.getResourceAsStream("/" + name + ".pal");
      byte[] all = new byte[4096];
      int n = 0;
      // Reads the whole file into a 4096-byte buffer, and n ends as its length.
      for (int r; (r = in.read(all, n, all.length - n)) > 0; ) {
         n += r;
      }
      // The file is treated as eight equal variants. For example, n=768 puts variant 2 at 192,
      // where three bytes give R, G and B.
      int at = v * n / 8;
      return (all[at] & 0xFF) << 16 | (all[at + 1] & 0xFF) << 8 | all[at + 2] & 0xFF;
   }
}
