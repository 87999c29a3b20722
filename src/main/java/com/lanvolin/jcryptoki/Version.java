package com.lanvolin.jcryptoki;

import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mirror of CK_VERSION, held by value inside the info structures.
 */
@SuppressWarnings({ "rawtypes" })
public class Version extends Structure {
    public byte major;
    public byte minor;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("major", "minor");
    }

    @Override
    public String toString() {
        // C bytes are unsigned; the mask turns 0xFF into 255 instead of -1, as in "2.255".
        return (major & 0xff) + "." + (minor & 0xff);
    }
}
