package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import system.qizx.util.NamespaceContext;

/**
 * One kind of report in the recogniser configuration: the conditions an instance must meet, the
 * meta values to compute and the files its reports use.
 */
public class RecVariation {
	final String name;
	/**
	 * Every pattern must match the instance's simple file name, ignoring case.
	 */
	final List<Pattern> fileNamePatterns = new ArrayList<Pattern>();
	final List<Query> tests = new ArrayList<Query>();
	/**
	 * A linked map keeps the metas in configuration order, and the result's meta map follows that
	 * order.
	 */
	final Map<String, Query> metas = new LinkedHashMap<String, Query>();

	/** A query of the configuration with the namespace prefixes in scope on its element. */
	static class Query {
		final String text;
		final NamespaceContext namespaces;

		Query(String text, NamespaceContext namespaces) {
			this.text = text;
			this.namespaces = namespaces;
		}
	}
	private final RecResult result = new RecResult();

	RecVariation(String name) {
		this.name = name;
	}

	public RecResult getResult() {
		return result;
	}
}
