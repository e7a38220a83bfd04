package net.obsavex.xbrl.core.extensions;

import java.lang.reflect.Array;

/**
 * Array helpers.
 */
public final class CommonExtensions {
	private CommonExtensions() {
	}

	/** Returns a new array of the given array type holding the items of {@code array} followed by {@code item}. */
	@SuppressWarnings("unchecked")
	public static <T> T add(Class<T> arrayType, Object array, Object item) {
		// A null array counts as empty, giving a one-item array.
		int n = array == null ? 0 : Array.getLength(array);
		// arrayType must be an array class; for any other class the component type is null and
		// newInstance throws.
		Object result = Array.newInstance(arrayType.getComponentType(), n + 1);
		if (n > 0)
			System.arraycopy(array, 0, result, 0, n);
		Array.set(result, n, item);
		return (T) result;
	}
}
