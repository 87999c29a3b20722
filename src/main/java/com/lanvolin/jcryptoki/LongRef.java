/*
 * Holds one native long in freshly allocated memory, so it can be passed by pointer to native code
 * and read back with val or intval.
 */
package com.lanvolin.jcryptoki;

import com.sun.jna.Memory;
import com.sun.jna.NativeLong;
import com.sun.jna.PointerType;

public class LongRef extends PointerType {
    public LongRef() {
        this(0);
    }

    public LongRef(int val) {
        this((long) val);
    }

    /**
     * The buffer is NativeLong.SIZE bytes, which is 4 or 8 depending on the platform.
     */
    public LongRef(long val) {
        setPointer(new Memory(NativeLong.SIZE));
        // write the full native long so no uninitialized bytes remain
        if (NativeLong.SIZE==4) getPointer().setInt(0, (int) val);
        else getPointer().setLong(0, val);
    }

    public long val () {
        // On 4-byte platforms getInt sign-extends, so a stored 0xFFFFFFFF reads back as -1.
        return NativeLong.SIZE==4?getPointer().getInt(0):getPointer().getLong(0);
    }

    public int intval() {
        // Keeps only the low 32 bits of val().
        return (int)val();
    }
}
