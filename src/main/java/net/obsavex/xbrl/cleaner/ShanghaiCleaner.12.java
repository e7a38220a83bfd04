/*
 * Prunes relationship sets of a loaded DTS so that only concepts still in use keep their arcs. In
 * byInstance mode a concept counts as used when factsByConcept, dimensionDefaults or
 * dimensionNames hold its QName; otherwise it counts as used when seenObjects contains it.
 * pruneUnreferencedConcepts finds unreachable concepts for a role, purges them from matching sets
 * and passes each set to cleanDefinitionSet. cleanDefinitionSet drops unused hypercube members and
 * primary items, then dimensions, hypercubes and parent items left without children.
 * pruneUnusedRoleTypes rebuilds the relationship sets before it drops role types that nothing
 * still uses.
 */
package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtCompiledMember;
import net.obsavex.xbrl.core.dimension.XdtComponent;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import net.obsavex.xbrl.core.dimension.XdtDimension;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

public class ShanghaiCleaner extends Cleaner
{
    /**
     * QNames that pruneUnreferencedConcepts never purges, also passed to reachesTargetConcept on
     * each reachability check.
     */
    private HashSet<QName> pendingNames;
    /**
     * Only key presence matters here: an unreachable concept whose QName is a key is recorded in
     * conceptsByName instead of being purged.
     */
    private Map<QName, List<QName>> alternatives;
    /**
     * A key marks a dimension or domain member as kept in byInstance mode; in
     * pruneUnreferencedConcepts the listed QNames are checked with isDimensionUsed, and any hit
     * keeps the key's concept.
     */
    private Map<QName, List<QName>> dimensionDefaults;
    /**
     * Presence of a concept's QName as a key is the byInstance test for having facts; the lists
     * themselves are not read in this class.
     */
    private Map<QName, List<Fact>> factsByConcept;
    /**
     * Holds concept objects, not QNames; membership is the keep test when byInstance is false.
     */
    private Set<Object> seenObjects;
    /**
     * QNames that keep a dimension member or domain member in byInstance mode, alongside the
     * dimensionDefaults keys.
     */
    private HashSet<QName> dimensionNames;
    /**
     * Created on first use; maps each unreachable concept that has alternatives to its concept
     * object, in place of purging it.
     */
    private Map<QName, XbrlConcept> conceptsByName;
    /**
     * Searched by findPresentationSets for sets whose role URI pairs with a given role.
     */
    private Collection<RelationshipSet> presentationSets;
    /**
     * Searched by findDefinitionSets for sets whose role URI pairs with a given role.
     */
    private Collection<RelationshipSet> calculationRelationships;
    /**
     * Searched by findCalculationSets for sets whose role URI pairs with a given role.
     */
    private Collection<RelationshipSet> definitionSets;
    /**
     * Loaded from the DTS generic links on the first role-type removal and reused for later
     * removals.
     */
    private Collection<RelationshipSet> genericLinkSets;
    private XbrlConcept currentConcept;
    
