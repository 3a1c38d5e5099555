/*
 * Covers behaviour across the whole app: server messages, refused requests and wiped accounts,
 * expiry, timeouts with retry, cancelling, error details, the start-up debug keys, a screen resize
 * and the text box commands. Many tests provoke failures by setting a delay or expiry on the
 * server, and the After method puts both back. FAST_TIMEOUT lowers the app's network timeout to a
 * second, so a 2.5-second delay produces a timeout. A Timeout popup appears after three unanswered
 * tries. Request counts and lastRequest parameters show how many tries were made and what each one
 * sent.
 */
package phone;

import static org.junit.Assert.*;

import harness.Emulator;

import java.util.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Test;

/** Messages, server refusals, timeouts and retry, error details, debug keys, resize and the text box. */
public class SystemTest extends AppTest {
    /** A JAD whose requests time out after a second. */
    private static final Map<String, String> FAST_TIMEOUT = Collections.singletonMap("DCI-NetworkTimeout", "1000");

    @After
    public void serverBackToNormal() {
        // Each test starts with a server that neither delays nor reports expiry, whatever the
        // previous test set.
        server.setDelayMillis(0);
        server.setExpired(false);
    }

    private int count(String kind) {
        int n = 0;
        for (Map<String, String> r : server.requests()) if (kind.equals(r.get("req"))) n++;
        return n;
    }

    /** Waits for the answer to a first start's brand request, which the theme reply queues. */
    private void brandLoaded() {
        // Done once the brand request has reached the server and the navigator has no progress
        // dialog left open.
        assertTrue(emu.until(() -> lastRequest("brand") != null && get(get(canvas(), "navigator"), "progressDialog") == null, 5000));
    }

    private void fullScreen() {
        Canvas c = (Canvas) canvas();
        // The change runs through callSerially on the display's event thread, and waitIdle waits
        // until it has been handled.
        Display.getDisplay(emu.midlet()).callSerially(() -> c.setFullScreenMode(true));
        emu.waitIdle();
    }

    @Test
    public void newMessageShowsTheServersMessagesAndGoesOnceRead() {
        register(null, "78705");
        brandLoaded();
        assertTrue(text().startsWith("New Message"));
        select("New Message");
        waitFor("Messages");
        assertTrue(text().contains("Welcome to Pocket Forecast"));
        // The first message request sends an empty lastID. After one message has been read, the
        // next sends "1".
        assertEquals("", lastRequest("dcimsg").get("lastID"));
        emu.restart();
        waitFor("Radar & Maps");
        assertFalse(text().contains("New Message"));

        server.addMessage(lastRequest("theme").get("code"), "Storm spotters", "Meeting tonight at eight.");
        emu.restart();
        waitFor("New Message");
        select("New Message");
        waitFor("Meeting tonight");
        assertEquals("1", lastRequest("dcimsg").get("lastID"));
        assertFalse(text().contains("Welcome"));
    }

    @Test
    public void aRefusedRequestShowsTheServersTextInAProblemPopup() {
        register(null, "78705");
        brandLoaded();
        select("Manage Locations");
        emu.gameKey(Canvas.FIRE); // Add New...
        select("City/State");
        keys("2"); // city "A"
        emu.gameKey(Canvas.DOWN);
        keys("779999"); // state "QZ", which does not exist
        emu.gameKey(Canvas.FIRE);
        waitFor("Problem");
        assertTrue(text().contains("Sorry, that location could"));
    }

    @Test
    public void anAccountTheServerNoLongerHoldsIsWipedAndTheNextStartRegisters() {
        // Both emulators send this same subscriber number.
        Map<String, String> jad = Collections.singletonMap("DCI-SubNo", "sub-j11");
        register(jad, "78705");
        Emulator firstPhone = emu;
        emu = Emulator.start(jad); // the same subscriber on another phone: the server drops the first account
        waitFor("Home location:");
        keys("78701");
        emu.gameKey(Canvas.FIRE);
        waitFor("previous registration");
        emu.stop();
        emu = firstPhone.restart();
        // The first phone's restart learns that its account is gone, shows a Problem popup and
        // wipes the stored account, so the next start asks for a home location again.
        waitFor("This account has been");
        assertTrue(text().startsWith("Problem"));
        emu.restart();
        waitFor("Home location:");
    }

    @Test
    public void anExpiredAppShowsTheExpiryTextAndBuy() {
        register(null, "78705"); // the JAD's own expiry text
        server.setExpired(true);
        select("Forecast");
        waitFor("Application Expired");
        assertTrue(text().contains("subscription has expired"));
        assertTrue(emu.commands().contains("Buy"));
    }

    @Test
    public void exitWhileConnectingAtStartUpEndsTheApp() {
        register(null, "78705");
        brandLoaded();
        server.setDelayMillis(3000);
        emu.restart();
        waitFor("Connecting");
        emu.command("Exit");
        // Exit while the start-up request is still waiting ends the app at once.
        assertTrue(emu.destroyed());
    }

    @Test
    public void aRequestWithoutAnswerIsTriedThreeTimesThenOkSendsItAgain() {
        register(FAST_TIMEOUT, "78705");
        // 2.5 seconds is longer than the one-second timeout, so each try fails.
        server.setDelayMillis(2500);
        int before = count("wxsi");
        select("Forecast");
        waitFor("Timeout");
        assertTrue(text().contains("unable to establish a"));
        // Three tries before the Timeout popup. After OK a fourth request goes out, and since the
        // delay is now cleared it succeeds.
        assertEquals(before + 3, count("wxsi"));
        server.setDelayMillis(0);
        emu.gameKey(Canvas.FIRE);
        waitFor("Currents");
        assertEquals(before + 4, count("wxsi"));
    }

