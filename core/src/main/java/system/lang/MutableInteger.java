package system.lang;

/**
 * An int that can be changed in place, used as an out parameter and as a counter.
 */
public class MutableInteger {
	/**
	 * This is public so callers can read or set it directly; it starts at 0.
	 */
	public int value;

	public MutableInteger() {
	}

	public MutableInteger(int value) {
		this.value = value;
	}

	public int intValue() {
		return value;
	}

	public void increment() {
		// Past Integer.MAX_VALUE this wraps to Integer.MIN_VALUE.
		value++;
	}

	@Override
	public String toString() {
		return Integer.toString(value);
	}
}
