/*
 * Native layout of a mechanism selector passed to the init and key calls. The field order matches
 * the C structure, and pParameter stays NULL with ulParameterLen 0.
 */
package com.lanvolin.jcryptoki;

import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

/**
 * JNA mirror of CK_MECHANISM, for mechanisms that take no parameter.
 */
@SuppressWarnings({ "rawtypes" })
public class Mechanism extends Structure {
    public NativeLong mechanism;
    public Pointer pParameter;
    public NativeLong ulParameterLen;

    @Override
    protected List getFieldOrder() {
        return Arrays.asList("mechanism", "pParameter", "ulParameterLen");
    }

    public Mechanism(long type) {
        mechanism = new NativeLong(type);
        ulParameterLen = new NativeLong(0);
    }
}
