/*
 * Stand-in for the commons library class of the same name, which is not published: a small
 * working replacement written from this project's callers.
 */
package fr.belmerix.gind.commons.utils.source;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.xml.sax.InputSource;

/**
 * Conversions between JAXP sources and SAX input sources.
 */
public class SourceHelper {

	/**
	 * @return an InputSource over the stream or reader of a StreamSource or a SAXSource, carrying
	 *         the given identifiers
	 */
	public static InputSource sourceToInputSource(Source source, String publicId, String systemId) {
		InputSource inputSource;
		if (source instanceof SAXSource) {
			inputSource = ((SAXSource) source).getInputSource();
		} else if (source instanceof StreamSource) {
			StreamSource streamSource = (StreamSource) source;
			inputSource = new InputSource(streamSource.getInputStream());
			inputSource.setCharacterStream(streamSource.getReader());
		} else {
			throw new IllegalArgumentException("Unsupported source: " + source.getClass().getName());
		}
		inputSource.setPublicId(publicId);
		inputSource.setSystemId(systemId);
		return inputSource;
	}
}
