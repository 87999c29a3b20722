/*
 * Binds the two native certificate-registration calls to a named library through JNA direct
 * mapping, so loadLibrary must run before either call is made.
 */
package com.lanvolin.cardmanager.minidriver;

import com.sun.jna.Native;

public class Minidriver {

    public static void loadLibrary(String driver) {
        Native.register( driver );
    }

    public static void unloadLibrary() {
        Native.unregister();
    }


    public static native int UnregisterCertificates();
    public static native int RegisterCertificates();
}
