/*
 * Scores how alike two texts are and rejects pairs that fall below a configurable threshold or
 * contain opposite words. loadFromIni reads the threshold and the trigger-word table from an INI
 * file, and getSimilary uses both.
 */
package net.obsavex.xbrl.excel;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.excel.utils.IniReader;
import net.obsavex.xbrl.excel.utils.StringHelper;

import org.apache.commons.lang3.StringUtils;

public class RecommandSetting {

	// 阈值，默认0.5
	private double similarThreshold = 0.5;
	private List<String> antonymWords; // 触发关键字
	/**
	 * Parallel to antonymWords: entry i holds the opposite words for trigger word i.
	 */
	private List<List<String>> antonymGroups; // 可能的反义组，与上面对应

	// 获取相似度
	public double getSimilary(String val1, String val2) {
		// Returns -1 for an empty input, a score below the threshold or an antonym pair, otherwise
		// the raw score; 0.4 under the default 0.5 gives -1.
		if (StringUtils.isEmpty(val1) || StringUtils.isEmpty(val2)) {
			return -1;
		}

		double sim = StringHelper.getSimilary(val1, val2);
		if (sim < this.similarThreshold) {
			return -1; // 不在阈值下
		}

		// 反义判断
		if (this.isAntonym(val1, val2)){
			return -1;
		}
		return sim;
	}

	// 从ini文件读取阈值与反义词配置
	public void loadFromIni(String iniFileName) {

		IniReader ini = null;
		try {
			ini = new IniReader(iniFileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (ini == null) {
			return;
		}
		// A similar value that does not parse as a number keeps the current threshold.
		String sec = "param";
		String value = ini.getValue(sec, "similar");
		if (value != null) {
			Double val = null;
			try {
				val = Double.valueOf(value);
			} catch (Exception e) {
			}
			if (val != null) {
				this.similarThreshold = val.doubleValue();
			}
		}

		// Each key in this section is a trigger word, and its value lists the opposite words
		// separated by '|'.
		sec = "antonyms";
		List<String> keys = ini.getKeys(sec);
		this.antonymWords = new ArrayList<String>(keys);
		if (this.antonymWords == null || this.antonymWords.size() <= 0) {
			return;
		}

		antonymGroups = new ArrayList<List<String>>();
		for (int i = 0; i < this.antonymWords.size(); i++) {
			List<String> oppositeWords = new ArrayList<String>();
			this.antonymGroups.add(oppositeWords);

			value = ini.getValue(sec, this.antonymWords.get(i));
			String[] tokens = StringUtils.split(value, '|');
			for (String str : tokens) {
				oppositeWords.add(str);
			}
		}
	}

	private boolean isAntonym(String val1, String val2) {
		if (this.antonymGroups == null || this.antonymWords == null) {
			return false; // 范围为空
		}

		// 严格反义，查找是否有以下集互的
		// 是否触发关键字
		return this.hasOppositePair(val1, val2) ? true : this
				.hasOppositePair(val2, val1);
	}

	/**
	 * True when val1 contains a trigger word but none of its opposite words while val2 contains
	 * one of them; with trigger 'increase' and opposite 'decrease', 'cash increase' against 'cash
	 * decrease' gives true, and isAntonym also tries the reverse order.
	 */
	private boolean hasOppositePair(String val1, String val2) {
		for (int i = 0; i < this.antonymWords.size(); i++) {
			if (val1.indexOf(this.antonymWords.get(i)) < 0) {
				continue;
			}
			List<String> oppositeWords = this.antonymGroups.get(i);
			boolean result = true;
			for (String oppStr : oppositeWords) {
				if (val1.indexOf(oppStr) >= 0) {
					result = false;
					break;
				}
			}
			if (result) {
				for (String oppStr : oppositeWords) {
					if (val2.indexOf(oppStr) >= 0) {
						// 事实上判断是否再此处，定义的原意是否加上 val1的限制
						return true;
					}
				}
			}
		}
		return false;
	}
}
