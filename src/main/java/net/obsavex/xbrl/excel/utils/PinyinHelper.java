package net.obsavex.xbrl.excel.utils;

import org.apache.commons.lang3.StringUtils;

import system.lang.ChinesePinYin;

/**
 * 由中文标签生成扩展概念的元素名称。
 */
public class PinyinHelper {

	private PinyinHelper() {
	}

	/**
	 * 标签的拼音（每个音节首字母大写，保留 ASCII 字母与数字），如 "营业收入" 得 "YingYeShouRu"；
	 * 结果不以字母开头时前加 "_"，使之成为合法的 XML 名称。
	 */
	public static String getConceptName(String label) {
		// null 标签经 trimToEmpty 变为空串。
		String name = ChinesePinYin.getPinyin(StringUtils.trimToEmpty(label), true);
		// 结果为空时原样返回，不加 "_"。
		if (name.length() > 0 && !Character.isLetter(name.charAt(0)))
			name = "_" + name;
		return name;
	}
}
