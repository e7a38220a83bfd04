/*
 * Checks the role types of a filing's DTS against coded role-URI and definition rules, and reports
 * each breach through processor.sendMessage with a rule code. Construction derives a namespace
 * prefix from the schema's target namespace and indexes the reference taxonomy's role URIs by
 * their six-character code and second code. loadRedefineRoles then walks the DTS role types and
 * consults those indexes. The extend mode picks reuse or redefine checks, the role version picks
 * the rule set, and a non-empty role filter switches to the industry variants, so setRoleFilter
 * must run before loadRedefineRoles. reportDuplicateRoleSuffixes works on the DTS alone.
 */
package net.obsavex.xbrl.filing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obsavex.xbrl.core.RoleType;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlLoader;
import net.obsavex.xbrl.core.XbrlSchema;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

import system.xmlmind.util.ArrayUtil;

class CasRoleValidator {
	/**
	 * The constructor always overwrites this default with its roleVersion argument.
	 */
	private RoleVersion version = RoleVersion.V2013;
	private TaxonomySet dts, taxonomy;
	CasProcessor processor;
	XbrlSchema schema;
	private String namespacePrefix;
	private ExtendMode extendMode;
	/**
	 * Holds the markText of every CasProcessor rule, so validateRedefineDefinition can test the
	 * text between "]" and "-" against any known mark.
	 */
	private Set<String> markTexts;
	/**
	 * Keyed by role URI. It is created afresh by each loadRedefineRoles call and is null before
	 * the first one.
	 */
	private Map<String, CasRedefineRoleType> redefineRoles;
	/**
	 * Maps a six-character code to a role URI whose tail after the last hyphen is exactly that
	 * code. A later role with the same code replaces the earlier one.
	 */
	private Map<String, String> roleUriByCode;
	/**
	 * Maps a six-character code to the second codes seen as "code/second". A code known only from
	 * plain roles is a key with a null value, so containsKey is true while get returns null.
	 */
	private Map<String, String[]> suffixesByCode;
	/**
	 * Maps a six-character code to every indexed URI carrying it, plain or with a second code, in
	 * iteration order.
	 */
	Map<String, String[]> roleUrisByCode;
	/**
	 * Maps a second code to every indexed URI that ends in it. All four maps stay null for
	 * versions other than V2015 when no taxonomy is given, and the validators check for that.
	 */
	Map<String, String[]> roleUrisBySuffix;

	Map<String, CasRedefineRoleType> getRedefineRoles() {
		return redefineRoles;
	}

	private String[] roleFilter;
	boolean hasRoleFilter;

	/**
	 * A null or empty value leaves hasRoleFilter as it was. processRoleType reads the flag, so it
	 * only takes effect for roles processed after this call.
	 */
	void setRoleFilter(String[] value) {
		roleFilter = value;
		// once set, the flag is never cleared again
		if (this.roleFilter != null
				&& this.roleFilter.length != 0) {
			hasRoleFilter = true;
		}
	}

	 /**
	  * Reads the DTS, schema and extend mode from the processor, so processor must not be null.
	  * buildRoleIndex runs last because it needs version and taxonomy already set.
	  */
	 CasRoleValidator(CasProcessor processor, TaxonomySet taxonomy, RoleVersion roleVersion) {
		this.version = roleVersion;
		this.dts = processor.dts;
		this.taxonomy = taxonomy;
		this.processor = processor;
		this.schema = processor.schemaDocument;
		this.extendMode = processor.getExtendMode();

		markTexts = new HashSet<String>();
		for (CasProcessor.RoleTypeRule rs : CasProcessor.rules)
			markTexts.add(rs.markText);

		if (schema != null) {
			String targetNamespace = schema.getTargetNamespace();
			if (targetNamespace != null
					&& targetNamespace.startsWith("http://")) {
				int index = targetNamespace.indexOf("/", 7);
				if (index != -1) {
					this.namespacePrefix = targetNamespace.substring(0,
							index + 1);
				}
			}
		}

		buildRoleIndex();
	}

