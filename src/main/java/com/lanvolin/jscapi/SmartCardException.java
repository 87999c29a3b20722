package com.lanvolin.jscapi;

import java.math.BigInteger;

/**
 * Classe contenitore dello stato del device
 *
 */
public class SmartCardException extends Exception {
	private short sw1sw2;

	public SmartCardException(short sw1sw2) {
        // The message is hex of the signed short, so 0x6A82 appears as "6a82" and 0x9000 as
        // "-7000".
        super("SmartCard error: " + BigInteger.valueOf(sw1sw2).toString(16));
        this.sw1sw2 = sw1sw2;
    }

    /**
     * Restituisce lo status word dell'operazione con il device.
     *
     * @return Lo status word dell'operazione finita col fallimento.
     */
    public short getSW1SW2() {
        return sw1sw2;
    }
}
