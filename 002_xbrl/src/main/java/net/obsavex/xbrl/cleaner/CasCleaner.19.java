package net.obsavex.xbrl.cleaner;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.CalculationArc;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.lang.BigDecimalConstants;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.xml.schema.XmlSchema;

public class CasCleaner extends Cleaner {

  private HashSet<QName> qnameSet;
  private Map<QName, List<QName>> childQNames;
  private Map<QName, List<QName>> dimensionMembers;

  private static class RoleUriComparator implements Comparator {

    public int compareRoleURIs(RelationshipSet x, RelationshipSet y) {
      return x.getRoleURI().compareTo(y.getRoleURI());
    }

    @Override
    public int compare(Object o1, Object o2) {
      return compareRoleURIs((RelationshipSet) o1, (RelationshipSet) o2);
    }

  }

  private Map<QName, List<Fact>> factsByConcept;
  private Set<Object> visitedObjects;
  private Map<QName, XbrlConcept> conceptsByQName;

  private Collection<RelationshipSet> presentationRelationships;

  private XbrlConcept concept;
  private XbrlConcept currentConcept;
  private TaxonomySet taxonomySet;
  private Map<ExtendedLink, String> linkRoles;

  static class QNameRelationshipKey {

    private QName name;

    private RelationshipSet relationshipSet;

    private int hash;

    public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
      this.name = name;
      this.relationshipSet = relationshipSet;
    }

    /**
     * Zero doubles as the "not computed" marker, so a key whose real hash is 0 recomputes it on
     * every call.
     */
    public int hashCode() {
      if (hash == 0)
        hash = name.hashCode() * 31 + relationshipSet.hashCode();
      return hash;
    }