	/**
	 * Indexes for V2015. Parsing matches the other branch of buildRoleIndex. If this level held
	 * any suffixed role, it recurses into the base taxonomy set, adding to the same maps and
	 * stopping at the core set.
	 */
	private void indexRoleTypes(TaxonomySet taxonomySet) {
		if (taxonomySet == null)
			return;
		boolean hasSuffixedRoles=false;
		for (Iterator<RoleType> iter = taxonomySet.getRoleTypes().iterator(); iter.hasNext();) {
			RoleType rt = iter.next();
			String roleUri = rt.getRoleURI();
			// Only the tail after the final hyphen is parsed, so hyphens earlier in the URI do not
			// matter.
			int p = roleUri.lastIndexOf("-");
			if (p == -1) {
				continue;
			}
			if (!roleUri.startsWith("http://xbrl.mof.gov.cn/role/cas/")) {
				continue;
			}
			String code = roleUri.substring(p + 1);
			if (code.length() == 6) {
				roleUriByCode.put(code, roleUri);
				String[] ss = suffixesByCode.get(code);
				// Storing null records the code as known without overwriting a second-code array
				// that an earlier suffixed role already stored.
				if (ss == null)
					suffixesByCode.put(code, null);
				ss = roleUrisByCode.get(code);
				if (ss == null) {
					ss = new String[] { roleUri };
					roleUrisByCode.put(code, ss);
				} else {
					ss = ArrayUtil.append(ss, roleUri);
					roleUrisByCode.put(code, ss);
				}
			} else if (code.length() == 13) {
				if (code.charAt(6) == '/') {
					hasSuffixedRoles=true;
					String code6 = code.substring(0, 6);
					String code7 = code.substring(7);
					String[] ss = suffixesByCode.get(code6);
					if (ss == null) {
						ss = new String[] { code7 };
						suffixesByCode.put(code6, ss);
					} else {
						ss = ArrayUtil.append(ss, code7);
						suffixesByCode.put(code6, ss);
					}
					ss = roleUrisByCode.get(code6);
					if (ss == null) {
						ss = new String[] { roleUri };
						roleUrisByCode.put(code6, ss);
					} else {
						ss = ArrayUtil.append(ss, roleUri);
						roleUrisByCode.put(code6, ss);
					}
					ss = roleUrisBySuffix.get(code7);
					if (ss == null) {
						ss = new String[] { roleUri };
						roleUrisBySuffix.put(code7, ss);
					} else {
						ss = ArrayUtil.append(ss, roleUri);
						roleUrisBySuffix.put(code7, ss);
					}
				}
			}
		}
		// Each level decides for itself whether to descend, so the walk down the base chain stops
		// at the first level without suffixed roles.
		if (hasSuffixedRoles && taxonomySet.getBaseTaxonomySet() != null
				&& taxonomySet.getBaseTaxonomySet() != XbrlLoader
						.getXbrlCore()) {
			indexRoleTypes(taxonomySet.getBaseTaxonomySet());
		}
	}
	/**
	 * V2015 always allocates the maps, even for a null taxonomy, where indexRoleTypes returns at
	 * once. Other versions allocate them only when a taxonomy exists, and they index that set
	 * alone without its base sets.
	 */
	private void buildRoleIndex() {
		if (this.version == RoleVersion.V2015) {
			roleUriByCode = new HashMap<String, String>();
			suffixesByCode = new HashMap<String, String[]>();
			roleUrisByCode = new HashMap<String, String[]>();
			roleUrisBySuffix = new HashMap<String, String[]>();
			indexRoleTypes(taxonomy);

		} else {
			if (taxonomy != null) {
				roleUriByCode = new HashMap<String, String>();
				suffixesByCode = new HashMap<String, String[]>();
				roleUrisByCode = new HashMap<String, String[]>();
				roleUrisBySuffix = new HashMap<String, String[]>();
				for (Iterator<RoleType> iter = taxonomy.getRoleTypes().iterator(); iter.hasNext();) {
					RoleType rt = iter.next();
					String roleUri = rt.getRoleURI();
					int p = roleUri.lastIndexOf("-");
					if (p == -1) {
						continue;
					}
					if (!roleUri.startsWith("http://xbrl.mof.gov.cn/role/cas/")) {
						continue;
					}
					String code = roleUri.substring(p + 1);
					if (code.length() == 6) {
						roleUriByCode.put(code, roleUri);
						String[] ss = suffixesByCode.get(code);
						if (ss == null)
							suffixesByCode.put(code, null);
						ss = roleUrisByCode.get(code);
						if (ss == null) {
							ss = new String[] { roleUri };
							roleUrisByCode.put(code, ss);
						} else {
							ss = ArrayUtil.append(ss, roleUri);
							roleUrisByCode.put(code, ss);
						}
					} else if (code.length() == 13) {
						// A 13-character tail without "/" at index 6 is not indexed.
						if (code.charAt(6) != '/') {
							continue;
						}
						String code6 = code.substring(0, 6);
						String code7 = code.substring(7);
						String[] ss = suffixesByCode.get(code6);
						if (ss == null) {
							ss = new String[] { code7 };
							suffixesByCode.put(code6, ss);
						} else {
							ss = ArrayUtil.append(ss, code7);
							suffixesByCode.put(code6, ss);
						}
						ss = roleUrisByCode.get(code6);
						if (ss == null) {
							ss = new String[] { roleUri };
							roleUrisByCode.put(code6, ss);
						} else {
							ss = ArrayUtil.append(ss, roleUri);
							roleUrisByCode.put(code6, ss);
						}
						ss = roleUrisBySuffix.get(code7);
						if (ss == null) {
							ss = new String[] { roleUri };
							roleUrisBySuffix.put(code7, ss);
						} else {
							ss = ArrayUtil.append(ss, roleUri);
							roleUrisBySuffix.put(code7, ss);
						}
					}
				}
			}
		}
	}
	/**
	 * In reuse mode, V2015 does no per-role checks. URIs in the format recognised by isMofFormat
	 * get validateReuseRole. Otherwise the industry check runs when a filter is set and the
	 * version is not V2012, and the standard check runs in every other case.
	 */
	private void processRoleType(RoleType rt) {
		String roleUri = rt.getRoleURI();
		if (extendMode.isReuseMode()) {
			if (this.version == RoleVersion.V2015) {
				return;
			}
			CasReuseRoleType crt = new CasReuseRoleType(rt);
			if (crt.isMofFormat()) {
				validateReuseRole(crt);
			} else if (hasRoleFilter && this.version != RoleVersion.V2012) {
				if (hasRoleFilter) {
					validateSpecialReuseRole(crt);
				}
			} else {
				validateStandardReuseRole(crt);
			}
		} else if (extendMode.isRedefineMode()) {
			CasRedefineRoleType crt = new CasRedefineRoleType(rt,this.version);
			// Needs redefineRoles, which loadRedefineRoles creates. baseRoleUri is resolved here
			// first, and the per-version checks below may replace it.
			redefineRoles.put(roleUri, crt);
			resolveRedefineRoleUri(crt);
			if (this.version == RoleVersion.V2012) {
				String pattern;
				if (roleUri.startsWith("http://")
						&& roleUri.contains("/role/cas/")) {
					// Adding 10 skips "/role/cas/". A tail longer than 13 characters must end in
					// letters after the final digit 1 to 4. For example, "123456/000011" has 13
					// characters and uses the second pattern, while "123456/000011ab" uses the
					// first.
					if (roleUri.substring(
							roleUri.indexOf("/role/cas/") + 10).length() > 13) {
						pattern = "/role/cas/[0-9]{6}/[0-9]{5}[1-4]{1}[a-z]+$";
					} else {
						pattern = "/role/cas/[0-9]{6}/[0-9]{5}[1-4]{1}+$";
					}
					Pattern pp = Pattern.compile(pattern);
					Matcher matcher = pp.matcher(roleUri);
					// find with a trailing "$" only requires the match to end the URI, so text may
					// come before "/role/cas/".
					if (!matcher.find())
						processor.sendMessage("26.4.21", roleUri);
					if (namespacePrefix != null
							&& !roleUri.startsWith(namespacePrefix)) {
						processor.sendMessage("26.4.1.3", roleUri,
								namespacePrefix);
					}
				} else {
					processor.sendMessage("26.4.21", roleUri);
				}
			} else if (this.version == RoleVersion.V2013) {
				if (namespacePrefix != null
						&& !roleUri.startsWith(namespacePrefix)) {
					processor.sendMessage("26.4.1.3", roleUri, namespacePrefix);
				}
				if (!crt.isValid()) {
					processor.sendMessage("26.4.1.1", roleUri,
							processor.describeRole(roleUri));
				} else if (this.version != crt.getVersion()) {
					processor.sendMessage("26.4.1.1", roleUri,
							processor.describeRole(roleUri));
				} else if (!hasRoleFilter) {
					validateRedefineRoleV2013(crt);
				} else {
					if (hasRoleFilter) {
						validateIndexedRedefineRole(crt);
					}
				}
			} 
			else if (this.version == RoleVersion.V2015) {
				// Mirrors the V2013 branch, using the V2015 validators.
				if (namespacePrefix != null
						&& !roleUri.startsWith(namespacePrefix)) {
					processor.sendMessage("26.4.1.3", roleUri, namespacePrefix);
				}
				if (!crt.isValid()) {
					processor.sendMessage("26.4.1.1", roleUri,
							processor.describeRole(roleUri));
				} else if (this.version != crt.getVersion()) {
					processor.sendMessage("26.4.1.1", roleUri,
							processor.describeRole(roleUri));
				} else if (!hasRoleFilter) {
					validateRedefineRoleV2015(crt);
				} else {
					if (hasRoleFilter) {
						validateSimpleRedefineRole(crt);
					}
				}
			}
			
		}
	}
	/**
	 * Reports 25.1.1 when the URI has more than one role type in the DTS and at least one of them
	 * is read-only. Separately, it reports 25.1.2 when the role or its suffix is not valid.
	 */
	private void validateReuseRole(CasReuseRoleType crt) {
		String roleUri = crt.roleType.getRoleURI();
		RoleType[] rts = dts.getRoleTypes().get(roleUri);
		if (rts.length > 1) {
			boolean anyReadOnly = false;
			for (RoleType r : rts) {
				if (XbrlHelper.isReadOnly(r)) {
					anyReadOnly = true;
					break;
				}
			}
			if (anyReadOnly) {
				processor.sendMessage("25.1.1", roleUri,
						processor.describeRole(roleUri));
			}
		}
		if (!crt.isValid() || !crt.isSuffixValid()) {
			processor.sendMessage("25.1.2", roleUri, processor.describeRole(roleUri));
		}
	}
	/**
	 * Industry variant of the reuse check. An industry is required here, whereas
	 * validateStandardReuseRole requires there to be none.
	 */
	private void validateSpecialReuseRole(CasReuseRoleType crt) {
		String roleUri = crt.roleType.getRoleURI();
		if (!roleUri.startsWith(namespacePrefix)) {
			processor.sendMessage("25.4.1", roleUri, processor.describeRole(roleUri));
		}
		if (StringUtils.isEmpty(crt.getIndustry())) {
			processor.sendMessage("25.4.4", crt.getIndustry(), roleUri);
		} else {
			String code = crt.getCode1();
			// Checks stop at the first failing condition, and isValid is tested only once the code
			// passes. For example, "600123" passes, while "500123" fails on its first character.
			if (!crt.isSuffixValid() || StringUtils.isEmpty(code)
					|| !crt.isDigits(code) || code.length() != 6
					|| code.charAt(0) != '6') {
				processor.sendMessage("25.4.2", code, roleUri);
			} else if (!crt.isValid()) {
				processor.sendMessage("25.4.3", roleUri, processor.describeRole(roleUri));
			}
		}
	}
	private void validateStandardReuseRole(CasReuseRoleType crt) {
		String roleUri = crt.roleType.getRoleURI();
		if (!roleUri.startsWith(namespacePrefix)) {
			processor.sendMessage("25.3.1", roleUri, processor.describeRole(roleUri));
		}
		if (!StringUtils.isEmpty(crt.getIndustry())) {
			processor.sendMessage("25.3.4", crt.getIndustry(), roleUri);
		} else {
			String code = crt.getCode1();
			if (!crt.isSuffixValid() || StringUtils.isEmpty(code)
					|| !crt.isDigits(code) || code.length() != 6
					|| code.charAt(0) != '6') {
				processor.sendMessage("25.3.2", code, roleUri);
			} else if (!crt.isValid()) {
				processor.sendMessage("25.3.3", roleUri, processor.describeRole(roleUri));
			}
		}
	}

