/*
 * Checks conversion of configuration images between versions 1, 2 and 7 by building images with
 * marked regions and comparing bytes after conversion. Each 512-byte action slot is filled with
 * its own tag byte, so a slot moved to the wrong place shows up as different bytes.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import org.junit.Test;

public class CB2000ConvertTest
{
    private static final int SLOT = 512;

    // fills a 512-byte action slot with a pattern that names it
    private static void fillSlot(byte[] image, int offset, int tag)
    {
        Arrays.fill(image, offset, offset + SLOT, (byte) tag);
    }

    private static byte[] slot(byte[] image, int offset)
    {
        return Arrays.copyOfRange(image, offset, offset + SLOT);
    }

    // a version 2 image whose event records hold only names, with actions in the given slots
    private static byte[] v2Image(int... slots)
    {
        byte[] image = new byte[CB2000DataV2.CONFIG_LEN];
        for (int e = 0; e < 16; e++)
            CB2000Data.setString(image, CB2000DataV2.EVT_PTBL_OFFSET + 24 * e, e == 3 ? "Door" : "Event" + e);
        for (int s : slots)
            fillSlot(image, CB2000DataV2.ACT_TBL_OFFSET + s * SLOT, s + 1);
        return image;
    }

    @Test
    public void version2MultiActionEventsSurviveTheRoundTripThrough7() throws Exception
    {
        byte[] original = v2Image(0, 12, 13, 14, 20, 21, 22, 23);
        // The clone leaves original untouched for the final byte comparison.
        CB2000Data v7 = new CB2000DataV2(original.clone()).convertToVersion(7);
        assertEquals(7, v7.version());

        // event 3's name becomes the label of its first action (slot 12)
        int label = CB2000DataV7.ACT_PTBL_OFFSET + 12 * 16;
        // Labels are 16 bytes apart; seven bytes check the text and its terminating zero.
        assertEquals("Door-1\0", new String(v7.configData, label, 7));

        CB2000Data back = v7.convertToVersion(2);
        assertEquals(2, back.version());
        // The whole image must come back byte for byte, not just the marked slots.
        assertArrayEquals(original, back.configData);
        // converting to the version it already has changes nothing
        assertSame(back, back.convertToVersion(2));
    }

    @Test
    public void version7ActionsBeyondFourGoToEvent14() throws Exception
    {
        byte[] image = new byte[CB2000DataV7.CONFIG_LEN];
        // event 3 links six actions, content slots 30..35: entries 3, 19, then 32, 33, 34, 35
        int[] entries = { 3, 19, 32, 33, 34, 35 };
        for (int i = 0; i < entries.length; i++)
        {
            // Each entry is two bytes at 2*entry: first 31+i, matching content slot 30+i, then the
            // step to the next entry, so 3 steps 16 to 19, 19 steps 13 to 32, and 35 ends the
            // chain with 0.
            int link = CB2000DataV7.LINK_TBL_OFFSET + 2 * entries[i];
            image[link] = (byte) (31 + i);
            image[link + 1] = (byte) (i + 1 < entries.length ? entries[i + 1] - entries[i] : 0);
            fillSlot(image, CB2000DataV7.ACT_CTBL_OFFSET + (30 + i) * SLOT, 31 + i);
        }

        byte[] v2 = new CB2000DataV7(image).convertDown().configData;
        // Slots 12..15 start at 3×4 and 56, 57 start at 14×4: the first four actions stay with
        // event 3, the last two move to event 14.
        int[] expectedSlots = { 12, 13, 14, 15, 56, 57 };
        for (int i = 0; i < expectedSlots.length; i++)
            assertArrayEquals("action " + (i + 1), slot(image, CB2000DataV7.ACT_CTBL_OFFSET + (30 + i) * SLOT),
                slot(v2, CB2000DataV2.ACT_TBL_OFFSET + expectedSlots[i] * SLOT));
    }

    @Test
    public void version1To2MovesTheSerialAndDropsTheWAUChunk() throws Exception
    {
        byte[] v1 = new byte[CB2000DataV1.CONFIG_LEN];
        // Neighbouring bytes differ, so a range shifted by even one offset fails.
        for (int i = 0; i < v1.length; i++) v1[i] = (byte) (i * 13);

        byte[] v2 = new CB2000DataV1(v1.clone()).convertUp().configData;
        assertEquals(CB2000DataV2.CONFIG_LEN, v2.length);
        assertArrayEquals(Arrays.copyOfRange(v1, 0, 268), Arrays.copyOfRange(v2, 0, 268));
        // Bytes 262..268 of version 1 reappear right after the first 268 bytes, version 1's 124
        // bytes from 268 to 392 are gone, and the rest follows from 274.
        assertArrayEquals(Arrays.copyOfRange(v1, 262, 268), Arrays.copyOfRange(v2, 268, 274));
        assertArrayEquals(Arrays.copyOfRange(v1, 392, v1.length), Arrays.copyOfRange(v2, 274, v2.length));

        byte[] down = new CB2000DataV2(v2).convertDown().configData;
        assertEquals(CB2000DataV1.CONFIG_LEN, down.length);
        assertArrayEquals(Arrays.copyOfRange(v1, 0, 268), Arrays.copyOfRange(down, 0, 268));
        // Converting down cannot recover the dropped 124 bytes, so that range holds the default
        // chunk.
        assertArrayEquals(CB2000DataV1.getDfltWAUchunk(), Arrays.copyOfRange(down, 268, 392));
        assertArrayEquals(Arrays.copyOfRange(v1, 392, v1.length), Arrays.copyOfRange(down, 392, down.length));
    }

    @Test
    public void onlyConvertingDownFrom7Warns()
    {
        assertEquals(CB2000DataV7.convertDownWarning(), CB2000Data.getConversionWarning(7, 2));
        assertNull(CB2000Data.getConversionWarning(1, 7));
    }

    @Test
    public void eventParamsAreReadFromTheEventsOwnRecord() throws Exception
    {
        byte[] params = new CB2000DataV2(v2Image()).getEventParams(1);
        assertEquals(CB2000DataV2.EVT_PARAM_LEN, params.length);
        assertEquals("Event1", new String(params, 0, 6));
    }
}
