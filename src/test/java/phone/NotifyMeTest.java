/*
 * Drives the app through Severe Weather > Notify Me and checks both the screens shown and the
 * requests the server receives. Each test registers a 78705 account, sometimes with JAD flags that
 * skip, simplify or block phone registration. The helpers build on each other: enter fills one
 * form field and presses Done, and registerPhone uses enter twice, confirming with the code the
 * server recorded as texted. toggleTypes checks boxes on a location's alert form. Request counts
 * taken before and after an action show when nothing was sent, and lastRequest reads the newest
 * request of a kind.
 */
package phone;

import static org.junit.Assert.*;

import java.util.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import stubserver.ForecastServer;

/** Severe Weather > Notify Me: the intro cases, Register Phone (Set Phone #, Confirm, Help) and the Notify menu. */
public class NotifyMeTest extends AppTest {
    /**
     * Ten digits with no leading 1, the only form the Set Phone # tests accept without the refusal
     * message.
     */
    static final String PHONE = "5125550123";

    /** Registers a 78705 account with these JAD properties and picks Severe Weather > Notify Me. */
    private void openNotifyMe(String... jad) {
        // Every flag named is set to "true", so with no arguments the map is empty and the account
        // gets the default phone registration path.
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < jad.length; i++) m.put(jad[i], "true");
        register(m, "78705");
        select("Severe Weather");
        select("Notify Me");
    }

    /**
     * Counts every recorded request whose "req" parameter equals req, across the server's whole
     * history. Tests compare a count taken before an action with one taken after, so an unchanged
     * number proves the action sent nothing of that kind.
     */
    private int count(String req) {
        int n = 0;
        for (Map<String, String> r : server.requests()) if (req.equals(r.get("req"))) n++;
        return n;
    }

    /** Picks the form's menu item, types the digits into its field and presses Done. */
    private void enter(String item, String digits) {
        select(item);
        keys(digits);
        // DOWN moves focus off the text field so that the FIRE that follows presses Done rather
        // than editing the field.
        emu.gameKey(Canvas.DOWN);
        emu.gameKey(Canvas.FIRE);
        settle();
    }

    /** On Register Phone: Set Phone #, then Confirm with the code the server texted. */
    private void registerPhone() {
        enter("Set Phone #", PHONE);
        // The FIRE below dismisses this message and returns to Register Phone, where Confirm can
        // be selected.
        waitFor("Your phone number has been sent.");
        emu.gameKey(Canvas.FIRE);
        // The code is whatever the server recorded as texted to PHONE, so the confirmation matches
        // by construction.
        enter("Confirm", server.lastSmsCode(PHONE));
        waitFor("You have successfully registered your phone");
    }

    /** On the location list: opens this location's form, toggles the boxes marked (Warnings, Watches, Advisory,
     * Lightning) and presses Done. */
    private void toggleTypes(String location, boolean... boxes) {
        select(location);
        waitFor("Select alert types:");
        // DOWN follows every box, checked or not, so the focus visits the four boxes in order and
        // each true toggles the box it is on. After four entries the last FIRE lands on Done. For
        // example, (true, false, false, true) checks Warnings and Lightning only.
        for (boolean b : boxes) {
            if (b) emu.gameKey(Canvas.FIRE);
            emu.gameKey(Canvas.DOWN);
        }
        emu.gameKey(Canvas.FIRE);
        settle();
    }

    /**
     * The current location's name from the saved session. Alert requests send each location's
     * types under the key "loc" plus this name.
     */
    private String hoid() {
        return (String) call(getStatic("entities.SaveData", "instance"), "getCurrentName");
    }

    @Test
    public void notifyMeIsNotOfferedWithForceNotifyMeOff() {
        // With this flag the Severe Weather menu still lists Alert Text but has no Notify Me item.
        register(Collections.singletonMap("DCI-ForceNotifyMeOff", "true"), "78705");
        select("Severe Weather");
        assertTrue(text().contains("Alert Text"));
        assertFalse(text().contains("Notify Me"));
    }

    @Test
    public void anUnregisteredPhoneGetsTheIntroThenRegisterPhoneWithItsHelp() {
        openNotifyMe();
        waitFor("You will then receive a text message containing a confirmation code.");
        // FIRE dismisses the one-time intro that an unregistered phone sees before Register Phone.
        emu.gameKey(Canvas.FIRE);
        waitFor("Register Phone");
        select("Help");
        waitFor("To register your phone to receive notifications");
    }

    @Test
    public void setPhoneSendsTheNumberAndTheGatewayTextsACode() {
        openNotifyMe();
        emu.gameKey(Canvas.FIRE);
        enter("Set Phone #", PHONE);
        waitFor("Your phone number has been sent.");
        Map<String, String> r = lastRequest("alertcfg");
        // The number travels encoded in the "ipn" parameter, so it is decoded before the
        // comparison.
        assertEquals(PHONE, ForecastServer.decode(r.get("ipn")));
        assertEquals("email", r.get("type"));
        assertNotNull(server.lastSmsCode(PHONE));
        emu.gameKey(Canvas.FIRE);
        waitFor("Register Phone");
        // After the sent message is dismissed, the focus rests on Confirm, the next step.
        assertEquals("Confirm", call(call(top(), "getFocused"), "getSelectedItem"));
    }

    @Test
    public void aPhoneNumberNotOfTenDigitsOrWithTheLeading1IsRefusedWithoutARequest() {
        openNotifyMe();
        emu.gameKey(Canvas.FIRE);
        // Taken after the intro, so only requests caused by the bad entries could change it.
        int sent = count("alertcfg");
        // Nine digits, ten digits beginning with 1, and nothing at all. Each gets the ten-digit
        // message, FIRE dismisses it and Back leaves the form for the next try.
        for (String bad : new String[] {"512555012", "1512555012", ""}) {
            enter("Set Phone #", bad);
            waitFor("Please enter the ten digit phone number");
            emu.gameKey(Canvas.FIRE);
            emu.command("Back");
        }
        assertEquals(sent, count("alertcfg"));
    }

    @Test
    public void confirmingTheTextedCodeRegistersAndNextOpensTheLocations() {
        openNotifyMe();
        emu.gameKey(Canvas.FIRE);
        // Opening Set Phone # and backing out without typing shows that an abandoned form does not
        // stop a later registration.
        select("Set Phone #");
        emu.command("Back");
        registerPhone();
        // The confirm parameter carries the code exactly as typed.
        assertEquals(server.lastSmsCode(PHONE), lastRequest("alertcfg").get("confirm"));
        emu.command("Next");
        waitFor("Notify me for...");
        assertFalse(text().contains("Register Phone"));
    }

    @Test
    public void aWrongCodeIsReportedAndThePhoneStaysUnregistered() {
        openNotifyMe();
        emu.gameKey(Canvas.FIRE);
        enter("Set Phone #", PHONE);
        waitFor("Your phone number has been sent.");
        emu.gameKey(Canvas.FIRE);
        // Picks a four-digit code that cannot be the texted one: "1111" when the texted code is
        // "0000", otherwise "0000".
        enter("Confirm", "0000".equals(server.lastSmsCode(PHONE)) ? "1111" : "0000");
        waitFor("That confirmation code is not correct.");
        emu.gameKey(Canvas.FIRE);
        waitFor("Confirm Number:");
        // Two Backs leave the form and Register Phone. Reopening Notify Me then shows the intro
        // again, which proves the registration never took.
        emu.command("Back");
        emu.command("Back");
        select("Notify Me");
        waitFor("You will then receive a text message containing a confirmation code.");
    }

    @Test
    public void aRegisteredPhoneGoesStraightToTheNotifyMenuAfterARestart() {
        openNotifyMe();
        emu.gameKey(Canvas.FIRE);
        registerPhone();
        // The registration is kept across a restart, so Notify Me opens the Notify menu instead of
        // the intro.
        emu.restart();
        waitFor("Radar & Maps");
        settle();
        select("Severe Weather");
        select("Notify Me");
        waitFor("Review Settings");
        assertTrue(text().contains("Disable Notify"));
    }

    @Test
    public void simpleRegistrationSwitchesNotificationsOnWithoutAPhoneStep() {
        openNotifyMe("DCI-NotifyMeSimpleReg");
        waitFor("normal text messaging charges may apply");
        emu.gameKey(Canvas.FIRE);
        settle();
        waitFor("Disable Notify");
        // Simple registration sends only the switch request. "1" turns notifications on, and that
        // is why the menu offers Disable Notify.
        assertEquals("1", lastRequest("alertcfg").get("switch"));
        emu.command("Back");
        select("Notify Me");
        waitFor("Review Settings");
    }

    @Test
    public void theDemoOffersBuyAndNoRegistration() {
        openNotifyMe("DCI-DemoMode");
        waitFor("only available in the full version");
        // The demo screen offers Buy, and dismissing it returns to the Severe Weather menu without
        // any alertcfg request.
        assertTrue(emu.commands().contains("Buy"));
        int sent = count("alertcfg");
        emu.gameKey(Canvas.FIRE);
        waitFor("Alert Text");
        assertEquals(sent, count("alertcfg"));
    }

    @Test
    public void notifyMeForSendsThePickedLocationsTypesAndReviewSettingsListsThem() {
        // The skip-registration flag opens the Notify menu directly, so these tests need no phone
        // step.
        openNotifyMe("DCI-NotifyMeSkipReg");
        select("Notify Me For...");
        waitFor("^New Hazelton Park, TX");
        toggleTypes("New Hazelton Park, TX", true, false, false, true);
        // The value encodes the checked boxes: Warnings with Lightning gives "9", and the next
        // test expects "6" for Watches with Advisory.
        assertEquals("9", lastRequest("alertset").get("loc" + hoid()));
        // The list marks an unconfigured location with "^" and a configured one with "*".
        waitFor("*New Hazelton Park, TX");
        emu.command("Back");
        select("Review Settings");
        // Notifications are still switched off here, because this test never picked Enable Notify.
        // Even so, Review Settings lists the saved types.
        waitFor("Notifications are currently disabled. The following locations are set to receive notifications. "
                + "New Hazelton Park, TX: - Warnings - Lightning");
    }

    @Test
    public void theBoxesSendTheirBitsForThePickedLocationAndAnUnchangedFormSendsNothing() {
        register(Collections.singletonMap("DCI-NotifyMeSkipReg", "true"), "78705");
        // A second location, so the test can show that only the location whose form was changed is
        // sent.
        addZip("80202");
        select("Severe Weather");
        select("Notify Me");
        select("Notify Me For...");
        toggleTypes("South Cedarton, CO", false, true, true, false);
        Map<String, String> r = lastRequest("alertset");
        assertEquals("6", r.get("loc" + hoid()));
        // Exactly one "loc" key, for the edited location. The home location's settings are not
        // resent.
        assertEquals(1, r.keySet().stream().filter(k -> k.startsWith("loc")).count());
        waitFor("^New Hazelton Park, TX *South Cedarton, CO");
        int sent = count("alertset");
        // Opening the form and pressing Done with no box toggled changes nothing, so no alertset
        // request is sent.
        toggleTypes("South Cedarton, CO", false, false, false, false);
        assertEquals(sent, count("alertset"));
    }

    @Test
    public void enableAndDisableSwitchNotificationsAndTheItem() {
        openNotifyMe("DCI-NotifyMeSkipReg");
        select("Enable Notify");
        waitFor("Notifications are now enabled.");
        // "1" switches notifications on and "0" switches them off, and the menu item flips between
        // Enable Notify and Disable Notify to match.
        assertEquals("1", lastRequest("alertcfg").get("switch"));
        emu.gameKey(Canvas.FIRE);
        select("Disable Notify");
        waitFor("Notifications are now disabled.");
        assertEquals("0", lastRequest("alertcfg").get("switch"));
        emu.gameKey(Canvas.FIRE);
        waitFor("Enable Notify");
    }

    @Test
    public void snoozeSnoozesAndUnsnoozes() {
        openNotifyMe("DCI-NotifyMeSkipReg");
        select("Enable Notify");
        waitFor("Notifications are now enabled.");
        emu.gameKey(Canvas.FIRE);
        select("Snooze");
        waitFor("Notifications are snoozed until");
        // The snooze request uses the same switch values: "1" snoozes and "0" ends the snooze.
        assertEquals("1", lastRequest("alertsnz").get("switch"));
        emu.gameKey(Canvas.FIRE);
        select("Snooze");
        waitFor("Snooze is off.");
        assertEquals("0", lastRequest("alertsnz").get("switch"));
    }

    @Test
    public void snoozeIsRefusedWhileNotificationsAreOff() {
        openNotifyMe("DCI-NotifyMeSkipReg");
        // Notifications start disabled in this test, so Snooze must be refused before any alertsnz
        // request is sent.
        int sent = count("alertsnz");
        select("Snooze");
        waitFor("You must enable notifications before snoozing.");
        assertEquals(sent, count("alertsnz"));
    }

    @Test
    public void theNotifyMenusHelpExplainsIt() {
        openNotifyMe("DCI-NotifyMeSkipReg");
        select("Help");
        waitFor("This menu allows you to manage your notifications.");
    }
}
