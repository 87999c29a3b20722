package com.lanvolin.jscapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;

/**
 * Rappresenta un lettore di smartcard.
 * Contiene la collezione dei listener di eventi di accensione/spegnimento 
 * della smartcard e può istanziare la classe SmartCard per la comunicazione verso
 * la smartcard stessa.Gli eventi di accesa/spenta vengono generati prima di stabilire 
 * la connessione alla carta.
 */
public class Reader {

	private CardTerminal terminal; //l'implementazione del terminale deriva da PC/SC
	private List<ReaderListener> readerListeners; //elenco degli event listeners attaccati al reader
	private volatile boolean enableEvents; //true se vero devono essere generati eventi
	private volatile Thread monitor; //il monitor attivo: gli altri terminano al prossimo evento senza notificarlo
	private SmartCard smartcard; //riferimento alla smartcard a cui ci si è connessi	
	
	/**
	 * Passed as the timeout to CardTerminal wait calls, where 0 means wait without limit.
	 */
	public static final int INFINITE = 0;
	
	Reader(CardTerminal terminal) {
		this.terminal = terminal;
		readerListeners = new CopyOnWriteArrayList<ReaderListener>();
	}


	/**
	 * Restituisce il nome del lettore
	 * @return
	 */
	public String getName() {
		return terminal.getName();
	}

	/**
	 * Aggiunge un ReaderListener all'elenco dei listener
	 * @param readerListener
	 */
	public void addReaderListener(ReaderListener readerListener) {
		readerListeners.add(readerListener);
	}

	/**
	 * Elimina un ReaderListener dall'elenco dei listener
	 * @param readerListener
	 */
	public void removeReaderListener(ReaderListener readerListener) {
		readerListeners.remove(readerListener);
	}
	
	/**
	 * Aggiunge un elenco di ReaderListener all'elenco dei listener
	 * @param readerListeners
	 */
	void addReaderListener(List<ReaderListener> readerListeners) {
		this.readerListeners.addAll(readerListeners);
	}

	/**
	 * Elimina un elenco di ReaderListener dall'elenco dei listener
	 * @param readerListeners
	 */
	void removeReaderListener(List<ReaderListener> readerListeners) {
		this.readerListeners.removeAll(readerListeners);
	}

	/**
	 * Elimina tutti i ReaderListener dalla collezione dei listeners
	 */
	public void removeAllReaderListeners() {
		readerListeners.clear();
	}

	/**
	 * Determina se nel lettore è presente una smartcard
	 * @return
	 */
	public boolean isSmartCardPresent() {
		//chiede l'informazione al terminale
		try {
			return terminal.isCardPresent();
		} catch (CardException ex) {
			throw new PCSCException(ex.getLocalizedMessage());
		}
	}

	/**
	 * Effettua la connessione con la smartcard senza specificare il tipo di comunicazione richiesta
	 * @return
	 */
	public SmartCard connect() {
		smartcard = connect("*");
		return smartcard;
	}

	/**
	 * Effettua la connessione con la smartcard con il protocollo specifico T0,T1,RAW,T*, *
	 * @param desiredProtocol
	 * @return
	 */
	public SmartCard connect(String desiredProtocol) {
		smartcard = new SmartCard(this,desiredProtocol);
		return smartcard;
	}
	
	public SmartCard getSmartCard() {
		return smartcard;
	}
	
	/**
	 * Chiamata da SmartCard alla disconnessione
	 */
	void setSmartCard(SmartCard smartcard) {
		this.smartcard=smartcard;
	}


	public boolean WaitForSmartCardInserted() {
		try {
			return terminal.waitForCardPresent(Reader.INFINITE);
		} catch (CardException ex) {
			throw new PCSCException(ex.getLocalizedMessage());
		}
	}

	public boolean WaitForSmartCardInserted(int timeout) {
		try {
			return terminal.waitForCardPresent(timeout);
		} catch (CardException ex) {
			throw new PCSCException(ex.getLocalizedMessage());
		}
	}

