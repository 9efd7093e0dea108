/*
 * Stand-in for the commons library class of the same name, which is not published: a small
 * working replacement written from this project's callers.
 */
package fr.belmerix.gind.commons.utils.xml.resolver;

import java.io.IOException;
import java.net.URI;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

/**
 * Opens a reference, resolved against its base when one is given, as a stream.
 */
public class URIMultipleResolvers implements URIResolver {

	public URIMultipleResolvers() {
	}

	@Override
	public Source resolve(String href, String base) throws TransformerException {
		try {
			URI uri = base == null ? new URI(href) : new URI(base).resolve(href);
			StreamSource source = new StreamSource(uri.toURL().openStream());
			source.setSystemId(uri.toString());
			return source;
		} catch (IOException | IllegalArgumentException | java.net.URISyntaxException e) {
			throw new TransformerException("Cannot open '" + href + "' from base '" + base + "'", e);
		}
	}
}
