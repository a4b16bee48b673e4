import java.io.FileInputStream;
import java.util.ArrayList;

/**
 * Contains CB-2000 data for file version 7 (FW 2.2.0.0)
 **/
public class CB2000DataV7 extends CB2000Data
{
    // constants
    public static final String VERSION_STR = "ver 7  (FW 2.2.0.0+)";
    public static final int CONFIG_LEN = 0x8b52;

    /**
     * Layout of the 0x8b52 (35666) byte image: 274 header bytes (V2 header plus serial) and a
     * 1024-byte macro table at 274. Next come a 320-byte event table at 1298 (16 events of 20
     * bytes) and a 1024-byte action label table at 1618 (64 labels of 16 bytes). Last are a
     * 32768-byte action content table at 2642 (64 slots of 512 bytes) and a 256-byte link table at
     * 35410 (128 entries of 2 bytes).
     */
    public static final int CHUNK_1_LENGTH = CB2000DataV2.EVT_PTBL_OFFSET;
    public static final int CHUNK_2_LENGTH = 1024;
    /**
     * Chunk 2's insert is the 320 event bytes plus the 1024 label bytes (1344 in all). Chunk 3's
     * insert is the 256-byte link table.
     */
    public static final int CHUNK_2_INSERT = 1344;
    public static final int CHUNK_3_LENGTH = CB2000DataV2.ACT_TBL_LEN;
    public static final int CHUNK_3_INSERT = 256;

    public static final int MACRO_TBL_OFFSET = CHUNK_1_LENGTH;
    public static final int MACRO_TBL_LEN = CHUNK_2_LENGTH;
    public static final int EVT_PTBL_OFFSET = MACRO_TBL_OFFSET + MACRO_TBL_LEN;
    public static final int EVT_PTBL_LEN = 0x0140;
    public static final int ACT_PTBL_OFFSET = EVT_PTBL_OFFSET + EVT_PTBL_LEN;
    public static final int ACT_PTBL_LEN = 1024;
    public static final int ACT_CTBL_OFFSET = ACT_PTBL_OFFSET + ACT_PTBL_LEN;
    public static final int ACT_CTBL_LEN = CHUNK_3_LENGTH;
    public static final int LINK_TBL_OFFSET = ACT_CTBL_OFFSET + ACT_CTBL_LEN;
    public static final int LINK_TBL_LEN = CHUNK_3_INSERT;

    private final int MAX_EVENTS = 16;
    private final int MAX_LINKS = 128;
    private final int MAX_STATIC_TRG_POS = 2 * 7;
    private final int STATIC_LINK_CNT = 2;
    private final int LINK_ENTRY_LEN = 2;

    // over-ride default methods
    public int version() { return 7; };
    public int configLength() { return CONFIG_LEN; };

    // constructor -- read in and instantiate v7 object from file
    public CB2000DataV7(FileInputStream fs) throws Exception
    {
        readConfigData(fs);
    }

    // constructor -- read in and instantiate v7 object from existing data
    public CB2000DataV7(byte[] cData) throws Exception
    {
        if (cData.length != CONFIG_LEN) throw new Exception("Incorrect config data size");
        configData = cData;
    }

