/*
 * Branding data kept as one shared instance: four text fields, an enabled switch, five images,
 * seven colors and an optional BrandDetail. parseFrom fills it from the server tokenizer and keeps
 * the raw image bytes. saveToRms writes those bytes and the other fields as the single record of
 * the brand record store, and loadFromRms reads that record back and decodes the images. Both RMS
 * methods must handle fields in the same order and see the same AppSettings.smallBrand and
 * AppSettings.noWaitAnim values, because those flags decide which blocks the record holds.
 */
package entities;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import util.ByteTokenizer;
import util.UiHelper;

public final class p extends Entity
{
    public String title = "0";
    public String info;
    public String link;
    public String caption;
    /**
     * Raw encoded bytes from parseFrom, kept so saveToRms can store them; loadFromRms fills only
     * the decoded Image fields, not these.
     */
    private byte[] imageBytes1;
    public Image image1;
    private byte[] imageBytes2;
    public Image image2;
    private byte[] imageBytes3;
    public Image image3;
    private byte[] imageBytes4;
    public Image image4;
    private byte[] imageBytes5;
    public Image image5;
    public int colorPrimary;
    public int colorSecondary;
    public int colorTertiary;
    public int colorShadow;
    public int colorHighlight;
    public int colorAccent;
    public int colorLink;
    public boolean enabled = true;
    /**
     * Built only when noWaitAnim is off: parseFrom fills its data bytes, and loadFromRms fills its
     * decoded image.
     */
    public BrandDetail detail;
    public int count;
    public boolean loaded;

	private static p instance;

	/**
	 * Creates the shared instance on the first call and returns that same one afterwards.
	 */
	public static p getInstance () {
		if (instance == null) {
			instance = new p();
		}
		return instance;
	}

    /**
     * The first line is the record count, and a non-numeric value returns at once without touching
     * loaded. Each record overwrites the same fields, so only the last record remains after the
     * loop.
     */
    public final void parseFrom(ByteTokenizer byteTokenizer)
    {
        try
        {
            count = Integer.parseInt(byteTokenizer.readLine());
        }
        catch(NumberFormatException numberformatexception)
        {
            return;
        }
        byteTokenizer.advance();
        for(int i = 0; i < count; i++)
        {
            title = byteTokenizer.readLine();
            caption = byteTokenizer.readLine();
            info = byteTokenizer.readLine();
            link = byteTokenizer.readLine();
            String s = byteTokenizer.readLine();
            enabled = s.equals("1");
            byteTokenizer.advance();
            // Image sections are readImageBytes results separated by single discarded lines,
            // arriving in the order 1, 2, then later 4, 5, 3.
            imageBytes1 = byteTokenizer.readImageBytes();
            byteTokenizer.readLine();
            imageBytes2 = byteTokenizer.readImageBytes();
            byteTokenizer.readLine();
            // The detail block is read only when noWaitAnim is off, so the expected payload layout
            // depends on that setting. Its width, height and depth are decimal lines and its bytes
            // are length-prefixed; the line and image after it are read only to move the tokenizer
            // past them.
            if(!AppSettings.noWaitAnim)
            {
                byteTokenizer.readLine();
                detail = new BrandDetail();
                detail.width = Integer.parseInt(byteTokenizer.readLine());
                detail.height = Integer.parseInt(byteTokenizer.readLine());
                detail.depth = Integer.parseInt(byteTokenizer.readLine());
                detail.data = byteTokenizer.readLengthPrefixedBytes();
                byteTokenizer.readLine();
                byteTokenizer.readImage();
            }
            byteTokenizer.advance();
            // Each color line goes through UiHelper.parseColor with the second argument as
            // fallback, such as 0xd0d0d0 for colorPrimary.
            colorPrimary = UiHelper.parseColor(byteTokenizer.readLine(), 0xd0d0d0);
            colorSecondary = UiHelper.parseColor(byteTokenizer.readLine(), 0xffffff);
            colorTertiary = UiHelper.parseColor(byteTokenizer.readLine(), 0xffffff);
            byteTokenizer.advance();
            colorShadow = UiHelper.parseColor(byteTokenizer.readLine(), 0);
            colorAccent = UiHelper.parseColor(byteTokenizer.readLine(), 0x800000);
            colorLink = UiHelper.parseColor(byteTokenizer.readLine(), 128);
            // These two lines are consumed and not stored.
            byteTokenizer.readLine();
            byteTokenizer.readLine();
            // A present value is parsed as hex after dropping its first two characters, so
            // 0x336699 gives 0x336699.
            String s14 = byteTokenizer.readLine();
            // highlight falls back to the shadow color when absent
            colorHighlight = s14 == null ? colorShadow : Integer.parseInt(s14.substring(2), 16);
            byteTokenizer.advance();
            imageBytes4 = byteTokenizer.readImageBytes();
            byteTokenizer.readLine();
            imageBytes5 = byteTokenizer.readImageBytes();
            byteTokenizer.readLine();
            imageBytes3 = byteTokenizer.readImageBytes();
            // This is set inside the loop, so a count of zero leaves loaded unchanged.
            loaded = true;
        }
    }

