/*
 * Plays a fight that is lost on a fresh game. A shot in stage 13 and an item use there set flags 7
 * and 8. In stage 15 the player's health is forced to 1 so that the next hit ends the game at main
 * menu state 3. toMainMenu and newGame resolve to PuzzleTest's static versions, so m here is
 * PuzzleTest.m.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;
import static sh.FightTest.*;
import static sh.PuzzleTest.*;
import static sh.RoomTest.colour;
import static sh.RoomTest.pixel;

import org.junit.BeforeClass;
import org.junit.Test;

public class FightLossTest {
   @BeforeClass
   public static void newGameOnMap() throws Exception {
      toMainMenu();
      newGame();
   }

   @Test
   public void stage13ShotOpensStage15FightWhoseLossEndsTheGame() throws Exception {
      // stage 13 is reached only after stage 15, whose room build sets doorOpened
      set(m, "doorOpened", true);
      M.inventory[10] = 1;
      enter(13);
      GameScreen w = m.world;
      // Entering stage 13 leaves the object with id 61 active, and its slot is kept as the
      // shooting target.
      int target = GameScreen.activeSlot;
      assertEquals(GameScreen.slotOf[61], target);
      // The frame is rewritten until a read sees 139, because the run loop can overwrite it
      // between writes, just as moveCursor does for the position.
      do {
         w.frame[w.selected] = 139;
         Thread.sleep(150);
      } while (w.frame[w.selected] != 139);
      // Firing at the target also clears the active slot, so no target is left.
      shootAt(target);
      assertTrue(M.eventFlags[7]);
      assertEquals(-1, GameScreen.activeSlot);
      // Steps right twice through the owned items in hotspot 62's selector, then picks action row
      // 2.
      useItem(62, 2, 2);
      assertTrue(M.eventFlags[8]);
      assertEquals(1, M.inventory[5]);
      // Confirms menu 5 and waits for it to close before the next stage is entered.
      holdUntil(-5, () -> menu() == 5);
      holdUntil(-5, () -> !m.menuOpen);

      enter(15);
      // image 4 is drawn, mirrored to the bottom, and drawn again at the top
      assertEquals(colour(4), pixel(m.backBuffer, 100, 5));
      assertEquals(GameScreen.slotOf[116], GameScreen.activeSlot);
      assertEquals(0, GameScreen.phase);
      pointAt(77);
      holdUntil(-5, () -> m.world.busy);
      holdUntil(-4, () -> m.menuOpen);
      closeMessage(7428);
      // With health at 1, the next hit drops it to 0 and opens loss menu 8 with text 7438.
      m.health = 1;
      awaitMenu(8);
      assertEquals(7438, field(m, "menuArg"));
      assertEquals(0, m.health);
      assertEquals(4, GameScreen.phase);
      // Confirming the loss menu leaves the game for main menu state 3.
      holdUntil(-5, () -> MenuCanvas.state == 3);
   }
}
