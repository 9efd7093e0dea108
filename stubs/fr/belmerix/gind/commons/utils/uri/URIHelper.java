/*
 * Stand-in for the commons library class of the same name, which is not published: a small
 * working replacement written from this project's callers.
 */
package fr.belmerix.gind.commons.utils.uri;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * URI resolution helpers.
 */
public class URIHelper {

	/**
	 * @return systemId when it is absolute, else systemId resolved against an absolute base, else
	 *         null (no base, or a relative one)
	 */
	public static URI resolve(URI base, String systemId) throws URISyntaxException {
		URI uri = new URI(systemId);
		if (uri.isAbsolute()) {
			return uri;
		}
		if (base == null || !base.isAbsolute()) {
			return null;
		}
		return base.resolve(uri);
	}
}
