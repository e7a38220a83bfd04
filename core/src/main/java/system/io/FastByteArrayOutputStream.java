package system.io;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * An in-memory output stream whose content can be read back as a stream without a copy.
 */
public class FastByteArrayOutputStream extends ByteArrayOutputStream {
	public FastByteArrayOutputStream() {
		// Starts with 1024 bytes and grows as needed.
		super(1024);
	}

	/** Appends all of {@code b}. */
	@Override
	public void write(byte[] b) {
		// Overridden without the IOException that OutputStream declares, so callers need no catch.
		write(b, 0, b.length);
	}

	/**
	 * A stream over the bytes written so far. It shares the buffer, so it stays valid until the next
	 * write or {@link #reset()}.
	 */
	public InputStream getInputStream() {
		return new FastByteArrayInputStream(buf, count);
	}
}
