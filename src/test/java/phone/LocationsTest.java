/*
 * Tests adding, switching, renaming and deleting saved locations, the Locations item of a content
 * screen, the location limit, input checks and the carrier-location consent prompt. It drives the
 * emulator and checks the server's request log. Before each test, start and mark are both set to
 * the log size. count tallies requests since start, while answered moves mark past each request it
 * finds, so a test's answered calls must follow the order the app sends requests. type turns text
 * into multi-tap key presses, and addZip also waits for the aloc2 reply.
 */
package phone;

import static org.junit.Assert.*;

import java.util.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import stubserver.CarrierLocation;

/** Manage Locations (main menu and a content screen's Locations item) and the carrier-location variant. */
public class LocationsTest extends AppTest {
    /**
     * Index is the digit key: key 0 holds the space and key 1 punctuation. A letter's position in
     * its string is the number of extra presses, so 'c', at 2 in "abc", means key 2 pressed three
     * times.
     */
    private static final String[] LETTERS = {" ", ".,-'", "abc", "def", "ghi", "jkl", "mno", "pqrs", "tuv", "wxyz"};
    /**
     * Descriptor setting that makes the app ask for carrier-location consent at start-up.
     */
    private static final Map<String, String> LBS = Collections.singletonMap("DCI-HasSprintLbs", "true");
    private int start, mark;

    @Before
    public void mark() {
        start = mark = server.requests().size();
    }

    /** Multi-tap text entry: each letter's key pressed its position times, a pause between two letters on one key. */
    private void type(String text) {
        // Key of the previous letter; it starts at -1 so the first letter never waits.
        int last = -1;
        for (char c : text.toLowerCase().toCharArray()) {
            int k = 0;
            while (LETTERS[k].indexOf(c) < 0) k++;
            // Two letters on one key, as n and o on key 6 in "no wx", need a 1.1 s wait so the
            // first letter is committed. Without the wait the presses would cycle the same key.
            if (k == last) emu.until(() -> false, 1100);
            // '0' + k is the digit character. Position 0 still means one press.
            for (int i = 0; i <= LETTERS[k].indexOf(c); i++) emu.key('0' + k);
            last = k;
        }
    }

    /** Waits until the app sent a request of this kind (after the one last waited for) and its reply is in. */
    private Map<String, String> answered(String kind) {
        // A match counts only once the top screen exists and isn't a ProgressBar, taken as the
        // reply being in. mark then moves past it, so the next call skips it. The assertion fails
        // after 15 s.
        assertTrue("no reply to " + kind, emu.until(() -> {
            List<Map<String, String>> l = server.requests();
            for (int i = mark; i < l.size(); i++) {
                Object top = top();
                if (kind.equals(l.get(i).get("req")) && top != null && !is(top.getClass(), "phone.ProgressBar")) {
                    mark = i + 1;
                    return true;
                }
            }
            return false;
        }, 15000));
        // mark - 1 is the index of the request just found.
        return server.requests().get(mark - 1);
    }

    /** Waits until the top screen holds exactly this text. */
    private void shows(String expected) {
        // On timeout, assertEquals reports the text actually shown.
        if (!emu.until(() -> top() != null && text().equals(expected), 15000)) assertEquals(expected, text());
    }

    /** Requests of this kind in this test. */
    private int count(String kind) {
        List<Map<String, String>> l = server.requests();
        int n = 0;
        // Counts from start, not mark, so requests already consumed by answered still count.
        for (int i = start; i < l.size(); i++) if (kind.equals(l.get(i).get("req"))) n++;
        return n;
    }

    /** The current location's name, which content screens show as their title. */
    private String current() {
        return (String) call(getStatic("entities.SaveData", "instance"), "getCurrentValue");
    }

    @Override
    protected void addZip(String zip) {
        super.addZip(zip);
        // Every zip added in these tests waits for its aloc2 reply before going on.
        answered("aloc2");
    }

    @Test
    public void addByZipIsKeptAfterRestart() {
        register(null, "78705");
        addZip("80202");
        assertEquals("80202", lastRequest("aloc2").get("uloc"));
        assertEquals("South Cedarton, CO", current());
        // The restart shows the added location was stored. In the list, the entry with ! is the
        // current one.
        emu.restart();
        answered("theme");
        waitFor("Radar & Maps");
        select("Manage Locations");
        shows("Manage Locations\nAdd New...\nNew Hazelton Park, TX\n!South Cedarton, CO\n");
    }

