package system.qizx.xquery;

/**
 * A library of extension functions (the xfi, xff, nfi, xfis ... libraries, the SQL hook).
 * {@link PredefinedModule#registerFunctionPlugger} calls {@link #plug} once per plugger; the
 * plugger declares its functions there with {@link PredefinedModule#declareFunction}.
 */
public interface FunctionPlugger
{
  /**
   * This runs once per plugger instance for the whole process, whatever module it is registered
   * on.
   */
  void plug(PredefinedModule module);
}
