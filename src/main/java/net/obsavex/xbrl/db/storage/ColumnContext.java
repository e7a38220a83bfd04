/*
 * Bundles a column's configuration with the logic object and the context taken from it once at
 * construction, and answers two debug switches; word tracing is off when the context has no
 * xdbSetup.
 */
package net.obsavex.xbrl.db.storage;

class ColumnContext
{
  private ConfigColumn column;
  private XdbLogic logic;
  private XdbContext context;

  ColumnContext(XdbLogic xdbLogic, ConfigColumn configColumn)
  {
    this.column = configColumn;
    this.logic = xdbLogic;
    this.context = this.logic.getContext();
  }

  XdbContext getContext()
  {
    return this.context;
  }

  ConfigColumn getColumn() {
    return this.column;
  }

  XdbLogic getLogic() {
    return this.logic;
  }

  boolean isTraceWordEnabled()
  {
    return this.context.xdbSetup != null ? this.context.xdbSetup.isTraceWordCC() : false;
  }

  boolean isXbrlDebug()
  {
    return this.logic.getXbrlDB().isDebug();
  }
}
