/*
 * Checks opening and saving configuration files through CB2000Data.dataFactory, using temporary
 * files built as a tag, a little-endian 16-bit version and device ID, then config bytes. Each
 * rejection case expects a specific exception message, and a loaded file written back must equal
 * the input byte for byte.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CB2000DataTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    // a .cfg file: tag, 16-bit LE version and device ID, then configLen bytes of a pattern
    private File cfgFile(String tag, int version, int deviceId, int configLen) throws Exception
    {
        // Four bytes for the two shorts, on top of the tag and data; little-endian order decides
        // how 0x102 is written.
        ByteBuffer b = ByteBuffer.allocate(tag.length() + 4 + configLen).order(ByteOrder.LITTLE_ENDIAN);
        b.put(tag.getBytes()).putShort((short) version).putShort((short) deviceId);
        for (int i = 0; i < configLen; i++) b.put((byte) (i * 7));
        File f = tmp.newFile();
        Files.write(f.toPath(), b.array());
        return f;
    }

    private CB2000Data open(File f) throws Exception
    {
        // Closing the stream here holds whether the factory returns or throws.
        try (FileInputStream in = new FileInputStream(f))
        {
            return CB2000Data.dataFactory(in);
        }
    }

    @Test
    public void opensVersions1And2And7() throws Exception
    {
        int[][] versions = { { 1, CB2000DataV1.CONFIG_LEN }, { 2, CB2000DataV2.CONFIG_LEN }, { 7, CB2000DataV7.CONFIG_LEN } };
        for (int[] v : versions)
            assertEquals(v[0], open(cfgFile("Calypso!", v[0], 0x102, v[1])).version());
    }

    @Test
    public void rejectsFilesThatAreNotCB2000Configs() throws Exception
    {
        File tooSmall = tmp.newFile();
        // Five bytes, shorter than the eight-byte tag, so it is rejected as too small.
        Files.write(tooSmall.toPath(), "Calyp".getBytes());
        assertRejected(tooSmall, "Unrecognized data file (too small)");
        assertRejected(cfgFile("Calypsx!", 2, 0x102, CB2000DataV2.CONFIG_LEN), "Unrecognized data file (bad header)");
        assertRejected(cfgFile("Calypso!", 2, 0x103, CB2000DataV2.CONFIG_LEN), "Unsupported device ID (not a CB-2000)");
        assertRejected(cfgFile("Calypso!", 3, 0x102, CB2000DataV2.CONFIG_LEN), "Unsupported version: 3");
        // A header that passes every check but one byte too little data fails while reading.
        assertRejected(cfgFile("Calypso!", 2, 0x102, CB2000DataV2.CONFIG_LEN - 1), "Error reading config data");
    }

    private void assertRejected(File f, String message) throws Exception
    {
        try
        {
            open(f);
            // fail throws AssertionError, an Error, so the catch below does not swallow it and an
            // accepted file fails the test.
            fail("accepted: " + message);
        }
        catch (Exception e)
        {
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void savedFileReadsBackToTheSameBytes() throws Exception
    {
        File in = cfgFile("Calypso!", 7, 0x102, CB2000DataV7.CONFIG_LEN);
        File out = tmp.newFile();
        try (FileOutputStream os = new FileOutputStream(out))
        {
            open(in).saveData(os);
        }
        // The comparison includes the header, so saving must rewrite tag, version and device ID as
        // read.
        assertArrayEquals(Files.readAllBytes(in.toPath()), Files.readAllBytes(out.toPath()));
    }
}
