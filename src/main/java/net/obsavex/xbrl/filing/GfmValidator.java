/*
 * Checks a taxonomy set and an instance document against numbered filing rules, and reports each
 * breach through sendMessage as a code plus arguments. process(TaxonomySet) stores the DTS, then
 * checks its schemas, role types, linkbase element names, presentation parents and calculation
 * weights. processInstance indexes units and contexts by id, runs per-fact unit and decimals
 * checks for item concepts, reports units no checked fact refers to, and compares the instance's
 * namespace prefixes with the prefixes the DTS schemas use. The instance checks read the dts field
 * that process sets, and the unused-id sets must be filled before the facts are checked, because
 * each fact removes the ids it uses.
 */
package net.obsavex.xbrl.filing;

import java.math.BigDecimal;
import java.net.URI;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.CalculationArc;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Label;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.Period;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.RoleTypeCollection;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.StringUtils;

import system.lang.BigDecimalConstants;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNSAttribute;
import system.qizx.xdm.XdmNode;
import system.web.HttpUtility;
import system.xml.schema.XmlSchema;
import system.xml.schema.XmlSchemaElement;
import system.xml.schema.XmlSchemaExternal;
import system.xml.schema.XmlSchemaImport;
import system.xml.schema.XmlSchemaInclude;

class GfmValidator extends BaseFilingProcessor {
    /**
     * Ids of units that no checked item fact has referenced yet; seeded from every unit id, shrunk
     * in checkFact, and whatever is left is reported as 10227.
     */
    private Set<String> unusedUnitIds;

    /**
     * Ids of contexts that no checked item fact has referenced yet; seeded in processInstance and
     * shrunk in checkFacts.
     */
    private Set<String> unusedContextIds;

    public GfmValidator(DisclosureSystemType disclosureSystemType) {
        super(disclosureSystemType);
        // Selects the "GFM" catalogue, so the codes passed to sendMessage are looked up there.
        catalog = "Gfm".toUpperCase();
    }

    @Override
    protected void processInstance(XbrlInstance instance) {
        if (instance == null)
            return;
        // Run before indexing, because the facts map read below is filled on the base processor
        // rather than in this class.
        prepareInstance(instance);

        _units = new HashMap<String, Unit>();
        // Each unit is checked even when its id repeats, but the map keeps only the first unit
        // with a given id.
        for (Unit y : instance.getUnits()) {
            checkUnitMeasures(y);
            String id = y.getId();
            if (_units.get(id) == null) {
                _units.put(id, y);
            }
        }
        // Taken after the map is full and before any fact is checked, so every distinct unit id
        // starts out unused.
        unusedUnitIds = new HashSet<String>(_units.keySet());

        _contexts = new HashMap<String, Context>();
        for (Context y : instance.getContexts()) {
            checkContextPeriod(y);
            String id = y.getId();
            if (_contexts.get(id) == null) {
                _contexts.put(id, y);
            }
        }
        unusedContextIds = new HashSet<String>(_contexts.keySet());

        // Facts are grouped by concept QName; facts whose concept is unknown to the DTS or is not
        // an item are skipped, so units used only by those facts stay in the unused set and are
        // reported.
        for (Map.Entry<QName, List<Fact>> entry : facts.entrySet()) {
            XbrlConcept decl = this.dts.getConcept(entry.getKey());
            if (decl == null || !decl.isItem())
                continue;
            checkFacts(decl, entry.getValue());
        }

        if (!this.unusedUnitIds.isEmpty()) {
            for (String y : unusedUnitIds) {
                // One 10227 message per unit id left unreferenced.
                sendMessage("10227", y);
            }
        }
        if (!this.unusedContextIds.isEmpty()) {
        }

        checkInstanceNamespaces();
    }

    @Override
    public void process(TaxonomySet dts) {
        if (dts == null)
            return;
        // Kept in a field because the instance checks look up concepts and schemas in this DTS.
        this.dts = dts;
        for (XmlSchema y : dts.getSchemas()) {
            checkSchema(y);
        }
        checkRoleTypes();

        checkLinkbaseNames();

        checkPlaceholder();

        checkPresentationParents();

        checkCalculationWeights();
    }

    private void checkPlaceholder() {
    }

