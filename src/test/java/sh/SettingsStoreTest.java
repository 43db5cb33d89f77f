/*
 * Checks that the first run writes its settings to the shlang store and that a second run reads
 * them back and skips the language list.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class SettingsStoreTest {
   @Test
   public void settingsAreSavedAndSecondStartSkipsLanguageList() throws Exception {
      M first = start();
      waitFor(() -> MenuCanvas.state == 11 && MenuCanvas.pendingState == -1, 15000);
      holdUntil(-5, () -> MenuCanvas.state == 0);
      holdUntil(-5, () -> !M.soundEnabled);
      holdUntil(-7, () -> MenuCanvas.state == 2);
      RecordStore rs = RecordStore.openRecordStore("shlang", false);
      assertEquals(2, rs.getNumRecords());
      assertEquals(0x40, rs.getRecord(1)[0]);
      rs.closeRecordStore();

      set(first, "quit", true);
      M.soundEnabled = true;
      M.vibrationEnabled = false;
      MenuCanvas.state = 1;
      restart();
      final boolean[] listShown = {false};
      waitFor(() -> {
         // The flag is or-ed on each poll, so a language list shown only briefly is still caught.
         listShown[0] |= MenuCanvas.state == 11 && MenuCanvas.pendingState == -1;
         return MenuCanvas.state == 0;
      }, 15000);
      assertFalse(listShown[0]);
      assertFalse(M.soundEnabled);
      assertTrue(M.vibrationEnabled);
   }
}
