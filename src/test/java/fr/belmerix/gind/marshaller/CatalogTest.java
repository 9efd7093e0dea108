package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.bootstrap.test.GindTest;

import java.net.URI;

import org.junit.Assert;
import org.junit.Test;

public class CatalogTest extends GindTest {

	@Test
	public void newEntityResolver() {
		Assert.assertNotNull(Catalog.getInstance().newEntityResolver());
	}

	/**
	 * An empty reference must resolve to null, not throw, for both the String and URI overloads.
	 */
	@Test
	public void resolveUriStringEmpty() {
		Assert.assertNull(Catalog.getInstance().resolveUri(""));
	}

	@Test
	public void resolveUriUriEmpty() {
		Assert.assertNull(Catalog.getInstance().resolveUri(URI.create("")));
	}

}
