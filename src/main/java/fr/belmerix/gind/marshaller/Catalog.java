package fr.belmerix.gind.marshaller;

import java.net.URI;

import javax.xml.catalog.CatalogFeatures;
import javax.xml.catalog.CatalogManager;

import org.xml.sax.EntityResolver;

/**
 * Resolves references through the XML catalogs listed in the javax.xml.catalog.files property.
 */
public class Catalog {

	private static Catalog INSTANCE = null;

	private final javax.xml.catalog.Catalog catalog;

	private Catalog() {
		CatalogFeatures features = CatalogFeatures.builder().with(CatalogFeatures.Feature.RESOLVE, "continue").build();
		// With no catalog file, every reference resolves to null.
		String files = features.get(CatalogFeatures.Feature.FILES);
		this.catalog = files == null || files.isEmpty() ? null : CatalogManager.catalog(features);
	}

	public static synchronized Catalog getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new Catalog();
		}
		return INSTANCE;
	}

	/**
	 * @return the URI the catalogs map the reference to, else null
	 */
	public URI resolveUri(String uri) {
		if (catalog == null || uri == null || uri.isEmpty()) {
			return null;
		}
		String resolved = catalog.matchURI(uri);
		return resolved == null ? null : URI.create(resolved);
	}

	public URI resolveUri(URI uri) {
		return uri == null ? null : resolveUri(uri.toString());
	}

	public EntityResolver newEntityResolver() {
		if (catalog == null) {
			// An empty catalog answers nothing, so the parser keeps the entity as it is.
			return (publicId, systemId) -> null;
		}
		return CatalogManager.catalogResolver(catalog);
	}
}
