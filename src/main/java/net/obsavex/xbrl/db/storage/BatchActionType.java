/*
 * Maps a batch action code to an update or a delete; tryParse is lenient, so any text it does not
 * recognise, including null, counts as an update.
 */
package net.obsavex.xbrl.db.storage;

/**
 * 实例操作类型 U：Update；D：Delete
 */
public enum BatchActionType {
	/**
	 * 更新
	 */
	UPDATE("U"),

	/**
	 * 删除
	 */
	DELETE("D");
	
	private String value;

	/**
	 * Only D, DELETE and CLEAR give DELETE, matched without regard to case, so for example "clear"
	 * deletes and "X" updates.
	 */
	public static BatchActionType tryParse(String actionType) {
		if ("D".equalsIgnoreCase(actionType) ||
				"DELETE".equalsIgnoreCase(actionType) ||
				"CLEAR".equalsIgnoreCase(actionType)
				) {
			return DELETE;
		}
		else {
			return UPDATE;
		}
	}

	private BatchActionType(String value) {
		this.value = value;
	}

	public String value() {
		return this.value;
	}

}
