/*
 * Checks rules of util classes with a MIDP emulator host, started once for the whole class and
 * stopped after it, so that Image and Font work. The tests cover three things: ByteTokenizer
 * walking lines, sections and an embedded PNG; UrlCodec agreeing with the stub server's encode,
 * decode and pct; and TextWrapper keeping every line within a width.
 */
package util;

import static org.junit.Assert.*;

import harness.Emulator;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubserver.ForecastServer;

/** Rules of util/ that every reply and request rests on, with the MIDP host initialised. */
public class LayerTest {
    private static Emulator host;

    @BeforeClass
    public static void startHost() {
        // Image and Font calls in the tests need this host running first.
        host = Emulator.start(null);
    }

    @AfterClass
    public static void stopHost() {
        host.stop();
    }

    @Test
    public void tokenizerSplitsLinesSectionsAndAnEmbeddedImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", png);
        byte[] pngBytes = png.toByteArray();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write("first\nsecond\0\u001D\n".getBytes("ISO-8859-1"));
        reply.write((pngBytes.length + "\n").getBytes("ISO-8859-1"));
        reply.write(pngBytes);
        reply.write("\nlast\0".getBytes("ISO-8859-1"));
        byte[] data = reply.toByteArray();
        // '\n' splits lines and a 0 byte ends a section.
        ByteTokenizer t = ByteTokenizer.obtain(data, 0, data.length, (byte) '\n', (byte) 0);
        assertEquals("first", t.readLine());
        assertEquals("second", t.readLine());
        assertNull("a section ends at its \\0", t.readLine());
        // advance moves past the \0 into the next section and returns true.
        assertTrue(t.advance());
        // readImage reads the length line and decodes that many bytes as the image.
        Image image = t.readImage();
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
        // The newline right after the PNG bytes yields an empty line.
        assertEquals("", t.readLine());
        assertEquals("last", t.readLine());
        assertFalse("nothing follows the last section", t.advance());
        byte[] imageLast = "\u001D\n3\nabc".getBytes("ISO-8859-1");
        t = ByteTokenizer.obtain(imageLast, 0, imageLast.length, (byte) '\n', (byte) 0);
        // If the data holds nothing after an image block, advance returns false.
        assertFalse("an image block that ends the data", t.advance());
    }

    @Test
    public void iurlEncodingIsTheOneTheServerDecodes() {
        String query = "req=theme&w=176&h=176&code=PF1&pin=1234&cap=B1D1";
        String cipher = UrlCodec.encrypt(6, query);
        // The client's cipher must equal the stub server's encode and decode back to the same
        // query.
        assertEquals(ForecastServer.encode(query), cipher);
        assertEquals(query, ForecastServer.decode(cipher));
        // Whatever urlEncode produces for é and € must come back intact through the server's UTF-8
        // form decoding.
        assertEquals("Caf\u00e9 \u20ac", ForecastServer.pct(UrlCodec.urlEncode("Caf\u00e9 \u20ac")));
    }

    @Test
    public void wrappedLinesFitTheWidthAndLoseNoCharacter() {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        String text = "Scattered thunderstorms in the afternoon with gusty winds and a high near ninety";
        StringTable lines = TextWrapper.wrapText(text, font, 60, -1, true);
        StringBuilder words = new StringBuilder();
        for (int i = 0; i < lines.getCount(); i++) {
            // Lines are trimmed before measuring, so a trailing space does not count against the
            // 60-pixel limit.
            assertTrue(lines.getValue(i), font.stringWidth(lines.getValue(i).trim()) <= 60);
            words.append(lines.getValue(i).trim()).append(' ');
        }
        assertTrue(lines.getCount() > 1);
        // With all spaces removed, the joined lines equal the text, so wrapping only drops spaces.
        assertEquals(text.replace(" ", ""), words.toString().replace(" ", ""));
    }
}
