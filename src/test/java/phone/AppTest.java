package phone;

import harness.Emulator;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubserver.ForecastServer;
import ui.Panel;
import ui.Widget;
import util.StringTable;

/** Base of the tests: the replacement server, the real MIDlet in MicroEmulator, and what its screens hold. */
public abstract class AppTest {
    protected static ForecastServer server;
    protected Emulator emu;

    @BeforeClass
    public static void startServer() throws Exception {
        server = ForecastServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void stopApp() {
        if (emu != null) emu.stop();
    }

    protected MainCanvas canvas() {
        return (MainCanvas) emu.current();
    }

    /** The screen or popup on top. */
    protected Panel top() {
        return canvas().getCurrentScreen();
    }

    /** The texts the top screen holds. */
    protected String text() {
        return text(top());
    }

    /** Every text reachable from this widget: its strings, its children's and its content's. */
    protected static String text(Object root) {
        StringBuilder b = new StringBuilder();
        collect(root, b, Collections.newSetFromMap(new IdentityHashMap<>()));
        return b.toString();
    }

    private static void collect(Object o, StringBuilder b, Set<Object> seen) {
        if (o == null || !seen.add(o)) return;
        if (o instanceof String) {
            b.append(o).append('\n');
        } else if (o instanceof String[]) {
            for (String s : (String[]) o) collect(s, b, seen);
        } else if (o instanceof StringTable) {
            StringTable t = (StringTable) o;
            for (int i = 0; i < t.getCount(); i++) collect(t.getValue(i), b, seen);
        } else if (o instanceof Vector) {
            for (Object e : (Vector<?>) o) collect(e, b, seen);
        } else if (o instanceof Widget) {
            for (Class<?> c = o.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("parent")) continue;
                    Class<?> t = f.getType();
                    if (t == String.class || t == String[].class || t == StringTable.class || t == Vector.class
                            || Widget.class.isAssignableFrom(t)) {
                        try {
                            f.setAccessible(true);
                            collect(f.get(o), b, seen);
                        } catch (IllegalAccessException e) {
                            throw new AssertionError(e);
                        }
                    }
                }
            }
        }
    }

    /** Waits until the top screen holds this text. */
    protected void waitFor(String expected) {
        if (!emu.until(() -> emu.current() instanceof MainCanvas && top() != null && text().contains(expected), 15000)) {
            throw new AssertionError("no \"" + expected + "\" on screen; it holds:\n" + (top() == null ? null : text()));
        }
    }

    protected void keys(String digits) {
        for (char c : digits.toCharArray()) emu.key(c);
    }
}
