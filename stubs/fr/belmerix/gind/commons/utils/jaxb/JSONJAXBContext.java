/*
 * Stand-in for the commons library class of the same name, which is not published: a small
 * working replacement written from this project's callers.
 */
package fr.belmerix.gind.commons.utils.jaxb;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jaxb.JaxbAnnotationModule;

/**
 * Writes JAXB objects as JSON, following their JAXB annotations.
 */
public class JSONJAXBContext {

	private static final ObjectMapper MAPPER = new ObjectMapper().registerModule(new JaxbAnnotationModule())
			.enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

	private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();

	public static JSONJAXBContext getInstance() {
		return INSTANCE;
	}

	public String marshallAnyElement(Object jaxbElmt) throws SOAException {
		try {
			return MAPPER.writeValueAsString(jaxbElmt);
		} catch (JsonProcessingException e) {
			throw new SOAException(e);
		}
	}

	public static boolean isJSONValid(String json) {
		try {
			return !MAPPER.readTree(json).isMissingNode();
		} catch (JsonProcessingException e) {
			return false;
		}
	}
}
