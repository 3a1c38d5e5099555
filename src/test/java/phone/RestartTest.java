package phone;

import static org.junit.Assert.*;

import harness.Emulator;
import org.junit.Test;

/** A restart is a new VM: fresh app classes and threads, the same record stores. */
public class RestartTest extends AppTest {
    @Test
    public void secondStartReadsTheStoreAndNothingElse() {
        register(null, "78701");
        ClassLoader first = Emulator.loader();
        Object name = getStatic("entities.AppSettings", "appName");
        setStatic("entities.AppSettings", "appName", "changed");
        emu.restart();
        assertEquals(name, getStatic("entities.AppSettings", "appName"));
        for (Thread t : Thread.getAllStackTraces().keySet()) { // the JDK's own (AWT image fetchers) may linger
            assertFalse(t.getName(), t.getContextClassLoader() == first && !t.getClass().getName().startsWith("sun."));
        }
        waitFor("Radar & Maps");
        assertFalse(text().contains("Home location:"));
        emu.wipe().restart();
        waitFor("Home location:");
    }
}
