/*
 * Holds one compiler diagnostic, which cannot change after construction, and formats it as a
 * readable line.
 */
package system.qizx.api;

import java.io.Serializable;

/**
 * One diagnostic of a compilation: its text and the place in the query where it was found.
 */
public class Message implements Serializable
{
  private static final long serialVersionUID = 1L;

  private final String text;
  private final String moduleURI;
  private final int lineNumber;
  private final int columnNumber;

  public Message(String text, String moduleURI, int lineNumber, int columnNumber)
  {
    this.text = text;
    this.moduleURI = moduleURI;
    this.lineNumber = lineNumber;
    this.columnNumber = columnNumber;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    if (moduleURI != null && moduleURI.length() > 0)
      sb.append(moduleURI).append(' ');
    if (lineNumber > 0)
      sb.append("line ").append(lineNumber).append(", column ").append(columnNumber).append(": ");
    return sb.append(text).toString();
  }
}
