package com.lanvolin.jscapi;

import java.util.ArrayList;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Rappresenta la collezione dei lettori di smarcard rilevati nel sistema
 * Deriva da ArrayList<Reader> e quindi contiene referenze a Reader
 */
public class Readers extends ArrayList<Reader> {
	private boolean enableEvents;
	private ArrayList<ReaderListener> readerListeners = new ArrayList<ReaderListener>();

	Readers() {
	}

	/**
	 * Restituisce la collezione dei lettori PC/SC presenti nel sistema
	 * @return
	 */
	public static Readers getReaders() {
		Readers readers = new Readers();
		try {
			for(CardTerminal terminal:TerminalFactory.getDefault().terminals().list())
				readers.add(new Reader(terminal));
		} catch (CardException ex) {
			throw new PCSCException(ex.getLocalizedMessage());
		}
		return readers;
	}

	/**
	 * Restituisce il reader con nome name.
	 * @param name nome del lettore di smartcard desiderato
	 * @return null se il lettore non viene trovato
	 */
	public Reader FindByName(String name) {
		for(Reader reader:this)
		{
			// Only the argument is trimmed; the reader name must match it exactly.
			if(reader.getName().equals(name.trim()))
				return reader;
		}
		return null;
	}
	/**
	 * Attiva/Disattiva il controllo eventi di connessione/disconnessione 
	 * delle smartcard all'interno della collezione
	 */
	public void setEnableEvents(boolean enable) {
		if(enableEvents==false && enable==true) {
			enableEvents=enable;
			for(Reader reader:this){
				reader.setEnableEvents(true);
				// The shared listener list is added when events are enabled, so listeners put into
				// it afterwards are not passed to readers.
				reader.addReaderListener(readerListeners);
			}
		}
		else if(enableEvents==true && enable==false){
			for(Reader reader:this){
				reader.setEnableEvents(false);
				reader.removeReaderListener(readerListeners);
			}
			enableEvents=enable;
		}
	}

	/**
	 * Indica se le gestione eventi è attiva o meno
	 * @return
	 */
	public boolean isEnableEvents() {
		return enableEvents;
	}

}
