/*
 * Drives the emulated app into the forecast screen and checks each of its views against the
 * server's own wxsi reply. openForecast registers a location, opens Forecast and calls fetchReply,
 * which requests the same data again and splits it into NUL-separated sections of lines held in
 * reply. h, count and rows index into those sections, while columns, menu and view read the app's
 * live screen objects. Each test freezes the server clock first so the second fetch matches what
 * the app received. The server switches the tests change are restored afterwards.
 */
package phone;

import static org.junit.Assert.*;

import java.io.IOException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.*;
import javax.microedition.lcdui.Canvas;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Main menu > Forecast: req=wxsi, its five views, paging and Back (issue 5). */
public class ForecastTest extends AppTest {
    /**
     * Indexed [section][line]. Section 1 starts with the location name, section 2 holds h2 onward,
     * and later sections hold counts and rows. It stays null until fetchReply runs, so h, count
     * and rows need a fetch first.
     */
    private String[][] reply; // the sections of the server's last wxsi reply, as lines

    @Before
    public void freezeClock() {
        server.setTime(1700000000000L); // so that fetching the reply again gives what the app got
    }

    @After
    public void resetServer() {
        // Restores every switch a test may flip, so no hourly or gap setting leaks into the next
        // test.
        server.setTime(0);
        server.setHourly(true);
        server.setWxGaps(false);
    }

    @Test
    public void eachViewShowsTheServersForecast() throws IOException {
        openForecast(null, "78701");
        // Five views while the server offers hourly data; hourlyIsOfferedOnlyWhenTheServerSaysSo
        // checks the four-item list.
        assertEquals("[Currents, Almanac, Hourly, 7-Day, Forecast Text]", menu().toString());
        // FIRE opens the focused view, Currents. RIGHT pages within a view and DOWN moves on to
        // the next view.
        emu.gameKey(Canvas.FIRE);
        assertShows("Conditions: ", h(5), "Temperature: ", h(4), "Winds: ", h(7), " mph", "RH: ", h(6));
        emu.gameKey(Canvas.RIGHT);
        assertShows("Pressure: ", h(8), "Dew point: ", h(21), "Barometer: ", h(27));
        emu.gameKey(Canvas.DOWN);
        assertShows("Almanac", "Record Hi: ", h(11), " F(" + h(12) + ")", "Record Low: ", h(13), "Avg Hi: ", h(9), h(10));
        emu.gameKey(Canvas.RIGHT);
        assertShows(h(15) + ": ", h(16), h(17) + ": ", h(18));
        emu.gameKey(Canvas.DOWN);
        // Hourly, then 7-Day, each compared from column offset 0.
        assertEquals(rows(true, 0), columns());
        emu.gameKey(Canvas.DOWN);
        assertEquals(rows(false, 0), columns());
        emu.gameKey(Canvas.DOWN);
        // Whitespace is stripped because the app wraps the paragraphs at its own line breaks.
        String text = view().replaceAll("\\s", "");
        // With, say, 24 hourly rows (sections 4..27), the daily count sits in section 28. With 7
        // daily rows (29..35), t = 5 + 24 + 7 = 36, and the paragraphs are sections 37 onward.
        int t = 5 + count(3) + count(4 + count(3)); // the paragraph count, after the hourly and daily rows
        // Only the first line of each paragraph section is looked for.
        for (int i = 1; i <= count(t); i++) assertTrue(text.contains(reply[t + i][0].replaceAll("\\s", "")));
        emu.command("Back"); // to the view menu
        // After Back the view menu is among the screen's children again, and the screen no longer
        // shows the paragraphs.
        Vector<?> shown = (Vector<?>) get(top(), "children");
        assertTrue(shown.contains(get(top(), "menu2")) && !text().replaceAll("\\s", "").contains(text));
        emu.command("Menu");
        assertEquals("Forecast\nLocations\nHelp\n", text());
        emu.command("Back");
        emu.command("Back");
        waitFor("Radar & Maps");
    }

