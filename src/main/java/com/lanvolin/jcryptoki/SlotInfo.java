/*
 * Maps the native CK_SLOT_INFO structure through JNA for one slot ID. The constructor keeps the ID
 * and calls update, which refills this same instance through EnhancedWrapper.GetSlotInfo, so Slot
 * can refresh it repeatedly. The description and manufacturer fields are fixed-size byte arrays
 * that Utils.szToString turns into Strings. The flag getters test single bits of flags against the
 * CKF_ constants.
 */
package com.lanvolin.jcryptoki;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SlotInfo extends Structure {
    public static final int CKF_TOKEN_PRESENT = 0x01; 
    public static final int CKF_REMOVABLE_DEVICE = 0x02; 
    public static final int CKF_HW_SLOT = 0x04; 
    
    /**
     * Private and not listed in getFieldOrder, so JNA leaves it out of the native layout.
     */
    private long slotid;
    SlotInfo(long slotid) {
        this.slotid = slotid;
        this.update();
    }
    
    void update() {
        EnhancedWrapper.GetSlotInfo(slotid, this);
    }
    
    private static final Map<Long, String> I2S =  Wrapper.classToMap(SlotInfo.class);
    public static final String flagToString(int ckf) {
        return Wrapper.longToString(I2S, "", ckf);
    }
    
    public static String flagsToString(int flags) {
        return Wrapper.flagsToString(I2S, flags);
    }
    
    /**
     * Sizes are fixed by CK_SLOT_INFO: 64 bytes of description and 32 of manufacturer ID. Changing
     * them breaks the layout.
     */
    public byte[] slotDescription = new byte[64];
    public byte[] manufacturerID = new byte[32];
    public NativeLong flags;
    public Version hardwareVersion, firmwareVersion;
    
    /**
     * The order must match the native structure, because JNA places the fields in the sequence
     * listed.
     */
    @Override
    protected List getFieldOrder() {
        List fields = new ArrayList();
        fields.addAll(Arrays.asList(
            "slotDescription", "manufacturerID", "flags",
            "hardwareVersion", "firmwareVersion"
        ));
        return fields;
    }
    
    /**
     * Masking with 0xff keeps each version part in 0–255, so a stored -1 prints as 255.
     */
    @Override
    public String toString() {
        return String.format(
            "(\n" +
            "  slotDescription=%s\n" +
            "  manufacturerID=%s\n" +
            "  flags=0x%08x{%s}\n" +
            "  hardwareVersion=%d.%d\n" +
            "  firmwareVersion=%d.%d\n" +
            ")",
            getDescription(), getManufacturerID(),
            flags.intValue(), flagsToString(flags.intValue()),
            hardwareVersion.major & 0xff, hardwareVersion.minor & 0xff,
            firmwareVersion.major & 0xff, firmwareVersion.minor & 0xff);
    };
    
    public String getDescription() {
        return Utils.szToString(slotDescription);
    }
    
    public String getManufacturerID() {
        return Utils.szToString(manufacturerID);
    }
    
    public int getFlags() { return flags.intValue(); }
    
    /**
     * Tests bit 0x01. For example, flags 0x05 makes this true and isHardwareSlot true, while
     * isRemovableDevice is false.
     */
    public boolean isTokenPresent() {
        if ((flags.intValue() & CKF_TOKEN_PRESENT) > 0) return true; else return false;
    }

    public boolean isRemovableDevice () {
        if ((flags.intValue() & CKF_REMOVABLE_DEVICE) > 0) return true; else return false;
    }

    public boolean isHardwareSlot () {
        if ((flags.intValue() & CKF_HW_SLOT) > 0) return true; else return false;
    }

    public String getHardwareVersion () { return hardwareVersion.toString(); }
    public String getFirmwareVersion () { return firmwareVersion.toString(); }
}
