package net.obsavex.xbrl.filing.conv;

import org.apache.commons.lang3.StringUtils;

class RoleCodeInfo {
    String code; // 主要代码部分
    String subCode; // 次要代码部分（6位时）
    String extraCode; // 第三部分
    String nsMark;// 前缀(namespace)

    boolean flag;

    /**
     * Counts up to the highest non-empty level, so extraCode alone still gives 3.
     */
    int getPartCount() {
        if (!StringUtils.isEmpty(extraCode))
            return 3;
        if (!StringUtils.isEmpty(subCode))
            return 2;
        if (!StringUtils.isEmpty(code))
            return 1;
        return 0;
    }

}
