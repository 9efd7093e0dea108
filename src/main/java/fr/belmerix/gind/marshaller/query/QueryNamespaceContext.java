/*
 * Holds a fixed set of prefix bindings given at construction. They are indexed both by prefix and
 * by namespace URI, so each lookup and the extra prefix iteration answers from a map.
 */
package fr.belmerix.gind.marshaller.query;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.NamespaceContext;

public class QueryNamespaceContext implements NamespaceContext {

	/**
	 * One URI may carry several prefixes, kept in declaration order.
	 */
	private Map<URI, List<String>> mapns = new HashMap<URI, List<String>>();
	private Map<String, URI> mapprefixes = new HashMap<String, URI>();

	public QueryNamespaceContext(NS... nss) {
		for (NS ns : nss) {
			List<String> prefixes = mapns.get(ns.getUri());
			if (prefixes == null) {
				prefixes = new ArrayList<String>();
				mapns.put(ns.getUri(), prefixes);
			}
			prefixes.add(ns.getPrefix());
			// For a duplicate prefix the later NS wins here, while the earlier URI's list still
			// keeps that prefix.
			mapprefixes.put(ns.getPrefix(), ns.getUri());
		}
	}

	@Override
	public String getNamespaceURI(String prefix) {
		URI uri = mapprefixes.get(prefix);

		if (uri != null) {
			return uri.toString();
		}

		return null;
	}

	@Override
	public String getPrefix(String namespaceURI) {
		// namespaceURI must parse as a URI; otherwise URI.create throws IllegalArgumentException.
		List<String> prefixes = mapns.get(URI.create(namespaceURI));
		if (prefixes == null || prefixes.isEmpty()) {
			return null;
		}
		// The first prefix declared wins: given NS(a,u) then NS(b,u), this returns "a".
		return prefixes.get(0);
	}

	@Override
	public Iterator getPrefixes(String namespaceURI) {
		List<String> prefixes = mapns.get(URI.create(namespaceURI));
		if (prefixes == null || prefixes.isEmpty()) {
			return Collections.emptyIterator();
		}
		return prefixes.iterator();
	}

	public Iterator<String> iteratePrefixes() {
		// Each prefix is listed once, even when it was declared more than once.
		return mapprefixes.keySet().iterator();
	}
}
