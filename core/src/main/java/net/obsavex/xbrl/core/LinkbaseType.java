/*
 * Maps the QName of a standard extended link to its linkbase kind and that kind's default file
 * suffix. A name outside the link namespace, or none of the five standard link names, gives None,
 * whose suffix is .xml.
 */
package net.obsavex.xbrl.core;

import system.qizx.api.QName;

/**
 * The standard linkbase kinds, known by their extended link element.
 */
public enum LinkbaseType {
	Calculation("_cal.xml"), Presentation("_pre.xml"), Definition("_def.xml"), Label("_lab.xml"), Reference("_ref.xml"),
	None(".xml");

	private final String suffix;

	LinkbaseType(String suffix) {
		this.suffix = suffix;
	}

	public String getDefaultSuffix() {
		return suffix;
	}

	public static LinkbaseType getType(QName linkName) {
		if (linkName == null || !XbrlConstants.Link.equals(linkName.getNamespaceURI()))
			return None;
		switch (linkName.getLocalPart()) {
		case "calculationLink":
			return Calculation;
		case "presentationLink":
			return Presentation;
		case "definitionLink":
			return Definition;
		case "labelLink":
			return Label;
		case "referenceLink":
			return Reference;
		default:
			return None;
		}
	}
}
