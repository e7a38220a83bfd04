/*
 * Unchecked exception for tagging failures, built from a message, a cause, both or neither.
 */
package net.obsavex.xbrl.excel.tagging;

public class TaggingRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = -1;
    
    public TaggingRuntimeException()
    {
    }
    
    public TaggingRuntimeException(String message)
    {
        super(message);
    }
    
    public TaggingRuntimeException(Throwable cause)
    {
        super(cause);
    }
    
    public TaggingRuntimeException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
