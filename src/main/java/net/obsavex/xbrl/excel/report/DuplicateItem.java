/*
 * Groups facts mapped as repeats of one concept. The constructor seeds the group with its first
 * fact and its mapping info, and further DuplicateSubItem entries are added through the live list
 * from getSubItems. Callers can count distinct texts and walk the entries round-robin with
 * NextSubItem. PostClear then drops the fact and concept references while keeping the captured
 * texts.
 */
package net.obsavex.xbrl.excel.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.excel.template.mapping.IMapInfo;

import org.apache.commons.lang3.StringUtils;

public class DuplicateItem{
	/**
	 * 该重复项元素
	 */
	private XbrlConcept concept;
	XbrlConcept getConcept() {
		return concept;
	}
	void setConcept(XbrlConcept concept1) {
		concept = concept1;
	}
	/**
	 * 子元素列表
	 */
	private List<DuplicateSubItem> subItems = new ArrayList<DuplicateSubItem>();
	
	public List<DuplicateSubItem> getSubItems(){
		return this.subItems;
	}
	/**
	 * Null and empty texts both become "", so they count as one value here.
	 */
	public Set<String> getDistictValues(){
		HashSet<String> values = new HashSet<String>();
		for(DuplicateSubItem dsi : subItems){
			String val = dsi.getInnerText();
			
			values.add(StringUtils.isEmpty(val) ? "" : val);
			
		}
		return values;
	}
	/**
	 * Each entry whose text equals an earlier one is subtracted once, so texts a, b, a give 3 - 1
	 * = 2. Unlike getDistictValues, null and "" count as different values here.
	 */
	public int getDistinctValueCount(){
	      int x = subItems.size();
	      for (int i = 1; i < subItems.size(); i++) {
	          for (int n = 0; n < i; n++) {
	        	  String left = subItems.get(i).getInnerText();
	        	  String right = subItems.get(n).getInnerText();
	              if(StringUtils.equals(left, right))
	              {
	                  x--;
	                  break;
	              }
	          }
	      }
	      return x;	}
	
	private int cursor = -1;
	
	/**
	 * The cursor starts at -1 and wraps, so with two entries successive calls return entries 0, 1,
	 * 0, 1.
	 */
	DuplicateSubItem NextSubItem() {
		if (subItems.size() == 0)
			return null;
		cursor++;
		if (cursor >= subItems.size()) {
			cursor = 0;
			return subItems.get(0);
		}
		else {
			return subItems.get(cursor);
		}
	}
	
	private IMapInfo mapInfo;
	public IMapInfo getMapInfo() {
		return mapInfo;
	}

	public DuplicateItem(Fact f, IMapInfo mi) {
		this.mapInfo = mi;
		setConcept(f.getConcept());
		this.subItems.add(new DuplicateSubItem(f));
	}
	
	public Fact getFirstFact() {
		return this.getSubItems().size() > 0 ? this.getSubItems().get(0).getFact() : null;
	}
	
  public void PostClear(){
    this.concept = null;
    for (DuplicateSubItem dsi : this.subItems){
      dsi.setFact(null);
    }
  }
}
