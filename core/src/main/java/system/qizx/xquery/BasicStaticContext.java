/*
 * Holds a session's external variable declarations with their types, in declaration order,
 * together with the function module and base URI fixed at construction.
 */
package system.qizx.xquery;

import java.util.LinkedHashMap;
import java.util.Map;

import system.qizx.api.QName;
import system.qizx.api.XQueryContext;

/**
 * Static context of a session: declared variables and the predefined function module.
 */
public class BasicStaticContext implements XQueryContext
{
  /**
   * Declaring a name again replaces its type but keeps its first position in the order.
   */
  private final Map<QName, XQType> variables = new LinkedHashMap<QName, XQType>();

  private final PredefinedModule predefinedModule;

  private final String baseURI;

  public BasicStaticContext(PredefinedModule predefinedModule, String baseURI)
  {
    this.predefinedModule = predefinedModule;
    this.baseURI = baseURI;
  }

  public PredefinedModule getPredefinedModule()
  {
    return predefinedModule;
  }

  public String getBaseURI()
  {
    return baseURI;
  }

  @Override
  public void declareVariable(QName name, XQType type)
  {
    // A variable declared without a type accepts any sequence.
    variables.put(name, type == null ? XQItemType.ANY.star : type);
  }

  @Override
  public QName[] getVariableNames()
  {
    // Returns a fresh array, so callers cannot change the declarations through it.
    return variables.keySet().toArray(new QName[variables.size()]);
  }

  @Override
  public void removeVariable(QName name)
  {
    variables.remove(name);
  }
}