    // constructor -- instantiates a V7 object from a V2 object
    public CB2000DataV7(CB2000DataV2 d2Obj) throws Exception
    {
        // original data offsets and lengths for each chunk
        int oData[] = new int[3];
        int oLen[] = new int[3];
        int nTotal = 0; // total data for new
        byte[] newData = new byte[CONFIG_LEN];
        ArrayList<byte[]> insData = new ArrayList<byte[]>();
        int tData = d2Obj.configLength(); // data left in original
        int tLen = CONFIG_LEN; // total data for new
        int nIx = 0; // new data index

        // chunk 0 is start of file
        oData[0] = 0;
        oLen[0] = CHUNK_1_LENGTH;
        nTotal += oLen[0];
        tData -= oLen[0];
        insData.add(new byte[0]);

        // chunk 1 is the macro table, followed by the event and action parameters
        oData[1] = CB2000DataV2.MACRO_TBL_OFFSET;
        oLen[1] = CHUNK_2_LENGTH;
        nTotal += oLen[1];
        tData -= oLen[1];
        byte paramData[] = new byte[CHUNK_2_INSERT];
        insData.add(paramData);

        // convert the event parameters
        int eventLen = importEventParams(d2Obj.configData, CB2000DataV2.EVT_PTBL_OFFSET, paramData, 0);
        nTotal += eventLen;
        // V2 events take 24 bytes each against 20 here, so tData drops by the full 384 while
        // nTotal gains only 320.
        tData -= CB2000DataV2.EVT_PTBL_LEN;

        // build the action parameters from the old action tags
        nTotal += importActionParams(d2Obj.configData, CB2000DataV2.EVT_PTBL_OFFSET,
            CB2000DataV2.ACT_TBL_OFFSET, paramData, eventLen);

        // chunk 2 is the action table, followed by the new link data
        oData[2] = CB2000DataV2.ACT_TBL_OFFSET;
        // Action contents keep the same 512-byte slots, so action n of event e stays at slot
        // e*4+n.
        oLen[2] = CHUNK_3_LENGTH;
        nTotal += oLen[2];
        tData -= oLen[2];
        byte linkData[] = new byte[CHUNK_3_INSERT]; 
        insData.add(linkData); 
        nTotal += importLinkData(d2Obj.configData, CB2000DataV2.ACT_TBL_OFFSET, linkData, 0);

        // make sure the copy is *exact*
        if (0 != tData || nTotal != tLen) throw new Exception("Data length error " + tData + "/" + nTotal);

        // move data into place
        for (int ix = 0; ix < oData.length; ix++)
        {
            if (0 < oLen[ix])
            {
                System.arraycopy(d2Obj.configData, oData[ix], newData, nIx, oLen[ix]);
                nIx += oLen[ix];
            }
            if (0 < insData.get(ix).length)
            {
                System.arraycopy(insData.get(ix), 0, newData, nIx, insData.get(ix).length);
                nIx += insData.get(ix).length;
            }
        }
        if (nIx != tLen) throw new Exception("Data copy error " + nIx + "!=" + tLen);

        configData = newData;
    }

    public CB2000Data convertUp() throws Exception
    {
        throw new Exception("No higher version supported");
    }

    public CB2000Data convertDown() throws Exception
    {
        // original data offsets and lengths for each chunk
        int oData[] = new int[2];
        int oLen[] = new int[2];
        int nTotal = 0; // total data for new
        byte[] newData = new byte[CB2000DataV2.CONFIG_LEN];
        ArrayList<byte[]> insData = new ArrayList<byte[]>();
        int tData = configLength(); // data left in original
        int nLen = CB2000DataV2.CONFIG_LEN; // total data for new
        int nIx = 0; // new data index

        // chunk 0 is start of file, followed by the event parameters and actions
        oData[0] = 0;
        oLen[0] = CHUNK_1_LENGTH;
        nTotal += oLen[0];
        tData -= oLen[0];
        // One buffer holds the 384-byte V2 event table followed by the 32768-byte V2 action table,
        // placed right after the header.
        byte eventData[] = new byte[CB2000DataV2.EVT_PTBL_LEN + CB2000DataV2.ACT_TBL_LEN];
        insData.add(eventData);

        // convert the events; the action parameters are dropped
        int eventLen = exportEventParams(configData, EVT_PTBL_OFFSET, eventData, 0);
        nTotal += eventLen;
        tData -= EVT_PTBL_LEN;
        tData -= ACT_PTBL_LEN;

        // copy in the action data
        exportActionData(configData, ACT_CTBL_OFFSET, eventData, eventLen);
        nTotal += CB2000DataV2.ACT_TBL_LEN;
        tData -= ACT_CTBL_LEN;

        // chunk 1 is the macro table, which goes at the end; the link data is dropped
        oData[1] = MACRO_TBL_OFFSET;
        oLen[1] = MACRO_TBL_LEN;
        nTotal += oLen[1];
        tData -= oLen[1];
        tData -= LINK_TBL_LEN;
        insData.add(new byte[0]);

        // make sure the copy is *exact*
        if (0 != tData || nTotal != nLen) throw new Exception("Data length error " + tData + "/" + nTotal);

        // move data into place
        for (int ix = 0; ix < oData.length; ix++)
        {
            if (0 < oLen[ix])
            {
                System.arraycopy(configData, oData[ix], newData, nIx, oLen[ix]);
                nIx += oLen[ix];
            }
            if (0 < insData.get(ix).length)
            {
                System.arraycopy(insData.get(ix), 0, newData, nIx, insData.get(ix).length);
                nIx += insData.get(ix).length;
            }
        }
        if (nIx != nLen) throw new Exception("Data copy error " + nIx + "!=" + nLen);

        return new CB2000DataV2(newData);
    }