	/**
	 * Used for V2013 with a role filter. code1 must name an indexed code unless it starts with '6'
	 * or no index exists. code2 must be "000000" when the code has no second codes, and otherwise
	 * one of those listed for it. The last character of code3 must be 1 to 4.
	 */
	private void validateIndexedRedefineRole(CasRedefineRoleType crt) {
		String roleUri = crt.roleType.getRoleURI();
		if (StringUtils.isEmpty(crt.getIndustry())) {
			processor.sendMessage("26.5.1.2", roleUri, processor.describeRole(roleUri));
		} else {
			String code = crt.getCode1();
			String[] sss = null;
			if (StringUtils.isEmpty(code) || !crt.isDigits(code)) {
				processor.sendMessage("26.5.2.1", code, roleUri);
			} else if (code.charAt(0) == '6' || suffixesByCode == null) {
				;
			} else {
				if (!suffixesByCode.containsKey(code)) {
					processor.sendMessage("26.5.2.2", code, roleUri);
				}
				sss = roleUrisByCode.get(code);
			}
			// A code starting with '6' still has its second codes looked up here, even though the
			// existence check above was skipped.
			String[] codes = suffixesByCode != null ? suffixesByCode.get(code) : null;
			String code2 = crt.getCode2();
			if (codes == null || codes.length <= 0) {
				if (StringUtils.isEmpty(code2)
						|| !"000000".equals(code2)) {
					processor.sendMessage("26.5.3.2", code2, roleUri);
				}
				// With no second codes, the base URI is set only when exactly one URI carries the
				// code.
				if (sss != null && sss.length == 1)
					crt.baseRoleUri = sss[0];
			} else {
				if (!ArrayUtils.contains(codes, code2)) {
					String code2Array = StringUtils.join(codes, ' ');
					processor.sendMessage("26.5.3.1", code2, roleUri, code2Array);
				}
			
				if (sss != null) {
					for (String s : sss) {//s是一个URI
						// This is a substring test on the whole URI, and a later match replaces an
						// earlier one, so the last listed URI containing code2 wins.
						if (s.contains(code2)) {
							crt.baseRoleUri = s;
						}
					}
				}
			}
			code = crt.getCode3();
			if (StringUtils.isEmpty(code) || !crt.isDigits(code)
					|| !StringUtils.contains("1234", code.charAt(code.length() - 1))) {
				processor.sendMessage("26.5.4", code, roleUri);
			}
			code = crt.getCodeSuffix();
			if (!crt.isSuffixValid()) {
				processor.sendMessage("26.5.5", code, roleUri);
			}
		}
	}

