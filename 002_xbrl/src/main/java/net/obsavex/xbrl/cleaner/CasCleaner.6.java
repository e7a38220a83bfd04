package net.obsavex.xbrl.cleaner;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Definition;
import net.obsavex.xbrl.core.DefinitionArc;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.ExtendedLinkSummary;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Linkbase;
import net.obsavex.xbrl.core.PresentationArc;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.Resource;
import net.obsavex.xbrl.core.RoleRef;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UsedOn;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlContentType;
import net.obsavex.xbrl.core.XbrlDocument;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.filing.CasProcessor;
import net.obsavex.xbrl.filing.CasRedefineRoleType;
import net.obsavex.xbrl.filing.RoleVersion;
import net.obsavex.xbrl.filing.conv.CasReorderRoleTypes;
import net.obsavex.xbrl.filing.conv.RoleTypeRename;
import org.apache.commons.lang3.StringUtils;
import system.lang.Int32;
import system.lang.MutableInteger;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;
import system.util.Pair;

public class CasCleaner extends Cleaner {

    private HashSet<QName> qnameSet;
    private Map<QName, List<QName>> childQNames;
    private Map<QName, List<Fact>> factsByConcept;
    public static final QName customDecimalsQName = IQName.get("http://report.vendor.example/xbrl", "dec");
    private TaxonomySet taxonomySet;
    private Map<ExtendedLink, String> linkRoles;
    private String[] industries;

    static class QNameRelationshipKey {
        public QNameRelationshipKey(QName name, RelationshipSet relationshipSet) {
            this.name = name;
            this.relationshipSet = relationshipSet;
        }

        private QName name;
        private RelationshipSet relationshipSet;

        @Override
        public int hashCode() {
            // The hash is cached lazily, so name and relationshipSet must not change after the
            // first hashCode call. A real hash of 0 is simply recomputed each time.
            if (this.hash == 0)
                this.hash = this.name.hashCode() * 31 + this.relationshipSet.hashCode();
            return this.hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj instanceof QNameRelationshipKey) {
                QNameRelationshipKey key = (QNameRelationshipKey) obj;
                // The relationship set is compared by identity while the name is compared by
                // equals, so two equal but distinct sets give different keys.
                if (key.name.equals(this.name) && key.relationshipSet == this.relationshipSet)
                    return true;
                else
                    return false;
            } else
                return false;
        }

