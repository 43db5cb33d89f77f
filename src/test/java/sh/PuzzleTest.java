package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.lang.reflect.Method;
import java.util.Vector;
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
      m = start();
      waitFor(() -> MenuCanvas.state == 11 && MenuCanvas.pendingState == -1, 15000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 0 && MenuCanvas.pendingState == -1, 15000);
      press(-7);
      waitFor(() -> MenuCanvas.state == 3, 15000);
   }

   /** From a room or the main menu: a new game whose first event has led to the map. */
   static void newGame() throws Exception {
      if (MenuCanvas.state == 8) {
         act(-7, () -> m.dirty && menu() == 0);
         choose(0);
         awaitMenu(14);
         choose(10);
      }
      waitFor(() -> MenuCanvas.state == 3, 5000);
      m.resetGame();
      M.newGame = false;
      invoke(m, "scheduleEvent", 0);
      MenuCanvas.setState(8);
      act(-7, () -> !M.eventPending);
   }

   static Object invoke(Object target, String name, Object... args) throws Exception {
      for (Method k : target.getClass().getDeclaredMethods()) {
         if (k.getName().equals(name) && k.getParameterCount() == args.length) {
            k.setAccessible(true);
            return k.invoke(target, args);
         }
      }
      throw new IllegalArgumentException(name);
   }

   /** Holds the key until done holds; a press that falls between two frames is lost, so it is tried again. */
   static void act(int key, Condition done) {
      for (int i = 0; ; i++) {
         hold(key);
         try {
            waitFor(done, 1000);
            return;
         } catch (AssertionError e) {
            if (i == 2) {
               throw e;
            }
         }
      }
   }

   static void enter(int stage) throws Exception {
      waitFor(() -> m.transition == 0 && m.world != null && m.world.selected != -1, 15000);
      invoke(m, "changeState", stage, (byte) 3);
      awaitStage(stage);
   }

   static void awaitStage(int stage) {
      waitFor(() -> m.stage == stage && m.transition == 0 && m.world != null && m.world.selected != -1, 15000);
   }

   static int menu() {
      return (Integer) field(m, "currentType");
   }

   static void awaitMenu(int type) {
      waitFor(() -> m.dirty && menu() == type, 5000);
   }

   static int[] rows() {
      Vector q = (Vector) field(m, "messageQueue");
      int[] ids = new int[q.size()];
      for (int i = 0; i < ids.length; i++) {
         ids[i] = ((int[]) ((Object[]) q.elementAt(i))[0])[1];
      }
      return ids;
   }

   static void choose(int id) {
      int[] ids = rows();
      int target = 0;
      while (ids[target] != id) {
         target++;
      }
      while ((Integer) field(m, "messageWidth") != target) {
         hold((Integer) field(m, "messageWidth") < target ? -2 : -1);
      }
      Object shown = field(m, "messageQueue");
      act(-5, () -> !m.dirty || field(m, "messageQueue") != shown);
   }

   static void closeMessage(int text) {
      awaitMenu(4);
      assertEquals(text, field(m, "menuTop"));
      act(-5, () -> !m.dirty);
   }

   static void pointAt(int id) throws Exception {
      int s = GameScreen.slotOf[id];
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
      act(-5, () -> m.world.busy);
      act(-3, () -> m.world.selectorSlot != -1);
   }

   static void step(int key, int item) {
      act(key, () -> m.world.selectedItem == item);
   }

   @Test
   public void itemSelectorPicksOwnedItemsAndRunsTheAction() throws Exception {
      M.inventory[5] = 1;
      M.inventory[12] = 1;
      M.itemValues[5] = (byte) 0x82;
      enter(3);
      GameScreen w = m.world;
      openSelector(23);
      assertFalse(w.busy);
      assertEquals(0, w.selectedItem);
      step(-4, 1);
      step(-4, 5);
      step(-4, 12);
      step(-4, 0);
      step(-3, 12);
      assertEquals(0x30000 | M.itemIcons[12], w.frame[w.selectorSlot]);
      int selector = w.selectorSlot;
      act(-7, () -> w.selectorSlot == -1);
      assertTrue(w.objectTypes[selector] <= 0);
      assertFalse(m.dirty);

      openSelector(23);
      step(-3, 12);
      act(-5, () -> m.dirty && menu() == 2);
      assertArrayEquals(new int[]{1, 2, 4, 8}, rows());
      choose(2);
      assertTrue(M.eventFlags[12]);
      assertEquals(0, M.inventory[12]);
      assertEquals(-1, w.selectorSlot);
      closeMessage(3088);

      openSelector(23);
      step(-4, 1);
      step(-4, 5);
      act(-5, () -> m.dirty && menu() == 2);
      assertArrayEquals(new int[]{2, 0x80}, rows());
      choose(2);
      assertEquals(-1, w.selectorSlot);
      closeMessage(7426);
   }

   static void key(int... digits) throws Exception {
      for (int d : digits) {
         int state = (Integer) field(m, "armState");
         pointAt(105 + d);
         act(-5, () -> (Integer) field(m, "armState") == state % 5 + 1);
      }
   }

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
      int wrong = (Integer) field(m, "chosenIndex");
      assertEquals(168, w.animations[wrong][1]);
      assertFalse(M.eventFlags[27]);

      key(2);
      assertEquals(-1, field(m, "chosenIndex"));
      assertTrue(w.objectTypes[wrong] <= 0);
      key(1, 5, 3, 6);
      int right = (Integer) field(m, "chosenIndex");
      assertEquals(167, w.animations[right][1]);
      assertTrue(M.eventFlags[27]);

      act(-6, () -> m.transition != 0 || m.stage == 16);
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
      w.remove(-1);
      w.remove(free);
      Thread.sleep(200);
      assertArrayEquals(types, w.objectTypes);
      assertEquals(count, w.objectCount);

      int victim = 0;
      while (w.objectTypes[victim] != 4) {
         victim++;
      }
      int id = (int) w.objects[victim] & 0xffff;
      long[] objects = w.objects.clone();
      int[] xs = w.x.clone();
      w.remove(victim);
      w.remove(victim);
      final int v = victim;
      waitFor(() -> w.objectTypes[v] == 0, 2000);
      types[victim] = 0;
      assertArrayEquals(types, w.objectTypes);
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
