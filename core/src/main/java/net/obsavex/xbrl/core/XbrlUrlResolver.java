package net.obsavex.xbrl.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;

import system.io.compression.ZipStream;

/**
 * Resolves the documents of a DTS to local content. No document is read from the network: an http(s) URL is
 * looked up in the local cache folder ({@link #getCacheBase()}, laid out as {@code <cache>/http/<host>/<path>}),
 * then among the standard schemas shipped under {@code net/obsavex/xbrl/core/resources/cache}; a URL under a
 * mapped prefix (such as {@code http://zip.local/}) is read from its zip; single files may be mapped too.
 * <p>
 * The cache folder is the setting {@code xbrl.cache.home} (system property) or the environment variable
 * {@code XBRL_CACHE_HOME}, else {@code <user.home>/xbrl/cache}.
 */
public class XbrlUrlResolver extends system.xml.XmlUrlResolver {
	static final String RESOURCE_CACHE = "net/obsavex/xbrl/core/resources/cache/";

	private static class ZipMapping {
		ZipStream zip;
		String basePath;
		boolean byFileName;
	}

	private final Map<String, ZipMapping> zipMappings = new LinkedHashMap<>();
	private final Map<String, Object> fileMappings = new LinkedHashMap<>();
	private String cacheBase;
	private String subHome;
	private boolean offline = true;

	public XbrlUrlResolver() {
		String home = System.getProperty("xbrl.cache.home");
		if (home == null || home.isEmpty())
			home = System.getenv("XBRL_CACHE_HOME");
		if (home == null || home.isEmpty())
			home = System.getProperty("user.home") + File.separator + "xbrl" + File.separator + "cache";
		setCacheBase(home);
	}

	public String getCacheBase() {
		return cacheBase;
	}

	public void setCacheBase(String value) {
		if (value == null)
			return;
		// A trailing separator is ensured because cache paths are joined by plain concatenation.
		// Null keeps the current base.
		cacheBase = value.endsWith("/") || value.endsWith("\\") ? value : value + File.separator;
	}

	/** A folder under the cache base searched before the base itself. */
	public void setSubHome(String value) {
		// A blank value turns the sub-home off.
		subHome = value == null || value.trim().isEmpty() ? null : value.trim();
	}

	/** The resolver never downloads; the flag is kept for callers that state it. */
	public void setOffline(boolean value) {
		offline = value;
	}

	/** Maps one URL to a local file path (a String) or to content (an InputStream, read at once; null removes it). */
	public void addFileMapping(String uri, Object target) {
		// Normalized the same way open normalizes its argument, so lookups match.
		String key = normalize(uri);
		if (target == null) {
			fileMappings.remove(key);
		} else if (target instanceof InputStream) {
			try {
				// The stream is read in full so the content can be served any number of times. The
				// stream is not closed here.
				fileMappings.put(key, IOUtils.toByteArray((InputStream) target));
			} catch (IOException e) {
				throw new IllegalArgumentException("cannot read the content mapped to " + uri, e);
			}
		} else {
			fileMappings.put(key, target.toString());
		}
	}

	public void addZipMapping(String prefix, ZipStream zip) {
		addZipMapping(prefix, zip, "", false);
	}

	/**
	 * Maps the URLs under {@code prefix} to the entries of {@code zip} under {@code basePath}; with
	 * {@code byFileName} an entry missing at its path is looked up by its file name anywhere in the zip.
	 */
	public void addZipMapping(String prefix, ZipStream zip, String basePath, boolean byFileName) {
		ZipMapping m = new ZipMapping();
		m.zip = zip;
		// The base path is normalized: "\a\b" becomes "a/b/", without a leading '/' and with a
		// trailing one.
		m.basePath = basePath == null ? "" : basePath.replace('\\', '/');
		if (m.basePath.startsWith("/"))
			m.basePath = m.basePath.substring(1);
		if (!m.basePath.isEmpty() && !m.basePath.endsWith("/"))
			m.basePath += "/";
		m.byFileName = byFileName;
		zipMappings.put(prefix.endsWith("/") ? prefix : prefix + "/", m);
	}

	public void close() throws IOException {
		zipMappings.clear();
		fileMappings.clear();
	}

