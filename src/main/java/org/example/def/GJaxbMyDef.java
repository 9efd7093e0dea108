/*
 * Declares an empty JAXB root element named myDef, bound to the def namespace by its package and
 * reading fields directly, inheriting all behaviour from AbstractJaxbObject.
 */
package org.example.def;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The root element myDef.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "myDef")
public class GJaxbMyDef extends AbstractJaxbObject {

	private static final long serialVersionUID = 1L;

}
