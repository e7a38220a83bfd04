/*
 * Creates XBRL unit elements in an instance document, gives each a readable id, and returns the id
 * of an equal unit that already exists instead of keeping a duplicate. The constructor indexes the
 * instance's existing units by a structural key and remembers the last one, so new units are
 * inserted right after it, or appended when there is none. Each public create method builds a Unit
 * with its measures and hands it to addUnit. addUnit inserts the unit, processes it, derives an
 * id, resolves id clashes in the owning document and checks the index for an equal unit. Measure
 * text is written as prefix:localName, declaring a namespace prefix on the instance when needed.
 */
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.api.UnitMeasures;
import net.obsavex.xbrl.core.Divide;
import net.obsavex.xbrl.core.Measure;
import net.obsavex.xbrl.core.Unit;
import net.obsavex.xbrl.core.UnitDenominator;
import net.obsavex.xbrl.core.UnitNumerator;
import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;
import system.qizx.extensions.XmlHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * UnitBuilder负责确保Unit创建的名称不冲突，以及重用相同的Unit对象。
 * 
 */
public class UnitBuilder {
	private IBuilder builder;
	private ExcelReport report;
	private XbrlInstance instance;
	private XbrlInstance document;
	/**
	 * Most recently inserted or indexed unit; new units go directly after it so units stay
	 * together in document order.
	 */
	private XdmNode lastUnit;
	/**
	 * Buckets of units whose keys are SEqual, used to find an existing unit equal to a new one.
	 */
	private Map<UnitKey, List<Unit>> unitsByKey = new HashMap<UnitKey, List<Unit>>();

	/**
	 * Map key wrapping a Unit. Its hash is taken once from computeHashCode at construction, and
	 * equality checks identity first, then SEqual. The hash is not recomputed, so the unit should
	 * not change after its key is made.
	 */
	class UnitKey {
		private int hash;
		private Unit unit;

		public UnitKey(Unit unit) {
			this.unit = unit;
			this.hash = unit.computeHashCode();
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			UnitKey other = (obj instanceof UnitKey) ? (UnitKey) obj : null;
			if (other == null) {
				return false;
			}
			if (other.unit == unit) {
				return true;
			}
			return unit.SEqual(other.unit);
		}
	}

	public UnitBuilder(IBuilder builder, XbrlInstance instance,
			ExcelReport report) {
		this.builder = builder;
		this.report = report;
		this.instance = instance;
		this.document = instance;

		// The loop leaves lastUnit on the final unit returned by getUnits.
		for (Unit unit : this.instance.getUnits()) {
			this.lastUnit = unit;
			UnitKey key = new UnitKey(unit);
			List<Unit> units = unitsByKey.get(key);
			if (units == null) {
				units = new ArrayList<Unit>();
				unitsByKey.put(key, units);
			}
			units.add(unit);
		}
	}

	/** 根据unit的内容，返回合适的Unit Id。 */
	private String buildUnitId(Unit unit) {
		// Joins the local names of numerator measures, then denominator measures, with
		// underscores; e.g. numerator USD and denominator shares give USD_shares. A lone CNY
		// measure becomes U_RMB, and any other single measure gets a U_ prefix, as in U_shares.
		StringBuilder sb = new StringBuilder();
		int count = 0;
		for (QName name : unit.getNumeratorMeasures()) {
			if (sb.length() > 0) {
				sb.append("_");
			}
			sb.append(name.getLocalPart());
			count++;
		}

		for (QName name : unit.getDenominatorMeasures()) {
			if (sb.length() > 0) {
				sb.append("_");
			}
			sb.append(name.getLocalPart());
			count++;
		}

		String uid = sb.toString();

		if ("CNY".equals(uid)) {
			return "U_RMB";
		}

		if (count == 1) {
			uid = "U_" + uid;
		}

		return uid;
	}

