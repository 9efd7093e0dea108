/*
 * Stand-in for the commons library class of the same name, which is not published: a small
 * working replacement written from this project's callers.
 */
package fr.belmerix.gind.commons.utils.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Namespace context answering from every namespace declaration of a document. Where a prefix is
 * declared more than once, the first declaration in document order wins.
 */
public class UniversalNamespaceContextResolver implements NamespaceContext {

	private final Map<String, String> uriByPrefix = new HashMap<String, String>();
	private final Map<String, List<String>> prefixesByUri = new HashMap<String, List<String>>();

	public UniversalNamespaceContextResolver(Document document) {
		collect(document.getDocumentElement());
	}

	private void collect(Node node) {
		NamedNodeMap attributes = node.getAttributes();
		for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
			Attr attr = (Attr) attributes.item(i);
			if (XMLConstants.XMLNS_ATTRIBUTE_NS_URI.equals(attr.getNamespaceURI())) {
				String prefix = XMLConstants.XMLNS_ATTRIBUTE.equals(attr.getName()) ? XMLConstants.DEFAULT_NS_PREFIX : attr.getLocalName();
				if (!uriByPrefix.containsKey(prefix)) {
					uriByPrefix.put(prefix, attr.getValue());
					prefixesByUri.computeIfAbsent(attr.getValue(), k -> new ArrayList<String>()).add(prefix);
				}
			}
		}
		for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				collect(child);
			}
		}
	}

	/**
	 * @return the URI declared for the prefix, else null
	 */
	@Override
	public String getNamespaceURI(String prefix) {
		return uriByPrefix.get(prefix);
	}

	/**
	 * @return the first prefix declared for the URI, else null
	 */
	@Override
	public String getPrefix(String namespaceURI) {
		List<String> prefixes = prefixesByUri.get(namespaceURI);
		return prefixes == null ? null : prefixes.get(0);
	}

	@Override
	public Iterator<String> getPrefixes(String namespaceURI) {
		return prefixesByUri.getOrDefault(namespaceURI, new ArrayList<String>()).iterator();
	}
}
