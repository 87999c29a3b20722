/*
 * Holds a list of Slot objects built one per given ID, in the given order. getSlot searches the
 * list linearly and returns null when no slot has that ID.
 */
package com.lanvolin.jcryptoki;

import java.util.ArrayList;

public class SlotList extends ArrayList<Slot> {
    SlotList(long[] slots) {
        for (long slot : slots) {
            add(new Slot(slot));
        }
    }

    public Slot getSlot(long slotID) {
        for (Slot s : this) {
            if (s.getSlotID() == slotID) {
                return s;
            }
        }

        return null;
    }
}
