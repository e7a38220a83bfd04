package system.xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.xml.sax.InputSource;

/**
 * Resolves references to absolute URIs and opens them. Subclasses may look in other places first.
 */
public class XmlUrlResolver {

	public XmlUrlResolver() {
	}

	/**
	 * {@code relativeUri} resolved against {@code baseUri} (a URI or its text; a local path is taken as
	 * a file). An absolute {@code relativeUri} comes back as it is; with no base, the relative URI itself.
	 */
	public URI resolveUri(Object baseUri, String relativeUri) {
		try {
			// An empty relative URI counts as absent, so the base itself is returned.
			URI rel = relativeUri == null || relativeUri.isEmpty() ? null : toUri(relativeUri);
			if (rel != null && rel.isAbsolute())
				return rel;
			URI base = baseUri == null ? null
					: (baseUri instanceof URI ? (URI) baseUri : toUri(baseUri.toString()));
			if (base == null || base.toString().isEmpty())
				return rel;
			if (rel == null)
				return base;
			// URI.resolve returns rel unchanged for an opaque base, hence the text splicing.
			if (base.isOpaque()) {
				// jar:file:/x.jar!/a/b.xsd: resolve within the entry path after the '!'; others after the last '/'.
				String b = base.toString();
				int bang = b.indexOf('!');
				if (bang >= 0)
					return new URI(b.substring(0, bang + 1) + new URI(b.substring(bang + 1)).resolve(rel));
				// With no '/' in the base, rel replaces it whole.
				return new URI(b.substring(0, b.lastIndexOf('/') + 1) + rel);
			}
			return base.resolve(rel);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	private static URI toUri(String s) throws URISyntaxException {
		s = s.trim();
		// "C:\a" or "c:/a" is a drive path, not a URI with scheme "c".
		if (s.length() > 1 && s.charAt(1) == ':' && Character.isLetter(s.charAt(0)))
			return new File(s).toURI();
		// "//host/x" is kept as a network-path reference, not taken as a local file.
		if (s.indexOf('\\') != -1 || (s.startsWith("/") && !s.startsWith("//")))
			return new File(s).getAbsoluteFile().toURI();
		return new URI(s.replace(" ", "%20"));
	}

	/**
	 * Resolves {@code systemId} against {@code baseUri} ({@code publicId} is used when there is no
	 * system id, and the base itself when both are empty; a relative result is taken as a local file)
	 * and opens it. The result carries the absolute system id, and a byte stream when the
	 * resource could be opened; null when there is nothing to resolve.
	 */
	public InputSource resolveEntity(String publicId, String systemId, String baseUri) {
		String target = systemId != null && !systemId.isEmpty() ? systemId : publicId;
		if (target == null || target.isEmpty()) {
			// Nothing relative to resolve: the base itself is the resource.
			target = baseUri;
			baseUri = null;
		}
		if (target == null || target.isEmpty())
			return null;
		URI uri = resolveUri(baseUri == null || baseUri.isEmpty() ? null : baseUri, target);
		// A result still relative after resolving is a file relative to the working directory.
		if (!uri.isAbsolute() && uri.getPath() != null)
			uri = new File(uri.getPath()).getAbsoluteFile().toURI();
		InputSource source = new InputSource(uri.toString());
		source.setPublicId(publicId);
		if (uri.isAbsolute()) {
			try {
				InputStream in = "file".equalsIgnoreCase(uri.getScheme()) && !uri.isOpaque()
						? new java.io.FileInputStream(new File(uri))
						: uri.toURL().openStream();
				// The caller owns this stream and must close it.
				source.setByteStream(in);
			} catch (IOException | IllegalArgumentException e) {
				// Not found or not readable: the source keeps its system id only.
			}
		}
		return source;
	}
}
