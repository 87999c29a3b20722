package com.lanvolin.jcryptoki;

import com.sun.jna.Callback;
import com.sun.jna.NativeLong;
import com.sun.jna.Pointer;

/**
 * CK_NOTIFY: the module calls it with the session, the event and the application pointer given to
 * Token.openSession.
 */
public interface NotifyCallback extends Callback {
    /**
     * Keep the object referenced while the session is open; JNA frees callbacks that are no longer
     * referenced.
     */
    NativeLong invoke(NativeLong hSession, NativeLong event, Pointer pApplication);
}
