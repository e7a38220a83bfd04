/*
 * Parses a role type into a six-digit code from its URI and a name (baseId) from its definition.
 * The name is what is left after taking off any bracketed code and, for extended roles, the marker
 * of the first matching CasProcessor rule. isValid needs both a code and a non-empty name.
 */
package net.obsavex.xbrl.filing;

import net.obsavex.xbrl.core.RoleType;

import org.apache.commons.lang3.StringUtils;

/**
 * 角色的代码与名称：code 取自角色URI最后一段的前6位，redefineCode 为定义 "[代码]" 中的代码，
 * baseId 为定义中代码（以及扩展角色的类别标记）之后的名称，同名的表单视为同一张标准表单。
 */
class RoleInfo {
	final String roleURI;
	String code;
	String redefineCode;
	String baseId;

	RoleInfo(RoleType roleType) {
		this(roleType, false);
	}

	/**
	 * @param extended 扩展（重定义）的角色，其定义写作 "[代码] 类别 - 名称"
	 */
	RoleInfo(RoleType roleType, boolean extended) {
		this.roleURI = roleType.getRoleURI();
		// E.g. .../role/110000a gives last 110000a and code 110000; a last segment under six
		// characters, or whose first six characters are not all digits, leaves code null.
		int p = Math.max(roleURI.lastIndexOf('-'), roleURI.lastIndexOf('/'));
		String last = roleURI.substring(p + 1);
		if (last.length() >= 6 && StringUtils.isNumeric(last.substring(0, 6)))
			code = last.substring(0, 6);

		String text = StringUtils.trimToEmpty(roleType.getDefinitionText());
		int openBracket = text.indexOf('[');
		int closeBracket = text.indexOf(']');
		if (openBracket != -1 && closeBracket > openBracket) {
			redefineCode = text.substring(openBracket + 1, closeBracket).trim();
			text = text.substring(closeBracket + 1).trim();
		}
		if (extended) {
			for (CasProcessor.RoleTypeRule rule : CasProcessor.rules) {
				if (text.startsWith(rule.markText2)) {
					text = text.substring(rule.markText2.length()).trim();
					break;
				}
			}
		}
		baseId = text;
	}

	boolean isValid() {
		return code != null && !StringUtils.isEmpty(baseId);
	}
}
