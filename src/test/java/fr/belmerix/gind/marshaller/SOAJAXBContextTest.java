package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.bootstrap.test.GindTest;

import java.io.File;

import org.example.def.GJaxbMyDef;
import org.example.def.ObjectFactory;
import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Document;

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
}