    // special conversion warning (down-conversion only)
    public static String convertDownWarning()
    {
        // break into multiple lines to avoid a line-wrap in the source file
        return "Because version 7 configuration data includes changes which" + 
               " are incompatible with earlier versions, it is possible" + 
               " some information cannot be fully converted.\n\nIn" +
               " particular, older versions limit events to a maximum of" +
               " 4 actions, do not support the 'Each (in order)' action" +
               " mode, and cannot handle event time-triggers other than" +
               " 'daily'.\n\nSome attempt to preserve as much data as" +
               " possible will be made, e.g., putting extra actions into" + 
               " the non-trigger events (if they are not already being" +
               " used) or making 'weekly' timers 'daily' (though other" +
               " timers will simply be ignored).";
    }

    // --------------------------------------------------------
    // internal helpers

    // import old-format parameters; skips the action list
    private int importEventParams(byte[] src, int srcPos, byte[] dest, int destPos)
    {
        // Each 24-byte V2 event becomes 20 bytes. The 16-byte name is copied, then one byte is
        // copied and one dropped. The enable and trigger-tag flags (each followed by a dropped
        // byte) are packed into one byte, then trigger number and position are copied. Returns 16
        // * 20 = 320.
        byte atmOprByte;
        int oPos = destPos;

        for (int i = 0; i < MAX_EVENTS; i++)
        {
            // copy event name
            for (int j = 0; j < 16; j++)
                dest[destPos++] = src[srcPos++];

            // copy one byte, skip the next
            dest[destPos++] = src[srcPos++];
            srcPos += 1;

            // check-in the ATM status (each flag is followed by a skipped byte)
            atmOprByte = 0;
            // Any nonzero V2 byte counts as set. Enable becomes 0x10 and the trigger flag 0x02, so
            // both together give 0x12.
            if (0 != src[srcPos++]) atmOprByte |= 0x10; // atmEnable
            srcPos += 1;
            if (0 != src[srcPos++]) atmOprByte |= 0x02; // atmTrgTag
            srcPos += 1;
            dest[destPos++] = atmOprByte;
            dest[destPos++] = src[srcPos++]; // atmTrgNum
            dest[destPos++] = src[srcPos++]; // atmTrgPos
        }
        return (destPos - oPos); 
    }

    // export event params; writes the action list
    private int exportEventParams(byte[] src, int srcPos, byte[] dest, int destPos)
    {
        // Reverse of importEventParams: each 20-byte event grows to 24 with zero filler bytes.
        // Returns 16 * 24 = 384.
        int aTag, tag;
        byte atmOprByte;
        int oPos = destPos;

        for (int i = 0; i < MAX_EVENTS; i++)
        {
            // copy event name
            for (int j = 0; j < 16; j++)
                dest[destPos++] = src[srcPos++];

            // copy one byte, pad with zero
            dest[destPos++] = src[srcPos++];
            dest[destPos++] = 0;

            // atm operation
            aTag = 0;
            atmOprByte = src[srcPos++];
            // Any bit in the high nibble means enabled. The byte is sign-extended, but the mask
            // keeps only 0xf0.
            if (0 != (atmOprByte & 0x00f0)) aTag = 1;
            dest[destPos++] = (byte) aTag;
            dest[destPos++] = 0;

            // atm trigger
            aTag = 0;
            atmOprByte &= 0x0f;
            // Only low-nibble values 1 and 2 set the trigger tag; anything else is written as no
            // trigger.
            if ((0 < atmOprByte) && (atmOprByte < 3)) aTag = 1;
            dest[destPos++] = (byte) aTag; // atm trigger tag
            dest[destPos++] = 0;

            // atm trigger number, atm trigger pos
            atmOprByte = src[srcPos++];
            // The number/position pair is kept only when the second byte is 1 or 2. Otherwise both
            // are written as zero. Bytes are signed, so stored values of 128 and up fail this test
            // too.
            tag = src[srcPos++];

            if ((0 < tag) && (tag < 3))
            {
                dest[destPos++] = atmOprByte;
                tag = (tag & 0x1f);
                dest[destPos++] = (byte) tag;
            }
            else
            {
                dest[destPos++] = 0;
                dest[destPos++] = 0;
            }
        }
        return (destPos - oPos);
    }

