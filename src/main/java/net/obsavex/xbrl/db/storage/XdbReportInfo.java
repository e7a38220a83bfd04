/*
 * Plain bean mirroring one row of the report index table in the database, exposing reportId,
 * compReportId, fileId, detailCode and dataSource through getters and setters with no checks or
 * derived values; reportId is a primitive long and stays 0 until set.
 */
package net.obsavex.xbrl.db.storage;

/**
 * 数据库中报告索引表中的相关字段。
 * */
public class XdbReportInfo {
	private long reportId;

	private String compReportId;
	
	private String fileId;
	
	private String detailCode;
	
	private String dataSource;

	public long getReportId() {
		return reportId;
	}

	public void setReportId(long reportId) {
		this.reportId = reportId;
	}

	public String getCompReportId() {
		return compReportId;
	}

	public void setCompReportId(String compReportId) {
		this.compReportId = compReportId;
	}

	public String getFileId() {
		return fileId;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public String getDetailCode() {
		return detailCode;
	}

	public void setDetailCode(String detailCode) {
		this.detailCode = detailCode;
	}

	public String getDataSource() {
		return dataSource;
	}

	public void setDataSource(String dataSource) {
		this.dataSource = dataSource;
	}
}
