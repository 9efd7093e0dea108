/*
 * Maps the lib root element: a targetNamespace attribute plus lists of items and imports;
 * ProbeManager reads the imports to adopt further documents, and the tests query the items.
 */
package org.example.probe;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Test model root: items and imports.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "lib")
public class Lib extends AbstractJaxbObject {

	private static final long serialVersionUID = 1L;

	/**
	 * Nested objects report this value through findTargetNamespace, as the navigation test
	 * expects.
	 */
	@XmlAttribute
	private String targetNamespace;
	@XmlElement(name = "item")
	public List<Item> items = new ArrayList<Item>();
	@XmlElement(name = "import")
	public List<Import> imports = new ArrayList<Import>();

	public String getTargetNamespace() {
		return targetNamespace;
	}
}