    // build the action parameter table from the old action tags, using the
    //  event labels as action labels
    private int importActionParams(byte[] src, int epTag, int atTag, byte[] dest, int destPos)
    {
        // Builds one 16-byte label per V2 action slot: 16 events x 4 actions = 1024 bytes. epTag
        // points at the V2 event table (24-byte stride) and atTag at the V2 action table. In that
        // table, slots are 512 bytes apart, and a nonzero first byte marks a used action.
        int eSrcOffset = epTag;
        int eDestOffset = destPos;
        int tagOffset = atTag;
        int aDestOffset;
        int aSrcOffset;
        int endPos, rOffset;

        // loop through all of the events
        for (int e = 0; e < MAX_EVENTS; e++)
        {
            // now, loop through the 4 actions, one by one
            for (int ax = 0; ax < 4; ax++)
            {
                // keep track of where the action parameters start
                aDestOffset = eDestOffset;
                endPos = 0;

                // check the tag array to see if we have data to copy
                if (0 != src[tagOffset])
                {
                    // we do... copy the 16-byte event label
                    aSrcOffset = eSrcOffset;
                    for (int i = 0; i < 16; i++)
                    {
                        // endPos ends up one past the first zero byte, that is, the name length
                        // plus one.
                        if ((0 == endPos) && (0 == src[aSrcOffset]))
                        {
                            endPos = i + 1;
                        }
                        dest[aDestOffset++] = src[aSrcOffset];
                        aSrcOffset++;
                    }

                    // now, treat the beginning of the event label as an
                    //  action label!
                    if ((0 == endPos) || (endPos > 15)) endPos = 15;
                    // The suffix starts where the terminator was. For example, "Door" gives endPos
                    // 5, producing "Door-1" with a new zero at 6, and an empty name becomes "-1".
                    // A name of 14 or more characters, or one with no zero, gives endPos 15: '-'
                    // goes at 14, overwriting the 15th character of a longer name, the digit goes
                    // at 15, and no terminator fits.
                    rOffset = (17 - endPos);
                    dest[aDestOffset - rOffset    ] = '-';
                    dest[aDestOffset - rOffset + 1] = (byte) ('1' + ax);
                    if (rOffset > 2) dest[aDestOffset - rOffset + 2] = 0;
                }
                else
                {
                    // just skip it
                    aDestOffset += 16;
                }

                // increment the destination, and the tag pointer
                //  (the pointer increments by the same amount in every case)
                eDestOffset += 16;
                tagOffset += 512;
            }
            // move to the next event
            eSrcOffset += 24;
        }

        return (eDestOffset - destPos);
    }

    // import link data
    private int importLinkData(byte[] src, int sPos, byte[] dest, int dPos)
    {
        // Each link entry is two bytes. The first is the 1-based action number (event*4 + action +
        // 1). The second is the distance forward to the next entry of the same event, with zero
        // ending the chain. Entries 0..15 hold each event's first action and entries 16..31 its
        // second; later actions take a free entry from 32 on.
        int oHeadNum; // link entry for this action
        int oPrevNum; // link entry that points to it (-1 for none)

        for (int ix = 0; ix < MAX_EVENTS; ix++)
        {
            for (int ax = 0; ax < 4; ax++)
            {
                // see if we have anything before trying to insert
                if (0 != src[sPos])
                {
                    if (ax >= STATIC_LINK_CNT)
                    {
                        // find unused link entry, following the links as we go
                        oPrevNum = ix + MAX_EVENTS;
                        for (oHeadNum = STATIC_LINK_CNT * MAX_EVENTS; oHeadNum < MAX_LINKS; oHeadNum++)
                        {
                            // move along the linked list
                            if (0 != dest[dPos + (oPrevNum * LINK_ENTRY_LEN) + 1])
                                oPrevNum += (dest[dPos + (oPrevNum * LINK_ENTRY_LEN) + 1] & 0x0ff);
                            // stop at the first unused entry
                            if (0 == dest[dPos + (oHeadNum * LINK_ENTRY_LEN)]) break;
                        }
                    }
                    else
                    {
                        // fixed link positions; the first action is the head of the list
                        oHeadNum = ix + (ax * MAX_EVENTS);
                        oPrevNum = (ax < 1) ? -1 : ix;
                    }

                    // connect the linked lists if link is not head of list
                    if (0 <= oPrevNum)
                        dest[dPos + (oPrevNum * LINK_ENTRY_LEN) + 1] = (byte) (oHeadNum - oPrevNum);
                    // store the action number in this link
                    dest[dPos + (oHeadNum * LINK_ENTRY_LEN)] = (byte) (ix * 4 + ax + 1);
                }
                // Moves to the next 512-byte V2 action slot, in the same order importActionParams
                // uses.
                sPos += 512;
            }
        }
        return LINK_TBL_LEN;
    }

