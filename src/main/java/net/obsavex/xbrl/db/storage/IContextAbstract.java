package net.obsavex.xbrl.db.storage;

import java.util.List;
import java.util.Map;

import net.obsavex.xbrl.core.PeriodType;

import system.qizx.api.QName;

/**
 * 
 * <pre>
 * 上下文对象多维件信息接口
 * 目前外部存储接口主要通过上下文对象获取多维件信息，多维件为命名组对象，本处定义的接口将返回的多维件合并在一起。
 * 
 * </pre>
 */
public interface IContextAbstract {

  /**
   * 获取维度开始日期
   * @return
   */
  String getStartDate();

  /**
   * 获取维度结束日期 
   * @return
   */
  String getEndDate();
  
  /**
   * 获取维度周期类型 
   * @return
   */
  PeriodType getPeriodType();

  /**
   * 获取维度即刻款
   * @return
   */
  String getInstant();

  /**
   * 获取所有维度名称及成员，包含命名组对象
   * @return
   */
  Map<QName, QName> getDimensions();

  /**
   * 获取非标准维度轴
   * @return
   */
  List<String> getNonXdts();
  
}
