package fr.belmerix.gind.marshaller.query;

import java.net.URI;

/**
 * A namespace binding for queries: a prefix and its URI.
 */
public class NS {

	private final String prefix;
	private final URI uri;

	public NS(String prefix, String uri) {
		this.prefix = prefix;
		this.uri = URI.create(uri);
	}

	public String getPrefix() {
		return prefix;
	}

	public URI getUri() {
		return uri;
	}
}
