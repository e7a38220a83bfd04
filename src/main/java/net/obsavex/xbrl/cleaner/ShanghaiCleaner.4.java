/*
 * Adjusts a loaded XBRL DTS and instance for Shanghai filings. The main path renames concepts on
 * request, and separate helpers bring the decimals attribute of a concept's facts into line.
 * Renaming first runs the inherited bug fixes with output suppressed and picks the writable entry
 * schema. Then, for each requested pair, it resolves prefixed names, checks that the pair is
 * valid, and moves facts, linkbase locators and labels from the old concept to the new one before
 * pruning duplicate facts. The fact index factsByConcept is shared state: renaming reloads it from
 * the instance, and the decimals helpers read it.
 */
package net.obsavex.xbrl.cleaner;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.Locator;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;
import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmNode;
import system.util.Pair;
import system.xml.XmlChar;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

/**
 * 部分上海的数据需要一些特殊的处理
 *
 */
public class ShanghaiCleaner extends Cleaner
{  
    private HashSet<QName> pendingNames;
    private Map<QName, List<QName>> relatedNames;
    /**
     * Facts of the instance grouped by concept name. It is reloaded in changeConceptNameAndLabel
     * and in removeDuplicateFacts, and read by the decimals helpers, which iterate the entry of
     * every concept they visit.
     */
    private Map<QName, List<Fact>> factsByConcept;
    /**
     * Facts with a non-empty value for this attribute are left out of every decimals scan and are
     * never rewritten by the rounding helpers.
     */
    public static final QName  customDecimalsQName = IQName.get("http://report.obsavex.net/xbrl", "dec");
    private Map<QName, XbrlConcept> conceptsByName;
    private XbrlConcept currentConcept;
    /**
     * Only checked for null here: when set, and a renamed concept has no labels, its label
     * relationships are the source for copying labels.
     */
    private TaxonomySet taxonomySet;

    // key made of a concept name and the relationship set it belongs to
    static class ConceptSetKey
    {
        private QName name;
        private RelationshipSet relationshipSet;
        private int hash;

        public ConceptSetKey(QName name, RelationshipSet relationshipSet)
        {
            this.name = name;
            this.relationshipSet = relationshipSet;
        }

        /**
         * Computed lazily and cached in hash; a key whose combination hashes to 0 is just
         * recomputed on each call, giving the same result.
         */
        @Override
        public int hashCode()
        {
            if(hash == 0)
                hash = name.hashCode() * 31 + relationshipSet.hashCode();
            return hash;
        }

        @Override
        public boolean equals(Object o)
        {
            if(this == o) return true;
            if(o instanceof ConceptSetKey) {
                ConceptSetKey other = (ConceptSetKey) o;
                // The name uses value equality but the relationship set is compared by reference,
                // so keys match only when they hold the same RelationshipSet object.
                return other.name.equals(name) && other.relationshipSet == relationshipSet;
            }
            return false;
        }
    }

    /**
     * Record of a source-to-target concept link within a relationship set, with slots for a second
     * set and relationship and a link summary; the constructor fills only source, target and the
     * first set.
     */
    static class ConceptLink
    {
        XbrlConcept target;
        RelationshipSet relationshipSet;
        RelationshipSet otherRelationshipSet;
        XbrlConcept source;
        Relationship relationship;
        Relationship otherRelationship;
        ExtendedLinkSummary summary;

        @Override
        public String toString()
        {
            return source + " ->" + target;
        }

        ConceptLink(XbrlConcept source, XbrlConcept target, RelationshipSet relationshipSet)
        {
            this.source = source;
            this.target = target;
            this.relationshipSet = relationshipSet;
        }
    }

    /**
     * Groups concepts related to one concept: the rounding helpers walk ancestors, children or
     * children2, and getGroupDecimalRange walks ancestors2.
     */
    private static class ConceptInfo
    {
        final XbrlConcept concept;
        Set<Object> members = new HashSet<Object>();
        /**
         * Scratch out-parameter for Int32.tryParse, reused by every decimals parse on this info,
         * so its value is only meaningful right after a successful parse.
         */
        MutableInteger counter = new MutableInteger();
        Set<XbrlConcept> ancestors = new HashSet<XbrlConcept>();
        Set<XbrlConcept> children = new HashSet<XbrlConcept>();
        Set<XbrlConcept> ancestors2 = new HashSet<XbrlConcept>();
        Set<XbrlConcept> children2 = new HashSet<XbrlConcept>();

