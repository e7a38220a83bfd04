/*
 * Holds one concept read from the template: a row of the concept sheet, or a node of a
 * presentation tree, which for role rows carries the role URI and definition. Presentation nodes
 * are linked through parentNode and childNodes, with level and order set by the reader. labels
 * collects the label cells read for the concept.
 */
package net.obsavex.xbrl.excel.taxonomyImport;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ImportConcept {
	// 元素信息
	private String id;
	private String name;
	private String type;
	private String prefix;
	private String balance;
	private String periodType;
	private boolean abstractFlag;
	private String substitutionGroup;
	/**
	 * Package-visible and created empty, so readers append to it through getLabels without a null
	 * check; setLabels can replace it.
	 */
	List<ImportLabel> labels = new ArrayList<ImportLabel>();
	// 所属角色
	private String roleURI;
	private String definition;
	/**
	 * Indentation depth from the presentation sheet; 0 marks a role node.
	 */
	private int level;
	// 层级位置
	private double order;
	// 父级节点的preference LabelRole
	private String preferedLabel;

	private ImportConcept parentNode;
	private List<ImportConcept> childNodes = new ArrayList<ImportConcept>();

	public ImportConcept() {
	}

	public String getId() {
		// The id is derived once from prefix and name and then cached, so ifrs and Assets give
		// ifrs_Assets, and later changes to prefix or name do not alter it. It stays null while
		// either part is missing.
		if(this.id == null){
			if(this.prefix != null && this.name != null )
				this.id = this.prefix+"_"+name;
		}
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getPrefix() {
		return prefix;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPeriodType() {
		return periodType;
	}

	public void setPeriodType(String periodType) {
		this.periodType = periodType;
	}

	public String getBalance() {
		return balance;
	}

	public void setBalance(String balance) {
		this.balance = balance;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public boolean isAbstract() {
		return abstractFlag;
	}

	public void setAbstract(boolean abstractFlag) {
		this.abstractFlag = abstractFlag;
	}

	public void setAbstract(String abstractVal) {
		// Boolean.valueOf yields true only for the text true in any letter case, so yes or 1 give
		// false, as do null and empty text.
		if (StringUtils.isNotEmpty(abstractVal)) {
			try {
				this.abstractFlag = Boolean.valueOf(abstractVal).booleanValue();
			} catch (Exception e) {
				this.abstractFlag = false;
			}
		} else {
			this.abstractFlag = false;
		}
	}

	public List<ImportLabel> getLabels() {
		return labels;
	}

	public void setLabels(List<ImportLabel> labels) {
		this.labels = labels;
	}

	public String getSubstitutionGroup() {
		return substitutionGroup;
	}

	public void setSubstitutionGroup(String substitutionGroup) {
		this.substitutionGroup = substitutionGroup;
	}

	public String getRoleURI() {
		return roleURI;
	}

	public void setRoleURI(String roleURI) {
		this.roleURI = roleURI;
	}

	public String getDefinition() {
		return definition;
	}

	public void setDefinition(String definition) {
		this.definition = definition;
	}

	public double getOrder() {
		return order;
	}

	public void setOrder(String order) {
		// Unparsable or null text, such as abc, sets order to 0 instead of throwing; 2.5 sets 2.5.
		try {
			this.order = Double.valueOf(order).doubleValue();
		} catch (Exception e) {
			this.order = 0d;
		}
	}

	public void setOrder(double order) {
		this.order = order;
	}

	public String getPreferedLabel() {
		return preferedLabel;
	}

	public void setPreferedLabel(String preferedLabel) {
		this.preferedLabel = preferedLabel;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public ImportConcept getParentNode() {
		return parentNode;
	}

	public void setParentNode(ImportConcept parentNode) {
		this.parentNode = parentNode;
	}

	/**
	 * Returns the live list, which the reader appends to when it links children.
	 */
	public List<ImportConcept> getChildNodes() {
		return childNodes;
	}

	public void setChildNodes(List<ImportConcept> childNodes) {
		this.childNodes = childNodes;
	}

}
