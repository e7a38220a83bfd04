/*
 * Adds units to an XBRL instance and returns the ID a fact should reference, reusing an equal
 * existing unit. The constructor indexes existing units by UnitKey and caches plain ISO 4217 units
 * by code. resolveCurrencyUnit and createDivideUnit build units from names passed through
 * qualifyUnitName. addUnit inserts them after the last known unit, assigns a free ID and removes
 * them again if a duplicate exists.
 */
package net.obsavex.xbrl.db.storage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Currencies;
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

class UnitWriter {
	private XbrlInstance instance;
	private XbrlInstance outputInstance;
	private XdmNode lastUnit;
	private Map<UnitKey, List<Unit>> unitsByKey = new HashMap<UnitKey, List<Unit>>();
	private XdbContext context;

	/**
	 * Hash key under which structurally equal units collide: the hash comes from computeHashCode,
	 * equality from identity or SEqual.
	 */
	class UnitKey {
		private int hash;
		private Unit unit;

		public UnitKey(Unit unit) {
			this.unit = unit;
			this.hash = unit.computeHashCode();
		}

		public int hashCode() {
			return this.hash;
		};

		public boolean equals(Object obj) {
			UnitKey uk = (obj instanceof UnitKey) ? (UnitKey) obj : null;
			if (uk == null)
				return false;
			if (uk.unit == unit)
				return true;
			return unit.SEqual(uk.unit);
		}
	}

	private Map<String, Unit> isoUnits = new HashMap<String, Unit>();

	public UnitWriter(XbrlInstance instance, XdbContext context) {
		this.context = context;
		this.instance = instance;
		this.outputInstance = this.instance;
		for (Unit unit : this.instance.getUnits()) {
			// The last unit in document order becomes the insertion point for new ones.
			this.lastUnit = unit;

			UnitKey uk = new UnitKey(unit);
			List<Unit> list = unitsByKey.get(uk);
			if (list == null) {
				list = new ArrayList<Unit>();
				unitsByKey.put(uk, list);
			}
			list.add(unit);

			// 缓存ISO单位
			QName[] ydm = unit.getDenominatorMeasures();
			if (ydm == null || ydm.length == 0) {
				QName[] nn = unit.getNumeratorMeasures();
				if (nn.length == 1 && "http://www.xbrl.org/2003/iso4217".equals(nn[0].getNamespaceURI())) {
					this.isoUnits.put(nn[0].getLocalPart(), unit);
				}
			}
		}
	}

	/**
	 * Joins the capitalized local parts of the numerator, then Per and the denominator parts; CNY
	 * over shares gives CNYPerShares, and plain CNY becomes U_RMB.
	 */
	private String buildUnitId(Unit unit) {
		StringBuilder sb = new StringBuilder();
		{
			for (QName n : unit.getNumeratorMeasures()) {
				sb.append(StringUtils.capitalize(n.getLocalPart()));
			}

			QName[] dm = unit.getDenominatorMeasures();
			if (dm.length != 0) {
				sb.append("Per");
			}

			for (QName n : dm) {
				sb.append(StringUtils.capitalize(n.getLocalPart()));
			}
		}

		String id = sb.toString();
		if ("CNY".equals(id)) {
			id = "U_RMB";
		}

		return id;
	}

