import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Version 2 image of 0x8692 (34450) bytes. It holds 268 header bytes, 6 serial bytes, and a
 * 384-byte event table (16 events of 24 bytes). It then holds a 32768-byte action table at 658 (64
 * slots of 512 bytes) and a 1024-byte macro table at 33426.
 */
public class CB2000DataV2 extends CB2000Data
{
    // constants
    public static final String VERSION_STR = "ver 2  (FW 2.0.3.0)";
    public static final int CONFIG_LEN = 0x8692;

    public static final int CHUNK_1_LENGTH = 268;
    public static final int SERIAL_DATA_LEN = 6;

    /**
     * 268 + 6 = 274. V1 data from offset 392 onward lands here unchanged.
     */
    public static final int EVT_PTBL_OFFSET = CHUNK_1_LENGTH + SERIAL_DATA_LEN;
    public static final int EVT_PTBL_LEN = 0x0180;
    public static final int ACT_TBL_OFFSET = EVT_PTBL_OFFSET + EVT_PTBL_LEN;
    public static final int ACT_TBL_LEN = 0x8000;
    public static final int MACRO_TBL_OFFSET = ACT_TBL_OFFSET + ACT_TBL_LEN;

    public static final int EVT_PARAM_LEN = 20;

    public static final String GPI_OPEN_TRIGGER = "#GPI1[\"OPEN\"];";
    public static final String GPI_CLOSE_TRIGGER = "#GPI1[\"CLOSE\"];";

    // over-ride default methods
    public int version() { return 2; };
    public int configLength() { return CONFIG_LEN; };

    // constructor -- read in and instantiate v2 object from file
    public CB2000DataV2(FileInputStream fs) throws Exception
    {
        readConfigData(fs);
    }

    // constructor -- read in and instantiate v2 object from existing data
    public CB2000DataV2(byte[] cData) throws Exception
    {
        if (cData.length != CONFIG_LEN) throw new Exception("Incorrect config data size");
        configData = cData;
    }

    // constructor -- instantiates a V2 object from a V1 object
    public CB2000DataV2(CB2000DataV1 d1Obj) throws Exception
    {
        // original data offsets and lengths for each chunk
        int oData[] = new int[2];
        int oLen[]  = new int[2];
        int nTotal = 0; // total data for new
        byte[] newData = new byte[CONFIG_LEN];
        ArrayList<byte[]> insData = new ArrayList<byte[]>();
        int tData = d1Obj.configLength(); // data left in original
        int tLen = CONFIG_LEN; // total data for new
        int nIx = 0;

        // chunk 0 is the start of the file, followed by the serial data
        oData[0] = 0;
        oLen[0] = CHUNK_1_LENGTH;
        nTotal += oLen[0];
        tData -= oLen[0];
        byte serialData[] = new byte[SERIAL_DATA_LEN];
        insData.add(serialData);
        // serial data is taken from the end of the first chunk
        System.arraycopy(d1Obj.configData, oLen[0] - serialData.length, serialData, 0, serialData.length);
        nTotal += serialData.length;

        // chunk 1 is everything after the v1 WAU chunk, which is dropped
        byte wauData[] = CB2000DataV1.getDfltWAUchunk();
        // Worked length: 34568 - 268 - 124 leaves 34176 bytes from V1 offset 392. Then 268 + 6 +
        // 34176 = 34450, the V2 length.
        tData -= wauData.length;
        oData[1] = oData[0] + oLen[0] + wauData.length;
        oLen[1] = tData;
        nTotal += oLen[1];
        tData -= oLen[1];
        insData.add(new byte[0]);

        // make sure new data length is what we expect it to be
        if (0 != tData || nTotal != tLen) throw new Exception("Data length error " + tData + "/" + nTotal);

        // do the data copy
        for (int ix = 0; ix < oData.length; ix++)
        {
            System.arraycopy(d1Obj.configData, oData[ix], newData, nIx, oLen[ix]);
            nIx += oLen[ix];
            if (0 < insData.get(ix).length)
            {
                System.arraycopy(insData.get(ix), 0, newData, nIx, insData.get(ix).length);
                nIx += insData.get(ix).length;
            }
        }
        if (nIx != tLen) throw new Exception("Data copy error " + nIx + "!=" + tLen);

        configData = newData;
    }

    // converters
    public CB2000Data convertUp() throws Exception
    {
        return new CB2000DataV7(this);
    }
    public CB2000Data convertDown() throws Exception
    {
        // original data offsets and lengths for each chunk
        int oData[] = new int[2];
        int oLen[]  = new int[2];
        int nTotal = 0; // total data for new
        byte[] newData = new byte[CB2000DataV1.CONFIG_LEN];
        ArrayList<byte[]> insData = new ArrayList<byte[]>();
        int tData = configLength(); // data left in original
        int tLen = CB2000DataV1.CONFIG_LEN; // total data for new
        int nIx = 0;

        // chunk 0 is the start of the file, followed by the default WAU chunk
        oData[0] = 0;
        oLen[0] = CHUNK_1_LENGTH - oData[0];
        nTotal += oLen[0];
        tData -= oLen[0];
        // the serial data is dropped
        tData -= SERIAL_DATA_LEN;
        byte wauData[] = CB2000DataV1.getDfltWAUchunk();
        insData.add(wauData);
        nTotal += wauData.length;

        // chunk 1 is the rest of the data
        oData[1] = oData[0] + oLen[0] + SERIAL_DATA_LEN;
        oLen[1] = tData;
        nTotal += oLen[1];
        tData -= oLen[1];
        insData.add(new byte[0]);

        // make sure new data length is what we expect it to be
        if (0 != tData || nTotal != tLen) throw new Exception("Data length error " + tData + "/" + nTotal);

        // do the data copy
        for (int ix = 0; ix < oData.length; ix++)
        {
            System.arraycopy(configData, oData[ix], newData, nIx, oLen[ix]);
            nIx += oLen[ix];
            if (0 < insData.get(ix).length)
            {
                System.arraycopy(insData.get(ix), 0, newData, nIx, insData.get(ix).length);
                nIx += insData.get(ix).length;
            }
        }
        if (nIx != tLen) throw new Exception("Data copy error " + nIx + "!=" + tLen);

        return new CB2000DataV1(newData);
    }

    // helper method to get event parameters
    public byte[] getEventParams(int eNumber)
    {
        byte eData[] = new byte[EVT_PARAM_LEN];
        int tData = EVT_PTBL_OFFSET + ((EVT_PTBL_LEN / 16) * eNumber);
        System.arraycopy(configData, tData, eData, 0, EVT_PARAM_LEN);
        return eData;
    }
}
