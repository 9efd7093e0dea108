package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.source.SourceHelper;
import fr.belmerix.gind.commons.utils.uri.URIHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Adopts a JAXB object as child of another, resolving its URI from the public or system identifier.
 */
public class JaxbObjectAdopter {

	/**
	 * The configured URI resolver
	 */
	private URIResolver resolver = null;

	/**
	 * The class need to use the cache of the manager for adopted children.
	 */
	private AbstractManager<?> manager = null;

	/**
	 * Construct a new adopter
	 * 
	 * @param resolver
	 *            , the resolver used to load external resource.
	 * @param manager
	 */
	public JaxbObjectAdopter(URIResolver resolver, AbstractManager<?> manager) {
		this.resolver = resolver;
		this.manager = manager;
	}

	/**
	 * Allow to check if an external model had been already adopt.
	 * 
	 * @param parentAdopter
	 * @param publicId
	 * @param systemId
	 * @return
	 */
	public boolean isAlreadyAdopted(AbstractJaxbObject parentAdopter, String publicId, String systemId) {
		// Repeats adoptChild's resolution so the URI checked is the same key adoptChild registers
		// under. The catalog is tried by publicId first, then systemId (falling back to publicId)
		// is resolved against the parent's base URI.
		URI resolvedUri = null;
		try {
			// Try to resolve URI from the public identifier (may come from
			// imports, includes, redefines or schema file).
			if (publicId != null) {
				// resolve the URI using the XML catalog :
				resolvedUri = Catalog.getInstance().resolveUri(publicId);
			}
			// Try to resolve URI from the system identifier (imports,
			// includes, redefines).
			if (resolvedUri == null) {
				if (systemId == null) {
					systemId = publicId;
				}
				URI baseURI = parentAdopter.getBaseURI();
				URI newUri = URIHelper.resolve(baseURI, systemId);
				// When resolution fails, only a relative base URI is allowed through. The base is
				// then dropped and systemId is used as is.
				if (newUri == null) {
					// test if baseURI has an URL form. else, systemId must be an absolute
					// URL and baseURI is NOT USED.
					if (baseURI == null || baseURI.isAbsolute()) {
						throw new UncheckedException(String.format(
								"Problem to resolve Uri. Cannot adopt child with publicId='%s' systemId='%s' baseURI='%s'", publicId, systemId, String.valueOf(baseURI)));
					}
					baseURI = null;
					newUri = URI.create(systemId);
				}
				// The catalog may remap the resolved URI; otherwise the resolved URI is kept.
				resolvedUri = Catalog.getInstance().resolveUri(newUri);
				if (resolvedUri == null) {
					resolvedUri = newUri;
				}
				assert resolvedUri != null;
			}

		} catch (Exception e) {
			// Rethrown unchecked with only the message; the cause is not attached.
			e.printStackTrace();
			throw new UncheckedException(e.getMessage());
		}

		// Check if child with same URI is already adopted.
		if (manager.getChild(resolvedUri) != null) {
			return true;
		}
		return false;

	}

