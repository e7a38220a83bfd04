package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

import net.obsavex.xbrl.excel.Range;

/**
 * 元组接口类。
 */
public interface ITuple extends IMapInfo {

	/**获取原始元组项*/
	@Override
	String getPrimaryConcept();

	/**获取子级项目集合*/
	@Override
	List<IMapInfo> getChildren();

	/**获取目录元组项*/
	String getCatalogConcept();

	/**获取元组项*/
	String getConcept();
	
	/**获取元组名称*/
	@Override
	String getName();

	/**获取元组项值*/
	String getCatalogConceptValue();

	/**
	 * 获取默认的行数
	 * @return 元组的默认行数
	 */
	int getDefaultRows();

	/**
	 * 获取检查类型
	 * @return 检查类型
	 */
	TupleCheckType getCheckType();

	/**
	 * 获取扩展方向
	 * @return 扩展方向
	 */
	ExpandDirection getExpandDirection();

	/**
	 * 指定扩展方向
	 * @param direction 扩展方向
	 */
	void setExpandDirection(ExpandDirection direction);
	
	/**
	 * 方法功能：获取元组活动的展开方向<br>
	 * 具体使用：详见使用类
	 * @param rg 范围数据
	 * @return 扩展方向
	 */
	ExpandDirection getActiveDirection(Range rg);
}
