/*
 * Runs an XPath expression with Saxon over the DOM nodes of a manager's adopted children and then
 * its models. Each matched DOM node is mapped to its bound object through the "jaxb" user data.
 * The single-node method returns the first source's match. The set method merges the matches from
 * every source without repeats. Both throw UncheckedException on a bound object of the wrong type.
 * One Saxon configuration serves every call on an instance.
 */
package fr.belmerix.gind.marshaller.query;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.xml.UniversalNamespaceContextResolver;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.AbstractManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;

import net.sf.saxon.Configuration;
import net.sf.saxon.dom.DOMNodeList;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.StringConverter;
import net.sf.saxon.xpath.XPathEvaluator;

import org.w3c.dom.Node;

public class JaxbXPathEvaluator {
	private static Logger LOG = Logger.getLogger(JaxbXPathEvaluator.class.getName());
	/**
	 * This is shared by every evaluator this instance creates, and the set method also sets a
	 * namespace resolver on its QName converters.
	 */
	private final Configuration configuration = new Configuration();

	/** Select a <b>single</b> XML object node (instance of 'AbstractJaxbObject'). */
	@SuppressWarnings("unchecked")
	public <X extends AbstractJaxbObject> X selectJaxbObjectNode(
			AbstractJaxbObject jaxbParent, 
			String xpathStr, Class<X> resultInterfaceClass, NamespaceContext context, AbstractManager<?> manager) throws javax.xml.xpath.XPathExpressionException {
		LOG.finest(String.format("Executing XPath query '%s'.", xpathStr));
		XPathEvaluator eval = new XPathEvaluator(this.configuration);
		eval.setNamespaceContext(context);

		try {

			// The document is printed only for logging; the query itself runs against the
			// manager's sources below.
			LOG.finest("Source document:\n " + XMLPrettyPrinter.print(jaxbParent.getDOMNode()));
			
			// Adopted children are searched before models, so a match in an adopted child wins
			// over one in a model.
			List<AbstractJaxbObject> sources = new ArrayList<AbstractJaxbObject>();
			sources.addAll(Arrays.asList(manager.getAdoptedChildren()));
			sources.addAll(manager.getModels());
			
			for (AbstractJaxbObject source : sources){
				// NODE yields the first matching node in document order, or null when nothing
				// matches, in which case the next source is tried.
				Object result = eval.evaluate(xpathStr, source.getDOMNode(), XPathConstants.NODE);

				if (result != null){
					// A node without "jaxb" user data gives null, which fails the isInstance test
					// and throws instead of moving on to the next source.
					AbstractJaxbObject xon = (AbstractJaxbObject) ((Node) result).getUserData("jaxb");

					if (!resultInterfaceClass.isInstance(xon)) {
						throw new UncheckedException(String.format("XPath expression '%s' does not select a single '%s' XML object node.", xpathStr, resultInterfaceClass.getName()));
					}

					LOG.finest(String.format("Executed XPath query successfully. 1 node found."));
					return resultInterfaceClass.cast(xon);
				}				
			}	
			
			LOG.finest(String.format("Executed XPath query successfully. 0 node found."));
			return null;

		} catch (javax.xml.xpath.XPathExpressionException xpee) {
			// Expression errors are rethrown wrapped in UncheckedException.
			throw new UncheckedException(xpee);
		}
	}


	/** Select a <b>set</b> of XML object nodes (instances of 'AbstractJaxbObject'). */
	@SuppressWarnings("unchecked")
	public <X extends AbstractJaxbObject> X[] selectJaxbObjectNodes(
			AbstractJaxbObject jaxbParent, 
			String xpathStr, Class<X> resultInterfaceClass, NamespaceContext context, AbstractManager<?> manager) {

		final List<X> listResult = new ArrayList<X>();
		try {
			XPathEvaluator eval = new XPathEvaluator(this.configuration);
			eval.setNamespaceContext(context);

			List<AbstractJaxbObject> sources = new ArrayList<AbstractJaxbObject>();
			sources.addAll(Arrays.asList(manager.getAdoptedChildren()));
			sources.addAll(manager.getModels());
			
			for (AbstractJaxbObject source : sources){
				// A source without a DOM node is logged and skipped instead of failing the whole
				// query.
				if (source.getDOMNode() == null){
					LOG.warning("No source node!!!");
					continue;
				}
				// resolves prefixes from the query context first, then from the source document
				NamespaceResolver resolver = new NamespaceResolver(){
					// This reads the namespace declarations of the source's owning document and is
					// used only when the query context has no mapping for a prefix.
					UniversalNamespaceContextResolver domResolver = new UniversalNamespaceContextResolver(source.getDOMNode().getOwnerDocument());
					@Override
					public Iterator<String> iteratePrefixes() {
						// This requires context to be a QueryNamespaceContext; any other
						// NamespaceContext fails this cast when Saxon asks for the prefixes.
						return ((QueryNamespaceContext)context).iteratePrefixes();
					}
					
					@Override
					public String getURIForPrefix(java.lang.String prefix, boolean useDefault) {
						String res =  context.getNamespaceURI(prefix);
						if (res == null){
							res = domResolver.getNamespaceURI(prefix);
						}
						return res;
					}
				};

				// Casting strings or untyped atomic values to xs:QName during evaluation goes
				// through these converters. They are given the current source's resolver before
				// each evaluation, so such prefixes also resolve against that source's document.
				StringConverter.StringToQName converterStringToQName = (StringConverter.StringToQName) configuration.getConversionRules().getConverter(BuiltInAtomicType.STRING, BuiltInAtomicType.QNAME);
				converterStringToQName.setNamespaceResolver(resolver);
				StringConverter.StringToQName converterUntypedToQName = (StringConverter.StringToQName) configuration.getConversionRules().getConverter(BuiltInAtomicType.UNTYPED_ATOMIC, BuiltInAtomicType.QNAME);
				converterUntypedToQName.setNamespaceResolver(resolver);

				LOG.finest(String.format("Executing XPath query '%s' on source '%s'.", xpathStr, source.getDOMNode().getNodeName()));
				// A NODESET result is expected as a DOMNodeList; any other result type adds
				// nothing.
				Object result = eval.evaluate(xpathStr, source.getDOMNode(), XPathConstants.NODESET);

				if (result instanceof DOMNodeList) {
					org.w3c.dom.NodeList list = (DOMNodeList) result;

					for (int i = 0; i < list.getLength(); i++) {
						// Nodes without "jaxb" user data are skipped here, unlike in the
						// single-node method.
						AbstractJaxbObject xon = (AbstractJaxbObject) list.item(i).getUserData("jaxb");

						if (xon != null) {
							if (!resultInterfaceClass.isInstance(xon)) {
								throw new UncheckedException(String.format("XPath expression '%s' does not select '%s' XML object nodes.", xpathStr, resultInterfaceClass.getName()));
							}
							// insert in all local values selected
							if (!listResult.contains(resultInterfaceClass.cast(xon))){
								listResult.add(resultInterfaceClass.cast(xon));
							}
						}
					}
				}
			}


		} catch (javax.xml.xpath.XPathExpressionException e) {
			// The checked exception is rethrown wrapped in this package's
			// XPathExpressionException.
			throw new XPathExpressionException(e);
		}
		LOG.finest(String.format("Executed XPath query successfully. %d node(s) found.", listResult.size()));
		// Array.newInstance builds an X[] of the runtime class, so the unchecked cast holds, and
		// no match gives an empty array, not null.
		return listResult.toArray((X[])Array.newInstance(resultInterfaceClass, listResult.size()));
	}
}
