/*
 * Tests the animated map loops under Radar & Maps and the context menu of the content screens,
 * checking both the app's screen state and the requests logged by the server. open walks the menus
 * to a product and waits for an AnimatedScreen. shown waits for a different one to replace the
 * old, which zoom, reload and location changes need because they put up a new screen. frame,
 * sprite and assertLoops read the loop's live fields. The last test calls buildMenu directly with
 * set scales and modes.
 */
package phone;

import static org.junit.Assert.*;

import java.net.URL;
import java.util.Collections;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Radar, Infrared and Visible Clouds loops and the context menu of the content screens (issue 6). */
public class LoopTest extends AppTest {

    /** Opens this item of Radar & Maps and returns the loop screen. */
    private Object open(String item) {
        select("Radar & Maps");
        waitFor("Weather Map");
        select(item);
        return shown(null);
    }

    /** Waits for a loop screen other than old on top. */
    private Object shown(Object old) {
        Object[] t = new Object[1];
        // The one-element array lets the lambda hand back the screen it saw. The old screen, null
        // and other screen types keep it waiting for up to 10 s.
        assertTrue(emu.until(() -> (t[0] = top()) != old && t[0] != null && is(t[0].getClass(), "phone.AnimatedScreen"), 10000));
        return t[0];
    }

    private Object menu(Object screen, String item) {
        emu.command("Menu");
        select(item);
        // Zoom and Reload put up a new loop screen, so it is awaited; for any other item the
        // current top is returned.
        return item.startsWith("Zoom") || item.equals("Reload") ? shown(screen) : top();
    }

    private static int frame(Object s) {
        return (Integer) get(s, "frame");
    }

    /** The loop plays by itself through n frames and starts again. */
    private void assertLoops(Object s, int n) {
        // Reaching the last frame and then frame 0 with no key pressed shows the loop plays and
        // wraps.
        assertTrue(emu.until(() -> frame(s) == n - 1, 6000));
        assertTrue(emu.until(() -> frame(s) == 0, 3000));
    }

    private static Object sprite(Object s) {
        return get(get(s, "entity"), "sprite");
    }

    @Test
    public void radarLoopsTheServersStripKeysStepFirePausesAndResumes() {
        register(null, "78701");
        Object s = open("Radar");
        Map<String, String> q = lastRequest("rdr");
        assertEquals("5", q.get("nl"));
        assertEquals("2", q.get("s"));
        // The strip holds all nl frames side by side, so its width is 5 times the requested width
        // w.
        assertEquals(5 * Integer.parseInt(q.get("w")), ((Image) get(sprite(s), "image")).getWidth());
        assertLoops(s, 5);
        // FIRE pauses; 1.2 s later the frame is unchanged.
        emu.gameKey(Canvas.FIRE);
        int f = frame(s);
        emu.until(() -> false, 1200);
        assertEquals(f, frame(s));
        emu.gameKey(Canvas.RIGHT);
        // RIGHT steps with wrap: from 4 it goes to 0.
        assertEquals((f + 1) % 5, frame(s));
        emu.gameKey(Canvas.LEFT);
        emu.gameKey(Canvas.LEFT);
        // Two LEFTs from f + 1 land on f - 1, written (f + 4) % 5 to stay non-negative; f = 0
        // gives 4.
        assertEquals((f + 4) % 5, frame(s));
        emu.gameKey(Canvas.FIRE);
        assertTrue(emu.until(() -> frame(s) != (f + 4) % 5, 2000));
    }

    @Test
    public void aPointerDragsTheProgressBarOneFrameOn() {
        register(null, "78701");
        Object s = open("Radar");
        emu.gameKey(Canvas.FIRE);
        int f = frame(s), end = (Integer) get(s, "barEndX");
        // Just below the image box, on the progress bar row.
        int y = (Integer) get(s, "boxTop") + (Integer) get(s, "boxHeight") + 2;
        // Drags from the bar's middle to past its end; the paused loop moves exactly one frame.
        emu.pointer(((Integer) get(s, "barStartX") + end) / 2, y, end + 5, y);
        assertEquals((f + 1) % 5, frame(s));
    }

    @Test
    public void infraredCloudsLoopTheServersSeparateFrames() {
        register(Collections.singletonMap("DCI-SeparateImages", "true"), "78701");
        Object s = open("Infrared Clouds");
        // Separate frames send their count as a, while strips use nl.
        assertEquals("4", lastRequest("ir").get("a"));
        assertEquals(4, ((Object[]) get(sprite(s), "frames")).length);
        assertLoops(s, 4);
    }

    @Test
    public void visibleCloudsLoopTheServersStripAndBackReturnsToTheSubMenu() {
        register(null, "78701");
        Object s = open("Visible Clouds");
        assertEquals("4", lastRequest("vis").get("nl"));
        assertLoops(s, 4);
        emu.command("Back");
        waitFor("Infrared Clouds");
    }

