/*
 * Starts in demo mode 2 with a demo URL, and checks six menu rows with label 2060 first. Moving
 * timerStart back ends the game in state 14 and clears the player. One -5 there then quits and
 * shows the URL.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.util.*;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class DemoTest {
   @Test
   public void demoEndsAfterOneMinuteOfPlayAndItsRowOpensTheUrl() throws Exception {
      List<String> messages = Collections.synchronizedList(new ArrayList<String>());
      Message.addListener((level, title, text, cause) -> messages.add(text));
      Map<String, String> props = new LinkedHashMap<String, String>();
      props.put("ms-demoMode", "2");
      props.put("ms-demoUrl", "http://demo.example/buy");
      M m = toMainMenu(startWithProperties(props));
      assertEquals(2, M.demoState());
      assertEquals(6, MenuCanvas.optionCount);
      assertEquals(2060, MenuCanvas.menuLabels[0]);

      // Row 1 is chosen before -5 starts the game.
      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-5, () -> MenuCanvas.state == 13);
      holdUntil(-5, () -> MenuCanvas.state == 8);
      assertTrue(M.demoTimerOn);
      Thread.sleep(1500);
      assertEquals(8, MenuCanvas.state);
      // After 1.5 s of play at least one second must be counted, but not the whole minute.
      assertTrue(M.demoPlayTime >= 1000 && M.demoPlayTime < 60000);

      assertNotNull(staticField(M.class, "player"));

      M.timerStart -= 60000;
      waitFor(() -> MenuCanvas.state == 14, 15000);
      assertNull(staticField(M.class, "player"));
      assertTrue(M.demoTimerOn);

      // The listener added above collects message texts; the URL must appear in one of them.
      press(-5);
      waitFor(() -> (Boolean) field(m, "quit"), 15000);
      waitFor(() -> messages.toString().contains("http://demo.example/buy"), 15000);
   }
}