    @Test
    public void backWhileARequestRunsCancelsIt() {
        register(null, "78705");
        server.setDelayMillis(1500);
        select("Forecast");
        assertTrue(text().contains("Connecting..."));
        emu.command("Back");
        assertTrue(text().contains("Radar & Maps"));
        assertTrue(emu.commands().contains("Exit"));
        // Only waits 2.5 seconds, longer than the 1.5-second delay, so a cancelled reply would
        // have arrived by now if it were going to change the screen.
        emu.until(() -> false, 2500);
        assertTrue(text().contains("Radar & Maps"));
    }

    @Test
    public void moreThanTwoFailedRegistrationsPutBackInPlaceOfExit() {
        emu = Emulator.start(null);
        waitFor("Home location:");
        keys("78705");
        server.setExpired(true);
        for (int i = 1; i <= 3; i++) {
            emu.gameKey(Canvas.FIRE);
            waitFor("Application Expired");
            // The first two failures offer Exit. From the third one, Back takes its place.
            assertEquals("error " + i, i > 2, emu.commands().contains("Back"));
            assertEquals("error " + i, i <= 2, emu.commands().contains("Exit"));
            if (i < 3) emu.gameKey(Canvas.FIRE); // back to the form
        }
    }

    @Test
    public void hashOnAnErrorShowsItsDetailsAndHashAgainClosesThem() {
        register(FAST_TIMEOUT, "78705");
        server.setDelayMillis(2500);
        select("Forecast");
        waitFor("Timeout");
        emu.key('#');
        assertTrue(text().startsWith("Details:"));
        assertTrue(text().contains("communicate with the"));
        emu.key('#');
        assertTrue(text().startsWith("Timeout"));
    }

    @Test
    public void nineThenHashWhileStartingWipesTheStores() {
        register(FAST_TIMEOUT, "78705");
        // Right after a finished start the keys do nothing. The restart below runs with a delay,
        // so the keys arrive while the start-up request is still pending.
        keys("9#"); // no debug keys after the start
        assertFalse(text().contains("APP RESET!"));
        server.setDelayMillis(2500);
        emu.restart();
        keys("9#");
        assertTrue(text().startsWith("APP RESET!"));
        assertTrue(text().contains("Wiping user data clean."));
        waitFor("Timeout");
        server.setDelayMillis(0);
        emu.restart();
        waitFor("Home location:");
    }

    @Test
    public void oneThenHashWhileStartingSwitchesToTheTestServer() {
        register(FAST_TIMEOUT, "78705");
        assertEquals("micro.forecast.example", lastRequest("theme").get("_host"));
        server.setDelayMillis(2500);
        emu.restart();
        keys("1#");
        // The change holds across restarts: the next registration and theme requests go to the
        // other host.
        assertTrue(text().contains("Now using stage"));
        waitFor("Timeout");
        server.setDelayMillis(0);
        emu.restart();
        waitFor("Home location:");
        keys("78705");
        emu.gameKey(Canvas.FIRE);
        waitFor("Radar & Maps");
        assertEquals("microtest.forecast.example", lastRequest("reg").get("_host"));
        assertEquals("microtest.forecast.example", lastRequest("theme").get("_host"));
    }

    @Test
    public void aNewSizeReleasesTheRequestReloadsTheThemeAndLaysOutTheBars() {
        register(Collections.singletonMap("DCI-HandleSizeChanged", "true"), "78705");
        brandLoaded();
        // The theme request sends the canvas height, 176 before the resize and 220 after it.
        assertEquals("176", lastRequest("theme").get("h"));
        server.setDelayMillis(1000);
        int before = count("wxsi");
        select("Forecast");
        fullScreen(); // the canvas grows from 176x176 to 176x220
        assertTrue(emu.until(() -> "220".equals(lastRequest("theme").get("h")), 5000));
        assertTrue(emu.until(() -> {
            Object bar = get(canvas(), "bottomBar");
            // The bottom bar's top edge plus its height must reach the new height of 220.
            return (Integer) get(bar, "y") + (Integer) call(bar, "getHeight2") == 220;
        }, 5000));
        emu.until(() -> false, 1500);
        assertTrue(text().contains("Radar & Maps"));
        // Only one forecast request was sent. After the one-second delay the app is still on the
        // main menu, so the released request was not shown.
        assertEquals(before + 1, count("wxsi"));
    }

    @Test
    public void theTextCommandOnHelpOpensTheTextInATextBoxAndBackReturns() {
        register(null, "78705");
        select("Help");
        waitFor("up to the minute");
        emu.command("Text");
        // The Help text is copied into a TextBox, and Back returns to the main canvas with the
        // text still showing.
        assertTrue(((TextBox) emu.current()).getString().startsWith("Pocket Forecast Plus brings you up to the minute"));
        emu.command("Back");
        assertTrue(is(canvas().getClass(), "phone.MainCanvas"));
        assertTrue(text().contains("up to the minute"));
    }

    @Test
    public void theExitInfoDialogOffersTheTextBoxAndItsOkEndsTheApp() {
        register(null, "78705");
        // Text placed here is shown after Exit is confirmed, before the app ends.
        setStatic("phone.MyCastMidlet", "extraInfo", "Trial ends in 3 days.\n");
        emu.command("Exit");
        select("Yes");
        waitFor("Trial ends in 3 days.");
        emu.command("Text");
        assertTrue(((TextBox) emu.current()).getString().startsWith("Trial ends in 3 days."));
        emu.command("Back");
        // Back from the TextBox returns to the info dialog and does not end the app. Only FIRE on
        // the dialog's OK does.
        assertFalse(emu.destroyed());
        emu.gameKey(Canvas.FIRE);
        assertTrue(emu.destroyed());
    }
}
