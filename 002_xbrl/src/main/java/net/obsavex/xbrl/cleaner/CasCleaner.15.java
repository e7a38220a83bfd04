package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.dimension.XdtCompiledHypercube;
import net.obsavex.xbrl.core.dimension.XdtDRS;
import org.apache.commons.lang3.StringUtils;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.utils.NamespacePrefixList;

@SuppressWarnings("unchecked")
public class CasCleaner extends Cleaner {

  private Collection<RelationshipSet> presentationRelationships;
  private Collection<RelationshipSet> definitionSets;
  private XbrlConcept currentConcept;
  private java.util.Collection<String> removedRoleURIs = new HashSet();
  private Map<ExtendedLink, String> linkRoles;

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
      // The hash is cached lazily; a combined value that happens to be 0 is just recomputed each
      // call.
      if (hash == 0)
        hash = name.hashCode() * 31 + relationshipSet.hashCode();
      return hash;
    }

    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj instanceof QNameRelationshipKey) {
        QNameRelationshipKey rhs = (QNameRelationshipKey) obj;
        // The relationship set is compared by identity, not equals, so two equal but distinct sets
        // give different keys.
        return rhs.name.equals(this.name) && rhs.relationshipSet == this.relationshipSet;
      }
      return false;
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
      return this.fromConcept + " ->" + this.toConcept;
    }

    /**
     * The hash uses only the target concept's QName while equals also needs the same source
     * concept, so links sharing a target fall into one bucket.
     */
    @Override
    public int hashCode() {
      return toConcept.getQName().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
      if (obj instanceof ConceptLink) {
        ConceptLink other = (ConceptLink) obj;
        if (other.fromConcept == this.fromConcept && other.toConcept == this.toConcept)
          return true;
      }
      return false;
    }

    ConceptLink(XbrlConcept f, XbrlConcept t, RelationshipSet rs) {
      this.fromConcept = f;
      this.toConcept = t;
      relationshipSet = rs;
    }
  }

  final static BigDecimal TENTH = new BigDecimal("0.1");

  /**
   * Removes the import of a read-only schema that declares no elements or arcrole types and whose
   * role types are all unused by any non-empty relationship set. A schema with no role types at
   * all is kept.
   */
  private void removeEmptySchema(XbrlSchema currentSchema, XmlSchema schema, XmlSchemaImport imp) {
    if (!currentSchema.isReadOnly())
      return;
    if (!currentSchema.getElements().isEmpty())
      return;
    if (!currentSchema.getArcroleTypes().isEmpty())
      return;

    if (currentSchema.getRoleTypes().isEmpty())
      return;

    boolean hasRole = false;
    for (RoleType rt : currentSchema.getRoleTypes()) {
      for (RelationshipSet rs : dts.getRelationshipSets(rt.getRoleURI())) {
        if (rs.getRelationships().size() != 0) {
          hasRole = true;
          break;
        }
      }
      if (hasRole)
        break;
    }
    if (hasRole)
      return;

    // The namespace prefixes are dropped before canRemoveSchema is asked, so they are gone even
    // when that check later refuses and the import stays.
    String ns = currentSchema.getTargetNamespace();
    if (!StringUtils.isEmpty(ns)) {
      NamespacePrefixList nplist = schema.getNamespaceContext();
      Iterator<String> prefixs = nplist.getPrefixes(ns);
      while (prefixs.hasNext()) {
        nplist.remove(prefixs.next(), ns);
      }
    }

    if (!this.canRemoveSchema(currentSchema, (XbrlSchema) schema))
      return;

    // 删除Schema
    schema.removeItem(imp);
    // The removed role URIs are recorded so later steps can tell which roles no longer exist.
    for (RoleType r : currentSchema.getRoleTypes()) {
      this.dts.getRoleTypes().remove(r);
      this.removedRoleURIs.add(r.getRoleURI());
    }
  }

  /**
   * Collects the generic-link relationships whose parent is one of the schema's role types,
   * flattening multi-relationship entries into single ones. Removal is allowed only when each
   * read-only linkbase holding such a relationship holds nothing else.
   */
  private boolean canRemoveSchema(XbrlSchema currentSchema, XbrlSchema schema) {

    List<Relationship> rs = null;
    for (RelationshipSet rset : (Collection<RelationshipSet>) dts.getRelationshipSets(QNameConstants.genericLink)) {
      for (RoleType r : (Collection<RoleType>) currentSchema.getRoleTypes()) {
        List<Relationship> es = rset.getEffectiveChildren(r);
        for (Relationship rx : es) {
          // The list stays null when nothing matches; both outcomes then return true.
          if (rs == null)
            rs = new ArrayList();
          if (rx.isSingle()) {
            rs.add(rx);
          } else {
            for (Relationship ry : rx.toArray()) {
              rs.add(ry);
            }
          }
        }
      }
    }
    if (rs != null && rs.size() != 0) {
      List<XbrlDocument> docs = new ArrayList();
      for (Relationship r : rs) {
        XbrlDocument doc = r.arc().getOwnerDocument();
        if (docs.contains(doc))
          continue;
        if (!doc.isReadOnly())
          continue;
        Linkbase linkbase =
            (doc.getDocumentElement() instanceof Linkbase) ? (Linkbase) doc.getDocumentElement() : null;
        if (linkbase != null) {
          // 链接库中的所有关系都必须在当前rs中，否则不能删除
          for (ExtendedLink link : (List<ExtendedLink>) linkbase.getExtendedLinks()) {
            for (Relationship r2 : (List<Relationship>) link.getRelationships()) {
              // A single relationship outside the collected set keeps the whole schema; linkbase
              // refs removed for earlier documents in this loop are not restored.
              if (!rs.contains(r2))
                return false;
            }
          }
          List<LinkbaseRef> lrs2 = schema.getLinkbaseRefs();
          for (LinkbaseRef l : lrs2) {
            URI u1 = l.getDiscoveredUri(null);
            if (doc == dts.getDocument(u1))
              schema.removeLinkbaseRef(l);
          }
          docs.add(doc);
        }
      }
      return true;
    } else {
      return true;
    }
  }

  /** 清理不必要的数据 */
  @Override
  public boolean clean(boolean removeRelationship, boolean buildAllDomainMember) {
	  // Every throwable, errors included, is printed and swallowed, so the caller only sees
	  // whatever fix flag was set before the failure.
	  this._targetAction = TargetAction.Clean;
	  try {
		  runAllFixes(removeRelationship, buildAllDomainMember);
	  }catch(Throwable e) {
		  e.printStackTrace();
	  }

    return this._hasBugFixed;
  }

  /**
   * Uses the concepts reachable from presentation and definition sets as the keep list; label and
   * reference roots outside it are purged or prohibited. Both fields must already be filled, or
   * this throws on null.
   */
  private void purgeUnusedTargets() {

    HashSet<Object> usedTargets = new HashSet();

    for (RelationshipSet rs : presentationRelationships) {
      rs.getAllTargets(usedTargets);
    }

    for (RelationshipSet rs : definitionSets) {
      rs.getAllTargets(usedTargets);
    }

    for (RelationshipSet rs : dts.getLabelRelationships()) {
      for (Object obj : rs.getRootNodes()) {
        if (obj instanceof XbrlConcept) {
          if (!usedTargets.contains(obj))
            rs.purgeOrProhibitTarget(obj);
        } else {
          // Root locators that are not concepts are only tested, never purged.
          boolean b = (obj instanceof Loc);
        }
      }
    }

    for (RelationshipSet rs : dts.getReferenceRelationships()) {
      for (Object obj : rs.getRootNodes()) {
        if ((obj instanceof XbrlConcept) && !usedTargets.contains(obj))
          rs.purgeOrProhibitTarget(obj);
      }
    }

    for (IXbrlDocument doc : dts.getDocuments()) {
      if (doc.isReadOnly())
        continue;
      if (!doc.getContentType().contains(XbrlContentType.Linkbase))
        continue;
      if (!(doc instanceof XbrlDocument))
        continue;
      XbrlDocument xdoc = (XbrlDocument) doc;
      if (!(xdoc.getDocumentElement() instanceof Linkbase))
        continue;

      Linkbase linkbase = (Linkbase) xdoc.getDocumentElement();
      java.util.Collection<ExtendedLink> links = linkbase.getExtendedLinks();
      for (ExtendedLink link : links) {
        this.removeOrphanLocators(link);
      }
    }
  }

  /**
   * Removes each concept whose dimensions appear on no hypercube of any primary item in
   * usedConcepts. A concept missing from namesOfDimensionOnConcepts makes the inner loop throw on
   * null.
   */
  private void removeUnusedConcepts(TaxonomySet taxonomySet, XbrlSchema schema,
      Map<QName, XbrlConcept> elements, Map<QName, List<QName>> namesOfDimensionOnConcepts, Collection<QName> usedConcepts) {
    if (elements == null)
      return;

    // 检查是否存在和Concept的对应关系
    for (Map.Entry<QName, XbrlConcept> e : elements.entrySet()) {
      boolean find = false;
      for (QName dim : namesOfDimensionOnConcepts.get(e.getKey())) {
        for (XdtDRS drs : taxonomySet.getAllDRS().values()) {
          if (drs.containsDimension(dim)) {
            for (XbrlConcept primItem : drs.getAllPrimaryItems()) {
              XdtCompiledHypercube[] hs = drs.tryGetHypercubes(primItem);
              if (hs == null)
                continue;
              boolean dimOnHyper = false;
              for (XdtCompiledHypercube h : hs) {
                if (h.containsDimension(dim)) {
                  dimOnHyper = true;
                  break;
                }
              }
              if (dimOnHyper) {
                if (usedConcepts.contains(primItem.getQName())) {
                  find = true;
                  break;
                }
              }
            }
          }
          if (find)
            break;
        }
        if (find)
          break;
      }

      if (!find) {
        schema.removeConcept(taxonomySet, e.getValue(), true);
      }
    }
  }

  private Map<String, RoleRef> mapRoleRefs(final Linkbase linkbase) {
    Map<String, RoleRef> roleRefs = new HashMap();
    for (RoleRef roleRef : (List<RoleRef>) linkbase.getRoleRefs()) {
      // When a role URI appears twice, the later roleRef replaces the earlier one.
      roleRefs.put(roleRef.getRoleURI(), roleRef);
    }
    return roleRefs;
  }

  private void cleanLinkbases2() {
    // Reuse mode takes its own path and skips the per-link concept gathering below.
    if (this.getExtendMode().isReuseMode()) {
      this.cleanReuseLinkbases();
      return;
    }

    if (xbrlInstance == null)
      return;

    for (IXbrlDocument doc : dts.getDocuments()) {
      if (doc.isReadOnly())
        continue;
      if (!doc.getContentType().contains(XbrlContentType.Linkbase))
        continue;
      if (!(doc instanceof XbrlDocument))
        continue;
      XbrlDocument xdoc = (XbrlDocument) doc;
      if (!(xdoc.getDocumentElement() instanceof Linkbase))
        continue;

      Linkbase linkbase = (Linkbase) xdoc.getDocumentElement();
      Map<String, RoleRef> roleRefs = this.mapRoleRefs(linkbase);

      Iterator<ExtendedLink> lit = linkbase.getExtendedLinks().iterator();
      Set<String> roleURIs = new HashSet();
      while (lit.hasNext()) {
        ExtendedLink link = lit.next();
        QName name = link.getNodeName();

        boolean isDefinitionLink = name.equals(QNameConstants.definitionLink);
        List<Relationship> rs = link.getRelationships();
        // A link that has no relationship list is detached only when it also has no child
        // elements.
        if (rs == null) {
          if (link.elements().length == 0 && link.getParent() != null)
            link.getParent().removeChild(link);
          continue;
        }
        // A copy is iterated so that changes to the link's own list cannot disturb this loop.
        List<Relationship> changes = new ArrayList(rs);
        if (!"http://www.xbrl.org/2003/role/link".equals(link.getRole()))
          this.fixRoleRef(link, roleRefs);
        HashSet<XbrlConcept> concepts = new HashSet();
        for (Relationship r : changes) {
          if (r.isRemoved())
            continue;

          // 定义链接中的dimension-default关系不参与统计
          if (isDefinitionLink
              && "http://xbrl.org/int/dim/arcrole/dimension-default".equals(r.arcrole())) {
            continue;
          }

          XbrlConcept fc = r.fromConcept();
          if (fc != null)
            concepts.add(fc);
          XbrlConcept tc = r.toConcept();
          if (tc != null) {
            concepts.add(tc);
          } else {
            if (r.toTarget() instanceof Resource) {
              String r2 = ((Resource) r.toTarget()).getRole();
              if (r2 != null)
                roleURIs.add(r2);
            }
          }
        }
        // Presentation sets are cut down to the concepts just gathered; calculation sets are
        // purged of targets outside their role.
        if (byInstance) {
          if (name.equals(QNameConstants.presentationLink))
            pruneRelationships(concepts, dts.getRelationshipSet(name, link.getRole()));
          else if (name.equals(QNameConstants.calculationLink))
            this.purgeTargetsOutsideRole(dts.getRelationshipSet(name, link.getRole()));
        }
        removeOrphanLocators(link);
      }

      // roleURIs holds only the roles of resources that were targets of concept-less
      // relationships.
      removeUnusedRoleRef(linkbase, roleURIs);
    }

  }

  /** 复用模式下去掉无关的link */
  private void cleanReuseLinkbases() {
    if (xbrlInstance == null)
      return;
    for (IXbrlDocument doc : dts.getDocuments()) {
      if (doc.isReadOnly())
        continue;
      if (!doc.getContentType().contains(XbrlContentType.Linkbase))
        continue;
      if (!(doc instanceof XbrlDocument))
        continue;
      XbrlDocument xdoc = (XbrlDocument) doc;
      if (!(xdoc.getDocumentElement() instanceof Linkbase))
        continue;
      Linkbase linkbase = (Linkbase) xdoc.getDocumentElement();
      Map<String, RoleRef> roleRefs = this.mapRoleRefs(linkbase);
      Iterator<ExtendedLink> lit = linkbase.getExtendedLinks().iterator();
      Set<String> roleURIs = new HashSet();
      while (lit.hasNext()) {
        ExtendedLink link = lit.next();
        List<Relationship> rs = link.getRelationships();
        if (rs == null) {
          if (link.elements().length == 0 && link.getParent() != null)
            link.getParent().removeChild(link);
          continue;
        }
        if (rs.size() == 0) {
          if (link.elements().length == 0 && link.getParent() != null)
            link.getParent().removeChild(link);
          continue;
        }
        if (!"http://www.xbrl.org/2003/role/link".equals(link.getRole()))
          this.fixRoleRef(link, roleRefs);
        removeOrphanLocators(link);
      }

      // roleURIs is never filled here, so it reaches removeUnusedRoleRef empty.
      removeUnusedRoleRef(linkbase, roleURIs);
    }

    if (byInstance) {
      HashSet<XbrlConcept> concepts = new HashSet();
      for (RelationshipSet rs : (Collection<RelationshipSet>) dts.getPresentationRelationships()) {
        concepts.clear();
        // Only optional relationships count. Each source concept is added once, at its first
        // optional child, and o is cleared to stop further adds.
        for (Object o1 : rs.getFromTargets()) {
          Object o = o1;
          for (Relationship r : (List<Relationship>) rs.getChildren(o)) {
            if (!r.isOptional())
              continue;
            XbrlConcept tc = r.toConcept();
            if (tc != null)
              concepts.add(tc);
            if (o != null && (o instanceof XbrlConcept)) {
              concepts.add((XbrlConcept) o);
              o = null;
            }
          }
        }
        pruneRelationships(concepts, rs);
      }
      for (RelationshipSet rs : (Collection<RelationshipSet>) dts.getCalculationRelationships()) {
        this.purgeTargetsOutsideRole(rs);
      }

    }
  }

  /**
   * Works only on calculation, presentation, definition, label and reference links; other extended
   * links are left as they are. Removes every loc whose xlink:label is never used as an arc's from
   * or to, and marks the owning document modified so the change is written back.
   */
  private void removeOrphanLocators(ExtendedLink link) {
    QName name = link.getNodeName();
    if (name.equals(QNameConstants.calculationLink) || name.equals(QNameConstants.presentationLink)
        || name.equals(QNameConstants.definitionLink) || name.equals(QNameConstants.labelLink)
        || name.equals(QNameConstants.referenceLink)) {

      // 节点类型 2 为元素节点
      if (link.getRelationships().size() == 0) {
        // With no relationships at all, every element child is removed, arcs and resources
        // included, leaving only non-element nodes such as text and comments.
        XdmNode node = link.getFirstChild();
        while (node != null) {
          if (node.getNodeNature() == 2) {
            link.removeChild(node);
          }
          // The next sibling is read after removeChild, so this loop depends on the removed node
          // still pointing at its old sibling.
          node = node.getNextSibling();
        }
        return;
      }

      HashSet<String> labels = new HashSet<String>();
      XdmNode node = link.getFirstChild();
      while (node != null) {
        if (node.getNodeNature() == 2 && node instanceof Arc) {
          Arc arc = (Arc) node;
          labels.add(arc.getFrom());
          labels.add(arc.getTo());
        }
        node = node.getNextSibling();
      }
      node = link.getFirstChild();
      while (node != null) {
        // The next sibling is taken before any removal, so removing the current loc does not break
        // the walk.
        XdmNode nextNode = node.getNextSibling();
        if (node.getNodeNature() == 2 && node instanceof Loc) {
          Loc loc = (Loc) node;
          String label = loc.getLabel();
          if (!labels.contains(label)) {
            link.removeChild(loc);
            link.getOwnerDocument().setModified(true);
            LogWatch.warn("Remove orphan: " + link.getNodeName().getLocalPart() + " xlink:label="
                + label);
          }
        }
        node = nextNode;
      }
    }
  }

  private void createMissingRoleTypes() {

    Map<String, RoleRef> rrs = null;

    definitionSets = this.dts.getDefinitionRelationships();
    for (RelationshipSet rs : definitionSets) {
      String roleURI = rs.getRoleURI();
      if ("http://www.xbrl.org/2003/role/link".equals(roleURI))
        continue;
      RoleType[] ts = dts.getRoleTypes().get(roleURI);
      if (ts != null && ts.length != 0)
        continue;
      // 看看是否存在定义角色，查找base
      int idx = roleURI.lastIndexOf("/");
      if (idx == -1)
        continue;
      String id = roleURI.substring(idx + 1);
      if (id.length() != 7)
        continue;
      char c = id.charAt(id.length() - 1);
      if (c < 'a' || c > 'z')
        continue;

      String baseRoleURI = roleURI.substring(0, roleURI.length() - 1);
      ts = dts.getRoleTypes().get(baseRoleURI);
      if (ts == null || ts.length == 0)
        continue;

      if (rrs == null)
        rrs = this.collectRoleRefs();
      // Only the first role type for the base URI is used. Its text after the first "]" is trimmed
      // and kept, so "[x] Name" becomes "Name".
      String logic = ts[0].getDefinitionText();
      // The id comes from the fragment of the roleRef href; with no roleRef or no '#', the role is
      // skipped.
      String srcId = this.findRoleId(roleURI, rrs);
      if (srcId == null)
        continue;
      idx = logic.indexOf("]");
      if (idx != -1)
        logic = logic.substring(idx + 1).trim();
      if (this.createRoleType(roleURI, srcId, logic) != null) {
        this._hasBugFixed = true;
        this.fixBug("create roleType = " + roleURI);
      }

    }
  }

  private String findRoleId(String roleURI, Map<String, RoleRef> rrs) {
    RoleRef rr = rrs.get(roleURI);
    if (rr == null)
      return null;
    String href = rr.getHref();
    int idx = href.lastIndexOf('#');
    // "s.xsd#r1" gives "r1".
    return idx != -1 ? href.substring(idx + 1) : null;

  }

  private Map<String, RoleRef> collectRoleRefs() {
    Map<String, RoleRef> rst = new HashMap<String, RoleRef>();
    for (IXbrlDocument doc : dts.getDocuments()) {
      if (doc.isReadOnly())
        continue;
      if (!doc.getContentType().contains(XbrlContentType.Linkbase))
        continue;
      if (!(doc instanceof XbrlDocument))
        continue;
      XbrlDocument xdoc = (XbrlDocument) doc;
      if (!(xdoc.getDocumentElement() instanceof Linkbase))
        continue;
      Linkbase linkbase = (Linkbase) xdoc.getDocumentElement();

      for (RoleRef roleRef : (List<RoleRef>) linkbase.getRoleRefs()) {
        // Collected across all writable linkbases; for duplicate role URIs the last document seen
        // wins.
        rst.put(roleRef.getRoleURI(), roleRef);
      }
    }

    return rst;
  }
}
