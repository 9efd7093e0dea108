package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.resolver.URIMultipleResolvers;
import fr.belmerix.gind.marshaller.query.JaxbXPathEvaluator;
import fr.belmerix.gind.marshaller.query.JaxbXQueryEvaluator;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;
import javax.xml.transform.URIResolver;

/**
 * This class is used as a root class for composite management of several models : imports, imports of import, system includes and user added resources.
 */
public abstract class AbstractManager<M extends AbstractJaxbObject> {

	/**
	 * Mode of model composition: LAZY = only target model for XPATH top parent for others, FULL = main model + all accessible resources
	 */
	public enum Mode {

		/**
		 * FULL makes addExternalChilds import recursively. LAZY only registers each model's base
		 * URI.
		 */
		FULL, LAZY
	}

	/**
	 * The top level models managed through this manager.
	 */
	protected List<M> models = null;
	/**
	 * The object adopter for all models in the tree.
	 */
	private JaxbObjectAdopter adopter = null;
	/**
	 * The URI resolver for all models in the tree.
	 */
	protected URIResolver resolver = null;
	/**
	 * The adopted children of the top level models in the tree. Maps the URI to the child.
	 */
	private Map<URI, AbstractJaxbObject> adoptedChildrenCache = null;

	/**
	 * The manager of the parent model and return NULL if this model is alone
	 */
	protected AbstractManager<?> parentManager = null;

	/**
	 * The configured standard evalutator for xpath expressions.
	 */
	protected JaxbXPathEvaluator eval = new JaxbXPathEvaluator();

	/**
	 * The current operating mode.
	 */
	protected Mode mode = Mode.FULL;

	/**
	 * Constructor to manage Jaxb model
	 * 
	 * @param models
	 *            principal object
	 * @throws SOAException
	 */
	@SafeVarargs
	public AbstractManager(Mode mode, M... models) throws SOAException {
		this(mode, new URIMultipleResolvers(), null, models);
	}

	@SafeVarargs
	public AbstractManager(M... models) throws SOAException {
		this(Mode.FULL, new URIMultipleResolvers(), null, models);
	}

	/**
	 * Constructor to manage Jaxb composite model
	 * 
	 * @param models
	 *            to manage
	 * @param resolver
	 *            to access to resources from models
	 * @param parent
	 *            manager
	 * @throws SOAException
	 */
	@SafeVarargs
	public AbstractManager(Mode mode, URIResolver resolver, AbstractManager<?> parent, M... models) throws SOAException {
		this.mode = mode;
		this.resolver = resolver;
		this.parentManager = parent;
		// The adopter is given the top manager, so every manager in the hierarchy shares one
		// adopted-children cache. parentManager must already be set for getTopParent to work.
		this.adopter = new JaxbObjectAdopter(resolver, this.getTopParent());
		// Fixed-size view over the varargs array, so add and remove throw.
		this.models = Arrays.asList(models);
		// Called last so that mode, resolver, parent and models are set. Subclass field
		// initializers have not run yet when init executes from this constructor.
		init();
	}

	/**
	 * Get the parent manager of this manager: CAN BE NULL if this manager is its own parent.
	 * 
	 * @return
	 */
	protected AbstractManager<?> getParent() {
		return parentManager;
	}

	/**
	 * Test if this manager sits at the top of the hierarchy (no parent).
	 * 
	 * @return
	 */
	public boolean isTopParent() {
		if (getParent() == null) {
			return true;
		}
		return false;

	}

	/**
	 * Fetch the top manager of this manager's hierarchy (which may be itself).
	 * 
	 * @return
	 */
	public AbstractManager<?> getTopParent() {
		if (isTopParent()) {
			return this;
		}
		AbstractManager<?> parent = null;
		// Keeps the last non-null manager, which is the root of the chain.
		for (AbstractManager<?> current = getParent(); current != null; current = current.getParent()) {
			parent = current;
		}
		return parent;
	}

