package phone;

import harness.Emulator;

import java.lang.reflect.*;
import java.util.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.ForecastServer;
import javax.microedition.lcdui.Canvas;

/**
 * Base of the tests: the replacement server, the real MIDlet in MicroEmulator, and what its screens hold. The app's
 * classes are loaded afresh by each start (see Emulator), so tests see app objects as Object and use call()/get().
 */
public abstract class AppTest {
    /**
     * Shared by the whole test class; every test's app reaches it as its HTTP proxy.
     */
    protected static ForecastServer server;
    protected Emulator emu;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ForecastServer.start(0);
        // JVM-wide proxy settings send plain HTTP to the stub server; fetchReply() bypasses them
        // with NO_PROXY.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void stopApp() {
        // Ends the app's threads so they cannot run on into the next test.
        if (emu != null) emu.stop();
    }

    /** The current displayable (the app's phone.MainCanvas once started). */
    protected Object canvas() {
        return emu.current();
    }

    /** The screen or popup on top: the canvas's ui.Panel getCurrentScreen(). */
    protected Object top() {
        return call(canvas(), "getCurrentScreen");
    }

    /** The texts the top screen holds. */
    protected String text() {
        return text(top());
    }

    /** Every text reachable from this widget: its strings, its children's and its content's. */
    protected static String text(Object root) {
        StringBuilder b = new StringBuilder();
        // Visited by identity, so cycles end and each object is read once; a String object held
        // twice appears once.
        collect(root, b, Collections.newSetFromMap(new IdentityHashMap<>()));
        return b.toString();
    }

    private static void collect(Object o, StringBuilder b, Set<Object> seen) {
        if (o == null || !seen.add(o)) return;
        if (o instanceof String) {
            b.append(o).append('\n');
        } else if (o instanceof String[]) {
            for (String s : (String[]) o) collect(s, b, seen);
        } else if (is(o.getClass(), "util.StringTable")) {
            // The app's own classes are known only by name here, so they are read through
            // getCount/getValue by reflection.
            for (int i = 0, n = (Integer) call(o, "getCount"); i < n; i++) collect(call(o, "getValue", i), b, seen);
        } else if (o instanceof Vector) {
            // ArrayList<String> sizes = new ArrayList<>(widths.size());
            for (Object e : ((Vector<?>) o).toArray()) collect(e, b, seen); // a copy: the app may change it meanwhile
        } else if (is(o.getClass(), "ui.Widget")) {
            // Fields of every class up to Object. parent is skipped so the walk only goes down.
            for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    Class<?> t = f.getType();
                    if (!Modifier.isStatic(f.getModifiers()) && !f.getName().equals("parent") && (t == String.class
                            || t == String[].class || t == Vector.class || is(t, "util.StringTable") || is(t, "ui.Widget"))) {
                        collect(get(o, f.getName()), b, seen);
                    }
                }
            }
        }
    }

    /** True if this class or a superclass has this name. */
    protected static boolean is(Class<?> c, String name) {
        // Matched by name, because the app's classes live in a loader the test code cannot refer
        // to.
        for (; c != null; c = c.getSuperclass()) if (c.getName().equals(name)) return true;
        return false;
    }

    /** The app's class with this name, in the last start's loader. */
    protected static Class<?> appClass(String name) {
        try {
            // Initialized in that loader; a class not yet loaded there is loaded now.
            return Class.forName(name, true, Emulator.loader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls the method with this name and number of arguments (any access, superclasses too); a Class target = static. */
    protected static Object call(Object target, String method, Object... args) {
        Class<?> s = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = s; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                // Matched by name and argument count only, not by parameter types.
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    try {
                        m.setAccessible(true);
                        return m.invoke(target, args);
                    } catch (InvocationTargetException e) {
                        // Runtime exceptions pass through unchanged so tests can expect them;
                        // checked ones become AssertionErrors.
                        if (e.getCause() instanceof RuntimeException) throw (RuntimeException) e.getCause();
                        throw new AssertionError(method + " threw " + e.getCause(), e.getCause());
                    } catch (IllegalAccessException e) {
                        throw new AssertionError(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method + "/" + args.length + " in " + s);
    }

    /** The value of this field (any access, superclasses too) of the object, or static of the Class. */
    protected static Object get(Object target, String field) {
        try {
            return field(target, field).get(target);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    /** get()/set of a static field of this app class, in the last start's loader. */
    protected static Object getStatic(String className, String field) {
        return get(appClass(className), field);
    }

    protected static void setStatic(String className, String field, Object value) {
        try {
            // A static field, so the target is null.
            field(appClass(className), field).set(null, value);
        } catch (IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Object target, String name) {
        Class<?> s = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Class<?> c = s; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + s);
    }

    /** Waits until the top screen holds this text. */
    protected void waitFor(String expected) {
        // Counts only when MainCanvas shows a top screen. Runs of whitespace become one space, so
        // expected may span lines.
        if (!emu.until(() -> emu.current() != null && is(emu.current().getClass(), "phone.MainCanvas") && top() != null
                && text().replaceAll("\\s+", " ").contains(expected), 15000)) {
            throw new AssertionError("no \"" + expected + "\" on screen; it holds:\n"
                    + (emu.current() == null || top() == null ? emu.current() : text()));
        }
    }

    protected void keys(String digits) {
        // Each char is the key code itself, as for '0'-'9', '*' and '#'.
        for (char c : digits.toCharArray()) emu.key(c);
    }

    /** Moves down the focused list to the item ending with this label and presses FIRE. */
    protected void select(String label) {
        // Gives up after 30 moves down.
        for (int i = 0; i < 30; i++) {
            Object f = call(top(), "getFocused");
            // endsWith, since an item's text may start with more than the label.
            if (f != null && is(f.getClass(), "ui.OptionList") && ((String) call(f, "getSelectedItem")).endsWith(label)) {
                emu.gameKey(Canvas.FIRE);
                return;
            }
            emu.gameKey(Canvas.DOWN);
        }
        throw new AssertionError("no item " + label + " in:\n" + text());
    }

    /** First start with these JAD properties: registers the zip code and waits for the main menu. */
    protected void register(Map<String, String> jad, String zip) {
        emu = Emulator.start(jad);
        waitFor("Home location:");
        keys(zip);
        emu.gameKey(Canvas.FIRE);
        waitFor("Radar & Maps");
        settle();
    }

    /** Adds a location by zip through Manage Locations and waits for the main menu. */
    protected void addZip(String zip) {
        select("Manage Locations");
        select("Add New...");
        select("Zipcode");
        keys(zip);
        emu.gameKey(Canvas.FIRE);
        waitFor("Radar & Maps");
    }

    /** Waits until the app has no request queued or running (the brand download follows the start-up load). */
    protected void settle() {
        Object nav = get(canvas(), "navigator");
        java.util.function.BooleanSupplier idle = () -> ((java.util.Vector<?>) get(nav, "requestQueue")).isEmpty() && !(Boolean) call(nav, "hasProgressDialog");
        for (int i = 0; i < 30; i++) { // idle twice, 400 ms apart: a reply's handler may queue the next request
            // until(() -> false, 400) always returns false after about 400 ms of waitIdle()
            // polling, so it works as a pause between the two checks.
            if (emu.until(idle, 15000) && emu.until(() -> false, 400) == false && idle.getAsBoolean()) return;
        }
        throw new AssertionError("requests still running");
    }

    /** The parameters of the last request the server received with this req= or srv= value. */
    protected Map<String, String> lastRequest(String kind) {
        Map<String, String> found = null;
        for (Map<String, String> r : server.requests()) {
            // A later match replaces an earlier one; null if none matched.
            if (kind.equals(r.get("req")) || kind.equals(r.get("srv"))) found = r;
        }
        return found;
    }
}