        ConceptInfo(XbrlConcept concept)
        {
            this.concept = concept;
        }
    }

    private static final Cleaner.Settings SETTINGS = new Cleaner.Settings();

    /**
     * Pairs two linkbase documents and builds one summary map covering the extended links at the
     * top level of both.
     */
    class LinkbasePair
    {
        XbrlDocument first = null;
        XbrlDocument second = null;
        Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

        /**
         * buildSummaries dereferences both documents, so call it only when this returns false.
         */
        public boolean isIncomplete()
        {
            return first == null || second == null;
        }

        private void collectSummaries(XbrlDocument document, Map<ExtendedLink, ExtendedLinkSummary> map)
        {
            // Only direct children of the root element are scanned, so deeper extended links get
            // no summary; each summary is built against the outer cleaner's DTS.
            for(XdmNode child = document.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling())
            {
                if(child instanceof ExtendedLink) {
                    ExtendedLink link = (ExtendedLink) child;
                    map.put(link, new ExtendedLinkSummary(link, ShanghaiCleaner.this.dts));
                }
            }
        }

        public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries()
        {
            // Each call starts a fresh map and replaces any earlier one.
            summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
            collectSummaries(first, summaries);
            collectSummaries(second, summaries);
            return summaries;
        }
    }

    static class LinkbaseEntry
    {
        private String path;
        private LinkbaseRef linkbaseRef;
        private Linkbase linkbase;
        public boolean modified;
    }

    static final BigDecimal TENTH = new BigDecimal("0.1");
    
    /**
     * Returns the smallest and largest integer decimals among the concept's facts as key and
     * value. Facts with empty or INF decimals, a custom dec attribute, or text that does not parse
     * are skipped. Integer.MAX_VALUE in both slots means no usable fact. Example: decimals -3, -6
     * and 2 give (-6, 2).
     */
    @SuppressWarnings("unchecked")
    private Pair<Integer, Integer> getDecimalRange(XbrlConcept concept, ConceptInfo info)
    {
    	int minValue = Integer.MAX_VALUE;
        int maxValue = minValue;
        MutableInteger tmp = info.counter;
        
        for (Fact f : factsByConcept.get(concept.getQName())) 
        {
            String decs = f.getDecimals();
            if(StringUtils.isEmpty(decs) || "INF".equals(decs)) continue;
            if(!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) continue;
            // tmp is info.counter, so this overwrites the shared scratch value.
            if(!Int32.tryParse(decs, tmp)) continue; 
            
            // Both bounds start at the sentinel, so the first parsed value sets each of them;
            // later values use the normal comparisons.
            if (minValue == Integer.MAX_VALUE || minValue > tmp.intValue()) 
                minValue = tmp.intValue();
            
            if (maxValue == Integer.MAX_VALUE || maxValue < tmp.intValue()) 
                maxValue = tmp.intValue();
        }
        return new Pair<Integer, Integer>(minValue, maxValue);
    }

    /**
     * Same scan as getDecimalRange, but pooled over the facts of every concept in ancestors2,
     * giving one range for the whole group, or (MAX_VALUE, MAX_VALUE) when none qualifies.
     */
    private Pair<Integer, Integer> getGroupDecimalRange(ConceptInfo info)
    {
    	int minValue = Integer.MAX_VALUE;
        int maxValue = minValue;
        MutableInteger tmp = info.counter;
        for (XbrlConcept concept : info.ancestors2)
        {
            for (Fact f : factsByConcept.get(concept.getQName()))
            {
                String decs = f.getDecimals();
                if(StringUtils.isEmpty(decs) || "INF".equals(decs)) continue;
                if(!StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) continue;

                if(!Int32.tryParse(decs, tmp)) continue;

                if (minValue == Integer.MAX_VALUE || minValue > tmp.intValue())
                    minValue = tmp.intValue();

                if (maxValue == Integer.MAX_VALUE || maxValue < tmp.intValue()) 
                    maxValue = tmp.intValue();
                
            }
        }
    	return new Pair<Integer, Integer>(minValue, maxValue);
    }
    