    private void checkCalculationWeights() {
        // Weights are compared with compareTo, so scale is ignored: 1.0 and 1 both pass, while 0.5
        // or 2 are reported; arcs with no weight are skipped.
        BigDecimal negOne = BigDecimalConstants.valueOf("-1");
        for (RelationshipSet set : dts.getCalculationRelationships()) {
            for (Relationship rel : set.getRelationships()) {
                if ((rel.arc() instanceof CalculationArc)) {
                    CalculationArc arc = (CalculationArc) rel.arc();
                    BigDecimal w = arc.getWeight();
                    // weight值只允许取-1,1;
                    if (w != null && w.compareTo(BigDecimal.ONE) != 0 && w.compareTo(negOne) != 0)
                        sendMessage("10702", rel,
                        HttpUtility.getFileName(rel.getOwnerExtended().getOwnerDocument().getBaseURI()));
                }
            }
        }
    }

    private void checkPresentationParents() {
        // not allow reuse a parent.choice's child element.
        HashSet<String> preferredLabels = new HashSet<String>();
        for (RelationshipSet set : dts.getPresentationRelationships()) {
            // A concept that appears as the target of arcs from more than one relationship is a
            // candidate for reuse under a parent.
            for (Object to : set.getToTargets()) {
                Collection<Relationship> parents = set.getParents(to);
                // more than one parent.
                if (parents.size() > 1) {
                    preferredLabels.clear();
                    Object parent = null;
                    // Only the source of the first parent relationship is examined; the other
                    // parents are not compared.
                    for (Relationship rel : parents) {
                        parent = rel.fromTarget();
                        break;
                    }
                    boolean optionalFound = false;
                    int optionalNum = 0;
                    // Counts the optional presentation arcs from that parent to this same target
                    // and collects their preferred labels. An empty label ends the loop after
                    // being counted. Example: two such arcs with labels "a" and "a" give
                    // optionalNum 2 but a set of size 1, so 10605 is sent; labels "a" then empty
                    // give optionalNum 2 with optionalFound set, which is also reported.
                    for (Relationship rel : set.getChildren(parent)) {
                        if (rel.toTarget() != to)
                            continue;
                        if (!rel.isOptional())
                            continue;
                        if ((rel.arc() instanceof PresentationArc)) {
                            optionalNum++;
                            PresentationArc arc = (PresentationArc) rel.arc();
                            String pLabel = arc.getPreferredLabel();
                            if (StringUtils.isEmpty(pLabel)) {
                                preferredLabels.add(pLabel);
                                optionalFound = true;
                                break;
                            }
                            preferredLabels.add(pLabel);
                        }
                    }
                    // 当子元素被同一个父元素多次加入时，要判断首选标签
                    if ((optionalNum > 1 && optionalFound) || preferredLabels.size() != optionalNum) {
                        sendMessage("10605", parent, to, set);
                    }
                }
            }
        }
    }

    private void checkLinkbaseNames() {
        // check linkbase element names.
        for (IXbrlDocument doc : dts.getDocuments()) {
            // Only editable documents of the concrete document type are checked, so read-only
            // taxonomy files never produce 10407.
            if (doc.isReadOnly() || !(doc instanceof XbrlDocument))
                continue;
            XdmElement root = ((XbrlDocument) doc).getDocumentElement();
            if (!(root instanceof Linkbase))
                continue;
            Linkbase linkbase = (Linkbase) root;
            QName linkElement = null;
            // The first extended link's element name is the reference; the first one that differs
            // triggers a single 10407 for the file and stops the scan.
            for (ExtendedLink ext : linkbase.getExtendedLinks()) {
                if (linkElement == null) {
                    linkElement = ext.getNodeName();
                    continue;
                }
                if (!linkElement.equals(ext.getNodeName())) {
                    sendMessage("10407", HttpUtility.getFileName(doc.getBaseURI()));
                    break;
                }
            }
        }
    }

