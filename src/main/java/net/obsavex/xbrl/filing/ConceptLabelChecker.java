/*
 * Flags numeric concepts whose labels look like duplicates of other concepts' labels, and reports
 * each finding through the processor's sendMessage. checkLabels is the entry point. For each
 * non-abstract numeric concept it sends labels containing 其他 to checkUnmatchedLabel, and labels
 * containing 盈利/亏损 or 增加/减少 to checkSiblingConcepts; afterwards it runs checkConceptHierarchy over
 * the concept map. The package-visible fields conceptMap, roleTypes, relationshipSets and
 * taxonomySet are read by these checks and must be assigned before checkLabels is called. Labels
 * are compared by cosine similarity, and the concept sets of base presentation roles are cached
 * across calls.
 */
package net.obsavex.xbrl.filing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.Relationship;
import net.obsavex.xbrl.core.RelationshipSet;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.filing.utils.CosineSimilarAlgorithm;

import org.apache.commons.lang3.StringUtils;

import system.xml.schema.XmlSchemaElement;

/**
 * 数值项的label检查。
 */
final class ConceptLabelChecker {

    /**
     * Keyword pairs that are removed once from both labels before they are compared; a candidate's
     * base label must also contain at least one word of the pair.
     */
    private static final String[] profitLossKeywords = new String[] { "盈利", "亏损" };
    private static final String[] changeKeywords = new String[] { "增加", "减少" };
    /**
     * Two labels are only compared when each of these words occurs in both labels or in neither;
     * see sameCategory.
     */
    private static final String[] categoryKeywords = new String[] { "应收", "支付", "汇率", "比例", "投资", "经营",
            "关联" };

    /**
     * Supplies filing labels (getLabel), base taxonomy labels (getBaseLabel), XcType values and
     * role names, and receives every message.
     */
    private final CasProcessor processor;
    Map<java.lang.String, Object> valueMap;
    Map<java.lang.String, XbrlConcept> conceptMap;
    /**
     * Maps a filing role URI to its redefinition, whose baseRoleUri names the base presentation
     * role searched for candidates; when this map is null, the keyword checks in checkLabels are
     * skipped for every concept.
     */
    Map<String, CasRedefineRoleType> roleTypes;
    /**
     * Relationship sets used twice: their membership decides which role redefinitions apply to a
     * concept, and their parent links feed the ancestor walk in checkConceptHierarchy.
     */
    Collection<RelationshipSet> relationshipSets;
    TaxonomySet taxonomySet;

    /**
     * 
     * @param processor
     *            push消息
     */
    ConceptLabelChecker(CasProcessor processor) {
        this.processor = processor;
    }

    /**
     * Returns false as soon as one category keyword appears in only one label; for example 应收账款
     * against 应付账款 gives false, because 应收 occurs only in the first.
     */
    private boolean sameCategory(String label1, String label2) {
        boolean same = true;
        for (String s : categoryKeywords) {
            if (label1.contains(s) != label2.contains(s)) {
                same = false;
                break;
            }
        }
        return same;
    }

    void checkLabels() {
        // Without role redefinitions there is no base role to search, so the keyword checks below
        // are skipped, but checkConceptHierarchy still runs.
        boolean hasRoleTypes = (roleTypes != null);
        for (Map.Entry<String, XbrlConcept> entry : conceptMap.entrySet()) {
            XbrlConcept concept = entry.getValue();
            if (concept.isAbstract() || !hasRoleTypes || !concept.isNumeric())
                continue;
            String label = processor.getLabel(entry.getValue());
            if (label == null)
                continue;
            // A label containing 其他 gets only the single-word check, even when it also holds one
            // of the pair keywords.
            if (label.contains("其他")) {
                checkUnmatchedLabel(concept, label, "其他");
                continue;
            }
            if (label.contains("亏损") || label.contains("盈利")) {
                // The threshold depends on the keyword pair: 0.75 for profit/loss labels and 0.88
                // for increase/decrease labels, applied to the cosine similarity of the stripped
                // labels.
                checkSiblingConcepts(concept, label, profitLossKeywords, "16.8.1", 0.75);
            } else if (label.contains("增加") || label.contains("减少")) {
                checkSiblingConcepts(concept, label, changeKeywords, "16.8.2", 0.88);
            }
        }
        checkConceptHierarchy();
    }

