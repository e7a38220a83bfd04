/*
 * Describes a tuple's primary key and compares tuple instances by it. parse reads the tuple's
 * concept and its ";"-separated key concepts, resolves each against the taxonomy and links it to
 * the tuple's child mapping item of the same concept. IsEqualTuple treats two tuple facts as the
 * same when every key item has a fact in both under the built context with duplicate values.
 * equals compares keys by concept and by an unordered match of key items.
 */
package net.obsavex.xbrl.excel.template.mapping;

import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.report.ContextBuilder;
import net.obsavex.xbrl.excel.report.IXbrlBuilder;

import org.apache.commons.lang3.StringUtils;

import system.qizx.api.QName;

/**
 * tuple主键(primary key)信息
 */
public class TupleKey {
	private XbrlConcept concept;
	private String tupleConceptName;
	private String primaryConcept; // 主键的concept列表,多个以;分隔

	/**
	 * Filled by parse with one item per non-blank key concept, in order; created empty on first
	 * access.
	 */
	private List<TupleKeyItem> parsedPrimaryItems;

	public String getTupleConceptName() {
		return tupleConceptName;
	}

	XbrlConcept getConcept() {
		return concept;
	}

	void setConcept(XbrlConcept concept) {
		this.concept = concept;
	}

	public String getPrimaryConcept() {
		return primaryConcept;
	}

	void setPrimaryConcept(String primaryConcept) {
		this.primaryConcept = primaryConcept;
	}

	/**
	 * Only key items linked to a child mapping item can match; a key concept without a mapping
	 * item is never reported here.
	 */
	public boolean isKeyItem(String name) {
		for (TupleKeyItem item : getParsedPrimaryItems()) {
			if (item.getMapItem() != null) {
				if (StringUtils.equals(name, item.getMapItem().getConcept()))
					return true;
			}
		}
		return false;
	}

	public List<TupleKeyItem> getParsedPrimaryItems() {
		if (parsedPrimaryItems == null) {
			parsedPrimaryItems = new ArrayList<TupleKeyItem>();
		}
		return parsedPrimaryItems;
	}

	/**
	 * 判断两个tuple的主键是否相同
	 */
	public boolean IsEqualTuple(Fact oldTuple, Fact newTuple, ContextBuilder ctx) {
		// A tuple without key items never equals another, so each such tuple stands alone.
		if (getParsedPrimaryItems().size() == 0)
			return false;
		for (TupleKeyItem item : getParsedPrimaryItems()) {
			// A key item whose concept was not resolved cannot be found in either tuple, so the
			// tuples are treated as different.
			if (item.getConcept() == null)
				return false;
			// Key facts are matched by the context the ContextBuilder builds for the key concept
			// and its mapping item, so facts of that concept under other contexts are ignored.
			String resultContextRef = ctx.build(item.getConcept(), item.getMapItem());
			Fact oldFact = null, newFact = null;
			QName conceptName = item.getConcept().getQName();
			List<Fact> facts = oldTuple.getFacts(conceptName);
			for (Fact f : facts) {
				if (StringUtils.equals(f.getContextRef(), resultContextRef)) {
					oldFact = f;
					break;
				}
			}
			facts = newTuple.getFacts(conceptName);
			for (Fact f : facts) {
				if (StringUtils.equals(f.getContextRef(), resultContextRef)) {
					newFact = f;
					break;
				}
			}
			// Trimming rewrites the stored text of both facts, so surrounding whitespace is
			// removed from the instance itself, not only for this comparison.
			if (oldFact != null)
				oldFact.setInnerText(oldFact.getInnerText().trim());
			if (newFact != null) {
				newFact.setInnerText(newFact.getInnerText().trim());
			}
			// A key fact missing from either tuple makes the tuples different.
			if (oldFact == null || newFact == null) {
				return false;
			}
			// Comparison goes on only while each key value is a duplicate; the first differing
			// item returns false.
			if (oldFact.isDuplicateExceptParent(newFact, true))
				continue;
			return false;
		}
		return true;
	}

	/**
	 * Same as parse with the builder's taxonomy set; a null builder leaves every concept
	 * unresolved.
	 */
	public static TupleKey Parse(ITuple cc, IXbrlBuilder mgr) {
		return parse(cc, mgr == null ? null : mgr.getTaxonomySet());
	}

	public static TupleKey parse(ITuple cc, TaxonomySet mgr) {
		TupleKey tk = new TupleKey();
		tk.tupleConceptName = cc.getConcept();

		if (mgr != null) {
			tk.setConcept(mgr.getConcept(cc.getConcept()));
		}
		tk.setPrimaryConcept(cc.getPrimaryConcept());
		// For example, "a:X; a:Y;;" yields two items, a:X and a:Y, because blank entries are
		// skipped. A null primary concept gives no items.
		for (String s : StringUtils.split(StringUtils.defaultString(tk.getPrimaryConcept()), ';')) {
			s = s.trim();
			if (StringUtils.isEmpty(s))
				continue;
			// Without a taxonomy set, concepts stay null and nothing is printed. With one, an
			// unknown name is printed and still added as an item with a null concept.
			XbrlConcept concept = mgr != null ? mgr.getConcept(s) : null;
			if (concept == null && mgr != null) {
				System.out.println("主键元素没有找到: " + s);
			}
			TupleKeyItem item = new TupleKeyItem();
			item.setConcept(concept);

			// The first child mapping item with the same concept becomes the item's mapping item,
			// and its axis values are copied into the key item.
			if (cc.getChildren() != null) {
				for (IMapInfo childItem : cc.getChildren()) {
					if (!(childItem instanceof MapItemType))
						continue;
					MapItemType mt = (MapItemType) childItem;
					if (mt != null && StringUtils.equals(mt.getConcept(), s)) {
						item.setMapItem(mt);
						if (mt.getAxisValues() != null && mt.getAxisValues().size() > 0) {
							item.getAxisValues().addAll(mt.getAxisValues());
						}
						break;
					}
				}
			}
			tk.getParsedPrimaryItems().add(item);
		}
		return tk;
	}

	@Override
	public int hashCode() {
		// Hashes by the tuple concept's QName; equal keys share the same concept object, so their
		// hashes agree.
		return getConcept().getQName().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (!(obj instanceof TupleKey))
			return false;
		TupleKey tk2 = (TupleKey) obj;
		if (this == obj)
			return true;
		// Concepts are compared by reference, not by name.
		if (this.getConcept() != tk2.getConcept())
			return false;
		if (getParsedPrimaryItems().size() != tk2.getParsedPrimaryItems().size())
			return false;
		// The order of key items is ignored: each item only needs some IsEquals match in the other
		// list.
		for (TupleKeyItem item : getParsedPrimaryItems()) {
			boolean found = false;
			for (TupleKeyItem item2 : tk2.getParsedPrimaryItems()) {
				if (item.IsEquals(item2)) {
					found = true;
					break;
				}
			}
			if (!found)
				return false;
		}
		return true;
	}

}
