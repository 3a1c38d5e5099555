/*
 * Tests the weather map screen by driving the app's menus and keys and then checking two things:
 * the "wxmap" request the app sent, and the screen's fields and its report, which are read by
 * name. openMap and the same steps written inline in the last test register, open Radar & Maps >
 * Weather Map and wait for the intro before anything is checked. layer turns the screen's
 * frameIndex into a page title through AppSettings.mapLayers and UiStrings.pageTitles, so the
 * layer checks compare titles, not codes. A static setting such as mapLayers must be changed
 * before the screen opens, because the request is sent as it opens.
 */
package phone;

import static org.junit.Assert.*;

import java.util.Collections;
import java.util.Map;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Radar & Maps > Weather Map: the stations' layers over a map larger than the screen, panned and paged. */
public class WeatherMapTest extends AppTest {

    /** Registers, opens Radar & Maps > Weather Map, dismisses the one-time intro and returns the map screen. */
    private Object openMap(Map<String, String> jad) {
        register(jad, "78701");
        select("Radar & Maps");
        select("Weather Map");
        // The intro must be on screen before FIRE is sent; that FIRE closes it, while FIRE on the
        // map itself pages layers, so the map is left on its first layer.
        waitFor("Use the direction pad to pan the map");
        emu.gameKey(Canvas.FIRE);
        assertTrue(is(top().getClass(), "phone.WeatherMapScreen"));
        return top();
    }

    /** The title of the layer the map shows now. */
    private String layer(Object map) {
        // frameIndex indexes the mapLayers list, and the code found there indexes pageTitles; for
        // example, with mapLayers {4, 14}, frameIndex 1 reads pageTitles[14].
        int[] codes = (int[]) getStatic("entities.AppSettings", "mapLayers");
        return ((String[]) getStatic("util.UiStrings", "pageTitles"))[codes[(Integer) get(map, "frameIndex")]];
    }

    private void menu(String item) {
        emu.command("Menu");
        select(item);
    }

    /**
     * side is the name of the method called on the report's image, "getWidth" or "getHeight".
     */
    private int imageSize(Object map, String side) {
        return (Integer) call(get(get(map, "report"), "image"), side);
    }

    @Test
    public void theMapShowsTheServersStationsWithTheirLayers() {
        Object map = openMap(null);
        // The "m" parameter is the mask of the default layers.
        assertEquals("12336", lastRequest("wxmap").get("m"));
        Object report = get(map, "report");
        assertSame(report, get(map, "item"));
        // The image is as wide as the "w" the app asked the server for.
        assertEquals(Integer.parseInt(lastRequest("wxmap").get("w")), imageSize(map, "getWidth"));
        assertEquals(20, get(report, "metarCount"));
        String[][] labels = (String[][]) get(report, "labels");
        int[][] xy = (int[][]) get(report, "coordinates"), wind = (int[][]) get(report, "ranges");
        String[] icons = (String[]) get(report, "bodies");
        for (int i = 0; i < 20; i++) {
            // Read as integers, a station's second label never exceeds its first.
            assertTrue(Integer.parseInt(labels[i][1]) <= Integer.parseInt(labels[i][0]));
            // Every station lies strictly inside the image.
            assertTrue(xy[i][0] > 0 && xy[i][0] < imageSize(map, "getWidth") && xy[i][1] > 0 && xy[i][1] < imageSize(map, "getHeight"));
            // The second range value stays within 0 to 359.
            assertTrue(wind[i][0] >= 0 && wind[i][1] >= 0 && wind[i][1] < 360);
            assertEquals(3, icons[i].length());
        }
        assertEquals("Conditions", layer(map));
    }

