package net.obsavex.xbrl.cleaner;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.filing.CasRedefineRoleType;

import system.xmlmind.util.ArrayUtil;

class RoleUriResolver {
	RoleUriResolver(TaxonomySet dts, TaxonomySet roleTaxonomy) {
		this.dts = dts;
		this.roleTaxonomy = roleTaxonomy;
		this.indexRoleTypes();
	}

	public String resolveRoleUri(CasRedefineRoleType type, String domain) {
		String code1 = type.getCode1();
		String roleUri = null;
		if (code1.charAt(0) == '6') {
			StringBuilder sb = new StringBuilder("http://");
			sb.append(type.getDomain()).append("/role/cas/").append(domain)
					.append("/");
			sb.append(code1).append("/000000/").append(type.getCode2());
			if (type.getCodeSuffix() != null) {
				sb.append(type.getCodeSuffix());
			}

			return sb.toString();
		} else {
			// code1 is first matched as the part after "/" of 13-character codes. Only when there
			// is no entry under that suffix is it tried as a 6-character code. A hit counts only
			// if exactly one URI is listed. Two or more leave roleUri null and fall back, without
			// trying the code map.
			String[] roleUris = this.roleUrisBySuffix != null ? this.roleUrisBySuffix.get(code1) : null;
			if (roleUris != null) {
				if (roleUris.length == 1) {
					roleUri = roleUris[0];
				}
			} else if (this.roleUrisByCode != null) {
				roleUris = this.roleUrisByCode.get(code1);
				if (roleUris != null && roleUris.length == 1) {
					roleUri = roleUris[0];
				}
			}

			if (roleUri != null) {
				String roleCode1 = null;
				String roleCode2 = null;

				// role URIs end in "-XXXXXX" or "-XXXXXX/YYYYYY"
				int sp = roleUri.lastIndexOf("-");
				if (sp != -1 && roleUri.startsWith("http://xbrl.mof.gov.cn/role/cas/")) {
					String s = roleUri.substring(sp + 1);
					if (s.length() == 6) {
						roleCode1 = s;
					} else if (s.length() == 13 && s.charAt(6) == '/') {
						roleCode1 = s.substring(0, 6);
						roleCode2 = s.substring(7);
					}
				}

				if (roleCode1 != null) {
					if (roleCode2 == null) {
						roleCode2 = "000000";
					}

					StringBuilder sb = new StringBuilder("http://");
					sb.append(type.getDomain()).append("/role/cas/")
							.append(domain).append("/");
					sb.append(roleCode1).append("/").append(roleCode2)
							.append("/").append(type.getCode2());
					if (type.getCodeSuffix() != null) {
						sb.append(type.getCodeSuffix());
					}
					roleUri = sb.toString();
				} else {
					roleUri = type.getRoleType().getRoleURI();
				}
			} else {
				roleUri = type.getRoleType().getRoleURI();
			}
		}

		return roleUri;
	}

	/**
	 * For each CAS role type, the text after the last '-' is indexed. A 6-character code maps to
	 * its URI, and its URI is appended under that code. A 13-character code with '/' at position 6
	 * is split into code1 and code2. Its URI is appended under code1 and under code2, and code2 is
	 * added to code1's suffix list. Arrays grow by append and are stored back. A null role
	 * taxonomy leaves every map null.
	 */
	private void indexRoleTypes() {
		if (this.roleTaxonomy == null) {
			return;
		}

		this.codeToRoleUri = new HashMap<String, String>();
		this.suffixesByCode = new HashMap<String, String[]>();
		this.roleUrisByCode = new HashMap<String, String[]>();
		this.roleUrisBySuffix = new HashMap<String, String[]>();

		String[] a;
		for (RoleType rt : this.roleTaxonomy.getRoleTypes()) {
			String roleUri = rt.getRoleURI();
			int pos = roleUri.lastIndexOf("-");
			if (pos != -1 && roleUri.startsWith("http://xbrl.mof.gov.cn/role/cas/")) {
				String code = roleUri.substring(pos + 1);
				if (code.length() == 6) {
					this.codeToRoleUri.put(code, roleUri);
					this.suffixesByCode.put(code, null);

					a = this.roleUrisByCode.get(code);
					if (a == null) {
						a = new String[] { roleUri };
						this.roleUrisByCode.put(code, a);
					} else {
						a = ArrayUtil.append(a, roleUri);
						this.roleUrisByCode.put(code, a);
					}
				} else if (code.length() == 13 && code.charAt(6) == '/') {
					String code1 = code.substring(0, 6);
					String code2 = code.substring(7);

					a = this.suffixesByCode.get(code1);
					if (a == null) {
						a = new String[] { code2 };
						this.suffixesByCode.put(code1, a);
					} else {
						a = ArrayUtil.append(a, code2);
						this.suffixesByCode.put(code1, a);
					}

					a = this.roleUrisByCode.get(code1);
					if (a == null) {
						a = new String[] { roleUri };
						this.roleUrisByCode.put(code1, a);
					} else {
						a = ArrayUtil.append(a, roleUri);
						this.roleUrisByCode.put(code1, a);
					}

					a = this.roleUrisBySuffix.get(code2);
					if (a == null) {
						a = new String[] { roleUri };
						this.roleUrisBySuffix.put(code2, a);
					} else {
						a = ArrayUtil.append(a, roleUri);
						this.roleUrisBySuffix.put(code2, a);
					}
				}
			}
		}
	}

	/**
	 * Read by resolveRoleUri and null until indexRoleTypes runs with a role taxonomy.
	 */
	Map<String, String[]> roleUrisByCode;
	Map<String, String[]> roleUrisBySuffix;
	private Map<String, String> codeToRoleUri;
	private Map<String, String[]> suffixesByCode;

	int baseYear = 2013;
	final TaxonomySet dts;
	final TaxonomySet roleTaxonomy;
}
