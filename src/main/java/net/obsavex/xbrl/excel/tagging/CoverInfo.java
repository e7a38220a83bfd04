/*
 * Holds the text fields of a report cover sheet and fills them by scanning a sheet laid out as
 * label and value pairs. loadSheet reads column A of each row as a label and column B as its
 * value. It assigns the value to the field whose fixed label matches. The getters and setters are
 * plain properties around those fields.
 */
package net.obsavex.xbrl.excel.tagging;

import net.obsavex.xbrl.excel.utils.RangeUtils;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;

import system.lang.CLRString;

public class CoverInfo
{
	private String reportType;
	private String reportName;
	private String reportEndDate;
	private String entityCode;
	private String companyName;
	private String versionNo;
	private String versionDate;
	private String linkman;
	private String linkmanTelephone;
	private String linkmanEmail;
	public String getReportType()
	{
		return reportType;
	}
	public void setReportType(String reportType)
	{
		this.reportType = reportType;
	}
	public String getReportName()
	{
		return reportName;
	}
	public void setReportName(String reportName)
	{
		this.reportName = reportName;
	}
	public String getReportEndDate()
	{
		return reportEndDate;
	}
	public void setReportEndDate(String reportEndDate)
	{
		this.reportEndDate = reportEndDate;
	}
	public String getEntityCode()
	{
		return entityCode;
	}
	public void setEntityCode(String entityCode)
	{
		this.entityCode = entityCode;
	}
	public String getCompanyName()
	{
		return companyName;
	}
	public void setCompanyName(String companyName)
	{
		this.companyName = companyName;
	}
	public String getVersionNo()
	{
		return versionNo;
	}
	public void setVersionNo(String versionNo)
	{
		this.versionNo = versionNo;
	}
	public String getVersionDate()
	{
		return versionDate;
	}
	public void setVersionDate(String versionDate)
	{
		this.versionDate = versionDate;
	}
	public String getLinkman()
	{
		return linkman;
	}
	public void setLinkman(String linkman)
	{
		this.linkman = linkman;
	}
	public String getLinkmanTelephone()
	{
		return linkmanTelephone;
	}
	public void setLinkmanTelephone(String linkmanTelephone)
	{
		this.linkmanTelephone = linkmanTelephone;
	}
	public String getLinkmanEmail()
	{
		return linkmanEmail;
	}
	public void setLinkmanEmail(String linkmanEmail)
	{
		this.linkmanEmail = linkmanEmail;
	}
	public CoverInfo loadSheet(Sheet sheet)
	{
		Row row;
		Cell a,b;
		String label, content;
		// getLastRowNum is a zero-based row index, so the loop includes it.
		int lastRow = sheet.getLastRowNum();
		for(int i=0; i<=lastRow; ++i)
		{
			row = sheet.getRow(i);
			// Rows that were never created come back null and are skipped, as are rows missing
			// either of the first two cells.
			if(row == null) continue;
			a = row.getCell(0);
			b = row.getCell(1);
			if(a == null || b == null) continue;
			label = RangeUtils.getText(a);
			// Both label and value pass through CLRString.trimAll before use, and the label is
			// then compared with each fixed label by exact equality.
			label = CLRString.trimAll(label);
			
			content = RangeUtils.getText(b);
			content = CLRString.trimAll(content);
			// The label is tested against ten fixed labels in turn, and an unknown label is
			// ignored. When a label appears on several rows, the last row wins because later
			// assignments overwrite earlier ones.
			if("报告类型".equals(label))
				this.reportType = content;
			else if ("报告名称".equals(label))
				this.reportName = content;
			else if ("报告周期".equals(label))
				this.reportEndDate = content;
			else if ("报告主体".equals(label))
				this.entityCode = content;
			else if ("信息披露义务人".equals(label))
				this.companyName = content;
			else if("版本号".equals(label))
				this.versionNo = content;
			else if("版本日期".equals(label))
				this.versionDate = content;
			else if("联系人".equals(label))
				this.linkman = content;
			else if("联系人电话".equals(label))
				this.linkmanTelephone = content;
			else if("联系人邮箱".equals(label))
				this.linkmanEmail = content;
		}
		// Returns the same instance so the call can be chained after construction.
		return this;
	}
}
