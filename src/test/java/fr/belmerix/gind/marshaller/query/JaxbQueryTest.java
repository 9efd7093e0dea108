/*
 * Checks XPath and XQuery selection over a.xml, run from the Lib and through a LAZY manager,
 * expecting the same JAXB objects in document order either way. A result type that does not match
 * the selected nodes, and an XQuery syntax error, are each expected to end in an unchecked
 * exception.
 */
package fr.belmerix.gind.marshaller.query;

import fr.belmerix.gind.bootstrap.test.GindTest;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.resolver.URIMultipleResolvers;
import fr.belmerix.gind.marshaller.AbstractManager.Mode;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.example.probe.Import;
import org.example.probe.Item;
import org.example.probe.Lib;
import org.example.probe.ProbeManager;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class JaxbQueryTest extends GindTest {

	/**
	 * Prepended to each XQuery, because those calls pass a null namespace context.
	 */
	private static final String NS = "declare namespace p='urn:probe'; ";

	private Lib lib;
	private ProbeManager manager;

	@Before
	public void read() throws Exception {
		lib = ProbeManager.read("a.xml");
		// LAZY: the model is both an adopted child and a model, so each query sees it twice.
		manager = new ProbeManager(Mode.LAZY, new URIMultipleResolvers(), null, lib);
	}

	@Test
	public void xpath() throws Exception {
		// Only three items: the imports are not adopted in LAZY mode, and the twice-seen model
		// still yields each node once, in document order.
		Item[] items = lib.xpathQuery("//p:item", Item.class, ProbeManager.NSC, manager);
		Assert.assertEquals(Arrays.asList("a1", "a1-child", "a2"), Arrays.stream(items).map(i -> i.name).collect(Collectors.toList()));
		Assert.assertArrayEquals(items, manager.xpathQuery("//p:item", Item.class, ProbeManager.NSC));
		Assert.assertSame(lib.items.get(1), new JaxbXPathEvaluator().selectJaxbObjectNode(lib, "//p:item[@name='a2']", Item.class, ProbeManager.NSC, manager));
	}

	@Test(expected = UncheckedException.class)
	public void xpathOfAnotherClass() throws Exception {
		// The path selects items, not imports, so mapping the nodes to Import is expected to
		// throw.
		lib.xpathQuery("//p:item", Import.class, ProbeManager.NSC, manager);
	}

	@Test
	public void xquery() {
		Item[] items = lib.xqueryQuery(NS + "//p:item[@name='a2']", Item.class, null, manager);
		Assert.assertArrayEquals(new Item[] { lib.items.get(1) }, items);
		Assert.assertArrayEquals(items, manager.xqueryQuery(NS + "//p:item[@name='a2']", Item.class, null));
		JaxbXQueryEvaluator eval = new JaxbXQueryEvaluator();
		// (//p:item)[2] is the second item in document order, a1's child a1-child, not a2.
		Assert.assertSame(lib.items.get(0).items.get(0), eval.selectJaxbObjectNode(lib, NS + "(//p:item)[2]", Item.class, null, manager));
		// evaluate returns plain values rather than JAXB objects; counting three items gives a
		// number read here as a Number.
		Assert.assertEquals(3, ((Number) eval.evaluate(lib, NS + "count(//p:item)").get(0)).intValue());
	}

	@Test(expected = XQueryExpressionException.class)
	public void xquerySyntaxError() {
		lib.xqueryQuery(NS + "//p:item[", Item.class, null, manager);
	}
}
