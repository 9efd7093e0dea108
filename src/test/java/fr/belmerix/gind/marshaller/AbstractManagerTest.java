/*
 * Exercises the manager over the probe model. In FULL mode it follows the import elements and
 * adopts the referenced documents, while in LAZY mode it registers only the models it is given. A
 * missing import target makes construction fail. The tests also expect queries to span every
 * adopted document and a child manager to reach its parent's documents.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.bootstrap.test.GindTest;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.resolver.URIMultipleResolvers;
import fr.belmerix.gind.marshaller.AbstractManager.Mode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.example.probe.Item;
import org.example.probe.Lib;
import org.example.probe.ProbeManager;
import org.junit.Assert;
import org.junit.Test;

public class AbstractManagerTest extends GindTest {

	@Test
	public void fullModeAdoptsEachImportOnce() throws Exception {
		Lib a = ProbeManager.read("a.xml");
		ProbeManager manager = new ProbeManager(Mode.FULL, new URIMultipleResolvers(), null, a);
		List<String> infos = Arrays.asList(manager.getInfos().split("\n"));
		Collections.sort(infos);
		// Sorting makes the check order-free: the header sorts first, then one entry per document,
		// and the count of three adopted children shows no document is added twice.
		Assert.assertEquals(Arrays.asList("List of resources: ", "a.xml", "b.xml", "c.xml"), infos);
		Assert.assertEquals(3, manager.getAdoptedChildren().length);
		// Children are keyed by absolute URI, so sub/b.xml is resolved against a.xml's base first.
		Lib b = (Lib) manager.getChild(a.getBaseURI().resolve("sub/b.xml"));
		Assert.assertSame(a.imports.get(0), b.getAdoptiveParent());
		List<String> names = Arrays.stream(manager.xpathQuery("//p:item", Item.class, ProbeManager.NSC)).map(i -> i.name).sorted().collect(Collectors.toList());
		Assert.assertEquals(Arrays.asList("a1", "a1-child", "a2", "b1", "c1"), names);
		// A LAZY manager over b with this manager as parent still reaches a through that parent.
		ProbeManager child = new ProbeManager(Mode.LAZY, new URIMultipleResolvers(), manager, b);
		Assert.assertSame(manager, child.getTopParent());
		Assert.assertSame(a, child.getChild(a.getBaseURI()));
	}

	@Test
	public void lazyModeRegistersOnlyTheModel() throws Exception {
		Lib a = ProbeManager.read("a.xml");
		ProbeManager manager = new ProbeManager(Mode.LAZY, new URIMultipleResolvers(), null, a);
		Assert.assertArrayEquals(new Object[] { a }, manager.getAdoptedChildren());
		Assert.assertEquals(Arrays.asList(a), manager.getModels());
	}

	@Test(expected = SOAException.class)
	public void missingImport() throws Exception {
		new ProbeManager(Mode.FULL, new URIMultipleResolvers(), null, ProbeManager.read("broken.xml"));
	}
}
