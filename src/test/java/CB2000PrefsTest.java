/*
 * Checks that CB2000Prefs keeps a window location across instances once flushed and that a load
 * folder fills the save folder only while it is unset.
 */
import static org.junit.Assert.assertEquals;

import java.awt.Point;
import java.util.prefs.Preferences;

import org.junit.Before;
import org.junit.Test;

// Surefire points java.util.prefs.userRoot into target/, away from the user's own preferences.
public class CB2000PrefsTest
{
    @Before
    public void clearPrefs() throws Exception
    {
        // Removing the node gives each test empty preferences, so earlier runs cannot leak values
        // in.
        Preferences.userRoot().node("/com/calypsocontrol/cb2000util").removeNode();
    }

    @Test
    public void windowPlaceSurvivesARestart()
    {
        CB2000Prefs prefs = new CB2000Prefs();
        prefs.setPref(CB2000Prefs.APP_LOC_key, new Point(300, 40000));
        prefs.flush();
        // A new instance must read the value back from the store, not from the first object.
        assertEquals(new Point(300, 40000), new CB2000Prefs().getPref(CB2000Prefs.APP_LOC_key));
    }

    @Test
    public void loadFolderFillsOnlyAnUnsetSaveFolder()
    {
        CB2000Prefs prefs = new CB2000Prefs();
        prefs.setPref(CB2000Prefs.LOAD_PATH_key, "/data/in");
        assertEquals("/data/in", prefs.getPref(CB2000Prefs.SAVE_PATH_key));

        prefs.setPref(CB2000Prefs.SAVE_PATH_key, "/data/out");
        prefs.setPref(CB2000Prefs.LOAD_PATH_key, "/data/other");
        assertEquals("/data/out", prefs.getPref(CB2000Prefs.SAVE_PATH_key));
    }
}
