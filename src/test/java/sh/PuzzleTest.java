/*
 * Checks rooms on a new game that has reached the map. The item selector and its action menu are
 * tested on hotspot 23, the five-digit keypad in stage 1, and GameScreen.remove. Its static
 * helpers share the static m and are reused by FightTest and FightLossTest. enter, pointAt and
 * moveCursor bring the cursor to an object. openSelector, step and choose then pick an item and an
 * action.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class PuzzleTest {
   static M m;

   @BeforeClass
   public static void toMap() throws Exception {
      toMainMenu();
      newGame();
      awaitStage(2);
   }

   static void toMainMenu() {
      // Stores the MIDlet in the static m that every helper here and in the fight tests reads.
      m = EmulatorHarness.toMainMenu(start());
   }

   /** From a room or the main menu: a new game whose first event has led to the map. */
   static void newGame() throws Exception {
      // State 8 is a running game, so it is quit first, leaving the main menu in state 3.
      if (MenuCanvas.state == 8) {
         quitToMainMenu();
      }
      waitFor(() -> MenuCanvas.state == 3, 5000);
      // The game is reset and event 0 scheduled directly, which skips the intro. Key -7 is then
      // held until the event is over.
      m.resetGame();
      M.introRunning = false;
      invoke(m, "scheduleEvent", 0);
      MenuCanvas.setState(8);
      holdUntil(-7, () -> !M.eventPending);
   }

   static void enter(int stage) throws Exception {
      // Waits until no transition runs and the world has a cursor slot, so the stage change is
      // never issued in the middle of a transition.
      waitFor(() -> m.transition == 0 && m.world != null && m.world.selected != -1, 15000);
      invoke(m, "changeState", stage, (byte) 3);
      awaitStage(stage);
   }

   static void closeMessage(int text) {
      // Expects message menu 4 with the given text id and confirms it. Two frames then pass before
      // the caller goes on.
      awaitMenu(4);
      assertEquals(text, field(m, "menuArg"));
      holdUntil(-5, () -> !m.menuOpen);
      awaitFrames(2);
   }

   static void pointAt(int id) throws Exception {
      int s = GameScreen.slotOf[id];
      // The +1 puts the cursor one pixel inside the object's top-left corner.
      moveCursor(m.world.x[s] + 1, m.world.y[s] + 1);
   }

   // repeated: the run loop writes the cursor position back every frame
   static void moveCursor(int x, int y) throws Exception {
      GameScreen w = m.world;
      do {
         w.x[w.selected] = x;
         w.y[w.selected] = y;
         Thread.sleep(150);
      } while (w.x[w.selected] != x || w.y[w.selected] != y);
   }

   static void openSelector(int id) throws Exception {
      pointAt(id);
      // Key -5 makes the world busy, and key -3 then opens the selector object.
      holdUntil(-5, () -> m.world.busy);
      holdUntil(-3, () -> m.world.selectorSlot != -1);
   }

   static void step(int key, int item) {
      // Holds the key until the selector reaches the given item index.
      holdUntil(key, () -> m.world.selectedItem == item);
   }

   @Test
   public void itemSelectorPicksOwnedItemsAndRunsTheAction() throws Exception {
      M.inventory[5] = 1;
      M.inventory[12] = 1;
      enter(3);
      GameScreen w = m.world;
      openSelector(23);
      assertFalse(w.busy);
      assertEquals(0, w.selectedItem);
      // Key -4 visits owned items in index order, with 0 meaning none, and wraps from 12 back to
      // 0. Key -3 from 0 goes back to 12.
      step(-4, 1);
      step(-4, 5);
      step(-4, 12);
      step(-4, 0);
      step(-3, 12);
      // The selector's frame is the chosen item's icon ORed with 0x30000.
      assertEquals(0x30000 | M.itemIcons[12], w.frame[w.selectorSlot]);
      int selector = w.selectorSlot;
      holdUntil(-7, () -> w.selectorSlot == -1);
      // Closing with -7 removes the selector object, so its slot type is 0 or less.
      assertTrue(w.objectTypes[selector] <= 0);
      assertFalse(m.menuOpen);

      openSelector(23);
      step(-3, 12);
      holdUntil(-5, () -> m.menuOpen && menu() == 2);
      assertArrayEquals(new int[]{1, 2, 4, 8}, rows());
      choose(2);
      // Using item 12 sets flag 12, uses up the item and removes the selector.
      assertTrue(M.eventFlags[12]);
      assertEquals(0, M.inventory[12]);
      assertEquals(-1, w.selectorSlot);
      closeMessage(3088);

      openSelector(23);
      step(-4, 1);
      step(-4, 5);
      holdUntil(-5, () -> m.menuOpen && menu() == 2);
      // When item 5 is picked, the action menu gains row 0x80.
      assertArrayEquals(new int[]{1, 2, 4, 8, 0x80}, rows());
      choose(2);
      assertEquals(-1, w.selectorSlot);
      closeMessage(7426);
   }

   static void key(int... digits) throws Exception {
      for (int d : digits) {
         // digitCount goes from 1 to 5 and then wraps, because each press must reach state % 5 +
         // 1. After a fifth digit, the next press makes it 1. Digit d is hotspot 105 + d.
         int state = (Integer) field(m, "digitCount");
         pointAt(105 + d);
         holdUntil(-5, () -> (Integer) field(m, "digitCount") == state % 5 + 1);
      }
   }

   /**
    * Paints a frame and counts pure white pixels in the fontHeight-high band that starts at y=22.
    * Drawn digits raise the count.
    */
   static int whiteInDigitRow() {
      Image screen = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      m.paint(screen.getGraphics());
      int[] row = new int[MenuCanvas.screenWidth * M.fontHeight];
      screen.getRGB(row, 0, MenuCanvas.screenWidth, 0, 22, MenuCanvas.screenWidth, M.fontHeight);
      int n = 0;
      for (int p : row) {
         if ((p & 0xFFFFFF) == 0xFFFFFF) {
            n++;
         }
      }
      return n;
   }

   @Test
   public void keypadChecksTheFiveDigitCode() throws Exception {
      enter(1);
      GameScreen w = m.world;
      assertEquals(0, whiteInDigitRow());
      key(1);
      int one = whiteInDigitRow();
      assertTrue(one > 0);
      key(2, 3, 4, 5);
      assertArrayEquals(new int[]{1, 2, 3, 4, 5}, (int[]) field(m, "digitValues"));
      assertTrue(whiteInDigitRow() > one);
      // After five digits 12345, codeMarker names the slot that shows animation 168, and flag 27
      // stays clear.
      int wrong = (Integer) field(m, "codeMarker");
      assertEquals(168, w.animations[wrong][1]);
      assertFalse(M.eventFlags[27]);

      // A sixth digit removes the marker and starts a new entry.
      key(2);
      assertEquals(-1, field(m, "codeMarker"));
      assertTrue(w.objectTypes[wrong] <= 0);
      // Entering 2, 1, 5, 3, 6 shows animation 167 and sets flag 27. Key -6 then leads to stage
      // 16.
      key(1, 5, 3, 6);
      int right = (Integer) field(m, "codeMarker");
      assertEquals(167, w.animations[right][1]);
      assertTrue(M.eventFlags[27]);

      holdUntil(-6, () -> m.transition != 0 || m.stage == 16);
      awaitStage(16);
   }

   @Test
   public void removeIgnoresBadHandlesAndShiftsNoSlot() throws Exception {
      GameScreen w = m.world;
      int free = 0;
      while (w.objectTypes[free] != 0) {
         free++;
      }
      byte[] types = w.objectTypes.clone();
      int count = w.objectCount;
      // A handle of -1 and a slot whose type is 0 are both ignored.
      w.remove(-1);
      w.remove(free);
      Thread.sleep(200);
      assertArrayEquals(types, w.objectTypes);
      assertEquals(count, w.objectCount);

      int victim = 0;
      while (w.objectTypes[victim] != 4) {
         victim++;
      }
      // The object's id is the low 16 bits of its objects entry, which is the index into slotOf.
      int id = (int) w.objects[victim] & 0xffff;
      long[] objects = w.objects.clone();
      int[] xs = w.x.clone();
      // Removing the same slot twice lowers objectCount by one only. Removal takes effect later,
      // so the test polls for it.
      w.remove(victim);
      w.remove(victim);
      final int v = victim;
      waitFor(() -> w.objectTypes[v] == 0, 2000);
      types[victim] = 0;
      assertArrayEquals(types, w.objectTypes);
      // Only the slot's type and its slotOf mapping change. Other slots keep their place and x,
      // and objects[] is left as it was.
      assertArrayEquals(objects, w.objects);
      assertEquals(count - 1, w.objectCount);
      assertEquals(-1, GameScreen.slotOf[id]);
      for (int s = 0; s < xs.length; s++) {
         if (s != w.selected && s != victim) {
            assertEquals(xs[s], w.x[s]);
         }
      }
   }
}
