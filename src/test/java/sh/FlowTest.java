/*
 * Checks flows reached from a new game started at the main menu. The pause menu is checked for
 * resume, its row set with and without frame 139, and sound and vibration settings that are
 * written to record store shlang. The help pages and quit prompt are checked too. A second test
 * skips the first event, then visits stages 9 and 17 to check their help topic, event chain and
 * event colour. Stages are entered directly by calling changeState through reflection.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

public class FlowTest {
   static M m;

   @BeforeClass
   public static void toMainMenu() {
      m = EmulatorHarness.toMainMenu(start());
   }

   /** Play from the main menu, then skip the intro: event row 0 is on screen. */
   static void newGameAtFirstEvent() {
      // The key -5 press that follows only starts a new game from main menu state 3.
      waitFor(() -> MenuCanvas.state == 3, 10000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 8 && M.introRunning && !m.menuOpen, 5000);
      hold(-7);
      // Key -7 skips the intro, and event row 0 becomes pending.
      waitFor(() -> M.eventPending && !M.introRunning, 5000);
   }

   /**
    * Returns byte 0 of record 1 in store shlang. The tests mask it with 0xC0. After sound is
    * turned off it reads 0x40, and after vibration is also off it reads 0. Sound is therefore bit
    * 0x80 and vibration bit 0x40.
    */
   static int settings() throws Exception {
      RecordStore rs = RecordStore.openRecordStore("shlang", false);
      try {
         return rs.getRecord(1)[0];
      } finally {
         rs.closeRecordStore();
      }
   }

   @Test
   public void pauseMenuResumeOptionsHelpQuit() throws Exception {
      newGameAtFirstEvent();
      hold(-7);
      awaitStage(2);
      // Enters stage 12 directly, with argument 3, instead of walking the map.
      invoke(m, "changeState", 12, (byte) 3);
      awaitStage(12);

      hold(-7);
      awaitMenu(0);
      assertArrayEquals(new int[]{4, 2, 12, 19, 0}, rows());
      assertTrue(m.paused);
      choose(4);
      waitFor(() -> !m.menuOpen && !m.paused && m.gameActive, 5000);

      // Forcing the cursor frame to 139 drops row 2 from the pause menu. The frame is set to 151
      // afterwards so the next menu includes row 2 again.
      m.world.frame[m.world.selected] = 139;
      hold(-7);
      awaitMenu(0);
      assertArrayEquals(new int[]{4, 12, 19, 0}, rows());
      hold(-7);
      waitFor(() -> !m.menuOpen && !m.paused, 5000);
      m.world.frame[m.world.selected] = 151;

      hold(-7);
      awaitMenu(0);
      choose(12);
      awaitMenu(17);
      assertArrayEquals(new int[]{13, 16}, rows());
      choose(13);
      awaitMenu(18);
      assertEquals(14, field(m, "highlightId"));
      choose(15);
      awaitMenu(17);
      // The save happens asynchronously, so the test waits until no state change is pending before
      // it reads the store.
      waitFor(() -> MenuCanvas.pendingState == -1, 5000);
      assertFalse(M.soundEnabled);
      assertEquals(0x40, settings() & 0xC0);
      choose(13);
      awaitMenu(18);
      assertEquals(15, field(m, "highlightId"));
      hold(-7);
      awaitMenu(17);
      choose(16);
      awaitMenu(19);
      assertEquals(17, field(m, "highlightId"));
      choose(18);
      awaitMenu(17);
      waitFor(() -> MenuCanvas.pendingState == -1, 5000);
      assertFalse(M.vibrationEnabled);
      assertEquals(0, settings() & 0xC0);
      hold(-7);
      awaitMenu(0);

      choose(19);
      awaitMenu(20);
      assertArrayEquals(new int[]{20, 21}, rows());
      choose(20);
      awaitMenu(21);
      assertEquals(1025, field(m, "menuArg"));
      assertEquals(0, field(m, "scrollPixels"));
      // Holding key -2 scrolls help page 1025 down, which raises scrollPixels above 0.
      hold(-2);
      waitFor(() -> (Integer) field(m, "scrollPixels") > 0, 5000);
      hold(-7);
      awaitMenu(20);
      choose(21);
      awaitMenu(21);
      assertEquals(1024, field(m, "menuArg"));
      hold(-7);
      awaitMenu(20);
      hold(-7);
      awaitMenu(0);

      choose(0);
      awaitMenu(14);
      assertArrayEquals(new int[]{10, 11}, rows());
      quitToMainMenu();
      assertFalse(m.paused);
   }

   @Test
   public void eventRowsHelpTopicAndInfoPage() throws Exception {
      newGameAtFirstEvent();
      assertTrue(M.eventPending);
      // The intro leaves the first event waiting at step 3, and key -6 ends it on map stage 2.
      assertEquals(3, staticField(M.class, "eventStep"));
      hold(-6);
      awaitStage(2);
      assertFalse(M.eventPending);

      invoke(m, "changeState", 9, (byte) 3);
      awaitStage(9);
      awaitMenu(10);
      assertEquals(0, field(m, "helpTopic"));
      hold(-5);
      // Confirming help topic 0 activates the object with id 49 in phase 0.
      waitFor(() -> !m.menuOpen && GameScreen.activeSlot != -1, 5000);
      assertEquals(GameScreen.slotOf[49], GameScreen.activeSlot);
      assertEquals(0, GameScreen.phase);
      hold(-7);
      awaitMenu(0);
      // Stage 9 never sets frame 139, so the pause menu shows four rows without row 2.
      assertArrayEquals(new int[]{4, 12, 19, 0}, rows());
      hold(-7);
      waitFor(() -> !m.menuOpen && !m.paused, 5000);

      invoke(m, "changeState", 17, (byte) 3);
      awaitStage(17);
      awaitMenu(11);
      // Menu 11's first row holds its text id as a string in slot 1 of its Object[].
      assertEquals("7431", ((Object[]) ((Vector) field(m, "menuRows")).elementAt(0))[1]);
      // Confirming that row starts event 2 at step 3, and further confirms move it on to event 1.
      holdUntil(-5, () -> M.eventPending);
      assertFalse(m.menuOpen);
      assertEquals(2, staticField(M.class, "currentEvent"));
      assertEquals(3, staticField(M.class, "eventStep"));
      holdUntil(-5, () -> (Integer) staticField(M.class, "currentEvent") == 1);
      assertEquals(3, staticField(M.class, "eventStep"));
      Image screen = Image.createImage(MenuCanvas.screenWidth, MenuCanvas.screenHeight);
      m.paint(screen.getGraphics());
      int[] pixel = new int[1];
      screen.getRGB(pixel, 0, 1, 0, 0, 1, 1);
      // The top-left pixel of the frame equals entry 0 of event table 1, so event 1 paints its
      // background from that table.
      assertEquals(((int[][]) staticField(M.class, "eventTables"))[1][0], pixel[0] & 0xFFFFFF);
      hold(-7);
      assertTrue(M.eventPending);
      // Key -6 ends event 1 and returns to main menu state 3 with phase 4.
      hold(-6);
      waitFor(() -> MenuCanvas.state == 3, 5000);
      assertFalse(M.eventPending);
      assertEquals(4, GameScreen.phase);
   }
}
