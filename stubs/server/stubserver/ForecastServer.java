// Stand-in for the app's forecast server, which can't be had: HTTP front end (plain or proxy-form requests) and test API.
package stubserver;

import java.io.*;
import java.net.*;
import java.util.*;

public final class ForecastServer {
    static final String ABC = "TheQvickBruwnFoxJmpsLazyDg01234\"!@#$%^&*() _-+=56789tHEqVICKbRUWNfOXjMPSlAZYdG\\`'{}|[]:;,./<>?";
    private final ServerSocket socket;
    private final Replies r = new Replies();
    private final List<Map<String, String>> log = new ArrayList<Map<String, String>>();
    private final Thread acceptor = new Thread(new Runnable() { public void run() { accept(); } }, "forecast-server");
    private volatile File store;
    private volatile long delay;
    private volatile boolean stopped;

    private ForecastServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public static ForecastServer start(int port) throws IOException { return new ForecastServer(port); }

    public int port() { return socket.getLocalPort(); }

    /** Closes the port; returns once no further request can be accepted. */
    public void stop() {
        stopped = true;
        try {
            socket.close();
            acceptor.join(2000);
        } catch (Exception e) { /* already closed */ }
    }

    /** Test switch: every reply's header status becomes "6" (prepaid/app expired). */
    public synchronized void setExpired(boolean on) { r.expired = on; }

    /** Test switch: header line 6 says whether the 12-hour forecast ("Hourly") is offered (default true). */
    public synchronized void setHourly(boolean on) { r.hourly = on; }

    /** Test switch: wxsi replies lack their hourly rows and the current-conditions lines after the conditions. */
    public synchronized void setWxGaps(boolean on) { r.wxGaps = on; }

    /** Test switch: hold each reply this long before sending it. */
    public void setDelayMillis(long ms) { delay = ms; }

    /** Test switch: freeze the server clock at this epoch time (0 = real clock). */
    public synchronized void setTime(long millis) { r.clock = millis; }

    /** Decoded parameters of every request so far (plus _method and _path). */
    public synchronized List<Map<String, String>> requests() { return new ArrayList<Map<String, String>>(log); }

    public synchronized Map<String, String> lastRequest() { return log.isEmpty() ? null : log.get(log.size() - 1); }

    /** Last confirmation code the SMS gateway stand-in "sent" to this phone number, or null. */
    public synchronized String lastSmsCode(String phone) { return r.sms.get(phone); }

    /** Holds a new message for the account with this code; returns its id (null if no such account). */
    public synchronized String addMessage(String code, String title, String text) {
        Replies.Account a = r.accounts.get(code);
        return a == null ? null : r.addMessage(a, title, text);
    }

    /** Sets the notice shown after the account's next start-up or location switch. */
    public synchronized void setNotice(String code, String text) {
        Replies.Account a = r.accounts.get(code);
        if (a != null) a.notice = text;
    }

    /** Keeps the accounts in this file across restarts: loads it if it exists, saves it after every request. */
    public synchronized void keepAccounts(File f) throws Exception {
        if (f.exists()) r.load(f);
        store = f;
    }

