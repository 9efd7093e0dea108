/*
 * Maps an item element: a name attribute and nested item children, so items form a tree under a
 * Lib.
 */
package org.example.probe;

import fr.belmerix.gind.marshaller.AbstractJaxbObject;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class Item extends AbstractJaxbObject {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	public String name;
	/**
	 * Initialized so code can read or add to the list without a null check.
	 */
	@XmlElement(name = "item")
	public List<Item> items = new ArrayList<Item>();
}
