package net.obsavex.xbrl.db.storage;

import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.RowSetDynaClass;

/**
 * 
 * <pre>
 * 数据库读取操作接口，根据实现的特性需要在执行期间保持活动数据库连接，防止存储过程读取资源被关闭。
 * 比如：ORACLE游标读写模式在存储过程执行期间连接不允许关闭。
 * 
 * 本接口同时需要保持双数据库读取相同的数据
 * 
 * 注意：现执行参数比较少，主要是基于数据窗口配置数据读取应用。主要为手动查询使用提供接口。
 * 
 * </pre>
 */
public interface IDbReader {

  /**
   * 以key-value对参数执行侦查SQL语句，返回以key-Vlaue对输出的结果集
   * @param sql
   * @param params
   * @return
   */
  RowSetDynaClass queryByParams(String sql, Map<String, Object> params);
  
  /**
   * 调用存储过程，key-Value对参数名称，返回叠一参数保存情况
   * 同时,存储过程执行需要为事务模式
   * @param procedureName
   * @param params
   * @return
   */
  boolean callProcedure(String procedureName, Map<String, Object> params);
  
  /**
   * 执行SQL语句，传入值参数
   * @param sql
   * @param params
   * @return
   */
  boolean execute(String sql, List<Object> params);
  
}
