// Stand-in for the app's forecast server, which can't be had: accounts, locations and every reply body.
package stubserver;

import java.io.*;
import java.util.*;

final class Replies {
    static final class Loc implements Serializable { String id, label; double lat, lon; int notify; }

    static final class Account implements Serializable {
        String code, pin, device, phone, sms, notice = "";
        boolean lbs, confirmed, enabled;
        long snoozeUntil;
        int cur, msgSeq;
        final List<Loc> locs = new ArrayList<Loc>();
        final List<String[]> msgs = new ArrayList<String[]>(); // {id, title, text}
    }

    /** Reply body in ByteTokenizer framing: items of a section end with \n, the last one with \0. */
    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();

        Out sec(Object... items) {
            for (int i = 0; i < items.length; i++) { put(items[i]); b.write(i == items.length - 1 ? 0 : '\n'); }
            return this;
        }

        // byte[] = image block (0x1D line, length, bytes); List = lines, a byte[] in it preceded by its length
        private void put(Object o) {
            if (o instanceof byte[]) o = Arrays.asList("\u001D", o);
            if (o instanceof List) {
                for (Object e : (List<?>) o)
                    if (e instanceof byte[]) { str(((byte[]) e).length + "\n"); b.write((byte[]) e, 0, ((byte[]) e).length); }
                    else str(e + "\n");
            } else str(String.valueOf(o).replace('\n', '\r'));
        }

        Out str(String s) { for (char c : s.toCharArray()) b.write(c < 256 ? c : '?'); return this; }

