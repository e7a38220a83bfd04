/*
 * Wraps an XML element as a filter value that is never empty; its text is the element's inner
 * text, and equality goes through EqualExtensions.SEqual2.
 */
package net.obsavex.xbrl.db.storage;

import net.obsavex.xbrl.core.extensions.EqualExtensions;

import system.qizx.xdm.XdmElement;

class ElementValue extends XdbFilter {
	final XdmElement element;
	private int hash;
	@Override  boolean isEmpty() {		
		return (false);
	}	
	ElementValue( XdmElement x ) {
		this.element=x;
	}	
	@Override public String toString() {
		return (this.element != null) ? this.element.getInnerText() : null;
	}	
	/**
	 * The hash is the node name's hash, cached; a zero result is worked out again on each call.
	 */
	@Override public int hashCode() {

		if ((this.hash == 0) && (this.element != null)) {
			Object k;


			k=  element.getNodeName();
			
			this.hash = k.hashCode();
		}
		return this.hash;
	}
	
	@Override public boolean equals(Object other) {
		if (other == this) {
			return (true);
		}
		else if (other instanceof ElementValue) {
			return (EqualExtensions.SEqual2(((ElementValue) other).element, this.element));
		}
		return (false);
	}

}
