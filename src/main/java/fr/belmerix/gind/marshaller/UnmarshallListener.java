/*
 * Attaches each object that JAXB unmarshals to the binder, to its enclosing bound object, and to
 * any JAXBElement that wraps it, all from the beforeUnmarshal callback.
 */
package fr.belmerix.gind.marshaller;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.Binder;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Unmarshaller;

import org.w3c.dom.Node;

public class UnmarshallListener extends Unmarshaller.Listener {

    protected Binder<Node> binder;

    /**
     * Records, for each JAXBElement passed in as a target, the bound object that enclosed it, so
     * that the element's value can find its parent past the wrapper. Entries are never removed.
     */
    protected final Map<JAXBElement<?>, AbstractJaxbObject> parentsByJAXBElement;

    public UnmarshallListener(Binder<Node> binder) {

        this.binder = binder;
        this.parentsByJAXBElement = new HashMap<JAXBElement<?>, AbstractJaxbObject>();
    }

    @Override
    public void beforeUnmarshal(Object target, Object parent) {

        AbstractJaxbObject jaxbTarget = null;
        AbstractJaxbObject jaxbParent = null;

        // Example: object A holds JAXBElement E, which wraps B. E arrives with parent A and is
        // stored as E→A. B then arrives with parent E and gets A as its natural parent and E as
        // its element.
        if (parent instanceof JAXBElement<?>) {
            jaxbParent = this.parentsByJAXBElement.get(parent);
        } else {
            // When the root is unmarshalled the parent is null, and the cast leaves jaxbParent
            // null.
            jaxbParent = (AbstractJaxbObject) parent;
        }

        if (target instanceof JAXBElement<?>) {
            this.parentsByJAXBElement.put((JAXBElement<?>) target, jaxbParent);
        } else {
            jaxbTarget = (AbstractJaxbObject) target;

            jaxbTarget.setBinder(this.binder);
            jaxbTarget.setNaturalParent(jaxbParent);

            if (parent instanceof JAXBElement<?>) {
                jaxbTarget.setJaxbElement((JAXBElement<?>) parent);
            }
        }

    }
}
