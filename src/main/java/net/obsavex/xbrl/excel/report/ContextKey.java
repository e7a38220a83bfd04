/*
 * Wraps a Context as a hash key: the hash comes from computeHashCode, is refreshed by setContext,
 * and equality is identity or XdtEqual2, so equivalent contexts held in different objects land on
 * one map entry.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.core.Context;

class ContextKey {
	private int hash;
	private Context context;

	Context getContext() {
		return context;
	}

	/**
	 * Initializes a new instance of the ContextKey class.
	 * 
	 * @param item
	 */
	public ContextKey(Context item) {
		context = item;
		hash = (item != null) ? item.computeHashCode() : 0;
	}

	void setContext(Context value) {
		context = value;
		hash = (value != null) ? value.computeHashCode() : 0;
	}

	public int hashCode() {
		return hash;
	}

	public boolean equals(Object obj) {
		ContextKey typedObj = obj instanceof ContextKey ? (ContextKey) obj : null;
		if (typedObj == null)
			return false;
		if (typedObj.context == context)
			return true;
		// A null context equals only another null context, which the identity check above already
		// caught.
		return context != null ? (context.XdtEqual2(typedObj.context)) : false;
	}
}
