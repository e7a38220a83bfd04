package net.obsavex.xbrl.cleaner;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.ArcUse;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Locator;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlSchema;
import org.apache.commons.lang3.StringUtils;
import system.lang.BigDecimalConstants;
import system.qizx.api.QName;
import system.qizx.xdm.XdmAttribute;
import system.qizx.xdm.XdmNode;
import system.xml.XmlChar;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;

public class CasCleaner extends Cleaner {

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
            // Zero marks the hash as not yet computed; a real hash of 0 is just recomputed each
            // call.
            if (hash == 0)
                hash = name.hashCode() * 31 + relationshipSet.hashCode();

            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;

            if (o instanceof QNameRelationshipKey) {
                QNameRelationshipKey otherKey = (QNameRelationshipKey) o;
                // The relationship set is compared by identity, which matches how the hash uses
                // it.
                if (otherKey.name.equals(this.name)
                        && otherKey.relationshipSet == this.relationshipSet)
                    return true;
            }
            return false;
        }

    }

    private static class ContextKey {
        private int hash;
        private Context context;

        public ContextKey(Context ctx) {
            context = ctx;
            // The hash is fixed when the key is built, so the context must not change while it is
            // used as a key.
            hash = ctx.computeHashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            ContextKey other = (o instanceof ContextKey) ? (ContextKey) o : null;
            if (other == null)
                return false;
            if (other.context == this.context)
                return true;

            // Different context objects count as equal when XdtEqual holds.
            return context.XdtEqual(other.context);
        }
    }

    private Map<QName, List<Fact>> factsByConcept;

    private XbrlConcept currentConcept;

    private HashSet<QName> qnameSet;

    private TaxonomySet taxonomySet;

    private CleaningState cache;

    /**
     * Index n gives 10^-n, for n from 0 to 5; e.g. index 2 is 0.01.
     */
    private static final BigDecimal[] decimalScales = new BigDecimal[] {
            BigDecimalConstants.valueOf("1"), BigDecimalConstants.valueOf("0.1"),
            BigDecimalConstants.valueOf("0.01"), BigDecimalConstants.valueOf("0.001"),
            BigDecimalConstants.valueOf("0.0001"), BigDecimalConstants.valueOf("0.00001")
    };
    private Map<ExtendedLink, String> linkRoles;

    static class StringPair {
        private String first;
        private String localName;

        int hash;

        public String getLocalName() {
            return localName;
        }

        public void setLocalName(String value) {
            // Null is stored as an empty string so hashCode and equals never meet null; each
            // setter clears the cached hash.
            localName = (value != null) ? value : "";
            hash = 0;
        }

        public String getFirst() {
            return first;
        }

        public void setFirst(String value) {
            first = (value != null) ? value : "";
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
                StringPair otherPair = (StringPair) other;
                if (first.equals(otherPair.first) && localName.equals(otherPair.localName))
                    return true;
                else
                    return false;
            }
            return false;
        }
    }

    final static BigDecimal TENTH = new BigDecimal("0.1");

    @Override
    public boolean changeConceptNameAndLabel(List<ChangeConceptInfo> changePairs) {
        _targetAction = Cleaner.TargetAction.ChangeConceptName;
        if (changePairs == null || changePairs.size() == 0)
            return false;

        // The output stream is detached during bugFix so that its messages are not written, then
        // restored for the renaming messages below.
        OutputStream out = this.out;
        this.out = null;
        bugFix();
        this.out = out;

        XbrlSchema schema = null;
        // The last writable entry schema wins; new concepts are created in it and its namespace is
        // the default for names without a prefix.
        for (XbrlSchema candidate : getEntrySchema()) {
            if (candidate != null && !candidate.isReadOnly())
                schema = candidate;
        }

        if (schema == null)
            return false;

        if (xbrlInstance != null)
            factsByConcept = xbrlInstance.getAllFacts(true);

        String namespace = schema.getTargetNamespace();
        boolean checkAllContext = isCurrentFiscalYearComplete();
        for (ChangeConceptInfo info : changePairs) {
            String namespace2 = namespace;

            String oldConceptName = info.getOldConceptName();

            String oldConceptName2 = info.getOldConceptName();
            String newConceptName = info.getNewConceptName();

            // A "prefix:name" old name is resolved through the DTS prefixes; a bare name is taken
            // in the writable schema's namespace, and oldConceptName2 is given that schema's
            // default prefix for the menu update.
            int pos = info.getOldConceptName().indexOf(":");
            if (pos != -1) {
                // old concept, 老概念值（prefix:name形式）
                String prefix = info.getOldConceptName().substring(0, pos);
                oldConceptName = info.getOldConceptName().substring(pos + 1);
                namespace2 = dts.getNamespaceOfPrefix(prefix);
                if (StringUtils.isEmpty(namespace2)) {
                    this.fixBug("Old concept: " + info.getOldConceptName()
                            + " prefix is not valid.", true);
                    continue;
                }
            }
            else {
                oldConceptName2 = schema.defaultPrefix() + ":" + oldConceptName;
            }

            String newLocalName = newConceptName;
            String newNamespace = namespace;
            pos = newConceptName.indexOf(":");
            if (pos != -1) {
                // new concept, 新概念值（prefix:name形式）
                String prefix = newConceptName.substring(0, pos);
                newLocalName = newConceptName.substring(pos + 1);
                newNamespace = dts.getNamespaceOfPrefix(prefix);
                if (StringUtils.isEmpty(newNamespace)) {
                    this.fixBug("New concept: " + newConceptName + " prefix is not valid.", true);
                    continue;
                }
            }

            // The local part must be an NCName, otherwise it could not be written as an element
            // name.
            if (!XmlChar.isNCName(newLocalName)) {
                this.fixBug("New concept: " + newConceptName + " localName is not valid.", true);
                continue;
            }

            XbrlConcept oldConcept = dts.getConcept(oldConceptName, namespace2);

            XmlSchemaElement newDcConcept = null;
            if (newNamespace.equals(namespace)) {
                newDcConcept = (XmlSchemaElement) schema.getElementByName(newLocalName);
            }
            else {
                XmlSchema[] schemas = dts.getSchemas(newNamespace);
                if (schemas != null && schemas.length > 0) {
                    for (XmlSchema sc : schemas) {
                        newDcConcept = (XmlSchemaElement) sc.getElementByName(newLocalName);
                        if (newDcConcept != null) {
                            break;
                        }

                    }
                }

                if (newDcConcept == null) {
                    this.fixBug("New concept: " + newConceptName + " is not found in the DTS.",
                            true);
                    continue;
                }
            }

            // The English label may be updated even when the name is not changed, so this runs
            // before the isChangeName check.
            if (info.isChangeLabel() && oldConcept != null
                    && oldConcept instanceof XbrlConcept) {
                updateEnglishLabel((XbrlConcept) oldConcept, info);
            }

            if (!info.isChangeName())
                continue;

            // If the old concept does not exist, its facts and locators are still moved by QName
            // and href to an existing new concept; this handles a misspelled old name where the
            // data already uses the corrected one.
            if (oldConcept == null) {
                this.fixBug("Old concept: " + oldConceptName + " not found.", true);

                // 处理拼写有错但实物已经改正的情况。
                XbrlConcept newConcept = (XbrlConcept) newDcConcept;
                QName oldConceptQName = schema.createQName(namespace2, oldConceptName);
                if (newDcConcept != null && newDcConcept instanceof XbrlConcept) {
                    // 修改菜单中显示的概念值。
                    changeMenuConcept(oldConceptName2, newConceptName);
                    if (replaceFactConcept(oldConceptQName, newConcept, false)) {
                        removeDuplicateFacts(newDcConcept.getQName());
                        this.fixBug("Change missing old concept: " + info.getOldConceptName()
                                + " to " + newConceptName + ".", true);
                    }
                }
                redirectLocatorsByName(oldConceptQName, (XbrlConcept) newDcConcept);

                // newConcept may be null here when the new name is in the writable schema but not
                // declared.
                if (taxonomySet != null && newConcept.getLabels(dts).size() == 0) {
                    copyLabels(newConcept, taxonomySet.getLabelRelationships(), dts.getLabelRelationships());
                }
                else {
                    fixLabelRelationships();
                }

                this.fixBug("change concept: " + oldConceptName2 + " --> "
                        + newConcept.getPrefixedName());
                continue;
            }

            // 旧的概念必须是Xbrl概念
            if (!(oldConcept instanceof XbrlConcept)) {
                this.fixBug("Old concept: " + info.getOldConceptName()
                        + " is not an Xbrl concept.", true);
                continue;
            }

            XbrlConcept oldDcConcept = (XbrlConcept) oldConcept;

            // 旧的概念必须是item概念。
            if (!oldDcConcept.isItem()) {
                this.fixBug("Old concept: " + info.getOldConceptName()
                        + " is not a top item concept.", true);
                continue;
            }

            boolean newConceptExists = false;
            XbrlConcept newDcConcept2 = null;
            boolean newConceptIsSuitable = false;
            if (newDcConcept != null) {
                // 如果新概念存在，则必须将概念赋值，进行后续检查。
                if (!(newDcConcept instanceof XbrlConcept)) {
                    this.fixBug("New concept: " + newConceptName
                            + " is not an Xbrl concept.", true);
                    continue;
                }

                newConceptExists = true;
                newDcConcept2 = (XbrlConcept) newDcConcept;
            }

            // 旧概念已在实例中使用时，新概念必须与之兼容。
            if (newConceptExists && factsByConcept != null && newDcConcept2 != null
                    && factsByConcept.containsKey(oldDcConcept.getQName())) {
                // 新概念是非抽象的；新老概念的数值性质/单位性质相同；
                // periodType不同时，需要能够修改上下文。
                if (newDcConcept2.isAbstract()) {
                    this.fixBug("New concept: " + newConceptName
                            + " is abstract, old concept is used in instance.", true);
                    continue;
                }
                else if (newDcConcept2.isNumeric() != oldDcConcept.isNumeric()
                        || newDcConcept2.isMonetaryItem() != oldDcConcept.isMonetaryItem()) {
                    this.fixBug("Old concept: " + info.getOldConceptName()
                            + "'s dataType is differenct from the new concept.", true);
                    continue;
                }
                else if (newDcConcept2.getPeriodType() != oldDcConcept.getPeriodType()) {
                    // A periodType difference is allowed only when the current fiscal year is
                    // complete and canChangeContext accepts every fact; newConceptIsSuitable then
                    // lets replaceFactConcept adjust contexts.
                    boolean canChangePeriod = checkAllContext
                            && canChangeContext(checkAllContext,
                                    factsByConcept.get(oldDcConcept.getQName()));
                    if (!canChangePeriod) {
                        this.fixBug("Old concept: " + info.getOldConceptName()
                                + "'s periodType is differenct from the new concept.", true);
                        continue;
                    }
                    else {
                        newConceptIsSuitable = true;
                    }
                }

            }

            XbrlConcept newConcept = newDcConcept2;
            if (newConcept == null) {
                // 新概念不存在时，按旧概念创建。
                newConcept = createConceptFrom(schema, newLocalName, oldDcConcept);
            }

            if (newConcept != null) {
                // 删除oldConcept的Relationship

                if (newConceptExists) {
                    // 只有原来就存在的概念，才需要清除老的关联关系。
                    purgeConceptRelationships(oldDcConcept);
                }

                // 按老的概念搜索反查找Locator元素。
                redirectLocators(oldDcConcept, newConcept);

                // 将实例中旧概念的Fact改为新概念。
                replaceFactConcept(oldDcConcept.getQName(), newConcept, newConceptIsSuitable);

                // The old declaration is removed only from the writable schema; one in another
                // schema is left in place.
                if (oldDcConcept.getSchema() == schema) {
                    schema.removeItem(oldDcConcept);
                }

                // 新概念没有标签时，从taxonomySet复制标签关系。
                if (taxonomySet != null && newConcept.getLabels(dts).size() == 0) {
                    copyLabels(newConcept, taxonomySet.getLabelRelationships(), dts.getLabelRelationships());
                }
                else {
                    fixLabelRelationships();
                }

                // 有可能新概念已经存在，老概念在解决前，和新概念已经同时被引用了，直接修改成新概念后形成重复Fact，将其去重。
                removeDuplicateFacts(newConcept.getQName());

                this.fixBug("change concept: " + oldDcConcept.getPrefixedName() + " --> "
                        + newConcept.getPrefixedName());

                // 修改菜单中显示的概念值。
                changeMenuConcept(oldConceptName2, newConceptName);
            }
        }

        // Returns true if any change was made, including label updates, even when some entries
        // were skipped.
        return _hasBugFixed;
    }

    private Collection<RelationshipSet> cachedRelationshipSets = null;
    private String textValue;

    protected String cas_NamespaceURI;
    protected String cas_SchemaLocation;
    protected String cas_EntrySchemaLocation;
    protected String cas_NamespaceURI_Part;

    private List<XbrlConcept> concepts;

    private void updateEnglishLabel(XbrlConcept concept, ChangeConceptInfo info) {
        if (StringUtils.isEmpty(info.getNewEnglishLabel()))
            return;

        // Label relationship sets are fetched once and cached for all later calls.
        if (cachedRelationshipSets == null)
            cachedRelationshipSets = dts.getLabelRelationships();

        for (RelationshipSet relSet : cachedRelationshipSets) {
            List<Relationship> rels = relSet.getEffectiveChildren(concept);
            for (Relationship rel : rels) {
                // Only optional-use arcs are followed, so prohibited label links are not edited.
                if (rel.arc().getUse() == ArcUse.Optional) {
                    Object target = rel.toTarget();
                    if (target != null && target instanceof Label) {
                        Label label = (Label) target;
                        // Only the standard label role in a language starting with "en" is
                        // replaced, and only when the text actually differs.
                        if ("http://www.xbrl.org/2003/role/label".equals(label.getRole())
                                && label.getLang().startsWith("en")) {
                            if (!StringUtils.isEmpty(info.getNewEnglishLabel())
                                    && !label.getInnerText().equals(info.getNewEnglishLabel())) {
                                label.setInnerText(info.getNewEnglishLabel());
                                this.fixBug("change concept label: " + concept.getPrefixedName()
                                        + " --> " + info.getNewEnglishLabel());
                                _hasBugFixed = true;
                                // The owning linkbase is flagged modified so it is written out.
                                label.getOwnerDocument().setModified(true);
                            }
                        }
                    }
                }
            }
        }
    }

    private void removeDuplicateFacts(QName conceptName) {
        if (xbrlInstance == null)
            return;

        // Facts are re-read because replaceFactConcept has just moved facts onto this concept, so
        // an earlier map would miss them.
        factsByConcept = xbrlInstance.getAllFacts(true);
        List<Fact> list = factsByConcept.get(conceptName);

        if (list == null || list.size() == 0)
            return;

        // Walks backwards so removing index i never shifts an entry not yet visited; index 0 is
        // never removed, so the earliest of each duplicate group survives.
        for (int i = list.size() - 1; i > 0; i--) {
            Fact fact = list.get(i);
            for (int j = i - 1; j > -1; j--) {
                Fact other = list.get(j);
                // Only facts under the same parent node count as duplicates, so equal facts in
                // different tuples are kept.
                if (fact.getParent() == other.getParent() && isDuplicateFact(fact, other)) {
                    fact.getParent().removeChild(fact);
                    // The list comes from a fresh getAllFacts call; it is edited here only to keep
                    // later comparisons in step with the tree.
                    list.remove(i);
                    break;
                }
            }
        }
    }

    private boolean isDuplicateFact(Fact fact, Fact other) {
        Context ctx1 = fact.getContext();
        Context ctx2 = other.getContext();
        // Same context object is enough; different objects must both be non-null and SEqual, so a
        // fact without a context never matches one with a context.
        if (ctx1 != ctx2) {
            // 上下文对象不同时，比较其内容是否相同
            if (ctx1 == null || ctx2 == null || !ctx1.SEqual(ctx2))
                return false;
        }

        // isDuplicate alone is not enough; the raw text must also match, so equal-key facts with
        // different values are both kept.
        if (fact.isDuplicate(other)) {
            // 同时比较数据值
            return fact.getInnerText().equals(other.getInnerText());
        }
        return false;
    }

    private void purgeConceptRelationships(XbrlConcept dcConcept) {
        if (dcConcept == null)
            return;

        // 删除oldConcept的Relationship
        for (RelationshipSet relSet : dts.getLabelRelationships()) {
            relSet.purgeOrProhibitTarget(dcConcept);
            _hasBugFixed = true;
        }

        for (RelationshipSet relSet : dts.getReferenceRelationships()) {
            relSet.purgeOrProhibitTarget(dcConcept);
            _hasBugFixed = true;
        }
    }

    private void redirectLocators(XbrlConcept oldConcept, XbrlConcept newConcept) {
        IXbrlDocument[] docs = (IXbrlDocument[]) dts.getDocuments();
        List<Locator> locators1 = new ArrayList<Locator>();
        List<Locator> locators2 = new ArrayList<Locator>();
        Map<String, String> labelMap = new HashMap<String, String>();
        for (IXbrlDocument doc : docs) {
            // Only writable linkbase documents are edited; read-only ones keep their locators to
            // the old concept.
            if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
                    && (doc instanceof XbrlDocument)) {
                XbrlDocument linkbaseFile = (XbrlDocument) doc;
                if (!(linkbaseFile.getDocumentElement() instanceof Linkbase))
                    continue;
                Linkbase lb = (Linkbase) linkbaseFile.getDocumentElement();
                List<ExtendedLink> links = lb.getExtendedLinks();
                for (ExtendedLink link : links) {
                    locators1.clear();
                    locators2.clear();
                    XdmNode child = (XdmNode) link.getFirstChild();
                    while (child != null) {
                        if (child instanceof Locator) {
                            Locator locator = (Locator) child;
                            Object target = locator.getFinalTarget();
                            if (target == newConcept)
                                locators2.add(locator);
                            else if (target == oldConcept)
                                locators1.add(locator);
                        }
                        child = (XdmNode) child.getNextSibling();
                    }

                    if (locators1.size() > 0) {
                        labelMap.clear();
                        boolean gatAlter = (locators2.size() > 0);
                        this._hasBugFixed = true;
                        for (int i = 0, size = locators1.size(); i < size; i++) {
                            Locator locator = locators1.get(i);
                            String oldLabel = locator.getLabel();
                            String oldName = oldConcept.getName();
                            String newName = newConcept.getName();
                            // Locators sharing one old label must map to the same new label, so
                            // the arcs that replaceArcEndpoints rewrites keep pointing at all of
                            // them.
                            String newLabel = labelMap.get(oldLabel);
                            if (newLabel == null) {
                                // An exact match becomes the new name; a label that contains the
                                // old name has only that part swapped, e.g. "loc_Cash_1" for Cash
                                // to Money becomes "loc_Money_1"; any other label becomes the bare
                                // new name.
                                if (oldLabel.equals(oldName))
                                    newLabel = newName;
                                else if (oldLabel.contains(oldName))
                                    newLabel = oldLabel.replace(oldName, newName);
                                else
                                    newLabel = newName;

                                // When the link already has locators for the new concept, the new
                                // label gets a "_cc_N" suffix until it is unique among them,
                                // starting at _cc_2; for example, "Revenue" taken becomes
                                // "Revenue_cc_2", then "Revenue_cc_3".
                                if (gatAlter) {
                                    String value = newLabel;
                                    int index = 1;
                                    while (containsLabel(locators2, value)) {
                                        value = newLabel + "_cc_" + (++index);
                                    }
                                    newLabel = value;
                                }

                                labelMap.put(oldLabel, newLabel);
                            }

                            locator.setTarget(newConcept);
                            locator.setLabel(newLabel);

                            // Arcs refer to locators by xlink label, so every arc from or to the
                            // old label must be renamed along with the locator or it would dangle.
                            replaceArcEndpoints(link, oldLabel, newLabel);
                        }
                        // The changed link's relationship set is queued, and
                        // rebuildRelationshipSet runs once after all documents, not per link.
                        RelationshipSet relSet = dts
                                .getRelationshipSet(link.getNodeName(), link.getRole());
                        if (relSet != null)
                            this.pendingRelationshipSets.add(relSet);
                    }
                }
            }
        }
        rebuildRelationshipSet();
    }

    /**
     * 重定向引用某概念的定位器值
     */
    private void redirectLocatorsByName(QName qname, XbrlConcept newConcept) {
        String nodePrefix = dts.getPrefixOfNamespaceURI(qname.getNamespaceURI());
        // Without a prefix for the namespace the href fragment cannot be formed, so nothing is
        // redirected.
        if (StringUtils.isEmpty(nodePrefix))
            return;

        // Matching is by href fragment "#prefix_localName", because the old concept could not be
        // resolved and there is no object to compare targets against.
        String locatorSuffix = "#" + nodePrefix + "_" + qname.getLocalPart();

        IXbrlDocument[] docs = (IXbrlDocument[]) dts.getDocuments();
        List<Locator> locators1 = new ArrayList<Locator>();
        List<Locator> locators2 = new ArrayList<Locator>();
        Map<String, String> labelMap = new HashMap<String, String>();
        for (IXbrlDocument doc : docs) {
            if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase)
                    && (doc instanceof XbrlDocument)) {
                XbrlDocument linkbaseFile = (XbrlDocument) doc;
                if (!(linkbaseFile.getDocumentElement() instanceof Linkbase))
                    continue;
                Linkbase lb = (Linkbase) linkbaseFile.getDocumentElement();
                List<ExtendedLink> links = lb.getExtendedLinks();
                for (ExtendedLink link : links) {
                    locators1.clear();
                    locators2.clear();
                    XdmNode child = (XdmNode) link.getFirstChild();
                    while (child != null) {
                        if (child instanceof Locator) {
                            Locator locator = (Locator) child;
                            Object target = locator.getFinalTarget();
                            String href = locator.getHref();
                            if (target == newConcept)
                                locators2.add(locator);
                            else if (href.endsWith(locatorSuffix))
                                locators1.add(locator);
                        }
                        child = (XdmNode) child.getNextSibling();
                    }

                    if (locators1.size() > 0) {
                        labelMap.clear();
                        boolean gatAlter = (locators2.size() > 0);
                        this._hasBugFixed = true;
                        for (int i = 0, size = locators1.size(); i < size; i++) {
                            Locator locator = locators1.get(i);
                            String oldLabel = locator.getLabel();
                            String oldName = qname.getLocalPart();
                            String newName = newConcept.getName();
                            String newLabel = labelMap.get(oldLabel);
                            if (newLabel == null) {
                                if (oldLabel.equals(oldName))
                                    newLabel = newName;
                                else if (oldLabel.contains(oldName))
                                    newLabel = oldLabel.replace(oldName, newName);
                                else
                                    newLabel = newName;

                                if (gatAlter) {
                                    String value = newLabel;
                                    int index = 1;
                                    while (containsLabel(locators2, value)) {
                                        value = newLabel + "_cc_" + (++index);
                                    }
                                    newLabel = value;
                                }

                                labelMap.put(oldLabel, newLabel);
                            }

                            locator.setTarget(newConcept);
                            locator.setLabel(newLabel);
                            replaceArcEndpoints(link, oldLabel, newLabel);
                        }
                        RelationshipSet relSet = dts
                                .getRelationshipSet(link.getNodeName(), link.getRole());
                        if (relSet != null)
                            this.pendingRelationshipSets.add(relSet);
                    }
                }
            }
        }
        rebuildRelationshipSet();
    }

    private boolean containsLabel(List<Locator> locators, String label) {
        for (int i = 0, size = locators.size(); i < size; i++) {
            if (locators.get(i).getLabel().equals(label))
                return true;
        }
        return false;
    }

    private void replaceArcEndpoints(ExtendedLink link, String oldLabel, String newLabel) {
        XdmNode child = (XdmNode) link.getFirstChild();
        while (child != null) {
            if (child instanceof Arc) {
                Arc arc = (Arc) child;
                if (arc.getFrom().equals(oldLabel))
                    arc.setFrom(newLabel);
                if (arc.getTo().equals(oldLabel))
                    arc.setTo(newLabel);
            }
            child = (XdmNode) child.getNextSibling();
        }
    }

    private XbrlConcept createConceptFrom(XbrlSchema schema, String newLocalName,
            XbrlConcept oldConcept) {
        String prefix = schema.defaultPrefix();
        schema.setModified(true);
        // The copy takes every schema attribute of the old concept except name and id, so a
        // created concept has the same type, period, balance and substitution group.
        XbrlConcept newConcept = new XbrlConcept(schema, true);
        newConcept.addNamespaces(oldConcept.getNamespaceContext());

        newConcept.setName(newLocalName);
        // The id follows the "prefix_localName" form that locator hrefs use, e.g. prefix "cas"
        // with "Cash" gives "cas_Cash".
        newConcept.setId(prefix + "_" + newLocalName);

        if (oldConcept.getSchemaTypeName() != null && !oldConcept.getSchemaTypeName().isEmpty())
            newConcept.setSchemaTypeName(oldConcept.getSchemaTypeName());

        // 默认转换值
        newConcept.setPeriodType(oldConcept.getPeriodType());
        newConcept.setBalance(oldConcept.getBalance());

        if (oldConcept.getRefName() != null)
            newConcept.getRef().setTargetQName(oldConcept.getRefName());

        newConcept.setSubstitutionGroup(oldConcept.getSubstitutionGroup());
        newConcept.setNillable(oldConcept.isNillable());
        newConcept.setAbstract(oldConcept.isAbstract());
        newConcept.setMinOccurs(oldConcept.getMinOccurs());
        newConcept.setMaxOccurs(oldConcept.getMaxOccurs());
        newConcept.setDefaultValue(oldConcept.getDefaultValue());
        newConcept.setFixedValue(oldConcept.getFixedValue());
        newConcept.setFinal(oldConcept.getFinal());
        newConcept.setBlock(oldConcept.getBlock());

        XdmAttribute[] attrs = oldConcept.getUnhandledAttributes();
        if (attrs != null) {
            for (XdmAttribute attr : attrs) {
                newConcept.addUnhandledAttribute(attr);
            }
        }

        // processConcept runs last so that it sees all copied attributes.
        XbrlHelper.processConcept(newConcept);
        return newConcept;
    }
}
