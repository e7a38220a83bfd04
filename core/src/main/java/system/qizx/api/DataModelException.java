package system.qizx.api;

/**
 * Raised when a node of the data model cannot be read or changed as asked.
 * Unchecked, so callers may catch it around any call that reaches the data model or the engine.
 */
public class DataModelException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * This carries only a message and keeps no cause.
   */
  public DataModelException(String message)
  {
    super(message);
  }
}
