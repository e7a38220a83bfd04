/*
 * Splits a redefined role's URI into domain, optional industry code, two or three codes, an
 * optional one-letter suffix and a naming version, and records whether the URI and suffix are well
 * formed. The constructor parses at once, choosing the 2015 rules when the expected version is
 * V2015 and otherwise the 2012/2013 rules. The getters only expose what the parse stored.
 * baseRoleUri is not set by this class. The model check skips entries where it is empty.
 */
package net.obsavex.xbrl.filing;

import net.obsavex.xbrl.core.RoleType;

import org.apache.commons.lang3.StringUtils;

/** 重定义披露模块命名。 */
public class CasRedefineRoleType {
    final RoleType roleType;

    private String roleUri;
    private String domain;
    private String industry;
    private String code1;
    private String code2;
    private String code3;
    private String codeSuffix;
    private boolean valid;
    private boolean suffixValid;
    /**
     * Set only when the segment count is accepted. It stays null for URIs rejected earlier.
     */
    private RoleVersion version; // 2012, 2013, 2015
    /**
     * 2 for two-code forms, 3 for three-code forms, 0 when parsing stops early.
     */
    private int codeCount; // 2-3 code count;
    String baseRoleUri;
    private final RoleVersion expectedVersion;

    public RoleType getRoleType() {
        return this.roleType;
    }

    public String getCas2013URI() {
        StringBuilder sb = new StringBuilder("http://");
        sb.append(this.domain).append("/role/cas/").append(this.code1).append("/000000/").append(this.code2);
        if (this.codeSuffix != null)
            sb.append(this.codeSuffix);
        return sb.toString();
    }

    /**
     * Returns true for an empty string, since the loop finds no non-digit.
     */
    boolean isDigits(String s) {
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch < '0' || ch > '9')
                return false;
        }
        return true;
    }

    public RoleVersion getVersion() {
        return version;
    }

    public boolean isSuffixValid() {
        return suffixValid;
    }

    public boolean isValid() {
        return valid;
    }

    public CasRedefineRoleType(RoleType roleType, RoleVersion expectedVersion) {
        super();
        this.roleType = roleType;
        this.expectedVersion = expectedVersion;
        // Parsing runs here, so every getter reflects the URI as soon as the object exists.
        this.parseUri();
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

    public String getCode2() {
        return code2;
    }

    public String getCode3() {
        return code3;
    }

    public String getCodeSuffix() {
        return codeSuffix;
    }

    public int getCodeCount() {
        return codeCount;
    }

    private void parseV2015Uri() {
        // Both flags start true and are only cleared by failed checks below.
        this.suffixValid = true;
        this.valid = true;
        this.roleUri = this.roleType.getRoleURI();
        // (http://[address]/role/cas/[id1]/[id2])
        // (http://[address]/role/cas/[industryCode]/[id1]/[id2])

        if (this.roleUri.startsWith("http://"))
            this.roleUri = this.roleUri.substring("http://".length());

        String[] arr = StringUtils.split(this.roleUri, '/');

        // The 2015 rules accept five segments without an industry code or six with one.
        if (arr.length < 5 || arr.length > 6) {
            this.valid = false;
            return;
        }

        this.domain = arr[0];
        if (!arr[1].equals("role") || !arr[2].equals("cas")) {
            this.valid = false;
            return;
        }

        if (arr.length == 5) {
            this.code1 = arr[3];
            this.code2 = arr[4];

            // A seven-character id is split into a six-character code and a one-character suffix.
            // Example: 1010001 gives code2 101000 and suffix 1.
            if (this.code2.length() == 7) {
                this.codeSuffix = this.code2.substring(6);
                this.code2 = this.code2.substring(0, 6);
            }
            this.codeCount = 2;
            this.version = RoleVersion.V2015;
        } else if (arr.length == 6) {
            // With an industry code there are still only two codes, so codeCount stays 2.
            this.industry = arr[3];
            this.code1 = arr[4];
            this.code2 = arr[5];
            if (this.code2.length() == 7) {
                this.codeSuffix = this.code2.substring(6);
                this.code2 = this.code2.substring(0, 6);
            }
            this.codeCount = 2;
            this.version = RoleVersion.V2015;
        } else {
            this.valid = false;
        }
        // The suffix must be a lowercase ASCII letter. Otherwise suffixValid is cleared while
        // valid stays true, as with suffix 1 in the example above.
        if (this.valid && this.codeSuffix != null) {
            char ch = this.codeSuffix.charAt(0);
            if (ch < 'a' || ch > 'z')
                this.suffixValid = false;
        }
    }

    /**
     * Dispatches on expectedVersion; a null expected version takes the 2012/2013 path. Here five
     * segments mean V2012 with two codes, six mean V2013 with three codes and no industry code,
     * and seven mean V2013 with an industry code and three codes.
     */
    private void parseUri() {
        if (this.expectedVersion == RoleVersion.V2015) {
            parseV2015Uri();
            return;
        }
        // 重定义披露模块命名格式：
        // 2012：
        // (http://[address]/role/cas/[id1]/[id2]) or (http://[address]/role/cas/[id1]/[id2][suffix])
        // 2013
        // (http://[address]/role/cas/[industryCode]/[id1]/[id2]) 或
        // (http://[address]/role/cas/[id1]/[id2]/[id3]) 或
        // (http://[address]/role/cas/[industryCode]/[id1]/[id2]/[id3])
        //
        // http://domain/role/cas/01/1010001
        // http://domain/role/cas/050/0100/0101005a
        // http://domain/role/cas/1010600
        // (5/6/7)

        this.valid = true;
        this.suffixValid = true;
        this.roleUri = this.roleType.getRoleURI();
        if (this.roleUri.startsWith("http://"))
            this.roleUri = this.roleUri.substring("http://".length());

        String[] arr = StringUtils.split(this.roleUri, '/');
        // Only a lower bound is checked here. More than seven segments fall to the final else.
        if (arr.length < 5) {
            this.valid = false;
            return;
        }

        this.domain = arr[0];
        if (!arr[1].equals("role") || !arr[2].equals("cas")) {
            this.valid = false;
            return;
        }

        if (arr.length == 5) {
            this.code1 = arr[3];
            this.code2 = arr[4];

            if (this.code2.length() == 7) {
                this.codeSuffix = this.code2.substring(6);
                this.code2 = this.code2.substring(0, 6);
            }
            this.codeCount = 2;
            this.version = RoleVersion.V2012;
        } else if (arr.length == 6) {
            // Example: d/role/cas/050/0100/0101005 gives code1 050, code2 0100 and code3 0101005,
            // which is then split into 010100 and suffix 5.
            this.code1 = arr[3];
            this.code2 = arr[4];
            this.code3 = arr[5];
            if (this.code3.length() == 7) {
                this.codeSuffix = this.code3.substring(6);
                this.code3 = this.code3.substring(0, 6);
            }
            this.codeCount = 3;
            this.version = RoleVersion.V2013;
        } else if (arr.length == 7) {
            this.industry = arr[3];
            this.code1 = arr[4];
            this.code2 = arr[5];
            this.code3 = arr[6];
            if (this.code3.length() == 7) {
                this.codeSuffix = this.code3.substring(6);
                this.code3 = this.code3.substring(0, 6);
            }
            this.codeCount = 3;
            this.version = RoleVersion.V2013;
        } else {
            this.valid = false;
        }
        if (this.valid && this.codeSuffix != null) {
            char ch = this.codeSuffix.charAt(0);
            if (ch < 'a' || ch > 'z')
                this.suffixValid = false;
        }
    }
}