    public static void main(String[] args) throws Exception {
        ForecastServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        if (args.length > 1) s.keepAccounts(new File(args[1]));
        System.out.println("Forecast server stand-in on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    /** The client's UrlCodec.encrypt(6, plain): "6" + substitution + 2 checksum characters. */
    public static String encode(String plain) {
        int sum = 892;
        for (char c : plain.toCharArray()) sum = sum + c ^ (c << 4);
        String k = "The0Qvick2Bruwn4Fox6Jmps8Lazy_DgtHE1qVICK3bRUWN5fOX7jMPS9lAZY-dG";
        return "6" + subst(plain) + k.charAt(sum & 63) + k.charAt(sum >> 6 & 63);
    }

    /** Inverse of encode (checksum ignored); other values are returned unchanged. */
    public static String decode(String v) {
        return v != null && v.length() >= 3 && v.charAt(0) == '6' ? subst(v.substring(1, v.length() - 2)) : v;
    }

    static String subst(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            int i = ABC.indexOf(c);
            b.append(i < 0 ? c : ABC.charAt((i + 47) % 94));
        }
        return b.toString();
    }

    /** Form decoding: %XX are the bytes of UTF-8 text, '+' a space. */
    public static String pct(String s) {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && s.substring(i + 1, i + 3).matches("[0-9A-Fa-f]{2}")) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] u = String.valueOf(c == '+' ? ' ' : c).getBytes(java.nio.charset.StandardCharsets.UTF_8);
                b.write(u, 0, u.length);
            }
        }
        return new String(b.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Splits on '&' and the first '='; iurl= is decoded, its plain query taken raw; other values form-decoded. */
    static void parse(String s, Map<String, String> q, boolean raw) {
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int k = kv.indexOf('=');
            String n = k < 0 ? kv : kv.substring(0, k), v = k < 0 ? "" : kv.substring(k + 1);
            if (!raw && n.equals("iurl")) parse(decode(pct(v)), q, true);
            else q.put(raw ? n : pct(n), raw ? v : pct(v));
        }
    }

    private void accept() {
        while (!stopped) {
            try {
                final Socket c = socket.accept();
                if (stopped) { c.close(); break; }
                Thread t = new Thread(new Runnable() { public void run() { serve(c); } });
                t.setDaemon(true);
                t.start();
            } catch (IOException e) { /* closed by stop() */ }
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    private void serve(Socket s) {
        try {
            s.setSoTimeout(60000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] rl = line(in).split(" ");
            int len = 0;
            String type = "";
            for (String l; !(l = line(in)).isEmpty(); ) {
                int k = l.indexOf(':');
                String n = k < 0 ? l : l.substring(0, k).trim().toLowerCase(), v = l.substring(k + 1).trim();
                if (n.equals("content-length")) len = Integer.parseInt(v);
                if (n.equals("content-type")) type = v;
            }
            byte[] body = new byte[len];
            for (int i = 0, n; i < len && (n = in.read(body, i, len - i)) > 0; i += n) ;
            String target = rl.length > 1 ? rl[1] : "/", host = "";
            if (target.matches("(?i)https?://.*")) {
                int k = target.indexOf('/', target.indexOf("//") + 2);
                host = target.substring(target.indexOf("//") + 2, k < 0 ? target.length() : k);
                target = k < 0 ? "/" : target.substring(k);
            }
            int k = target.indexOf('?');
            String path = k < 0 ? target : target.substring(0, k);
            Map<String, String> q = new LinkedHashMap<String, String>();
            parse(k < 0 ? "" : target.substring(k + 1), q, false);
            if (!type.startsWith("multipart")) parse(new String(body, "ISO-8859-1"), q, false);
            q.put("_method", rl[0]);
            q.put("_path", path);
            q.put("_host", host);
            byte[] reply = null;
            String status = "200 OK";
            synchronized (this) {
                log.add(q);
                try {
                    if (path.endsWith("/m_idx")) reply = r.handle(q);
                    else status = "404 Not Found";
                    if (store != null) r.save(store);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    status = "500 Internal Server Error";
                }
            }
            if (reply == null) reply = status.getBytes("ISO-8859-1");
            System.out.println(rl[0] + " " + path + " " + q + " -> " + status + ", " + reply.length + " bytes");
            if (delay > 0) Thread.sleep(delay);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + (reply.length > 0 && reply[0] == (byte) 0x89 ? "image/png"
                : "application/octet-stream") + "\r\nContent-Length: " + reply.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
            out.write(reply);
            out.flush();
        } catch (Exception e) {
            System.out.println("connection error: " + e);
        } finally {
            try { s.close(); } catch (IOException e) { /* ignore */ }
        }
    }
}