	/** Resolves {@code relativeUri} against {@code baseUri}. */
	public URI resolveUri(Object baseUri, String relativeUri) {
		try {
			URI rel = relativeUri == null || relativeUri.isEmpty() ? null : toUri(relativeUri);
			if (rel != null && rel.isAbsolute())
				return rel;
			URI base = baseUri == null ? null : (baseUri instanceof URI ? (URI) baseUri : toUri(baseUri.toString()));
			if (base == null || base.toString().isEmpty())
				return rel;
			if (rel == null)
				return base;
			// URI.resolve cannot resolve against jar: or opaque URIs. Only the part after '!' is
			// resolved: "jar:file:/a.jar!/x/y.xsd" with "z.xsd" gives "jar:file:/a.jar!/x/z.xsd".
			if ("jar".equals(base.getScheme()) || base.isOpaque()) {
				String s = base.toString();
				int bang = s.indexOf('!');
				if (bang >= 0)
					return new URI(s.substring(0, bang + 1) + new URI(s.substring(bang + 1)).resolve(rel));
				return new URI(s.substring(0, s.lastIndexOf('/') + 1) + rel);
			}
			return base.resolve(rel);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	static URI toUri(String s) throws URISyntaxException {
		s = s.trim().replace('\\', '/');
		// "C:\a\b.xsd" is read as a file path; otherwise "C" would be taken as a scheme. A single
		// leading '/' is an absolute file path, while "//" stays a network-path reference. Only
		// spaces are escaped, so other illegal characters throw.
		if (s.length() > 1 && s.charAt(1) == ':' && Character.isLetter(s.charAt(0)))
			return new File(s).toURI();
		if (s.startsWith("/") && !s.startsWith("//") && new File(s).isAbsolute())
			return new File(s).toURI();
		return new URI(s.replace(" ", "%20"));
	}

	/**
	 * Resolves a document: {@code systemId} against {@code baseUri} (or {@code publicId} alone when both are
	 * empty). The result always carries the absolute system id, and a byte stream when the content was found.
	 */
	public InputSource resolveEntity(String publicId, String systemId, String baseUri) {
		String target;
		// The system id against the base comes first, then the base alone, then the public id.
		if (systemId != null && !systemId.isEmpty())
			target = resolveUri(baseUri, systemId).toString();
		else if (baseUri != null && !baseUri.isEmpty())
			target = resolveUri(null, baseUri).toString();
		else if (publicId != null && !publicId.isEmpty())
			target = resolveUri(null, publicId).toString();
		else
			return null;
		InputSource source = new InputSource(target);
		// The content is handed back in memory, so a caller that reads the document twice can rewind it (reset).
		try (InputStream in = open(target)) {
			if (in != null)
				source.setByteStream(new ByteArrayInputStream(IOUtils.toByteArray(in)));
		} catch (IOException e) {
			// Not readable: the source keeps its system id only.
		}
		return source;
	}

	/** Opens the content of an absolute URI, or returns null when it is nowhere to be found. */
	public InputStream open(String uri) {
		// The search order is file mappings, zip prefixes in insertion order, file:, http(s)
		// through the sub-home then the cache then the bundled resources, jar:, and finally the
		// argument as a plain path. A mapped file that does not exist falls through to the next
		// source.
		String key = normalize(uri);
		Object mapped = fileMappings.get(key);
		try {
			if (mapped instanceof byte[])
				return new ByteArrayInputStream((byte[]) mapped);
			if (mapped instanceof String) {
				File f = new File((String) mapped);
				if (f.isFile())
					return new FileInputStream(f);
			}
			for (Map.Entry<String, ZipMapping> e : zipMappings.entrySet()) {
				if (key.startsWith(e.getKey())) {
					InputStream in = openZip(e.getValue(), key.substring(e.getKey().length()));
					if (in != null)
						return in;
				}
			}
			if (key.startsWith("file:")) {
				File f = new File(new URI(key));
				return f.isFile() ? new FileInputStream(f) : null;
			}
			if (key.startsWith("http://") || key.startsWith("https://")) {
				String local = getLocalImageFileName(key);
				if (subHome != null) {
					File f = new File(cacheBase + subHome + File.separator + cachePath(key));
					if (f.isFile())
						return new FileInputStream(f);
				}
				File f = new File(local);
				if (f.isFile())
					return new FileInputStream(f);
				InputStream in = XbrlUrlResolver.class.getClassLoader()
						.getResourceAsStream(RESOURCE_CACHE + cachePath(key).replace(File.separatorChar, '/'));
				if (in != null)
					return in;
			}
			if (key.startsWith("jar:"))
				return new java.net.URL(key).openStream();
			File f = new File(uri);
			if (f.isFile())
				return new FileInputStream(f);
		} catch (IOException | URISyntaxException | IllegalArgumentException e) {
			// A failure is logged and reported like content not found, as null.
			LogWatch.debug("cannot open " + uri + ": " + e);
		}
		return null;
	}

	private static InputStream entry(ZipStream zip, String name) {
		try {
			return zip.getEntry(name);
		} catch (Exception e) {
			return null;
		}
	}

	private static InputStream openZip(ZipMapping m, String path) {
		// Entry names are stored decoded, so "a%20b.xsd" is looked up as "a b.xsd".
		path = m.basePath + decode(path);
		InputStream in = entry(m.zip, path);
		if (in == null && m.byFileName) {
			String name = path.substring(path.lastIndexOf('/') + 1);
			for (String entry : m.zip.getEntries()) {
				String e = entry.replace('\\', '/');
				// With byFileName, the first entry in zip order whose name ends with that file
				// name is used.
				if (e.equals(name) || e.endsWith("/" + name))
					return entry(m.zip, entry);
			}
		}
		return in;
	}

	private static String decode(String path) {
		try {
			return new URI(null, null, path, null).getPath() == null ? path : java.net.URLDecoder.decode(path, "UTF-8");
		} catch (Exception e) {
			return path;
		}
	}

	private static String normalize(String uri) {
		if (uri == null)
			return "";
		try {
			return toUri(uri).normalize().toString();
		} catch (URISyntaxException e) {
			return uri;
		}
	}

	private static String cachePath(String url) {
		URI u = URI.create(url);
		String path = u.getPath() == null ? "" : u.getPath();
		if (path.isEmpty() || path.endsWith("/"))
			path += "index";
		return (u.getScheme() + "/" + u.getHost() + (u.getPort() > 0 ? "_" + u.getPort() : "") + path).replace('/',
				File.separatorChar);
	}

	/** Where the cache keeps (or would keep) the copy of an http(s) URL. */
	public String getLocalImageFileName(String url) {
		try {
			return cacheBase + cachePath(toUri(url).toString());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return null;
		}
	}
}
