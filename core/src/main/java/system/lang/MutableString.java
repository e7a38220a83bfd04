package system.lang;

/**
 * A string holder used as an out parameter.
 */
public class MutableString {
	public String value;

	public MutableString() {
	}

	@Override
	public String toString() {
		// This returns null, not "null", when no value is set.
		return value;
	}
}
