/*
 * Checks that an NS built from a prefix and a namespace URI exposes both through non-null getters.
 */
package fr.belmerix.gind.marshaller.query;

import fr.belmerix.gind.bootstrap.test.GindTest;

import org.junit.Assert;
import org.junit.Test;

public class NSTest extends GindTest {
	@Test
	public void ns() {
		NS ns = new NS("tns", "http://namespace.example");
		Assert.assertNotNull(ns.getPrefix());
		Assert.assertNotNull(ns.getUri());
	}
}
