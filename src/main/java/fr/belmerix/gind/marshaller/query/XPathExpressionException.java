package fr.belmerix.gind.marshaller.query;

/**
 * Unchecked error raised by an XPath expression.
 */
public class XPathExpressionException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public XPathExpressionException(Throwable cause) {
		super(cause);
	}
}
