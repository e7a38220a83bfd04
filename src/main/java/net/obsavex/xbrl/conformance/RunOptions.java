/*
 * Switches for one ConformanceRunner run, read by runValidation; entity resolution and load
 * tracing start on, the rest off or null.
 */
package net.obsavex.xbrl.conformance;

import net.obsavex.xbrl.conformance.statistic.SecReport;

class RunOptions {
	boolean validateFormula;
	// 启用CAS验证
	boolean casProcessing;
	boolean parallelEnabled;
	// 是否修正输出
	boolean cleanOutput;
	String entryPath;
	boolean resolveEntities = true;
	SecReport report;
	boolean traceFormula;
	String extraSchema;
	String extraSchema2;
	// 输出加载跟踪
	boolean traceLoading = true;
	// 启用Default Assertion
	boolean raiseDefaultAssertion;
	// 公式名
	String formulaName;
	// 导出分类信息
	boolean exportDts;
}
