package com.lanvolin.jscapi;

/**
 * Errore nella comunicazione PC/SC con il lettore o con la smartcard
 *
 */
public class PCSCException extends RuntimeException {

	/**
	 * Unchecked, so PC/SC failures propagate without throws clauses on callers.
	 */
	public PCSCException(String message) {
		super(message);
	}
}
