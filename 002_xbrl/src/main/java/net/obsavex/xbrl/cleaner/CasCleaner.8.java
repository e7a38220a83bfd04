package net.obsavex.xbrl.cleaner;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import org.apache.commons.lang3.StringUtils;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

public class CasCleaner extends Cleaner {
    static final BigDecimal TENTH = new BigDecimal("0.1");
    private QName defaultAxisName;

    /**
     * Adds the xbrldi namespace and its schema location to xsi:schemaLocation, unless the
     * attribute already mentions that namespace.
     */
    private void addXbrldiSchemaLocation() {
        if (xbrlInstance == null) {
            return;
        }
        String schemaLocation = xbrlInstance
                .getAttributeValue(QNameConstants.schemaLocation);
        if (StringUtils.contains(schemaLocation, "http://xbrl.org/2006/xbrldi") == false) {
            if (schemaLocation == null) {
                schemaLocation = "";
            }
            // A space separates the new namespace and location pair from existing entries. A null
            // or empty attribute gets no leading space.
            if(StringUtils.isEmpty(schemaLocation) == false) {
                schemaLocation += " ";
            }
            xbrlInstance.setAttribute("xmlns:xsi",
                    "http://www.w3.org/2001/XMLSchema-instance");
            schemaLocation += "http://xbrl.org/2006/xbrldi" + " "
                    + "http://www.xbrl.org/2006/xbrldi-2006.xsd";
            xbrlInstance.setAttribute(QNameConstants.schemaLocation,
                    schemaLocation);
            // The owner document is marked modified so the changed attribute is saved.
            xbrlInstance.getOwnerDocument().setModified(true);
            _hasBugFixed = true;
        }
    }

    private void fixFacts() {
        if (xbrlInstance == null) {
            return;
        }
        // The schema location is fixed before the facts are read, so xbrldi dimension content in
        // contexts can be resolved.
        addXbrldiSchemaLocation();

        // Facts are grouped by concept QName. Concepts that are not in the DTS, and facts without
        // a context, are skipped.
        factsByConcept = xbrlInstance.getAllFacts(true);
        for (Map.Entry<QName, List<Fact>> entry : factsByConcept.entrySet()) {
            XbrlConcept concept = dts.getConcept(entry.getKey());
            if (concept == null)
                continue;
            boolean conceptVar = concept.getPeriodType() == PeriodType.Duration;
            for (Fact fact : entry.getValue()) {
                Context context = fact.getContext();
                if (context == null)
                    continue;
                boolean contextVar = context.getPeriodType() == PeriodType.Duration;
            }
        }
        // Facts are cleaned before duplicates are removed.
        cleanFacts();
        bugFixRemoveDuplicateFacts();
    }