	/**
	 * Used for V2015 with a role filter. code1 counts as known if it is a second code, a key of
	 * roleUrisByCode or a plain code. There is no "000000" rule, and code2 takes the 1-to-4 ending
	 * check that code3 has elsewhere.
	 */
	private void validateSimpleRedefineRole(CasRedefineRoleType crt) {
		String roleUri = crt.roleType.getRoleURI();
		if (StringUtils.isEmpty(crt.getIndustry())) {
			processor.sendMessage("26.5.1.2", roleUri, processor.describeRole(roleUri));
		} else {
			String code = crt.getCode1();
			if (StringUtils.isEmpty(code) || !crt.isDigits(code)) {
				processor.sendMessage("26.5.2.1", code, roleUri);
			} else if (code.charAt(0) == '6'
					|| (roleUrisByCode == null && roleUriByCode == null)) {
				;
			} else {
				boolean known = false;
				if (roleUrisBySuffix != null
						&& roleUrisBySuffix.containsKey(code)) {
					known = true;
				}
				if (!known && roleUrisByCode != null
						&& roleUrisByCode.containsKey(code))
					known = true;
				if (!known && roleUriByCode != null && roleUriByCode.containsKey(code)) {
					known = true;
				}
				if (!known) {
					processor.sendMessage("26.5.2.2", code, roleUri);
				}
			}
			code = crt.getCode2();
			if (StringUtils.isEmpty(code) || !crt.isDigits(code)
					|| !StringUtils.contains("1234", code.charAt(code.length() - 1))) {
				processor.sendMessage("26.5.4", code, roleUri);
			}
			code = crt.getCodeSuffix();
			if (!crt.isSuffixValid()) {
				processor.sendMessage("26.5.5", code, roleUri);
			}
		}
	}

