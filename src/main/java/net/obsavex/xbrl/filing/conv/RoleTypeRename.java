/*
 * Carries one requested role rename: the old URI, the new code and the old definition. It also
 * holds the final and temporary URI and ID and the valid and renamed flags, which
 * CasReorderRoleTypes fills in. Static helpers strip brackets from a code and split a role URI
 * into a RoleCodeInfo. buildTitle rewrites the old definition under a new code using the rules in
 * CasProcessor.
 */
package net.obsavex.xbrl.filing.conv;

import net.obsavex.xbrl.filing.CasProcessor;

import org.apache.commons.lang3.StringUtils;

public class RoleTypeRename {
    private String oldUri;
    private String newCode;
    private String oldDefinition;
    private boolean valid;
    private String message;

    String[] tableCodes;
    String[] presentationCodes;
    String[] abstractCodes;

    String newUri;
    String newId;
    String tempUri; // 临时 newUri
    String tempId; // 临时newId
    boolean renamed; // 是否已重命名

    String tableRoleURI;
    String presentationRoleURI;
    String abstractRoleURI;

    String tableTitle;
    String presentationTitle;
    String abstractTitle;

    boolean codesAssigned;
    int renameFlags;

    /**
     * True only when every bit of flag is set in renameFlags; a flag of 0 is always true.
     */
    boolean hasFlag(int flag) {
        if ((renameFlags & flag) == flag) {
            return true;
        }
        return false;
    }

    /**
     * Counts as not renamed when the old URI equals tableRoleURI, presentationRoleURI or abstractRoleURI. A null oldUri
     * throws.
     */
    boolean isRenamed() {
        if (oldUri.equals(tableRoleURI) ||//
                oldUri.equals(presentationRoleURI) ||//
                oldUri.equals(abstractRoleURI)//
                )
            return false;
        return true;
    }

    /**
     * Removes surrounding spaces, one leading '[' and one trailing ']', so " [ 1100 ] " gives
     * "1100"; null gives an empty string.
     */
    static String normalizeCode(String t) {
        if (t == null)
            return "";
        t = t.trim();
        t = StringUtils.removeStart(t, "[");
        t = StringUtils.removeEnd(t, "]");
        return t.trim();
    }

    String buildTitle(int markIndex, String code) {
        // Drops everything up to the first ']', then the markText2 prefix of the first rule that
        // matches. oldDefinition must be non-null.
        String s = oldDefinition.trim();
        int p = s.indexOf("]");
        if (p != -1)
            s = s.substring(p + 1).trim();

        for (CasProcessor.RoleTypeRule r : CasProcessor.rules) {
            if (s.startsWith(r.markText2)) {
                s = s.substring(r.markText2.length()).trim();
                break;
            }
        }

        String tip = "";
        // markIndex 1 to 4 picks that rule's markText, so there must be at least four rules. Any
        // other value leaves the tip empty, so code "210000" with remaining text "Balance" gives
        // "[210000]  - Balance".
        switch (markIndex) {
        case 1:
        case 2:
        case 3:
        case 4:
            tip = CasProcessor.rules[markIndex - 1].markText;
            break;
        }
        return "[" + code + "] " + tip + " - " + s;
    }

    static RoleCodeInfo parseRoleURI(String s) {
        String nsPrefix = s;
        String nsMark = "";
        String nsUri = "http://xbrl.mof.gov.cn/role/cas/";
        // Only under the fixed CAS role namespace is the text before the first '_' read as a
        // group. Any group other than "cas" becomes codePrefix with a '/' added.
        if (nsPrefix.startsWith(nsUri)) {
            nsPrefix = nsPrefix.substring(nsUri.length());
            int p1 = nsPrefix.indexOf("_");
            if (p1 != -1) {
                String group = nsPrefix.substring(0, p1);
                if (!group.equals("cas"))
                    nsMark = group + "/";
            }
        }

        String lastCode = null;
        String prevCode = null;

        // For "p/x-110000-01", lastCode is "01" and prevCode is "110000", giving firstCode
        // "110000" and secondCode "01". For "p/x-110000", prevCode "x" is not six characters long,
        // so firstCode is "110000" alone.
        int p1 = Math.max(s.lastIndexOf('/'), s.lastIndexOf('-'));
        if (p1 != -1) {
            lastCode = s.substring(p1 + 1);
            s = s.substring(0, p1);
        }
        p1 = Math.max(s.lastIndexOf('/'), s.lastIndexOf('-'));
        if (p1 != -1) {
            prevCode = s.substring(p1 + 1);
        }
        if (prevCode != null) {
            if (prevCode.length() != 6)
                prevCode = null;
        }

        // extraCode and inEntryNamespace are left unset, so patternType here is at most 2. It is 0
        // when the URI has no '/' or '-'.
        RoleCodeInfo info = new RoleCodeInfo();
        info.firstCode = prevCode == null ? lastCode : prevCode;
        info.secondCode = prevCode == null ? null : lastCode;
        info.codePrefix = nsMark;
        return info;
    }

    public String getOldURI() {
        return oldUri;
    }

    public void setOldURI(String oldURI) {
        this.oldUri = oldURI;
    }

    public String getNewCode() {
        return newCode;
    }

    public void setNewCode(String newCode) {
        this.newCode = newCode;
    }

    public String getOldDefinition() {
        return oldDefinition;
    }

    public void setOldDefinition(String oldDefinition) {
        this.oldDefinition = oldDefinition;
    }

    public boolean isValid() {
        return valid;
    }

    public void setValid(boolean valid) {
        this.valid = valid;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

}
