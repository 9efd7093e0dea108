/*
 * Exercises the shared XMLJAXBContext and SOAJAXBContext singletons: registering object factories,
 * unmarshalling from a URL or a parsed DOM document, marshalling objects back to DOM, and building
 * contexts from factories that ServiceLoader finds. Both singletons and the static
 * DebugHelper.DEBUG flag persist across tests, so each test that needs a factory registers it
 * itself, and tests that change global state restore it in a finally block.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.bootstrap.test.GindTest;
import fr.belmerix.gind.commons.utils.DebugHelper;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.example.def.GJaxbMyDef;
import org.example.def.ObjectFactory;
import org.example.probe.Item;
import org.example.probe.Lib;
import org.example.probe.ProbeManager;
import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class SOAJAXBContextTest extends GindTest {
	@Test
	public void unmarshall() throws Exception {
		// Each test registers the factory itself because JUnit does not fix test order, and
		// clear() may run first.
		XMLJAXBContext.getInstance().addJaxbFactories(ObjectFactory.class);
		// The relative path assumes the working directory is the module root.
		GJaxbMyDef mydef = XMLJAXBContext.getInstance().unmarshallDocument(new File("src/test/resources", "def.xsd").toURI().toURL(), GJaxbMyDef.class);
		Assert.assertNotNull(mydef);
	}

	@Test
	public void marshall() throws Exception {
		XMLJAXBContext.getInstance().addJaxbFactories(ObjectFactory.class);
		GJaxbMyDef mydef = XMLJAXBContext.getInstance().unmarshallDocument(new File("src/test/resources", "def.xsd").toURI().toURL(), GJaxbMyDef.class);
		Assert.assertNotNull(mydef);
		// Round trip of the just-unmarshalled object; only a non-null document is checked, not its
		// content.
		Document doc = XMLJAXBContext.getInstance().marshallAnyElement(mydef);
		Assert.assertNotNull(doc);
	}

	@Test
	public void getJaxbContext() throws Exception {
		Assert.assertNotNull(XMLJAXBContext.getInstance().getJaxbContext());
	}

	@Test
	public void clear() throws Exception {
		// This only checks that clearing does not throw.
		XMLJAXBContext.getInstance().clear();
	}

	/**
	 * JUnit creates a fresh directory for each test and deletes it afterwards; only
	 * contextsFromServiceLoader uses it, to hold a services file.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void readFromUrlAndDocument() throws Exception {
		File file = new File("src/test/resources", "a.xml");
		Lib lib = ProbeManager.read("a.xml");
		// The object keeps its namespace, nested items, the import location exactly as written
		// (still relative), the source file as base URI, and a DOM node whose "jaxb" user data
		// points back to it.
		Assert.assertEquals("urn:probe:a", lib.getTargetNamespace());
		Assert.assertEquals("a1-child", lib.items.get(0).items.get(0).name);
		Assert.assertEquals("sub/b.xml", lib.imports.get(0).getLocation());
		Assert.assertEquals(file.toURI(), lib.getBaseURI());
		Assert.assertSame(lib, lib.getDOMNode().getUserData("jaxb"));
		// The InputSource carries the file URI as its system id; the final assertion checks the
		// object unmarshalled from this Document still reports that file as its base URI.
		Document doc = DOMUtil.getInstance().parse(new InputSource(file.toURI().toString()));
		Lib fromDoc = XMLJAXBContext.getInstance().unmarshallDocument(doc, Lib.class);
		Assert.assertEquals("a2", fromDoc.items.get(1).name);
		Assert.assertEquals(file.toURI(), fromDoc.getBaseURI());
	}

	/**
	 * A missing file must surface as SOAException, not as null or a raw I/O exception.
	 */
	@Test(expected = SOAException.class)
	public void readMissingFile() throws Exception {
		ProbeManager.read("missing.xml");
	}

	@Test
	public void writeKeepsSourcePrefix() throws Exception {
		Lib lib = ProbeManager.read("a.xml");
		Item item = lib.items.get(0);
		Assert.assertEquals("p:lib", XMLJAXBContext.getInstance().marshallAnyElement(lib).getDocumentElement().getTagName());
		// Wrapping in a JAXBElement supplies the element name urn:probe/item, which must also come
		// out with the p prefix.
		JAXBElement<Item> wrapped = new JAXBElement<Item>(new QName("urn:probe", "item"), Item.class, item);
		Assert.assertEquals("p:item", XMLJAXBContext.getInstance().marshallAnyElement(wrapped).getDocumentElement().getTagName());
		// The QName names the element "other", while Item.class selects how the value is written,
		// so the item's name a1 appears as an attribute.
		Element typed = XMLJAXBContext.getInstance().marshallAnyType(new QName("urn:probe", "other"), item, Item.class).getDocumentElement();
		Assert.assertEquals("other", typed.getLocalName());
		Assert.assertEquals("a1", typed.getAttribute("name"));
	}

	@Test
	public void debugJsonCheck() throws Exception {
		// The flag is static and global; the finally resets it so later tests in the same JVM do
		// not run in debug mode.
		DebugHelper.DEBUG = true;
		try {
			Lib lib = ProbeManager.read("a.xml");
			Assert.assertEquals("a1", lib.items.get(0).name);
			Assert.assertEquals("p:lib", XMLJAXBContext.getInstance().marshallAnyElement(lib).getDocumentElement().getTagName());
		} finally {
			DebugHelper.DEBUG = false;
		}
	}

	/**
	 * Both contexts built from the factories that ServiceLoader finds through a class loader.
	 */
	@Test
	public void contextsFromServiceLoader() throws Exception {
		// Standard ServiceLoader provider file naming the probe ObjectFactory, placed where the
		// URLClassLoader below will find it.
		File services = new File(folder.getRoot(), "META-INF/services/" + AbstractJaxbObjectFactory.class.getName());
		services.getParentFile().mkdirs();
		Files.writeString(services.toPath(), org.example.probe.ObjectFactory.class.getName());
		URL c = new File("src/test/resources/sub/c.xml").toURI().toURL();
		ClassLoader previous = Thread.currentThread().getContextClassLoader();
		// The parent is the test class loader, so the factory class loads from there and only the
		// services file comes from the folder.
		try (URLClassLoader loader = new URLClassLoader(new URL[] { folder.getRoot().toURI().toURL() }, getClass().getClassLoader())) {
			SOAJAXBContext.getInstance().addJaxbFactoriesFromClassLoader(loader);
			Assert.assertEquals("c1", SOAJAXBContext.getInstance().unmarshallDocument(c, Lib.class).items.get(0).name);
			// XMLJAXBContext gets the loader only through the thread context class loader;
			// clearing after setting it makes the next unmarshall depend on factories found
			// through that loader.
			Thread.currentThread().setContextClassLoader(loader);
			XMLJAXBContext.getInstance().clear();
			Assert.assertEquals("c1", XMLJAXBContext.getInstance().unmarshallDocument(c, Lib.class).items.get(0).name);
		} finally {
			// Restored so later tests on this thread do not keep using the closed temporary
			// loader.
			Thread.currentThread().setContextClassLoader(previous);
		}
	}
}
