package system.qizx.api.util.time;

/**
 * Raised when a date, time or duration is malformed or out of range. Unchecked, so callers may
 * catch it around any date operation.
 */
public class DateTimeException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * Parsers put the rejected text into the message.
   */
  public DateTimeException(String message)
  {
    super(message);
  }
}
