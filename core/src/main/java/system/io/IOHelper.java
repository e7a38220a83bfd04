package system.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * File and stream helpers. Except {@link #saveAsFile(byte[], String)}, they throw no checked
 * exception: an I/O failure comes out as an {@link UncheckedIOException}.
 */
public final class IOHelper {
	/**
	 * Always CRLF, whatever the platform.
	 */
	private static final byte[] NEW_LINE = "\r\n".getBytes(StandardCharsets.US_ASCII);

	private IOHelper() {
	}

	/**
	 * Writes {@code message} in UTF-8, followed by a line break, unless the message already ends with one.
	 * A null stream or message writes nothing.
	 */
	public static void writeMessage(OutputStream out, String message) {
		if (out == null || message == null)
			return;
		try {
			out.write(message.getBytes(StandardCharsets.UTF_8));
			// Only a trailing "\n" counts; a message ending in "\r" alone still gets CRLF added.
			if (!message.endsWith("\n"))
				out.write(NEW_LINE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The last segment of a path or URL ("a/b/c.xml" and "C:\a\c.xml" give "c.xml"); null for null.
	 */
	public static String getFileName(String path) {
		if (path == null)
			return null;
		// Taking the later of both separators handles mixed paths. A trailing separator gives "".
		int k = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return k == -1 ? path : path.substring(k + 1);
	}

	/** The whole file as UTF-8 text (a byte order mark is skipped). */
	public static String readAllUtf8(String fileName) {
		try {
			// toString closes the file stream.
			return toString(new FileInputStream(fileName));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Appends {@code text} in UTF-8 to the file, creating it when missing. */
	public static void appendToFile(File file, String text) {
		// The true flag appends; without it the file would be replaced.
		try (OutputStream out = new FileOutputStream(file, true)) {
			out.write(text.getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Writes {@code data} to the file, replacing its content; missing parent folders are created. */
	public static void saveAsFile(byte[] data, String fileName) throws IOException {
		try (OutputStream out = openForWrite(fileName)) {
			out.write(data);
		}
	}

	/**
	 * Copies the rest of {@code input} to the file, replacing its content, and closes {@code input};
	 * missing parent folders are created.
	 */
	public static void saveAsFile(InputStream input, String fileName) {
		// Declaring input as a resource closes it even when opening the file fails.
		try (InputStream in = input; OutputStream out = openForWrite(fileName)) {
			in.transferTo(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static OutputStream openForWrite(String fileName) throws FileNotFoundException {
		File f = new File(fileName);
		// The absolute form gives a bare file name its parent folder.
		File parent = f.getAbsoluteFile().getParentFile();
		// The result of mkdirs is not checked; a failure shows up as FileNotFoundException from
		// the stream.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		return new FileOutputStream(f);
	}

	/** The rest of {@code input}; the stream is closed. Null for null. */
	public static byte[] toBytes(InputStream input) {
		if (input == null)
			return null;
		try (InputStream in = input) {
			// Reads to the end into one array, so the whole content is held in memory.
			return in.readAllBytes();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The whole file as a stream in memory, which reset() takes back to its start. */
	public static InputStream toInputStream(File file) {
		try {
			// Never null here, since the stream passed in is never null.
			return new ByteArrayInputStream(toBytes(new FileInputStream(file)));
		} catch (FileNotFoundException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The rest of {@code input} as text: UTF-8, or the encoding that a byte order mark names. The stream is
	 * closed. Null for null.
	 */
	public static String toString(InputStream input) {
		if (input == null)
			return null;
		try (Reader r = new UnicodeReader(input, "UTF-8")) {
			StringBuilder sb = new StringBuilder();
			// Copies 8192 characters at a time.
			char[] buf = new char[8192];
			int n;
			while ((n = r.read(buf)) != -1)
				sb.append(buf, 0, n);
			return sb.toString();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