        private int hash;
    }

    private static class ContextKey {
        public ContextKey(Context value) {
            this.context = value;
            // The hash is taken once at construction; if the wrapped context is changed
            // afterwards, the key becomes stale in any hash map that holds it.
            this.hash = value.computeHashCode();
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        private Context context;
        private int hash;

        @Override
        public boolean equals(Object obj) {
            ContextKey key = (obj instanceof ContextKey) ? (ContextKey) obj : null;
            if (key == null)
                return false;
            if (key.context == this.context)
                return true;
            // Contexts count as equal when XdtEqual says so, so distinct Context objects with the
            // same dimensional content collapse into one key.
            return this.context.XdtEqual(key.context);
        }
    }


    private static class ConceptInfo {
        ConceptInfo(XbrlConcept concept) {
            this.concept = concept;
        }

        final XbrlConcept concept;
        Set<Object> objects = new HashSet<Object>();
        MutableInteger counter = new MutableInteger();
        Set<XbrlConcept> relatedConcepts = new HashSet<XbrlConcept>();
        Set<XbrlConcept> children = new HashSet<XbrlConcept>();
        Set<XbrlConcept> visitedConcepts = new HashSet<XbrlConcept>();
        Set<XbrlConcept> pendingConcepts = new HashSet<XbrlConcept>();
    }

    // Raises the decimals of facts that are less precise than the concept's expected precision
    private void fixDecimals(ConceptInfo info) {
        for (XbrlConcept concept : info.pendingConcepts) {
            Pair<Integer, Integer> range = this.getConceptDecimalRange(concept, info);
            // The concept is skipped when no range was found (MAX_VALUE) or when the lower and
            // upper bounds agree, since then nothing needs raising.
            if (range.key == Integer.MAX_VALUE || range.key == range.value)
                continue;
            int decimals = range.value;
            List<Fact> facts = this.factsByConcept.get(concept.getQName());
            for (Fact f : facts) {
                String existValue = f.getDecimals();
                // Facts with no decimals, with INF, or with an explicit custom dec attribute are
                // left unchanged; only plain numeric decimals take part.
                if (StringUtils.isEmpty(existValue) || "INF".equals(existValue) || !StringUtils.isEmpty(f
                        .getAttributeValue(customDecimalsQName)))
                    continue;
                // info.counter is reused as the parse target. Only facts whose decimals are below
                // the target are raised, and never lowered. Example: decimals=0 with target 2 sets
                // decimals=2 and rounds the value to 2 places.
                if (Int32.tryParse(existValue, info.counter) && info.counter.intValue() < decimals) {
                    // The fact's text is captured before the change so the log line shows the
                    // original state.
                    String factInfo = f.toString();
                    f.setDecimals(Integer.toString(decimals));
                    String newValue = Fact.getDecimalRoundedValue(f.getInnerText(), decimals);
                    f.setInnerText(newValue);
                    fixBug(factInfo + " @decimals=" + info.counter + "->" + decimals);
                }
            }
        }
    }



    @Override
    protected RoleType createRoleType(String roleURI, String id, String name) {
        XbrlSchema targetSchema = null;
        // Only the first non-null writable entry schema is used; null is returned when there is
        // none.
        for (XbrlSchema schema : this.getEntrySchema()) {
            if (schema != null && !schema.isReadOnly()) {
                targetSchema = schema;
                RoleType[] roleTypes = targetSchema.getRoleTypes().get(roleURI);
                // An existing roleType with this URI in the first writable entry schema is reused
                // rather than duplicated.
                if (roleTypes.length > 0)
                    return roleTypes[0];
                RoleType role = targetSchema.createRoleType(roleURI, id);
                targetSchema.addRoleType(role);
                Definition definition = role.createDefinition();
                String def = id;
                // The role code is the part after the last '_' or '-' in the id. Example:
                // "role_100000" gives the definition "[100000] name".
                int last = Math.max(def.lastIndexOf("_"), def.lastIndexOf("-"));
                if (last != -1)
                    def = def.substring(last + 1);
                definition.setInnerText("[" + def + "] " + name);
                role.appendChild(definition);
                role.appendChild(role.createUsedOn(QNameConstants.presentationLink));
                role.appendChild(role.createUsedOn(QNameConstants.definitionLink));
                role.appendChild(role.createUsedOn(QNameConstants.calculationLink));
                targetSchema.setModified(true);
                this.dts.getRoleTypes().add(role);
                return role;
            }
        }
        return null;
    }

    @Override
    public Map<String, String> renameRoleURI2013() {
        this._targetAction = TargetAction.UpgradeRoleURI;
        // Output is suppressed during the preliminary bugFix pass and restored afterwards, so that
        // pass writes nothing.
        OutputStream out2 = this.out;
        this.out = null;
        bugFix();
        this.out = out2;

        Map<String, String> uris = new HashMap<String, String>();
        if (getExtendMode().isRedefineMode()) {
            this.industries = CasProcessor.getIndustry(this.dts);
            // Without a detected industry, URIs are mapped through the CAS 2013 form. With exactly
            // one industry, the resolver picks the URI. With several industries, nothing is
            // renamed.
            if (this.industries == null || this.industries.length == 0) {
                // The role types are copied first, because replaceRoleURIPrefix changes URIs while
                // the loop is running.
                ArrayList<RoleType> roleTypes = new ArrayList<RoleType>(this.dts.getRoleTypes());
                for (RoleType role : roleTypes) {
                    if (XbrlHelper.isReadOnly(role))
                        continue;
                    RoleVersion version = RoleVersion.Unknown;
                    if (this instanceof Cas2015Cleaner) {
                        version = RoleVersion.V2015;
                    }
                    CasRedefineRoleType roleType = new CasRedefineRoleType(role, version);
                    // Only valid role types that have no code suffix and exactly two codes are
                    // renamed.
                    if (roleType.isValid() && StringUtils.isEmpty(roleType.getCodeSuffix()) && roleType
                            .getCodeCount() == 2) {
                        String sourceRoleURI = role.getRoleURI();
                        String newRoleURI = roleType.getCas2013URI();
                        if (this.replaceRoleURIPrefix(roleTypes, sourceRoleURI, newRoleURI))
                            uris.put(sourceRoleURI, newRoleURI);
                    }
                }
            } else if (this.industries.length == 1) {
                String industry = this.industries[0];
                RoleUriResolver resolver = new RoleUriResolver(this.dts, this.taxonomySet);
                List<RoleType> roleTypes = new ArrayList<RoleType>(this.dts.getRoleTypes());
                for (RoleType role : roleTypes) {
                    if (XbrlHelper.isReadOnly(role))
                        continue;
                    RoleVersion version = RoleVersion.Unknown;
                    if (this instanceof Cas2015Cleaner) {
                        version = RoleVersion.V2015;
                    }
                    CasRedefineRoleType roleType = new CasRedefineRoleType(role, version);
                    if (roleType.isValid() && StringUtils.isEmpty(roleType.getCodeSuffix()) && roleType
                            .getCodeCount() == 2) {
                        String sourceRoleURI = role.getRoleURI();
                        String newRoleURI = resolver.resolveRoleUri(roleType, industry);
                        if (this.replaceRoleURIPrefix(roleTypes, sourceRoleURI, newRoleURI))
                            uris.put(sourceRoleURI, newRoleURI);
                    }
                }
            }
        }

        // Every writable document is marked modified, because role URIs may be referenced anywhere
        // in the DTS.
        if (uris.size() > 0) {
            for (IXbrlDocument doc : this.dts.getDocuments()) {
                if (!doc.isReadOnly())
                    doc.setModified(true);
            }

            for (Map.Entry<String, String> entry : uris.entrySet()) {
                this.changeMenuRoleURI(entry.getKey(), entry.getValue());
            }

            // This runs after the menu update, so roleRefs still in use by the renamed links are
            // kept.
            this.removeUnreferencedRoleRefs();
        }
        this.fixBug("更新了" + uris.size() + "组角色.");
        return uris;
    }

    // Removes roleRefs that no link, arc or resource of the linkbase refers to
    private void removeUnreferencedRoleRefs() {
        for (IXbrlDocument doc : this.dts.getDocuments()) {
            if (!doc.isReadOnly() && doc.getContentType().contains(XbrlContentType.Linkbase) && doc instanceof XbrlDocument) {
                XbrlDocument xbrlDocument = (XbrlDocument) doc;
                if (xbrlDocument.getDocumentElement() instanceof Linkbase) {
                    Linkbase linkbase = (Linkbase) xbrlDocument.getDocumentElement();
                    Map<String, RoleRef> refs = this.createRoleRefMap(linkbase);
                    Set<String> roleSet = new HashSet<String>();
                    for (ExtendedLink link : linkbase.getExtendedLinks()) {
                        QName type = link.getNodeName();
                        roleSet.add(link.getRole());
                        if (QNameConstants.presentationLink.equals(type)) {
                            for (XdmNode node = link.getFirstChild(); node != null; node = node.getNextSibling()) {
                                if (node.isElement() && node instanceof PresentationArc) {
                                    PresentationArc arc = (PresentationArc) node;
                                    String r = arc.getPreferredLabel();
                                    if (!StringUtils.isEmpty(r))
                                        roleSet.add(r);
                                }
                            }
                        } else if (QNameConstants.definitionLink.equals(type)) {
                            for (XdmNode node = link.getFirstChild(); node != null; node = node.getNextSibling()) {
                                if (node.isElement() && node instanceof DefinitionArc) {
                                    DefinitionArc arc = (DefinitionArc) node;
                                    String r = arc.getTargetRole();
                                    if (!StringUtils.isEmpty(r))
                                        roleSet.add(r);
                                }
                            }
                        } else if (!QNameConstants.calculationLink.equals(type)) {
                            for (Relationship rel : link.getRelationships()) {
                                if (rel.isRemoved())
                                    continue;
                                if (rel.toTarget() instanceof Resource) {
                                    String r = ((Resource) rel.toTarget()).getRole();
                                    if (!StringUtils.isEmpty(r))
                                        roleSet.add(r);
                                }
                            }
                        }
                    }
                    // Whatever is left in refs after this loop is referenced nowhere in the
                    // linkbase and gets removed.
                    for (String role : roleSet) {
                        refs.remove(role);
                    }
                    if (refs.size() > 0) {
                        for (RoleRef ref : refs.values()) {
                            ref.getParent().removeChild(ref);
                        }
                        doc.setModified(true);
                    }
                }
            }
        }
    }

    private boolean replaceRoleURIPrefix(List<RoleType> roleTypes, String sourceRoleURI, String newRoleURI) {
        // An identical URI counts as no change, so the caller does not record it.
        if (sourceRoleURI.equals(newRoleURI))
            return false;
        for (RoleType role : roleTypes) {
            String uri = role.getRoleURI();
            // This is a prefix match, so sub-roles whose URIs extend the source URI are renamed
            // along with it.
            if (uri.startsWith(sourceRoleURI)) {
                uri = newRoleURI + uri.substring(sourceRoleURI.length());
                role.setRoleURI(uri, new TaxonomySet[]{this.dts});
            }
        }
        return true;
    }

    public String renameRoleURIs(List<RoleTypeRename> renames) {
        if (renames == null || renames.size() == 0)
            return null;
        CasReorderRoleTypes cas = new CasReorderRoleTypes(this, this.dts);
        Map<String, String> maps = cas.reorder(renames);
        for (Map.Entry<String, String> entry : maps.entrySet()) {
            this.changeMenuRoleURI(entry.getKey(), entry.getValue());
        }
        return cas.getErrorMessage();
    }

    @Override
    public boolean renameRoleURI(String oldRoleURI, String newRoleURI, String newID) {
        this._targetAction = TargetAction.ChangeRoleURI;
        if (StringUtils.isEmpty(oldRoleURI) || StringUtils.isEmpty(newRoleURI))
            return false;

        OutputStream out2 = this.out;
        this.out = null;
        bugFix();
        this.out = out2;
        Set<String> newRoles = new HashSet<String>();
        newRoles.add(oldRoleURI);

        XbrlSchema targetSchema = null;
        for (XbrlSchema schema : this.getEntrySchema()) {
            if (schema != null && !schema.isReadOnly())
                targetSchema = schema;
        }
        if (targetSchema == null)
            return false;

        int last = oldRoleURI.lastIndexOf("/");
        if (last != -1) {
            String roleCode = oldRoleURI.substring(last + 1);
            // The final path segment must be exactly 6 characters; it is later used as the role
            // code to substitute within ids.
            if (roleCode.length() != 6) {
                fixBug("old roleURI: " + oldRoleURI + ": the code after '/' length != " + 6 + ".", true);
                return false;
            }

            RoleType[] roles = this.dts.getRoleTypes().get(oldRoleURI);
            if (roles == null || roles.length == 0)
                roles = targetSchema.getRoleTypes().get(oldRoleURI);
            if (roles == null || roles.length == 0) {
                fixBug("old roleURI: " + oldRoleURI + " is not exists.", true);
                return false;
            }

            for (RoleType role : roles) {
                if (role.getOwnerDocument().isReadOnly()) {
                    fixBug("old roleURI: " + oldRoleURI + " is readOnly.", true);
                    return false;
                }
            }
            RoleType oldRole = roles[0];

            // When the URI stays the same, only the id can change. It is refused if the new id is
            // already used in the schema, or if any linkbase referencing the role is read-only.
            if (oldRoleURI.equals(newRoleURI)) {
                if (!oldRole.getId().equals(newID)) {
                    XdmElement check = targetSchema.getElementById(newID);
                    if (check != null)
                        throw new IllegalArgumentException("new id: " + newID + " is used.");

                    List<Linkbase> linkbases = new ArrayList<Linkbase>();
                    for (RelationshipSet set : this.dts.getRelationshipSets(oldRoleURI)) {
                        for (Linkbase linkbase : getLinkbases(set.getExtendedLinks())) {
                            if (linkbase.getOwnerDocument().isReadOnly())
                                return false;
                            linkbases.add(linkbase);
                        }
                    }

                    // The id is changed only after every linkbase has been checked, so a read-only
                    // linkbase aborts the whole operation without a partial edit.
                    oldRole.setId(newID);
                    targetSchema.setModified(true);
                    for (Linkbase linkbase : linkbases) {
                        RoleRef ref = linkbase.getRoleRef(oldRoleURI);
                        if (ref != null) {
                            ref.setRoleType(oldRole);
                            linkbase.getOwnerDocument().setModified(true);
                        }
                    }
                }
                return true;
            }
            // The rename is refused if the new URI already exists anywhere in the DTS.
            RoleType[] check = this.dts.getRoleTypes().get(newRoleURI);
            if (check != null && check.length != 0) {
                fixBug("new roleURI: " + newRoleURI + " is exists.", true);
                return false;
            }

            RelationshipSet presentation = this.dts.getPresentationRelationships(oldRoleURI);
            String roleDef = oldRole.getDefinitionText();
            // Any "[code]" prefix is stripped from the definition so that createRoleType can
            // prepend the new code.
            int startIndex = roleDef.indexOf("]");
            if (startIndex != -1)
                roleDef = roleDef.substring(startIndex + 1).trim();

            Collection<Linkbase> linkbases = new HashSet<Linkbase>();

            List<RelationshipSet> list = this.findTertiaryRoleSets(oldRoleURI);
            List<RelationshipSet> subRoleSets = new ArrayList<RelationshipSet>(list);

            if (presentation != null)
                subRoleSets.add(presentation);
            subRoleSets.addAll(this.findSecondaryRoleSets(oldRoleURI));

            Set<String> visitedRoles = new HashSet<String>();
            for (RelationshipSet rel : subRoleSets) {// all subTypes
                String oldRoleURI2 = rel.getRoleURI();
                newRoles.add(oldRoleURI2);
                // Tertiary, presentation and secondary sets all carry the old URI as a prefix.
                // Replacing it produces the matching new URI for each.
                String newRoleURI2 = oldRoleURI2.replace(oldRoleURI, newRoleURI);
                last = newRoleURI2.lastIndexOf('/');
                if (last == -1)
                    continue;
                String newRoleCode = newRoleURI2.substring(last + 1);
                String roleID2 = oldRole.getId().replace(roleCode, newRoleCode);

                RoleType newRole2 = null;
                // Several relationship sets can share one role URI, so the roleType is created
                // only once and later sets reuse it.
                if (!visitedRoles.contains(newRoleURI2)) {
                    visitedRoles.add(newRoleURI2);
                    newRole2 = createRoleType(newRoleURI2, roleID2, roleDef);
                    for (UsedOn on : oldRole.getUsedOns()) {
                        try {
                            QName usedOn = on.getQName();
                            if (!newRole2.canUsedOn(usedOn))
                                newRole2.appendChild(newRole2.createUsedOn(usedOn));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    fixBug("create roleType = " + newRoleURI2);
                    this._hasBugFixed = true;

                    this.changeMenuRoleURI(oldRoleURI2, newRoleURI2);
                } else {
                    // getSingle may return null if createRoleType returned null for this URI
                    // earlier.
                    newRole2 = this.dts.getRoleTypes().getSingle(newRoleURI2);
                }

                Collection<ExtendedLink> extendedLinks = rel.getExtendedLinks();
                for (Linkbase linkbase : getLinkbases(extendedLinks)) {
                    linkbases.add(linkbase);
                    if (linkbase.getRoleRef(newRoleURI2) == null) {
                        RoleRef ref = linkbase.createRoleRef(newRoleURI2, null);
                        linkbase.prependChild(ref);
                        ref.setRoleType(newRole2);
                    }
                }
                for (ExtendedLink link : extendedLinks) {
                    link.setRole(newRoleURI2);
                }
                // The old set is dropped and rebuilt from each relinked link; the rebuilt sets are
                // queued until rebuildRelationshipSet runs.
                this.dts.removeRelationshipSets(rel);
                for (ExtendedLink link : extendedLinks) {
                    RelationshipSet set = new ExtendedLinkSummary(link, this.dts).getRelationshipSet();
                    if (set != null) {
                        pendingRelationshipSets.add(set);
                    }
                }
            }

            OutputStream tmpout = this.out;
            this.out = null;
            List<String> list2 = new ArrayList<String>(1);
            list2.add(newRoleURI);
            // linkbases is never null here; the size check alone decides whether the cleanup runs.
            if (linkbases != null && linkbases.size() > 0) {
                Set<String> roleURIs = new HashSet<String>();
                for (Linkbase linkbase : linkbases)
                    this.removeUnusedRoleRef(linkbase, roleURIs, list2);
            }
            if (pendingRelationshipSets.size() > 0) {
                rebuildRelationshipSet();// 重建所有关系
                for (String role : newRoles) {
                    // A footnote link is ensured for every role touched, including the original
                    // URI.
                    getOrCreateFootnoteLink(role);
                }
            }
            return this._hasBugFixed;
        }
        fixBug("old roleURI: " + oldRoleURI + " is invalid.", true);
        return false;
    }

    protected void removeUnusedRoleRef(Linkbase linkbase, Set<String> roleURIs, List<String> existRoles) {
        List<RoleRef> refs = linkbase.getRoleRefs();
        for (ExtendedLink link : linkbase.getExtendedLinks()) {
            String s = link.getRole();
            if (s != null) {
                // Empty links are deleted unless their role is in existRoles; every other link's
                // role is recorded as in use.
                if (link.isEmpty() && !existRoles.contains(s)) {
                    if (link.getParent() != null)
                        link.getParent().removeChild(link);
                } else {
                    roleURIs.add(s);
                }
            }
        }
        Set<String> roleSet = new HashSet<String>();
        // Walking backwards keeps the last occurrence of a duplicate roleRef and removes the
        // earlier ones, and lets removal happen during the scan. Refs whose role is not in use are
        // also removed.
        for (int i = refs.size() - 1; i > -1; i--) {
            RoleRef ref = refs.get(i);
            String role = ref.getRoleURI();
            if (roleSet.contains(role)) {
                ref.getOwnerDocument().setModified(true);
                ref.getParent().removeChild(ref);
                fixBug("remove dup roleRef = " + role, true);
            } else {
                roleSet.add(role);
                if (role != null && !roleURIs.contains(role)) {
                    if (ref.getParent() != null) {
                        ref.getOwnerDocument().setModified(true);
                        ref.getParent().removeChild(ref);
                    }
                }
            }
        }
    }

    public boolean changeConcepts(List<Pair<String, String>> pairs) {
        // An empty or null list counts as success.
        if (pairs == null || pairs.size() == 0)
            return true;
        List<ChangeConceptInfo> infos = new ArrayList<ChangeConceptInfo>();
        for (Pair<String, String> pair : pairs) {
            infos.add(new ChangeConceptInfo(pair));
        }
        return changeConceptNameAndLabel(infos);
    }

    static class StringPair {
        @Override
        public int hashCode() {
            // The cached hash resets on each setter, but first and localName must both have been
            // set before hashing; otherwise getFirst or getLocalName is null.
            if (this.hash == 0)
                this.hash = this.getFirst().hashCode() + this.getLocalName().hashCode() * 17;
            return this.hash;
        }

        @Override
        public boolean equals(Object oth) {
            if (oth instanceof StringPair) {
                StringPair np = (StringPair) oth;
                return this.first.equals(np.first) && this.localName.equals(np.localName);
            }
            return false;
        }

        public String getLocalName() {
            return localName;
        }

        public void setLocalName(String value) {
            this.localName = (value != null) ? value : "";
            this.hash = 0;
        }

        public String getFirst() {
            return first;
        }

        public void setFirst(String value) {
            this.first = (value != null) ? value : "";
            this.hash = 0;
        }

        private String first;
        private String localName;
        int hash;
    }

    static final BigDecimal TENTH = new BigDecimal("0.1");

    static class FactKey {
        public static FactKey fromFact(Fact fact, Context context) {
            FactKey key = new FactKey();
            key.concept = fact.getConcept();
            key.parent = fact.getParent();
            key.unit = fact.getUnit();
            key.context = context;
            return key;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj instanceof FactKey) {
                FactKey key = (FactKey) obj;
                // obj and key are the same object here, so this check always passes; equality
                // rests only on the identity comparisons of context, unit, concept and parent.
                if (obj.hashCode() == key.hashCode())
                    return this.context == key.context && this.unit == key.unit && this.concept == key.concept
                            && this.parent == key.parent;
            }
            return false;
        }

        @Override
        public int hashCode() {
            // A computed hash of 0 is recomputed on every call, because 0 also marks "not yet
            // computed". parent and concept must be non-null, while context and unit may be null.
            // Example: context hash 1, unit absent, parent hash 2, concept hash 3 gives 1 + 0 +
            // 2000 + 30000 = 32001.
            if (this.hash == 0)
                this.hash = (this.context != null ? this.context.hashCode() : 0) + //
                        (this.unit == null ? 0 : this.unit.hashCode()) * 10 + //
                        this.parent.hashCode() * 1000 + this.concept.hashCode() * 10000;
            return this.hash;
        }

        XbrlConcept concept;
        XdmElement parent;
        Unit unit;
        Context context;

        private int hash;
    }
}
