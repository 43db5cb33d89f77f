package sh;

import java.io.*;
import java.lang.reflect.*;
import java.util.*;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/**
 * Runs the real MIDlet sh.M in MicroEmulator's headless mode inside the test JVM. Headless.main
 * returns after startApp; it runs on a daemon thread joined for at most 10 s, so a hanging startApp
 * only fails the wait. Record stores live in memory: they survive restart() but not a second
 * start(); start("--rms", "file") keeps them under user.home/.microemulator. Never pass "--quit":
 * notifyDestroyed would then call System.exit. Each test class runs in its own JVM (see pom.xml).
 */
public final class EmulatorHarness {
   /**
    * ok() may throw; waitFor treats that as "not yet" and keeps the exception as the cause.
    */
   public interface Condition { boolean ok() throws Exception; }

   /** Starts sh.M; extra are Headless options (e.g. "--rms", "file"). Returns the MIDlet. */
   public static M start(String... extra) {
      // Without the system class loader, sh.M would be a different class from the M.class whose
      // statics the tests read.
      final List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader"));
      args.addAll(Arrays.asList(extra));
      args.add("sh.M");
      // Cleared first so that awaitMidlet cannot return the previous MIDlet.
      setStatic(M.class, "instance", null);
      Thread t = new Thread(() -> org.microemu.app.Headless.main(args.toArray(new String[0])), "headless");
      t.setDaemon(true);
      t.start();
      try { t.join(10000); } catch (InterruptedException e) { throw new AssertionError(e); }
      return awaitMidlet();
   }

   /** Starts sh.M with the given application properties (read by MIDlet.getAppProperty). */
   public static M startWithProperties(Map<String, String> props, String... extra) throws Exception {
      // The JAD is plain "key: value" lines in UTF-8, one property per line.
      File jad = File.createTempFile("props", ".jad");
      jad.deleteOnExit();
      Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
      for (Map.Entry<String, String> e : props.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
      w.close();
      List<String> args = new ArrayList<String>(Arrays.asList("--propertiesjad", jad.getPath()));
      args.addAll(Arrays.asList(extra));
      return start(args.toArray(new String[0]));
   }

   /** Destroys the running MIDlet (destroyApp(true)) and starts a new sh.M in the same emulator,
    * as the phone's launcher would; record stores and application properties are kept.
    * Static fields of game classes are NOT reset (same class loader). */
   public static M restart() throws Exception {
      Class<?> common = Class.forName("org.microemu.app.Common");
      // Cleared before initMIDlet so that the wait sees only the new instance.
      setStatic(M.class, "instance", null);
      common.getMethod("initMIDlet", boolean.class).invoke(staticField(common, "instance"), true);
      return awaitMidlet();
   }

   /** Waits for M.instance, its canvas, and for the display to have shown what startApp set. */
   private static M awaitMidlet() {
      waitFor(() -> midlet() != null && field(midlet(), "canvas") != null, 10000);
      // getCurrent is set before the screen is shown, so wait for isShown too.
      waitFor(() -> Display.getDisplay(midlet()).getCurrent() != null
            && Display.getDisplay(midlet()).getCurrent().isShown(), 10000);
      return midlet();
   }

   public static M midlet() { return (M) staticField(M.class, "instance"); }
   public static Canvas canvas() { return (Canvas) field(midlet(), "canvas"); }

   /** keyPressed then keyReleased on the MIDlet's canvas, on the calling thread. */
   public static void press(int keyCode) {
      Canvas c = canvas();
      call(c, "keyPressed", keyCode);
      call(c, "keyReleased", keyCode);
   }

   /** Holds the key for a few frames of the 70 ms run loop, as a finger does, then releases it. */
   public static void hold(int keyCode) {
      Canvas c = canvas();
      call(c, "keyPressed", keyCode);
      // 250 ms spans about three frames of the 70 ms loop.
      try { Thread.sleep(250); } catch (InterruptedException e) { throw new AssertionError(e); }
      call(c, "keyReleased", keyCode);
   }

   /** Holds the key until reacted holds; a press the game missed is released and tried again, twice. */
   public static void holdUntil(int keyCode, Condition reacted) {
      // At most three attempts (i = 0, 1, 2), each waiting up to 20 s.
      for (int i = 0; ; i++) {
         Canvas c = canvas();
         call(c, "keyPressed", keyCode);
         try {
            waitFor(reacted, 20000);
            return;
         } catch (AssertionError e) {
            if (i == 2) throw e;
         } finally {
            // The key is released after a success and before every retry, so it is never left
            // held.
            call(c, "keyReleased", keyCode);
         }
      }
   }

   /** Passes the language list and sound options of a fresh start and waits for the main menu. */
   public static M toMainMenu(M m) {
      // State 11 with no pending state is the settled language list.
      waitFor(() -> MenuCanvas.state == 11 && MenuCanvas.pendingState == -1, 15000);
      press(-5);
      waitFor(() -> MenuCanvas.state == 0 && MenuCanvas.pendingState == -1, 15000);
      press(-7);
      waitFor(() -> MenuCanvas.state == 3, 15000);
      return m;
   }

   /** Waits until the game shows the given stage, settled, and has drawn two more frames. */
   public static void awaitStage(int stage) {
      M m = midlet();
      waitFor(() -> m.stage == stage && m.transition == 0 && m.world != null && m.world.selected != -1, 15000);
      awaitFrames(2);
   }

   /** Waits until the run loop has counted n more frames (2: the one it is in has ended, and one more). */
   public static void awaitFrames(int n) {
      M m = midlet();
      // With n = 2, the current frame ends and one full frame more is counted.
      long end = m.elapsedTicks + n;
      waitFor(() -> m.elapsedTicks >= end, 5000);
   }

   /** The type of the in-game menu or message (M.currentMenuId). */
   public static int menu() { return (Integer) field(midlet(), "currentMenuId"); }

   /** Waits until the in-game menu or message of the given type is open. */
   public static void awaitMenu(int type) { waitFor(() -> midlet().menuOpen && menu() == type, 5000); }

   /** The ids of the rows of the open in-game menu. */
   public static int[] rows() {
      Vector q = (Vector) field(midlet(), "menuRows");
      int[] ids = new int[q.size()];
      // Each row is an Object[] whose first element is an int[] holding the id at index 1.
      for (int i = 0; i < ids.length; i++) ids[i] = ((int[]) ((Object[]) q.elementAt(i))[0])[1];
      return ids;
   }

   /** Moves to the row with this id in the open in-game menu and selects it. */
   public static void choose(int id) {
      M m = midlet();
      int[] ids = rows();
      int target = 0;
      while (ids[target] != id) target++;
      // Bounded by the row count, so a cursor that stops moving ends the loop and the assert below
      // fails.
      for (int i = 0; i < ids.length && (Integer) field(m, "cursorRow") != target; i++) {
         // Key -2 moves down and -1 moves up.
         hold((Integer) field(m, "cursorRow") < target ? -2 : -1);
      }
      org.junit.Assert.assertEquals(id, field(m, "highlightId"));
      // The action either closes the menu or installs a new row vector; the identity check catches
      // both.
      Object shown = field(m, "menuRows");
      holdUntil(-5, () -> !m.menuOpen || field(m, "menuRows") != shown);
      // the run loop clears menuOpen before it runs the row's action
      awaitFrames(2);
   }

   /** From a game: opens the pause menu, quits and confirms, and waits for the main menu. */
   public static void quitToMainMenu() {
      holdUntil(-7, () -> midlet().menuOpen && menu() == 0);
      choose(0);
      awaitMenu(14);
      choose(10);
      waitFor(() -> MenuCanvas.state == 3, 5000);
   }

   /** Calls the declared method of target with this name and number of arguments. */
   public static Object invoke(Object target, String name, Object... args) throws Exception {
      // Only methods declared on the runtime class are searched. The first one with a matching
      // name and argument count wins.
      for (Method k : target.getClass().getDeclaredMethods()) {
         if (k.getName().equals(name) && k.getParameterCount() == args.length) {
            k.setAccessible(true);
            return k.invoke(target, args);
         }
      }
      throw new IllegalArgumentException(name);
   }

   private static void call(Object target, String name, int arg) {
      // Walks up the superclasses, so Canvas methods that are not overridden are also found.
      for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
         Method m;
         try { m = k.getDeclaredMethod(name, int.class); } catch (NoSuchMethodException e) { continue; }
         m.setAccessible(true);
         // Unwraps the reflection wrapper so that the test sees the game's own exception.
         try { m.invoke(target, arg); return; } catch (InvocationTargetException e) {
            if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
            if (e.getCause() instanceof Error) throw (Error) e.getCause();
            throw new RuntimeException(e.getCause());
         } catch (IllegalAccessException e) { throw new RuntimeException(e); }
      }
      throw new IllegalArgumentException(name);
   }

