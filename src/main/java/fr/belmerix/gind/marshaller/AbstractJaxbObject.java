package fr.belmerix.gind.marshaller;

import com.fasterxml.jackson.annotation.JsonIgnore;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.UniversalNamespaceContextResolver;
import fr.belmerix.gind.marshaller.query.JaxbXPathEvaluator;
import fr.belmerix.gind.marshaller.query.JaxbXQueryEvaluator;
import fr.belmerix.gind.marshaller.query.XQueryExpressionException;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.net.URI;

import javax.xml.bind.Binder;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.namespace.NamespaceContext;
import javax.xml.namespace.QName;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

@XmlTransient
public class AbstractJaxbObject implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlTransient
	@JsonIgnore
	private URI baseURI;
	/**
	 * Transient, so after Java deserialization getDOMNode returns null and the object acts as a
	 * top parent with no natural parent.
	 */
	@JsonIgnore
	private transient Binder<Node> binder;
	@XmlTransient
	@JsonIgnore
	private JAXBElement<?> jaxbElement; // used in some specific circumstances for imported objects
	@XmlTransient
	@JsonIgnore
	private Object naturalParent = null;
	@XmlTransient
	@JsonIgnore
	private Object adoptiveParent;
	@XmlTransient
	@JsonIgnore
	private NamespaceContext namespaceContext;

	public AbstractJaxbObject() {
		this.jaxbElement = null;
		this.baseURI = null;
		this.binder = null;
		this.namespaceContext = null;
	}

	/**
	 * @return the first base URI found on this object or its natural parents
	 */
	public URI getBaseURI() {
		URI uri = null;
		// Returns the nearest non-null base URI going up the natural parents, or null if none has
		// one.
		for (AbstractJaxbObject current = this; current != null; current = current.getNaturalParent()) {
			uri = current.baseURI;
			if (uri != null) {
				return uri;
			}
		}
		return uri;
	}

	final Binder<Node> getBinder() {
		return this.binder;
	}

	final JAXBElement<?> getJAXBElement() {
		return this.jaxbElement;
	}

	/**
	 * A namespace context to use for XPath and XQuery expressions. Use the declaration found on this model and its parents.
	 */
	public NamespaceContext getNamespaceContext() {
		// The namespace context is cached only on the top parent, and children delegate to it. It
		// stays null, and is retried on the next call, while there is no bound DOM node.
		if (isTheTopParent()) {
			if (namespaceContext == null) {
				if (getDOMNode() != null) {
					namespaceContext = new UniversalNamespaceContextResolver(getDOMNode().getOwnerDocument());
				}
			}
			return namespaceContext;
		}
		return findTopParent().getNamespaceContext();
	}

	@JsonIgnore
	public AbstractJaxbObject findTopParent() {
		if (isTheTopParent()) {
			return this;
		}
		AbstractJaxbObject parent = null;
		// Keeps the last non-null parent, which is the root of the chain.
		for (AbstractJaxbObject current = getNaturalParent(); current != null; current = current.getNaturalParent()) {
			parent = current;
		}
		return parent;
	}

	@JsonIgnore
	public boolean isTheTopParent() {
		if (getNaturalParent() == null) {
			return true;
		}
		return false;

	}

	/**
	 * Walk up the natural parents looking for one with the given qualified name.
	 * 
	 * @param parentQName
	 * @return the matching parent, else the last parent visited
	 */
	@JsonIgnore
	public AbstractJaxbObject findParent(QName parentQName) {
		// Returns null for a top parent. If no ancestor matches, it returns the topmost ancestor
		// rather than null.
		if (isTheTopParent()) {
			return null;
		}
		AbstractJaxbObject parent = null;
		for (AbstractJaxbObject current = getNaturalParent(); current != null; current = current.getNaturalParent()) {
			if (current.getQName().equals(parentQName)) {
				return current;
			}
			parent = current;
		}
		return parent;
	}

	public final AbstractJaxbObject getNaturalParent() {
		// Derived from the DOM parent's "jaxb" user data, not from the naturalParent field.
		if (getDOMNode() != null) {
			Node parent = getDOMNode().getParentNode();
			if (parent != null) {
				return (AbstractJaxbObject) parent.getUserData("jaxb");
			}
		}
		return null;
	}

	public final AbstractJaxbObject getAdoptiveParent() {
		// The stored parent may be a JAXBElement, so it is unwrapped to its value.
		if (this.adoptiveParent instanceof JAXBElement) {
			return (AbstractJaxbObject) ((JAXBElement<?>) this.adoptiveParent).getValue();
		}
		return (AbstractJaxbObject) this.adoptiveParent;
	}

	final QName getQName() {
		// Resolution order is the root-element annotation with its package schema namespace, then
		// the JAXBElement name, then the bound DOM node. Returns null if none applies.
		if (getClass().isAnnotationPresent(XmlRootElement.class)) {
			String namespaceURI = getClass().getPackage().getAnnotation(XmlSchema.class).namespace();
			return new QName(namespaceURI, getClass().getAnnotation(XmlRootElement.class).name());
		}
		if (this.jaxbElement != null) {
			return this.jaxbElement.getName();
		}
		if (binder != null) {
			Node node = binder.getXMLNode(this);
			assert node instanceof Element;
			// QName rejects a null prefix, so the three-argument form is used only when a prefix
			// exists.
			if (node.getPrefix() == null) {
				return new QName(node.getNamespaceURI(), node.getLocalName());
			}
			return new QName(node.getNamespaceURI(), node.getLocalName(), node.getPrefix());
		}
		return null;
	}

	public void setBaseURI(URI baseUri) {
		this.baseURI = baseUri;
	}

	@JsonIgnore
	public final Node getDOMNode() {
		if (getBinder() != null) {
			return getBinder().getXMLNode(this);
		}
		return null;
	}

	public final void setBinder(Binder<Node> binder) {
		// The binder must be assigned first because getDOMNode reads it. Registering this object
		// on its node lets bound children find it as their natural parent.
		this.binder = binder;
		Node node = getDOMNode();
		assert node != null;
		node.setUserData("jaxb", this, null);
	}

	public final void setJaxbElement(JAXBElement<?> jaxbElement) {
		this.jaxbElement = jaxbElement;
	}

	public final void setNaturalParent(Object naturalParent) {
		this.naturalParent = naturalParent;
	}

	protected final void setAdoptiveParent(AbstractJaxbObject adoptiveParent) {
		this.adoptiveParent = adoptiveParent;
	}

	/**
	 * Retrieve the targetnamespace of composite class with reflection.
	 * 
	 * @return targetnamespace of a class
	 */
	public String findTargetNamespace() {
		String res = null;
		AbstractJaxbObject parent = findTopParent();
		// Reflectively calls getTargetNamespace on the top parent. Any failure, including a
		// missing method, is wrapped in a RuntimeException.
		Method method = ReflectionHelper.getPublicMethod(parent.getClass(), "getTargetNamespace", new Class[] {});
		try {
			res = (String) method.invoke(parent);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return res;
	}

	/**
	 * Perform an XPATH query on the object using the specified context as namespace prefix resolver.
	 * 
	 * @param <X>
	 * @param xpathStr
	 * @param resultInterfaceClass
	 * @param context
	 * @return the matched objects
	 * @throws XPathExpressionException
	 */
	public <X extends AbstractJaxbObject> X[] xpathQuery(String xpathStr, Class<X> resultInterfaceClass, NamespaceContext context,
			AbstractManager<?> manager) throws XPathExpressionException {
		JaxbXPathEvaluator eval = new JaxbXPathEvaluator();
		return eval.selectJaxbObjectNodes(this, xpathStr, resultInterfaceClass, context, manager);
	}

	/**
	 * Perform an XQUERY query on the object using the specified context as namespace prefix resolver.
	 * 
	 * @param <X>
	 * @param xqueryString
	 * @param resultInterfaceClass
	 * @param context
	 * @return the matched objects
	 * @throws XQueryExpressionException
	 */
	public <X extends AbstractJaxbObject> X[] xqueryQuery(String xqueryString, Class<X> resultInterfaceClass, NamespaceContext context,
			AbstractManager<?> manager) throws XQueryExpressionException {
		JaxbXQueryEvaluator eval = new JaxbXQueryEvaluator();
		return eval.selectJaxbObjectNodes(this, xqueryString, resultInterfaceClass, context, manager);
	}

}
