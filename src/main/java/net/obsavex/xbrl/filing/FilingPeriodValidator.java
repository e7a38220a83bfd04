/*
 * Checks the period dates of an instance's contexts and some fact values, reporting rule codes
 * through the CasProcessor. checkPeriods scans every context in the given groups and flags
 * durations whose start equals their end, dates that are not 10 characters long, and instants that
 * equal some duration start. It then calls checkFactValues, which checks escaped text-block facts
 * against the period from the start of the year to the given date, and percent facts that contain
 * "%".
 */
package net.obsavex.xbrl.filing;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.Pair;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

import system.qizx.api.QName;
import system.qizx.api.util.time.Date;

/**
 * 检查日期期间的合理性。
 */
class FilingPeriodValidator {

	private final XbrlInstance instance;
	private final CasProcessor processor;
	private final Collection<List<Context>> contextGroups;
	private final Map<QName, List<Fact>> factsByName;

	FilingPeriodValidator(XbrlInstance instance, CasProcessor processor,
			Collection<List<Context>> contextGroups,
			Map<QName, List<Fact>> factsByName) {
		this.instance = instance;
		this.processor = processor;
		this.contextGroups = contextGroups;
		this.factsByName = factsByName;
	}

	void checkPeriods(Date date) {
		Set<String> starts = new HashSet<String>();
		Set<String> ends = new HashSet<String>();
		Set<String> instants = new HashSet<String>();
		for (List<Context> group : contextGroups) {
			// Every context of every group is checked, so each member of a group of equal contexts
			// is reported on its own.
			for (Context context : group) {
				// The pair's key is the start date, null for instant periods; its value is the end
				// date or the instant.
				Pair<String, String> pr = context.getPeriodDuration();
				if (pr.getKey() != null) {
					starts.add(pr.getKey());///为区间模式（duration）
					if (pr.getValue() != null) {
						ends.add(pr.getValue());//为区间模式（duration）
						// 30.3.1: 区间日期模式（duration)， 起始日期和截止日期必须不同。
						if (pr.getKey().equals(pr.getValue())) {
							processor.sendMessage("30.3.1", context.getId());
						}
					}
					// 30.1.1: 日期格式必须为"yyyy-MM-dd".
					if (pr.getKey().length() != 10
							|| (pr.getValue() != null && pr.getValue().length() != 10)) {
						processor.sendMessage("30.1.1", context.getId());
					}
				} else {
					if (pr.getValue() != null) {
						instants.add(pr.getValue());//只有instant日期
						if (pr.getValue().length() != 10) {
							processor.sendMessage("30.1.1", context.getId());
						}
					}
				}
			}
		}
		// 30.4.1: 时点日期不能同时是区间的起始日期
		for (String instant : instants) {
			// Dates are compared as plain strings.
			if (starts.contains(instant)) {
				processor.sendMessage("30.4.1", instant);
			}
		}
		// 检查文本块事实的期间及百分比事实的取值
		checkFactValues(date);
	}

	private void checkFactValues(Date date) {
		if (date == null) {
			return;
		}
		// The year is the first four characters of date.toString(), so a date string that begins
		// with year Y requires a start of Y-01-01.
		String sDate = date.toString();
		String yearBegin = sDate.substring(0, 4) + "-01-01";
		for (List<Fact> sameNameFacts : factsByName.values()) {
			if (sameNameFacts.size() == 0) {
				continue;
			}
			// The concept is read from the first fact, so every fact in a list is taken to share
			// it.
			XbrlConcept concept = sameNameFacts.get(0).getConcept();
			if (concept == null) {
				continue;
			}
			if (concept.isTypeOf(ConceptType.StringItem) && QNameConstants.nonnumEscapedItemType.equals(concept.getSchemaTypeName())) {
				for (Fact fact : sameNameFacts) {
					Context context = fact.getContext();
					if (context == null) {
						continue;
					}
					Pair<String, String> period = context.getPeriodDuration();
					// Each escaped text-block fact must sit in a duration from the year start to
					// the given date exactly. Instant contexts have a null start, so they are
					// always reported.
					if (!yearBegin.equals(period.getKey())
							|| !sDate.equals(period.getValue())) {
						processor.sendMessage("30.2.1", fact.getPrefixedName(), processor.getConceptLabel(concept), context.getId());
					}
				}
			} else if (QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName())) {
				for (Fact fact : sameNameFacts) {
					String sval = fact.getInnerText();
					// 29.6.1: 数据不一致或不符合要求
					if( sval.contains("%")) {
						processor.sendMessage("29.6.1", fact.getPrefixedName(), processor.getConceptLabel(concept), sval);
					}
				}
			}
		}
	}
}
