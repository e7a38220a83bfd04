/*
 * Cleans an XBRL instance and the writable documents of its taxonomy set in place, repairing
 * element names, relationships, role declarations and document layout. runCleaning is the entry
 * point: it calls a fixed sequence of repair steps, most of them inherited, then the layout steps
 * defined here, which read and edit the shared dts, xbrlInstance and entry schemas. Read-only
 * documents are skipped throughout, and each change is recorded through fixBug or the _hasBugFixed
 * flag for the final report. The presentation-role pruning relies on factsByConcept and
 * currentConcept being filled before it runs, and the usedOn repair rebuilds relationship sets
 * before querying them.
 */
package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.GenericLabel;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UsedOn;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;

import org.apache.commons.lang3.StringUtils;
import system.lang.BigDecimalConstants;
import system.qizx.api.EvaluationException;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmNode;
import system.qizx.xdm.XdmText;

public class ShanghaiCleaner extends Cleaner
{

    private Map<QName, List<QName>> alternatives;
    /**
     * Facts grouped by concept QName. The role pruning treats a concept as reported only when its
     * QName is a key here, and the foreign-attribute pass visits only the facts listed here.
     */
    private Map<QName, List<Fact>> factsByConcept;
    private Set<Object> seenObjects;
    private HashSet<QName> dimensionNames;
    private Map<QName, XbrlConcept> conceptsByName;
    private Collection<RelationshipSet> presentationSets;
    private Collection<RelationshipSet> definitionSets;
    private Collection<RelationshipSet> genericLinkSets;
    /**
     * Set by removeEmptyPresentationRoles to whether any generic link relationship sets exist.
     * getOrCreateFootnoteLink searches generic labels only when it is true, and it also reads
     * genericLinkSets, which is assigned in that same step.
     */
    private boolean hasChanges;
    /**
     * Presentation relationship sets that contain this concept are never treated as prunable; when
     * it is null the pruning step does nothing at all.
     */
    private XbrlConcept currentConcept;
    private TaxonomySet taxonomySet;

    /**
     * Hash key pairing a concept name with a relationship set; equality compares the names by
     * value but the sets by reference.
     */
    static class RelationshipKey
    {
        private QName name;
        private RelationshipSet relationshipSet;
        private int cachedHash;

        public RelationshipKey(QName name, RelationshipSet relationshipSet)
        {
            this.name = name;
            this.relationshipSet = relationshipSet;
        }

        @Override
        public int hashCode()
        {
            // Zero doubles as "not yet computed", so a key whose real hash is zero recomputes it
            // on every call; the value stays stable because both fields are only set in the
            // constructor.
            if (cachedHash == 0)
                cachedHash = name.hashCode() * 31 + relationshipSet.hashCode();
            return cachedHash;
        }

        @Override
        public boolean equals(Object object)
        {
            if (this == object)
                return true;
            else
            {
                if (object instanceof RelationshipKey)
                {
                    RelationshipKey key = (RelationshipKey) object;
                    if (!key.name.equals(name))
                        return false;
                    // Reference comparison: two keys holding distinct set objects are different
                    // keys even when the sets look alike.
                    if (key.relationshipSet != relationshipSet)
                        return false;
                    return true;
                }

                return false;
            }
        }
    }

    /**
     * Mutable record of a link between two concepts in a relationship set; only the three
     * constructor fields are filled here, and the rest are left for callers to set.
     */
    static class ConceptLink
    {
        XbrlConcept toConcept;
        RelationshipSet set;
        RelationshipSet otherSet;
        XbrlConcept fromConcept;
        Relationship firstRelationship;
        Relationship reverseRelationship;
        ExtendedLinkSummary summary;

