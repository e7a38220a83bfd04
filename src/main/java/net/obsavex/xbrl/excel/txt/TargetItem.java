package net.obsavex.xbrl.excel.txt;

/**
 * One data line of a TXT data file, as parsed by the builders: index code, concept, unit, unit
 * multiplier (danWei), attribute, end date, organisation code and amount, plus the weight and
 * scale copied from the mapping entry.
 */
public class TargetItem implements Cloneable {
	private String indexCode;
	private String conceptName;
	private String unitRef;
	private String danWei;
	private String attr;
	private String endDate;
	private String orgCode;
	private String amount;
	private String scale;
	private int weight;

	public String getIndexCode() {
		return indexCode;
	}

	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}

	public String getConceptName() {
		return conceptName;
	}

	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}

	public String getUnitRef() {
		return unitRef;
	}

	public void setUnitRef(String unitRef) {
		this.unitRef = unitRef;
	}

	public String getDanWei() {
		return danWei;
	}

	public void setDanWei(String danWei) {
		this.danWei = danWei;
	}

	public String getAttr() {
		return attr;
	}

	public void setAttr(String attr) {
		this.attr = attr;
	}

	public String getEndDate() {
		return endDate;
	}

	public void setEndDate(String endDate) {
		this.endDate = endDate;
	}

	public String getOrgCode() {
		return orgCode;
	}

	public void setOrgCode(String orgCode) {
		this.orgCode = orgCode;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public int getWeight() {
		return weight;
	}

	public void setWeight(int weight) {
		this.weight = weight;
	}

	/**
	 * All fields are Strings or an int, so the shallow copy from Object.clone can be changed
	 * independently of the original.
	 */
	@Override
	public TargetItem clone() {
		try {
			return (TargetItem) super.clone();
		} catch (CloneNotSupportedException e) {
			// This class implements Cloneable, so this branch is not expected to run. It is
			// rethrown unchecked so callers need no try block.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * The item as a data line (fields separated by character 3, in the order of the balance
	 * lines), for the conflict and balance reports.
	 */
	@Override
	public String toString() {
		// A null field is written as "null" by StringBuilder. scale and weight are not part of the
		// line.
		char sep = (char) 3;
		return new StringBuilder().append(indexCode).append(sep).append(conceptName).append(sep).append(unitRef)
				.append(sep).append(danWei).append(sep).append(attr).append(sep).append(endDate).append(sep)
				.append(orgCode).append(sep).append(amount).toString();
	}
}
