package net.obsavex.xbrl.excel.spreadjs;

public class SpreadColumn {
	private Integer size;

	/**
	 * Start and end indexes are package-private, so they are not bean properties and are not
	 * serialized by Jackson.
	 */
	int startIndex;

	int endIndex;

	/**
	 * @return the size
	 */
	public Integer getSize() {
		return size;
	}

	/**
	 * @param size the size to set
	 */
	public void setSize(Integer size) {
		this.size = size;
	}

}
