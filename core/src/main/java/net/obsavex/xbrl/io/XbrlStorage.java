package net.obsavex.xbrl.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.IXbrlDocument;

import system.io.compression.ZipStream;

/**
 * The documents that a report writes (instance, extension schema, linkbases), kept as the
 * entries of a zip under a base URL such as {@link ZipStream#FILE_DOMAIN}: the document at
 * base + "a/b.xsd" is entry "a/b.xsd". A {@link #FOLDER} storage also writes each document to a
 * file under its base folder. Being a {@link ZipStream}, it can be mapped into a resolver so that
 * a loader reads the documents back from it.
 */
public class XbrlStorage extends ZipStream {
	/** The documents stay in memory and can be saved as one zip. */
	public static final int ZIP = 0;
	/** The documents are also written to files under the base folder. */
	public static final int FOLDER = 1;

	private final int type;
	private final String base;
	private final Set<String> removed = new HashSet<String>();

	protected XbrlStorage(int type, String base) {
		this.type = type;
		// The base gets forward slashes and a trailing slash, so "C:\out" gives "C:/out/" and
		// cutting it off leaves a relative name.
		String b = base == null ? "" : base.replace('\\', '/');
		this.base = b.isEmpty() || b.endsWith("/") ? b : b + "/";
	}

	/**
	 * @param type {@link #ZIP} or {@link #FOLDER}
	 * @param base the URL the document URLs start with; for a folder storage the folder's path
	 *            or file: URL.
	 */
	public static XbrlStorage createStorage(int type, String base) {
		if (type != ZIP && type != FOLDER)
			throw new IllegalArgumentException("Unknown storage type: " + type);
		return new XbrlStorage(type, base);
	}

	/** The entry name of a document URL: the part after the base, or the URL itself. */
	String entryName(String uri) {
		String u = uri.replace('\\', '/');
		// A URL outside the base is used as the entry name unchanged, apart from its slashes.
		if (!base.isEmpty() && u.startsWith(base))
			return u.substring(base.length());
		return u;
	}

	/** Stores the document at uri, replacing what was there. */
	public void putEntry(String uri, IXbrlDocument doc) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		doc.save(out);
		putEntry(entryName(uri), out.toByteArray());
	}

	@Override
	public void putEntry(String name, byte[] data) {
		// Storing a name again makes it visible again after removeEntry.
		removed.remove(name);
		super.putEntry(name, data);
		if (type == FOLDER) {
			try {
				File f = toFile(name);
				f.getParentFile().mkdirs();
				Files.write(f.toPath(), data);
			} catch (IOException e) {
				// The overridden signature cannot throw IOException, so the file error is wrapped.
				throw new UncheckedIOException(e);
			}
		}
	}

	/** Drops the document at uri; a folder storage deletes its file. */
	public void removeEntry(String uri) throws IOException {
		String name = entryName(uri);
		// The bytes stay in the underlying zip; the name is only hidden from getEntries, getEntry
		// and what is saved.
		removed.add(name);
		if (type == FOLDER)
			Files.deleteIfExists(toFile(name).toPath());
	}

	private File toFile(String name) {
		// A base starting with file: is read as a URL, anything else as a path.
		File folder = base.regionMatches(true, 0, "file:", 0, 5) ? new File(URI.create(base)) : new File(base);
		return new File(folder, name);
	}

	/** The URL of the folder holding uri, without the last '/': "http://x/a/b.xml" gives "http://x/a". */
	public String getParent(String uri) {
		int p = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
		return p == -1 ? "" : uri.substring(0, p);
	}

	/** The last part of uri: "http://x/a/b.xml" gives "b.xml". */
	public String getFileName(String uri) {
		int p = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('\\'));
		return uri.substring(p + 1);
	}

	@Override
	public List<String> getEntries() {
		List<String> names = super.getEntries();
		names.removeAll(removed);
		return names;
	}

	/** The content of an entry, by entry name or by document URL; null when there is none. */
	@Override
	public InputStream getEntry(String name) throws IOException {
		if (name == null)
			return null;
		String n = entryName(name);
		// Leading slashes left after cutting the base are dropped, so "/a/b.xsd" finds entry
		// "a/b.xsd".
		while (n.startsWith("/"))
			n = n.substring(1);
		return removed.contains(n) ? null : super.getEntry(n);
	}

	@Override
	public byte[] toByteArray() {
		return live().toByteArray();
	}

	@Override
	public void save(String fileName) {
		live().save(fileName);
	}

	/** The entries that were not removed. */
	private ZipStream live() {
		// Builds a new zip of the visible entries, so removed documents are left out of the saved
		// bytes or file.
		ZipStream z = new ZipStream();
		for (String n : getEntries()) {
			// super.getEntry reads by entry name and skips the URL mapping and removal check of
			// getEntry.
			try (InputStream in = super.getEntry(n)) {
				z.putEntry(n, in.readAllBytes());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return z;
	}
}
