package com.lanvolin.jscapi;

import java.security.AccessController;
import java.security.PrivilegedAction;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;

/**
 * Rappresenta la connessione ad una smartcard presente nel sistema (pin to pin driver) La
 * classe permette di comunicare direttamente a basso livello con una SmartCard
 */
public class SmartCard {

	private Reader reader; //riferimento al lettore
	public static final String PROTOCOL_T0 = "T0";
	public static final String PROTOCOL_T1 = "T1";
	public static final String PROTOCOL_RAW = "RAW";
	public static final String PROTOCOL_Tx = "T*";
	public static final String PROTOCOL_DEFAULT = "*";
	private Card card; //oggetto della libreria JSR 268 dedicato
	private CardChannel cardChannel;

	SmartCard(Reader reader, final String desiredProtocol) {
		this.reader = reader;
		
        // The connect call runs inside doPrivileged, so the terminal is opened with this library's
        // own permissions rather than those of the code that called it.
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
        		try {
        			card = SmartCard.this.reader.getTerminal().connect(desiredProtocol);
        			cardChannel = card.getBasicChannel();
        		} catch (CardException e) {
        			// CardException cannot leave run(), so it is wrapped in the unchecked
        			// PCSCException and passes through doPrivileged.
        			throw new PCSCException(
        					 e.getLocalizedMessage());
        		}
               return null;
            }
        });
	}

	public byte[] getATR() {
		return card.getATR().getBytes();
	}

	public String getProtocol() {
		return card.getProtocol();
	}

	/**
	 * Restituisce il reader a cui è connessa smartcard
	 * 
	 * @return
	 */
	public Reader getReader() {
		return reader;
	}

	/**
	 * Controlla se è ancora presente la Smartcard, verificando la presenza
	 * della carta nel lettore
	 * 
	 * @return
	 */
	public boolean isPresent() {
		//interroga il lettore per vedere se la carta è ancora presente
		return reader.isSmartCardPresent();
	}


	public void disconnect(boolean reset) {
		try {
			card.disconnect(reset);
			//propaga la disconnessione al lettore
			reader.setSmartCard(null);
		} catch (CardException ex) {
			throw new PCSCException(ex.getLocalizedMessage());
		}
	}

	public boolean WaitForSmartCardRemoved() {
		return reader.WaitForSmartCardRemoved();
	}

	public boolean WaitForSmartCardRemoved(int timeout) {
		return reader.WaitForSmartCardRemoved(timeout);
	}

	public byte[] sendControl(int controlCode, byte[] data) {
		try {
			return card.transmitControlCommand(controlCode, data);
		} catch (CardException e) {
			throw new PCSCException(e.getLocalizedMessage());
		}
	}

	public ResponseAPDU send(CommandAPDU apdu) {
		byte [] data = apdu.getBytes();
		// The javax.smartcardio constructor parses these bytes, so a header-only or malformed
		// command can be rejected here.
		javax.smartcardio.CommandAPDU cmdAPDU = new  javax.smartcardio.CommandAPDU(data);
		try {
			javax.smartcardio.ResponseAPDU respAPDU = cardChannel.transmit(cmdAPDU);
			
			ResponseAPDU resp = new ResponseAPDU();
			resp.setData(respAPDU.getData());
			// The values come back as 0-255 ints, so the short cast keeps them unsigned.
			resp.setSW1((short) respAPDU.getSW1());
			resp.setSW2((short) respAPDU.getSW2());
			
			return resp;
		} catch (CardException e) {
			throw new PCSCException(e.getLocalizedMessage());
		}
	}
}
