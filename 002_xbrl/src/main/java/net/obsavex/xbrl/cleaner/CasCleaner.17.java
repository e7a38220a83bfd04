package net.obsavex.xbrl.cleaner;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Arc;
import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.Definition;
import net.obsavex.xbrl.core.ExtendedLink;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.Loc;
import net.obsavex.xbrl.core.LogWatch;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.RoleTypeCollection;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UsedOn;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlSchema;
import net.obsavex.xbrl.filing.CasProcessor;
import org.apache.commons.lang3.StringUtils;
import system.qizx.api.EvaluationException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

public class CasCleaner extends Cleaner {

    private HashSet<QName> qnameSet;
    private Collection<String> removedRoleURIs = new HashSet<String>();
    private Map<ExtendedLink, String> linkRoles;

    static class QNameRelationshipKey {
        private QName name;
        private RelationshipSet relationshipSet;
        private int hash;

        public QNameRelationshipKey(QName name, RelationshipSet r) {
            super();
            this.name = name;
            relationshipSet = r;
        }

        @Override
        public int hashCode() {
            // The hash is computed lazily and cached. name and relationshipSet must stay fixed
            // once the key is used in a hash collection.
            if (hash == 0) {
                hash = name.hashCode() * 31 + relationshipSet.hashCode();
            }
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if(this == obj)
                return true;
            if(obj instanceof QNameRelationshipKey) {
                QNameRelationshipKey other = (QNameRelationshipKey)obj;
                // The relationship set is compared by identity, so two keys match only when they
                // hold the same set object.
                if(other.name.equals(name) && other.relationshipSet == relationshipSet)
                    return true;
            }
            return false;
        }
    }

    private static class ContextKey {
        private int hash;
        private Context context;

        public ContextKey(Context c) {
            context = c;
            // The hash is taken once at construction, so the context must not change while the key
            // sits in a map.
            hash = c.computeHashCode();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            ContextKey rhs = obj instanceof ContextKey ? (ContextKey)obj : null;
            if(rhs == null) {
                return false;
            }
            else if (rhs.context == context) {
                return true;
            }
            else {
                // Distinct context objects still count as the same key when they are dimensionally
                // equal, which lets duplicate contexts be grouped together.
                return context.XdtEqual(rhs.context);
            }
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
            FactKey k = new FactKey();
            k.concept = fact.getConcept();
            k.parent = fact.getParent();
            k.unit = fact.getUnit();
            k.context = context;
            return k;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (obj instanceof FactKey) {
                FactKey r = (FactKey)obj;
                // Identity comparison on every field: two facts match only when they share the
                // same concept, parent element, unit and context objects, not merely equal ones.
                // The hash check here compares r with itself, so it always passes.
                if (obj.hashCode() == r.hashCode()) {
                    result = this.context == r.context && this.unit == r.unit &&
                            this.concept == r.concept && this.parent == r.parent;
                }
            }
            return result;
        }

        @Override
        public int hashCode() {
            if (hash == 0) {
                // The hash is cached on first use, with 0 meaning not yet computed. The fields
                // must not change after the key is placed in a map. A null context or unit
                // contributes 0, but concept and parent must be non-null.
                hash = (context != null ? context.hashCode() : 0) +
                        (unit == null ? 0 : unit.hashCode()) * 10 +
                        concept.hashCode() * 10000 +
                        parent.hashCode() * 1000;
            }
            return hash;
        }
    }