    @Test
    public void anotherLocationShowsItsOwnForecast() throws IOException {
        register(null, "78701");
        addZip("80202");
        select("Forecast");
        waitFor("Forecast Text");
        emu.gameKey(Canvas.FIRE);
        // addZip made 80202 current, so the app's last wxsi request, and this re-fetch, are for
        // that location.
        fetchReply();
        assertEquals("South Cedarton, CO", reply[1][0]);
        // Kept because reply is overwritten by the next fetch.
        String[] denver = {h(5), h(4), h(7), h(6)};
        assertShows(denver);
        emu.command("Menu");
        select("Locations");
        select("North Hazelton Park, TX");
        waitFor("Forecast Text");
        emu.gameKey(Canvas.FIRE);
        // Choosing the other location sends a new wxsi request, which this fetch repeats.
        fetchReply();
        assertEquals("North Hazelton Park, TX", reply[1][0]);
        assertShows(h(5), h(4), h(7), h(6));
        assertNotEquals(Arrays.asList(denver), Arrays.asList(h(5), h(4), h(7), h(6)));
    }

    @Test
    public void pagesStopAtTheirEnds() throws IOException {
        openForecast(Collections.singletonMap("DCI-FcstItemsPerPage", "3"), "78701");
        emu.gameKey(Canvas.FIRE);
        for (int i = 0; i < 3; i++) emu.gameKey(Canvas.RIGHT);
        assertShows("Barometer: ", h(27)); // 8 rows, 3 a page: the third page is the last
        assertFalse(view().contains("Conditions: "));
        for (int i = 0; i < 3; i++) emu.gameKey(Canvas.LEFT);
        assertShows("Conditions: ", h(5));
        // Two DOWNs reach Hourly.
        emu.gameKey(Canvas.DOWN);
        emu.gameKey(Canvas.DOWN);
        for (int i = 0; i < 6; i++) emu.gameKey(Canvas.RIGHT); // 8 rows, 4 columns shown
        // The offset stops at 8 - 4 = 4, however many more RIGHTs follow.
        assertEquals(rows(true, 4), columns());
        for (int i = 0; i < 6; i++) emu.gameKey(Canvas.LEFT);
        // LEFT stops at offset 0.
        assertEquals(rows(true, 0), columns());
        emu.gameKey(Canvas.DOWN);
        for (int i = 0; i < 6; i++) emu.gameKey(Canvas.RIGHT); // 7 days
        // With 7 days and 4 columns the offset stops at 7 - 4 = 3.
        assertEquals(rows(false, 3), columns());
    }

    @Test
    public void missingValuesShowAsNA() throws IOException {
        server.setWxGaps(true);
        openForecast(null, "78701");
        emu.gameKey(Canvas.FIRE);
        assertShows("Conditions: ", h(5), "Temperature: ", h(4), "N/A"); // winds, RH: lines the reply lacks
        emu.gameKey(Canvas.DOWN);
        emu.gameKey(Canvas.DOWN);
        assertEquals(Collections.nCopies(4, "N/A N/A N/A"), columns()); // no hourly rows: 7 placeholders
        for (int i = 0; i < 6; i++) emu.gameKey(Canvas.RIGHT);
        // Seven placeholder rows and 4 columns: the offset stops at 7 - 4 = 3.
        assertEquals(3, get(top(), "hourlyOffset"));
    }

    @Test
    public void hourlyIsOfferedOnlyWhenTheServerSaysSo() throws IOException {
        // Without hourly data the Hourly item is dropped.
        server.setHourly(false);
        openForecast(null, "78701");
        assertEquals("[Currents, Almanac, 7-Day, Forecast Text]", menu().toString());
        select("7-Day");
        assertEquals(rows(false, 0), columns());
    }

    @Test
    public void contextMenuBackOnTheViewListLeavesForTheMainMenu() throws IOException {
        // With this descriptor setting, Back is an item of the Menu, and on the view list it
        // leaves for the main menu.
        openForecast(Collections.singletonMap("DCI-ContextMenuBack", "true"), "78705");
        emu.command("Menu");
        select("Back");
        waitFor("Radar & Maps");
    }

    @Test
    public void aViewChosenWhileColumnsStillScrollOpensAtItsStart() throws IOException {
        openForecast(Collections.singletonMap("DCI-WxScrollIncs", "20"), "78701"); // a third of a second a column
        select("Hourly");
        // Four RIGHTs start column scrolling that is still running when DOWN switches views, yet
        // 7-Day must open at offset 0.
        for (int i = 0; i < 4; i++) emu.gameKey(Canvas.RIGHT);
        emu.gameKey(Canvas.DOWN); // 7-Day
        assertEquals(rows(false, 0), columns());
    }

