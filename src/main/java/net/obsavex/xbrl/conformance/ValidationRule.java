/*
 * Holds one rule's id, label, expression and enabled flag.
 */
package net.obsavex.xbrl.conformance;

class ValidationRule {
	String ruleId;
	String label;
	String expression;
	boolean enabled;
}
