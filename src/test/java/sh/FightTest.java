/*
 * Drives the stage 9 gun fight from a fresh game. It checks four things: that the fight clock
 * stops while the canvas is hidden, that a miss and hits each spend a round, that the third hit
 * ends the fight, and that reload, heal and leaving by hotspot 104 work afterwards. Its static
 * helpers are reused by FightLossTest.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;
import static sh.PuzzleTest.*;

import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class FightTest {
   @BeforeClass
   public static void newGameOnMap() throws Exception {
      toMainMenu();
      newGame();
   }

   /**
    * Paints a full frame and samples five pixels 6 apart on row 15, from x=147 to x=171. Each pure
    * red sample counts as one loaded round, so a full load reads 5.
    */
   static int rounds() {
      Image screen = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      m.paint(screen.getGraphics());
      int[] px = new int[1];
      int n = 0;
      for (int i = 0; i < 5; i++) {
         screen.getRGB(px, 0, 1, 147 + 6 * i, 15, 1, 1);
         // The mask drops the alpha byte before the colour is compared.
         if ((px[0] & 0xFFFFFF) == 0xFF0000) {
            n++;
         }
      }
      return n;
   }

   static void shoot(int x, int y) throws Exception {
      // Moving the cursor onto (x, y) fires a shot. The wait ends only when m.rounds has dropped
      // by exactly one.
      int left = m.rounds;
      moveCursor(x, y);
      holdUntil(-5, () -> m.rounds == left - 1);
   }

   static void shootAt(int target) throws Exception {
      // The +5 offset aims five pixels inside the target's top-left corner.
      shoot(m.world.x[target] + 5, m.world.y[target] + 5);
   }

   /**
    * Opens the item selector on a hotspot, then presses key -4 rights times. Each press lands on
    * the next index with a nonzero count, and index 0 is never counted. For example, if only items
    * 2 and 3 are owned, rights=2 ends on item 3. It then waits for menu 2 and chooses the action
    * row.
    */
   static void useItem(int hotspot, int rights, int action) throws Exception {
      openSelector(hotspot);
      int item = 0;
      for (int i = 0; i < rights; i++) {
         do {
            item++;
         } while (M.inventory[item] == 0);
         step(-4, item);
      }
      holdUntil(-5, () -> m.menuOpen && menu() == 2);
      choose(action);
   }

   @Test
   public void stage9GunFightReloadHealAndExit() throws Exception {
      M.inventory[2] = 4;
      M.inventory[3] = 1;
      enter(9);
      awaitMenu(10);
      holdUntil(-5, () -> !m.menuOpen && GameScreen.activeSlot != -1);
      GameScreen w = m.world;
      int target = GameScreen.activeSlot;
      pointAt(104);
      holdUntil(-5, () -> m.menuOpen);
      closeMessage(7428);
      // While the canvas is hidden, six seconds pass without any change to health, which shows the
      // fight loop is held.
      invoke(canvas(), "hideNotify");
      int health = m.health;
      Thread.sleep(6000);
      assertEquals(health, m.health);
      invoke(canvas(), "showNotify");

      useItem(48, 1, 2);
      waitFor(() -> w.frame[w.selected] == 139, 3000);
      assertEquals(5, rounds());
      int tx = w.x[target], ty = w.y[target];
      // A shot at (10, 10) misses but still spends a round, and markerState stays 0.
      shoot(10, 10);
      assertEquals(4, rounds());
      assertEquals(0, GameScreen.markerState);
      shootAt(target);
      assertEquals(1, GameScreen.markerState);
      // A hit makes the target move, so its position must differ from the one recorded before.
      assertTrue(w.x[target] != tx || w.y[target] != ty);
      shootAt(target);
      assertFalse(M.eventFlags[25]);
      shootAt(target);
      assertTrue(M.eventFlags[25]);
      assertEquals(-1, GameScreen.activeSlot);
      assertEquals(4, GameScreen.phase);
      assertEquals(-1, GameScreen.markerState);
      assertTrue(w.objectTypes[target] <= 0);
      waitFor(() -> w.frame[w.selected] != 139 && w.frame[w.selected] != 148, 3000);

      // The third owned item with action 2 reloads rounds to 5 and uses up item 3.
      useItem(48, 3, 2);
      closeMessage(7442);
      assertEquals(5, m.rounds);
      assertEquals(0, M.inventory[3]);

      m.health = 6;
      useItem(48, 2, 1);
      // Healing runs over several frames, so the test polls until health reaches 10 and the
      // healing flag clears.
      waitFor(() -> m.health == 10 && !m.healing, 5000);
      assertEquals(0, M.inventory[2]);
      waitFor(() -> (Integer) field(m, "healthBarPos") == 0, 5000);

      pointAt(104);
      holdUntil(-5, () -> m.transition != 0 || m.stage == 2);
      awaitStage(2);
   }
}
