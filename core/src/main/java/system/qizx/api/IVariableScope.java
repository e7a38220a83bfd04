package system.qizx.api;

/**
 * Supplies the value of a variable that an expression references and that was not bound on the
 * expression itself. A compile context implementing it is asked at evaluation time.
 */
public interface IVariableScope
{
  /** Value of the variable, or null when the scope does not know it. */
  Item getVariableValue(QName name);
}
