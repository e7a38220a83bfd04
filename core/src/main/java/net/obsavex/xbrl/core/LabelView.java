package net.obsavex.xbrl.core;

/**
 * How a concept is shown to a user: by its label, its prefixed name or both.
 */
public enum LabelView {
	Label, Name, LabelAndName
}
