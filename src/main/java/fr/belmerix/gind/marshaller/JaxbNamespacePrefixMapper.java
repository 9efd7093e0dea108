/*
 * Maps namespace URIs to prefixes for JAXB marshalling by asking the given NamespaceContext, and
 * keeps the marshaller's suggested prefix when the context has none for that URI.
 */
package fr.belmerix.gind.marshaller;

import com.sun.xml.bind.marshaller.NamespacePrefixMapper;

import javax.xml.namespace.NamespaceContext;

public final class JaxbNamespacePrefixMapper extends NamespacePrefixMapper {

	private NamespaceContext nsContext;

	public JaxbNamespacePrefixMapper(NamespaceContext nsContext) {
		this.nsContext = nsContext;
	}

	@Override
	public String getPreferredPrefix(String namespaceUri, String suggestion, boolean requirePrefix) {
		String preferredPrefix = nsContext.getPrefix(namespaceUri);
		if (null != preferredPrefix) {
			return preferredPrefix;
		}
		return suggestion;
	}

	@Override
	public String[] getPreDeclaredNamespaceUris() {
		// No extra namespace URIs are declared up front on the root element.
		return new String[0];
	}
}
