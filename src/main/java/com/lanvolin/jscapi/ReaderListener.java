package com.lanvolin.jscapi;

/**
 * implementazione dei ascoltatori degli eventi relativi al lettore: i metodi 
 * smartCardInserted e smartCardRemoved vengono invocati all'inserimento e 
 * all'estrazione della smartcard.
 */
public interface ReaderListener {

	/**
	 * Indica che avvenuto l'inserimento di una SmartCard nel lettore.
	 * @param reader lettore oggetto dell'evento
	 */
	public void smartCardInserted(Reader reader);

	/**
	 * Indica l'estrazione dal lettore della SmartCard di riferimento.
	 * @param reader
	 */
	public void smartCardRemoved(Reader reader);
	
	/**
	 * Indica un errore durante il monitoraggio del lettore.
	 * @param reader
	 * @param ex
	 */
	public void exceptionOccurred(Reader reader,PCSCException ex);

}