	/**
	 * Adopt a child object by resolving the URI to load the XML source.
	 * 
	 * @param parentAdopter
	 *            , the proposed parent
	 * @param publicId
	 * @param systemId
	 * @param resultInterfaceClass
	 *            , the result interface class
	 * @return the adopted object
	 */
	public <X extends AbstractJaxbObject> X adoptChild(AbstractJaxbObject parentAdopter, String publicId, String systemId, Class<X> resultInterfaceClass) {
		assert parentAdopter != null;

		Source s = null;
		URI resolvedUri = null;
		try {

			// Try to resolve URI from the public identifier (may come from
			// imports, includes, redefines or schema file).
			if (publicId != null) {
				// resolve the URI using the XML catalog :
				resolvedUri = Catalog.getInstance().resolveUri(publicId);
				if (resolvedUri != null) {
					// A catalog hit on publicId opens the stream directly and does not go through
					// the resolver.
					s = new SAXSource(new InputSource(resolvedUri.toURL().openStream()));
				}
			}
			// Try to resolve URI from the system identifier (imports,
			// includes, redefines).
			if (resolvedUri == null) {
				if (systemId == null) {
					systemId = publicId;
				}
				URI baseURI = parentAdopter.getBaseURI();
				URI newUri = URIHelper.resolve(baseURI, systemId);
				if (newUri == null) {
					// test if baseURI has an URL form. else, systemId must be an
					// absolute URL and baseURI is NOT USED.
					if (baseURI == null || baseURI.isAbsolute()) {
						throw new UncheckedException(String.format(
								"Problem to resolve Uri. Cannot adopt child with publicId='%s' systemId='%s' baseURI='%s'", publicId, systemId, String.valueOf(baseURI)));
					}
					baseURI = null;
					newUri = URI.create(systemId);
				}
				resolvedUri = Catalog.getInstance().resolveUri(newUri);
				if (resolvedUri == null) {
					resolvedUri = newUri;
				}
				assert resolvedUri != null;
				String base = null;
				// The base is passed to the resolver only when it was not discarded above.
				if (baseURI != null) {
					base = baseURI.toString();
				}
				s = resolver.resolve(resolvedUri.toString(), base);
			}
		} catch (MalformedURLException e) {
			throw new UncheckedException(e.getMessage());
		} catch (URISyntaxException e) {
			throw new UncheckedException(e.getMessage());
		} catch (IOException e) {
			throw new UncheckedException(e.getMessage());
		} catch (TransformerException e) {
			throw new UncheckedException(e.getMessage());
		}

		// Adopt the child object
		if (s != null) {

			// resolvedUri is non-null here because s is only set after a URI was resolved.
			InputSource is = SourceHelper.sourceToInputSource(s, publicId, resolvedUri.toString());
			return this.adoptChild(parentAdopter, is, resolvedUri, resultInterfaceClass);

		} else {
			throw new UncheckedException(String.format("Cannot adopt child with publicId='%s' systemId='%s' baseURI='%s'", publicId, systemId, String.valueOf(parentAdopter.getBaseURI())));
		}
	}

	/**
	 * Adopt an object to the parent based on the given URI.
	 * 
	 * @param adoptiveParent
	 *            , the adoptive parent
	 * @param s
	 *            the source to parse so to get the XML document
	 * @param sourceUri
	 * @param resultInterfaceClass
	 */
	private synchronized <X extends AbstractJaxbObject> X adoptChild(AbstractJaxbObject adoptiveParent, InputSource s, URI sourceUri, Class<X> resultInterfaceClass) {

		assert adoptiveParent != null;
		assert sourceUri != null;

		// Check if child with same URI is already adopted.
		if (manager.getChild(sourceUri) != null) {
			// The stream opened for this source is not read, so it is closed here.
			try (InputStream unread = s == null ? null : s.getByteStream()) {
				return (X) manager.getChild(sourceUri);
			} catch (IOException e) {
				throw new UncheckedException(e.getMessage());
			}
		}

		X childToAdopt;
		URI baseURI = adoptiveParent.getBaseURI();
		if (baseURI == null) {
			if (s == null) {
				throw new UncheckedException("Cannot adopt child because adoptive parent has no base URI and sourceUri is not absolute: " + sourceUri);
			}
		}

		// Load the XML file referenced by the adopted child.
		try {
			Document doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(s);

			childToAdopt = XMLJAXBContext.getInstance().unmarshallDocument(doc, resultInterfaceClass);

		} catch (Exception e) {
			throw new UncheckedException(String.format("Cannot adopt child from URI '%s' (XmlObjectReadException).", sourceUri.toString()), e);

		}

		assert childToAdopt != null;

		// Register the child and set its adoptive parent.
		manager.addAdoptedChildren(sourceUri, childToAdopt);

		childToAdopt.setAdoptiveParent(adoptiveParent);

		return childToAdopt;

	}
}
