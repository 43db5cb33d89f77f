/*
 * Starts the MIDlet once with set JAD properties, then runs the menu tests in name order on the
 * same static state. The order matters because each test starts where the previous one left off.
 * The first start chooses a language and sound options, then plays the intro. The later tests
 * cover the main menu, settings saved to store shlang, the info scroll pages, the about page and
 * quitting. Text ids come back as their own digits, so screens are checked by id strings.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.util.*;
import javax.microedition.rms.RecordStore;
import org.microemu.MIDletBridge;
import org.junit.*;
import org.junit.runners.MethodSorters;

/**
 * Name order is required because each test starts from the state and selection the previous one
 * left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
   static M m;

   @BeforeClass
   public static void startMidlet() throws Exception {
      // A LinkedHashMap keeps the attribute order. The about page in test e shows these values
      // with their label ids.
      Map<String, String> jad = new LinkedHashMap<String, String>();
      jad.put("MIDlet-Name", "Adventure");
      jad.put("MIDlet-Version", "1.0.0");
      jad.put("MIDlet-Vendor", "Adventure Team");
      m = startWithProperties(jad);
   }

   /**
    * Moves the selection forward one row at a time with key -2. Each hold waits for exactly
    * selection + 1, so this only ever steps downward.
    */
   static void selectRow(int row) {
      while (MenuCanvas.selection != row) {
         final int next = MenuCanvas.selection + 1;
         holdUntil(-2, () -> MenuCanvas.selection == next);
      }
   }

   /**
    * Byte 0 of record 1 in shlang holds the option bits: 0xC0 when sound and vibration are both
    * on.
    */
   static byte optionBits() throws Exception {
      RecordStore rs = RecordStore.openRecordStore("shlang", false);
      try { return rs.getRecord(1)[0]; } finally { rs.closeRecordStore(); }
   }

   @Test
   public void a_firstStartLanguageThenSoundOptionsThenIntroThenMenu() throws Exception {
      // On the first start state 11 opens at row 0. Key -1 wraps up to row 5, key -2 wraps back to
      // 0 and then moves to row 1. Confirming that row leads to state 0 at row 0.
      waitFor(() -> MenuCanvas.state == 11 && MenuCanvas.pendingState == -1, 15000);
      holdUntil(-1, () -> MenuCanvas.selection == 5);
      holdUntil(-2, () -> MenuCanvas.selection == 0);
      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-5, () -> MenuCanvas.state == 0);
      assertEquals(0, MenuCanvas.selection);

      // Each confirm toggles sound, so two confirms leave it on.
      holdUntil(-5, () -> !M.soundEnabled);
      holdUntil(-5, () -> M.soundEnabled);
      // Key -1 on row 0 does not wrap in this two-row screen, and the selection stays 0.
      press(-1);
      awaitFrames(2);
      assertEquals(0, MenuCanvas.selection);
      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-5, () -> !M.vibrationEnabled);
      holdUntil(-5, () -> M.vibrationEnabled);
      holdUntil(-2, () -> MenuCanvas.selection == 0);

      // Key -7 leaves for intro state 2, which holds picImage. When state 3 is reached the image
      // has been released.
      holdUntil(-7, () -> MenuCanvas.state == 2);
      assertNotNull(MenuCanvas.picImage);
      waitFor(() -> MenuCanvas.state == 3, 5000);
      assertNull(MenuCanvas.picImage);
      assertEquals("1800", m.lookupText(1800));
   }

   @Test
   public void b_mainMenuHasFiveRowsThatWrap() {
      assertEquals(3, MenuCanvas.state);
      assertEquals(5, MenuCanvas.optionCount);
      // Five label ids, each looked up as its own digits. The wrap is checked both ways: -1 goes
      // from row 0 to 4 and -2 from row 4 to 0.
      assertArrayEquals(new int[]{1800, 1799, 1797, 1792, 1795}, MenuCanvas.menuLabels);
      for (int id : MenuCanvas.menuLabels) assertEquals(String.valueOf(id), m.lookupText(id));
      holdUntil(-1, () -> MenuCanvas.selection == 4);
      holdUntil(-2, () -> MenuCanvas.selection == 0);
   }

   @Test
   public void c_settingsToggleSoundAndVibrationSaveOnLanguageRowAndBack() throws Exception {
      selectRow(1);
      holdUntil(-5, () -> MenuCanvas.state == 6);
      assertEquals((byte) 0xC0, optionBits());
      holdUntil(-5, () -> !M.soundEnabled);
      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-5, () -> !M.vibrationEnabled);
      holdUntil(-2, () -> MenuCanvas.selection == 2);
      // Confirming row 2 saves the bits while the screen stays in state 6 with nothing pending.
      // With both flags off, the saved byte is 0.
      press(-5);
      awaitFrames(3);
      assertEquals(6, MenuCanvas.state);
      assertEquals(-1, MenuCanvas.pendingState);
      assertEquals(0, optionBits());
      assertEquals("516", m.lookupText(516));
      holdUntil(-2, () -> MenuCanvas.selection == 0);
      // Key -1 from row 0 wraps to row 2, the last of the three rows.
      holdUntil(-1, () -> MenuCanvas.selection == 2);

      holdUntil(-2, () -> MenuCanvas.selection == 0);
      holdUntil(-5, () -> M.soundEnabled);
      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-5, () -> M.vibrationEnabled);
      holdUntil(-7, () -> MenuCanvas.state == 3);
      assertEquals((byte) 0xC0, optionBits());
   }

   @Test
   public void d_infoMenuOpensTwoScrollPagesAndBackReturns() throws Exception {
      selectRow(2);
      holdUntil(-5, () -> MenuCanvas.state == 5);
      holdUntil(-5, () -> MenuCanvas.state == 7);
      // The last scroll offset is the line count minus visibleLines. For example, 20 lines with 8
      // visible give 12. Pressing -2 there leaves the offset unchanged.
      String[] page = (String[]) staticField(MenuCanvas.class, "scrollLines");
      assertEquals("1025", page[0].trim());
      int visible = (Integer) staticField(MenuCanvas.class, "visibleLines");
      int last = page.length - visible;
      assertTrue(last > 0);
      for (int i = 1; i <= last; i++) {
         final int offset = i;
         holdUntil(-2, () -> (Integer) staticField(MenuCanvas.class, "scrollOffset") == offset);
      }
      press(-2);
      awaitFrames(2);
      assertEquals(last, staticField(MenuCanvas.class, "scrollOffset"));
      holdUntil(-1, () -> (Integer) staticField(MenuCanvas.class, "scrollOffset") == last - 1);
      holdUntil(-7, () -> MenuCanvas.state == 5);

      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-5, () -> MenuCanvas.state == 7);
      page = (String[]) staticField(MenuCanvas.class, "scrollLines");
      assertEquals("1024", page[0].trim());
      assertEquals(0, staticField(MenuCanvas.class, "scrollOffset"));
      // At offset 0, key -1 does not scroll above the first line.
      press(-1);
      awaitFrames(2);
      assertEquals(0, staticField(MenuCanvas.class, "scrollOffset"));
      holdUntil(-7, () -> MenuCanvas.state == 5);
      holdUntil(-7, () -> MenuCanvas.state == 3);
   }

   @Test
   public void e_aboutShowsNameVersionVendorThenHelpTexts() throws Exception {
      assertEquals("Adventure", m.getAppProperty("MIDlet-Name"));
      selectRow(3);
      holdUntil(-5, () -> MenuCanvas.state == 7);
      List<String> lines = new ArrayList<String>();
      // Lines are trimmed so that centring padding does not affect the comparison.
      for (String s : (String[]) staticField(MenuCanvas.class, "scrollLines")) lines.add(s.trim());
      // The page opens with title 256 and a blank line, then name, version and vendor, each
      // prefixed by its label id. A blank line follows, then each of help ids 768 to 787 must
      // appear after index 5.
      assertEquals(Arrays.asList("256", "", "257: Adventure", "259: 1.0.0", "258: Adventure Team", ""),
            lines.subList(0, 6));
      int at = 6;
      for (int id = 768; id <= 787; id++) {
         at = lines.indexOf(String.valueOf(id));
         assertTrue(id + " in " + lines, at > 5);
      }
      holdUntil(-2, () -> (Integer) staticField(MenuCanvas.class, "scrollOffset") == 1);
      holdUntil(-7, () -> MenuCanvas.state == 3);
   }

   @Test
   public void f_quitBackReturnsToMenuConfirmEndsMidlet() throws Exception {
      selectRow(4);
      holdUntil(-5, () -> MenuCanvas.state == 9);
      assertEquals("1793", ((String[]) staticField(MenuCanvas.class, "textLines"))[0].trim());
      holdUntil(-7, () -> MenuCanvas.state == 3);
      selectRow(4);
      holdUntil(-5, () -> MenuCanvas.state == 9);
      // Confirming the quit prompt sets quit, and the MIDlet context then goes away. Over the next
      // 300 ms elapsedTicks may grow by at most one, which shows the loop has stopped.
      holdUntil(-5, () -> (Boolean) field(m, "quit"));
      waitFor(() -> MIDletBridge.getMIDletContext(m) == null, 5000);
      long ticks = m.elapsedTicks;
      Thread.sleep(300);
      assertTrue(m.elapsedTicks <= ticks + 1);
   }
}
