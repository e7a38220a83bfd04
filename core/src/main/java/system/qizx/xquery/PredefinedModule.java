package system.qizx.xquery;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.sf.saxon.lib.ExtensionFunctionDefinition;
import net.sf.saxon.s9api.ExtensionFunction;
import net.sf.saxon.s9api.Processor;

/**
 * The functions every query of a session can call besides the standard ones. Function
 * libraries are added as pluggers; each declares its functions as integrated extension
 * functions of the query engine.
 */
public class PredefinedModule
{
  /**
   * The set is static and compares by identity, so an instance plugs only once across all modules,
   * while equal but distinct instances each plug. It is synchronized for concurrent registration.
   */
  private static final Set<Object> plugged = Collections.synchronizedSet(
      Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

  private final Processor processor;

  PredefinedModule(Processor processor)
  {
    this.processor = processor;
  }

  /** Adds a function library; a plugger already added is not added again. */
  public void registerFunctionPlugger(FunctionPlugger plugger)
  {
    // The plugger is marked before plug runs, so a plug that throws is not retried.
    if (plugger != null && plugged.add(plugger))
      plugger.plug(this);
  }

  /** Declares a function with a fixed signature. */
  public void declareFunction(ExtensionFunction function)
  {
    processor.registerExtensionFunction(function);
  }

  /** Declares a function defined with full control over its arguments and result. */
  public void declareFunction(ExtensionFunctionDefinition function)
  {
    processor.registerExtensionFunction(function);
  }

  /** Makes a prefix known to queries that use a library's functions without declaring it. */
  public void declareNamespace(String prefix, String namespaceURI)
  {
    // The table is held statically in SaxonBridge, so the prefix becomes known to every session.
    SaxonBridge.libraryNamespaces.put(prefix, namespaceURI);
  }

  public Processor getProcessor()
  {
    return processor;
  }
}
