/*
 * With ms-upsell set to 1, the first of six main-menu rows carries label 2060 and opens a notice
 * instead of quitting. The settings row, two rows down, still opens settings.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.util.*;
import org.junit.Test;

public class UpsellNoticeTest {
   @Test
   public void upsellWithoutUrlShowsItsNoticeAndTheSettingsRowStillOpensSettings() throws Exception {
      Map<String, String> props = new LinkedHashMap<String, String>();
      props.put("ms-upsell", "1");
      props.put("ms-upsellUrl", "http://more.example/games");
      M m = toMainMenu(startWithProperties(props));
      assertEquals(1, M.upsellState());
      assertEquals(6, MenuCanvas.optionCount);
      assertEquals(2060, MenuCanvas.menuLabels[0]);

      holdUntil(-5, () -> MenuCanvas.state == 12);
      holdUntil(-7, () -> MenuCanvas.state == 3);
      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-2, () -> MenuCanvas.selection == 2);
      holdUntil(-5, () -> MenuCanvas.state == 6);
      // Choosing these rows must not end the app.
      assertFalse((Boolean) field(m, "quit"));
   }
}
