/*
 * Extends ConfigColumn with extra string attributes and defines identity by column name alone. Two
 * instances with the same name are therefore equal and share a hash, and a null name hashes to 0.
 */
package net.obsavex.xbrl.db.storage;

import org.apache.commons.lang3.StringUtils;

public class XdbSyncColumn extends ConfigColumn {
	private String columnId;
	private String conceptQName;
	private String preferedLabel;
	private String xbrlLabel;
	private String autoExtend;
	private String pxLabel;
	
	@Override
	public boolean equals(Object obj) {
		// Only column names are compared; every other attribute is ignored.
		if (obj instanceof XdbSyncColumn) {
			XdbSyncColumn rhs = (XdbSyncColumn)obj;
			return StringUtils.equals(this.getColumnName(), rhs.getColumnName());
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return this.getColumnName() != null ? this.getColumnName().hashCode() : 0;
	}
	
	public String getColumnId() {
		return columnId;
	}
	public void setColumnId(String columnId) {
		this.columnId = columnId;
	}
	public String getConceptQName() {
		return conceptQName;
	}
	public void setConceptQName(String conceptQName) {
		this.conceptQName = conceptQName;
	}
	public String getPreferedLabel() {
		return preferedLabel;
	}
	public void setPreferedLabel(String preferedLabe) {
		this.preferedLabel = preferedLabe;
	}
	public String getXbrlLabel() {
		return xbrlLabel;
	}
	public void setXbrlLabel(String xbrlLabel) {
		this.xbrlLabel = xbrlLabel;
	}
	public String getAutoExtend() {
		return autoExtend;
	}
	public void setAutoExtend(String autoExtend) {
		this.autoExtend = autoExtend;
	}
	public String getPxLabel() {
		return pxLabel;
	}
	public void setPxLabel(String pxLabel) {
		// A trailing "[abstract]" in any letter case is removed and the rest trimmed, so "Assets
		// [Abstract]" is stored as "Assets"; labels without that suffix are stored untrimmed.
		if (pxLabel != null && StringUtils.endsWithIgnoreCase(pxLabel, "[abstract]")) {
			pxLabel = StringUtils.removeEndIgnoreCase(pxLabel, "[abstract]").trim();
		}
		this.pxLabel = pxLabel;
	}
}
