package system.qizx.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Raised when a query does not compile; carries the messages of the compiler.
 * Unchecked, so callers may catch it around any call that reaches the data model or the engine.
 */
public class CompilationException extends RuntimeException
{
  private static final long serialVersionUID = 1L;

  /**
   * This is a copy of the given list, so the caller's later changes do not show here.
   */
  private final List<Message> messages = new ArrayList<Message>();

  public CompilationException(String message)
  {
    super(message);
  }

  public CompilationException(String message, List<Message> messages, Throwable cause)
  {
    super(message, cause);
    if (messages != null)
      this.messages.addAll(messages);
  }

  public List<Message> getMessages()
  {
    // This is a read-only view. It is empty when the exception was built from a message alone.
    return Collections.unmodifiableList(messages);
  }
}
