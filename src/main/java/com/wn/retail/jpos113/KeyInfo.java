package com.wn.retail.jpos113;

/**
 * Key info decoded from a packed int key code.
 */
class KeyInfo {
    protected int repeatKey = 0;        // key info, bits 31..24 (RepeatCount)
    protected int virtualKey = 0;       // key info, bits 23..16 (VirtualKeyCode)
    protected int flagsKey = 0;         // key info, bits 11..08 (Flags)
    protected int oemKey = 0;           // key info, bits 07..00
    protected int oemAndVirtualKey = 0; // concatenated OEM and Virtual Key

    protected boolean transitionKey = false;    // key info, bit 11 (Transition)
    protected boolean previousKey = false;      // key info, bit 10 (Previous)
    protected boolean contextKey = false;       // key info, bit 09 (Context)
    protected boolean extendedKey = false;      // key info, bit 08 (Extended)


    /**
     * Returns whether the transition (key up) flag is set in the given cvrAdvmKeyInfo, or not.
     */
    protected static boolean IsKeyUp(int cvrAdvmKeyInfo) {
        int flagsKey;       // key info, bits 11..08 (Flags)
        int transitionKey;  // key info, bit 11 (Transition)

        // Example: 0x02410148 gives repeat 0x02, virtual 0x41, flags 0x1 and oem 0x48. The
        // extended bit makes oemKey 0x148 and oemAndVirtualKey 0x410148.
        flagsKey = (cvrAdvmKeyInfo >>> 8) & 0x0F;
        // Bit 3 of the flags nibble is bit 11 of the whole code.
        transitionKey = flagsKey & (1 << 3);

        return (transitionKey != 0);
    }


    /**
     * Sets the key info from cvrAdvmKeyInfo.
     */
    protected void setKeyInfo(int cvrAdvmKeyInfo) {
        // The unsigned shift keeps the repeat count in 0..255 even when bit 31 is set.
        repeatKey = cvrAdvmKeyInfo >>> 24;      // used as repeat count
        virtualKey = (cvrAdvmKeyInfo >>> 16) & 0xFF;
        flagsKey = (cvrAdvmKeyInfo >>> 8) & 0x0F;
        oemKey = cvrAdvmKeyInfo & 0xFF;
        oemAndVirtualKey = oemKey;
        if ((flagsKey & (1 << 0)) != 0) {
            oemAndVirtualKey |= 0x100;
            oemKey |= 0x100;
        }
        oemAndVirtualKey += virtualKey << 16;

        String errorFlag = "";
        // Both 0 and all bits set are treated as errors. On any error the four boolean flags keep
        // their previous values, while the numeric fields above have already been overwritten.
        if (cvrAdvmKeyInfo == 0 || cvrAdvmKeyInfo == -1) {
            errorFlag += " ** ERROR **";
        }
        else if (((cvrAdvmKeyInfo & (0xF << 12)) != 0)) {
            errorFlag += " ** ERROR - bits 15..12 must all be zero **";
        }
        else {
            transitionKey = (flagsKey & (1 << 3)) != 0;
            previousKey   = (flagsKey & (1 << 2)) != 0;
            contextKey    = (flagsKey & (1 << 1)) != 0;
            extendedKey   = (flagsKey & (1 << 0)) != 0;
        }
    }
}
