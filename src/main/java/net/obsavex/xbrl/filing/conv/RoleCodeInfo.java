/*
 * Holds the code parts taken from a role URI. patternType reports the most specific non-empty
 * part: 3 for extraCode, down to 1 for firstCode, or 0 when all are empty.
 */
package net.obsavex.xbrl.filing.conv;

import org.apache.commons.lang3.StringUtils;

class RoleCodeInfo {
    String firstCode; // 主要代码部分
    String secondCode; // 次要代码部分（6位时）
    String extraCode; // 第三部分
    String codePrefix;// 前缀(namespace)

    boolean inEntryNamespace;

    int patternType() {
        if (!StringUtils.isEmpty(extraCode))
            return 3;
        if (!StringUtils.isEmpty(secondCode))
            return 2;
        if (!StringUtils.isEmpty(firstCode))
            return 1;
        return 0;
    }

}
