/*
 * Renames taxonomy role types to new codes in two hops through a temporary code, so a final URI or
 * ID still held by another role in the batch is freed before it is reused. reorder works out each
 * entry's final and temporary URI and ID in two passes. On any duplicate it stops with an empty
 * result and sets errorMessage. Only then does it call the cleaner, first to rename old to
 * temporary and then temporary to final. The result maps old URI to new URI.
 */
package net.obsavex.xbrl.filing.conv;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.cleaner.CasCleaner;
import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.RoleTypeCollection;
import net.obsavex.xbrl.core.TaxonomySet;

import org.apache.commons.lang3.StringUtils;

public class CasReorderRoleTypes {
    private TaxonomySet taxonomy;
    private CasCleaner cleaner;
    private String errorMessage;

    public CasReorderRoleTypes(CasCleaner cleaner, TaxonomySet dts) {
        this.cleaner = cleaner;
        this.taxonomy = dts;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Entries with an empty old URI or new code, no '-' or '/', or no matching role type stay
     * invalid, and every later pass skips them.
     */
    public Map<String, String> reorder(List<RoleTypeRename> roleTypes) {
        Map<String, String> result = new HashMap<String, String>();
        RoleTypeCollection roleTypeCollection = taxonomy.getRoleTypes();
        // 校验新的角色代码是否有效（URI和ID是否唯一）
        // 重新编码
        Map<String, RoleTypeRename> codes = new HashMap<String, RoleTypeRename>();
        Map<String, RoleTypeRename> uris = new HashMap<String, RoleTypeRename>();
        for (RoleTypeRename rename : roleTypes) {
            rename.setValid(false);
            String oldURI = rename.getOldURI();
            String newCode = rename.getNewCode();
            if (StringUtils.isEmpty(oldURI) || StringUtils.isEmpty(newCode))
                continue;
            // The code is the text after the last '-' or '/'. For old URI "a/b-110000" and new
            // code "210000", oldCode is "110000" and newURI is "a/b-210000".
            int p = Math.max(oldURI.lastIndexOf('-'), oldURI.lastIndexOf('/'));
            if (p == -1)
                continue;
            String oldCode = oldURI.substring(p + 1);
            String newURI = oldURI.substring(0, p + 1) + newCode;
            RoleType roleType = roleTypeCollection.getSingle(oldURI);
            if (roleType == null)
                continue;
            String newId = null;
            String oldId = roleType.getId();
            // An ID that contains the old code keeps its shape, so "RT_110000" becomes
            // "RT_210000". Any other ID is rebuilt from the new code alone.
            if (oldId.contains(oldCode)) {
                newId = StringUtils.replace(oldId, oldCode, newCode);
            } else {
                newId = "RT_" + newCode;
            }
            rename.newUri = newURI;
            rename.newId = newId;

            // This return happens before any renameRoleURI call, so nothing in the taxonomy has
            // changed yet.
            if (codes.containsKey(newId)) {
                errorMessage = "新角色ID重复：" + newId;
                return result;
            }
            if (uris.containsKey(newURI)) {
                errorMessage = "新角色URI重复：" + newURI;
                return result;
            }
            rename.setValid(true);
            codes.put(newId, rename);
            uris.put(newURI, rename);
        }
        // The maps are emptied so the second pass checks temporary values only against each other.
        codes.clear();
        uris.clear();

        // 重新编码：第二次处理，生成临时的新code
        for (RoleTypeRename rename : roleTypes) {
            if (!rename.isValid())
                continue;
            // Only entries valid after the first pass get here, so newCode is non-empty and
            // charAt(0) is safe.
            rename.setValid(false);
            String oldURI = rename.getOldURI();
            String newCode = rename.getNewCode();
            // The leading digit becomes a letter, '1' to 'A' and '2' to 'B', so "210000" gives the
            // temporary code "B10000".
            newCode = (char) (('A' + (newCode.charAt(0) - '1'))) + newCode.substring(1);
            int p = Math.max(oldURI.lastIndexOf('-'), oldURI.lastIndexOf('/'));
            if (p == -1)
                continue;
            String oldCode = oldURI.substring(p + 1);
            String newURI = oldURI.substring(0, p + 1) + newCode;
            RoleType roleType = roleTypeCollection.getSingle(oldURI);
            if (roleType == null)
                continue;
            String newId = null;
            String oldId = roleType.getId();
            if (oldId.contains(oldCode)) {
                newId = StringUtils.replace(oldId, oldCode, newCode);
            } else {
                newId = "RT_" + newCode;
            }
            rename.tempUri = newURI;
            rename.tempId = newId;

            if (codes.containsKey(newId)) {
                errorMessage = "新(临时)角色ID重复：" + newId;
                return result;
            }
            if (uris.containsKey(newURI)) {
                errorMessage = "新(临时)角色URI重复：" + newURI;
                return result;
            }
            rename.setValid(true);
            codes.put(newId, rename);
            uris.put(newURI, rename);
        }

        // 先修改到临时编码
        for (RoleTypeRename rename : roleTypes) {
            if (!rename.isValid())
                continue;
            // renamed records whether the first hop succeeded, and only those entries go on to the
            // second hop.
            rename.renamed = cleaner.renameRoleURI(rename.getOldURI(), rename.tempUri, rename.tempId);
        }

        // 再修改到目标编码
        for (RoleTypeRename rename : roleTypes) {
            if (!rename.isValid() || !rename.renamed)
                continue;
            if (cleaner.renameRoleURI(rename.tempUri, rename.newUri, rename.newId))
                result.put(rename.getOldURI(), rename.newUri);
        }

        return result;
    }
}
