/**
 * Binds this package's elements to the def namespace, local elements qualified.
 */
@XmlSchema(namespace = "http://www.example.org/def", elementFormDefault = XmlNsForm.QUALIFIED)
package org.example.def;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
