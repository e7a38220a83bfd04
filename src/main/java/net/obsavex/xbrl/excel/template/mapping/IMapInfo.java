package net.obsavex.xbrl.excel.template.mapping;

import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.obsavex.xbrl.excel.XlRange;
import net.obsavex.xbrl.excel.XlRangeContext;
import net.obsavex.xbrl.excel.report.IBuilder;

/**
 * 项目接口类。
 *
 */
public interface IMapInfo{
	/**
	 * 获取项目的名称 
	 * @return 项目的名称
	 */
	String getName();
	boolean hasKeyAction(KeyActionType keyActionType);
	/**
	 * 设置项目的名称
	 * @param name 项目的名称
	 */
	void setName(String name);
	boolean hasKeyCode(KeyActionType keyActionType,String keyCode);
	void writeContent(XMLStreamWriter xmlWriter) throws XMLStreamException;
	
	/**
	 * 获取当前关键词下的子项列表 
	 * @return 当前关键词下的子项列表
	 */
	List<IMapInfo> getChildren();
	
	/**
	 * 为当前关键词下添加子项 
	 * @param item 项目
	 */
	void appendChild(IMapInfo item);
	/**
	 * 增加映射项
	 * @param values 映射项集合
	 */
	void addRange(Iterable<IMapInfo> values);

	/**
	 * 删除子项
	 * @param item 子项
	 * @return 是否删除成功
	 */
	boolean removeChild(IMapInfo item);
	
	/**
	 * 获取项目类型
	 * @return 项目类型
	 */
	MapType getMapType();
	
	/**
	 * 获取项目的父项
	 * @return 父项目
	 */
	IMapInfo getParent();
	
	/**
	 * 通过设置父级关系来确定此元素的父级关系
	 * @param item 此元素的父级
	 */
	void setParent(IMapInfo item);
	/**
	 * 清空范围
	 */
	void clearRanges();
	
	/**
	 * 坐标计算
	 * @param builder 构建器
	 * @param outRange 输出范围
	 * @return 是否计算成功
	 */
	boolean computeXY(IBuilder builder, XlRange outRange);
	
	/**
	 * 根据范围上下文计算坐标
	 * @param builder 构建器
	 * @param rangeCtx 范围上下文
	 * @return 是否计算成功
	 */
	boolean computeXY(IBuilder builder, XlRangeContext rangeCtx);
	
	/**
	 * 判断位置关系
	 * @param val 映射项
	 * @return true,包含元素
	 */
	boolean rangeContain(IMapInfo val);
	void removeTraceFunction();
	void addTraceFunction(String traceFunc);
	String[] getStopWords();
	String getPrimaryConcept();
	boolean isRegexMatch();
	boolean isRegexMatch(String input);
	
	/**
	 * 包含了 RegexMatch 操作
	 * @return 是否包含
	 */
	boolean containRegexMatch();
	IMapInfo getNextSibling();
	String getKeyCode(KeyActionType keyActionType);
}
