package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.GenericLabel;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.Scenario;
import net.obsavex.xbrl.core.Segment;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import org.apache.commons.lang3.StringUtils;
import system.lang.BigDecimalConstants;
import system.lang.MutableInteger;
import system.qizx.api.Node;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

public class CasCleaner extends Cleaner {
    private HashSet<QName> qnameSet;
    private Map<QName, List<QName>> childQNames;
    private Map<QName, List<Fact>> factsByConcept;

    private static class RoleUriComparator implements Comparator {
        public int compareRoleURIs(RelationshipSet arg0,
                                   RelationshipSet arg1) {
            return arg0.getRoleURI().compareTo(arg1.getRoleURI());
        }

        @Override
        public int compare(Object o1, Object o2) {
            return compareRoleURIs((RelationshipSet) o1, (RelationshipSet) o2);
        }
    }

    private Set<Object> visitedObjects;
    private Map<QName, XbrlConcept> conceptsByQName;
    private Collection<RelationshipSet> presentationRelationships;
    private Collection<RelationshipSet> otherRelationshipSets;
    private Collection<RelationshipSet> definitionSets;
    private boolean changed;
    private XbrlConcept concept;
    private XbrlConcept currentConcept;
    private Collection<String> collectedNames = new HashSet<>();
    private TaxonomySet taxonomySet;
    private Map<ExtendedLink, String> stringsByExtendedLink;

    // 删除角色单独类型
    private void purgeEmptyDimensionRoles() {
        if (xbrlInstance == null) {
            return;
        }
        if (concept == null) {
            return;
        }
        if (currentConcept == null) {
            return;
        }
        QName currentConceptName = currentConcept.getQName();
        QName conceptName = concept.getQName();
        genericLinkRS = dts.getRelationshipSets(QNameConstants.genericLink);
        // changed is reused as a flag meaning generic-link relationship sets exist; isSeparateRole
        // only searches generic labels when it is true, so this must be set before the loop below
        // calls isSeparateRole.
        changed = (genericLinkRS != null && genericLinkRS.size() > 0);
        Collection list = dts.getPresentationRelationships();
        List<RelationshipSet> otherSets = new ArrayList<>();
        List<RelationshipSet> filteredSets = new ArrayList<>();
        Iterator it = list.iterator();
        while (it.hasNext()) {
            RelationshipSet s = (RelationshipSet) it.next();
            // Only presentation sets whose role is marked "Separate" and which contain the concept
            // are candidates for removal; all others go to otherSets and are used later to decide
            // whether a target is still referenced elsewhere.
            if (!isSeparateRole(s.getRoleURI())) {
                otherSets.add(s);
            } else {
                if (s.contains(concept)) {
                    filteredSets.add(s);
                } else {
                    otherSets.add(s);
                }
            }
        }
        HashSet<Object> temp = new HashSet<>();
        for (RelationshipSet set1 : filteredSets) {
            temp.clear();
            set1.getAllTargets(temp);
            if (temp.size() == 0) {
                continue;
            }
            // A candidate set is treated as an empty axis only if every non-abstract target has no
            // fact dimensioned by currentConcept with concept as member, and every such target
            // also appears in some other presentation set. One target that fails either test keeps
            // the whole set.
            boolean emptyAxis = true;
            for (Object obj : temp) {
                // A target that is not a concept, such as a label or resource, keeps the set.
                if (!(obj instanceof XbrlConcept)) {
                    emptyAxis = false;
                    break;
                }
                XbrlConcept itemAxis = (XbrlConcept) obj;
                if (itemAxis.isAbstract()) {
                    //这种类型不要求
                    continue;
                }
                List<Fact> facts = factsByConcept.get(itemAxis.getQName());
                // A concept with no facts does not stop removal, so a set holding only abstract or
                // fact-less concepts is purged.
                if (facts == null || facts.size() == 0) {
                    continue;
                }
                for (Fact fact : facts) {
                    Context context = fact.getContext();
                    if (context == null) {
                        continue;
                    }
                    MemberElement me = context.getDimensionValue(currentConceptName);
                    if (me != null) {
                        if (conceptName.equals(me.getDimensionContent())) {
                            emptyAxis = false;
                            break;
                        }
                    }
                }
                // A target with no matching fact is only removable if another presentation set
                // still holds it; otherwise purging would leave the concept in no presentation
                // tree.
                if (emptyAxis) {
                    emptyAxis = false;
                    for (RelationshipSet set2 : otherSets) {
                        if (set2.contains(obj)) {
                            emptyAxis = true;
                            break;
                        }
                    }
                }
                if (!emptyAxis) {
                    break;
                }
            }

            if (emptyAxis) {
                // 删除空的Axis
                set1.purgeOrProhibitTargets(temp);
                String roleUri = set1.getRoleURI();
                fixBug("remove roleURI=\"" + roleUri + "\"", true);
                // Sets found by role URI for the removed role are emptied too, tertiary before
                // secondary, so no linked role keeps arcs into the removed structure.
                Collection<RelationshipSet> list3 = findTertiaryRoleSets(roleUri);
                for (RelationshipSet set3 : list3) {
                    // temp is reused and cleared before each set, so targets from set1 never leak
                    // into the next purge.
                    temp.clear();
                    set3.getAllTargets(temp);
                    for (Object obj : temp) {
                        set3.purgeOrProhibitTarget(obj);
                    }
                }

                Collection<RelationshipSet> list2 = findSecondaryRoleSets(roleUri);
                for (RelationshipSet set3 : list2) {
                    temp.clear();
                    set3.getAllTargets(temp);
                    for (Object obj : temp) {
                        set3.purgeOrProhibitTarget(obj);
                    }
                }
            }
        }
    }

