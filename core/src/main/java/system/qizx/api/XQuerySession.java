package system.qizx.api;

import system.qizx.api.util.DefaultModuleResolver;
import system.qizx.util.NamespaceContext;
import system.qizx.xquery.BasicStaticContext;
import system.qizx.xquery.SaxonBridge;

/**
 * A query session: compiles XQuery and XPath expressions against its static context (declared
 * variables, predefined function module, base URI).
 */
public class XQuerySession
{
  private final DefaultModuleResolver moduleResolver;

  private final BasicStaticContext context;

  XQuerySession(DefaultModuleResolver moduleResolver)
  {
    this.moduleResolver = moduleResolver;
    // With no resolver or no base, the base URI stays null. Otherwise it is the external form of
    // the base URL.
    String base = moduleResolver == null || moduleResolver.getBase() == null ? null
        : moduleResolver.getBase().toExternalForm();
    // There is one static context per session. Variables declared on it are seen by every
    // expression this session compiles.
    this.context = SaxonBridge.newStaticContext(base);
  }

  public XQueryContext getContext()
  {
    return context;
  }

  public Expression compileExpression(String query) throws CompilationException
  {
    return compileExpression(query, null);
  }

  /**
   * Compiles a query; prefixes it uses are resolved through the given context, whose declared
   * variables ({@link NamespaceContext#lookupVariable}) may be referenced as well.
   */
  public Expression compileExpression(String query, NamespaceContext namespaces)
      throws CompilationException
  {
    // The namespace context is kept on the Expression and passed again at evaluation.
    return new Expression(SaxonBridge.compile(query, namespaces, context, moduleResolver),
        namespaces);
  }
}
