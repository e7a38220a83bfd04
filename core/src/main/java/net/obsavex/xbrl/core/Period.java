/*
 * Reads the instant, start, end and forever children of an xbrli:period, classifies the period and
 * compares periods by what their dates mean. periodEqual and periodHash both turn each date into a
 * moment through DateUnionElement. They read instants and end dates as ends of a day and start
 * dates as starts of one, so a date-only value can match the equivalent date-time. A value that
 * cannot be turned into a moment is compared by its raw text instead.
 */
package net.obsavex.xbrl.core;

import java.time.LocalDateTime;
import java.util.Objects;

/**
 * The xbrli:period of a context: an instant, a start and end date, or forever.
 */
public class Period extends XbrlElement {

	public Period(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	public Instant getInstantElement() {
		return (Instant) child(XbrlConstants.Xbrli, "instant");
	}

	public StartDate getStartDateElement() {
		return (StartDate) child(XbrlConstants.Xbrli, "startDate");
	}

	public EndDate getEndDateElement() {
		return (EndDate) child(XbrlConstants.Xbrli, "endDate");
	}

	public XbrlElement getForeverElement() {
		return (XbrlElement) child(XbrlConstants.Xbrli, "forever");
	}

	public boolean isForever() {
		return getForeverElement() != null;
	}

	/** The instant as written (trimmed), or null. */
	public String getInstant() {
		Instant i = getInstantElement();
		return i == null ? null : i.getValue();
	}

	public String getStartDate() {
		StartDate s = getStartDateElement();
		return s == null ? null : s.getValue();
	}

	public String getEndDate() {
		EndDate e = getEndDateElement();
		return e == null ? null : e.getValue();
	}

	public PeriodType getPeriodType() {
		// An instant child wins even when duration children are also present; forever counts as a
		// duration, and a period with none of these children is None.
		if (getInstantElement() != null)
			return PeriodType.Instant;
		if (getStartDateElement() != null || getEndDateElement() != null || isForever())
			return PeriodType.Duration;
		return PeriodType.None;
	}

	/** (start, end) of a duration; (null, instant) of an instant; (null, null) of forever. */
	public Pair<String, String> getPeriodDuration() {
		// An instant goes in the second, end slot, so callers can read the end of either kind in
		// the same place.
		if (getInstantElement() != null)
			return new Pair<>(null, getInstant());
		return new Pair<>(getStartDate(), getEndDate());
	}

	public Instant createInstant() {
		return (Instant) newElement(XbrlConstants.Xbrli, "instant");
	}

	public StartDate createStartDate() {
		return (StartDate) newElement(XbrlConstants.Xbrli, "startDate");
	}

	public EndDate createEndDate() {
		return (EndDate) newElement(XbrlConstants.Xbrli, "endDate");
	}

	/** Same period by the date semantics of XBRL 2.1 (a date ends at midnight of the next day). */
	public boolean periodEqual(Period other) {
		if (other == null)
			return false;
		if (getPeriodType() != other.getPeriodType() || isForever() != other.isForever())
			return false;
		if (isForever())
			return true;
		if (getPeriodType() == PeriodType.Instant)
			return Objects.equals(moment(getInstant(), true), moment(other.getInstant(), true));
		// The same text can give a different moment as a start than as an end, because the end
		// side is read as the end of that day.
		return Objects.equals(moment(getStartDate(), false), moment(other.getStartDate(), false))
				&& Objects.equals(moment(getEndDate(), true), moment(other.getEndDate(), true));
	}

	private static Object moment(String v, boolean end) {
		LocalDateTime m = DateUnionElement.moment(v, end);
		// Falls back to the raw text, so unparsable values still compare and hash, but only by
		// exact spelling.
		return m != null ? m : v;
	}

	/**
	 * Must agree with periodEqual: it hashes the same moments, and every forever period gets the
	 * fixed value one.
	 */
	int periodHash() {
		if (isForever())
			return 1;
		if (getPeriodType() == PeriodType.Instant)
			return Objects.hashCode(moment(getInstant(), true));
		return Objects.hash(moment(getStartDate(), false), moment(getEndDate(), true));
	}
}
