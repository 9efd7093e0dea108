/*
 * Maps an import element's namespace and location attributes; ProbeManager names the two getters
 * by string, so renaming them breaks document adoption.
 */
package org.example.probe;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

@XmlAccessorType(XmlAccessType.FIELD)
public class Import extends AbstractJaxbObject {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	private String namespace;
	@XmlAttribute
	private String location;

	public String getNamespace() {
		return namespace;
	}

	public String getLocation() {
		return location;
	}
}
