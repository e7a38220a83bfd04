package net.obsavex.xbrl.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.obsavex.xbrl.core.dimension.ExplicitMember;
import net.obsavex.xbrl.core.dimension.MemberElement;
import net.obsavex.xbrl.core.dimension.TypedMember;
import system.qizx.api.QName;

/**
 * An xbrli:context: entity (identifier, segment), period and scenario; the dimension members of its segment and
 * scenario make its dimensional coordinates.
 */
public class Context extends XbrlElement {
	private ContextWrapper wrapper;
	private Object tag;
	/**
	 * Null until first read, and again after process or miniCompile.
	 */
	private Map<QName, MemberElement[]> dimensions;

	public Context(String prefix, String localName, String ns, XbrlDocument doc) {
		super(prefix, localName, ns, doc);
	}

	// ---- parts ----

	public Entity getEntity() {
		return (Entity) child(XbrlConstants.Xbrli, "entity");
	}

	public Period getPeriod() {
		return (Period) child(XbrlConstants.Xbrli, "period");
	}

	public Scenario getScenario() {
		return (Scenario) child(XbrlConstants.Xbrli, "scenario");
	}

	public Segment getSegment() {
		Entity e = getEntity();
		// The segment sits inside the entity; null when either is missing.
		return e == null ? null : e.getSegment();
	}

	public Entity createEntity() {
		return (Entity) newElement(XbrlConstants.Xbrli, "entity");
	}

	public Period createPeriod() {
		return (Period) newElement(XbrlConstants.Xbrli, "period");
	}

	public Scenario createScenario() {
		return (Scenario) newElement(XbrlConstants.Xbrli, "scenario");
	}

	public ExplicitMember createExplicitMember() {
		return (ExplicitMember) getOwnerDocument().createElement(QNameConstants.explicitMember);
	}

	public TypedMember createTypedMember() {
		return (TypedMember) getOwnerDocument().createElement(QNameConstants.typedMember);
	}

	public String getIdentifierScheme() {
		Entity e = getEntity();
		Identifier i = e == null ? null : e.getIdentifier();
		return i == null ? null : i.getScheme();
	}

	public String getIdentifierValue() {
		Entity e = getEntity();
		Identifier i = e == null ? null : e.getIdentifier();
		return i == null ? null : i.getIdentifierValue();
	}

	public PeriodType getPeriodType() {
		Period p = getPeriod();
		// No period gives PeriodType.None rather than null.
		return p == null ? PeriodType.None : p.getPeriodType();
	}

	public String getInstant() {
		Period p = getPeriod();
		return p == null ? null : p.getInstant();
	}

	public String getStartDate() {
		Period p = getPeriod();
		return p == null ? null : p.getStartDate();
	}

	public String getEndDate() {
		Period p = getPeriod();
		return p == null ? null : p.getEndDate();
	}

	/** (start, end) of a duration; (null, instant) of an instant; (null, null) of forever or without a period. */
	public Pair<String, String> getPeriodDuration() {
		Period p = getPeriod();
		// A context without a period gives (null, null), the same as forever.
		return p == null ? new Pair<>(null, null) : p.getPeriodDuration();
	}

	public ContextWrapper getContextWrapper() {
		return wrapper;
	}

