package com.lanvolin.jcryptoki;

import java.util.ArrayList;

/**
 * The mechanism types (CKM_ values) that a slot's token supports.
 */
public class MechanismList extends ArrayList<Long> {
    private long slotID;

    /**
     * Keeps the module's order, duplicates included.
     */
    MechanismList(long slotID, long[] mechList) {
        this.slotID = slotID;
        for (long mech : mechList) {
            add(mech);
        }
    }

    public long getSlotID() {
        return slotID;
    }
}
