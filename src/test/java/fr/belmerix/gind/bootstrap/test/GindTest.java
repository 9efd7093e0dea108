package fr.belmerix.gind.bootstrap.test;

/**
 * Base class of the project's tests.
 */
public abstract class GindTest {
}
