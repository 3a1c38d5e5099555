// Stand-in for the app's forecast server, which can't be had: geography and computed weather.
package stubserver;

import java.util.*;
import java.util.regex.*;

final class Wx {
    static final String[] COND = {"N/A", "Sunny", "Partly Cloudy", "Cloudy", "Showers", "T-Storms", "Snow", "Fog"};
    static final String[] DIRS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
    static final String[] STORMS = {"Arlene", "Bret", "Cindy", "Don", "Emily", "Franklin", "Gert", "Harold", "Idalia",
        "Jose", "Katia", "Lee", "Margot", "Nigel", "Ophelia", "Philippe", "Rina", "Sean", "Tammy", "Vince", "Whitney"};
    // state of a zip by its first two digits
    static final String ZIPST = "MAMAMANHMEVTCTNJNJNJNYNYNYNYNYPAPAPAPADEDCMDVAVAWVWVWVNCNCSCGAGAFLFLFLALALTNTNMS"
        + "KYKYKYOHOHOHININMIMIIAIAIAWIWIMNMNSDNDMTILILILMOMOMOKSKSNENELALAAROKOKTXTXTXTXTXCOCOWYIDUTAZAZNMNMNV"
        + "CACACACACACAHIORWAAK";
    static final Map<String, int[]> ST = new LinkedHashMap<String, int[]>();
    static {
        Matcher m = Pattern.compile("([A-Z]{2})(\\d+)(-\\d+)").matcher("AL33-87AK64-150AZ34-112AR35-92CA37-120"
            + "CO39-106CT42-73DE39-75DC39-77FL28-82GA33-83HI20-157ID44-114IL40-89IN40-86IA42-93KS38-98KY37-85LA31-92"
            + "ME45-69MD39-77MA42-72MI44-85MN46-94MS33-90MO38-92MT47-110NE41-100NV39-117NH44-72NJ40-74NM34-106NY43-75"
            + "NC35-79ND47-100OH40-83OK35-97OR44-121PA41-78RI42-71SC34-81SD44-100TN36-86TX31-99UT39-112VT44-73VA38-79"
            + "WA47-121WV39-81WI44-90WY43-108");
        while (m.find()) ST.put(m.group(1), new int[]{Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))});
    }
    static final String[] PRE = {"", "North ", "South ", "East ", "West ", "New ", "Old ", "Port ", "Lake ", "Mount "};
    static final String[] ROOT = {"Ash", "Bell", "Cedar", "Dover", "Elm", "Fair", "Glen", "Hazel", "Iron", "Maple"};
    static final String[] SUF = {"ton", "ville", "field", "burg", "wood", "dale", "port", "ford", "view", "ridge"};
    static final String[] POST = {"", " Falls", " Springs", " Heights", " Center", " Junction", " Hills", " Creek", " Park", " Valley"};

    static int hash(long... v) {
        long x = 0x9E3779B97F4A7C15L;
        for (long a : v) { x = (x ^ a) * 0xBF58476D1CE4E5B9L; x ^= x >>> 31; }
        return (int) (x >>> 33);
    }

    static int cell(double d) { return (int) Math.round(d * 100); }

    /** Resolves a zip, "City,ST" or "lat,lon" to {name, lat, lon}; null if unknown. */
    static Object[] resolve(String spec) {
        if (spec == null) return null;
        spec = spec.trim();
        if (spec.matches("\\d{5}")) {
            int[] d = new int[5];
            for (int i = 0; i < 5; i++) d[i] = spec.charAt(i) - '0';
            String st = ZIPST.substring(20 * d[0] + 2 * d[1], 20 * d[0] + 2 * d[1] + 2);
            int[] c = ST.get(st);
            return new Object[]{PRE[d[4]] + ROOT[d[2]] + SUF[d[3]] + POST[d[1]] + ", " + st,
                c[0] + (d[2] * 2 - 9) / 10.0, c[1] + (d[3] * 2 - 9) / 10.0 + d[4] / 100.0};
        }
        int k = spec.lastIndexOf(',');
        if (k < 0) return null;
        String a = spec.substring(0, k).trim(), b = spec.substring(k + 1).trim();
        try {
            double lat = Double.parseDouble(a), lon = Double.parseDouble(b);
            return new Object[]{placeName(lat, lon), lat, lon};
        } catch (NumberFormatException e) { /* City,ST */ }
        int[] c = ST.get(b.toUpperCase());
        if (c == null || a.isEmpty()) return null;
        int h = hash(a.toLowerCase().hashCode());
        return new Object[]{a + ", " + b.toUpperCase(), c[0] + (h % 19 - 9) / 10.0, c[1] + (h / 19 % 19 - 9) / 10.0 + h / 361 % 10 / 100.0};
    }

    static String placeName(double lat, double lon) {
        int a = cell(lat), b = cell(lon);
        return PRE[Math.floorMod(b, 10)] + ROOT[Math.floorMod(a / 10, 10)] + SUF[Math.floorMod(b / 10, 10)] + ", " + nearestState(lat, lon);
    }

    static String nearestState(double lat, double lon) {
        String best = "TX";
        double bd = 1e9;
        for (Map.Entry<String, int[]> e : ST.entrySet()) {
            double d = Math.hypot(e.getValue()[0] - lat, e.getValue()[1] - lon);
            if (d < bd) { bd = d; best = e.getKey(); }
        }
        return best;
    }

    /** 3 = warning (+watch), 2 = watch, 1 = advisory, 0 = none; by the last digit of lat+lon in hundredths. */
    static int level(double lat, double lon) {
        int l = Math.floorMod(cell(lat) + cell(lon), 10);
        return l < 2 ? 3 : l < 4 ? 2 : l == 4 ? 1 : 0;
    }

    /** Alert bulletins: {name, colour, short label}. */
    static List<String[]> alerts(double lat, double lon) {
        List<String[]> r = new ArrayList<String[]>();
        int l = level(lat, lon);
        if (l == 3) r.add(new String[]{"Severe Thunderstorm Warning", "0xDC1E1E", "Svr T-Storm"});
        if (l >= 2) r.add(new String[]{"Tornado Watch", "0xF0E628", "Tor Watch"});
        if (l == 1) r.add(new String[]{"Wind Advisory", "0xF08C14", "Wind Adv"});
        return r;
    }

    static boolean hurricaneZone(double lat, double lon) { return lat < 34 && lon > -100 && lon < -60; }

    static int tz(double lon) { return (int) Math.round(lon / 15); }

    static long local(long t, double lon) { return t + tz(lon) * 3600000L; }

    static long dayIdx(long t, double lon) { return Math.floorDiv(local(t, lon), 86400000L); }

    static double doy(long day) { return day - Math.floor(day / 365.2425) * 365.2425; }

    /** Daily weather: {high, low, condition, precip %, wind mph, wind dir 0-7}. */
    static int[] day(double lat, double lon, long day, long today) {
        double season = Math.cos(2 * Math.PI * (doy(day) - 196) / 365);
        double avgHi = 95 - 0.8 * (lat - 25) - (1 - season) / 2 * (20 + (lat - 25));
        int h = hash(cell(lat) / 50, cell(lon) / 50, day);
        int hi = (int) Math.round(avgHi) + h % 15 - 7, lo = hi - 16 - h / 15 % 6;
        int r = h / 97 % 100;
        int cond = r < 30 ? 1 : r < 55 ? 2 : r < 70 ? 3 : r < 82 ? 4 : r < 92 ? 5 : 7;
        if (day == today && level(lat, lon) >= 2) cond = 5;
        if (hi < 36 && (cond == 4 || cond == 5)) cond = 6;
        int pop = new int[]{0, 0, 10, 20, 60, 70, 60, 10}[cond] + h / 7 % 10;
        return new int[]{hi, lo, cond, pop, 3 + h / 11 % 15, h / 13 % 8, (int) Math.round(avgHi)};
    }

    static int tempAt(int[] d, double hour) {
        return (int) Math.round(d[1] + (d[0] - d[1]) * (0.5 - 0.5 * Math.cos(2 * Math.PI * (hour - 4) / 24)));
    }

    /** Sunrise and sunset as local hours. */
    static double[] sun(double lat, double lon, long day) {
        double decl = Math.toRadians(23.44 * Math.sin(2 * Math.PI * (284 + doy(day)) / 365));
        double c = -Math.tan(Math.toRadians(lat)) * Math.tan(decl);
        double ha = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, c)))) / 15;
        double noon = 12 + (tz(lon) * 15 - lon) / 15;
        return new double[]{noon - ha, noon + ha};
    }

    static String clock(double hour) {
        int m = (int) Math.floorMod(Math.round(hour * 60), 1440L);
        int h = m / 60 % 12;
        return (h == 0 ? 12 : h) + ":" + (m % 60 < 10 ? "0" : "") + m % 60 + (m < 720 ? " AM" : " PM");
    }

    static double moonAge(long day) { double a = (day - 10962) % 29.530588; return a < 0 ? a + 29.530588 : a; }

    // ---- hurricanes: two storms a week, named from STORMS by the week number ----
    static String[] storms(long t) {
        long w = Math.floorDiv(t, 7 * 86400000L);
        return new String[]{STORMS[(int) ((2 * w) % 21)], STORMS[(int) ((2 * w + 1) % 21)]};
    }

    static int stormSeed(String name, long t) {
        String[] s = storms(t);
        for (int i = 0; i < 2; i++) if (s[i].equalsIgnoreCase(name)) return i + 1;
        return 0;
    }

    /** Storm position {lat, lon, category} at fractional day d (0..7) of the week. */
    static double[] stormAt(int seed, double d) {
        double lat0 = 13 + seed * 2, lon0 = -42 - seed * 6;
        return new double[]{lat0 + 1.5 * d, lon0 - 5 * d + 0.3 * d * d, 1 + (seed + (int) d) % 4};
    }

    static double stormDay(long t) { return Math.floorMod(t, 7 * 86400000L) / 86400000.0; }
}