    // 执行各种修复操作
    private void runAllFixes(boolean partAClean, boolean partBClean) {
        // The order is deliberate: namespace, locator and arc repairs run before the relationship
        // sets are pruned, rebuilt and checked for dimension defaults, because those later steps
        // read the repaired DTS.
        fixIfrsSchemaNamespace();
        bugFixDuplicateRoleTypeId();
        removeDefaultDimensionMembers();
        fixFactNamespaces();
        fixIfrsNamespacePrefix();
        fixFactDecimals();
        cleanFootnoteLinks();
        addXbrldiSchemaLocation();
        fixLocators();
        fixArcMissingEnds();
        repairDefinitions();
        removeEmptyDefinitionLinks();
        purgeAllOrphanRoots();
        fixClosedDefinitionArcs();

        bugFixDuplicateArc();

        fixLabelRelationships();
        repairRoleTypes();
        pruneAllRelationshipSets();
        loadDimensionState();
        fixAxisDefaults();
        removeRemovedRoleTypes();
        rebuildRelationshipSet();
        fixRoleRefs();
        removeVendorMetaAttributes();
        removeDuplicateContexts();
        cleanUnits();
        dedupLabelTargets();

        // 清除公共扩展内容
        if (getOptions().isCommonClear()) {
            CleaningState state = getCleaningState();
            try {
                state.setActive(true);
                cleanSchema(partAClean, partBClean);
            } finally {
                state.setActive(false);
            }
        }
        // An exception in any of these fixes is printed and the remaining fixes in this block are
        // skipped; repairRoleTypes and the instance fixes below still run.
        try {
            applyLinkbaseFixes();
            insertRoleRefs();
            insertUnitsBeforeFacts();
            syncRoleTypeUsedOns();
            applyReferenceFixes();
            applySchemaFixes();
            removeVendorComments();
            applyArcFixes();
            stripDimensionArcAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // repairRoleTypes runs a second time because the linkbase and schema fixes above can add
        // or move role references.
        repairRoleTypes();
        applyInstanceFixes();
        removeInvalidRelationshipSets();
        purgeUnusedLabelRoles();

        // Unused role types and concepts are removed only for part A and only when an instance
        // exists, since usage is judged from the instance's facts.
        if (partAClean) {
            if (xbrlInstance != null) {
                removeUnusedRoleTypes();
                removeUnusedRoleTypesFromSchemas();
                removeUnusedConcepts();
            }
        }
    }

    static class ConceptLink {
        XbrlConcept toConcept;
        RelationshipSet relationshipSet;
        RelationshipSet secondRelationshipSet;
        XbrlConcept fromConcept;
        Relationship firstRelationship;
        Relationship secondRelationship;
        ExtendedLinkSummary summary;

        @Override
        public String toString() {
            return fromConcept + " ->" + toConcept;
        }

        /**
         * The hash uses only toConcept, while equals needs the same fromConcept and toConcept by
         * identity. Links that share a target fall into one bucket and are still told apart by
         * equals.
         */
        @Override
        public int hashCode() {
            return toConcept.getQName().hashCode();
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof ConceptLink) {
                ConceptLink other = (ConceptLink) obj;
                if (other.fromConcept == fromConcept
                        && other.toConcept == toConcept) {
                    return true;
                }
            }
            return false;
        }

        ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept,
                    RelationshipSet relationshipSet) {
            this.fromConcept = fromConcept;
            this.toConcept = toConcept;
            this.relationshipSet = relationshipSet;
        }
    }

    private static class ConceptInfo {
        final XbrlConcept concept;
        Set<Object> objects = new HashSet<Object>();
        MutableInteger counter = new MutableInteger();
        Set<XbrlConcept> relatedConcepts = new HashSet<XbrlConcept>();
        Set<XbrlConcept> children = new HashSet<XbrlConcept>();
        Set<XbrlConcept> visitedConcepts = new HashSet<XbrlConcept>();
        Set<XbrlConcept> pendingConcepts = new HashSet<XbrlConcept>();

        ConceptInfo(XbrlConcept concept) {
            this.concept = concept;
        }
    }

    private Collection<RelationshipSet> cachedRelationshipSets = null;

    private List<XbrlConcept> concepts;

    /**
     * This comparator instance is shared by all cleaners, because the field is static and final.
     */
    private static final Cleaner.RoleURIComparator emptyCache = new Cleaner.RoleURIComparator();
    private CleaningState cache;


    static class LinkbaseInfo {
        private String baseURI;
        private LinkbaseRef linkbaseRef;
        private Linkbase linkbase;
        public boolean changed;
    }

    /**
     * A decimal step of one tenth, kept as a constant so the value is built only once.
     */
    static final BigDecimal TENTH = new BigDecimal("0.1");
    private Map<Context, ContextKey> contextKeys;


    private void fixArcOrders(RelationshipSet relationshipSet) {
        for (Object obj : relationshipSet.getFromTargets()) {
            // Parents whose arcs are all read-only are skipped, since their orders cannot be
            // changed.
            List<Relationship> list = (List<Relationship>) (List) relationshipSet.getChildren(obj);
            if (list.size() == 0) {
                continue;
            }
            boolean readOnly = true;
            boolean notsingle = true;
            BigDecimal maxOrder = BigDecimal.ZERO;
            for (Relationship r : list) {
                if (!r.isReadOnly()) {
                    readOnly = false;
                }
                // maxOrder is the highest order among non-optional arcs, starting at zero.
                // Optional arcs are numbered after it.
                if (!r.isOptional() && r.arc().getOrder().compareTo(maxOrder) > 0) {
                    maxOrder = r.arc().getOrder();
                }
                if (r.isOptional()) {
                    // An optional arc that is read-only, or that stands for several arcs, makes
                    // renumbering by appending impossible, so every child is renumbered by
                    // assignArcOrders.
                    if (r.isReadOnly() || !r.isSingle()) {
                        notsingle = false;
                        break;
                    }
                }
            }
            if (readOnly) {
                continue;
            }
            if (!notsingle) {
                assignArcOrders(relationshipSet, list);
                continue;
            }

            // place the effective children after the highest non-optional order
            List<Relationship> optional = (List<Relationship>) (List) relationshipSet.getEffectiveChildren(obj);
            if (optional.size() == 0) {
                continue;
            }
            // Optional children get whole numbers after the ceiling of the highest order. For
            // example, a maximum of 2.5 gives 4.0, then 5.0, and so on.
            int order = (int) Math.ceil(maxOrder.doubleValue());
            for (Relationship r : optional) {
                order++;
                double dValue = order;
                if (r.isSingle()) {
                    r.arc().setOrder(BigDecimalConstants.valueOf(Double.toString(dValue)));
                } else {
                    // A relationship that groups several arcs gets the same order on each of them.
                    for (Relationship relationship : r.toArray()) {
                        relationship.arc().setOrder(BigDecimalConstants.valueOf(Double.toString(dValue)));
                    }
                }
            }
        }
    }

    private boolean isSeparateRole(String roleURI) {
        RoleType[] array = dts.getRoleTypes().get(roleURI);
        if (array != null) {
            for (RoleType rt : array) {
                String description = rt.getDefinitionText();
                // Any "Separated" text also contains "Separate", so the first test alone decides
                // the match.
                if (description != null
                        && (description.contains("Separate") || description.contains("Separated"))) {
                    return true;
                }
                // Generic labels on the role type are searched only when generic-link sets were
                // found; otherwise genericLinkRS may be stale or null.
                if (!changed) {
                    continue;
                }

                List<Relationship> relationships;
                for (Iterator<RelationshipSet> iterator = genericLinkRS.iterator(); iterator.hasNext(); ) {
                    RelationshipSet genericRS = iterator.next();
                    relationships = (List<Relationship>) (List) genericRS.getEffectiveChildren(rt);
                    for (Relationship r : relationships) {
                        if (r.toTarget() instanceof GenericLabel) {
                            GenericLabel genericLabel = (GenericLabel) r.toTarget();
                            String text = genericLabel.getInnerText();
                            if (text != null) {
                                if (text.contains("Separate") || text.contains("Separated")) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    static class QNameRelationshipKey {
        private QName name;
        private RelationshipSet relationshipSet;
        private int hash;

        public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
            super();
            this.name = name;
            this.relationshipSet = relationshipSet;
        }

        @Override
        public int hashCode() {
            // The hash is computed once and cached, with zero meaning "not yet computed". A real
            // hash of zero is recomputed on every call, which is harmless.
            if (hash == 0) {
                hash = name.hashCode() * 31 + relationshipSet.hashCode();
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof QNameRelationshipKey) {
                QNameRelationshipKey other = (QNameRelationshipKey) obj;
                if (other.name.equals(this.name)) {
                    // The relationship set is compared by identity, while the QName is compared by
                    // equals.
                    return other.relationshipSet == relationshipSet;
                }
            }
            return false;
        }
    }

    private static class ContextKey {
        private int hash;
        private Context context;

        public ContextKey(Context context) {
            this.context = context;
            // The hash is taken once, when the key is built. A context changed after that point
            // would leave the key in the wrong bucket of contextKeys.
            hash = context.computeHashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            ContextKey other = obj instanceof ContextKey ? (ContextKey) obj : null;
            if (other == null) {
                return false;
            }
            if (other.context == context) {
                return true;
            }
            // Contexts that are different objects but XDT-equal count as the same key, which lets
            // duplicate contexts be detected.
            return context.XdtEqual(other.context);
        }
    }

    private Map<FactKey, Object> cacheByKey = new HashMap<FactKey, Object>();

    static class LabelKey {
        int hash;
        private String role;
        private String lang;

        public String getLang() {
            return lang;
        }

        public void setLang(String lang) {
            // A null value is stored as an empty string, so hashCode and equals never see null
            // once both setters have run. Each setter resets the cached hash.
            this.lang = lang != null ? lang : "";
            hash = 0;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role != null ? role : "";
            hash = 0;
        }

        @Override
        public int hashCode() {
            if (hash == 0) {
                hash = getRole().hashCode() + getLang().hashCode() * 17;
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof LabelKey) {
                LabelKey other = (LabelKey) obj;
                if (role.equals(other.role) && lang.equals(other.lang)) {
                    return true;
                }
                return false;
            }
            return false;
        }
    }

    // a concept keeps only the first label per role and language
    private void removeDuplicateLabels() {
        Collection labelRelationships = dts.getLabelRelationships();
        Set<LabelKey> seenKeys = new HashSet<>();
        Map<Label, RelationshipSet> duplicates = null;
        for (RelationshipSet labelSet : (Collection<RelationshipSet>) labelRelationships) {
            for (Object target : labelSet.getFromTargets()) {
                if (target instanceof XbrlConcept) {
                    XbrlConcept concept = (XbrlConcept) target;
                    // Duplicates are counted per concept within one label set; the same role and
                    // language across different sets are not duplicates.
                    seenKeys.clear();
                    for (Relationship relationship : (List<Relationship>) (List) labelSet.getEffectiveChildren(concept)) {
                        if (relationship.toTarget() instanceof Label) {
                            Label label = (Label) relationship.toTarget();
                            String role = label.getRole();
                            LabelKey key = new LabelKey();
                            key.setRole(role);
                            key.setLang(label.getLang());
                            if (seenKeys.contains(key)) {
                                if (duplicates == null) {
                                    duplicates = new HashMap<>();
                                }
                                // Duplicates are first collected in a map and purged only after
                                // the loop, so the sets are not changed while being iterated. A
                                // label found more than once is recorded only once.
                                duplicates.put(label, labelSet);
                                continue;
                            }
                            seenKeys.add(key);
                        }
                    }
                }
            }
        }
        if (duplicates != null && duplicates.size() > 0) {
            try {
                for (Map.Entry<Label, RelationshipSet> entry : duplicates.entrySet()) {
                    entry.getValue().purgeOrProhibitTarget(entry.getKey(), false);
                    changedRelationshipSets.add(entry.getValue());
                    _hasBugFixed = true;
                }
                // The relationship set is rebuilt once, after all purges, rather than after each
                // one.
                rebuildRelationshipSet();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    // removes orphan labels and labels whose role no presentation arc prefers
    private void purgeUnusedLabelRoles() {
        Map<XbrlConcept, List<String>> rolesByConcept = new HashMap<>();
        Collection labelRelationships = dts.getLabelRelationships();
        for (RelationshipSet set : (Collection<RelationshipSet>) labelRelationships) {
            List rootNodes = set.getRootNodes();
            // The loop runs backwards so that removing a target cannot shift roots that have not
            // been visited yet. Only labels with no arcs that still have a parent node are
            // detached.
            for (int index = rootNodes.size() - 1; index > -1; index--) {
                Object node = rootNodes.get(index);
                if (!set.hasParent(node) && !set.hasChildren(node) && node instanceof Label) {
                    Label label = (Label) node;
                    if (label.getParent() != null) {
                        label.getParent().removeChild(label);
                        set.removeTarget(node, true);
                    }
                }
            }
            for (Object target : set.getFromTargets()) {
                if (target instanceof XbrlConcept) {
                    XbrlConcept concept = (XbrlConcept) target;
                    List<String> roles = null;
                    for (Relationship relationship : (List<Relationship>) (List) set.getEffectiveChildren(concept)) {
                        if (relationship.toTarget() instanceof Label) {
                            String role = ((Label) relationship.toTarget()).getRole();
                            // The standard label role is never a candidate for removal; only other
                            // roles are collected.
                            if (!"http://www.xbrl.org/2003/role/label".equals(role)) {
                                if (roles == null) {
                                    roles = rolesByConcept.get(concept);
                                }
                                if (roles == null) {
                                    roles = new ArrayList<>();
                                    rolesByConcept.put(concept, roles);
                                }
                                if (!roles.contains(role)) {
                                    roles.add(role);
                                }
                            }
                        }
                    }
                }
            }
        }
        presentationRelationships = dts.getPresentationRelationships();
        for (Map.Entry<XbrlConcept, List<String>> entry : rolesByConcept.entrySet()) {
            XbrlConcept concept = entry.getKey();
            List<String> roles = entry.getValue();
            for (RelationshipSet presentationSet : presentationRelationships) {
                for (Relationship relationship : (Collection<Relationship>) (Collection) presentationSet.getParents(concept)) {
                    if (relationship.arc() instanceof PresentationArc) {
                        String preferredLabel = ((PresentationArc) relationship.arc()).getPreferredLabel();
                        if (!StringUtils.isEmpty(preferredLabel)
                                && !"http://www.xbrl.org/2003/role/label".equals(preferredLabel)) {
                            // A role stays in use if any presentation arc into the concept names
                            // it as its preferred label. Whatever remains in the list is purged
                            // below.
                            roles.remove(preferredLabel);
                        }
                    }
                }
            }
            if (roles.size() > 0) {
                for (String role : roles) {
                    for (RelationshipSet set : (Collection<RelationshipSet>) labelRelationships) {
                        // The children are copied first because purging changes the set's child
                        // list. Labels in read-only documents are left alone.
                        for (Relationship relationship : new ArrayList<Relationship>(
                                (List<Relationship>) (List) set.getEffectiveChildren(concept))) {
                            if (relationship.toTarget() instanceof Label) {
                                Label label = (Label) relationship.toTarget();
                                if (role.equals(label.getRole()) && !label.getOwnerDocument().isReadOnly()) {
                                    set.purgeOrProhibitTarget(label);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // drops the xbrldt attributes from presentation arcs and then the xbrldt namespace declaration
    private void stripDimensionArcAttributes() {
        IXbrlDocument[] documents = dts.getDocuments();
        for (IXbrlDocument document : documents) {
            if (!document.isReadOnly() && document.getContentType().contains(XbrlContentType.Linkbase)
                    && document instanceof XbrlDocument) {
                XbrlDocument xbrlDocument = (XbrlDocument) document;
                if (xbrlDocument.getDocumentElement() instanceof Linkbase) {
                    Linkbase linkbase = (Linkbase) xbrlDocument.getDocumentElement();
                    String namespacePrefix = linkbase.getNamespacePrefix("http://xbrl.org/2005/xbrldt");
                    if (!StringUtils.isEmpty(namespacePrefix)) {
                        boolean hasPresentationLink = false;
                        for (XdmNode link = linkbase.getFirstChild(); link != null; link = link.getNextSibling()) {
                            // Node nature 2 is taken as an element node, which is how links and
                            // arcs are picked out from text and comments.
                            if (link.getNodeNature() == 2
                                    && link.getNodeName().equals(QNameConstants.presentationLink)) {
                                hasPresentationLink = true;
                                for (XdmNode child = link.getFirstChild(); child != null; child = child.getNextSibling()) {
                                    if (child.getNodeNature() == 2 && child instanceof PresentationArc) {
                                        PresentationArc arc = (PresentationArc) child;
                                        arc.removeAttributeNode(QNameConstants.usable);
                                        arc.removeAttributeNode(QNameConstants.closed);
                                        arc.removeAttributeNode(QNameConstants.contextElement);
                                        arc.removeAttributeNode(QNameConstants.targetRole);
                                    }
                                }
                            }
                        }
                        // The xbrldt prefix declaration is dropped only when a presentation link
                        // was found; a linkbase with no presentation link keeps the namespace.
                        if (hasPresentationLink) {
                            linkbase.removeAttributeNode(namespacePrefix, "http://www.w3.org/2000/xmlns/");
                        }
                    }
                }
            }
        }
    }

    // removes the vendor namespace attributes from the instance root and its facts
    private void removeVendorMetaAttributes() {
        if (xbrlInstance == null) {
            return;
        }
        try {
            for (Node attribute : xbrlInstance.getAttributes()) {
                QName nodeName = attribute.getNodeName();
                String namespaceURI = nodeName.getNamespaceURI();
                if (!StringUtils.isEmpty(namespaceURI) && "http://metadata.example/xbrl".equals(namespaceURI)) {
                    xbrlInstance.removeAttributeNode(nodeName);
                    _hasBugFixed = true;
                }
            }
            List<String> removedNamespaces = new ArrayList<>();
            // Only facts in factsByConcept are visited, so a fact not indexed there keeps its
            // vendor attributes.
            for (List<Fact> facts : factsByConcept.values()) {
                for (Fact fact : facts) {
                    removedNamespaces.clear();
                    for (Node attribute : fact.getAttributes()) {
                        QName nodeName = attribute.getNodeName();
                        String namespaceURI = nodeName.getNamespaceURI();
                        if (!StringUtils.isEmpty(namespaceURI) && "http://metadata.example/xbrl".equals(namespaceURI)) {
                            fact.removeAttributeNode(nodeName);
                            _hasBugFixed = true;
                            removedNamespaces.add(namespaceURI);
                        }
                    }
                    if (removedNamespaces.size() > 0) {
                        // The namespace declaration on the fact is removed only after its
                        // attributes are gone, so the prefix is no longer referenced by anything
                        // on the fact.
                        for (String namespace : removedNamespaces) {
                            String namespacePrefix = fact.getNamespacePrefix(namespace);
                            if (!StringUtils.isEmpty(namespacePrefix)) {
                                fact.removeAttributeNode(namespacePrefix, "http://www.w3.org/2000/xmlns/");
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWatch.error("remove metaInfo: " + e.getMessage());
        }
    }

    // replaces a fact whose name carries "The" by a fact of the concept named without it
    private boolean fixFactMissingConcept(Fact fact) {
        String localName = fact.getLocalName();
        // Every "The" in the name is removed. For example, "TheTotalTheAssets" becomes
        // "TotalAssets". The fact is only replaced when a concept with that name exists in the
        // same namespace.
        if (localName.contains("The")) {
            String fixedName = localName.replace("The", "");
            XbrlConcept concept = dts.getConcept(fixedName, fact.getNamespaceURI());
            if (concept != null) {
                Fact newFact = xbrlInstance.createFact(concept.getQName());
                fact.copyTo(newFact);
                // The new fact is inserted before the old one is removed, so it keeps the old
                // fact's position among its siblings.
                fact.getParent().insertBefore(newFact, fact);
                fact.getParent().removeChild(fact);
                fixBug("change fact: " + localName + " --> " + fixedName);
                return true;
            }
        }
        return false;
    }

    // points axes and members without a concept to the concept named without "The"
    private boolean fixContextAxisMemberMissingConcept(Context context) {
        Scenario scenario = context.getScenario();
        Segment segment = context.getSegment();
        boolean result = true;
        boolean fixed = false;
        try {
            for (OpenContextComponent component : new OpenContextComponent[]{scenario, segment}) {
                if (component != null) {
                    for (XdmNode child = component.getFirstChild(); child != null; child = child.getNextSibling()) {
                        if (child instanceof MemberElement) {
                            MemberElement element = (MemberElement) child;
                            QName dimension = element.getDimension();
                            if (dts.getConcept(dimension) == null) {
                                String fixedName = dimension.getLocalPart().replace("The", "");
                                XbrlConcept concept = dts.getConcept(fixedName, dimension.getNamespaceURI());
                                // The method returns false at the first axis or member that cannot
                                // be resolved. Earlier changes stay in place, and finally still
                                // reprocesses the context.
                                if (concept == null) {
                                    return false;
                                }
                                element.setDimension(concept.getQName());
                                fixBug("change axis: " + dimension.getLocalPart() + " --> " + fixedName);
                                fixed = true;
                            }
                            if (element instanceof ExplicitMember) {
                                ExplicitMember member = (ExplicitMember) element;
                                QName dimensionContent = member.getDimensionContent();
                                // An explicit member with no content cannot be resolved, so the
                                // context counts as not fixed.
                                if (dimensionContent == null) {
                                    return false;
                                }
                                if (dts.getConcept(dimensionContent) == null) {
                                    String fixedName = dimensionContent.getLocalPart().replace("The", "");
                                    XbrlConcept concept = dts.getConcept(fixedName, dimensionContent.getNamespaceURI());
                                    if (concept == null) {
                                        return false;
                                    }
                                    member.setDimensionContent(concept.getQName());
                                    fixBug("change member: " + dimensionContent.getLocalPart() + " --> " + fixedName);
                                    fixed = true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LogWatch.error("fixContextAxisMemberMissingConcept: " + e.getMessage());
        } finally {
            // The context is reprocessed on every exit, including early returns and exceptions, so
            // its cached dimension data matches any change made.
            context.process(getProcessContext());
        }
        if (fixed) {
            fixBug("context: " + context.getId());
        }
        return result;
    }
}