    /**
     * Opens or creates the brand store and reads its one record in the layout saveToRms writes.
     * Any record count other than 1 closes the store and returns before loaded is set. Every
     * caught exception is only logged and loaded is still set, so fields read before a failure
     * keep their new values and the rest keep old ones.
     */
    public final void loadFromRms()
    {
        byte abyte1[] = null;
        try
        {
            RecordStore recordstore;
            recordstore = RecordStore.openRecordStore("brand", true);
            int i = recordstore.getNumRecords();
            if(i != 1)
            {
                recordstore.closeRecordStore();
                return;
            }
            // Record ID 1 is the only record saveToRms writes.
            byte abyte0[] = recordstore.getRecord(1);
            recordstore.closeRecordStore();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            title = datainputstream.readUTF();
            caption = datainputstream.readUTF();
            info = datainputstream.readUTF();
            link = datainputstream.readUTF();
            enabled = datainputstream.readBoolean();
            // With smallBrand set the record holds no image block, so the colors follow the
            // enabled boolean directly.
            if(!AppSettings.smallBrand)
            {
                byte[] abyte2, abyte3, abyte4, abyte5;
                // Each image is an int length followed by that many encoded bytes, decoded with
                // Image.createImage in the order 1 to 5.
                int l = datainputstream.readInt();
                abyte1 = new byte[l];
                datainputstream.readFully(abyte1, 0, l);
                image1 = Image.createImage(abyte1, 0, abyte1.length);
                int i1 = datainputstream.readInt();
                abyte2 = new byte[i1];
                datainputstream.read(abyte2, 0, i1);
                image2 = Image.createImage(abyte2, 0, abyte2.length);
                int j1 = datainputstream.readInt();
                abyte3 = new byte[j1];
                datainputstream.read(abyte3, 0, j1);
                image3 = Image.createImage(abyte3, 0, abyte3.length);
                int k1 = datainputstream.readInt();
                abyte4 = new byte[k1];
                datainputstream.read(abyte4, 0, k1);
                image4 = Image.createImage(abyte4, 0, abyte4.length);
                int l1 = datainputstream.readInt();
                abyte5 = new byte[l1];
                datainputstream.read(abyte5, 0, l1);
                image5 = Image.createImage(abyte5, 0, abyte5.length);
            }
            colorPrimary = datainputstream.readInt();
            colorSecondary = datainputstream.readInt();
            colorTertiary = datainputstream.readInt();
            colorShadow = datainputstream.readInt();
            colorHighlight = datainputstream.readInt();
            colorAccent = datainputstream.readInt();
            colorLink = datainputstream.readInt();
            // The detail block exists only when both flags are off; its stored bytes become
            // detail.image here, while detail.data stays unset.
            if(!AppSettings.smallBrand && !AppSettings.noWaitAnim)
            {
                detail = new BrandDetail();
                detail.width = datainputstream.readInt();
                detail.height = datainputstream.readInt();
                detail.depth = datainputstream.readInt();
                int j = datainputstream.readInt();
                byte abyte2[] = new byte[j];
                datainputstream.read(abyte2, 0, j);
                detail.image = Image.createImage(abyte2, 0, abyte2.length);
            }
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            System.out.println("brand: record full exception");
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception)
        {
            System.out.println("brand: record store not found exception");
        }
        catch(InvalidRecordIDException invalidrecordidexception)
        {
            System.out.println("brand: record store exception");
        }
        catch(RecordStoreException recordstoreexception)
        {
            // This broader handler comes after its three subclasses, since Java rejects a subclass
            // catch placed after its superclass.
            System.out.println("brand: record store exception");
        }
        catch(Exception exception)
        {
            System.out.println("brand: ex: " + exception.getMessage() + " ex type: " + exception.getClass());
            String name = exception.getClass().getName();
            String s = null;
            // class name without its "java.lang." prefix
            if(name.length() > 10)
                s = name.substring(10);
            if(s.indexOf("Illegal") != -1)
                new StringBuffer().append("iae ").append(abyte1.length).toString();
        }
        loaded = true;
    }