	public void setContextWrapper(ContextWrapper wrapper) {
		this.wrapper = wrapper;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	// ---- dimensions ----

	/** The dimension members of segment and scenario, by dimension (read once; see {@link #process(Object)}). */
	public Map<QName, MemberElement[]> getDimensionContents() {
		// The field is read once, so a reset between the check and the return cannot yield null.
		Map<QName, MemberElement[]> map = dimensions;
		if (map == null) {
			Map<QName, List<MemberElement>> work = new LinkedHashMap<>();
			// Segment first, then scenario, so for a dimension in both the segment member comes
			// first and getDimensionValue returns it.
			for (OpenContextComponent c : new OpenContextComponent[] { getSegment(), getScenario() })
				if (c != null)
					for (MemberElement m : c.children(MemberElement.class))
						if (m.getDimension() != null)
							work.computeIfAbsent(m.getDimension(), k -> new ArrayList<>()).add(m);
			map = new LinkedHashMap<>();
			for (Map.Entry<QName, List<MemberElement>> e : work.entrySet())
				map.put(e.getKey(), e.getValue().toArray(new MemberElement[e.getValue().size()]));
			// Kept until process or miniCompile; member edits made meanwhile are not seen.
			dimensions = map;
		}
		return map;
	}

	public MemberElement getDimensionValue(QName dimension) {
		MemberElement[] m = getDimensionContents().get(dimension);
		// Only the first member of a repeated dimension counts.
		return m == null || m.length == 0 ? null : m[0];
	}

	/** The member of an explicit dimension, or null. */
	public QName getExplicitDimensionValue(QName dimension) {
		MemberElement m = getDimensionValue(dimension);
		// Null for a typed member, for a dimension the context lacks, or for an explicit member
		// without content.
		return m instanceof ExplicitMember ? ((ExplicitMember) m).getDimensionContent() : null;
	}

	public TypedMember getTypedDimensionValue(QName dimension) {
		MemberElement m = getDimensionValue(dimension);
		return m instanceof TypedMember ? (TypedMember) m : null;
	}

	/** Reads the context again after a change (dimension members, period). */
	public void process(Object context) {
		// Dropping the cache makes the next read scan segment and scenario again.
		dimensions = null;
	}

	public void miniCompile(ProcessContext context) {
		// The same cache reset as process.
		dimensions = null;
	}

	// ---- equality ----

	private static Map<QName, MemberElement> flatMembers(Context c) {
		Map<QName, MemberElement> map = new LinkedHashMap<>();
		// Only the first member of each dimension is kept, so a repeated dimension compares by its
		// first member.
		for (Map.Entry<QName, MemberElement[]> e : c.getDimensionContents().entrySet())
			if (e.getValue().length > 0)
				map.put(e.getKey(), e.getValue()[0]);
		return map;
	}

	private boolean identifierEqual(Context other) {
		return Objects.equals(getIdentifierScheme(), other.getIdentifierScheme())
				&& Objects.equals(getIdentifierValue(), other.getIdentifierValue());
	}

	private boolean periodEqual(Context other) {
		Period a = getPeriod(), b = other.getPeriod();
		// Two missing periods count as equal.
		return a == null ? b == null : a.periodEqual(b);
	}

	/** s-equal contexts (XBRL 2.1 4.10): identifier, period, segment and scenario. */
	public boolean SEqual(Context other) {
		if (other == this)
			return true;
		if (other == null || !identifierEqual(other) || !periodEqual(other))
			return false;
		// Passes false where nonXdtContentEqual passes true; s-equality takes segment and scenario
		// whole.
		return XEqual.sequenceEqual(getSegment(), other.getSegment(), false)
				&& XEqual.sequenceEqual(getScenario(), other.getScenario(), false);
	}

	/** Same identifier, period and dimension members, with s-equal other content of segment and scenario. */
	public boolean XdtEqual(Context other) {
		if (other == this)
			return true;
		// XdtEqual2 covers identifier, period and dimensions; the open content must match besides.
		return other != null && XdtEqual2(other) && nonXdtContentEqual(other);
	}

	/** Same identifier, period and dimension members (other open content not compared). */
	public boolean XdtEqual2(Context other) {
		if (other == this)
			return true;
		return other != null && identifierEqual(other) && periodEqual(other)
				&& XEqual.membersEqual(flatMembers(this), flatMembers(other));
	}

	public boolean isXdtEqual(Context other) {
		return XdtEqual(other);
	}

	/**
	 * Equal to {@code other} in everything but the period, and of the given period: start and end dates, or
	 * an instant when {@code start} is null.
	 */
	public boolean XdtEqual(Context other, String start, String endOrInstant) {
		// The period of other is not compared; only this context's period is checked against the
		// given dates.
		if (other == null || !identifierEqual(other) || !XEqual.membersEqual(flatMembers(this), flatMembers(other))
				|| !nonXdtContentEqual(other))
			return false;
		Period p = getPeriod();
		// A context without a period never matches.
		if (p == null)
			return false;
		// Both sides pass through DateUnionElement.moment with the same flag, so dates are
		// compared as moments, not as text; ends and instants use true, starts false.
		if (start == null)
			return p.getPeriodType() == PeriodType.Instant && Objects.equals(DateUnionElement.moment(p.getInstant(), true),
					DateUnionElement.moment(endOrInstant, true));
		return p.getPeriodType() == PeriodType.Duration
				&& Objects.equals(DateUnionElement.moment(p.getStartDate(), false), DateUnionElement.moment(start, false))
				&& Objects.equals(DateUnionElement.moment(p.getEndDate(), true), DateUnionElement.moment(endOrInstant, true));
	}

	private boolean nonXdtContentEqual(Context other) {
		return XEqual.sequenceEqual(getSegment(), other.getSegment(), true)
				&& XEqual.sequenceEqual(getScenario(), other.getScenario(), true);
	}

	/** Same identifier, period and non-dimensional content (dimension members not compared). */
	public boolean nonXdtEqual(Context other) {
		return other != null && identifierEqual(other) && periodEqual(other) && nonXdtContentEqual(other);
	}

	/** A hash that contexts equal by {@link #XdtEqual(Context)} (or its other forms) share. */
	public int computeHashCode() {
		Period p = getPeriod();
		// Open content outside the dimensions is left out, so contexts differing only there share
		// a hash but stay unequal.
		int h = Objects.hash(getIdentifierScheme(), getIdentifierValue(), p == null ? 0 : p.periodHash());
		for (Map.Entry<QName, MemberElement> e : flatMembers(this).entrySet()) {
			MemberElement m = e.getValue();
			// Members are added, so their order does not change the hash; typed members hash their
			// trimmed text.
			h += e.getKey().hashCode() ^ (m instanceof ExplicitMember ? Objects.hashCode(((ExplicitMember) m).getDimensionContent())
					: Objects.hashCode(m.getInnerText() == null ? null : m.getInnerText().trim()));
		}
		return h;
	}

	/** An id made from the period and the dimension members, for a new context. */
	public String getCompuatedId() {
		// E.g. an instant with one explicit member gives "c_" + instant + "_" + dimension local
		// name + "_" + member local name.
		StringBuilder sb = new StringBuilder("c");
		Period p = getPeriod();
		if (p != null) {
			if (p.getPeriodType() == PeriodType.Instant)
				sb.append('_').append(p.getInstant());
			else if (p.isForever())
				sb.append("_forever");
			else
				sb.append('_').append(p.getStartDate()).append('_').append(p.getEndDate());
		}
		for (Map.Entry<QName, MemberElement> e : flatMembers(this).entrySet()) {
			MemberElement m = e.getValue();
			sb.append('_').append(e.getKey().getLocalPart());
			if (m instanceof ExplicitMember && ((ExplicitMember) m).getDimensionContent() != null)
				sb.append('_').append(((ExplicitMember) m).getDimensionContent().getLocalPart());
		}
		// Any character but letters, digits, '_', '.' and '-' becomes '_', e.g. a ':' of a
		// dateTime.
		return sb.toString().replaceAll("[^A-Za-z0-9_.\\-]", "_");
	}

	@Override
	public String toString() {
		// Shows the context by its id.
		return getId();
	}
}
