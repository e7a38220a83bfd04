/*
 * Groups map items by period type, period reference and an unordered set of axis values, with a
 * hash and an equality built on those same three parts so the key can index a hash map. The hash
 * is cached in hashCached on first use. A computed hash of zero is recomputed on each call.
 */
package net.obsavex.xbrl.excel.report;

import java.util.List;

import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.template.mapping.AxisValue;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;

import org.apache.commons.lang3.StringUtils;

class PeriodKey {

	PeriodType periodType;
	MapItemType mapItem;
	private int hashCached;
	String name;

	PeriodKey(XbrlConcept concept, MapItemType mapItem) {
		periodType = concept.getPeriodType();
		this.mapItem = mapItem;
	}

	@Override
	public int hashCode() {
		if (hashCached == 0) {
			// Duration seeds 31*3 = 93; any other period type seeds 31*7 = 217.
			hashCached = 31 * (periodType == PeriodType.Duration ? 3 : 7);
			hashCached += StringUtils.isEmpty(mapItem.getPeriodRef()) ? 0 : mapItem.getPeriodRef().hashCode();
			List<AxisValue> axisValues = mapItem.getAxisValues();
			if (axisValues != null) {
				// Summing the axis hashes makes the result independent of axis order, matching the
				// unordered comparison in equals.
				int axisHash = 0;
				for (AxisValue item : axisValues)
					axisHash += item.hashCode();
				hashCached *= 31;
				hashCached += axisHash;

			}
		}
		return hashCached;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null || !(obj instanceof PeriodKey)) {
			return false;
		}
		if (this == obj) {
			return true;
		}
		PeriodKey other = (PeriodKey) obj;
		if (periodType != other.periodType) {
			return false;
		}
		MapItemType m1 = this.mapItem;
		MapItemType m2 = other.mapItem;
		if (!StringUtils.equals(m1.getPeriodRef(), m2.getPeriodRef())) {
			return false;
		}
		List<AxisValue> axias1 = m1.getAxisValues();
		List<AxisValue> axias2 = m2.getAxisValues();
		int n1 = axias1 == null ? 0 : axias1.size();
		int n2 = axias2 == null ? 0 : axias2.size();
		if (n1 != n2) {
			return false;
		}
		// Both lists being null or empty counts as a match here.
		if (n1 == 0) {
			return true;
		}
		// 轴值按无序集合比较，匹配过的置空
		AxisValue[] remainsAxis = axias2.toArray(new AxisValue[n1]);
		boolean result = false;
		for (int i = 0; i < n1; i++) {
			result = false;
			AxisValue av1 = axias1.get(i);
			for (int r = 0; r < n1; r++) {
				AxisValue av2 = remainsAxis[r];
				if (av2 != null && av1.isEquals(av2)) {
					remainsAxis[r] = null;
					result = true;
					break;
				}
			}
			if (!result) {
				return false;
			}
		}
		// With equal sizes and every value of ours matched, no entry can be left over; this loop
		// is a final check.
		for (int i = 0; i < n1; i++) {
			if (remainsAxis[i] != null) {
				return false;
			}
		}
		return true;
	}

}