    @Test
    public void addByCityState() {
        register(null, "78705");
        select("Manage Locations");
        select("Add New...");
        select("City/State");
        type("boise");
        // DOWN moves from the city field to the state field.
        emu.gameKey(Canvas.DOWN);
        type("id");
        emu.gameKey(Canvas.FIRE);
        // City and state are sent joined by a bare comma, while the stored name uses ", ".
        assertEquals("Boise,ID", answered("aloc2").get("uloc"));
        waitFor("Radar & Maps");
        assertEquals("Boise, ID", current());
    }

    @Test
    public void aWxCodeForTheDayOrNightStateAsksForItsTheme() {
        register(null, "78705");
        select("Manage Locations");
        select("Add New...");
        select("City/State");
        type("no wx dfw");
        emu.gameKey(Canvas.DOWN);
        type("da");
        // mark is reset so answered skips the theme request sent at registration and takes the one
        // after FIRE.
        mark = server.requests().size();
        emu.gameKey(Canvas.FIRE);
        assertEquals("339", answered("theme").get("wx"));
    }

    @Test
    public void aFullCityFieldTakesNoMoreSpaces() {
        register(null, "78705");
        select("Manage Locations");
        select("Add New...");
        select("City/State");
        keys("00000000000000000000000000000000"); // 32 spaces into a field of 30
        Object city = get(getStatic("phone.LocationManager", "instance"), "cityField");
        // The field stops at 30 characters; the two extra spaces are dropped.
        assertEquals(30, ((String) call(city, "getText")).length());
    }

    @Test
    public void switchTo() {
        register(null, "78705");
        addZip("78701");
        // The main menu shows !Severe Weather for the added zip; after switching to the first
        // location it must be gone.
        waitFor("!Severe Weather");
        select("Manage Locations");
        select("New Hazelton Park, TX");
        select("Switch To");
        // The theme request after Switch To carries the chosen location's id, which must become
        // the current name.
        String id = answered("theme").get("hoid");
        waitFor("Radar & Maps");
        assertFalse(text().contains("!Severe Weather"));
        assertEquals("New Hazelton Park, TX", current());
        assertEquals(id, call(getStatic("entities.SaveData", "instance"), "getCurrentName"));
    }

    @Test
    public void renameTheCurrentLocation() {
        register(null, "78705");
        addZip("80202");
        select("Manage Locations");
        select("South Cedarton, CO");
        select("Rename");
        // Typed in lower case; both the sent honame and the stored name are capitalised.
        type("home");
        emu.gameKey(Canvas.FIRE);
        Map<String, String> rloc = answered("rloc");
        assertEquals("Home", rloc.get("honame"));
        // The rename is followed by a theme request for the same location id.
        assertEquals(rloc.get("hoid"), answered("theme").get("hoid"));
        waitFor("!Home");
        assertEquals("Home", current());
    }

    @Test
    public void deleteKeepsTheCurrentLocationAndRefusesTheLast() {
        register(null, "78705");
        addZip("78701");
        select("Manage Locations");
        select("New Hazelton Park, TX");
        select("Delete");
        // Deleting a location that isn't current sends one delete and leaves the current one in
        // place.
        answered("dlocpersonll");
        shows("Manage Locations\nAdd New...\n!North Hazelton Park, TX\n");
        assertEquals("North Hazelton Park, TX", current());
        select("North Hazelton Park, TX");
        select("Delete");
        waitFor("You cannot delete your last location.");
        // The refused delete sends no request.
        assertEquals(1, count("dlocpersonll"));
    }

    @Test
    public void deleteTheCurrentLocationSwitchesFirst() {
        register(null, "78705");
        addZip("78701");
        select("Manage Locations");
        select("North Hazelton Park, TX");
        select("Delete");
        // Deleting the current location first requests the other location's theme, then deletes
        // the old id. Both answered calls follow that order.
        String other = answered("theme").get("hoid");
        String gone = answered("dlocpersonll").get("hoid");
        assertNotEquals(other, gone);
        shows("Manage Locations\nAdd New...\nNew Hazelton Park, TX\n");
        assertEquals("New Hazelton Park, TX", current());
    }

    @Test
    public void helpCommandShowsTheListHelp() {
        register(null, "78705");
        select("Manage Locations");
        emu.command("Help");
        waitFor("This list contains all of your");
        emu.gameKey(Canvas.FIRE);
        waitFor("Add New...");
    }

