/*
 * Pairs a concept's qualified name, fixed at construction, with one fact that can be set or
 * replaced later.
 */
package net.obsavex.xbrl.versioning;

import net.obsavex.xbrl.core.Fact;

import system.qizx.api.QName;

class KeyItem {
	KeyItem(QName concept){
		this.concept = concept;
	}

	private final QName concept;

	public QName getConcept() {
		return concept;
	}

	public Fact getItem() {
		return item;
	}

	public void setItem(Fact item) {
		this.item = item;
	}

	private Fact item;
}
