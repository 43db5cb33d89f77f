/*
 * With ms-upsell set to 2, the first main-menu row ends the app and hands over the configured URL,
 * which shows up here in a message reported by the emulator.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.util.*;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class UpsellTest {
   @Test
   public void upsellRowOpensItsUrlAndQuits() throws Exception {
      List<String> messages = Collections.synchronizedList(new ArrayList<String>());
      // The text of each message is collected into a synchronized list, so the polling check can
      // read the list while messages are being added.
      Message.addListener((level, title, text, cause) -> messages.add(text));
      Map<String, String> props = new LinkedHashMap<String, String>();
      props.put("ms-upsell", "2");
      props.put("ms-upsellUrl", "http://more.example/games");
      M m = toMainMenu(startWithProperties(props));
      assertEquals(2, M.upsellState());
      assertEquals(0, M.demoState());
      assertEquals(6, MenuCanvas.optionCount);
      assertEquals(2060, MenuCanvas.menuLabels[0]);

      press(-5);
      waitFor(() -> (Boolean) field(m, "quit"), 15000);
      waitFor(() -> messages.toString().contains("http://more.example/games"), 15000);
   }
}
