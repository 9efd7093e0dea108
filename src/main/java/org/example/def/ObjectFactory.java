/*
 * JAXB registry, marked by @XmlRegistry, whose factory method returns a new GJaxbMyDef per call.
 */
package org.example.def;

import fr.belmerix.gind.marshaller.AbstractJaxbObjectFactory;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory extends AbstractJaxbObjectFactory {

	public GJaxbMyDef createGJaxbMyDef() {
		return new GJaxbMyDef();
	}

}
