package system.qizx.api;

import java.util.LinkedHashMap;
import java.util.Map;

import system.qizx.util.NamespaceContext;
import system.qizx.xquery.SaxonBridge;

/**
 * A compiled query. Bind its variables and its context item, then evaluate it; it can be
 * evaluated again with other bindings.
 */
public class Expression
{
  private final SaxonBridge.Compiled compiled;

  private final NamespaceContext context;

  private final Map<QName, Item> bindings = new LinkedHashMap<QName, Item>();

  private Item currentItem;

  Expression(SaxonBridge.Compiled compiled, NamespaceContext context)
  {
    this.compiled = compiled;
    this.context = context;
  }

  /** Names of the variables the query references and does not declare itself. */
  public QName[] getVariableNames()
  {
    return compiled.getVariableNames();
  }

  /** Binds a variable to an item or, for an item sequence, to all its items. */
  public void bindVariable(QName name, Item value) throws CompilationException
  {
    if (name == null)
      throw new CompilationException("no variable name");
    bindings.put(name, value);
  }

  /** Sets the context item ("."), a node or an atomic value. */
  public void setCurrentItem(Item item)
  {
    this.currentItem = item;
  }

  public ItemSequence evaluate() throws EvaluationException
  {
    return compiled.evaluate(currentItem, bindings, context);
  }
}