	private String addUnit(Unit unit) {
		// The unit is inserted before any duplicate check because processing and id lookup run
		// against the document; prevLast is kept so the insertion can be rolled back.
		XdmNode prevLast = lastUnit;
		if (lastUnit != null) {
			document.insertAfter(unit, lastUnit);
		} else {
			document.appendChild(unit);
		}
		lastUnit = unit;

		unit.process(builder.getProcessContext());
		// This replaces any id the caller set earlier.
		unit.setId(buildUnitId(unit));

		// 解决ID冲突。
		String uid = unit.getId();
		String id = uid;
		XdmDocument doc = document.getOwnerDocument();
		XdmElement element = doc.getElementById(id);
		// Probes uid, uid_2, uid_3 and so on until the id is free or already belongs to this unit;
		// e.g. if U_shares and U_shares_2 are held by other elements, the unit ends up as
		// U_shares_3.
		int count = 1;
		while (element != null && element != unit) {
			id = uid + "_" + (++count);
			element = doc.getElementById(id);
		}
		if (id != uid) {
			unit.setId(id);
		}

		// If an SEqual unit is already indexed, the new node is removed, lastUnit is restored and
		// the existing unit's id is returned, so callers share one unit element.
		UnitKey key = new UnitKey(unit);
		List<Unit> list = unitsByKey.get(key);
		if (list != null) {
			for (Unit u : list) {
				if (u.SEqual(unit)) {
					// 删除刚才添加的节点。
					document.removeChild(unit);
					lastUnit = prevLast;
					return u.getId();
				}

			}
		}

		// A new key gets a bucket holding just this unit.
		if (list == null) {
			list = new ArrayList<Unit>();
			list.add(unit);
			unitsByKey.put(key, list);
		}

		XmlHelper.removeRedundantNamespaceDecl(unit);
		return unit.getId();
	}

	/** 创建一个绑定unit id到CNY/shares */
	public String createStdUnit(String unitTag) {
		// Accepts prefix:local or a bare local name. The id set here comes from the local part,
		// with CNY mapped to U_RMB, but addUnit later replaces it with the result of buildUnitId.
		Unit unit = instance.createUnit();
		int pos = unitTag.indexOf(":");
		String uid = pos == -1 ? unitTag : unitTag.substring(pos + 1);
		if ("CNY".equals(uid)) {
			unit.setId("U_RMB");
		} else {
			unit.setId(uid);
		}

		Measure measure = unit.createMeasure();

		// A bare name is qualified with the prefix the instance binds to the XBRL instance
		// namespace, e.g. shares becomes xbrli:shares when that prefix is xbrli; with no prefix
		// found, it stays unqualified. An iso4217 prefix gets its namespace declared on the
		// instance.
		if (!unitTag.contains(":")) {
			String prefix = document
					.getNamespacePrefix("http://www.xbrl.org/2003/instance");
			if (!StringUtils.isEmpty(prefix)) {
				unitTag = prefix + ":" + unitTag;
			}
		} else if ("iso4217".equals(unitTag.substring(0, pos))) {
			document.setAttribute("xmlns:iso4217",
					"http://www.xbrl.org/2003/iso4217");
		}
		measure.setInnerText(unitTag);
		unit.appendChild(measure);

		return addUnit(unit);
	}

	/**
	 * 创建标准单位。
	 * 
	 * @param qname
	 *            = {}+ID，如{iso4217}CNY。
	 */
	public String createStdUnit(QName qname) {
		// A null or empty qname returns null without touching the document.
		if (qname == null || qname.isEmpty()) {
			return null;
		}

		Unit unit = instance.createUnit();
		String uid = qname.getLocalPart();
		if ("CNY".equals(uid)) {
			unit.setId("U_RMB");
		} else {
			unit.setId("U_" + uid);
		}

		Measure measure = unit.createMeasure();
		measure.setInnerText(qualifiedName(qname));
		unit.appendChild(measure);

		return addUnit(unit);
	}

