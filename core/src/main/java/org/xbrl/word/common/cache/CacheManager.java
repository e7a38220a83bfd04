package org.xbrl.word.common.cache;

import java.util.LinkedHashMap;
import java.util.Map;

import net.obsavex.xbrl.core.TaxonomySet;

/**
 * Keeps loaded taxonomy sets by their entry URL so that later reports of the same taxonomy skip
 * loading it. The least recently used set is dropped once more than maxSize are kept.
 */
public class CacheManager {
	private final Map<String, TaxonomySet> taxonomySets;

	public CacheManager(final int maxSize) {
		// Access order is on, so a get counts as use. The size check runs after each put, so at
		// most maxSize sets stay; a maxSize of 0 or less keeps none.
		this.taxonomySets = new LinkedHashMap<String, TaxonomySet>(16, 0.75f, true) {
			private static final long serialVersionUID = 1L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, TaxonomySet> eldest) {
				return size() > maxSize;
			}
		};
	}

	/**
	 * Synchronized because a get in access order reorders the map.
	 */
	public synchronized TaxonomySet getTaxonomySet(String url) {
		return url == null ? null : taxonomySets.get(url);
	}

	public synchronized void cacheTaxonomySet(String url, TaxonomySet dts) {
		if (url == null)
			return;
		// A null set drops whatever was cached under the URL.
		if (dts == null)
			taxonomySets.remove(url);
		else
			taxonomySets.put(url, dts);
	}
}
