/*
 * Reduces an XBRL context to the parts that decide whether two contexts are the same: its period,
 * its explicit dimension member and the text of other segment and scenario content. The
 * constructor extracts the dimension and the other values once, while period data is read from the
 * wrapped context on each call. hashCode and equals use these same three parts, and equals accepts
 * any IContextAbstract.
 */
package net.obsavex.xbrl.db.storage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Context;
import net.obsavex.xbrl.core.OpenContextComponent;
import net.obsavex.xbrl.core.PeriodType;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.dimension.MemberElement;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.EvaluationException;
import system.qizx.api.QName;
import system.qizx.xdm.XdmNode;

public class XbrlContextAbstract implements IContextAbstract {
	private Context context;

	private int hashValue;
	/**
	 * Stays null when the context has no dimension contents, but is an empty map when it has some
	 * without an explicitMember key, and equals treats those two cases as different.
	 */
	private Map<QName, QName> dimensions;
	/**
	 * Filled with segment values before scenario values; null when nothing was collected.
	 */
	private List<String> nonXdtValues;

	@Override
	public List<String> getNonXdts() {
		return nonXdtValues;
	}

	public XbrlContextAbstract(Context context) {
		this.context = context;
		Map<QName, MemberElement[]> dimensions = context
				.getDimensionContents();
		if (dimensions != null && dimensions.size() > 0) {
			this.dimensions = new HashMap<QName, QName>();
			for (Map.Entry<QName, MemberElement[]> en : dimensions.entrySet()) {
				try {
					// Only the entry keyed by explicitMember is kept, so the map has at most one
					// entry, mapped to the QName of its first member; an EvaluationException skips
					// it.
					if (QNameConstants.explicitMember.equals(en.getKey()))
						this.dimensions.put(en.getKey(), en.getValue()[0]
								.getQName());
				} catch (EvaluationException e) {
					e.printStackTrace();
				}
			}
		}

		collectNonXdts(context.getSegment());
		collectNonXdts(context.getScenario());
	}

	/**
	 * Adds one string per child element other than explicitMember: the inner XML for typedMember
	 * and the inner text for any other element, with null read as "". Nothing is added unless the
	 * component reports non-XDT content, and an IOException skips that node.
	 */
	private void collectNonXdts(OpenContextComponent c) {
		if (c != null && c.hasNonXdtOcc()) {
			XdmNode node = c.getFirstChild();
			while (node != null) {
				if (node.isElement()
						&& !QNameConstants.explicitMember.equals(node
								.getNodeName())) {
					if (QNameConstants.typedMember.equals(node.getNodeName())) {
						if (nonXdtValues == null)
							nonXdtValues = new ArrayList<String>();

						try {
							String txt = node.getInnerXml();
							if (txt == null)
								txt = "";

							nonXdtValues.add(txt);
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						if (nonXdtValues == null)
							nonXdtValues = new ArrayList<String>();

						String txt = node.getInnerText();
						if (txt == null)
							txt = "";

						nonXdtValues.add(txt);
					}
				}
				node = node.getNextSibling();
			}
		}
	}

	@Override
	public String getStartDate() {
		return context.getStartDate();
	}

	@Override
	public String getEndDate() {
		return context.getEndDate();
	}

	@Override
	public PeriodType getPeriodType() {
		return context.getPeriodType();
	}

	@Override
	public String getInstant() {
		return context.getInstant();
	}

	@Override
	public Map<QName, QName> getDimensions() {
		return dimensions;
	}

	@Override
	public int hashCode() {
		// Computed on the first call and cached; a hash that comes out as exactly 0 is recomputed
		// on each call.
		if (hashValue == 0) {
			hashValue = getPeriodType().hashCode() * 13;
			if (getPeriodType() == PeriodType.Duration) {
				String startDate = getStartDate();
				if (!StringUtils.isEmpty(startDate))
					hashValue += startDate.hashCode() * 33;
				String endDate = getEndDate();
				if (!StringUtils.isEmpty(endDate))
					hashValue += endDate.hashCode() * 11;
			} else if (getPeriodType() == PeriodType.Instant) {
				String instant = getInstant();
				if (!StringUtils.isEmpty(instant))
					hashValue += instant.hashCode() * 17;
			}

			if (dimensions != null) {
				// Only local parts are hashed, so names that differ just in namespace hash alike
				// and equals has to tell them apart.
				for (Map.Entry<QName, QName> en : dimensions.entrySet()) {
					hashValue += en.getKey().getLocalPart().hashCode() * 7;
					hashValue += en.getValue().getLocalPart().hashCode() * 3;
				}
			}

			if (nonXdtValues != null) {
				// Summing makes the hash independent of list order, matching nonXdtMatch, which
				// also ignores order.
				for (String text : nonXdtValues)
					hashValue += text.hashCode() * 9;
			}
		}
		return hashValue;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof IContextAbstract))
			return false;
		IContextAbstract context = (IContextAbstract) obj;
		if (getPeriodType() != context.getPeriodType())
			return false;

		// Contexts of any other period type compare no dates, only dimensions and values.
		if (getPeriodType() == PeriodType.Duration) {
			if (!StringUtils.equals(getEndDate(), context.getEndDate()))
				return false;
			if (!StringUtils.equals(getStartDate(), context.getStartDate()))
				return false;
		} else if (getPeriodType() == PeriodType.Instant) {
			if (!StringUtils.equals(getInstant(), context.getInstant()))
				return false;
		}

		if (!dimensionsMatch(getDimensions(), context.getDimensions()))
			return false;

		if (!nonXdtMatch(getNonXdts(), context.getNonXdts()))
			return false;

		return true;
	}

	/**
	 * Requires equal sizes and checks keys of d1, so a d2 with extra dimensions does not match.
	 */
	private boolean dimensionsMatch(Map<QName, QName> d1, Map<QName, QName> d2) {
		if (d1 == null && d2 == null)
			return true;

		if (d1 == null || d2 == null)
			return false;

		if (d1.size() != d2.size())
			return false;

		for (QName qName : d1.keySet()) {
			if (!d2.containsKey(qName))
				return false;
			if (d1.get(qName).compareTo(d2.get(qName)) != 0)
				return false;
		}

		return true;
	}

	private boolean nonXdtMatch(List<String> d1, List<String> d2) {
		if (d1 == null && d2 == null)
			return true;

		if (d1 == null || d2 == null)
			return false;

		if (d1.size() != d2.size())
			return false;

		// Order is ignored: ["x","y"] matches ["y","x"].
		for (String s : d1) {
			if (!d2.contains(s))
				return false;
		}

		return true;
	}
}
