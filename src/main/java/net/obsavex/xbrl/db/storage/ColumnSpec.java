/*
 * Holds one column's upper-cased name, its upper-cased database type and a remark. A null type
 * falls back to VARCHAR, while a null or empty name is kept as given.
 */
package net.obsavex.xbrl.db.storage;

class ColumnSpec {
    private String name;
    private String dbType;
    @SuppressWarnings("unused")
	private String remark;

    void setRemark(String remark) {
        this.remark = remark;
    }

    String getName() {
        return name;
    }

    void setName(String name) {
        this.name = (name != null && !name.isEmpty()) ? name.toUpperCase() : name;
    }

    void setDbType(String dbType) {
        this.dbType = dbType != null ? dbType.toUpperCase() : "VARCHAR";
    }
}
