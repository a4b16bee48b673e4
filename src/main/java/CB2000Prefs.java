/*
 * Keeps three per-user preferences in one Preferences node: the window position and the last load
 * and save directories. Callers select each preference with an int key constant, which also
 * indexes pref_key. getPref and setPref pass a Point for the position and a String for each
 * directory. A successful setPref marks the object changed, so that flush writes to the backing
 * store only when something was set.
 */
import java.awt.Point;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class CB2000Prefs {

	public static final int APP_LOC_key = 0;
	public static final int LOAD_PATH_key = 1;
	public static final int SAVE_PATH_key = 2;

	private static final String prefName =
	    "/com/calypsocontrol/cb2000util";

	private static final String[] pref_key =
	    {
	        "APP_LOC",
	        "LOAD_PATH",
	        "SAVE_PATH"
	    };

	private static final byte[] default_APP_LOC = null;
	private static final String default_LOAD_PATH = null;
	private static final String default_SAVE_PATH = null;

	private Preferences prefs;
	private boolean prefsChanged = false;

	public CB2000Prefs() {
		prefs = Preferences.userRoot().node(prefName);
	}

	/**
	 * An id outside the three keys falls through the switch and returns null.
	 */
	public Object getPref(int pref_id) {
		Object O = null;

		switch (pref_id) {
		case APP_LOC_key:
			// A stored array must have at least four bytes, because indexes 0 to 3 are read
			// unchecked.
			byte[] b = prefs.getByteArray(pref_key[pref_id], default_APP_LOC);
			if (b != null) {
				int x, y;
				// Each coordinate is two big-endian bytes. The mask undoes sign extension from
				// b[0], so 300 stored as 0x01,0x2C reads back as 300. A negative coordinate such
				// as -1 comes back as 65535.
				x = (b[0] << 8) | (b[1] & 0x0FF);
				x &= 0x0FFFF;
				y = (b[2] << 8) | (b[3] & 0x0FF);
				y &= 0x0FFFF;
				O = new Point(x, y);
			}
			break;
		case LOAD_PATH_key:
			O = prefs.get(pref_key[pref_id], default_LOAD_PATH);
			// if no pref, default to user home path
			if (O == null) {
				O = System.getProperty("user.home");
			}
			break;
		case SAVE_PATH_key:
			O = prefs.get(pref_key[pref_id], default_SAVE_PATH);
			// if no pref, default to user home path
			if (O == null) {
				O = System.getProperty("user.home");
			}
			break;
		}

		return O;
	}

	public boolean setPref(int pref_id, Object O) {
		boolean r = false; // assume failure

		switch (pref_id) {
		case APP_LOC_key:
			if (O != null && O instanceof Point) {
				Point p = (Point) O;
				byte[] b = new byte[4];
				// Only the low 16 bits of each coordinate are kept.
				b[0] = (byte) ((p.x >> 8) & 0x0FF);
				b[1] = (byte) ((p.x) & 0x0FF);
				b[2] = (byte) ((p.y >> 8) & 0x0FF);
				b[3] = (byte) ((p.y) & 0x0FF);
				prefs.putByteArray(pref_key[pref_id], b);
				r = true;
			}
			break;
		case LOAD_PATH_key:
			if (O != null && O instanceof String) {
				String s = (String) O;
				prefs.put(pref_key[pref_id], s);
				r = true;
				// also set save, if no existing value
				if (prefs.get(pref_key[SAVE_PATH_key], default_SAVE_PATH) == null) {
					prefs.put(pref_key[SAVE_PATH_key], s);
				}
			}
			break;
		case SAVE_PATH_key:
			if (O != null && O instanceof String) {
				String s = (String) O;
				prefs.put(pref_key[pref_id], s);
				r = true;
				// also set load, if no existing value
				if (prefs.get(pref_key[LOAD_PATH_key], default_LOAD_PATH) == null) {
					prefs.put(pref_key[LOAD_PATH_key], s);
				}
			}
			break;
		}
		// A wrong id, a null value or the wrong type leaves prefsChanged untouched.
		if (r == true) {
			prefsChanged = true;
		}

		return r;
	}

	public void flush() {
		if (prefsChanged) {
			try {
				prefs.flush();
			}
			catch (BackingStoreException e) {
				System.err.println("Error saving pref");
			}
		}
	}

}
