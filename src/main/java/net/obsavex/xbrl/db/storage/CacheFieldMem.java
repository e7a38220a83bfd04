/*
 * A cached field tied to a configured column, whose type drives cleaning, conversion and
 * comparison. prepareValue rewrites the raw value before storage: it trims number text, repairs
 * dates and truncates text to the column length. convertValue fills textValue once, using
 * parseNumber and parseDate to map text it cannot read to a cleaned string or BLANK_MARKER. equals
 * picks numeric, date, LOB or text comparison from the column type.
 */
package net.obsavex.xbrl.db.storage;

import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.BigDecimalConstants;
import net.obsavex.xbrl.excel.utils.Decimal;
import system.lang.MutableString;

/**
 * 内存存储字段缓存
 */
public class CacheFieldMem extends CacheField {

	private static final Logger LOG2 = LoggerFactory.getLogger(CacheFieldMem.class);

	private long oid;

	public long getOid() {
		return this.oid;
	}

	public void setOid(long oid) {
		this.oid = oid;
	}

	/**
	 * 字段配置（配置文件中的列对应）
	 */
	private ConfigColumn column;

	public void setColumn(ConfigColumn col) {
		this.column = col;
	}

	/**
	 * The column may be null, as main shows, but the type, decimal and conversion methods
	 * dereference it.
	 */
	public CacheFieldMem(ConfigColumn col) {
		this.column = col;
	}

	/**
	 * True when the configured cell value is the "$ROW_NUM" marker.
	 */
	boolean isRowNumber() {
		if (this.column != null && "$ROW_NUM".equals(this.column.cellValue)) {
			return true;
		}
		return false;

	}

	int getColumnType() {
		return this.getColumn().getType();
	}

	/**
	 * Runs parseNumber on three sample strings with no writer, so measure-code stripping is
	 * skipped.
	 */
	public static void main(String[] args) {
		CacheFieldMem m = new CacheFieldMem(null);
		System.out.println("V=" + m.parseNumber("-1,944,410,334.86（注1）", null));
		System.out.println("V=" + m.parseNumber("362（包括营运保障人员）", null));
		System.out.println("V=" + m.parseNumber("(123.456）", null));
	}

	/**
	 * Dash-like text and "无" become BLANK_MARKER. Commas are removed, measure codes are stripped,
	 * and a scale word or trailing percent is applied. Parentheses then mark a negative or a note.
	 * Any text that still fails BigDecimal gives BLANK_MARKER. Example: "-1,944,410,334.86（注1）"
	 * loses its commas, and the note after the amount is dropped, giving "-1944410334.86".
	 */
	Object parseNumber(String str, XdbWriter conn) {
		if ("-".equals(str) || "－".equals(str) || "--".equals(str) || "无".equals(str)) {
			return BLANK_MARKER;
		}
		str = StringUtils.replace(str, ",", "");

		if (conn != null) {
			Map<String, String> m = conn.getMeasureCodes();
			int c = 0;
			for (Map.Entry<String, String> e : m.entrySet()) {
				if (str.contains(e.getKey())) {
					c++;
					str = str.replace(e.getKey(), "");
				}
			}
			// c counts the distinct codes found; matching more than one unit makes the value
			// blank.
			if (c != 0 && c != 1) { // 多于一个单位
				return BLANK_MARKER;
			}
		}

		try {
			boolean converted = false;
			// Only the first scale word found is removed. If the rest is numeric it is multiplied
			// and returned; otherwise the stripped text falls through to the later checks.
			if (FactNormalizer.isNumeric(str) == false && FactNormalizer.containsScaleWord(str)) {
				for (FactNormalizer.ScaleEntry s : FactNormalizer.multipliers) {
					if (str.contains(s.word)) {
						str = str.replace(s.word, "");
						if (FactNormalizer.isNumeric(str)) {
							BigDecimal bd = new BigDecimal(str);
							bd = bd.multiply(s.multiplier);
							str = bd.toPlainString();
							converted = true;
						}
						break;
					}
				}
			}
			if (converted) {
				return str;
			}
			// A percentage is scaled by 0.01, so "12.5%" gives "0.125".
			if (str.endsWith("%")) {
				String v = str.substring(0, str.length() - 1);
				if (FactNormalizer.isNumeric(v)) {
					BigDecimal bd = new BigDecimal(v);
					bd = bd.multiply(BigDecimalConstants.valueOf("0.01"));
					return bd.toPlainString();
				}
			}

			// The full-width bracket is tried before the ASCII one. Example: "(123.456）" has h=0
			// and t at the last index, so it becomes "-123.456".
			int h = str.indexOf("（");
			if (h == -1) {
				h = str.indexOf("(");
			}
			if (h != -1) {
				int t = str.indexOf("）", h + 1);
				if (t == -1) {
					t = str.indexOf(")", h + 1);
				}
				if (t != -1) {
					if (h == 0 && t == str.length() - 1) {// (12.34）
						str = str.substring(1, t);
						str = "-" + str;
					} else if (h > 0) {// 12.34（注1）
						str = str.substring(0, h).trim();
					} else if (t < str.length() - 1) {// (注1）一4,362,783,083.18
						str = str.substring(t + 1).trim();
					}
				}
			}
			// Built only as a check: the cleaned string is returned, and a parse failure goes to
			// the catch and yields BLANK_MARKER.
			BigDecimal bd = new BigDecimal(str);
			return str;
		} catch (Throwable e) {

		}
		return BLANK_MARKER;
	}

