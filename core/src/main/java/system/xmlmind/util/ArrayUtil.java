package system.xmlmind.util;

import java.lang.reflect.Array;
import java.util.Objects;

/**
 * Copy-on-change helpers for object arrays: each call that changes an array returns a new one (of the
 * same component type) and leaves the given one alone. A null array counts as an empty one. Items are
 * compared with {@code equals}.
 */
public final class ArrayUtil {
	private ArrayUtil() {
	}

	/**
	 * A copy of {@code array} with {@code item} added at its end. For a null array, the new array has
	 * the class of {@code item} as component type (Object for a null item).
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] append(T[] array, T item) {
		// With a null array the component type is the item's runtime class, so appending an item
		// of another class to that result later throws ArrayStoreException.
		Class<?> type = array != null ? array.getClass().getComponentType()
				: (item != null ? item.getClass() : Object.class);
		return append(array, item, (Class<? extends T>) type);
	}

	/**
	 * A copy of {@code array} with {@code item} added at its end; for a null array, the new array is of
	 * {@code type}.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T[] append(T[] array, T item, Class<? extends T> type) {
		int n = array == null ? 0 : array.length;
		Class<?> component = array != null ? array.getClass().getComponentType() : type;
		// The result keeps the given array's component type; type matters only when array is null.
		T[] result = (T[]) Array.newInstance(component, n + 1);
		if (n > 0)
			System.arraycopy(array, 0, result, 0, n);
		result[n] = item;
		return result;
	}

	/** {@code array} followed by all of {@code items}, in a new array of the first one's type. */
	@SuppressWarnings("unchecked")
	public static <T> T[] append(T[] array, T[] items) {
		// No items gives back array itself, not a copy; a null array gives a clone of items, typed
		// like items.
		if (items == null || items.length == 0)
			return array;
		if (array == null)
			return items.clone();
		T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length + items.length);
		System.arraycopy(array, 0, result, 0, array.length);
		System.arraycopy(items, 0, result, array.length, items.length);
		return result;
	}

	/** Index of the first item equal to {@code item}, or -1. */
	public static <T> int indexOf(T[] array, T item) {
		if (array == null)
			return -1;
		for (int i = 0; i < array.length; i++) {
			if (Objects.equals(array[i], item))
				return i;
		}
		return -1;
	}

	/** Index of the first item equal to {@code item}, or -1. */
	public static <T> int find(T[] array, T item) {
		return indexOf(array, item);
	}

	/**
	 * {@code array} without the first item equal to {@code item}; the same array when there is none.
	 */
	public static <T> T[] remove(T[] array, T item) {
		int i = indexOf(array, item);
		// No match returns the same array, so callers can test for a change by identity.
		return i == -1 ? array : removeAt(array, i);
	}

	/** A copy of {@code array} without the item at {@code index}. */
	@SuppressWarnings("unchecked")
	public static <T> T[] removeAt(T[] array, int index) {
		if (index < 0 || index >= array.length)
			throw new ArrayIndexOutOfBoundsException(index);
		T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), array.length - 1);
		// Removing index 1 from [a, b, c] copies a, then c, giving [a, c].
		System.arraycopy(array, 0, result, 0, index);
		System.arraycopy(array, index + 1, result, index, array.length - index - 1);
		return result;
	}
}
