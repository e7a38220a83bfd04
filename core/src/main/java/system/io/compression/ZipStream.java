package system.io.compression;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import system.io.FastByteArrayInputStream;

/**
 * A zip archive held in memory: its files are read at once, can be replaced or added, and the archive
 * can be written out again (entries keep their order; new ones go at the end). Folder entries are left
 * out. I/O failures come out as {@link UncheckedIOException}.
 */
public class ZipStream {
	/**
	 * The URL prefix under which the files of an archive are addressed: entry "a/b.xsd" is
	 * {@code FILE_DOMAIN + "a/b.xsd"}.
	 */
	public static final String FILE_DOMAIN = "http://zip.local/";

	/**
	 * Insertion order is archive order. Replacing a name keeps its place; new names go last.
	 */
	private final Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

	/** An empty archive. */
	public ZipStream() {
	}

	/** The archive in a file, given by its path or its file: URL. */
	public ZipStream(String fileName) {
		try (InputStream in = open(fileName)) {
			read(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public ZipStream(byte[] data) {
		try {
			read(new ByteArrayInputStream(data));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The archive in the rest of {@code input}; the stream is not closed. */
	public ZipStream(InputStream input) {
		try {
			read(input);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static InputStream open(String fileName) throws IOException {
		// The "file:" prefix is matched without regard to case. Spaces are escaped first because
		// URI.create rejects a raw space.
		if (fileName.regionMatches(true, 0, "file:", 0, 5))
			return new FileInputStream(new File(URI.create(fileName.replace(" ", "%20"))));
		return new FileInputStream(fileName);
	}

	private void read(InputStream input) throws IOException {
		// The ZipInputStream is never closed, so the caller's stream stays open.
		ZipInputStream zin = new ZipInputStream(input);
		ZipEntry e;
		while ((e = zin.getNextEntry()) != null) {
			// Folder entries are dropped. A repeated name keeps its first position but takes the
			// later bytes.
			if (!e.isDirectory())
				entries.put(e.getName(), zin.readAllBytes());
			zin.closeEntry();
		}
	}

	/** The names of the files, in archive order. */
	public List<String> getEntries() {
		// This is a copy, so callers may change it without changing the archive.
		return new ArrayList<String>(entries.keySet());
	}

	/**
	 * The content of a file, or null when there is none. A leading '/' and '\' separators in the name are
	 * ignored.
	 */
	public InputStream getEntry(String name) throws IOException {
		// The exact name is tried first and is normalized only on a miss: "\a\b.xsd" looks up
		// "a/b.xsd".
		byte[] data = name == null ? null : entries.get(name);
		if (data == null && name != null) {
			String n = name.replace('\\', '/');
			while (n.startsWith("/"))
				n = n.substring(1);
			data = entries.get(n);
		}
		// Each call gives a new stream over the stored bytes.
		return data == null ? null : new FastByteArrayInputStream(data);
	}

	/** Adds a file, or replaces the file of that name. */
	public void putEntry(String name, byte[] data) {
		// The array is stored as given, so later changes to it show in the archive.
		entries.put(name, data);
	}

	/** Adds or replaces each file; each content stream is read to its end and closed. */
	public void putEntries(List<FlatEntry> list) {
		for (FlatEntry e : list) {
			// try-with-resources closes each stream even when reading fails. Entries added before
			// the failing one stay in the archive.
			try (InputStream in = e.content) {
				putEntry(e.name, in.readAllBytes());
			} catch (IOException ex) {
				throw new UncheckedIOException(ex);
			}
		}
	}

	/** The archive as zip bytes. */
	public byte[] toByteArray() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		// write has finished the zip, so the bytes include its central directory.
		return out.toByteArray();
	}

	/** Writes the archive to a file, replacing it. */
	public void save(String fileName) {
		try (OutputStream out = new FileOutputStream(fileName)) {
			write(out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The zip is finished, not closed, so the caller's stream stays open; save closes its own
	 * file.
	 */
	private void write(OutputStream out) {
		try {
			ZipOutputStream zout = new ZipOutputStream(out);
			for (Map.Entry<String, byte[]> e : entries.entrySet()) {
				// A ZipEntry with no method set is deflated by ZipOutputStream.
				zout.putNextEntry(new ZipEntry(e.getKey()));
				zout.write(e.getValue());
				zout.closeEntry();
			}
			zout.finish();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