    /**
     * Scratch list shared by both keyword checks. Each check clears it on entry and after
     * reporting. Its contains test stops a candidate from being added twice when several
     * relationship sets lead to the same base role.
     */
    private List<XbrlConcept> matchedConcepts = new ArrayList<XbrlConcept>();
    /**
     * Concepts of each base presentation relationship set, filled lazily and kept for the life of
     * this checker.
     */
    private Map<RelationshipSet, Set<XbrlConcept>> conceptsByRelationshipSet = new HashMap<RelationshipSet, Set<XbrlConcept>>();

    private Set<XbrlConcept> getCachedConcepts(RelationshipSet rs) {
        Set<XbrlConcept> concepts = conceptsByRelationshipSet.get(rs);
        if (concepts != null) {
            return concepts;
        }
        // The initial capacity is 1.6 times the relationship count; for example, 100 relationships
        // give a capacity of 160.
        concepts = new HashSet<XbrlConcept>(
                (int) (1.6 * rs.getRelationships().size()));
        rs.getAllConcepts(concepts);
        conceptsByRelationshipSet.put(rs, concepts);
        return concepts;
    }

    private void checkSiblingConcepts(XbrlConcept concept, String label, String[] keywords, String message,
            double threshold) {
        matchedConcepts.clear();
        String label2 = label;
        for (String s : keywords) {
            label2 = StringUtils.replaceOnce(label2, s, "");
        }
        // label2是将各关键词各去掉一次后剩下的文本
        for (RelationshipSet rs : relationshipSets) {
            if (!rs.contains(concept)) {
                continue;
            }
            CasRedefineRoleType roleType = roleTypes.get(rs.getRoleURI());
            if (roleType == null || roleType.baseRoleUri == null) {
                continue;
            }
            RelationshipSet rs2 = taxonomySet.getPresentationRelationships(roleType.baseRoleUri);
            if (rs2 != null) {
                Set<XbrlConcept> concepts = getCachedConcepts(rs2);
                for (XbrlConcept c : concepts) {
                    // Candidates must be numeric and non-abstract, like the concept being checked.
                    if (!c.isNumeric() || c.isAbstract() || matchedConcepts.contains(c)) {
                        continue;
                    }
                    String label3 = processor.getBaseLabel(c);
                    if (label3 == null) {
                        continue;
                    }
                    // Set to true as soon as one keyword occurs in the candidate's base label; a
                    // candidate with none of the keywords is skipped.
                    boolean allContain = false;
                    for (String s : keywords) {
                        if (label3.contains(s)) {
                            allContain = true;
                            break;
                        }
                    }
                    if (!allContain) {
                        continue;
                    }
                    // Each keyword is also removed once from the candidate's base label, and its
                    // cosine similarity to label2 must reach the threshold; at 0.88, a similarity
                    // of 0.9 matches and 0.85 does not.
                    if (sameCategory(label, label3) && isSimilarAfterRemoving(label2, label3, keywords, threshold)) {
                        matchedConcepts.add(c);
                    }
                }
            }
        }
        if (matchedConcepts.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (XbrlConcept c : matchedConcepts) {
                if (sb.length() != 0) {
                    sb.append("、");
                }
                // Matches are joined with 、 as "prefixedName - baseLabel" and sent under the given
                // message code, together with the concept's name and filing label.
                sb.append(c.getPrefixedName()).append(" - ");
                sb.append(processor.getBaseLabel(c));
            }
            matchedConcepts.clear();
            processor.sendMessage(message, concept.getPrefixedName(), processor.getLabel(concept), sb.toString());
        }
    }