	/**
	 * Must be implemented to launch the analysis and the first specific objects search.
	 * 
	 * @throws SOAException
	 */
	public abstract void init() throws SOAException;

	/**
	 * Add an child component, this resource will be imported and added in the main model.
	 * 
	 * @param xpaths
	 *            , xpath expression for study high level query
	 * @param publicIdMethod
	 *            , method to find auto publicID
	 * @param systemIdMethod
	 *            , method to find auto systemID
	 * @param nscontext
	 *            , context for the query
	 * @param importedClazz
	 *            , resource for manager
	 * @throws SOAException
	 */
	protected void addExternalChilds(Map<String, Class<? extends AbstractJaxbObject>> xpaths, String publicIdMethod, String systemIdMethod, NamespaceContext nscontext,
			Class<? extends AbstractJaxbObject> importedClazz) throws SOAException {
		for (M model : this.models) {

			// Registering the model under its own base URI first makes the adopter treat it as
			// already adopted, so a cyclic import back to it is not reloaded. Models without a
			// base URI are not registered.
			if (model.getBaseURI() != null) {
				this.addAdoptedChildren(model.getBaseURI(), model.findTopParent());
			}

			// Recursively import elements.
			if (mode == Mode.FULL)
				addExternalChilds(model, xpaths, publicIdMethod, systemIdMethod, nscontext, importedClazz);
		}
	}

