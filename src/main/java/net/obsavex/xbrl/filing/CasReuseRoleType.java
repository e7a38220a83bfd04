/*
 * Parses a reusable role's URI into domain, optional industry code, one code and an optional
 * suffix, and records validity. URIs beginning with one fixed host prefix take a separate path.
 * That path only extracts the trailing code and sets mofFormat. All other URIs are split on
 * slashes, where four segments mean version 2012 and five mean 2013. Parsing runs in the
 * constructor, and the getters return the stored results.
 */
package net.obsavex.xbrl.filing;

import net.obsavex.xbrl.core.RoleType;

import org.apache.commons.lang3.StringUtils;

/**
 * 可复用披露模块命名
 *
 */
public class CasReuseRoleType {
    final RoleType roleType;
    private String roleUri;

    private String domain;
    private String industry;
    private String code1;
    private String codeSuffix;
    private boolean valid;
    private boolean suffixValid;

    private boolean mofFormat;
    /**
     * 2012 or 2013 after a successful segment parse. It stays 0 on the prefix path and when
     * parsing fails.
     */
    private int version;
    private int codeCount;

    boolean isMofFormat() {
        return mofFormat;
    }

    boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9')
                return false;
        }
        return true;
    }

    public int getVersion() {
        return version;
    }

    public boolean isSuffixValid() {
        return suffixValid;
    }

    public boolean isValid() {
        return valid;
    }

    public CasReuseRoleType(RoleType roleType) {
        super();
        this.roleType = roleType;
        this.parseRoleUri();
    }

    public String getDomain() {
        return domain;
    }

    public String getIndustry() {
        return industry;
    }

    public String getCode1() {
        return code1;
    }

    public String getCodeSuffix() {
        return codeSuffix;
    }

    public int getCodeCount() {
        return codeCount;
    }

    /**
     * The code is the text after the last slash or hyphen, whichever comes later. Unlike the
     * segment path, code1 keeps all seven characters when a suffix is taken. Example: ending
     * -101000a gives code1 101000a and suffix a. Domain stays null and codeCount stays 0.
     */
    private void parseCodeFromUri() {
        String uri = this.roleType.getRoleURI();
        int n = Math.max(uri.lastIndexOf('/'), uri.lastIndexOf('-'));
        if (n != -1) {
            this.code1 = uri.substring(n + 1);
            if (this.code1.length() == 7) {
                this.codeSuffix = this.code1.substring(6);
            }
            // valid is still true at this point, so only the suffix letter decides suffixValid.
            if (this.valid && this.codeSuffix != null) {
                char ch = this.codeSuffix.charAt(0);
                if (ch < 'a' || ch > 'z')
                    this.suffixValid = false;
            }
        } else
            this.valid = false;
    }

    private void parseRoleUri() {
        // 重复使用披露模块命名格式：
        // 2012：
        // (http://[address]/role/cas/[id1])
        // 2013
        // (http://[address]/role/cas/[industryCode]/[id1])
        this.suffixValid = true;
        this.roleUri = this.roleType.getRoleURI();
        this.mofFormat = false;
        this.valid = true;
        // Matching URIs skip the segment rules entirely.
        if (this.roleUri.startsWith("http://xbrl.mof.gov.cn")) {
            this.mofFormat = true;
            this.parseCodeFromUri();
            return;
        }

        this.roleUri = this.roleType.getRoleURI();
        if (this.roleUri.startsWith("http://"))
            this.roleUri = this.roleUri.substring("http://".length());

        String[] arr = StringUtils.split(this.roleUri, '/');
        // Fewer than four segments cannot hold the domain, the role and cas segments, and a code.
        if (arr.length < 4) {
            this.valid = false;
            return;
        }

        this.domain = arr[0];
        if (!arr[1].equals("role") || !arr[2].equals("cas")) {
            this.valid = false;
            return;
        }

        // 4 segments is the form without industry code (version 2012), 5 includes it (version 2013).
        if (arr.length == 4) {
            this.code1 = arr[3];
            // Example: 1010001a is eight characters and is kept whole, while 1010001 becomes
            // 101000 plus suffix 1.
            if (this.code1.length() == 7) {
                this.codeSuffix = this.code1.substring(6);
                this.code1 = this.code1.substring(0, 6);
            }
            this.codeCount = 1;
            this.version = 2012;
        } else if (arr.length == 5) {
            this.industry = arr[3];
            this.code1 = arr[4];

            if (this.code1.length() == 7) {
                this.codeSuffix = this.code1.substring(6);
                this.code1 = this.code1.substring(0, 6);
            }
            this.codeCount = 1;
            this.version = 2013;
        } else {
            this.valid = false;
        }

        // A suffix outside a to z marks only the suffix invalid, not the whole URI.
        if (this.valid && this.codeSuffix != null) {
            char ch = this.codeSuffix.charAt(0);
            if (ch < 'a' || ch > 'z')
                this.suffixValid = false;
        }
    }
}