        @Override
        public String toString()
        {
            return fromConcept + " ->" + toConcept;
        }

        ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet set)
        {
            this.fromConcept = fromConcept;
            this.toConcept = toConcept;
            this.set = set;
        }
    }

    private Collection<RelationshipSet> cachedRelationshipSets = null;
    private String currentRole;

    private static final Cleaner.RoleURIComparator sharedHelper = new Cleaner.RoleURIComparator();
    private DocumentPair documentPair;

    /**
     * Pairs two linkbase documents and summarises the extended links they hold, using the
     * enclosing cleaner's dts.
     */
    class DocumentPair
    {
        XbrlDocument firstDocument = null;
        XbrlDocument secondDocument = null;
        Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

        public boolean isIncomplete()
        {
            // Both documents are required before buildSummaries can run, since it dereferences
            // each one.
            if ((this.firstDocument == null) || (this.secondDocument == null))
                return true;
            else
                return false;
        }

        private void collectSummaries(XbrlDocument xd, Map<ExtendedLink, ExtendedLinkSummary> map)
        {
            // Only direct children of the document element are examined; extended links nested
            // deeper are not summarised.
            for (XdmNode node = xd.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling())
            {
                if (node instanceof ExtendedLink)
                {
                    ExtendedLink link = (ExtendedLink) node;
                    ExtendedLinkSummary summary = new ExtendedLinkSummary(link, dts);
                    map.put(link, summary);
                }
            }
        }

        public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries()
        {
            // Each call replaces any earlier map with a new one, so summaries reflects the
            // documents as they are now; entries from both documents share one map keyed by link.
            summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
            collectSummaries(firstDocument, summaries);
            collectSummaries(secondDocument, summaries);
            return summaries;
        }
    }

    static class LinkbaseEntry
    {
        private String href;
        private LinkbaseRef linkbaseRef;
        private Linkbase linkbase;
        public boolean loaded;
    }

    final static BigDecimal TENTH = new BigDecimal("0.1");
    private Collection<RelationshipSet> labelRelationships;

    private void fixRoleTypeUsedOns()
    {
        // Relationship sets are rebuilt first so the lookups below see the arcs as they stand
        // after earlier steps changed the linkbases.
        rebuildRelationshipSet();

        // 尽量采用本名字空间出现的linkName.
        Map<String, Collection<QName>> map = null;
        // Only writable entry schemas are edited. The map of link names per role is built lazily,
        // at most once, the first time a usedOn has no matching relationship set.
        XbrlSchema[] schemas = getEntrySchema();
        for (XbrlSchema sd : schemas)
        {
            if (sd == null || sd.isReadOnly())
                continue;
            Collection<RoleType> roles = sd.getRoleTypes();
            for (RoleType role : roles)
            {
                String roleUri = role.getRoleURI();

                Collection<UsedOn> usedOns = role.getUsedOns();
                for (UsedOn uo : usedOns)
                {
                    try
                    {
                        QName usedOnLinkName = uo.getQName();
                        // A usedOn is kept when a relationship set exists for its link name under
                        // this role. Otherwise it is kept only when some writable linkbase still
                        // holds an extended link of that name with this role, which covers links
                        // without arcs; a usedOn naming a link that appears in no writable
                        // linkbase under this role is removed.
                        RelationshipSet rs = dts.getRelationshipSet(usedOnLinkName, roleUri);
                        if (rs == null)
                        {
                            if (map == null)
                                map = collectLinkNamesByRole();
                            Collection<QName> names = map.get(roleUri);
                            if (names != null)
                            {
                                if (names.contains(usedOnLinkName))
                                    continue;
                            }

                            role.removeChild(uo);
                            fixBug("remove " + usedOnLinkName.getLocalPart() + " from roleType = " + roleUri, true);
                        }
                    }
                    catch (EvaluationException e)
                    {
                        // A failure for one usedOn is printed and the loop moves on to the next.
                        e.printStackTrace();
                    }
                }

                // 为该role下出现的每个link补充缺少的usedOn。
                Iterable<RelationshipSet> rels = dts.getRelationshipSets(roleUri);
                // The usedOn list is read again after the removals, so each relationship set under
                // the role gains a usedOn for its link name if it had none; for example, a role
                // used by presentation and calculation sets that declares only presentation gains
                // a calculation usedOn.
                Collection<UsedOn> list = role.getUsedOns();
                for (RelationshipSet rs : rels)
                {
                    try
                    {
                        QName linkname = rs.getExtendedName();
                        boolean hasFound = false;
                        for (UsedOn e : list)
                        {
                            QName q1 = e.getQName();
                            if (linkname.equals(q1))
                            {
                                hasFound = true;
                                break;
                            }
                        }
                        if (hasFound)
                            continue;
                        // The new usedOn is created by the roleType itself and appended as its
                        // last child.
                        role.appendChild(role.createUsedOn(linkname));
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Maps each role URI to the set of extended-link element names used with it across the
     * writable linkbase documents; links without a role attribute are filed under the standard
     * default link role.
     */
    private Map<String, Collection<QName>> collectLinkNamesByRole()
    {
        Map<String, Collection<QName>> map = new HashMap<String, Collection<QName>>();
        IXbrlDocument[] docs = this.dts.getDocuments();
        for (IXbrlDocument d : docs)
        {
            // Read-only documents, documents that are not XbrlDocument, and documents whose root
            // is not a linkbase contribute nothing.
            if (d == null || d.isReadOnly())
                continue;
            if (d instanceof XbrlDocument == false)
                continue;
            XbrlDocument doc = (XbrlDocument) d;
            if (doc.getDocumentElement() == null)
                continue;
            if (doc.getDocumentElement() instanceof Linkbase == false)
                continue;

            Linkbase lb = (Linkbase) doc.getDocumentElement();
            List<ExtendedLink> links = lb.getExtendedLinks();
            for (ExtendedLink link : links)
            {
                String role = link.getRole();
                if (StringUtils.isEmpty(role))
                {
                    role = "http://www.xbrl.org/2003/role/link";
                }
                QName linkname = link.getNodeName();
                Collection<QName> names = map.get(role);
                if (names == null)
                {
                    names = new HashSet<QName>();
                    map.put(role, names);
                }
                names.add(linkname);
            }
        }
        return map;
    }

    /**
     * Strips text carrying a fixed vendor marker from the instance document, from the header
     * comments of writable entry schemas, and from the top level of every writable document in the
     * taxonomy set.
     */
    private void removeVendorComments()
    {
        if (this.xbrlInstance != null)
            removeVendorTextNodes((XdmDocument) xbrlInstance.getOwnerDocument());

        XbrlSchema[] schemas = this.getEntrySchema();
        for (XbrlSchema sd : schemas)
        {
            if (sd == null || sd.isReadOnly())
                continue;
            XdmNode[] comments = sd.getHeaderComments();
            if (comments == null || comments.length <= 0)
                continue;
            List<XdmNode> list = new ArrayList<XdmNode>();
            for (XdmNode comment : comments)
            {
                if (comment == null)
                    continue;
                String s = comment.getInnerText();
                if (s.contains("Fujitsu") == false)
                    list.add(comment);
            }
            // When every header comment carries the marker, the schema's header comments are
            // cleared by passing null rather than an empty array.
            if (list.size() == 0)
                sd.setHeaderComments((XdmNode[]) null);
            else
                sd.setHeaderComments(list.toArray(new XdmNode[list.size()]));
        }

        IXbrlDocument[] docs = this.dts.getDocuments();
        for (IXbrlDocument d : docs)
        {
            if (d == null || d.isReadOnly())
                continue;
            if (d instanceof XdmDocument == false)
                continue;
            XdmDocument doc = (XdmDocument) d;
            removeVendorTextNodes(doc);
        }
    }

    /**
     * Walks only the direct children of the document node, so text inside elements is untouched.
     */
    private void removeVendorTextNodes(XdmDocument doc)
    {
        if (doc == null)
            return;
        XdmNode cur = doc.getFirstChild();
        while (cur != null)
        {
            // The next sibling is captured before a possible removal, because a removed node can
            // no longer lead to the rest of the children.
            XdmNode next = cur.getNextSibling();
            // Only nodes of nature 6 that are XdmText instances containing the marker are removed.
            if (cur.getNodeNature() == 6)
            {
                if (cur instanceof XdmText)
                {
                    XdmText text = (XdmText) cur;
                    if (text.getInnerText().contains("Fujitsu"))
                    {
                        doc.removeChild(text);
                    }
                }
            }
            cur = next;
        }
    }

    /**
     * Moves every unit so that the units sit, in their list order, directly before the first fact
     * child of the instance root; other children such as contexts keep their place.
     */
    private void moveUnitsBeforeFact()
    {
        if (this.xbrlInstance == null)
            return;

        XdmNode firstFact = null;
        for (XdmNode cur = xbrlInstance.getFirstChild(); cur != null; cur = cur.getNextSibling())
        {
            // The scan covers only direct children of the instance element; if none of them is a
            // fact, no unit is moved.
            if (cur.getNodeNature() == 2 && cur instanceof Fact)
            {
                firstFact = cur;
                break;
            }
        }
        if (firstFact == null)
            return; // 没有fact。

        // Each unit is inserted before the same first fact, so units keep their relative order:
        // children C, F1, U1, U2 become C, U1, U2, F1. The change flag is raised for every unit,
        // even one already in place.
        List<Unit> units = this.xbrlInstance.getUnits();
        for (Unit unit : units)
        {
            // insertBefore - fact之前(其他信息节点可能在后面)
            this.xbrlInstance.insertBefore(unit, firstFact);
            _hasBugFixed = true;
        }
    }

    /**
     * For each writable linkbase, moves the roleRef elements collected by mapRoleRefs in front of
     * the first extended link child; linkbases without an extended link are left alone.
     */
    private void insertRoleRefs()
    {
        // 将RoleRef移到第一个extended link之前。
        IXbrlDocument[] documents = this.dts.getDocuments();
        for (IXbrlDocument document : documents)
        {
            if (document.isReadOnly())
                continue;
            if (document.getContentType().contains(XbrlContentType.Linkbase) == false)
                continue;

            if (document instanceof XbrlDocument == false)
                continue;
            XbrlDocument doc = (XbrlDocument) document;
            if (doc.getDocumentElement() instanceof Linkbase == false)
                continue;
            Linkbase lb = (Linkbase) doc.getDocumentElement();
            ExtendedLink link = null;
            // The anchor is the first child of nature 2 that is an ExtendedLink.
            for (XdmNode cur = lb.getFirstChild(); cur != null; cur = cur.getNextSibling())
            {
                if (cur.getNodeNature() == 2)
                {
                    if (cur instanceof ExtendedLink)
                    {
                        link = (ExtendedLink) cur;
                        break;
                    }
                }
            }

            if (link == null)
                continue;

            Map<String, RoleRef> map = mapRoleRefs(lb);

            for (RoleRef roleRef : map.values())
            {
                // Insertion follows the map's iteration order, each roleRef landing just before
                // the link and after the ones already moved.
                lb.insertBefore(roleRef, link);
            }
        }
    }

    private void renumberArcOrders()
    {
        Collection<RelationshipSet> sets = this.dts.getRelationshipSets();
        for (RelationshipSet set : sets)
        {
            QName id = set.getExtendedName();
            // Generic link sets keep their existing orders.
            if (id.equals(QNameConstants.genericLink))
                continue;
            assignArcOrders(set);
        }
    }

    private void assignArcOrders(RelationshipSet set)
    {
        // For each source, its children are renumbered in the order getChildren returns them, but
        // only when none is read-only, so orders tied to a read-only document stay untouched.
        Set<Object> sources = set.getFromTargets();
        for (Object source : sources)
        {
            boolean hasReadOnly = false;
            ReadOnlyCheck: for (Relationship rel : set.getChildren(source))
            {
                if (rel.isReadOnly())
                {
                    hasReadOnly = true;
                    break ReadOnlyCheck;
                }
            }
            if (hasReadOnly)
                continue;

            int index = 0;
            for (Relationship rel : set.getChildren(source))
            {
                index++;
                // Double.toString yields "1.0", "2.0" and so on, so a source with three children
                // gets orders 1.0, 2.0 and 3.0. A relationship that stands for several arcs gives
                // the same order to each of them.
                double order = index;
                if (rel.isSingle())
                {
                    rel.arc().setOrder(BigDecimalConstants.valueOf(Double.toString(order)));
                }
                else
                {
                    for (Relationship arc : rel.toArray())
                    {
                        arc.arc().setOrder(BigDecimalConstants.valueOf(Double.toString(order)));
                    }
                }
            }
        }
    }

    /**
     * Returns true when the role is marked "Separate", either in a roleType definition or, when
     * generic link sets exist, in the text of a generic label attached to a roleType of that URI;
     * it returns false when the role has no roleType.
     */
    private boolean getOrCreateFootnoteLink(String role)
    {
        boolean hasFootnote = false;
        RoleType[] roles = this.dts.getRoleTypes().get(role);
        if (roles != null)
        {
            for (RoleType rt : roles)
            {
                String definition = rt.getDefinitionText();
                if (definition != null)
                {
                    // Any text containing "Separated" also contains "Separate", so the first test
                    // alone already decides; the search stops at the first match.
                    if (definition.contains("Separate") || definition.contains("Separated"))
                    {
                        hasFootnote = true;
                        return hasFootnote;
                    }
                }

                // Depends on hasChanges and genericLinkSets, which only
                // removeEmptyPresentationRoles assigns before calling this method.
                if (hasChanges)
                {
                    for (RelationshipSet rs : genericLinkSets)
                    {
                        Collection<Relationship> list = rs.getChildren(rt);
                        for (Relationship rel : list)
                        {
                        	Object target = rel.toTarget();
                            if (target instanceof GenericLabel)
                            {
                                GenericLabel label = (GenericLabel) target;
                                String text = label.getInnerText();
                                if (text != null)
                                {
                                    if (text.contains("Separate") || text.contains("Separated"))
                                    {
                                        hasFootnote = true;
                                        return hasFootnote;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return hasFootnote;
    }

    /**
     * Prunes presentation roles marked "Separate" whose reported concepts are all shown in other
     * roles, then empties the calculation and definition sets of the same role.
     */
    private void removeEmptyPresentationRoles()
    {
        if (xbrlInstance == null)
            return; // 只有xbrl实例才进行处理。

        if (currentConcept == null)
        {
            return;
        }
        // genericLinkSets and hasChanges must be assigned here, before getOrCreateFootnoteLink is
        // called below.
        genericLinkSets = this.dts.getRelationshipSets(QNameConstants.genericLink);
        hasChanges = genericLinkSets != null && genericLinkSets.size() > 0;
        Collection<RelationshipSet> presentationRelationships = this.dts.getPresentationRelationships();
        List<RelationshipSet> footnotes = new ArrayList<RelationshipSet>();
        List<RelationshipSet> emptyRelations = new ArrayList<RelationshipSet>();

        // Each presentation set is classified by the Separate marker on its role. Unmarked roles
        // go to footnotes, which acts as the list of kept roles; marked roles become pruning
        // candidates unless they contain currentConcept.
        for (RelationshipSet rs : presentationRelationships)
        {
            String roleUri = rs.getRoleURI();
            if (getOrCreateFootnoteLink(roleUri) == false)
            {
                // 非空表roleUri
                footnotes.add(rs);
            }
            else
            {
                // 空表role
                if (rs.contains(this.currentConcept) == false)
                    emptyRelations.add(rs);
            }

        }
        Set<Object> targets = new HashSet<Object>();
        // 判断空表role是否属于空表。
        for (RelationshipSet rs : emptyRelations)
        {
            // The shared target set is cleared for each candidate; a role with no targets is
            // skipped and kept.
            targets.clear();
            rs.getAllTargets(targets);
            if (targets.size() == 0)
                continue; // 空的不处理
            boolean isEmptyRelation = true;
            // A candidate is pruned only when every target is a concept and each non-abstract
            // concept that has facts also appears in some kept role. For example, targets
            // {AbstractHeading, Revenue, Cost} with facts only for Revenue are pruned if Revenue
            // appears in a kept role, and kept otherwise; any non-concept target keeps the role.
            for (Object to : targets)
            {
                // 出现非concept节点时不处理。
                if (to instanceof XbrlConcept == false)
                {
                    isEmptyRelation = false;
                    break;
                }

                XbrlConcept concept = (XbrlConcept) to;
                if (concept.isAbstract())
                    continue;

                // Concepts with no reported facts do not prevent pruning.
                if (this.factsByConcept.containsKey(concept.getQName()) == false)
                    continue; // fact没有出现,不需要判断。

                // 在非空表role中寻找是否出现在fact列表中.
                boolean exists = false;
                FindIn: for (RelationshipSet fs : footnotes)
                {
                    if (fs.contains(to))
                    {
                        exists = true;
                        break FindIn;
                    }
                }
                if (exists == false)
                {
                    isEmptyRelation = false;
                    break;
                }
            }
            if (isEmptyRelation)
            {
                // Every relationship from each target is purged, which empties the presentation
                // set for this role.
                for (Object to : targets)
                {
                    rs.purgeRelationships(to);
                }

                String roleUri = rs.getRoleURI();
                this.fixBug("remove roleURI=\"" + roleUri + "\"", true);
                // Calculation and definition sets under the same role are emptied the same way,
                // reusing the target set after clearing it.
                Collection<RelationshipSet> calcRelations = findCalculationSets(roleUri); // 清除c:calculationArc
                for (RelationshipSet s : calcRelations)
                {
                    targets.clear();
                    s.getAllTargets(targets);
                    for (Object to : targets)
                    {
                        s.purgeRelationships(to);
                    }
                }
                Collection<RelationshipSet> defRelations = findDefinitionSets(roleUri); // 清除d:domainMember
                for (RelationshipSet s : defRelations)
                {
                    targets.clear();
                    s.getAllTargets(targets);
                    for (Object to : targets)
                    {
                        s.purgeRelationships(to);
                    }
                }
            }
        }
    }

    /**
     * Runs the whole cleaning pass in a fixed order; removeFacts and removeContexts are only
     * passed on to commonClear, which runs when the options enable it.
     */
    private void runCleaning(boolean removeFacts, boolean removeContexts)
    {
        prepareCleaning();
        fixConceptNames();
        fixFacts();
        fixContexts();
        fixUnits();
        fixPresentationRelationships();
        fixCalculationRelationships();
        fixDefinitionRelationships();
        fixLabelRelationships();
        bugFixDuplicateArc();
        fixArcRoles();
        fixRoleRefs();
        fixLocators();
        fixDuplicateConcepts();
        fixLinkbaseDocuments();
        // Relationship sets are rebuilt after the linkbase edits above so that
        // fixRelationshipTargets and the later steps work on the current arcs.
        rebuildRelationshipSet();
        fixRelationshipTargets();
        removeForeignFactAttributes();
        fixFootnotes();
        fixRoleDefinitions();
        if (getOptions().isCommonClear())
            commonClear(removeFacts, removeContexts);
        // An exception from any step in this block skips the remaining steps in it, but
        // finishCleaning and reportCleaning still run.
        try
        {
            fixNamespaceDeclarations();
            insertRoleRefs();
            moveUnitsBeforeFact();
            fixRoleTypeUsedOns();
            fixLinkbaseRefs();
            renumberArcOrders();
            removeVendorComments();
            fixSchemaReferences();
            removeDimensionAttributes();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finishCleaning();
        reportCleaning();
    }

    /**
     * In writable linkbases that declare the xbrldt namespace, the dimensional attributes usable,
     * closed, contextElement and targetRole are stripped from presentation arcs. The xbrldt
     * namespace declaration is removed only when the linkbase has a presentation link and no other
     * extended link, since definition links may still need it.
     */
    private void removeDimensionAttributes()
    {
        IXbrlDocument[] documents = this.dts.getDocuments();
        for (IXbrlDocument document : documents)
        {
            if (document.isReadOnly())
                continue;
            if (document.getContentType().contains(XbrlContentType.Linkbase) == false)
                continue;

            if (document instanceof XbrlDocument == false)
                continue;
            XbrlDocument doc = (XbrlDocument) document;
            if (doc.getDocumentElement() instanceof Linkbase == false)
                continue;
            Linkbase lb = (Linkbase) doc.getDocumentElement();
            // Linkbases with no prefix bound to the xbrldt namespace are skipped, so their arcs
            // keep any such attributes.
            String xbrldtPrefix = lb.getNamespacePrefix("http://xbrl.org/2005/xbrldt");
            if (StringUtils.isEmpty(xbrldtPrefix))
                continue;

            // containsOther is set by any extended link that is not a presentation link, and it
            // keeps the namespace declaration in place.
            boolean containsPre = false;
            boolean containsOther = false;
            for (XdmNode cur = lb.getFirstChild(); cur != null; cur = cur.getNextSibling())
            {
                if (cur.getNodeNature() == 2)
                {
                    if (cur.getNodeName().equals(QNameConstants.presentationLink))
                    {
                        containsPre = true;
                        // Only direct children of the presentation link are checked for arcs.
                        XdmNode arc = cur.getFirstChild();
                        while (arc != null)
                        {
                            if (arc.getNodeNature() == 2 && arc instanceof PresentationArc)
                            {
                                PresentationArc pre = (PresentationArc) arc;
                                pre.removeAttributeNode(QNameConstants.usable);
                                pre.removeAttributeNode(QNameConstants.closed);
                                pre.removeAttributeNode(QNameConstants.contextElement);
                                pre.removeAttributeNode(QNameConstants.targetRole);
                            }
                            arc = arc.getNextSibling();
                        }
                    }
                    else if (cur instanceof ExtendedLink)
                        containsOther = true;
                }
            }

            // 移除xbrldt名字空间声明。
            if (containsPre && !containsOther)
                lb.removeAttributeNode(xbrldtPrefix, "http://www.w3.org/2000/xmlns/");
        }
    }

    /**
     * Removes from each fact in factsByConcept every attribute whose namespace is neither the XBRL
     * instance namespace nor the xbrldi namespace, then removes the declarations of those
     * namespaces from the fact. Unqualified attributes such as contextRef are kept.
     */
    private void removeForeignFactAttributes()
    {
        if (this.xbrlInstance == null)
            return;

        try
        {
            ArrayList<String> list = new ArrayList<String>();
            Collection<List<Fact>> values = this.factsByConcept.values();
            for (List<Fact> facts : values)
            {
                for (Fact fact : facts)
                {
                    // The namespace list is kept per fact, so it is cleared before each one; it
                    // can hold a namespace twice when two attributes share it.
                    list.clear();
                    Node[] attributes = fact.getAttributes();
                    for (Node node : attributes)
                    {
                    	QName name = node.getNodeName();
                        String namespaceURI = name.getNamespaceURI();
                        if (StringUtils.isEmpty(namespaceURI))
                            continue;

                        // 删除既不属于实例名字空间也不属于维度名字空间的属性。
                        if (namespaceURI.equals("http://www.xbrl.org/2003/instance") == false)
                        {
                            if ((namespaceURI.equals("http://xbrl.org/2006/xbrldi")))
                                continue; // dimension属性.
                            fact.removeAttributeNode(name);
                            _hasBugFixed = true;
                            list.add(namespaceURI);
                        }
                    }
                    // Namespace declarations are dropped only after the attributes using them are
                    // gone; when no prefix is found for a namespace, nothing is removed for it.
                    if (list.size() > 0)
                    {
                        for (String uri : list)
                        {
                            String prefix = fact.getNamespacePrefix(uri);
                            if (StringUtils.isEmpty(prefix) == false)
                                fact.removeAttributeNode(prefix, "http://www.w3.org/2000/xmlns/");
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and ends the pass for all remaining facts.
            LogWatch.error("remove metaInfo: " + e.getMessage());
        }
    }

    /**
     * Replaces a fact whose local name contains "The" with a fact of the concept named after
     * removing every "The", when that concept exists in the same namespace. For example,
     * "TheAssets" becomes "Assets" and "TheOtherTheIncome" becomes "OtherIncome". Returns true
     * only when the replacement happened.
     */
    private boolean fixFactLocalName(Fact fact)
    {
        String localName = fact.getLocalName();
        if (localName.contains("The"))
        {
            String conceptName = localName.replace("The", "");
            XbrlConcept concept = this.dts.getConcept(conceptName, fact.getNamespaceURI());
            if (concept != null)
            {
                // The new fact takes the old one's content through copyTo and is inserted before
                // it, so it keeps the old fact's position among its siblings once the old fact is
                // removed.
                Fact newFact = this.xbrlInstance.createFact(concept.getQName());
                fact.copyTo(newFact);
                fact.getParent().insertBefore(newFact, fact);
                fact.getParent().removeChild(fact);
                this.fixBug("change fact: " + localName + " --> " + conceptName);
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves dimension and member names in a context's scenario and segment by dropping every
     * "The" from the local name and looking the concept up in the same namespace. Returns false as
     * soon as one name cannot be resolved or an explicit member has no content; names already
     * rewritten before that point stay changed.
     */
    private boolean fixContextMissingConcepts(Context context)
    {
        boolean valid = true;
        Scenario scenario = context.getScenario();
        Segment segment = context.getSegment();
        boolean contextChanged = false;
        try
        {
            OpenContextComponent[] compoments = new OpenContextComponent[] { scenario, segment };
            for (OpenContextComponent comp : compoments)
            {
                if (comp == null)
                    continue;

                for (XdmNode node = comp.getFirstChild(); node != null; node = node.getNextSibling())
                {
                    if (node instanceof MemberElement == false)
                        continue;

                    MemberElement me = (MemberElement) node;
                    QName axisQName = me.getDimension();
                    // A dimension is rewritten only when no concept exists for its current name;
                    // for example, an unresolved "TheSegmentAxis" becomes "SegmentAxis" if that
                    // concept exists.
                    if (this.dts.getConcept(axisQName) == null)
                    {
                        String conceptName = axisQName.getLocalPart().replace("The", "");
                        XbrlConcept concept = this.dts.getConcept(conceptName, axisQName.getNamespaceURI());
                        if (concept == null)
                            return false;
                        me.setDimension(concept.getQName());

                        this.fixBug("change axis: " + axisQName.getLocalPart() + " --> " + conceptName);
                        contextChanged = true;
                    }
                    // Typed members have their dimension checked above, but their content is not
                    // examined.
                    if (node instanceof ExplicitMember == false)
                        continue;

                    // 无法处理TypeMember。
                    ExplicitMember em = (ExplicitMember) node;
                    QName memberQName = em.getDimensionContent();
                    // An explicit member without content makes the context count as invalid.
                    if (memberQName == null)
                        return false;
                    if (this.dts.getConcept(memberQName) == null)
                    {
                        String conceptName = memberQName.getLocalPart().replace("The", "");
                        XbrlConcept concept = this.dts.getConcept(conceptName, memberQName.getNamespaceURI());
                        if (concept == null)
                            return false;
                        em.setDimensionContent(concept.getQName());

                        this.fixBug("change member: " + memberQName.getLocalPart() + " --> " + conceptName);
                        contextChanged = true;
                    }
                }
            }
        }
        catch (Exception e)
        {
            LogWatch.error("fixContextAxisMemberMissingConcept: " + e.getMessage());
        }
        finally
        {
            // process runs on every exit, including the early returns, so the context is
            // reprocessed after any partial change.
            context.process(this.getProcessContext());
        }
        // A caught exception is only logged, and the method then still returns true.
        if (contextChanged)
            this.fixBug("context: " + context.getId());
        return valid;
    }
}
