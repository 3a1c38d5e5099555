// Stand-in for the app's forecast server, which can't be had: the carrier's location service ("sprintlbs").
package stubserver;

import java.util.*;

/** Returns the position of a device: where a test placed it, else a fixed spot derived from the device id. */
public final class CarrierLocation {
    private static final Map<String, double[]> placed = new HashMap<String, double[]>();

    public static synchronized void place(String device, double lat, double lon) { placed.put(device, new double[]{lat, lon}); }

    static synchronized double[] locate(String device) {
        double[] p = placed.get(device);
        if (p != null) return p.clone();
        int h = Wx.hash(String.valueOf(device).hashCode());
        int[] c = Wx.ST.values().toArray(new int[0][])[h % Wx.ST.size()];
        return new double[]{c[0] + (h / 51 % 10 - 4.5) / 10, c[1] + (h / 510 % 10 - 4.5) / 10};
    }
}
