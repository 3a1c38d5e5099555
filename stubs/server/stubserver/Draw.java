// Stand-in for the app's forecast server, which can't be had: draws every image as a small 16-colour PNG.
package stubserver;

import java.awt.*;
import java.awt.image.*;
import java.io.ByteArrayOutputStream;
import java.util.*;
import java.util.List;
import javax.imageio.ImageIO;

final class Draw {
    static final int CLEAR = 0, WATER = 1, LAND = 2, GRID = 3, WHITE = 4, BLACK = 5, GREEN = 6, YELLOW = 7,
        ORANGE = 8, RED = 9, LGRAY = 10, GRAY = 11, DGRAY = 12, SKY = 13, NAVY = 14, CREAM = 15;
    static final int[] PAL = {0xFF00FF, 0x2850A0, 0xB4C896, 0x788C64, 0xFFFFFF, 0, 0x32C832, 0xF0E628,
        0xF08C14, 0xDC1E1E, 0xC8C8C8, 0x8C8C8C, 0x3C3C3C, 0x78AADC, 0x141E50, 0xF8F8A8};
    static final IndexColorModel CM = new IndexColorModel(4, 16, PAL, 0, false, CLEAR, DataBuffer.TYPE_BYTE);
    static final Font SMALL = new Font("SansSerif", Font.PLAIN, 9), BOLD = new Font("SansSerif", Font.BOLD, 11);

    final BufferedImage img;
    final Graphics2D g;
    final int w, h;
    int fw; // frame width
    double clat, clon, dpp; // map centre and degrees per pixel