    @Test
    public void locationsFromAContentScreen() {
        register(null, "78705");
        addZip("78701");
        select("Forecast");
        waitFor("Forecast Text");
        // Kept so the wait below can tell a new forecast screen from this one.
        Object screen = top();
        emu.command("Menu");
        select("Locations");
        waitFor("Change Location");
        select("New Hazelton Park, TX");
        String id = answered("theme").get("hoid");
        // The forecast is fetched again for the chosen location's id.
        assertEquals(id, answered("wxsi").get("hoid"));
        assertTrue(emu.until(() -> top() != screen && is(top().getClass(), "phone.ForecastScreen"), 15000));
        assertEquals("New Hazelton Park, TX", current());
    }

    @Test
    public void locationLimit() {
        // With a limit of 2, the registered zip plus one added location fills it.
        register(Collections.singletonMap("DCI-LocLimit", "2"), "78705");
        addZip("78701");
        select("Manage Locations");
        select("Add New...");
        waitFor("Location Limit");
        assertTrue(text().contains("limit \nof 2 locations"));
    }

    @Test
    public void addChecksZipAndCityState() {
        register(null, "78705");
        select("Manage Locations");
        select("Add New...");
        select("City/State");
        type("boise");
        emu.gameKey(Canvas.DOWN);
        type("i");
        emu.gameKey(Canvas.FIRE);
        // A one-letter state is refused. FIRE closes the notice and the field keeps its "i", so
        // typing "d" gives ID.
        waitFor("Please enter the city and the two character state code.");
        emu.gameKey(Canvas.FIRE);
        type("d");
        emu.gameKey(Canvas.FIRE);
        assertEquals("Boise,ID", answered("aloc2").get("uloc"));
        waitFor("Radar & Maps");
        select("Manage Locations");
        select("Add New...");
        select("Zipcode");
        // Four digits are refused; one more digit completes 80202.
        keys("8020");
        emu.gameKey(Canvas.FIRE);
        waitFor("Please enter the 5-character zipcode");
        emu.gameKey(Canvas.FIRE);
        keys("2");
        emu.gameKey(Canvas.FIRE);
        assertEquals("80202", answered("aloc2").get("uloc"));
        // Only the two valid entries reached the server.
        assertEquals(2, count("aloc2"));
    }

    @Test
    public void carrierDeclinedRegistersByZip() {
        // Starts a fresh emulator with the carrier-location setting, so it asks for consent before
        // registering.
        emu = harness.Emulator.start(LBS);
        waitFor("May we obtain");
        select("Do not allow");
        waitFor("Home location:");
        keys("78705");
        emu.gameKey(Canvas.FIRE);
        waitFor("Radar & Maps");
        // Declining sends only the typed zip, with no dzip2.
        assertEquals("78705", lastRequest("reg").get("dzip"));
        assertNull(lastRequest("reg").get("dzip2"));
    }

    @Test
    public void carrierAllowOnceAsksAgainAllowAlwaysStops() {
        emu = harness.Emulator.start(LBS);
        waitFor("May we obtain");
        select("Help");
        waitFor("With your permission, this");
        emu.gameKey(Canvas.FIRE);
        select("Allow once");
        Map<String, String> reg = answered("reg");
        // Allow once registers with the carrier location in dzip2.
        assertEquals("sprintlbs", reg.get("dzip2"));
        answered("brand");
        waitFor("Radar & Maps");
        select("Manage Locations");
        // The carrier location is listed as Mobile Location, with or without the current mark.
        assertTrue(text().matches("(?s).*Add New\\.\\.\\.\n!?Mobile Location\n.*"));
        // The device id is code, or msid when the request has no code.
        CarrierLocation.place(reg.getOrDefault("code", reg.get("msid")), 44.4, -114.55); // a new town for Locate Me
        // First pass: Allow once didn't stick, so the prompt returns and Allow always is chosen.
        // Second pass (null) expects no prompt.
        for (String answer : new String[] {"Allow always", null}) {
            select("Add New...");
            select("Locate Me");
            if (answer != null) {
                waitFor("May we obtain");
                select(answer);
            }
            assertEquals("sprintlbs", answered("aloc2").get("uloc2"));
            waitFor("Radar & Maps");
            select("Manage Locations");
        }
        // The registered location plus one per Locate Me pass.
        assertEquals(3, ((Object[]) get(getStatic("entities.SaveData", "instance"), "locations")).length);
    }
}
