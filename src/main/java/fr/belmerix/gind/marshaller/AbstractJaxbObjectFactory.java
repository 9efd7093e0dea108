package fr.belmerix.gind.marshaller;

/**
 * Base class for Jaxb object factories.
 */
public abstract class AbstractJaxbObjectFactory {
}