    public boolean equals(Object o) {
      if (this == o)
        return true;

      if (o instanceof QNameRelationshipKey) {
        QNameRelationshipKey other = (QNameRelationshipKey) o;
        // Relationship sets are compared by identity, which matches hashCode only if the set's
        // hashCode is identity-based.
        if (other.name.equals(this.name) && other.relationshipSet == this.relationshipSet) {
          return true;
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
      // The hash is taken once at construction, so the context must not change while the key is in
      // a map.
      this.hash = context.computeHashCode();
    }

    @Override
    public int hashCode() {
      return hash;
    }

    public boolean equals(Object other) {
      ContextKey key = (other instanceof ContextKey ? (ContextKey) other : null);
      if (key == null)
        return false;
      if (key.context == context)
        return true;
      // Two keys are equal when their contexts are XDT-equal, not only when they are the same
      // object.
      return context.XdtEqual(key.context);
    }
  }

  static class ConceptLink {

    @Override
    public String toString() {
      return fromConcept + " ->" + toConcept;
    }

    @Override
    public int hashCode() {
      // The hash uses only the target QName; equality also needs the same source, so links into
      // one concept share a bucket.
      return toConcept.getQName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof ConceptLink) {
        ConceptLink other = (ConceptLink) o;
        if (other.fromConcept == this.fromConcept && other.toConcept == this.toConcept)
          return true;
      }
      return false;
    }

    XbrlConcept toConcept;
    RelationshipSet relationshipSet;
    RelationshipSet secondRelationshipSet;
    XbrlConcept fromConcept;
    Relationship firstRelationship;
    Relationship secondRelationship;

    ExtendedLinkSummary summary;

    ConceptLink(XbrlConcept fromConcept, XbrlConcept toConcept, RelationshipSet relationshipSet) {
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

  /**
   * Entry i is 10^-i, for i from 0 to 5.
   */
  private static final BigDecimal[] decimalScales = {BigDecimalConstants.valueOf("1"),
      BigDecimalConstants.valueOf("0.1"), BigDecimalConstants.valueOf("0.01"), BigDecimalConstants.valueOf("0.001"),
      BigDecimalConstants.valueOf("0.0001"), BigDecimalConstants.valueOf("0.00001"),};

  static class StringPair {

    int hash;

    private String localName;

    public String getLocalName() {
      return localName;
    }

    public void setLocalName(String value) {
      // Null is stored as an empty string, so hashCode and equals never see null once both setters
      // have been called; each setter also resets the cached hash.
      localName = (value != null ? value : "");
      hash = 0;
    }

    private String first;

    public String getFirst() {
      return first;
    }

    public void setFirst(String value) {
      first = (value != null ? value : "");
      hash = 0;
    }

    @Override
    public int hashCode() {
      if (hash == 0) {
        hash = getFirst().hashCode() + getLocalName().hashCode() * 17;
      }
      return hash;
    }

    @Override
    public boolean equals(Object other) {
      if (other instanceof StringPair) {
        StringPair o = (StringPair) other;
        if (this.first.equals(o.first) && this.localName.equals(o.localName))
          return true;
      }
      return false;
    }

  }

  /**
   * 从关系集（或与其角色成对的关系集）中清除在实例中找不到对应维度的元素。
   */
  private void pruneRelationships(Collection<XbrlConcept> children, RelationshipSet relationshipSet) {
    if (relationshipSet == null)
      return;

    String roleUri = relationshipSet.getRoleURI();

    HashSet<QName> roleQNames = new HashSet<QName>();
    HashSet<QName> dimensionQNames = new HashSet<QName>();

    List<RelationshipSet> roleRelationshipSets = findRoleSets(roleUri);
    List<RelationshipSet> dimensionRelationshipSets = findTertiaryRoleSets(roleUri);

    Set<XbrlConcept> toRemove = new HashSet<XbrlConcept>();
    // When cleaning by instance, a child is kept if it or one of its members is a dimension used
    // in this role, if its QName occurs in the instance, or if a dimension for it is found in the
    // role sets or the tertiary role sets.
    if (byInstance) {
      for (XbrlConcept child : children) {
        if(child == null) continue;
        QName childQName = child.getQName();
        if (child.isDimension()) {
          if (isDimensionInRole(childQName, child, relationshipSet))
            continue;
        }

        // cont is null when the child has no member list, false when it has members but none is in
        // the role, and true when one is.
        Boolean cont = null;
        if (dimensionMembers.containsKey(childQName)) {
          cont = false;
          boolean z = false;
          for (QName qname : dimensionMembers.get(childQName)) {
            if (isDimensionInRole(qname, child, relationshipSet)) {
              z = true;
              cont = true;
            }
          }
          if (z)
            continue;
        }

        if (child != null && !qnameSet.contains(childQName)) {
          boolean find = (cont != null ? cont.booleanValue() : false);
          if (!find) {
            find = this.findDimensionInSets(xbrlInstance, child, roleRelationshipSets, roleQNames, qnameSet);
          }

          boolean find2 = find ? true : (cont != null ? cont.booleanValue() : false);
          if (!find2) {
            find2 = findDimensionInSets(xbrlInstance, child, dimensionRelationshipSets, dimensionQNames, qnameSet);
          }

          if (find == false && find2 == false) {
            // Children that still have child QNames are not removed; they are recorded in
            // conceptsByQName so they can be dealt with later.
            if (childQNames.containsKey(childQName)) {
              if (conceptsByQName == null)
                conceptsByQName = new HashMap<QName, XbrlConcept>();
              conceptsByQName.put(childQName, child);
            } else {
              // The concept currently being cleaned is never removed from its own relationship
              // set.
              if (child != this.concept)
                toRemove.add(child);
            }
          }
        }
      }

      // Definition sets are pruned on their own, while for other links every relationship set with
      // a paired role URI is pruned too; label, reference and calculation sets are excluded.
      if (relationshipSet.getExtendedName().equals(QNameConstants.definitionLink)) {
        relationshipSet.purgeOrProhibitTargets(toRemove);
        cleanRelationshipSet(relationshipSet);
      } else {
        // 角色成对的关系集（标签、参考、计算关系除外）一并清除
        Collection<RelationshipSet> relSets = dts.getRelationshipSets();
        for (RelationshipSet relSet : relSets) {
          QName extendName = relSet.getExtendedName();
          if (extendName.equals(QNameConstants.labelLink) || extendName.equals(QNameConstants.referenceLink)
              || extendName.equals(QNameConstants.calculationLink))
            continue;
          if (isPairURI(relSet.getRoleURI(), roleUri)) {
            relSet.purgeOrProhibitTargets(toRemove);
            cleanRelationshipSet(relSet);
          }
        }
      }
    } else {
      if (relationshipSet.getExtendedName().equals(QNameConstants.definitionLink)) {
        cleanRelationshipSet(relationshipSet);
      }
    }
  }

  /**
   * 清除未使用的外部链接库引用：当链接库的展示、定义、计算、参考和标签链里都不包含与实例事实中的元素相关的关系时，取消该链接库引用。
   */
  private void removeUnusedLinkbaseRefs2() {
    if (!byInstance)
      return;

    for (XbrlSchema schema : getEntrySchema()) {
      if (schema != null && !schema.isReadOnly()) {
        Map<String, LinkbaseInfo> linkbases = collectLinkbases(schema);
        for (LinkbaseInfo linkbaseInfo : linkbases.values()) {
          // Linkbases that were already changed are not checked again.
          if (linkbaseInfo.changed || linkbaseInfo.linkbase == null)
            continue;
          Linkbase linkbase = linkbaseInfo.linkbase;
          // contains stays null when the linkbase has none of the five standard link kinds, and
          // such a linkbase is never removed; it becomes false only if at least one of those links
          // exists and none relates to a fact.
          Boolean contains = null;
          for (ExtendedLink link : (List<ExtendedLink>) (List) linkbase.getExtendedLinks()) {
            if (link.getNodeName().equals(QNameConstants.presentationLink)
                || link.getNodeName().equals(QNameConstants.definitionLink)
                || link.getNodeName().equals(QNameConstants.calculationLink)
                || link.getNodeName().equals(QNameConstants.referenceLink)
                || link.getNodeName().equals(QNameConstants.labelLink)) {
              if (hasRelevantRelationship(link)) {
                contains = true;
                break;
              } else if (contains == null) {
                contains = false;
              }
            }
          }
          if (contains != null && contains == false) {
            schema.removeLinkbaseRef(linkbaseInfo.linkbaseRef);
            linkbaseInfo.changed = true;
            // Relationships from the removed linkbase are dropped from the DTS as well, so later
            // checks do not see them.
            dts.removeRelationships(linkbase.getOwnerDocument());
          }
        }
      }
    }
  }

  private boolean hasRelevantRelationship(ExtendedLink link) {
    // Outside by-instance mode every link counts as relevant, so no linkbase reference is ever
    // removed.
    if (byInstance) {
      for (Relationship relationship : (Iterable<Relationship>) (Iterable) link.getRelationships()) {
        XbrlConcept toConcept = relationship.toConcept();
        if (toConcept != null && factsByConcept.containsKey(toConcept.getQName())) {
          return true;
        }
        XbrlConcept fromConcept = relationship.fromConcept();
        if (fromConcept != null && factsByConcept.containsKey(fromConcept.getQName())) {
          return true;
        }
      }
      return false;
    } else {
      return true;
    }
  }

  private Map<String, LinkbaseInfo> collectLinkbases(XbrlSchema schema) {
    Map<String, LinkbaseInfo> linkbases = new HashMap<String, LinkbaseInfo>();
    for (LinkbaseRef linkbaseRef : (List<LinkbaseRef>) (List) schema.getLinkbaseRefs()) {
      Linkbase linkbase = resolveLinkbase(linkbaseRef);
      if (linkbase == null)
        continue;
      // Only read-only linkbase documents are collected; editable ones are left out of the
      // unused-reference check.
      if (linkbase.getOwnerDocument().isReadOnly()) {
        LinkbaseInfo info = new LinkbaseInfo();
        info.baseURI = linkbase.getOwnerDocument().getBaseURI();
        info.linkbase = linkbase;
        info.linkbaseRef = linkbaseRef;
        // Linkbases are keyed by base URI, so when two references resolve to the same document
        // only the last one is kept.
        linkbases.put(info.baseURI, info);
      }
    }
    return linkbases;
  }

  static class LinkbaseInfo {
    /**
     * document.getBaseURI()
     */
    private String baseURI;
    /**
     * 所属的引用
     */
    private LinkbaseRef linkbaseRef;
    /**
     * 链接库
     */
    private Linkbase linkbase;
    /**
     * 是否改变
     */
    public boolean changed;
  }

  private Linkbase resolveLinkbase(LinkbaseRef linkbaseRef) {
    URI uri = linkbaseRef.getDiscoveredUri(null);
    if (uri == null)
      return null;

    IXbrlDocument doc = dts.getDocument(uri);
    if (doc != null) {
      if (doc instanceof XbrlDocument) {
        XbrlDocument xbrlDoc = (XbrlDocument) doc;
        if (xbrlDoc.getDocumentElement() instanceof Linkbase) {
          Linkbase linkbase = (Linkbase) xbrlDoc.getDocumentElement();
          return linkbase;
        }
      }
    }
    return null;
  }

  /**
   * 导入要素表和关联关系。
   * 
   * @param importOptions
   *          导入选项
   * @return 是否导入
   */
  public boolean importHistory(ImportOptions importOptions) {
    if (dts == null || importOptions == null || importOptions.isEmpty() || importOptions.getDtsBytes() == null)
      return false;
    if (importOptions.out != null)
      this.out = importOptions.out;
    try {
      XbrlUrlResolver resolver = new XbrlUrlResolver();
      ZipStream zipStream = new ZipStream(importOptions.getDtsBytes());
      resolver.addZipMapping(ZipStream.FILE_DOMAIN, zipStream);
      String entryFile = null;
      // Picks the first entry whose name ends in ".xsd" in the iteration order of getEntries(); if
      // the archive holds several schemas, which one becomes the entry depends on that order.
      for (String name : (Collection<String>) (Collection) zipStream.getEntries()) {
        if (name.endsWith(".xsd")) {
          entryFile = name;
          break;
        }
      }
      if (entryFile == null) {
        IOHelper.writeMessage(this.out, "没有找到历史报告的入口分类标准文件！");
        return false;
      }
      // Strips a leading slash so the name can be appended directly to FILE_DOMAIN without
      // producing a double separator.
      if (entryFile.startsWith("/")) {
        entryFile = entryFile.substring(1);
      }

      String entryFilename = ZipStream.FILE_DOMAIN + entryFile;
      XbrlLoader loader;
      if (this.taxonomySet != null)
        loader = XbrlLoader.create(this.taxonomySet);
      else
        loader = new XbrlLoader();
      loader.getHandlerContext().setXmlResolver(resolver);
      loader.getHandlerContext().setDefaultSilence(true);
      loader.load(entryFilename);

      TaxonomySet dts2 = loader.getActiveDTS();
      XbrlSchema xsd2 = null;
      for (XmlSchema xmlSchema : dts2.getSchemas()) {
        if (xmlSchema instanceof XbrlSchema) {
          XbrlSchema schema = (XbrlSchema) xmlSchema;
          if (!schema.isReadOnly()) {
            xsd2 = schema;
            break;
          }
        }
      }

      if (xsd2 == null) {
        IOHelper.writeMessage(this.out, "没有找到历史报告的入口模式文件！");
        return false;
      }

      // 当前报告的分类标准。
      XbrlSchema xsd1 = this.getSingleEntry();
      if (xsd1 == null) {
        IOHelper.writeMessage(this.out, "没有找到当前报告的入口分类标准文件！");
        return false;
      }

      // Output is suppressed while bugFix() runs so only the import messages reach the caller's
      // stream; the saved stream is restored right after the call.
      OutputStream out2 = this.out;
      this.out = null;
      bugFix();
      this.out = out2;

      // The result is true only if at least one concept or one relationship was imported; an
      // import that finds nothing new reports false.
      int concepts = 0, relationships = 0;
      if (importOptions.isImportConcept()) {
        concepts = this.importExtensionElements(xsd1, xsd2, dts2);
      }
      if (importOptions.isImportRelaitonship()) {
        relationships = importRelationships(dts2);
      }
      if (concepts != 0 || relationships != 0)
        return true;
      else
        return false;
    } catch (Exception e) {
      e.printStackTrace();
      IOHelper.writeMessage(this.out, e.getMessage());
      return false;
    }
  }

  /**
   * 导入展示和计算关联关系。
   * 
   * @param dts2
   *          历史文件所在的分类标准集
   * @return 导入的关系个数
   */
  private int importRelationships(TaxonomySet dts2) {
    int relationships = 0;
    List<Relationship> pendingRelationships = new ArrayList<Relationship>();
    for (RelationshipSet relationshipSet2 : (List<RelationshipSet>) (List) dts2.getRelationshipSets()) {
      QName linkName = relationshipSet2.getExtendedName();
      boolean presentationLink = linkName.equals(QNameConstants.presentationLink);
      if (!presentationLink && !linkName.equals(QNameConstants.calculationLink))
        continue;

      // Only roles that already exist in the current DTS with the same link name receive imported
      // arcs; roles present only in the history are skipped.
      RelationshipSet relationshipSet1 = dts.getRelationshipSet(linkName, relationshipSet2.getRoleURI());
      if (relationshipSet1 == null)
        continue;
      String arcrole = presentationLink ? "http://www.xbrl.org/2003/arcrole/parent-child"
          : "http://www.xbrl.org/2003/arcrole/summation-item";
      IQName arcName = presentationLink ? QNameConstants.presentationArc : QNameConstants.calculationArc;
      ExtendedLinkSummary els = null;
      // pendingRelationships is cleared per parent so the order of a new arc follows the previous
      // sibling of the same parent only.
      for (Object parent2 : relationshipSet2.getFromTargets()) {
        if (parent2 instanceof XbrlConcept) {
          pendingRelationships.clear();
          XbrlConcept concept2 = (XbrlConcept) parent2;
          XbrlConcept concept1 = dts.getConcept(concept2.getQName());
          if (concept1 == null)
            continue;
          for (Relationship right : (List<Relationship>) (List) relationshipSet2.getEffectiveChildren(parent2)) {
            // Only optional arcs whose arc element matches the link kind are copied, so a
            // presentation set never receives a calculation arc or the reverse.
            if (right.isOptional() && (presentationLink ? (Object) right.arc() instanceof PresentationArc
                : (Object) right.arc() instanceof CalculationArc)) {
              XbrlConcept concept4 = right.toConcept();
              if (concept4 == null)
                continue;

              XbrlConcept concept3 = dts.getConcept(concept4.getQName());
              if (concept3 == null)
                continue;

              // If an equivalent child already exists under the parent (same target, and for
              // presentation the same preferred label), it is reused as the order anchor and no
              // arc is added.
              Relationship preferredChild = null;
              if (presentationLink)
                preferredChild = findPreferredChild(relationshipSet1, concept1, concept3, right);
              else
                preferredChild = findOptionalChild(relationshipSet1, concept1, concept3, right);
              if (preferredChild != null) {
                pendingRelationships.add(preferredChild);
                continue;
              }

              // The ExtendedLinkSummary is built lazily, once per relationship set, on the first
              // arc that really has to be added; if no extended link is found, that arc is skipped
              // and the lookup is tried again for the next one.
              if (els == null) {
                ExtendedLink link = findExtendedLink(relationshipSet1);
                if (link == null)
                  continue;
                els = new ExtendedLinkSummary(link, dts);
              }

              // A new arc is ordered 0.1 after the last kept or added sibling, or at 0.1 when it
              // is the first. For example, after a sibling of order 2 it gets 2.1, and a second
              // new arc gets 2.2.
              BigDecimal lastOrder;
              if (pendingRelationships.isEmpty())
                lastOrder = BigDecimal.ZERO;
              else
                lastOrder = pendingRelationships.get(pendingRelationships.size() - 1).arc().getOrder();
              Relationship rel = els.addRelationship(concept1, concept3, arcName, arcrole, lastOrder.add(TENTH)
                  .toPlainString());
              if (presentationLink) {
                String preferredLabel = ((PresentationArc) (Object) right.arc()).getPreferredLabel();
                if (!StringUtils.isEmpty(preferredLabel))
                  ((PresentationArc) (Object) rel.arc()).setAttribute(QNameConstants.preferredLabel, preferredLabel);
              } else {
                BigDecimal weight = ((CalculationArc) (Object) right.arc()).getWeight();
                if (weight != null)
                  ((CalculationArc) (Object) rel.arc()).setAttribute(QNameConstants.weight, weight.toPlainString());
              }
              relationships++;
              pendingRelationships.add(rel);
            }
          }
        }
      }
    }
    IOHelper.writeMessage(out, "导入" + relationships + "个元素关系；");
    if (relationships != 0)
      _hasBugFixed = true;

    return relationships;
  }

  /**
   * Order step used for newly imported arcs.
   */
  final static BigDecimal TENTH = new BigDecimal("0.1");
  private Collection<RelationshipSet> labelRelationships;
  private QName cleanerQName;
  private QName defaultAxisName;
  private Map<Context, ContextKey> contextKeys;
  private Map<ContextKey, List<Context>> contextsByKey;

  private Relationship findPreferredChild(RelationshipSet relationshipSet1, Object parent, Object toTarget,
      Relationship rightRelationship) {
    for (Relationship child : (List<Relationship>) (List) relationshipSet1.getEffectiveChildren(parent)) {
      if (child.toTarget() == toTarget && child.isOptional() && (Object) child.arc() instanceof PresentationArc) {
        PresentationArc pa1 = (PresentationArc) (Object) child.arc();
        PresentationArc pa2 = (PresentationArc) (Object) rightRelationship.arc();
        if (StringUtils.equals(pa1.getPreferredLabel(), pa2.getPreferredLabel()))
          return child;
      }
    }
    return null;
  }

  private Relationship findOptionalChild(RelationshipSet relationshipSet1, Object parent, Object toTarget,
      Relationship rightRelationship) {
    for (Relationship child : (List<Relationship>) (List) relationshipSet1.getEffectiveChildren(parent)) {
      if (child.toTarget() == toTarget && child.isOptional()) {
        return child;
      }
    }
    return null;
  }

  /**
   * 导入扩展的元素定义。
   * 
   * @param xsd1
   *          当前文件的入口分类标准
   * @param xsd2
   *          历史文件的入口分类标准
   * @param dts2
   *          历史文件所在的分类标准集
   * @return 导入的元素个数
   */
  private int importExtensionElements(XbrlSchema xsd1, XbrlSchema xsd2, TaxonomySet dts2) {
    int num = 0;
    // History elements whose local name already exists in the current entry schema are skipped;
    // matching is by local part only, so namespaces are ignored.
    for (Map.Entry<?, ?> entry : (Set<Map.Entry<?, ?>>) (Set) xsd2.getElements().entrySet()) {
      if (xsd1.getElementByName(((QName) entry.getKey()).getLocalPart()) != null)
        continue;

      if (entry.getValue() instanceof XbrlConcept && importConceptLabels((XbrlConcept) entry.getValue(), xsd1, dts2))
        num++;
    }

    IOHelper.writeMessage(out, "导入" + num + "个扩展元素；");
    if (num != 0)
      _hasBugFixed = true;

    return num;
  }

  /**
   * 在当前入口模式中创建历史元素的副本并导入其标签；没有导入任何标签时撤销该副本。
   * 
   * @param concept2
   *          历史文件中的元素
   * @param schema1
   *          当前文件的入口分类标准
   * @param dts2
   *          历史文件所在的分类标准集
   * @return 是否导入
   */
  private boolean importConceptLabels(XbrlConcept concept2, XbrlSchema schema1, TaxonomySet dts2) {
    // The label relationships of the history DTS are cached on first use and reused for every
    // later concept of the same import.
    if (this.labelRelationships == null)
      this.labelRelationships = dts2.getLabelRelationships();
    if (this.labelRelationships == null || this.labelRelationships.size() == 0)
      return false;

    String ns = schema1.getTargetNamespace();
    String name = concept2.getName();
    // The copy is placed in the current schema's namespace, and its id is formed as prefix + "_" +
    // name; for example, prefix "abc" and name "Cash" give "abc_Cash".
    XbrlConcept concept1 = new XbrlConcept(schema1, true);
    concept1.setName(name);
    concept1.setSchemaTypeName(concept2.getSchemaTypeName());
    concept1.setId(schema1.getPrefixOfNamespace(ns) + "_" + name);
    concept1.setPeriodType(concept2.getPeriodType());
    concept1.setBalance(concept2.getBalance());
    concept1.setSubstitutionGroup(concept2.getSubstitutionGroup());
    concept1.setAbstract(concept2.isAbstract());
    concept1.setNillable(concept2.isNillable());
    concept1.setDefaultValue(concept2.getDefaultValue());
    concept1.setFixedValue(concept2.getFixedValue());
    XbrlHelper.processConcept(concept1);

    boolean added = false;
    CleaningState state = getCleaningState();
    if (state != null) {
      for (RelationshipSet set : labelRelationships) {
        for (Relationship rel : (List<Relationship>) (List) set.getEffectiveChildren(concept2)) {
          if (rel.isOptional() && rel.toTarget() instanceof Label) {
            added = true;
            this.addLabel(concept1, (Label) rel.toTarget(), state);
          }
        }
      }
    }

    // A concept with no importable label is removed again, so only labelled concepts stay in the
    // current schema.
    if (added == false) {
      schema1.removeItem(concept1);
      return false;
    }

    return true;
  }

  /**
   * 收集角色 URI 以 1 结尾的展示关系中非抽象元素的事实，其上下文除两个排除的维度轴外不含其他维度。
   * 
   * @return 事实集
   */
  private Set<Fact> collectDimensionlessFacts() {
    Set<Fact> dimensionlessFacts = new HashSet<Fact>();

    presentationRelationships = dts.getPresentationRelationships();
    Set<XbrlConcept> concepts = new HashSet<XbrlConcept>();
    for (RelationshipSet rs : presentationRelationships) {
      // Only presentation roles whose URI ends in "1" add concepts to the candidate set.
      if (rs.getRoleURI().endsWith("1")) {
        rs.getAllConcepts(concepts);
      }
    }
    XbrlConcept componentsOfEquityAxis = dts.getConcept("ifrs:ComponentsOfEquityAxis");
    cleanerQName = (componentsOfEquityAxis != null ? componentsOfEquityAxis.getQName() : null);
    defaultAxisName = (currentConcept != null ? currentConcept.getQName() : null);
    for (XbrlConcept concept : concepts) {
      if (concept.isAbstract())
        continue;
      List<Fact> facts = factsByConcept.get(concept.getQName());
      if (facts == null)
        continue;
      for (Fact fact : facts) {
        boolean dimensionless = true;
        // A fact counts as dimensionless when every dimension of its context is either the current
        // concept's axis or ifrs:ComponentsOfEquityAxis; a context with no dimensions qualifies
        // too.
        for (QName name : (Set<QName>) (Set) fact.getContext().getDimensionContents().keySet()) {
          if ((defaultAxisName != null && name.equals(defaultAxisName))
              || (cleanerQName != null && cleanerQName.equals(name))) {
            continue;
          }
          dimensionless = false;
          break;
        }
        if (dimensionless) {
          dimensionlessFacts.add(fact);
        }
      }
    }

    return dimensionlessFacts;
  }

}
