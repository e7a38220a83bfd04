/*
 * Describes a table region mapping. Its attributes set the filter policy, the row label concept
 * and the validity expression, and each child element that the workbook mapping can turn into a
 * mapping becomes a child of the table.
 */
package net.obsavex.xbrl.db.storage.template.mapping;

import system.qizx.api.DataModelException;
import system.qizx.api.Node;
import system.qizx.xdm.XdmNode;

/**
 * 映射表格
 */
public class MapTable extends MapInfo {
	/**
	 * 构造函数
	 */
	public MapTable(WorkbookMapping workbook) {
		 super(workbook);
	}
	
	/**
	 * 获取映射类型
	 */
	@Override
	public MapType getMapType() {
		return MapType.Table;
	}
	
	@Override
	void loadFromNode(XdmNode xmappingnode) throws DataModelException {
		//loop attributes
		for(Node node:xmappingnode.getAttributes())
		{
			String name = node.getLocalName();
			String value = node.getStringValue();
			if("xlName".equals(name)){
				this.name = value;
			}else if("implicitFilter".equals(name)){
				// Boolean.valueOf gives true only for "true" in any letter case, so any other text
				// turns the filter off, while a missing attribute keeps the default of true.
				this.setImplicitFilter(Boolean.valueOf(value));
			}else if("rowConcept".equals(name)){
				this.setRowConcept(value);
			}else if("validExpression".equals(name)){
				this.setValidExpression(value);
			}
		}
		
		//loop children
		XdmNode xdmnode = xmappingnode.getFirstChild();
		while(xdmnode != null){
			// Elements for which createMapInfo returns null are skipped; the rest are attached in
			// document order through appendChild.
			MapInfo cm = workbookMapping.createMapInfo(xdmnode);
			if(cm != null){
				this.appendChild(cm);
			}
			xdmnode = xdmnode.getNextSibling();
		}
	}
	
	
    //表格相关的属性
	/**
     * 工作表默认是否过滤所有事实<br/>
     * 默认为true
     */
    private boolean implicitFilter = true;

    /**
     * 指定的行标签概念
     */
    private String rowConcept;

    /**
     * 表区域有效性表达式
     */
    private String validExpression;

    /**
     * 获取默认的过滤策略
     */
    public boolean isImplicitFilter()
    {
        return implicitFilter;
    }

    /**
     * 设置默认的过滤策略
     */
    public void setImplicitFilter(boolean value)
    {
        implicitFilter = value;
    }

    /**
     * 获取指定的行标签概念
     */
    public String getRowConcept()
    {
        return rowConcept;
    }

    /**
     * 设置指定的行标签概念
     */
    public void setRowConcept(String value)
    {
        rowConcept = value;
    }

    /**
     * 获取表区域有效性表达式
     */
    public String getValidExpression()
    {
        return validExpression;
    }
    /**
     * 设置表区域有效性表达式
     */
    public void setValidExpression(String value)
    {
        // Trims surrounding whitespace, so " A>0 " becomes "A>0"; null stays null.
        validExpression = (value != null) ? value.trim() : null;
    }

}
