/*
 * A function element built from a token that adds the token's qualifier and an argument count.
 */
package net.obsavex.xbrl.excel.template.mapping;

public class RpnFunction extends RpnElement
{
	public RpnFunction(RpnToken t) 
	{
		super(t);
		// Reads the field directly instead of getQualifier, so the qualifier is copied even when
		// the token is not marked qualified.
		qualifier = t.qualifier;
		// Starts at zero; no method in this class changes it.
		argCount = 0;
	}

	

	
    public String getName()
    {
  		return getStrValue();
    }

    public String toString()
    {
    	return String.format("%s %s %d", getElementType(), getStrValue(), argCount);
    }

    public int getArgCount() {
		return argCount;
	}

	int argCount;

	String qualifier;

	public String getQualifier() {
		return qualifier;
	}
}