    /**
     * Serializes the brand fields into one byte array, stores it as record 1 and returns 0 on
     * success or 1 when any exception is caught. With smallBrand off, all five imageBytes arrays
     * must be set, and with both flags off, detail.data must be set. Both hold after parseFrom has
     * read a record under the same flags; otherwise the NullPointerException is caught and 1 is
     * returned.
     */
    public final int saveToRms()
    {
        try
        {
            RecordStore recordstore;
            recordstore = RecordStore.openRecordStore("brand", true);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeUTF(title);
            dataoutputstream.writeUTF(caption);
            dataoutputstream.writeUTF(info);
            dataoutputstream.writeUTF(link);
            dataoutputstream.writeBoolean(enabled);
            // Images are written 1 to 5, each as an int length and its bytes, matching the reads
            // in loadFromRms.
            if(!AppSettings.smallBrand)
            {
                dataoutputstream.writeInt(imageBytes1.length);
                dataoutputstream.write(imageBytes1, 0, imageBytes1.length);
                dataoutputstream.writeInt(imageBytes2.length);
                dataoutputstream.write(imageBytes2, 0, imageBytes2.length);
                dataoutputstream.writeInt(imageBytes3.length);
                dataoutputstream.write(imageBytes3, 0, imageBytes3.length);
                dataoutputstream.writeInt(imageBytes4.length);
                dataoutputstream.write(imageBytes4, 0, imageBytes4.length);
                dataoutputstream.writeInt(imageBytes5.length);
                dataoutputstream.write(imageBytes5, 0, imageBytes5.length);
            }
            dataoutputstream.writeInt(colorPrimary);
            dataoutputstream.writeInt(colorSecondary);
            dataoutputstream.writeInt(colorTertiary);
            dataoutputstream.writeInt(colorShadow);
            dataoutputstream.writeInt(colorHighlight);
            dataoutputstream.writeInt(colorAccent);
            dataoutputstream.writeInt(colorLink);
            // Only detail.data is stored here, and loadFromRms decodes it into detail.image.
            if(!AppSettings.smallBrand && !AppSettings.noWaitAnim)
            {
                dataoutputstream.writeInt(detail.width);
                dataoutputstream.writeInt(detail.height);
                dataoutputstream.writeInt(detail.depth);
                dataoutputstream.writeInt(detail.data.length);
                dataoutputstream.write(detail.data, 0, detail.data.length);
            }
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            // A next ID of 1 means no record has been added, so addRecord creates record 1;
            // otherwise record 1 is overwritten, which keeps the store at one record.
            if(recordstore.getNextRecordID() == 1 || recordstore.getNextRecordID() == 0)
            {
                recordstore.addRecord(abyte0, 0, abyte0.length);
            }
            else
            {
                recordstore.setRecord(1, abyte0, 0, abyte0.length);
            }
            recordstore.closeRecordStore();
            new StringBuffer().append("fin: ").append(imageBytes1.length).toString();
            return 0;
        }
        catch(RecordStoreFullException recordstorefullexception)
        {
            System.out.println("brand: record full exception");
            return 1;
        }
        catch(RecordStoreNotFoundException recordstorenotfoundexception)
        {
            System.out.println("brand: record store not found exception");
            return 1;
        }
        catch(Exception exception)
        {
            System.out.println("brand: ex: " + exception.getMessage() + " ex type: " + exception.getClass());
            new StringBuffer().append("saveToRms: ex:  ex type: ").append(exception.getClass()).toString();
            return 1;
        }
    }
}
