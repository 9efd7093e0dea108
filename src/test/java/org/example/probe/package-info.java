/**
 * Binds probe elements to urn:probe, which queries reach through the prefix p.
 */
@XmlSchema(namespace = "urn:probe", elementFormDefault = XmlNsForm.QUALIFIED)
package org.example.probe;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