    private void fixLocators() {
        try {
            // Maps a schema loaded from a non-http source to the http-loaded schema with the same
            // target namespace. Locs pointing into the key schema are moved to the value schema.
            Map<XmlSchema, XmlSchema> replacedSchemas = new HashMap<XmlSchema, XmlSchema>();
            for (XmlSchema schema : dts.getSchemas()) {
                String namespace = schema.getTargetNamespace();
                if (StringUtils.isEmpty(namespace)) {
                    continue;
                }
                XmlSchema[] schemas = dts.getSchemas(namespace);
                if (schemas == null || schemas.length <= 1) {
                    continue;
                }
                XmlSchema right = null;
                // The first schema of the namespace whose source URI starts with "http:" is taken
                // as the one to keep. If none does, the namespace is left alone.
                for (XmlSchema s : schemas) {
                    if (s.getSourceURI() == null) {
                        continue;
                    }
                    if (s.getSourceURI().startsWith("http:")) {
                        right = s;
                        break;
                    }
                }
                if (right == null) {
                    continue;
                }
                for (XmlSchema s : schemas) {
                    if (s != right && s.getSourceURI() != null
                            && s.getSourceURI().startsWith("http:") == false) {
                        // A local copy is only treated as the same schema when it declares exactly
                        // as many elements as the http one. A copy with 10 elements is not mapped
                        // to an http schema with 11.
                        if (s.getElements().size() == right.getElements()
                                .size()) {
                            replacedSchemas.put(s, right);
                        }
                    }
                }
            }
            boolean changed = false;
            Map<String, Loc[]> labelLocs = new HashMap<String, Loc[]>();
            for (IXbrlDocument doc : dts.getDocuments()) {
                if (doc.isReadOnly()) {
                    continue;
                }
                if (doc.getContentType().contains(XbrlContentType.Linkbase)) {
                    if ((doc instanceof XbrlDocument) == false)
                        continue;
                    XbrlDocument xbrlDoc = (XbrlDocument) doc;
                    if ((xbrlDoc.getDocumentElement() instanceof Linkbase) == false) {
                        continue;
                    }
                    Linkbase linkbase = (Linkbase) xbrlDoc.getDocumentElement();
                    for (ExtendedLink link : linkbase.getExtendedLinks()) {
                        boolean def = link.getNodeName().equals(
                                QNameConstants.definitionLink);
                        if (def) {
                            // Duplicate detection is scoped to one definition link: the
                            // label-to-loc map is emptied at the start of each one, so equal
                            // labels in different links never collide.
                            labelLocs.clear();
                        }
                        // The flag is reset per extended link, so each link decides on its own
                        // whether its relationship set must be rebuilt.
                        changed = false;
                        XdmNode next = link.getFirstChild();
                        // The next sibling is read before the current node is looked at, because
                        // the loc may be removed from the link below and the walk must not rely on
                        // a detached node.
                        while (next != null) {
                            XdmNode node = next;
                            next = next.getNextSibling();
                            // element nodes only
                            if (node.getNodeNature() != 2) {
                                continue;
                            }
                            if ((node instanceof Loc) == false) {
                                continue;
                            }
                            Loc loc = (Loc) node;
                            Object target = loc.getFinalTarget();
                            // A loc that resolves to nothing, or only to itself, has lost its
                            // target and is repaired from the concept id after the last '#' in its
                            // href.
                            if (target == null || target == loc) {
                                String href = loc.getHref();
                                reportBug("link:loc lost target, " + href);
                                int pos = href.lastIndexOf("#");
                                if (pos != -1) {
                                    String id = href.substring(pos + 1);
                                    XbrlConcept s = dts.getConceptById(id);
                                    if (null != s) {
                                        XbrlConcept single = s;
                                        // If the concept found by id lives in a schema being
                                        // replaced, the loc is pointed at the same-named element
                                        // of the http schema instead.
                                        if (replacedSchemas.size() > 0) {
                                            XmlSchema sch = replacedSchemas
                                                    .get(s.getSchema());
                                            if (sch != null) {
                                                XmlSchemaElement e = sch
                                                        .getElementByName(s
                                                                .getQName());
                                                if (e instanceof XbrlConcept) {
                                                    single = (XbrlConcept) e;
                                                }
                                            }
                                        }
                                        loc.setTarget(single);
                                        String v = loc.getHref();
                                        loc.getOwnerDocument().setModified(true);
                                        fixBug("link:loc @xlink:href='" + v
                                                + "'");
                                        changed = true;
                                    } else {
                                        // When no concept has that id but the href points into an
                                        // .xsd, the loc cannot be repaired and is removed. Other
                                        // hrefs without a target are only reported.
                                        if (StringUtils.endsWithIgnoreCase(
                                                href.substring(0, pos), ".xsd")) {
                                            link.removeChild((XdmNode) loc);
                                            link.getOwnerDocument().setModified(
                                                    true);
                                            fixBug("link:loc @xlink:href='"
                                                    + href + "' removed.");
                                            changed = true;
                                        }
                                    }
                                }
                            } else {
                                // A loc whose target is valid but lives in a schema being replaced
                                // is still retargeted, so no link keeps referencing the duplicate
                                // schema.
                                if (replacedSchemas.size() > 0) {
                                    if (target instanceof XbrlConcept) {
                                        XbrlConcept concept = (XbrlConcept) target;
                                        if (replacedSchemas.containsKey(concept
                                                .getSchema())) {
                                            String href = loc.getHref();
                                            reportBug("link:loc error target, "
                                                    + href);
                                            XmlSchema sch = replacedSchemas
                                                    .get(concept.getSchema());
                                            XmlSchemaElement e = sch
                                                    .getElementByName(concept
                                                            .getQName());
                                            if (e instanceof XbrlConcept) {
                                                concept = (XbrlConcept) e;
                                                loc.setTarget(concept);
                                                String v = loc.getHref();
                                                loc.getOwnerDocument()
                                                        .setModified(true);
                                                fixBug("link:loc @xlink:href='"
                                                        + v + "'");
                                                changed = true;
                                            }
                                        }
                                    }
                                }
                            }
                            if (def) {
                                // Kill dup loc@definitionLink.
                                String lbl = loc.getLabel();
                                // The map keeps only the first loc seen for each xlink:label, as a
                                // one-element array. A later loc with the same label and the same
                                // href is a duplicate and is dropped. Same label with a different
                                // href is kept.
                                Loc[] buds = labelLocs.get(lbl);
                                if (buds == null) {
                                    buds = new Loc[] { loc };
                                    labelLocs.put(lbl, buds);
                                } else {
                                    String s = loc.getHref();
                                    for (Loc bud : buds) {
                                        if (s.equals(bud.getHref())) {
                                            loc.getParent()
                                                    .removeChild(loc);
                                            changed = true;
                                            fixBug("remove dup link:loc@definitionLink xlink:label=\""
                                                    + lbl
                                                    + "\" xlink:role=\""
                                                    + link.getRole()
                                                    + "\"", true);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (changed) {
                            // Marks this link's relationship set for rebuild only when a loc was
                            // retargeted or removed, so the cached relationships stop reflecting
                            // the old targets.
                            QName name = link.getNodeName();
                            RelationshipSet set = dts.getRelationshipSet(name,
                                    link.getRole());
                            if (set == null) {
                                set = dts.createRelationshipSet(link);
                            }
                            if (this.pendingRelationshipSets
                                    .contains(set) == false) {
                                this.pendingRelationshipSets.add(set);
                            }
                        }
                        // In Clean mode the duplicate schemas are dropped from the DTS and the
                        // instance cache is cleared, so facts are looked up against the remaining
                        // schemas.
                        if (_targetAction == TargetAction.Clean) {
                            // Remove Dup-schema.
                            if (replacedSchemas.size() > 0) {
                                for (XmlSchema schema : replacedSchemas.keySet()) {
                                    dts.removeSchema(schema);
                                }
                                if (xbrlInstance != null) {
                                    xbrlInstance.clearCache();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure ends the whole pass and only the message is logged. Changes already made
            // to earlier links remain.
            LogWatch.error("fix locator: " + ex.getMessage());
        }
    }

    private boolean fixLinkArcs(ExtendedLink link) {
        boolean changed = false;
        ExtendedLinkSummary summary = new ExtendedLinkSummary(link, dts);
        // Arcs removed for a missing end are collected here and taken out of the summary's list
        // afterwards. The loc check below then counts only arcs that remain in the link.
        List<Arc> missArcs = new ArrayList<Arc>();
        for (Arc arc : summary.getArcs()) {
            if (summary.hasArcEnd(arc.getFrom()) == false
                    || summary.hasArcEnd(arc.getTo()) == false) {
                // An arc is removed if either its from or its to label has no matching end in this
                // link.
                link.removeChild(arc);
                link.getOwnerDocument().setModified(true);
                fixBug("remove arc miss end: " + arc.toString() + " = "
                        + arc.getFrom() + " - " + arc.getTo());
                _hasBugFixed = true;
                changed = true;
                missArcs.add(arc);
            }
        }
        summary.getArcs().removeAll(missArcs);
        XdmNode next = link.getFirstChild();
        while (next != null) {
            XdmNode node = next;
            next = next.getNextSibling();
            if ((node instanceof Loc) == false) {
                continue;
            }
            Loc loc = (Loc) node;
            String lbl = loc.getLabel();
            boolean removeLoc = true;
            // A loc is kept only if some remaining arc starts from its label. A loc that is only
            // ever an arc's to end is removed as well.
            for (Arc arc : summary.getArcs()) {
                if (lbl.equals(arc.getFrom())) {
                    removeLoc = false;
                    break;
                }
            }
            if (removeLoc) {
                link.removeChild(loc);
                fixBug("remove useless loc: " + lbl);
                _hasBugFixed = true;
            }
        }
        summary = null;
        // Only arc removal sets the changed flag and schedules the relationship set. Removing locs
        // alone does not.
        if (changed) {
            QName name = link.getNodeName();
            RelationshipSet set = dts.getRelationshipSet(name, link.getRole());
            if (set == null) {
                set = dts.createRelationshipSet(link);
            }
            if (pendingRelationshipSets.contains(set) == false) {
                pendingRelationshipSets.add(set);
            }
        }
        return changed;
    }

    private void fixArcMissingEnds() {
        try {
            for (IXbrlDocument doc : dts.getDocuments()) {
                if (doc.isReadOnly()) {
                    continue;
                }
                if (doc.getContentType().contains(XbrlContentType.Linkbase)) {
                    if ((doc instanceof XbrlDocument) == false)
                        continue;
                    XbrlDocument xbrlDoc = (XbrlDocument) doc;
                    if ((xbrlDoc.getDocumentElement() instanceof Linkbase) == false) {
                        continue;
                    }
                    Linkbase linkbase = (Linkbase) xbrlDoc.getDocumentElement();
                    boolean changed = false;
                    for (ExtendedLink link : linkbase.getExtendedLinks()) {
                        // Only links already flagged with a syntax error are scanned. Well-formed
                        // links are skipped without building a summary.
                        if (link.isSyntaxError() == false) {
                            continue;
                        }
                        changed = false;
                        ExtendedLinkSummary summary = new ExtendedLinkSummary(
                                link, dts);
                        for (Arc arc : summary.getArcs()) {
                            if (summary.hasArcEnd(arc.getFrom()) == false
                                    || summary.hasArcEnd(arc.getTo()) == false) {
                                link.removeChild(arc);
                                link.getOwnerDocument().setModified(true);
                                fixBug("remove arc miss end: " + arc.toString()
                                        + " = " + arc.getFrom() + " - "
                                        + arc.getTo());
                                _hasBugFixed = true;
                                changed = true;
                            }
                        }
                        summary = null;
                        if (changed) {
                            QName name = link.getNodeName();
                            RelationshipSet set = dts.getRelationshipSet(name,
                                    link.getRole());
                            if (set == null) {
                                set = dts.createRelationshipSet(link);
                            }
                            if (pendingRelationshipSets.contains(set) == false) {
                                pendingRelationshipSets.add(set);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            LogWatch.error("fix arc: " + ex.getMessage());
        }
    }

    private void fixLabelRelationships() {
        if (taxonomySet == null) {
            return;
        }
        try {
            Collection<RelationshipSet> currentLabelRelationships = dts
                    .getLabelRelationships();
            Collection<RelationshipSet> exactlyLabels = taxonomySet
                    .getLabelRelationships();
            if (presentationRelationships == null) {
                presentationRelationships = dts.getPresentationRelationships();
            }
            // The set gathers every object reached by any presentation relationship. Each one is
            // checked once, even if it appears in several presentation links.
            Set<Object> ends = new HashSet<Object>();
            for (RelationshipSet set : presentationRelationships) {
                set.getAllTargets(ends);
            }
            for (Object obj : ends) {
                boolean hasLabels = false;
                // An object counts as labelled only if an optional label arc leads to a label with
                // the standard label role. Labels in other roles do not count here.
                labelLoop: for (RelationshipSet set : currentLabelRelationships) {
                    for (Relationship rel : set.getEffectiveChildren(obj)) {
                        if (rel.arc().getUse() == ArcUse.Optional) {
                            Object label = rel.toTarget();
                            if ((null != label) && label instanceof Label) {
                                if (("http://www.xbrl.org/2003/role/label")
                                        .equals(((Label) label).getRole())) {
                                    hasLabels = true;
                                    break labelLoop;
                                }
                            }

                        }
                    }
                }
                if (hasLabels == false) {
                    // Only concepts receive missing labels. Other presentation targets without a
                    // standard label are skipped.
                    if (obj instanceof XbrlConcept) {
                        addMissingLabels((XbrlConcept) obj,
                                exactlyLabels, currentLabelRelationships);
                    }
                }
            }
            for (IXbrlDocument doc : dts.getDocuments()) {
                if (doc.isReadOnly()) {
                    continue;
                }
                if (doc.getContentType().contains(XbrlContentType.Linkbase)) {
                    if (doc instanceof XbrlDocument) {
                        XbrlDocument xbrlDoc = (XbrlDocument) doc;
                        if (xbrlDoc.getDocumentElement() instanceof Linkbase) {
                            Linkbase linkbase = (Linkbase) xbrlDoc
                                    .getDocumentElement();
                            for (ExtendedLink link : linkbase
                                    .getExtendedLinks()) {
                                // The preferred-label pass runs only over presentation links
                                // flagged with a syntax error.
                                if (link.isSyntaxError() == false) {
                                    continue;
                                }
                                if (!link.getNodeName().equals(
                                        QNameConstants.presentationLink))
                                    continue;
                                for (Relationship rel : link
                                        .getRelationships()) {
                                    Arc arc = rel.arc();
                                    if ((((Object) arc) instanceof PresentationArc) == false) {
                                        continue;
                                    }
                                    String role = ((PresentationArc) (Object) arc)
                                            .getPreferredLabel();
                                    // Arcs without a preferredLabel need no extra label, because
                                    // the standard label was already handled above.
                                    if (!StringUtils.isEmpty(role)) {
                                        XbrlConcept concept = rel
                                                .toConcept();
                                        if (concept == null)
                                            continue;
                                        int tag = 0;
                                        x: for (RelationshipSet set : currentLabelRelationships) {
                                            for (Relationship rel2 : set
                                                    .getEffectiveChildren(concept)) {
                                                if (rel2.arc().getUse() == ArcUse.Optional) {
                                                    Object label = rel2
                                                            .toTarget();
                                                    if ((null == label)
                                                            || (label instanceof Label) == false)
                                                        continue;
                                                    Label lo = (Label) label;
                                                    if (role.equals(lo
                                                            .getRole())) {
                                                        String lang = lo
                                                                .getLang();
                                                        tag += (lang
                                                                .startsWith("zh") ? 2
                                                                : 0);
                                                        tag += (lang
                                                                .startsWith("zh") ? 1
                                                                : 0);
                                                        if (tag == 3) {
                                                            break x;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                        if (tag != 3) {
                                            boolean added = addMissingLabels(
                                                    concept, exactlyLabels,
                                                    currentLabelRelationships);
                                            // When labels were added, the label relationship set
                                            // with the same role as this presentation link is
                                            // queued, if one exists.
                                            if (added) {
                                                RelationshipSet relSetRoot = dts
                                                        .getRelationshipSet(
                                                                QNameConstants.labelLink,
                                                                link.getRole());
                                                if (relSetRoot != null) {
                                                    this.pendingRelationshipSets
                                                            .add(relSetRoot);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Every relationship set queued by the passes above is rebuilt once at the end, rather
            // than after each change.
            rebuildRelationshipSet();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean addMissingLabels(XbrlConcept concept,
            Collection<RelationshipSet> currentLabelRelationships,
            Collection<RelationshipSet> theLabels) {
        // When the cleaning state is disabled, nothing is added and false is returned.
        CleaningState cs = getCleaningState();
        if (cs.isDisabled()) {
            return false;
        }
        boolean result = false;
        for (RelationshipSet rset : currentLabelRelationships) {
            for (Relationship rel : rset.getEffectiveChildren(concept)) {
                // Only optional label arcs to Label objects are taken as sources for copying.
                if (rel.isOptional() == false) {
                    continue;
                }
                if ((rel.toTarget() instanceof Label) == false)
                    continue;
                Label exactlyLabel = (Label) rel.toTarget();
                String role = exactlyLabel.getRole();
                boolean tag = false;
                labelLoop: for (RelationshipSet set : theLabels) {
                    for (Relationship rel2 : set.getEffectiveChildren(concept)) {
                        if (rel2.arc().getUse() == ArcUse.Optional) {
                            Object label = rel2.toTarget();
                            if ((null == label)
                                    || (label instanceof Label) == false)
                                continue;
                            Label check = (Label) label;
                            // A label counts as already present only when both role and language
                            // match. The same role in another language is still added.
                            if (role.equals(check.getRole())
                                    && check.getLang().equals(
                                            exactlyLabel.getLang())) {
                                tag = true;
                                break labelLoop;
                            }
                        }
                    }
                }
                if (tag == false) {
                    tag = addLabel(concept, exactlyLabel, cs);
                    if (tag) {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    static class StringPair {
        private String first;
        private String localName;

        int hash;

        public String getLocalName() {
            return localName;
        }

        public void setLocalName(String localName) {
            // Null is stored as "", so hashCode and equals do not have to handle null once both
            // setters have run.
            this.localName = localName != null ? localName : "";
            hash = 0;
        }

        public String getFirst() {
            return first;
        }

        public void setFirst(String first) {
            this.first = first != null ? first : "";
            hash = 0;
        }

        /**
         * The hash is cached, and 0 means not yet computed. Each setter resets it so a changed
         * pair is hashed again. For first "a" (97) and localName "b" (98) the hash is 97 + 98 * 17
         * = 1763.
         */
        @Override
        public int hashCode() {
            if (hash == 0) {
                hash = getFirst().hashCode() + getLocalName().hashCode() * 17;
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StringPair) {
                StringPair source = (StringPair) obj;
                if (first.equals(source.first)
                        && localName.equals(source.localName)) {
                    return true;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Map key pairing a QName with a relationship set. The set is compared by identity, not by
     * equals, so two equal-looking sets give different keys.
     */
    static class QNameRelationshipKey {
        private QName name;
        private RelationshipSet relationshipSet;
        private int hash;

        public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
            this.name = name;
            this.relationshipSet = relationshipSet;
        }

        @Override
        public int hashCode() {
            // The fields are fixed in the constructor, so the hash can be computed once and
            // cached. Name and set must both be non-null.
            if (hash == 0) {
                hash = name.hashCode() * 31 + relationshipSet.hashCode();
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            } else if (obj instanceof QNameRelationshipKey) {
                QNameRelationshipKey other = (QNameRelationshipKey) obj;
                if (other.name.equals(name)
                        && other.relationshipSet == relationshipSet) {
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        }
    }

    private Map<QName, List<Fact>> factsByConcept;
    private Set<Object> visitedObjects;

    /**
     * Holds a from/to concept pair found in a relationship set, with optional slots for the
     * relationships and summary that connect them.
     */
    static class ConceptLink {
        ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept,
                RelationshipSet relationshipSet) {
            this.fromConcept = fromConcept;
            this.toConcept = toConcept;
            this.relationshipSet = relationshipSet;
        }

        RelationshipSet relationshipSet;
        XbrlConcept fromConcept;
        XbrlConcept toConcept;
        Relationship firstRelationship;
        Relationship secondRelationship;
        RelationshipSet secondRelationshipSet;
        ExtendedLinkSummary summary;

        @Override
        public String toString() {
            return fromConcept + " ->" + toConcept;
        }

        /**
         * Only the target concept's QName is hashed. That stays consistent with equals, because
         * equal links share the same toConcept instance.
         */
        @Override
        public int hashCode() {
            return toConcept.getQName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            // Two links are equal only when both concepts are the very same instances.
            if (obj instanceof ConceptLink) {
                ConceptLink source = (ConceptLink) obj;
                if (source.fromConcept == fromConcept
                        && source.toConcept == toConcept) {
                    return true;
                }
            }
            return false;
        }
    }

    private Collection<RelationshipSet> presentationRelationships;
    private XbrlConcept currentConcept;
    private TaxonomySet taxonomySet;
    private Map<ExtendedLink, String> linkRoles;
    private Collection<RelationshipSet> cachedRelationshipSets = null;
    private String activeNamespace;
    private List<XbrlConcept> concepts;

    private static final RoleURIComparator emptyCache = new RoleURIComparator();
    private CleaningState cache;

}