    /**
     * For each concept in ancestors whose facts disagree on decimals, lifts every lower decimals
     * value to the highest one. It also rewrites the fact text with Fact.getDecimalRoundedValue at
     * that precision and logs each change. Example: decimals -3 and 2 give the range (-3, 2); the
     * -3 fact becomes decimals 2, while the 2 fact is skipped by the >= check.
     */
    private void roundDecimalsOfD(ConceptInfo info) 
    {
        for (XbrlConcept concept : info.ancestors)
        {
            Pair<Integer, Integer> minMax = getDecimalRange(concept, info);
            // Skip concepts with no usable facts (sentinel key) or a single common decimals value,
            // since there is nothing to align.
            if(minMax.key == Integer.MAX_VALUE || minMax.key == minMax.value) continue;
            int value = minMax.value;            
            for (Fact f : factsByConcept.get(concept.getQName())) {
                
                String decs = f.getDecimals();
                if(StringUtils.isEmpty(decs) || "INF".equals(decs) || 
                   !StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) 
                    continue;                
                // The range was taken before this loop, so reusing info.counter is fine; after
                // this parse it holds the fact's old decimals, which the log message prints.
                if(!Int32.tryParse(decs, info.counter)) continue; 
                if(info.counter.intValue() >= value) continue;
                
                // Captured before the edits so the log shows the fact as it was.
                String oldValue = f.toString();
                f.setDecimals(Integer.toString(value));
                f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(), value));
                fixBug(oldValue + " @decimals=" + info.counter + "->" + value);
            }
        }
    }
    
    /**
     * Same alignment as roundDecimalsOfD, applied to the concepts in children.
     */
    private void roundDecimalsOfE(ConceptInfo info) 
    {
        for (XbrlConcept concept : info.children)
        {
            Pair<Integer, Integer> minMax = getDecimalRange(concept, info);
            if(minMax.key == Integer.MAX_VALUE || minMax.key == minMax.value) continue;
            int value = minMax.value;
            for (Fact f : factsByConcept.get(concept.getQName()))
            {
                
                String decs = f.getDecimals();
                if(StringUtils.isEmpty(decs) || "INF".equals(decs) || 
                   !StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName))) 
                    continue;
                
                if(!Int32.tryParse(decs, info.counter)) continue; 
                if(info.counter.intValue() >= value) continue;
                
                String oldValue = f.toString();
                f.setDecimals(Integer.toString(value));
                f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(), value));
                fixBug(oldValue + " @decimals=" + info.counter + "->" + value);
            }
        }
    }

    /**
     * Same alignment again, applied to the concepts in children2.
     */
    private void roundDecimalsOfG(ConceptInfo info) 
    {
        for (XbrlConcept concept : info.children2)
        {
            Pair<Integer, Integer> minMax = getDecimalRange(concept, info);
            if(minMax.key == Integer.MAX_VALUE || minMax.key == minMax.value) continue;
            
            int value = minMax.value;
            for (Fact f : factsByConcept.get(concept.getQName())) 
            {
                String decs = f.getDecimals();
                if(StringUtils.isEmpty(decs) || "INF".equals(decs) || 
                    !StringUtils.isEmpty(f.getAttributeValue(customDecimalsQName)))
                    continue;
                
                if(!Int32.tryParse(decs, info.counter)) continue; 
                
                // Facts already at the highest decimals are left unchanged.
                if(info.counter.intValue() >= value) continue;
                String oldValue = f.toString();
                f.setDecimals(Integer.toString(value));
                f.setInnerText(Fact.getDecimalRoundedValue(f.getInnerText(), value));
                fixBug(oldValue + " @decimals=" + info.counter + "->" + value);
            }
        }
    }

    /***
     * Change xbrl concept names
     * 
     * @param changePairs
     * @return true if changed successful
     */
    public boolean changeConcepts(List<Pair<String,String>> changePairs)
    {
        // A null or empty list counts as success here (true), while changeConceptNameAndLabel
        // returns false for the same input.
        if(changePairs == null || changePairs.size() == 0) return true;
        List<ChangeConceptInfo> pairs = new ArrayList<ChangeConceptInfo>();
        for(Pair<String, String> p : changePairs) {
            // Each string pair is wrapped in a ChangeConceptInfo before the shared renaming path
            // runs.
            ChangeConceptInfo info = new ChangeConceptInfo(p);
            pairs.add(info);
        }
        return changeConceptNameAndLabel(pairs);
    }

    /***
     * Change Shanghai xbrl concept names
     * 
     * @param changePairs
     * @return true if changed successful
     */
    @Override
    public boolean changeConceptNameAndLabel(List<ChangeConceptInfo> changePairs)
    {
        // The action is recorded before the empty check, so it is set even when nothing is
        // renamed.
        _targetAction = Cleaner.TargetAction.ChangeConceptName;
        if(changePairs == null || changePairs.size() == 0) return false;
        
        OutputStream saved = out;
        // run the bug fixes without writing output
        out = null;
        bugFix();
        // out is restored right away, so messages logged by the renaming below are still written.
        out = saved;
        
        // Find new TDM                
        XbrlSchema entrySchema = null;
        // If several writable entry schemas exist, the last one in the list wins. Without one
        // there is no schema to look up or create new concepts in, so the method returns false.
        for(XbrlSchema t : getEntrySchema())
        {
            if(t != null && !t.isReadOnly()) {
                entrySchema = t;
            }
        }
        if(entrySchema == null) return false;
        
        // Without an instance the index keeps its previous value, possibly null, and a null index
        // skips the instance-based checks below.
        if(xbrlInstance != null) factsByConcept = xbrlInstance.getAllFacts(true);
        String tdmNS = entrySchema.getTargetNamespace();
        // Computed once for all pairs; it decides below whether a period type mismatch can still
        // be accepted.
        boolean fiscalYearComplete = isCurrentFiscalYearComplete();
        for(ChangeConceptInfo ci : changePairs)
        {
            // update namespace of old concept if the old concept contains prefix
            String nspc = tdmNS;
            // An unprefixed old name is placed in the entry schema's target namespace, and oQName
            // gets the schema's default prefix so the menu update always receives a prefixed name.
            // Example: 'Revenue' becomes defaultPrefix + ':Revenue', while 'abc:Revenue' keeps its
            // form and takes its namespace from the DTS prefix map.
            String oName = ci.getOldConceptName();
            String oQName = ci.getOldConceptName();
            String nName = ci.getNewConceptName();
            int pos = ci.getOldConceptName().indexOf(":");
            if(pos != -1)
            {
                String prefix = ci.getOldConceptName().substring(0, pos);
                oName = ci.getOldConceptName().substring(pos+1);
                nspc = dts.getNamespaceOfPrefix(prefix);
                // An unknown prefix is logged and only this pair is skipped; the remaining pairs
                // still run.
                if(StringUtils.isEmpty(nspc))  {
                    fixBug("Old concept: " + ci.getOldConceptName() + " prefix is not valid.", true);
                    continue;
                }
            }
            else 
                oQName = entrySchema.defaultPrefix() + ":" + oName;

            // check the namespace of the new name
            String _nName = nName;
            String _nspc = tdmNS;
            pos = nName.indexOf(":");
            if(pos != -1)
            {
                String prefix = nName.substring(0, pos);
                _nName = nName.substring(pos+1);
                _nspc = dts.getNamespaceOfPrefix(prefix);
                if(StringUtils.isEmpty(_nspc))  {
                    fixBug("New concept: " + nName + " prefix is not valid.", true);
                    continue;
                }
            }
            // Only the local part is checked, so a prefixed new name must still be a valid NCName
            // after the colon.
            if(!XmlChar.isNCName(_nName)) {
                fixBug("New concept: " + nName + " localName is not valid.", true);
                continue;
            }
            
            XbrlConcept oldConcept = dts.getConcept(oName, nspc);
            XmlSchemaElement newConcept = null;
            
            // In the entry namespace a missing new concept is allowed, because it is cloned from
            // the old one later; in any other namespace it must already exist in one of that
            // namespace's schemas.
            if(_nspc.equals(tdmNS)) {
                newConcept = entrySchema.getElementByName(_nName);
            }
            else
            {
                XmlSchema[] schemas = dts.getSchemas(_nspc);
                if(schemas != null && schemas.length > 0) {
                    for(XmlSchema t : schemas) {
                        newConcept = t.getElementByName(_nName);
                        if(newConcept != null) break;
                    }
                }
                if(newConcept == null) {
                    fixBug("New concept: " + nName + " is not found in the DTS.", true);
                    continue;
                }
            }
            
            // Label text is updated even when the name stays, and before the old concept's
            // validity checks below.
            if(ci.isChangeLabel()) {
                //Change label
                if(oldConcept != null && oldConcept instanceof XbrlConcept){
                    XbrlConcept oc = (XbrlConcept) oldConcept;
                    updateLabelText(oc, ci);
                }
            }
            if(ci.isChangeName() == false) continue;
            
            // With no old concept in the DTS, facts may still use the old name. They are moved to
            // an existing new concept without touching contexts, and duplicates are pruned.
            // Locators and labels are left alone on this path.
            if(oldConcept == null) {
                fixBug("Old concept: " + oName + " not found.", true); //如果没有老的concept，那么有可能报表只有新的concept
                
                QName oldQName = entrySchema.createQName(nspc, oName);
                if(newConcept != null && newConcept instanceof XbrlConcept){
                    changeMenuConcept(oQName, nName);
                    // no need to replace context ref because nothing need to be replaced.
                    if(replaceFactConcept(oldQName, (XbrlConcept)newConcept, false))
                    {
                        removeDuplicateFacts(newConcept.getQName()); // 删除重复
                        fixBug("Change missing old concept: " + ci.getOldConceptName() +
                               " to " + nName + ".", true); 
                    }
                }
                continue;
            }
            if(!(oldConcept instanceof XbrlConcept)) {
                fixBug("Old concept: " + ci.getOldConceptName() +
                       " is not an Xbrl concept.", true);
                continue;
            }
            XbrlConcept oc = (XbrlConcept) oldConcept;
            // Only item concepts are renamed.
            if(oc.isItem() == false) {
                fixBug("Old concept: " + ci.getOldConceptName() +
                       " is not a top item concept.", true);
                continue;
            }
            boolean newDefIsOk = false;
            XbrlConcept nc = null;
            boolean diffPeriodType = false;
            if(newConcept != null)
            {
                if(!(newConcept instanceof XbrlConcept)) {
                    fixBug("New concept: " + nName + " is not an Xbrl concept.", true);
                    continue;
                }
                nc = (XbrlConcept) newConcept;
                newDefIsOk = true;
            }
            // These content checks apply only when the new concept already existed and the old
            // concept has facts in the instance.
            if(newDefIsOk && factsByConcept != null && 
               nc != null && factsByConcept.containsKey(oc.getQName())) {
                // if old concept is used in the instance, new concept should not be abstract
                // should have the same datatype
                if(nc.isAbstract()) {
                    fixBug("New concept: " + nName + 
                           " is abstract, old concept is used in instance.", true);
                    continue;
                }
                   
                if(nc.isNumeric() != oc.isNumeric() || nc.isMonetaryItem() != oc.isMonetaryItem()) {
                    fixBug("Old concept: " + ci.getOldConceptName() + 
                           "'s dataType is differenct from the new concept.", true);
                    continue;
                }
                
                // A period type mismatch is accepted only when the current fiscal year is complete
                // and canChangeContext approves the old concept's facts; diffPeriodType is then
                // passed to replaceFactConcept.
                if(nc.getPeriodType() != oc.getPeriodType())                
                {
                    if(fiscalYearComplete && 
                       canChangeContext(fiscalYearComplete, factsByConcept.get(oc.getQName()))) {
                        diffPeriodType = true;
                    }
                    else
                    {
                        fixBug("Old concept: " + ci.getOldConceptName() + 
                               "'s periodType is differenct from the new concept.", true);
                        continue;
                    }
                }
            }
            // No existing new concept: a copy of the old one is made in the entry schema under the
            // new local name.
            if(nc == null) nc = cloneConceptIntoSchema(entrySchema, _nName, oc);
            if(nc != null)
            {
                // The old concept's label and reference relationships are purged only when the new
                // concept already existed; for a cloned concept they stay and follow the
                // redirected locators.
                if(newDefIsOk) purgeConceptRelationships(oc);
                // Locators are redirected first, then facts are moved, then the old element is
                // removed, but only when it belongs to the entry schema; an old concept from
                // another schema stays in place.
                redirectLocators(oc, nc);
                replaceFactConcept(oc.getQName(), nc, diffPeriodType);
                if(oc.getSchema() == entrySchema) entrySchema.removeItem(oc);
                // If new concept does not exists label, copy all labels to new concept.,
                // otherwise fix Label rels.
                
                if(taxonomySet != null && nc.getLabels(dts).size() == 0) {
                    addMissingLabel(nc, taxonomySet.getLabelRelationships(), dts.getLabelRelationships());
                }
                else 
                    fixLabelRelationships();
                // Moving facts can leave identical facts under the new name, so they are pruned
                // after each pair.
                removeDuplicateFacts(nc.getQName()); //删除重复
                fixBug("change concept: " + oc.getPrefixedName() + " --> " + nc.getPrefixedName());
                changeMenuConcept(oQName, nName);
            }
        }
        // _hasBugFixed can also be set by the silent bugFix run above, so true does not by itself
        // mean that a concept changed.
        return _hasBugFixed;
    }

    /**
     * Label relationship sets are fetched from the DTS on first use and kept for the rest of this
     * cleaner's life.
     */
    private Collection<RelationshipSet> cachedRelationshipSets = null;
    private String currentText;

    /**
     * Sets the old concept's English standard label to the requested text. Only labels reached
     * through optional-use arcs, with the standard label role and a language starting with 'en',
     * are touched, and only when the new text is non-empty and differs. Other roles and languages
     * are left alone.
     */
    private void updateLabelText(XbrlConcept oc, ChangeConceptInfo ci) {
        if(cachedRelationshipSets == null)
            cachedRelationshipSets = dts.getLabelRelationships();
        for (RelationshipSet rs : cachedRelationshipSets)
        {
            List<Relationship> lst = (List<Relationship>) rs.getChildren(oc);
            for(Relationship r : lst)
            {
                if(r.arc().getUse() != ArcUse.Optional) continue;
                Object target = r.toTarget();
                if(target != null && target instanceof Label)
                {
                    Label lbl = (Label) target;
                    if(!"http://www.xbrl.org/2003/role/label".equals(lbl.getRole())) continue;
                    if(lbl.getLang().startsWith("en")) {
                        if(!StringUtils.isEmpty(ci.getNewEnglishLabel()) && !lbl.getInnerText().equals(ci.getNewEnglishLabel())) {
                            lbl.setInnerText(ci.getNewEnglishLabel());
                            fixBug("change concept label: " + oc.getPrefixedName() + " --> " 
                                    + ci.getNewEnglishLabel());
                            _hasBugFixed = true;
                            // Marking the owning document modified lets the changed label be
                            // written out.
                            lbl.getOwnerDocument().setModified(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Reloads the fact index because facts were just moved, then walks the concept's facts from
     * the end. Each fact is compared with every earlier fact and removed from the document and the
     * list on the first match. Walking backwards keeps the indexes still to be visited valid, and
     * index 0 is never removed, so one copy always survives. Example: in [A, B, C] with C a
     * duplicate of A, C is removed, then B is compared with A.
     */
    private void removeDuplicateFacts(QName oldQName) {
        if(xbrlInstance == null) return;
        factsByConcept = xbrlInstance.getAllFacts(true);
        List lst = factsByConcept.get(oldQName);
        if(lst == null || lst.size() == 0) return;

        for(int i = lst.size()-1; i > 0; i--) {
            Fact F = (Fact) lst.get(i);
            for(int j = i -1; j > -1; j--) {
                Fact O = (Fact) lst.get(j);
                // Only facts under the same parent element are compared.
                if(F.getParent() != O.getParent()) continue;
                if(isDuplicateFact(F, O) == false) continue;
                {
                    F.getParent().removeChild(F);
                    lst.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * Facts are duplicates when their contexts are the same object or equal by SEqual, isDuplicate
     * holds, and their texts match exactly. A null context on only one side, or different values,
     * keeps both facts.
     */
    private boolean isDuplicateFact(Fact f1, Fact f2) {
        Context c1 = f1.getContext(), c2 = f2.getContext();
        if(c1 != c2) {
            if(c1 == null || c2 == null) return false;
            if(!c1.SEqual(c2)) return false;
        }
        if(f1.isDuplicate(f2)) {
            return f1.getInnerText().equals(f2.getInnerText());
        }
        return false;
    }

    // purge all label and reference relationships of the old concept
    private void purgeConceptRelationships(XbrlConcept oc)
    {
        if(oc == null) return;
        for (RelationshipSet rs : dts.getLabelRelationships()) {
            rs.purgeRelationships(oc);
            // The flag is set once per set visited, so it turns true whenever the DTS has any
            // label or reference relationship set, whether or not the concept had relationships in
            // it.
            _hasBugFixed = true;
        }
        for (RelationshipSet rs : dts.getReferenceRelationships()) {
            rs.purgeRelationships(oc);
            _hasBugFixed = true;
        }
    }
    
    /**
     * Points every locator of the old concept in the DTS's writable linkbase documents at the new
     * concept, gives it a new xlink label, and rewrites the arcs that used the old label. In each
     * extended link, locators are sorted by the identity of their final target into those of the
     * new and the old concept. Only links holding an old locator change; their relationship sets
     * are queued and rebuilt once after all documents.
     */
    private void redirectLocators(XbrlConcept oldConcept, XbrlConcept newConcept)
    {
        IXbrlDocument[] ds = dts.getDocuments();
        List<Locator> oldLocs = new ArrayList<Locator>();
        List<Locator> nLocs = new ArrayList<Locator>();
        Map<String, String> label2label = new HashMap<String, String>();
        for(IXbrlDocument dd : ds) 
        {
            if(dd.isReadOnly() 
              || !dd.getContentType().contains(XbrlContentType.Linkbase)) continue;
            if(dd instanceof XbrlDocument) {
                XbrlDocument d = (XbrlDocument) dd;
                if(!(d.getDocumentElement() instanceof Linkbase)) continue;
                Linkbase lb = (Linkbase) d.getDocumentElement();
                for(ExtendedLink link : lb.getExtendedLinks())
                {
                    // The lists are reused across links, so they are cleared for each one.
                    oldLocs.clear();
                    nLocs.clear();
                    for(XdmNode child = link.getFirstChild(); child != null; child = child.getNextSibling())
                    {
                        if(!(child instanceof Locator)) continue;
                        Locator locator = (Locator)child;
                        Object locTarget = locator.getFinalTarget();
                        if(locTarget == newConcept) nLocs.add(locator);
                        else if(locTarget == oldConcept) oldLocs.add(locator);
                    }

                    if(oldLocs.size() > 0)
                    {
                        // The label map is per link: locators in one link that share an old label
                        // all get the same new label, so their arcs keep matching.
                        label2label.clear();                        
                        boolean alreadyHasNewLoc = nLocs.size() > 0;
                        _hasBugFixed = true;
                        for(int i = 0, count_ = oldLocs.size(); i < count_; i++)
                        {
                            Locator old = oldLocs.get(i);
                            String oldLabel = old.getLabel();                           
                            String oldName = oldConcept.getName();
                            String newName = newConcept.getName();
                            String label = label2label.get(oldLabel);
                            if(label == null)
                            {
                                // Example: with old name 'Revenue' and new name 'Sales', label
                                // 'Revenue' becomes 'Sales', 'loc_Revenue' becomes 'loc_Sales',
                                // and 'x1' becomes 'Sales'.
                                if(oldLabel.equals(oldName))
                                    label = newName;
                                else if(oldLabel.contains(oldName))
                                {
                                    label = oldLabel.replace(oldName, newName);
                                }
                                else
                                    label = newName;
                                // If the link already had locators for the new concept, suffixes
                                // '_cc_2', '_cc_3' and so on are tried until none of those
                                // locators uses the label; other locators in the link are not
                                // checked.
                                if(alreadyHasNewLoc)
                                {
                                    // make unique...
                                    int h = 1;
                                    String ol = label;
                                    while(hasLabel(nLocs, ol)) {
                                        ol = label + "_cc_"+ ++h; 
                                    }
                                    label = ol;
                                }
                                label2label.put(oldLabel, label);
                            }
                            
                            // Retarget, relabel, then rewrite the arcs from the old label to the
                            // new one so that relationships stay attached.
                            old.setTarget(newConcept);
                            old.setLabel(label);
                            replaceArcEndpoint(link, oldLabel, label);
                        }
                        // Queued rather than rebuilt here; rebuildRelationshipSet below processes
                        // all queued sets at once.
                        RelationshipSet rs = dts.getRelationshipSet(link.getNodeName(), link.getRole());
                        if(rs != null) pendingRelationshipSets.add(rs);
                    }                
                }
            }            
        }        
        rebuildRelationshipSet();
    }

    /**
     * Linear scan for an exact label match among the given locators.
     */
    private boolean hasLabel(List<Locator> nLocs, String label) {
        for(int i = 0, count_ = nLocs.size(); i < count_; i++) {
            Locator loc = nLocs.get(i);
            if(loc.getLabel().equals(label)) return true;
        }
        return false;
    }

}
