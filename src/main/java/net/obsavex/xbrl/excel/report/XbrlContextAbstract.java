/*
 * Wraps a Context as a value object compared by period and dimensions, so contexts can be matched
 * and used as hash keys. The constructor copies each dimension's first member: the full QName for
 * an explicit member, inner text otherwise. hashCode and equals both work from the period type,
 * the dates that apply to it and this dimension map.
 */
package net.obsavex.xbrl.excel.report;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;

/** Context的抽象表述。 */
public class XbrlContextAbstract implements IContextAbstract {
	private Context context;
	private int hash;
	/**
	 * Null when the context has no dimensions.
	 */
	private Map<QName, Object> dimensions;

	public XbrlContextAbstract(Context context) {
		super();
		this.context = context;

		Map<QName, MemberElement[]> list = context.getDimensionContents();
		if (list != null && list.size() > 0) {
			dimensions = new HashMap<QName, Object>();
		}
		if (list != null) {
			for (Map.Entry<QName, MemberElement[]> entry : list.entrySet()) {
				// An entry whose member cannot be read, such as an empty member array, is printed
				// and skipped, so that dimension is left out.
				try {
					// 只取第一个成员。
					MemberElement me = entry.getValue()[0];
					if (me instanceof ExplicitMember) {
						ExplicitMember member = (ExplicitMember) me;
						// 返回完整的qname值。
						dimensions.put(entry.getKey(),member.getQName());
					} else {
						dimensions.put(entry.getKey(),me.getInnerText());
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public String getStartDate() {
		return context.getStartDate();
	}

	public String getEndDate() {
		return context.getEndDate();
	}

	public PeriodType getPeriodType() {
		return context.getPeriodType();
	}

	public String getInstant() {
		return context.getInstant();
	}

	public Map<QName, Object> getDimensions() {
		return dimensions;
	}

	public int hashCode() {
		// The hash is cached on the first call, with zero meaning not yet computed, so a real hash
		// of zero is recomputed on every call.
		if (hash == 0) {
			// Weights the period type by 13, start by 33, end by 11, instant by 17, each
			// dimension's local name by 7 and its value by 3. Dimension terms are summed, so map
			// iteration order does not change the result.
			hash = getPeriodType().hashCode() * 13;
			if (getPeriodType() == PeriodType.Duration) {
				final String startDate = this.getStartDate();
				if (!StringUtils.isEmpty(startDate)) {
					hash += startDate.hashCode() * 33;
				}
				final String endDate = this.getEndDate();
				if (!StringUtils.isEmpty(endDate)) {
					hash += endDate.hashCode() * 11;
				}
			} else if (getPeriodType() == PeriodType.Instant) {
				final String instant = this.getInstant();
				if (!StringUtils.isEmpty(instant)) {
					hash += instant.hashCode() * 17;
				}
			}
			if (dimensions != null) {
				for (Map.Entry<QName, Object> d : dimensions.entrySet()) {
					hash += d.getKey().getLocalPart().hashCode() * 7;
					if (d.getValue() instanceof QName) {
						hash += ((QName) d.getValue()).hashCode() * 3;
					} else {
						hash += d.getValue().hashCode() * 3;
					}
				}
			}
		}
		return hash;
	}

	/**
	 * Accepts any IContextAbstract. Dates are compared only for Duration and Instant periods;
	 * other period types match on type and dimensions alone.
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof IContextAbstract)) {
			return false;
		}
		IContextAbstract ica = (IContextAbstract) obj;
		if (this.getPeriodType() != ica.getPeriodType()) {
			return false;
		}

		if (this.getPeriodType() == PeriodType.Duration) {
			if (!StringUtils.equals(this.getEndDate(), ica.getEndDate())) {
				return false;
			}

			if (!StringUtils.equals(this.getStartDate(), ica.getStartDate())) {
				return false;
			}
		} else if (this.getPeriodType() == PeriodType.Instant) {
			if (!StringUtils.equals(this.getInstant(), ica.getInstant())) {
				return false;
			}
		}
		if (!dimensionsEqual(this.getDimensions(), ica.getDimensions())) {
			return false;
		}

		return true;
	}

	private boolean dimensionsEqual(Map<QName, Object> map1,
			Map<QName, Object> map2) {
		// Both null match; exactly one null does not.
		if (map1 == null && map2 == null) {
			return true;
		}

		if (map1 == null || map2 == null) {
			return false;
		}

		// The maps must have the same size, so checking map1's keys covers every key in map2.
		if (map1.size() != map2.size()) {
			return false;
		}
		for (Object key : map1.keySet()) {
			if (!map2.containsKey(key)) {
				return false;
			}
			// 键值不相等，直接返回false
			if (!map1.get(key).equals(map2.get(key))) {
				return false;
			}
		}
		return true;
	}

}
