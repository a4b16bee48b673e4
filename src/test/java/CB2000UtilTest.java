/*
 * Checks that getFileExtension returns the lower-cased last suffix, and null for no dot, a name
 * that is only a suffix, or an empty suffix.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Test;

public class CB2000UtilTest
{
    @Test
    public void fileExtensionIsLowerCasedAndNeedsANameAndASuffix()
    {
        assertEquals("cfg", CB2000Util.getFileExtension(new File("/d/DATA.v2.CFG")));
        assertNull(CB2000Util.getFileExtension(new File("/d/data")));
        assertNull(CB2000Util.getFileExtension(new File("/d/.cfg")));
        assertNull(CB2000Util.getFileExtension(new File("/d/data.")));
    }
}
