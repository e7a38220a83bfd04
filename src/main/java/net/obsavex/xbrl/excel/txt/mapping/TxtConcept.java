/*
 * Mutable bean describing one concept mapping: an index code, concept name, attribute and a list
 * of TxtAxis dimension-member pairs, plus scale, period difference and weight. The four-argument
 * constructor fills only the first four fields. Scale and periodDiff stay null and weight keeps
 * its default of 0 until their setters are called.
 */
package net.obsavex.xbrl.excel.txt.mapping;

import java.util.List;

public class TxtConcept {
	private String indexCode;
	private String conceptName;
	private String attribute;
	private List<TxtAxis> axisList;
	private String scale;
	private String periodDiff;
	private int weight=0;
	public TxtConcept(){
		
	}
	public TxtConcept(String indexCode,String conceptName,String attribute,List<TxtAxis> list){
		this.indexCode=indexCode;
		this.conceptName=conceptName;
		this.attribute=attribute;
		// The caller's list reference is stored as is, so later changes to that list show up
		// through getAxisList.
		this.axisList=list;
	}
	public List<TxtAxis> getAxisList() {
		return axisList;
	}
	public void setAxisList(List<TxtAxis> axis) {
		this.axisList = axis;
	}
	public String getIndexCode() {
		return indexCode;
	}
	public void setIndexCode(String indexCode) {
		this.indexCode = indexCode;
	}
	public String getConceptName() {
		return conceptName;
	}
	public void setConceptName(String conceptName) {
		this.conceptName = conceptName;
	}
	public String getAttribute() {
		return attribute;
	}
	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}
	public String getScale() {
		return scale;
	}
	public void setScale(String scale) {
		this.scale = scale;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public String getPeriodDiff() {
		return periodDiff;
	}
	public void setPeriodDiff(String periodDiff) {
		this.periodDiff = periodDiff;
	}
	
}
