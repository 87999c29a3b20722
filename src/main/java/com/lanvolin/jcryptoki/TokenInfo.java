/*
 * Holds the token description that C_GetTokenInfo writes in place. The constructor fills it at
 * once, so a module must already be loaded through Wrapper.loadModule. JNA lays out the fields in
 * getFieldOrder's order, which must match the C structure.
 */
package com.lanvolin.jcryptoki;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * JNA mirror of CK_TOKEN_INFO; update() refills the same instance from the token.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class TokenInfo extends Structure {

    // The slot whose token update queries each time it refreshes this same instance.
    private long slotid;
    TokenInfo(long slotid) {
        this.slotid = slotid;
        this.update();
    }

    void update() {
        EnhancedWrapper.GetTokenInfo(slotid, this);
    }

    /**
     * Fixed sizes of the blank-padded character fields of the C structure.
     */
    public byte[] label = new byte[32];
    public byte[] manufacturerID = new byte[32];
    public byte[] model = new byte[16];
    public byte[] serialNumber = new byte[16];
    public NativeLong flags;
    public NativeLong ulMaxSessionCount, ulSessionCount, ulMaxRwSessionCount, ulRwSessionCount;
    public NativeLong ulMaxPinLen, ulMinPinLen;
    public NativeLong ulTotalPublicMemory, ulFreePublicMemory, ulTotalPrivateMemory, ulFreePrivateMemory;
    public Version hardwareVersion, firmwareVersion;
    public byte[] utcTime = new byte[16];

    // Renaming, reordering or resizing any field here shifts every later field, so the native data
    // would land in the wrong members.
    @Override
    protected List getFieldOrder() {
        List fields = new ArrayList();
        fields.addAll(Arrays.asList(
            "label", "manufacturerID", "model", "serialNumber", "flags",
            "ulMaxSessionCount", "ulSessionCount", "ulMaxRwSessionCount", "ulRwSessionCount",
            "ulMaxPinLen", "ulMinPinLen",
            "ulTotalPublicMemory", "ulFreePublicMemory", "ulTotalPrivateMemory", "ulFreePrivateMemory",
            "hardwareVersion", "firmwareVersion", "utcTime"
        ));
        return fields;
    }

    // Drops the blank padding and any bytes from the first NUL on.
    public String getLabel() {
        return Utils.szToString(label);
    }
}