    private void checkRoleTypes() {
        // taxonomy roles.
        RoleTypeCollection roleTypes = this.dts.getRoleTypes();
        for (String roleURI : roleTypes.getRoleURIs()) {
            // More than one role type declared for the same role URI gives 10310; the URI length
            // check below runs independently.
            if (roleTypes.get(roleURI).length > 1)
                sendMessage("10310", roleURI);
            // The limit is on the length of getUtf8's result, not on the character count of the
            // URI.
            if (this.getUtf8(roleURI).length > 255) {
                sendMessage("10333", "roleURI", roleURI);
            }
        }

        for (Iterator<RoleType> iterator = roleTypes.iterator(); iterator.hasNext();)
        {
            RoleType roleType = iterator.next();
            String definition = roleType.getDefinitionText();
            // Empty or missing definitions are skipped; otherwise one leading or trailing
            // whitespace character is enough for 10313.
            if (definition != null && definition.length() != 0)
            {
                if (Character.isWhitespace(definition.charAt(0))
                        || Character.isWhitespace(definition.charAt(definition.length() - 1)))
                {
                    sendMessage("10313", roleType.getRoleURI(), definition);
                }
            }
        }

    }

    private void checkSchema(XmlSchema schema) {
        if (!(schema instanceof XbrlSchema))
            return;

        XbrlSchema xbrlSchema = ((XbrlSchema) schema);
        String targetNamespace = xbrlSchema.getTargetNamespace();
        for (XmlSchemaExternal hole : schema.getExternals()) {
            // Any include is reported as 10301, with the included location and the source of the
            // including schema.
            if (hole instanceof XmlSchemaInclude) {
                sendMessage("10301", ((XmlSchemaInclude) hole).getSchemaLocation(),
                        schema.getSourceURI());
            } else if (hole instanceof XmlSchemaImport) {
                XmlSchemaImport imp = (XmlSchemaImport) hole;
                String imported = imp.getNamespace();
                String shouldBe = XbrlHelper.getStandardSchemaLocation(imported);
                // An import location is accepted if it matches the standard location either
                // literally or after resolving it against the schema's own URI; no message is sent
                // when the schema has no URI to resolve against or the namespace has no standard
                // location.
                if (shouldBe != null && !shouldBe.equals(imp.getSchemaLocation())) {
                    String last = imp.getSchemaLocation();
                    URI baseUri = xbrlSchema.getDocUri();
                    if (baseUri != null && !shouldBe.equals(baseUri.resolve(last).toASCIIString())) {
                        sendMessage("10302", imported, shouldBe, imp.getSchemaLocation(),
                                schema.getSourceURI());
                    }
                }
            }
        }

        // The naming and concept rules below apply only to editable schemas.
        if (!xbrlSchema.isReadOnly()) {
            String prefix = xbrlSchema.getPrefixOfNamespace(targetNamespace);
            // The prefix bound to the target namespace must be non-empty and contain no
            // underscore, which keeps it usable as the prefix in the id rule below.
            if (StringUtils.isEmpty(prefix) || prefix.contains("_")) {
                sendMessage("10307", prefix, targetNamespace);
            }
            if (getUtf8(targetNamespace).length > 255) {
                sendMessage("10333", "targetNamespaceURI", targetNamespace);
            }

            int p = targetNamespace.indexOf('/', 8);
            if (p != -1) {
                String mainUri = targetNamespace.substring(0, p);
                for (RoleType roleType : xbrlSchema.getRoleTypes()) {
                    String roleURI = roleType.getRoleURI();
                    if (roleURI.startsWith(mainUri))
                        continue;
                    sendMessage("10309", roleURI, targetNamespace);
                }
            }

            // check concepts.
            for (XmlSchemaElement element : xbrlSchema.getElements().values()) {
                if (!(element instanceof XbrlConcept))
                    continue;
                XbrlConcept concept = (XbrlConcept) element;
                // Label checks run for every concept, before the naming rules that follow.
                checkConceptLabels(concept);
                String id = element.getId();
                // A non-empty id must be exactly prefix, underscore, local name; for a concept
                // with local name Revenues and prefix abc the required id is abc_Revenues.
                if (!StringUtils.isEmpty(id)
                        && !id.equals(prefix + "_" + element.getName())) {
                    sendMessage("10319", element.getName(), id);
                }

                if (!element.isNillable()) {
                    sendMessage("10320", concept.getPrefixedName());
                }
                if (concept.isTuple()) {
                    sendMessage("10321", concept.getPrefixedName());
                }

                if (!StringUtils.isEmpty(concept.getTypedDomainRef())) {
                    sendMessage("10322", concept.getPrefixedName());
                }
                if (concept.isAbstract()) {
                    // An abstract concept with a period type other than duration gives 10323; one
                    // with no period type passes.
                    if (concept.getPeriodType() != null
                            && concept.getPeriodType() != PeriodType.Duration) {
                        sendMessage("10323", concept.getPrefixedName());
                    }
                }

                String localName = concept.getName();
                boolean endWithAxis = localName.endsWith("Axis");
                boolean isAxis = concept.isDimension();
                // The Axis suffix and being a dimension must go together both ways, while for
                // hypercubes only a missing Table suffix is reported.
                if ((isAxis && !endWithAxis) || (endWithAxis && !isAxis)) {
                    sendMessage("10325", concept.getPrefixedName());
                }
                boolean endWithTable = localName.endsWith("Table");
                boolean isTable = concept.isHypercube();
                if (isTable && !endWithTable) {
                    sendMessage("10326", concept.getPrefixedName());
                }

                // Elements representing primary items must have
                // xbrli:item substitution group.
                QName sg = concept.getSubstitutionGroup();
                // Dimensions and hypercubes are exempt; every other concept with a substitution
                // group must use the item group.
                if (!isAxis && !isTable && sg != null
                        && !sg.equals(QNameConstants.Item)) {
                    sendMessage("10327", concept.getPrefixedName());
                }
                // A name ending in LineItems must be abstract; the Axis and Table tests keep this
                // rule from overlapping the two above.
                if (!endWithAxis && !endWithTable
                        && localName.endsWith("LineItems")) {
                    if (!concept.isAbstract()) {
                        sendMessage("10328", concept.getPrefixedName());
                    }
                }

                QName typeName = concept.getSchemaTypeName();
                // The Domain or Member suffix and the domain item type must go together both ways;
                // a name ending in Axis never counts as a domain or member name.
                boolean endDomainOrMember = !endWithAxis
                        && (localName.endsWith("Domain") || localName
                        .endsWith("Member"));
                boolean strItem = QNameConstants.nonnumDomainItemType
                        .equals(typeName);

                if ((endDomainOrMember && !strItem)
                        || (strItem && !endDomainOrMember)) {
                    sendMessage("10329", concept.getPrefixedName());
                }

                // A domain item type concept must also be a duration concept and abstract, each
                // failure reported separately.
                if (strItem) {
                    if (concept.getPeriodType() != PeriodType.Duration) {
                        sendMessage("10330", concept.getPrefixedName());
                    }
                    if (!concept.isAbstract()) {
                        sendMessage("10331", concept.getPrefixedName());
                    }
                }
            }
        }
    }

