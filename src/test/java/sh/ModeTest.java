/*
 * Checks how hiding and showing the canvas during play affect the game clocks and the pause menu.
 * The game is reached by writing a save record for stage 11 and continuing it from the main menu.
 * The hide and show callbacks are private, so they are called through reflection.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.lang.reflect.Method;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class ModeTest {
   /** Saves a fresh game standing in the given stage and continues it from the main menu. */
   static M continueIn(M m, int stage) throws Exception {
      // Byte 0 holds the stage to resume, and bytes 1, 2 and 54 to 56 get fixed values. All other
      // bytes stay 0.
      byte[] save = new byte[57];
      save[0] = (byte) stage;
      save[1] = save[2] = 1;
      save[54] = 10;
      save[55] = 5;
      save[56] = 10;
      RecordStore store = RecordStore.openRecordStore("shsav", true);
      store.addRecord(save, 0, save.length);
      store.closeRecordStore();
      // The first confirm reaches state 4, and the second loads the save. The wait covers loading
      // and the stage transition as well.
      press(-5);
      waitFor(() -> MenuCanvas.state == 4, 15000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 8 && m.stage == stage && m.transition == 0 && !M.loading, 20000);
      return m;
   }

   static void notify(String name) throws Exception {
      Method method = MenuCanvas.class.getDeclaredMethod(name);
      method.setAccessible(true);
      method.invoke(canvas());
   }

   @Test
   public void hidingPausesClocksAndShowingReopensPauseMenu() throws Exception {
      M m = continueIn(toMainMenu(start()), 11);
      waitFor(() -> staticField(M.class, "player") != null, 15000);
      // Both clocks are backdated five seconds, so 5000 ms of play have passed when the canvas is
      // hidden.
      long began = System.currentTimeMillis() - 5000;
      GameScreen.startTime = began;
      GameScreen.stageStart = began;

      notify("hideNotify");
      long hiddenAt = System.currentTimeMillis();
      // Hiding releases the player and locks the menu. It also turns each clock into elapsed time,
      // which here falls between 5000 and hiddenAt - began.
      assertNull(staticField(M.class, "player"));
      assertTrue(M.menuLocked);
      assertTrue(GameScreen.startTime >= 5000 && GameScreen.startTime <= hiddenAt - began);
      assertTrue(GameScreen.stageStart >= 5000 && GameScreen.stageStart <= hiddenAt - began);
      Thread.sleep(1000);
      assertFalse(m.paused);

      notify("showNotify");
      waitFor(() -> m.paused && m.menuOpen && (Integer) field(m, "currentMenuId") == 0, 15000);
      long now = System.currentTimeMillis();
      // Showing turns each clock back into a start time. Now minus that time stays below 6000 even
      // after the one-second sleep, so the hidden second is not counted.
      assertTrue(now - GameScreen.startTime >= 5000 && now - GameScreen.startTime < 6000);
      assertTrue(now - GameScreen.stageStart >= 5000 && now - GameScreen.stageStart < 6000);

      // hidden again with the pause menu open: the clocks stay, showing unlocks and opens no menu
      long pausedClock = GameScreen.startTime;
      notify("hideNotify");
      assertEquals(pausedClock, GameScreen.startTime);
      notify("showNotify");
      assertFalse(M.menuLocked);
      // The show schedules a resume, and the test waits for it to finish before checking that the
      // clock and menu 0 are unchanged.
      waitFor(() -> !m.resumePending, 15000);
      assertEquals(pausedClock, GameScreen.startTime);
      assertEquals(0, field(m, "currentMenuId"));
   }
}
