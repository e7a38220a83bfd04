package net.obsavex.xbrl.core.messages;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;

/**
 * The detail of a calculation inconsistency: the network, the summation fact and the contributing facts with
 * their weights, and the computed sum.
 */
public class CalcDetail {

	/** A fact that contributes to a sum, with its weight. */
	public static class Contribution {
		private final Fact fact;
		private final BigDecimal weight;

		/**
		 * The fact may be null. Every getter below then returns null, and getProperties returns an
		 * empty map.
		 */
		Contribution(Fact fact, BigDecimal weight) {
			this.fact = fact;
			this.weight = weight;
		}

		public Fact getFact() {
			return fact;
		}

		/**
		 * Returns the fact itself, not its text. getValue2 gives the rounded text.
		 */
		public Object getValue() {
			return fact;
		}

		/** The value as reported (rounded to the fact's decimals). */
		public String getValue2() {
			return fact == null ? null : fact.getDecimalRoundedValue();
		}

		public BigDecimal getWeight() {
			return weight;
		}

		public XbrlConcept getConcept() {
			return fact == null ? null : fact.getConcept();
		}

		public String getConceptName() {
			return fact == null ? null : fact.getPrefixedName();
		}

		/** The facts's contextRef, unitRef and decimals. */
		public Map<QName, String> getProperties() {
			// Insertion order is kept, so callers always see contextRef, unitRef, decimals,
			// precision in that order. Absent attributes are left out rather than mapped to null.
			Map<QName, String> map = new LinkedHashMap<>();
			if (fact != null)
				for (String a : new String[] { "contextRef", "unitRef", "decimals", "precision" }) {
					String v = fact.getAttributeValue(a);
					if (v != null)
						map.put(IQName.get(a), v);
				}
			return map;
		}
	}

	private final String roleURI;
	private final Fact target;
	private final BigDecimal calcValue;
	private final List<Contribution> children = new ArrayList<>();
	private String assertionId;

	public CalcDetail(String roleURI, Fact target, BigDecimal calcValue) {
		this.roleURI = roleURI;
		this.target = target;
		this.calcValue = calcValue;
	}

	/**
	 * Contributions keep the order in which they are added. The same fact added twice appears
	 * twice.
	 */
	public void addContribution(Fact fact, BigDecimal weight) {
		children.add(new Contribution(fact, weight));
	}

	public String getRoleURI() {
		return roleURI;
	}

	public Fact getTarget() {
		return target;
	}

	/** The summation fact as a contribution (weight 1). */
	public Contribution getPrimaryItem() {
		// A new Contribution is built on every call, so two calls never return the same object.
		return target == null ? null : new Contribution(target, BigDecimal.ONE);
	}

	/**
	 * This is the live list: changes made through it change this detail.
	 */
	public List<Contribution> getChildFacts() {
		return children;
	}

	/** The computed sum, in plain notation. */
	public String getCalcValue() {
		// Plain notation avoids exponents, so a sum of 1.2E+3 is shown as "1200".
		return calcValue == null ? null : calcValue.toPlainString();
	}

	public String getAssertionId() {
		return assertionId;
	}

	public void setAssertionId(String id) {
		this.assertionId = id;
	}

	/**
	 * Only the contributions are dropped. The role, target, sum and assertion id stay.
	 */
	public void clear() {
		children.clear();
	}
}
