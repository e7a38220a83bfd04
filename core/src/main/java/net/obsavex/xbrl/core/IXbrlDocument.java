package net.obsavex.xbrl.core;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Set;

/**
 * A document of a DTS or an instance: an {@link XbrlDocument} (instance, linkbase) or an {@link XbrlSchema}.
 */
public interface IXbrlDocument {
	String getBaseURI();

	URI getDocUri();

	/**
	 * A set, since one document can carry more than one content type.
	 */
	Set<XbrlContentType> getContentType();

	boolean isModified();

	void setModified(boolean value);

	/** Documents of a base taxonomy (read from the cache or the shipped resources) are not to be changed. */
	boolean isReadOnly();

	void save(OutputStream out) throws IOException;

	void save(String path) throws IOException;

	/** Releases what can be rebuilt, such as look-up caches. */
	void shrink();
}
