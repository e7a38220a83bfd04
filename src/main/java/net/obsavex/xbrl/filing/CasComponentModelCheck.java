/*
 * For each redefined presentation role, checks whether every abstract concept heads a dimensional
 * or a non-dimensional subtree, and compares that with the same concept in the base taxonomy set,
 * reporting error 13.1 through the owning processor when they differ. checkRedefineRoles keeps
 * entries that have a base role URI. checkRedefineRole picks the role and base relationship sets.
 * checkAbstractConcept walks abstract roots and their abstract, non-hypercube descendants, asking
 * resolveModel for both sides. A subtree counts as dimensional only when a child relationship with
 * isOptional() true leads to a hypercube holding a dimension other than the
 * consolidated/individual axis.
 */
package net.obsavex.xbrl.filing;

import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;

/** 检查重定义披露模块的模型（维度/非维度）是否与基础分类标准中对应披露模块的模型一致（错误码 13.1）。 */
final class CasComponentModelCheck {
    private final CasProcessor processor;
    private final TaxonomySet baseDts;
    private final TaxonomySet dts;
    private final QName axisQName;
    private final XbrlConcept axisConcept;

    /**
     * None means no verdict could be reached, and the comparison is skipped. toString supplies the
     * caption placed in the 13.1 message.
     */
    static enum Model {
        None(""), Dimensional("维度"), None_Dimesional("非维度");

        Model(String caption) {
            text = caption;
        }

        private String text;

        @Override
        public String toString() {
            return text;
        }
    }

    CasComponentModelCheck(CasProcessor owner, TaxonomySet baseDts) {
        processor = owner;
        dts = owner.dts;
        this.baseDts = baseDts;
        // If the filing DTS lacks this concept, both axis fields stay null and resolveModel
        // excludes no dimension.
        axisConcept = dts.getConcept("cas:ConsolidatedAndIndividualFinancialStatementAxis");
        if (axisConcept != null)
            axisQName = axisConcept.getQName();
        else
            axisQName = null;
    }

    void checkRedefineRoles(Map<String, CasRedefineRoleType> redefineRoleMaps) {
        // Without a base taxonomy set there is nothing to compare against.
        if (redefineRoleMaps == null || baseDts == null)
            return;
        for (final CasRedefineRoleType rt : redefineRoleMaps.values()) {
            if (StringUtils.isEmpty(rt.baseRoleUri))
                continue;
            checkRedefineRole(rt);
        }
    }

    private void checkRedefineRole(CasRedefineRoleType rt) {
        // Despite its name, baseRole holds the redefining role's own URI. The base side uses
        // rt.baseRoleUri.
        String baseRole = rt.roleType.getRoleURI();
        // Only roles whose URI ends with the character 4 are checked.
        if (!baseRole.endsWith("4"))
            return;
        RelationshipSet rel = dts.getPresentationRelationships(baseRole);
        RelationshipSet baseRel = baseDts.getPresentationRelationships(rt.baseRoleUri);
        if (rel == null || baseRel == null)
            return;

        for (Object root0 : rel.getRootNodes()) {
            // Root nodes that are not concepts are skipped.
            XbrlConcept root = (root0 instanceof XbrlConcept) ? (XbrlConcept) root0 : null;
            if (root != null && root.isAbstract()) {
                checkAbstractConcept(root, rel, baseRel, 0);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void checkAbstractConcept(XbrlConcept root, RelationshipSet rel, RelationshipSet baseRel, int level) {
        // Bounds the recursion at levels 0 to 20, so deeper concepts are not compared and a cycle
        // in the relationships cannot recurse forever.
        if (level > 20)
            return;
        Model model = resolveModel(root, rel, false); // 当前披露模块的模型
        Model baseModel = resolveModel(root, baseRel, true); // 产品规范中的披露模块的模型
        // A None verdict on either side suppresses the message, but the children below are still
        // visited.
        if (baseModel == Model.None || model == Model.None)
            ;
        else {
            if (baseModel != model) {
                String info = processor.getConceptLabel(root).replace("[abstract]", "").trim();
                processor.sendMessage("13.1", info, model.toString(), processor.getRoleCaption(rel.getRoleURI()));
            }
        }

        for (Relationship rx : rel.getChildren(root)) {
            XbrlConcept child = rx.toConcept();
            // Hypercubes are abstract too, but they belong to the model test rather than being
            // checked as modules.
            if (child != null && child.isAbstract() && !child.isHypercube()) {
                checkAbstractConcept(child, rel, baseRel, level + 1);
            }
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private Model resolveModel(XbrlConcept root, RelationshipSet rel, boolean useBase) {
        Model m = Model.None;
        // If the concept is absent from the base relationship set, the base DTS's concept with the
        // same QName is used instead. If there is none, the verdict is None.
        if (useBase && !rel.contains(root)) {
            // baseRole没有该元素关系树，可能认为披露模块移动删除了
            root = baseDts.getConcept(root.getQName());
            if (root == null)
                return m;
        }
        if (!rel.containValidTarget(root))
            return m;
        // Once the root has valid targets, the subtree defaults to non-dimensional until a
        // qualifying hypercube is found.
        m = Model.None_Dimesional;
        for (Relationship rt : rel.getChildren(root)) {
            if (!rt.isOptional())
                continue;
            // 使用可选关系线抽象元素找超立方体
            XbrlConcept hc = rt.toConcept();
            if (hc == null || !hc.isHypercube())
                continue;
            boolean hasOtherDim = false;
            for (Relationship r : rel.getChildren(hc)) {
                XbrlConcept dim = r.toConcept();
                if (dim == null || !dim.isDimension())
                    continue;
                // Example: a hypercube whose only dimension is the axis leaves the model
                // non-dimensional. Adding any other dimension makes it Dimensional.
                if (this.axisConcept == dim || dim.getQName().equals(this.axisQName))
                    continue;
                hasOtherDim = true;
                break;
            }
            if (hasOtherDim) {
                m = Model.Dimensional;
                break;
            }
        }
        return m;
    }
}
