/*
 * Represents one slot ID and lazily builds what hangs off it. getInfo creates the SlotInfo once
 * and refreshes that same object on later calls. isTokenPresent reads whatever snapshot is cached,
 * and getToken creates a single Token per slot, but only while a token is present.
 */
package com.lanvolin.jcryptoki;

import java.io.UnsupportedEncodingException;

public class Slot {

    private long slotID;
    private SlotInfo info = null;

    // a single token instance per slot
    private Token token;

    Slot(long slotID) {
        this.slotID = slotID;
    };

    public long getSlotID() {
        return slotID;
    }

    /**
     * The first call creates the SlotInfo. Later calls refill the same object, so earlier
     * references see the new values too.
     */
    public SlotInfo getInfo() {
        if (info == null) {
            info = new SlotInfo(slotID);
        } else {
            // update
            info.update();
        }

        return info;
    }

    public Token getToken() {
        if (!isTokenPresent()) {
            throw new CryptokiException(CryptokiException.CKR_TOKEN_NOT_PRESENT);
        }

        if (token == null) token = new Token(this);
        return token;
    }

    /**
     * Loads the info only if it was never loaded, and does not refresh it otherwise. Presence
     * therefore reflects the most recent getInfo call.
     */
    public boolean isTokenPresent() {
        if (info == null) {
            this.getInfo();
        }

        return info.isTokenPresent();
    }

    public int CloseAllSessions() {
        return Wrapper.CloseAllSessions(slotID);
    }

    /**
     * Both strings go to the library as UTF-8 bytes; the catch branch is not expected, since UTF-8
     * is always supported.
     */
    public int  initToken(String pin, String label) {
        try {
            byte[] bpin = pin.getBytes("UTF-8");
            byte[] blabel = label.getBytes("UTF-8"); 
            return Wrapper.InitToken(slotID, bpin, blabel);
        } catch (UnsupportedEncodingException e) {
            return Wrapper.RetCode.CKR_ARGUMENTS_BAD;
        }
        
    }

    public int  initToken(byte[] pin, byte[] label) {
        return Wrapper.InitToken(slotID, pin, label);
    }

    @Override
    public String toString() {
        if (info == null) {
            this.getInfo();
        }

        return info.getDescription();
    }

}
