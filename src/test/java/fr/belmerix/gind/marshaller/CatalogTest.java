/*
 * Checks URI and entity resolution through the shared Catalog singleton: empty input gives null,
 * catalogued identifiers resolve to one local file, and a ProbeManager follows a catalogued
 * import.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.bootstrap.test.GindTest;
import fr.belmerix.gind.commons.utils.xml.resolver.URIMultipleResolvers;
import fr.belmerix.gind.marshaller.AbstractManager.Mode;

import java.io.File;
import java.net.URI;

import org.example.probe.Lib;
import org.example.probe.ProbeManager;
import org.junit.Assert;
import org.junit.Test;

public class CatalogTest extends GindTest {

	@Test
	public void newEntityResolver() {
		Assert.assertNotNull(Catalog.getInstance().newEntityResolver());
	}

	@Test
	public void resolveUriStringEmpty() {
		Assert.assertNull(Catalog.getInstance().resolveUri(""));
	}

	@Test
	public void resolveUriUriEmpty() {
		Assert.assertNull(Catalog.getInstance().resolveUri(URI.create("")));
	}

	/**
	 * Surefire points javax.xml.catalog.files at src/test/resources/catalog.xml.
	 */
	@Test
	public void resolveThroughCatalog() throws Exception {
		URI c = new File("src/test/resources/sub/c.xml").toURI();
		Assert.assertEquals(c, Catalog.getInstance().resolveUri("urn:probe:c"));
		Assert.assertEquals(c, Catalog.getInstance().resolveUri(URI.create("urn:probe:c")));
		Assert.assertNull(Catalog.getInstance().resolveUri("urn:probe:unmapped"));
		// The DTD system identifier is mapped by the same catalog, so the resolver's InputSource
		// carries c.xml's URI as its system id.
		Assert.assertEquals(c.toString(), Catalog.getInstance().newEntityResolver().resolveEntity(null, "http://example.org/probe.dtd").getSystemId());
		// The import's location is wrong, but the catalog maps its namespace.
		Lib lib = ProbeManager.read("catalogued.xml");
		ProbeManager manager = new ProbeManager(Mode.FULL, new URIMultipleResolvers(), null, lib);
		// The child is looked up by the resolved URI c, and its first item named c1 shows the
		// import was read from c.xml.
		Assert.assertEquals("c1", ((Lib) manager.getChild(c)).items.get(0).name);
	}
}
