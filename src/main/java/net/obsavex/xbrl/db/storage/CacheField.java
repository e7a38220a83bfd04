/*
 * Holds one column's value in a cached row and gives lazy typed views of it (decimal, long, date,
 * text, bytes) plus the hashing and equality used to compare rows. The raw value lives in value,
 * while textValue holds a converted form set elsewhere, with two identity-compared markers:
 * NO_VALUE_MARKER means fall back to the raw value and BLANK_MARKER means treat it as null.
 * hashCode rewrites numeric and date strings in place into a normal form, so later equals and hash
 * calls see the cleaned text. Text comparison counts empty strings as null.
 */
package net.obsavex.xbrl.db.storage;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import system.lang.CLRString;
import net.obsavex.xbrl.excel.utils.Decimal;

/**
 * 存储字段缓存
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CacheField  {

	private static final Logger LOG = LoggerFactory.getLogger(CacheField.class);

	String columnName;

	int valueType;

	Object value;

	Object textValue;

	BigDecimal decimalValue;

	Date dateValue;

	// Sentinel for textValue saying the raw value needs no conversion; it is matched only by
	// identity.
	static Object NO_VALUE_MARKER = new Object();
	// Built with new String so it is a distinct instance, and an identity test never confuses it
	// with another empty string; it marks the value as blank, read as null.
	static Object BLANK_MARKER = new String("");

	WordCC category;

	CacheRecordMem record;

	@Override
	public String toString() {
		return (new StringBuilder(String.valueOf(this.columnName))).append("=").append(this.value).toString();
	}

	// The result is cached in decimalValue. A parse failure is swallowed and leaves the cache
	// null, so the next call parses again; empty text also gives null. Example: "12.50" gives
	// 12.50.
	BigDecimal getDecimal() {
		if (this.value == null) {
			return null;
		}
		if (this.decimalValue == null) {
			if (this.value instanceof BigDecimal) {
				this.decimalValue = (BigDecimal) this.value;
			} else {
				try {
					String s = this.value.toString();
					if (s.length() == 0) {
						this.decimalValue = null;
					} else {
						this.decimalValue = new BigDecimal(s);
					}
				} catch (Throwable ex) {
				}
			}
		}
		return this.decimalValue;
	}

	// Null or unparseable values give 0; fractions are cut by longValue, so 3.9 gives 3.
	long getLong() {
		BigDecimal data = this.getDecimal();
		return (data == null ? 0L : data.longValue());

	}

	// SimpleDateFormat is not thread-safe, so each thread gets its own instance.
	static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd"));
	static final ThreadLocal<SimpleDateFormat> DATE_TIME_FORMAT = ThreadLocal
			.withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	// A midnight suffix is stripped first, and text still longer than 10 characters is read with
	// the date-time pattern. Example: "2007-04-03 00:00:00" becomes "2007-04-03" and uses
	// yyyy-MM-dd. A failure returns null without caching, so it is parsed again on the next call.
	Date getDate() {
		if (this.value == null) {
			return null;
		}
		if (this.dateValue == null) {
			if (this.value instanceof Date) {
				this.dateValue = (Date) this.value;
			} else {
				String s = this.value.toString();
				if (StringUtils.isEmpty(s)) {
					return null;
				}
				try {
					s = StringUtils.removeEnd(s, " 00:00:00");
					s = StringUtils.removeEnd(s, " 00:00:00.0");
					if (s.length() > 10) {
						this.dateValue = DATE_TIME_FORMAT.get().parse(s);
					} else {
						this.dateValue = DATE_FORMAT.get().parse(s);
					}
				} catch (Throwable ex) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("invalid date: " + s);
					}
					return null;
				}
			}
		}

		return this.dateValue;
	}

	// textValue wins unless it is null or NO_VALUE_MARKER; BLANK_MARKER yields null, so a blanked
	// value reads as absent.
	public String valueAsString() {
		if (this.textValue == null || this.textValue == NO_VALUE_MARKER) {
			if (this.value instanceof String) {
				return (String) this.value;
			} else {
				return (this.value != null ? this.value.toString() : null);
			}
		} else {
			if (this.textValue == BLANK_MARKER) {
				return null;
			}
			return textValue.toString();
		}
	}

	// Strings are encoded with the platform default charset. A converted textValue that is not a
	// byte array gives null.
	byte[] getBytes2() {
		if (this.textValue == null || this.textValue == NO_VALUE_MARKER) {
			if (this.value instanceof String) {
				return ((String) this.value).getBytes();
			} else {
				return (this.value != null && this.value instanceof byte[] ? (byte[]) this.value : null);
			}
		}

		if (this.textValue == BLANK_MARKER) {
			return null;
		}
		return (textValue != null && textValue instanceof byte[] ? (byte[]) textValue : null);
	}

	String getString() {
		if (this.value instanceof String) {
			return (String) this.value;
		} else {
			return (this.value != null ? this.value.toString() : null);
		}
	}

	String getColumnName() {
		return this.columnName;
	}

	protected int getDecimals() {
		return -1;
	}

	// Rounds HALF_UP to getDecimals() places when there are more fraction digits, then drops
	// trailing zeros and a bare dot. The base class returns -1, so it never rounds. Examples:
	// "2.00" becomes "2." and then "2". With 2 decimals, "1.2350" rounds to "1.24". Text without a
	// dot is returned as is. Any exception returns the string as it stood at that point.
	String normalizeNumber(String str) {
		try {
			if (str == null || str.length() == 0) {
				return str;
			}

			int dot = str.lastIndexOf(".");
			if (dot == -1) {
				return str;
			}

			int decimal = this.getDecimals();
			if (decimal > 0 && ((str.length() - dot - 1) > decimal)) {
				BigDecimal bd = Decimal.parse(str);
				if (bd != null) {
					bd = bd.setScale(decimal, RoundingMode.HALF_UP);
					str = bd.toPlainString();
				}
			}

			if (str.charAt(str.length() - 1) != '0') {
				return str;
			}
			if (dot != -1) {
				int t = -1;
				for (int i = str.length() - 1; i > dot; i--) {
					char c = str.charAt(i);
					if (c == '0') {
						t = i;
					} else {
						break;
					}
				}
				if (t != -1) {
					str = str.substring(0, t);
				}
				if (str.charAt(str.length() - 1) == '.') {
					str = str.substring(0, str.length() - 1);
				}
			}

			return str;
		} catch (Throwable ex) {

		}
		return str;
	}

	// Byte arrays hash as their length plus the unsigned values of at most the first 50 bytes.
	// DECIMAL, NUMERIC, DATE and TIMESTAMP strings are normalised and written back into value
	// first, so calling hashCode changes the field.
	@Override
	public int hashCode() {
		if (this.value == null && this.textValue == null) {
			return 0;
		}

		if (this.value instanceof byte[]) {
			byte[] bs = (byte[]) this.value;

			int v = bs.length;
			int min = Math.min(v, 50);
			for (int i = 0; i < min; i++) {
				int b = 0xFF & bs[i];
				v += b;
			}
			return v;
		}

		else if (this.value instanceof String) {
			String s = (String) this.value;
			switch (this.getValueType()) {
			// Uses the DECIMAL and NUMERIC types of java.sql.Types; for example "3.500" is stored
			// back as "3.5".
			case Types.DECIMAL:
			case Types.NUMERIC:
				this.value = normalizeNumber(s);
				break;
			case Types.DATE:
			case Types.TIMESTAMP:
				// Cuts at the first midnight time and any trailing T, so "2007-04-03T00:00:00" is
				// stored back as "2007-04-03".
				int c = s.indexOf("00:00:00");
				if (c != -1) {
					s = s.substring(0, c).trim();
					// 以时间为标记情况
					if (s.endsWith("T")) { // 2007-04-03T00:00:00
						s = s.substring(0, s.length() - 1);
					}
					this.value = s;
				}
				break;
			default:

				break;

			}
		}

		// Hash the same text that equals compares, with empty text counted as null.
		String text = this.valueAsString();
		return StringUtils.isEmpty(text) ? 0 : text.hashCode();
	}

	// Works like equals, but compares text only after both sides pass through
	// CLRString.normalizeWhitespace.
	public boolean equalsLob(Object other) {
		if (other == this) {
			return true;
		} else if (other == null) {
			return false;
		} else if (!(other instanceof CacheField)) {
			return false;
		} else {
			CacheField field = (CacheField) other;
			// If either side holds bytes, both must be byte arrays of the same length and content;
			// a byte array against any other value is unequal.
			if (this.value instanceof byte[] || field.value instanceof byte[]) {
				if (this.value == field.value) {
					return true;
				}
				if (this.value == null || field.value == null) {
					return false;
				}
				if (this.value instanceof byte[] && field.value instanceof byte[]) {
					byte[] bs1 = (byte[]) this.value;
					byte[] bs2 = (byte[]) field.value;
					if (bs1.length != bs2.length) {
						return false;
					}
					for (int i = 0, sz = bs1.length; i < sz; i++) {
						if (bs1[i] != bs2[i]) {
							return false;
						}
					}
					return true;
				} else {
					return false;
				}
			} else {
				String s1 = this.valueAsString();
				String s2 = field.valueAsString();
				if (StringUtils.isEmpty(s1)) {
					s1 = null;
				}
				if (StringUtils.isEmpty(s2)) {
					s2 = null;
				}
				return StringUtils.equals(CLRString.normalizeWhitespace(s1), CLRString.normalizeWhitespace(s2));
			}
		}
	}

	// Empty text and null compare equal, so "" matches a missing value. Byte arrays are compared
	// element by element.
	@Override
	public boolean equals(Object other) {
		if (other == this) {
			return true;
		} else if (other == null) {
			return false;
		} else if (!(other instanceof CacheField)) {
			return false;
		} else {
			CacheField field = (CacheField) other;
			if (this.value instanceof byte[] || field.value instanceof byte[]) {
				if (this.value == field.value) {
					return true;
				}
				if (this.value == null || field.value == null) {
					return false;
				}
				if (this.value instanceof byte[] && field.value instanceof byte[]) {
					byte[] bs1 = (byte[]) this.value;
					byte[] bs2 = (byte[]) field.value;
					if (bs1.length != bs2.length) {
						return false;
					}
					for (int i = 0, sz = bs1.length; i < sz; i++) {
						if (bs1[i] != bs2[i]) {
							return false;
						}
					}
					return true;
				} else {
					return false;
				}
			} else {
				String s1 = this.valueAsString();
				String s2 = field.valueAsString();
				if (StringUtils.isEmpty(s1)) {
					s1 = null;
				}
				if (StringUtils.isEmpty(s2)) {
					s2 = null;
				}
				return StringUtils.equals(s1, s2);
			}
		}
	}

	// The name is stored upper-cased, and CacheRecord uses that form as its map key. A null name
	// throws NullPointerException.
	public CacheField setColumName(String columName) {
		this.columnName = columName.toUpperCase();
		return this;
	}

	int getValueType() {
		return this.valueType;
	}

	public CacheField setValueType(int valueType) {
		this.valueType = valueType;
		return this;
	}

	Object getValue() {
		return this.value;
	}

	// Only Types.DECIMAL counts here; NUMERIC does not.
	boolean isDecimal() {
		if (this.getValueType() == Types.DECIMAL) {
			return true;
		}
		return false;
	}

	// Strings are trimmed only for DECIMAL columns. The cached decimalValue, dateValue and
	// textValue are not cleared here.
	public CacheField setValue(Object v) {
		this.value = v;
		if (isDecimal() && v != null && v instanceof String) {
			this.value = ((String) v).trim();
		}
		return this;
	}

}
