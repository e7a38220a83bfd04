package system.io;

import java.io.ByteArrayInputStream;

/**
 * An input stream over a byte array, read in place without a copy.
 */
public class FastByteArrayInputStream extends ByteArrayInputStream {
	public FastByteArrayInputStream(byte[] buf) {
		super(buf);
	}

	/** Reads the first {@code length} bytes of {@code buf}. */
	public FastByteArrayInputStream(byte[] buf, int length) {
		// Starts at offset 0. A length past the end of buf is cut to buf.length by
		// ByteArrayInputStream.
		super(buf, 0, length);
	}
}
