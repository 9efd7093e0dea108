/*
 * JAXB registry for the probe package, registered by ProbeManager.read before unmarshalling; it
 * creates Lib roots.
 */
package org.example.probe;

import fr.belmerix.gind.marshaller.AbstractJaxbObjectFactory;

import javax.xml.bind.annotation.XmlRegistry;

@XmlRegistry
public class ObjectFactory extends AbstractJaxbObjectFactory {

	public Lib createLib() {
		return new Lib();
	}
}
