package harness;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.*;
import javax.microedition.midlet.*;
import org.microemu.*;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.*;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.*;
import org.microemu.device.ui.*;
import org.microemu.log.*;
import org.microemu.util.*;

/**
 * Runs phone.MyCastMidlet in this JVM in MicroEmulator 2.0.4, headless, on its default device (screen 176x220,
 * Canvas 176x176 unless full screen). As a phone restarts its VM, each start()/restart() loads the app's packages
 * (phone, ui, util, entities) and resources afresh from its classes dir in a new loader(), so no static survives and
 * tests reach app objects by reflection only; the rest (javax.microedition, org.microemu, tests) is the classpath's.
 * stop() ends the threads the start made (they inherit loader() as context loader). RMS is in memory: kept by
 * restart(), emptied by wipe(), fresh for each start(). App properties come from a JAD:
 * src/main/jad/PocketForecastPlus.jad (or defaults) overridden by start()'s map (null value = remove).
 * Input goes through the emulator's J2SEInputMethod on its event thread, then waits for idle. Key codes: UP -1,
 * DOWN -2, LEFT -3, RIGHT -4, FIRE -5, soft keys -6/-7 (on a Canvas with Commands they fire the Command shown,
 * "Menu" when more than 2), '0'-'9', '*', '#'. paint() runs into screen(). Uncaught exceptions (paint, event
 * thread, other threads) and MicroEmulator errors are rethrown by the next waitIdle(). One MIDlet per JVM at a time.
 */
public final class Emulator {
    /**
     * Loaded by name through each start's loader, never by this class's own, so every start gets
     * fresh statics.
     */
    static final String MIDLET = "phone.MyCastMidlet";
    /**
     * One input method for all starts; the emulator reaches it through CTX, and key(), type() and
     * pointer() drive it.
     */
    static final J2SEInputMethod IM = new J2SEInputMethod();
    /**
     * Last uncaught error from any thread or the MicroEmulator log. It is volatile because other
     * threads set it. check() reports it and clears it.
     */
    static volatile Throwable err;
    /**
     * The running Emulator, so that restart() can stop it first.
     */
    static Emulator cur;
    /**
     * Screen buffer made by the first paint at full device size, then kept and drawn over by later
     * starts.
     */
    static J2SEMutableImage img;
    /**
     * Private members of Displayable, Display, EventDispatcher, MIDlet and Common, made accessible
     * in the static block.
     */
    static final Method PAINT, START;
    static final Field QUEUE, HEAD, DESTROYED, JAD;
    static final URL APP; // the app's classes dir
    /**
     * Replaced by every restart(); stop() picks the app's threads by it.
     */
    static volatile ClassLoader loader;
    /**
     * Paints into img through paint() instead of a window.
     */
    static final EmulatorContext CTX = new EmulatorContext() {
        final DeviceDisplay display = new J2SEDeviceDisplay(this);
        final FontManager fonts = new J2SEFontManager();
        final DisplayComponent screen = new DisplayComponent() {
            public void addDisplayRepaintListener(DisplayRepaintListener l) { }
            public void removeDisplayRepaintListener(DisplayRepaintListener l) { }
            public MutableImage getDisplayImage() { return img; }
            public void repaintRequest(int x, int y, int w, int h) { paint(x, y, w, h); }
        };
        public DisplayComponent getDisplayComponent() { return screen; }
        public InputMethod getDeviceInputMethod() { return IM; }
        public DeviceDisplay getDeviceDisplay() { return display; }
        public FontManager getDeviceFontManager() { return fonts; }
        // Resolved through the MIDlet's class, so by its loader, which looks in the app's classes
        // dir before the parent.
        public InputStream getResourceAsStream(String n) { return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(n); }
        public boolean platformRequest(String url) { return false; }
    };

