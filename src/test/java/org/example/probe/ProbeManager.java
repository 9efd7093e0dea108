/*
 * Manager over Lib models used by the tests. read unmarshals a file under src/test/resources, and
 * init tells the base manager to adopt the document each import element points to. NSC binds p to
 * urn:probe for both that lookup and the tests' queries.
 */
package org.example.probe;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.marshaller.AbstractManager;
import fr.belmerix.gind.marshaller.XMLJAXBContext;
import fr.belmerix.gind.marshaller.query.NS;
import fr.belmerix.gind.marshaller.query.QueryNamespaceContext;

import java.io.File;
import java.util.Collections;

import javax.xml.transform.URIResolver;

/**
 * Test manager: adopts the documents named by the import elements.
 */
public class ProbeManager extends AbstractManager<Lib> {

	public static final QueryNamespaceContext NSC = new QueryNamespaceContext(new NS("p", "urn:probe"));

	public ProbeManager(Mode mode, URIResolver resolver, AbstractManager<?> parent, Lib... models) throws SOAException {
		super(mode, resolver, parent, models);
	}

	/**
	 * Reads a test resource as a Lib through the test model's factory.
	 */
	public static Lib read(String name) throws Exception {
		// Registers the probe classes with the shared context before reading.
		XMLJAXBContext.getInstance().addJaxbFactories(ObjectFactory.class);
		return XMLJAXBContext.getInstance().unmarshallDocument(new File("src/test/resources", name).toURI().toURL(), Lib.class);
	}

	@Override
	public void init() throws SOAException {
		// Each //p:import match is read as an Import; getNamespace and getLocation are named by
		// string, and NSC resolves the p prefix in the path.
		addExternalChilds(Collections.singletonMap("//p:import", Import.class), "getNamespace", "getLocation", NSC, Lib.class);
	}
}