	/**
	 * Prefers the plain URI for code1. When there is none, it takes the first URI listed for code1
	 * in roleUrisByCode, and leaves baseRoleUri unset when code1 is empty or unknown.
	 */
	private void resolveRedefineRoleUri(CasRedefineRoleType crt) {
		String code1 = crt.getCode1();
		if (StringUtils.isEmpty(code1))
			return;
		if (roleUriByCode != null)
			crt.baseRoleUri = roleUriByCode.get(code1);
		if (crt.baseRoleUri == null) {
			String[] rs = roleUrisByCode != null ? roleUrisByCode.get(code1) : null;
			if (rs != null) {
				if (rs.length == 1)
					crt.baseRoleUri = rs[0];
				else
					crt.baseRoleUri = rs[0];
			}
		}
	}

	/**
	 * An industry must be absent. A code1 that does not start with '6' must be a plain indexed
	 * code. code2 must be "000000", code3 must end in 1 to 4, and the suffix must be valid.
	 */
	private void validateRedefineRoleV2013(CasRedefineRoleType crt) {
		String roleUri = crt.roleType.getRoleURI();
		if (!StringUtils.isEmpty(crt.getIndustry())) {
			processor.sendMessage("26.4.1.2", crt.getIndustry(), roleUri);
		} else {
			String code = crt.getCode1();
			if (StringUtils.isEmpty(code) || !crt.isDigits(code)) {
				processor.sendMessage("26.4.2.1", code, roleUri);
			} else if (code.charAt(0) == '6' || roleUriByCode == null) {
				;
			} 
			else {
				// An unknown code sets baseRoleUri to null, replacing any URI that
				// resolveRedefineRoleUri took from roleUrisByCode.
				crt.baseRoleUri = roleUriByCode.get(code);
				if (!roleUriByCode.containsKey(code)) {
					processor.sendMessage("26.4.2.2", code, roleUri);
				}
			}
			code = crt.getCode2();
			if (StringUtils.isEmpty(code) || !"000000".equals(code)) {
				processor.sendMessage("26.4.3", code, roleUri);
			}
			code = crt.getCode3();
			if (StringUtils.isEmpty(code) || !crt.isDigits(code)
					|| !StringUtils.contains("1234", code.charAt(code.length() - 1))) {
				processor.sendMessage("26.4.4", code, roleUri);
			}
			code = crt.getCodeSuffix();
			if (!crt.isSuffixValid()) {
				processor.sendMessage("26.4.5", code, roleUri);
			}
		}
	}

