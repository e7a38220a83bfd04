/*
 * Maps a PostgreSQL object of type wordcc to two string fields, tag and id, and back. The text
 * form is "(tag,id)": getValue builds it from the fields and setValue parses it into them, while
 * equality and hashing look only at the two fields.
 */
package net.obsavex.xbrl.db.storage;

import java.sql.SQLException;

import org.apache.commons.lang3.StringUtils;
import org.postgresql.util.PGobject;

public class WordCC extends PGobject {
	private static final long serialVersionUID = 1L;

	private String tag;
	private String id;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return (WordCC) super.clone();
	}

	@Override
	public int hashCode() {
		return (tag != null ? tag.hashCode() : 0)
				+ (id != null ? id.hashCode() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof WordCC) {
			WordCC o = (WordCC) obj;
			if (o == this)
				return true;
			if (StringUtils.equals(tag, o.tag)
					&& StringUtils.equals(id, o.id))
				return true;
		}
		return false;
	}

	public WordCC(String tag, String id) {
		this();
		this.tag = tag;
		this.id = id;
	}

	public WordCC() {
		super();
		this.setType("wordcc");
	}

	public WordCC(String field_value) throws SQLException {
		this();
		setValue(field_value);
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getValue() {
		// A null field is written as nothing, e.g. tag "A" with a null id gives "(A,)".
		StringBuilder sb = new StringBuilder(50).append('(');
		if (tag != null)
			sb.append(tag);
		sb.append(',');
		if (id != null)
			sb.append(id);
		return sb.append(')').toString();
	}

	@Override
	public void setValue(String value) {
		// Empty text, or text not wrapped in parentheses, is ignored and leaves both fields
		// unchanged.
		if (StringUtils.isEmpty(value))
			return;

		if (!value.startsWith("(") || !value.endsWith(")"))
			return;

		value = value.substring(1, value.length() - 1);
		// Empty tokens are kept, so each field stays in its own position.
		String[] values = StringUtils.splitPreserveAllTokens(value, ',');
		// Reading "(A,)" sets id to "" rather than null, while "(A)" or "()" leaves the fields for
		// the missing positions as they were.
		if (values.length > 0)
			tag = values[0];
		if (values.length > 1)
			id = values[1];
	}
}
