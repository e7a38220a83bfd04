/*
 * An ExcelReport that also keeps a reference to another, already built report.
 */
package net.obsavex.xbrl.excel.report;

/**
 * 上下文域
 */
public class ReportContext extends ExcelReport
{
	// 当前已构造的报告
	final ExcelReport report;

	public ReportContext(ExcelReport report)
	{
		this.report = report;
	}
}
