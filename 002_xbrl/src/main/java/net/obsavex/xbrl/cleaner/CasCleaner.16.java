package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.LinkbaseRef;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UsedOn;
import net.obsavex.xbrl.core.UsedOnContainer;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlSchema;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.web.HttpUtility;
import system.xml.schema.XmlSchemaObject;

/**
 * CAS的标准化检查.
 */
public class CasCleaner extends Cleaner {

  private HashSet<QName> qnameSet;

  private Map<QName, List<QName>> childQNames;
  private Map<QName, List<Fact>> factsByConcept;
  private Collection<RelationshipSet> presentationRelationships;
  private XbrlConcept currentConcept;
  private Map<ExtendedLink, String> linkRoles;

  /**
   * Equality needs the same relationship-set instance, not just an equal one. The hash is cached,
   * and 0 is used to mean not yet computed.
   */
  static class QNameRelationshipKey {
    public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
      this.name = name;
      this.relationshipSet = relationshipSet;
    }

    private QName name;
    private RelationshipSet relationshipSet;
    private int hash;

    @Override
    public int hashCode() {
      if (hash == 0)
        hash = name.hashCode() * 31 + relationshipSet.hashCode();
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o instanceof QNameRelationshipKey) {
        QNameRelationshipKey other = (QNameRelationshipKey) o;
        if (other.name.equals(this.name)
                && other.relationshipSet == this.relationshipSet)
          return true;
      }
      return false;
    }
  }

  private static class ContextKey {
    private int hash;
    private Context context;

    public ContextKey(Context context) {
      this.context = context;
      // The hash is computed once from the context's current state, so a context changed after it
      // becomes a key can be filed under the wrong bucket.
      this.hash = context.computeHashCode();
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      ContextKey other = o instanceof ContextKey ? (ContextKey) o : null;
      if (other == null)
        return false;
      if (other.context == context)
        return true;

      // Distinct context objects still count as equal when XdtEqual matches them, so duplicate
      // contexts collapse to one key.
      return context.XdtEqual(other.context);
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
     * The hash uses only the target QName while equality compares source and target by identity,
     * so links that are equal always share a hash.
     */
    @Override
    public int hashCode() {
      return toConcept.getQName().hashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (o instanceof ConceptLink) {
        ConceptLink other = (ConceptLink) o;
        if (other.fromConcept == this.fromConcept
                && other.toConcept == this.toConcept)
          return true;
      }
      return false;
    }

    ConceptLink(XbrlConcept from, XbrlConcept to, RelationshipSet rs) {
      this.fromConcept = from;
      this.toConcept = to;
      this.relationshipSet = rs;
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

  static class StringPair {
    int hash;
    private String first;
    private String localName;

    public String getLocalName() {
      return localName;
    }

    public void setLocalName(String value) {
      localName = value != null ? value : "";
      hash = 0;
    }

    public String getFirst() {
      return first;
    }

    public void setFirst(String value) {
      first = value != null ? value : "";
      hash = 0;
    }

    /**
     * Null setters store "", but first and localName begin as null, so hashing or comparing a pair
     * that was never set throws NullPointerException.
     */
    @Override
    public int hashCode() {
      if (hash == 0)
        hash = getFirst().hashCode() + getLocalName().hashCode() * 17;
      return hash;
    }

    @Override
    public boolean equals(Object oth) {
      if (oth instanceof StringPair) {
        StringPair other = (StringPair) oth;
        if (first.equals(other.first) && localName.equals(other.localName))
          return true;
      }
      return false;
    }
  }

  static final BigDecimal TENTH = new BigDecimal("0.1");

  static class FactKey {
    XbrlConcept concept;
    XdmElement parent;
    Unit unit;
    Context context;
    private int hash;

    public static FactKey fromFact(Fact fact, Context context) {
      FactKey key = new FactKey();
      key.concept = fact.getConcept();
      key.parent = fact.getParent();
      key.unit = fact.getUnit();
      key.context = context;
      return key;
    }

    /**
     * Equality is identity on all four parts; the hash only narrows the check. Parent and concept
     * must not be null, because the hash dereferences them.
     */
    @Override
    public boolean equals(Object o) {
      if (o instanceof FactKey) {
        FactKey other = (FactKey) o;
        if (o.hashCode() == other.hashCode()) {
          if (context == other.context && unit == other.unit
                  && concept == other.concept && parent == other.parent) {
            return true;
          }
        }
      }
      return false;
    }

    @Override
    public int hashCode() {
      if (hash == 0) {
        hash = (context != null ? context.hashCode() : 0)
                + (unit == null ? 0 : unit.hashCode()) * 10
                + parent.hashCode() * 1000 + concept.hashCode() * 10000;
      }
      return hash;
    }
  }

  /**
   * Normalises one concept: English label capitalisation, the abstract flag, period type and the
   * bracketed role suffix of each label. Each change marks the owning document and is reported
   * through fixBug.
   */
  private void fixConcept(XbrlConcept concept) {
    if (concept == null)
      return;

    String n = concept.getName();
    String name = concept.getPrefixedName();
    QName schemaTypeName = concept.getSchemaTypeName();
    for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
      if (label.getLang().startsWith("en")) {
        String text = label.getInnerText();
        // Only the first character is changed; an empty label is left alone, and the rest of the
        // text keeps its case.
        if (text.length() > 0 && !Character.isUpperCase(text.charAt(0))) {
          text = Character.toUpperCase(text.charAt(0))
                  + text.substring(1);
          label.setInnerText(text);
          label.getOwnerDocument().setModified(true);

          this.fixBug(name + " upper label = " + text);
        }
      }
    }

    if (n.endsWith("Abstract")) {
      // A concept that already has facts stays concrete, since making it abstract would leave
      // those facts on an abstract concept.
      if (!concept.isAbstract() && !factsByConcept.containsKey(concept.getQName())) {
        concept.setAbstract(true);
        this.markConceptSchemaModified(concept);
        this.fixBug(name + ".setAbstract(true)");
      }

      for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [abstract]")) {
          // Any trailing bracketed suffix, such as a wrong " [table]", is replaced rather than
          // stacked; without a '[' the tag is appended to the trimmed text.
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [abstract]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [abstract]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }

        // posd > 0 skips a marker at the very start, which has no character before it to check.
        int posd = text.lastIndexOf("详细披露");
        if (posd > 0) {
          boolean modifyed = false;
          char c0 = text.charAt(posd - 1);
          // Reads the character just after the four-character marker, so a label that ends exactly
          // at the marker throws StringIndexOutOfBoundsException.
          char c1 = text.charAt(posd + 4);
          // Wraps the marker in full-width parentheses only when it has no bracket of either width
          // on either side.
          if (c0 != '(' && c0 != '（' && c1 != ')' && c1 != '）') {
              text = text.substring(0, posd) + "（详细披露）" + text.substring(posd + 4);
              modifyed = true;
            }

          // Drops the space before the full-width marker, whether it was just inserted or was
          // already present.
          if (text.contains(" （详细披露）")) {
            text = text.replace(" （详细披露）", "（详细披露）");
            modifyed = true;
          }

          if (modifyed) {
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);
          }
        }
      }
    }
    else if (n.endsWith("LineItems") || n.endsWith("LineItem")) {
      if (!concept.isAbstract() && !factsByConcept.containsKey(concept.getQName())) {
        concept.setAbstract(true);
        this.markConceptSchemaModified(concept);
        this.fixBug(name + ".setAbstract(true)");
      }
      // Line-item concepts are forced to duration unless the run is by instance and the concept is
      // in qnameSet.
      if (concept.getPeriodType() != PeriodType.Duration) {
        // 按实例处理时，qnameSet 中的概念保持原期间类型
        if(byInstance && qnameSet.contains(concept.getQName())) {
        } else {
          concept.setPeriodType(PeriodType.Duration);
          this.markConceptSchemaModified(concept);
          this.fixBug(name + " periodType = duration");
        }
      }
      for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [line items]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [line items]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [line items]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }
    // Plain if, not else-if, so a concept that is both an Abstract or LineItems name and a domain
    // item type gets the " [member]" suffix last, which then wins.
    if (QNameConstants.nonnumDomainItemType.equals(schemaTypeName)) {
      if (!concept.isAbstract() && !factsByConcept.containsKey(concept.getQName())) {
        concept.setAbstract(true);
        this.markConceptSchemaModified(concept);
        this.fixBug(name + ".setAbstract(true)");
      }

      for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [member]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [member]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [member]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }
    else if (QNameConstants.nonnumEscapedItemType.equals(schemaTypeName)
            || QNameConstants.nonnumTextBlockItemType.equals(schemaTypeName)) {
      for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [text block]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [text block]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [text block]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }
    // Dimension handling sets abstract without marking the schema modified, unlike the hypercube
    // branch.
    if (concept.isDimension()) {
      if (!concept.isAbstract()) {
        concept.setAbstract(true);
      }

      for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [axis]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [axis]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [axis]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }
    else if (concept.isHypercube()) {
      if (!concept.isAbstract()) {
        concept.setAbstract(true);
        this.markConceptSchemaModified(concept);

      }

      for (Label label : (List<Label>) (List) concept.getLabels(dts)) {
        String text = label.getInnerText();
        if (!text.endsWith(" [table]")) {
          int pos = text.lastIndexOf('[');
          if (pos != -1) {
            text = text.substring(0, pos).trim() + " [table]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
          else {
            text = text.trim() + " [table]";
            label.setInnerText(text);
            label.getOwnerDocument().setModified(true);

            this.fixBug(name + ".setLabel() " + label.getInnerText());
          }
        }
      }
    }

    // Every concept that reaches this point ends up nillable, whatever branch ran above.
    if (!concept.isNillable()){
      concept.setNillable(true);
      this.markConceptSchemaModified(concept);
    }
  }

  /**
   * For each concept in each label relationship set, keeps the first label seen for each language
   * and role and purges or prohibits the later ones. The effective children are read in order, so
   * which duplicate survives depends on that order.
   */
  private void dedupLabelTargets() {
    if(dts == null)
      return;

    List<Label> effectiveTargets = new ArrayList<Label>();
    List<Label> removedTargets = new ArrayList<Label>();
    for (RelationshipSet rs : (Collection<RelationshipSet>) (Collection) dts.getLabelRelationships()) {
      for (Object from : rs.getFromTargets()) {
        if (!(from instanceof XbrlConcept))
          continue;

        // The lists are reused for each source concept, so they must be cleared here or one
        // concept's labels would suppress another's.
        effectiveTargets.clear();
        removedTargets.clear();
        for (Relationship r : (List<Relationship>) (List) rs.getEffectiveChildren(from)) {
          if (r.isSingle()) {
            if (r.toTarget() instanceof Label) {
              Label lbl = (Label) r.toTarget();
              // The same label reached twice is not a duplicate and is never removed.
              if (!effectiveTargets.contains(lbl)) {
                boolean c = false;
                for (Label e : effectiveTargets) {
                  if (e.getLang().equals(lbl.getLang())
                          && e.getRole().equals(lbl.getRole())) {
                    removedTargets.add(lbl);
                    c = true;
                    break;
                  }
                }
                if (!c)
                  effectiveTargets.add(lbl);
              }
            }
          }
          else {
            // A non-single relationship groups several arcs, and each is checked the same way as a
            // single one.
            for (Relationship it : r.toArray()) {
              if (it.toTarget() instanceof Label) {
                Label lbl = (Label) it.toTarget();
                if (!effectiveTargets.contains(lbl)) {
                  boolean c = false;
                  for (Label e : effectiveTargets) {
                    if (e.getLang().equals(lbl.getLang())
                            && e.getRole().equals(lbl.getRole())) {
                      removedTargets.add(lbl);
                      c = true;
                      break;
                    }
                  }
                  if (!c)
                    effectiveTargets.add(lbl);
                }
              }
            } // end of for(2)
          }
        } // end of for (1)

        // Removal is held back until the scan of this concept is done, so the effective children
        // are not changed while they are being walked.
        if (!removedTargets.isEmpty()) {
          for (Label l : removedTargets)
            rs.purgeOrProhibitTarget(l);
        }
      } // end of for(from in fromtargets)
    } // end of rs
  }

  private void markParentSchemaModified(UsedOnContainer container) {
    if (container != null) {
      XmlSchemaObject obj = container.getParentSchemaObject();
      if (obj != null && obj.getSchema() instanceof XbrlSchema) {
        XbrlSchema schema = (XbrlSchema) obj.getSchema();
        schema.setModified(true);
      }
    }
  }

  private void markConceptSchemaModified(XbrlConcept concept) {
    if (concept != null && concept.getSchema() instanceof XbrlSchema) {
      concept.getSchema().setModified(true);
    }
  }

  /**
   * Makes sure the role type of the link's role may be used on this element and that the linkbase
   * has a roleRef for it. Only the first role type found for the URI is used. Any exception is
   * logged and swallowed, so one bad link does not stop the rest.
   */
  private void fixRoleRef(ExtendedLink link, Map<String, RoleRef> refs) {
    try {
      String role = link.getRole();
      RoleType[] roles = dts.getRoleTypes().get(role);
      if (roles != null && roles.length > 0) {
        RoleType rt = roles[0];
        // Read-only role types are never changed; the roleRef can still be added below.
        if (!rt.canUsedOn(link.getNodeName()) && !XbrlHelper.isReadOnly(rt)) {
          UsedOn uo = rt.createUsedOn(link.getNodeName());
          rt.appendChild(uo);
          this.fixBug("add usedOn: " + role + " -/- "
              + uo.prefixedName(link.getNodeName()));
          this.markParentSchemaModified(rt);
        }

        if (!refs.containsKey(role)) {
          Linkbase lb = link.getOwnerLinkbase();
          RoleRef rf = lb.createRoleRef();
          rf.setRoleType(rt);
          // The roleRef is prepended so it comes before the extended links in the linkbase.
          lb.prependChild(rf);
          lb.getOwnerDocument().setModified(true);
          this.fixBug("add roleRef: " + role + " -/- " + rf.getHref() + " -/- "
              + HttpUtility.getFileName(link.getOwnerDocument().getBaseURI()));
        }
      }
    }
    catch (Exception e) {
      LogWatch.error("bugFixRoleRef: " + e.getMessage());
    }
  }

  /**
   * Drops linkbase references from editable entry schemas when the target document has no root
   * element or is an empty linkbase. Unresolved or undiscovered URIs are skipped.
   */
  private void removeEmptyLinkbaseRefs() {
    for (XbrlSchema schema : this.getEntrySchema()) {
      if (schema == null || schema.isReadOnly())
        continue;

      for (LinkbaseRef lbr : (List<LinkbaseRef>) (List) schema.getLinkbaseRefs()) {
        URI uri = lbr.getDiscoveredUri(null);
        if (uri == null)
          continue;

        IXbrlDocument doc = dts.getDocument(uri);
        if (doc != null && doc instanceof XbrlDocument) {
          XbrlDocument xdoc = (XbrlDocument) doc;
          if (xdoc.getDocumentElement() == null) {
            LogWatch.warn("BugFix: remove empty file: " + xdoc.getBaseURI());
            schema.removeLinkbaseRef(lbr);
            schema.setModified(true);
          }
          else if (xdoc.getDocumentElement().getNodeName()
              .equals(QNameConstants.linkbase)) {
            Linkbase lb = (Linkbase) xdoc.getDocumentElement();
            if (lb.isEmpty()) {
              schema.removeLinkbaseRef(lbr);
              schema.setModified(true);
            }
          }
        }
      }
    }
  }

  /**
   * Adds a default-member arc for each presentation axis that has no default dimension member and
   * exactly one effective child, and uses that child as the default. Axes with zero or several
   * children are only logged. Returns true if any arc was created, and leaves
   * presentationRelationships holding the sets that were scanned.
   */
  private boolean fixAxisDefaults() {
    boolean updated = false;
    presentationRelationships = dts.getPresentationRelationships();
    for (RelationshipSet rs : presentationRelationships) {
      for (Object from : rs.getFromTargets()) {
        if (from instanceof XbrlConcept) {
          XbrlConcept _axis = (XbrlConcept) from;
          if (_axis.isDimension() && dts.getDefaultDimensionMember(_axis.getQName()) == null) {
            List<Relationship> link_relations = rs.getEffectiveChildren(from);
            if (link_relations.size() == 1) {
              if (addDefaultDomainArc(rs, _axis, link_relations.get(0).toConcept())) {
                updated = true;
                _hasBugFixed = true;
                fixBug("create " + _axis.getPrefixedName() + " axis-default "
                    + link_relations.get(0).toConcept().getPrefixedName() + "@" + rs.getRoleURI());
              }
            }
            else {
              LogWatch.warn(_axis.getPrefixedName() + " missing default member @" + rs.toString());
            }
          }
        }
      }
    }
    return updated;
  }

}