    /**
     * Removes word once from the candidate label label2 and tests its cosine similarity to label1
     * against threshold; the caller passes label1 already stripped of the same word.
     */
    private boolean isSimilarExcluding(String label1, String label2, String word, double threshold) {
        label2 = StringUtils.replaceOnce(label2, word, "");
        double similarity = CosineSimilarAlgorithm.getSimilarity(label2, label1);
        if (similarity >= threshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Works like isSimilarExcluding, but removes each word in the array once from label2 in turn
     * before comparing.
     */
    private boolean isSimilarAfterRemoving(String label1, String label2, String[] word, double threshold) {
        String result = label2;
        for (String s : word) {
            result = StringUtils.replaceOnce(result, s, "");
        }
        double similarity = CosineSimilarAlgorithm.getSimilarity(result, label1);
        if (similarity >= threshold) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * 在报表项各祖先节点的子节点中查找标签相同或相似的报表项，找到时给出消息提示
     */
    private void checkConceptHierarchy() {
        // The sets in rsList are used to find ancestors; the taxonomy's presentation sets are then
        // searched for children of those ancestors.
        List<RelationshipSet> rsList = new ArrayList<>(relationshipSets);
        if (taxonomySet == null)
            return;
        List<RelationshipSet> presentationRelationships = new ArrayList<>(taxonomySet.getPresentationRelationships());
        HashSet<XbrlConcept> parents = new HashSet<XbrlConcept>();
        HashSet<Relationship> rels = new HashSet<Relationship>();
        // These four sets are allocated once and cleared for each concept: parents and rels before
        // the ancestor walk, visited and matches before the child search.
        HashSet<XbrlConcept> visited = new HashSet<XbrlConcept>();
        HashSet<XbrlConcept> matches = new HashSet<XbrlConcept>();
        int rsCount = rsList.size();
        for (XmlSchemaElement se : conceptMap.values()) {
            if (!(se instanceof XbrlConcept)) {
                continue;
            }
            XbrlConcept concept = (XbrlConcept) se;
            if (concept.isAbstract())
                continue;
            String label = processor.getLabel(concept);
            if (label == null)
                continue;
            parents.clear();
            rels.clear();
            for (int i = 0; i < rsCount; i++) {
                RelationshipSet rs = rsList.get(i);
                // Direct parents are gathered from every relationship set, and collectParents then
                // climbs further; the relationships are recorded in rels so the climb does not
                // take them again.
                Collection<Relationship> relList = rs.getParents(concept);
                for (Relationship r : relList) {
                    rels.add(r);
                    XbrlConcept c = r.fromConcept();
                    if (c == null) {
                        continue;
                    }
                    parents.add(c);
                    collectParents(rs, c, parents, rels);
                }
            }
            visited.clear();
            matches.clear();
            // The concept's XcType is passed so that only children of the same type are compared.
            collectSimilarChildren(concept, processor.getXcType(concept), label, presentationRelationships, parents,
                    visited, matches);
            if (matches.size() > 0) {
                int index = 0;
                StringBuilder sb = new StringBuilder();
                for (XbrlConcept c : matches) {
                    if (sb.length() != 0) {
                        sb.append("; ");
                    }
                    index++;
                    // Matches are listed as "1:baseLabel[prefixedName]; 2:..." in the hash set's
                    // iteration order, so the numbering follows no fixed order.
                    sb.append(index).append(":").append(processor.getBaseLabel(c)).append("[")
                            .append(c.getPrefixedName()).append("]");
                }
                processor.sendMessage("16.1.1", concept.getPrefixedName(), label, sb.toString());
                sb.setLength(0);
            }
        }
    }

    /**
     * Reports other numeric concepts in the base presentation roles whose labels, with word
     * removed once from each, reach a cosine similarity of 0.9; both labels must contain word and
     * pass sameCategory.
     */
    private void checkUnmatchedLabel(XbrlConcept concept, String label, String word) {
        matchedConcepts.clear();
        String label2 = StringUtils.replaceOnce(label, word, "");
        String lastRoleUri = null;
        for (RelationshipSet rs : relationshipSets) {
            if (!rs.contains(concept)) {
                continue;
            }
            CasRedefineRoleType roleType = roleTypes.get(rs.getRoleURI());
            if (roleType == null || roleType.baseRoleUri == null) {
                continue;
            }
            RelationshipSet rs2 = taxonomySet.getPresentationRelationships(roleType.baseRoleUri);
            if (rs2 != null) {
                Set<XbrlConcept> concepts = getCachedConcepts(rs2);
                for (XbrlConcept c : concepts) {
                    if (!c.isNumeric() || c.isAbstract() || matchedConcepts.contains(c)) {
                        continue;
                    }
                    String label3 = processor.getBaseLabel(c);
                    if (label3 == null || !label3.contains(word)) {
                        continue;
                    }
                    if (!sameCategory(label, label3)) {
                        continue;
                    }
                    if (isSimilarExcluding(label2, label3, word, 0.9)) {
                        matchedConcepts.add(c);
                        // Only the role URI of the first match is kept, and its role name is
                        // appended to the 16.9.1 message.
                        if (lastRoleUri == null) {
                            lastRoleUri = roleType.roleType.getRoleURI();
                        }
                    }
                }
            }
        }
        if (matchedConcepts.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (XbrlConcept c : matchedConcepts) {
                if (sb.length() != 0) {
                    sb.append("、");
                }
                sb.append(c.getPrefixedName()).append(" - ");
                sb.append(processor.getBaseLabel(c));
            }
            matchedConcepts.clear();
            processor.sendMessage("16.9.1", concept.getPrefixedName(), processor.getLabel(concept), sb.toString(),
                    processor.getRoleName(lastRoleUri));
        }
    }

    /**
     * Walks parent relationships upward depth first and adds every reachable fromConcept to
     * result; rels records the relationships already taken, so a cycle in the parent links ends
     * the recursion instead of repeating.
     */
    private void collectParents(RelationshipSet rs, XbrlConcept parent, HashSet<XbrlConcept> result,
            HashSet<Relationship> rels) {
        Collection<Relationship> relList = rs.getParents(parent);
        for (Relationship r : relList) {
            if (rels.contains(r))
                continue;
            rels.add(r);
            XbrlConcept c = r.fromConcept();
            if (c == null) {
                continue;
            }
            result.add(c);
            collectParents(rs, c, result, rels);
        }
    }

    /**
     * For every presentation set and every ancestor, examines each child except the concept
     * itself; visited ensures each child is examined only once per concept, even when it sits
     * under several ancestors or sets.
     */
    private void collectSimilarChildren(XbrlConcept that, CasProcessor.XcType xcType, String label,
            List<RelationshipSet> presentationRelationships, HashSet<XbrlConcept> parents, HashSet<XbrlConcept> visited,
            HashSet<XbrlConcept> matches) {
        int count = presentationRelationships.size();
        for (int i = 0; i < count; i++) {
            RelationshipSet rs2 = presentationRelationships.get(i);
            for (Iterator<XbrlConcept> iterator = parents.iterator(); iterator.hasNext();) {
                XbrlConcept c3 = iterator.next();
                List<Relationship> children = rs2.getChildren(c3);
                for (Relationship rel2 : children) {
                    XbrlConcept c2 = rel2.toConcept();
                    if (c2 != null && c2 != that && !matches.contains(c2) && !visited.contains(c2)) {
                        visited.add(c2);
                        String label2 = processor.getBaseLabel(c2);
                        if (label2 == null) {
                            continue;
                        }
                        if (xcType != processor.getXcType(c2)) {
                            continue;
                        }
                        // An identical base label matches at once; any other label must pass every
                        // similarity filter below.
                        if (label2.equals(label)) {
                            matches.add(c2);
                        } else {
                            // An exception from any similarity call is caught below, which leaves
                            // this candidate unmatched and lets the loop continue.
                            try {
                                // Both the plain cosine similarity and the result of
                                // isSimilarRemovePrefix must exceed 0.79.
                                double similarity = CosineSimilarAlgorithm.getSimilarity(label, label2);
                                if (similarity > 0.79) {
                                    if (CosineSimilarAlgorithm.isSimilarRemovePrefix(label, label2, 0.79)) {
                                        // Relative length difference. A 10-character label against
                                        // a 4-character candidate gives 0.6 and is skipped; a
                                        // candidate longer than the label gives a negative value
                                        // and passes.
                                        double d = (double) (label.length() - label2.length()) / label.length();
                                        if (d > 0.5) {
                                            continue;
                                        }
                                        int sameCount = 0;
                                        // Counts the characters of label, repeats included, that
                                        // occur anywhere in label2; more than half must be found,
                                        // so a 6-character label needs at least 4.
                                        for (int j = 0; j < label.length(); j++) {
                                            char ch = label.charAt(j);
                                            if (label2.indexOf(ch) != -1) {
                                                sameCount++;
                                            }
                                        }
                                        if (sameCount > label.length() / 2d) {
                                            // 修饰词须一致
                                            if (label.contains("其他") != label2.contains("其他")) {
                                                continue;
                                            }
                                            if (label.contains("补充") != label2.contains("补充")) {
                                                continue;
                                            }
                                            if (label.contains("比例") != label2.contains("比例")) {
                                                continue;
                                            }
                                            if (label.contains("直接") != label2.contains("直接")) {
                                                continue;
                                            }
                                            if (label.contains("间接") != label2.contains("间接")) {
                                                continue;
                                            }
                                            if (label.contains("经营") != label2.contains("经营")) {
                                                continue;
                                            }
                                            if (label.contains("主营") != label2.contains("主营")) {
                                                continue;
                                            }
                                            matches.add(c2);
                                        }
                                    }
                                }
                            } catch (Exception ex) {
                            }
                        }
                    }
                }
            }
        }
    }
}
