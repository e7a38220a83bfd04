package org.xbrl.word.common.io;

import org.apache.commons.lang3.StringUtils;

/**
 * Path helpers of the report storage.
 */
public class StorageGate {

	/**
	 * Joins a folder (a local path or a URL) and a relative name with one separator, e.g.
	 * ("a/b/", "/c.ini") gives "a/b/c.ini". An empty folder gives the name, an empty name the
	 * folder. The separator is '\' when the folder already uses it and no '/'.
	 */
	public static String makePath(String dir, String name) {
		if (StringUtils.isEmpty(dir))
			return name;
		if (StringUtils.isEmpty(name))
			return dir;
		// E.g. ("C:\rep", "a.ini") gives "C:\rep\a.ini". A folder that contains any '/' gets '/'.
		char sep = dir.indexOf('/') == -1 && dir.indexOf('\\') != -1 ? '\\' : '/';
		// All trailing and leading separators go, so ("a//", "//b") gives "a/b". Separators inside
		// the name are kept as they are.
		String d = StringUtils.stripEnd(dir, "/\\");
		String n = StringUtils.stripStart(name, "/\\");
		return d + sep + n;
	}
}
