/*
 * Collects extra attribute values read from cells, grouped by concept and period, so they can
 * later be looked up and removed by mapping item. addAttribute stores a value under a key built
 * from the part of the concept before '@' plus the item's period reference. hasAttribute and
 * removeAttribute build their key from the item's whole concept with the same period suffix.
 */
package net.obsavex.xbrl.excel.report;

import java.util.HashMap;
import java.util.Map;

import net.obsavex.xbrl.excel.Range;
import net.obsavex.xbrl.excel.template.mapping.MapItemType;
import net.obsavex.xbrl.excel.utils.BaseRange;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;

/**
 * XbrlAttributeBuilder负责维护单元格上的扩展属性。
 * 
 */
public class XbrlAttributeBuilder {
	/**
	 * Keyed by concept or concept_periodRef, then by attribute name, giving the cell text.
	 */
	private Map<String, Map<String, String>> attributes = new HashMap<String, Map<String, String>>();
	private DataFormatter formatter = new DataFormatter();
	private FormulaEvaluator evaluator;

	public XbrlAttributeBuilder(FormulaEvaluator evaluator2) {
		this.evaluator = evaluator2;
	}

	/**
	 * e.g. concept Revenue with periodRef P1 becomes Revenue_P1; a null periodRef leaves it
	 * unchanged.
	 */
	private String appendPeriod(String concept, MapItemType item) {
		if (item.getPeriodRef() != null) {
			return concept + "_" + item.getPeriodRef();
		}
		return concept;
	}

	/**
	 * BaseRange cells are read through the DataFormatter and formula evaluator, so formula cells
	 * yield their formatted result; other ranges use their own text.
	 */
	private String getCellText(Range cell) {
		if (cell instanceof BaseRange) {
			return ((BaseRange) cell).getText(formatter, evaluator);
		}
		return cell.text();
	}

	/** 向attributes map中增加一个attributes数据。 */
	public boolean addAttribute(Range cell, MapItemType item) {
		String concept = item.getConcept();
		if (concept == null) {
			return false;
		}

		// The concept must have the form name@attr with a non-empty name; no '@', or a leading
		// '@', returns false.
		int pos = concept.indexOf("@");
		if (pos <= 0) {
			return false;
		}

		String value = getCellText(cell);
		if (StringUtils.isEmpty(value)) {
			return false;
		}

		// e.g. Revenue@scale with periodRef P1 stores the cell text under Revenue_P1 with key
		// scale; a repeat overwrites the earlier value.
		String attr = concept.substring(pos + 1);
		concept = concept.substring(0, pos);

		concept = appendPeriod(concept, item);

		Map<String, String> atts = attributes.get(concept);
		if (atts == null) {
			atts = new HashMap<String, String>();
			attributes.put(concept, atts);
		}
		atts.put(attr, value);

		return true;
	}

	public Map<String, String> removeAttribute(MapItemType item) {
		String concept = appendPeriod(item.getConcept(), item);
		// Returns the removed map, or null if nothing was stored.
		return attributes.remove(concept);
	}

	/** 是否存在指向指定concept的属性。 */
	public boolean hasAttribute(MapItemType item) {
		String concept = appendPeriod(item.getConcept(), item);
		return attributes.containsKey(concept);
	}
}
