package net.obsavex.xbrl.core;

/**
 * A label resource (link:label; generic labels extend it).
 */
public class Label extends Resource {

	public Label(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	@Override
	public String getRole() {
		String role = super.getRole();
		// A missing or empty role reads as the standard label role, so labels without a role match
		// LabelRole.
		return role == null || role.isEmpty() ? XbrlConstants.LabelRole : role;
	}

	public static boolean isXbrl21StandardRole(String role) {
		return role != null && XbrlConstants.StandardLabelRoles.contains(role);
	}

	public static boolean isPeriodStartLabel(String role) {
		// Matches on the end of the role URI only, whatever comes before it.
		return role != null && role.endsWith("/periodStartLabel");
	}

	public static boolean isNegatedLabel(String role) {
		// Matches /negated anywhere in the role, so a negatedTotalLabel role counts too.
		return role != null && role.contains("/negated");
	}

	/** Whether a label of that role shows a numeric value (positive, negative, zero, total and negated labels). */
	public static boolean isNumericLabel(String role) {
		if (role == null)
			return false;
		// Uses the last URI segment; a role ending in /negativeLabel gives negativeLabel. With no
		// slash, lastIndexOf is -1 and the whole role is used.
		String r = role.substring(role.lastIndexOf('/') + 1);
		return r.startsWith("positive") || r.startsWith("negative") || r.startsWith("zero") || r.startsWith("negated")
				|| r.equals("totalLabel") || r.equals("periodStartLabel") || r.equals("periodEndLabel");
	}
}
