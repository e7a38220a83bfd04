/*
 * Describes one role URI mapping: an old URI, a new URI, a middle URI and ids derived from them.
 * An empty new URI means unchanged, and getNewURI fills it from the old URI. getNewId builds "RT_"
 * plus the last path segment of the new URI and caches it in newId. getMidId derives its id from
 * midURI the same way, falling back to newId.
 */
package net.obsavex.xbrl.cleaner;

import org.apache.commons.lang3.StringUtils;

import system.util.Pair;

public class RoleInfo {
	public RoleInfo() {

	}

	public String getMidId() {

		// When explicitMidId is empty, the id is derived from the last path segment of midURI,
		// e.g. ".../abc" gives "RT_abc". Otherwise newId is returned; newId is not modified.
		String midId = this.newId;
		if (StringUtils.isEmpty(this.explicitMidId)) {
			String midURI = this.midURI;
			if (midURI != null) {

				int pos = midURI.lastIndexOf("/");
				if (pos != -1) {
					String s = midURI.substring(pos + 1);
					midId = "RT_" + s;
				}
			}
		}

		return midId;
	}

	public String getMidURI() {
		return midURI;
	}

	public void setMidURI(String roleUri) {
		this.midURI = roleUri;
	}

	public String getNewId() {
		if (StringUtils.isEmpty(this.newId)) {
			String roleUri = this.getNewURI();
			int pos = roleUri.lastIndexOf("/");
			if (pos != -1) {
				String s = roleUri.substring(pos + 1);
				this.newId = "RT_" + s;
			}
		}

		return newId;
	}

	public void setNewId(String newId) {
		this.newId = newId;
	}

	public RoleInfo(String old, String newName) {
		this.oldURI = old;
		this.newURI = newName;
	}

	public RoleInfo(Pair<String, String> pair) {
		this.oldURI = pair.key;

		if (pair.value == null) {
			this.newURI = "";
		} else {
			this.newURI = pair.value.replace(" ", "");
		}

	}

	public String getoldURI() {
		return oldURI;
	}

	public void setoldURI(String oldURI) {
		this.oldURI = oldURI;
	}

	/**
	 * Reads newURI directly, not through getNewURI. Old "a" with new "" returns false, and a null
	 * oldURI is not allowed.
	 */
	public boolean isChangeName() {
		if (this.oldURI.equals(this.newURI)
				|| StringUtils.isEmpty(newURI)) {
			return false;
		}

		return true;
	}

	public String getNewURI() {
		if (StringUtils.isEmpty(this.newURI)) {
			this.newURI = this.oldURI;
		}
		return this.newURI;
	}


	private String oldURI;
	private String newURI; // 等于oldURI则表示名称没有变化
	private String newId;
	private String midURI;
	private String explicitMidId;
}