    private void checkConceptLabels(XbrlConcept concept) {
        List<Label> list = concept.getLabels(this.dts);
        // Only non-abstract, non-numeric concepts are checked; the others return before any label
        // is looked at.
        if (concept.isAbstract() || !concept.isNonNumeric()) {
            return;
        }
        boolean numericLabelFound = false;
        String label = null;
        // Stops at the first label whose role is a numeric label role, and that role is the one
        // reported in 10510.
        for (Label lbl : list) {
            label = lbl.getRole();
            if (Label.isNumericLabel(label)) {
                numericLabelFound = true;
                break;
            }
        }

        if (numericLabelFound) {
            sendMessage("10510", concept.getPrefixedName(), label);
        }
    }

    private void checkContextPeriod(Context ctx) {
        Period period = ctx.getPeriod();
        if (period != null) {
            // Any context whose period uses the forever element is reported, by context id.
            if (period.getForeverElement() != null) {
                sendMessage("10230", ctx.getId());
            }
        }
    }

    private void checkUnitMeasures(Unit unit) {
        // Numerators are checked before denominators, and the first measure whose local name is
        // too long ends the method, so a unit gets at most one 10231.
        for (QName name : unit.getNumeratorMeasures()) {
            if (getUtf8(name.getLocalPart()).length > 200) {
                sendMessage("10231", unit.getId(), name.getLocalPart());
                return;
            }
        }
        for (QName name : unit.getDenominatorMeasures()) {
            if (getUtf8(name.getLocalPart()).length > 200) {
                sendMessage("10231", unit.getId(), name.getLocalPart());
                return;
            }
        }
    }

