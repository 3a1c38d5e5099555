/*
 * Covers the Severe Weather screens, using zip codes the server answers with known alert and
 * hurricane data. 78701 has a warning and a watch, 78702 a watch only, 78705 no alert but a
 * hurricane, and 80205 neither. Tests press keys and menu commands in the emulator, then read the
 * screens' private fields by reflection: StormWatch's alert catalog and index, Lightning's
 * per-minute strike samples and animation frame, and the hurricane track mode on the saved
 * session. Request parameters checked through lastRequest show what each screen asked for. Some
 * tests call emu.stop and register again to compare two locations in one method.
 */
package phone;

import static org.junit.Assert.*;

import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Severe Weather: StormWatch, Lightning, Alert Text, the Hurricane Tracker and the menu marks (issue 8). */
public class SevereWeatherTest extends AppTest {

    /** Registers this zip code and opens Main menu > Severe Weather. */
    private void severeWeather(String zip) {
        // With no JAD properties this starts a default account for the zip, and then waits for the
        // Severe Weather menu to appear.
        register(null, zip);
        select("Severe Weather");
        waitFor("Alert Text");
    }

    /** Selects this Severe Weather item and waits for a screen of this class on top. */
    private Object open(String item, String screenClass) {
        select(item);
        // Polls for up to ten seconds until the top screen's class has the given name, and fails
        // with the item in the message if it never appears.
        assertTrue(item + " opens no " + screenClass, emu.until(() -> is(top().getClass(), screenClass), 10000));
        return top();
    }

    /**
     * Presses a direction key and returns the screen's alertIndex afterwards, which lets cycling
     * be checked one key at a time.
     */
    private int alertIndex(Object s, int gameKey) {
        emu.gameKey(gameKey);
        return (Integer) get(s, "alertIndex");
    }

    private Object session() {
        return call(appClass("entities.SaveData"), "getInstance");
    }

    @Test
    public void stormWatchShowsTheAlertsOverTheImageAndTheirTextAndColorKey() {
        register(null, "78701"); // a warning here: "!"
        assertTrue(text().contains("!Severe Weather"));
        select("Severe Weather");
        waitFor("Alert Text");
        select("StormWatch");
        waitFor("Press left or right on the direction pad"); // one-time intro over the StormWatch screen
        Map<String, String> q = lastRequest("sw");
        // The request is looked up by the "sw" kind, but the sent req value is "sw2". The image
        // format asked for is "hpng".
        assertEquals("sw2", q.get("req"));
        assertEquals("hpng", q.get("f"));
        emu.gameKey(Canvas.FIRE);
        Object s = top();
        assertTrue(is(s.getClass(), "phone.StormWatchScreen"));
        Object catalog = get(s, "alerts");
        // extraCount is the number of alerts in the catalog.
        assertEquals(2, get(catalog, "extraCount")); // warning + watch at a warning location
        // The catalog keeps the image width that was asked for in the request's "w" parameter.
        assertEquals(Integer.parseInt(q.get("w")), get(catalog, "width"));
        emu.gameKey(Canvas.RIGHT);
        emu.gameKey(Canvas.FIRE);
        waitFor("A Tornado Watch is in effect for North Hazelton Park, TX");
        // The popup begins with the catalog's note at index 1, the second alert, which RIGHT
        // selected.
        assertTrue(text().startsWith(((String[]) get(catalog, "notes"))[1]));
        emu.gameKey(Canvas.FIRE);
        // Closing the popup leaves the same StormWatch screen on top rather than opening a new
        // one.
        assertSame(s, top());
        emu.command("Menu");
        select("Color Key");
        assertEquals("Color Key", get(top(), "title"));
    }

    @Test
    public void alertCyclingWrapsBothWaysAndStaysOffWithoutAlerts() {
        severeWeather("78701");
        select("StormWatch");
        waitFor("Press left or right");
        emu.gameKey(Canvas.FIRE);
        Object s = top();
        assertEquals(0, get(s, "alertIndex"));
        // With two alerts the index wraps modulo 2. RIGHT and DOWN step forward (0 to 1 to 0), and
        // LEFT and UP step back, so from 0 LEFT gives 1.
        assertEquals(1, alertIndex(s, Canvas.RIGHT));
        assertEquals(0, alertIndex(s, Canvas.RIGHT));
        assertEquals(1, alertIndex(s, Canvas.LEFT));
        assertEquals(0, alertIndex(s, Canvas.UP));
        assertEquals(1, alertIndex(s, Canvas.DOWN));
        emu.command("Back");
        waitFor("Alert Text");
        // Without the intro the second visit lands directly on a newly created StormWatch screen,
        // a different object from s.
        assertNotSame(s, open("StormWatch", "phone.StormWatchScreen")); // the intro only the first time
        emu.stop();

        severeWeather("78705"); // no alerts here
        select("StormWatch");
        waitFor("No Alerts");
        emu.gameKey(Canvas.FIRE);
        Object none = top();
        // -1 means no alert is selected. The direction keys leave it at -1, and FIRE opens
        // nothing.
        assertEquals(-1, get(none, "alertIndex"));
        assertEquals(-1, alertIndex(none, Canvas.RIGHT));
        assertEquals(-1, alertIndex(none, Canvas.LEFT));
        emu.gameKey(Canvas.FIRE); // no alert text to show
        assertSame(none, top());
        emu.command("Menu");
        assertFalse(text().contains("Color Key"));
    }

