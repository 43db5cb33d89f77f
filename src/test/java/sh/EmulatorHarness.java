package sh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import javax.microedition.lcdui.Canvas;

/**
 * Runs the real MIDlet sh.M inside MicroEmulator's headless mode, in the test's JVM.
 * Headless.main returns once startApp has run; it is still called on a daemon thread so
 * that a hanging startApp fails a waitFor instead of the whole run. Record stores are kept
 * in memory ("--rms memory") and survive restart(); pass "--rms", "file" to start() for
 * stores on disk under user.home/.microemulator. Each test class gets its own JVM (see pom).
 */
public final class EmulatorHarness {
   public interface Condition { boolean ok() throws Exception; }

   private EmulatorHarness() {}

   /** Starts sh.M; extra are Headless options (e.g. "--rms", "file"). Returns the MIDlet. */
   public static M start(String... extra) {
      final List<String> args = new ArrayList<String>(Arrays.asList("--usesystemclassloader"));
      args.addAll(Arrays.asList(extra));
      args.add("sh.M");
      setStatic(M.class, "instance", null);
      Thread t = new Thread(new Runnable() {
         public void run() {
            org.microemu.app.Headless.main(args.toArray(new String[0]));
         }
      }, "headless-start");
      t.setDaemon(true);
      t.start();
      return awaitMidlet();
   }

   /** Starts sh.M with the given application properties (read by MIDlet.getAppProperty). */
   public static M startWithProperties(Map<String, String> props, String... extra) throws Exception {
      File jad = File.createTempFile("props", ".jad");
      jad.deleteOnExit();
      Writer w = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8");
      try {
         for (Map.Entry<String, String> e : props.entrySet()) w.write(e.getKey() + ": " + e.getValue() + "\n");
      } finally {
         w.close();
      }
      List<String> args = new ArrayList<String>(Arrays.asList("--propertiesjad", jad.getPath()));
      args.addAll(Arrays.asList(extra));
      return start(args.toArray(new String[0]));
   }

   /** Destroys the running MIDlet (destroyApp(true)) and starts a new sh.M in the same emulator,
    * as the phone's launcher would; record stores and application properties are kept.
    * Static fields of game classes are NOT reset (same class loader). */
   public static M restart() throws Exception {
      Class<?> common = Class.forName("org.microemu.app.Common");
      Object emulator = staticField(common, "instance");
      setStatic(M.class, "instance", null);
      Method init = common.getMethod("initMIDlet", boolean.class);
      init.invoke(emulator, true);
      return awaitMidlet();
   }

   private static M awaitMidlet() {
      waitFor(new Condition() {
         public boolean ok() { return midlet() != null && field(midlet(), "canvas") != null; }
      }, 10000);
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

   private static void call(Object target, String name, int arg) {
      for (Class<?> k = target.getClass(); k != null; k = k.getSuperclass()) {
         try {
            Method m = k.getDeclaredMethod(name, int.class);
            m.setAccessible(true);
            m.invoke(target, arg);
            return;
         } catch (NoSuchMethodException e) {
            // look in the superclass
         } catch (Exception e) {
            throw new RuntimeException(name + "(" + arg + ")", e);
         }
      }
      throw new IllegalArgumentException(name);
   }

   /** Polls every 10 ms; throws AssertionError after timeoutMs. */
   public static void waitFor(Condition c, long timeoutMs) {
      long end = System.currentTimeMillis() + timeoutMs;
      Exception last = null;
      while (System.currentTimeMillis() < end) {
         try {
            if (c.ok()) return;
         } catch (Exception e) {
            last = e;
         }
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
      for (Class<?> k = c; k != null; k = k.getSuperclass()) {
         try {
            Field f = k.getDeclaredField(name);
            f.setAccessible(true);
            return f;
         } catch (NoSuchFieldException e) {
            // look in the superclass
         }
      }
      throw new IllegalArgumentException(c.getName() + "." + name);
   }

   private static Object get(Class<?> c, Object target, String name) {
      try { return find(c, name).get(target); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
   }

   private static void put(Class<?> c, Object target, String name, Object value) {
      try { find(c, name).set(target, value); } catch (IllegalAccessException e) { throw new RuntimeException(e); }
   }
}
