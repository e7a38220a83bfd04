/*
 * A grouping node in the error tree whose description summarizes its children's message levels. A
 * folder with no level, or at Debug level, acts as a catalog folder: its text is the localized
 * catalog title followed by counts of errors, warnings and notes, and that count text is cached
 * after the first build. A folder at any other level reports only the number of children at its
 * own level.
 */
package net.obsavex.xbrl.excel.report;

import net.obsavex.xbrl.core.MsgLevel;

import org.apache.commons.lang3.StringUtils;
import org.codehaus.jackson.annotate.JsonIgnore;

public class XbrlErrorFolder extends XbrlError {
	@JsonIgnore
	public boolean isShow;
	private String summary;

	@Override
	public String getType() {
		return "foler";
	}

	/**
	 * 本地化分类。
	 */
	private String catalogTitle() {
		return localize(getCatalog());
	}

	private String buildSummary() {
		if (getLevel() == null || getLevel() == MsgLevel.Debug) {
			// 汇总结果只计算一次
			if (!StringUtils.isEmpty(summary))
				return summary;
			int errorCount = 0;
			int warCount = 0;
			int infoCount = 0;
			for (XbrlError childItem : getChildren()) {
				// Fatal children count as errors; Debug and any other unlisted level are left out
				// of this summary.
				switch (childItem.getLevel()) {
				case Note:
					infoCount++;
					break;
				case Warning:
					warCount++;
					break;
				case Error:
				case Fatal:
					errorCount++;
					break;
				}
			}
			summary = errorCount + "个错误，" + warCount + "个警告，" + infoCount + "个提示信息。";
			return summary;
		}
		int errorCount = 0;
		int warCount = 0;
		int infoCount = 0;
		int debugCount = 0;
		for (XbrlError childItem : getChildren()) {
			switch (childItem.getLevel()) {
			case Note:
				infoCount++;
				break;
			case Warning:
				warCount++;
				break;
			case Error:
			case Fatal:
				errorCount++;
				break;
			default:
				debugCount++;
				break;
			}
		}

		StringBuilder message = new StringBuilder();
		// For example, a Warning folder holding 2 warning children and 1 error child reports a
		// warning count of 2, ignoring the error.
		switch (getLevel()) {
		case Note:
			message.append("提示信息").append(infoCount).append("条");
			break;
		case Warning:
			message.append("警告").append(warCount).append("条");
			break;
		case Error:
		case Fatal:
			message.append("错误").append(errorCount).append("条");
			break;
		default:
			message.append("其他").append(debugCount).append("条");
			break;
		}
		return message.toString();
	}

	@Override
	public String getDescription() {
		if (getLevel() != null && getLevel() != MsgLevel.Debug) {
			return buildSummary();
		}
		return catalogTitle() + "： " + buildSummary();
	}
}
