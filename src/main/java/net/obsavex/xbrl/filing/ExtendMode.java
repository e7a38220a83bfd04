/*
 * Names how a filing extends its taxonomy, with lowercase text used for parsing and printing. The
 * two predicates group the modes: Redefine for redefinition, and Reuse or ReuseAll for reuse.
 */
package net.obsavex.xbrl.filing;

import org.apache.commons.lang3.StringUtils;

public enum ExtendMode {
    None(""), Reuse("reuse"), Redefine("redefine"), ReuseAll("reuseAll"), Manual("manual");
    private String value;

    ExtendMode(String s) {
        this.value = s;
    }

    public boolean isRedefineMode() {
        if (this == ExtendMode.Redefine)
            return true;
        return false;
    }

    public boolean isReuseMode() {
        if (this == ExtendMode.ReuseAll || this == ExtendMode.Reuse)
            return true;
        return false;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Matching ignores case. Note that empty or null input yields Reuse while unrecognised text
     * yields None, for example REUSEALL gives ReuseAll and foo gives None.
     */
    public static final ExtendMode tryParse(String s) {
        if (StringUtils.isEmpty(s))
            return ExtendMode.Reuse;

        if ("reuse".equalsIgnoreCase(s))
            return Reuse;
        else if ("redefine".equalsIgnoreCase(s))
            return Redefine;
        else if ("reuseAll".equalsIgnoreCase(s))
            return ReuseAll;
        else if ("manual".equalsIgnoreCase(s))
            return Manual;

        return None;
    }

}
