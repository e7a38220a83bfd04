/*
 * Applies the SASAC rules to one instance. Once the instance is prepared, the period end is found
 * from the groups of equal contexts. That end drives the file-name check, which also gets the
 * extension schema and the reportName option (null when unset), and the context-period check,
 * which takes the end parsed as a date.
 */
package net.obsavex.xbrl.filing;

import java.util.Collection;
import java.util.List;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;

/**
 * 国资委报表业务规则：文件命名与期间检查。报告名称取自选项 "reportName"。
 */
public class SasacProcessor extends BaseFilingProcessor {

	public SasacProcessor(DisclosureSystemType type) {
		super(type);
		catalog = "SasacFiling".toUpperCase();
	}

	@Override
	protected void processInstance(XbrlInstance inst) {
		// A null instance gets no checks at all.
		if (inst == null)
			return;
		prepareInstance(inst);
		Collection<List<Context>> contexts = _equalContexts.values();
		String endDate = CasProcessor.findPeriodEnd(contexts);
		Object reportName = getOptions().getProperties().get("reportName");

		new FilingNameChecker2(this, inst, CasProcessor.findExtensionSchema(dts)).validate(endDate, facts, contexts,
				reportName != null ? reportName.toString() : null);
		new PeriodChecker(inst, this, contexts, facts).checkContextPeriods(CasProcessor.parseDate(endDate));
	}

	/** 报告中的标准标签，没有时为前缀名。 */
	public String getConceptLabel(XbrlConcept concept) {
		String label = CasProcessor.getStandardLabel(concept, dts);
		return label != null ? label : concept.getPrefixedName();
	}
}
