/*
 * Reads, writes and converts versioned CB-2000 configuration files, each an 8-byte text header, a
 * 16-bit little-endian version and device ID, then a block of config bytes whose length the
 * subclass sets. dataFactory reads the header and passes the same stream to the matching subclass
 * constructor, which fills configData with the bytes that follow. saveData writes the header and
 * then configData back out. convertToVersion steps through subclass convertUp or convertDown calls
 * one version at a time until the target is reached.
 */
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

public abstract class CB2000Data
{
    // 'magic number' and version definitions
    public static final String DATA_HEADER_STRING = "Calypso!";
    /**
     * Written after the version in every header; readHeader rejects any file whose second 16-bit
     * word differs.
     */
    public static final int DEVICE_ID = 0x102;
    public static final int MAX_VERSION = 7;
    public static final String VERSION_STR = "";

    // object data
    protected byte configData[] = null;

    // default implementations -- over-ride as needed
    public int configLength() { return 0; };
    public abstract int version();
    public abstract CB2000Data convertUp() throws Exception;
    public abstract CB2000Data convertDown() throws Exception;
    /**
     * These are static, so they are hidden rather than overridden; getConversionWarning names each
     * subclass explicitly, and the null default means no warning.
     */
    public static String convertUpWarning()
    {
        return null;
    }
    public static String convertDownWarning()
    {
        return null;
    }

    // return an array of strings showing supported data versions
    public static String[] getVersionList()
    {
        Vector<String> list = new Vector<String>();

        // A list position is not a version number: version 7 sits at index 2.
        list.add(CB2000DataV1.VERSION_STR);
        list.add(CB2000DataV2.VERSION_STR);
        list.add(CB2000DataV7.VERSION_STR);

        return list.toArray(new String[0]);
    }

    // factory method
    public static CB2000Data dataFactory(FileInputStream fs)
            throws Exception
    {
        // readHeader consumes the first 12 bytes, so the constructor's read starts exactly at the
        // config block.
        int dType = CB2000Data.readHeader(fs);
        switch (dType)
        {
            case 1: return new CB2000DataV1(fs); 
            case 2: return new CB2000DataV2(fs); 
            case 7: return new CB2000DataV7(fs);
        }
        throw new Exception(String.format("Unsupported version: %d", dType));
    }

    // provide a (possible) warning for a given conversion
    public static String getConversionWarning(int from, int to)
    {
        String warnStr = null;
    
        // The warning always comes from the higher version of the pair, e.g. 7 to 1 asks
        // CB2000DataV7.convertDownWarning; equal versions match neither branch and return null.
        if (from < to)
        {
            switch (to)
            {
                case 1: warnStr = CB2000DataV1.convertUpWarning(); break;
                case 2: warnStr = CB2000DataV2.convertUpWarning(); break;
                case 7: warnStr = CB2000DataV7.convertUpWarning(); break;
            }
        }
        else if (to < from)
        {
            switch (from)
            {
                case 1: warnStr = CB2000DataV1.convertDownWarning(); break;
                case 2: warnStr = CB2000DataV2.convertDownWarning(); break;
                case 7: warnStr = CB2000DataV7.convertDownWarning(); break;
            }
        }
        return warnStr;
    }

    // --------------------------------------------------
    // helper routines

    // write 16-bit little-endian int
    public static void writeLEint(FileOutputStream fs, int ival) throws IOException
    {
        fs.write(ival & 0xFF);
        fs.write((ival >> 8) & 0xFF);
    }

    // read a 16-bit little-endian int
    public static int readLEint(FileInputStream fs) throws IOException
    {
        // If the stream has ended, read() returns -1, and OR-ing two -1 values gives -1, which can
        // never equal DEVICE_ID.
        return (fs.read() |
                (fs.read() << 8));
    }

    // write a 16-bit LE int into a byte buffer
    //  returns the new buffer index
    public static int setLEint(byte[] b, int ofst, int val)
    {
        b[ofst++] = (byte) (val & 0xFF);
        b[ofst++] = (byte) ((val >> 8) & 0xFF);
        return ofst;
    }

    // return a 16-bit LE int from a byte buffer
    public static int getLEint(byte[] b, int ofst)
    {
        // Masking stops sign extension: bytes 0x02, 0x01 give 0x0102 rather than a negative value.
        return ((b[ofst] & 0xFF) |
                ((b[ofst+1] & 0xFF) << 8));
    }

    // insert string into byte buffer
    public static int setString(byte[] b, int ofst, String inStr)
    {
        byte sB[] = inStr.getBytes();
        // Copying stops at the buffer end, so a long string is cut off; no terminator byte is
        // written, and the bytes use the platform default charset.
        for (int ix = 0; ix < sB.length && ofst < b.length; ix++)
            b[ofst++] = sB[ix];
        return ofst;
    }
 
    // --------------------------------------------------
    // common methods...

    // read header data; return file version code (or throw exception)
    public static int readHeader(FileInputStream fs) throws Exception
    {
        byte header[] = new byte[8];
        int fVersion = 0;

        if (header.length != fs.read(header)) throw new Exception("Unrecognized data file (too small)");
        // The 8 bytes are decoded with the default charset and must spell DATA_HEADER_STRING
        // exactly.
        if (!(new String(header)).equals(CB2000Data.DATA_HEADER_STRING)) throw new Exception("Unrecognized data file (bad header)");
        fVersion = readLEint(fs);
        if (CB2000Data.DEVICE_ID != readLEint(fs)) throw new Exception("Unsupported device ID (not a CB-2000)");

        return fVersion;
    }

    // write header data
    public void writeHeader(FileOutputStream fs) throws Exception
    {
        fs.write(CB2000Data.DATA_HEADER_STRING.getBytes());
        writeLEint(fs, version());
        writeLEint(fs, CB2000Data.DEVICE_ID);
    };

    // read in and instantiate configuration data
    public void readConfigData(FileInputStream fs) throws Exception
    {
        int cLen = configLength();
        // A fresh array sized by the subclass; the base configLength of 0 would read nothing.
        configData = new byte[cLen];

        CB2000Util.dbgPrintln("Expected Config data length = " + cLen);
        // A short read throws, so an object never keeps a partly filled config block.
        if (cLen != fs.read(configData))
            throw new Exception("Error reading config data");
    }

    // write configuration data to an open file
    public void writeConfigData(FileOutputStream fs) throws Exception
    {
        fs.write(configData);
    }

    // save data to a file
    public void saveData(FileOutputStream fs) throws Exception
    {
        writeHeader(fs);
        writeConfigData(fs);
    }

    // converter
    public CB2000Data convertToVersion(int vtarget) throws Exception
    {
        CB2000Data tempData = this;

        // Each step returns a new object one version away, e.g. 1 to 7 goes V1, V2, V7. A target
        // between versions, such as 5 from 1, ends at V7 because the loop stops once the version
        // reaches or passes it. A target above 7 throws from V7.convertUp, and an equal version
        // returns this object itself.
        if (tempData.version() < vtarget)
        {
            // up-convert...
            do
            {
                CB2000Util.dbgPrintln("Up-convert from " + tempData.version());
                tempData = tempData.convertUp();
            } while (tempData.version() < vtarget);
        }
        else if (tempData.version() > vtarget)
        {
            // down-convert...
            do
            {
                CB2000Util.dbgPrintln("Down-convert from " + tempData.version());
                tempData = tempData.convertDown();
            } while (tempData.version() > vtarget);
        }

        return tempData;
    }
}
