/*
 * Checks the period dates of contexts and facts against format and consistency rules, and reports
 * through the processor's sendMessage. checkContextPeriods scans every context, collects start,
 * end and instant dates into sets, then calls checkFactPeriods. That method uses the upload date
 * to check the periods of escaped-text facts and the text of percent facts. Only the first fact of
 * each fact-table group decides the concept for the whole group.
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

class PeriodChecker {
    private final XbrlInstance instance;
    private final SasacProcessor processor;
    private final Collection<List<Context>> contexts;
    private final Map<QName, List<Fact>> facts;

    PeriodChecker(XbrlInstance instance, SasacProcessor processor, Collection<List<Context>> contexts,
                  Map<QName, List<Fact>> factTable) {
        this.instance = instance;
        this.processor = processor;
        this.contexts = contexts;
        this.facts = factTable;
    }

    void checkContextPeriods(Date uploadDate) {
        Set<String> beginSet = new HashSet<String>();
        Set<String> endSet = new HashSet<String>();
        Set<String> instantSet = new HashSet<String>();
        for (List<Context> subTable : contexts) {
            for (Context context : subTable) {
                Pair<String, String> pair = context.getPeriodDuration();
                // A null start marks an instant context, whose date is the value. Dates are
                // expected to be ten characters long, as in "2018-12-31", and any other length
                // reports 30.1.1.
                if (pair.getKey() == null) {
                    if (pair.getValue() != null) {
                        instantSet.add(pair.getValue());
                        if (pair.getValue().length() != 10) {
                            processor.sendMessage("30.1.1", context.getId());
                        }
                    }

                    continue;
                }

                beginSet.add(pair.getKey());

                if (pair.getValue() != null) {
                    endSet.add(pair.getValue());
                    // A duration that starts and ends on the same date reports 30.3.1.
                    if (pair.getKey().equals(pair.getValue())) {
                        processor.sendMessage("30.3.1", context.getId());
                    }
                }

                if (pair.getKey().length() != 10
                        || (pair.getValue() != null && pair.getValue().length() != 10)) {
                    processor.sendMessage("30.1.1", context.getId());
                }
            }
        }

        // 30.4.1 fires once for each date used both as an instant and as some duration's start;
        // the sets ensure each date is reported once however many contexts share it.
        for (String dateText : instantSet) {
            if (beginSet.contains(dateText)) {
                processor.sendMessage("30.4.1", dateText);
            }
        }

        checkFactPeriods(uploadDate);
    }

    private void checkFactPeriods(Date uploadDate) {
        if (uploadDate == null)
            return;

        String uploadDateText = uploadDate.toString();
        // The required span runs from January 1 of the upload year to the upload date. For
        // example, an upload date of "2019-03-15" expects a start of "2019-01-01" and an end of
        // "2019-03-15"; the year is the first four characters of the date's string form.
        String beginText = new StringBuilder(uploadDateText.substring(0, 4)).append("-01-01").toString();
        for (List<Fact> subFacts : facts.values()) {
            if (subFacts.size() == 0)
                continue;
            XbrlConcept concept = subFacts.get(0).getConcept();
            if (concept == null)
                continue;
            if (concept.isTypeOf(ConceptType.StringItem)
                    && QNameConstants.nonnumEscapedItemType.equals(concept.getSchemaTypeName())) {
                for (Fact fact : subFacts) {
                    Context context = fact.getContext();
                    if (context == null)
                        continue;
                    Pair<String, String> pair = context.getPeriodDuration();
                    // Each escaped-text fact whose context period differs from that span reports
                    // 30.2.1.
                    if (!(beginText.equals(pair.getKey()) && uploadDateText.equals(pair.getValue()))) {
                        processor.sendMessage("30.2.1", fact.getPrefixedName(), processor.getConceptLabel(concept), context.getId());
                    }
                }
            } else if (QNameConstants.numPercentItemType.equals(concept.getSchemaTypeName())) {
                for (Fact fact : subFacts) {
                    String text = fact.getInnerText();
                    // A percent fact whose text contains "%" reports 29.6.1.
                    if (text.contains("%")) {
                        processor.sendMessage("29.6.1", fact.getPrefixedName(), processor.getConceptLabel(concept), text);
                    }
                }
            }
        }
    }

}