    /**
     * Treats two role URIs as a pair when their lengths differ by at most one and one is a prefix
     * of the other, so a URI matches itself and any URI one character longer that begins with it.
     * Example: lengths 20 and 21, with the shorter a prefix, give true; lengths 20 and 22 give
     * false before any prefix test. The test is symmetric in its arguments.
     */
    public static final boolean isPairURI(final String thisURI, final String roleURI) {
        if (Math.abs(thisURI.length() - roleURI.length()) <= 1) {
            if (thisURI.equals(roleURI) || thisURI.startsWith(roleURI) || roleURI.startsWith(thisURI)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Returns a new list, possibly empty, of presentation sets whose role URI pairs with thisURI
     * under isPairURI.
     */
    private List<RelationshipSet> findPresentationSets(final String thisURI) {
        final ArrayList<RelationshipSet> list = new ArrayList<RelationshipSet>();
        for (final RelationshipSet item : this.presentationSets) {
            if (isPairURI(thisURI, item.getRoleURI())) {
                list.add(item);
            }
        }
        return list;
    }
    
    /**
     * Filters calculationRelationships by isPairURI against thisURI and returns the matches in
     * iteration order; pruneDefinitionTargets works on this result.
     */
    private List<RelationshipSet> findDefinitionSets(final String thisURI) {
        final ArrayList<RelationshipSet> list = new ArrayList<RelationshipSet>();
        for (final RelationshipSet item : this.calculationRelationships) {
            if (isPairURI(thisURI, item.getRoleURI())) {
                list.add(item);
            }
        }
        return list;
    }
    
    /**
     * Filters definitionSets by isPairURI against thisURI; pruneUnreferencedConcepts uses the
     * result as its second reachability scope.
     */
    private List<RelationshipSet> findCalculationSets(final String thisURI) {
        final ArrayList<RelationshipSet> list = new ArrayList<RelationshipSet>();
        for (final RelationshipSet item : this.definitionSets) {
            if (isPairURI(thisURI, item.getRoleURI())) {
                list.add(item);
            }
        }
        return list;
    }
    
    /**
     * Depth-first search below parent in the dimension's compiled member tree. It returns true as
     * soon as any descendant's QName is a dimensionDefaults key or is in dimensionNames; the
     * parent itself is not tested. The walk stops where getCompiledMember gives null or a member
     * has no children.
     */
    private boolean hasRetainedDescendant(final XdtDimension dimension, final XdtCompiledMember parent) {
        if (dimension == null || parent == null) {
            return false;
        }
        final Collection<XdtComponent> children = parent.getChildren();
        if (children == null || children.size() <= 0) {
            return false;
        }
        for (final XdtComponent component : children) {
            final QName qName = component.getConcept().getQName();
            if (this.dimensionDefaults.containsKey(qName) || this.dimensionNames.contains(qName)) {
                return true;
            }
            // Descends through the child's own compiled member, so grandchildren and deeper levels
            // count too.
            if (this.hasRetainedDescendant(dimension, dimension.getCompiledMember(component.getConcept()))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Same walk as hasRetainedDescendant, but a descendant counts as kept when seenObjects holds
     * its concept object; used when byInstance is false.
     */
    private boolean hasKeptDescendant(final XdtDimension dimension, final XdtCompiledMember parent) {
        if (dimension == null || parent == null) {
            return false;
        }
        final Collection<XdtComponent> children = parent.getChildren();
        if (children == null || children.size() <= 0) {
            return false;
        }
        for (final XdtComponent component : children) {
            if (this.seenObjects.contains(component.getConcept())) {
                return true;
            }
            if (this.hasKeptDescendant(dimension, dimension.getCompiledMember(component.getConcept()))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Walks domain members recursively under component and returns true when any descendant QName
     * has facts, is a default key or is a dimension name. Unlike the dimension-member walk, facts
     * also count here.
     */
    private boolean hasRetainedDomainMember(final XdtDRS drs, final XdtComponent component) {
        if (drs == null || component == null) {
            return false;
        }
        final Collection<XdtComponent> children = component.getDomainMembers();
        if (children == null || children.size() <= 0) {
            return false;
        }
        for (final XdtComponent component2 : children) {
            final QName qName = component2.getConcept().getQName();
            if (this.factsByConcept.containsKey(qName) || this.dimensionDefaults.containsKey(qName) || this.dimensionNames.contains(qName)) {
                return true;
            }
            if (this.hasRetainedDomainMember(drs, component2)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Non-instance counterpart of hasRetainedDomainMember, matching descendants by their concept
     * object in seenObjects.
     */
    private boolean hasKeptDomainMember(final XdtDRS drs, final XdtComponent component) {
        if (drs == null || component == null) {
            return false;
        }
        final Collection<XdtComponent> children = component.getDomainMembers();
        if (children == null || children.size() <= 0) {
            return false;
        }
        for (final XdtComponent component2 : children) {
            if (this.seenObjects.contains(component2.getConcept())) {
                return true;
            }
            if (this.hasKeptDomainMember(drs, component2)) {
                return true;
            }
        }
        return false;
    }
    
    //去定义节点
    private void pruneDefinitionPrimaries(final RelationshipSet relSet) {
        // Purges a DRS primary item only when neither it nor any domain member below its component
        // is kept; items with no component in the DRS are left alone. Non-definition sets, and
        // roles without a DRS, return at once.
        if (!relSet.getExtendedName().equals(QNameConstants.definitionLink)) {
            return;
        }
        // The DRS map is keyed by role URI, the same key the set carries.
        final XdtDRS drs = (XdtDRS)this.dts.getAllDRS().get(relSet.getRoleURI());
        if (drs == null) {
            return;
        }
        // byInstance selects the fact-based tests; the else branch uses seenObjects alone.
        if (this.byInstance) {
            for (final XbrlConcept concept : drs.getAllPrimaryItems()) {
                final QName qName2 = concept.getQName();
                if (this.factsByConcept.containsKey(qName2)) {
                    continue;
                }
                final XdtComponent component = drs.tryGetComponent(concept);
                if (component == null || this.hasRetainedDomainMember(drs, component)) {
                    continue;
                }
                relSet.purgeRelationships(concept);
            }
        }
        else {
            for (final XbrlConcept concept : drs.getAllPrimaryItems()) {
                if (this.seenObjects.contains(concept)) {
                    continue;
                }
                final XdtComponent component = drs.tryGetComponent(concept);
                if (component == null || this.hasKeptDomainMember(drs, component)) {
                    continue;
                }
                relSet.purgeRelationships(concept);
            }
        }
    }
    
    /**
     * For every dimension of every hypercube in the DRS, purges each member that is not kept
     * itself and has no kept descendant in that dimension's compiled tree. Null entries in the
     * hypercube arrays are skipped.
     */
    private void pruneHypercubeMembers(final RelationshipSet relSet) {
        if (!relSet.getExtendedName().equals(QNameConstants.definitionLink)) {
            return;
        }
        final XdtDRS drs = (XdtDRS)this.dts.getAllDRS().get(relSet.getRoleURI());
        if (drs == null) {
            return;
        }
        if (this.byInstance) {
            for (final XdtCompiledHypercube[] hypercubes : drs.getHasHypercubes().values()) {
                for (final XdtCompiledHypercube hypercube : hypercubes) {
                    if (hypercube == null) {
                        continue;
                    }
                    for (final XdtDimension dimension : hypercube.getDimensions()) {
                        for (final XbrlConcept concept : dimension.getMembers()) {
                            final QName qName4 = concept.getQName();
                            // Facts alone do not keep a dimension member here; only a default key,
                            // a dimension name or a qualifying descendant does.
                            if (this.dimensionDefaults.containsKey(qName4) || this.dimensionNames.contains(qName4) || this.hasRetainedDescendant(dimension, dimension.getCompiledMember(concept))) {
                                continue;
                            }
                            relSet.purgeRelationships(concept);
                        }
                    }
                }
            }
        }
        else {
            for (final XdtCompiledHypercube[] hypercubes2 : drs.getHasHypercubes().values()) {
                for (final XdtCompiledHypercube hypercube2 : hypercubes2) {
                    if (hypercube2 == null) {
                        continue;
                    }
                    for (final XdtDimension dimension2 : hypercube2.getDimensions()) {
                        for (final XbrlConcept concept : dimension2.getMembers()) {
                            if (this.seenObjects.contains(concept) || this.hasKeptDescendant(dimension2, dimension2.getCompiledMember(concept))) {
                                continue;
                            }
                            relSet.purgeRelationships(concept);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Tidies one relationship set in a fixed order: members, primary items, empty dimensions,
     * hypercube parents that lead only to the hypercube, empty hypercubes, orphan hypercube
     * groups, and finally a definition set made only of domain-member arcs. Emptiness is judged
     * after the earlier removals, so reordering changes what is purged. The two prune calls act
     * only on definition links, while the later steps run on any set passed in.
     */
    private void cleanDefinitionSet(final RelationshipSet relSet) {
        // 1. 去无用定义成员
        pruneHypercubeMembers(relSet);
        
        // 2. 去无用定义上级根
        pruneDefinitionPrimaries(relSet); 
        
        HashSet<Object> targets = new HashSet<Object>(); // 关系集：关系目标集
        // Snapshot of all targets taken after the two prune steps; the hypercube and dimension
        // lists built from it are not refreshed by later purges.
        relSet.getAllTargets(targets);
        List<XbrlConcept> hypercubes = new ArrayList<XbrlConcept>();  //超立方体
        List<XbrlConcept> validDimensions = new ArrayList<XbrlConcept>();  // 维度
        for (Object o : targets) {
            // Targets that are not concepts are ignored.
            if (!(o instanceof XbrlConcept))
                continue;
            XbrlConcept c = (XbrlConcept)o;
            if (c.isHypercube()) {
                hypercubes.add(c);
            }
            else if (c.isDimension()) {
                validDimensions.add(c);
            }
        }
        for (XbrlConcept dimension : validDimensions) {
            List<Relationship> children = relSet.getChildren(dimension);
            // A dimension without child arcs is removed; fixBug is called only when its name is
            // exactly Axis.
            if (children.size() == 0) {
                //维度下没有成员,则删除
                relSet.purgeOrProhibitTarget(dimension);
                if (dimension.getName().equals("Axis")) {
                    fixBug("remove " + dimension + " @" + relSet + " check table",true);
                }
            }
        }
        
        targets.clear();
        HashSet<XbrlConcept> exclusions = null;
        // With no hypercubes the method returns here, so the domain-member-only check at the end
        // never runs for such a set.
        if (hypercubes.size() == 0) {
            return;
        }
        for (XbrlConcept hypercube : hypercubes) {
            Collection<Relationship> rels = relSet.getParents(hypercube);

            // A parent whose only child arc leads to this hypercube is removed; a parent with
            // other children stays.
            for (Relationship rel : rels)
            { //处理超立方体的父节点,剔除
                XbrlConcept c = (XbrlConcept)rel.fromConcept();
                if (c == null) {
                    continue;
                }
                List<Relationship> children = relSet.getChildren(c);
                // Compared by reference: the child's concept must be the same object as the
                // hypercube.
                if (children.size() == 1 && children.get(0).toConcept() == hypercube) {
                    relSet.purgeOrProhibitTarget(c);
                    fixBug("remove " + c + " @" + relSet + " check table",true);
                }
            }
        }
        for (XbrlConcept hypercube : hypercubes) {
            // Runs after the parent pass; a hypercube is removed only when it has no child arcs of
            // its own.
            if (relSet.getChildren(hypercube).size() == 0) {
                relSet.purgeOrProhibitTarget(hypercube);
                fixBug("remove " + hypercube + " @" + relSet + " check table",true);
            }
        }
        //判断并去除孤立节点关系集
        for (XbrlConcept hypercube : hypercubes) {
            // Only hypercubes left with no parent arcs are examined in this pass.
            Collection<Relationship> parents = relSet.getParents(hypercube);
            if (parents.size() != 0)
                continue;
            HashSet<ExtendedLink> reachableLink = new HashSet<ExtendedLink>();
            HashSet<Object> concepts = new HashSet<Object>();
            concepts.add(hypercube);
            // A child arc whose target is not a concept aborts the walk, and the hypercube is left
            // as it is.
            if (!collectReachableLinks(relSet, hypercube, reachableLink, concepts))
                continue;
            // Only a group whose first-reached arcs all belong to one extended link is handled;
            // otherwise nothing is purged.
            if (reachableLink.size() != 1)
                continue;
            for (ExtendedLink link : reachableLink) {
                // If every arc in that link joins two collected concepts, the whole group is
                // purged; otherwise only the hypercube's relationships are removed.
                if (isSelfContained(link, concepts)) {
                    for (Object c : concepts) {
                        relSet.purgeRelationships(c);
                        fixBug("remove " + c + " @" + relSet + " no parent." , true);
                    }
                }
                else {
                    relSet.purgeRelationships(hypercube);
                    fixBug("remove " + hypercube + " @" + relSet + " no parent." , true);
                }
                // The set holds exactly one link, so the loop body runs once.
                break;
            }
        }
        // Roles listed in pendingRoles skip this last step.
        if (relSet.getExtendedName().equals(QNameConstants.definitionLink) && !pendingRoles.contains(relSet.getRoleURI())) {
            boolean allMembers = true;
            // An empty set also leaves allMembers true, but it then has no nodes to purge.
            for (Relationship rel : relSet.getRelationships()) {
                if (!rel.arcrole().equals("http://xbrl.org/int/dim/arcrole/domain-member"))
                {
                    allMembers = false;
                    break;
                }
            }
            if (allMembers)
            { // 全是成员
            	//根节点不相干的成员删除，也就是没有包含超立方体的成员，剔除
                Object[] nodes = relSet.getFromTargets().toArray(); // 删除parent无table的所有成员
                // Iterates an array copy, so purging does not run over the live from-target
                // collection.
                for (Object c : nodes) {
                    relSet.purgeRelationships(c);
                    fixBug("remove " + c + " @" + relSet + " no table.", true);
                }
            }
        }
    }
    
    /**
     * Role URIs held here keep their domain-member-only definition sets in the last step of
     * cleanDefinitionSet.
     */
    private HashSet<String> pendingRoles = new HashSet<String>();
    
    /**
     * True when both ends of every relationship in the link are in concepts; a link with no
     * relationships gives true. Ends are matched as objects, so any end missing from the set gives
     * false.
     */
    private boolean isSelfContained(final ExtendedLink link, final HashSet<Object> concepts) {
        for (final Relationship rel : link.getRelationships()) {
            if (!concepts.contains(rel.fromTarget())) {
                return false;
            }
            if (!concepts.contains(rel.toTarget())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Depth-first walk of child arcs from parent. Each concept reached for the first time is added
     * to coll, and the extended link owning the arc that reached it is added to reachableLinks. It
     * returns false as soon as any child arc lacks a concept target, leaving both collections
     * partly filled. Concepts already in coll are skipped, which also stops cycles.
     */
    private boolean collectReachableLinks(
    		final RelationshipSet relSet, 
    		final XbrlConcept parent, 
    		final HashSet<ExtendedLink> reachableLinks, 
    		final HashSet<Object> coll) {
        for (final Relationship rel : relSet.getChildren(parent)) {
            final XbrlConcept c = (XbrlConcept)rel.toConcept();
            if (c == null) {
                return false;
            }
            if (coll.contains(c)) {
                continue;
            }
            coll.add(c);
            // Links of arcs that lead to an already collected concept are not recorded.
            reachableLinks.add(rel.arc().getOwnerExtended());
            if (this.collectReachableLinks(relSet, c, reachableLinks, coll)) {
                continue;
            }
            return false;
        }
        return true;
    }

    /**
     * For each set returned by findDefinitionSets for the reference role, removes source concepts
     * without facts and, for every source, purges child concepts without facts. Sources and
     * children that are not concepts are skipped.
     */
    private void pruneDefinitionTargets(final RelationshipSet reference) {
        if (reference == null) {
            return;
        }
        final String roleURI = reference.getRoleURI();
        final List<RelationshipSet> otSets = this.findDefinitionSets(roleURI);
        for (final RelationshipSet relSet : otSets) {
            // Iterates a copy, so purges made during the loop do not touch the collection being
            // walked.
            final ArrayList<Object> list = new ArrayList<Object>(relSet.getFromTargets());
            for (final Object fromConcept : list) {
                final XbrlConcept concept = (XbrlConcept)((fromConcept instanceof XbrlConcept) ? fromConcept : null);
                if (concept == null) {
                    continue;
                }
                final QName qName = concept.getQName();
                if (!this.factsByConcept.containsKey(qName)) {
                    relSet.purgeOrProhibitTarget(concept);
                }
                // The child pass runs whether or not the source was just removed; children are
                // copied before any of them is purged.
                final List<Relationship> childList = new ArrayList(relSet.getChildren(concept));
                for (final Relationship rel : childList) {
                    final XbrlConcept child = rel.toConcept();
                    if (child == null) {
                        continue;
                    }
                    if (this.factsByConcept.containsKey(child.getQName())) {
                        continue;
                    }
                    relSet.purgeRelationships(child);
                }
            }
        }
    }
    
    /**
     * Picks which of the given concepts are unreachable for the reference role and purges them. In
     * byInstance mode a concept stays if it is a used dimension, if any of its dimensionDefaults
     * entries is used, if it is in pendingNames, or if it reaches a target through the paired
     * presentation sets or the findCalculationSets sets. Unreachable concepts with alternatives go
     * to conceptsByName. Without byInstance only the definition cleanup runs.
     */
    private void pruneUnreferencedConcepts(final Collection<XbrlConcept> concepts, final RelationshipSet reference) {
        if (reference == null) {
            return;
        }
        final String roleURI = reference.getRoleURI();
        // Both visited sets are shared by every concept in the loop, not reset for each concept,
        // one set for each set family.
        final Set<QName> visited1 = new HashSet<QName>();
        final Set<QName> visited2 = new HashSet<QName>();
        final List<RelationshipSet> olSets = this.findPresentationSets(roleURI);
        final List<RelationshipSet> caSets = this.findCalculationSets(roleURI);
        final List<XbrlConcept> removables = new ArrayList<XbrlConcept>();
        if (this.byInstance) {
            for (final XbrlConcept concept : concepts) {
                if (concept == null) {
                    continue;
                }
                final QName qName = concept.getQName();
                if (concept.isDimension() && this.isDimensionUsed(qName, concept, reference)) {
                    continue;
                }
                Boolean flag = null;
                // A default key with any used entry keeps the concept; found and flag become true
                // together.
                if (this.dimensionDefaults.containsKey(qName)) {
                    flag = false;
                    boolean found = false;
                    for (final QName dmQName : this.dimensionDefaults.get(qName)) {
                        if (this.isDimensionUsed(dmQName, concept, reference)) {
                            found = true;
                            flag = true;
                        }
                    }
                    if (found) {
                        continue;
                    }
                }
                if (concept != null && !this.pendingNames.contains(qName)) {
                    // At this point flag is null or false, since a true flag always comes with
                    // found and the continue above, so both searches below start from false.
                    boolean olReached = (flag != null) ? ((boolean)flag) : false;
                    if (!olReached) {
                        olReached = this.reachesTargetConcept(this.xbrlInstance, concept, olSets, visited1, this.pendingNames);
                    }
                    boolean caReached = olReached ? true : ((flag != null) ? ((boolean)flag) : false);
                    if (!caReached) {
                        caReached = this.reachesTargetConcept(this.xbrlInstance, concept, caSets, visited2, this.pendingNames);
                    }
                    // A concept reached through either set family is kept.
                    if (olReached || caReached) {
                        continue;
                    }
                    // Concepts with alternatives are recorded instead of purged; for a repeated
                    // QName the last concept put wins.
                    if (this.alternatives.containsKey(qName)) {
                        if (this.conceptsByName == null) {
                            this.conceptsByName = new HashMap<QName, XbrlConcept>();
                        }
                        this.conceptsByName.put(qName, concept);
                    }
                    else {
                        removables.add(concept);
                    }
                }
            }
            // A definition reference is purged and cleaned directly; otherwise every paired set
            // except label, reference and calculation links is purged and cleaned.
            if (reference.getExtendedName().equals(QNameConstants.definitionLink)) {
                for (final XbrlConcept concept : removables) {
                    if (reference.contains(concept)) {
                        reference.purgeRelationships(concept);
                    }
                }
                this.cleanDefinitionSet(reference);
            }
            else {
                for (final RelationshipSet relSet : this.dts.getRelationshipSets()) {
                    final QName qName2 = relSet.getExtendedName();
                    if (qName2.equals(QNameConstants.labelLink)) {
                        continue;
                    }
                    if (qName2.equals(QNameConstants.referenceLink)) {
                        continue;
                    }
                    if (qName2.equals(QNameConstants.calculationLink)) {
                        continue;
                    }
                    // isPairURI lets a role one character longer or shorter count as the same
                    // role.
                    if (!isPairURI(relSet.getRoleURI(), roleURI)) {
                        continue;
                    }
                    for (final XbrlConcept concept : removables) {
                        if (relSet.contains(concept)) {
                            this.fixBug("remove concept: " + concept + " @" + relSet + " parent-child", true);
                            relSet.purgeRelationships(concept);
                        }
                    }
                    // Runs on every paired set, including presentation sets, where only its
                    // dimension and hypercube steps can act.
                    this.cleanDefinitionSet(relSet);
                }
            }
        }
        else if (reference.getExtendedName().equals(QNameConstants.definitionLink)) {
            this.cleanDefinitionSet(reference);
        }
    }
    
    /**
     * Map key pairing a QName with a relationship set: names compare with equals, sets by
     * identity.
     */
    static class RelationshipKey
    {
        private QName name;
        private RelationshipSet relationshipSet;
        private int cachedHash;
        
        public RelationshipKey(final QName name, final RelationshipSet relationshipSet) {
            this.name = name;
            this.relationshipSet = relationshipSet;
        }
        
        @Override
        public int hashCode() {
            // Zero means not yet computed, so a key whose hash really is zero recomputes it on
            // every call. Neither field may be null when hashing.
            if (this.cachedHash == 0) {
                this.cachedHash = this.name.hashCode() * 31 + this.relationshipSet.hashCode();
            }
            return this.cachedHash;
        }
        
        @Override
        public boolean equals(final Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj instanceof RelationshipKey) {
                final RelationshipKey other = (RelationshipKey)obj;
                return other.name.equals(this.name) && other.relationshipSet == this.relationshipSet;
            }
            return false;
        }
    }
    
    /**
     * Holder linking two concepts within one relationship set, with slots for a second set, the
     * arcs found and a link summary; the constructor fills only the two concepts and the first
     * set.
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
        public String toString() {
            return this.fromConcept + " ->" + this.toConcept;
        }
        
        ConceptLink(final XbrlConcept fromConcept, final XbrlConcept toConcept, final RelationshipSet relSet) {
            this.fromConcept = fromConcept;
            this.toConcept = toConcept;
            this.set = relSet;
        }
    }
    
    /**
     * Per-concept working state whose sets and counter are created up front, so none of them
     * starts null.
     */
    private static class ConceptInfo
    {
        final XbrlConcept concept;
        Set<Object> visited;
        MutableInteger counter;
        Set<XbrlConcept> ancestors;
        Set<XbrlConcept> children;
        Set<XbrlConcept> ancestors2;
        Set<XbrlConcept> children2;
        
        ConceptInfo(final XbrlConcept concept) {
            this.visited = new HashSet<Object>();
            this.counter = new MutableInteger();
            this.ancestors = new HashSet<XbrlConcept>();
            this.children = new HashSet<XbrlConcept>();
            this.ancestors2 = new HashSet<XbrlConcept>();
            this.children2 = new HashSet<XbrlConcept>();
            this.concept = concept;
        }
    }
    
    /**
     * Inner class so that collectSummaries can hand the outer cleaner's dts to each summary. Both
     * documents must be set before buildSummaries is called, which isIncomplete reports.
     */
    class DocumentPair
    {
        XbrlDocument firstDocument;
        XbrlDocument secondDocument;
        Map<ExtendedLink, ExtendedLinkSummary> summaries;
        
        DocumentPair() {
            this.firstDocument = null;
            this.secondDocument = null;
            this.summaries = null;
        }
        
        public boolean isIncomplete() {
            return this.firstDocument == null || this.secondDocument == null;
        }
        
        private void collectSummaries(final XbrlDocument doc, final Map<ExtendedLink, ExtendedLinkSummary> summaries) {
            // Only direct children of the document element are scanned; extended links nested
            // deeper are not summarised.
            for (XdmNode child = doc.getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child instanceof ExtendedLink) {
                    final ExtendedLink xlink = (ExtendedLink)child;
                    final ExtendedLinkSummary summary = new ExtendedLinkSummary(xlink, ShanghaiCleaner.this.dts);
                    summaries.put(xlink, summary);
                }
            }
        }
        
        /**
         * Replaces any previous map, then fills it from the first and then the second document; on
         * a repeated key the later put wins.
         */
        public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries() {
            this.summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
            this.collectSummaries(this.firstDocument, this.summaries);
            this.collectSummaries(this.secondDocument, this.summaries);
            return this.summaries;
        }
    }
    
    /**
     * Record of one linkbase reference: its href, the reference element, the linkbase it names and
     * whether that linkbase has been loaded.
     */
    static class LinkbaseEntry
    {
        private String href;
        private LinkbaseRef linkbaseRef;
        private Linkbase linkbase;
        public boolean loaded;
    }
    
    /**
     * Exactly one tenth, built from a string so no binary rounding enters the value.
     */
    static final BigDecimal TENTH;
    
    static {
        TENTH = new BigDecimal("0.1");
    }
    
    /**
     * Removes role types from writable documents when no relationship set for the role has arcs
     * and getReferencedRoleTypes does not list the URI. Each removed type is dropped from the DTS
     * list, from its schema and from every generic link set. If any generic set ends up empty,
     * removeUnusedGenericLink runs once at the end.
     */
    private void pruneUnusedRoleTypes() {
        boolean anyParentDeleted = false;
        // Relationship sets are rebuilt first so the emptiness checks reflect the current arcs.
        this.rebuildRelationshipSet();
        // Iterates a copy because role types are removed from the DTS list inside the loop.
        final List<RoleType> roleTypes = new ArrayList<RoleType>((Collection<? extends RoleType>)this.dts.getRoleTypes());
        Set<String> referencedTypes = null;
        for (final RoleType t : roleTypes) {
            if (t.getOwnerDocument().isReadOnly())
                continue;
            final String roleURI = t.getRoleURI();
            boolean referenced = false;
            for (final RelationshipSet rs : this.dts.getRelationshipSets(roleURI)) {
                if (rs.getRelationships().size() != 0) {
                    referenced = true;
                    break;
                }
            }
            if (referenced) {
                continue;
            }
            // Computed once, and only when the first candidate with no arcs appears.
            if (referencedTypes == null) {
                referencedTypes = getReferencedRoleTypes(this.dts);
            }
            if (referencedTypes.contains(roleURI))
                continue;
            final URI u = t.getOwnerDocument().getDocUri();
            // The type leaves the DTS list and is recorded before its schema is looked up, so it
            // is removed there even when the schema is missing and only an error is logged.
            this.dts.getRoleTypes().remove(t);
            this.removedRoleTypes.add(t.getRoleURI());
            final IXbrlDocument schema = this.dts.getDocument(u);
            if (schema == null || !(schema instanceof XbrlSchema)) {
                LogWatch.error("roleType:" + roleURI + ", the schema file not found.");
            }
            else {
                final XbrlSchema xs = (XbrlSchema)schema;
                // If the schema does not remove the type, the generic link sets are left untouched
                // for this role.
                if (!xs.removeRoleType(t)) {
                    continue;
                }
                this.dts.getRoleTypes().remove(t);
                this.removedRoleTypes.add(t.getRoleURI());
                if (this.genericLinkSets == null) {
                    this.genericLinkSets = this.dts.getRelationshipSets(QNameConstants.genericLink);
                }
                for (final RelationshipSet rs2 : this.genericLinkSets) {
                    rs2.purgeRelationships(t);
                    // The flag only records that some generic set became empty; once set it stays
                    // true.
                    if (rs2.getRelationships().size() == 0 && !anyParentDeleted) {
                        anyParentDeleted = true;
                    }
                }
            }
        }
        if (anyParentDeleted) {
            this.removeUnusedGenericLink();
        }
    }
}
