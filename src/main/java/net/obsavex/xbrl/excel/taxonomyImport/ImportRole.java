/*
 * Holds one role row, its URI and definition, with an id derived from the URI.
 */
package net.obsavex.xbrl.excel.taxonomyImport;

import org.apache.commons.lang3.StringUtils;

public class ImportRole {
	private String id;
	private String roleURI;
	private String definition;

	public String getId() {
		// Takes the URI's last six characters once and caches them, so a URI ending in role-123456
		// gives 123456. The URI must have at least six characters.
		if (id == null && StringUtils.isNotBlank(roleURI)) {
			id = roleURI.substring(roleURI.length() - 6);
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getRoleURI() {
		return roleURI;
	}

	public void setRoleURI(String roleURI) {
		this.roleURI = roleURI;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public ImportRole() {
	}

}
