package net.obsavex.xbrl.core.formula;

import net.obsavex.xbrl.core.XbrlDocument;

/**
 * ssf:scenario: facts whose scenario passes its test (or that have a scenario).
 */
public class ScenarioFilter extends Filter {

	/**
	 * Adds no members to Filter; only its element type differs.
	 */
	public ScenarioFilter(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}
}