	/**
	 * Turns a QName into prefix:local text. A prefix already bound on the instance is reused.
	 * Otherwise the three known namespaces get fixed prefixes (iso4217, xbrli, c-ross-unit)
	 * declared on the instance, and any other namespace falls back to getPrefixOfNamespace. An
	 * empty or null prefix leaves the local name bare.
	 */
	private String qualifiedName(QName qname) {
		String prefix = null;

		String nsa = qname.getLocalPart();
		prefix = document.getNamespacePrefix(qname.getNamespaceURI());
		if (prefix == null) {
			// 如果没有声明命名空间，进行声明。
			if ("http://www.xbrl.org/2003/iso4217".equals(qname.getNamespaceURI())) {
				prefix = "iso4217";
				document.setAttribute("xmlns:iso4217",
						"http://www.xbrl.org/2003/iso4217");
			} else if ("http://www.xbrl.org/2003/instance".equals(qname
					.getNamespaceURI())) {
				prefix = "xbrli";
				document.setAttribute("xmlns:xbrli",
						"http://www.xbrl.org/2003/instance");
			} else if ("http://xbrl.circ.gov.cn/taxonomy/2015-12-31/c-ross/unit"
					.equals(qname.getNamespaceURI())) {
				prefix = "c-ross-unit";
				document.setAttribute("xmlns:c-ross-unit",
						"http://xbrl.circ.gov.cn/taxonomy/2015-12-31/c-ross/unit");
			} else {
				prefix = document.getPrefixOfNamespace(qname.getNamespaceURI());
			}

		}
		if (!StringUtils.isEmpty(prefix)) {
			nsa = prefix + ":" + nsa;
		}

		return nsa;
	}

	/** 创建复杂unit。 */
	public String createUnit(QName numerator, QName denominator) {
		Unit unit = instance.createUnit();

		// An absent or empty denominator makes this a single-measure unit, which createStdUnit
		// handles.
		if (denominator == null || denominator.isEmpty()) {
			// 由于只有分子，所以其实是简单单位。
			return createStdUnit(numerator);
		}
		unit.setId(numerator.getLocalPart() + "_" + denominator.getLocalPart());
		// Builds unit > divide > unitNumerator and unitDenominator, each holding one measure.
		Divide divide = unit.createDivide();
		unit.appendChild(divide);
		UnitNumerator un = divide.createUnitNumerator();
		UnitDenominator ud = divide.createUnitDenominator();
		divide.appendChild(un);
		divide.appendChild(ud);

		Measure measure = un.createMeasure();
		measure.setInnerText(qualifiedName(numerator));
		un.appendChild(measure);

		measure = ud.createMeasure();
		measure.setInnerText(qualifiedName(denominator));
		ud.appendChild(measure);

		return addUnit(unit);
	}

	public String createUnit(UnitMeasures ms) {
		// A null argument, or one with neither numerator nor denominator measures, returns null.
		if (ms == null) {
			return null;
		}

		if (ms.getDenominatorMeasures() == null
				|| ms.getDenominatorMeasures().length == 0) {
			if (ms.getNumeratorMeasures() == null
					|| ms.getNumeratorMeasures().length == 0) {
				return null;
			}

			if (ms.getNumeratorMeasures().length == 0) {
				return createStdUnit(ms.getNumeratorMeasures()[0]);
			}

			// Several numerator measures with no denominator become one unit listing each as its
			// own measure.
			Unit unit = instance.createUnit();
			StringBuilder sb = new StringBuilder();
			for (QName numerator : ms.getNumeratorMeasures()) {
				String n = numerator.getLocalPart();
				if ("CNY".equals(n)) {
					sb.append("CNY");
				} else {
					sb.append(n);
				}
				Measure measure = unit.createMeasure();
				measure.setInnerText(qualifiedName(numerator));
				unit.appendChild(measure);
			}
			unit.setId(sb.toString());
			return addUnit(unit);
		}

		// With denominators, the measures go under a divide element: each numerator measure is
		// appended under unitNumerator and each denominator measure under unitDenominator.
		Unit unit = instance.createUnit();
		Divide divide = unit.createDivide();
		unit.appendChild(divide);
		UnitNumerator un = divide.createUnitNumerator();
		UnitDenominator ud = divide.createUnitDenominator();
		divide.appendChild(un);
		divide.appendChild(ud);

		StringBuilder nb = new StringBuilder();
		for (QName numerator : ms.getNumeratorMeasures()) {
			nb.append(numerator.getLocalPart());
			Measure measure = un.createMeasure();
			measure.setInnerText(qualifiedName(numerator));
			un.appendChild(measure);
		}
		nb.append("per");
		for (QName denominator : ms.getDenominatorMeasures()) {
			nb.append(denominator.getLocalPart());
			Measure measure = un.createMeasure();
			measure.setInnerText(qualifiedName(denominator));
			ud.appendChild(measure);
		}
		return addUnit(unit);
	}
}
