/*
 * Carries the size, depth and image of one branding graphic, and readFrom builds one from a
 * line-oriented tokenizer.
 */
package entities;

import javax.microedition.lcdui.Image;
import util.ByteTokenizer;

public final class BrandDetail
{
    public int width;
    public int height;
    public int depth;
    public Image image;
    public byte[] data;
    public Image frames[];

    public static BrandDetail readFrom(ByteTokenizer byteTokenizer)
    {
        BrandDetail detail = new BrandDetail();
        detail.width = Integer.parseInt(byteTokenizer.readLine());
        detail.height = Integer.parseInt(byteTokenizer.readLine());
        detail.depth = Integer.parseInt(byteTokenizer.readLine());
        // The parsed number is passed to decodeImage to produce the image, and the line after it
        // is read and discarded.
        int i = Integer.parseInt(byteTokenizer.readLine());
        detail.image = byteTokenizer.decodeImage(i);
        byteTokenizer.readLine();
        return detail;
    }
}
