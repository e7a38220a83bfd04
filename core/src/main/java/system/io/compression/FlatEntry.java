package system.io.compression;

import java.io.InputStream;

/**
 * One file to put into a {@link ZipStream}: its entry name and its content.
 */
public class FlatEntry {
	final String name;
	/**
	 * ZipStream.putEntries reads it to its end and closes it.
	 */
	final InputStream content;

	public FlatEntry(String name, InputStream content) {
		this.name = name;
		this.content = content;
	}
}
