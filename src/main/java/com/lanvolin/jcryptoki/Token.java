/*
 * Represents the token in a slot. It keeps a Slot that a Session may replace when recovering from
 * an invalid slot ID. getInfo caches the TokenInfo and refreshes it on later calls. The mechanism
 * list is read from the current slot ID, and openSession creates Session objects.
 */
package com.lanvolin.jcryptoki;

import com.sun.jna.Pointer;

public class Token {

    private Slot slot;
    private TokenInfo info;

    Token(Slot slot) {
        this.slot = slot;

        // loads the slot info that Slot.toString reads
        slot.getInfo();
    }

    public Slot getSlot() { return slot; }
    /**
     * Package-private. The Session constructor uses it to move the token to a rescanned slot.
     */
    void setSlot(Slot s) { this.slot = s; }

    public MechanismList getMechanismList() {
        
        long mechList[] = EnhancedWrapper.GetMechanismList(slot.getSlotID());

        return new MechanismList(slot.getSlotID(), mechList);
    }

    public TokenInfo getInfo() {
        if (info == null) {
            info = new TokenInfo(slot.getSlotID());
        }
        else {
            // update
            info.update();
        }

        return info;
    }

    /**
     * Passes no application pointer and no notification callback.
     */
    public Session openSession(int flags) {
        return new Session(this, flags, null, null);
    }

    public Session openSession(int flags, Pointer application, NotifyCallback notify) {
        return new Session(this, flags, application, notify);
    }

    @Override
    public String toString() {
        return getInfo().getLabel();
    }
}
