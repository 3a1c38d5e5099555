/*
 * Loads a packed "<name>.bic" resource on a background thread and serves images by three-character
 * label. Callers must wait for ready, since entries stays null until the reader thread finishes.
 * Images are either decoded once at load or kept as compressed bytes and decoded on each getImage.
 */
package util;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageLoader {

	private Hashtable entries;
	
	private int[] palette = new int[16];
	private boolean decodeOnLoad;
	
	private volatile int width, height;
	
	public DataInputStream input;
	public volatile boolean ready = false;
	
	/**
	 * Returns true when the resource is absent and nothing is loaded, false once the reader thread
	 * has started.
	 */
	public final boolean load(String lamResource, boolean decodeOnLoad) {
		
		this.decodeOnLoad = decodeOnLoad;
		InputStream is;
		if ((is = getClass().getResourceAsStream(lamResource+".bic")) == null)
			return true;
		input = new DataInputStream(is);
		
		Thread th = new Thread(new Runnable() {
			
			public final void run() {
				readResources();
			}
		});

		th.start();
		
		return false;
	}
	
	public final Image getImage(String key) {
	
		if (decodeOnLoad) {

			return (Image)entries.get(key);
		} else {
			byte[]	image;
			if ((image = (byte[])(byte[])entries.get(key)) == null)
				return null;
			else
				return decodeImage(image);
		}
	}

	/**
	 * Layout: an image count, a shared width and height, labels with 1-based image numbers, a
	 * 16-entry palette, then length-prefixed image data. Any failure is rethrown on the reader
	 * thread, so ready stays false.
	 */
	private void readResources() {
		// read the resource file
		try {
			Image[] images = new Image[input.readUnsignedByte()];
			width = input.readShort();
			height = input.readShort();
			
			String[] label = new String[input.readUnsignedByte()];
			int[] imageNum = new int[label.length];
			byte[] label3 = new byte[3];
			for (int i=0; i<label.length; i++) {
				input.readFully(label3);
				label[i] = new String(label3);
				imageNum[i] = input.readUnsignedByte();
			}
			
			for (int i=0; i<palette.length; i++) {
				palette[i] = input.readInt();
				if (palette[i] == 0) palette[i] = 0;
			}
			
			byte[][] image2 = new byte[images.length][];
			for (int i=0; i<image2.length; i++) {
				image2[i] = new byte[input.readShort()];
				input.readFully(image2[i]);
			}
			input.close();
			
			if (decodeOnLoad) {
			
				for (int i=0; i<images.length; i++)
					images[i] = decodeImage(image2[i]);
			}
			entries = new Hashtable(2*label.length);
			for (int i=0; i<label.length; i++) {
				if (decodeOnLoad)
					entries.put(label[i], images[imageNum[i]-1]);
				else
					entries.put(label[i], image2[imageNum[i]-1]);
			}
		} catch (Exception e) {
			
			throw new RuntimeException("Internal Error reading image resources.  "+e.getMessage());
		}
		
		ready = true;
	}

	private Image decodeImage(byte[] lamImage) {
		
		int[] modes = new int[8];
		
		for (int i=0; i<modes.length; i++) {
			
			// The first four bytes hold eight palette indices, high nibble first, giving the eight
			// colours a pixel mode can select.
			int ind = (lamImage[i/2] >> (4*((i+1)%2))) & 0xF;
			modes[i] = palette[ind];
		}
		
		Image image = Image.createImage(width, height);
		Graphics g = image.getGraphics();
		
		// then, the rest of it
		int i = 0;
		for (int index=4; index < lamImage.length; index++) {

			// For example, byte 0x9A gives a count of 3, so cov is 6, and mode 2. At width 10 and
			// i=7 it fills x 7 to 9, then x 0 to 2 on the next row.
			if (lamImage[index] < 0) {
				
				// low 3 bits are the mode.  Bits 3-6 are the number of pixels to bridge,
				// less three (three is the shortest run).
				// a run that passes the end of a row continues on the next row
				
				// number of pixels to cover
				int cov = (((lamImage[index] >> 3) & 0xF)+3);
				
				g.setColor(modes[lamImage[index] & 7]);
				g.fillRect(i % width, i/width, cov, 1);
				
				if ((cov-(width-(i % width))) > 0) {
				
					g.fillRect(0, (i/width)+1, cov-(width-(i % width)), 1);
				}
					
				i += cov;
			} else {
				
				g.setColor(modes[(lamImage[index] >> 4) & 7]);
				
				g.fillRect(i % width, i/width, 1, 1);
				i++;
				
				g.setColor(modes[lamImage[index] & 7]);
				g.fillRect(i % width, i/width, 1, 1);
				i++;
			}
		}
		return image;
	}

}
