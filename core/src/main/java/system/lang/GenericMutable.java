package system.lang;

/**
 * A value holder used as an out parameter.
 */
public class GenericMutable<T> {
	/**
	 * The callee sets this field and the caller reads it; it stays null until set.
	 */
	public T value;

	public GenericMutable() {
	}

	@Override
	public String toString() {
		// An unset value prints as "null".
		return String.valueOf(value);
	}
}