	public boolean WaitForSmartCardRemoved() {
		try {
			return terminal.waitForCardAbsent(Reader.INFINITE);
		} catch (CardException ex) {
			throw new PCSCException(ex.getLocalizedMessage());
		}
	}

	public boolean WaitForSmartCardRemoved(int timeout) {
		try {
			return terminal.waitForCardAbsent(timeout);
		} catch (CardException ex) {
			throw new PCSCException(ex.getLocalizedMessage());
		}
	}

	CardTerminal getTerminal() {
		return terminal;
	}

	/**
	 * attiva/disattiva la gestione eventi di connessione/disconnessione smartcard
	 * @param enable
	 */
	public void setEnableEvents(boolean enable) {
		// Only a false-to-true change starts a monitor; enabling twice does not start a second
		// thread.
		if(enableEvents==false && enable==true) {
			enableEvents=enable;

			//Attiva i monitor di inserimento/estrazione smartcard
			if(isSmartCardPresent())
			{
				// The first monitor started depends on the current state: a card already present
				// is watched for removal.
				startMonitor(new RemoveMonitor());
			}
			else
			{
				startMonitor(new InsertMonitor());
			}
		}
		else if(enableEvents==true && enable==false) {
			//i monitor attivi terminano senza riavviarsi
			enableEvents=enable;
		}
	}
	
	/**
	 * Avvia un monitor e lo registra come quello attivo
	 */
	private void startMonitor(Runnable runnable)
	{
		Thread mythread = new Thread(runnable);
		monitor = mythread;
		mythread.start();
	}

	/**
	 * Notifica l'evento di inserimento/estrazione di una smartcard
	 * @param inserted true se inserita
	 */
	private void notifyListeners(boolean inserted)
	{
		for(ReaderListener listener:readerListeners){
			if(inserted)
				listener.smartCardInserted(this);
			else
				listener.smartCardRemoved(this);
		}
	}
	
	private void notifyListenersException(PCSCException ex)
	{
		for(ReaderListener listener:readerListeners){
			listener.exceptionOccurred(this,ex);
		}
	}
	
	/**
	 * Inserted and removed monitors hand off to each other; only the chain of the latest enable
	 * notifies, and a chain stops at its next event once enableEvents is false or a later enable
	 * has replaced it.
	 */
	private class InsertMonitor implements Runnable
	{
		public synchronized void run()
		{
			boolean bRet=true;

			do
			{
				//se l'attesa termina senza inserimento il monitor si ferma
				if(!bRet)
					return;
				try {
					// An INFINITE timeout blocks until a card arrives, so a false result ends the
					// monitor instead of looping.
					bRet = WaitForSmartCardInserted(INFINITE);
				} catch (PCSCException e) {
					// Errors go to listeners, not the caller, and stop the chain for good.
					notifyListenersException(e);
					return;
				}
			}while(!bRet);
			
			//avvisa i listeners che è stata inserita una smartcard e 
			//successivamente attiva un monitor per l'estrazione della stessa
			if(enableEvents && monitor == Thread.currentThread())
			{
				// Listeners run on the monitor thread, not the thread that enabled events.
				notifyListeners(true);

				try {
					// The 500 ms pause comes before the opposite monitor is started.
					wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startMonitor(new RemoveMonitor());
			}
		}
	}

	private class RemoveMonitor implements Runnable
	{
		public synchronized void run()
		{
			boolean bRet=true;

			do
			{
				//se l'attesa termina senza estrazione il monitor si ferma
				if(!bRet)
					return;
				try {
					// An INFINITE timeout blocks until the card leaves.
					bRet = WaitForSmartCardRemoved(INFINITE);
				} catch (PCSCException e) {
					notifyListenersException(e);
					return;
				}
			}while(!bRet);
			
			//avvisa i listeners che è stata estratta una smartcard e 
			//successivamente attiva un monitor per l'inserimento della stessa
			if(enableEvents && monitor == Thread.currentThread())
			{
				notifyListeners(false);	
			
				try {
					wait(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				startMonitor(new InsertMonitor());
			}
		}
	};
	
	
	public boolean isEnableEvents()
	{
		return enableEvents;
	}


}
