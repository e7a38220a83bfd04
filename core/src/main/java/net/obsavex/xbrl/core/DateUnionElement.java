package net.obsavex.xbrl.core;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;

import system.qizx.api.util.time.Duration;

/**
 * A period date (xbrli:instant, xbrli:startDate, xbrli:endDate), of type xbrli:dateUnion: a date or a dateTime.
 * A date alone means the start of that day for a start date and the end of it (midnight of the next day) for an
 * end date or an instant (XBRL 2.1 4.7.2).
 */
public class DateUnionElement extends XbrlElement {
	public static final Duration P1D = Duration.parseDuration("P1D");
	public static final Duration MinusP1D = Duration.parseDuration("-P1D");

	public DateUnionElement(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	@Override
	public void setInnerText(String text) {
		super.setInnerText(text);
		touch();
	}

	public String getValue() {
		String s = getInnerText();
		return s == null ? "" : s.trim();
	}

	/** The moment of a dateUnion value: a date alone is its start, or with {@code endOfDay} its end. */
	static LocalDateTime moment(String value, boolean endOfDay) {
		if (value == null || value.isEmpty())
			return null;
		value = value.trim();
		try {
			// Up to 10 characters, or no 'T', is read as a date. Anything after the first 10
			// characters, such as a zone, is dropped.
			if (value.length() <= 10 || value.indexOf('T') < 0) {
				String d = value.length() > 10 ? value.substring(0, 10) : value;
				LocalDate date = LocalDate.parse(d);
				// The end of day D is midnight at the start of D plus one day.
				return endOfDay ? date.plusDays(1).atStartOfDay() : date.atStartOfDay();
			}
			try {
				// With an offset, the local clock time is kept and the offset is dropped.
				return OffsetDateTime.parse(value).toLocalDateTime();
			} catch (DateTimeParseException e) {
				String v = value.endsWith("Z") ? value.substring(0, value.length() - 1) : value;
				// XML Schema allows 24:00 but java.time does not, so it becomes the start of the
				// next day.
				if (v.startsWith("24:", 11) || v.indexOf("T24:") > 0)
					return LocalDate.parse(v.substring(0, 10)).plusDays(1).atStartOfDay();
				return LocalDateTime.parse(v);
			}
		} catch (DateTimeParseException e) {
			return null;
		}
	}
}
