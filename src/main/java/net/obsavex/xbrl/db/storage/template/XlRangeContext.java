/*
 * Per-sheet state that maps each IMapInfo to its current XlRange and last used index. Maps are
 * created on first use.
 */
package net.obsavex.xbrl.db.storage.template;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.db.storage.template.mapping.IMapInfo;

// Sheet表实例上下文,记录IMapInfo对象映射到XlRange类上的映射。
public class XlRangeContext {
	public XlRange currRange;
	/**
	 * Lookups for a mapping with no stored index return -1.
	 */
	private Map<IMapInfo, Integer> lastIndexes;
	private Map<IMapInfo, XlRange> xlRanges;

	public void setLastIndex(IMapInfo mi, int lastIdx) {
		if (lastIndexes == null) {
			lastIndexes = new HashMap<IMapInfo, Integer>();
		}
		lastIndexes.put(mi, lastIdx);
	}

	public int getLastIndex(IMapInfo mi) {
		if (lastIndexes == null) {
			lastIndexes = new HashMap<IMapInfo, Integer>();
		}
		Integer idx = lastIndexes.get(mi);
		return idx == null ? -1 : idx;
	}

	public void putXY(IMapInfo m, XlRange xy) {
		if (xlRanges == null) {
			xlRanges = new HashMap<IMapInfo, XlRange>();
		}
		xlRanges.put(m, xy);
	}

	public XlRange getXlRange(IMapInfo m) {
		if (xlRanges == null) {
			xlRanges = new HashMap<IMapInfo, XlRange>();
		}
		return xlRanges.get(m);
	}
}
