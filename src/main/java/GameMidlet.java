/*
 * Runs the game as a MIDlet: the constructor stores this instance in the static midlet field and
 * builds a GameScreen, which startApp then makes current. loadImages unpacks images from the
 * res.msr resource, reading its header through readLittleEndianInt, with readFully doing all byte
 * reads. Progress is two ints, level then character type, kept in record 1 of the gladsave record
 * store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMidlet extends MIDlet {
    public static GameMidlet midlet;
    private GameScreen canvas;

    public GameMidlet() {
		midlet = this;
		canvas = new GameScreen();
    }
    
    public void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
    }
    
    public void pauseApp() {}
    
    public void destroyApp(boolean unconditional) {
		midlet.notifyDestroyed();
    }
    
    /*
     * res.msr layout: image count minus one, then that many plus one
     * little-endian offsets, then the image data between consecutive offsets.
     */
    protected Image[] loadImages() {
		InputStream is = null;
		Image[] images = null;
		try {
			is = getClass().getResourceAsStream("res.msr");
			// The header stores count minus one. For example, a stored 4 gives count 5, so five
			// offsets are read and four images are decoded, leaving images[4] null.
			int count = readLittleEndianInt(is) + 1;
			images = new Image[count];
			int[] offsets = new int[count];
			for (int i = 0; i < count; i++)
				offsets[i] = readLittleEndianInt(is);
			// Bytes are read in stream order, so each image's data must directly follow the
			// previous image's data.
			for (int i = 0; i < count - 1; i++) {
				byte[] data = new byte[offsets[i + 1] - offsets[i]];
				try {
					readFully(data, is);
					images[i] = Image.createImage(data, 0, data.length);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// A missing resource, which gives a null stream, or a short header makes the whole
			// result null.
			images = null;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			is = null;
		}
		return images;
	}
    
    private int readLittleEndianInt(InputStream is) throws Exception {
		byte[] data = new byte[4];
		readFully(data, is);
		// Masking stops sign extension. For example, the bytes 0x10, 0x01, 0, 0 give 16 + 256 =
		// 272.
		int value = (data[0] & 0xff) + ((data[1] & 0xff) << 8) +
		((data[2] & 0xff) << 16) + ((data[3] & 0xff) << 24);
		data = null;
		return value;
	}
    
    private byte[] readFully(byte[] data, InputStream is) throws IOException {
		int len, j = 0;
		do {
			// read may return fewer bytes than requested, so the loop continues until the buffer
			// is full. If the stream ends first, an EOFException is thrown.
			len = is.read(data, j, data.length - j);
			if (len == -1)
				throw new EOFException();
			j += len;
		} while (j < data.length);
		return data;
	}
    
    public int[] loadProgress() {
		byte[] data = null;
		try {
			// Passing false means no store is created when none exists. That failure, like any
			// other here, is swallowed.
			RecordStore rs = RecordStore.openRecordStore("gladsave", false);
			if (rs.getNumRecords() != 0)
				data = rs.getRecord(1);
			
			rs.closeRecordStore();
		} catch (Exception e) {}
		// The result is null when there is no store, no record, or an error.
		if (data == null)
			return null;
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		int[] values = new int[2];
		DataInputStream dis = new DataInputStream(bais);
		try {
			// Level then character type, the order saveProgress writes.
			values[0] = dis.readInt();
			values[1] = dis.readInt();
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			bais.close();
		} catch (IOException e) {}
		return values;
	}
    
    public void saveProgress(int currentLevel, int characterType) {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		DataOutputStream stream = new DataOutputStream(ostream);
		try {
			stream.writeInt(currentLevel);
			stream.writeInt(characterType);
		} catch (IOException e) {
			e.printStackTrace();
		}
		byte[] data = ostream.toByteArray();
		try {
			RecordStore store = RecordStore.openRecordStore("gladsave", true);
			// Only record 1 is used: the first save adds it, and later saves overwrite it.
			if (store.getNumRecords() == 0)
				store.addRecord(data, 0, data.length);
			else
				store.setRecord(1, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
			e.printStackTrace();
		}
		data = null;
		try {
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		stream = null;
		try {
			ostream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ostream = null;
	}
}