	/**
	 * Same as the V2013 check without the "000000" rule: code2 takes the 1-to-4 ending check
	 * instead.
	 */
	private void validateRedefineRoleV2015(CasRedefineRoleType crt) {
	    String roleUri = crt.roleType.getRoleURI();
	    if (!StringUtils.isEmpty(crt.getIndustry())) {
	        processor.sendMessage("26.4.1.2", crt.getIndustry(), roleUri);
	    } else {
	        String code = crt.getCode1();
	        if (StringUtils.isEmpty(code) || !crt.isDigits(code)) {
	            processor.sendMessage("26.4.2.1", code, roleUri);
	        } else if (code.charAt(0) == '6' || roleUriByCode == null) {
	        } else {
	            crt.baseRoleUri = roleUriByCode.get(code);
	            if (!roleUriByCode.containsKey(code)) {
	                processor.sendMessage("26.4.2.2", code, roleUri);
	            }
	        }
	        code = crt.getCode2();
	        if (StringUtils.isEmpty(code) || !crt.isDigits(code)
	                || !StringUtils.contains("1234", code.charAt(code.length() - 1))) {
	            processor.sendMessage("26.4.4", code, roleUri);
	        }
	        code = crt.getCodeSuffix();
	        if (!crt.isSuffixValid()) {
	            processor.sendMessage("26.4.5", code, roleUri);
	        }
	    }
	}
	/**
	 * Expects "[name] text", where name equals the URI's last path segment. For ".../600123",
	 * "[600123] abc" passes, while "[600123]abc" parses but differs from the rebuilt form and gets
	 * 25.5.4.
	 */
	private void validateReuseDefinition(RoleType rt) {
		boolean nameMismatch = false;
		boolean textMismatch = false;
		String roleUri = rt.getRoleURI();
		int p = roleUri.lastIndexOf('/');
		String code = (p != -1 ? roleUri.substring(p + 1) : "");

		boolean valid = true;
		String definition = rt.getDefinitionText();
		String name = null;
		String text = null;
		int i1 = definition.indexOf("[");
		int i2 = definition.indexOf("]");
		// Fails when a bracket is missing or "]" comes before "[".
		if (i1 < 0 || i2 < 0 || i1 > i2) {
			valid = false;
		}
		if (valid) {
			try {
				name = definition.substring(i1 + 1, i2).trim();
				text = definition.substring(i2 + 1).trim();
				nameMismatch = !(code.equals(name));
				textMismatch = !CasProcessor.isValidDefinitionText(text);
				if (nameMismatch || textMismatch) {
					valid = false;
				}
			} catch (Throwable e) {
				e.printStackTrace();
				valid = false;
			}
		}
		if (!valid) {
			if (nameMismatch)
				processor.sendMessage("25.5.1", definition, roleUri);
			if (textMismatch)
				processor.sendMessage("25.5.2", definition, roleUri);
			if (!nameMismatch && !textMismatch)
				processor.sendMessage("25.5.3", definition, roleUri);
		}

		if (valid) {
			StringBuilder sb = new StringBuilder(12 + (text != null ? text.length() : 0));
			sb.append('[').append(name).append(']').append(' ').append(text);
			if (!definition.equals(sb.toString()))
				processor.sendMessage("25.5.4", definition, roleUri);
		}
	}

