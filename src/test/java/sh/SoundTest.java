/*
 * Follows sound and vibration side effects across menus: which sound slots are loaded on each
 * screen, when the music and effect players start and stop, and the vibration fired when vibration
 * is turned back on. The helpers read M's private static fields by name, so the test can watch
 * players and loaded data without changing them.
 */
package sh;

import static org.junit.Assert.*;
import static sh.EmulatorHarness.*;

import java.lang.reflect.Proxy;
import java.util.*;
import javax.microedition.media.Player;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class SoundTest {
   static Player player(String name) { return (Player) staticField(M.class, name); }

   static List<Boolean> loaded() {
      List<Boolean> slots = new ArrayList<Boolean>();
      // A slot counts as loaded when its soundData entry is non-null.
      for (byte[] data : (byte[][]) staticField(M.class, "soundData")) slots.add(data != null);
      return slots;
   }

   static void choose(M m, int option) {
      // Moves down at most six rows until the wanted option is highlighted, waiting after each
      // press for cursorRow to change so that a press is not sent before the previous one is
      // handled.
      for (int i = 0; i < 6 && (Integer) field(m, "highlightId") != option; i++) {
         int row = (Integer) field(m, "cursorRow");
         press(-2);
         waitFor(() -> (Integer) field(m, "cursorRow") != row, 5000);
      }
   }

   @Test
   public void themesPlayPerStageAndStopWhenSoundIsOff() throws Exception {
      M m = start();
      waitFor(() -> MenuCanvas.state == 11 && MenuCanvas.pendingState == -1, 15000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 0 && MenuCanvas.pendingState == -1, 10000);
      assertEquals(Arrays.asList(true, false, false, false, false, false, true, false), loaded());
      assertNull(player("player"));
      press(-7);
      waitFor(() -> MenuCanvas.state == 3, 10000);
      assertEquals(Player.STARTED, player("player").getState());

      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-5, () -> MenuCanvas.state == 6);
      holdUntil(-5, () -> !M.soundEnabled && player("player") == null);
      // Turning sound off releases every loaded sound, not only the one that is playing.
      waitFor(() -> !loaded().contains(true), 15000);
      holdUntil(-5, () -> M.soundEnabled);
      waitFor(() -> player("effectPlayer") != null && player("effectPlayer").getState() == Player.STARTED, 15000);

      Device device = DeviceFactory.getDevice();
      List<Object> vibrations = Collections.synchronizedList(new ArrayList<Object>());
      // A proxy device forwards every call to the real one and records the first argument of each
      // vibrate call; the real device is restored before the assertion.
      DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[]{Device.class},
            (proxy, method, args) -> {
               if (method.getName().equals("vibrate")) vibrations.add(args[0]);
               return method.invoke(device, args);
            }));
      holdUntil(-2, () -> MenuCanvas.selection == 1);
      holdUntil(-5, () -> !M.vibrationEnabled);
      holdUntil(-5, () -> M.vibrationEnabled && !vibrations.isEmpty());
      DeviceFactory.setDevice(device);
      assertEquals(Arrays.<Object>asList(200), vibrations);

      holdUntil(-7, () -> MenuCanvas.state == 3);
      ModeTest.continueIn(m, 11);
      waitFor(() -> player("player") != null, 10000);
      assertEquals(Player.STARTED, player("player").getState());
      // In the continued game slot 4 takes the place of slot 0, while slot 6 stays loaded.
      assertEquals(Arrays.asList(false, false, false, false, true, false, true, false), loaded());

      hold(-7);
      waitFor(() -> m.menuOpen && (Integer) field(m, "currentMenuId") == 0, 15000);
      // Opening the in-game menu stops the music.
      assertNull(player("player"));
      choose(m, 12);
      holdUntil(-5, () -> (Integer) field(m, "currentMenuId") == 17);
      choose(m, 13);
      holdUntil(-5, () -> (Integer) field(m, "currentMenuId") == 18);
      assertEquals(14, field(m, "highlightId"));
      holdUntil(-5, () -> (Integer) field(m, "currentMenuId") == 17);
      waitFor(() -> player("effectPlayer") != null && player("effectPlayer").getState() == Player.STARTED, 15000);
      choose(m, 13);
      holdUntil(-5, () -> (Integer) field(m, "currentMenuId") == 18);
      choose(m, 15);
      holdUntil(-5, () -> !M.soundEnabled && player("effectPlayer") == null);
   }
}
