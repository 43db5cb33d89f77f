/*
 * Saves a game from the in-game menu, checks the bytes written to the shsav store, then loads it
 * through Continue after the live values are overwritten. Finally it checks that backing out of
 * the start-again prompt keeps the save and that confirming it deletes the save.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;
import static sh.FlowTest.*;

import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SaveTest {
   @Test
   public void saveThenContinueOrStartAgain() throws Exception {
      toMainMenu();
      newGameAtFirstEvent();
      hold(-7);
      awaitStage(2);
      invoke(m, "changeState", 12, (byte) 3);
      awaitStage(12);
      M.inventory[5] = 3;
      M.eventFlags[6] = true;
      m.health = 7;
      m.rounds = 2;

      hold(-7);
      awaitMenu(0);
      choose(2);
      awaitMenu(13);
      assertEquals("7427", ((Object[]) ((Vector) field(m, "menuRows")).elementAt(0))[1]);
      RecordStore rs = RecordStore.openRecordStore("shsav", false);
      byte[] saved = rs.getRecord(1);
      rs.closeRecordStore();
      // The offsets give the layout: stage at 0, inventory from 1 (slot 5 at 1 + 5 = 6), event
      // flags from 17 as 0 or 1, rounds at 55 and health at 56.
      assertEquals(57, saved.length);
      assertEquals(12, saved[0]);
      assertEquals(3, saved[1 + 5]);
      assertEquals(1, saved[17 + 6]);
      assertEquals(2, saved[55]);
      assertEquals(7, saved[56]);
      hold(-5);
      waitFor(() -> !m.menuOpen, 5000);
      // Leaving stage 12 after saving shows that Continue returns to the saved stage rather than
      // the current one.
      invoke(m, "changeState", 14, (byte) 3);
      awaitStage(14);

      quitToMainMenu();
      M.inventory[5] = 0;
      M.eventFlags[6] = false;
      m.health = 10;
      m.rounds = 5;
      press(-5);
      waitFor(() -> MenuCanvas.state == 4, 5000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 8, 5000);
      awaitStage(12);
      assertFalse(M.introRunning);
      assertEquals(3, M.inventory[5]);
      assertTrue(M.eventFlags[6]);
      assertEquals(7, m.health);
      assertEquals(2, m.rounds);

      quitToMainMenu();
      press(-5);
      waitFor(() -> MenuCanvas.state == 4, 5000);
      press(-2);
      waitFor(() -> MenuCanvas.selection == 1, 5000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 10, 5000);
      // Backing out of the prompt must leave the save in place.
      press(-7);
      waitFor(() -> MenuCanvas.state == 4, 5000);
      assertTrue(M.hasSavedGame());
      press(-2);
      waitFor(() -> MenuCanvas.selection == 1, 5000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 10, 5000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 8, 5000);
      assertTrue(M.introRunning);
      assertFalse(M.hasSavedGame());
      assertEquals(0, M.inventory[5]);
   }
}
