package system.qizx.api;

/**
 * Raised when a compiled expression fails while it is evaluated.
 * Unchecked, so callers may catch it around any call that reaches the data model or the engine.
 */
public class EvaluationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  public EvaluationException(String message)
  {
    super(message);
  }

  /**
   * The cause is kept, so its stack trace shows together with this one.
   */
  public EvaluationException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