    @Test
    public void lightningCountsTheStrikesAndDrawsEveryOneAnimatedByMinute() {
        severeWeather("78701");
        select("Lightning");
        waitFor("strikes in your area in the last 30 minutes");
        // Runs of whitespace are collapsed, so the strike count phrase matches even where the
        // popup wrapped its text.
        String popup = text().replaceAll("\\s+", " ");
        emu.gameKey(Canvas.FIRE);
        Object s = top();
        Object report = get(s, "strikeData");
        int[][] samples = (int[][]) get(report, "samples");
        int pairs = 0, busiest = 0;
        // Each of the 30 arrays holds one minute's strikes as flat x,y pairs, so pairs adds up
        // length/2 for each minute. busiest tracks the index of the longest array.
        for (int i = 0; i < samples.length; i++) {
            pairs += samples[i].length / 2;
            if (samples[i].length > samples[busiest].length) busiest = i;
        }
        assertEquals(30, samples.length);
        assertTrue(pairs > 0);
        assertEquals(pairs, get(report, "total"));
        assertTrue(popup, popup.contains("There were " + pairs + " strikes"));
        // At least four ints means at least two strikes in that minute, so the pixel check covers
        // more than one point.
        assertTrue(samples[busiest].length >= 4);

        Image img = Image.createImage(300, 300);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 300, 300);
        // paintStrikes is drawn on a black 300x300 image for the busiest minute. Each strike's
        // pixel must then read white once the alpha byte is masked off.
        call(s, "paintStrikes", g, busiest);
        int[] rgb = new int[1];
        for (int k = 0; k < samples[busiest].length; k += 2) { // the newest minute in white, every strike
            img.getRGB(rgb, 0, 1, samples[busiest][k], samples[busiest][k + 1], 1, 1);
            assertEquals("strike " + k / 2, 0xFFFFFF, rgb[0] & 0xFFFFFF);
        }

