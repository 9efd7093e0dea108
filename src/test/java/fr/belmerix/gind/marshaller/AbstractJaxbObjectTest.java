/*
 * Checks, on a.xml read as a Lib, how a nested Item finds what encloses it: its natural parent,
 * the top parent, a parent chosen by element name, and the base URI, target namespace and
 * namespace prefixes it shares with the document root.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.bootstrap.test.GindTest;

import javax.xml.namespace.QName;

import org.example.probe.Item;
import org.example.probe.Lib;
import org.example.probe.ProbeManager;
import org.junit.Assert;
import org.junit.Test;

public class AbstractJaxbObjectTest extends GindTest {

	@Test
	public void navigate() throws Exception {
		Lib lib = ProbeManager.read("a.xml");
		Item a1 = lib.items.get(0);
		Item child = a1.items.get(0);
		Assert.assertSame(a1, child.getNaturalParent());
		Assert.assertSame(lib, child.findTopParent());
		Assert.assertTrue(lib.isTheTopParent());
		Assert.assertFalse(child.isTheTopParent());
		Assert.assertSame(a1, child.findParent(new QName("urn:probe", "item")));
		Assert.assertSame(lib, child.findParent(new QName("urn:probe", "lib")));
		// The expected null shows the search starts above the object itself, and the root has
		// nothing above it even though its own name matches.
		Assert.assertNull(lib.findParent(new QName("urn:probe", "lib")));
		Assert.assertEquals(lib.getBaseURI(), child.getBaseURI());
		Assert.assertEquals("urn:probe:a", child.findTargetNamespace());
		Assert.assertSame(lib, JaxbObjectUtil.getSpecificParent(child, Lib.class));
		Assert.assertEquals("p", child.getNamespaceContext().getPrefix("urn:probe"));
	}
}
