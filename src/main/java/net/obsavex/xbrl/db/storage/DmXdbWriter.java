/*
 * Opens the main connection for the DM database type and sets up per-connection state before
 * writing. initConnection records the context and connection settings, reconnects, sets
 * auto-commit from the transaction level, then checks which optional tables exist before the
 * measure, property and column-info loading calls.
 */
package net.obsavex.xbrl.db.storage;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DmXdbWriter extends XdbWriter
{
  private static final Logger LOGGER = LoggerFactory
    .getLogger(DmXdbWriter.class);

  @Override
  public String getDBType()
  {
    return "DM";
  }

  @Override
  XdbWriter initConnection(XdbConnection xdbConn, String aReportType, XdbContext xdbContext) throws SQLException, ClassNotFoundException
  {
    this.currentContext = xdbContext;
    // An earlier connection is closed first so a repeated call replaces it.
    if (this.mainConnection != null)
      this.mainConnection.close();
    this.connectionSetup = xdbConn;
    // Auto-commit is on only when the transaction level commits per row.
    this._autoCommit = this.connectionSetup.getTransactionLevel().isRowCommit();
    this.varcharLengthInByte = this.connectionSetup.isVarcharLengthInByte();
    this.varcharAutoScale = this.connectionSetup.getVarcharAutoScale();
    if (aReportType != null)
      aReportType = aReportType.toUpperCase();
    // Report type is kept upper-cased, or null when none is given.
    this.reportType = aReportType;
    this.reportIdColumn = this.connectionSetup.getReportIdColumnName();
    Class.forName(this.connectionSetup.getDriverClass());
    this.mainConnection = DriverManager.getConnection(this.connectionSetup.getUrl(), this.connectionSetup.getUserName(), this.connectionSetup.getPassword());

    String dbType = this.mainConnection.getMetaData().getDatabaseProductName().toUpperCase();
    // Oracle sessions get a fixed date format so dates sent as text are read as yyyy-mm-dd
    // hh24:mi:ss.
    if (dbType.contains("ORACLE")) {
      Statement st = this.mainConnection.createStatement();
      try {
        st.executeQuery("alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'");
      } finally {
        st.close();
      }
    }
    this.mainConnection.setAutoCommit(this._autoCommit);
    initReportTypeHis();

    this.hasVarStockInfoTable = isTableExists("VAR_STOCK_INFO");
    this.hasVarStockReportInfoTable = isTableExists("VAR_STOCK_REPORT_INFO");
    this.hasPropertiesTable = isTableExists("xdb_properties");
    this.hasLogTable = isTableExists("LOG_XBRL2DB");
    this.hasLogErrorItemTable = isTableExists("LOG_XBRL2DB_ERROR_ITEM");

    initMeasureMap();
    loadProperties();
    initColumnInfo(xdbConn);
    return this;
  }
}