	/**
	 * Expects "[name] mark - value": name must equal the last path segment, mark must be in
	 * markTexts, and value must pass isValidDefinitionText. i3 is the first hyphen anywhere, so it
	 * must come after "]".
	 */
	private void validateRedefineDefinition(RoleType rt) {
		boolean nameMismatch = false;
		boolean textMismatch = false;
		boolean suffixMismatch = false;
		String roleUri = rt.getRoleURI();
		int p = roleUri.lastIndexOf('/');
		String code = (p != -1 ? roleUri.substring(p + 1) : "");

		boolean valid = true;
		String definition = rt.getDefinitionText();
		String name = null;
		String text = null, val = null;
		int i1 = definition.indexOf("[");
		int i2 = definition.indexOf("]");
		int i3 = definition.indexOf("-");
		if (i1 < 0 || i2 < 0 || i3 < 0 || i1 >= i2 || i2 >= i3) {
			valid = false;
		}
		if (valid) {
			try {
				name = definition.substring(i1 + 1, i2).trim();
				text = definition.substring(i2 + 1, i3).trim();
				nameMismatch = !(code.equals(name));
				textMismatch = !markTexts.contains(text);
				val = definition.substring(i3 + 1).trim();
				suffixMismatch = !CasProcessor.isValidDefinitionText(val);
				if (nameMismatch || textMismatch || suffixMismatch) {
					valid = false;
				}
			} catch (Throwable e) {
				e.printStackTrace();
				valid = false;
			}
		}
		if (!valid) {
			if (nameMismatch)
				processor.sendMessage("26.6.1", definition, roleUri);
			if (textMismatch)
				processor.sendMessage("26.6.2", definition, roleUri);
			if (suffixMismatch)
				processor.sendMessage("26.6.3", definition, roleUri);
			if (!nameMismatch && !textMismatch && !suffixMismatch)
				processor.sendMessage("26.6.4", definition, roleUri);
		}

		// A tail of seven characters is cut to six. Only a six-character tail gets the mark check,
		// so other lengths skip it.
		String numbers = code;
		if (numbers.length() > 6 && numbers.length() <= 7) {
			numbers = numbers.substring(0, 6);
		}
		boolean markMismatch = false;
		if (numbers.length() == 6) {
			// Maps '1' through '4' to rule indexes 0 through 3. For example, the tail "000013"
			// selects rules[2], and its markText must equal the parsed text.
			int idx = numbers.charAt(5) - '1';
			if (idx < 0 || idx > 3)
				markMismatch = true;
			if (!markMismatch) {
				CasProcessor.RoleTypeRule rule = CasProcessor.rules[idx];
				if (rule == null)
					markMismatch = true;
				if (!markMismatch && !StringUtils.equals(text, rule.markText))
					markMismatch = true;
			}
			if (markMismatch) {
				processor.sendMessage("26.6.5", definition, roleUri);
			}
		}

		// The rebuilt form has single spaces around the hyphen, so any other spacing or
		// surrounding whitespace gives 26.6.6.
		if (valid && !markMismatch) {
			StringBuilder sb = new StringBuilder(24 + (val != null ? val.length() : 0));
			sb.append('[').append(name).append(']').append(' ').append(text).append(' ').append("-").append(' ')
					.append(val);
			if (!definition.equals(sb.toString()))
				processor.sendMessage("26.6.6", definition, roleUri);
		}
	}

