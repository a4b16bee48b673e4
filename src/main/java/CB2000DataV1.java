import java.io.FileInputStream;

/**
 * Version 1 image of 0x8708 (34568) bytes. It holds a 124-byte WAU chunk at offsets 268..391 that
 * version 2 does not keep.
 */
public class CB2000DataV1 extends CB2000Data
{
    // constants
    public static final String VERSION_STR = "ver 1  (FW 1.0.3.0)";
    public static final int CONFIG_LEN = 0x8708;

    /**
     * This is 268 + 124, the first byte after the WAU chunk. ACT_TBL_OFFSET is this plus
     * EVT_PTBL_LEN (392 + 384 = 776).
     */
    public static final int EVT_PTBL_OFFSET = 0x0188;
    public static final int EVT_PTBL_LEN = 0x0180;

    public static final int ACT_TBL_OFFSET = 0x0308;

    // default WAU chunk data, as 16-bit values
    private static final int WAU_DEFAULT_DATA[] = {
          1, 505, 447, 511,  24,   0, 489,  10, 
          0,   0,   4, 496, 496,   0, 504, 511,
        511,   0, 120, 358, 358, 364, 108,   0,
         50,   0,   0, 461, 325, 413, 375,   0,
         56,   7, 321,   1,  12,  18, 221,  94,
          1,   0,   0,  26,  51, 270, 272, 336,
        256,  27,   1,   1, 313, 313, 313, 313,
          1,   1,   0,   0,  32,  32
    };

    // get a byte array containing the default WAU chunk (little-endian)
    public static byte[] getDfltWAUchunk()
    {
        // The 62 values give a 124-byte chunk, low byte first, so 505 becomes F9 01. A new array
        // is built on each call, so callers may change it.
        int dLen = WAU_DEFAULT_DATA.length;
        byte newData[] = new byte[dLen * 2];
        for (int srcIx = 0; srcIx < dLen; srcIx++)
        {
            int destIx = srcIx * 2;
            int val = WAU_DEFAULT_DATA[srcIx];
            newData[destIx    ] = (byte) (val & 0xFF);
            newData[destIx + 1] = (byte) ((val >> 8) & 0xFF);
        }
        return newData;
    }

    // over-ride default methods
    public int version() { return 1; };
    public int configLength() { return CONFIG_LEN; };

    // constructor -- read in and instantiate v1 object from file
    public CB2000DataV1(FileInputStream fs) throws Exception
    {
        readConfigData(fs);
    }

    // constructor -- read in and instantiate v1 object from existing data
    public CB2000DataV1(byte[] cData) throws Exception
    {
        if (cData.length != configLength()) throw new Exception("Incorrect config data size");
        // The array is kept, not copied, so later writes through cData show up in this object.
        configData = cData;
    }

    // converters
    public CB2000Data convertUp() throws Exception
    {
        return new CB2000DataV2(this);
    }
    public CB2000Data convertDown() throws Exception
    {
        throw new Exception("No lower version supported");
    }
}