    static {
        try {
            PAINT = Displayable.class.getDeclaredMethod("paint", Graphics.class);
            QUEUE = Display.class.getDeclaredField("eventDispatcher");
            HEAD = EventDispatcher.class.getDeclaredField("head");
            DESTROYED = MIDlet.class.getDeclaredField("destroyed");
            START = Common.class.getDeclaredMethod("startMidlet", Class.class, MIDletAccess.class);
            JAD = Common.class.getDeclaredField("jad");
            // The classes dir is the URL of the MIDlet's class file less its path, e.g.
            // file:/p/classes/phone/MyCastMidlet.class gives file:/p/classes/.
            String c = MIDLET.replace('.', '/') + ".class", u = Emulator.class.getClassLoader().getResource(c).toString();
            APP = new URL(u.substring(0, u.length() - c.length()));
        } catch (ReflectiveOperationException | MalformedURLException e) {
            throw new ExceptionInInitializerError(e);
        }
        AccessibleObject.setAccessible(new AccessibleObject[] {PAINT, QUEUE, HEAD, DESTROYED, START, JAD}, true);
        // ThreadDeath comes from stop() ending the app's threads, so it is not recorded.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> { if (!(e instanceof ThreadDeath)) { e.printStackTrace(); err = e; } });
        // MicroEmulator logs the errors it catches; turning them into err makes the next
        // waitIdle() fail.
        Logger.addAppender(e -> { if (e.getLevel() == LoggingEvent.ERROR) err = new Exception(e.getMessage(), e.getThrowable()); });
    }

    final Map<String, String> props;
    /**
     * restart() keeps this record store; wipe() replaces it.
     */
    RecordStoreManager rms = new MemoryRecordStoreManager();
    MIDlet midlet;
    MIDletAccess access;
    /**
     * Time of the last key press. waitIdle() waits until 80 ms after it, so the emulator's release
     * 50 ms later has run.
     */
    volatile long keyAt;
    /**
     * The event thread, recorded from inside a callSerially; joined once the MIDlet is destroyed.
     */
    volatile Thread events;

    /**
     * A null map means the JAD as read, with no overrides.
     */
    Emulator(Map<String, String> props) { this.props = props == null ? new HashMap<>() : props; }

    /** Starts the MIDlet with these JAD properties and an empty record store (stops any running one). */
    public static Emulator start(Map<String, String> jadProps) { return new Emulator(jadProps).restart(); }

    /** Stops the running MIDlet, if any, and starts a new instance on this record store. */
    public Emulator restart() {
        // Only one MIDlet per JVM, since MIDletBridge is reached statically.
        if (cur != null) cur.stop();
        cur = this;
        // An error left over from an earlier run must not fail this start.
        err = null;
        ClassLoader l = loader = new URLClassLoader(new URL[] {APP}, Emulator.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // The app's packages are loaded child-first from APP even though the parent
                // classpath has them too, so their statics start fresh.
                if (!n.matches("(phone|ui|util|entities)\\..*")) return super.loadClass(n, resolve);
                // Same lock and cache check as ClassLoader.loadClass, so two threads never define
                // one class twice.
                synchronized (getClassLoadingLock(n)) {
                    Class<?> k = findLoadedClass(n);
                    return k != null ? k : findClass(n);
                }
            }

            @Override
            public URL getResource(String n) {
                // The app's resources also come from its own dir first.
                URL u = findResource(n);
                return u != null ? u : super.getResource(n);
            }
        };
        Common c = new Common(CTX);
        c.setRecordStoreManager(rms);
        c.initParams(new ArrayList<>(), new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        Thread t = Thread.currentThread();
        ClassLoader old = t.getContextClassLoader();
        t.setContextClassLoader(l); // inherited by the threads the MIDlet (and its Display) start
        try { // Common.initMIDlet(true) with our class: startApp() runs on this thread
            JadProperties p = new JadProperties();
            p.read(new ByteArrayInputStream(jad()));
            JAD.set(c, p);
            START.invoke(c, l.loadClass(MIDLET), MIDletBridge.getMIDletAccess());
        } catch (InvocationTargetException e) {
            err = e.getCause();
        } catch (ReflectiveOperationException | IOException e) {
            // Reflection or JAD read failures are not the app's, so they fail at once.
            throw new AssertionError(e);
        } finally {
            // Restored so later threads of the test do not inherit the app's loader.
            t.setContextClassLoader(old);
        }
        midlet = MIDletBridge.getCurrentMIDlet();
        // A start that failed leaves no MIDlet, or another class such as the launcher; err is
        // attached as the cause.
        if (midlet == null || !midlet.getClass().getName().equals(MIDLET)) throw new AssertionError("MIDlet did not start", err);
        access = MIDletBridge.getMIDletAccess(midlet);
        // Returns only once the events that startApp() queued are handled.
        waitIdle();
        return this;
    }