        // Frames count minutes from 0, so frame 29 is the last of the 30.
        assertTrue(emu.until(() -> (Integer) get(s, "frame") == 29, 10000)); // played to the last minute
        emu.command("Menu");
        select("Replay");
        // Replay restarts the animation, so the frame falls back below 10 before it plays through
        // again.
        assertTrue((Integer) get(s, "frame") < 10);
        assertTrue(emu.until(() -> (Integer) get(s, "frame") == 29, 10000));
    }

    @Test
    public void alertTextListsSeveralAlertsThenShowsTheChosenText() {
        severeWeather("78701");
        assertTrue(text().contains("!Alert Text"));
        select("Alert Text");
        waitFor("Select Alert");
        assertEquals("sev2", lastRequest("sev2").get("req"));
        select("Tornado Watch");
        waitFor("A Tornado Watch is in effect for North Hazelton Park, TX");
        Object s = top();
        emu.command("Back"); // back to the list
        // Back from an alert's text returns the focus to the alert list's content inside the
        // selector.
        assertTrue(call(s, "getFocused") == call(get(s, "selector"), "getContent"));
        emu.command("Back"); // back to the Severe Weather menu
        waitFor("StormWatch");
        emu.stop();

        severeWeather("78702"); // a watch only: its text at once
        select("Alert Text");
        waitFor("A Tornado Watch is in effect");
        // With a single alert there is no list, so the screen has no selector.
        assertNull(get(top(), "selector"));
    }

    @Test
    public void afterASwitchFromAlertTextTheListsFooterNamesTheNewLocation() {
        register(null, "78701");
        addZip("78700"); // a warning and a watch at both
        select("Severe Weather");
        select("Alert Text");
        waitFor("Select Alert");
        Object before = top();
        emu.command("Menu");
        select("Locations");
        select("North Hazelton Park, TX");
        // The location switch builds a new AlertScreen. The wait requires an AlertScreen that is a
        // different object from before.
        assertTrue(emu.until(() -> top() != before && is(top().getClass(), "phone.AlertScreen"), 10000));
        select("Tornado Watch");
        waitFor("A Tornado Watch is in effect for North Hazelton Park, TX");
        emu.command("Back"); // back to the list, under the main canvas's footer
        Object footer = get(get(call(appClass("entities.SaveData"), "getInstance"), "skin"), "footerImage");
        // The list's bottom bar must show the skin's footer image from the saved session, the same
        // one the main canvas uses.
        assertSame(footer, get(get(canvas(), "bottomBar"), "image"));
    }

    @Test
    public void hurricaneTrackerShowsPathSatelliteStormWatchAndTextThenBackLeavesHurricaneMode() {
        severeWeather("78701");
        // The storm name is the label of the first enabled menu option, which the Severe Weather
        // menu shows behind "@Track: ".
        String storm = (String) get(((Object[]) getStatic("entities.MenuOption", "enabledOptions"))[0], "label");
        assertTrue(text().contains("@Track: " + storm));
        select("@Track: " + storm);
        waitFor("Show Path");
        assertTrue(text().contains("Track: " + storm));
        // Choosing the track item puts the saved session into track mode until Back leaves the
        // hurricane menu.
        assertTrue((Boolean) call(session(), "isTrackMode"));

        Object path = open("Show Path", "phone.ImageStrip");
        assertEquals(storm, lastRequest("ht").get("hurr"));
        // The path request names the storm and sends "0" for nl. RIGHT then moves the strip to
        // slide 1.
        assertEquals("0", lastRequest("ht").get("nl"));
        emu.gameKey(Canvas.RIGHT);
        assertEquals(1, get(path, "slideIndex"));
        emu.command("Menu");
        select("Text Info");
        waitFor("Hurricane " + storm + " is located near");
        emu.gameKey(Canvas.FIRE);
        emu.command("Back");
        waitFor("Satellite View");

        open("Satellite View", "phone.AnimatedScreen");
        assertEquals(storm, lastRequest("ir").get("hurr"));
        // In track mode the satellite request names the storm and carries no "x" coordinate, and
        // the menu offers no Locations.
        assertNull(lastRequest("ir").get("x"));
        emu.command("Menu");
        assertFalse(text().contains("Locations"));
        emu.command("Back");
        emu.command("Back");
        waitFor("StormWatch View");

        select("StormWatch View");
        waitFor("Press left or right");
        assertEquals(storm, lastRequest("sw").get("hurr"));
        // The StormWatch view of a storm sends the storm name and "1" for s.
        assertEquals("1", lastRequest("sw").get("s"));
        emu.command("Back");
        emu.command("Back");
        waitFor("Text Info");

        select("Text Info");
        waitFor("Watches");
        assertEquals(storm, get(top(), "title"));
        assertEquals("text", lastRequest("ht").get("type"));
        emu.command("Back");
        waitFor("Show Path");

        emu.command("Back"); // leaves hurricane mode, scale as before
        waitFor("Lightning");
        assertFalse((Boolean) call(session(), "isTrackMode"));
        // After leaving track mode the navigator's scale is 2 again. The Lightning request that
        // follows has an "x" coordinate and no storm name.
        assertEquals(2, call(get(canvas(), "navigator"), "getScale"));
        select("Lightning");
        waitFor("strikes in your area");
        assertNull(lastRequest("lning5").get("hurr"));
        assertNotNull(lastRequest("lning5").get("x"));
    }

    @Test
    public void theMarksFollowTheServersFlagsAndTheEmptyCasesSaySo() {
        register(null, "78705"); // no alert, in the hurricane zone: "@"
        assertTrue(text().contains("@Severe Weather"));
        select("@Severe Weather");
        waitFor("Alert Text");
        assertFalse(text().contains("!Alert Text"));
        select("Alert Text");
        waitFor("There are currently no alerts at this location.");
        emu.stop();

        register(null, "80205"); // no alert, no hurricane: no mark, no track
        // The newlines on both sides show the item has no mark character in front of it.
        assertTrue(text().contains("\nSevere Weather\n"));
        select("Severe Weather");
        waitFor("Hurricanes");
        assertFalse(text().contains("Track:"));
        select("Lightning");
        waitFor("There were 0 strikes");
        emu.gameKey(Canvas.FIRE);
        emu.command("Back");
        waitFor("Hurricanes");
        select("Hurricanes");
        waitFor("Show Path");
        // Show Path with no hurricane in range must send nothing, so the total request count stays
        // the same.
        int sent = server.requests().size();
        select("Show Path");
        waitFor("There are currently no active hurricanes in range.");
        assertEquals(sent, server.requests().size());
    }
}
