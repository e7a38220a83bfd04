package net.obsavex.xbrl.db.storage;

/**
 * Currency row; the dates bound the period in which the code is valid.
 */
public interface ICurrency extends IRow{

  /**
   * 返回币别注码
   * @return
   */
  String getCurrencyCode();
  
  /**
   * 返回币别开始日期
   * @return
   */
  String getBeginDate();
  
  /**
   * 返回币别结束日期
   * @return
   */
  String getEndDate();
  
  /**
   * 返回币别中文名称
   * @return
   */
  String getCurrencyZh();
  
  /**
   * 判断指定的日期是否在币别有效期范围内，并且需要支持格式2012-12-10与201212两种日期格式的判断
   * 具体根据项目所需过滤日期的业务而定
   * @param date
   * @return
   */
  boolean isValid(String date);
}
