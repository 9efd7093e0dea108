/*
 * Checks that a QueryNamespaceContext built from one NS maps the prefix to its URI and back, in
 * both the single-value lookups and the prefix iterator.
 */
package fr.belmerix.gind.marshaller.query;

import fr.belmerix.gind.bootstrap.test.GindTest;

import org.junit.Assert;
import org.junit.Test;

public class QueryNamespaceContextTest extends GindTest {
	@Test
	public void getPrefix() {
		QueryNamespaceContext nsc = new QueryNamespaceContext(new NS("tns", "http://namespace.example"));
		Assert.assertEquals("tns", nsc.getPrefix("http://namespace.example"));
	}

	@Test
	public void getNamespaceURI() {
		QueryNamespaceContext nsc = new QueryNamespaceContext(new NS("tns", "http://namespace.example"));
		Assert.assertEquals("http://namespace.example", nsc.getNamespaceURI("tns"));
	}

	@Test
	public void getPrefixes() {
		QueryNamespaceContext nsc = new QueryNamespaceContext(new NS("tns", "http://namespace.example"));
		// Only the first prefix is read; with one binding, next() returns it.
		Assert.assertEquals("tns", nsc.getPrefixes("http://namespace.example").next());
	}
}
