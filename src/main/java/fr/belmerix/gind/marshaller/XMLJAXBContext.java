/*
 * Converts between DOM documents and JAXB objects through one shared JAXBContext, built from the
 * object factory classes that ServiceLoader finds as AbstractJaxbObjectFactory providers.
 * getInstance creates the singleton on first use, addJaxbFactories swaps the context's classes,
 * and clear drops the singleton so the next getInstance scans the providers again. Reading goes
 * from URL to DOM to a Binder-based unmarshal, then stamps a base URI on the result. Writing
 * marshals into a fresh DOM document and adds a namespace prefix mapper when the object carries a
 * DOM node. When DebugHelper.DEBUG is set, unmarshalling and both marshallAnyElement overloads
 * also require the object to marshal to valid JSON through JSONJAXBContext, and otherwise throw
 * SOAException with the pretty-printed XML.
 */
package fr.belmerix.gind.marshaller;

import fr.belmerix.gind.commons.utils.DebugHelper;
import fr.belmerix.gind.commons.utils.jaxb.JSONJAXBContext;
import fr.belmerix.gind.commons.utils.jaxb.SOAException;
import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.commons.utils.xml.DOMUtil;
import fr.belmerix.gind.commons.utils.xml.XMLPrettyPrinter;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceLoader;