	/**
	 * Add an child component, this resource will be imported and added in the main model.
	 * 
	 * @param model
	 *            , jaxb model
	 * @param xpaths
	 *            , xpath expression for study high level query
	 * @param publicIdMethod
	 *            , method to find auto publicID
	 * @param systemIdMethod
	 *            , method to find auto systemID
	 * @param nscontext
	 *            , context for the query
	 * @param importedClazz
	 *            , resource for manager
	 * @throws SOAException
	 */
	private void addExternalChilds(AbstractJaxbObject model, Map<String, Class<? extends AbstractJaxbObject>> xpaths, String publicIdMethod, String systemIdMethod,
			NamespaceContext nscontext, Class<? extends AbstractJaxbObject> importedClazz) throws SOAException {
		try {
			for (Map.Entry<String, Class<? extends AbstractJaxbObject>> xpath : xpaths.entrySet()) {
				// The query runs against the top manager, so the evaluator sees the whole
				// hierarchy.
				AbstractJaxbObject[] impts = model.xpathQuery(xpath.getKey(), xpath.getValue(), nscontext, this.getTopParent());

				for (AbstractJaxbObject impt : impts) {
					// Both names must denote no-argument methods declared on the matched class and
					// returning String.
					Method publicIdM = ReflectionHelper.getDeclaredMethod(impt.getClass(), publicIdMethod, new Class[] {});
					Method systemIdM = ReflectionHelper.getDeclaredMethod(impt.getClass(), systemIdMethod, new Class[] {});
					// This check stops recursion on cyclic or repeated imports. adoptChild
					// re-checks the cache under a lock.
					if (!adopter.isAlreadyAdopted(impt, ((String) publicIdM.invoke(impt)), (String) systemIdM.invoke(impt))) {
						AbstractJaxbObject importedModel = adopter.adoptChild(impt, ((String) publicIdM.invoke(impt)), (String) systemIdM.invoke(impt),
								importedClazz);

						// Recursively import elements.
						addExternalChilds(importedModel, xpaths, publicIdMethod, systemIdMethod, nscontext, importedClazz);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including reflection errors, aborts the remaining imports and is
			// wrapped in SOAException.
			throw new SOAException(e);
		}
	}

	/**
	 * Perform an XPATH query on the objects using the specified context as namespace prefix resolver.
	 * 
	 * @param <X>
	 * @param xpathStr
	 * @param resultInterfaceClass
	 * @param context
	 * @return the matched objects
	 */
	public <X extends AbstractJaxbObject> X[] xpathQuery(String xpathStr, Class<X> resultInterfaceClass, NamespaceContext context) {
		List<X> listResult = new ArrayList<>();
		for (M model : models) {
			// Results from several models are merged keeping first-seen order. Duplicates are
			// dropped using equals, at quadratic cost.
			List<X> temp = Arrays.asList(eval.selectJaxbObjectNodes(model, xpathStr, resultInterfaceClass, context, getTopParent()));
			for (X t : temp) {
				if (!(listResult.contains(t))) {
					listResult.add(t);
				}
			}
		}
		// Array.newInstance creates an array of the runtime class, so the cast to X[] holds.
		return listResult.toArray((X[]) Array.newInstance(resultInterfaceClass, listResult.size()));
	}

	/**
	 * Perform an XQUERY query on the objects using the specified context as namespace prefix resolver.
	 * 
	 * @param <X>
	 * @param xqueryString
	 * @param resultInterfaceClass
	 * @param context
	 * @return the matched objects
	 */
	public <X extends AbstractJaxbObject> X[] xqueryQuery(String xqueryString, Class<X> resultInterfaceClass, NamespaceContext context) {
		// A new XQuery evaluator is created on each call, unlike xpathQuery, which reuses the eval
		// field.
		JaxbXQueryEvaluator eval = new JaxbXQueryEvaluator();
		List<X> listResult = new ArrayList<>();
		for (M model : models) {
			List<X> temp = Arrays.asList(eval.selectJaxbObjectNodes(model, xqueryString, resultInterfaceClass, context, getTopParent()));
			for (X t : temp) {
				if (!(listResult.contains(t)))
					listResult.add(t);
			}
		}
		return listResult.toArray((X[]) Array.newInstance(resultInterfaceClass, listResult.size()));
	}

	/**
	 * 
	 * @return the cache of adopted children by their URI
	 */
	private Map<URI, AbstractJaxbObject> getAdoptedChildrenCache() {
		// Only the top manager owns the cache. It is created lazily as a synchronized map.
		if (this.isTopParent()) {
			if (adoptedChildrenCache == null) {
				adoptedChildrenCache = Collections.synchronizedMap(new HashMap<>());
			}
			return adoptedChildrenCache;
		} else {
			return this.getTopParent().getAdoptedChildrenCache();
		}
	}

	/**
	 * 
	 * 
	 * @return the managed models
	 */
	public List<M> getModels() {
		return this.models;
	}

	/**
	 * 
	 * @return the adopted child registered under the given URI
	 */
	public AbstractJaxbObject getChild(URI ns) {
		return getAdoptedChildrenCache().get(ns);
	}

	/**
	 * 
	 * @return the children of the models
	 */
	public AbstractJaxbObject[] getAdoptedChildren() {
		return getAdoptedChildrenCache().values().toArray(new AbstractJaxbObject[getAdoptedChildrenCache().values().size()]);
	}

	public void addAdoptedChildren(URI ns, AbstractJaxbObject jaxbObject) {
		getAdoptedChildrenCache().put(ns, jaxbObject);
	}

	/**
	 * List the resources adopted by all models.
	 * 
	 * @return
	 */
	public String getInfos() {
		String res = "";
		for (URI uri : getAdoptedChildrenCache().keySet()) {
			try {
				// Keeps the part after the last slash, e.g. "/a/b/c.xsd" gives "c.xsd". A URI
				// whose path is null lands in the catch block and appends the exception message
				// instead.
				res += uri.getPath().substring(uri.getPath().lastIndexOf("/") + 1, uri.getPath().length()) + "\n";

			} catch (Exception e) {
				res += e.getMessage() + "\n";
			}
		}
		res += "\n";
		// With an empty cache the result is "List of resources: \n\n".
		if (!res.startsWith("List of resources: \n")) {
			res = "List of resources: \n" + res;
		}
		return res;
	}
}
