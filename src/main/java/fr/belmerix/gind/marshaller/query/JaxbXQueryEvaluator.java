/*
 * Each call compiles the query string again with a fresh static context and runs it with a new
 * dynamic context. It then either checks and casts the matched objects or returns Saxon's raw
 * result list. Both selecting methods require every result item to be a DOM node that carries a
 * bound object of the requested type, and throw otherwise. Saxon failures while compiling or
 * running surface as XQueryExpressionException with the query text.
 */
package fr.belmerix.gind.marshaller.query;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.marshaller.AbstractJaxbObject;
import fr.belmerix.gind.marshaller.AbstractManager;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.dom.DOMSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.query.StaticQueryContext;
import net.sf.saxon.query.XQueryExpression;
import net.sf.saxon.trans.XPathException;

import org.w3c.dom.Node;

/**
 * Runs XQuery against a Saxon view over jaxbParent's DOM node and maps result nodes to
 * their bound objects through the "jaxb" user data.
 */
public class JaxbXQueryEvaluator {
	private static Logger LOG = Logger.getLogger(JaxbXQueryEvaluator.class.getName());
	/**
	 * One configuration serves every compile and evaluation on this instance; no compiled query is
	 * cached, so a repeated string is compiled again.
	 */
	private final Configuration configuration = new Configuration();




	/** Select a <b>single</b> XML object node (instance of 'AbstractJaxbObject'). */
	@SuppressWarnings("unchecked")
	public <X extends AbstractJaxbObject> X selectJaxbObjectNode(
			AbstractJaxbObject jaxbParent, 
			String xqueryString, Class<X> resultInterfaceClass, NamespaceContext context, AbstractManager<?> manager) throws XQueryExpressionException {
		LOG.finest(String.format("Executing XQuery query '%s'.", xqueryString));

		try {


			StaticQueryContext staticQueryContext = configuration.newStaticQueryContext();
			// Syntax and static errors raise XPathException here, which is caught below.
			XQueryExpression exp = staticQueryContext.compileQuery(xqueryString);


			DynamicQueryContext dynamicContext = new DynamicQueryContext(configuration);

			// jaxbParent must have a DOM node, which becomes the initial context item, so relative
			// paths start from it.
			Node contextNode = jaxbParent.getDOMNode();

			// The context item is a view over the DOM node itself, so the result items are the
			// real DOM nodes.
			dynamicContext.setContextItem(configuration.unravel(new DOMSource(contextNode)));

			// evaluateSingle returns the first item of the result sequence, or null when the
			// sequence is empty.
			Object result = exp.evaluateSingle(dynamicContext);

			if (result == null){
				LOG.finest(String.format("Executed XQuery query successfully. 0 node found."));
				return null;
			}
			// The item is cast to a DOM Node, so a query that yields an atomic value fails here.
			// Missing user data gives null, which fails the isInstance test.
			AbstractJaxbObject xon = (AbstractJaxbObject) ((Node)result).getUserData("jaxb");
			if (!resultInterfaceClass.isInstance(xon)) {
				throw new UncheckedException(String.format("XQuery expression '%s' does not select a single '%s' XML object node.", xqueryString, resultInterfaceClass.getName()));
			}
			LOG.finest(String.format("Executed XQuery expression successfully. 1 node found."));
			return resultInterfaceClass.cast(xon);
		} 
		catch (XPathException xpe) {
			// The Saxon error is wrapped along with the query text.
			throw new XQueryExpressionException(String.format("Error while evaluating XQuery expression '%s'.", xqueryString), xpe);
		}
	}


	/** Select a <b>set</b> of XML object nodes (instances of 'AbstractJaxbObject'). */
	@SuppressWarnings("unchecked")
	public <X extends AbstractJaxbObject> X[] selectJaxbObjectNodes(
			AbstractJaxbObject jaxbParent,  String xqueryString, Class<X> resultInterfaceClass, NamespaceContext context, AbstractManager<?> manager) throws XQueryExpressionException {

		LOG.finest(String.format("Executing XQuery query '%s'.", xqueryString));

		List<X> listResult = new ArrayList<X>();

		try {


			StaticQueryContext staticQueryContext = configuration.newStaticQueryContext();
			XQueryExpression exp = staticQueryContext.compileQuery(xqueryString);


			DynamicQueryContext dynamicContext = new DynamicQueryContext(configuration);

			Node contextNode = jaxbParent.getDOMNode();
			dynamicContext.setContextItem(configuration.unravel(new DOMSource(contextNode)));

			// This returns every item of the result sequence, in order.
			List<?> result = exp.evaluate(dynamicContext);

			for (Object item : result){


				// One item that is not a matching bound object aborts the whole call, and nothing
				// is returned.
				AbstractJaxbObject xon = (AbstractJaxbObject) ((Node)item).getUserData("jaxb");
				if (!resultInterfaceClass.isInstance(xon)) {
					throw new UncheckedException(String.format("XQuery expression '%s' does not select '%s' XML object nodes.", xqueryString, resultInterfaceClass.getName()));
				}

				// Repeats are kept: an object whose node appears twice in the sequence is added
				// twice.
				listResult.add(resultInterfaceClass.cast(xon));


			}

		} 
		catch (XPathException xpe) {
			throw new XQueryExpressionException(String.format("Error while evaluating XQuery expression '%s'.", xqueryString), xpe);
		}
		LOG.finest(String.format("Executed XQuery query successfully. '%s' node(s) found.", listResult.size()));
		// No match gives an empty array of the requested type.
		return listResult.toArray((X[])Array.newInstance(resultInterfaceClass, listResult.size()));
	}

	/**
	 * Returns Saxon's result list unchanged, with no mapping to bound objects and no type check,
	 * so it also serves queries that yield atomic values.
	 */
	public List<?> evaluate(
			AbstractJaxbObject jaxbParent,  String xqueryString) throws XQueryExpressionException {
		LOG.finest(String.format("Executing XQuery query '%s'.", xqueryString));
		try {
			StaticQueryContext staticQueryContext = configuration.newStaticQueryContext();
			XQueryExpression exp = staticQueryContext.compileQuery(xqueryString);

			DynamicQueryContext dynamicContext = new DynamicQueryContext(configuration);

			Node contextNode = jaxbParent.getDOMNode();
			dynamicContext.setContextItem(configuration.unravel(new DOMSource(contextNode)));

			List<?> result = exp.evaluate(dynamicContext);

			LOG.finest(String.format("Executed XQuery expression successfully."));
			return result;

		} catch (XPathException xpe) {
			throw new XQueryExpressionException(String.format("Error while evaluating XQuery expression '%s'.", xqueryString), xpe);
		}

	}


}