    @Test
    public void theDpadPansTheMapToItsEdgesAndNoFurther() {
        Object map = openMap(null);
        int left = (Integer) call(map, "computeLeft"), top = (Integer) call(map, "computeTop");
        int right = left + (Integer) get(map, "boxWidth"), bottom = top + (Integer) get(map, "boxHeight");
        int x = (Integer) get(map, "offsetX"), y = (Integer) get(map, "offsetY");
        // At first the image overhangs the box on all four sides, so there is room to pan each
        // way.
        assertTrue(x < left && x + imageSize(map, "getWidth") > right && y < top && y + imageSize(map, "getHeight") > bottom);
        emu.gameKey(Canvas.RIGHT);
        // RIGHT lowers offsetX, which moves the image left to show more of its right part.
        assertTrue((Integer) get(map, "offsetX") < x);
        for (int i = 0; i < 6; i++) emu.gameKey(Canvas.RIGHT);
        // Six more presses reach the clamp: the image's right edge meets the box's right edge and
        // goes no further.
        assertEquals(right, (Integer) get(map, "offsetX") + imageSize(map, "getWidth"));
        for (int i = 0; i < 6; i++) emu.gameKey(Canvas.LEFT);
        // From the right edge, six LEFT presses also reach the left clamp.
        assertEquals(left, get(map, "offsetX"));
        for (int i = 0; i < 6; i++) emu.gameKey(Canvas.DOWN);
        assertEquals(bottom, (Integer) get(map, "offsetY") + imageSize(map, "getHeight"));
        for (int i = 0; i < 6; i++) emu.gameKey(Canvas.UP);
        assertEquals(top, get(map, "offsetY"));
    }

    @Test
    public void fireShowsTheFiveLayersInTurn() {
        Object map = openMap(null);
        StringBuilder seen = new StringBuilder(layer(map));
        for (int i = 0; i < 5; i++) {
            emu.gameKey(Canvas.FIRE);
            seen.append(", ").append(layer(map));
        }
        // Five presses page through all five layers and wrap back to the first.
        assertEquals("Conditions, Temps, Dew Points, Winds, Wind Speed, Conditions", seen.toString());
    }

    @Test
    public void animatePagesTheLayersByItselfAndStopAnimStops() {
        // The DCI-WxMapDelay property shortens the paging delay so the animation can reach a later
        // layer within the wait below.
        Object map = openMap(Collections.singletonMap("DCI-WxMapDelay", "150"));
        menu("Animate");
        // Dew Points is the third layer, so at least two pages must happen without a key press.
        assertTrue(emu.until(() -> "Dew Points".equals(layer(map)), 5000));
        menu("Stop Anim");
        String stopped = layer(map);
        // A condition that is never true just lets a second pass.
        emu.until(() -> false, 1000);
        assertEquals(stopped, layer(map));
        emu.command("Menu");
        // After Stop Anim the menu offers Animate again.
        assertTrue(text().contains("Animate"));
    }

    @Test
    public void helpExplainsTheLayerShown() {
        Object map = openMap(null);
        emu.gameKey(Canvas.FIRE);
        emu.gameKey(Canvas.FIRE);
        // Three presses move to the fourth layer, Winds.
        emu.gameKey(Canvas.FIRE);
        menu("Help");
        waitFor("Weather Map Help");
        // Newlines are removed because the help text is wrapped across lines.
        assertTrue(text().replace("\n", "").contains("Direction and speed of sustained winds, in mph."));
    }

    @Test
    public void aReloadedMapEndsTheOldOnesPagingThreadAndSkipsTheIntro() {
        Object map = openMap(null);
        // The old screen's thread is kept so it can be checked after the new screen replaces it.
        Thread paging = (Thread) get(map, "updateThread");
        menu("Reload");
        // No FIRE is sent here, so a new map screen on top shows the intro was skipped.
        assertTrue(emu.until(() -> top() != map && is(top().getClass(), "phone.WeatherMapScreen"), 15000));
        assertTrue(emu.until(() -> !paging.isAlive(), 2000));
    }

    @Test
    public void windSpeedAloneStillAsksTheServerForTheWinds() {
        register(null, "78701");
        setStatic("entities.AppSettings", "mapLayers", new int[] {4, 14});
        select("Radar & Maps");
        select("Weather Map");
        waitFor("Use the direction pad to pan the map");
        // Code 14 adds bit 13, the winds, to the request even though that layer is not in the
        // list.
        assertEquals(String.valueOf(1 << 4 | 1 << 13), lastRequest("wxmap").get("m"));
        emu.gameKey(Canvas.FIRE);
        Object report = get(top(), "report");
        assertNotNull(((int[][]) get(report, "ranges"))[0]);
        // The layer that fills the second label was not asked for, so that label stays null.
        assertNull(((String[][]) get(report, "labels"))[0][1]);
        setStatic("entities.AppSettings", "mapLayers", new int[] {14, 13}); // winds and wind speed: bit 13 once
        // computeLayerMask is called on the class; two codes that need the same bit set it once.
        assertEquals(1 << 13, call(appClass("phone.WeatherMapScreen"), "computeLayerMask"));
    }
}