    Draw(int w, int h) {
        this.w = w = Math.max(1, Math.min(w, 2000));
        this.h = h = Math.max(1, Math.min(h, 2000));
        img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, CM);
        g = img.createGraphics();
        g.setFont(SMALL);
    }

    static int pal(String hex) {
        int v = Integer.parseInt(hex.substring(2), 16);
        for (int i = 1; i < 16; i++) if (PAL[i] == v) return i;
        return RED;
    }

    Draw c(int i) { g.setColor(new Color(PAL[i])); return this; }

    Draw fill(int i) { c(i).g.fillRect(0, 0, w, h); return this; }

    Draw text(int i, String s, int x, int y) { c(i).g.drawString(s, x, y); return this; }

    byte[] png() {
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, "png", b);
            return b.toByteArray();
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    static boolean water(double lat, double lon) {
        if (lat < 24.5 || lon > -80 + (lat - 25) * 0.65) return true;
        if (lon < -124 + (lat < 40 ? (40 - lat) * 0.9 : 0)) return true;
        return lat < 29.7 && lon > -97.5 && lon < -82.7;
    }

    int px(double lon) { return (int) Math.round(fw / 2.0 + (lon - clon) / dpp); }

    int py(double lat) { return (int) Math.round(h / 2.0 - (lat - clat) / dpp); }

    /** Map background centred at lat/lon, span = degrees of longitude across the width; ox = x offset (strip frames). */
    Draw map(double lat, double lon, double span, int ox, int fw) {
        clat = lat; clon = lon; dpp = span / fw; this.fw = fw;
        WritableRaster r = img.getRaster();
        for (int y = 0; y < h; y++)
            for (int x = 0; x < fw; x++)
                r.setSample(ox + x, y, 0, water(lat - (y - h / 2.0) * dpp, lon + (x - fw / 2.0) * dpp) ? WATER : LAND);
        g.setClip(ox, 0, fw, h);
        g.translate(ox, 0);
        int step = span > 10 ? 5 : span > 3 ? 2 : 1;
        c(GRID);
        for (int d = (int) Math.floor(lon - span) / step * step; d < lon + span; d += step) g.drawLine(px(d), 0, px(d), h);
        for (int d = (int) Math.floor(lat - span) / step * step; d < lat + span; d += step) g.drawLine(0, py(d), fw, py(d));
        for (Map.Entry<String, int[]> e : Wx.ST.entrySet()) text(GRID, e.getKey(), px(e.getValue()[1]) - 6, py(e.getValue()[0]));
        return this;
    }

    Draw endFrame(int ox) { g.translate(-ox, 0); g.setClip(null); return this; }

    void oval(int i, double lat, double lon, double r) {
        int rp = Math.max(1, (int) (r / dpp));
        c(i).g.fillOval(px(lon) - rp, py(lat) - rp, 2 * rp, 2 * rp);
    }

    void marker() {
        c(RED).g.drawLine(fw / 2 - 4, h / 2, fw / 2 + 4, h / 2);
        g.drawLine(fw / 2, h / 2 - 4, fw / 2, h / 2 + 4);
    }

    /** Precipitation cells around the view at time t: {lat, lon, radius deg, intensity 1-3}. */
    static List<double[]> cells(double lat, double lon, double span, long t) {
        List<double[]> r = new ArrayList<double[]>();
        long slot = Math.floorDiv(t, 3 * 3600000L);
        double drift = (t - slot * 3 * 3600000L) / 3600000.0;
        for (int i = (int) Math.floor(lat - span); i <= lat + span; i++)
            for (int j = (int) Math.floor(lon - span - 3); j <= lon + span; j++) {
                int hv = Wx.hash(i, j, slot);
                if (hv % 5 == 0)
                    r.add(new double[]{i + hv / 3 % 100 / 100.0, j + hv / 300 % 100 / 100.0 + drift, 0.15 + hv / 30000 % 40 / 100.0, 1 + hv / 7 % 3});
            }
        int lv = Wx.level(lat, lon);
        if (lv >= 2) r.add(new double[]{lat + 0.05, lon - 0.1 + drift / 10, 0.3, lv});
        return r;
    }

    /** One radar (kind 0), visible (1) or infrared (2) frame at x offset ox. */
    void sat(int kind, double lat, double lon, double span, long t, int ox, int fw, String hurr, boolean night) {
        map(lat, lon, span, ox, fw);
        if (kind == 2) c(DGRAY).g.fillRect(0, 0, fw, h);
        else if (kind == 1 && night) c(NAVY).g.fillRect(0, 0, fw, h);
        int[][] cols = {{GREEN, YELLOW, RED}, {LGRAY, WHITE, WHITE}, {GRAY, LGRAY, WHITE}};
        double grow = kind == 0 ? 1 : 1.8;
        for (double[] cl : cells(lat, lon, span, t))
            for (int k = 0; k < cl[3]; k++) oval(cols[kind][k], cl[0], cl[1], cl[2] * grow * (1 - k * 0.35));
        int seed = hurr == null ? 0 : Wx.stormSeed(hurr, t);
        if (seed > 0) {
            double[] s = Wx.stormAt(seed, Wx.stormDay(t));
            for (int k = 0; k < 3; k++) oval(cols[kind][k], s[0], s[1], 3 - k);
            oval(kind == 0 ? GREEN : DGRAY, s[0], s[1], 0.3);
        } else marker();
        text(kind == 0 ? BLACK : WHITE, Wx.clock(Wx.local(t, lon) % 86400000L / 3600000.0), 2, h - 2);
        endFrame(ox);
    }

    static void cloud(Graphics2D g, int x, int y, int s) {
        g.fillOval(x, y + s / 4, s / 2, s / 2);
        g.fillOval(x + s / 4, y, s * 5 / 8, s * 5 / 8);
        g.fillRect(x + s / 4, y + s / 3, s / 2, s / 3 + 1);
    }

    /** Weather icon for condition c (see Wx.COND; 99 = N/A) at x,y, size s. */
    Draw icon(int cond, boolean night, int x, int y, int s) {
        int sun = night ? LGRAY : YELLOW;
        if (cond == 1) c(sun).g.fillOval(x + s / 6, y + s / 6, s * 2 / 3, s * 2 / 3);
        else if (cond == 2) c(sun).g.fillOval(x, y, s / 2, s / 2);
        if (cond >= 2 && cond <= 6) {
            c(cond == 5 ? DGRAY : cond == 3 ? GRAY : LGRAY);
            cloud(g, x + (cond == 2 ? s / 5 : 0), y + s / 8, s * 4 / 5);
        }
        if (cond == 4) for (int i = 1; i < 4; i++) c(SKY).g.drawLine(x + i * s / 4, y + s * 3 / 4, x + i * s / 4 - 2, y + s - 1);
        if (cond == 5) {
            c(YELLOW).g.fillPolygon(new int[]{x + s / 2, x + s / 3, x + s / 2, x + s / 3}, new int[]{y + s / 2, y + s * 3 / 4, y + s * 3 / 4, y + s - 1}, 4);
        }
        if (cond == 6) for (int i = 1; i < 4; i++) c(SKY).g.fillRect(x + i * s / 4, y + s * 3 / 4 + i % 2 * 2, 2, 2);
        if (cond == 7) for (int i = 1; i < 4; i++) c(GRAY).g.fillRect(x + 1, y + i * s / 4, s - 2, 2);
        if (cond == 99) text(GRAY, "N/A", x + 1, y + s * 2 / 3);
        return this;
    }

    static byte[] icon(int cond, boolean night, int s) { return new Draw(s, s).icon(cond, night, 0, 0, s).png(); }

    static byte[] alertIcon(int colour, int s) {
        Draw d = new Draw(s, s);
        d.c(colour).g.fillPolygon(new int[]{s / 2, s - 1, 0}, new int[]{0, s - 1, s - 1}, 3);
        d.c(BLACK).g.drawPolygon(new int[]{s / 2, s - 1, 0}, new int[]{0, s - 1, s - 1}, 3);
        d.g.fillRect(s / 2 - 1, s / 4 + 1, 2, s / 3);
        d.g.fillRect(s / 2 - 1, s * 3 / 4, 2, 2);
        return d.png();
    }

    static byte[] solid(int colour, int w, int h) { return new Draw(w, h).fill(colour).png(); }

    /** Wait animation: horizontal strip of n frames of s x s, a dot going round. */
    static byte[] spinner(int n, int s) {
        Draw d = new Draw(n * s, s);
        for (int i = 0; i < n; i++)
            for (int k = 0; k < 8; k++) {
                double a = 2 * Math.PI * k / 8;
                d.c(k == i % 8 ? ORANGE : LGRAY).g.fillOval(i * s + s / 2 - 2 + (int) (Math.cos(a) * s / 3), s / 2 - 2 + (int) (Math.sin(a) * s / 3), 4, 4);
            }
        return d.png();
    }

    static byte[] arrow(int colour, int s) {
        Draw d = new Draw(s, s);
        d.c(colour).g.fillPolygon(new int[]{0, s - 1, 0}, new int[]{0, s / 2, s - 1}, 3);
        return d.png();
    }
}
