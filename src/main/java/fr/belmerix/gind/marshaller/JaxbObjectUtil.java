/*
 * Finds the nearest JAXB object, starting with the child itself, that is an instance of a given
 * class, by walking up DOM parents through their "jaxb" user data; returns null if none matches.
 */
package fr.belmerix.gind.marshaller;

public class JaxbObjectUtil {
	/**
	 * Research & find a specific parent (instance of)
	 * 
	 * @param child
	 * @param parentClass
	 * @return
	 */
	public static <T extends AbstractJaxbObject> T getSpecificParent(AbstractJaxbObject child, Class<T> parentClass) {
		T res = null;
		AbstractJaxbObject current = child;
		while (current != null) {
			if (parentClass.isInstance(current)) {
				res = (T) current;
				break;
			}
			if (current.getDOMNode().getParentNode() != null) {
				current = (AbstractJaxbObject) current.getDOMNode().getParentNode().getUserData("jaxb");
			} else {
				current = null;
			}
		}
		return res;
	}
}