import javax.xml.XMLConstants;
import javax.xml.bind.Binder;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class XMLJAXBContext {

    private static Logger LOG = LoggerFactory.getLogger(XMLJAXBContext.class.getName());

    // ---------------------------------------------------------------------------

    public static String W3C_XML_SCHEMA_INSTANCE_NS_URI = XMLConstants.W3C_XML_SCHEMA_NS_URI;

    // ---------------------------------------------------------------------------

    protected JAXBContext jaxbContext = null;

    /**
     * Classes the current jaxbContext was built from; the constructor and addJaxbFactories each
     * empty and refill it rather than appending across calls.
     */
    protected List<Class<?>> currentObjectFactories = new ArrayList<Class<?>>();

    /**
     * Created per instance when the field is initialised, before the constructor body calls reload
     * on it.
     */
    protected ServiceLoader<AbstractJaxbObjectFactory> objectFactoryLoader = ServiceLoader.load(AbstractJaxbObjectFactory.class);

    /**
     * Shared singleton written by getInstance; clear on any instance nulls it for every caller.
     */
    protected static XMLJAXBContext INSTANCE = null;

    // ---------------------------------------------------------------------------

    protected XMLJAXBContext() throws RuntimeException {

        // The returned factory is discarded, so this only checks that a W3C XML Schema factory is
        // available. If none is, the IllegalArgumentException escapes the JAXBException catch, and
        // getInstance then throws it as an UncheckedException.
        SchemaFactory.newInstance(W3C_XML_SCHEMA_INSTANCE_NS_URI);

        try {

            this.currentObjectFactories.clear();
            // clear the loader cache so service providers are looked up again
            this.objectFactoryLoader.reload();

            // now loads the factories classes
            for (Iterator<AbstractJaxbObjectFactory> objectFactoryIterator = this.objectFactoryLoader.iterator(); objectFactoryIterator.hasNext();) {
                // Each provider is instantiated by next(); one that fails to load or construct is
                // logged at warn level and skipped, so the remaining providers still register.
                try {
                    AbstractJaxbObjectFactory objectFactory = objectFactoryIterator.next();
                    LOG.debug("Load Object factory: " + objectFactory.getClass());
                    // Only the class is kept, because JAXBContext.newInstance takes classes; the
                    // factory instance created by the loader is dropped.
                    this.currentObjectFactories.add(objectFactory.getClass());
                } catch (Throwable e) {
                    LOG.warn(e.getMessage());
                }
            }

            // then init the jaxb context

            jaxbContext = JAXBContext.newInstance(this.currentObjectFactories.toArray(new Class[currentObjectFactories.size()]));

        } catch (JAXBException e) {
            // getInstance catches this and wraps it again in UncheckedException.
            throw new RuntimeException(e);
        }
    }

    // ---------------------------------------------------------------------------

    public void addJaxbFactories(Class<? extends AbstractJaxbObjectFactory>... clazz) {

        // init the jaxb context with additional JAXB Factory class
        this.currentObjectFactories.clear();

        // The given classes replace the provider-discovered ones instead of adding to them, so the
        // rebuilt context only knows types reachable from these factories.
        this.currentObjectFactories.addAll(Arrays.asList(clazz));

        try {
            // If this fails, jaxbContext still holds the previous context while
            // currentObjectFactories already lists the new classes.
            jaxbContext = JAXBContext.newInstance(this.currentObjectFactories.toArray(new Class[currentObjectFactories.size()]));
        } catch (JAXBException e) {
            e.printStackTrace();
            throw new UncheckedException(e);
        }
    }

    // ---------------------------------------------------------------------------

    public static XMLJAXBContext getInstance() {
        // A failed construction is thrown as an UncheckedException. INSTANCE stays null, so the
        // next call tries again.
        if (INSTANCE == null) {
            try {
                INSTANCE = new XMLJAXBContext();
            } catch (Throwable e) {
                throw new UncheckedException(e);
            }
        }
        return INSTANCE;
    }

    // ---------------------------------------------------------------------------

    public void clear() {
        // Only the static reference and this object's context are dropped; the next getInstance
        // builds a new context and rescans providers, while this object is left with no context.
        INSTANCE = null;
        jaxbContext = null;
        System.gc();
    }

    // ---------------------------------------------------------------------------

    public JAXBContext getJaxbContext() {
        // Null after clear.
        return jaxbContext;
    }

    // ---------------------------------------------------------------------------

    // ---------------------------------------------------------------------------

    public <T extends AbstractJaxbObject> T unmarshallDocument(URL url, Class<T> clazz) throws SOAException {

        T jaxbObj = null;
        Document doc = null;

        // try-with-resources closes the stream once parsing and unmarshalling finish; any failure
        // in between, I/O included, is rethrown as SOAException.
        try (InputStream in = url.openStream()) {
            assert (url != null);

            InputSource inputSource = new InputSource(in);
            if (inputSource.getSystemId() == null) { // ensure system Id is defined
                // A new InputSource built from a stream has no system id, so it becomes
                // url.toString(), which gives the parser a location to resolve relative references
                // against.
                inputSource.setSystemId(url.toString());
            }
            doc = DOMUtil.getInstance().parse(inputSource);
            // The Document overload has already set a base URI from doc.getBaseURI(); the
            // finalizeReading call below overwrites it with the URL string, e.g. file:/tmp/a.xml,
            // and URI.create rejecting that string surfaces as SOAException.
            jaxbObj = unmarshallDocument(doc, clazz);

            /* specific post-processing steps */
            finalizeReading(jaxbObj, inputSource.getSystemId());

        } catch (Exception e) {
            throw new SOAException(e);
        }
        // With DEBUG off the object is returned directly; with it on, the object is marshalled to
        // JSON and rejected if JSONJAXBContext finds that output invalid.
        if (!DebugHelper.DEBUG || JSONJAXBContext.isJSONValid(JSONJAXBContext.getInstance().marshallAnyElement(jaxbObj))) {
            return jaxbObj;
        }
        throw new SOAException("This document cannot be conver to JSON:\n" + XMLPrettyPrinter.print(doc));
    }

    // ---------------------------------------------------------------------------

    public <T extends AbstractJaxbObject> T unmarshallDocument(Document doc, Class<T> clazz) throws SOAException {

        try {
            // A Binder is used instead of a plain Unmarshaller so the listener installed by
            // newBinder takes part in the unmarshal.
            Binder<Node> binder = newBinder();
            // Unmarshalling against a declared class accepts a root element of any name, and the
            // result always comes wrapped in a JAXBElement whose value is the object.
            JAXBElement<T> binding = (JAXBElement<T>) binder.unmarshal(doc, clazz);
            // getBaseURI is null for a document that has no location, and finalizeReading then
            // leaves the object's base URI untouched.
            T jaxbObj = binding.getValue();

            /* specific post-processing steps */
            finalizeReading(jaxbObj, doc.getBaseURI());

            if (!DebugHelper.DEBUG || JSONJAXBContext.isJSONValid(JSONJAXBContext.getInstance().marshallAnyElement(jaxbObj))) {
                return jaxbObj;
            }
            throw new SOAException("This document cannot be convert to JSON:\n" + XMLPrettyPrinter.print(doc));
        } catch (Exception e) {
            throw new SOAException(e);
        }

    }

    // ---------------------------------------------------------------------------

    protected Binder<Node> newBinder() {
        // Each call creates a new Binder from the current context.
        Binder<Node> binder = jaxbContext.createBinder();
        // Binder has no public accessor for its unmarshaller, so the getUnmarshaller method
        // declared on the implementation's runtime class is looked up and opened by reflection.
        Method getUnmarshallerMethod = ReflectionHelper.getDeclaredMethod(binder.getClass(), "getUnmarshaller", new Class[0]);
        getUnmarshallerMethod.setAccessible(true);
        try {
            Unmarshaller unmarshaller = (Unmarshaller) ReflectionHelper.invokeMethod(binder, getUnmarshallerMethod, new Object[0]);
            unmarshaller.setListener(new UnmarshallListener(binder));
        } catch (Exception ex) {
            // Failures while invoking the accessor or setting the listener end here as
            // UncheckedException.
            throw new UncheckedException("Cannot invoke 'getUnmarshaller' method on Binder class.", ex);
        }

        return binder;
    }

    // ---------------------------------------------------------------------------

    public <E extends AbstractJaxbObject> Document marshallAnyType(QName tag, E jaxbElmt, Class<E> clazz) throws SOAException {

        Document doc = null;

        try {
            doc = DOMUtil.getInstance().newDocument();
            // Wrapping the object with an explicit tag lets a type without a root element
            // annotation be marshalled; a tag {urn:x}order with an Order value yields an order
            // root element in namespace urn:x.
            JAXBElement<E> typedElmt = new JAXBElement<E>(tag, clazz, jaxbElmt);
            Marshaller marshaller = jaxbContext.createMarshaller();
            // Unlike the marshallAnyElement overloads, this method sets no encoding and no prefix
            // mapper, and it skips the DEBUG JSON check.
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.marshal(typedElmt, doc);
        } catch (Exception ex) {
            throw new SOAException(ex);
        }

        return doc;
    }

    // ---------------------------------------------------------------------------

    public Document marshallAnyElement(AbstractJaxbObject jaxbElmt) throws SOAException {

        Document doc = null;

        try {
            doc = DOMUtil.getInstance().newDocument();
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            // Only an object that carries a DOM node gets the prefix mapper; any other object is
            // written with the marshaller's default prefixes.
            if (jaxbElmt.getDOMNode() != null) {
                // This property name belongs to the JAXB reference implementation; a marshaller
                // that does not recognise it throws PropertyException, which is reported as
                // SOAException.
                marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new JaxbNamespacePrefixMapper(jaxbElmt.getNamespaceContext()));
            }
            marshaller.marshal(jaxbElmt, doc);
            // In DEBUG mode the object is also marshalled to JSON, and invalid output turns the
            // call into a SOAException carrying the XML already produced.
            if (!DebugHelper.DEBUG || JSONJAXBContext.isJSONValid(JSONJAXBContext.getInstance().marshallAnyElement(jaxbElmt))) {
                return doc;
            }
            throw new SOAException("This document cannot be conver to JSON:\n" + XMLPrettyPrinter.print(doc));
        } catch (Exception ex) {
            throw new SOAException(ex);
        }
    }

    // ---------------------------------------------------------------------------

    public Document marshallAnyElement(JAXBElement<?> jaxbElmt) throws SOAException {

        Document doc = null;

        try {
            doc = DOMUtil.getInstance().newDocument();
            Marshaller marshaller = jaxbContext.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_ENCODING, "UTF-8");
            // Here the element's value decides prefix mapping, so a JAXBElement wrapping a value
            // that is not an AbstractJaxbObject is marshalled with default prefixes.
            if (jaxbElmt.getValue() instanceof AbstractJaxbObject && ((AbstractJaxbObject) jaxbElmt.getValue()).getDOMNode() != null) {
                marshaller.setProperty("com.sun.xml.bind.namespacePrefixMapper", new JaxbNamespacePrefixMapper(((AbstractJaxbObject) jaxbElmt.getValue()).getNamespaceContext()));
            }
            marshaller.marshal(jaxbElmt, doc);
            // Unlike the AbstractJaxbObject overload, this JSON check is given the whole
            // JAXBElement, tag included.
            if (!DebugHelper.DEBUG || JSONJAXBContext.isJSONValid(JSONJAXBContext.getInstance().marshallAnyElement(jaxbElmt))) {
                return doc;
            }
            throw new SOAException("This document cannot be conver to JSON:\n" + XMLPrettyPrinter.print(doc));
        } catch (Exception ex) {
            throw new SOAException(ex);
        }
    }

    // ---------------------------------------------------------------------------

    private void finalizeReading(AbstractJaxbObject jaxbObject, String baseURI) {
        // A null base URI leaves whatever base URI the object already has.
        if (baseURI != null) {
            jaxbObject.setBaseURI(URI.create(baseURI));
        }
    }

}
