/*
 * Starts in demo mode 1 with a demo URL property, and checks five menu rows with these labels and
 * a null demoUrl. Moving timerStart back a minute ends the game in state 14. There the scroll box
 * is paged to its end and left with -7. A second game must then get a fresh minute, and no message
 * may mention a URL.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.util.*;
import org.junit.Test;
import org.microemu.app.ui.Message;

public class DemoMode1Test {
   @Test
   public void demoWithoutBuyRowKeepsFiveRowsAndRestartsItsMinuteFromTheNotice() throws Exception {
      List<String> messages = Collections.synchronizedList(new ArrayList<String>());
      Message.addListener((level, title, text, cause) -> messages.add(text));
      Map<String, String> props = new LinkedHashMap<String, String>();
      props.put("ms-demoMode", "1");
      props.put("ms-demoUrl", "http://demo.example/buy");
      M m = toMainMenu(startWithProperties(props));
      assertEquals(1, M.demoState());
      assertNull(M.demoUrl);
      assertEquals(5, MenuCanvas.optionCount);
      assertArrayEquals(new int[]{1800, 1799, 1797, 1792, 1795}, MenuCanvas.menuLabels);

      holdUntil(-5, () -> MenuCanvas.state == 13);
      holdUntil(-5, () -> MenuCanvas.state == 8);
      // Sixty seconds taken from the start time let the limit be reached without waiting a real
      // minute.
      M.timerStart -= 60000;
      waitFor(() -> MenuCanvas.state == 14, 15000);
      // -5 is held until the canvas has no pending key; state 14 must still hold after that.
      holdUntil(-5, () -> !(Boolean) field(canvas(), "keyPending"));
      Thread.sleep(200);
      assertEquals(14, MenuCanvas.state);
      // the scroll box below the title shows seven rows; down stops at the last line
      String[] page = (String[]) staticField(MenuCanvas.class, "scrollLines");
      // Each down press must move scrollOffset by exactly one; 10 lines give offsets 1 to 3.
      for (int i = 1; i <= page.length - 7; i++) {
         final int offset = i;
         holdUntil(-2, () -> (Integer) staticField(MenuCanvas.class, "scrollOffset") == offset);
      }
      // A further down press at the last offset must leave it unchanged.
      press(-2);
      awaitFrames(2);
      assertEquals(page.length - 7, staticField(MenuCanvas.class, "scrollOffset"));
      holdUntil(-7, () -> MenuCanvas.state == 3);

      holdUntil(-5, () -> MenuCanvas.state == 13);
      holdUntil(-5, () -> MenuCanvas.state == 8);
      // A second of play must leave state 8 in place, with the counted time below a minute.
      Thread.sleep(1000);
      assertEquals(8, MenuCanvas.state);
      assertTrue(M.demoPlayTime < 60000);
      assertFalse((Boolean) field(m, "quit"));
      assertFalse(messages.toString().contains("URL"));
   }
}