    /** Stops the MIDlet and empties the record store for the next restart(). */
    public Emulator wipe() {
        stop();
        rms = new MemoryRecordStoreManager();
        return this;
    }

    /** Calls destroyApp(true) unless the MIDlet exited, and ends its display's threads. */
    public void stop() {
        // Only the running Emulator stops; calling this again, or on an older instance, does
        // nothing.
        if (cur != this) return;
        cur = null;
        MIDletAccess a = MIDletBridge.getMIDletAccess(); // the MIDlet, or the emulator's launcher after an exit
        try {
            if (a != null) a.destroyApp(true);
        } catch (MIDletStateChangeException e) {
            // unconditional
        }
        MIDletBridge.clear();
        java.util.List<Thread> ts = new ArrayList<>(); // as the phone's VM would end
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            Class<?> k = t.getClass(); // not the JDK's own (AWT image fetchers...)
            // Only threads with the app's context loader that are plain Threads, Timer threads or
            // of app classes; the calling thread is never stopped.
            if (t != Thread.currentThread() && t.getContextClassLoader() == loader
                    && (k == Thread.class || k.getName().equals("java.util.TimerThread") || k.getClassLoader() == loader)) ts.add(t);
        }
        for (Thread t : ts) {
            try {
                t.stop(); // ThreadDeath: not an error for the handler
                // Waits up to 1 s for each thread, so a thread that catches ThreadDeath cannot
                // hang the test.
                t.join(1000);
            } catch (UnsupportedOperationException | InterruptedException e) { // Java 20+ has no stop()
                // Interrupting is the only way left; a thread that ignores it keeps running.
                t.interrupt();
            }
        }
    }

    /** The class loader of the app in the last start(). */
    public static ClassLoader loader() { return loader; }

    /** True once the MIDlet called notifyDestroyed(). */
    public boolean destroyed() {
        try {
            return DESTROYED.getBoolean(midlet);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    public MIDlet midlet() { return midlet; }

    /** Display.getCurrent() of the MIDlet; null once destroyed. */
    public Displayable current() {
        DisplayAccess d = access.getDisplayAccess();
        return d == null ? null : d.getCurrent();
    }

    /** Labels of the Commands on current(). */
    public java.util.List<String> commands() {
        java.util.List<String> l = new ArrayList<>();
        for (Object o : da().getCurrentUI().getCommandsUI()) l.add(((CommandUI) o).getCommand().getLabel());
        return l;
    }

    /** Fires the Command with this label on current(), on the event thread. */
    public void command(String label) {
        DisplayAccess d = da();
        // Taken now, so the command fires for the screen it was found on, even if the current
        // screen changes before the event runs.
        Displayable s = d.getCurrent();
        for (Object o : d.getCurrentUI().getCommandsUI()) {
            Command c = ((CommandUI) o).getCommand();
            if (label.equals(c.getLabel())) {
                on(() -> d.commandAction(c, s));
                return;
            }
        }
        // Lists the labels that exist, to make a wrong label obvious.
        throw new IllegalArgumentException("no command " + label + " in " + commands());
    }

    /** Presses and releases the device key with this code; the release comes 50 ms later, as in the emulator. */
    public void key(int code) {
        J2SEButton b = null;
        // The last button with this code wins. With none, raw press and release events go straight
        // to the Display.
        for (Object o : DeviceFactory.getDevice().getButtons()) if (((J2SEButton) o).getKeyCode() == code) b = (J2SEButton) o;
        J2SEButton k = b;
        on(() -> {
            // Set on the event thread just before the press, so the 80 ms wait counts from the
            // real press.
            keyAt = System.currentTimeMillis();
            if (k == null) {
                da().keyPressed(code);
                da().keyReleased(code);
            } else {
                IM.buttonPressed(k, '\0');
                IM.buttonReleased(k, '\0');
            }
        });
    }

    /** key() for a Canvas game action (Canvas.UP, Canvas.FIRE, ...). */
    public void gameKey(int gameAction) { key(IM.getKeyCode(gameAction)); }

    /** Enters text at the caret of the shown TextBox / focused TextField, as the emulator's paste does. */
    public void type(String text) { on(() -> IM.clipboardPaste(text)); }

    /** Pointer pressed at (x,y), dragged through the following points, released at the last (Displayable coordinates). */
    public void pointer(int... xy) {
        // xy holds x,y pairs and needs an even length of at least 2; each step is its own event,
        // handled before the next. For example, pointer(10,20, 30,40) presses at (10,20), drags to
        // (30,40) and releases there.
        int n = xy.length;
        on(() -> IM.pointerPressed(xy[0], xy[1]));
        for (int i = 2; i < n; i += 2) {
            int j = i;
            on(() -> IM.pointerDragged(xy[j], xy[j + 1]));
        }
        on(() -> IM.pointerReleased(xy[n - 2], xy[n - 1]));
    }

    /** The device screen as last painted (176x220, soft key labels included unless full screen). */
    public BufferedImage screen() { return (BufferedImage) img.getImage(); }

    /** Waits until the event queue is empty (also the key release timer), then rethrows any recorded error. */
    public void waitIdle() {
        // Allows 10 s for the queue to empty, counted from this call.
        for (long end = System.currentTimeMillis() + 10000;;) {
            check();
            DisplayAccess d = access.getDisplayAccess();
            if (d == null) { // destroyed: notifyDestroyed() starts the emulator's launcher on the event thread
                try {
                    // Waits up to 10 s for the event thread to finish the launcher's start. This
                    // is skipped if no check ever ran on that thread.
                    if (events != null) events.join(10000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                check();
                return;
            }
            // The check runs on the event thread itself, and the array carries its answer back.
            boolean[] idle = {false};
            CountDownLatch done = new CountDownLatch(1);
            d.getDisplay().callSerially(() -> {
                events = Thread.currentThread();
                try {
                    Object q = QUEUE.get(d.getDisplay());
                    synchronized (q) {
                        // A null head means nothing is queued behind this check.
                        idle[0] = HEAD.get(q) == null;
                    }
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
                done.countDown();
            });
            try {
                // Idle only if all three hold: the check ran within 200 ms, nothing was queued
                // behind it, and more than 80 ms have passed since the last press.
                if (done.await(200, TimeUnit.MILLISECONDS) && idle[0] && System.currentTimeMillis() > keyAt + 80) {
                    check();
                    return;
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // The event thread's stack shows where it is stuck.
            if (System.currentTimeMillis() > end) throw new AssertionError("event thread busy or dead" + (events == null ? "" : " at " + Arrays.toString(events.getStackTrace())), err);
            // Sleeps until just past keyAt + 80, at least 1 ms. A press 30 ms ago sleeps 51 ms.
            sleep(Math.max(1, keyAt + 81 - System.currentTimeMillis()));
        }
    }

    /** Polls the condition (waitIdle() in between) for up to ms milliseconds; returns its last value. */
    public boolean until(BooleanSupplier c, long ms) {
        // The condition is polled every 20 ms. Once ms have passed with it still false, this
        // returns false. With ms 0 the condition is still tested once.
        for (long end = System.currentTimeMillis() + ms; !c.getAsBoolean(); sleep(20)) {
            if (System.currentTimeMillis() > end) return false;
            waitIdle();
        }
        return true;
    }

    DisplayAccess da() {
        DisplayAccess d = access.getDisplayAccess();
        if (d == null) throw new IllegalStateException("MIDlet destroyed or without Display");
        return d;
    }

    void on(Runnable r) {
        // Any Throwable is kept for waitIdle(), so the test fails and the event thread keeps
        // running.
        da().getDisplay().callSerially(() -> {
            try {
                r.run();
            } catch (Throwable t) {
                err = t;
            }
        });
        waitIdle();
    }

    static void check() {
        Throwable t = err;
        // Cleared before throwing, so one error fails only one wait.
        err = null;
        if (t != null) throw new AssertionError("error in MIDlet/emulator: " + t, t);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** MicroEmulator's J2SEDeviceDisplay.paintDisplayable without its catch-all around paint(). */
    static void paint(int x, int y, int w, int h) {
        MIDletAccess a = MIDletBridge.getMIDletAccess();
        DisplayAccess d = a == null ? null : a.getDisplayAccess();
        Displayable s = d == null ? null : d.getCurrent();
        if (s == null) return;
        J2SEDeviceDisplay dd = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        // Full device size, 176x220 on the default device, made once and kept across starts.
        if (img == null) img = new J2SEMutableImage(dd.getFullWidth(), dd.getFullHeight());
        Graphics2D g = (Graphics2D) img.getImage().getGraphics();
        // The device controls are drawn only outside full-screen mode.
        if (!dd.isFullScreenMode()) dd.paintControls(g);
        Rectangle p = dd.getDisplayPaintable();
        // A full-screen Canvas covers the whole screen; anything else is offset into the paintable
        // area.
        if (!(s instanceof Canvas && s.getWidth() == dd.getFullWidth() && s.getHeight() == dd.getFullHeight())) g.translate(p.x, p.y);
        // The clip is in Displayable coordinates because the translation comes first.
        g.setClip(x, y, w, h);
        try {
            PAINT.invoke(s, new J2SEDisplayGraphics(g, img));
        } catch (InvocationTargetException e) {
            // A paint exception is kept for waitIdle() instead of being swallowed.
            err = e.getCause();
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The file's "name: value" lines, or built-in values when it is absent, then props on top; a
     * null value removes its key.
     */
    byte[] jad() {
        Map<String, String> m = new LinkedHashMap<>();
        try {
            Path base = Paths.get("src/main/jad/PocketForecastPlus.jad");
            if (Files.exists(base)) {
                for (String l : Files.readAllLines(base)) {
                    int i = l.indexOf(':');
                    // Split at the first colon, so values may hold colons. Lines with no colon, or
                    // one that starts with a colon, are skipped.
                    if (i > 0) m.put(l.substring(0, i).trim(), l.substring(i + 1).trim());
                }
            } else {
                m.put("MIDlet-1", "Pocket Forecast Plus,," + MIDLET);
                m.put("MIDlet-Name", "Pocket Forecast Plus");
                m.put("MIDlet-Version", "5.0");
                m.put("MIDlet-Vendor", "Sample Software");
            }
            props.forEach((k, v) -> { if (v == null) m.remove(k); else m.put(k, v); });
            // Values wrap every 60 characters, so a 130-character value becomes lines of 60, 60
            // and 10.
            StringBuilder b = new StringBuilder();
            // MicroEmulator reads the JAD as a java.util.jar.Manifest: lines of at most 512 bytes, continued by " "
            m.forEach((k, v) -> b.append(k).append(": ").append(v.replaceAll("(.{60})(?=.)", "$1\n ")).append('\n'));
            return b.toString().getBytes("UTF-8");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}
