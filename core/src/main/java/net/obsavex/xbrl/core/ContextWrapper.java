package net.obsavex.xbrl.core;

/**
 * Holds a context as a map key: contexts equal by {@link Context#XdtEqual(Context)} make equal wrappers.
 */
public class ContextWrapper {
	private final Context context;
	/**
	 * Computed once here, so a wrapped context must not change while the wrapper is a map key.
	 */
	private final int hash;

	public ContextWrapper(Context context) {
		this.context = context;
		this.hash = context == null ? 0 : context.computeHashCode();
	}

	public Context getContext() {
		return context;
	}

	@Override
	public int hashCode() {
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof ContextWrapper))
			return false;
		Context other = ((ContextWrapper) obj).context;
		// A wrapper of a null context equals only another wrapper of null.
		return context == other || (context != null && context.XdtEqual(other));
	}
}