	/**
	 * Skips read-only roles and those under the XBRL standards prefix. A role is processed when
	 * its URI contains namespacePrefix, or when it has at least 10 characters and none of its last
	 * 6th, 7th or 8th characters is a hyphen. For example, a URI ending "-123456" has a hyphen 7
	 * from the end and is processed only through the prefix test.
	 */
	void loadRedefineRoles() {
		redefineRoles = new HashMap<String, CasRedefineRoleType>();
		for (Iterator<RoleType> iter = dts.getRoleTypes().iterator(); iter.hasNext();) {
			RoleType rt = iter.next();
			if (XbrlHelper.isReadOnly(rt)) {
				continue;
			}
			String roleUri = rt.getRoleURI();
			if (roleUri.startsWith("http://www.xbrl.org")) {
				continue;
			}
			if (roleUri.contains(namespacePrefix) || (roleUri.length() >= 10 && roleUri.charAt(roleUri.length() - 6) != '-'
					&& roleUri.charAt(roleUri.length() - 7) != '-' && roleUri.charAt(roleUri.length() - 8) != '-')) {
				processRoleType(rt);
				if (extendMode.isReuseMode()) {
					validateReuseDefinition(rt);
				} else if (extendMode.isRedefineMode()) {
					validateRedefineDefinition(rt);
				}
			}
		}
	}

	/**
	 * Groups every DTS role type by a last path segment of at most seven characters. Each segment
	 * shared by more than one role gets message 517, which lists them as "1: uri definition; 2:
	 * ..." in DTS iteration order.
	 */
	void reportDuplicateRoleSuffixes() {
		Map<String, RoleType[]> repeats = new HashMap<String, RoleType[]>();
		for (Iterator<RoleType> iter = dts.getRoleTypes().iterator(); iter.hasNext();) {
			RoleType rt = iter.next();
			String s = rt.getRoleURI();
			int p = s.lastIndexOf('/');
			if (p == -1)
				continue;
			s = s.substring(p + 1);
			// Longer segments are not grouped, so roles with two codes joined by "/" fall under
			// their last code only when it is short enough.
			if (s.length() > 7) {
				continue;
			}
			RoleType[] rs = repeats.get(s);
			if (rs == null) {
				repeats.put(s, new RoleType[] { rt });
			} else {
				// Copies into a one-longer array, which keeps the order the roles were met in for
				// the numbering below.
				RoleType[] newRs = new RoleType[rs.length + 1];
				System.arraycopy(rs, 0, newRs, 0, rs.length);
				newRs[rs.length] = rt;
				repeats.put(s, newRs);
			}
		}
		for (Map.Entry<String, RoleType[]> me : repeats.entrySet()) {
			String key = me.getKey();
			if ("http://www.xbrl.org/2008/role/link".equals(key)) {
				continue;
			}
			if (me.getValue().length <= 1) {
				continue;
			}
			StringBuilder sb = new StringBuilder();
			int index = 0;
			for (RoleType r : me.getValue()) {
				if (sb.length() != 0) {
					sb.append("; ");
				}
				sb.append(++index).append(": ").append(r.getRoleURI() + " " + r.getDefinitionText());
			}
			processor.sendMessage("517", key, sb.toString());
		}
	}
}
