package net.obsavex.recognizer;

import java.util.ArrayList;
import java.util.List;

/**
 * The result part of a variation: the files its reports use.
 */
public class RecResult {
	/**
	 * Filled while the recogniser reads the configuration, in document order.
	 */
	private final List<RecFile> files = new ArrayList<RecFile>();

	public List<RecFile> getFiles() {
		return files;
	}
}
