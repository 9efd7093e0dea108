/*
 * Stand-in for the commons library class of the same name, which is not published: a small
 * working replacement written from this project's callers.
 */
package fr.belmerix.gind.commons.utils.lang.reflect;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Method lookups that fail with an UncheckedException instead of a checked one.
 */
public class ReflectionHelper {

	public static Method getPublicMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
		try {
			return clazz.getMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new UncheckedException(e);
		}
	}

	public static Method getDeclaredMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) {
		try {
			return clazz.getDeclaredMethod(name, parameterTypes);
		} catch (NoSuchMethodException e) {
			throw new UncheckedException(e);
		}
	}

	public static Object invokeMethod(Object target, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
		return method.invoke(target, args);
	}
}