	/**
	 * A trailing midnight time is dropped before FactNormalizer rebuilds the date. An empty or
	 * invalid result becomes BLANK_MARKER.
	 */
	private Object parseDate(String str) {
		if (str != null && str.endsWith("00:00:00")) {
			str = str.substring(0, str.length() - 8).trim();
		}
		String s = FactNormalizer.buildDate(FactNormalizer.splitDateParts(str), false);

		if (StringUtils.isEmpty(s)) {
			return BLANK_MARKER;
		}
		if (FactNormalizer.isValidDate(s)) {
			return s;
		}
		return BLANK_MARKER;
	}

	Object getCachedValue() {
		return this.textValue;

	}

	/**
	 * Runs at most once, because textValue is set to NO_VALUE_MARKER before any work. When the
	 * value already parses for its column type, the marker stays and valueAsString falls back to
	 * the raw value. buf must be non-null on the decimal fallback and varchar paths, since
	 * buf.writer is read there.
	 */
	void convertValue(XdbRecordBuffer buf) {
		if (this.textValue != null) {
			return;
		}
		String s = this.valueAsString();
		this.textValue = NO_VALUE_MARKER;
		if (StringUtils.isEmpty(s)) {
			return;
		}
		ConfigColumn col = this.getColumn();
		if (col.isDecimal()) {

			try {
				// Only a check: well-formed decimals keep NO_VALUE_MARKER.
				new BigDecimal(s);
			} catch (Throwable e2) {
				this.textValue = this.parseNumber(s, buf.writer);
			}
		} else if (col.isDate()) {
			try {
				// Dashes and text longer than 24 characters are blanked without parsing. Otherwise
				// the JDBC escape formats of Timestamp and Date are tried, and a failure falls to
				// parseDate.
				if ("-".equals(s) || "－".equals(s) || s.length() > 24) {
					this.textValue = BLANK_MARKER;
				} else {
					if (s.contains(":")) {
						Timestamp d = Timestamp.valueOf(s);
					} else {
						Date d = Date.valueOf(s);
					}
				}

			} catch (Throwable e2) {
				this.textValue = this.parseDate(s);
			}
		} else if (col.isVarchar()) {
			try {
				int l = col.getVarcharLength(buf.getVarcharScale());
				// A length of 0 leaves the text untouched.
				if (l == 0) {
					return;
				}
				MutableString destination = new MutableString();
				if (buf.writer.isVarcharLengthInByte()) { // 按字节
					FactValue.truncateUtf8(s, l, destination);
				} else { // 按字符
					FactValue.truncateChars(s, l, destination);
				}

				// This is a reference comparison, so textValue changes only when the destination
				// holds a different String object than s.
				if (destination.value != s) {
					this.textValue = destination.value;
				}
			} catch (Throwable e2) {
				this.textValue = BLANK_MARKER;
			}
		}

	}

	@Override
	protected int getDecimals() {
		return this.getColumn().getDecimals();
	}