	private String addUnit(Unit unit) {
		// Kept so the insertion point can be restored if the new unit is a duplicate.
		XdmNode prev = this.lastUnit;
		if (this.lastUnit != null) {
			this.outputInstance.insertAfter(unit, this.lastUnit);
		} else {
			this.outputInstance.appendChild(unit);
		}
		this.lastUnit = unit;

		// 处理单位并分配唯一ID。
		{
			unit.process(this.context.getProcessContext());
			unit.setId(buildUnitId(unit));
			String id = unit.getId();

			String uid = id;
			XdmDocument xdoc = this.outputInstance.getOwnerDocument();
			// Suffixes start at _2: a taken ID becomes ID_2, then ID_3, until free or owned by
			// this unit. uid is a new string only after a suffix, so the reference check detects
			// that.
			int i = 1;
			for (;;) {
				XdmElement ux = xdoc.getElementById(uid);
				if (ux == null || ux == unit) {
					break;
				}

				uid = id + "_" + (++i);
			}
			if (uid != id) {
				unit.setId(uid);
			}
		}

		// 删除普通重复单位。
		{
			UnitKey uk = new UnitKey(unit);
			List<Unit> list = unitsByKey.get(uk);
			if (list != null) {
				for (Unit u : list) {
					if (u.SEqual(unit)) {
						// 删除新单位，返回已存在的ID。
						this.outputInstance.removeChild(unit);
						this.lastUnit = prev;
						return u.getId();
					}
				}
			}

			// A new key starts a list; an existing list isn't extended here.
			if (list == null) {
				list = new ArrayList<Unit>();
				list.add(unit);
				unitsByKey.put(uk, list);
			}
		}

		XmlHelper.removeRedundantNamespaceDecl(unit);
		this.outputInstance.getOwnerDocument().setModified(true);

		return unit.getId();
	}

	/**
	 * Cached ISO units answer directly. New units aren't added to isoUnits, so a repeat call
	 * relies on addUnit's duplicate check to return the equal unit's ID.
	 */
	String resolveCurrencyUnit(String currency) {
		Unit unit = isoUnits.get(currency);
		if (unit != null) {
			return unit.getId();
		}

		unit = this.instance.createUnit();
		int i = currency.indexOf(":");
		String code = i == -1 ? currency : currency.substring(i + 1);
		if ("CNY".equals(code)) {
			unit.setId("U_RMB");
		} else {
			unit.setId(code);
		}
		Measure m = unit.createMeasure();
		m.setInnerText(qualifyUnitName(currency));
		unit.appendChild(m);

		return addUnit(unit);
	}

	private String stripPrefix(String n) {
		if (n == null)
			return "";
		int i = n.indexOf(":");
		if (i == -1)
			return n;
		return n.substring(i + 1);
	}

	String qualifyUnitName(String name) {
		int i = name.indexOf(":");
		// Bare currency codes get the iso4217 prefix, e.g. CNY becomes iso4217:CNY; shares and
		// pure are excluded. Other bare names take the instance's prefix for the XBRL instance
		// namespace, if any.
		if (i == -1 && !"shares".equals(name) && !"pure".equals(name) && Currencies.IsValidCode(name)) {
			name = "iso4217:" + name;
			i = name.indexOf(":");
		}

		if (i == -1) {
			// xmlns:xbrli="http://www.xbrl.org/2003/instance
			String prefix = this.outputInstance.getNamespacePrefix("http://www.xbrl.org/2003/instance");
			if (!StringUtils.isEmpty(prefix)) {
				name = prefix + ":" + name;
			}
		} else {
			String n = name.substring(0, i);
			if ("iso4217".equals(n)) {
				// Declares the prefix on the instance element so the measure text resolves.
				this.outputInstance.setAttribute("xmlns:iso4217", "http://www.xbrl.org/2003/iso4217");
			} else if ("xbrli".equals(n)) {
				// xbrli is replaced by whatever prefix the instance binds to that namespace, or
				// none.
				name = name.substring(i + 1);
				String prefix = this.outputInstance.getNamespacePrefix("http://www.xbrl.org/2003/instance");
				if (!StringUtils.isEmpty(prefix)) {
					name = prefix + ":" + name;
				}
			}
		}

		return name;
	}

	String createDivideUnit(String name1, String name2) {
		Unit unit = this.instance.createUnit();

		Divide devide = unit.createDivide();
		unit.appendChild(devide);

		UnitNumerator numerator = devide.createUnitNumerator();
		devide.appendChild(numerator);
		Measure m = numerator.createMeasure();
		numerator.appendChild(m);
		name1 = qualifyUnitName(name1);
		m.setInnerText(name1);

		UnitDenominator denominator = devide.createUnitDenominator();
		devide.appendChild(denominator);
		m = denominator.createMeasure();
		denominator.appendChild(m);
		name2 = qualifyUnitName(name2);
		m.setInnerText(name2);

		unit.setId(stripPrefix(name1) + "Per" + name2);

		return addUnit(unit);
	}
}