        byte[] bytes() { return b.toByteArray(); }
    }

    static List<Object> tag(int frames, int interval, int pause, byte[] png) { return Arrays.<Object>asList("\u001C", frames, interval, pause, png); }

    static final int[] RH = {50, 45, 55, 70, 85, 90, 85, 95};
    static final String[] WEEK = {"Thu", "Fri", "Sat", "Sun", "Mon", "Tue", "Wed"}; // day 0 of the epoch was a Thursday
    static final String BRAND = "pfp1";

    final Map<String, Account> accounts = new HashMap<String, Account>();
    final Map<String, String> subs = new HashMap<String, String>(), sms = new HashMap<String, String>();
    boolean expired, hourly = true, wxGaps;
    long clock;
    int seq = 1000;

    /** Saves what a restart of the server keeps: accounts, subscribers, SMS codes and the id sequence. */
    void save(File f) throws IOException {
        try (ObjectOutputStream o = new ObjectOutputStream(new FileOutputStream(f))) { o.writeObject(new Object[]{accounts, subs, sms, seq}); }
    }

    @SuppressWarnings("unchecked")
    void load(File f) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(f))) {
            Object[] o = (Object[]) in.readObject();
            accounts.putAll((Map<String, Account>) o[0]);
            subs.putAll((Map<String, String>) o[1]);
            sms.putAll((Map<String, String>) o[2]);
            seq = (Integer) o[3];
        }
    }

    long now() { return clock != 0 ? clock : System.currentTimeMillis(); }

    static int num(Map<String, String> q, String k, int def) {
        String v = q.get(k);
        int i = 0, n = 0;
        while (v != null && i < v.length() && i < 7 && Character.isDigit(v.charAt(i))) n = n * 10 + v.charAt(i++) - '0';
        return i == 0 ? def : n;
    }

    static byte[] status(String s, String msg) { return (s.equals("3") ? new Out().sec(s, msg, "", "") : new Out().sec(s, msg)).bytes(); }

    static String fmt9(double v) {
        String s = String.format(Locale.ROOT, "%.6f", v);
        return s.length() > 9 ? s.substring(0, 9) : s;
    }

    static double hour(long t, double lon) { return Math.floorMod(Wx.local(t, lon), 86400000L) / 3600000.0; }

    static boolean night(double lat, double lon, long t) {
        double[] s = Wx.sun(lat, lon, Wx.dayIdx(t, lon));
        double h = hour(t, lon);
        return h < s[0] || h > s[1];
    }

    /** Current weather {temp, rh, dew point, condition, wind mph, wind dir 0-7}. */
    static int[] current(double lat, double lon, long t) {
        long d = Wx.dayIdx(t, lon);
        int[] dy = Wx.day(lat, lon, d, d);
        int temp = Wx.tempAt(dy, hour(t, lon)), rh = RH[dy[2]] + Wx.hash(d, Wx.cell(lat)) % 10;
        return new int[]{temp, rh, temp - (100 - rh) * 9 / 25, dy[2], dy[4], dy[5]};
    }

    boolean snoozed(Account a) { return a.snoozeUntil > now(); }

    String newest(Account a) { return a.msgs.isEmpty() ? "" : a.msgs.get(a.msgs.size() - 1)[0]; }

    String addMessage(Account a, String title, String text) {
        String id = String.valueOf(++a.msgSeq);
        a.msgs.add(new String[]{id, title, text});
        return id;
    }

    /** Common header: flags 1 notify on, 2 snoozed, 4 Notify Me offered, 8 carrier location, 32 phone confirmed. */
    Out head(Account a) {
        int flags = (a.enabled ? 1 : 0) | (snoozed(a) ? 2 : 0) | 4 | (a.lbs ? 8 : 0) | (a.confirmed ? 32 : 0), rank = 0;
        int hl = hourly ? 1 : 0; // line 6: the 12-hour ("Hourly") forecast is offered
        for (Loc l : a.locs) if (Wx.level(l.lat, l.lon) >= 2) rank++;
        return new Out().sec("0", "0", "1", "0", flags, hl, newest(a), rank);
    }

    static int rank(Loc l) { int lv = Wx.level(l.lat, l.lon); return lv == 3 ? 3 : lv == 2 ? 2 : 0; }

    Account account(Map<String, String> q) {
        String code = q.containsKey("ic") ? ForecastServer.decode(q.get("ic")) : q.get("code");
        Account a = code == null ? null : accounts.get(code);
        return a != null && a.pin.equals(q.get("pin")) ? a : null;
    }

    static double r4(double v) { return Math.round(v * 1e4) / 1e4; } // survives the client's 9-character x/y

    Loc newLoc(Object[] p) {
        Loc l = new Loc();
        l.id = String.valueOf(++seq);
        l.label = (String) p[0];
        l.lat = r4((Double) p[1]);
        l.lon = r4((Double) p[2]);
        return l;
    }

    Loc find(Account a, String id) {
        for (Loc l : a.locs) if (l.id.equals(id)) return l;
        return null;
    }

    byte[] handle(Map<String, String> q) {
        if (expired) return status("6", "Your prepaid subscription has expired.");
        String req = q.get("req"), srv = q.get("srv");
        if ("reg".equals(req)) return reg(q);
        Account a = account(q);
        if (a == null) return status("3", "This account has been removed. Please restart the application to register again.");
        if (srv != null) {
            if (srv.equals("rdr")) return sat(0, q, a);
            if (srv.equals("vis")) return sat(1, q, a);
            if (srv.equals("ir")) return sat(2, q, a);
            if (srv.equals("wxmap")) return wxmap(q, a);
            if (srv.equals("lning5")) return lightning(q, a);
            if (srv.equals("sw")) return stormWatch(q, a);
            if (srv.equals("ht")) return hurricane(q, a, "text".equals(q.get("type")));
            return status("4", "Unknown service " + srv);
        }
        if (req == null) req = "";
        Loc l = q.get("hoid") == null || q.get("hoid").isEmpty() ? a.locs.get(a.cur) : find(a, q.get("hoid"));
        if (l == null && !req.equals("dlocpersonll") && !req.equals("rloc")) return status("4", "Unknown location " + q.get("hoid"));
        if (req.equals("theme")) return theme(q, a, l);
        if (req.equals("aloc2")) return addLoc(q, a);
        if (req.equals("dlocpersonll")) return delLoc(q, a);
        if (req.equals("rloc")) {
            if (l == null || q.get("honame") == null || q.get("honame").trim().isEmpty()) return status("4", "Cannot rename that location.");
            l.label = q.get("honame").trim();
            return head(a).sec("Location renamed to " + l.label + ".").bytes();
        }
        if (req.equals("brand")) return brand(q, a);
        if (req.equals("wxsi")) return forecast(a, l);
        if (req.equals("sev2")) return alerts(a, l);
        if (req.equals("dcimsg")) {
            List<String[]> news = new ArrayList<String[]>(); // newer than lastID (all without one), newest first
            for (String[] m : a.msgs) if (Integer.parseInt(m[0]) > num(q, "lastID", 0)) news.add(0, m);
            Out o = head(a).sec(news.size());
            for (String[] m : news) o.sec(m[1], m[2]);
            return o.bytes();
        }
        if (req.equals("alertcfg")) return alertCfg(q, a);
        if (req.equals("alertsnz")) {
            String m;
            if (!"1".equals(q.get("switch"))) { a.snoozeUntil = 0; m = "Snooze is off. Notifications will be sent again."; }
            else if (!a.enabled) m = "You must enable notifications before snoozing.";
            else {
                a.snoozeUntil = now() + 4 * 3600000L;
                m = "Notifications are snoozed until " + Wx.clock(hour(a.snoozeUntil, l.lon)) + ".";
            }
            return head(a).sec(m).bytes();
        }
        if (req.equals("alertset")) {
            String m = null;
            for (Map.Entry<String, String> e : q.entrySet()) {
                Loc t = e.getKey().startsWith("loc") ? find(a, e.getKey().substring(3)) : null;
                if (t == null) continue;
                t.notify = num(q, e.getKey(), 0) & 15;
                m = "Alert settings saved for " + t.label + ".";
            }
            return m == null ? status("4", "Unknown location.") : head(a).sec(m).bytes();
        }
        if (req.equals("personll")) {
            relocate(a);
            return head(a).sec("Location updated.").bytes();
        }
        if (req.equals("fexp")) return head(a).sec("Message Sent!").bytes();
        return status("4", "This service is not available.");
    }

    // ---- accounts and locations ----

    byte[] reg(Map<String, String> q) {
        String sub = q.containsKey("ic") ? ForecastServer.decode(q.get("ic")) : q.get("code");
        String old = sub == null ? null : subs.get(sub);
        if (old != null && accounts.containsKey(old) && !"1".equals(q.get("owrite")))
            return status("2", "This phone is already registered. Register again and replace the old settings?");
        Account a = new Account();
        a.device = sub != null ? sub : String.valueOf(q.get("msid"));
        Object[] p;
        if ("sprintlbs".equals(q.get("dzip2"))) {
            a.lbs = true;
            double[] c = CarrierLocation.locate(a.device);
            p = new Object[]{Wx.placeName(c[0], c[1]), c[0], c[1]};
            a.locs.add(newLoc(new Object[]{"Mobile Location", c[0], c[1]}));
        } else p = Wx.resolve(q.containsKey("uloc") ? q.get("uloc") : q.get("dzip"));
        if (p == null) return status("4", "Please enter a valid 5-digit zipcode.");
        a.locs.add(newLoc(p));
        if (old != null) {
            accounts.remove(old);
            a.notice = "Your previous registration has been replaced.";
        }
        a.code = "PF" + ++seq;
        a.pin = String.format("%04d", Wx.hash(seq, now()) % 10000);
        if (q.get("ipn") != null) a.phone = ForecastServer.decode(q.get("ipn"));
        if (sub != null) subs.put(sub, a.code);
        accounts.put(a.code, a);
        addMessage(a, "Welcome", "Welcome to Pocket Forecast Plus! Your home location is " + a.locs.get(0).label + ".");
        return head(a).sec(a.code, a.pin, "0").bytes();
    }

    void relocate(Account a) {
        if (!a.lbs) return;
        double[] c = CarrierLocation.locate(a.device);
        a.locs.get(0).lat = r4(c[0]);
        a.locs.get(0).lon = r4(c[1]);
    }

    byte[] theme(Map<String, String> q, Account a, Loc l) {
        a.cur = a.locs.indexOf(l);
        if ("sprintlbs".equals(q.get("fm2")) && a.cur == 0) relocate(a);
        boolean start = String.valueOf(q.get("cap")).contains("D1");
        return locations(q, a, start ? 1 : 4, null);
    }

    byte[] addLoc(Map<String, String> q, Account a) {
        Object[] p;
        if ("sprintlbs".equals(q.get("uloc2"))) {
            double[] c = CarrierLocation.locate(a.device);
            p = new Object[]{Wx.placeName(c[0], c[1]), c[0], c[1]};
        } else p = Wx.resolve(q.get("uloc"));
        if (p == null) return status("4", "Sorry, that location could not be found.");
        Loc l = null;
        for (Loc x : a.locs) if (x.label.equals(p[0])) l = x;
        if (l == null) {
            if (a.locs.size() >= 20) return status("4", "You have reached the maximum of 20 locations.");
            a.locs.add(l = newLoc(p));
        }
        a.cur = a.locs.indexOf(l);
        return locations(q, a, 2, l.id);
    }

    byte[] delLoc(Map<String, String> q, Account a) {
        Loc l = find(a, q.get("hoid"));
        int i = a.locs.indexOf(l);
        if (l == null || a.locs.size() <= (a.lbs ? 2 : 1) || (a.lbs && i == 0)) return status("4", "You cannot delete that location.");
        Loc cur = a.locs.get(a.cur);
        a.locs.remove(i);
        a.cur = Math.max(0, a.locs.indexOf(cur));
        return locations(q, a, 3, null);
    }

    /** Location list reply (SaveData) for types 1 start-up, 2 add, 3 delete, 4 switch. */
    byte[] locations(Map<String, String> q, Account a, int type, String newId) {
        Out o = head(a);
        if (type == 1 || type == 4) { o.sec(0, "", a.notice); a.notice = ""; }
        if (type == 1) {
            boolean zone = false;
            for (Loc l : a.locs) zone |= Wx.hurricaneZone(l.lat, l.lon);
            String[] s = Wx.storms(now());
            o.sec(zone ? s.length : 0);
            if (zone) for (String n : s) o.sec(n, 1, 1); // label, kind 1 = hurricane ("@" on Severe Weather), enabled
        }
        if (type == 2) o.sec(newId);
        o.sec("", "", "", a.locs.get(0).id);
        o.sec(a.locs.size());
        for (int i = 0; i < a.locs.size(); i++) {
            Loc l = a.locs.get(i);
            o.sec(l.label, l.id, i == 0 ? 1 : 0, fmt9(l.lon), fmt9(l.lat), i, a.lbs && i == 0 ? 1 : 0, l.notify, rank(l));
        }
        if (type != 3) skin(o, q, a.locs.get(a.cur));
        return o.bytes();
    }

    void skin(Out o, Map<String, String> q, Loc l) {
        long t = now();
        int w = num(q, "w", 176);
        int[] c = current(l.lat, l.lon, t);
        String wx = q.get("wx") == null ? "" : q.get("wx").replaceAll("\\D", "");
        int cond = wx.isEmpty() ? c[3] : 1 + (int) (Long.parseLong(wx.substring(Math.max(0, wx.length() - 9))) % 7);
        boolean nt = "1".equals(q.get("night")) || wx.isEmpty() && night(l.lat, l.lon, t);
        Draw hd = new Draw(w, 24).fill(nt ? Draw.NAVY : new int[]{13, 13, 13, 11, 11, 12, 10, 10}[cond]).icon(cond, nt, 2, 2, 20);
        hd.text(Draw.WHITE, "Pocket Forecast Plus", 26, 15).g.setFont(Draw.BOLD);
        hd.text(Draw.WHITE, c[0] + "F", w - 28, 16);
        Draw ft = new Draw(w, 12).fill(Draw.NAVY).text(Draw.WHITE, l.label, 2, 10);
        int back = nt ? 0x141E50 : new int[]{0xF8F8A8, 0xF8F8A8, 0xF0F0C8, 0xDCDCDC, 0xC8D7EB, 0xC8C8C8, 0xFFFFFF, 0xE6E6E6}[cond];
        o.sec(hd.png(), ft.png(), Draw.icon(cond, nt, 12), tag(12, 270, 300, Draw.spinner(12, 16)));
        o.sec(hex(back), nt ? "0x78AADC" : "0x202060", "0xFFFFFF");
        // text on the back colour; selected rows (border colour) on it; focus and shadow (selected alert) text on the border colour
        o.sec(nt ? "0xFFFFFF" : "0x40448E", nt ? "0xF0E628" : "0xC00000", nt ? "0xC00000" : "0xF0E628", "x", "x", nt ? "0x141E50" : "0xFFFFFF");
        o.sec(Draw.arrow(Draw.ORANGE, 8), Draw.solid(Draw.DGRAY, 3, 8), Draw.solid(Draw.LGRAY, 4, 8), Draw.solid(Draw.ORANGE, 4, 8));
        o.sec(BRAND);
    }

    static String hex(int c) { return String.format("0x%06X", c); }

    byte[] brand(Map<String, String> q, Account a) {
        Draw logo = new Draw(num(q, "w", 176), 24).fill(Draw.NAVY);
        logo.g.setFont(Draw.BOLD);
        logo.text(Draw.WHITE, "Pocket Forecast Plus", 4, 16);
        return head(a).sec(1)
            .sec(BRAND, "Pocket Forecast Plus", "Forecast Plus", "http://micro.forecast.example/", 1)
            .sec(logo.png(), Draw.arrow(Draw.ORANGE, 8), tag(12, 270, 300, Draw.spinner(12, 16)))
            .sec("0xF8F8A8", "0xCCCCCC", "0xFFFFFF")
            .sec("0x40448E", "0xC00000", "0x0000C0", "x", "x", "0x393D7E")
            .sec(Draw.solid(Draw.DGRAY, 3, 8), Draw.solid(Draw.LGRAY, 4, 8), Draw.solid(Draw.ORANGE, 4, 8)).bytes();
    }

    byte[] alertCfg(Map<String, String> q, Account a) {
        String m;
        if (q.get("ipn") != null) {
            a.phone = ForecastServer.decode(q.get("ipn"));
            a.confirmed = false;
            a.sms = String.format("%04d", Wx.hash(a.phone.hashCode(), now()) % 10000);
            sms.put(a.phone, a.sms);
            System.out.println("SMS to " + a.phone + ": code " + a.sms);
            m = "A confirmation code has been sent to " + a.phone + ".";
        } else if (q.get("confirm") != null) {
            if (a.sms == null || !a.sms.equals(q.get("confirm").trim()))
                return status("4", "That confirmation code is not correct. Please try again."); // the client's error popup
            a.confirmed = a.enabled = true;
            m = "Your phone is registered and notifications are enabled.";
        } else {
            a.enabled = "1".equals(q.get("switch"));
            if (String.valueOf(q.get("cap")).contains("C1")) a.confirmed = true; // simple registration: no phone/code step
            if (!a.enabled) a.snoozeUntil = 0;
            m = "Notifications are now " + (a.enabled ? "enabled." : "disabled.");
        }
        return head(a).sec(m).bytes();
    }

    // ---- text products ----

    static String day(long d) { return WEEK[(int) Math.floorMod(d, 7L)]; }

    byte[] forecast(Account a, Loc l) {
        long t = now(), today = Wx.dayIdx(t, l.lon);
        int[] d0 = Wx.day(l.lat, l.lon, today, today), c = current(l.lat, l.lon, t);
        double[] sun = Wx.sun(l.lat, l.lon, today);
        int hv = Wx.hash(Wx.cell(l.lat), Wx.cell(l.lon), today), hi = d0[6], yr = 1900 + hv % 100;
        double moon = Wx.moonAge(today), rise = sun[0] + moon / 29.53 * 24;
        String feel = c[0] >= 80 ? "Heat Index" : c[0] <= 50 && c[4] > 3 ? "Wind Chill" : "";
        int feelV = feel.isEmpty() ? c[0] : feel.charAt(0) == 'H' ? c[0] + (c[1] - 40) / 8 : c[0] - c[4] / 2;
        Out o = head(a).sec(l.label, "Updated " + Wx.clock(hour(t, l.lon)));
        Object[] h = {l.id, day(today), c[0], Wx.COND[c[3]], c[1], c[4] < 3 ? "Calm" : Wx.DIRS[c[5]] + " " + c[4],
            String.format(Locale.ROOT, "%.2f", 29.7 + hv / 100 % 60 / 100.0), hi, hi - 18, hi + 12 + hv % 8, yr,
            hi - 40 - hv / 8 % 10, 1900 + hv / 7 % 100, "Sunrise", Wx.clock(sun[0]), "Sunset", Wx.clock(sun[1]),
            feel, feel.isEmpty() ? "" : feelV, c[2], "Moonrise", Wx.clock(rise), "Moonset", Wx.clock(rise + 12.4), "",
            new String[]{"Rising", "Falling", "Steady"}[hv % 3], "", "", 1 + (int) (moon / 29.53 * 8) % 8};
        o.sec(wxGaps ? Arrays.copyOf(h, 4) : h); // gaps: the section ends after the conditions (h5)
        Set<String> codes = new LinkedHashSet<String>();
        int rows = wxGaps ? 0 : 8;
        o.sec(rows);
        for (int i = 0; i < rows; i++) {
            long ti = t + (3 * i + 1) * 3600000L;
            long di = Wx.dayIdx(ti, l.lon);
            int[] dy = Wx.day(l.lat, l.lon, di, today);
            String k = night(l.lat, l.lon, ti) ? "n" : "d";
            codes.add(k + dy[2]);
            o.sec(Wx.clock(Math.floor(hour(ti, l.lon))).replace(":00 ", ""), k, dy[2], "", Wx.tempAt(dy, hour(ti, l.lon)), dy[3] + "%", (dy[3] + 19) / 20);
        }
        o.sec(7);
        List<String> text = new ArrayList<String>();
        for (int i = 0; i < 7; i++) {
            int[] dy = Wx.day(l.lat, l.lon, today + i, today);
            codes.add("0" + dy[2]);
            o.sec(i == 0 ? "Today" : day(today + i), dy[2], "", dy[0], dy[1], (dy[3] + 19) / 20, "");
            String wind = Wx.DIRS[dy[5]] + " winds " + dy[4] + " to " + (dy[4] + 5) + " mph.";
            String pop = dy[3] >= 30 ? " Chance of precipitation " + dy[3] + "%." : "";
            if (i < 3) {
                text.add((i == 0 ? "Today" : day(today + i)) + ": " + Wx.COND[dy[2]] + ". High " + dy[0] + ". " + wind + pop);
                text.add((i == 0 ? "Tonight" : day(today + i) + " night") + ": " + (dy[2] == 1 ? "Clear" : Wx.COND[dy[2] == 5 ? 4 : dy[2]])
                    + ". Low " + dy[1] + ".");
            }
        }
        o.sec(text.size());
        for (String s : text) o.sec(s);
        codes.add("099");
        o.sec(codes.size());
        for (String k : codes) o.sec(k, Draw.icon(Integer.parseInt(k.substring(1)), k.charAt(0) == 'n', 24));
        return o.bytes();
    }

    String bulletin(String[] al, String area, double lon, long t) {
        double h = Math.floor(hour(t, lon));
        String adv = al[0].contains("Warning") ? "Take shelter in a sturdy building now." : al[0].contains("Watch")
            ? "Conditions are favorable for severe weather. Stay alert." : "Secure loose outdoor objects.";
        return al[0].toUpperCase() + "\nNational Weather Service\nIssued " + Wx.clock(h) + "\n\nA " + al[0] + " is in effect for "
            + area + " until " + Wx.clock(h + 3) + ". " + adv;
    }

    byte[] alerts(Account a, Loc l) {
        List<String[]> al = Wx.alerts(l.lat, l.lon);
        Out o = head(a).sec(l.label).sec(al.size());
        for (int i = 0; i < al.size(); i++)
            o.sec(al.get(i)[0], bulletin(al.get(i), l.label, l.lon, now()), i, al.size(), 0, "", Draw.alertIcon(Draw.pal(al.get(i)[1]), 16));
        return o.bytes();
    }

    // ---- images ----

    /** Image centre {lat, lon, storm seed}: the hurricane named by hurr=, else x=lon y=lat, else the current location. */
    double[] center(Map<String, String> q, Account a) {
        int seed = q.get("hurr") == null ? 0 : Wx.stormSeed(q.get("hurr"), now());
        if (seed > 0) {
            double[] s = Wx.stormAt(seed, Wx.stormDay(now()));
            return new double[]{s[0], s[1], seed};
        }
        try {
            double lat = Double.parseDouble(q.get("y").trim()), lon = Double.parseDouble(q.get("x").trim());
            if (Math.abs(lat) <= 90 && Math.abs(lon) <= 180) return new double[]{lat, lon, 0};
        } catch (Exception e) { /* fall back to the current location */ }
        Loc l = a.locs.get(a.cur);
        return new double[]{l.lat, l.lon, 0};
    }

    static double span(Map<String, String> q) { return 32.0 / (1 << Math.max(1, Math.min(4, num(q, "s", 2)))); }

    byte[] sat(int kind, Map<String, String> q, Account a) {
        int w = num(q, "w", 170), h = num(q, "h", 150), n = Math.max(1, Math.min(8, num(q, "nl", kind == 0 ? 5 : 4)));
        double[] c = center(q, a);
        long t = now();
        String hurr = c[2] > 0 ? q.get("hurr") : null;
        boolean nt = night(c[0], c[1], t);
        if (num(q, "a", 3) == 4) {
            Out o = new Out().sec(n);
            for (int i = 0; i < n; i++) {
                Draw d = new Draw(w, h);
                d.sat(kind, c[0], c[1], span(q), t - (n - 1 - i) * 600000L, 0, w, hurr, nt);
                o.sec(d.png());
            }
            return o.bytes();
        }
        for (;; n--) {
            Draw d = new Draw(n * w, h);
            for (int i = 0; i < n; i++) d.sat(kind, c[0], c[1], span(q), t - (n - 1 - i) * 600000L, i * w, w, hurr, nt);
            byte[] p = d.png();
            if (p.length <= num(q, "buf", 65500) || n == 1) return p;
        }
    }

    byte[] wxmap(Map<String, String> q, Account a) {
        int w = num(q, "w", 300), h = num(q, "h", 260), mask = num(q, "m", 12336);
        double[] c = center(q, a);
        long t = now();
        Draw d = new Draw(w, h).map(c[0], c[1], span(q) * 1.8, 0, w);
        d.marker();
        d.endFrame(0);
        StringBuilder st = new StringBuilder();
        for (int r = 0; r < 4; r++)
            for (int k = 0; k < 5; k++) {
                int hv = Wx.hash(r, k, Wx.cell(c[0]), Wx.cell(c[1]));
                int x = w * (2 * k + 1) / 10 + hv % 11 - 5, y = h * (2 * r + 1) / 8 + hv / 11 % 11 - 5;
                int[] m = current(c[0] - (y - h / 2.0) * d.dpp, c[1] + (x - w / 2.0) * d.dpp, t);
                // the layers asked for by m= (bit 4 temps, 5 dew points, 12 condition icons, 13 winds)
                st.append("xy:" + x + " " + y + ((mask & 1 << 4) != 0 ? ",t:" + m[0] : "") + ((mask & 1 << 5) != 0 ? ",d:" + m[2] : "")
                    + ((mask & 1 << 12) != 0 ? ",b:00" + m[3] : "") + ((mask & 1 << 13) != 0 ? ",u:" + m[4] + " " + m[5] * 45 : "") + ";");
            }
        byte[] png = d.png();
        Out o = new Out().str("PNG" + png.length + ":");
        o.b.write(png, 0, png.length);
        return o.str("Metars;20;" + st).bytes();
    }

    byte[] lightning(Map<String, String> q, Account a) {
        int w = num(q, "w", 170), h = num(q, "h", 150);
        double[] c = center(q, a);
        long t = now(), start = Math.floorDiv(t, 60000L) - 30, lm = Math.floorMod(Wx.local(start * 60000L, c[1]) / 60000L, 1440L);
        Draw d = new Draw(w, h).map(c[0], c[1], span(q), 0, w);
        d.marker();
        int lv = c[2] > 0 ? 3 : Wx.level(c[0], c[1]);
        Out o = head(a).sec(d.endFrame(0).png()).sec(lm / 60 % 12 == 0 ? 12 : lm / 60 % 12, lm % 60, "", 30);
        for (int m = 0; m < 30; m++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            int k = lv < 2 ? 0 : Wx.hash(start + m, Wx.cell(c[0]), Wx.cell(c[1])) % (lv == 3 ? 7 : 3);
            for (int i = 0; i < k; i++) {
                int hv = Wx.hash(start + m, i), x = w / 2 + (hv % 41 - 20) * w / 100, y = h / 2 + (hv / 41 % 41 - 20) * h / 100;
                b.write(x >> 8); b.write(x); b.write(y >> 8); b.write(y);
            }
            o.sec(b.toByteArray());
        }
        return o.bytes();
    }

    byte[] stormWatch(Map<String, String> q, Account a) {
        // StormWatchScreen always plays 2 frames; a=0 (no animation) gets 2 equal frames
        int w = num(q, "w", 170), h = num(q, "h", 150), frames = 2;
        boolean blink = num(q, "a", 3) != 0;
        double[] c = center(q, a);
        long t = now();
        List<String[]> al = c[2] > 0 ? Collections.singletonList(new String[]{"Hurricane " + q.get("hurr") + " Warning", "0xDC1E1E", q.get("hurr")})
            : Wx.alerts(c[0], c[1]);
        Draw d = new Draw(frames * w, h);
        int[][] xy = new int[al.size()][];
        for (int f = 0; f < frames; f++) {
            d.map(c[0], c[1], span(q), f * w, w);
            for (int k = al.size() - 1; k >= 0; k--) {
                int cx = w / 2 + k * w / 8, cy = h / 2 - k * h / 10, r = Math.min(w, h) * (k + 2) / 10;
                java.awt.Polygon p = new java.awt.Polygon();
                for (int i = 0; i < 6; i++) {
                    double rr = r * (0.7 + Wx.hash(k, i, Wx.cell(c[0])) % 30 / 100.0), an = Math.PI * i / 3;
                    p.addPoint(cx + (int) (rr * Math.cos(an)), cy + (int) (rr * Math.sin(an)));
                }
                d.c(Draw.pal(al.get(k)[1]));
                if (f == 0 || !blink) d.g.fillPolygon(p); else d.g.drawPolygon(p);
                xy[k] = new int[]{cx, cy};
            }
            if (c[2] == 0) d.marker();
            d.endFrame(f * w);
        }
        Out o = head(a).sec(tag(frames, 500, 500, d.png())).sec(4).sec("0xDC1E1E", "Warning").sec("0xF0E628", "Watch")
            .sec("0xF08C14", "Advisory").sec("0x78AADC", "Statement").sec(al.size());
        for (int k = 0; k < al.size(); k++)
            o.sec(al.get(k)[1], bulletin(al.get(k), area(a, c), c[1], t), xy[k][0], xy[k][1], "", "", al.get(k)[2]);
        return o.bytes();
    }

    /** The area an image's alerts name: the account's location at its centre, the waters near a storm, else the place. */
    static String area(Account a, double[] c) {
        if (c[2] > 0) return String.format(Locale.ROOT, "the waters near %.1fN %.1fW", c[0], -c[1]);
        for (Loc l : a.locs) if (Math.abs(l.lat - c[0]) < 1e-3 && Math.abs(l.lon - c[1]) < 1e-3) return l.label;
        return Wx.placeName(c[0], c[1]);
    }

    byte[] hurricane(Map<String, String> q, Account a, boolean text) {
        String name = String.valueOf(q.get("hurr"));
        long t = now();
        int seed = Wx.stormSeed(name, t);
        double now = Wx.stormDay(t);
        double[] s = Wx.stormAt(seed, now), e = Wx.stormAt(seed, 7);
        String pos = String.format(Locale.ROOT, "%.1fN %.1fW", s[0], -s[1]), cat = "Category " + (int) s[2];
        String adv = "Hurricane " + name + " is located near " + pos + ". Maximum sustained winds are " + (75 + 20 * ((int) s[2] - 1))
            + " mph (" + cat + "). Movement is toward the northwest near 15 mph.";
        String fc = String.format(Locale.ROOT, "The center is expected near %.1fN %.1fW by %s.", e[0], -e[1], day(Math.floorDiv(t, 86400000L) + 7 - (long) now));
        if (text) {
            Out o = head(a).sec(seed == 0 ? 0 : 3);
            if (seed > 0) o.sec("Hurricane " + name, adv).sec("Forecast", fc).sec("Watches", "Hurricane watches are in effect for coasts within 300 miles of the forecast track.");
            return o.bytes();
        }
        if (seed == 0) return status("4", "There is no active hurricane named " + name + ".");
        int w = num(q, "w", 170), h = num(q, "h", 150);
        double[] b = Wx.stormAt(seed, 0);
        Draw d = new Draw(2 * w, h).map((b[0] + e[0]) / 2, (b[1] + e[1]) / 2, b[1] - e[1] + 12, 0, 2 * w);
        for (int i = 0; i < 28; i++) {
            double[] p0 = Wx.stormAt(seed, i / 4.0), p1 = Wx.stormAt(seed, (i + 1) / 4.0);
            if (i / 4.0 < now || i % 2 == 0) d.c(i / 4.0 < now ? Draw.BLACK : Draw.RED).g.drawLine(d.px(p0[1]), d.py(p0[0]), d.px(p1[1]), d.py(p1[0]));
        }
        for (int i = 0; i <= 7; i++) {
            double[] p = Wx.stormAt(seed, i);
            d.oval(new int[]{0, Draw.YELLOW, Draw.ORANGE, Draw.RED, Draw.RED}[(int) p[2]], p[0], p[1], 0.4);
            d.text(Draw.BLACK, day(Math.floorDiv(t, 86400000L) - (long) now + i), d.px(p[1]) + 4, d.py(p[0]) - 4);
        }
        d.oval(Draw.WHITE, s[0], s[1], 0.3);
        return head(a).sec(d.endFrame(0).png()).sec("Hurricane Path", "Hurricane " + name, "Press left and right to follow the path of "
            + name + ".", 0, w / 4).sec("Tracking", 0).sec(1).sec(2, h - 2, 0, 0, cat).sec(2).sec("Hurricane " + name, adv).sec("Forecast", fc).bytes();
    }
}