    @Test
    public void zoomInAndOutRequestTheNextScaleAndStopAtTheEnds() {
        register(null, "78701");
        Object s = open("Visible Clouds");
        emu.command("Menu");
        assertEquals("Vis Clouds\nZoom In\nZoom Out\nLocations\nReload\nHelp\n", text());
        select("Zoom In");
        s = shown(s);
        // Zoom In takes s from 2 to 3, after which Zoom In is no longer offered.
        assertEquals("3", lastRequest("vis").get("s"));
        emu.command("Menu");
        assertFalse(text().contains("Zoom In"));
        select("Zoom Out");
        s = shown(s);
        assertEquals("2", lastRequest("vis").get("s"));
        // From 2 to 1, after which Zoom Out is no longer offered.
        menu(s, "Zoom Out");
        assertEquals("1", lastRequest("vis").get("s"));
        emu.command("Menu");
        assertFalse(text().contains("Zoom Out"));
        assertTrue(text().contains("Zoom In"));
    }

    @Test
    public void reloadRequestsTheSameProductAgain() {
        register(null, "78701");
        Object s = open("Infrared Clouds");
        Map<String, String> before = lastRequest("ir");
        menu(s, "Reload");
        // A new request is logged with the same scale and position.
        assertNotSame(before, lastRequest("ir"));
        assertEquals(before.get("s"), lastRequest("ir").get("s"));
        assertEquals(before.get("x"), lastRequest("ir").get("x"));
    }

    @Test
    public void helpShowsTheProductsHelpWithTheMenuHint() {
        register(null, "78701");
        menu(open("Radar"), "Help");
        waitFor("Radar Loop Help");
        assertTrue(text().contains("Radar shows type"));
        assertTrue(text().contains("Select 'Zoom In'"));
        emu.gameKey(Canvas.FIRE);
        assertFalse(text().contains("Radar shows"));
    }

    @Test
    public void locationsSwitchesTheLocationAndTheProductReloadsForIt() throws Exception {
        register(null, "78701");
        Map<String, String> t = lastRequest("theme");
        // Adds zip 80202 directly on the server with the theme request's code and pin, then
        // restarts so the app loads two locations.
        new URL("http://127.0.0.1:" + server.port() + "/m_idx?req=aloc2&uloc=80202&code=" + t.get("code") + "&pin=" + t.get("pin"))
                .openStream().close();
        emu.restart();
        waitFor("Radar & Maps");
        Object s = open("Radar");
        String x = lastRequest("rdr").get("x");
        menu(s, "Locations");
        waitFor("Change Location");
        select("South Cedarton, CO");
        shown(s);
        assertNotEquals(x, lastRequest("rdr").get("x"));
        assertTrue(lastRequest("rdr").get("x").startsWith("-106.8"));
    }

    @Test
    public void contextMenuBackReplacesTheBackSoftKeyAndReturnsToTheSubMenu() {
        register(Collections.singletonMap("DCI-ContextMenuBack", "true"), "78701");
        open("Radar");
        // Back leaves the soft keys and becomes the focused item of Menu.
        assertFalse(emu.commands().contains("Back"));
        emu.command("Menu");
        assertEquals("Back", call(call(top(), "getFocused"), "getSelectedItem"));
        emu.gameKey(Canvas.FIRE);
        waitFor("Visible Clouds");
    }

    /** buildMenu: the items per product type, zoom level and hurricane track mode. */
    @Test
    public void theMenuItemsFollowProductZoomLevelAndHurricaneMode() {
        register(null, "78701");
        Object s = open("Radar");
        // Each row: product type, scale, track mode, expected menu text.
        Object[][] cases = {
            {12, 2, true, "Zoom In\nZoom Out\nReload\nHelp\n"},
            {12, 3, true, "Zoom Out\nReload\nHelp\n"},
            {11, 2, false, "Animate\nZoom In\nZoom Out\nLocations\nReload\nHelp\n"},
            {11, 1, false, "Animate\nZoom In\nLocations\nReload\nHelp\n"},
            {24, 2, false, "Locations\nReload\nHelp\n"},
        };
        Object session = call(appClass("entities.SaveData"), "getInstance");
        for (Object[] c : cases) {
            // Both the scale and the track mode are set before each rebuild, so every case is
            // independent of the one before.
            call(get(s, "controller"), "setScale", c[1]);
            call(session, "setTrackMode", c[2]);
            call(s, "buildMenu", c[0]);
            // The message names the failing case.
            assertEquals("type " + c[0] + " scale " + c[1], c[3], text(get(s, "menu")));
        }
    }
}
