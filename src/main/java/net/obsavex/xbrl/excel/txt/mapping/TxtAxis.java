/*
 * Mutable holder for a dimension name and its member, kept in TxtConcept's axis list; both fields
 * stay null after the no-argument constructor.
 */
package net.obsavex.xbrl.excel.txt.mapping;

public class TxtAxis {
	private String dimension;
	private String member;
	public TxtAxis(){
		
	}
	public TxtAxis(String dimension,String member){
		this.dimension=dimension;
		this.member=member;
	}
	public String getDimension() {
		return dimension;
	}
	public void setDimension(String dimension) {
		this.dimension = dimension;
	}
	public String getMember() {
		return member;
	}
	public void setMember(String member) {
		this.member = member;
	}
}
