/*
 * Wraps an existing PrintStream so that text written through print, println or append still goes
 * to it, while a copy also builds up in a memory buffer. getAllLines returns that buffer, with
 * line breaks as XbrlEnviroment.NewLine.
 */
package net.obsavex.xbrl.conformance;

import java.io.PrintStream;

import net.obsavex.xbrl.core.XbrlEnviroment;

public class TextBoxPrintStream extends PrintStream
{

    /**
     * Collects the text echoed by the overridden methods below until getAllLines reads it.
     */
    private final StringBuilder buffer = new StringBuilder();

    public TextBoxPrintStream(PrintStream original)
    {
        super(original);
    }

    public String getAllLines()
    {
        return buffer.toString();
    }

    public void append(String csq)
    {
        super.print(csq);
        buffer.append(csq);
    }

    @Override
    public void print(String s)
    {
        super.print(s);
        buffer.append(s);
    }

    @Override
    public void println(String s)
    {
        super.println(s);
        buffer.append(XbrlEnviroment.NewLine);
    }

    @Override
    public void println()
    {
        super.println();
        buffer.append(XbrlEnviroment.NewLine);
    }
}
