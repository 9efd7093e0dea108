package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;
import java.util.logging.Logger;

import javax.xml.XMLConstants;
import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Process-wide holder of one JAXBContext built from every AbstractJaxbObjectFactory provider that
 * ServiceLoader finds. All marshalling and unmarshalling here goes through that context.
 */
public class SOAJAXBContext {
    private static Logger LOG = Logger.getLogger(SOAJAXBContext.class.getName());

    public static String W3C_XML_SCHEMA_INSTANCE_NS_URI = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    protected JAXBContext jaxbContext = null;

    protected List<Class<?>> currentObjectFactories = new ArrayList<Class<?>>();

    protected ServiceLoader<AbstractJaxbObjectFactory> objectFactoryLoader = ServiceLoader.load(AbstractJaxbObjectFactory.class);

    protected static SOAJAXBContext INSTANCE = null;

    protected SOAJAXBContext() throws RuntimeException {
        // Throws IllegalArgumentException if no schema factory supports W3C XML Schema, so
        // construction fails before any provider is loaded.
        SchemaFactory.newInstance(W3C_XML_SCHEMA_INSTANCE_NS_URI);
        try {
            currentObjectFactories.clear();
            objectFactoryLoader.reload();
            Iterator<AbstractJaxbObjectFactory> objectFactoryIterator = objectFactoryLoader.iterator();

            while (objectFactoryIterator.hasNext()) {
                // ServiceLoader reports a provider that cannot be loaded or instantiated as a
                // ServiceConfigurationError from next(). Catching Throwable logs it and keeps
                // loading the remaining providers.
                try {
                    AbstractJaxbObjectFactory objectFactory = objectFactoryIterator.next();
                    LOG.fine("Load Object factory: " + objectFactory.getClass());
                    currentObjectFactories.add(objectFactory.getClass());
                } catch (Throwable e) {
                    LOG.warning(e.getMessage());
                }
            }

            jaxbContext = JAXBContext.newInstance(currentObjectFactories.toArray(new Class<?>[currentObjectFactories.size()]));

        } catch (JAXBException e) {
            // Wrapped as unchecked so that getInstance can catch it; the shared instance then
            // stays null.
            throw new RuntimeException(e);
        }
    }

    public void addJaxbFactoriesFromClassLoader(ClassLoader cl) {

        ServiceLoader<AbstractJaxbObjectFactory> objectFactoryLoader = ServiceLoader.load(AbstractJaxbObjectFactory.class, cl);
        Iterator<AbstractJaxbObjectFactory> objectFactoryIterator = objectFactoryLoader.iterator();
        // The list is cleared first, so the rebuilt context knows only the factories visible
        // through cl, not the ones the constructor loaded.
        currentObjectFactories.clear();
        while (objectFactoryIterator.hasNext()) {
            try {
                AbstractJaxbObjectFactory objectFactory = objectFactoryIterator.next();
                LOG.fine("Load Object factory: " + objectFactory.getClass());
                currentObjectFactories.add(objectFactory.getClass());
            } catch (Throwable e) {
                LOG.warning(e.getMessage());
            }
        }

        try {
            jaxbContext = JAXBContext.newInstance(currentObjectFactories.toArray(new Class<?>[currentObjectFactories.size()]));
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new UncheckedException(e);
        }

    }

    /**
     * Lazily builds the shared instance. If construction fails, the error is thrown as an
     * UncheckedException; the next call tries again.
     */
    public static SOAJAXBContext getInstance() {
        if (INSTANCE == null) {
            try {
                INSTANCE = new SOAJAXBContext();
            } catch (Throwable e) {
                throw new UncheckedException(e);
            }
        }
        return INSTANCE;
    }

    /**
     * Drops the shared instance and this object's context. A later getInstance builds a fresh one
     * by rescanning the providers, while this object's marshalling methods no longer have a
     * context to use.
     */
    public void clear() {
        INSTANCE = null;
        jaxbContext = null;
        System.gc();
    }

    public JAXBContext getJaxbContext() {
        return jaxbContext;
    }

    //
    // Unmarshalling methods
    //

    /**
     * Unmarshalls the XML specified by <code>url</code> and returns a new instance of <code>AbstractJaxbObject</code>.<br />
     * First the XML document is loaded using DOM. Then the actual unmarshalling is delegated to <code>unmarshallDocument(Document, Class<T>)</code>.
     * 
     * @param <T>
     *            The type parameter for both the return type and the parameter <code>clazz</code>
     * @param url
     *            a URL to the document to be unmarshalled
     * @param clazz
     *            a <code>java.lang.Class</code> instance representing <code>AbstractJaxbObject</code> (i.e. <code>T.class</code>)
     * @return a new instance of class T representing <code>url</code>
     * @throws SOAException
     *             - thrown if the unmarshalling could not be completed because of an error caused by either underlying DOM framework, by
     *             <code>Binder</code> or by <code>UnmarshallListener</code>
     */
    public <T extends AbstractJaxbObject> T unmarshallDocument(final URL url, Class<T> clazz) throws SOAException {
        T jaxbObj = null;
        Document doc = null;
        try (InputStream in = url.openStream()) {
            assert url != null;
            InputSource is = new InputSource(in);

            // The system id carries the URL so the parser can resolve relative references, and so
            // it becomes the object's base URI below.
            if (is.getSystemId() == null) {
                is.setSystemId(url.toString());
            }

            doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().parse(is);

            jaxbObj = unmarshallDocument(doc, clazz);

            // The Document overload has already set the base URI from doc.getBaseURI(); this call
            // overwrites it with the URL.
            finalizeReading(jaxbObj, is.getSystemId());

        } catch (SAXException e) {
            throw new SOAException(e);
        } catch (IOException e) {
            throw new SOAException(e);
        } catch (ParserConfigurationException e) {
            throw new SOAException(e);
        }
        return jaxbObj;
    }