   /** Polls every 10 ms; throws AssertionError after timeoutMs. */
   public static void waitFor(Condition c, long timeoutMs) {
      long end = System.currentTimeMillis() + timeoutMs;
      Exception last = null;
      while (System.currentTimeMillis() < end) {
         try { if (c.ok()) return; } catch (Exception e) { last = e; }
         // An interrupt stops the polling and fails at once.
         try { Thread.sleep(10); } catch (InterruptedException e) { break; }
      }
      AssertionError err = new AssertionError("condition not met within " + timeoutMs + " ms");
      if (last != null) err.initCause(last);
      throw err;
   }

   public static Object field(Object target, String name) { return get(target.getClass(), target, name); }
   public static Object staticField(Class<?> c, String name) { return get(c, null, name); }
   public static void set(Object target, String name, Object value) { put(target.getClass(), target, name, value); }
   public static void setStatic(Class<?> c, String name, Object value) { put(c, null, name, value); }

   private static Field find(Class<?> c, String name) {
      // The subclass is searched first, so its field hides a superclass field with the same name.
      for (Class<?> k = c; k != null; k = k.getSuperclass())
         for (Field f : k.getDeclaredFields())
            if (f.getName().equals(name)) { f.setAccessible(true); return f; }
      throw new IllegalArgumentException(c.getName() + "." + name);
   }

   private static Object get(Class<?> c, Object target, String name) {
      try { return find(c, name).get(target); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
   }

   private static void put(Class<?> c, Object target, String name, Object value) {
      try { find(c, name).set(target, value); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
   }
}
