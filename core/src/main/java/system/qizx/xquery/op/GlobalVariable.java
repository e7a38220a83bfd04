package system.qizx.xquery.op;

import java.io.Serializable;

import system.qizx.api.QName;
import system.qizx.xquery.XQType;

/**
 * Declaration of a global variable of a query: its name, its declared type and an optional
 * initial value expression (null for a variable whose value is bound from outside).
 */
public class GlobalVariable implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final QName name;

  private final XQType declaredType;

  /**
   * Serialized with the declaration, so a non-null init must itself be serializable or writing the
   * declaration fails; null when bound from outside.
   */
  private final Object init;

  public GlobalVariable(QName name, XQType declaredType, Object init)
  {
    this.name = name;
    this.declaredType = declaredType;
    this.init = init;
  }

  public QName getName()
  {
    return name;
  }

  public XQType getDeclaredType()
  {
    return declaredType;
  }

  public Object getInit()
  {
    return init;
  }
}