    /**
     * Registers with optional descriptor settings and a home zip, waits for the view list, then
     * re-fetches the reply the forecast was built from.
     */
    private void openForecast(Map<String, String> jad, String zip) throws IOException {
        register(jad, zip);
        select("Forecast");
        waitFor("Forecast Text");
        fetchReply();
    }

    /** Fetches the server's reply to the app's last wxsi request again (same query, frozen clock). */
    private void fetchReply() throws IOException {
        // Keys starting with _ are left out of the query. Each value is URL-encoded, and a
        // trailing & stays at the end.
        StringBuilder u = new StringBuilder("http://127.0.0.1:" + server.port() + "/m_idx?");
        for (Map.Entry<String, String> e : lastRequest("wxsi").entrySet()) {
            if (!e.getKey().startsWith("_")) u.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        }
        // The \A delimiter makes Scanner return the whole body as one token. ISO-8859-1 maps each
        // byte to one char. NO_PROXY connects directly to the local server.
        String s = new Scanner(new URL(u.toString()).openConnection(Proxy.NO_PROXY).getInputStream(), "ISO-8859-1").useDelimiter("\\A").next();
        // Limit -1 keeps trailing empty sections and lines, so indices still match when the last
        // parts are empty.
        String[] secs = s.split("\0", -1);
        reply = new String[secs.length][];
        for (int i = 0; i < secs.length; i++) reply[i] = secs[i].split("\n", -1);
    }

    /** Header line i of the reply (h2..h30 are the third section). */
    private String h(int i) {
        return reply[2][i - 2];
    }

    private int count(int section) {
        // Each count section's first line must be a decimal number, or parseInt throws
        // NumberFormatException.
        return Integer.parseInt(reply[section][0]);
    }

    /** The reply's hourly or daily rows from this one on, as many as columns are shown: label, line 1, line 2. */
    private List<String> rows(boolean hourly, int from) {
        List<String> out = new ArrayList<>();
        // Hourly rows follow the count in section 3. Daily rows follow the hourly rows and the
        // daily count, starting at 5 + count(3).
        int first = hourly ? 4 : 5 + count(3);
        // The column count comes from the live screen, so this compares as many rows as the device
        // shows.
        for (int i = from; i < from + (Integer) get(top(), "visibleColumns"); i++) {
            String[] r = reply[first + i];
            out.add(hourly ? r[0] + " " + r[4] + " " + r[5] : r[0] + " " + r[3] + " " + r[4]);
        }
        return out;
    }

    /** The rows the shown columns are drawn from (waits for the scrolling to settle). */
    private List<String> columns() {
        Object s = top();
        boolean hourly = (Boolean) get(s, "hourlyMode");
        // Only the hourly and daily views have columns; any other view fails here.
        assertTrue(hourly || (Boolean) get(s, "dailyMode"));
        // Waits up to 5 s for no pending scroll steps and a worker reporting false, so the offset
        // read next is final.
        emu.until(() -> (Integer) get(s, "pendingSteps") == 0 && !(Boolean) call(get(s, "worker"), "getValue"), 5000);
        Object[] rows = (Object[]) get(get(s, "forecast"), hourly ? "slotsA" : "slotsB");
        int off = (Integer) get(s, hourly ? "hourlyOffset" : "dailyOffset"), n = (Integer) get(s, "visibleColumns");
        // The scroll container holds one child more than the visible columns.
        assertEquals(n + 1, ((Vector<?>) get(get(s, "scrollContainer"), "children")).size());
        List<String> out = new ArrayList<>();
        for (int i = off; i < off + n; i++) {
            int a = hourly ? 4 : 3;
            out.add(call(rows[i], "getValue", 0) + " " + call(rows[i], "getValue", a) + " " + call(rows[i], "getValue", a + 1));
        }
        return out;
    }

    /** The items of the forecast screen's view menu. */
    private List<String> menu() {
        return Arrays.asList((String[]) get(call(get(top(), "menu2"), "getFocused"), "optionArray"));
    }

    /** The texts of the view on screen (the forecast screen's last child). */
    private String view() {
        Vector<?> c = (Vector<?>) get(top(), "children");
        return text(c.lastElement());
    }

    private void assertShows(String... values) {
        // Each value must equal a whole line of the view, not just part of one.
        List<String> shown = Arrays.asList(view().split("\n"));
        for (String v : values) assertTrue(v + " not in " + shown, shown.contains(v));
    }
}
