/*
 * Tidies a DTS's linkbases in three passes that share the inherited dts and queue new relationship
 * sets in pendingRelationshipSets. normalizeRoleSuffixes moves extra links onto missing lettered
 * role URIs next to a presentation role. removeTopAxes drops dimension concepts that appear as
 * presentation roots. synchronizeLabelLanguages moves zh and en labels into the writable cn.xml
 * and en.xml label linkbases, then copies taxonomy labels for presented concepts that lack any.
 * The label helpers share one ExtendedLinkSummary map, which tracks the used xlink labels per
 * extended link so that new locators, labels and arcs get unique names.
 */
package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcEnd;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;

import org.apache.commons.lang3.StringUtils;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

public class ShanghaiCleaner extends Cleaner {
  static class RelationshipKey {
    private QName name;
    private RelationshipSet relationshipSet;
    private int cachedHash;

    public RelationshipKey(QName name, RelationshipSet relationshipSet) {
      this.name = name;
      this.relationshipSet = relationshipSet;
    }

    @Override
    public int hashCode() {
      if (cachedHash == 0) {
        cachedHash = name.hashCode() * 31 + relationshipSet.hashCode();
      }
      return cachedHash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj instanceof RelationshipKey) {
        RelationshipKey other = (RelationshipKey) obj;
        if (other.name.equals(name) && other.relationshipSet == relationshipSet) {
          return true;
        }
      }
      return false;
    }
  }

  /**
   * removeTopAxes keeps an axis whose QName is in this set when the axis shares nodes with the
   * rest of the presentation tree.
   */
  private HashSet<QName> pendingNames = new HashSet<>();
  private Map<QName, List<QName>> alternatives;
  private Map<QName, XbrlConcept> conceptsByName;
  private Collection<RelationshipSet> presentationSets;
  private Collection<RelationshipSet> definitionSets;
  private XbrlConcept currentConcept;
  /**
   * addMissingConceptLabels returns at once while this is null; concepts are looked up here by
   * QName to find labels to copy.
   */
  private TaxonomySet taxonomySet;

  private static class ConceptInfo {
    final XbrlConcept concept;
    Set<Object> visited = new HashSet<>();
    MutableInteger counter = new MutableInteger();
    Set<XbrlConcept> ancestors = new HashSet<>();
    Set<XbrlConcept> children = new HashSet<>();
    Set<XbrlConcept> ancestors2 = new HashSet<>();
    Set<XbrlConcept> children2 = new HashSet<>();

    ConceptInfo(XbrlConcept concept) {
      this.concept = concept;
    }
  }

  private String currentRole;

  static class LinkbaseEntry {
    private String location;
    private LinkbaseRef linkbaseRef;
    private Linkbase linkbase;
    public boolean modified;
  }

  static final BigDecimal ONE_TENTH = new BigDecimal("0.1");

  // 角色URI后缀不连续时，把多出的链接改到连续后缀的角色下
  private void normalizeRoleSuffixes() {
    rebuildRelationshipSet();
    definitionSets = dts.getDefinitionRelationships();

    // 删除link为空的link
    for (RelationshipSet rs : definitionSets) {
      // Relationship sets with no relationships are removed from dts by role URI and extended-link
      // name before the presentation roles are checked.
      if (rs.getRelationships().size() == 0) {
        dts.removeRelationshipSets(rs.getRoleURI(), rs.getExtendedName());
      }
    }

    // 导航角色类型尾字母不连续时，角色类型内容也要同时改写
    definitionSets = dts.getDefinitionRelationships();
    // Gathers every linkbase that gets a new role reference, so step g can drop role references
    // there that no longer have any link.
    Collection linkbases = new HashSet<>();
    for (RelationshipSet rs : (Collection<RelationshipSet>) dts.getPresentationRelationships()) {
      String roleUri = rs.getRoleURI();
      RoleType roleType = (RoleType) dts.getRoleTypes().getSingle(roleUri);
      if (roleType == null)
        continue;
      // a=> 角色类型'后缀'字符
      int sep = roleUri.lastIndexOf('/');
      if (sep == -1)
        continue;
      final String suffix = roleUri.substring(sep + 1);
      // Only roles whose last path segment is exactly six characters take part: ".../100000"
      // qualifies, ".../100000a" does not.
      if (suffix.length() != 6)
        continue;
      // b=> 参考link
      List<RelationshipSet> list = findCalculationSets(roleUri);
      if (list == null || list.size() == 0)
        continue;
      // The shared role URI comparator fixes the order of the sets, so leftover sets pair up with
      // missing URIs by position.
      Collections.sort(list, sharedHelper);

      // c=> 当前角色类型符合条件
      int n = list.size();
      List exceptions = null;
      for (int i = 0; i < n; i++) {
        // Expected URIs are the base role followed by lettered variants: i=1 gives roleUri+'a',
        // i=2 gives roleUri+'b', and so on.
        String seq = (i == 0) ? roleUri : roleUri + (char) ('a' - 1 + i);
        boolean found = false;
        // Scans backwards so the removal does not shift entries that have not been checked yet;
        // each matched set leaves the list.
        for (int j = list.size() - 1; j > -1; j--) {
          if (list.get(j).getRoleURI().equals(seq)) {
            found = true;
            list.remove(j);
            break;
          }
        }
        if (!found) {
          if (exceptions == null)
            exceptions = new ArrayList();
          exceptions.add(seq);
        }
      }
      // Example: found sets .../100000, .../100000a and .../100000c with n=3. The expected
      // .../100000b is missing, so exceptions=[...100000b] and list=[...100000c]. The counts
      // match, so the links of 100000c move to 100000b. On any count mismatch the role is skipped.
      if (exceptions == null || list.size() <= 0 || list.size() != exceptions.size())
        continue;

      // d=> 修复
      String def = roleType.getDefinitionText();
      // The new role's definition is the original text after its first ']', trimmed; "[100000]
      // Balance sheet" becomes "Balance sheet".
      int pos = def.indexOf("]");
      if (pos != -1) {
        def = def.substring(pos + 1).trim();
      }
      for (int i = 0; i < exceptions.size(); i++) {
        String role = (String) exceptions.get(i);
        RelationshipSet link = (RelationshipSet) list.get(i);
        // Read-only sets are left alone, and their missing URI stays unfilled.
        if (link.isReadOnly()) {
          continue;
        }
        Collection extendedLinks = link.getExtendedLinks();
        Collection linkbase = getLinkbases(extendedLinks);
        RoleType rt = (RoleType) dts.getRoleTypes().getSingle(role);
        if (rt == null) {
          String nr = role.substring(role.lastIndexOf('/') + 1);
          String originId = roleType.getId();
          // The id comes from swapping the six-character suffix for the new segment, e.g.
          // "r_100000" becomes "r_100000b". If the id lacks the suffix, replace changes nothing
          // and no role type is made.
          String id = originId.replace(suffix, nr);
          if (id.equals(originId))
            continue;
          rt = createRoleType(role, id, def);
        }
        if (rt == null)
          continue;

        // e=> 添加角色类型引用及链接元素
        for (Iterator iterator1 = linkbase.iterator(); iterator1.hasNext();) {
          Linkbase lb = (Linkbase) iterator1.next();
          linkbases.add(lb);
          // A roleRef is added and placed first only when the linkbase has none for the new role
          // yet.
          if (lb.getRoleRef(role) == null) {
            RoleRef roleRef = lb.createRoleRef(role, null);
            lb.prependChild(roleRef);
            roleRef.setRoleType(rt);
          }
        }
        // f=> 移除旧link
        for (Iterator iterator = extendedLinks.iterator(); iterator.hasNext();) {
          ExtendedLink link1 = (ExtendedLink) iterator.next();
          // Every extended link of the old set gets the new role before the old set is removed
          // from dts.
          link1.setRole(role);
        }
        dts.removeRelationshipSets(link);

        // 只登记第一个能生成关系集的link
        for (Iterator iterator = extendedLinks.iterator(); iterator.hasNext();) {
          ExtendedLink link1 = (ExtendedLink) iterator.next();
          ExtendedLinkSummary summary = new ExtendedLinkSummary(link1, dts);
          RelationshipSet relationshipSet = summary.getRelationshipSet();
          if (relationshipSet != null) {
            pendingRelationshipSets.add(relationshipSet);
            break;
          }
        }
      }

    }

    // g=> 删除未使用的角色引用
    if (linkbases != null && linkbases.size() > 0) {
      // One regions set is shared across all touched linkbases in the cleanup call.
      Set regions = new HashSet();
      for (Iterator iterator = linkbases.iterator(); iterator.hasNext();) {
        Linkbase linkbase = (Linkbase) iterator.next();
        removeUnusedRoleRef(linkbase, regions);
      }
    }

    // Rebuilding and role type pruning run only when some relationship set is queued.
    if (pendingRelationshipSets.size() > 0) {
      rebuildRelationshipSet();
      pruneUnusedRoleTypes();
    }
  }

  private static final Cleaner.RoleURIComparator sharedHelper = new Cleaner.RoleURIComparator();

  // 移除显示链接中作为顶层节点的维度轴
  private void removeTopAxes() {
    presentationSets = dts.getPresentationRelationships();
    // Cleared per set but shared by the reachable walk and every axis walk within that set, so
    // each relationship is followed at most once per set.
    Set<Relationship> visited = new HashSet<>();
    List<XbrlConcept> axes = new ArrayList<>();
    for (RelationshipSet rs : presentationSets) {
      visited.clear();
      axes.clear();
      List rootNodes = rs.getRootNodes();
      // Walks backwards so removing a dimension root keeps the indices of the roots not yet
      // visited valid.
      for (int i = rootNodes.size() - 1; i > -1; i--) {
        Object node = rootNodes.get(i);
        if (node instanceof XbrlConcept) {
          XbrlConcept concept = (XbrlConcept) node;
          if (concept.isDimension()) {
            axes.add(concept);
            rootNodes.remove(i);
          }
        }
      }
      if (axes.size() > 0) {
        Set<Object> reachable = new HashSet<>();
        Set<Object> axisTargets = new HashSet<>();
        // reachable holds the remaining roots themselves plus everything below them.
        for (Object node : rootNodes) {
          reachable.add(node);
          collectTargets(rs, node, reachable, visited);
        }
        for (XbrlConcept axis : axes) {
          axisTargets.clear();
          axisTargets.add(axis);
          collectTargets(rs, axis, axisTargets, visited);
          // An axis counts as isolated when no node of its subtree, the axis included, is
          // reachable from the other roots.
          boolean isolated = true;
          for (Object node : axisTargets) {
            if (reachable.contains(node)) {
              isolated = false;
              break;
            }
          }
          if (isolated) {
            fixBug("remove top axis: " + axis + " @" + rs);
            // For an isolated axis, every node in its subtree is purged from the set.
            for (Object node : axisTargets) {
              rs.purgeRelationships(node);
            }
          } else if (!pendingNames.contains(axis.getQName())) {
            fixBug("remove top axis: " + axis + " @" + rs);
            // A copy is iterated because purgeRelationships runs on the same set inside the loop.
            for (Relationship relationship : new ArrayList<Relationship>(rs.getChildren(axis))) {
              if (!reachable.contains(relationship.toTarget())) {
                rs.purgeRelationships(relationship.toTarget());
              }
            }
            rs.purgeRelationships(axis);
          }
        }
      }
    }
  }

  // 递归收集从node出发可达的目标，visited记录已走过的关系
  private void collectTargets(RelationshipSet set, Object node, Set<Object> targets, Set<Relationship> visited) {
    for (Relationship relationship : (List<Relationship>) (List) set.getChildren(node)) {
      if (visited.contains(relationship)) {
        continue;
      }
      // The relationship is marked before recursing, so cycles in the set end instead of recursing
      // forever.
      visited.add(relationship);
      targets.add(relationship.toTarget());
      collectTargets(set, relationship.toTarget(), targets, visited);
    }
  }

  // 查找可写的中文(cn.xml)、英文(en.xml)标签链接库文档
  private DocumentPair getLabelDocuments() {
    // Found once and cached; later calls return the same pair without scanning the documents
    // again.
    if (documentPair == null) {
      documentPair = new DocumentPair();
      IXbrlDocument[] documents = dts.getDocuments();
      for (IXbrlDocument doc : documents) {
        if (doc == null || doc.isReadOnly())
          continue;
        if (!(doc instanceof XbrlDocument))
          continue;
        String url = doc.getBaseURI();
        // A document must be writable, an XbrlDocument, have a base URI ending in cn.xml or
        // en.xml, and have a Linkbase root.
        if (url == null || (!url.endsWith("cn.xml") && !url.endsWith("en.xml")))
          continue;
        XbrlDocument labels = (XbrlDocument) doc;
        if (labels.getDocumentElement() == null
            || !(labels.getDocumentElement() instanceof Linkbase))
          continue;
        Linkbase linkbase = (Linkbase) labels.getDocumentElement();
        Collection extendedLinks = linkbase.getExtendedLinks();
        boolean find = false;
        // The linkbase must also hold at least one labelLink extended link to count as a label
        // document.
        for (Iterator iterator = extendedLinks.iterator(); iterator.hasNext();) {
          ExtendedLink element = (ExtendedLink) iterator.next();
          if ((element.getNodeName()).equals(QNameConstants.labelLink)) {
            find = true;
            break;
          }
        }
        if (!find) {
          continue;
        }
        // When several documents qualify, the last one in getDocuments order fills the slot.
        if (url.endsWith("cn.xml")) {
          documentPair.firstDocument = labels;
        } else if (url.endsWith("en.xml")) {
          documentPair.secondDocument = labels;
        }
      }
    }
    return documentPair;
  }

  private DocumentPair documentPair;
  private CleanOption cleanOption;

  // 把标签移到与其语言对应的标签链接库中，并补上缺少的概念标签
  private void synchronizeLabelLanguages() {

    try {
      DocumentPair pair = getLabelDocuments();
      // Nothing is moved unless both the cn.xml and the en.xml document were found.
      if (pair.isIncomplete()) {
        return;
      }

      // Built lazily on the first move and then shared with moveLabel, which adds entries for any
      // extended links it creates.
      Map<ExtendedLink, ExtendedLinkSummary> summaries = null;
      Collection<RelationshipSet> relationshipSets = dts.getLabelRelationships();
      List<Relationship> relationships = new ArrayList<Relationship>();
      for (final RelationshipSet rs : relationshipSets) {
        Collection c = rs.getFromTargets();
        for (Object target : c) {
          if (!(target instanceof XbrlConcept))
            continue;
          relationships.clear();
          // Children are copied into a list first because moveLabel purges the relationship it
          // moves while this loop runs.
          relationships.addAll(rs.getChildren(target));
          for (final Relationship r : relationships) {
            if (!(r.toTarget() instanceof Label))
              continue;
            Label label = (Label) r.toTarget();
            String lang = label.getLang();
            // Labels with no language stay where they are, and so do languages other than zh* and
            // en*.
            if (StringUtils.isEmpty(lang))
              continue;
            if (lang.startsWith("zh")) {
              if (label.getOwnerDocument() != pair.firstDocument) {
                if (summaries == null) {
                  summaries = pair.buildSummaries();
                }
                moveLabel(rs, r, label, pair.firstDocument, summaries);
              }
            } else if (lang.startsWith("en")) {
              if (label.getOwnerDocument() != pair.secondDocument) {
                if (summaries == null || summaries.size() == 0) {
                  summaries = pair.buildSummaries();
                }
                moveLabel(rs, r, label, pair.secondDocument, summaries);
              }
            }
          }
        }
      }

      // Missing labels are added after the moves, so the added labels go into the right-language
      // document.
      addMissingConceptLabels(pair);

      rebuildRelationshipSet();
    } catch (Exception e) {
      e.printStackTrace();
      LogWatch.error(e);
    }
  }

  private void addMissingConceptLabels(DocumentPair pair) {
    if (taxonomySet == null)
      return;
    try {
      HashSet range = new HashSet();
      // range collects every target of every presentation set.
      for (final RelationshipSet rs : (Collection<RelationshipSet>) dts.getPresentationRelationships()) {
        rs.getAllTargets(range);
      }
      Collection<RelationshipSet> labels = dts.getLabelRelationships();
      for (Object target : range) {
        boolean found = false;
        for (final RelationshipSet c : labels) {
          // A target counts as labelled when any label relationship set contains it.
          if (c.contains(target)) {
            found = true;
            break;
          }
        }
        if (found)
          continue;
        if (!(target instanceof XbrlConcept))
          continue;
        XbrlConcept concept = (XbrlConcept) target;
        // Labels come from the concept with the same QName in taxonomySet; each of its labels is
        // copied.
        XbrlConcept c = taxonomySet.getConcept(concept.getQName());
        if (c == null)
          continue;
        List<Label> list = c.getLabels(taxonomySet);
        if (list.isEmpty())
          continue;
        for (Label l : list)
          addConceptLabel(concept, l, pair);
      }
    } catch (Exception e) {
      LogWatch.error(e);
    }
  }

  private boolean addConceptLabel(XbrlConcept concept, Label label, DocumentPair pair) {
    String lang = label.getLang();
    if (StringUtils.isEmpty(lang))
      return false;
    // zh* labels go to the cn.xml document and en* labels to the en.xml document; any other
    // language returns false.
    XbrlDocument xmlDoc = lang.startsWith("zh") ? pair.firstDocument
        : lang.startsWith("en") ? pair.secondDocument : null;
    if (xmlDoc == null)
      return false;

    Linkbase linkbase = (Linkbase) xmlDoc.getDocumentElement();
    // Summaries are rebuilt on every call, which also replaces pair.summaries.
    final Map<ExtendedLink, ExtendedLinkSummary> summaries = pair.buildSummaries();

    Loc loc = null;
    String from = null;
    // The first labelLink of the target document is always used; unlike moveLabel, its role is not
    // matched.
    List extendedLinks = linkbase.getExtendedLinks(QNameConstants.labelLink);
    if (extendedLinks == null || extendedLinks.size() == 0)
      return false;
    ExtendedLink ext = (ExtendedLink) extendedLinks.get(0);
    // 如果概念已经存在，Reuse existing loc
    for (Iterator iterator = ext.getRelationships().iterator(); iterator.hasNext();) {
      Relationship relationship = (Relationship) iterator.next();
      if (relationship.fromConcept() != concept)
        continue;
      loc = (Loc) relationship.fromPoint();
      from = relationship.fromLabel();
      break;
    }
    ExtendedLinkSummary sum = null;
    if (loc == null) {
      sum = summaries.get(ext);
      if (sum == null) {
        return false;
      }
      final String cLocal = concept.getQName().getLocalPart(); // concept name
      if (sum.hasArcEnds(cLocal)) { // reuse existing from label ...
        boolean find = false;
        for (ArcEnd arcEnd : (List<ArcEnd>) (List) sum.getArcEnds(cLocal)) {
          if (arcEnd instanceof Loc && ((Loc) arcEnd).getFinalTarget() == concept) {
            find = true;
            loc = (Loc) arcEnd;
            from = cLocal;
            break;
          }
        }
        if (!find) {
          int fixer = 1;
          // When the concept's local name is taken by an end that does not point at this concept,
          // a suffix is added: "Cash" becomes "Cash_2", then "Cash_3" while taken.
          from = cLocal + '_' + ++fixer;
          while (sum.hasArcEnds(from)) {
            from = cLocal + '_' + ++fixer;
          }
        }
      } else {
        from = cLocal;
      }
      if (loc == null) {
        loc = ext.createLoc(null, from);
        ext.appendChild(loc);
        loc.setTarget(concept);
        sum.putEnd(loc);
      }
    }
    sum = summaries.get(ext);
    String nLabel = label.getLabel();
    // The label's xlink name is made unique in the same way: "lab_Cash" becomes "lab_Cash_2" if
    // already used.
    if (sum.hasArcEnds(nLabel)) {
      int fixer = 1;
      String candidate = nLabel + '_' + ++fixer;
      while (sum.hasArcEnds(candidate)) {
        candidate = nLabel + '_' + ++fixer;
      }
      nLabel = candidate;
    }
    Label newLabel = (Label) (Object) ext.createResource(QNameConstants.label, nLabel, label.getRole());
    newLabel.setLang(label.getLang());
    newLabel.setInnerText(label.getInnerText());
    newLabel.setTitle(label.getTitle());
    ext.appendChild(newLabel);
    sum.putEnd(newLabel);
    // Copied labels get the standard concept-label arcrole with order "1.0".
    Arc arc = ext.createArc(QNameConstants.labelArc, "http://www.xbrl.org/2003/arcrole/concept-label", "1.0");
    arc.setFrom(from);
    arc.setTo(nLabel);
    ext.appendChild(arc);
    sum.addRelationship(loc, newLabel, arc);
    RelationshipSet newSet = sum.getRelationshipSet();
    if (newSet != null) {
      pendingRelationshipSets.add(newSet);
    }
    return true;
  }

  private boolean moveLabel(final RelationshipSet set, Relationship r, Label label, XbrlDocument dst,
      final Map<ExtendedLink, ExtendedLinkSummary> summaries) {
    // Read-only relationships and destinations without a Linkbase root are not touched.
    if (r == null || r.isReadOnly())
      return false;
    if (dst == null || !(dst.getDocumentElement() instanceof Linkbase))
      return false;
    XbrlConcept concept = r.fromConcept();
    Linkbase linkbase = (Linkbase) dst.getDocumentElement();
    Loc loc = null;
    String from = null;
    ExtendedLink ext = null;
    // 如果概念已经存在，Reuse existing loc
    for (Iterator iterator = set.getChildren(r.fromTarget()).iterator(); iterator.hasNext();) {
      Relationship relationship = (Relationship) iterator.next();
      if (relationship == r || relationship.fromPoint().getOwnerDocument() != dst)
        continue;
      if (!(relationship.fromPoint() instanceof Loc))
        continue;
      loc = (Loc) relationship.fromPoint();
      from = relationship.fromLabel();
      ext = (ExtendedLink) loc.getParent();
      break;
    }
    ExtendedLinkSummary sum = null;
    if (loc == null) {
      // Without a reusable locator, the destination's labelLink with the same role as the set is
      // used; one is created and given a summary when none exists.
      List linkbases = linkbase.getExtendedLinks(QNameConstants.labelLink, set.getRoleURI());
      if (linkbases == null || linkbases.size() == 0) {
        ext = linkbase.createExtendedLink(QNameConstants.labelLink);
        ext.setRole(set.getRoleURI());
        linkbase.appendChild(ext);
        summaries.put(ext, new ExtendedLinkSummary(ext, dts));
      } else {
        ext = (ExtendedLink) linkbases.get(0);
      }
      sum = summaries.get(ext);
      if (sum == null) {
        return false;
      }

      final String cLocal = concept.getQName().getLocalPart(); // concept name
      if (sum.hasArcEnds(cLocal)) { // reuse existing from label ...
        boolean find = false;
        for (ArcEnd arcEnd : (List<ArcEnd>) (List) sum.getArcEnds(cLocal)) {
          if (arcEnd instanceof Loc && ((Loc) arcEnd).getFinalTarget() == concept) {
            find = true;
            from = cLocal;
            loc = (Loc) arcEnd;
            break;
          }
        }
        if (!find) {
          int fixer = 1;
          from = cLocal + '_' + ++fixer;
          while (sum.hasArcEnds(from)) {
            from = cLocal + '_' + ++fixer;
          }
        }
      } else {
        from = cLocal;
      }
      if (loc == null) {
        loc = ext.createLoc(null, from);
        ext.appendChild(loc);
        loc.setTarget(concept);
        sum.putEnd(loc);

      }
    }
    // An extended link reached through a reused locator may not be in the map yet, so its summary
    // is made on demand.
    sum = summaries.get(ext);
    if (sum == null) {
      sum = new ExtendedLinkSummary(ext, dts);
      summaries.put(ext, sum);
    }
    String nLabel = label.getLabel();
    if (sum.hasArcEnds(nLabel)) {
      int fixer = 1;
      String candidate = nLabel + '_' + ++fixer;
      while (sum.hasArcEnds(candidate)) {
        candidate = nLabel + '_' + ++fixer;
      }
      nLabel = candidate;
    }
    Label newLabel = (Label) (Object) ext.createResource(QNameConstants.label, nLabel, label.getRole());
    newLabel.setLang(label.getLang());
    newLabel.setInnerText(label.getInnerText());
    String oldId = label.getId();
    // The original id is kept only if the destination document has no element with that id, so ids
    // stay unique there.
    if (newLabel.getOwnerDocument().getElementById(oldId) == null) {
      newLabel.setId(oldId);
    }
    newLabel.setTitle(label.getTitle());
    ext.appendChild(newLabel);
    sum.putEnd(newLabel);
    // The new arc keeps the original arc's arcrole, order (BigDecimal as plain text, e.g. 1.0) and
    // title.
    Arc arc = ext.createArc(QNameConstants.labelArc, r.arcrole(), r.arc().getOrder().toPlainString());
    arc.setFrom(from);
    arc.setTo(nLabel);
    arc.setTitle(r.arc().getTitle());
    ext.appendChild(arc);
    sum.addRelationship(loc, newLabel, arc);
    RelationshipSet newSet = sum.getRelationshipSet();
    if (newSet != null) {
      pendingRelationshipSets.add(newSet);
    }

    // remove old
    if (!r.purge(null))
      return false;

    // The source set is queued too, so it is rebuilt without the moved label.
    pendingRelationshipSets.add(set);

    fixBug("move label " + concept.getPrefixedName() + " " + label.getLang(), true);

    return true;
  }

  /**
   * firstDocument holds the cn.xml label linkbase and secondDocument holds the en.xml one; both
   * must be set before any label is moved.
   */
  class DocumentPair {
    XbrlDocument firstDocument = null;
    XbrlDocument secondDocument = null;
    Map<ExtendedLink, ExtendedLinkSummary> summaries = null;

    public boolean isIncomplete() {
      return firstDocument == null || secondDocument == null;
    }

    /**
     * Only direct children of the root element are indexed, one summary per extended link.
     */
    private void collectSummaries(XbrlDocument document, Map<ExtendedLink, ExtendedLinkSummary> list) {
      XdmNode node = document.getDocumentElement().getFirstChild();
      while (node != null) {
        if (node instanceof ExtendedLink) {
          ExtendedLink link = (ExtendedLink) node;
          list.put(link, new ExtendedLinkSummary(link, dts));
        }
        node = node.getNextSibling();
      }
    }

    public Map<ExtendedLink, ExtendedLinkSummary> buildSummaries() {
      // A fresh map is built on each call, replacing the previous one along with any entries added
      // to it.
      summaries = new HashMap<ExtendedLink, ExtendedLinkSummary>();
      collectSummaries(firstDocument, summaries);
      collectSummaries(secondDocument, summaries);
      return summaries;
    }
  }
}
