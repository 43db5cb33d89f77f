/*
 * Checks the first start: the logo state comes first, then the language list with its texts
 * loaded, and the list stays put without input.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import org.junit.Test;

public class StartTest {
   @Test
   public void firstStartShowsLogoThenLanguageList() throws Exception {
      M m = start();
      assertEquals(1, MenuCanvas.state);
      waitFor(() -> MenuCanvas.state == 11 && "521".equals(m.lookupText(521)), 15000);
      for (int id = 516; id <= 521; id++) {
         assertEquals(String.valueOf(id), m.lookupText(id));
      }
      // group 5 is not among the groups loaded for the menus
      assertEquals("---", m.lookupText(5 << 8));
      // Waiting three seconds shows that the list does not move on by itself.
      Thread.sleep(3000);
      assertEquals(11, MenuCanvas.state);
      assertFalse((Boolean) field(m, "quit"));
      assertTrue(m.threadStarted);
   }
}