    /**
     * Adds a dimension-default arc to the default member. This happens only when the dimension has
     * exactly one effective child, that child is defaultMember, it is reached through a
     * dimension-domain arc, and the owning linkbase is writable. Returns true once an arc is
     * added.
     */
    private boolean addDefaultDomainArc(RelationshipSet dimensionRelationship, XbrlConcept conceptWithoutDefaultMember,
        XbrlConcept defaultMember) {
        if (defaultMember == null) {
            return false;
        }
        String roleURI = dimensionRelationship.getRoleURI();
        List<RelationshipSet> tertiaryRoleSets = findTertiaryRoleSets(roleURI);
        for (RelationshipSet domainRS : tertiaryRoleSets) {
            if (!domainRS.contains(conceptWithoutDefaultMember)) {
                continue;
            }

            List<Relationship> relationships = domainRS.getEffectiveChildren(conceptWithoutDefaultMember);
            if (relationships.size() == 1) {
                Relationship r1 = relationships.get(0);
                if (r1.toTarget() == defaultMember) {
                    Relationship r = relationships.get(0);
                    String arcRole = r.arcrole();
                    if (arcRole.equals("http://xbrl.org/int/dim/arcrole/dimension-domain")
                            && !r.arc().getOwnerDocument().isReadOnly()) {
                        // Finds a loc label not yet used in the link. For example, with base label
                        // "d", it tries "d_2", then "d_3", and so on.
                        String label = r.toLabel() + "_" + 2;
                        int i = 2;
                        ExtendedLink link = r.arc().getOwnerExtended();
                        while (hasLocLabel(link, label)) {
                            label = r.toLabel() + "_" + (++i);
                        }
                        Loc loc = link.createLoc(null, label);
                        link.appendChild(loc);
                        loc.setTarget(defaultMember);
                        String arcrole = "http://xbrl.org/int/dim/arcrole/dimension-default";
                        Arc arc = link.createArc(QNameConstants.definitionArc, arcrole, "2.0");
                        link.appendChild(arc);
                        arc.setFrom(r.fromLabel());
                        arc.setTo(label);

                        // The new relationship hangs off the same from-point as the domain arc.
                        // The set is recorded as modified only if the link accepts it.
                        r = link.addRelationship(arc, r.fromPoint(), loc);
                        if (r != null) {
                            modifiedRelationshipSets.add(domainRS);
                            _hasBugFixed = true;
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private boolean hasLocLabel(ExtendedLink link, String label) {
        XdmNode child=link.getFirstChild();
        while(child!=null){
            // Node nature 2 is treated as an element node; only element children can be Loc
            // labels.
            if(child.getNodeNature()==2) { // element node
                if(child instanceof Loc) {
                    if(((Loc)child).getLabel().equals(label)) {
                        return true;
                    }
                }
            }
            child = child.getNextSibling();
        }
        return false;
    }

    // roleType不一致
    private void fixRoleTypes() {
        try {
            for (XbrlSchema entrySchema : getEntrySchema()) {
                if (entrySchema == null || entrySchema.isReadOnly()) {
                    continue;
                }
                {
                    // 1 先规范RoleType的definition
                    for (RoleType roleType : entrySchema.getRoleTypes()) {
                        Definition definition = roleType.getDefinition();
                        if (definition!=null) {
                            String value = definition.getInnerText();
                            // For example, "[RT_410100] X" becomes "[410100] X".
                            if (value.startsWith("[RT_")) {//[RT_410100]
                                value = value.replace("[RT_", "[");
                                definition.setInnerText(value);
                            }
                            int index1 = value.indexOf("[");
                            int index2= value.indexOf("]");
                            // A bracket closing at index 7 or 8 means a 6- or 7-character code,
                            // which is left alone. For other lengths, the code is replaced by the
                            // trailing 6- or 7-character segment of the roleURI, taken after the
                            // last '/', '-' or '_'.
                            if (index1==0 && index2>index1 && index2!=7 && index2!=8) {
                                String s1 = value.substring(1, index2);
                                String roleURI = roleType.getRoleURI();
                                int x = Math.max(roleURI.lastIndexOf("/"), Math.max(roleURI.lastIndexOf("-"), roleURI.lastIndexOf("_")));
                                if (x != -1) {
                                    String v = roleURI.substring(x + 1);
                                    if ((v.length() == 6 || v.length() == 7) && !v.equals(s1)) {
                                        definition.setInnerText("[" + v + value.substring(index2));
                                    }
                                }
                            }
                        }
                        // 删除非标准的definition元素
                        XdmNode node = roleType.getFirstChild();
                        while (node != null) {
                            // The next sibling is saved before a possible removal so the walk goes
                            // on past the removed node.
                            XdmNode next = node.getNextSibling();
                            if (node instanceof XdmElement) {
                                XdmElement e = (XdmElement) node;
                                String ns = e.getNamespaceURI();
                                String localName = e.getLocalName();
                                if (!"http://www.xbrl.org/2003/linkbase".equals(ns)) {
                                    if ("definition".equals(localName)) {
                                        roleType.removeChild(node);
                                    }
                                }
                            }
                            node = next;
                        }
                    }

                    // 2 同样的roleUri，但schema：：链接的roleType不同
                    // roleType不一致，一个roleURI多个roleType，但used on不相同
                    for (String roleURI : new ArrayList<String>(entrySchema.getRoleTypes().getRoleURIs())) {
                        RoleType[] rts = dts.getRoleTypes().get(roleURI);
                        if (rts.length <= 1) { // 一个roleUri对应一个roleType
                            continue;
                        }

                        RoleType frag = null;

                        Set<QName> qnames = new HashSet<QName>(); // usedOns
                        for (int i = 0; i < rts.length; i++) {
                            RoleType rt = rts[i];
                            if (rt != null) {
                                if (XbrlHelper.isReadOnly(rt)) {
                                    frag = rt;
                                }
                                Collection<UsedOn> usedOns = (Collection<UsedOn>) (Collection) rt.getUsedOns();
                                for (UsedOn usedOn : usedOns) {
                                    qnames.add(usedOn.getQName());
                                }
                            }
                        }
                        // When a read-only role type exists for this URI, it is kept as is. Every
                        // writable duplicate is removed from its own schema, and the usedOn union
                        // collected above is not merged in.
                        if (frag != null) {
                            RoleType keep = frag;
                            for (RoleType rt : rts) {
                                if (rt != null && rt != keep && !XbrlHelper.isReadOnly(rt)) {
                                    IXbrlDocument doc = dts.getDocument(rt.getOwnerDocument().getBaseURI());
                                    if (doc instanceof XbrlSchema) {
                                        ((XbrlSchema)doc).removeRoleType(rt);
                                        doc.setModified(true);
                                        fixBug("remove roleType = " + rt.getRoleURI());
                                        _hasBugFixed = true;
                                    }
                                }
                            }
                            continue;
                        }
                        // Without a read-only copy, the first role type keeps the union of all
                        // usedOn QNames, and the rest are removed from the entry schema.
                        RoleType keep = rts[0];
                        if (!XbrlHelper.isReadOnly(keep)) {
                            for(QName name : qnames){
                                if (!keep.canUsedOn(name)) {
                                    keep.appendChild(keep.createUsedOn(name));
                                    IXbrlDocument doc = dts.getDocument(keep.getOwnerDocument().getBaseURI());
                                    if (doc != null) {
                                        doc.setModified(true);
                                    }
                                }
                            }
                        }

                        // 删除不一致的roleType
                        for (int i = 1; i < rts.length; i++) {
                            RoleType rt = rts[i];
                            if (rt != null && !XbrlHelper.isReadOnly(rt)) {
                                IXbrlDocument doc = dts.getDocument(rt.getOwnerDocument().getBaseURI());
                                if (doc instanceof XbrlSchema) {
                                    entrySchema.removeRoleType(rt);
                                    entrySchema.setModified(true);
                                    dts.getRoleTypes().remove(rt);
                                    fixBug("remove roleType = " + rt.getRoleURI());
                                    _hasBugFixed = true;
                                    // Entries are nulled so later passes skip role types that were
                                    // already removed.
                                    rts[i] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            LogWatch.error("bugFix: roleType " + ex.getMessage());
        }
    }

    // 以字母结尾的roleURI，其definition中]后面的部分应和去掉该字母后的roleType一致
    private void syncRoleTypeDefinitions() {
        RoleTypeCollection collection = dts.getRoleTypes();
        genericLinkRS = dts.getRelationshipSets(QNameConstants.genericLink);
        for (RoleType rt : collection) {
            if (rt.getOwnerDocument().isReadOnly()) {
                continue;
            }
            String roleURI = rt.getRoleURI();
            if (StringUtils.isEmpty(roleURI)) {
                continue;
            }
            char c = roleURI.charAt(roleURI.length() - 1);
            if (c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z') {
                String roleURI2 = roleURI.substring(0, roleURI.length() - 1);
                RoleType rt2 = collection.getSingle(roleURI2);
                if (rt2 == null) {
                    continue;
                }

                String def1 = rt.getDefinitionText();
                String def2 = rt2.getDefinitionText();
                int pos = def1.indexOf("]");
                int pos2 = def2.indexOf("]");
                if (pos2 == -1) {
                    continue;
                }

                String tail = def2.substring(pos2 + 1);
                // When def1 has no ']', pos is -1. The rebuilt text is then just the tail, because
                // substring(0, 0) is empty.
                boolean different = pos == -1 || !tail.equals(def1.substring(pos + 1));
                if (different) {
                    rt.setDefinitionText(def1.substring(0, pos + 1) + tail);
                    removeUnusedRoleType(rt);
                }
            }
        }
    }

    private void repairRoleTypes() {
        syncRoleTypeDefinitions();
        // Definitions are synced in every mode. Reuse mode then runs fixRoleTypes and stops. Only
        // redefine mode goes on to the rule-based rewrite below.
        if (getExtendMode().isReuseMode()) {
            fixRoleTypes();
            return;
        }
        else if(!getExtendMode().isRedefineMode()) {
            return;
        }

        try {
            for (XbrlSchema entrySchema : getEntrySchema()) {
                if (entrySchema == null) {
                    continue;
                }

                if (entrySchema.isReadOnly()) {
                    continue;
                }

                {
                    // 1 先规范RoleType的definition
                    for (RoleType roleType : entrySchema.getRoleTypes()) {
                        Definition definition = roleType.getDefinition();
                        if (definition!=null) {
                            String value = definition.getInnerText();
                            if (value.startsWith("[RT_")) {//[RT_410100]
                                value = value.replace("[RT_", "[");
                                definition.setInnerText(value);
                            }
                            int index1 = value.indexOf("[");
                            int index2= value.indexOf("]");
                            if (index1==0 && index2>index1 && index2!=7 && index2!=8) {
                                String s1 = value.substring(1, index2);
                                String roleURI = roleType.getRoleURI();
                                int x = Math.max(roleURI.lastIndexOf("/"), Math.max(roleURI.lastIndexOf("-"), roleURI.lastIndexOf("_")));
                                if (x != -1) {
                                    String v = roleURI.substring(x + 1);
                                    if ((v.length() == 6 || v.length() == 7) && !v.equals(s1)) {
                                        definition.setInnerText("[" + v + value.substring(index2));
                                    }
                                }
                            }
                        }

                        // 删除非标准的definition元素
                        XdmNode node = roleType.getFirstChild();
                        while (node != null) {
                            XdmNode next = node.getNextSibling();
                            if (node instanceof XdmElement) {
                                XdmElement e = (XdmElement) node;
                                String ns = e.getNamespaceURI();
                                String localName = e.getLocalName();
                                if (!"http://www.xbrl.org/2003/linkbase".equals(ns)) {
                                    if ("definition".equals(localName)) {
                                        roleType.removeChild(node);
                                    }
                                }
                            }
                            node = next;
                        }

                        String roleURI = roleType.getRoleURI();
                        // Role URIs without a '/' skip the rule-based rewrite; the normalization
                        // above has already been applied to them.
                        int lastIndex = roleURI.lastIndexOf('/');
                        if (lastIndex == -1) continue;
                        String typeName = roleURI.substring(lastIndex + 1);
                        final String typeNameOriginal=typeName;
                        if (typeName.length() > 6) {
                            typeName = typeName.substring(0, 6);
                        }

                        if (typeName.length() == 6) {
                            // The sixth character of the type name picks the rule: '1' through '4'
                            // map to rules[0] to rules[3]. For example, "410100" has '0' there,
                            // which gives -1, so no rule applies.
                            int i1 = typeName.charAt(5) - 49;
                            if (i1 >= 0 && i1 <= 3) {
                                CasProcessor.RoleTypeRule rule = CasProcessor.rules[i1];
                                if (rule == null) {
                                    continue;
                                }

                                definition = roleType.getDefinition();
                                if (definition == null) {
                                    definition = roleType.createDefinition();
                                    // A created definition is placed first among the role type's
                                    // children.
                                    XdmNode node0 = roleType.getFirstChild();
                                    if (node0 == null) {
                                        roleType.appendChild(definition);
                                    }
                                    else {
                                        roleType.insertBefore(definition, node0);
                                    }
                                }

                                String value = definition.getInnerText();
                                if (!value.contains(rule.markText2)) {
                                    String lastDefinition = rule.markText;
                                    int pos;
                                    int k;
                                    // When the text has no ']', a full "[code] markText - rest"
                                    // text is built. With an empty definition, the text is taken
                                    // from the role type whose URI lacks the trailing letter.
                                    if ((k = value.indexOf("]")) == -1) {
                                        StringBuilder builder = new StringBuilder();
                                        builder.append("[").append(typeNameOriginal).append("] ").append(lastDefinition).append(" - ");

                                        k = value.indexOf(lastDefinition);
                                        if (k != -1) {
                                            builder.append(value.substring(k + lastDefinition.length()).trim());
                                        }
                                        else {
                                            value = value.trim();
                                            if(StringUtils.isEmpty(value)) {
                                                value = findDefinitionText(roleURI);
                                                if(value.contains(lastDefinition)) {
                                                    value = value.replace(lastDefinition + " - ", "");
                                                }
                                            }
                                            builder.append(value);
                                        }
                                        definition.setInnerText(builder.toString());
                                        removeUnusedRoleType(roleType);
                                        fixBug("set roleType definition = " + builder.toString());
                                        _hasBugFixed = true;
                                    }
                                    else if ((pos = value.indexOf(lastDefinition)) > k) {
                                        StringBuilder builder = new StringBuilder(value.substring(0, k + 1));
                                        builder.append(" ").append(lastDefinition).append(" - ");
                                        builder.append(value.substring(pos + lastDefinition.length()).trim());
                                        definition.setInnerText(builder.toString());
                                        removeUnusedRoleType(roleType);
                                        fixBug("set roleType definition = " + builder.toString());
                                        _hasBugFixed = true;
                                    }
                                    else {
                                        StringBuilder builder = new StringBuilder(value.substring(0, k + 1));
                                        builder.append(" ").append(lastDefinition).append(" - ");
                                        if(value.length() > k + 1) {
                                            value = value.substring(k + 1).trim();
                                            // Any leading markText2 from each of the four rules is
                                            // stripped, so the new markText is not stacked on an
                                            // old one. rules[0] through rules[3] must all be
                                            // non-null here.
                                            for (int i = 0; i < 4; i++) {
                                                CasProcessor.RoleTypeRule rule2 = CasProcessor.rules[i];
                                                if (value.startsWith(rule2.markText2)) {
                                                    value = value.substring(rule2.markText2.length());
                                                }
                                            }
                                            builder.append(value);
                                        }
                                        definition.setInnerText(builder.toString());
                                        removeUnusedRoleType(roleType);
                                        fixBug("set roleType definition = " + builder.toString());
                                        _hasBugFixed = true;
                                    }
                                    // Only this roleType is skipped, because definitions already
                                    // containing markText2 fall through. The duplicate pass below
                                    // still runs for the schema.
                                    continue;
                                }
                            }
                        }
                    }

                    // 2 同样的roleUri，但schema也链接的roleType不同
                    // roleType不一致，一个roleURI多个roleType，但used on不相同
                    for (String roleUri : new ArrayList<String>(entrySchema.getRoleTypes().getRoleURIs())) {
                        RoleType[] rts = dts.getRoleTypes().get(roleUri);
                        if (rts.length <= 1) { // 一个roleUri对应一个roleType
                            continue;
                        }

                        // Pairwise over writable role types with the same URI. When ids match, the
                        // later one's missing usedOns move to the earlier one, and the later one
                        // is removed.
                        for (int n = 0; n < rts.length - 1; n++) {
                            RoleType rt1 = rts[n];
                            if (rt1 == null || XbrlHelper.isReadOnly(rt1)) {
                                continue;
                            }
                            for (int i = n + 1; i < rts.length; i++) {
                                RoleType rt2 = rts[i];
                                if (rt2 == null || XbrlHelper.isReadOnly(rt2)) {
                                    continue;
                                }
                                String id1 = rt1.getId();
                                String id2 = rt2.getId();
                                if (id1.equals(id2)) {
                                    // 同id的roleType被schema引用了多次, 只保留一个
                                    Collection<UsedOn> usedOns = (Collection<UsedOn>) (Collection) rt2.getUsedOns();
                                    for (UsedOn usedOn : usedOns) {
                                        try {
                                            if (!rt1.canUsedOn(usedOn.getQName())) {
                                                rt1.appendChild(usedOn);
                                            }
                                        }
                                        catch (EvaluationException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    entrySchema.removeRoleType(rt2);
                                    entrySchema.setModified(true);
                                    dts.getRoleTypes().remove(rt2);
                                    fixBug("remove roleType = " + rt2.getRoleURI());
                                    _hasBugFixed = true;
                                    rts[i] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception ex) {
            LogWatch.error("bugFix: roleType " + ex.getMessage());
        }

        createMissingRoleTypes();
    }

    /**
     * A trailing lowercase letter is dropped before lookup. Returns "" when no role type is found;
     * otherwise returns the definition text after the first ']', trimmed.
     */
    private String findDefinitionText(String roleURI) {
        char c = roleURI.charAt(roleURI.length() - 1);
        // Only lowercase letters are stripped here, while syncRoleTypeDefinitions accepts
        // uppercase too.
        if (c >= 'a' && c <= 'z') {
            roleURI = roleURI.substring(0, roleURI.length() - 1);
        }
        RoleType[] roleTypes = dts.getRoleTypes().get(roleURI);
        if(roleTypes==null || roleTypes.length == 0)
            return "";
        String definitionText = roleTypes[0].getDefinitionText();
        int pos = definitionText.indexOf("]");
        if(pos > -1) {
            definitionText = definitionText.substring(pos + 1).trim();
        }
        return definitionText;
    }

    /**
     * Removes the writable role type with URI roleUri only when no relationship set under that URI
     * has relationships and no schema references it. Generic-link references to it are purged as
     * well, and unused generic links are cleaned up if any set ends up empty.
     */
    void getOrCreateFootnoteLink(String roleUri) {
        boolean changed = false;
        // Relationship sets are rebuilt first, so the emptiness check sees the current arcs.
        rebuildRelationshipSet();
        // The collection is copied because role types are removed from it inside the loop.
        List<RoleType> rts = new ArrayList<RoleType>(dts.getRoleTypes());
        Set<String> referenced = null; // schema链接的roleType
        for(RoleType rt : rts){
            if (rt.getOwnerDocument().isReadOnly()) {
                continue;
            }
            String roleURI = rt.getRoleURI();

            // 有没relationship 也没有在schema链接的roleType, 要删除
            boolean hasRelationship = false;
            for (RelationshipSet r : (Iterable<RelationshipSet>) (Iterable) dts.getRelationshipSets(roleURI)) {
                if (r.getRelationships().size() != 0) {
                    hasRelationship = true;
                    break;
                }
            }
            if (hasRelationship) {
                continue;
            }
            if(roleURI.equals(roleUri)){
                if (referenced == null) {
                    // Referenced role types are computed lazily, at most once, and only when a
                    // candidate is found.
                    referenced = getReferencedRoleTypes(dts);
                }
                if (referenced.contains(roleURI)) {
                    continue;
                }
                URI docUri = rt.getOwnerDocument().getDocUri();
                dts.getRoleTypes().remove(rt);
                removedRoleURIs.add(rt.getRoleURI());
                IXbrlDocument doc = dts.getDocument(docUri);
                if (doc==null || !(doc instanceof XbrlSchema)) {
                    LogWatch.error("roleType:"+roleURI + ", the schema file not found.");
                    continue;
                }

                if (((XbrlSchema)doc).removeRoleType(rt)) {
                    dts.getRoleTypes().remove(rt);
                    removedRoleURIs.add(rt.getRoleURI());

                    if (genericLinkRS == null) {
                        genericLinkRS = dts.getRelationshipSets(QNameConstants.genericLink);
                    }

                    // 从genericLink里也删除对它的引用
                    for (RelationshipSet rs : genericLinkRS) {
                        rs.purgeOrProhibitTarget(rt);
                        boolean hasRelatioship = rs.getRelationships().size() != 0;
                        // changed becomes true if any generic-link set is left with no
                        // relationships.
                        changed = !hasRelatioship || changed;
                    }
                }

            }
        }

        if (changed) {
            removeUnusedGenericLink();
        }
    }
}
