/*
 * Maps the native CK_SESSION_INFO structure through JNA and interprets its state and flags. The
 * constructor fills this instance in place through Wrapper.GetSessionInfo and throws
 * CryptokiException on failure, so every instance holds one snapshot. getFieldOrder fixes the
 * native layout, and the getters and isLoggedIn read the snapshot. The static string helpers turn
 * state and flag values into the names of this class's CKF_ constants.
 */
package com.lanvolin.jcryptoki;

import com.sun.jna.NativeLong;
import com.sun.jna.Structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SessionInfo extends Structure {
    // session types
    public static final int CKF_RW_SESSION = 2;
    public static final int CKF_SERIAL_SESSION = 4;

    // session states
    public static final int CKF_RO_PUBLIC_SESSION = 0;
    public static final int CKF_RO_USER_FUNCTIONS = 1;
    public static final int CKF_RW_PUBLIC_SESSION = 2;
    public static final int CKF_RW_USER_FUNCTIONS = 3;
    public static final int CKF_RW_SO_FUNCTIONS = 4;

    private static final Map<Long, String> I2S = Wrapper.classToMap(SessionInfo.class);

    public static final String flagToString(int ckf) {
        return Wrapper.longToString(I2S, "CKF", ckf);
    }

    public static String flagsToString(int flags) {
        return Wrapper.flagsToString(I2S, flags);
    }

    // JNA lays out the structure in this order, so it must match CK_SESSION_INFO exactly.
    // NativeLong follows the platform's C long size, as CK_ULONG does.
    @Override
    protected List getFieldOrder() {
        List fields = new ArrayList();
        fields.addAll(Arrays.asList("slotID", "state", "flags", "ulDeviceError"));
        return fields;
    }

    public NativeLong slotID;
    public NativeLong state;
    public NativeLong flags;
    public NativeLong ulDeviceError;

    @Override
    public String toString() {
        // Each value is printed through intValue(), so only its low 32 bits appear.
        return String.format(
                "(\n  slotID=0x" + Wrapper.HEXDEF +
                        "\n  state=0x%08x{%s}\n  flags=0x%08x{%s}\n  deviceError=%d\n)",
                slotID.intValue(),
                state.intValue(), flagToString(state.intValue()),
                flags.intValue(),flagsToString(flags.intValue()), ulDeviceError.intValue());
    }

    // Any exception from the native call becomes CKR_GENERAL_ERROR, and a nonzero return code is
    // thrown as is.
    SessionInfo(long hSession) {
        int nRes;

        try {
            nRes = Wrapper.GetSessionInfo(hSession, this);
        } catch (Exception ex) {
            throw new CryptokiException(CryptokiException.CKR_GENERAL_ERROR);
        }

        if (nRes != 0) {
            throw new CryptokiException(nRes);
        }
    }
    public int getState() {
        return state.intValue();
    }

    public int getFlags() {
        return flags.intValue();
    }

    public int getDeviceError() {
        return ulDeviceError.intValue();
    }

    public int getSlotID () {
        return slotID.intValue();
    }
    // States 1, 3 and 4 count as logged in. For example, state 3 (CKF_RW_USER_FUNCTIONS) gives
    // true, while the public states 0 and 2 give false.
    public boolean isLoggedIn() {
        if (state.intValue() == CKF_RO_USER_FUNCTIONS
        || state.intValue() == CKF_RW_USER_FUNCTIONS
        || state.intValue() == CKF_RW_SO_FUNCTIONS) {
            return true;
        }
        else {
            return false;
        }
    }
}
