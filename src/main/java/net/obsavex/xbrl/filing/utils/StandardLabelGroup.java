/*
 * Collects the concepts that share one label text in one language. lang and label are the group's
 * identity in equals and hashCode, so a group can key a hash map or set. Concepts are held as a
 * single XbrlConcept or, from the second one on, as an Object array. size and getConceptNames read
 * either form.
 */
package net.obsavex.xbrl.filing.utils;

import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.ArrayUtils;

/**
 * 标签组（语言相同、内容相同）
 */
public class StandardLabelGroup {
    private String lang;
    private String label;
    private Object concepts; // 概念或数组

    public String getLang() {
        return lang;
    }

    public String getLabel() {
        return label;
    }

    private int h;

    @Override
    public int hashCode() {
        // The hash is cached in h, where 0 means not yet computed. set resets it, so a group must
        // not be changed with set while it sits in a hash collection.
        if (h == 0) {
            h = this.label.hashCode() << (4 + this.lang.hashCode()); // 缓存计算结果
        }
        return h;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof StandardLabelGroup) {
            StandardLabelGroup o = (StandardLabelGroup) obj;
            if (label.equals(o.label) && lang.equals(o.lang)) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    public StandardLabelGroup(String langValue, String labelValue) {
        // Nulls become empty strings, so equals and hashCode never meet null.
        this.label = labelValue != null ? labelValue : "";
        this.lang = langValue != null ? langValue : "";
        h = 0;
    }

    public void set(String langValue, String labelValue) {
        this.label = labelValue != null ? labelValue : "";
        this.lang = langValue != null ? langValue : "";
        h = 0;
    }

    /**
     * Duplicates are found by reference, not by equals. Each add past the second copies the array
     * through ArrayUtils.add, so growth costs one copy per concept.
     */
    public void addConcept(XbrlConcept concept) {
        if (concepts == null) {
            concepts = concept;
        } else {
            if (concepts.getClass() == XbrlConcept.class) {
                if (concepts == concept)
                    return; // not add same concept
                concepts = new Object[] { concepts, concept };
            } else {
                Object[] array = (Object[]) concepts;
                for (Object o : array) {
                    if (o == concept)
                        return; // not add same concept
                }
                concepts = ArrayUtils.add(array, concept);
            }
        }
    }

    public int size() {
        if (concepts == null)
            return 0;
        if (concepts instanceof XbrlConcept)
            return 1;
        Object[] array = (Object[]) concepts;
        return array.length;
    }

    public String getConceptNames() {
        if (concepts == null)
            return "";
        if (concepts instanceof XbrlConcept)
            return ((XbrlConcept) concepts).getPrefixedName();
        Object[] array = (Object[]) concepts;
        StringBuilder sb = new StringBuilder();
        for (Object o : array) {
            if (o instanceof XbrlConcept) {
                String name = ((XbrlConcept) o).getPrefixedName();
                if (sb.length() > 0)
                    sb.append(",");
                sb.append(name);
            }
        }
        return sb.toString();
    }
}
