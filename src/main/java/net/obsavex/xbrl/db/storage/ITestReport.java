/*
 * Builds a test report from an XdbConfig and an XdbWriter supplied through setters.
 */
package net.obsavex.xbrl.db.storage;

/**
 * 测试报告生成接口
 */
public interface ITestReport {

  public void setXdbConfig(XdbConfig config);

  public void setWriter(XdbWriter writer);

  public void createReport();

}