    // export action data; follows the links to place each action
    private void exportActionData(byte[] src, int srcPos, byte[] dest, int destPos)
    {
        // V2 has exactly four action slots per event, so a chain longer than four spills into
        // events 14 and 15, with four extra slots each. Anything beyond that is dropped. Link data
        // always comes from this object's configData through getLinkData, whatever src is.
        int dOffset;  // v2 action location
        int sOffset;  // v7 action location
        int lOffset;  // overflow event slot used, if any
        int eIx, aIx;
        int usedLinks[] = { 0, 0 };

        // the last two events take extra actions, unless they have actions of their own
        if (0 != getLinkData(MAX_EVENTS - 2)[0]) usedLinks[0] = 4;
        if (0 != getLinkData(MAX_EVENTS - 1)[0]) usedLinks[1] = 4;

        System.out.println(String.format("export: %d -> %d", srcPos, destPos));

        // step through the links and use those to move things
        //  from the old file
        for (int ix = 0; ix < MAX_EVENTS; ix++)
        {
            int linkRec[] = getLinkData(ix);
            eIx = ix;
            System.out.println(String.format("EVT[%d]: lnk %d,%d", ix, linkRec[0], linkRec[1]));
            aIx = 0;

            // now loop through and find any linked actions for this event...
            while (0 != linkRec[0])
            {
                lOffset = -1;
                dOffset = -1;
                // for the source offset, we move based on the action tag value...
                sOffset = ((linkRec[0] - 1) * 512);
                if (aIx >= 4)
                {
                    // no room left in this event; find a free slot in the last two
                    for (int i = 0; i < 2; i++)
                    {
                        if (usedLinks[i] < 4)
                        {
                            // The first overflow into event 14 lands at slot 56, byte 28672. By
                            // comparison, a normal third action of event 3 lands at slot 14, byte
                            // 7168.
                            dOffset = (((MAX_EVENTS - 2 + i) * 4) + usedLinks[i]) * 512;
                            lOffset = i;
                            break;
                        }
                    }
                }
                else
                {
                    // add this to the actual event
                    dOffset = ((ix * 4) + aIx) * 512;
                }

                // stop if there is no slot left
                if (dOffset < 0) break;

                System.out.println(String.format("..COPY: %d -> %d (%d, %d)", sOffset, dOffset, linkRec[0], linkRec[1]));
                // copy action data
                System.arraycopy(src, srcPos + sOffset, dest, destPos + dOffset, 512);
                // increment the used counter, if needed
                if (0 <= lOffset) usedLinks[lOffset]++;

                // stop if there are no more linked actions
                if (0 == linkRec[1]) break;

                // move to new element and get link data
                eIx += linkRec[1];
                linkRec = getLinkData(eIx);
                aIx++;
            }
        }
    }

    // get a set of link data record from an index
    private int[] getLinkData(int linkIx)
    {
        int linkData[] = new int[2];

        // Masking gives 0..255. linkIx must stay below 128, because entry 128 would start at the
        // end of the image.
        linkData[0] = (this.configData[LINK_TBL_OFFSET + LINK_ENTRY_LEN * linkIx] & 0x0ff);
        linkData[1] = (this.configData[LINK_TBL_OFFSET + LINK_ENTRY_LEN * linkIx + 1] & 0x0ff);
        return linkData;
    }
}
