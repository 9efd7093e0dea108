package fr.belmerix.gind.marshaller.query;

/**
 * Unchecked error raised by an XQuery expression.
 */
public class XQueryExpressionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public XQueryExpressionException(String message, Throwable cause) {
		super(message, cause);
	}
}