    /**
     * Unmarshalls the XML specified by <code>doc</code> and returns a new instance of <code>AbstractJaxbObject</code>.<br />
     * The actual unmarshalling is delegated to <code>Binder</code>.
     * 
     * @param <T>
     *            The type parameter for both the return type and the parameter <code>clazz</code>
     * @param doc
     *            a DOM <code>Document</code> instance
     * @param clazz
     *            a <code>java.lang.Class</code> instance representing <code>AbstractJaxbObject</code> (i.e. <code>T.class</code>)
     * @return a new instance of class T representing <code>doc</code>
     * @throws SOAException
     *             - thrown if the unmarshalling could not be completed because of an error caused by either underlying DOM framework, by
     *             <code>Binder</code> or by <code>UnmarshallListener</code>
     */
    @SuppressWarnings("unchecked")
    public <T extends AbstractJaxbObject> T unmarshallDocument(Document doc, Class<T> clazz) throws SOAException {
        T res = null;
        try {
            Binder<Node> binder = newBinder();

            // The Binder keeps the link between DOM nodes and the objects built from them, and the
            // listener installed by newBinder records it on each object.
            JAXBElement binding = (JAXBElement) binder.unmarshal(doc, clazz);
            final AbstractJaxbObject jaxbObj = (AbstractJaxbObject) binding.getValue();

            finalizeReading(jaxbObj, doc.getBaseURI());

            res = (T) jaxbObj;

        } catch (Exception e) {
            // Any failure, including a root value that is not an AbstractJaxbObject, is wrapped in
            // SOAException.
            throw new SOAException(e);
        }
        return res;
    }

    /**
     * Creates a binder whose unmarshaller carries an UnmarshallListener. Binder offers no public
     * way to set a listener, so its internal unmarshaller is reached by reflection. This only
     * works with a Binder implementation that declares getUnmarshaller.
     */
    protected Binder<Node> newBinder() {

        Binder<Node> binder = jaxbContext.createBinder();

        Method getUnmarshallerMethod = ReflectionHelper.getDeclaredMethod(binder.getClass(), "getUnmarshaller", new Class[0]);
        getUnmarshallerMethod.setAccessible(true);
        try {
            Unmarshaller unmarshaller = (Unmarshaller) ReflectionHelper.invokeMethod(binder, getUnmarshallerMethod, new Object[0]);

            // Each binder gets a new listener, so its parent map starts empty for every document.
            unmarshaller.setListener(new UnmarshallListener(binder));
        } catch (Exception ite) {
            throw new UncheckedException("Cannot invoke 'getUnmarshaller' method on Binder class.", ite);
        }
        return binder;
    }

    /**
     * Marshals jaxbElmt under the element name tag into a new DOM Document. Wrapping it in a
     * JAXBElement lets a type with no root element annotation be written.
     */
    public <E extends AbstractJaxbObject> Document marshallAnyType(QName tag, E jaxbElmt, Class<E> clazz) throws SOAException {
        Document doc = null;
        try {
            doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
            JAXBElement element = new JAXBElement<E>(tag, clazz, jaxbElmt);
            Marshaller marshaller = jaxbContext.createMarshaller();

            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(element, doc);
        } catch (JAXBException ex) {
            throw new SOAException(ex);
        } catch (ParserConfigurationException ex) {
            throw new SOAException(ex);
        }
        return doc;
    }

    public Document marshallAnyElement(AbstractJaxbObject jaxbElmt) throws SOAException {
        Document doc = null;
        try {
            doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            if (jaxbElmt.getDOMNode() != null) {
                // This property is specific to the JAXB reference implementation; another provider
                // rejects it with a PropertyException, which surfaces as SOAException. It is set
                // only for objects read from a DOM node, so their namespace context drives the
                // output prefixes.
                marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new JaxbNamespacePrefixMapper(jaxbElmt.getNamespaceContext()));
            }
            marshaller.marshal(jaxbElmt, doc);
        } catch (JAXBException ex) {
            throw new SOAException(ex);
        } catch (ParserConfigurationException ex) {
            throw new SOAException(ex);
        }
        return doc;
    }

    public Document marshallAnyElement(JAXBElement<?> jaxbElmt) throws SOAException {
        Document doc = null;
        try {
            doc = DOMUtil.getInstance().getDocumentBuilderFactory().newDocumentBuilder().newDocument();
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            // Same rule as the overload above, applied to the wrapped value. A value that is not
            // an AbstractJaxbObject is marshalled without a prefix mapper.
            if (jaxbElmt.getValue() instanceof AbstractJaxbObject && ((AbstractJaxbObject) jaxbElmt.getValue()).getDOMNode() != null) {
                marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper",
                        new JaxbNamespacePrefixMapper(((AbstractJaxbObject) jaxbElmt.getValue()).getNamespaceContext()));
            }

            marshaller.marshal(jaxbElmt, doc);
        } catch (JAXBException ex) {
            throw new SOAException(ex);
        } catch (ParserConfigurationException ex) {
            throw new SOAException(ex);
        }
        return doc;
    }

    private void finalizeReading(AbstractJaxbObject jaxbObject, String baseURI) {
        // set the URI for xml:base
        if (baseURI != null) {
            // A null baseURI leaves the object's base URI untouched. URI.create throws
            // IllegalArgumentException if baseURI is not a valid URI.
            jaxbObject.setBaseURI(URI.create(baseURI));
        }
    }
}