    private void checkInstanceNamespaces() {
        if (this.instance == null)
            return;
        // Walks the instance root's namespace declarations as a sibling chain, and skips nodes
        // that are not namespace attributes.
        XdmNode nsAttr = this.instance.getFirstNS();
        while (nsAttr != null) {
            if (nsAttr instanceof XdmNSAttribute) {
                XdmNSAttribute attr = (XdmNSAttribute) nsAttr;
                String ns = attr.getInnerText().trim();
                String rawPrefix = attr.getLocalName();
                // The default namespace declaration has no prefix to compare, so it is skipped;
                // the walk advances here because continue bypasses the advance at the bottom of
                // the loop.
                if (rawPrefix.equals("xmlns")) {
                    nsAttr = nsAttr.getNextSibling();
                    continue;
                }
                // Namespaces with no schema in the DTS are not checked.
                XmlSchema[] definitions = this.dts.getSchemas(ns);
                if (definitions != null && definitions.length > 0) {
                    // define multiple prefixes to a namespace is also an error,
                    // but it is not checked here.
                    boolean nsPrefixDefined = false;
                    String myPrefix = null;
                    // The prefix passes if any defining schema binds the namespace to the same
                    // prefix; otherwise the last non-empty schema prefix found is reported in
                    // 10228 along with the instance prefix.
                    for (XmlSchema schema : definitions) {
                        String thisPrefix = schema.getPrefixOfNamespace(ns);
                        if (rawPrefix.equals(thisPrefix)) {
                            nsPrefixDefined = true;
                        } else if (!StringUtils.isEmpty(thisPrefix)) {
                            myPrefix = thisPrefix;
                        }
                    }
                    if (!nsPrefixDefined && !StringUtils.isEmpty(myPrefix)
                            && !StringUtils.isEmpty(rawPrefix)) {
                        sendMessage("10228", myPrefix, ns, rawPrefix);
                    }
                }
            }
            nsAttr = nsAttr.getNextSibling();
        }
    }

    private void checkFacts(XbrlConcept concept, List<Fact> facts) {
        QName typeName = concept.getSchemaTypeName();
        for (Fact fact : facts) {
            String ctxId = fact.getContextRef();
            if (ctxId != null) {
                // Marks the context as used before the fact's own checks run.
                this.unusedContextIds.remove(ctxId);
            }
            checkFact(concept, fact, typeName);
        }
    }

    private void checkFact(XbrlConcept concept, Fact fact, QName typeName) {
        String unitId = fact.getUnitRef();
        if (unitId != null) {
            // The unit is marked used before the type checks, so a fact whose unit fails them
            // still counts as a reference.
            this.unusedUnitIds.remove(unitId);
        }
        // Monetary facts skip the unit checks; percent facts need a pure unit and per-share facts
        // a per-share unit, and other types are not unit-checked.
        if (!QNameConstants.monetaryItemType.equals(typeName)) {
            if (QNameConstants.numPercentItemType.equals(typeName)) {
                // u_Pure
                if (!isValidPureUnit(unitId))
                    sendMessage("10229", fact.toString(), unitId);
            } else if (QNameConstants.numPerShareItemType.equals(typeName)) {
                if (!isValidPerShareUnit(unitId))
                    sendMessage("10229", fact.toString(), unitId);
            }
        }
        String decimals = fact.getDecimals();
        // A missing decimals value or INF means no truncation, so the precision check is skipped.
        if (StringUtils.isEmpty(decimals) || "INF".equals(decimals)) {
            return;
        }
        try {
            int dec = Integer.parseInt(decimals);
            String strInnerText = fact.getInnerText().trim();
            // The position of the decimal point, or the string length when there is none,
            // separates the integer digits from the fraction digits.
            int indexOfSymbol = (strInnerText.indexOf('.') == -1) ? strInnerText
                    .length() : strInnerText.indexOf('.');

            // digits beyond the precision given by decimals must be zero
            int overMaxRow = indexOfSymbol + dec + (dec > 0 ? 1 : 0);
            if (overMaxRow < strInnerText.length()) {
                for (int i = overMaxRow; i < strInnerText.length(); i++) {
                    // A large negative decimals value can make the start negative, so positions
                    // before the string begins are skipped rather than read.
                    if (i >= 0) {
                        char ch = strInnerText.charAt(i);
                        if (ch != '0' && ch != '.'
                                && Character.isDigit(ch)) {
                            sendMessage("10226", fact.toString());
                            break;
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
