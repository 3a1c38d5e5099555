/*
 * Checks the app's start and its main menu: registering a first home zip, refusing a bad one,
 * fetching the brand once and keeping it, showing the server's notice, skipping registration on
 * later starts, and the Help, About, Exit and Radar & Maps items. Tests count requests by their
 * "req" parameter and compare state read by reflection, such as the brand name and the title bar's
 * image, with what the server recorded. The Exit test also scans the JVM's threads, so it can tell
 * that the navigator's worker loop ends along with the MIDlet.
 */
package phone;

import static org.junit.Assert.*;

import harness.Emulator;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** The start: registration, brand, notice, the main menu and its Help, About, Exit and Radar & Maps. */
public class StartTest extends AppTest {

    /**
     * Counts every recorded request whose "req" parameter equals kind. Before-and-after counts
     * show whether a step sent one.
     */
    private int count(String kind) {
        int n = 0;
        for (Map<String, String> r : server.requests()) if (kind.equals(r.get("req"))) n++;
        return n;
    }

    @Test
    public void firstStartRegistersTheZipAndShowsTheMainMenu() {
        register(null, "78705");
        assertEquals("78705", lastRequest("reg").get("dzip"));
        // The theme request goes to the same path as the registration.
        assertEquals(lastRequest("reg").get("_path"), lastRequest("theme").get("_path"));
        String menu = text();
        int at = -1;
        for (String item : new String[] {"Radar & Maps", "Forecast", "Severe Weather", "Manage Locations", "Help", "About"}) {
            // Each item is searched for after the previous item's position. A missing item gives
            // -1 and an item out of order gives an earlier index, so either one fails.
            assertTrue(item + " after the one before in\n" + menu, menu.indexOf(item, at + 1) > at);
            at = menu.indexOf(item, at + 1);
        }
        Object titleBar = get(canvas(), "titleBar");
        // The title bar shows the very header image the theme skin holds.
        assertSame(get(getStatic("entities.ThemeSkin", "instance"), "headerImage"), get(titleBar, "image"));
    }

    @Test
    public void aZipOfOtherThanFiveDigitsGetsTheFormsMessageAndNoRequest() {
        // A fresh emulator with no stored account, so the start shows the home location form.
        emu = Emulator.start(null);
        waitFor("Home location:");
        int before = count("reg");
        keys("7870");
        emu.gameKey(Canvas.FIRE);
        waitFor("Enter a 5-digit zipcode");
        assertEquals(before, count("reg"));
    }

    @Test
    public void theBrandIsFetchedOnceStoredAndReadBackOnTheNextStart() {
        int before = count("brand");
        register(null, "78705");
        // The brand name is loaded in the background, so the test polls for up to five seconds.
        assertTrue(emu.until(() -> "Forecast Plus".equals(getStatic("entities.AppSettings", "brandName")), 5000));
        int brands = count("brand");
        assertEquals(before + 1, brands);
        emu.restart();
        waitFor("Radar & Maps");
        settle();
        assertEquals("Forecast Plus", getStatic("entities.AppSettings", "brandName"));
        // No new brand request after the restart, so the name was read back from storage.
        assertEquals(brands, count("brand"));
    }

    @Test
    public void theServersNoticeShowsOverTheMenu() {
        register(null, "78705");
        // The notice is keyed by the code the theme request sent and is shown on the next start.
        server.setNotice(lastRequest("theme").get("code"), "Storm spotters meet tonight.");
        emu.restart();
        waitFor("Storm spotters meet tonight.");
    }

    @Test
    public void aSecondStartSkipsRegistrationAndLoadsTheStoredLocation() {
        register(null, "78705");
        int registrations = count("reg");
        emu.restart();
        waitFor("Radar & Maps");
        assertEquals(registrations, count("reg"));
        Object session = call(appClass("entities.SaveData"), "getInstance");
        // The restored session's current name equals the hoid sent with the theme request.
        assertEquals(get(session, "currentName"), lastRequest("theme").get("hoid"));
    }

    @Test
    public void helpAndAboutShowTheirDialogsAndBackReturnsToTheMenu() {
        register(null, "78705");
        select("Help");
        waitFor("brings you up to the minute");
        emu.command("Back");
        waitFor("Radar & Maps");
        select("About");
        waitFor("Version 5.0");
        assertTrue(text().contains("Copyright"));
        emu.command("Back");
        waitFor("Radar & Maps");
    }

    @Test
    public void exitAsksFirstNoReturnsAndYesEndsTheMidlet() {
        // Taken before this test's emulator starts, so workers still alive from earlier tests are
        // excluded from the final check.
        Set<Thread> earlier = navigatorThreads();
        register(null, "78705");
        emu.command("Exit");
        waitFor("Exit?");
        select("No");
        waitFor("Radar & Maps");
        assertFalse(emu.destroyed());
        assertFalse(emu.commands().contains("Back")); // the main menu has none
        emu.command("Exit");
        select("Yes"); // the middle button: its release never reaches the ended MIDlet
        assertTrue(emu.destroyed());
        Object repeater = getStatic("ui.KeyRepeater", "instance");
        // The key repeater must not report a held key within a second after the MIDlet ends.
        assertFalse(emu.until(() -> (Boolean) call(repeater, "isKeyHeld"), 1000));
        // Passes once every navigator worker left is one that already existed before this test,
        // that is, once this app's worker has stopped.
        assertTrue("the navigator's worker ends", emu.until(() -> earlier.containsAll(navigatorThreads()), 2000));
    }

    /** The threads running a navigator's worker loop. */
    private static Set<Thread> navigatorThreads() {
        Set<Thread> found = new HashSet<>();
        // A thread counts if any frame of its current stack is phone.Navigator.run.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement f : t.getValue()) if (f.getClassName().equals("phone.Navigator") && f.getMethodName().equals("run")) found.add(t.getKey());
        }
        return found;
    }

    @Test
    public void radarAndMapsOpensItsMenuAndBackReturns() {
        register(null, "78705");
        select("Radar & Maps");
        waitFor("Weather Map");
        assertTrue(text().contains("Infrared Clouds"));
        emu.command("Back");
        waitFor("About");
    }
}