	/**
	 * Kept consistent with equals on DECIMAL strings because the parent normalises number text
	 * before hashing.
	 */
	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Compares by column type. DECIMAL uses compareTo, so 1.50 equals 1.5. DATE compares parsed
	 * dates, where null equals only null. BLOB and CLOB use equalsLob, and other types use text
	 * equality. Any exception is printed and gives false.
	 */
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (other == null) {
			return false;
		} else if (!(other instanceof CacheField)) {
			return false;
		} else {
			CacheField c2 = (CacheField) other;

			try {
				switch (this.getColumnType()) {
				default:
					return super.equals(other);
				case Types.DECIMAL: {
					BigDecimal s1 = this.getDecimal();
					BigDecimal s2 = c2.getDecimal();
					if (s1 == null) {
						return s2 == null;
					}
					if (s2 != null) {
						return s1.compareTo(s2) == 0;
					} else {
						return false;
					}
				}
				case Types.VARCHAR:
					return super.equals(c2);
				case Types.BLOB:
				case Types.CLOB:
					return super.equalsLob(other);
				case Types.DATE: {
					java.util.Date d1 = this.getDate();
					java.util.Date d2 = c2.getDate();
					if (d1 == null) {
						return d2 == null;
					}
					if (d2 != null) {
						return d1.compareTo(d2) == 0;
					} else {
						return false;
					}
				}
				}
			} catch (Throwable y) {
				y.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * 0 means unset, and the type is then taken from the column once.
	 */
	@Override
	int getValueType() {
		if (this.valueType == 0) {
			this.valueType = this.column.getType();
		}
		return this.valueType;
	}

	public ConfigColumn getColumn() {
		return this.column;
	}

	int columnIndex;

	public int getColumnIndex() {
		return columnIndex;
	}

	public void setColumnIndex(int columnIndex) {
		this.columnIndex = columnIndex;
	}

	/**
	 * 处理值中格式不对和数值过长截断
	 */
	void prepareValue(XdbConnection conn) {
		try {
			ConfigColumn col = this.getColumn();
			if (col.isDecimal()) { // 处理格式不符合数值型的
				String s = this.valueAsString();
				if (StringUtils.isEmpty(s)) {
					return;
				}
				String v = DataFixer.trimNumber(s);
				if (v == s) {
					return;
				}
				if (StringUtils.isEmpty(v)) {
					this.setValue(v);
					return;
				}
				BigDecimal bd = Decimal.parse(v);
				if (bd != null) {
					this.setValue(v);
					return;
				}
			} else if (col.isDate()) {
				String s = this.valueAsString();
				try {
					if (StringUtils.isEmpty(s) || "-".equals(s) || "－".equals(s)) {
						this.setValue(null);
					} else {
						if (s.contains(":")) {
							Timestamp d = Timestamp.valueOf(s);
						} else {
							Date d = Date.valueOf(s);
						}
					}
					return;
				} catch (Throwable e2) {
					String v = DataFixer.fixDateValue(s);
					if (v != s && StringUtils.isNotEmpty(v)) {
						this.setValue(v);
					}
					return;
				}
			} else if (col.isVarchar()) {

				String s = this.valueAsString();
				if (StringUtils.isEmpty(s)) {
					return;
				}
				if (conn == null) {
					return;
				}
				int l = col.getVarcharLength(conn.getVarcharAutoScale());
				if (l == 0) {
					return;
				}

				MutableString destination = new MutableString();
				if (conn.isVarcharLengthInByte()) { // 按字节
					FactValue.truncateUtf8(s, l, destination);
				} else { // 按字符
					FactValue.truncateChars(s, l, destination);
				}

				// The value is replaced only by a genuinely shorter string. The log shows the
				// first 20 characters plus the character and UTF-8 byte counts.
				if (destination.value != null &&
				destination.value != s && destination.value.length() < s.length()) {
					if (s != null && s.length() > 20) {
						try {
							s = s.substring(0, 20) + "..." + " Chars:" + s.length() + " Bytes:"
									+ s.getBytes("UTF-8").length;
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}
					String v = destination.value;
					LOG2.info(this.getColumnName() + " trim: " + " -> " + v.length() + " = " + s);
					this.setValue(v);
				}
			}
		} catch (Throwable e) {
			LOG2.warn("prepare value", e);
		}
	}

}
