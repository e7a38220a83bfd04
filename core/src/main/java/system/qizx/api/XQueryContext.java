package system.qizx.api;

import system.qizx.xquery.XQType;

/**
 * Static context of the queries a session compiles: the variables they may use without
 * declaring them.
 */
public interface XQueryContext
{
  /** Declares a variable that compiled expressions may reference; its value is bound later. */
  void declareVariable(QName name, XQType type);

  /** Names of the declared variables, in order of declaration. */
  QName[] getVariableNames();

  /** Removes a declared variable. */
  void removeVariable(QName name);
}
