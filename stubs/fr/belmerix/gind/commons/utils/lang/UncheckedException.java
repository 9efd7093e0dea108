/*
 * Stand-in for the commons library class of the same name, which is not published: a small
 * working replacement written from this project's callers.
 */
package fr.belmerix.gind.commons.utils.lang;

/**
 * Unchecked wrapper for errors that callers are not expected to recover from.
 */
public class UncheckedException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public UncheckedException(String message) {
		super(message);
	}

	public UncheckedException(Throwable cause) {
		super(cause);
	}

	public UncheckedException(String message, Throwable cause) {
		super(message, cause);
	}
}
